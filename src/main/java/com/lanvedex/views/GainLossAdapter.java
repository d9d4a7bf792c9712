/*
 * Shows the holdings in ChartState's portfolio, reading the portfolio on each count, type and bind
 * call so the rows follow its current entries. Data rows are filled by PortfolioRowBinder, and
 * each bind of the summary row recomputes the totals from buy prices, quantities and record
 * prices. Tapping a row highlights it and opens a snapshot popup. That popup's delete goes to the
 * ViewGainloss field, which must be set before any tap. Both history buttons open the chart at the
 * tapped holding, with every holding's name in portfolio order as the symbol list.
 */
package com.lanvedex.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.alarm.NameRegistry;
import app.alarm.RecordView;
import app.alarm.PortfolioEntry;
import app.alarm.ChartState;
import app.alert.signals.SignalItem;
import app.util.AppUtil;

import java.util.HashMap;
import java.util.Vector;

import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

/**
 * Lists ChartState's portfolio: a title row, one PortfolioEntry row each, and a summary row with
 * totals last.
 */
public class GainLossAdapter extends BaseAdapter {
    Activity activity;
    /**
     * The summary row uses type 2, which comes after these two.
     */
    final private static Integer TITLE = 0, DATA = 1;
    int selectedPosition = -1;
    /**
     * showRowPopup looks up the alarms for the popup here. A symbol with no entry calls
     * onSymbolAlarmsMissing, and the popup then gets null.
     */
    HashMap<String, Vector<SignalItem>> alarmsBySymbol = new HashMap<String, Vector<SignalItem>>();
    ViewGainloss view;

    public GainLossAdapter(Activity activity){
        this.activity = activity;
    }

    public void refresh(boolean always) {
        notifyDataSetChanged();
    }

