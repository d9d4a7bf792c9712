/*
 * Converts dp to pixels with the display metrics captured by init, and uses the system metrics
 * until init has run. It also holds a static limit and a counter.
 */
package app.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and dp to pixel conversion for the display the app runs on, set by init; also the
 * counter that IndicatorConfigDialog sets and the symbol popup advances.
 */
public class DensityUtil {

    static DisplayMetrics metrics;
    static int limit, count;

    public static void init(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    static DisplayMetrics metrics() {
        return metrics != null ? metrics : android.content.res.Resources.getSystem().getDisplayMetrics();
    }

    public static int dpToPx(float dp) {
        // Rounds to the nearest pixel: at density 1.5, 10 dp gives 15 and 3 dp gives 5, because
        // 4.5 rounds up.
        return Math.round(dp * metrics().density);
    }

    public static int getWidth() {
        return metrics().widthPixels;
    }

    public static int getHeight() {
        return metrics().heightPixels;
    }

    public static void setLimit(int value) {
        limit = value;
    }

    public static int nextCount() {
        // Pre-increment, so the first call returns 1; nothing in this class resets the counter.
        return ++count;
    }

    public static int limit() {
        return limit;
    }
}
