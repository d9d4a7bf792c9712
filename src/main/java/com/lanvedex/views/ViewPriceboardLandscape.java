/*
 * Shows the watched symbol group as a landscape price-board list. setupList creates a
 * PriceboardLandscapeAdapter, links it back to this list and installs it in single-choice mode.
 * setSharegroup hands the group to the adapter and redraws. confirmRemoveSymbol asks before
 * removing a symbol, then saves favorites, syncs with the server and clears the selection.
 */
package com.lanvedex.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import app.alarm.NameRegistry;
import app.alarm.ChartState;
import app.alarm.ui.DialogHelper;

import lanvedex.framework.MainActivity;

public class ViewPriceboardLandscape extends ListView  {

    NameRegistry shareGroup;
	public PriceboardLandscapeAdapter adapter;

	public ViewPriceboardLandscape(Context context) {
		super(context);
		setupList();
	}

	public ViewPriceboardLandscape(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupList();
	}

	public ViewPriceboardLandscape(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		setupList();
	}

	void setupList() {

		// The adapter is built from the MainActivity singleton rather than from this view's
		// context.
		MainActivity activity = MainActivity.getInstance();

		setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		adapter = new PriceboardLandscapeAdapter(activity);
		// Back-reference so the adapter can reach this list.
		adapter.priceboard =  this;
	
		setAdapter(adapter);
		setClickable(true);

	}

	public void refreshList() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Yeu cau render lai bang
	 */
	public void reloadData() {
		ChartState.getInstance();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Gan object chua du lieu cho ListView
	 */
	public void setSharegroup(NameRegistry ls) {
		// Must be called before isGroupEmpty or confirmRemoveSymbol, since both use shareGroup
		// directly.
		this.shareGroup = ls;
		adapter.setData(this.shareGroup);
		reloadData();
	}

	/**
	 * Reset selection
	 */
	public void clearSelection() {
		// -1 is the value this class passes to mean no selected row.
		adapter.toggleSelection(-1);
	}

	/**
	 * Check if a group is empty
	 */
	public boolean isGroupEmpty(String groupName) {
		return shareGroup.isReady();
	}

	/**
	 * Hoi xoa ma dang chon
	 */
	public void confirmRemoveSymbol(final String symbol) {
		if(symbol == null){
			return;
		}

		String msg = "Xoá khỏi nhóm theo dõi mã: " + symbol + "?";

		DialogHelper.showMessageDialog(MainActivity.getInstance(),
				"Cảnh báo", msg, "Xoá", "Huỷ", new DialogHelper.IndexCallback() {
					@Override
					public void onSelected(int opt) {
						// Only option 1 removes the symbol. Saving and syncing persist the change,
						// and -1 clears the highlight before the redraw.
						if(opt == 1){
							shareGroup.remove(symbol);
                        ChartState.getInstance().saveFavorites();
                        ChartState.getInstance().syncWithServer((Activity)getContext());
						adapter.toggleSelection(-1);
						adapter.notifyDataSetChanged();
						}
					}
				});

	}

	public void setOrientationIsPortrait(boolean portrait) {
	}


}
