/*
 * Backs the portrait price board list. Position 0 is a title row, later positions show symbols
 * from a NameRegistry, and an optional extra row can sit at specialPosition between them. Each
 * symbol row is looked up in ChartState and drawn by PriceboardRowBinder. showSortParam switches
 * both the title and the rows between a sort-parameter column and the low/high column. Tapping a
 * row selects it and opens a snapshot popup whose remove action goes through
 * ViewPriceboardPortrait and then refreshes the list. Redraws are skipped while ChartState has no
 * instance.
 */
package com.lanvedex.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.alarm.NameRegistry;
import app.alarm.RecordView;
import app.alert.signals.SignalItem;

import java.util.HashMap;
import java.util.Vector;

import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

public class PriceboardPortraitAdapter extends BaseAdapter {

    NameRegistry data;
    ViewPriceboardPortrait priceboard;
    int selectedPosition = -1;
    /**
     * When set, one non-data row occupies specialPosition, and later symbols shift down by one.
     */
    boolean hasExtraRow = false;
    int specialPosition;
    /**
     * Mode switch read on every bind; changing it needs a redraw before visible rows follow.
     */
    public boolean showSortParam;
    public String sortParamTitle;
    Context context;
    HashMap<String, Vector<SignalItem>> vectorsBySymbol = new HashMap<String, Vector<SignalItem>>();




    public PriceboardPortraitAdapter(Context context) {
        this.context = context;
    }

    public void refresh(boolean showLoading) {

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // An unset registry shows nothing, not even the title.
        if (data == null) {
            return 0;
        }

        // Title plus symbols plus the extra row: 10 symbols with hasExtraRow give 12.
        int s = data.size() + 1;
        if (hasExtraRow) {
            s++;
        }
        return s;
    }

    @Override
    public Object getItem(int position) {
        // With specialPosition 3, positions 1 and 2 read indices 0 and 1, position 3 is the extra
        // row (null), and position 4 reads index 2 because its dataPosition of 3 is shifted back.
        if (hasExtraRow && position == specialPosition)
            return null;
        int dataPosition = position - 1;
        if (hasExtraRow && dataPosition >= specialPosition) {
            dataPosition--;
        }
        // Out-of-range indexes, the title row's -1 included, give null.
        if (dataPosition < 0 || dataPosition >= data.size())
            return null;
        return data.getAt(dataPosition);
    }

