/*
 * Shows a full-screen stock chart for one share, with a row of action buttons, an optional tab
 * strip of other shares and a symbol search. start puts the share and the share list in static
 * fields. onCreate builds the button row from the saved order, fills the tabs, then creates the
 * ChartScreen on the ChartState singleton and shows the pending share. Button taps, tab picks,
 * searches and menu choices all end in calls on chartView, so they rely on onCreate having created
 * it.
 */
package com.lanvedex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.alarm.NameRegistry;
import app.alarm.ResultCallback;
import app.alarm.ui.DialogHelper;
import app.alarm.ui.IndicatorConfigDialog;
import app.alarm.ui.ListDialog;
import app.chart2.ChartScreen;
import app.util.DensityUtil;

import com.viewlibs.SlidingTabStrip;
import com.lanvedex.views.ReorderItem;

import java.util.ArrayList;
import java.util.Vector;

import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

public class ActivityHistoryChart extends Activity {
    /**
     * These hand the share and list from start() to onCreate. They stay set until the next
     * start(), so an onCreate after a recreate (e.g. a rotation) sees them again.
     */
    static ChartSeries pendingShare;
    static NameRegistry pendingShares;
    /**
     * Both fields are set before the activity starts because its onCreate reads them; a second
     * start() before the first screen is created replaces what that screen will see.
     */
    public static void start(Context context, ChartSeries share, NameRegistry shares) {
        pendingShare = share;
        pendingShares = shares;
        context.startActivity(new Intent(context, ActivityHistoryChart.class));
    }
    ChartScreen chartView;
    /**
     * Shared by every action button made in refreshButtons; each button's tag carries its
     * ReorderItem.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onButtonClick(view);
        }
    };
    View.OnClickListener shareSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag must be a String symbol; selectShare ignores names the symbol index does not
            // know.
            String sym = (String) view.getTag();
            selectShare(sym);
        }
    };
    /**
     * The clicked item is matched by its title text, so each branch's string must equal the one
     * added to the menu here.
     */
    void showPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        Menu menu = popup.getMenu();
        menu.add("Cài đặt chỉ báo");
        menu.add("Thay đổi thứ tự nút");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String title = item.getTitle().toString();
                if(title.compareTo("Thay đổi thứ tự nút") == 0) {
                    // The reorder screen calls back only after Apply has saved the new order, so
                    // refreshButtons then reads the updated file.
                    ActivityReorderButtons.start(ActivityHistoryChart.this, new ResultCallback() {
                        @Override
                        public void onResult(int resultCode, Object data) {
                            refreshButtons();
                        }
                    });
                }
                else if(title.compareTo("Cài đặt chỉ báo") == 0) {
                    showIndicatorSettings();
                }
                return true;
            }
        });
        popup.show();
    }
    void showIndicatorSettings() {
        // ids and values are paired by position: picking the third label hands 8 to the config
        // dialog.
        int[] ids = new int[] {6, 28, 8, 40, 7, 35};
        String[] values = new String[] {"Bollinger Bands", "Envelopes Moving Average", "Ichimoku Kinko Hyo", "Pivot Points", "Parabolic SAR (PSAR)", "Volatility Stop (VSTOP)"};
        final ListDialog dialog = new ListDialog("Indicator Setting");
        dialog.addItems(ids, values, null);
        dialog.setListener(new ListDialog.ItemSelectListener() {
            @Override
            public void onSelect(int id) {
                // The list dialog is dismissed right after the command is handed on, and again
                // once a change is reported; the chart is then sent event 90 whatever ok is.
                IndicatorConfigDialog configDialog = new IndicatorConfigDialog(ActivityHistoryChart.this,
                        new IndicatorConfigDialog.ConfigListener() {
                            @Override
                            public void onConfigChanged(boolean ok) {
                                dialog.dismiss();
                                chartView.handleEvent(ActivityHistoryChart.this, 90, 0, null);
                            }
                        });
                configDialog.handleCommand(id);
                dialog.dismiss();
            }

            @Override
            public void onConfig(int id) {

            }
        });
        dialog.show(this);
    }
    @Override
    public void onBackPressed() {
        // closeOverlay returning true means an open overlay took the press, so the activity stays;
        // only when nothing was closed does back leave the screen.
        if(!chartView.closeOverlay())
            super.onBackPressed();
    } 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_chart);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Runs before chartView exists; the buttons reach chartView only when tapped.
        refreshButtons();
        // This reads pendingShare to pick the initial tab.
        setupShareList(pendingShares);
        ViewGroup vContainer = findViewById(R.id.view_container);
        chartView = new ChartScreen(this, 0, ChartState.getInstance(), false);
        chartView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        vContainer.addView(chartView);
        // The share is set before initView, using the value start() left, even though the tab
        // strip may later select the same share again.
        chartView.setShare(pendingShare);
        chartView.initView();
        findViewById(R.id.search_symbol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSymbolSearch();
            }
        });
    }
    void onButtonClick(View view) {
        // The tag is the ReorderItem set in refreshButtons; its itemId, e.g. 2401 for the default
        // Bollinger button, is what the chart dispatches on.
        ReorderItem item = (ReorderItem) view.getTag();
        chartView.dispatchEvent(view, item.itemId);
    }
    void showSymbolSearch() {
        DialogHelper.showWaitDialog(this, "Mã cổ phiếu", "Huỷ", new DialogHelper.ResultCallback() {
            @Override
            public void onResult(Object data, String dataInput) {
                // Surrounding spaces are dropped; only a positive offset from the symbol index
                // counts as a match, and any other value shows the error toast.
                String sym = dataInput.trim();
                int ix = ChartState.getInstance().symbolIndex.findNameOffset(sym);
                if(ix > 0) {
                    selectShare(sym);
                }
                else {
                    Toast.makeText(MainActivity.getInstance(), "Mã cổ phiếu không đúng.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }
    /**
     * Can run more than once, in onCreate and after a reorder, so it clears the row first. Buttons
     * follow the saved order, and the settings button is always added last, after a fixed spacer.
     */
    void refreshButtons() {
        ArrayList<ReorderItem> items = new ArrayList<>();
        ActivityReorderButtons.loadButtons(items);
        LinearLayout buttonsLayout = findViewById(R.id.buttonsLayout);
        buttonsLayout.removeAllViews();
        for(int i = 0; i < items.size(); i++) {
            ReorderItem item = items.get(i);
            // Buttons unticked on the reorder screen are left out.
            if (!item.checked)
                continue;
            ImageView button = (ImageView) LayoutInflater.from(this).inflate(R.layout.button_history_actionbar, null);
            button.setImageResource(item.iconRes);
            button.setTag(item);
            button.setOnClickListener(buttonClickListener);
            buttonsLayout.addView(button);
        }
        // spacer between the indicator buttons and the settings button
        View spacer = new View(this);
        // 30 by 40 dp, converted to pixels for the current screen density.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil.dpToPx(30), DensityUtil.dpToPx(40)));
        buttonsLayout.addView(spacer);
        ImageView settingButton = (ImageView) LayoutInflater.from(this).inflate(R.layout.button_history_actionbar, null);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(view);
            }
        });
        settingButton.setImageResource(R.mipmap.setting);
        buttonsLayout.addView(settingButton);
        buttonsLayout.requestLayout();
    }
    void selectShare(String sym) {
        // A name the index doesn't know leaves the current share unchanged, with no message.
        ChartSeries share = ChartState.getInstance().symbolIndex.getProductByName(sym);
        if(share != null)
            chartView.setShare(share);
    }
    void setupShareList(NameRegistry shares) {
        // With no list, or with a single share, there is nothing to switch to, so the whole strip
        // frame is hidden.
        if(shares == null || shares.size() <= 1) {
            findViewById(R.id.share_list_frame).setVisibility(View.GONE);
            return;
        }
        final SlidingTabStrip tabsView = findViewById(R.id.share_list);
        Vector<String> tabs = new Vector<>();
        int selectx = 0;
        // Names are compared upper-cased on both sides, so a current share "Abc" matches list
        // entry "ABC". With no match the first tab stays selected, and if a name repeats, the last
        // match wins.
        String currentShare = pendingShare.getName().toUpperCase();
        for(int i = 0; i < shares.size(); i++) {
            String sym = shares.getAt(i);
            sym = sym.toUpperCase();
            tabs.add(sym);
            if(sym.equals(currentShare))
                selectx = i;
        }
        tabsView.setTabs(tabs, new SlidingTabStrip.OnTabSelectedListener() {
            @Override
            public void onTabSelected(String title) {
                // Tab titles are the upper-cased names, and those are what selectShare looks up.
                selectShare(title);
            }
        });
        final int sel = selectx;
        // The selection is posted to this thread's looper with a 200 ms delay, so it runs after
        // onCreate has returned and chartView, which selectShare needs, has been created.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tabsView.selectTab(sel);
            }
        }, 200);
    }
}
