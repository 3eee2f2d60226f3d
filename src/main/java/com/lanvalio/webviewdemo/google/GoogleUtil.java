/*
 * Thin static helpers over Google Play services and Firebase Cloud Messaging: an availability
 * check, an asynchronous push-token fetch reported through a callback, and topic subscribe and
 * unsubscribe. Nothing is stored here; every call goes straight to the library singletons.
 */
package com.lanvalio.webviewdemo.google;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class GoogleUtil {

    public interface OnTokenCompleteListener {
        void onToken(String token);
    }

    /**
     * 设备上是否有可用的Google Play服务
     */
    public static boolean checkGooglePlayServices(Activity activity) {
        // Any other status, such as a required update or a disabled service, counts as
        // unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
                == ConnectionResult.SUCCESS;
    }

    /**
     * 获取推送token，成功后回调
     */
    public static void getGoogleToken(final OnTokenCompleteListener listener) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // A failed fetch or a null listener ends silently, so the caller hears nothing on
                // failure.
                if (task.isSuccessful() && listener != null) {
                    listener.onToken(task.getResult());
                }
            }
        });
    }

    public static void subscribeToTopic(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public static void unsubscribeFromTopic(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }
}
