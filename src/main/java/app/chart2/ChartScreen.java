/*
 * Shows one ChartSeries as a master price chart with up to five indicator sub-charts, built from
 * inflated layouts and the options kept in ChartState. setShare assigns the series; for a series
 * that is not marked it calls loadHistory, and the network listener then runs prepareData and
 * redraws. onDataReady calls updateUi, which rebuilds the layout, the master chart and the
 * sub-chart containers. Buttons, popup menus, overlay widgets and the drawing drawer all route
 * through setTimeRange, setIntervalMinutes, applyTimeStamp or handleEvent, which change ChartState
 * or local fields and then call refreshCharts. Marked series use the intraday range and interval
 * fields; other series use the daily settings stored in chartState. saveWidgetImage renders the
 * master and sub-charts into a PNG file.
 */
package app.chart2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.alarm.ChartState;
import app.alarm.ChartSeries;
import app.alarm.NetProtocol;
import app.alarm.NameRegistry;
import app.alarm.RecordView;
import app.alarm.SymbolInfo;
import app.alarm.ui.DialogHelper;
import app.alarm.ui.IndicatorConfigDialog;
import app.chart.SubChartContainer;
import app.chart3.MasterChartView;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.ui.FileStore;
import app.util.AppUtil;
import app.util.DensityUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import lanvedex.framework.R;

import xframe.ui.ListWidget;
import xframe.ui.PanelWidget;
import xframe.ui.TextWidget;
import xframe.ui.Widget;

public class ChartScreen extends BaseChartView {
    /**
     * Replaced by a new MasterChartView on every updateUi, so listeners and settings applied to an
     * older instance are lost; refreshCharts, handleEvent and the drawer buttons all act on the
     * current one.
     */
    MasterChartView chartView;
    /**
     * Cleared and refilled by updateUi with one container per visible slot, in slot order;
     * saveWidgetImage reads them in reverse.
     */
    ArrayList<SubChartContainer> subCharts = new ArrayList<>();
    /**
     * Must be assigned through setShare before initView, updateUi or any event handler runs, since
     * they all dereference it.
     */
    ChartSeries share;
    /**
     * Only one inflated layout is attached at a time; showSubChartLayout removes the previous one
     * before adding its replacement.
     */
    View chartLayout;
    /**
     * Set at the end of initView; until then setShare stores the series but does not push it into
     * the chart views.
     */
    boolean initialized;
    /**
     * Flipped by event 2405 and passed to setDrawerVisible.
     */
    boolean drawerOpen = false;
    /**
     * Kept across updateUi rebuilds, so a shown info panel is shown and refilled again on the new
     * layout.
     */
    boolean infoVisible;
    /**
     * Cleared by the history listener on both the error and the success path.
     */
    boolean loading;
    /**
     * Fixed by the constructor; when true, updateUi takes the sub-chart count from
     * widgetSubchartCount (at most 3) and the indicator ids from subchartIds.
     */
    boolean widgetMode;
    /**
     * Replaced by every loadHistory call.
     */
    NetProtocol historyLoader;

    // intraday ranges, in 1-minute bars (PERIOD_ALL: every bar)
    public static final int PERIOD_1_HOUR = 60, PERIOD_2_HOURS = 120, PERIOD_ALL = 10000;

    /**
     * Intraday bar interval; showIntradayRangeMenu opens only while this is INTERVAL_1 or below.
     */
    int timeStamp = ChartSeries.INTERVAL_1;
    /**
     * Intraday range for marked series; updateUi reapplies it on each rebuild.
     */
    int timeRange = PERIOD_1_HOUR;
    /**
     * Upper bound for the sub-chart count taken from axisMode, matching the five sub-chart slots
     * in the layouts.
     */
    int maxSubCharts = 5;

    /**
     * Found in updateUi; applyTimeStamp, setTimeRange and setIntervalMinutes write to them, so
     * those need updateUi to have run.
     */
    TextView timeStampText, timeRangeText;

    /**
     * Stores only the widget flag; no layout is built until updateUi.
     */
    public ChartScreen(Context context, int viewId, ChartState chartState, boolean widget) {
        super(context, viewId, chartState);
        this.widgetMode = widget;
    }

