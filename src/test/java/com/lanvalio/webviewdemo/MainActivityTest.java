/*
 * Walks MainActivity's address form: the field starts filled, an empty address only shows a toast,
 * and a typed one starts WebViewActivity, which loads that address as it is.
 */
package com.lanvalio.webviewdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void urlScreenOpensTheWebScreenWithTheTypedAddress() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        EditText edit = main.findViewById(R.id.web_edit);
        // The form is prefilled with a default address.
        assertEquals("https://www.webapp.example/#/pages/loading/loading", edit.getText().toString());

        edit.setText("");
        main.findViewById(R.id.web_commit).performClick();
        assertEquals("请输入Url", ShadowToast.getTextOfLatestToast());
        // The empty address starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        edit.setText("http://127.0.0.1:1/page.html");
        main.findViewById(R.id.web_commit).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());

        // The captured intent is fed to a real WebViewActivity to see what it does with the
        // address.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        WebView webView = web.findViewById(R.id.web_web_view);
        assertEquals("http://127.0.0.1:1/page.html", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(web).getLastRequestedPermission()); // no config check: no permission asked for it
    }
}
