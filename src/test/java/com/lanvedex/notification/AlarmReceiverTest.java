/*
 * Tests the background alarm check by sending the broadcasts Android would send and firing the
 * alarms Robolectric has recorded. Time of day is set by moving the default time zone rather than
 * the clock: clock() picks an offset that makes local time the wanted hour and minute, fire() runs
 * the armed check at that local time, and the original zone is put back afterwards. Rules are
 * added to the shared ChartState alarm set and saved before the check runs. The results are read
 * from the notification shadow and from the time of the next armed alarm.
 */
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
import android.widget.TextView;

import app.alarm.ChartState;
import app.alert.signals.AlertRules;
import app.alert.signals.SignalItem;
import app.json.SafeJsonObject;

import net.obderia.HttpPostTask;

import java.io.File;
import java.util.TimeZone;

import lanvedex.framework.AppHost;
import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/** The background technical-alarm check as Android delivers its broadcasts, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmReceiverTest {
    static int accounts;
    /**
     * Captured once when the class loads, so restoreZone and fire can put back the zone the run
     * started with.
     */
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
            // A live HttpPostTask thread means a request is still in flight.
            boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof HttpPostTask && t.isAlive());
            return !busy && shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /** Makes the local time of day hour:minute (seconds as they are) by moving the default time zone; returns now. */
    static long clock(int hour, int minute) {
        long now = System.currentTimeMillis();
        // now / 60000 % 1440 is the current UTC minute of the day. The difference to the target is
        // moved into [-720, 720). At 23:30 UTC (1410) with a target of 10:00 (600): 600 - 1410 +
        // 720 = -90, floorMod gives 1350, and 1350 - 720 = 630, so the zone is GMT+10:30.
        int m = (int) Math.floorMod(hour * 60 + minute - now / 60000 % 1440 + 720, 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", m < 0 ? "-" : "+", Math.abs(m) / 60, Math.abs(m) % 60)));
        return now;
    }

    /** Minutes from then to the check armed last. */
    long armedIn(long then) {
        // Integer division rounds down toward zero, so a trigger 15.5 minutes away counts as 15.
        return (alarms.peekNextScheduledAlarm().triggerAtTime - then) / 60000;
    }

    void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Draining the looper lets the boot receiver run and arm its alarm before the test looks
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Alarms the symbol with a price rule: 520 "price above" or 521 "price below" the value (thousandths). */
    static void rule(String symbol, int type, int value) {
        SignalItem rule = AlertRules.createRule(type, "", true);
        rule.dictionary = new SafeJsonObject();
        rule.dictionary.putValue((Object) value, "value");
        // getOrCreate makes sure the symbol has an entry before its list of items is fetched.
        ChartState.getInstance().alarms.getOrCreate(symbol);
        ChartState.getInstance().alarms.getItemsBySymbol(symbol).add(rule);
        // The whole alarm set is saved after each rule is added.
        ChartState.getInstance().alarms.saveToFile();
    }

    /** Fires the armed check at hour:minute (the zone goes back once the next check is armed); returns when it is over. */
    long fire(int hour, int minute) throws Exception {
        long now = clock(hour, minute);
        // The recorded alarm's PendingIntent is sent while the shifted zone is in effect.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The zone goes back only after the looper has run the receiver, so the next check was
        // armed at the shifted time.
        TimeZone.setDefault(zone);
        awaitQuiet();
        return now;
    }

    @Test
    public void checkNotifiesTheHitsAndArmsTheNextCheck() throws Exception {
        AppHost.registerAndSignIn(AppHost.launch(server), "alarm" + (++accounts) + "@mail.example");
        // "price above" and "price below" FPT's latest close both hold on the latest bar alone
        int latest = Math.round(ChartState.getInstance().dataLoader.lookupRecordByName("FPT", null).getPrice() * 1000);
        rule("FPT", 520, latest);
        rule("FPT", 521, latest);
        rule("VNM", 521, 1);
        rule("ZZZ", 521, 1); // a symbol the server no longer lists: skipped, the others still load
        boot();
        // At 10:00 local time the next check must be armed 15 minutes later.
        long now = fire(10, 0);
        assertEquals(15, armedIn(now));
        assertEquals(1, shadowOf(notifications).size());
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("lanvedex: Có cảnh báo", n.extras.getString(Notification.EXTRA_TITLE));
        // Both FPT hits are joined in one entry, and the VNM rule with value 1 gives no hit.
        assertEquals("{FPT: Giá > " + latest + "Giá < " + latest + "} ", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // the main screen it opens draws the indices of the board that the check reloaded
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        TextView point = main.findViewById(R.id.vnx).findViewById(R.id.point);
        await(() -> point.getText().length() > 0);
        // A snapshot of the opened screen is saved under target for inspection.
        AppHost.snapshot(main, new File("target/alarm_opened.png"));

        notifications.cancelAll();
        ChartState.getInstance().alarms.removeBySymbol("FPT");
        ChartState.getInstance().alarms.saveToFile();
        // With FPT's rules gone, nothing hits, and at 20:00 the next check is armed 120 minutes
        // later.
        now = fire(20, 0);
        assertEquals(120, armedIn(now));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void bootArmsTheCheckByTimeOfDay() {
        // boot() is sent three times, and each time the alarm armed last must match the local
        // time: 15 minutes at 10:00, 30 at 7:00 and 120 at 5:00.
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
