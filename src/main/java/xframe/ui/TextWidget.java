/*
 * Displays one line of text, sized from the font's measurements rather than by measuring the view.
 */
package xframe.ui;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import app.font.TextStyle;

/** One line of text sized to the text. */
public class TextWidget extends Widget {

	TextWidget(Context context) {
		super(context, null, false);
	}

	public static TextWidget create(Context context, String text, TextStyle font) {
		TextWidget ret = new TextWidget(context);
		TextView tv = new TextView(context);
		tv.setText(text);
		// Uses the paint's pixel size, so the drawn text matches the width and height measured
		// below.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.getPaint().getTextSize());
		ret.view = tv;
		// The widget's size is font.getTextWidth(text) by font.getLineHeight(); this overrides the
		// view's own measurement.
		ret.setSize(font.getTextWidth(text), font.getLineHeight());
		return ret;
	}

	public void setTextColor(int color) {
		((TextView) view).setTextColor(color);
	}
}
