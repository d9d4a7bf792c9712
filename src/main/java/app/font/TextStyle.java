/*
 * Wraps one Paint and rounds its font metrics and text widths up to whole pixels for layout.
 */
package app.font;

import android.graphics.Paint;

/**
 * A font for the chart views: a Paint with its size set, and the text metrics the views use.
 */
public class TextStyle {

    final Paint paint;

    public TextStyle(Paint paint) {
        this.paint = paint;
    }

    public Paint getPaint() {
        return paint;
    }

    /** Height of one line of text: ascent plus descent. */
    public int getHeight() {
        Paint.FontMetrics m = paint.getFontMetrics();
        // ascent is negative, so descent minus ascent is the full height; ceil rounds up, turning
        // 13.2 into 14.
        return (int) Math.ceil(m.descent - m.ascent);
    }

    /** Distance between two lines, with the font's leading. */
    public int getLineHeight() {
        return (int) Math.ceil(paint.getFontSpacing());
    }

    public int getTextWidth(String text) {
        // A null text measures as 0 instead of throwing.
        return text == null ? 0 : (int) Math.ceil(paint.measureText(text));
    }
}