    @Override
    public long getItemId(int position) {
        // Ids are adapter positions, title included.
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        // Type 2 marks the extra row; getViewTypeCount returns 3 to cover types 0 through 2.
        if (position == 0)
            return 0;
        else if (hasExtraRow && position == specialPosition)
            return 2;

        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int viewType = getItemViewType(position);
        final View v;
        if (viewType == 0) {
            // title
            if (convertView == null) {
                LayoutInflater vi = LayoutInflater.from(this.context);
                v = vi.inflate(R.layout.priceboard_row_title, null);
            } else
                v = convertView;

            // Both visibility branches set every toggled view, since a recycled title may come
            // from the other mode.
            if (showSortParam) {
                v.findViewById(R.id.sortParamColumn).setVisibility(View.VISIBLE);
                v.findViewById(R.id.sortParamColumnSep).setVisibility(View.VISIBLE);
                v.findViewById(R.id.row_lohi).setVisibility(View.GONE);
                v.findViewById(R.id.row_lohi_sep).setVisibility(View.GONE);
                ((TextView) v.findViewById(R.id.sortParamColumn)).setText(this.sortParamTitle);

            } else {
                v.findViewById(R.id.sortParamColumn).setVisibility(View.GONE);
                v.findViewById(R.id.sortParamColumnSep).setVisibility(View.GONE);
                v.findViewById(R.id.row_lohi).setVisibility(View.VISIBLE);
                v.findViewById(R.id.row_lohi_sep).setVisibility(View.VISIBLE);

            }

        } else {

            // Every non-title type, the extra row included, takes this branch and uses the symbol
            // row layout.
            if (convertView == null) {
                LayoutInflater vi = LayoutInflater.from(this.context);
                v = vi.inflate(R.layout.priceboard_row, null);

            } else
                v = convertView;

            if (showSortParam) {
                v.findViewById(R.id.row_sort_param_container).setVisibility(View.VISIBLE);
                v.findViewById(R.id.row_history_icon2).setVisibility(View.VISIBLE);
                v.findViewById(R.id.row_history_icon).setVisibility(View.GONE);
                v.findViewById(R.id.row_lohi).setVisibility(View.GONE);
                v.findViewById(R.id.row_lohi_sep).setVisibility(View.GONE);
            } else {
                v.findViewById(R.id.row_lohi).setVisibility(View.VISIBLE);
                v.findViewById(R.id.row_lohi_sep).setVisibility(View.VISIBLE);

                v.findViewById(R.id.row_sort_param_container).setVisibility(View.GONE);
                v.findViewById(R.id.row_history_icon2).setVisibility(View.GONE);
                v.findViewById(R.id.row_history_icon).setVisibility(View.VISIBLE);

            }

            final String id = (String) getItem(position);
            // Set before bindRowClick, which reads the symbol back from this tag.
            v.setTag(id);
            bindRowClick(v, position);

            RecordView item = ChartState.getInstance().dataLoader.lookupRecordByName(id, null);
            // Binding is skipped for a symbol with no record, because bindRow dereferences the
            // record straight away.
            if (item != null) {
                PriceboardRowBinder.bindRow(v, item);
            }


            // In sort mode the history chart opens from the sort container, otherwise from the
            // history icon, matching whichever of them is visible.
            if (showSortParam) {
                v.findViewById(R.id.row_sort_param_container).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        MainActivity.openHistoryChart(id, PriceboardPortraitAdapter.this.data, v.getContext());
                    }
                });
            } else {
                v.findViewById(R.id.row_history_icon).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        MainActivity.openHistoryChart(id, PriceboardPortraitAdapter.this.data, v.getContext());
                    }
                });

            }

            if (showSortParam && item != null) {

                // The sort column shows the display text of the product found by the record's id.
                ChartSeries s = ChartState.getInstance().symbolIndex.getProductById(item.getId());

                if (s != null) {
                    ((TextView) v.findViewById(R.id.row_sort_param)).setText(s.display);

                }
            }

            // Reset on every bind so a recycled row does not keep another row's highlight.
            v.setBackgroundColor(selectedPosition == position ? 0xA0306BFF : 0xA0404040);

        }

        return v;

    }

    @Override
    public void notifyDataSetChanged() {
        // Skipped while ChartState has no instance, since getView needs it; setData,
        // toggleSelection and refresh then change nothing on screen.
        if (ChartState.getInstance() == null)
            return;
        super.notifyDataSetChanged();
    }

    public void setData(NameRegistry value) {
        data = value;
        notifyDataSetChanged();
    }

    /**
     * A second toggle on the same position clears it; a row tap always selects instead.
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
        convertView.findViewById(R.id.priceboard_row).setOnClickListener(new RowClickListener(this, position, id));
    }

    /**
     * Captures the position and symbol at bind time so the popup acts on the row as it was when
     * tapped.
     */
    class RowClickListener implements View.OnClickListener {

        final int position;
        final String symbol;
        final PriceboardPortraitAdapter adapter;


        RowClickListener(PriceboardPortraitAdapter adapter, int position, String symbol) {
            this.adapter = adapter;
            this.position = position;
            this.symbol = symbol;
        }

        @Override
        public void onClick(View v) {
            adapter.selectedPosition = position;
            adapter.notifyDataSetChanged();

            // Whatever the map holds, null included, goes to the popup; requestLoad is only asked
            // when nothing is cached.
            Vector<SignalItem> vector = adapter.vectorsBySymbol.get(symbol);
            if (vector == null) {
                adapter.requestLoad(symbol);
            }

            class RemoveCallback implements PriceboardSnapshotView.SymbolRemoveListener {

                final RowClickListener row;


                RemoveCallback(RowClickListener row) {
                    this.row = row;
                }


                @Override
                public void onRemove(String symbol, Object data) {
                    MainActivity mainActivity = MainActivity.getInstance();
                    // Unlike the landscape callback, this one redraws the list right after
                    // confirming removal, and then hides the popup.
                    row.adapter.priceboard.confirmRemoveSymbol(symbol);
                    row.adapter.notifyDataSetChanged();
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
                // A plain block inside onClick: this is the RowClickListener, which gives both
                // callbacks its symbol and adapter.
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
