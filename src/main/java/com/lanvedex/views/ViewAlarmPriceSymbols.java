/*
 * Lists price alarms in a single-choice ListView. The adapter holds this view in its actions
 * field, and the view offers deleting an alarm after confirmation and editing an alarm through
 * AlarmPriceDialog. Both paths refresh the list when their callback returns.
 */
package com.lanvedex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import app.alarm.AlarmController;
import app.alarm.ChartState;
import app.alarm.ResultCallback;
import app.alarm.ui.AlarmPriceDialog;
import app.alarm.ui.DialogHelper;

import lanvedex.framework.MainActivity;

public class ViewAlarmPriceSymbols extends ListView
{
	AlarmPriceSymbolsAdapter adapter;
	
	public ViewAlarmPriceSymbols(Context context)
	{
		super(context);
		init();
	}

	void init()
	{
		// The adapter is built from MainActivity's shared instance, not from the constructor's
		// context.
		MainActivity activity = MainActivity.getInstance();
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		adapter = new AlarmPriceSymbolsAdapter(activity);
		adapter.actions = this;
		setAdapter(adapter);
		setClickable(true);
	}
	
	public void refresh() {
		adapter.notifyDataSetChanged();
	}
	
	public void setOrientationIsPortrait(boolean vertical) {
		adapter.refresh(vertical);
	}
	
	/**
	 * A null alarm does nothing. Otherwise the alarm is removed by id only after the user
	 * confirms.
	 */
	public void confirmDelete(final AlarmController.Alarm alarm) {
		if (alarm == null)
			return;
		
		String message = "Xoá Cảnh báo trên mã: " + alarm.symbol + "?";
		DialogHelper.showMessageDialog(MainActivity.getInstance(), "Cảnh báo", message, "Xoá", "Huỷ", new DialogHelper.IndexCallback() {
			@Override
			public void onSelected(int choice) {
				// Only choice 1 deletes, and the loading indicator stays up until the delete
				// callback runs.
				if (choice == 1) {
					MainActivity.getInstance().showLoading(true, false, null);
					ChartState.getInstance().alertSettings.deleteAlarm(alarm.id, new ResultCallback() {
						@Override
						public void onResult(int code, Object object) {
							MainActivity.getInstance().hideProgressDialog();
							refresh();
						}
					});
				}
			};
		});
	}
	
	public ViewAlarmPriceSymbols(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ViewAlarmPriceSymbols(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Opens the dialog on the given alarm, and the list refreshes after any result.
	 */
	public void showAlarmDialog(AlarmController.Alarm alarm) {
		AlarmPriceDialog dlg = new AlarmPriceDialog(getContext(), new ResultCallback() {
			@Override
			public void onResult(int code, Object object) {
				refresh();			
			}
		});
		dlg.setEditingAlarm(alarm);
		dlg.show();
	}
}
