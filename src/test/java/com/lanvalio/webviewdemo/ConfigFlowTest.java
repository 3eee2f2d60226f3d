/*
 * Drives WebViewActivity's start-up against a MockWebServer that answers only the paths a test has
 * put into answers and counts every path it is asked for. Each test serves a config and, where
 * needed, a resource package with its MD5 file, then starts the activity. It waits on the main
 * looper for a loaded page, a dialog or a loading tip, then checks the saved version, the unpacked
 * files and the request counts.
 */
package com.lanvalio.webviewdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Config check and package download through WebViewActivity against a local server. */
@RunWith(RobolectricTestRunner.class)
public class ConfigFlowTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Keyed by path including the query, as RecordedRequest.getPath returns it.
     */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Written from MockWebServer's threads, hence concurrent maps.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private WebViewActivity activity;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Counts before answering, so a request that gets a 404 is still counted.
                hits.merge(request.getPath(), 1, Integer::sum);
                MockResponse answer = answers.get(request.getPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // Grants the permissions so no question stops start-up, and points the stored config
        // address at this server.
        WebScreens.prepare(server, true);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The package address carries the version as its query, so version "2" gives /pkg/lmc.zip?v=2,
     * the only path servePackage fills.
     */
    private void serveConfig(String appVersion, String version) {
        answers.put("/app_config.json", new MockResponse().setBody("{\"app_version\":\"" + appVersion
                + "\",\"app_download\":\"http://127.0.0.1/app.apk\",\"version\":\"" + version
                + "\",\"resource_package\":\"" + server.url("/pkg/lmc.zip?v=" + version) + "\"}"));
    }

    private void servePackage(byte[] zip, byte[] md5Of) throws Exception {
        answers.put("/pkg/lmc.zip?v=2", new MockResponse().setBody(new Buffer().write(zip)).setHeader("ETag", "\"p2\""));
        // Sign 1 keeps the digest positive and %032x pads it, so a digest starting with byte 0x0f
        // still prints as 0f... in 32 hex digits.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(md5Of)));
        // Answered in the two-space "hash  name" line format, with the MD5 of md5Of rather than of
        // zip, so a test can make the two disagree.
        answers.put("/pkg/lmc.md5?v=2", new MockResponse().setBody(md5 + "  lmc.zip\n"));
    }

    private static byte[] zip(String entry, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private void start() {
        // Runs create, start and resume, which start the config check; the tests then wait for its
        // results.
        activity = Robolectric.setupActivity(WebViewActivity.class);
    }

    private String loadedUrl() {
        return shadowOf((WebView) activity.findViewById(R.id.web_web_view)).getLastLoadedUrl();
    }

    private String tip() {
        return ((TextView) activity.findViewById(R.id.loading_tip)).getText().toString();
    }

    private File cache() {
        return RuntimeEnvironment.getApplication().getExternalCacheDir();
    }

    @Test
    public void anotherAppVersionOffersTheUpdate() throws Exception {
        // App version 1.0.4 differs from the installed 1.0.3, so an update dialog appears before
        // any package is fetched.
        serveConfig("1.0.4", "2");
        start();
        WebScreens.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets what the button click posted to the main looper run before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/app.apk", view.getDataString());
        // Choosing the update never downloads the resource package.
        assertNull(hits.get("/pkg/lmc.zip?v=2"));
    }

    @Test
    public void newVersionIsDownloadedCheckedUnpackedAndShown() throws Exception {
        serveConfig("1.0.3", "2");
        byte[] zip = zip("index.html", "<html>v2</html>");
        servePackage(zip, zip);
        start();
        WebScreens.waitFor(() -> loadedUrl() != null);

        // The package unpacks into LMC/LMC under the external cache, and that index page is
        // loaded.
        assertEquals("file:///" + cache() + "/LMC/LMC/index.html", loadedUrl());
        assertEquals("<html>v2</html>", new String(Files.readAllBytes(new File(cache(), "LMC/LMC/index.html").toPath())));
        assertEquals("2", WebScreens.settings().getString("version", ""));
        // The tip is left at the unzip step once the page loads.
        assertEquals("Unzip Source...", tip());
        assertEquals(1, (int) hits.get("/pkg/lmc.zip?v=2"));
        assertEquals(1, (int) hits.get("/pkg/lmc.md5?v=2"));
    }

    @Test
    public void configThatIsNoObjectIsReported() throws Exception {
        // Both an empty body and a JSON array count as a failed config; each round starts a fresh
        // activity.
        for (String body : new String[]{"", "[1]"}) {
            answers.put("/app_config.json", new MockResponse().setBody(body));
            start();
            WebScreens.waitFor(() -> tip().equals("Update Config failed"));
        }
    }

    @Test
    public void packageThatCannotBeUnpackedIsReportedAndNotRecorded() throws Exception {
        serveConfig("1.0.3", "2");
        byte[] broken = "not a zip".getBytes(StandardCharsets.UTF_8);
        // The MD5 matches these bytes, so verification passes and only unpacking fails.
        servePackage(broken, broken);
        start();
        WebScreens.waitFor(() -> tip().equals("Unzip Source failed"));
        // A failed unpack stores no version and loads no page.
        assertEquals("", WebScreens.settings().getString("version", ""));
        assertNull(loadedUrl());
    }

    @Test
    public void savedVersionLoadsTheLocalPageWithoutDownloading() throws Exception {
        // A saved version equal to the served one loads the unpacked page without fetching
        // anything, so the config is the only request.
        WebScreens.settings().edit().putString("version", "2").commit();
        serveConfig("1.0.3", "2");
        start();
        WebScreens.waitFor(() -> loadedUrl() != null);
        assertEquals("file:///" + cache() + "/LMC/LMC/index.html", loadedUrl());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void packageThatFailsItsMd5IsFetchedThreeTimesThenRefused() throws Exception {
        serveConfig("1.0.3", "2");
        // The MD5 file is computed from other bytes, so every download fails verification; three
        // fetches are made before giving up.
        servePackage(zip("index.html", "<html>v2</html>"), "something else".getBytes());
        start();
        WebScreens.waitFor(() -> tip().equals("Source verify failed"));
        assertEquals(3, (int) hits.get("/pkg/lmc.zip?v=2"));
        assertNull(loadedUrl());
        assertEquals("", WebScreens.settings().getString("version", ""));
    }

    @Test
    public void zipEntryOutsideTheTargetFolderIsRefused() throws Exception {
        serveConfig("1.0.3", "2");
        // Entry "../evil.txt" would resolve to LMC/evil.txt, one level above the LMC/LMC target.
        byte[] zip = zip("../evil.txt", "outside");
        servePackage(zip, zip);
        start();
        WebScreens.waitFor(() -> tip().equals("Unzip Source failed"));
        assertFalse(new File(cache(), "LMC/evil.txt").exists());
        assertNull(loadedUrl());
    }
}
