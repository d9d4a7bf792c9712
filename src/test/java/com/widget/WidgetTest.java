/*
 * Drives the home-screen widget end to end under Robolectric. The Launcher shadow fans
 * provider-wide updates out to every placed widget id. place() creates a widget, and runServices()
 * then plays the services the app queued, one at a time, so the RemoteViews the shadow holds
 * reflect each finished update. Tests change state through the setup activity or GlobalData and
 * tap widget views; those taps queue more services, which runServices must drain before the
 * asserts. The stub server rule supplies the quote data, and the static accounts counter keeps
 * every registered email distinct across the class.
 */
package com.widget;

import static com.lanvedex.notification.AlarmReceiverTest.awaitQuiet;
import static lanvedex.framework.AppHost.await;
import static lanvedex.framework.AppHost.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.alarm.ChartState;
import app.alarm.DataPaths;
import app.alarm.GlobalData;
import app.alarm.NameRegistry;
import app.alarm.RecordView;

import com.lanvedex.activities.ActivitySiginManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import lanvedex.framework.AppHost;
import lanvedex.framework.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget and its setup screen as Android starts them, with data from the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = WidgetTest.Launcher.class)
public class WidgetTest {
    /** Stands in for the launcher's widget host: an update sent for the provider reaches each of its placed widgets. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        /**
         * The app updates by provider name, while the shadow keeps views per widget id. This looks
         * up every id placed for the provider and forwards the views to the id-based overload, so
         * getViewFor returns what the app last sent.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Static so that it survives the fresh instance JUnit makes for each test. Each registering
     * test bumps it to get a new address, for example widget1 and then widget2, because the stub
     * server and its accounts live for the whole class.
     */
    static int accounts;
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the manager Android hands the app; the widget's views are created and read
     * through it.
     */
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Id of the widget that place() created; view() and tap() look only at this one.
     */
    int widget;

    /**
     * Starts the stub server before the first test and sets AppHost.server, which the tests pass
     * to launch().
     */
    @ClassRule
    public static final TestRule stub = AppHost.stubServer();

    /** Places the widget on the home screen; its first update runs. */
    void place() {
        // createWidget runs the provider's first update. The provider's work arrives as
        // started-service intents, which runServices then executes.
        widget = widgets.createWidget(LanvedexWidgetProvider.class, R.layout.widget_layout);
        runServices();
    }

    /** Runs the services the app asked Android to start, in order, until none is left. */
    void runServices() {
        // Each getNextStartedService call removes one queued intent. The loop therefore also picks
        // up services that the services it runs start themselves, and it ends when the queue is
        // empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Only two service classes are expected here: any intent not naming
            // UpdateWidgetService is built as UpdateDataWidgetService.
            Class<? extends Service> c = i.getComponent().getClassName().equals(UpdateWidgetService.class.getName())
                    ? UpdateWidgetService.class : UpdateDataWidgetService.class;
            // A fresh service is built for every intent and is given no flags and start id 1; it
            // is never destroyed here.
            Robolectric.buildService(c, i).create().startCommand(0, 1);
            // After awaitQuiet returns, one simulated second on the main looper runs the callbacks
            // the service posted, including ones delayed by up to a second, before the next intent
            // starts.
            awaitQuiet();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Taps a view of the placed widget. */
    void tap(int id) {
        // The click runs whatever the RemoteViews bound to that view. Idling the main looper lets
        // the resulting broadcast be handled, but queued services are not run; callers call
        // runServices when they need them.
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks the id up in the view tree the shadow built from the latest RemoteViews for this
     * widget, so it only reflects updates applied so far.
     */
    View view(int id) {
        return widgets.getViewFor(widget).findViewById(id);
    }

    /**
     * The floating button opens an AlertDialog whose custom view has the text field at child 0 and
     * the confirm control at child 1. This helper depends on that child order.
     */
    static void add(ActivityWidgetSetup setup, String symbol) {
        setup.findViewById(R.id.floatingButton).performClick();
        ViewGroup form = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) form.getChildAt(0)).setText(symbol);
        form.getChildAt(1).performClick();
    }

