/*
 * Sets the single wake-up alarm that sends AlarmReceiver's action, with a delay that depends on
 * the local time of day.
 */
package com.lanvedex.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.ui.FileStore;

import java.util.Calendar;

public class AlarmScheduler {
	public static void scheduleAlarm(Context context) {
		
		FileStore.init(context);
		
		// Construct an intent that will execute the AlarmReceiver
		AlarmManager	am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent 			intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(AlarmReceiver.alarmAction);
		// The intent and request code 0 are the same on every call, so the PendingIntent matches.
		// AlarmManager.set with a matching PendingIntent replaces the earlier alarm, so repeated
		// calls keep only one check pending.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		
		Calendar cal = Calendar.getInstance();
		
		// The delay to the next check depends on the time of day
		cal.setTimeInMillis(System.currentTimeMillis());
		// Gives the time in decimal hours, so 10:45 becomes 10.75. The thresholds below use this
		// form, which makes 15.3 about 15:18, not 15:30.
		float t = cal.get(Calendar.HOUR_OF_DAY) + (float)cal.get(Calendar.MINUTE) / 60;
				
		// Examples: at 10:45 the delay is 15 minutes, at 20:00 or 03:00 it is 120 minutes, and at
		// 07:00 it is 30 minutes.
		if (t >= 8.3F && t < 15.3)
		{
			cal.add(Calendar.MINUTE, 15);
		}
		else if (t < 6 || t > 15.3) {
			cal.add(Calendar.MINUTE, 120);
		}
		else {
			cal.add(Calendar.MINUTE, 30);
		}
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
	}
}
