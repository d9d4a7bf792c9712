/*
 * A Firebase messaging service that keeps the device token in static fields and passes each
 * incoming data message to AlarmController. onNewToken only stores the token and raises
 * tokenChanged; this class never clears the flag. showNotification builds a notification whose tap
 * carries the push data as a JSON string extra.
 */
package com.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvedex.activities.ActivitySiginManager;

import org.json.JSONObject;

import app.alarm.AlarmController;
import app.json.SafeJsonObject;
import lanvedex.framework.R;

/**
 * Receives the server's price-alarm pushes. The device token goes to the server in frame 160
 * with the next request once tokenChanged is set.
 */
public class FCMNotificationService extends FirebaseMessagingService {
    public static boolean tokenChanged;
    public static String deviceToken;

    // Nothing to start here: the token arrives through onNewToken, which marks it for the next request.
    public static void register(Context context) {
    }

    @Override
    public void onNewToken(String token) {
        deviceToken = token;
        tokenChanged = true;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The message's string key/value data map is copied into a JSONObject and wrapped as a
        // SafeJsonObject before AlarmController gets it.
        AlarmController.notifyAlarm(this, SafeJsonObject.fromJsonObject(new JSONObject(message.getData())));
    }

    // A tap opens the sign-in screen with the push data, which passes it on to MainActivity.
    public void showNotification(int id, String title, SafeJsonObject data) {
        Intent intent = new Intent(this, ActivitySiginManager.class);
        intent.putExtra("json_data", data.toJsonString());
        // With the notification id as the request code there is one PendingIntent per id, and
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Auto-cancel removes the notification when it is tapped, and posting again with the same
        // id replaces it.
        Notification notification = new Notification.Builder(this)
                .setContentTitle(title)
                .setSmallIcon(R.mipmap.notification_alarm)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }
}
