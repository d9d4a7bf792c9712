/*
 * Shows the watched symbol group as a portrait price-board list. It has the same setup, data
 * binding and confirmed-removal flow as the landscape list, built on a PriceboardPortraitAdapter.
 * It adds two things: orientation changes are forwarded to the adapter's refresh, and the sort
 * caption is stored on the adapter. The adapter is linked back to this list so it can call into
 * it.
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

/**
 * Bang theo doi gia view
 */

public class ViewPriceboardPortrait extends ListView {

    NameRegistry shareGroup;
	public PriceboardPortraitAdapter adapter;

	public ViewPriceboardPortrait(Context context) {
		super(context);
		setupList();
	}

	public ViewPriceboardPortrait(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupList();
	}

	public ViewPriceboardPortrait(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		setupList();
	}

	void setupList() {

		MainActivity.getInstance();

		setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// The adapter is built from this view's own context.
		adapter = new PriceboardPortraitAdapter(getContext());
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
	 * Orientation change
	 */
	public void setOrientationIsPortrait(boolean portrait) {
		// The adapter decides how rows change with orientation.
		adapter.refresh(portrait);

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
	 * Caption hien thi mo ta tham so sap xep; null thi an
	 */
	public void setShowSortParamDisplay(String title) {
		// This only sets the adapter's fields; no redraw is requested here, so callers can follow
		// with refreshList.
		adapter.sortParamTitle = title;
		adapter.showSortParam = (title != null);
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
		// A null symbol returns without showing the dialog.
		if(symbol == null){
			return;
		}

		String msg = "Xoá mã cổ phiếu: " + symbol + "?";

		DialogHelper.showMessageDialog(MainActivity.getInstance(),
				"Cảnh báo", msg, "Xoá", "Huỷ", new DialogHelper.IndexCallback() {
					@Override
					public void onSelected(int opt) {
						// Only option 1 removes the symbol. Saving and syncing persist the change,
						// and -1 clears the highlight before the list is redrawn.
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

	/**
	 * Reset selection
	 */
	public void clearSelection() {
		// -1 is the value this class passes to mean no selected row.
		adapter.toggleSelection(-1);
	}

}