    /**
     * Posts through runOnUiThread so it can be called from any thread; when the context is not an
     * Activity no toast is shown, and errors while showing are printed and swallowed.
     */
    void showToast(final String message) {

        if (context instanceof Activity) {
            Activity act = (Activity) context;
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    } catch (Throwable ignored) {
                        ignored.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void updateGlobalEvent() {
        // Redraws with the existing views instead of rebuilding the layout.
        refreshCharts();
    }

    /**
     * Looks up both the record and the symbol info by share's selected id and writes P/E, EPS,
     * dividend yield, volume, listed shares and capitalisation into the panel.
     */
    void fillInfoPanel(View view) {
        RecordView record = ChartState.getInstance().dataLoader.lookupRecord(share.getSelected(), null);
        SymbolInfo symbol = ChartState.getInstance().symbolIndex.getItemById(share.getSelected());
        ((TextView) view.findViewById(R.id.info_pe)).setText(String.format("%.2f", symbol.pe));
        ((TextView) view.findViewById(R.id.info_eps)).setText(String.format("%.2f", symbol.eps));
        TextView info_bookvalue = view.findViewById(R.id.info_bookvalue);
        // A yield of zero or below is shown as "-" instead of a number.
        info_bookvalue.setText(symbol.dividendYield > 0 ? String.format("%.2f", symbol.dividendYield) : "-");

        TextView info_vol10 = view.findViewById(R.id.info_vol10);
        double volume = share.averageVolume(10);
        double thuchien = record.getVolume();
        // Both values shown in thousands with one decimal: a record volume of 12345 and an average
        // of 20000 give "12.3K/20.0K".
        info_vol10.setText(String.format("%.1fK/%.1fK", thuchien / 1000.0, volume / 1000));

        TextView info_niemyet = view.findViewById(R.id.info_niemyet);
        // Shares are multiplied by 1000 before formatting, so 50 is passed to formatThousands as
        // 50000.
        info_niemyet.setText(AppUtil.formatThousands((double) symbol.shares * 1000));

        // Capitalisation is shares times getPrice, divided by 1000 for display. For example, 100
        // times 25 gives "2.50 tỉ".
        double vonhoa = symbol.shares * record.getPrice();
        TextView info_vonhoa = view.findViewById(R.id.info_vonhoa);
        info_vonhoa.setText(String.format("%.2f tỉ", vonhoa / 1000.0));
    }

    /**
     * Counts 1, 2 and 3 get their own layouts; any other value, including 0, 4 and 5, gets the
     * five-slot layout.
     */
    void showSubChartLayout(int numSubCharts) {
        if (chartLayout != null) {
            removeView(chartLayout);
        }
        if (numSubCharts == 1) {
            chartLayout = LayoutInflater.from(context).inflate(R.layout.view_history_chart, null);
        } else if (numSubCharts == 2) {
            chartLayout = LayoutInflater.from(context).inflate(R.layout.view_history_chart2, null);
        } else if (numSubCharts == 3) {
            chartLayout = LayoutInflater.from(context).inflate(R.layout.view_history_chart3, null);
        } else {
            chartLayout = LayoutInflater.from(context).inflate(R.layout.view_history_chart5, null);
        }

        chartLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        addView(chartLayout);

        // A freshly inflated layout starts with the drawer closed, which also resets the info
        // panel and range controls to their closed-drawer visibility.
        setDrawerVisible(false);
    }

    /**
     * Maps a range value to a short button label; the tests run in order so the first equal
     * constant decides, and an unknown value falls back to "3th", the same label as rangeC.
     */
    public String getPeriodLabel(int period) {
        String n = "3th";
        if (period == ChartSeries.rangeA) {
            n = "1tn";
        } else if (period == ChartSeries.rangeB) {
            n = "1th";
        } else if (period == ChartSeries.rangeE) {
            n = "1n";
        } else if (period == ChartSeries.rangeC) {
            n = "3th";
        } else if (period == ChartSeries.rangeD) {
            n = "6th";
        } else if (period == ChartSeries.rangeG) {
            n = "3n";
        } else if (period == ChartSeries.rangeH) {
            n = "5n";
        } else if (period == PERIOD_1_HOUR) {
            n = "1g";
        } else if (period == PERIOD_2_HOURS) {
            n = "2g";
        } else if (period == PERIOD_ALL) {
            n = "-";
        }
        return n;
    }

    void showRangeMenu(View ctrl) {
        // Marked series get the intraday range choices, others the daily ones.
        if (share.isMarked()) {
            showIntradayRangeMenu(ctrl);
        } else {
            showDailyRangeMenu(ctrl);
        }
    }

    float getScale() {
        // Ratio of pixels to dp, taken from 42dp; for example, dpToPx(42) returning 84 gives 2.0.
        float ch = DensityUtil.dpToPx(42);
        float sc = ch / 42.0f;
        return sc;
    }

    void showIntradayRangeMenu(View ctrl) {
        // The range menu is offered only at one-minute bars; a larger interval keeps the
        // PERIOD_ALL set by setIntervalMinutes.
        if (timeStamp > ChartSeries.INTERVAL_1) {
            return;
        }
        // values and labels are parallel; a click is matched by its title text, so the labels must
        // stay distinct.
        final int[] values = new int[]{PERIOD_1_HOUR, PERIOD_2_HOURS, PERIOD_ALL};
        final String labels[] = new String[]{"Khoảng thời gian: 1 giờ", "Khoảng thời gian: 2 giờ", "Khoảng thời gian: toàn bộ"};
        PopupMenu popup = new PopupMenu(getContext(), ctrl);
        for (int i = 0; i < labels.length; i++) {
            popup.getMenu().add(labels[i]);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String title = item.getTitle().toString();
                for (int i = 0; i < labels.length; i++) {
                    if (title.compareTo(labels[i]) == 0) {
                        setTimeRange(values[i]);
                    }
                }
                return true;
            }
        });
        popup.show();
    }

