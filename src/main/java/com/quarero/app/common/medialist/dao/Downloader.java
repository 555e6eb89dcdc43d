/*
 * Downloads a URL into a local file with OkHttp, resuming from the file's current length when the
 * file already exists. A caller calls setup first, then start, which queues an asynchronous call
 * and returns at once; the callback then reports to the listener on an OkHttp thread. stop cancels
 * that call and clears it, and isStopped reports whether a call is held. The call field is read
 * and written only under the instance lock.
 */
package com.quarero.app.common.medialist.dao;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.blankj.utilcode.util.CloseUtils;
import app.media.StreamUtils;

public class Downloader {
    private static final String TAG = "Downloader";
    /**
     * All three timeouts are in seconds.
     */
    private static final int CONNECT_TIMEOUT = 60;
    private static final int READ_TIMEOUT = 60;
    private static final int WRITE_TIMEOUT = 60;
    /**
     * Built once per Downloader, so each instance has its own client.
     */
    private final OkHttpClient httpClient;

    private String url;
    private File file;
    private DownloaderListener listener;
    /**
     * Set by start and cleared only by stop, so it stays non-null after a download finishes on its
     * own.
     */
    private Call call;

    public Downloader() {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .build();
        Log.d(TAG,"Downloader->Download()");
    }

    public synchronized boolean isStopped(){
        return (null == call);
    }

    /**
     * The fields are assigned before validation, so bad arguments still replace earlier values
     * before the exception. start must follow a successful setup, because it reads file.length
     * without a null check.
     */
    public void setup(String url, File file, DownloaderListener listener){
        Log.d(TAG, "Downloader->setup, url:" + url + ", file:" + file);
        this.url = url;
        this.file = file;
        this.listener = listener;
        if (TextUtils.isEmpty(url) || null == file || null == listener) {
            throw new IllegalArgumentException("Download information is not complete.");
        }
    }

    public synchronized boolean start() {
        Log.d(TAG, "Downloader->start, url:" + url + ", file:" + file);
        Request request;
        // A file already holding 1024 bytes sends "bytes=1024-", asking the server only for the
        // rest.
        if (file.exists()) {
            Log.d(TAG, "Downloader->start, url:" + url + ", file:" + file + "Cache file found, try to use cache:" + file.getAbsolutePath() + ", cacheLen:" + file.length());
            request = new Request.Builder()
                    .tag(this.url)
                    .url(this.url)
                    .header("Range", "bytes=" + file.length() + "-")//指定HTTP请求的下载开始位置，也就是开始点到结束点
                    .build();
        } else {
            Log.d(TAG, "Downloader->start, url:" + url + ", file:" + file + "Cache not found");
            request = new Request.Builder()
                    .tag(this.url)
                    .url(this.url)
                    .build();
        }
        // Each start replaces the held call; a call from an earlier start is not canceled here.
        call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.d(TAG, "Downloader->onFailure,exception:" + e.getMessage());
                // onStart is never sent on this path, only onError and then onStop.
                listener.onError("Download error:" + e.getMessage());
                listener.onStop();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final long cacheLen;
                final long total;
                // Fires before the status is checked, so even a 404 is preceded by onStart.
                listener.onStart();
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    int code = response.code();
                    Log.d(TAG, "Downloader->onResponse, code:" + code);
                    ResponseBody body;
                    // 200 means the whole file was sent, because there was no cache or the range
                    // was ignored, so the file is overwritten. 206 means the range was honoured,
                    // so the file is appended to. On any other code the early return still runs
                    // the finally block, which closes the response and sends onStop.
                    switch (code) {
                        case 200:
                            // Full content: overwrite any cached file.
                            cacheLen = 0;
                            fos = new FileOutputStream(file, false);
                            break;
                        case 206:
                            // Partial content: append the remainder to the cached file.
                            cacheLen = file.length();
                            fos = new FileOutputStream(file, true);
                            break;
                        case 404:
                            listener.onError("Download error:404, File not found");
                            return;
                        default:
                            listener.onError("Device return error:" + code);
                            return;
                    }
                    body = response.body();
                    // A cache of 1024 bytes and a body of 3000 gives a total of 4024. An unknown
                    // body length of -1 gives 1023.
                    total = body.contentLength() + cacheLen;
                    is = body.byteStream();
                    Log.d(TAG, "Downloader->contentLength, cacheLen:" + cacheLen + ", total:" + total);
                    StreamUtils.copyWithProgress(is, fos, new StreamUtils.ProgressListener() {
                        @Override
                        public void onBytesCopied(long bytes) {
                            // cacheLen is added to the count from copyWithProgress, so current is
                            // measured against the same whole-file total.
                            listener.onProgress(cacheLen + bytes, total);
                        }
                    });
                    listener.onSuccess(url, file);
                } catch (IOException e) {
                    e.printStackTrace();
                    String errMsg = e.getMessage();
                    // An empty message becomes "unknown", and a message containing "No space" is
                    // reported as a lack of free space.
                    if(TextUtils.isEmpty(errMsg)){
                        listener.onError("Download error: unknown");
                    }else{
                        if(errMsg.contains("No space")){
                            listener.onError("Download error: No free space");
                        }else{
                            listener.onError("Download error:" + errMsg);
                        }
                    }
                    Log.d(TAG, "Downloader->IOException,exception:" + e.getMessage());
                } finally {
                    // Runs on every exit from onResponse, so onStop always comes after onSuccess
                    // or onError.
                    CloseUtils.closeIOQuietly(fos);
                    CloseUtils.closeIOQuietly(is);
                    CloseUtils.closeIOQuietly(response);
                    listener.onStop();
                    Log.d(TAG, "Downloader->IOException,finally---------------Done!");
                }
            }
        });
        return true;
    }

    /**
     * After cancel, OkHttp ends the call through onFailure or an IOException while the body is
     * read, so the listener still gets onError and onStop.
     */
    public synchronized void stop() {
        if (null != call && !call.isCanceled()) {
            call.cancel();
        }
        call = null;
    }

    /**
     * Callbacks come in the order onStart, onProgress, then onSuccess or onError, then onStop.
     */
    public interface DownloaderListener {
        void onStart();

        void onProgress(long current, long total);

        void onSuccess(String url, File file);

        void onError(String errMsg);

        void onStop();
    }

}
