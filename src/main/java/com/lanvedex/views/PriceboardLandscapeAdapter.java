/*
 * Backs the landscape price board list: position 0 is a title row, and each later position shows
 * one symbol from a NameRegistry, looked up in ChartState and drawn by PriceRowBinder. Tapping a
 * row selects it, redraws the list and opens a snapshot popup. The popup's remove action goes
 * through the owning ViewPriceboardLandscape, and its chart action opens the history chart. Signal
 * lists cached per symbol in vectorsBySymbol are handed to that popup. Refreshes are suppressed
 * while ChartState has no instance.
 */
package com.lanvedex.views;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.alarm.ChartState;
import app.alarm.NameRegistry;
import app.alarm.RecordView;
import app.alert.signals.SignalItem;

import java.util.HashMap;
import java.util.Vector;

import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

public class PriceboardLandscapeAdapter extends BaseAdapter {

    NameRegistry data;
    ViewPriceboardLandscape priceboard;
    /**
     * Adapter position of the highlighted row, or -1 for none; it counts the title row, so the
     * first symbol is 1.
     */
    int selectedPosition = -1;
    Activity activity;
    HashMap<String, Vector<SignalItem>> vectorsBySymbol = new HashMap<String, Vector<SignalItem>>();




    public PriceboardLandscapeAdapter(Activity context) {
        this.activity = context;
    }

    @Override
    public int getCount() {
        // One extra slot for the title row, so a null registry still shows the title alone.
        return data == null ? 1 : data.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Shifts past the title row: position 3 reads registry index 2, while position 0 or
        // anything past the end yields null.
        int i = position - 1;
        if (data == null || i < 0 || i >= data.size())
            return null;
        return data.getAt(i);
    }

    @Override
    public long getItemId(int position) {
        // The title row gets -1, matching the shift in getItem.
        return position - 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types keep recycled title and symbol rows from being swapped; getViewTypeCount
        // must stay 2 to match.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        final View v;
        if (viewType == 0) {

            // title
            if (convertView == null) {
                LayoutInflater vi = activity.getLayoutInflater();
                v = vi.inflate(R.layout.priceboard_row_title_lanscape, null);

            } else
                v = convertView;

        } else {
            if (convertView == null) {
                LayoutInflater vi = activity.getLayoutInflater();
                v = vi.inflate(R.layout.priceboard_row_landscape, null);
            } else
                v = convertView;

            final String symbol = (String) getItem(position);
            // The tag must be set before bindRowClick, which reads the symbol back from it.
            v.setTag(symbol);
            bindRowClick(v, position);

            RecordView item = ChartState.getInstance().dataLoader.lookupRecordByName(symbol, null);
            PriceRowBinder.bindRow(v, item);
            v.findViewById(R.id.row_history_icon).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    MainActivity.openHistoryChart(symbol, PriceboardLandscapeAdapter.this.data, v.getContext());
                }
            });

            // The color is set on every bind because the view may be recycled from a selected row.
            v.setBackgroundColor(selectedPosition == position ? 0xA0306BFF : 0xA0404040);

        }

        return v;

    }

    @Override
    public void notifyDataSetChanged() {
        // Skipped entirely while ChartState has no instance, since getView needs it; setData and
        // toggleSelection then change state without a redraw.
        if (ChartState.getInstance() == null)
            return;
        super.notifyDataSetChanged();
    }

    public void setData(NameRegistry value) {
        data = value;
        notifyDataSetChanged();

    }

    /**
     * Tapping the selected position again clears the selection; RowClickListener instead always
     * selects.
     */
    public void toggleSelection(int position) {
        if (selectedPosition == position) {
            selectedPosition = -1; // toggle off

        } else {
            selectedPosition = position;
        }
        notifyDataSetChanged();
    }

    void bindRowClick(View convertView, final int position) {

        final String id = (String) convertView.getTag();
        View item = convertView.findViewById(R.id.priceboard_row);
        
        item.setOnClickListener(new RowClickListener(this, position, id));
    }
    
    /**
     * Holds the row's position and symbol as captured at bind time, since the row view is later
     * reused for other symbols.
     */
    class RowClickListener implements View.OnClickListener {

        final int position;
        final String symbol;
        final PriceboardLandscapeAdapter adapter;

        RowClickListener(PriceboardLandscapeAdapter adapter, int position, String symbol) {
            this.adapter = adapter;
            this.position = position;
            this.symbol = symbol;
        }


        @Override
        public void onClick(View v) {
                adapter.selectedPosition = position;
                adapter.notifyDataSetChanged();

                // The popup is shown even when no vector is cached: whatever the map holds, null
                // included, is passed along after requestLoad is asked for it.
                Vector<SignalItem> vector = adapter.vectorsBySymbol.get(symbol);
                if (vector == null) {
                    adapter.requestLoad(symbol);
                }
                
                // Local callback: removal is confirmed through the priceboard, and then the popup
                // is hidden.
                class RemoveCallback implements PriceboardSnapshotView.SymbolRemoveListener {

                    final RowClickListener row;

        
                    RemoveCallback(RowClickListener row) {
                        this.row = row;
                    }
        

                    @Override
                    public void onRemove(String symbol, Object data) {
                        MainActivity mainActivity = MainActivity.getInstance();
                        row.adapter.priceboard.confirmRemoveSymbol(symbol);
                        mainActivity.hidePopupView();
                    }
                    
                }

                class ChartOpenListener implements View.OnClickListener {

                    final RowClickListener row;

        
                    ChartOpenListener(RowClickListener row) {
                        this.row = row;
                    }
        

                    @Override
                    public void onClick(View v) {

                        MainActivity.openHistoryChart(row.symbol, row.adapter.data, v.getContext());
                        
                    }
                    
                }

                {
                    // This plain block runs inside onClick, so this is the RowClickListener, and
                    // both callbacks reach the symbol and adapter through it.
                    RemoveCallback callback = new RemoveCallback(this);
                    ChartOpenListener listener = new ChartOpenListener(this);
                    MainActivity mainActivity = MainActivity.getInstance();

                    PriceboardSnapshotView.showAsPopup(mainActivity, symbol, vector, adapter.priceboard.isGroupEmpty(symbol), callback, listener);

                }
                
            }
        
        
    }

    void requestLoad(String symbol) {
    }

}
