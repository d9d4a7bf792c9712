/*
 * Builds a horizontally scrolling strip of TextView tabs inside a single LinearLayout child and
 * keeps exactly one tab highlighted. setTabs rebuilds the row and highlights tab 0 without telling
 * anyone. Each tab's click calls selectTab, which highlights the tab, centres it once layout is
 * done and then reports its title.
 */
package com.viewlibs;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

/**
 * A horizontally scrolling row of text tabs. setTabs highlights tab 0 without calling the
 * listener; a tap or selectTab(i) highlights, scrolls to and reports the tab's own String.
 */
public class SlidingTabStrip extends HorizontalScrollView {
    public interface OnTabSelectedListener {
        void onTabSelected(String title);
    }

    /**
     * The scroll view's only child; its children are the tabs, in the same order as titles.
     */
    LinearLayout row;
    Vector<String> titles = new Vector<String>();
    OnTabSelectedListener listener;

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        addView(row);
    }

    public void setTabs(Vector<String> tabTitles, OnTabSelectedListener l) {
        listener = l;
        titles = tabTitles;
        row.removeAllViews();
        // 12 dp converted to pixels; at density 2.0 this gives 24 px left and right and 12 px top
        // and bottom.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < tabTitles.size(); i++) {
            // A final copy so that each click listener keeps its own position.
            final int index = i;
            TextView tv = new TextView(getContext());
            tv.setText(tabTitles.get(i));
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(pad, pad / 2, pad, pad / 2);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
            row.addView(tv);
        }
        // Calls highlight directly rather than selectTab, so nothing scrolls and the listener is
        // not called; with no tabs the loop does nothing.
        highlight(0);
    }

    public void selectTab(int index) {
        // An empty row selects nothing.
        if (index < 0 || index >= row.getChildCount())
            return;
        highlight(index);
        final View tab = row.getChildAt(index);
        // Posted so that the tab's left and width come from a finished layout. For example, left
        // 300, tab width 100 and strip width 400 scroll to 300 - (400 - 100) / 2 = 150, which
        // centres the tab.
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
        });
        if (listener != null)
            listener.onTabSelected(titles.get(index));
    }

    /**
     * Repaints every tab, so the previous highlight is cleared; an index outside the row leaves
     * every tab grey.
     */
    void highlight(int index) {
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView tv = (TextView) row.getChildAt(i);
            tv.setTextColor(i == index ? Color.WHITE : Color.LTGRAY);
            tv.setBackgroundColor(i == index ? 0xFF2E7D32 : Color.TRANSPARENT);
        }
    }
}
