/*
 * Base view that draws through a CanvasDrawer and turns raw MotionEvents into simpler callbacks
 * for subclasses to override. onTouchEvent always returns true, so the view receives every event
 * of a gesture. The twoPointers flag links the move, pointer-up and final-up cases: once two
 * fingers have moved, single-finger moves and the closing onTouchUp are suppressed until the
 * gesture ends.
 */
package xframe.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.ui.CanvasDrawer;
import app.ui.EventCallback;

/**
 * Base of the chart views: onDraw hands a CanvasDrawer to drawContent, touches arrive as
 * onTouchDown/Move/Up with int coordinates, two fingers as onTwoPointers (null, null on lift).
 */
public class xDrawView extends View {
	protected EventCallback listener;
	/**
	 * Created on the first draw and reused afterwards, with the new Canvas attached each time.
	 */
	CanvasDrawer drawer;
	/**
	 * Set by the first two-finger move and cleared only by ACTION_UP or ACTION_CANCEL.
	 */
	boolean twoPointers;

	public xDrawView(Context context) {
		super(context);
	}

	public xDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(EventCallback listener) {
		this.listener = listener;
	}

	public int getW() {
		return getWidth();
	}

	public int getH() {
		return getHeight();
	}

	public void drawContent(CanvasDrawer canvas) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (drawer == null)
			drawer = new CanvasDrawer(getContext());
		drawer.setCanvas(canvas);
		drawContent(drawer);
	}

	public boolean onTouchDown(int x, int y) {
		return false;
	}

	public boolean onTouchMove(int x, int y) {
		return false;
	}

	public boolean onTouchUp(int x, int y) {
		return false;
	}

	public void onTwoPointers(PointF a, PointF b) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Truncated to int. With several pointers these are the coordinates of the first pointer.
		int x = (int) e.getX(), y = (int) e.getY();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			if (e.getPointerCount() >= 2) {
				twoPointers = true;
				// Pointers 0 and 1 are passed as floats; any further pointers are ignored.
				onTwoPointers(new PointF(e.getX(0), e.getY(0)), new PointF(e.getX(1), e.getY(1)));
			} else if (!twoPointers)
				onTouchMove(x, y);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Called when any one of several fingers lifts, so that subclasses can end a pinch
			// while the gesture goes on.
			onTwoPointers(null, null);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Ending a two-finger gesture skips onTouchUp, so a pinch is never also reported as a
			// tap.
			if (twoPointers)
				twoPointers = false;
			else
				onTouchUp(x, y);
			break;
		}
		return true;
	}
}
