/*
 * Hosts a caller-built View in the common layout under a title bar and reports a result back
 * through Callback. start stores the view, title and callback in static fields; onCreate takes and
 * clears them, then calls onAttached so the caller can set up buttons with setButtons. The default
 * back and left-button paths report result 0 with null data, while onResult lets the caller report
 * its own value and closes the activity.
 */
package com.lanvedex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.AppUtil;

import lanvedex.framework.R;

public class ActivityOfAView extends Activity {
    public interface Callback {
        void onAttached(ActivityOfAView vActivity);
        void onResult(int resultValue, Object dataResult);
    }
    public interface BackHandler {
        // return true if handled
        boolean handle();
    }

    static Callback pendingCallback;
    static View pendingView;
    static String pendingTitle;
    public static void start(String title, View view, Activity context, Callback callback) {
        pendingCallback = callback;
        pendingView = view;
        pendingTitle = title;
        context.startActivity(new Intent(context, ActivityOfAView.class));
    }
    Callback callback;
    BackHandler backHandler;
    /**
     * A back handler replaces the default: when it returns true the activity stays open and the
     * callback hears nothing. Without a handler, the callback gets 0 with null data before the
     * activity closes.
     */
    @Override
    public void onBackPressed() {
        if(backHandler != null) {
            if(!backHandler.handle())
                super.onBackPressed();
        }
        else {
            if (callback != null)
                callback.onResult(0, null);
            super.onBackPressed();
        }
    }

    View contentView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        if(pendingView != null) {
            ViewGroup vContainer = findViewById(R.id.view_container);
            vContainer.addView(pendingView);
            contentView = pendingView;
        }
        this.callback = pendingCallback;
        setTitle(pendingTitle);

        // Cleared once taken, so a later onCreate of a recreated activity finds no view, callback
        // or title.
        pendingCallback = null;
        pendingView = null;
        pendingTitle = null;
        if(callback != null)
            callback.onAttached(this);
    }
    @Override
    public void setTitle(CharSequence value) {
        TextView vTitle = findViewById(R.id.tvTitle);
        vTitle.setText(value);
    }
    public void onResult(int resultValue, Object dataResult) {
        if(callback != null)
            callback.onResult(resultValue, dataResult);
        finish();
    }

    /**
     * Uses findViewById, so it works only after onCreate has set the content view, e.g. from
     * onAttached. An empty label or a null listener hides the right button but keeps its space; a
     * null left listener gets a default that reports 0 and finishes.
     */
    public void setButtons(String rightButton, View.OnClickListener rightButtonClickListener, View.OnClickListener leftButtonClickListener, BackHandler backHandler) {
        TextView tvRightButton = findViewById(R.id.tvRightButton);
        if(AppUtil.isNullOrEmpty(rightButton) || rightButtonClickListener == null) {
            tvRightButton.setVisibility(View.INVISIBLE);
        }
        else {
            tvRightButton.setText(rightButton);
            tvRightButton.setOnClickListener(rightButtonClickListener);
        }
        if(leftButtonClickListener != null)
            findViewById(R.id.imgBack).setOnClickListener(leftButtonClickListener);
        else {
            findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null)
                        callback.onResult(0, null);
                    finish();
                }
            });
        }
        this.backHandler = backHandler;
    }

    public View getContentView() {
        return contentView;
    }
}