    void loadHistory() {
        // Loads the saved data first (the false flag differs from prepareData's true), then asks
        // the server for recent history for the symbol.
        share.loadSave(false);
        String symbol = share.getName();
        // create interactor
        NetProtocol.Listener listener = new NetProtocol.Listener() {
            @Override
            public void onText(String error) {
                // A non-null string is an error and is shown as a toast; null means the data
                // arrived, so prepareData reloads the series and the charts are redrawn.
                if (error != null) {
                    loading = false;
                    hideLoading();
                    showToast(error);
                    return;
                } else {
                    loading = false;
                    hideLoading();
                    prepareData(share);
                    updateGlobalEvent();
                }
            }

            @Override
            public void onStatus(int status) {
            }
        };

        ChartState appState = ChartState.getInstance();
        String server = appState.getServerUrl();
        historyLoader = new NetProtocol(server, listener);
        ChartSeries info = share;
        int flag = info.getLastFlag();
        int days = 5;
        // The newest stored entry is turned into a day number, moved back five days and turned
        // back, so the request starts five days before that entry.
        long num = AppUtil.toDayNumber(flag);
        int flag0 = AppUtil.fromDayNumber(num - days);
        // The request identifies the symbol by its offset in the symbol index, not by name.
        int id = ChartState.getInstance().symbolIndex.findNameOffset(symbol);
        historyLoader.sendShareRequest(id, flag0);
        try {
            // A failure here is printed and ignored; the share request has already been sent.
            historyLoader.sendInitRequest();
        } catch (Throwable e7) {
            e7.printStackTrace();
        }
        AppUtil.daysSince(flag0);
    }

    /**
     * Returns true when an overlay was present and removed, so the caller knows the action was
     * consumed.
     */
    public boolean closeOverlay() {
        if (overlay != null) {
            removeOverlay();
            return true;
        }
        return false;
    }

    public void initView() {
        chartState.loadOptions0();
        setBackgroundColor(0xFF000000);
        // Only marked series are redrawn here; other series are redrawn once their history
        // arrives.
        if (share.isMarked()) {
            refreshCharts();
        }
        initialized = true;
    }

