/*
 * Lists the symbols of a NameRegistry with a title row first and a help row last. Each symbol row
 * shows price columns, a badge counting the alarm rules that match the symbol, and a history
 * button. setSymbols stores a registry and refreshes at once. Tapping a row highlights it and
 * opens a snapshot popup, whose delete goes to the actions view and whose history button opens the
 * chart activity for that symbol with the same registry. The actions field must be set before any
 * tap, because the popup's context comes from it.
 */
package com.lanvedex.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.alert.signals.AlertRules;
import app.alert.signals.SignalItem;
import app.alarm.ChartState;
import app.alarm.ChartSeries;
import app.alarm.NameRegistry;
import app.alarm.RecordView;

import com.lanvedex.activities.ActivityHistoryChart;

import java.util.Vector;

import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

public class AlarmSymbolAdapter extends BaseAdapter {

    Activity activity;
    int selectedPosition = -1;
    ViewAlarmSymbols actions;
    NameRegistry symbols;
    /**
     * Boxed constants; because getItemViewType's result is unboxed to int, the == checks compare
     * values.
     */
    private static final Integer TITLE = 0, DATA = 1, HELP = 2;

    public AlarmSymbolAdapter(Activity activity){

        this.activity = activity;

    }

    public void refresh(boolean always) {
        notifyDataSetChanged();
    }

    /**
     * Tapping the selected position again clears it to -1, and any other position becomes the
     * selection.
     */
    public void toggleSelected(int position) {
        if(this.selectedPosition == position)
        {
            this.selectedPosition = -1;
        }
        else
        {
            this.selectedPosition = position;
        }
        this.notifyDataSetChanged();
    }
    @Override
    public int getCount(){

        // With no registry there is no title or help row either. Example: 4 symbols give 6 rows,
        // with help at 5.
        if(this.symbols == null)
            return 0;

        return this.symbols.size()+1+1; // rows + title + help

    }
    @Override
    public int getViewTypeCount(){
        return 3;
    }
    @Override
    public long getItemId(int position) { return position;  }
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public Object getItem(int position) {
        if(position-1 >=0 && position-1 < symbols.size())
            return this.symbols.getAt(position-1);

        return null;
    }
    @Override
    public int getItemViewType(int position) {
        if(position==0)
            return TITLE;

        // The help row is always the last index, taken from getCount.
        if(this.isHelpPosition(position))
            return HELP;

        return DATA;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int  type = getItemViewType(position);
        if(type == TITLE){
            //title
            if(convertView == null)
                convertView = activity.getLayoutInflater().inflate(R.layout.alarmsymbol_row_title, null);
        }
        else
        if(type == HELP) {
            //help
            if(convertView == null)
                convertView = activity.getLayoutInflater().inflate(R.layout.alarmsymbol_row_help, null);
        }
        else{ // DATA
            if (convertView == null)
                convertView = activity.getLayoutInflater().inflate(R.layout.alarmsymbol_row, null);

            final String symbol = (String) getItem(position);

            {
                RecordView r = ChartState.getInstance().dataLoader.lookupRecordByName(symbol, null);
                PriceboardRowBinder.bindRow(convertView, r);
            }

            final View prow = convertView;
            prow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    notifyDataSetChanged();
                    showSymbolPopup(symbol, position);
                }
            });

            prow.findViewById(R.id.row_history_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.openHistoryChart(symbol, symbols, view.getContext());
                }
            });
            // The badge counts the rules selectRulesLoose picks for this symbol and stays hidden
            // when that result is null or empty.
            Vector<SignalItem> alarms = ChartState.getInstance().alarms.getItemsBySymbol(symbol);
            Vector<SignalItem> all = AlertRules.selectRulesLoose(ChartState.getInstance(), symbol, alarms);

            TextView alarmedCountView = (TextView) prow.findViewById(R.id.row_alarmed_count);
            if (all != null && all.size() > 0) {
                alarmedCountView.setVisibility(View.VISIBLE);
                alarmedCountView.setText(all.size() + "");
            } else {
                alarmedCountView.setVisibility(View.INVISIBLE);
            }


            // row color
            if(selectedPosition == position)
                prow.setBackgroundColor(0xA0306BFF);
            else
                prow.setBackgroundColor(0xA0404040);
        }


        return convertView;
    }
    @Override
    public void notifyDataSetChanged() {

        // app state is not ready
        if (ChartState.getInstance() == null)
            return;

        // Every refresh passes the current registry through fillGroup and keeps the result. A
        // registry given to setSymbols is therefore re-synced before it is shown.
        this.symbols = ChartState.getInstance().alarms.fillGroup(this.symbols);
        super.notifyDataSetChanged();
    }
    public void setSymbols(NameRegistry symbols) {

        this.symbols = symbols;
        notifyDataSetChanged();
    }
    boolean isHelpPosition(int position) {
        return position == this.getCount() - 1;
    }
    /**
     * A symbol with no alarms gets an empty rule list instead of a call to selectRulesLoose.
     */
    void showSymbolPopup(final String symbol, final int position) {
        Vector<SignalItem> alarms = ChartState.getInstance().alarms.getItemsBySymbol(symbol);
        Vector<SignalItem> all = null;
        if (alarms == null)
            all = new Vector<SignalItem>();
        else
            all = AlertRules.selectRulesLoose(ChartState.getInstance(), symbol, alarms);

        View snapshot = StockSnapshotView.getOrCreateView(null, actions.getContext());
        final StockSnapshotView t = (StockSnapshotView) snapshot.getTag();

        t.bind(symbol, all, true, new StockSnapshotView.SymbolRemoveListener() {
            @Override
            public void onSymbolRemove(String removedSymbol) {
                // Delete goes through the actions view, then the refresh runs the registry through
                // fillGroup again, and the popup closes.
                actions.confirmDelete(removedSymbol);
                AlarmSymbolAdapter.this.notifyDataSetChanged();
                MainActivity.getInstance().hidePopupView();
            }
        });

        t.historyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup's history button starts the chart activity with the product found by
                // name, whereas the row icon uses openHistoryChart.
                ChartSeries q = ChartState.getInstance().symbolIndex.getProductByName(symbol);
                ActivityHistoryChart.start(MainActivity.getInstance(), q, symbols);
            }
        };
        MainActivity.getInstance().showViewAsPopup(snapshot);
    }
}
