/*
 * Shows the price alarms from ChartState's alertSettings as a list with a title row first, a help
 * row last and one row per alarm between them. getView binds each alarm row from the price record
 * looked up by its symbol and from the alarm's threshold, status and dates. A row tap highlights
 * the row and opens a snapshot popup, and that popup's menu sends edit and delete requests to the
 * actions view. The actions view has to be assigned before any tap, because the popup takes its
 * context from it. Every refresh is dropped while the ChartState singleton is null.
 */
package com.lanvedex.views;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.alarm.AlarmController;
import app.alarm.AlarmController.Alarm;
import app.alarm.ChartState;
import app.alarm.NameRegistry;
import app.alarm.RecordView;
import app.util.AppUtil;

import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

public class AlarmPriceSymbolsAdapter extends BaseAdapter {
    Activity                    activity;
    /**
     * Handles delete and edit requests and supplies the popup's context. Nothing here assigns it,
     * so the owner must set it before showPopup runs.
     */
    ViewAlarmPriceSymbols       actions;

    /**
     * Position of the highlighted row, or -1 for none. Only a row tap changes it; nothing here
     * clears it.
     */
    int                         selectedPosition = -1;
    /**
     * Read once in the constructor; every count, type and item lookup uses this controller's list.
     */
    AlarmController           alarms;

    public AlarmPriceSymbolsAdapter(Activity activity){

        this.activity = activity;
        alarms = ChartState.getInstance().alertSettings;
    }

