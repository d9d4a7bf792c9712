/*
 * Shows a chart of index-group performance that can switch to a growth chart of one group. Period
 * buttons carry trading-day counts, which they push into the performance chart. Picking a group
 * adds the detail chart to the container, and goBack removes it. Only the selected period button
 * stays visible while the detail chart is shown.
 */
package com.lanvedex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.alarm.ChartState;
import app.alarm.NameRegistry;
import app.chart3.GroupGrowthChart;
import app.chart3.GroupPerformanceChart;
import app.ui.EventCallback;

import java.util.Vector;

import lanvedex.framework.R;

public class ChangesOfGroupView extends FrameLayout {
	GroupPerformanceChart groupsView;
	GroupGrowthChart detailView;
	View currentView;
	ViewGroup container;
	
	/**
	 * Holds the view id of the selected period button, not its day count.
	 */
	int selectedPeriod;
	
	public ChangesOfGroupView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Returns true when the back action was handled by closing the detail chart. Otherwise the
	 * caller should handle back itself.
	 */
	public boolean goBack() {
		if (currentView == detailView) {
			container.removeView(detailView);
			detailView = null;
			currentView = groupsView;
			hideUnselectedPeriods(false);
			return true;
		}
		return false;
	}
	
	void setSelectPeriod(int period) {
		selectedPeriod = period;
		int[] ids 		= {R.id.btn1Day, R.id.btn1Week, R.id.btn1Month, R.id.btn3Month, R.id.btn6Month};
		int[] txtIds	= {R.id.txt1Day, R.id.txt1Week, R.id.txt1Month, R.id.txt3Month, R.id.txt6Month};
		for (int i=0; i<ids.length; ++i) {
			TextView txt = (TextView)findViewById(txtIds[i]);
			// The selected button's label turns green and the others turn white. btnAB is not in
			// this list, so selecting it turns all five labels white.
			if (period != ids[i])
				txt.setTextColor(0xFFFFFFFF);
			else
				txt.setTextColor(0xFF00FF00);
		}
	}
	
	public ChangesOfGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ChangesOfGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_changes_of_group, this);
		
		// Called before groupsView exists, which works because this method changes only text
		// views.
		setSelectPeriod(R.id.btn1Day);
		int[] ids 		= {R.id.btn1Day, R.id.btn1Week, R.id.btn1Month, R.id.btn3Month, R.id.btn6Month, R.id.btnAB};
		// Trading days for each button, in the same order as ids. For example, btnAB gives a count
		// of 0, and 1 month passes setPeriods(22, 0) to the chart.
		int[] trading_days = {1, 5, 22, 67, 130, 0};
		for (int i=0; i<ids.length; ++i) {
			View view = findViewById(ids[i]);
			view.setTag(trading_days[i]);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					int days = (Integer)view.getTag();
					// groupsView is assigned later in init, but clicks can only arrive after init
					// has finished.
					groupsView.setPeriods(days, 0);
					groupsView.reload();
					setSelectPeriod(view.getId());
				}
			});
		}
		
		
		container = (ViewGroup) findViewById(R.id.view_container);
		Vector<NameRegistry> groups = ChartState.getInstance().getIndexGroups();
		groupsView = new GroupPerformanceChart(context, ChartState.getInstance().getFontSmall());
		groupsView.setGroups(groups);
		groupsView.setPeriods(1, 0);
		groupsView.reload();
		
		groupsView.setListener(new EventCallback() {
			@Override
			public int onEvent(Object sender, int type, int value, Object data) {
				// Event type 100 carries the chosen NameRegistry and opens its detail chart. Every
				// other event is ignored.
				if (type == 100) {
					NameRegistry group = (NameRegistry)data;
					showGroup(group);
				}
				return 0;
			}
		});
		
		container.addView(groupsView);
		currentView = groupsView;
	}
	
	void showGroup(NameRegistry group) {
		detailView = new GroupGrowthChart(getContext(), ChartState.getInstance().getFontSmall());
		detailView.setTitle(group.getLabel());
		detailView.setGroup(group);
		// The detail chart starts with the period currently shown in the group chart.
		detailView.setPeriod(groupsView.getPeriod(), 0);
		currentView = detailView;
		container.addView(detailView);
		
		hideUnselectedPeriods(true);
	}
	
	// Only the selected period button stays visible while hidden
	void hideUnselectedPeriods(boolean hide) {
		int[] ids 		= {R.id.btn1Day, R.id.btn1Week, R.id.btn1Month, R.id.btn3Month, R.id.btn6Month};
		for (int i=0; i<ids.length; ++i) {
			View view = findViewById(ids[i]);
			// If btnAB is selected, none of these five ids match, so all five buttons hide.
			if (ids[i] != selectedPeriod)
				view.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
			else
				view.setVisibility(View.VISIBLE);
		}
	}
}
