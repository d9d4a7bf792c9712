/*
 * Turns a style flag set and a dp size into an anti-aliased Paint wrapped in a TextStyle.
 */
package app.font;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Creates the chart fonts. style is a set of flags: 1 bold, 2 italic, 4 underlined; size is in dp.
 */
public class FontFactory {

    public static TextStyle createFont(Context context, int style, float sizeDp) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // style & 3 keeps only the bold and italic bits, which match Typeface's style values, so 3
        // gives bold italic.
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, style & 3));
        paint.setUnderlineText((style & 4) != 0);
        // Example: 12 dp at density 2 gives a 24 px text size.
        paint.setTextSize(sizeDp * context.getResources().getDisplayMetrics().density);
        return new TextStyle(paint);
    }
}
