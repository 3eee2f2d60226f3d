// Working replacement for the RxPermissions library, which no registry here serves: called members only.
// request() asks for the permissions not yet granted through the activity's own permission request,
// and emits true only when all are granted.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {
    private final FragmentActivity activity;
    private final ActivityResultLauncher<String[]> launcher;
    private PublishSubject<Boolean> pending;

    /** Must be made while the activity is created, before it starts. */
    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
        // Registering the launcher is what ties construction to activity creation, because
        // AndroidX throws IllegalStateException once the activity has started.
        launcher = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        PublishSubject<Boolean> subject = pending;
                        pending = null;
                        if (subject != null) {
                            subject.onNext(!result.isEmpty() && !result.containsValue(false));
                            subject.onComplete();
                        }
                    }
                });
    }

    public Observable<Boolean> request(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return Observable.just(true);
        }
        pending = PublishSubject.create();
        // The library asks only when the Observable is subscribed, but this stub launches the
        // request at once, on the call itself.
        launcher.launch(missing.toArray(new String[0]));
        return pending;
    }
}
