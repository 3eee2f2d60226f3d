/*
 * Runs WebViewActivity under Robolectric through its visible behaviour. This covers the launch
 * view and config check at start, a refused permission, push-token handling with and without Play
 * services, and script injection with lifting of a focused input above the keyboard. It also
 * covers the bridge's device answers, the back button and restoring from saved state. Tests that
 * reach the network register a MockWebServer through WebScreens.
 */
package com.lanvalio.webviewdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static String text(WebViewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static WebView webView(WebViewActivity activity) {
        return activity.findViewById(R.id.web_web_view);
    }

    @Test
    public void startWithPermissionsGrantedChecksTheConfig() throws Exception {
        WebScreens.prepare(server, true);
        // A 404 held back for one second keeps the first tip on screen long enough to read before
        // it turns to the failure text.
        server.enqueue(new MockResponse().setResponseCode(404).setHeadersDelay(1, TimeUnit.SECONDS));
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        // Start-up hides the action bar and shows the launch view with the app's version.
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.launch_view).getVisibility());
        assertEquals("V1.0.3", text(activity, R.id.launch_version));
        assertEquals("Update Config...", text(activity, R.id.loading_tip));
        assertEquals("/app_config.json", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        WebScreens.waitFor(() -> text(activity, R.id.loading_tip).equals("Update Config failed"));
    }

    @Test
    public void startWithAPermissionRefusedStopsThere() {
        WebScreens.prepare(server, false);
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        // Without granted permissions, start-up asks for them.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] answers = new int[asked.requestedPermissions.length];
        // Only the first answer is denied; the others stay 0, which is PERMISSION_GRANTED, so one
        // refusal is enough to stop.
        answers[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("not permission", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.loading_tip));
        // No tip and no request: the config check never began.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void pushTokenIsFetchedWherePlayServicesAreThereElseTheSavedOneStays() {
        Context app = RuntimeEnvironment.getApplication();
        // A token saved earlier is used while Play services are missing.
        app.getSharedPreferences("google", Context.MODE_PRIVATE).edit().putString("token", "saved").commit();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).create().get();
        assertEquals("saved", WebViewActivity.google_token);

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // After a package with the Play services name is installed, a new activity fetches a fresh
        // token.
        shadowOf(app.getPackageManager()).installPackage(gms);
        activity = Robolectric.buildActivity(WebViewActivity.class).create().get();
        WebViewActivity.WebAppInterface bridge =
                (WebViewActivity.WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
        String token = bridge.getToken();
        assertNotEquals("saved", token);
        assertFalse(token.isEmpty());
        // The fetched token replaces the saved one in the google preferences.
        assertEquals(token, app.getSharedPreferences("google", Context.MODE_PRIVATE).getString("token", ""));
        // Start-up also subscribes to SystemMessages, and the bridge can undo it.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("SystemMessages"));

        bridge.unsubscribeFromTopic("SystemMessages");
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("SystemMessages"));
    }

    @Test
    public void pageShownHidesTheLaunchViewAndLiftsAFocusedInputAboveTheKeyboard() throws Exception {
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        WebView web = webView(activity);
        // Page start injects a script that sets the CSS variable --safe-area-inset-top to the
        // bridge's value.
        shadowOf(web).getWebViewClient().onPageStarted(web, "file:///index.html", null);
        WebViewActivity.WebAppInterface bridge =
                (WebViewActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript()
                .contains("setProperty('--safe-area-inset-top',v)"));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("var v='" + bridge.getSafeAreaInsetTop() + "'"));
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///index.html");
        shadowOf(web).getWebViewClient().onPageStarted(web, "file:///next.html", null); // the next page gets it too
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("--safe-area-inset-top"));

        // Full progress hides the launch view once the looper runs.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.launch_view).getVisibility());

        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setHeight(200); // the keyboard covers the bottom of the window
        web.getViewTreeObserver().dispatchOnGlobalLayout();
        // Lets the delayed step run that asks the page about its focused input.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        web.setRight(320); // Robolectric's WebView has no size: give it the screen's width, as on a device
        // The answer arrives as a JSON string holding JSON, as evaluateJavascript delivers it;
        // with these values the activity moves the WebView up.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"b\\\":400,\\\"w\\\":320}\"");
        assertTrue(web.getTranslationY() < 0);

        // A taller display again, as when the keyboard closes, puts the WebView back at 0.
        display.setHeight(470);
        web.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0f, web.getTranslationY(), 0f);
    }

    @Test
    public void pageBridgeAnswersFromTheDevice() {
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        WebViewActivity.WebAppInterface bridge =
                (WebViewActivity.WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
        assertEquals(Build.MODEL, bridge.getModel());
        assertEquals(Build.VERSION.RELEASE, bridge.getVersion());
        // Compared with a fixed 35, so the test expects to run on SDK level 35.
        assertEquals(35, bridge.getSdk());
        // The inset is whole pixels followed by px, ready for CSS.
        assertTrue(bridge.getSafeAreaInsetTop().matches("\\d+px"));
        // Pages loaded from file URLs may not read other origins.
        assertFalse(webView(activity).getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void backGoesBackInThePageElsePressTwiceToLeave() {
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        // With history, back steps back in the page instead of leaving.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());

        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        // The first press without history only warns; the second finishes.
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restoredPageSkipsTheConfigCheck() {
        ActivityController<WebViewActivity> first = Robolectric.buildActivity(WebViewActivity.class).create();
        // A history entry makes the saved state carry a page.
        shadowOf(webView(first.get())).pushEntryToHistory("file:///index.html");
        Bundle state = new Bundle();
        first.saveInstanceState(state);
        // Preparing only after the first activity means any config request here would come from
        // the restored one.
        WebScreens.prepare(server, true);

        WebViewActivity restored = Robolectric.buildActivity(WebViewActivity.class).setup(state).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Restoring the page skips the config check: no tip and no request.
        assertEquals("", text(restored, R.id.loading_tip));
        assertEquals(0, server.getRequestCount());
    }
}
