/*
 * Builds the filter-set view around a signal dictionary and hosts it in an ActivityOfAView screen.
 * Once the screen attaches, a Done button is installed. Pressing it writes the edited signal items
 * back into the same dictionary under the signals key, passes that dictionary to the listener and
 * closes the screen with result code 0. The editor instance is kept alive only by the callbacks it
 * registers.
 */
package app.alert.signals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.lanvedex.activities.ActivityOfAView;
import com.lanvedex.views.ViewAlarmSetting;

import app.alarm.AlarmKeys;
import app.json.SafeJsonObject;

import java.util.Vector;

import lanvedex.framework.R;

// Opens a screen for editing the signals of a filter set
public class FilterSettingEditor {

    public interface FilterSavedListener {
        void onSaved(SafeJsonObject dict);
    }
    FilterSavedListener callback;
    SafeJsonObject signalDictionary;
    ViewAlarmSetting alarmSetting;
    ActivityOfAView activity;

    public static void open(Activity pActivity, SafeJsonObject signalDictionary, FilterSavedListener pCallback) {
        new FilterSettingEditor(pActivity, signalDictionary, pCallback);
    }

    FilterSettingEditor(Activity pActivity, SafeJsonObject dict, FilterSavedListener callback) {
        this.callback = callback;
        this.signalDictionary = dict;
        LayoutInflater inflater = LayoutInflater.from(pActivity);
        View view = inflater.inflate(R.layout.view_new_filterset, null);

        alarmSetting = view.findViewById(R.id.viewAlarmSetting);
        alarmSetting.setSignalDictionary(dict);

        ActivityOfAView.Callback onResult = new ActivityOfAView.Callback() {
            @Override
            public void onAttached(ActivityOfAView activity) {
                bindActivity(activity);
            }

            @Override
            public void onResult(int resultCode, Object data) {
                onFilterSaved();
            }
        };

        // The screen reference arrives later through onAttached, so save, reachable only from the
        // Done button, runs after bindActivity has stored it.
        ActivityOfAView.start("Sửa bộ lọc", view, pActivity, onResult);
    }

    void onFilterSaved() {
        // nothing to do when the screen returns
    }

    void save() {
        try {
            // The caller's dictionary is changed in place, so the object passed to onSaved is the
            // one given to open. If any step throws, the later steps are skipped: the listener is
            // not called and the screen stays open.
            Vector<SignalItem> items = alarmSetting.getUpdatedSignalItems();
            signalDictionary.putValue(items, AlarmKeys.signalsKey);
            callback.onSaved(signalDictionary);
            activity.onResult(0, null);
        } catch (Throwable t) {
            // errors while saving are ignored
        }
    }

    void bindActivity(ActivityOfAView activity) {
        this.activity = activity;
        this.alarmSetting.setActivity(activity);
        this.activity.setButtons("Done", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        }, null, null);
    }
}
