/*
 * Fetches a URL with one shared OkHttpClient and delivers the result to a listener on the main
 * thread. load makes a builder for one URL, build returns it unchanged, and enqueue starts the
 * asynchronous GET. The JSON form wraps a string listener, parses the text, and reports parse
 * errors through onError, so the caller sees either onSuccess or onError.
 */
package app.net;

import android.os.Handler;
import android.os.Looper;

import app.net.error.RequestException;
import app.net.listener.ResponseListener;
import app.net.listener.StringResponseListener;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * GET of a URL as JSON or text; the listener is called on the main thread.
 */
public class RequestBuilder {
    /**
     * Created on the first enqueue and reused by every later request.
     */
    static OkHttpClient client;
    final String url;

    RequestBuilder(String url) {
        this.url = url;
    }

    public static RequestBuilder load(String url) {
        return new RequestBuilder(url);
    }

    public RequestBuilder build() {
        return this;
    }

    public void enqueue(final ResponseListener listener) {
        enqueue(new StringResponseListener() {
            @Override
            public void onSuccess(String response) {
                JSONObject json;
                try {
                    json = new JSONObject(response);
                } catch (Exception e) {
                    // Text that is not a JSON object becomes a RequestException carrying the
                    // parser's message.
                    listener.onError(new RequestException(e.getMessage()));
                    return;
                }
                listener.onSuccess(json);
            }

            @Override
            public void onError(RequestException error) {
                listener.onError(error);
            }
        });
    }

    public void enqueue(final StringResponseListener listener) {
        if (client == null) {
            client = new OkHttpClient();
        }
        // OkHttp calls back on its own threads; every listener call is posted through this handler
        // to the main looper.
        final Handler main = new Handler(Looper.getMainLooper());
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(new RequestException(e.toString()));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A status outside 200 to 299 becomes an IOException so it takes the same path
                    // as a network failure; a 404 reports "HTTP 404 " followed by the URL.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + url);
                    }
                    // The body is read here, off the main thread, and only the finished string is
                    // posted.
                    final String text = response.body().string();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(text);
                        }
                    });
                } catch (IOException e) {
                    onFailure(call, e);
                } finally {
                    // Runs on every path, so the response is closed after both a bad status and a
                    // successful read.
                    response.close();
                }
            }
        });
    }
}
