/*
 * Builds a popup card for one stock symbol with three content tabs plus a news link, and keeps its
 * controller object in the inflated view's tag so a reused view can find it again. showAsPopup
 * gets a new card from bindView, which wires the tab buttons, and then setData loads the symbol's
 * series and opens the summary tab. selectTab swaps the content frame between three panels: a
 * summary filled from quote and fundamentals data, a realtime trade chart and a volume profile.
 * The two chart tabs call refreshData, whose server reply repaints the chart currently shown. The
 * summary's more button opens a menu that adds the symbol to a saved group or hands removal to a
 * listener.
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
import app.alert.signals.SignalItem;
import app.alarm.ui.DialogHelper;
import app.chart3.TradeChartView;
import app.chart3.VolumeProfileView;
import app.chart.CandleView;
import app.util.AppUtil;
import app.util.DensityUtil;

import java.util.ArrayList;
import java.util.Vector;

import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

public class PriceboardSnapshotView {
    /**
     * Series for the symbol set in setData; every update, tab and refresh method reads it, so none
     * of them can run before setData.
     */
    ChartSeries share;
    View rootView;
    Context context;
    /**
     * Opaque value stored by setTag and passed back unchanged to the remove listener.
     */
    Object payload;
    PriceboardSnapshotView() {
        RecordView pr = new RecordView();
    }

    /**
     * Copied from setData's allowRemove; decides whether the popup menu offers the remove entry.
     */
    boolean removable = false;
    /**
     * With null, inflates a new layout, attaches a new controller as the view's tag and binds the
     * tab buttons; otherwise returns the given view as it is, with its tag controller left in
     * place. Either way the controller still needs setData before any tab content can be shown.
     */
    public static View bindView(View existingView, Context context) {
        View rootView;
        PriceboardSnapshotView self = null;

        if (existingView == null) {
            rootView = LayoutInflater.from(context).inflate(
                    R.layout.view_priceboard_snapshot, null);
            self = new PriceboardSnapshotView();
            rootView.setTag(self);
            self.bindTabs(rootView);
        } else {
            rootView = existingView;
            self = (PriceboardSnapshotView) rootView.getTag();
        }

        return rootView;
    }

    /**
     * Leaves the fields untouched when the symbol has no SymbolInfo or no quote record.
     */
    void updateFundamentals() {
        // Market value is shares times price divided by 1000: for example, 2,000 shares at price
        // 25 show 50.00. Listed shares are shown multiplied by 1000.
        RecordView pr = ChartState.getInstance().dataLoader.lookupRecord(share.getSelected(), null);
        SymbolInfo info = ChartState.getInstance().symbolIndex.getItemById(share.getSelected());
        if (info == null || pr == null)
            return;

        ((TextView)rootView.findViewById(R.id.info_pe)).setText(String.format("%.2f", info.pe));
        ((TextView)rootView.findViewById(R.id.info_eps)).setText(String.format("%.2f", info.eps));
        ((TextView)rootView.findViewById(R.id.info_bookvalue)).setText(info.dividendYield > 0 ? String.format("%.2f", info.dividendYield) : "-");
        // Fills the series from the symbol index before averageVolume(10) reads it.
        ChartState.getInstance().symbolIndex.fillProduct(share, 50);
        double averageVolume = share.averageVolume(10);
        ((TextView)rootView.findViewById(R.id.info_vol10)).setText(AppUtil.formatThousands(averageVolume));

        // Today's volume is shown as a percentage of the 10-day average: a volume of 150,000
        // against an average of 100,000 gives 150.0%. With no volume history the divisor becomes
        // 1, so the raw volume times 100 is shown.
        ChartState.getInstance().symbolIndex.fillProduct(share, 50);
        // avoid dividing by zero when there is no volume history
        double divisor = averageVolume == 0.0 ? 1.0 : averageVolume;
        ((TextView)rootView.findViewById(R.id.info_vol10Percent)).setText(String.format("%.1f%%", ((double)pr.getVolume()*100)/divisor));

        ((TextView)rootView.findViewById(R.id.info_niemyet)).setText(AppUtil.formatThousands((double) info.shares * 1000));
        ((TextView)rootView.findViewById(R.id.info_vonhoa)).setText(String.format("%.2f tỉ",  ((double)(info.shares * pr.getPrice()))/1000.0));
    }

    /**
     * Fills the header with name, price, change, traded value and volume from the symbol's latest
     * record. It does nothing when no symbol view is found under rootView or when the record is
     * absent. Price and change share one color, which ChartState picks by comparing the price with
     * the ceiling, reference and floor.
     */
    void updateQuote() {
        TextView symbol = (TextView)rootView.findViewById(R.id.symbol);
        if (symbol == null)
            return;

        TextView point = (TextView)rootView.findViewById(R.id.point);
        TextView change = (TextView)rootView.findViewById(R.id.change);
        // GTGD receives traded value, computed as volume times price: for example, 1,000 units at
        // 25.5 give 25,500 before thousands formatting.
        TextView GTGD = (TextView)rootView.findViewById(R.id.GTGD);
        TextView Volume = (TextView)rootView.findViewById(R.id.Volume);

        RecordView record = ChartState.getInstance().dataLoader.lookupRecord(share.getSelected(), null);
        if (record == null)
            return;

        symbol.setText(share.getName());
        point.setText(String.format("%.2f", record.getPrice()));
        // thay doi gia
        int color = ChartState.getInstance().colorForValue(record.getPrice(), record.getCeiling(), record.getReference(), record.getFloor());

        change.setText(String.format("%.2f (%.2f%%)", record.getChange(), record.getPercent()));
        change.setTextColor(color);
        point.setTextColor(color);
        // gtri giao dich
        GTGD.setText(String.format("%s", AppUtil.formatThousands(record.getVolume() * record.getPrice())));
        Volume.setText(String.format("%s", AppUtil.formatThousands(record.getVolume())));

    }
    /**
     * Dialog opened by showAddToGroup, kept so the list's click handler can close it; it is set
     * back to null after a pick.
     */
    AlertDialog dialog;
    /**
     * Lists group labels in the order of ChartState.groups, so a clicked position indexes the same
     * group. With no groups it shows a toast and opens no dialog.
     */
    void showAddToGroup() {
        ArrayList<String> groupNames = new ArrayList<String>();
        Vector<NameRegistry> groups = ChartState.getInstance().groups;
        for (int ii = 0; ii < groups.size(); ii++) {
            NameRegistry group = groups.elementAt(ii);
            groupNames.add(group.getLabel());
        }
        if (groupNames.size() == 0) {
            AppUtil.showToast("Chưa có nhóm nào.", context);
            return;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,  android.R.layout.simple_list_item_1, groupNames);
        ListView lv = new ListView(context);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // dialog is assigned as soon as the list is shown, and clicks can only arrive
                // after that, so it is set when this runs.
                NameRegistry nr = ChartState.getInstance().groups.elementAt(position);
                dialog.dismiss();

                // After the name is added, favorites are saved locally and then synced with the
                // server, which casts context to an Activity. Any throwable in these steps is
                // caught, and the confirmation toast is then skipped.
                try {
                    // add share
                    nr.add(share.getName());
                    ChartState.getInstance().saveFavorites();
                    ChartState.getInstance().syncWithServer((Activity)context);
                    Toast.makeText(context, "Đã thêm.", Toast.LENGTH_SHORT).show();
                }
                catch (Throwable ex) {

                }
                dialog = null;
            }
        });
        String title = "Thêm mã: " + share.getName() + " vào nhóm";
        dialog = DialogHelper.showViewDialog(context, title, lv, null, null, null);
    }
    View.OnClickListener historyListener;
    /**
     * Creates a fresh card, loads the symbol, stores the history button handler and hands the view
     * to MainActivity to show as a popup. The returned view carries the controller in its tag.
     */
    public static View showAsPopup(Activity activity, String symbol, Vector<SignalItem> history, boolean removable,
                                   SymbolRemoveListener listener, View.OnClickListener onHistory) {
        View view = PriceboardSnapshotView.bindView(null, activity);
        PriceboardSnapshotView self = (PriceboardSnapshotView)view.getTag();
        self.setData(symbol, history, removable, listener);
        self.historyListener = onHistory;
        if (DensityUtil.nextCount() < DensityUtil.limit())
            DensityUtil.nextCount();
        else
            DensityUtil.limit();
        MainActivity.getInstance().showViewAsPopup(view);
        return view;
    }

    /**
     * symbol must be one the index can find, because the result is used without a check. Every
     * call ends on the summary tab.
     */
    public void setData(String symbol, Vector<SignalItem> history, boolean allowRemove, SymbolRemoveListener listener) {
        removable = allowRemove;
        symbolListener = listener;

        share = ChartState.getInstance().symbolIndex.getProductByName(symbol);
        share.loadSave(true);
        share.setWindowSize(10);
        // The news tab is hidden when MainActivity has no news link for the name. While it is
        // visible, choosing it opens a web view instead of changing the content.
        if (MainActivity.getNewsUrl(share.getName(), 0) == null)
            rootView.findViewById(R.id.tab_news).setVisibility(View.GONE);
        selectTab(R.id.tab_summary);
    }

    public void setTag(Object p) {
        payload = p;
    }
    /**
     * Shared by all four tab buttons; the clicked view's id is the tab id passed to selectTab.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectTab(v.getId());
        }
    };
    /**
     * Has to run before setData, because it sets the rootView and context that setData and
     * selectTab use.
     */
    void bindTabs(View rootView) {
        this.rootView = rootView;
        this.context = rootView.getContext();
        int [] tabIds = new int[] {R.id.tab_summary, R.id.tab_realtime, R.id.tab_price_vol, R.id.tab_news};
        for (int ii = 0; ii < tabIds.length; ii++)
            rootView.findViewById(tabIds[ii]).setOnClickListener(tabClickListener);
    }

    /**
     * Receives the symbol name and the payload from setTag when the user picks remove in the menu.
     */
    public interface SymbolRemoveListener
    {
        void onRemove(String symbol, Object payload);
    }

    /**
     * Chart views of the current tab. selectTab clears both first, so a refreshData reply only
     * repaints the one now shown.
     */
    TradeChartView realtimeView;
    VolumeProfileView priceVolumeView;
    /**
     * The news id opens the web view and returns without touching the content frame or the tab
     * colors. Any other id clears the frame, colors the matching tab orange (0xFFFF8000) and the
     * rest white; an id that matches no tab leaves the frame empty.
     */
    void selectTab(int tabId) {
        if (tabId == R.id.tab_news) {
            MainActivity.openWebView(share);
            return;
        }
        realtimeView = null;
        priceVolumeView = null;

        ViewGroup container = (ViewGroup)rootView.findViewById(R.id.frame_snapshot_content);
        container.removeAllViews();
        int [] tabIds = new int[] {R.id.tab_summary, R.id.tab_realtime, R.id.tab_price_vol};
        for (int ii = 0; ii < tabIds.length; ii++) {
            TextView tv = (TextView) rootView.findViewById(tabIds[ii]);
            if (tabIds[ii] == tabId)
                tv.setTextColor(0xFFFF8000);
            else
                tv.setTextColor(Color.WHITE);
        }

        if (tabId == R.id.tab_summary) {
            View view = LayoutInflater.from(context).inflate(R.layout.view_priceboard_snapshot_summary, null);
            container.addView(view);

            CandleView indicatorView = new CandleView((Activity)context);
            indicatorView.setShare(share);
            ((ViewGroup) view.findViewById(R.id.today_candle)).addView(indicatorView);
            // The title shows the name plus the info's symbol text when that exists, otherwise the
            // series name alone.
            SymbolInfo info = ChartState.getInstance().symbolIndex.getItemById(share.getSelected());
            TextView tvTitle = view.findViewById(R.id.tvTitle);
            if (info != null && info.symbol != null)
                tvTitle.setText(share.getName() + " - " + info.symbol);
            else
                tvTitle.setText(share.name);
            // Forwards clicks to the historyListener stored by showAsPopup.
            view.findViewById(R.id.btnHistory).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    historyListener.onClick(view);
                }
            });
            view.findViewById(R.id.button_more_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMenu(view);
                }
            });
            // Runs after the panel is added, because both update methods look up its fields
            // through rootView.
            updateQuote();
            updateFundamentals();
            return;
        }
        if (tabId == R.id.tab_realtime) {
            // Always true here because the field was cleared above, so each visit builds a new
            // trade chart over the symbol's subchart series.
            if (realtimeView == null) {
                PriceSeries ps = ChartState.getInstance().getSubchart(share.getSelected());
                realtimeView = new TradeChartView(context, ps);
            }
            container.addView(realtimeView);
            refreshData();
            return;
        }
        // The volume profile is built from the selected code and filled by the same refresh as the
        // realtime tab.
        if (tabId == R.id.tab_price_vol) {
            priceVolumeView = new VolumeProfileView((Activity)context, share.getSelected());
            container.addView(priceVolumeView);
            refreshData();
            return;
        }
    }

    public interface MenuListener {
        void onMenu(Object payload, View parent);
    }

    /**
     * When set, it replaces the built-in menu: the listener gets this controller as payload along
     * with the clicked button.
     */
    public MenuListener menuListener = null;
    void showMenu(View parent) {
        if (menuListener != null) {
            menuListener.onMenu(this, parent);
            return;
        }
        // The separator item has no action. Clicks are matched by title text, so a menu string
        // must be changed in both the add call and the comparison.
        PopupMenu pm = new PopupMenu(parent.getContext(), parent);
        Menu menu = pm.getMenu();
        menu.add("Thêm mã vào nhóm");
        if (removable) {
            menu.add("-----");
            menu.add("Xoá mã");
        }
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getTitle().equals("Xoá mã")) {
                    if (symbolListener != null)
                        symbolListener.onRemove(share.getName(), payload);
                }
                else if (item.getTitle().equals("Thêm mã vào nhóm")) {
                    showAddToGroup();
                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });
        pm.show();

    }

    SymbolRemoveListener symbolListener;
    /**
     * Requests data for the symbol starting at its subchart's last time, then sends the init
     * request; a throwable from that send is printed and ignored. The reply repaints whichever
     * chart view is non-null.
     */
    void refreshData() {
        int startDate = ChartState.getInstance().getSubchart(share.getSelected()).getLastTime();
        NetProtocol proto = new NetProtocol(ChartState.getInstance().getServerUrl(), new NetProtocol.Listener() {
            @Override
            public void onText(String err) {
                if (realtimeView != null)
                    realtimeView.invalidate();
                if (priceVolumeView != null)
                    priceVolumeView.invalidate();
            }

            @Override
            public void onStatus(int status) {
            }
        });
        proto.sendPortfolio(share.getName(), share.getSelected(), 0, startDate);
        try {
            proto.sendInitRequest();
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
