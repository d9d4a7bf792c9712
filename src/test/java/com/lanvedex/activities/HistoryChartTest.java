package com.lanvedex.activities;

import static lanvedex.framework.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.chart2.ChartScreen;

import java.io.File;
import java.io.FileOutputStream;

import lanvedex.framework.AppHost;
import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The history chart screen as the app opens it after sign-in, with bars from the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryChartTest {
    static String server;
    static int accounts;
    MainActivity main;
    ActivityHistoryChart chart;
    ChartScreen screen;
    ChartSeries share;

    @BeforeClass
    public static void startServer() throws Exception {
        server = "http://localhost:" + StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void signInAndOpenChart() throws Exception {
        ActivitySiginManager signIn = AppHost.launch(server);
        String email = "chart" + (++accounts) + "@mail.example";
        signIn.findViewById(R.id.button_register).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText_email)).setText(email);
        ((EditText) d.findViewById(R.id.editText_pass)).setText("secret");
        d.findViewById(R.id.button_register).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Đang kết nối"));
        main = (MainActivity) AppHost.signIn(signIn, email, "secret");
        open("FPT");
    }

    /** Opens the chart as the market screen does: a reset daily series handed to ActivityHistoryChart.start. */
    void open(String symbol) {
        share = ChartState.getInstance().symbolIndex.getProductByName(symbol);
        share.setActiveFlag(false);
        share.reset();
        ActivityHistoryChart.start(main, share, null);
        Intent next = shadowOf(main).getNextStartedActivity();
        chart = Robolectric.buildActivity(ActivityHistoryChart.class, next).setup().get();
        screen = chart.chartView;
        await(() -> share.getCount() > 300 && screen.findViewById(R.id.frameChartMaster) != null);
    }

    Bitmap draw() {
        View root = chart.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        return b;
    }

    @Test
    public void openShowsBarsAndPanes() throws Exception {
        ViewGroup master = screen.findViewById(R.id.frameChartMaster);
        assertEquals(1, master.getChildCount());
        Bitmap b = draw();
        File f = new File("target/history_chart.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(f.length() > 0);
    }
}
