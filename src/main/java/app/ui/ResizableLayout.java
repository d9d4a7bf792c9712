/*
 * RelativeLayout that hosts Widget views sized to its current width and height, and calls
 * onLayoutReady on every size change. scheduleRelayout runs onRelayout 10 ms later through a
 * Handler and merges repeated requests until that run happens. onLayoutReady and onRelayout are
 * empty hooks for subclasses.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;

import xframe.ui.Widget;

public class ResizableLayout extends RelativeLayout {

	protected Context context;

	protected int viewId;

	Context androidContext;

	public ResizableLayout(Context context, int viewId) {
		super(context);
		this.context = context;

		this.androidContext = context;

		this.viewId = viewId;
	}

	public void addWidget(Widget widget) {
		super.addView(widget.getView());
		// The params take the layout's size when the widget is added, and nothing here updates
		// them on a later resize.
		widget.getView().setLayoutParams(new LayoutParams(getW(), getH()));
		widget.onAttached(this);
	}

	/**
	 * Does nothing while the layout has no size. The flag is cleared before onRelayout runs, so
	 * the hook may schedule again. Any Throwable from the hook is dropped.
	 */
	public void scheduleRelayout() {
		if (getW() == 0 || getH() == 0)
			return;
		if (relayoutPending)
			return;
		relayoutPending = true;
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, such as the UI thread.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				try {
					relayoutPending = false;
					onRelayout();
				} catch (Throwable t) {
				}
			}
		}, 10);
	}

	boolean relayoutPending = false;

	public Context getAndroidContext() {
		return androidContext;
	}

	public int getH() {
		return getScreenHeight();
	}

	public int getID() {
		return viewId;
	}

	public int getScreenHeight() {
		return getHeight();
	}

	public int getScreenWidth() {
		return getWidth();
	}

	public int getW() {
		return getScreenWidth();
	}

	public void onLayoutReady() {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		onLayoutReady();
	}

	public void onRelayout() {

	}

	public void removeWidget(Widget widget) {
		if (widget == null || widget.getView() == null)
			return;
		removeView(widget.getView());
	}

}
