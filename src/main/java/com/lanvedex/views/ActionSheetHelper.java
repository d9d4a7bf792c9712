/*
 * Shows a bottom sheet dialog, built with DialogPlus, whose content is a grid filled by the
 * caller's adapter, with an optional header and footer view. showWithLayouts inflates layout
 * resources into those views and then hands off to showWithViews. showWithViews wires both click
 * paths to one ActionSheetListener and shows the sheet. Each report to the listener is followed by
 * dismissing the sheet.
 */
package com.lanvedex.views;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnItemClickListener;

import lanvedex.framework.R;

public class ActionSheetHelper {

    /**
     * Receives the id of the tapped view, not an adapter position, so item views need distinct ids
     * for callers to tell them apart.
     */
    public interface ActionSheetListener {
        void onItemSelected(int resId);
    }

    public static void showWithViews(Activity activity, int columnCount, BaseAdapter adapter, View headerView, View footerView, final ActionSheetListener listener) {

        // The cancel id closes the sheet without telling the listener; any other clicked view id
        // is reported before closing.
        OnClickListener selectListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus actionSheet, View v) {
                if (v.getId() == R.id.action_cancel) {
                    actionSheet.dismiss();
                } else {
                    listener.onItemSelected(v.getId());
                    actionSheet.dismiss();
                }
            }
        };

        // Grid item taps also report view.getId() rather than the position.
        OnItemClickListener clickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(DialogPlus actionSheet, Object item, View view, int position) {
                listener.onItemSelected(view.getId());
                actionSheet.dismiss();
            }
        };

        DialogPlusBuilder builder = DialogPlus.newDialog(activity);
        GridHolder menuLayout = new GridHolder(columnCount);
        builder.setContentHolder(menuLayout);

        if (headerView != null) {
            builder.setHeader(headerView);
        }
        if (footerView != null) {
            builder.setFooter(footerView);
        }

        builder.setGravity(Gravity.BOTTOM);
        // Non-cancelable, so closing goes through the cancel id or a selection.
        builder.setCancelable(false);
        builder.setExpanded(true);
        builder.setAdapter(adapter);
        builder.setOnClickListener(selectListener);
        builder.setOnItemClickListener(clickListener);
        builder.setContentWidth(LayoutParams.MATCH_PARENT);
        builder.setContentHeight(LayoutParams.WRAP_CONTENT);
        builder.setContentBackgroundResource(R.color.color_sheet_background);
        DialogPlus sheet = builder.create();
        sheet.show();

    }

    public static void showWithLayouts(Activity activity, int columnCount, BaseAdapter adapter, int headerXmlRes, int footerXmlRes, final ActionSheetListener listener) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View headerView = null;
        // A zero header resource means no header; the footer has no such check and is always
        // inflated, so footerXmlRes must name a real layout.
        if (headerXmlRes != 0) {
            headerView = inflater.inflate(headerXmlRes, null);
        }
        View footerView = inflater.inflate(footerXmlRes, null);
        showWithViews(activity, columnCount, adapter, headerView, footerView, listener);

    }
}
