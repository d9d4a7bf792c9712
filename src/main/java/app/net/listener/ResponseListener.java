/*
 * Callbacks for a request whose body is parsed as a JSON object.
 */
package app.net.listener;

import app.net.error.RequestException;

import org.json.JSONObject;

public interface ResponseListener {
    void onSuccess(JSONObject response);

    void onError(RequestException error);
}
