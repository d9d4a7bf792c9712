/*
 * Fetches a URL with OkHttp and hands the whole response body, as a DataWriter, to a
 * DownloadCallback, reporting progress while the body is read. execute builds a GET, or a POST
 * when body is non-empty. It then builds a client that shares one static connection pool and wraps
 * each response body in a ProgressResponseBody, so every read reports cumulative bytes. execute
 * blocks the calling thread, while startAsync runs it on a new thread. When the context is an
 * Activity, progress, success and exception-driven failure callbacks are posted to its UI thread;
 * otherwise they run on the thread doing the work.
 */
package net.obderia;

import android.app.Activity;
import android.content.Context;

import app.ui.DataWriter;

import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Although it extends Thread, it never overrides run, so its work happens only through execute or
 * startAsync.
 */
public class DownloadTask extends Thread {

    /**
     * http网络下载任务
     *
     * @param context  上下文
     * @param url      下载地址的URL
     * @param listener 下载回调
     */
    public DownloadTask(Context context, String url, DownloadCallback listener) {
        // Only an Activity context changes behaviour: callbacks are then marshalled to that
        // Activity's UI thread.
        this.context = context;
        this.listener = listener;
        this.url = url;
        if (networkErrorMessage == null) {
            networkErrorMessage = "Network error.";
        }
    }

    Context context;
    String url;
    String body;//post method content-body
    String mediaType;//post method body type
    DownloadCallback listener;
    /**
     * Shared by every instance, and filled by the first constructor call that finds it null.
     */
    static String networkErrorMessage;

    /**
     * Blocks until the body is fully read or the call fails. Android throws on network I/O from
     * the main thread, so call it from a worker thread or through startAsync.
     */
    public void execute() {
        Request request;

        // step 1: build request
        if (body != null && body.length() > 0) {
            // mediaType is read only on this path, because a POST is sent only when body has at
            // least one character.
            RequestBody requestBody = RequestBody.create(MediaType.parse(mediaType), body);
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.post(requestBody);
            request = builder.build();
        } else {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            request = builder.build();
        }

        // step 2: build client with progress reporting
        final ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onProgress(long bytesRead, long contentLength, boolean done) {
                // Runs on the thread reading the body, once per read. For an Activity, each read
                // posts a separate Runnable. The long counts are narrowed to int, and
                // contentLength arrives as -1 when the server sends no length.
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(DownloadTask.this, (int) bytesRead, (int) contentLength);
                        }
                    });
                } else {
                    listener.onProgress(DownloadTask.this, (int) bytesRead, (int) contentLength);
                }
            }
        };

        // Created lazily on the first execute and reused by every later task, so connections can
        // be kept across tasks even though each call builds a new OkHttpClient.
        if (connectionPool == null) {
            connectionPool = new ConnectionPool();
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectionPool(connectionPool);
        // Swaps in the counting body after the network call returns, so progress is reported as
        // response.body().bytes() reads the stream below.
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());

                return originalResponse.newBuilder().body(
                        new ProgressResponseBody(originalResponse.body(), progressListener)).build();
            }
        });
        // Connect, read and write each get their own 60-second limit.
        builder.connectTimeout(60, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();

        // step 3: get response data
        try {
            Response response = client.newCall(request).execute();
            // A non-2xx status is reported directly on the calling thread, even when the context
            // is an Activity; its response is closed, so the connection goes back to the pool.
            if (!response.isSuccessful()) {
                response.close();
                listener.onFailure(DownloadTask.this, "Network error.");
                return;
            }
            // The whole body is buffered in memory before any success callback, and the progress
            // reports fire during this read. The DataWriter is sized to the exact byte count.
            byte[] bytes = response.body().bytes();
            final DataWriter writer = new DataWriter(bytes.length);
            writer.write(bytes);

            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Caught so that a throwing onSuccess is printed instead of escaping on
                        // the UI thread.
                        try {
                            listener.onSuccess(DownloadTask.this, writer.length(), writer);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // Caught here so that a throwing onSuccess does not fall into the outer catch and
                // report onFailure after success.
                try {
                    listener.onSuccess(DownloadTask.this, writer.length(), writer);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            // Any exception or error from the call, the network or reading the body ends here and
            // is reported with a fixed message.
            e.printStackTrace();
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailure(DownloadTask.this, "Network error.");
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                try {
                    listener.onFailure(DownloadTask.this, "Network error.");
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void startAsync() {
        // Each call starts a fresh thread that runs execute; this DownloadTask thread itself is
        // never started.
        new Thread(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        }).start();
    }

    /**
     * callback function pointer
     */
    public interface DownloadCallback {
        public void onProgress(DownloadTask task, int size, int total);

        public void onSuccess(DownloadTask task, int size, DataWriter result);

        public void onFailure(DownloadTask task, String message);
    }

    interface ProgressListener {
        /**
         * done is true only on the read that reaches end of stream.
         */
        void onProgress(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Delegates type and length to the wrapped body and only adds byte counting to its source.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody delegate;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.delegate = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() {
            return delegate.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Built once and cached, so every caller shares one counting stream and totalRead is
            // never reset.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(wrapSource(delegate.source()));
            }
            return bufferedSource;
        }

        private Source wrapSource(Source source) {
            return new ForwardingSource(source) {
                long totalRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    // A -1 read adds nothing, so the last report repeats the total with done set.
                    // For reads of 8192, 8192 and 3000 bytes followed by -1, the reports are 8192,
                    // 16384, 19384 and 19384 with done.
                    long bytesRead = super.read(sink, byteCount);
                    totalRead += bytesRead != -1 ? bytesRead : 0;
                    progressListener.onProgress(totalRead, delegate.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

    static ConnectionPool connectionPool;
}
