package com.lanvedex.views;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;

import app.ui.dialog.ActionDialog;
import app.ui.dialog.ActionDialogBuilder;
import app.ui.dialog.LayoutHolder;
import app.ui.dialog.OnDialogClickListener;
import app.ui.dialog.OnDialogItemClickListener;

import lanvedex.framework.R;

public class ActionSheetHelper {

    public interface ActionSheetListener {
        void onItemSelected(int resId);
    }

    /**
     * Header and footer views are optional and skipped when null. setCancelable(false) is set, so
     * the handlers below close the sheet. The listener gets the clicked view's id, never a
     * position.
     */
    public static void showWithViews(Activity activity, int menuResId, BaseAdapter adapter, View headerView, View footerView, final ActionSheetListener listener) {

        OnDialogClickListener selectListener = new OnDialogClickListener() {
            @Override
            public void onClick(ActionDialog actionSheet, View v) {
                // Cancel dismisses without calling the listener; any other id is reported first,
                // then the sheet closes.
                if (v.getId() == R.id.action_cancel) {
                    actionSheet.dismiss();
                } else {
                    listener.onItemSelected(v.getId());
                    actionSheet.dismiss();
                }
            }
        };

        OnDialogItemClickListener clickListener = new OnDialogItemClickListener() {
            @Override
            public void onItemClick(ActionDialog actionSheet, Object item, View view, int position) {
                // The clicked row view's id is passed, not position, so rows need distinct ids to
                // be told apart.
                listener.onItemSelected(view.getId());
                actionSheet.dismiss();
            }
        };

        ActionDialogBuilder builder = ActionDialog.newDialog(activity);
        LayoutHolder menuLayout = new LayoutHolder(menuResId);
        builder.setContentHolder(menuLayout);

        if (headerView != null) {
            builder.setHeader(headerView);
        }
        if (footerView != null) {
            builder.setFooter(footerView);
        }

        builder.setGravity(Gravity.BOTTOM);
        builder.setCancelable(false);
        builder.setExpanded(true);
        builder.setAdapter(adapter);
        builder.setOnClickListener(selectListener);
        builder.setOnItemClickListener(clickListener);
        builder.setContentWidth(LayoutParams.MATCH_PARENT);
        builder.setContentHeight(LayoutParams.WRAP_CONTENT);
        builder.setContentBackgroundResource(R.color.color_sheet_background);
        ActionDialog sheet = builder.create();
        sheet.show();

    }

    public static void showWithLayouts(Activity activity, int menuResId, BaseAdapter adapter, int headerXmlRes, int footerXmlRes, final ActionSheetListener listener) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View headerView = null;
        // 0 means no header. The footer has no such check, so footerXmlRes must name a layout.
        if (headerXmlRes != 0) {
            headerView = inflater.inflate(headerXmlRes, null);
        }
        View footerView = inflater.inflate(footerXmlRes, null);
        showWithViews(activity, menuResId, adapter, headerView, footerView, listener);

    }
}
