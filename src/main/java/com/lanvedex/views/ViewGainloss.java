/*
 * Lists portfolio entries in a single-choice ListView, and after confirmation removes an entry by
 * name, syncs with the server and redraws. The adapter holds this view in its view field.
 */
package com.lanvedex.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import app.alarm.ChartState;
import app.alarm.ui.DialogHelper;

import lanvedex.framework.MainActivity;

public class ViewGainloss extends ListView
{
	GainLossAdapter adapter;
	
	public ViewGainloss(Context context)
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
		adapter = new GainLossAdapter(activity);
		adapter.view = this;
		setAdapter(adapter);
		setClickable(true);
	}
	
	public void refresh() {
		adapter.notifyDataSetChanged();
	}
	
	public void setOrientationIsPortrait(boolean vertical) {
		adapter.refresh(vertical);
	}
	
	public ViewGainloss(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ViewGainloss(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * A null symbol does nothing. Choice 1 removes the entry by name and syncs. The cast needs an
	 * Activity context.
	 */
	public void confirmDelete(final String symbol) {
		if (symbol == null)
			return;
		
		String message = "Xoá khỏi danh mục mã: " + symbol + "?";
		DialogHelper.showMessageDialog(MainActivity.getInstance(), "Cảnh báo", message, "Xoá", "Huỷ", new DialogHelper.IndexCallback() {
			@Override
			public void onSelected(int choice) {
				if (choice == 1) {
					ChartState.getInstance().portfolio.removeByName(symbol);
					ChartState.getInstance().syncWithServer((Activity) getContext());
					
					// When a row is selected, the list selection is cleared before the adapter
					// redraws, so no row stays highlighted after its entry is removed.
					int selectedRow = getSelectedItemPosition();
					if (selectedRow >= 0)
						setSelection(-1);
					adapter.toggleSelected(-1);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
}
