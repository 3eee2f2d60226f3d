/*
 * Shared setup for the web screen's tests: granting its permissions, mounting storage, pointing
 * the stored config address at a MockWebServer, and a wait that keeps running the main looper so
 * callbacks posted there get to run.
 */
package com.lanvalio.webviewdemo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** What the web screen's tests share: its permissions, storage, the config address, and waiting for background work. */
final class WebScreens {
    /**
     * The runtime permissions the web screen asks for; granting them all lets start-up go on
     * without a question.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_IMAGES};

    /** Grants the permissions, mounts storage and points the config check at the server. */
    static void prepare(MockWebServer server, boolean grant) {
        // Passing false leaves them ungranted, so the activity asks and a test can answer.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        settings().edit().putString("config_url", server.url("/app_config.json").toString()).commit();
    }

    static android.content.SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GhanaLMC", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Each round first runs what is queued on the main looper, so work posted from other
            // threads can land.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Checked after the condition, so a condition met at the deadline still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
