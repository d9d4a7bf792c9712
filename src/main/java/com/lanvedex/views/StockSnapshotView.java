/*
 * Drives a snapshot panel for one symbol with four tabs: a summary, a realtime trade chart, a
 * price-volume profile and the alarm list. getOrCreateView inflates the layout once, keeps the
 * StockSnapshotView instance in the root view's tag and wires the tab buttons. bind must then run
 * before any tab is used, because every tab reads the ChartSeries it loads. selectTab empties the
 * content frame and rebuilds the chosen tab; the two chart tabs call refreshChart, whose network
 * callback redraws whichever chart view is current. The popup menu either opens the add-to-group
 * dialog or hands removal to the SymbolRemoveListener.
 */
package com.lanvedex.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.alarm.NameRegistry;
import app.alarm.NetProtocol;
import app.alarm.PriceSeries;
import app.alarm.RecordView;
import app.alarm.SymbolInfo;
import app.alarm.ui.DialogHelper;
import app.alert.signals.FilterSettingEditor;
import app.alert.signals.SignalItem;
import app.chart.CandleView;
import app.chart3.TradeChartView;
import app.chart3.VolumeProfileView;
import app.json.SafeJsonObject;
import app.util.AppUtil;

import java.util.ArrayList;
import java.util.Vector;

import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

public class StockSnapshotView {
    /**
     * Holds the open add-to-group dialog so the list's click handler can dismiss it; it is cleared
     * after a pick.
     */
    AlertDialog dialog;

    /**
     * A recycled rowView must carry in its tag a StockSnapshotView created by this method; only
     * the view is returned, so callers reach the instance through getTag.
     */
    public static View getOrCreateView(View rowView, final Context context) {
        StockSnapshotView v;
        if (rowView == null) {
            v = new StockSnapshotView();
            rowView = LayoutInflater.from(context).inflate(R.layout.view_alarmed_snapshot, null);
            rowView.setTag(v);
            v.initTabs(rowView);
        } else {
            v = (StockSnapshotView) rowView.getTag();
        }
        return rowView;
    }

