/*
 * Stacks child widgets in a FrameLayout. Each child's position comes from its own view's X and Y.
 */
package xframe.ui;

import android.content.Context;
import android.widget.FrameLayout;

import app.ui.EventCallback;

/** A widget holding other widgets at their positions. */
public class PanelWidget extends Widget {

	public PanelWidget(Context context, EventCallback listener) {
		super(context, listener, false);
		view = new FrameLayout(context);
	}

	/**
	 * The child is sized from the width and height recorded in the Widget, not from measuring its
	 * view.
	 */
	public void add(Widget w) {
		((FrameLayout) view).addView(w.getView(), new FrameLayout.LayoutParams(w.getWidth(), w.getHeight()));
	}
}
