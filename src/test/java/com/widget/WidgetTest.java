package com.widget;

import static com.lanvedex.notification.AlarmReceiverTest.awaitQuiet;
import static lanvedex.framework.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import com.lanvedex.notification.AlarmReceiverTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import lanvedex.framework.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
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

import stubserver.StubServer;

/** The home-screen widget and its setup screen as Android starts them, with data from the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = WidgetTest.Launcher.class)
public class WidgetTest {
    /** Stands in for the launcher's widget host: a provider-wide update reaches every placed widget of that provider. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    static String server;
    static int accounts;
    Application app = RuntimeEnvironment.getApplication();
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    int widget;

    @BeforeClass
    public static void startServer() throws Exception {
        server = "http://localhost:" + StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /** Places the widget on the home screen (the provider's first update). */
    void place() {
        widget = widgets.createWidget(LanvedexWidgetProvider.class, R.layout.widget_layout);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services Android was asked to start, until none is left; idles the main looper after each. */
    void runServices() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("SERVICE " + i);
            Class<? extends android.app.Service> c = i.getComponent().getClassName().endsWith("UpdateWidgetService")
                    ? UpdateWidgetService.class : UpdateDataWidgetService.class;
            Robolectric.buildService(c, i).create().startCommand(0, 1);
            awaitQuiet();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    void tap(String action) {
        app.sendBroadcast(new Intent(app, LanvedexWidgetProvider.class).setAction(action)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, "" + widget));
        shadowOf(Looper.getMainLooper()).idle();
    }

    View view(int id) {
        return widgets.getViewFor(widget).findViewById(id);
    }

    static void add(ActivityWidgetSetup setup, String symbol) {
        setup.findViewById(R.id.floatingButton).performClick();
        ViewGroup form = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) form.getChildAt(0)).setText(symbol);
        form.getChildAt(1).performClick();
    }

    static void png(Bitmap b, String name) throws Exception {
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void setupSavesTheGroupAndTheWidgetShowsItsFirstSymbol() throws Exception {
        AlarmReceiverTest.signIn(server, "widget" + (++accounts) + "@mail.example");
        place();
        runServices();
        ActivityWidgetSetup setup = Robolectric.buildActivity(ActivityWidgetSetup.class).setup().get();
        add(setup, "FPT");
        add(setup, "VNM");
        awaitQuiet();
        View root = setup.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap shot = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        png(shot, "widget_setup.png");
        setup.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ActivityWidgetSetup.createDefaultGroup().size());
        assertEquals("FPT", GlobalData.getString("widget_symbol"));
        runServices();
        System.out.println("TITLE " + ((TextView) view(R.id.widget_symbol_title)).getText() + " INFO " + ((TextView) view(R.id.widget_symbol_info)).getText());
        Files.copy(new File(DataPaths.dataDir, "widget.png").toPath(), new File("target/widget.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        tap("ACTION_REFRESH");
        runServices();
        System.out.println("TITLE " + ((TextView) view(R.id.widget_symbol_title)).getText() + " INFO " + ((TextView) view(R.id.widget_symbol_info)).getText());
        View v = widgets.getViewFor(widget);
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 560);
        Bitmap w = Bitmap.createBitmap(720, 560, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(w));
        png(w, "widget_view.png");
    }
}
