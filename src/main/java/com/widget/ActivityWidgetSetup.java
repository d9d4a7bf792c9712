/*
 * Runs the setup screen for the home-screen widget, with two pages that share one pull-to-refresh
 * layout. The symbol page edits a list of symbols stored in group.wdg; the chart page previews the
 * symbol saved under widget_symbol. onCreate sets the data directory and app state, loads the
 * group and opens the symbol page when the group is empty or no widget symbol is saved, otherwise
 * the chart page; it then builds the action buttons and requests fresh history. Pressing back
 * saves the group, broadcasts a widget update and returns to MainActivity unless the screen was
 * opened from it. saveChartImage renders the same chart off-screen into widget.png.
 */
package com.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.alarm.DataPaths;
import app.alarm.GlobalData;
import app.alarm.NameRegistry;
import app.alarm.NetProtocol;
import app.alarm.ui.DialogHelper;
import app.chart2.ChartScreen;
import app.ui.DataReader;
import app.ui.DataWriter;
import app.ui.FileStore;
import app.ui.IntStack;
import app.util.AppUtil;

import com.lanvedex.activities.ActivityReorderButtons;
import com.lanvedex.views.ReorderItem;
import com.lanvedex.views.ViewPriceboardPortrait;

import java.io.File;
import java.util.ArrayList;

import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

public class ActivityWidgetSetup extends AppCompatActivity {
    /**
     * Symbols shown in the widget list; loaded from group.wdg in onCreate and written back by
     * saveGroup.
     */
    NameRegistry shareGroup;
    SwipeRefreshLayout refreshLayout;
    ViewPriceboardPortrait priceboard;
    ChartScreen chartView;
    NetProtocol historyLoader;
    /**
     * Read from the main_activity intent extra; when false, leaving this screen starts
     * MainActivity.
     */
    boolean openedFromMain = false;