    /**
     * The clicked view's id is used directly as the tab key, so each tab button id doubles as the
     * value selectTab compares against.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            selectTab(view.getId());
        }
    };

    /**
     * Requests data starting from the last time already held by the symbol's subchart, then sends
     * the init request; failures of the init request are printed and swallowed. The received text
     * is not read here: it only triggers a redraw of the chart views, and selectTab has nulled
     * whichever one does not belong to the current tab.
     */
    void refreshChart() {
        int from = ChartState.getInstance().getSubchart(stock.getSelected()).getLastTime();
        NetProtocol s = new NetProtocol(ChartState.getInstance().getServerUrl(), new NetProtocol.Listener() {
            @Override
            public void onText(String text) {
                if (realtimeView != null) realtimeView.invalidate();
                if (priceVolView != null) priceVolView.invalidate();
            }

            @Override
            public void onStatus(int resultCode) {
            }
        });

        s.sendPortfolio(stock.getName(), stock.getSelected(), 0, from);
        try {
            s.sendInitRequest();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the fields untouched when the selected key has no record or no symbol info.
     */
    void updateInfo() {
        // Reads from the root view, so the summary layout must already be in the content pane or
        // the casts below get null views.
        View rowView = view;
        RecordView rec = ChartState.getInstance().dataLoader.lookupRecord(stock.getSelected(), null);
        SymbolInfo info = ChartState.getInstance().symbolIndex.getItemById(stock.getSelected());
        if (rec == null || info == null) return;

        ((TextView) rowView.findViewById(R.id.info_pe)).setText(String.format("%.2f", info.pe));
        ((TextView) rowView.findViewById(R.id.info_eps)).setText(String.format("%.2f", info.eps));
        ((TextView) rowView.findViewById(R.id.info_bookvalue)).setText(info.dividendYield > 0 ? String.format("%.2f", info.dividendYield) : "-");

        TextView infoVol = (TextView) rowView.findViewById(R.id.info_vol10);
        // fillProduct runs before averageVolume so the series has up to 50 entries to average the
        // last 10 from.
        ChartState.getInstance().symbolIndex.fillProduct(stock, 50);
        double vol10 = stock.averageVolume(10);
        infoVol.setText(AppUtil.formatThousands(vol10));

        infoVol = (TextView) rowView.findViewById(R.id.info_vol10Percent);
        ChartState.getInstance().symbolIndex.fillProduct(stock, 50);
        // A zero average becomes 1 to avoid dividing by zero; a day volume of 5000 against a
        // 10-day average of 2000 shows "250.0%".
        if (vol10 == 0) vol10 = 1;
        double percent = rec.getVolume() * 100.0 / vol10;
        infoVol.setText(String.format("%.1f%%", percent));

        ((TextView) rowView.findViewById(R.id.info_niemyet)).setText(AppUtil.formatThousands(info.shares * 1000L));
        ((TextView) rowView.findViewById(R.id.info_vonhoa)).setText(String.format("%.2f tỉ", (info.shares * rec.getPrice()) / 1000.0));
    }

    /**
     * Returns early when the summary header is not on screen (no symbol view) or when no record
     * exists for the selected key; the other header views are assumed present once the symbol view
     * is.
     */
    void updateSymbolHeader() {
        final View rowView = view;
        final TextView textView;

        textView = (TextView) rowView.findViewById(R.id.symbol);
        if (textView == null) return;

        TextView textPoint = (TextView) rowView.findViewById(R.id.point);
        TextView textChange = (TextView) rowView.findViewById(R.id.change);
        TextView textGTGD = (TextView) rowView.findViewById(R.id.GTGD);
        TextView textVolume = (TextView) rowView.findViewById(R.id.Volume);

        RecordView record = ChartState.getInstance().dataLoader.lookupRecord(this.stock.getSelected(), null);
        if (record == null) return;

        textView.setText(this.stock.getName());

        textPoint.setText(String.format("%.2f", record.getPrice()));
        int color = ChartState.getInstance().colorForValue(record.getPrice(), record.getCeiling(), record.getReference(), record.getFloor());
        textChange.setText(String.format("%.2f (%.2f%%)", record.getChange(), record.getPercent()));
        textChange.setTextColor(color);
        textPoint.setTextColor(color);

        // Traded value is volume times price, both from the same record.
        textGTGD.setText(String.format("GTGD: %s", AppUtil.formatThousands(record.getVolume() * record.getPrice())));
        textVolume.setText(String.format("KL: %s", AppUtil.formatThousands(record.getVolume())));
    }

    /**
     * Fills the seven fixed alarm slots in order; alarms beyond the seventh are not shown and
     * unused slots are hidden. The alarm tab layout must already be in the content pane.
     */
    void updateAlarms() {
        View rootView = view;

        final int[] textIds = {R.id.alarm1, R.id.alarm2, R.id.alarm3, R.id.alarm4, R.id.alarm5, R.id.alarm6, R.id.alarm7};
        for (int i = 0; i < textIds.length; i++) {
            TextView t = (TextView) rootView.findViewById(textIds[i]);
            if (i < alarms.size()) {
                SignalItem alarm = alarms.elementAt(i);
                t.setVisibility(View.VISIBLE);
                t.setText(alarm.getDescription());
                t.setTextColor(Color.YELLOW);
            } else {
                t.setVisibility(View.GONE);
            }
        }

        // The edit button opens the filter stored under the symbol name, creating one if absent,
        // and writes all alarms to file once the editor reports a save.
        view.findViewById(R.id.edit_signals).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SafeJsonObject o = ChartState.getInstance().alarms.getOrCreate(stock.name);
                FilterSettingEditor.open(MainActivity.getInstance(), o, new FilterSettingEditor.FilterSavedListener() {
                    @Override
                    public void onSaved(SafeJsonObject filterEdited) {
                        ChartState.getInstance().alarms.saveToFile();
                    }
                });
            }
        });
    }

    /**
     * The list is built in the same order as ChartState's groups, so the clicked position is used
     * directly as the group index; with no groups a toast is shown and no dialog opens.
     */
    void showAddToGroupDialog() {
        ArrayList<String> items = new ArrayList<String>();
        Vector<NameRegistry> groups = ChartState.getInstance().groups;
        for (int i = 0; i < groups.size(); i++) {
            items.add(groups.elementAt(i).getLabel());
        }

        if (items.size() == 0) {
            AppUtil.showToast("Chưa có nhóm nào.", context);
            return;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                NameRegistry group = ChartState.getInstance().groups.elementAt(i);

                // The dialog is dismissed before the group is updated, saved and synced, and any
                // failure in those steps is swallowed without feedback.
                dialog.dismiss();
                try {
                    group.add(stock.getName());
                    ChartState.getInstance().saveFavorites();
                    ChartState.getInstance().syncWithServer(((Activity) context));
                    Toast.makeText(context, "Đã thêm.", Toast.LENGTH_SHORT).show();
                } catch (Throwable e) {

                }
                dialog = null;
            }
        });
        String title = "Thêm mã: " + stock.getName() + " vào nhóm";
        dialog = DialogHelper.showViewDialog(context, title, listView, null, null, null);
    }

    /**
     * The symbol must resolve to a product, since its saved data and period are loaded before the
     * alarm tab is selected.
     */
    public void bind(String symbol, Vector<SignalItem> _alarms, boolean _inGroup, SymbolRemoveListener symbolRemoveListener) {
        alarms = _alarms;
        inGroup = _inGroup;
        this.removeListener = symbolRemoveListener;

        stock = ChartState.getInstance().symbolIndex.getProductByName(symbol);
        stock.loadSave(true);
        stock.setPeriod(ChartSeries.rangeC);

        selectTab(R.id.tab_alarmed);
    }

    /**
     * Only a symbol that is in a group is offered the removal entry in the popup menu.
     */
    boolean inGroup = false;

    void showPopupMenu(View button) {
        PopupMenu popup = new PopupMenu(button.getContext(), button);
        Menu menu = popup.getMenu();
        if (inGroup) {
            menu.add("Thêm mã vào nhóm");
            menu.add("-----");
            menu.add("Xoá mã");
        } else {
            menu.add("Thêm mã vào nhóm");
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items are matched by their title text, so these strings must stay identical to
                // the ones added above; the divider item matches none of them, and returning false
                // leaves the click unconsumed.
                if (item.getTitle().equals("Xoá mã")) {
                    removeListener.onSymbolRemove(stock.getName());
                } else if (item.getTitle().equals("Thêm mã vào nhóm")) {
                    showAddToGroupDialog();
                } else if (item.getTitle().equals("Tóm tắt kỹ thuật")) {
                    showTechnicalSummary();
                }
                return false;
            }
        });
        popup.show();
    }// end of showPopupMenu

    Context context;
    View view;

    /**
     * Stores the root view and its context, which all other methods use for lookups, inflation and
     * dialogs.
     */
    void initTabs(View rootView) {
        view = rootView;
        context = rootView.getContext();
        int[] tabButtonIds = {R.id.tab_summary, R.id.tab_realtime, R.id.tab_price_vol, R.id.tab_alarmed};

        for (int i = 0; i < tabButtonIds.length; i++) rootView.findViewById(tabButtonIds[i]).setOnClickListener(tabClickListener);
    }

    public interface SymbolRemoveListener {
        void onSymbolRemove(String symbolName);
    }

    Vector<SignalItem> alarms;
    SymbolRemoveListener removeListener;
    ChartSeries stock;
    View.OnClickListener historyClickListener;

    TradeChartView realtimeView;
    VolumeProfileView priceVolView;

    /**
     * Both chart fields are cleared first so a late network callback cannot redraw a chart from a
     * tab that is no longer shown.
     */
    void selectTab(int id) {
        realtimeView = null;
        priceVolView = null;

        ViewGroup contentPane = view.findViewById(R.id.frame_snapshot_content);
        contentPane.removeAllViews();

        final int[] tabButtonIds = {R.id.tab_summary, R.id.tab_realtime, R.id.tab_price_vol, R.id.tab_alarmed};

        for (int i : tabButtonIds) {
            TextView v = (TextView) view.findViewById(i);
            if (i == id) {
                // The selected tab button is drawn orange and every other one white.
                v.setTextColor(0xFFFF8000);
            } else {
                v.setTextColor(Color.WHITE);
            }
        }

        if (id == R.id.tab_summary) {
            final View v = LayoutInflater.from(context).inflate(R.layout.view_priceboard_snapshot_summary, null);
            contentPane.addView(v);

            CandleView todayCandleView = new CandleView(((Activity) context));
            todayCandleView.setShare(stock);
            final SymbolInfo info = ChartState.getInstance().symbolIndex.getItemById(stock.getSelected());
            final TextView symbolTitle = (TextView) v.findViewById(R.id.tvTitle);
            // The title adds the symbol info text after the name when it is available, and
            // otherwise shows the name alone.
            if (info != null && info.symbol != null) {
                symbolTitle.setText(stock.getName() + " - " + info.symbol);
            } else {
                symbolTitle.setText(stock.name);
            }

            ViewGroup todayCandle = (ViewGroup) v.findViewById(R.id.today_candle);
            todayCandle.addView(todayCandleView);

            final View btnHistory = v.findViewById(R.id.btnHistory);
            btnHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    historyClickListener.onClick(view);
                }
            });

            final View button = v.findViewById(R.id.button_more_image);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v);
                }
            });
            updateSymbolHeader();
            updateInfo();
        } else if (id == R.id.tab_realtime) {
            // The realtime tab builds a trade chart over the symbol's subchart series, then asks
            // the server for newer data.
            if (realtimeView == null) {
                PriceSeries series = ChartState.getInstance().getSubchart(stock.getSelected());
                realtimeView = new TradeChartView(context, series);
            }
            contentPane.addView(realtimeView);
            refreshChart();
        } else if (id == R.id.tab_price_vol) {
            priceVolView = new VolumeProfileView((Activity) context, stock.getSelected());
            contentPane.addView(priceVolView);
            refreshChart();
        } else if (id == R.id.tab_alarmed) {
            // The alarm layout is added before updateAlarms because that method finds its views
            // through the root view.
            View alarmTab = LayoutInflater.from(context).inflate(R.layout.view_alarmed_list, null);
            contentPane.addView(alarmTab);
            updateAlarms();
        }
    }

    void showTechnicalSummary() {

    }
}