    /**
     * Measure and layout must come before draw, or the view would draw at zero size. The PNG is
     * for looking at only; nothing asserts on it.
     */
    static void png(View v, int w, int h, String name) throws Exception {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The group FPT, VNM is built through the setup screen, and its first entry becomes
     * widget_symbol. After the queued services run, the title, the price text and its colour must
     * match the quote the loader holds for FPT. Deleting FPT's history file and tapping refresh
     * must make the services write it again.
     */
    @Test
    public void setupSavesTheGroupAndTheWidgetShowsItsSymbolThenRefreshes() throws Exception {
        AppHost.registerAndSignIn(AppHost.launch(server), "widget" + (++accounts) + "@mail.example");
        place();
        ActivityWidgetSetup setup = Robolectric.buildActivity(ActivityWidgetSetup.class).setup().get();
        add(setup, "FPT");
        add(setup, "VNM");
        awaitQuiet();
        png(setup.getWindow().getDecorView(), 720, 1280, "widget_setup.png");
        // Leaving the setup screen is the step that saves the group and the chosen symbol; idling
        // lets that finish before they are read back.
        setup.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        NameRegistry group = ActivityWidgetSetup.createDefaultGroup();
        assertEquals("FPT VNM", group.getAt(0) + " " + group.getAt(1));
        assertEquals("FPT", GlobalData.getString("widget_symbol"));
        runServices();
        RecordView quote = ChartState.getInstance().dataLoader.lookupRecordByName("FPT", null);
        TextView info = (TextView) view(R.id.widget_symbol_info);
        assertEquals("FPT", ((TextView) view(R.id.widget_symbol_title)).getText().toString());
        // The info text starts with the price to two decimals and an opening parenthesis; for
        // example, a price of 95.5 gives "95.50 (". Both sides use the JVM default locale.
        assertTrue(info.getText().toString().startsWith(String.format("%.2f (", quote.getPrice())));
        // A strictly positive change is green; a zero change counts as red.
        assertEquals(quote.getChange() > 0 ? Color.GREEN : Color.RED, info.getCurrentTextColor());
        File image = new File(DataPaths.dataDir, "widget.png");
        assertTrue(image.length() > 0);
        // The bitmap set on widget_image is 1024 px wide, independent of the 720 px snapshot taken
        // below.
        assertEquals(1024, ((BitmapDrawable) ((ImageView) view(R.id.widget_image)).getDrawable()).getBitmap().getWidth());
        png(widgets.getViewFor(widget), 720, 560, "widget.png");

        // The history file is named after the symbol inside the data dir. The delete must succeed,
        // which proves the first update wrote it.
        File history = new File(DataPaths.dataDir, "FPT");
        assertTrue(history.delete());
        tap(R.id.widget_refresh);
        runServices();
        assertTrue(history.exists());
    }

    /**
     * Runs without signing in. The WIDGET group is seeded directly and widget_symbol is set to its
     * last entry, so the first tap wraps to FPT and the second moves to VNM.
     */
    @Test
    public void nextSymbolMovesThroughTheGroupAndWraps() throws Exception {
        place();
        NameRegistry group = new NameRegistry("WIDGET");
        group.add("FPT");
        group.add("VNM");
        ActivityWidgetSetup.saveGroup(group);
        // putString takes the value first and the key second, the reverse of getString.
        GlobalData.putString("VNM", "widget_symbol");
        GlobalData.save();
        tap(R.id.widget_next_symbol);
        assertEquals("FPT", GlobalData.getString("widget_symbol"));
        // The tap only queues a data update service. This check removes that intent from the
        // queue, so it is never run in this test.
        assertEquals(UpdateDataWidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The tap alone already hides ui_background, before any service has run.
        assertEquals(View.GONE, view(R.id.ui_background).getVisibility());
        tap(R.id.widget_next_symbol);
        assertEquals("VNM", GlobalData.getString("widget_symbol"));
    }

    /**
     * The account is registered but not signed in, so only the saved credentials can get the user
     * through. The settings button must open the sign-in screen with widget=true; that screen must
     * sign in by itself, finish, and start ActivityWidgetSetup with its symbol list visible and a
     * non-empty session.
     */
    @Test
    public void launchSignsInWithTheSavedAccountAndOpensTheSetup() throws Exception {
        AppHost.register(AppHost.launch(server), "widget" + (++accounts) + "@mail.example", "secret");
        place();
        tap(R.id.widget_launch_setting);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertTrue(launch.getBooleanExtra("widget", false));
        ActivitySiginManager signIn = Robolectric.buildActivity(ActivitySiginManager.class, launch).setup().get();
        Intent[] next = new Intent[1];
        // await runs the looper until the sign-in activity starts something. The one-slot array
        // lets the lambda hand that intent out.
        await(() -> (next[0] = shadowOf(signIn).getNextStartedActivity()) != null);
        assertTrue(signIn.isFinishing());
        assertEquals(ActivityWidgetSetup.class.getName(), next[0].getComponent().getClassName());
        ActivityWidgetSetup setup = Robolectric.buildActivity(ActivityWidgetSetup.class, next[0]).setup().get();
        assertEquals(View.VISIBLE, setup.findViewById(R.id.widget_symbols_container).getVisibility());
        assertFalse(ChartState.getInstance().getSession().isEmpty());
    }
}
