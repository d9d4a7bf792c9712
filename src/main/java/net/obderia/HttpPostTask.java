/*
 * Posts an optional DataWriter body to a URL with HttpURLConnection on its own thread and streams
 * the reply into a DataWriter, reporting progress and completion to a ResponseListener. post
 * records the arguments, captures a Handler when the calling thread has a Looper, and starts this
 * thread, whose run does the request. With a Handler, callbacks are posted back to that Looper's
 * thread; without one, they run on this worker thread. The cancelled flag is checked around the
 * read loop.
 */
package net.obderia;

import android.os.Handler;
import android.os.Looper;

import app.ui.DataWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * http network data-processing implement
 *
 */
public class HttpPostTask extends Thread {

    ResponseListener callback;
    /**
     * Stays null unless post ran on a thread with a Looper, and it decides where callbacks run.
     */
    Handler handler;

    public HttpPostTask(ResponseListener listener) {
        callback = listener;
    }

    String url;
    DataWriter body;

    /**
     * @param urlPath http地址
     * @param body    要post的post数据
     */
    public void post(String urlPath, DataWriter body) {
        this.url = urlPath;
        this.body = body;
        try {
            // new Handler() binds to the current thread's Looper, so it is built only when one
            // exists.
            if (Looper.myLooper() != null) {
                this.handler = new Handler();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // A Thread can be started only once, so each instance supports a single post call.
        this.start();
    }

    public void run() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(this.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            // Output is enabled even with a null body, so the request is still a POST.
            conn.setDoOutput(true);
            if (this.body != null) {//这里判断是否需要写post数据
                OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                out.write(this.body.bytes(), 0, this.body.length());
                out.flush();
                out.close();
            }

            // For a status of 400 or above, getInputStream throws, so error replies go to the
            // catch below instead of being read.
            InputStream is = conn.getInputStream();
            BufferedInputStream input = new BufferedInputStream(is, 8192);
            int len = 0;
            int size = 0;
            // The writer starts at 10240 bytes and receives chunks of up to 65536 bytes.
            final DataWriter writer = new DataWriter(10240);
            final byte[] bytes = new byte[65536];
            while (!this.cancelled && len != -1) {
                len = input.read(bytes);
                if (len > 0) {
                    size += len;
                    writer.write(bytes, 0, len);
                    if (this.handler != null) {
                        // The posted Runnable gets a snapshot of size but the same live writer,
                        // which may hold later chunks by the time it runs. For chunks of 65536 and
                        // 1000 bytes, the first report can see size 65536 while the writer already
                        // holds 66536.
                        final int progress = size;
                        this.handler.post(new Runnable() {
                            public void run() {
                                callback.onProgress(HttpPostTask.this, progress, writer);
                            }
                        });
                    } else {
                        this.callback.onProgress(this, size, writer);
                    }
                }
                // A 10 ms pause follows every read, including the one that returns -1.
                Thread.sleep(10);
            }

            // No completion is reported after cancellation. An exception is reported as
            // onComplete with a null result, its message in error.
            if (!this.cancelled) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        public void run() {
                            if (writer != null) {
                                callback.onComplete(HttpPostTask.this, writer);
                            } else {
                                callback.onComplete(HttpPostTask.this, null);
                            }
                        }
                    });
                } else {
                    this.callback.onComplete(this, writer);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // error is set before the null completion is posted, so a listener that receives a
            // null result can read it. It falls back to toString when the exception has no
            // message.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    public void run() {
                        callback.onComplete(HttpPostTask.this, null);
                    }
                });
            } else {
                this.callback.onComplete(this, null);
            }
        }
    }

    public String error;
    /**
     * Read before each loop iteration and again after the loop, so setting it from another thread
     * stops reading after the current chunk.
     */
    boolean cancelled;
}
