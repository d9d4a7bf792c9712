/*
 * Keeps a fixed list of alert signal rules, starting from AlertRules' defaults, and shows each
 * rule as a numbered row. Each row has a check mark when enabled and a settings button when the
 * rule repeats. updateFrom merges stored state into the defaults by rule type, and a row tap
 * toggles a rule. The settings button opens a type-specific dialog that writes into the rule's
 * dictionary. A toggle, or a dialog saved with OK, reports the enabled rules to the listener, and
 * the activity field must be assigned before any dialog or toast because both are built from it.
 */
package com.lanvedex.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.alarm.AlarmKeys;
import app.json.SafeJsonObject;
import app.alert.signals.AlertRules;
import app.alert.signals.SignalItem;
import app.util.AppUtil;

import java.util.Vector;

import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

public class AlarmSettingAdapter extends BaseAdapter {
    /**
     * Receives a freshly built vector of the enabled rules after each toggle or saved dialog.
     */
    public interface OnAlarmsChangedListener
    {
        public void onAlarmsChanged(Vector<SignalItem> alarmItems);
    }




    public OnAlarmsChangedListener   listener;
    /**
     * Created in the constructor; rows are changed in place and never added or removed.
     */
    Vector<SignalItem> alarmItems;
    public Activity activity;
    public AlarmSettingAdapter(){
        alarmItems = AlertRules.buildDefaultRules();
    }
    /**
     * Copies each stored status into every default rule with the same type, so stored types
     * missing from the defaults have no effect. The value under signalsKey must be a Vector of
     * SignalItem for the cast to hold.
     */
    public void updateFrom(SafeJsonObject dic){
        Vector<SignalItem> alarmStatusList = (Vector<SignalItem>)dic.readObject(AlarmKeys.signalsKey);
        for(SignalItem alarmStatus:alarmStatusList) {

            for(SignalItem aitem:alarmItems) {

                if (aitem.type == alarmStatus.type) {

                    aitem.copyFrom(alarmStatus);
                }
            }
        }
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return alarmItems.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return alarmItems.elementAt(position);
    }

    @Override
    public View getView(int position, View v, ViewGroup container) {
        if(v==null){
            v = LayoutInflater.from(container.getContext()).inflate(R.layout.row_alarm_setting, null);
        }
        TextView title = (TextView) v.findViewById(R.id.alarm_title);
        final SignalItem item = (SignalItem) getItem(position);
        // Rows are numbered from 1, so position 0 shows "1: " before the description.
        title.setText((position + 1) + ": " + item.getDescription());

        final ImageView   check = (ImageView) v.findViewById(R.id.alarm_option_check);
        check.setVisibility(item.enabled ? View.VISIBLE : View.INVISIBLE);
        // The tap flips enabled on the shared rule object and updates only this row's check icon,
        // without a full redraw, before reporting.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.enabled = !item.enabled;
                check.setVisibility(item.enabled ? View.VISIBLE : View.INVISIBLE);
                if (listener != null)
                    listener.onAlarmsChanged(getCheckedAlarms());
            }
        });




        // Rules whose repeat flag is false get no settings button.
        v.findViewById(R.id.alarm_option_setting).setVisibility(item.repeat==false?View.INVISIBLE:View.VISIBLE);
        v.findViewById(R.id.alarm_option_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditDialog(item);
            }
        });
        return v;
    }
    /**
     * Returns a new vector holding the enabled rule objects themselves, in list order. It is empty
     * when no rule is enabled.
     */
    public Vector<SignalItem> getCheckedAlarms(){
        Vector<SignalItem> items=new Vector<SignalItem>();
        for(SignalItem item:alarmItems)
        {
            if(item.enabled)
                items.add(item);
        }
        return items;
    }
    void showToast(String mess){
        Toast.makeText(activity, mess, Toast.LENGTH_SHORT).show();
    }
    /**
     * Types 210, 211, 310 and 311 get the two-field dialog and the eleven listed single-value
     * types get the one-field dialog, while any other type opens nothing. In both dialogs a valid
     * OK enables the rule, redraws the list and notifies the listener.
     */
    void showEditDialog(final SignalItem item){
        switch (item.type) {
            // two moving-average periods
            case 210:
            case 310:
            case 211:
            case 311:{
                final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_ma2_config, null);
                final SafeJsonObject dic=item.dictionary;
                // A rule with no stored periods starts both fields at 9.
                int ma1 = dic.readInt("ma1",9);
                int ma2 = dic.readInt("ma2",9);
                EditText editMA1 = (EditText) dialogView.findViewById(R.id.editMA1);
                EditText editMA2 = (EditText) dialogView.findViewById(R.id.editMA2);
                editMA1.setText(""+ma1);
                editMA2.setText(""+ma2);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Đường trung bình").setView(dialogView);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String v1 = ((EditText) dialogView.findViewById(R.id.editMA1)).getText().toString();
                            int ma1 = AppUtil.parseIntLenient(v1);

                            // A value of 2 or less is refused with a toast; for example 2 is
                            // refused and 3 is kept. Both checks run before anything is written,
                            // so a bad MA2 also leaves a good MA1 unsaved.
                            if(ma1<=2)
                            {
                                showToast("MA1 quá nhỏ.");
                                return;
                            }
                            v1 = ((EditText) dialogView.findViewById(R.id.editMA2)).getText().toString();
                            int ma2 = AppUtil.parseIntLenient(v1);
                            if(ma2<=2)
                            {
                                MainActivity.getInstance().showToast("MA2 quá nhỏ.");
                                return;
                            }
                            dic.putValue(ma1,"ma1");
                            dic.putValue(ma2,"ma2");
                            item.enabled = true;
                            notifyDataSetChanged();
                            if (listener != null)
                                listener.onAlarmsChanged(getCheckedAlarms());
                        }catch (Throwable t) {
                            // Any exception here is only printed, and the dialog still closes.
                            t.printStackTrace();
                        }
                    }
                });
                // Cancel leaves the rule and its dictionary unchanged.
                builder.setNegativeButton("Huỷ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
                break;
            }
            // single numeric value
            case 504:
            case 400:
            case 450:
            case 401:
            case 451:
            case 402:
            case 452:
            case 403:
            case 453:
            case 520:
            case 521:
            {
                final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_alarm_setting_value1, null);
                final SafeJsonObject dic=item.dictionary;
                // Starts at 0 when no value is stored. The entered number is saved without any
                // range check.
                int value = dic.readInt("value",0);
                TextView mess = ((TextView)dialogView.findViewById(R.id.message));
                mess.setText(item.getDescription());
                EditText e = (EditText) dialogView.findViewById(R.id.value);
                e.setText(value+"");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Giá trị").setView(dialogView);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String v1 = ((EditText) dialogView.findViewById(R.id.value)).getText().toString();
                            int value = AppUtil.parseIntLenient(v1);
                            dic.putValue(value,"value");
                            item.enabled = true;
                            notifyDataSetChanged();
                            if (listener != null)
                                listener.onAlarmsChanged(getCheckedAlarms());
                        }catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton("Huỷ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
                break;
            }
        }

    }
}
