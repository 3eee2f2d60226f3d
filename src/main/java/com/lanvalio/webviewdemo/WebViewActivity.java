/*
 * Runs a full-screen WebView behind a launch screen. Unless history was restored or a "url" extra
 * is given, it fetches a remote JSON config and then either asks for an app update, loads the
 * stored web bundle, or downloads, MD5-checks and unzips a new bundle before loading its
 * index.html from disk. The zip and its companion .md5 file download in parallel, and callbacks
 * arrive on network threads. Fields guarded by packageVerifyLock let whichever finishes second
 * start one verification, and an attempt counter makes callbacks from superseded downloads return
 * early. The class also keeps a --safe-area-inset-top CSS variable in step with the status bar,
 * and shifts the WebView up when the soft keyboard would cover the focused input, through a
 * JavaScript bridge named Android.
 */
package com.lanvalio.webviewdemo;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lanvalio.webviewdemo.google.GoogleUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WebViewActivity extends AppCompatActivity {
    private WebView webView = null;
    /**
     * One client is shared across activity instances; netRequest builds it lazily on first use
     * with a 30-second connect timeout.
     */
    private static OkHttpClient fileReq;
    /**
     * Default config location, used only when the preferences hold no "config_url" entry.
     */
    final String configUrl = "https://dl.app.example/resources/app_config.json";
    /**
     * Name of the downloaded bundle inside the external cache directory; the downloader writes it,
     * verifyPackageAndContinue hashes it and the unzip thread reads it.
     */
    final String zipName = "lmc_static_source.zip";
    /**
     * Caps how many times downloadZip runs for one config check, counting the first download. With
     * a cap of 3, the third failed check ends in "Source verify failed".
     */
    private static final int MAX_PACKAGE_DOWNLOAD = 3;
    /**
     * Guards packageAttempt, expectedPackageMd5, zipDownloadFinished, md5DownloadFailed and
     * packageCheckStarted. These are written from the OkHttp and Downloader callbacks, which can
     * run on different threads at the same time.
     */
    private final Object packageVerifyLock = new Object();
    /**
     * Lower-case hex digest read from the .md5 file; null until that download succeeds for the
     * current attempt.
     */
    private String expectedPackageMd5;
    private boolean zipDownloadFinished;
    private boolean md5DownloadFailed;
    /**
     * Set by the first caller that passes the readiness check, so verification runs once per
     * attempt even though both download callbacks call verifyPackageAndContinue.
     */
    private boolean packageCheckStarted;
    /**
     * Incremented by each downloadZip. Every callback captures the value it started with and
     * returns early if a newer attempt has begun.
     */
    private int packageAttempt;
    private int packageDownloadCount;
    /**
     * Remembered so redownloadPackage can fetch the same bundle again after a mismatch or download
     * error.
     */
    private String pendingZipUrl;
    /**
     * Written on the OkHttp callback thread and later read by the update dialog and the unzip
     * thread.
     */
    JSONObject configObj = null;
    /**
     * Static so the JavaScript getToken bridge can read it. It starts from the cached preference
     * value and is replaced when a fresh token arrives.
     */
    public static String google_token = "";
    /**
     * Created lazily in onCreate and cancelled in hideLaunch.
     */
    ObjectAnimator objectAnimator = null;
    /** Status bar height in CSS px; injected into the WebView as the --safe-area-inset-top variable. */
    private volatile String safeAreaInsetTopCss = "0px";
    /**
     * Last value pushed into the current document. It lets repeated injections be skipped, and
     * onPageStarted clears it so every new page gets the variable.
     */
    private String lastInjectedSafeAreaInsetTop;
    private int lastKeyboardCovered;
    /**
     * Time of the last back press that showed the exit hint; it starts at 0, so the first press
     * always shows the hint.
     */
    private long lastBackPressedTime;
    /**
     * A single shared instance, so removeCallbacks can cancel a pending keyboard update before a
     * new one is posted.
     */
    private final Runnable scrollFocusedInputRunnable = new Runnable() {
        @Override
        public void run() {
            updateKeyboardLift();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-bleed: WebView paints behind status bar; CSS uses --safe-area-inset-top from getSafeAreaInsetTop().
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This flag must be set for the transparent status bar color from applyStatusBarEdgeToEdge
        // to take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        applyStatusBarEdgeToEdge();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AndroidBug5497Workaround.assistActivity(this);
        }
        setContentView(R.layout.activity_web_view);
        // Fills safeAreaInsetTopCss before the page can ask for it. At this point root insets may
        // not be attached yet, so the value can come from the status_bar_height resource.
        getSafeAreaInsetTopCss();
        SharedPreferences settings = App.instance.getSharedPreferences("google",MODE_PRIVATE);
        google_token = settings.getString("token", "");
        // Without Play Services the cached token stays. Otherwise the callback stores the new
        // token with a synchronous commit and subscribes to the SystemMessages topic.
        if (GoogleUtil.checkGooglePlayServices(this)){
            GoogleUtil.getGoogleToken(new GoogleUtil.OnTokenCompleteListener() {
                @Override
                public void onToken(String token) {
                    google_token = token;
                    App.instance.getSharedPreferences("google",MODE_PRIVATE).edit().putString("token", token).commit();
                    GoogleUtil.subscribeToTopic("SystemMessages");
                }
            });
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.hide();
        }
        // Makes sure an LMC folder exists under the external cache directory; mkdir creates only
        // this last level.
        String cache_path = getExternalCacheDir() + "/LMC/";
        File file_folder = new File(cache_path);
        if(!file_folder.exists()){
            file_folder.mkdir();
        }

        webView = findViewById(R.id.web_web_view);
        // Recomputes keyboard coverage on every layout pass, but only after the launch view is
        // gone. Example at density 3: the threshold is 450 px; with root height 2400 and visible
        // bottom 1500, coverage is 900, so a lift update is posted.
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (webView == null) {
                    return;
                }
                View launchView = findViewById(R.id.launch_view);
                if (launchView != null && launchView.getVisibility() == View.VISIBLE) {
                    return;
                }
                Rect visibleFrame = new Rect();
                webView.getWindowVisibleDisplayFrame(visibleFrame);
                int rootHeight = webView.getRootView() != null ? webView.getRootView().getHeight() : 0;
                // Coverage is the part of the root view below the visible frame; it is clamped at
                // 0 for frames that reach past the root bottom.
                int keyboardCovered = Math.max(0, rootHeight - visibleFrame.bottom);
                // 150 dp separates a real keyboard from small inset changes such as a navigation
                // bar.
                int keyboardThreshold = Math.round(150 * getResources().getDisplayMetrics().density);
                lastKeyboardCovered = keyboardCovered;
                // Cancelling first collapses a burst of layout passes during the keyboard
                // animation into one update, 50 ms after the last pass.
                webView.removeCallbacks(scrollFocusedInputRunnable);
                // A closed or small keyboard resets any previous lift immediately, without the
                // delay.
                if (keyboardCovered <= keyboardThreshold) {
                    setWebLift(0f);
                    return;
                }
                webView.postDelayed(scrollFocusedInputRunnable, 50L);
            }
        });

        final TextView loading_version = findViewById(R.id.launch_version);
        // Shown on the launch screen; the config check compares app_version against the same
        // "1.0.3" string.
        loading_version.setText("V1.0.3");

        // onCreate already runs on the UI thread, so this runs at once. The animator turns the
        // icon from 360 to 0 degrees, one turn per 500 ms, until hideLaunch cancels it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(objectAnimator == null){
                    ImageView loading_icon = findViewById(R.id.loading_icon);
                    objectAnimator = ObjectAnimator.ofFloat(loading_icon, "rotation", 360.0F, 0.0F);
                    objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                }
                objectAnimator.setDuration(500).start();
            }
        });

        // On API 16 and above, turns off universal access for pages loaded from file URLs, found
        // by reflection. Any reflection failure is only printed, and loading continues.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Method m = webView.getSettings().getClass()
                        .getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (m != null) {
                    m.invoke(webView.getSettings(), false);
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Deferring to the default keeps every navigation inside this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                lastInjectedSafeAreaInsetTop = null; // a new document needs the variable again
                // Injected as the load starts so the variable exists for the first render. The
                // script also re-applies it at DOMContentLoaded.
                injectSafeAreaInsetTop(view);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Re-injection is skipped when the value is unchanged. The keyboard helper is
                // injected here and again at progress 100, and its own window flag keeps that to
                // one listener per document.
                injectSafeAreaInsetTop(view);
                injectKeyboardScrollHelper(view);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress can reach 100 more than once. hideLaunch only cancels the animator and
                // hides a view, so repeating it does no harm.
                if(newProgress == 100) {
                    injectSafeAreaInsetTop(view);
                    injectKeyboardScrollHelper(view);
                    hideLaunch();
                }
            }
        });
        WebSettings webSettings = webView.getSettings();

        webSettings.setNeedInitialFocus(false);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);//localStroage,sessionStorage
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        // Every load bypasses the HTTP cache, so remote pages are always refetched.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Exposes WebAppInterface to page scripts as window.Android; only its @JavascriptInterface
        // methods are callable.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");

        // When the WebView history was restored from saved state, skip the config/download flow.
        WebBackForwardList restored = savedInstanceState != null ? webView.restoreState(savedInstanceState) : null;
        if (restored != null && restored.getSize() > 0) {
            return;
        }
        // A "url" extra loads that page directly and skips the permission request and the config
        // and bundle flow.
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
            return;
        }

        // RxPermissions emits one Boolean for the whole group, true only when every permission is
        // granted. A denial shows a toast and leaves the launch screen up with no retry. API 33
        // and above request notification and media permissions instead of storage.
        RxPermissions rxPermissions = new RxPermissions(this);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            rxPermissions.request(
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            ).subscribe(new Observer<Boolean>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(Boolean aBoolean) {
                    if(aBoolean){
                        getConfig();
                    }else {
                        Toast.makeText(WebViewActivity.this, "not permission", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }
            });
        }else {
            rxPermissions.request(
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.POST_NOTIFICATIONS,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_MEDIA_IMAGES
            ).subscribe(new Observer<Boolean>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(Boolean aBoolean) {
                    if(aBoolean){
                        getConfig();
                    }else {
                        Toast.makeText(WebViewActivity.this, "not permission", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }
            });
        }

    }

    /**
     * Its methods are called on a WebView background thread, not the UI thread. Values are read
     * from static or volatile fields, and UI work is posted to the UI thread.
     */
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String getModel() {
            return android.os.Build.MODEL;
        }

        @JavascriptInterface
        public String getVersion() {
            return android.os.Build.VERSION.RELEASE;
        }

        @JavascriptInterface
        public int getSdk() {
            return android.os.Build.VERSION.SDK_INT;
        }

        @JavascriptInterface
        public String getToken() {
            // May be empty until Play Services returns a token or if none was ever cached.
            return google_token;
        }

        @JavascriptInterface
        public String getSafeAreaInsetTop() {
            // The field is volatile because this getter runs on the bridge thread while the UI
            // thread updates it.
            return safeAreaInsetTopCss;
        }

        @JavascriptInterface
        public void notifyInputFocus() {
            // WebView measurements and translation must be done on the UI thread, so the call
            // coming from the page's focusin listener is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateKeyboardLift();
                }
            });
        }

        /** Subscribe to a push topic. */
        @JavascriptInterface
        public void subscribeToTopic(String topic) {
            GoogleUtil.subscribeToTopic(topic);
        }

        /** Unsubscribe from a push topic. */
        @JavascriptInterface
        public void unsubscribeFromTopic(String topic) {
            GoogleUtil.unsubscribeFromTopic(topic);
        }
    }

    @Override
    public void onBackPressed() {
        // Page history is consumed first. After that, two presses within 2000 ms close the
        // activity. Example: a press at 10000 shows the hint; a press at 11500 exits; a press at
        // 12500 instead shows the hint again and restarts the window.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            long now = System.currentTimeMillis();
            if (now - lastBackPressedTime > 2000) {
                lastBackPressedTime = now;
                Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // The saved history is what lets onCreate's restoreState skip the config and download
            // flow after the activity is recreated.
            webView.saveState(outState);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-asserts the edge-to-edge flags each time the window gets focus back;
        // applyStatusBarEdgeToEdge writes them only if they differ.
        if (hasFocus) {
            applyStatusBarEdgeToEdge();
        }
    }

    /**
     * A transparent status bar plus LAYOUT_STABLE and LAYOUT_FULLSCREEN lets the WebView draw
     * under the status bar; the page then pads itself with --safe-area-inset-top.
     */
    private void applyStatusBarEdgeToEdge() {
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        View decorView = getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Comparing first avoids setting identical flags, which would trigger another system UI
        // pass each time the window regains focus.
        if (decorView.getSystemUiVisibility() != flags) {
            decorView.setSystemUiVisibility(flags);
        }
    }

    /**
     * Prefers the live top inset on API 23 and above. If the insets are not attached yet or report
     * 0, it falls back to the framework's status_bar_height dimension, and to 0 if that is missing
     * too.
     */
    private int getStatusBarHeightPx() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WindowInsets root = getWindow().getDecorView().getRootWindowInsets();
            if (root != null) {
                int top = root.getSystemWindowInsetTop();
                if (top > 0) {
                    return top;
                }
            }
        }
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Converts device pixels to CSS pixels by dividing by density; for example, a 72 px status bar
     * at density 3.0 gives "24px". A non-positive density is treated as 1. It also updates the
     * volatile field that the bridge getter reads.
     */
    private String getSafeAreaInsetTopCss() {
        float density = getResources().getDisplayMetrics().density;
        if (density <= 0) {
            density = 1f;
        }
        int insetTopPx = getStatusBarHeightPx();
        int insetTopCssPx = Math.round(insetTopPx / density);
        safeAreaInsetTopCss = insetTopCssPx + "px";
        return safeAreaInsetTopCss;
    }

    /**
     * The value is built from an integer plus "px", so only digits and px go into the script's
     * string literal.
     */
    private void injectSafeAreaInsetTop(WebView view) {
        if (view == null) {
            return;
        }
        String insetTop = getSafeAreaInsetTopCss();
        // Skipping an unchanged value keeps the three injection points from re-running the script
        // on the same document.
        if (insetTop.equals(lastInjectedSafeAreaInsetTop)) {
            return;
        }
        lastInjectedSafeAreaInsetTop = insetTop;
        // The script applies the value at once if documentElement exists, and again at
        // DOMContentLoaded, because at page start the new document may not be built yet.
        String script = "(function(){"
                + "var v='" + insetTop + "';"
                + "function apply(){if(document.documentElement){"
                + "document.documentElement.style.setProperty('--safe-area-inset-top',v);}}"
                + "apply();"
                + "if(document.addEventListener){document.addEventListener('DOMContentLoaded',apply);}"
                + "})();";
        // An IllegalStateException here is swallowed, so the page keeps whatever value it had and
        // loading continues.
        try {
            view.evaluateJavascript(script, null);
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Register a focusin listener so we can re-evaluate keyboard lift when the user
     * switches between inputs at different screen positions while the keyboard stays open.
     */
    private void injectKeyboardScrollHelper(WebView view) {
        if (view == null) {
            return;
        }
        try {
            // The window.__lmcKbScroll flag makes repeated injections into the same document
            // register only one focusin listener. The bridge call is guarded so pages where
            // Android is missing do not throw.
            view.evaluateJavascript(
                    "(function(){"
                            + "if(window.__lmcKbScroll)return;"
                            + "window.__lmcKbScroll=true;"
                            + "document.addEventListener('focusin',function(){"
                            + "try{if(window.Android&&Android.notifyInputFocus)Android.notifyInputFocus();}catch(e){}"
                            + "});"
                            + "})();",
                    null);
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Re-measures keyboard coverage, then asks the page for the focused field's bottom in CSS px
     * and the viewport width. The script returns '{}' when no input, textarea or contentEditable
     * element has focus. The answer arrives later on the UI thread, so the keyboard top and
     * coverage measured here are captured and passed along with it.
     */
    private void updateKeyboardLift() {
        if (webView == null) {
            return;
        }
        Rect visibleFrame = new Rect();
        webView.getWindowVisibleDisplayFrame(visibleFrame);
        int rootHeight = webView.getRootView() != null ? webView.getRootView().getHeight() : 0;
        final int keyboardCovered = Math.max(0, rootHeight - visibleFrame.bottom);
        int keyboardThreshold = Math.round(150 * getResources().getDisplayMetrics().density);
        // At exactly the threshold this method still measures, whereas the layout listener resets
        // the lift at that value.
        if (keyboardCovered < keyboardThreshold) {
            setWebLift(0f);
            return;
        }
        final int keyboardTop = visibleFrame.bottom;
        try {
            webView.evaluateJavascript(
                    "(function(){var el=document.activeElement;"
                            + "if(!el)return '{}';"
                            + "var tag=(el.tagName||'').toUpperCase();"
                            + "if(tag!=='INPUT'&&tag!=='TEXTAREA'&&!el.isContentEditable)return '{}';"
                            + "var r=el.getBoundingClientRect();"
                            + "return JSON.stringify({b:r.bottom,w:window.innerWidth});})();",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            applyLiftFromFocusedInput(value, keyboardTop, keyboardCovered);
                        }
                    });
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Computes how far to shift the WebView up. Example: WebView width 1080 and innerWidth 360
     * give a scale of 3. With an unlifted top of 0 and an input bottom of 600 CSS px, the input
     * bottom sits at 1800 px. Adding 36 px padding (12 dp at density 3) against a keyboard top of
     * 1500 gives an overlap of 336, so the lift is -336, capped at the covered height.
     */
    private void applyLiftFromFocusedInput(String json, int keyboardTop, int keyboardCovered) {
        if (webView == null) {
            return;
        }
        JSONObject obj = parseJsJson(json);
        // Missing fields, the '{}' answer and parse failures all clear the lift rather than keep a
        // stale one.
        if (obj == null || !obj.containsKey("b") || !obj.containsKey("w")) {
            setWebLift(0f);
            return;
        }
        float innerW = obj.getFloatValue("w");
        float inputBottomCss = obj.getFloatValue("b");
        // A zero width would make the scale infinite, so layouts that are not measured yet also
        // reset the lift.
        if (innerW <= 0 || webView.getWidth() <= 0) {
            setWebLift(0f);
            return;
        }
        float scaleX = webView.getWidth() / innerW;
        int[] pos = new int[2];
        webView.getLocationInWindow(pos);
        float currentTy = webView.getTranslationY();
        // getLocationInWindow includes the current translation. Subtracting it gives the unlifted
        // position, so a repeat call does not add to the previous lift.
        float inputBottomPx = (pos[1] - currentTy) + inputBottomCss * scaleX;
        int extraPadding = Math.round(12 * getResources().getDisplayMetrics().density);
        float naturalOverlap = (inputBottomPx + extraPadding) - keyboardTop;
        // Overlaps of 1 px or less count as none, and the lift never exceeds the keyboard height.
        float targetLift = naturalOverlap > 1f
                ? -Math.min(naturalOverlap, keyboardCovered)
                : 0f;
        setWebLift(targetLift);
    }

    private void setWebLift(float lift) {
        if (webView == null) {
            return;
        }
        // Changes within 1 px are ignored to avoid redundant updates while values settle.
        if (Math.abs(webView.getTranslationY() - lift) <= 1f) {
            return;
        }
        webView.setTranslationY(lift);
    }

    /**
     * evaluateJavascript reports the script's string result JSON-encoded, so a wrapping pair of
     * quotes is removed and \" and \\ are unescaped. For example, the quoted text
     * {\"b\":600,\"w\":360} becomes {"b":600,"w":360}. null, the literal "null", empty input, '{}'
     * and any parse error all give null.
     */
    private JSONObject parseJsJson(String json) {
        if (json == null || "null".equals(json) || json.length() == 0) {
            return null;
        }
        try {
            String trimmed = json;
            if (trimmed.length() >= 2 && trimmed.charAt(0) == '"' && trimmed.charAt(trimmed.length() - 1) == '"') {
                trimmed = trimmed.substring(1, trimmed.length() - 1)
                        .replace("\\\"", "\"")
                        .replace("\\\\", "\\");
            }
            if ("{}".equals(trimmed)) {
                return null;
            }
            return JSONObject.parseObject(trimmed);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null without enqueuing when there is no usable network, and callers treat that as an
     * immediate failure because no callback will ever fire. Otherwise the callback runs on an
     * OkHttp thread.
     */
    private Call netRequest(String reqUrl, Callback back){
        if(GetNetMode() == null) return null;
        if(fileReq == null) {
            fileReq = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        Request request = new Request.Builder().url(reqUrl).get().build();
        if(request == null) return null;
        Call call = fileReq.newCall(request);
        if(call == null) return null;
        call.enqueue(back);
        return call;
    }

    /**
     * Returns the active network's type constant, or null when the connectivity service is missing
     * or no active, available network exists.
     */
    private Integer GetNetMode() {
        ConnectivityManager connectivity = (ConnectivityManager) WebViewActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivity) return null;
        NetworkInfo netNetInfo = connectivity.getActiveNetworkInfo();
        if (netNetInfo == null || !netNetInfo.isAvailable()) return null;
        return netNetInfo.getType();
    }
    /**
     * Builds a TLS socket factory from optional CA certificates and an optional BKS client key
     * store. Without certificates the trust argument stays null, and without a key store the key
     * argument is null; algorithm and key store errors surface as AssertionError.
     */
    public static SSLSocketFactory getSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) {
        try {
            TrustManager[] trustManagers = prepareTrustManager(certificates);
            KeyManager[] keyManagers = prepareKeyManager(bksFile, password);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Without custom certificates the platform's default trust managers are used.
            TrustManager[] contextTrustManagers = null;
            if (trustManagers != null) {
                contextTrustManagers = new TrustManager[]{new MyTrustManager(chooseTrustManager(trustManagers))};
            }
            sslContext.init(keyManagers, contextTrustManagers, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        } catch (KeyManagementException e) {
            throw new AssertionError(e);
        } catch (KeyStoreException e) {
            throw new AssertionError(e);
        }
    }
    /**
     * Loads every certificate stream into an empty key store under the aliases "0", "1" and so on,
     * closing each stream after parsing it. Any failure is printed and yields null.
     */
    private static TrustManager[] prepareTrustManager(InputStream... certificates) {
        if (certificates == null || certificates.length <= 0) return null;
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null);
            int index = 0;
            for (InputStream certificate:certificates){
                String certificateAlias = Integer.toString(index++);
                keyStore.setCertificateEntry(certificateAlias, certificateFactory.generateCertificate(certificate));
                try {
                    if (certificate != null)
                        certificate.close();
                } catch (IOException e) {
                }
            }

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            return trustManagerFactory.getTrustManagers();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * The same password opens the BKS store and its keys. A null store or password, or any load
     * failure, gives null.
     */
    private static KeyManager[] prepareKeyManager(InputStream bksFile, String password) {
        try {
            if (bksFile == null || password == null) return null;
            KeyStore clientKeyStore = KeyStore.getInstance("BKS");
            clientKeyStore.load(bksFile, password.toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(clientKeyStore, password.toCharArray());
            return keyManagerFactory.getKeyManagers();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Returns the first X509 trust manager in the array, or null if there is none.
     */
    private static X509TrustManager chooseTrustManager(TrustManager[] trustManagers) {
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        return null;
    }

    /**
     * For server certificates, the platform's default trust store is checked first. Only if it
     * rejects the chain is the locally loaded certificate set tried, and that check's exception is
     * what propagates.
     */
    private static class MyTrustManager implements X509TrustManager {
        private X509TrustManager defaultTrustManager;
        private X509TrustManager localTrustManager;

        public MyTrustManager(X509TrustManager localTrustManager) throws NoSuchAlgorithmException, KeyStoreException {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            defaultTrustManager = chooseTrustManager(trustManagerFactory.getTrustManagers());
            this.localTrustManager = localTrustManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                defaultTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException ce) {
                localTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    private static class UnSafeTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    private class UnSafeHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    /**
     * Shows "Update Config..." and fetches the config, using the preference override if one
     * exists. No network, a failed request, a non-200 status and unparseable JSON all end on
     * "Update Config failed" with the launch screen still showing.
     */
    private void getConfig(){
        startDownloadConfigLoading();
        Call call = netRequest(getSharedPreferences("GhanaLMC", MODE_PRIVATE).getString("config_url", configUrl), new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                failLoading("Update Config failed");
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // The whole body is read into memory on the OkHttp thread before the status code
                // is checked.
                byte[] buf = response.body().bytes();
                if(buf == null) return;
                if(response.code() == HttpURLConnection.HTTP_OK){
                    configObj = parseConfig(buf);
                    if(configObj == null) {
                        failLoading("Update Config failed");
                        return;
                    }
                    if(configObj.containsKey("app_version")) {
                        String app_version = configObj.getString("app_version");
                        // Any app_version other than the built-in "1.0.3" blocks the app behind a
                        // non-cancelable dialog that opens app_download in a viewer. A missing key
                        // skips this check.
                        if (!app_version.equals("1.0.3")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String download_url = configObj.getString("app_download");
                                    AlertDialog alertDialog = new AlertDialog.Builder(WebViewActivity.this)
                                            .setTitle("Update")
                                            .setMessage("There is a new version, please update！")
                                            .setCancelable(false)
                                            .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Uri uri = Uri.parse(download_url);
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                    startActivity(intent);
                                                }
                                            }).create();
                                    alertDialog.show();
                                }
                            });
                            // Returning here leaves the launch screen up and the bundle unchecked.
                            return;
                        }
                    }
                    // On first run the stored version is empty, so any config version other than
                    // an empty string triggers a download; a matching version loads the existing
                    // bundle.
                    if(!loadZipVersion().equals(configObj.getString("version"))){
                        // Reset so that each config check gets the full MAX_PACKAGE_DOWNLOAD
                        // budget.
                        packageDownloadCount = 0;
                        downloadZip(configObj.getString("resource_package"));
                    }else {
                        startWeb();
                    }
                }else {
                    failLoading("Update Config failed");
                }
            }
        });
        // A null call means there was no network and the callback will never run, so the failure
        // is reported here.
        if (call == null) {
            failLoading("Update Config failed");
        }
    }

    private String loadZipVersion(){
        return getSharedPreferences("GhanaLMC", MODE_PRIVATE).getString("version", "");
    }

    /**
     * Called only after a bundle unzips completely, so an interrupted unzip means a new download
     * on the next launch.
     */
    private void saveZipVersion(String version){
        getSharedPreferences("GhanaLMC", Context.MODE_PRIVATE).edit().putString("version", version).commit();
    }

    /**
     * Swaps a case-insensitive .zip extension for .md5, or appends .md5, and keeps any query
     * string. For example, "pkg.zip?t=1" becomes "pkg.md5?t=1" and "pkg.bin" becomes
     * "pkg.bin.md5".
     */
    private String md5UrlFromPackage(String packageUrl) {
        int query = packageUrl.indexOf('?');
        String base = query >= 0 ? packageUrl.substring(0, query) : packageUrl;
        String suffix = query >= 0 ? packageUrl.substring(query) : "";
        String md5Base;
        if (base.toLowerCase().endsWith(".zip")) {
            md5Base = base.substring(0, base.length() - 4) + ".md5";
        } else {
            md5Base = base + ".md5";
        }
        return md5Base + suffix;
    }

    private String parseMd5Text(String body) {
        if (body == null) return null;
        String trimmed = body.trim();
        if (trimmed.length() == 0) return null;
        // Only the first whitespace-separated token counts, so output in the "hash  filename"
        // format also parses; it must be exactly 32 hex digits.
        String token = trimmed.split("\\s+")[0];
        if (token.length() == 32 && token.matches("[0-9a-fA-F]+")) {
            return token.toLowerCase();
        }
        return null;
    }

    /**
     * Hashes the file in 8 KB chunks and formats each byte as two lower-case hex digits, matching
     * the lower case that parseMd5Text returns.
     */
    private String md5OfFile(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream inputStream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            inputStream.close();
        }
        byte[] hash = digest.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Removes the zip, its _bak copy and the total and eTag preference entries before a retry
     * download.
     */
    private void deleteDownloadedPackage() {
        String external_path = FileUtil.getExternalCacheDir(this);
        new File(external_path + zipName).delete();
        new File(external_path + zipName + "_bak").delete();
        getSharedPreferences("GhanaLMC", Context.MODE_PRIVATE).edit()
                .remove("total")
                .remove("eTag")
                .commit();
    }

    /**
     * Every bad outcome, whether a failed request, a non-200 status, an unparseable body or no
     * network, sets md5DownloadFailed. Verification then treats the package as invalid and
     * downloads again. Each branch checks the attempt under the lock so results for an older
     * download are dropped.
     */
    private void downloadPackageMd5(String md5Url, final int attempt) {
        Call call = netRequest(md5Url, new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                Log.v("GhanaLMC", "md5 download failed " + e.getMessage());
                synchronized (packageVerifyLock) {
                    if (attempt != packageAttempt) return;
                    md5DownloadFailed = true;
                }
                verifyPackageAndContinue();
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                try {
                    String md5 = null;
                    if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                        md5 = parseMd5Text(response.body().string());
                    }
                    Log.v("GhanaLMC", "md5 file value " + md5);
                    synchronized (packageVerifyLock) {
                        if (attempt != packageAttempt) return;
                        if (md5 != null) {
                            expectedPackageMd5 = md5;
                        } else {
                            md5DownloadFailed = true;
                        }
                    }
                    verifyPackageAndContinue();
                } finally {
                    // Closed in finally so the connection is released even if parsing or
                    // verification throws.
                    response.close();
                }
            }
        });
        if (call == null) {
            synchronized (packageVerifyLock) {
                if (attempt != packageAttempt) return;
                md5DownloadFailed = true;
            }
            verifyPackageAndContinue();
        }
    }

    /**
     * Called by both download callbacks, and it proceeds only when the zip is done and the MD5 is
     * known or has failed. Example: if the zip finishes first, the hash is still null and not
     * failed, so the call returns. The MD5 callback's call then proceeds, and packageCheckStarted
     * stops a third entry. Values are copied under the lock, and hashing happens outside it.
     */
    private void verifyPackageAndContinue() {
        String expectedMd5;
        boolean md5DownloadFailedSnapshot;
        synchronized (packageVerifyLock) {
            if (!zipDownloadFinished || packageCheckStarted) return;
            expectedMd5 = expectedPackageMd5;
            if (expectedMd5 == null && !md5DownloadFailed) return;
            packageCheckStarted = true;
            md5DownloadFailedSnapshot = md5DownloadFailed;
        }

        boolean packageValid = false;
        if (!md5DownloadFailedSnapshot && expectedMd5 != null) {
            try {
                File packageFile = new File(FileUtil.getExternalCacheDir(this) + zipName);
                String actualMd5 = md5OfFile(packageFile);
                Log.v("GhanaLMC", "package md5 expected " + expectedMd5 + " actual " + actualMd5);
                packageValid = expectedMd5.equals(actualMd5);
            } catch (Exception e) {
                Log.v("GhanaLMC", "package md5 error " + e.getMessage());
            }
        }

        // Unzipping runs on a new thread to keep it off the UI thread. Any exception, including an
        // entry that resolves outside the target, shows "Unzip Source failed" with no retry.
        if (packageValid) {
            startUnzipLoading();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String source_path = FileUtil.getExternalCacheDir(WebViewActivity.this) + zipName;
                        String target_path = FileUtil.getExternalCacheDir(WebViewActivity.this) + "/LMC/";
                        unZipFile(source_path, target_path);
                        if (configObj != null) {
                            saveZipVersion(configObj.getString("version"));
                        }
                        startWeb();
                    } catch (Exception e) {
                        Log.v("GhanaLMC", "unzip error " + e.getMessage());
                        failLoading("Unzip Source failed");
                    }
                }
            }).start();
            return;
        }

        // A mismatch, an MD5 download failure and a hashing error all lead here.
        redownloadPackage();
    }

    /**
     * Example: the first download sets the count to 1. Two mismatches bring it to 3, and the next
     * mismatch fails with "Source verify failed" instead of downloading.
     */
    private void redownloadPackage() {
        if (packageDownloadCount >= MAX_PACKAGE_DOWNLOAD) {
            failLoading("Source verify failed");
            return;
        }
        Log.v("GhanaLMC", "package md5 mismatch, redownload");
        deleteDownloadedPackage();
        downloadZip(pendingZipUrl);
    }

    /**
     * Starts a new attempt: bumps the counter and clears every verification flag under the lock,
     * so callbacks from an earlier download are ignored. The MD5 fetch is started before the zip
     * download. Downloader errors go straight to redownloadPackage and count against the cap.
     */
    private void downloadZip(String zipUrl){
        pendingZipUrl = zipUrl;
        packageDownloadCount++;
        final int attempt;
        synchronized (packageVerifyLock) {
            packageAttempt++;
            attempt = packageAttempt;
            expectedPackageMd5 = null;
            zipDownloadFinished = false;
            md5DownloadFailed = false;
            packageCheckStarted = false;
        }

        startDownloadZipLoading();

        String md5Url = md5UrlFromPackage(zipUrl);
        downloadPackageMd5(md5Url, attempt);

        Downloader dl = new Downloader(this);
        dl.setURL(zipUrl);
        dl.setFileName(zipName);
        dl.setListener(new Downloader.DownloadListener() {
            @Override
            public void onSendProgress(Downloader http, long sendSize, long totalSize) {

            }

            @Override
            public void onDownloadProgress(Downloader http, long receivedSize, long totalSize) {

            }

            @Override
            public void onConnectionFinished(Downloader http) {
                synchronized (packageVerifyLock) {
                    if (attempt != packageAttempt) return;
                    zipDownloadFinished = true;
                }
                verifyPackageAndContinue();
            }

            @Override
            public void onError(Downloader http, int errorCode, String erromsg) {
                synchronized (packageVerifyLock) {
                    if (attempt != packageAttempt) return;
                }
                Log.v("GhanaLMC", "package download error " + errorCode + " " + erromsg);
                redownloadPackage();
            }
        });
        dl.requestNoThread(null);
    }

    /**
     * Decodes the body as UTF-8 and parses it as a JSON object; encoding or JSON errors are
     * printed and give null, which getConfig reports as a config failure.
     */
    private JSONObject parseConfig(byte[] buf){
        try {
            String data = new String(buf, "utf-8");
            if(data == "") return null;
            return JSONObject.parseObject(data);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Extracts every entry under targetDir, overwriting existing files. Before writing, each entry
     * name is checked to resolve inside the target; one that does not stops extraction with a
     * ZipException after closing the archive.
     */
    private void unZipFile(String zipFilePath,String targetDir) throws IOException, FileNotFoundException, ZipException
    {
        File zipFile = new File(zipFilePath);
        File baseDir = new File(targetDir);
        ZipFile zm = new ZipFile(zipFile, ZipFile.OPEN_READ);
        Enumeration<? extends ZipEntry> entries = zm.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String zipEntryName = entry.getName();

            if (!isInsideDir(baseDir, new File(baseDir, zipEntryName))) {
                zm.close();
                throw new ZipException("Entry outside target directory: " + zipEntryName);
            }

            // targetDir ends with a slash here, so appending the entry name gives its full output
            // path.
            String outPath = targetDir + zipEntryName;
            if (entry.isDirectory()) {
                Log.v("GhanaLMC", "uzip - " + zipEntryName);
                File file = new File(outPath);
                if (!file.exists()){
                    file.mkdirs();
                }
            } else {
                Log.v("GhanaLMC", "uzip - " + zipEntryName);
                // Cutting at the last slash gives the entry's parent folder, which is created so
                // nested files can be written.
                String outFileDir = outPath.substring(0, outPath.lastIndexOf("/"));
                File file = new File(outFileDir);
                if (!file.exists()){
                    file.mkdirs();
                }
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(targetDir + "/" + zipEntryName));
                BufferedInputStream bis = new BufferedInputStream(zm.getInputStream(entry));
                byte[] buffer = new byte[1024];
                int readLen = 0;
                while ((readLen = bis.read(buffer)) != -1) {
                    out.write(buffer, 0, readLen);
                }
                out.close();
            }

        }
        zm.close();
    }

    /**
     * Canonical paths resolve ".." parts and links before comparing. Appending the separator stops
     * a sibling folder such as /x/LMC2 from matching /x/LMC.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Called from OkHttp and unzip threads, so loading is posted to the UI thread. The page is
     * expected at LMC/LMC/index.html under the external cache directory.
     */
    private void startWeb(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = "file:///" + getExternalCacheDir() + "/LMC/LMC/index.html";
                webView.loadUrl(url);
            }
        });
    }

    /**
     * This and the next two helpers post the launch-screen tip to the UI thread because they are
     * called from network and unzip threads.
     */
    private void startDownloadZipLoading(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView loading_tip = findViewById(R.id.loading_tip);
                loading_tip.setText("Downloading Source...");
            }
        });
    }

    private void startUnzipLoading(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView loading_tip = findViewById(R.id.loading_tip);
                loading_tip.setText("Unzip Source...");
            }
        });
    }


    private void startDownloadConfigLoading(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView loading_tip = findViewById(R.id.loading_tip);
                loading_tip.setText("Update Config...");
            }
        });
    }


    /**
     * Only changes the tip text. The launch screen and spinner stay, and nothing is retried.
     */
    private void failLoading(final String tip){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView loading_tip = findViewById(R.id.loading_tip);
                loading_tip.setText(tip);
            }
        });
    }

    /**
     * Once the launch view is gone, the layout listener starts handling the keyboard.
     */
    private void hideLaunch(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(objectAnimator != null){
                    objectAnimator.cancel();
                }
                findViewById(R.id.launch_view).setVisibility(View.GONE);
            }
        });
    }
}
