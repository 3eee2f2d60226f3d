/*
 * Downloads a URL in one of two ways and reports progress, completion and errors through a
 * DownloadListener. The first way is a resumable file download over OkHttp into the external cache
 * directory; the second is a plain HttpURLConnection exchange that can also POST a stream. The
 * resumable path (request, requestNoThread) works from three saved values: the length of a
 * "<fileName>_bak" partial file, plus an ETag and a Content-Length kept in shared preferences.
 * From these it builds a Range/If-Range request, appends the body to the partial file, then
 * renames it to fileName and checks its size. runRequest is the connection path used by
 * uploadFile, and it writes the response into mOutputSream, which getRetData returns. Callers must
 * set the URL, file name, listener and headers before starting, and cancel stops whichever path is
 * running.
 */
package com.lanvalio.webviewdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;


import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Downloader {
    /**
     * Chunk size for runRequest's send and receive buffers; the resumable path uses its own
     * 1024-byte buffer instead.
     */
    public static final int BUFFER_LENGTH = 20480;
    public static final String TAG = "Downloader";
    /**
     * Sink for runRequest's response body; when null at response time a ByteArrayOutputStream is
     * created so getRetData can return the bytes, and it is never reset, so a later runRequest
     * appends after earlier data.
     */
    private OutputStream mOutputSream;
    private DownloadListener mListener = null;
    private String mURL = null;
    /**
     * Extra headers for both paths: set as connection properties in runRequest and used as the
     * base header set in download and download2, where Range and If-Range are added after them.
     */
    private Map<String , String> mHeadMap = new HashMap<String, String>();
    /**
     * Last connection opened by runRequest; the next runRequest disconnects it before opening a
     * new one.
     */
    private HttpURLConnection mConn = null;

    /**
     * File name relative to the external cache directory; the partial data sits beside it with
     * "_bak" appended, and both the Range offset and the final path derive from it, so it must be
     * set before request or requestNoThread.
     */
    private String fileName = "";
    private OkHttpClient fileReq = null;

    private int mConnTimeout = 30 * 1000;
    private int mReadTimeout = 30 * 1000;
    /**
     * volatile because cancel is called from another thread than runRequest's read loop, which
     * checks it before every read; every entry point resets it to false.
     */
    private volatile boolean mCancelFlag = false;

    /**
     * Latest resumable call, kept so cancel can abort it; stays null when download skipped sending
     * a request.
     */
    private Call fileCall = null;

    // 分段下载起始地址
    private long mStartOffset = 0;

    /**
     * Needed for the connectivity check, the cache directory and the shared preferences.
     */
    private Context mContext = null;

    /**
     * Callbacks run on the working thread, which is the caller's thread for requestNoThread,
     * OkHttp's dispatcher thread for request, and a background thread for uploadFile, so UI work
     * must be moved to the main thread by the implementer.
     */
    public interface DownloadListener
    {
        /**
         * For the resumable path both values count from the start of the file, including bytes
         * already on disk: 400 bytes on disk plus a Content-Length of 600 gives progress up to
         * 1000 of 1000; runRequest shifts both by mStartOffset.
         */
        void onDownloadProgress(Downloader req, long byteRead, long totalByte);
        void onSendProgress(Downloader req, long byteRead, long totalByte);
        void onConnectionFinished(Downloader req);
        /**
         * Codes used: -10000 offline, -1 missing URL or non-success HTTP status, -2 to -5 for
         * runRequest's exception kinds, and -3 for any failure or size mismatch in the resumable
         * path.
         */
        void onError(Downloader req, int errCode, String errMsg);
    }

    /**
     * The OkHttp client gets a fixed 30-second connect timeout; mConnTimeout and mReadTimeout
     * apply only to runRequest's connection.
     */
    public Downloader(Context context) {
        mContext = context;
        fileReq = new OkHttpClient.Builder().sslSocketFactory(
                WebViewActivity.getSslSocketFactory(null, null, null))
                .connectTimeout(30, TimeUnit.SECONDS).build();
    }

    public OutputStream getOutPutStream() {
        return mOutputSream;
    }

    public void setOutPutStream(OutputStream outSream) {
        mOutputSream = outSream;
    }

    /**
     * Only offsets the progress values reported by runRequest; it is not sent as a Range header.
     */
    public void setStartOffset(int start) {
        mStartOffset = start;
    }

    public void setListener(DownloadListener listener) {
        mListener = listener;
    }

    public void setURL(String URL) {
        mURL = URL;
    }

    /**
     * Milliseconds, passed to HttpURLConnection.setConnectTimeout in runRequest.
     */
    public void setConnTimeout(int timeout) {
        mConnTimeout = timeout;
    }

    public void setReadTimeout(int timeout) {
        mReadTimeout = timeout;
    }

    public void addHead(String key, String value) {
        // A later call with the same key replaces the earlier value.
        mHeadMap.put(key, value);
    }

    /**
     * Stores a Basic Authorization header built from "user:password" bytes in the platform default
     * charset, replacing any earlier Authorization entry in mHeadMap.
     */
    public void addAuth(String userName, String password) {
        String raw = userName + ":" + password;

        mHeadMap.put("Authorization", "Basic " + Base64.encode(raw.getBytes()));
    }

    /**
     * True whenever the system reports an active default network; it does not test whether that
     * network is connected or can reach the server.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return (ni != null);
    }

    /**
     * Runs the resumable download on the calling thread: download2 executes the call synchronously
     * and feeds the response to the callback below, so this blocks until the file is written or
     * fails.
     */
    public void requestNoThread(final byte[] sendData){
        mCancelFlag = false;

        if (!isOnline()) {
            onError(-10000, "系统未联网!");
            return;
        }

        if (mURL == null) {
            onError(-1, "未设置URL!");
            return;
        }

        // download2 returns null without invoking this callback when the partial file already has
        // the saved length, and then no listener method is called.
        fileCall = download2(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.v("GhanaLMC onFailure", e.getMessage());
                e.printStackTrace();
                onError(-3, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                String tmpFile = FileUtil.getExternalCacheDir(mContext).concat(fileName);
                String bakFle = tmpFile.concat("_bak");
                // 206 means the server honoured Range and the body continues the partial file; 200
                // means the whole resource was sent (for example because If-Range did not match),
                // so the old partial file is deleted and writing restarts at zero.
                if (HttpURLConnection.HTTP_PARTIAL == code || HttpURLConnection.HTTP_OK == code) {
                    File oldFile = new File(bakFle);
                    if (HttpURLConnection.HTTP_OK == code) {
                        Log.v("GhanaLMC", "Ghana nethttp " + "HTTP_OK delete file");
                        if (oldFile.exists()) {
                            oldFile.delete();
                        }
                    }

                    String totalSize = response.header("Content-Length");
                    String eTag = response.header("ETag");
                    Log.v("GhanaLMC", "Ghana nethttp " + response.headers().toString());
                    long totalLen = -1;
                    try {
                        // Long.parseLong(null) throws NumberFormatException, so a missing header
                        // leaves totalLen at -1, which later disables the size check.
                        totalLen = Long.parseLong(totalSize);
                        Log.v("GhanaLMC", "Ghana nethttp " + "totalLen " + totalLen);
                    } catch (NumberFormatException e) {
                    }

                    // "-" is the default meaning no saved ETag; a saved one that differs from this
                    // response's means the partial bytes belong to another version, so they are
                    // discarded.
                    String oldEtag = getETagValue();
                    if (!oldEtag.equals("-")) {
                        if (!oldEtag.equals(eTag)) {
                            //eTag不同，需要删除本地文件重新下载
                            if (oldFile.exists()) {
                                oldFile.delete();
                            }
                        }
                    }
                    // Saved before reading the body so an interrupted transfer leaves this
                    // response's Content-Length (the remaining bytes for a 206) and ETag for the
                    // next download call.
                    saveTotalValue(totalLen);
                    saveETagValue(eTag);

                    long len = 0;
                    if (!oldFile.exists()) {
                        Log.v("Ghana", "Ghana nethttp " + "!file.exists() create new " +oldFile.getAbsolutePath());
                        oldFile.createNewFile();
                    } else {
                        // len becomes the number of bytes already on disk, so progress and the
                        // expected size count from the start of the file.
                        len = getFileLength(bakFle);
                    }

                    Log.v("Ghana", "Ghana nethttp " + "cur file length " + len);
                    // Expected final size, e.g. 400 on disk plus 600 remaining gives 1000; with an
                    // unknown length it is len - 1 and only feeds progress.
                    long total = len + totalLen;
                    try {
                        InputStream inputStream = response.body().byteStream();
                        byte[] buffer = new byte[1024];
                        int ch = inputStream.read(buffer, 0 , buffer.length);
                        // Append mode, so a 206 body lands after the bytes already in the partial
                        // file.
                        DataOutputStream output = new DataOutputStream(new FileOutputStream(bakFle, true));
                        while (ch > 0) {
                            output.write(buffer, 0, ch);
                            len += ch;

                            if (mListener != null) {
                                mListener.onDownloadProgress(Downloader.this, len, total);
                            }
                            ch = inputStream.read(buffer, 0, buffer.length);
                        }
                        output.close();

                        // Marks that no download is pending once the body is fully written; after
                        // the rename no partial file exists, so the next call starts at bytes=0-.
                        saveTotalValue(-1);
                        saveETagValue("-");
                        String desFile = FileUtil.getExternalCacheDir(mContext).concat(fileName);
                        File dest = new File(desFile);
                        // The final path is the same as tmpFile; any old copy is removed first so
                        // the rename has a free target.
                        if (dest.exists()) {
                            dest.delete();
                        }
                        oldFile.renameTo(dest);

                        long fileSize = getFileLength(FileUtil.getExternalCacheDir(mContext).concat(fileName));
                        // Accepts any size when the length was unknown; otherwise, e.g. 990 bytes
                        // found where 1000 were expected, the file is deleted and onError(-3) is
                        // sent.
                        if (totalLen < 0 || fileSize == total) {
                            onReceiveData();
                        } else {
                            dest.delete();
                            onError(-3, "文件大小错误!");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        onError(-3, e.getMessage());
                    }
                } else {
                    // Other statuses close the response and leave the partial file and saved
                    // values as they are, so a later attempt resumes from the same offset.
                    response.close();
                    onError(-1, "http代码:" + code);
                }
            }
        });
    }

    /**
     * Asynchronous form of requestNoThread: a new thread calls download, which enqueues the call,
     * so this returns at once and the callback runs on OkHttp's thread.
     */
    public void request(final byte[] sendData) {
        mCancelFlag = false;

        if (!isOnline()) {
            onError(-10000, "系统未联网!");
            return;
        }

        if (mURL == null) {
            onError(-1, "未设置URL!");
            return;
        }

        // The thread only reads preferences and the partial file length and then enqueues, so it
        // ends quickly; fileCall is assigned from that thread.
        new Thread(new Runnable(){
            @Override
            public void run() {
                fileCall  = download(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.v("GhanaLMC onFailure", e.getMessage());
                        e.printStackTrace();
                        onError(-3, e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int code = response.code();
                        String tmpFile = FileUtil.getExternalCacheDir(mContext).concat(fileName);
                        String bakFle = tmpFile.concat("_bak");
                        if (HttpURLConnection.HTTP_PARTIAL == code || HttpURLConnection.HTTP_OK == code) {
                            File oldFile = new File(bakFle);
                            if (HttpURLConnection.HTTP_OK == code) {
                                Log.v("GhanaLMC", "Ghana nethttp " + "HTTP_OK delete file");
                                if (oldFile.exists()) {
                                    oldFile.delete();
                                }
                            }

                            String totalSize = response.header("Content-Length");
                            String eTag = response.header("ETag");
                            Log.v("GhanaLMC", "Ghana nethttp " + response.headers().toString());
                            long totalLen = -1;
                            try {
                                totalLen = Long.parseLong(totalSize);
                                Log.v("GhanaLMC", "Ghana nethttp " + "totalLen " + totalLen);
                            } catch (NumberFormatException e) {
                            }

                            String oldEtag = getETagValue();
                            if (!oldEtag.equals("-")) {
                                if (!oldEtag.equals(eTag)) {
                                    //eTag不同，需要删除本地文件重新下载
                                    if (oldFile.exists()) {
                                        oldFile.delete();
                                    }
                                }
                            }
                            saveTotalValue(totalLen);
                            saveETagValue(eTag);

                            long len = 0;
                            if (!oldFile.exists()) {
                                Log.v("Ghana", "Ghana nethttp " + "!file.exists() create new " +oldFile.getAbsolutePath());
                                oldFile.createNewFile();
                            } else {
                                len = getFileLength(bakFle);
                            }

                            Log.v("Ghana", "Ghana nethttp " + "cur file length " + len);
                            long total = len + totalLen;
                            try {
                                InputStream inputStream = response.body().byteStream();
                                byte[] buffer = new byte[1024];
                                int ch = inputStream.read(buffer, 0 , buffer.length);
                                DataOutputStream output = new DataOutputStream(new FileOutputStream(bakFle, true));
                                while (ch > 0) {
                                    output.write(buffer, 0, ch);
                                    len += ch;

                                    if (mListener != null) {
                                        mListener.onDownloadProgress(Downloader.this, len, total);
                                    }
                                    ch = inputStream.read(buffer, 0, buffer.length);
                                }
                                output.close();

                                saveTotalValue(-1);
                                saveETagValue("-");
                                String desFile = FileUtil.getExternalCacheDir(mContext).concat(fileName);
                                File dest = new File(desFile);
                                if (dest.exists()) {
                                    dest.delete();
                                }
                                oldFile.renameTo(dest);

                                long fileSize = getFileLength(FileUtil.getExternalCacheDir(mContext).concat(fileName));
                                if (totalLen < 0 || fileSize == total) {
                                    onReceiveData();
                                } else {
                                    dest.delete();
                                    onError(-3, "文件大小错误!");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                onError(-3, e.getMessage());
                            }
                        } else {
                            response.close();
                            onError(-1, "http代码:" + code);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the file as a POST body through runRequest on a new thread; an empty file gives
     * packageLen 0 and so a GET, and a missing file only prints the exception, with no listener
     * call.
     */
    public void uploadFile(final File file) {
        mCancelFlag = false;

        new Thread(new Runnable(){
            @Override
            public void run() {
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(file);
                    runRequest(fileInputStream, file.length());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }).start();
    }

    /**
     * Blocking exchange: when packageLen is positive it POSTs sendStream, otherwise it sends a
     * GET, and then it copies the response into mOutputSream.
     */
    public void runRequest(InputStream sendStream, long packageLen) {
        if (!isOnline()) {
            onError(-10000, "系统未联网!");
            return;
        }

        if (mURL == null) {
            onError(-1, "未设置URL!");
            return;
        }

        // The more specific IOException subclasses are caught first so each gets its own error
        // code before the general IOException and Exception handlers.
        try {
            URL url = new URL(mURL);
            if (mConn != null) {
                mConn.disconnect();
            }
            mConn = (HttpURLConnection)url.openConnection();
            mConn.setDoInput(true);
            // The method depends only on packageLen, so a null sendStream with a positive length
            // sends a POST with no body.
            if (packageLen > 0) {
                mConn.setDoOutput(true);
                mConn.setRequestMethod("POST");
            } else {
                mConn.setRequestMethod("GET");
            }
            mConn.setUseCaches(false);
            mConn.setInstanceFollowRedirects(true);
            mConn.setRequestProperty("Content-Type",
                    "application/octet-stream");
            mConn.setConnectTimeout(mConnTimeout);
            mConn.setReadTimeout(mReadTimeout);
            for (Map.Entry<String, String> head : mHeadMap.entrySet()) {
                mConn.setRequestProperty(head.getKey(), head.getValue());
            }
            // Method, timeouts and headers are all set before connect, since a connection rejects
            // such changes once connected.
            mConn.connect();

            // 发送数据
            if ((sendStream != null) && (packageLen > 0)) {
                DataOutputStream output = new DataOutputStream(mConn.getOutputStream());
                byte[] buffer = new byte[BUFFER_LENGTH];
                int ch;
                long writed = 0;
                // Each chunk is flushed before onSendProgress is reported; progress is measured
                // against packageLen, so a stream longer than packageLen reports more than the
                // total.
                while ((ch = sendStream.read(buffer)) > 0) {
                    output.write(buffer, 0, ch);
                    output.flush();
                    writed += ch;
                    if (mListener != null) {
                        mListener.onSendProgress(Downloader.this, writed, packageLen);
                    }
                }
                output.close();
            }

            int res = mConn.getResponseCode();
            // Any 2xx is success; 3xx after redirect following, 4xx and 5xx go to onError(-1) with
            // the status.
            if ((res >= HttpURLConnection.HTTP_OK) && (res < HttpURLConnection.HTTP_MULT_CHOICE)) {
                // -1 when the server gives no length, which makes the report test below true for
                // every chunk.
                long totalLength = mConn.getContentLength();
                // 开始读取数据
                byte[] buffer = new byte[BUFFER_LENGTH];

                DataInputStream input = new DataInputStream(mConn.getInputStream());
                if (mOutputSream == null) {
                    mOutputSream = new ByteArrayOutputStream();
                }
                int read = 0;
                long readLength = 0;
                boolean bReported = false;
                long lastReported = 0;
                while (!mCancelFlag && (read = input.read(buffer)) > 0)
                {
                    mOutputSream.write(buffer, 0, read);
                    mOutputSream.flush();
                    readLength += read;

                    // 每读取200分之1的数据后上报一次数据
                    if (mListener != null && (readLength - lastReported) * 200 > totalLength)
                    {
                        // Reports once more than 1/200 of the length has arrived since the last
                        // report: with a length of 200000 that is each time over 1000 new bytes,
                        // so with 20480-byte reads almost every chunk is reported.
                        mListener.onDownloadProgress(Downloader.this, mStartOffset + readLength, mStartOffset + totalLength);
                        lastReported = readLength;
                        bReported = true;
                    } else {
                        // Tracks whether the latest chunk was reported, so the final position is
                        // sent below only when it was not.
                        bReported = false;
                    }
                }

                // 最后一块数据未上报时补报一次
                if (!bReported) {
                    if (mListener != null) {
                        mListener.onDownloadProgress(Downloader.this, mStartOffset + readLength, mStartOffset + totalLength);
                    }
                }

                // A cancelled read still gets its final progress report but no
                // onConnectionFinished and no onError.
                if (!mCancelFlag) {
                    onReceiveData();
                }

                input.close();
            } else {
                onError(-1, "http代码:" + res);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            onError(-2, "URL地址错误!");
        } catch (UnknownHostException e) {
            e.printStackTrace();
            onError(-3, "找不到主机地址!");
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            onError(-4, "发送接收超时!");
        } catch (IOException e) {
            e.printStackTrace();
            onError(-5, "IO操作错误!");
        } catch (Exception e) {
            e.printStackTrace();
            onError(-5, "网络错误!");
        } finally {
            // A ByteArrayOutputStream ignores close, so getRetData still works; a caller-supplied
            // stream is closed even after an error.
            if (mOutputSream != null) {
                try {
                    mOutputSream.close();
                }catch (IOException e) {
                    //异常不处理
                }
            }
        }
    }

    public byte[] getRetData() {
        // Returns the collected bytes only when the sink is a ByteArrayOutputStream, either
        // created by runRequest or supplied by the caller; otherwise null.
        if (mOutputSream instanceof ByteArrayOutputStream) {
            return ((ByteArrayOutputStream)mOutputSream).toByteArray();
        } else {
            return null;
        }
    }

    public void cancel() {
        // runRequest's loop stops on the flag; the resumable loops do not read it and stop only
        // when the cancelled call makes onFailure or the body read fail, which reports
        // onError(-3).
        mCancelFlag = true;
        if (fileCall != null) {
            fileCall.cancel();
        }
    }

    public void setFileName(String name) {
        fileName = name;
    }

    /**
     * Both helpers do nothing when no listener is set.
     */
    private void onReceiveData() {
        if (mListener != null) {
            mListener.onConnectionFinished(this);
        }
    }

    private void onError(int erroCode, final String errmsg) {
        if (mListener != null) {
            mListener.onError(Downloader.this, erroCode, errmsg);
        }
    }


    //异步断点下载，请求加入队列，结果通过回调返回
    public Call download(final Callback cb) {
        // total is the Content-Length saved by the last response, -1 when none was saved or after
        // completion; len is the partial file's size, 0 when it is missing. When they match and
        // total is not 0, e.g. 600 and 600, nothing is enqueued and null is returned.
        long total = getTotalValue();
        long len = getFileLength(FileUtil.getExternalCacheDir(mContext).concat(fileName).concat("_bak"));
        Log.v("GhanaLMC", "fileName " + fileName + " len " + len);
        //文件已存在，不需要更新，免得流量了
        if (total != 0 && len == total) {
            return null;
        }
        String ranges;
        // The range always starts at the bytes on disk: 400 bytes gives "bytes=400-", none gives
        // "bytes=0-".
        if (len > 0) {
            ranges = "bytes=" + len + "-";
        } else {
            ranges = "bytes=" + 0 + "-";
        }
        String eTag = getETagValue();
        // If-Range carries the saved ETag, or "-" when none was saved; a server honouring it sends
        // 206 only on a match and a full 200 otherwise, which the callbacks handle by discarding
        // the partial file.
        Request request = new Request.Builder()
                .url(mURL)
                .headers(Headers.of(mHeadMap))
                .get()
                .tag("game")
                .addHeader("Range", ranges)
                .addHeader("If-Range", eTag)
                .build();
        Log.v("GhanaLMC", "Ghana Update " + "nIf-Range " + eTag);
        Log.v("GhanaLMC", "Ghana Update " + "Range " + ranges);
        Log.v("GhanaLMC", "download url " + mURL);
        Call call = fileReq.newCall(request);
        // enqueue returns at once; the result reaches cb on OkHttp's dispatcher thread.
        call.enqueue(cb);
        return call;
    }


    //同步断点下载，在当前线程执行请求并直接调用回调的onResponse
    public Call download2(final Callback cb) {
        long total = getTotalValue();
        long len = getFileLength(FileUtil.getExternalCacheDir(mContext).concat(fileName).concat("_bak"));
        Log.v("GhanaLMC", "fileName " + fileName + " len " + len);
        //文件已存在，不需要更新，免得流量了
        if (total != 0 && len == total) {
            return null;
        }
        String ranges;
        if (len > 0) {
            ranges = "bytes=" + len + "-";
        } else {
            ranges = "bytes=" + 0 + "-";
        }
        String eTag = getETagValue();
        Request request = new Request.Builder()
                .url(mURL)
                .headers(Headers.of(mHeadMap))
                .get()
                .tag("game")
                .addHeader("Range", ranges)
                .addHeader("If-Range", eTag)
                .build();
        Log.v("GhanaLMC", "Ghana Update " + "nIf-Range " + eTag);
        Log.v("GhanaLMC", "Ghana Update " + "Range " + ranges);
        Log.v("GhanaLMC", "download url " + mURL);
        Call call = fileReq.newCall(request);
        // execute blocks this thread and the response goes straight to cb.onResponse here; an
        // IOException from execute, or one thrown by onResponse itself, is passed to cb.onFailure.
        try {
            Response response = call.execute();
            cb.onResponse(call, response);
        } catch (IOException e) {
            e.printStackTrace();
            cb.onFailure(call, e);
        }
        return call;
    }




    /**
     * Byte count read through FileInputStream.available() on a freshly opened stream; 0 when the
     * file is missing or cannot be read.
     */
    private long getFileLength(String path) {
        File file = new File(path);
        Log.v("GhanaLMC", "getFileLength " + path + " exists " + file.exists());
        if (file.exists()) {
            FileInputStream inS = null;
            try {
                inS = new FileInputStream(file);
                return inS.available();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inS != null) {
                    try {
                        inS.close();
                    } catch (IOException e) {
                    }
                }
            }

        }
        return 0;
    }

    private void saveTotalValue(long total) {
        // commit writes synchronously, so the state survives if the process dies mid-download; all
        // instances and file names share these two keys, so only one resumable download's state is
        // kept at a time.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("GhanaLMC", Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong("total", total).commit();
    }

    private void saveETagValue(String eTag) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("GhanaLMC", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("eTag", eTag).commit();
    }

    private  long getTotalValue() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("GhanaLMC", Context.MODE_PRIVATE);
        // -1 when nothing has been saved.
        return  sharedPreferences.getLong("total", -1);
    }

    private  String getETagValue() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("GhanaLMC", Context.MODE_PRIVATE);
        // "-" when nothing has been saved, the same marker written after a completed download.
        return  sharedPreferences.getString("eTag", "-");
    }

}