    public void updateUi() {
        // Width 0 means the view has not been sized yet, so the rebuild is skipped until a later
        // call.
        AppUtil.logTrace("==============UDPATEUI ### w = " + getW() + " h=" + getH());
        if (getW() == 0) {
            return;
        }
        ChartSeries shareInfo = share;
        popup = null;
        // Any axisMode outside 0 to 5 falls back to 2 and is written back into chartState.
        if (chartState.axisMode < 0 || chartState.axisMode > 5) {
            chartState.axisMode = 2;
        }
        int numSubCharts = chartState.axisMode;

        if (numSubCharts > maxSubCharts) {
            numSubCharts = maxSubCharts;
        }
        // force
        if (widgetMode) {
            numSubCharts = chartState.widgetSubchartCount;
            if (numSubCharts > 3) {
                numSubCharts = 3;
            }
        }
        showSubChartLayout(numSubCharts);

        ViewGroup masterFrame = chartLayout.findViewById(R.id.frameChartMaster);
        // master chart
        final View infoView = chartLayout.findViewById(R.id.master_chart_info);
        // Must follow showSubChartLayout, whose drawer reset made the info panel visible; this
        // reapplies the saved infoVisible choice.
        infoView.setVisibility(infoVisible ? View.VISIBLE : View.INVISIBLE);
        if (infoVisible) {
            fillInfoPanel(infoView);
        }

        chartLayout.findViewById(R.id.buttonInfo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click toggles the same flag that updateUi reads, so the choice outlives
                // rebuilds.
                infoVisible = !infoVisible;
                infoView.setVisibility(infoVisible ? VISIBLE : INVISIBLE);
                if (infoVisible) {
                    fillInfoPanel(infoView);
                }
            }
        });
        // A new master chart is added into the freshly inflated frame on each rebuild.
        chartView = new MasterChartView(context, chartState.getFontSmall());
        chartView.setRenderCursor(true);
        chartView.drawerEnabled = true;
        chartView.setShare(share);
        masterFrame.addView(chartView);
        chartView.setIsMasterChart(true);
        // This screen receives the chart's callbacks.
        chartView.setListener(this);

        chartView.showMarkerLine = true;
        chartView.showDateLabels = true;
        chartView.ownsData = true;
        chartView.enableCursor();

        // The chart type is kept in subchartCount; setChartType writes it there.
        chartView.setChartType(chartState.subchartCount);

        // Looked up before setTimeRange and applyTimeStamp below, which write these labels.
        timeStampText = chartLayout.findViewById(R.id.buttonTimeStampText);
        timeRangeText = chartLayout.findViewById(R.id.buttonTimeRangeText);

        chartLayout.findViewById(R.id.buttonTimeStamp).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTimeStampButton(v);
            }
        });
        chartLayout.findViewById(R.id.buttonTimeRange).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTimeRangeButton(v);
            }
        });

        // setIntervalMinutes runs after setTimeRange and itself sets PERIOD_ALL, so a restored
        // intraday range is replaced by the full range.
        if (shareInfo.isMarked()) {
            setTimeRange(timeRange);
            setIntervalMinutes(timeStamp);
        } else {
            setTimeRange(chartState.mainChartPeriod);
            // applyTimeStamp calls prepareData, which reloads the series and reapplies
            // mainChartPeriod before any weekly or monthly compression.
            applyTimeStamp(chartState.mainChartType);
        }

        // Slot ids in display order; the loop below creates a container for the first numSubCharts
        // slots.
        int[] subChartIds = new int[]{
                R.id.chart_sub1,
                R.id.chart_sub2,
                R.id.chart_sub3,
                R.id.chart_sub4,
                R.id.chart_sub5,
        };
        subCharts.clear();

        // init all subcharts
        for (int i = 0; i < 5; i++) {
            AppUtil.logTrace(String.format("mOptSubChart2 value: %d = %d", i, chartState.indicatorValues[i]));
        }

        for (int i = 0; i < 5; i++) {
            ViewGroup subFrame = chartLayout.findViewById(subChartIds[i]);
            if (i < numSubCharts) {
                SubChartContainer view = new SubChartContainer(context, subFrame, i, this);
                view.setShare(share);
                // Only the first container gets the true flag; the second flag passes widget mode
                // through.
                view.setFlags(true && i == 0, widgetMode);
                if (widgetMode) {
                    // Widget mode reads indicator ids from subchartIds, the normal screen from
                    // indicatorValues.
                    view.setSubchart(chartState.subchartIds[i]);
                } else {
                    view.setSubchart(chartState.indicatorValues[i]);
                }
                subCharts.add(view);
            } else {
                // Layouts with fewer slots lack some of these ids, so unused frames are hidden
                // only when they exist.
                if (subFrame != null) {
                    subFrame.setVisibility(View.GONE);
                }
            }
        }
        refreshCharts();
    }

    void refreshCharts() {
        // Any error, including a chart that updateUi has not created yet, is swallowed, so this
        // can be called at any time.
        try {
            share.resetState();
            chartView.invalidate();
            for (SubChartContainer chart : subCharts) {
                chart.invalidateChart();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shows four moving-average rows: a visibility toggle, an EMA/SMA toggle stored as 1 or 0 in
     * subchartIntervals, and a length stored in levelValues.
     */
    void showMovingAverageDialog() {
        // show config dialog

        // dialog: info
        final int[] levels_ids = {R.id.ma1, R.id.ma2, R.id.ma3, R.id.ma4};
        final int[] ms_ids = {R.id.ma1_edit, R.id.ma2_edit, R.id.ma3_edit, R.id.ma4_edit};
        final int[] emas_ids = {R.id.ma1_type, R.id.ma2_type, R.id.ma3_type, R.id.ma4_type};
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_ma, null);
        for (int i = 0; i < levels_ids.length; i++) {
            ToggleButton r = view.findViewById(levels_ids[i]);
            r.setChecked(chartState.levelVisible[i]);

            ToggleButton ema = view.findViewById(emas_ids[i]);
            ema.setTextOn("EMA");
            ema.setTextOff("SMA");
            ema.setChecked(chartState.subchartIntervals[i] == 1);

            EditText text = view.findViewById(ms_ids[i]);
            // The stored length is truncated to an int for display.
            text.setText("" + (int) chartState.levelValues[i]);
        }

        DialogHelper.showViewDialog(context,
                "Moving Average",
                view,
                "Draw",
                "Cancel",
                new DialogHelper.IndexCallback() {
                    @Override
                    public void onSelected(int index) {
                        // Index 1 is taken as the confirm button; the values are written back,
                        // saved and event 2241 makes the master chart toggle its SMA.
                        if (index == 1) {
                            try {
                                for (int i = 0; i < levels_ids.length; i++) {
                                    ToggleButton r = view.findViewById(levels_ids[i]);
                                    chartState.levelVisible[i] = r.isChecked();
                                    ToggleButton ema = view.findViewById(emas_ids[i]);
                                    chartState.subchartIntervals[i] = ema.isChecked() ? 1 : 0;
                                    EditText text = view.findViewById(ms_ids[i]);
                                    // Each length is parsed with parseIntLenient before being
                                    // stored; any error in the loop skips saving and the event.
                                    chartState.levelValues[i] = AppUtil.parseIntLenient(text.getText().toString());
                                }
                                chartState.saveOptions();
                                handleEvent(null, 100, 2241, Integer.valueOf(0));
                            } catch (Throwable e7) {

                            }
                        }
                    }
                }).show();

    }

    /**
     * Lists the selected group's names in an overlay panel; picking a name sends event 2443 back
     * to this screen.
     */
    void showGroupSymbols() {
        NameRegistry names = chartState.getSelectedGroup();
        if (names != null) {
            TextStyle font = chartState.getFontLabel();
            String[] items = new String[names.size()];
            for (int i = 0; i < names.size(); i++) {
                items[i] = names.getAt(i);
            }
            // two lines per item, kept between 150dp and the view height minus 60dp
            int height = font.getLineHeight() * 2 * names.size();
            if (height >= getH() - DensityUtil.dpToPx(60)) {
                height = getH() - DensityUtil.dpToPx(60);
            }
            // For example, at density 2 with a line height of 20, 10 names and a view height of
            // 800: 400 stays below the 680 limit and above the 300 minimum, so the list is 400
            // high.
            int listHeight = height < DensityUtil.dpToPx(150) ? DensityUtil.dpToPx(150) : height;
            int maxWidth = DensityUtil.dpToPx(200);
            // The width is 200dp or the view width, whichever is smaller.
            int listWidth = maxWidth >= getW() ? getW() : maxWidth;
            Widget list = ListWidget.create(context, this, 2443, items, listWidth, listHeight, font);
            list.setBackground(0xFF000000);
            PanelWidget panel = new PanelWidget(context, this);
            panel.setBackground(0xFFFF8000);
            int margin = DensityUtil.dpToPx(2);
            TextWidget title = TextWidget.create(context, names.getLabel(), chartState.getFontTitle());
            title.setTextColor(0xFF00FF00);
            title.setPosition(margin, DensityUtil.dpToPx(4));
            panel.add(title);
            list.setPosition(margin, title.getHeight() + DensityUtil.dpToPx(4));
            panel.add(list);
            panel.setSize(list.getWidth() + margin, list.getHeight() + DensityUtil.dpToPx(2));
            // The panel becomes the current overlay, is laid out in the view bounds and shown;
            // closeOverlay removes it.
            overlay = panel;
            detachOverlay();
            overlay.layoutIn(getW(), getH());
            showWidget(overlay);
        }
    }

    public void setShare(ChartSeries info) {
        share = info;
        // The symbol is added to the recent list even when the series is the same as before.
        chartState.addRecentSymbol(info.getName());
        // Before initView the chart views may not exist, so the series is only stored.
        if (initialized) {
            for (SubChartContainer chart : subCharts) {
                chart.setShare(info);
            }
            MasterChartView view = chartView;
            if (view != null) {
                view.setShare(info);
            }
        }
        // History loading starts here for series that are not marked, even before the view is
        // initialized.
        if (!info.isMarked()) {
            loadHistory();
        }
    }

    @Override
    public int handleEvent(Object sender, int group, int id, Object data) {
        if (group == 96) {
            showMessage("Info", (String) data);
        }
        super.handleEvent(sender, group, id, data);
        // The id tests below have no else, so each is checked in turn after any earlier branch has
        // run.
        if (group == 100) {
            if (id == 2241) {
                share.resetState();
                chartView.toggleSma();
                onUpdateDone();
            }
            if (id == 2442) {
                showGroupSymbols();
            }
            // Rebuilds the screen from scratch with initView and relayout.
            if (id == 2443) {
                String name = (String) data;
                removeAllViews();
                initView();
                relayout();
            }
            if (id == 2440) {
                showIndicatorConfig();
            }
            // Indicator ids are shifted and resent as group 97; for example, 2809 becomes 9. After
            // the shift the id is below 200, so no later test in this group matches.
            if (id >= 2800 && id < 2999) {
                id -= 2800;
                handleEvent(sender, 97, id, data);
            }
            // 2350 and 2351 set one or two sub-charts and relayout.
            if (id == 2350) {
                chartState.axisMode = 1;
                relayout();
            }
            if (id == 2351) {
                chartState.axisMode = 2;
                relayout();
            }
            // With data present the series is reloaded, filled from the symbol index when it holds
            // fewer than 10 entries, then redrawn through group 90.
            if (id == 2233) {
                if (data != null) {
                    ChartSeries info = share;
                    if (info != null) {
                        info.loadSave(false);
                    }
                    if (info.getCount() < 10) {
                        ChartState.getInstance().symbolIndex.fillProduct(info, -1);
                    }
                    handleEvent(this, 90, 0, Integer.valueOf(0));
                } else {
                    AppUtil.logTrace("Symbol not found");
                }
            }
            if (id == 1502) {
                // XOR with true flips the grid flag.
                chartState.gridVisible ^= true;
                chartView.invalidate();
            }
            // Ids 2600 to 2605 pick the daily ranges in the order of the range menu.
            if (id >= 2600 && id <= 2605) {
                removeOverlay();
                // For example, 2603 picks index 3, rangeD.
                setTimeRange(new int[]{ChartSeries.rangeA, ChartSeries.rangeB, ChartSeries.rangeC,
                        ChartSeries.rangeD, ChartSeries.rangeE, ChartSeries.rangeG}[id - 2600]);
            }
            if (id == 2400) {
                AppUtil.logTrace("================BUTTON CLICKED");
                showChartTypeMenu((View) sender);
            }
            // Ids 2401, 2402 and 2404 toggle sub-charts 6, 23 and 7 and, when the sub-chart is now
            // present, record it in subchartParams slots 0, 2 and 1 before saving; 2408 to 2410
            // toggle without saving.
            if (id == 2401) {
                chartView.toggleSubChart(6);
                if (chartView.hasSubChart(6)) {
                    chartState.subchartParams[0] = 6;
                }
                chartState.saveOptions0();
                onUpdateDone();
            }
            if (id == 2402) {
                chartView.toggleSubChart(23);
                if (chartView.hasSubChart(23)) {
                    chartState.subchartParams[2] = 23;
                }
                chartState.saveOptions0();
                onUpdateDone();
            }
            if (id == 2404) {
                chartView.toggleSubChart(7);
                if (chartView.hasSubChart(7)) {
                    chartState.subchartParams[1] = 7;
                }
                chartState.saveOptions0();
                onUpdateDone();
            }
            if (id == 2410) {
                chartView.toggleSubChart(35);
                onUpdateDone();
            }
            if (id == 2409) {
                chartView.toggleSubChart(28);
                onUpdateDone();
            }
            if (id == 2408) {
                chartView.toggleSubChart(8);
                onUpdateDone();
            }
            // When the SMA is shown this hides it; otherwise the options are saved and the dialog
            // opens, and its confirm button turns the SMA on through event 2241.
            if (id == 2403) {
                if (chartView.hasSma()) {
                    chartView.toggleSma();
                    onUpdateDone();
                } else {
                    AppUtil.logTrace("======SAVE OPTION");
                    chartState.saveOptions();
                    showMovingAverageDialog();
                }
            }
            // Turning sub-chart 40 off is immediate; turning it on goes through the config dialog
            // and happens only when the dialog reports it enabled.
            if (id == 2412) {
                if (chartView.hasSubChart(40)) {
                    chartView.toggleSubChart(40);
                } else {
                    new IndicatorConfigDialog(context, new IndicatorConfigDialog.ConfigListener() {
                        @Override
                        public void onConfigChanged(boolean enabled) {
                            if (enabled) {
                                chartView.toggleSubChart(40);
                                onUpdateDone();
                            }
                        }
                    }).handleCommand(40);
                }
            }
            // Toggles the drawer, enables the drawing tool and redraws through group 90.
            if (id == 2405) {
                drawerOpen ^= true;
                setDrawerVisible(drawerOpen);
                chartView.getDrawer().setEnabled(true);
                handleEvent(this, 90, 0, Integer.valueOf(0));
            }
        }
        if (group == 90) {
            share.resetState();
            refreshCharts();
        }
        return 0;
    }

    /**
     * Intraday series pick an interval from a menu; daily series cycle the chart type, which
     * applyTimeStamp wraps from past PERIOD_MONTH back to PERIOD_DAY.
     */
    void onTimeStampButton(View v) {
        if (share.isMarked()) {
            showTimeStampMenu(v);
        } else {
            chartState.mainChartType++;
            applyTimeStamp(chartState.mainChartType);
        }
    }

    void onTimeRangeButton(View v) {
        if (share.isMarked()) {
            showRangeMenu(v);
        } else {
            showRangeMenu(v);
        }
        // relayout runs as soon as the menu opens, before any item is chosen.
        relayout();
    }

    /**
     * mainChartType indexes the three labels directly, so it must be 0 to 2 once the upper wrap is
     * applied.
     */
    void applyTimeStamp(int type) {
        chartState.mainChartType = type;
        if (chartState.mainChartType > ChartSeries.PERIOD_MONTH) {
            chartState.mainChartType = ChartSeries.PERIOD_DAY;
        }
        ChartSeries info = share;
        String[] labels = new String[]{"daily", "week", "month"};
        timeStampText.setText(labels[chartState.mainChartType]);
        // The period and position are saved before prepareData resets the series, then restored
        // after compression.
        int period = info.getPeriod();
        int index = info.getFlagValue();
        prepareData(info);
        // Weekly bars come from compressByRange, monthly from compressSeries; daily data stays as
        // loaded.
        if (chartState.mainChartType == ChartSeries.PERIOD_WEEK) {
            info.compressByRange();
        } else if (chartState.mainChartType == ChartSeries.PERIOD_MONTH) {
            info.compressSeries();
        }
        info.findIndexByTime(index);
        info.setPeriod(period);
        refreshCharts();
    }

    /**
     * Marked series keep the value in timeRange; other series store it in chartState after the
     * range check.
     */
    void setTimeRange(int index) {
        if (share.isMarked()) {
            timeRange = index;
        } else {
            // normalize
            if (index < 5 || index > 760) {
                index = ChartSeries.rangeC;
            }
            chartState.mainChartPeriod = index;
        }
        timeRangeText.setText(getPeriodLabel(index));
        ChartSeries s = share;
        if (s != null) {
            s.setPeriod(index);
        }
        refreshCharts();
    }

    /**
     * Each item id is 2800 plus an indicator number; handleEvent subtracts 2800 and resends it as
     * group 97, so RSI at 2814 arrives as 14.
     */
    void showIndicatorConfig() {
        Widget panel = createListDialog(this, "Config com.chart",
                new int[]{2813, 2806, 2817, 2808, 2837, 2815, 2809, 2818, 2814, 2833,
                        2810, 2811, 2829, 2830, 2834, 2835
                },
                new String[]{"Average Directional Index (ADX)",
                        "Bollinger Bands",
                        "Chaikin Oscillator",
                        "Ichimoku Kinko Hyo",
                        "Mass Index",
                        "Money Flow Index (MFI)",
                        "MACD",
                        "Rate of Change (ROC)", "Relative Strength Index (RSI)", "William %R", "Stochastic Fast", "Stochastic Full",
                        "Positive Volume Index (PVI)",
                        "Negative Volume Index (PVI)",
                        "Percentage Volume Oscillator (PVO)",
                        "Volatility Stop (VSTOP)"},
                new boolean[]{
                        true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true
                }, -1, getH() - 80);
        panel.setListener(this);
        overlay = panel;
        detachOverlay();
        overlay.layoutIn(getWidth(), getH());
        showWidget(overlay);
    }

    void showTimeStampMenu(View v) {
        // only appear for intraday chart
        // 1|5|10|15|30|60 min
        final int[] values = new int[]{ChartSeries.INTERVAL_1,
                ChartSeries.INTERVAL_5, ChartSeries.INTERVAL_10,
                ChartSeries.INTERVAL_15, ChartSeries.INTERVAL_30, ChartSeries.INTERVAL_60};
        // These menu labels are matched by text here; setIntervalMinutes uses its own label list
        // for the button.
        final String labels[] = new String[]{"1 minute", "5 minutes", "10 minutes", "15 minutes", "30 minutes", "60 minutes"};
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        Menu menu = popup.getMenu();

        for (int i = 0; i < labels.length; i++) {
            menu.add(labels[i]);
        }
        final PopupMenu.OnMenuItemClickListener action = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String title = item.getTitle().toString();
                for (int i = 0; i < labels.length; i++) {
                    if (title.equals(labels[i])) {
                        setIntervalMinutes(values[i]);
                    }
                }
                return false;
            }
        };
        popup.setOnMenuItemClickListener(action);
        popup.show();
    }

    void showDailyRangeMenu(View ctrl) {
        // Same order as event ids 2600 to 2605 in handleEvent.
        final int[] values = new int[]{ChartSeries.rangeA, ChartSeries.rangeB, ChartSeries.rangeC,
                ChartSeries.rangeD, ChartSeries.rangeE, ChartSeries.rangeG};
        final String labels[] = new String[]{"Khoảng thời gian: 1 tuần",
                "Khoảng thời gian: 1 tháng",
                "Khoảng thời gian: 3 tháng",
                "Khoảng thời gian: 6 tháng",
                "Khoảng thời gian: 1 năm",
                "Khoảng thời gian: 3 năm"};
        PopupMenu popup = new PopupMenu(getContext(), ctrl);

        for (int i = 0; i < labels.length; i++) {
            popup.getMenu().add(labels[i]);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String title = item.getTitle().toString();
                for (int i = 0; i < labels.length; i++) {
                    if (title.compareTo(labels[i]) == 0) {
                        setTimeRange(values[i]);
                    }
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * An interval that is not in the list keeps the first label and recomputes nothing; a listed
     * one recomputes the selected symbol's sub-chart indicator for it.
     */
    void setIntervalMinutes(int interval) {
        timeStamp = interval;
        final int[] values = new int[]{ChartSeries.INTERVAL_1,
                ChartSeries.INTERVAL_5, ChartSeries.INTERVAL_10,
                ChartSeries.INTERVAL_15, ChartSeries.INTERVAL_30, ChartSeries.INTERVAL_60};
        final String labels[] = new String[]{"1 phút", "5 phút", "10 phút", "15 phút", "30 phút", "60 phút"};
        ChartSeries info = share;
        String label = labels[0];
        for (int i = 0; i < values.length; i++) {
            if (values[i] == interval) {
                label = labels[i];
                ChartState appState = ChartState.getInstance();
                appState.getSubchart(info.getSelected()).computeIndicator(interval);
            }
        }

        // override time range
        setTimeRange(PERIOD_ALL);
        timeStampText.setText(label);
        refreshCharts();
    }

    @Override
    public void onDataReady() {
        // New data triggers a full rebuild of the layout and charts.
        updateUi();
    }

    /**
     * Loads the saved data, fills it from the symbol index when it holds fewer than 10 entries,
     * then resets and applies the daily period from mainChartPeriod.
     */
    void prepareData(ChartSeries info) {
        if (info != null) {
            info.loadSave(true);
        }

        if (info.getCount() < 10) {
            ChartState appState = ChartState.getInstance();
            appState.symbolIndex.fillProduct(info, -1);
        }
        info.resetState();
        info.setPeriod(chartState.mainChartPeriod);
        refreshCharts();
    }

    void showChartTypeMenu(View ctrl) {
        // ids and items are parallel; a click is matched by title and its id passed to
        // setChartType.
        final int ids[] = new int[]{2450, 2451, 2452, 2453, 2454};
        final String items[] = new String[]{"Line", "Candle", "Candle Heiken", "HLC", "OHLC"};
        PopupMenu popup = new PopupMenu(ctrl.getContext(), ctrl);
        Menu menu = popup.getMenu();

        for (int i = 0; i < items.length; i++) {
            menu.add(items[i]);
        }
        final PopupMenu.OnMenuItemClickListener action = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String title = item.getTitle().toString();
                for (int i = 0; i < items.length; i++) {
                    if (title.compareTo(items[i]) == 0) {
                        setChartType(ids[i]);
                    }
                }
                return true;
            }
        };

        popup.setOnMenuItemClickListener(action);
        popup.show();
    }

    /**
     * Maps menu ids to chart types: 2450 to 1, 2451 to 2, 2452 to 27, 2453 to 22, 2454 to 3; any
     * other id gives -1, which is applied to the chart but not saved.
     */
    void setChartType(int id) {
        int type = -1;
        if (id == 2451) {
            type = 2;
        }

        if (id == 2452) {
            type = 27;
        }

        if (id == 2453) {
            type = 22;
        }

        if (id == 2454) {
            type = 3;
        }

        if (id == 2450) {
            type = 1;
        }

        chartView.setChartType(type);
        chartView.invalidate();
        if (type != -1) {
            // Stored in subchartCount, which updateUi passes back to setChartType.
            chartState.subchartCount = type;
            chartState.saveOptions0();
        }
        onUpdateDone();
    }

    /**
     * Sends id as an event of group 100.
     */
    public void dispatchEvent(Object tag, int id) {
        // Data is always null here, so event 2233 sent this way only logs.
        handleEvent(tag, 100, id, null);
    }

    /**
     * Does nothing when the current layout lacks a drawer frame. Opening shows the drawer and its
     * buttons and hides the info panel, info button and range controls; closing reverses this.
     */
    public void setDrawerVisible(boolean open) {
        if (findViewById(R.id.drawer_frame) == null) {
            return;
        }
        findViewById(R.id.drawer_frame).setVisibility(open ? VISIBLE : GONE);
        findViewById(R.id.drawer_menu_buttons).setVisibility(open ? VISIBLE : GONE);
        // Closing shows the info panel whatever infoVisible holds; updateUi reapplies that flag
        // afterwards.
        findViewById(R.id.master_chart_info).setVisibility(open ? INVISIBLE : VISIBLE);
        findViewById(R.id.buttonInfo).setVisibility(open ? INVISIBLE : VISIBLE);
        findViewById(R.id.master_chart_timerange_stamp).setVisibility(!open ? VISIBLE : INVISIBLE);
        if (open) {
            // Listeners are set on every open, replacing the ones set before.
            findViewById(R.id.drawer_menu_buttons).findViewById(R.id.draw_menu_color).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    chartView.getDrawer().showColorMenu(v);
                    chartView.invalidate();
                }
            });

            findViewById(R.id.drawer_menu_buttons).findViewById(R.id.draw_menu_move_next).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    chartView.getDrawer().selectNext();
                    chartView.invalidate();
                }
            });
            findViewById(R.id.drawer_menu_buttons).findViewById(R.id.draw_menu_remove).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    chartView.getDrawer().removeSelected();
                    chartView.invalidate();
                }
            });

            // ids and values are parallel arrays.
            final int[] ids = new int[]{R.id.draw_arrow, R.id.draw_trend, R.id.draw_arc, R.id.draw_fan, R.id.draw_fork, R.id.draw_projection, R.id.draw_retrace, R.id.draw_time};
            // For example, the draw_fan button adds drawing object type 4.
            final int[] values = new int[]{11, 0, 5, 4, 8, 2, 1, 3};

            View.OnClickListener onTab = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    int i = 0;
                    for (; i < ids.length; i++) {
                        if (id == ids[i]) {
                            break;
                        }
                        chartView.invalidate();
                    }
                    // Reaching the end of ids means the click came from a view that is not a
                    // drawing button.
                    if (i >= ids.length) {
                        return;
                    }
                    chartView.getDrawer().addObject(values[i], 0, 1.0f);
                }
            };
            for (int i = 0; i < ids.length; i++) {
                findViewById(R.id.drawer_frame).findViewById(ids[i]).setOnClickListener(onTab);
            }
        }
    }

    /**
     * Called with the file path once the image has been written.
     */
    public interface WidgetSaveCallback {
        void onSaved(String filePath);
    }

    /**
     * Splits the height into widgetSubchartCount + 2 equal bands; the master chart takes the top
     * two and each sub-chart one. For example, height 600 with one sub-chart gives bands of 200:
     * master 0 to 400, sub-chart 400 to 600. Returns the path, or "" after any failure, in which
     * case the callback is not called.
     */
    public String saveWidgetImage(String filePath, final WidgetSaveCallback callback) {
        try {
            chartView.setDrawingDisabled(true);
            share.resetState();
            // Moves the series cursor to the newest entry before drawing.
            share.setCurrentToEnd();
            AppUtil.logTrace("widget: " + filePath);
            // create bitmap

            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            CanvasDrawer drawer = new CanvasDrawer(getContext());
            drawer.setCanvas(canvas);

            drawer.setColor(0xFF000000);
            drawer.fillRect(0, 0, getWidth(), getHeight());
            int number = chartState.widgetSubchartCount + 2;
            int h0 = getHeight() / number;

            // When none of the drawn sub-charts has type 12, type 12 is added to the master chart
            // instead.
            int hasVol = 0;
            for (int i = 0; i < chartState.widgetSubchartCount; i++) {
                if (i < subCharts.size()) {
                    SubChartContainer sch = subCharts.get(i);
                    if (sch != null) {
                        sch.setShare(share);
                    }
                    if (sch != null && sch.getChart().getChartType() == 12) {
                        hasVol = 1;
                        break;
                    }
                }
            }

            if (hasVol == 0) {
                chartView.addSubChart(12);
            }

            chartView.setShare(share);
            chartView.layout(0, 0, getWidth(), h0 * 2);
            chartView.showMarkerLine = false;
            chartView.showDateLabels = false;
            chartView.draw(canvas);
            for (int i = 0; i < chartState.widgetSubchartCount; i++) {
                if (i < subCharts.size()) {
                    // reverse order
                    SubChartContainer scha = subCharts.get(subCharts.size() - 1 - i);
                    scha.getChart().showMarkerLine = false;
                    scha.getChart().layout(0, 0, getWidth(), h0);
                    canvas.save();
                    // The offset skips the two master bands; for i = 1 and h0 = 200 it is 600.
                    canvas.translate(0, i * h0 + 2 * h0);
                    // draw chart on canvas
                    scha.getChart().draw(canvas);
                    canvas.restore();
                }
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 does not reduce quality.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            byte[] bitmapdata = bos.toByteArray();
            // write the bytes in file
            FileStore.prepareFile(filePath);
            File f = new File(filePath);
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
            AppUtil.logTrace("widget: OK" + filePath);
            callback.onSaved(filePath);
            return filePath;
        } catch (Throwable e7) {
            e7.printStackTrace();
            return "";
        }
    }

    /**
     * Hook called after chart changes; it does nothing here.
     */
    void onUpdateDone() {
    }

}
