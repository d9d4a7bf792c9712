/*
 * Lists the symbols of one share group in a single-choice ListView. setSharegroup hands the group
 * to the adapter, and confirmDelete removes a symbol's alarms after confirmation, saves the store,
 * syncs with the server and redraws the list.
 */
package com.lanvedex.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import app.alarm.ChartState;
import app.alarm.NameRegistry;
import app.alarm.ui.DialogHelper;

import lanvedex.framework.MainActivity;

public class ViewAlarmSymbols extends ListView
{
	AlarmSymbolAdapter adapter;
	/**
	 * This is the group last passed to setSharegroup. confirmDelete refills it after a delete, so
	 * it must be set before any delete.
	 */
	NameRegistry sharegroup;
	
	public ViewAlarmSymbols(Context context)
	{
		super(context);
		init();
	}

	void init()
	{
		MainActivity activity = MainActivity.getInstance();
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		adapter = new AlarmSymbolAdapter(activity);
		adapter.actions = this;
		setAdapter(adapter);
		setClickable(true);
	}
	
	public void refresh() {
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Gets the ChartState instance without keeping it, then redraws the list.
	 */
	public void reloadData() {
		ChartState.getInstance();
		adapter.notifyDataSetChanged();
	}
	
	public void setOrientationIsPortrait(boolean vertical) {
		adapter.refresh(vertical);
	}
	
	/**
	 * The adapter receives the group before the redraw, so the list shows its symbols.
	 */
	public void setSharegroup(NameRegistry sharegroup) {
		this.sharegroup = sharegroup;
		adapter.setSymbols(sharegroup);
		reloadData();
	}
	
	public ViewAlarmSymbols(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ViewAlarmSymbols(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * A null symbol does nothing. The delete runs only for choice 1 of the confirmation dialog.
	 */
	public void confirmDelete(final String symbol) {
		if (symbol == null)
			return;
		
		String message = "Xoá mã cổ phiếu: " + symbol + "?";
		DialogHelper.showMessageDialog(MainActivity.getInstance(), "Cảnh báo", message, "Xoá", "Huỷ", new DialogHelper.IndexCallback() {
			@Override
			public void onSelected(int choice) {
				if (choice == 1) {
					// The order matters: delete the symbol, reload the group's alarms, save the
					// store, then sync with the server. The cast requires an Activity context.
					ChartState.getInstance().alarms.removeBySymbol(symbol);
					ChartState.getInstance().alarms.fillGroup(sharegroup);
					ChartState.getInstance().alarms.saveToFile();
					ChartState.getInstance().syncWithServer((Activity) getContext());
					
					// Passes -1 to the adapter's toggleSelected, then redraws the list without the
					// removed symbol.
					adapter.toggleSelected(-1);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
}
