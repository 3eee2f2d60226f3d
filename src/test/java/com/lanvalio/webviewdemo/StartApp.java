/*
 * Starts an activity the way a launcher would and reports what it ends up showing. An optional
 * -Dconfig_url is stored where the web screen reads it, storage is mounted and the chosen activity
 * is built. A polling loop then runs the main looper, allows every new permission request and
 * watches a text description of the screen. Once that description holds for 1.5 s, or after 8 s,
 * it is printed and the window is drawn to target/screen.png.
 */
package com.lanvalio.webviewdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command, not a test: launches the activity named by -Dactivity (default MainActivity)
 * as a launcher would, with -Dconfig_url as the config address where given, answers the permission
 * question with allow, lets the app settle, then prints what the screen shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String configUrl = System.getProperty("config_url");
        if (configUrl != null) {
            // Same preferences file WebScreens.settings uses for the config address.
            app.getSharedPreferences("GhanaLMC", Context.MODE_PRIVATE).edit().putString("config_url", configUrl).commit();
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, "com.lanvalio.webviewdemo." + System.getProperty("activity", "MainActivity"));
        // The class comes from the intent, so -Dactivity must name a class in this package.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();

        String screen = "";
        ShadowActivity.PermissionsRequest answered = null;
        long end = System.currentTimeMillis() + 8000, steady = System.currentTimeMillis();
        // Stops at 8 s, or earlier once the screen has looked the same for 1.5 s.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - steady < 1500) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            // Compared by identity, so the same pending request is answered once even though every
            // round reads it again.
            if (asked != null && asked != answered) {
                answered = asked;
                // Granting in the shadow application makes later permission checks pass too, not
                // just this result.
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                int[] allow = new int[asked.requestedPermissions.length];
                Arrays.fill(allow, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, allow);
            }
            // Any change, such as a new tip or a loaded page, restarts the 1.5 s wait.
            String now = describe(activity);
            if (!now.equals(screen)) {
                screen = now;
                steady = System.currentTimeMillis();
            }
            // Gives background work real time to advance between looper runs.
            Thread.sleep(50);
        }
        System.out.print("== " + type.getSimpleName() + "\n" + screen);
        screenshot(activity);
    }

    private static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        views(activity.getWindow().getDecorView(), out);
        // Dialogs live in their own window, so a showing one is described separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            views(dialog.getWindow().getDecorView(), out);
        }
        out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return out.toString();
    }

    private static void views(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is hidden, so hidden branches are left
        // out whole.
        if (!view.isShown()) {
            return;
        }
        // Only positive ids have resource names to look up; other views print with an empty name.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(id).append(": ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            out.append("  ").append(id).append(": [image]\n");
        } else if (view instanceof WebView) {
            out.append("  ").append(id).append(" loaded: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void screenshot(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // createBitmap fails on a zero width or height, so the window must have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Centres the dialog on the window: a 1080x1920 window and a 900x600 dialog give an
            // offset of (90, 660).
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // Relative to the working directory, which must contain a target folder.
        try (FileOutputStream file = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("screenshot: target/screen.png");
    }
}
