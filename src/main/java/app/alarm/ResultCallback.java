/*
 * Callback that receives a request's integer status and its reply data.
 */
package app.alarm;

public interface ResultCallback {
    void onResult(int status, Object data);
}
