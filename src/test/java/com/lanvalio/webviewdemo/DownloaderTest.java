/*
 * Uses Downloader directly against a MockWebServer: synchronous downloads through requestNoThread,
 * including resuming a cut-off file, the threaded uploadFile, and runRequest's error codes. It
 * also covers FileUtil's cache-folder rules and the SSL socket factory WebViewActivity builds. The
 * shared listener turns every callback into a line in events, so tests assert on the last lines;
 * the latch releases the one test that waits for a background thread.
 */
package com.lanvalio.webviewdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Downloader, FileUtil and the TLS factory as a library against a local server. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write because upload callbacks come from another thread while the test reads the
     * list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Counted down by finish or error; only the uploadFile test waits on it.
     */
    private final CountDownLatch done = new CountDownLatch(1);

    private final Downloader.DownloadListener listener = new Downloader.DownloadListener() {
        @Override
        public void onDownloadProgress(Downloader req, long byteRead, long totalByte) {
            events.add("progress " + byteRead + "/" + totalByte);
        }

        @Override
        public void onSendProgress(Downloader req, long byteRead, long totalByte) {
            events.add("sent " + byteRead + "/" + totalByte);
        }

        @Override
        public void onConnectionFinished(Downloader req) {
            events.add("finished");
            done.countDown();
        }

        @Override
        public void onError(Downloader req, int errCode, String errMsg) {
            events.add("error " + errCode + " " + errMsg);
            done.countDown();
        }
    };

    @Before
    public void setUp() throws Exception {
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Downloader writes into this folder, so it has to exist beforehand.
        new File(FileUtil.getExternalCacheDir(context)).mkdirs(); // as WebViewActivity does at start
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Downloader downloader(String path) {
        Downloader downloader = new Downloader(context);
        // A null path leaves the URL unset, for runRequest's missing-address case.
        downloader.setURL(path == null ? null : server.url(path).toString());
        downloader.setListener(listener);
        // Every request carries this header and Basic credentials, so tests can check both are
        // sent.
        downloader.addHead("X-App", "webviewdemo");
        downloader.addAuth("user", "secret");
        return downloader;
    }

    private String last() {
        // Throws when no event was recorded, so a call that never reported fails the test.
        return events.get(events.size() - 1);
    }

    @Test
    public void requestNoThreadDownloadsIntoTheCacheAndResumesAPartialFile() throws Exception {
        byte[] file = new byte[64 * 1024];
        // Byte i holds i mod 256, so any misplaced or repeated range shows up in the final
        // comparison.
        for (int i = 0; i < file.length; i++) file[i] = (byte) i;
        // The server drops the connection partway through the body, leaving a partial file; the
        // ETag is what the resume request must send back.
        server.enqueue(new MockResponse().setBody(new Buffer().write(file)).setHeader("ETag", "\"e1\"")
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        Downloader downloader = downloader("/files/data.bin");
        downloader.setFileName("data.bin");
        downloader.requestNoThread(null);
        // Only the code is compared; the text after it is not pinned down by this test.
        assertEquals("error -3", last().substring(0, 8));
        RecordedRequest first = server.takeRequest();
        // Even a fresh download asks for a range starting at 0.
        assertEquals("bytes=0-", first.getHeader("Range"));
        assertEquals("webviewdemo", first.getHeader("X-App"));
        assertEquals("Basic dXNlcjpzZWNyZXQ=", first.getHeader("Authorization"));

        // FileUtil's folder already ends in a slash; partial data sits under the file name plus
        // _bak.
        File partial = new File(FileUtil.getExternalCacheDir(context) + "data.bin_bak");
        int have = (int) partial.length();
        assertTrue(have > 0 && have < file.length);
        // A 206 answer carries only the missing tail, from byte have to the end.
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("ETag", "\"e1\"")
                .setBody(new Buffer().write(file, have, file.length - have)));
        events.clear();
        downloader.requestNoThread(null);
        RecordedRequest second = server.takeRequest();
        assertEquals("bytes=" + have + "-", second.getHeader("Range"));
        // If-Range repeats the first answer's ETag, so under HTTP rules a changed file would come
        // back whole instead of as a tail.
        assertEquals("\"e1\"", second.getHeader("If-Range"));
        assertEquals("finished", last());
        // Progress counts the bytes already on disk, so the last report is 65536/65536, not the
        // size of the tail.
        assertEquals("progress " + file.length + "/" + file.length, events.get(events.size() - 2));
        File cache = context.getExternalCacheDir();
        assertArrayEquals(file, Files.readAllBytes(new File(cache, "LMC/data.bin").toPath()));
    }

    @Test
    public void requestNoThreadDownloadsAnAnswerOfUnknownLength() throws Exception {
        // A chunked body in 5-byte chunks has no Content-Length, so the total is unknown while
        // reading.
        server.enqueue(new MockResponse().setChunkedBody("chunked data", 5));
        Downloader downloader = downloader("/files/chunked.bin");
        downloader.setFileName("chunked.bin");
        downloader.requestNoThread(null);
        assertEquals("finished", last());
        assertEquals("chunked data", new String(Files.readAllBytes(
                new File(context.getExternalCacheDir(), "LMC/chunked.bin").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void requestNoThreadReportsAnErrorAnswerAndAServerThatCannotBeReached() throws Exception {
        Downloader downloader = downloader("/gone");
        downloader.setFileName("gone.bin");
        server.enqueue(new MockResponse().setResponseCode(404));
        downloader.requestNoThread(null);
        // An HTTP error status is code -1 with the status in the message.
        assertEquals("error -1 http代码:404", last());
        // With the server gone the connection fails, which is code -3.
        server.shutdown();
        downloader.requestNoThread(null);
        assertEquals("error -3", last().substring(0, 8));
    }

    @Test
    public void uploadFilePostsTheBytesWithTheHeadersAndKeepsTheAnswer() throws Exception {
        File upload = File.createTempFile("upload", ".bin");
        Files.write(upload.toPath(), "payload".getBytes(StandardCharsets.UTF_8));
        server.enqueue(new MockResponse().setBody("stored"));
        Downloader downloader = downloader("/upload");
        downloader.uploadFile(upload);
        // uploadFile returns at once; the latch waits up to 10 seconds for its finish or error.
        assertTrue(done.await(10, TimeUnit.SECONDS));

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("payload", request.getBody().readUtf8());
        assertEquals("webviewdemo", request.getHeader("X-App"));
        assertEquals("Basic dXNlcjpzZWNyZXQ=", request.getHeader("Authorization"));
        // The upload reports sent bytes; "payload" is 7 bytes long.
        assertTrue(events.contains("sent 7/7"));
        assertEquals("finished", last());
        // The response body is kept and read back through getRetData.
        assertEquals("stored", new String(downloader.getRetData(), StandardCharsets.UTF_8));
    }

    @Test
    public void runRequestReportsErrorsWithTheirCodes() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        // No body and length 0 make runRequest send a GET.
        downloader("/fails").runRequest(null, 0);
        assertEquals("error -1 http代码:500", last());
        assertEquals("GET", server.takeRequest().getMethod());

        // A missing URL is refused with -1 even when a body is given.
        downloader(null).runRequest(new ByteArrayInputStream(new byte[1]), 1);
        assertEquals("error -1 未设置URL!", last());

        Downloader badAddress = downloader("/");
        // A string that is no URL gives code -2.
        badAddress.setURL("no address");
        badAddress.runRequest(null, 0);
        assertEquals("error -2 URL地址错误!", last());
    }

    @Test
    public void fileUtilNamesTheCacheFolderOnlyWithStorageMounted() {
        // With storage mounted the folder is the external cache plus /LMC/; removed storage gives
        // an empty string.
        assertEquals(context.getExternalCacheDir() + "/LMC/", FileUtil.getExternalCacheDir(context));
        // The name is the part after the last slash; an empty address yields no name.
        assertEquals("lmc.zip", FileUtil.getNameFromUrl("http://127.0.0.1/pkg/lmc.zip"));
        assertNull(FileUtil.getNameFromUrl(""));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("", FileUtil.getExternalCacheDir(context));
    }

    @Test
    public void sslSocketFactoryTrustsTheGivenCertificateBesideThePlatforms() throws Exception {
        // A certificate made here for the server's host name, which no platform trust store knows.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(server.getHostName()).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("secure"));
        // Queued for the second call, which must fail in the handshake before reaching it.
        server.enqueue(new MockResponse().setBody("never"));
        Request request = new Request.Builder().url(server.url("/")).build();

        // The PEM stream becomes a trusted certificate next to the platform's own ones.
        SSLSocketFactory trusting = WebViewActivity.getSslSocketFactory(new java.io.InputStream[]{
                new ByteArrayInputStream(certificate.certificatePem().getBytes(StandardCharsets.UTF_8))}, null, null);
        try (Response response = new OkHttpClient.Builder().sslSocketFactory(trusting).build().newCall(request).execute()) {
            assertEquals("secure", response.body().string());
        }
        // Without streams only the platform's authorities are trusted, so the same server is
        // refused.
        SSLSocketFactory platform = WebViewActivity.getSslSocketFactory(null, null, null);
        try {
            new OkHttpClient.Builder().sslSocketFactory(platform).build().newCall(request).execute();
            fail("the platform trusts no self-made certificate");
        } catch (SSLHandshakeException expected) {
        }
    }
}