    /**
     * The flag is ignored; the call goes through the guarded notifyDataSetChanged.
     */
    public void refresh(boolean always) {
        notifyDataSetChanged();
    }
    @Override
    public int getCount(){
        // Example: 3 alarms give a count of 5, with the title at 0, alarms at 1 to 3 and help at
        // 4. With no alarms the count is 2.
        return alarms.getAlarms().size() + 1 + 1; // rows + title + help
    }
    @Override
    public int getViewTypeCount(){
        // Must cover the three values getItemViewType returns, so that a recycled view only goes
        // back to a row of the same kind.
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
        // Shifts past the title row, so the title, the help row and any out-of-range position give
        // null.
        if(position-1 >=0 && position-1 < alarms.getAlarms().size())
            return alarms.getAlarms().get(position-1);
        return null;
    }
    @Override
    public int getItemViewType(int position) {
        if(position==0)
            return 0;

        if(position==alarms.getAlarms().size()+1)
            return 2;

        return 1;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int  type = getItemViewType(position);
        if(type == 0){
            //title
            if(convertView == null)
                convertView = activity.getLayoutInflater().inflate(R.layout.alarmpricesymbol_row_title, null);
            return convertView;
        }
        else
        if(type == 2) {
            //help
            if(convertView == null)
                convertView = activity.getLayoutInflater().inflate(R.layout.alarmpricesymbol_row_help, null);
            return convertView;
        }

        // data
        if (convertView == null){
            convertView = activity.getLayoutInflater().inflate(R.layout.alarmpricesymbol_row, null);
        }

        final AlarmController.Alarm alarm = (AlarmController.Alarm)getItem(position);

        String symbol = alarm.symbol;

        {
            RecordView s = ChartState.getInstance().dataLoader.lookupRecordByName(symbol,null);
            PriceboardRowBinder.bindRow(convertView, s);
        }

        // bind data
        String price = AppUtil.formatDecimal(alarm.getThreshold());
        // param1 equal to 1 selects the high marker and high price field, and any other value
        // selects the low pair. Each branch sets both markers because a recycled row still carries
        // the state of its previous alarm.
        if (alarm.param1 == 1) {
            convertView.findViewById(R.id.alarm_high).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.alarm_low).setVisibility(View.INVISIBLE);
            ((TextView) convertView.findViewById(R.id.row_price_guard_high)).setText(price);
        } else {
            convertView.findViewById(R.id.alarm_high).setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.alarm_low).setVisibility(View.VISIBLE);
            ((TextView)convertView.findViewById(R.id.row_price_guard_low)).setText(price);
        }

        final View prow = convertView;
        // The tap records this position and redraws so the highlight moves, then opens the popup
        // for the alarm captured in this getView call.
        prow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                notifyDataSetChanged();
                showPopup(alarm);
            }
        });



        prow.findViewById(R.id.row_history_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the symbol group from the controller on each tap and opens the history
                // chart at this alarm's symbol.
                NameRegistry symbols =  AlarmPriceSymbolsAdapter.this.alarms.buildPriceGroup();
                MainActivity.openHistoryChart(symbol,symbols,view.getContext());
            }
        });

        // A status of 1 turns the date and code texts red and shows the bell. Any other status
        // leaves them white with the bell hidden.
        int color = 0xFFFFFFFF; // white color
        if(alarm.status == 1)
        {
            color = 0xFFFF0000; // red color
            prow.findViewById(R.id.alarm_bell).setVisibility(View.VISIBLE);
        }
        else
        {
            prow.findViewById(R.id.alarm_bell).setVisibility(View.INVISIBLE);
        }

        TextView v =  (TextView) prow.findViewById(R.id.create_date);
        v.setText(AppUtil.formatDate(alarm.createDate));
        v.setTextColor(color);
        v =  (TextView) prow.findViewById(R.id.fired_date);

        // A dash replaces any date a recycled row held when the alarm's status is not 1.
        if(alarm.status == 1)
        {
            v.setText(AppUtil.formatDate(alarm.finishDate));
        }
        else
        {
            v.setText("-");
        }

        v.setTextColor(color);

        v =  (TextView) prow.findViewById(R.id.row_code);
        v.setTextColor(color);

        // row color
        if(selectedPosition == position)
            prow.setBackgroundColor(0xA0306BFF);
        else
            prow.setBackgroundColor(0xA0404040);

        return convertView;
    }
    /**
     * Calls made before ChartState exists are dropped, so the list only redraws once the state is
     * ready.
     */
    @Override
    public void notifyDataSetChanged() {

        // app state is not ready
        if(ChartState.getInstance() == null)
            return;

        super.notifyDataSetChanged();
    }
    /**
     * Builds a snapshot view for the alarm and shows it as the main activity's popup. Delete calls
     * confirmDelete, refreshes the list and closes the popup, while the menu and history buttons
     * go to showActionMenu and the history chart.
     */
    void showPopup(final Alarm alarm) {
        final String symbol = alarm.symbol;
        View snapshot = PriceboardSnapshotView.bindView(null,actions.getContext());
        final PriceboardSnapshotView t = (PriceboardSnapshotView) snapshot.getTag();
        t.setTag(alarm);
        t.setData(symbol,null,true,new PriceboardSnapshotView.SymbolRemoveListener() {
            @Override
            public void onRemove(String symbol, Object payload) {
                Alarm c =(Alarm) payload;
                actions.confirmDelete(c);
                AlarmPriceSymbolsAdapter.this.notifyDataSetChanged();
                MainActivity.getInstance().hidePopupView();
            }
        });

        t.menuListener = new PriceboardSnapshotView.MenuListener() {
            @Override
            public void onMenu(Object payload, View menuButton) {
                // The menu callback receives the snapshot view as its payload and reads that
                // view's payload field back as the alarm.
                PriceboardSnapshotView t = (PriceboardSnapshotView)payload;

                final Alarm alarm = (Alarm) t.payload;
                showActionMenu(menuButton,alarm);

            }
        };
        t.historyListener = new View.OnClickListener() {
            @Override
            public void onClick(View historyButton) {
                NameRegistry symbols =  AlarmPriceSymbolsAdapter.this.alarms.buildPriceGroup();
                MainActivity.openHistoryChart(symbol,symbols,historyButton.getContext());
            }
        };

        MainActivity.getInstance().showViewAsPopup(snapshot);
    }
    void showActionMenu(View view,final Alarm alarm)
    {
        // Items are matched by their title text, so each string added here must equal the one
        // compared below. The dashed item matches neither and does nothing.
        PopupMenu popup = new PopupMenu(view.getContext(), view);

        popup.getMenu().add("Sửa");
        popup.getMenu().add("-----");
        popup.getMenu().add("Xoá");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getTitle().equals("Xoá"))
                    actions.confirmDelete(alarm);
                else
                if(item.getTitle().equals("Sửa"))
                    actions.showAlarmDialog(alarm);
                return false;
            }
        });

        popup.show();

    }
}
