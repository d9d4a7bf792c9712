package com.lanvedex.notification;

import static lanvedex.framework.AppHost.await;
import static lanvedex.framework.AppHost.server;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.alarm.ChartState;
import app.alert.signals.AlertRules;
import app.alert.signals.SignalItem;
import app.json.SafeJsonObject;

import net.obderia.HttpPostTask;

import java.util.TimeZone;

import lanvedex.framework.AppHost;
import lanvedex.framework.MainActivity;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The background technical-alarm check as Android delivers its broadcasts, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    static int accounts;
    static final TimeZone zone = TimeZone.getDefault();
    Application app = RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @ClassRule
    public static final TestRule stub = AppHost.stubServer();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Waits until no request is in flight and the main looper has nothing left to run. */
    public static void awaitQuiet() {
        await(() -> {
            boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof HttpPostTask && t.isAlive());
            return !busy && shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /** Makes the local time of day hour:minute (seconds as they are) by moving the default time zone; returns now. */
    static long clock(int hour, int minute) {
        long now = System.currentTimeMillis();
        int m = (int) Math.floorMod(hour * 60 + minute - now / 60000 % 1440 + 720, 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", m < 0 ? "-" : "+", Math.abs(m) / 60, Math.abs(m) % 60)));
        return now;
    }

    /** Minutes from then to the check armed last. */
    long armedIn(long then) {
        return (alarms.peekNextScheduledAlarm().triggerAtTime - then) / 60000;
    }

    void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Alarms the symbol with a price rule: 520 "price above" or 521 "price below" 0.001 (thousandths). */
    static void rule(String symbol, int type) {
        SignalItem rule = AlertRules.createRule(type, "", true);
        rule.dictionary = new SafeJsonObject();
        rule.dictionary.putValue((Object) 1, "value");
        ChartState.getInstance().alarms.getOrCreate(symbol);
        ChartState.getInstance().alarms.getItemsBySymbol(symbol).add(rule);
        ChartState.getInstance().alarms.saveToFile();
    }

    /** Fires the armed check at hour:minute (the zone goes back once the next check is armed); returns when it is over. */
    long fire(int hour, int minute) throws Exception {
        long now = clock(hour, minute);
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        TimeZone.setDefault(zone);
        awaitQuiet();
        return now;
    }

    @Test
    public void checkNotifiesTheHitsAndArmsTheNextCheck() throws Exception {
        AppHost.registerAndSignIn(AppHost.launch(server), "alarm" + (++accounts) + "@mail.example");
        rule("FPT", 520);
        rule("FPT", 521);
        rule("VNM", 521);
        boot();
        long now = fire(10, 0);
        assertEquals(15, armedIn(now));
        assertEquals(1, shadowOf(notifications).size());
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("lanvedex: Có cảnh báo", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("{FPT: Giá > 1} ", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        notifications.cancelAll();
        ChartState.getInstance().alarms.removeBySymbol("FPT");
        ChartState.getInstance().alarms.saveToFile();
        now = fire(20, 0);
        assertEquals(120, armedIn(now));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void bootArmsTheCheckByTimeOfDay() {
        long now = clock(10, 0);
        boot();
        assertEquals(15, armedIn(now));
        now = clock(7, 0);
        boot();
        assertEquals(30, armedIn(now));
        now = clock(5, 0);
        boot();
        assertEquals(120, armedIn(now));
    }
}