    /**
     * Returns a group named WIDGET, filled from group.wdg in the data directory when that file can
     * be read, otherwise empty.
     */
    public static NameRegistry createDefaultGroup() {
        NameRegistry nr = new NameRegistry("WIDGET");
        DataReader dr = FileStore.read(DataPaths.dataDir, "group.wdg");
        if (dr != null) {
            nr.readFrom(dr);
        }
        return nr;
    }

    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onButtonClick(v);
        }
    };
    /**
     * Each button's tag is the ReorderItem set in buildButtons, and its itemId becomes the event
     * passed to the chart screen.
     */
    void onButtonClick(View v) {
        ReorderItem buttonItem = (ReorderItem)v.getTag();
        chartView.dispatchEvent(v, buttonItem.itemId);
    }
    /**
     * Sends no request when the group is missing or empty, and also when reading its size throws.
     */
    void refreshHistory() {
         try {
             if (shareGroup == null)
                 return;
             if (shareGroup.size() == 0)
                 return;
         }
         catch (Throwable ex) {
             return;
         }
         // Both callbacks stop the pull-to-refresh spinner, and a text reply also reloads the
         // price board.
         historyLoader = new NetProtocol(ChartState.getInstance().getServerUrl(), new NetProtocol.Listener() {
             @Override
             public void onText(String err) {
                 ViewPriceboardPortrait pb = priceboard;
                 if (pb != null)
                     pb.refreshList();
                 SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
                 refreshLayout.setRefreshing(false);
             }

             public void onStatus(int status) {
                 SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
                 refreshLayout.setRefreshing(false);
             }
         });

         // Names the symbol index can't resolve (offset 0 or less) are skipped. Each resolved
         // symbol gets its own share request from its saved flags, and the full code list is sent
         // after them, before the init request starts the exchange.
         IntStack codes = new IntStack();
         for (int ii = 0; ii < shareGroup.size(); ii++ ) {
             String shareName = shareGroup.getAt(ii);
             int code = ChartState.getInstance().symbolIndex.findNameOffset(shareName);
             if (code > 0) {
                 codes.push(code);
                 ChartSeries share = ChartState.getInstance().symbolIndex.getProductById(code);
                 share.loadSave(false);
                 int lastMarks = share.getFlags();
                 historyLoader.sendShareRequest(code, lastMarks);
             }
         }
         historyLoader.sendCodes(codes);
         historyLoader.sendInitRequest();
    }

    /**
     * Accepts the trimmed entry only when the symbol index finds it. The first valid symbol also
     * becomes the widget symbol if none is set, and the group is saved right away so the file
     * matches the list.
     */
    void showAddSymbolDialog() {
        DialogHelper.showWaitDialog(this, "Thêm mã cổ phiếu", "Huỷ", new DialogHelper.ResultCallback() {
            @Override
            public void onResult(Object tag, String value) {
                String text = value.trim();
                int code = ChartState.getInstance().symbolIndex.findNameOffset(text);
                if (code > 0) {
                    NameRegistry nr = shareGroup;
                    nr.add(text);
                    priceboard.refreshList();
                    if (GlobalData.getString("widget_symbol").length() == 0) {
                        GlobalData.putString(text, "widget_symbol");
                        GlobalData.save();
                    }
                    saveGroup(nr);
                }
                else
                    Toast.makeText(ActivityWidgetSetup.this, "Mã cổ phiếu không đúng.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Clears the row first so repeated calls don't duplicate buttons, then adds one icon per item
     * in the order loadButtons returns.
     */
    void buildButtons() {
        ArrayList<ReorderItem> items = new ArrayList<ReorderItem>();
        ActivityReorderButtons.loadButtons(items);
        LinearLayout container = findViewById(R.id.buttonsLayout);
        container.removeAllViews();
        for (int ii = 0; ii < items.size(); ii++) {
            ReorderItem item = items.get(ii);
            ImageView btn= (ImageView) LayoutInflater.from(this).inflate(R.layout.button_history_actionbar, null);
            btn.setImageResource(item.iconRes);
            btn.setTag(item);
            btn.setOnClickListener(itemClickListener);
            container.addView(btn);
        }
    }
    /**
     * Switches to the symbol list page: it hides the chart, shows the list and the add button, and
     * turns on pull-to-refresh, which the chart page turns off.
     */
    void showSymbols() {
        findViewById(R.id.history_container).setVisibility(View.INVISIBLE);
        findViewById(R.id.widget_symbols_container).setVisibility(View.VISIBLE);
        findViewById(R.id.floatingButton).setVisibility(View.VISIBLE);
        findViewById(R.id.floatingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddSymbolDialog();
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setEnabled(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshHistory();
            }
        });

        // The price board is created and attached only once; later calls just rebind it to the
        // current group.
        if (priceboard == null) {
            priceboard = new ViewPriceboardPortrait(this);
            priceboard.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            ViewGroup container = (ViewGroup)findViewById(R.id.widget_symbols_container);
            container.addView(priceboard);
        }
        priceboard.setSharegroup(shareGroup);
    }

    /**
     * Saves the group and broadcasts a widget update before leaving, so widgets already placed
     * pick up list changes.
     */
    @Override
    public void onBackPressed() {
        // save
        saveGroup(shareGroup);
        updateWidgets();
        if (!openedFromMain) {
            // goto main
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, because Android requires window features to be set
        // before content is added.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        // When no data directory is set yet, falls back to a lanvedex folder under the app's
        // external files path.
        if (DataPaths.dataDir == null)
        {
            String appPath = getApplicationContext().getFilesDir().getAbsolutePath();
            File extDir = Environment.getExternalStorageDirectory();
            DataPaths.dataDir = extDir + "/Android/data/" + getPackageName() + "/files/lanvedex";
        }

        ChartState.initialize(this, false).loadWidgetOptions();

        GlobalData.init(this);
        openedFromMain = getIntent().getBooleanExtra("main_activity", false);

        setContentView(R.layout.widget_layout_setup);
        String symbol = GlobalData.getStringOr("widget_symbol", "");
        // Both tab handlers color the active tab white and the other gray (0xFF808080).
        findViewById(R.id.widgetChartSetup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String symbol = GlobalData.getStringOr("widget_symbol", "");
                showChart(symbol);
                ((TextView)findViewById(R.id.widgetSymbols)).setTextColor(0xFF808080);
                ((TextView)findViewById(R.id.widgetChartSetup)).setTextColor(Color.WHITE);
            }
        });
        findViewById(R.id.widgetSymbols).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSymbols();
                ((TextView)findViewById(R.id.widgetSymbols)).setTextColor(Color.WHITE);
                ((TextView)findViewById(R.id.widgetChartSetup)).setTextColor(0xFF808080);
            }
        });

        // Opens the symbol list when there are no symbols or no widget symbol is saved. Otherwise
        // it opens the chart for the saved symbol and leaves the tab colors as the layout sets
        // them.
        shareGroup = createDefaultGroup();
        if (shareGroup.size() == 0 || AppUtil.isNullOrEmpty(symbol)) {
            ((TextView)findViewById(R.id.widgetSymbols)).setTextColor(Color.WHITE);
            ((TextView)findViewById(R.id.widgetChartSetup)).setTextColor(0xFF808080);
            showSymbols();
        }
        else
            showChart(symbol);

        // Buttons and the history request are set up on both pages.
        buildButtons();
        refreshHistory();
    }

    /**
     * Broadcasts ACTION_APPWIDGET_UPDATE to LanvedexWidgetProvider with every placed widget id.
     */
    void updateWidgets() {
        Intent serviceIntent = new Intent(this, LanvedexWidgetProvider.class);
        serviceIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ComponentName widgetComponentName = new ComponentName(getApplication(), LanvedexWidgetProvider.class);
        int[] widgetIds = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(widgetComponentName);
        serviceIntent.putExtra (AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        sendBroadcast(serviceIntent);
    }

    /**
     * Writes to the same group.wdg file that createDefaultGroup reads.
     */
    public static void saveGroup(NameRegistry group) {
        DataWriter dw = new DataWriter(1024);
        group.writeTo(dw);
        FileStore.write(dw, DataPaths.dataDir, "group.wdg");
    }
    /**
     * An empty symbol falls back to the group's first entry, which is also stored as the widget
     * symbol; if the group is empty too, nothing changes. An unknown symbol falls back to
     * ^VNINDEX, and if that is also missing the activity closes.
     */
    void showChart(String symbol) {
        if ((symbol == null || symbol.length() == 0) && shareGroup.size() > 0) {
            symbol = shareGroup.getAt(0);
            GlobalData.putString(symbol, "widget_symbol");
        }
        if (symbol == null || symbol.length() == 0)
            return;

        findViewById(R.id.history_container).setVisibility(View.VISIBLE);
        findViewById(R.id.widget_symbols_container).setVisibility(View.INVISIBLE);
        findViewById(R.id.floatingButton).setVisibility(View.INVISIBLE);

        ViewGroup container = (ViewGroup)findViewById(R.id.history_chart_container);

        // Pull-to-refresh is turned off on the chart page.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setEnabled(false);

        // get share
        ChartSeries share = ChartState.getInstance().symbolIndex.getProductByName(symbol);
        if (share == null) {
            share = ChartState.getInstance().symbolIndex.getProductByName("^VNINDEX");
        }
        if (share == null) {
            Toast.makeText(this, "Symbol is NULL.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        share.loadSave(true);

        // current share list
        if (shareGroup.size() > 0) {
            ArrayList<String> syms = new ArrayList<String>();
            for (int ii = 0; ii < shareGroup.size(); ii++) {
                syms.add(shareGroup.getAt(ii));
            }
        }

        // The chart screen is created once and reused; each call sets the share and initializes
        // the view again.
        ChartState.getInstance().setSelectedGroup(shareGroup);
        if (chartView == null) {
            chartView = new ChartScreen(this, 0, ChartState.getInstance(), true);
            chartView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            container.addView(chartView);
        }
        chartView.setShare(share);
        chartView.initView();
    }

    /**
     * Renders an off-screen 1024 by 1024 chart of the symbol and saves it as widget.png in the
     * data directory, reporting through the callback. layout is called directly because the view
     * is never attached, so it would have no size before initView.
     */
    public static void saveChartImage(Context context, String symbol, final ChartScreen.WidgetSaveCallback cb) {
        int width = 1024;
        int height = 1024;
        AppUtil.logTrace("widget 10");

        AppUtil.logTrace("widget 11");
        int screenW = width;
        int screenH = height;
        AppUtil.logTrace("widget screenW = " + screenW);

        ChartState cs = ChartState.getInstance();
        ChartScreen cp = new ChartScreen(context, 0, cs, true);
        cp.setShare(ChartState.getInstance().symbolIndex.getProductByName(symbol));
        cp.setLayoutParams(new FrameLayout.LayoutParams(screenW, screenH));
        cp.layout(0, 0, screenW, screenH);
        AppUtil.logTrace("widget 12: " + cp.getWidth());
        AppUtil.logTrace("widget 12: " + cp.getMeasuredWidth());
        cp.initView();
        AppUtil.logTrace("widget 13");

        String chartFile = DataPaths.dataDir + "/widget.png";
        // Any previous image is deleted before the new one is saved.
        FileStore.delete(chartFile);
        cp.saveWidgetImage(chartFile, cb);
    }
}
