package app.analytics.tracking;

import android.app.Activity;

/**
 * Stands in for a third-party analytics SDK's session start (not available here): it does nothing.
 */
public class Tracker {
    public static void start(Activity activity) {
    }
}
