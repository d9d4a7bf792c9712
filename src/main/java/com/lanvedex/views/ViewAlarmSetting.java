/*
 * Shows the filter name and a checklist of signals for one JSON dictionary. setSignalDictionary
 * loads the title and the checked state, and each change in the adapter writes the checked list
 * back into the same dictionary. The dictionary is saved to disk only when pendingSave is true.
 */
package com.lanvedex.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.alarm.AlarmKeys;
import app.json.SafeJsonObject;
import app.alert.signals.AlertRules;
import app.alert.signals.SignalItem;

import java.util.Vector;

import lanvedex.framework.R;

/**
 * Edits the signal filter held in one dictionary. Checked items are written back into it under
 * AlarmKeys.signalsKey.
 */
public class ViewAlarmSetting extends FrameLayout {
	String		signalName;
	SafeJsonObject dictionary;
	/**
	 * When this is true, every checklist change is also saved with AlertRules.saveFilter under
	 * signalName.
	 */
	boolean 	pendingSave = false;
	
	AlarmSettingAdapter adapter;

	public ViewAlarmSetting(Context context) {
		super(context);
		init();
	}

	public ViewAlarmSetting(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ViewAlarmSetting(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	void init()
	{
		// The layout is inflated without a parent and then added, so this frame holds it as its
		// only child.
		ViewGroup root = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_alarm_setting, null);
		addView(root);

		// init the listview now
		ListView listview = (ListView) root.findViewById(R.id.listview_signals);
		adapter = new AlarmSettingAdapter();
		// The cast needs the view to be created with an Activity context. setActivity can replace
		// it later.
		adapter.activity = (Activity) getContext();
		listview.setAdapter(adapter);
		
		adapter.listener = new AlarmSettingAdapter.OnAlarmsChangedListener() {
			@Override
			public void onAlarmsChanged(Vector<SignalItem> checkedAlarms) {
				// dictionary must be set through setSignalDictionary before the first change, or
				// this line dereferences null.
				dictionary.putValue(checkedAlarms, AlarmKeys.signalsKey);
				if (pendingSave)
					AlertRules.saveFilter(dictionary, signalName);
			}
		};
	}
	
	public Vector<SignalItem> getUpdatedSignalItems() {
		return adapter.getCheckedAlarms();
	}
	
	public void setActivity(Activity activity) {
		adapter.activity = activity;
	}
	
	/**
	 * Picks the title. With no "name", it is a fixed label plus the symbol. A name equal to
	 * downalarm.dat in any case gets the generic label. Any other name is shown as it is.
	 */
	public void setSignalDictionary(SafeJsonObject dict) {
		dictionary = dict;
		String dict_name = dict.readString("name");
		if (dict_name == null) {
			dict_name = "Cài đặt tín hiệu: " + dict.readString(AlarmKeys.symbolKey);
		}
		else {
			if (dict_name.equalsIgnoreCase("downalarm.dat"))
				dict_name = "Cài đặt tín hiệu";  
		}
		
		TextView name_view = (TextView) findViewById(R.id.filter_name);
		name_view.setText(dict_name);
		
		adapter.updateFrom(dict);
	}
}
