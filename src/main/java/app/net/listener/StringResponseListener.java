/*
 * Callbacks for a request whose body is delivered as raw text.
 */
package app.net.listener;

import app.net.error.RequestException;

public interface StringResponseListener {
    void onSuccess(String response);

    void onError(RequestException error);
}
