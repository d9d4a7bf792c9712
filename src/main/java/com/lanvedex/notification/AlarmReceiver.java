/*
 * Handles device boot, device unlock and this app's own alarm broadcast. Boot only sets the next
 * alarm. Unlock or the alarm sets the next alarm, syncs the alarm group's data through
 * AlarmSyncTask and posts one notification that summarizes the matching signal rules. startSync
 * keeps the ChartState and the callback in fields that sendResult reads when the sync finishes, so
 * sendResult depends on startSync having run first. Nothing runs while the keyguard is in
 * restricted input mode.
 */
package com.lanvedex.notification;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import app.alarm.ChartState;
import app.alarm.DataPaths;
import app.alarm.NameRegistry;
import app.alert.signals.AlertRules;
import app.alert.signals.SignalItem;
import app.ui.FileStore;
import app.util.AppUtil;

import java.util.Vector;

import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

public class AlarmReceiver extends BroadcastReceiver
{
	/**
	 * Receives the summary. more_message is true only when the text is non-empty, and message is
	 * null when no symbol had a matching rule.
	 */
	interface ResultCallback
	{
		void onResult(boolean more_message, String message);
	}
	
	/**
	 * AlarmScheduler's PendingIntent and the notification's intent to MainActivity both use this
	 * action, and onReceive matches it with equals, so every sender must use this field.
	 */
	public static String alarmAction = "alarm wot";
	/**
	 * These fields are set in onReceive and startSync, and are read later by sendResult from the
	 * sync's completion callback.
	 */
	ChartState state;
	AlarmSyncTask syncTask;
	ResultCallback callback;
	Context context;
	
	/**
	 * Returns the keyguard's restricted-input state, which is true while the lock screen is
	 * showing.
	 */
	static boolean isDeviceLocked(Context context) {
	    boolean isLocked = false;

	    // First we check the locked state
	    KeyguardManager keyguardManager = (KeyguardManager) context
	            .getSystemService(Context.KEYGUARD_SERVICE);
	    boolean inKeyguardRestrictedInputMode = keyguardManager
	            .inKeyguardRestrictedInputMode();

	    if (inKeyguardRestrictedInputMode) {
	        isLocked = true;
	    } else {
	        isLocked = false;
	    }

	    return isLocked;
	}
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		// While the device is locked, the broadcast is dropped and no new alarm is set.
		if (isDeviceLocked(context)) {
			AppUtil.logTrace("==========================");
			AppUtil.logTrace("device is LOCKED");
			AppUtil.logTrace("==========================");
			return;
		}
		
		// Sets the storage base once per process. When dataDir is still null, for example when
		// this receiver started the process, FileStore is pointed at the lanvedex folder under the
		// app's external files path.
		if (DataPaths.dataDir == null) {
			FileStore.init(context);
			DataPaths.dataDir = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/files/lanvedex";
			FileStore.setBaseDir(DataPaths.dataDir);
		}
		
		// startSync builds ChartState and AlarmSyncTask from this context.
		this.context = context;
		String action = intent.getAction();
		// process intents
		if (action == null)
			return;
		
		AppUtil.logTrace("Receive intent: " + action );
		// A boot only sets the next alarm again; it runs no sync.
		if (action.equals(Intent.ACTION_BOOT_COMPLETED))
		{
			AppUtil.logTrace("--------------power booth, re-schedule alarm");
			AlarmScheduler.scheduleAlarm(context);
			return;
		}
		else if (action.equals(Intent.ACTION_USER_PRESENT) || action.equals(alarmAction))
		{
			try {
				Thread.sleep(5000);
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
			
			// The next alarm is set before the sync starts, so it is in place even if the sync
			// never calls back.
			AlarmScheduler.scheduleAlarm(context);
			AppUtil.logTrace("--------------alarm fired, post notification now...");
			startSync(new ResultCallback() {
				@Override
				public void onResult(boolean more_message, String message) {
					// A notification is built only for a non-empty summary. Tapping it opens
					// MainActivity with the alarm action.
					if (more_message) {
						Intent intent = new Intent(context, MainActivity.class);
						intent.setAction(alarmAction);
						PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						AppUtil.logTrace("Notification: " + message);
						final Notification notification = new Notification.Builder(context)
							.setContentTitle("lanvedex: Có cảnh báo")
							.setContentText(message)
							.setSmallIcon(R.mipmap.notification_alarm)
							.setContentIntent(pendingIntent)
							.setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH)
							.build();
						
						NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						
						notification.defaults |= Notification.DEFAULT_LIGHTS;
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						notification.flags |= Notification.FLAG_SHOW_LIGHTS;
						
						// Every post uses notification id 0, so a new summary replaces the
						// previous one instead of adding another.
						manager.notify(0, notification);
					}
				}
			});
			
			return;
		}
	}
	
	/**
	 * Fills alarmGroup from the stored alarms. An empty group reports (false, null) at once
	 * without any network use. Otherwise the sync runs, and sendResult builds the summary whatever
	 * success value the sync reports.
	 */
	void startSync(ResultCallback _callback) {
		state = ChartState.initialize(context, false);
		callback = _callback;
		state.alarms.fillGroup(state.alarmGroup);
		if (state.alarmGroup.size() == 0) {
			callback.onResult(false, null);
			AppUtil.logTrace("No symbol in alarm group");
			return;
		}
		else {
			syncTask = new AlarmSyncTask(state, context);
			syncTask.start(state.alarmGroup, new AlarmSyncTask.DoneCallback() {
				@Override
				public void onDone(boolean success, NameRegistry symbols) {
					sendResult();
				}
			});
		}
	}
	
	/**
	 * Appends one block per symbol that has at least one matching rule. For example, with message
	 * "{A: x} " and one rule y for B, the result is "{A: x} ; {B: y} ". With no rules, the message
	 * is returned unchanged, which may be null.
	 */
	String buildSummary(String symbol, Vector<SignalItem> matchingRules, String message) {
		if (matchingRules.size() > 0) {
			if (message != null)
				message = String.format("%s; {%s: ", message, symbol);
			else
				message = String.format("{%s: ", symbol);

			int i = 0;
			for(SignalItem item : matchingRules) {
				message = String.format("%s%s", message, item.getShortDescription());
				// The counter is tested after each append, so at most five descriptions are added.
				// For i from 0 to 3 the test fails; at i == 4 the test 4 > 3 breaks the loop.
				if (i++ > 3)
					break;
			}
			message = message + "} ";
		}

		return message;
	}
	
	/**
	 * Walks the group in order and keeps building one message. The length check runs only after a
	 * block is added, so the final text can pass 512 characters by up to one block.
	 */
	void sendResult() {
		String message = null;
		for (int i=0; i<state.alarmGroup.size(); ++i) {
			String symbol = state.alarmGroup.getAt(i);
			Vector<SignalItem> symbolAlarms = state.alarms.getItemsBySymbol(symbol);
			Vector<SignalItem> rules = AlertRules.selectMatchingRules(state, symbol, symbolAlarms); 
			message = buildSummary(symbol, rules, message);
			if (message != null && message.length() > 512)
				break;
		}
		
		callback.onResult(message != null && message.length() > 0, message);
	}
}
