/*
 * A checked exception carrying only a message, used for request failures.
 */
package app.net.error;

public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }
}