    @Override
    public int getCount(){
        // Example: 3 holdings give 5 rows, with the title at 0, holdings at 1 to 3 and the summary
        // at 4.
        return ChartState.getInstance().portfolio.size() + 1 + 1; // rows + title + summary
    }
    @Override
    public int getViewTypeCount(){
        return 4;
    }
    @Override
    public long getItemId(int position) { return position;  }
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public Object getItem(int position) {
        if(position-1 >=0 && position-1 < ChartState.getInstance().portfolio.size())
            return ChartState.getInstance().portfolio.getItem(position-1);

        return null;
    }
    @Override
    public int getItemViewType(int position) {
        if(position==0)
            return TITLE;

        // Every position past the holdings gets the summary type 2.
        if(position-1>=0 && position-1<ChartState.getInstance().portfolio.size())
            return DATA;

        return 2;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int  type = getItemViewType(position);
        if(type == TITLE){
            //title
            if(convertView == null)
                convertView = activity.getLayoutInflater().inflate(R.layout.gainloss_row_title, null);
        }
        else
        if(type == DATA) {


            if (convertView == null)
                convertView = activity.getLayoutInflater().inflate(R.layout.gainloss_row, null);

            final PortfolioEntry row = (PortfolioEntry) getItem(position);
            PortfolioRowBinder.bindPortfolioRow(convertView, row);

            final View prow = convertView;
            prow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    notifyDataSetChanged();
                    showRowPopup(row);
                }
            });

            prow.findViewById(R.id.row_history_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The history list is rebuilt from all holdings, in order, on each click.
                    NameRegistry symbols = new NameRegistry();
                    for (int i = 0; i < ChartState.getInstance().portfolio.size(); i++) {
                        PortfolioEntry q = ChartState.getInstance().portfolio.getItem(i);
                        symbols.add(q.name);
                    }

                    MainActivity.openHistoryChart(row.name, symbols, view.getContext());
                }
            });

            // row color
            if (selectedPosition == position)
                prow.setBackgroundColor(0xA0306BFF);
            else
                prow.setBackgroundColor(0xA0404040);

        }
        else{
            // summary row
            if(convertView == null)
                convertView = activity.getLayoutInflater().inflate(R.layout.gainloss_row_summary, null);
            bindSummary(convertView);
        }

        return convertView;
    }
    @Override
    public void notifyDataSetChanged() {

        // app state is not ready
        if(ChartState.getInstance() == null)
            return;

        super.notifyDataSetChanged();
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

    /**
     * Fills the first three slots of the caller's array with spent, current value and their
     * difference. A condition with no record adds to spent but not to value. Example: end 20000
     * and length 100 add 2,000,000 to spent; getPrice 21.5 adds 2,150,000 to value, a difference
     * of 150,000.
     */
    void computeTotals(double[] gainLossTotals) {

        double spent = 0;
        double value = 0;
        for(int i =0; i< ChartState.getInstance().portfolio.size(); i++) {

            PortfolioEntry g =ChartState.getInstance().portfolio.getItem(i);
            double m = g.buyPrice*g.quantity;
            spent += m;
            RecordView s = ChartState.getInstance().dataLoader.lookupRecordByName(g.name,null);
            if(s==null)
                continue;

            // The record price is scaled by 1000, while buyPrice is used as is. For example, a
            // price of 12.3 with quantity 200 adds 2,460,000.
            m = s.getPrice()*g.quantity*1000.0F;
            value += m;
        }


        // The caller's array needs at least three slots, and its first three values are
        // overwritten.
        gainLossTotals[0] = spent;
        gainLossTotals[1] = value;
        gainLossTotals[2] = value - spent;
    }
    void bindSummary(View summaryRow) {

        TextView spentView =(TextView) summaryRow.findViewById(R.id.gainloss_total_spent);
        TextView valueView =(TextView) summaryRow.findViewById(R.id.gainloss_total_value);
        TextView benefitView =(TextView) summaryRow.findViewById(R.id.gainloss_total_benefit);
        TextView percentView =(TextView) summaryRow.findViewById(R.id.gainloss_total_benefit_percent);
        double[] gainLossTotals = new double[]{0,0,0};
        computeTotals(gainLossTotals);

        // Grouping commas from formatThousands are shown as dots.
        spentView.setText(AppUtil.formatThousands(gainLossTotals[0]).replace(',','.'));

        valueView.setText(AppUtil.formatThousands(gainLossTotals[1]).replace(',','.'));
        benefitView.setText(AppUtil.formatThousands(gainLossTotals[2]).replace(',','.'));

        // The percent is the difference over spent: spent 1,000,000 and value 950,000 give a
        // difference of -50,000 and show -5.00%.
        double t = gainLossTotals[2]/gainLossTotals[0]*100;
        percentView.setText(String.format("%.2f%%", t));

    }
    void showRowPopup(final PortfolioEntry g) {
        if(g==null){
            AppUtil.logTrace("g is null");
        }
        Vector<SignalItem> alarms = this.alarmsBySymbol.get(g.name);
        if (alarms == null)
            onSymbolAlarmsMissing(g.name);

        // The popup's context comes from the view field, which the owner must set.
        View menu = PriceboardSnapshotView.bindView(null,view.getContext());
        final PriceboardSnapshotView t = (PriceboardSnapshotView)menu.getTag();
        t.setData(g.name,alarms,true,new PriceboardSnapshotView.SymbolRemoveListener() {
            @Override
            public void onRemove(String symbol, Object payload) {
                // Removal passes the symbol name to confirmDelete, then refreshes the list and
                // closes the popup.
                GainLossAdapter.this.view.confirmDelete(symbol);
                GainLossAdapter.this.notifyDataSetChanged();
                MainActivity.getInstance().hidePopupView();
            }
        });
        t.historyListener = new View.OnClickListener() {
            @Override
            public void onClick(View historyButton) {
                NameRegistry symbols =  new NameRegistry();
                for (int i = 0; i < ChartState.getInstance().portfolio.size(); i++) {
                    PortfolioEntry q = ChartState.getInstance().portfolio.getItem(i);
                    symbols.add(q.name);
                }

                MainActivity.openHistoryChart(g.name, symbols, historyButton.getContext());
            }
        };

        MainActivity.getInstance().showViewAsPopup(menu);
    }
    /**
     * Empty in this class; showRowPopup calls it when no alarm list is cached for the symbol.
     */
    void onSymbolAlarmsMissing(String symbol){}
}
