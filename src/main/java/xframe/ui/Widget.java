/*
 * Wraps an Android View together with a recorded size, a position and an index. With drawn set,
 * the constructor makes a View whose drawing calls drawBackground and whose touches are sent to
 * the onTouch methods. Otherwise a subclass must assign view before calling setSize, setPosition
 * or getView. Clicks are reported from onTouchUp, and only after enableClick.
 */
package xframe.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.ui.CanvasDrawer;
import app.ui.EventCallback;
import app.ui.ResizableLayout;

/**
 * A sized, positioned piece of UI around an Android View. A click reports
 * (this, 100, getIndex(), null) to the listener.
 */
public class Widget {
	protected Context context;
	public EventCallback listener;
	protected View view;
	/**
	 * Set only by enableClick. It decides whether touches are claimed and whether a click is
	 * reported.
	 */
	boolean clickable;
	int index, width, height;

	public Widget(Context context, EventCallback listener, boolean drawn) {
		this.context = context;
		this.listener = listener;
		view = drawn ? new View(context) {
			@Override
			protected void onDraw(Canvas c) {
				// A new CanvasDrawer is created on every draw.
				CanvasDrawer d = new CanvasDrawer(getContext());
				d.setCanvas(c);
				Widget.this.drawBackground(d);
			}

			@Override
			public boolean onTouchEvent(MotionEvent e) {
				int x = (int) e.getX(), y = (int) e.getY();
				switch (e.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					return Widget.this.onTouchDown(x, y);
				case MotionEvent.ACTION_MOVE:
					return Widget.this.onTouchMove(x, y);
				case MotionEvent.ACTION_UP:
					return Widget.this.onTouchUp(x, y);
				case MotionEvent.ACTION_CANCEL:
					return Widget.this.onTouchCancel(x, y);
				}
				// Other actions, such as a second pointer going down, are not claimed.
				return false;
			}
		} : null;
	}

	public View getView() {
		return view;
	}

	public void setListener(EventCallback listener) {
		this.listener = listener;
	}

	public void enableClick() {
		clickable = true;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Always records the size. The view is resized only once it has layout params, which means
	 * after it has been added to a parent; onAttached repeats the call for that reason.
	 */
	public void setSize(int w, int h) {
		width = w;
		height = h;
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp != null) {
			lp.width = w;
			lp.height = h;
			view.setLayoutParams(lp);
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setPosition(int x, int y) {
		view.setX(x);
		view.setY(y);
	}

	/** Centres the widget in a w x h area. */
	public void layoutIn(int w, int h) {
		// For example, a 40 x 20 widget in a 100 x 50 area is placed at (30, 15). Integer division
		// rounds the offset down, and a widget larger than the area gets a negative offset.
		setPosition((w - width) / 2, (h - height) / 2);
	}

	public void setBackground(int argb) {
		view.setBackgroundColor(argb);
	}

	public void invalidateView() {
		view.invalidate();
	}

	public void onAttached(ResizableLayout parent) {
		setSize(width, height);
	}

	/**
	 * Claiming ACTION_DOWN is what makes Android deliver the rest of the gesture, including
	 * ACTION_UP, so an unclickable widget never reaches onTouchUp.
	 */
	public boolean onTouchDown(int x, int y) {
		return clickable;
	}

	public boolean onTouchMove(int x, int y) {
		return false;
	}

	public boolean onTouchCancel(int x, int y) {
		return false;
	}

	public boolean onTouchUp(int x, int y) {
		// Reports an event with code 100 and the widget's index. A clickable widget with no
		// listener still consumes the touch.
		if (clickable && listener != null)
			listener.onEvent(this, 100, getIndex(), null);
		return clickable;
	}

	public void drawBackground(CanvasDrawer canvas) {
	}
}
