/*
 * Every layout pass, first or later, ends in onDataReady, which subclasses override to build their
 * widgets for the current size; relayout only schedules such a pass. onEvent hands each widget
 * event to handleEvent, whose base version acts on group 97 alone and returns 0 for every event.
 */
package app.chart2;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.AdapterView;
import android.view.View;

import app.alarm.ChartState;
import app.alarm.ui.DialogHelper;
import app.alarm.ui.IndicatorConfigDialog;
import app.ui.EventCallback;
import app.ui.ResizableLayout;

import xframe.ui.ListWidget;
import xframe.ui.Widget;

/**
 * Base of ChartScreen: builds the screen through onDataReady once the layout has a size, routes
 * widget callbacks to handleEvent and hosts one overlay widget at a time.
 */
public class BaseChartView extends ResizableLayout implements EventCallback {
	protected ChartState chartState;
	/**
	 * removeOverlay removes it and sets it to null; detachOverlay reads overlay.getView()
	 * directly, so it needs overlay set.
	 */
	Widget overlay;
	Object popup;

	public BaseChartView(Context context, int viewId, ChartState chartState) {
		super(context, viewId);
		this.chartState = chartState;
	}

	public void onDataReady() {
	}

	public void updateGlobalEvent() {
	}

	@Override
	public void onLayoutReady() {
		onDataReady();
	}

	@Override
	public void onRelayout() {
		onDataReady();
	}

	public void relayout() {
		scheduleRelayout();
	}

	@Override
	public int onEvent(Object sender, int group, int id, Object data) {
		return handleEvent(sender, group, id, data);
	}

	/** Group 97 opens the settings of indicator id; a change redraws every chart (group 90). */
	public int handleEvent(Object sender, int group, int id, Object data) {
		if (group == 97) {
			// Any overlay is taken down before the settings dialog opens.
			removeOverlay();
			new IndicatorConfigDialog(context, new IndicatorConfigDialog.ConfigListener() {
				@Override
				public void onConfigChanged(boolean ok) {
					// The ok flag is ignored: a group-90 event follows every config change report.
					handleEvent(BaseChartView.this, 90, 0, null);
				}
			}).handleCommand(id);
		}
		return 0;
	}

	public void showWidget(Widget w) {
		addWidget(w);
	}

	public void detachOverlay() {
		// Only takes the view out of its parent; overlay stays set, unlike removeOverlay.
		View v = overlay.getView();
		if (v.getParent() != null)
			((ViewGroup) v.getParent()).removeView(v);
	}

	public void removeOverlay() {
		removeWidget(overlay);
		overlay = null;
	}

	public void showMessage(String title, String msg) {
		DialogHelper.showMessageDialog(context, title, msg, "OK", null, null);
	}

	public void hideLoading() {
	}

	/** A list whose pick reports (100, ids[i], names[i]); w < 0 means the full width. */
	public Widget createListDialog(final EventCallback cb, String title, final int[] ids, final String[] names,
			boolean[] flags, int w, int h) {
		final Widget list = ListWidget.create(context, cb, 0, names, w < 0 ? getW() : w, h, chartState.getFontLabel());
		list.setBackground(0xFF000000);
		((ListView) list.getView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
				// Clicks report through the widget's own listener, mapping the row position
				// through ids and names, so both arrays need an entry for every row.
				list.listener.onEvent(list, 100, ids[position], names[position]);
			}
		});
		return list;
	}
}
