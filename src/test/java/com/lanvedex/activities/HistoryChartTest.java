/*
 * Robolectric tests of ActivityHistoryChart. Before each test a fresh account signs in against the
 * class-wide stub server, and open() starts the chart for FPT the way the market screen does, then
 * waits for bars. The helpers find action-bar buttons by their ReorderItem tag, pick popup items
 * and confirm dialogs through Robolectric shadows, send raw touches, and render the window to a
 * bitmap whose lit pixels are counted. Settings the screen changes are read back from the
 * ChartState singleton and from files under DataPaths.dataDir, so a test that changes shared state
 * puts it back.
 */
package com.lanvedex.activities;

import static lanvedex.framework.AppHost.await;
import static lanvedex.framework.AppHost.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.alarm.DataPaths;
import app.chart2.ChartScreen;
import app.chart3.ChartView;
import app.chart3.MasterChartView;
import app.ui.DataReader;
import app.ui.FileStore;

import com.lanvedex.views.ReorderItem;
import com.widget.ActivityWidgetSetup;
import com.woxthebox.draglistview.DragListView;

import java.io.File;
import java.io.FileOutputStream;

import lanvedex.framework.AppHost;
import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The history chart screen as the app opens it after sign-in, with bars from the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryChartTest {
    /**
     * Counts sign-ins across the class so that every test registers with its own address.
     */
    static int accounts;
    MainActivity main;
    ActivityHistoryChart chart;
    ChartScreen screen;
    ChartSeries share;
    ChartState state;

    @ClassRule
    public static final TestRule stub = AppHost.stubServer();

    @Before
    public void signInAndOpenChart() throws Exception {
        // Runs before every test, so each test starts on a newly launched MainActivity with a new
        // account.
        main = AppHost.registerAndSignIn(AppHost.launch(server), "chart" + (++accounts) + "@mail.example");
        state = ChartState.getInstance();
        open("FPT");
    }

    /** Opens the chart as the market screen does: a reset daily series handed to ActivityHistoryChart.start. */
    void open(String symbol) {
        share = state.symbolIndex.getProductByName(symbol);
        // The series is reset before start, so the wait at the end of open() only passes once this
        // open has loaded its bars.
        share.setActiveFlag(false);
        share.reset();
        ActivityHistoryChart.start(main, share, null);
        // The activity is built from the intent that start recorded on main, so it gets the same
        // extras a real launch would.
        chart = Robolectric.buildActivity(ActivityHistoryChart.class, shadowOf(main).getNextStartedActivity()).setup().get();
        screen = chart.chartView;
        // Waits for more than 300 bars and for the master frame, because master() and pane() need
        // that frame to exist.
        await(() -> share.getCount() > 300 && screen.findViewById(R.id.frameChartMaster) != null);
    }

    static String message() {
        // String.valueOf turns a null message into "null", so an assertion then fails on a text
        // mismatch rather than a null.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    MasterChartView master() {
        // The master chart is taken to be the first child of its frame.
        return (MasterChartView) ((ViewGroup) screen.findViewById(R.id.frameChartMaster)).getChildAt(0);
    }

    ChartView pane(int id) {
        // The pane group also holds other views, such as the change-indicator button, so its
        // children are searched for the first ChartView; null means none is there.
        ViewGroup g = screen.findViewById(id);
        for (int i = 0; i < g.getChildCount(); i++)
            if (g.getChildAt(i) instanceof ChartView) return (ChartView) g.getChildAt(i);
        return null;
    }

    /** Taps the action-bar button of an event id (or the settings button with 0). */
    void tap(int eventId) {
        LinearLayout bar = chart.findViewById(R.id.buttonsLayout);
        for (int i = 0; i < bar.getChildCount(); i++) {
            Object tag = bar.getChildAt(i).getTag();
            // A tagged child matches when its itemId equals eventId. The untagged settings button
            // matches only for eventId 0, and only if it is the last child. Anything else is
            // skipped, and the AssertionError below follows if nothing matches.
            if (tag == null ? eventId == 0 && i == bar.getChildCount() - 1 : ((ReorderItem) tag).itemId == eventId) {
                bar.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no button " + eventId);
    }

    static void pick(int item) {
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly on the menu item, and the looper is then drained so any
        // work it posts has run before the assertions.
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().getItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void touch(View v, int action, int x, int y) {
        // Down time and meta state are 0; only the action and the coordinates matter to the views.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Lays the screen out at 720x1280 and draws it, as the device would. */
    Bitmap draw() {
        View root = chart.getWindow().getDecorView();
        // 720x1280 px matches the 360x640 dp xhdpi configuration above, so the layout has the same
        // size as on the device.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        return b;
    }

    /**
     * Samples every second row and column in [top, bottom) and counts pixels whose RGB is not
     * zero, ignoring alpha. A 720 px wide band 200 px high gives 360 x 100 = 36000 samples, so the
     * 2000 used below needs only a small share of them lit.
     */
    static int litPixels(Bitmap b, int top, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y += 2)
            for (int x = 0; x < b.getWidth(); x += 2)
                if ((b.getPixel(x, y) & 0xFFFFFF) != 0) n++;
        return n;
    }

    @Test
    public void openLoadsBarsAndDrawsMasterAndPanes() throws Exception {
        // The bars for a symbol are stored in a file named after it in the data directory.
        await(() -> new File(DataPaths.dataDir, "FPT").length() > 0);
        // By default two panes are in use: sub2 is shown and sub3 has not been added to the
        // screen.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.chart_sub2).getVisibility());
        assertNull(screen.findViewById(R.id.chart_sub3));
        assertNotNull(pane(R.id.chart_sub1));
        tap(2400);
        pick(1); // candles
        Bitmap b = draw();
        // The rendered frame is kept under target for inspection; it does not affect the
        // assertions.
        try (FileOutputStream out = new FileOutputStream("target/history_chart.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int[] loc = new int[2];
        master().getLocationInWindow(loc);
        // The band starts at the master's top edge in window coordinates and is as tall as the
        // master.
        assertTrue(litPixels(b, loc[1], loc[1] + master().getHeight()) > 2000);
        pane(R.id.chart_sub1).getLocationInWindow(loc);
        assertTrue(litPixels(b, loc[1], loc[1] + pane(R.id.chart_sub1).getHeight()) > 2000);
    }

    @Test
    public void chartTypeRangeAndBarInterval() {
        tap(2400);
        pick(1);
        // After the chart-type pick the master reports type 2 and the pane count stays at 2.
        assertEquals(2, master().getChartType());
        assertEquals(2, state.subchartCount);
        screen.findViewById(R.id.buttonTimeRange).performClick();
        // Item 4 of the range menu selects rangeE, which the range button shows as "1n".
        pick(4);
        assertEquals(ChartSeries.rangeE, share.getPeriod());
        assertEquals("1n", ((TextView) screen.findViewById(R.id.buttonTimeRangeText)).getText().toString());
        int days = share.getCount();
        screen.findViewById(R.id.buttonTimeStamp).performClick();
        assertEquals(ChartSeries.PERIOD_WEEK, share.periodType);
        assertEquals("week", ((TextView) screen.findViewById(R.id.buttonTimeStampText)).getText().toString());
        // Switching to weekly bars must leave fewer than a quarter of the daily count; with 1000
        // daily bars there must be fewer than 250 weekly ones.
        assertTrue(share.getCount() < days / 4);
        // The event is sent straight to the screen with no source view, as a button would send it.
        screen.dispatchEvent(null, 2605); // range event: the last daily range, 3 years
        assertEquals(ChartSeries.rangeG, share.getPeriod());
        assertEquals("3n", ((TextView) screen.findViewById(R.id.buttonTimeRangeText)).getText().toString());
        draw();
    }

    @Test
    public void eachOverlayTogglesOnTheMasterChart() {
        // Paired by index: tapping events[i] must add sub-chart types[i] to the master, for
        // example 2401 adds type 6.
        int[] events = {2401, 2402, 2404, 2410, 2409, 2408};
        int[] types = {6, 23, 7, 35, 28, 8};
        for (int i = 0; i < events.length; i++) {
            tap(events[i]);
            assertTrue(master().hasSubChart(types[i]));
        }
        tap(2403);
        // The positive button confirms the dialog, and only then is the moving average added.
        ok(); // moving averages dialog: Draw
        assertTrue(master().hasSma());
        tap(2412);
        ok(); // pivot points settings
        assertTrue(master().hasSubChart(40));
        draw();
        // A second tap on 2401 toggles type 6 off again.
        tap(2401);
        assertFalse(master().hasSubChart(6));
        // The persisted attached record is read back as its first two ints.
        DataReader attached = FileStore.read(DataPaths.dataDir, "attached");
        assertEquals(1, attached.readInt());
        assertEquals(6, attached.readInt());
    }

    @Test
    public void eachPaneIndicatorWithItsSettings() {
        // Listed in the order of the indicator rows, so choosing row i must set indicatorValues[0]
        // to ids[i].
        int[] ids = {26, 13, 38, 41, 36, 17, 39, 32, 37, 15, 9, 24, 31, 18, 14, 33, 10, 11, 21, 25, 29, 30, 34, 12};
        View sub1 = screen.findViewById(R.id.chart_sub1);
        for (int i = 0; i < ids.length; i++) {
            sub1.findViewById(R.id.button_changeSubChart).performClick();
            ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
            View row = list.getAdapter().getView(i, null, list);
            // Only rows with a visible settings button open a settings dialog before the row is
            // chosen.
            if (row.findViewById(R.id.menuConfig).getVisibility() == View.VISIBLE) {
                row.findViewById(R.id.menuConfig).performClick();
                AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
                ok(); // the values shown are accepted as they are
                // Accepting the shown values must not open another dialog, such as an error
                // message.
                assertTrue(ShadowAlertDialog.getLatestAlertDialog() == settings);
            }
            row.performClick();
            assertEquals(ids[i], state.indicatorValues[0]);
            ChartView pane = pane(R.id.chart_sub1);
            // Each pane is laid out and drawn offscreen, so drawing fails in this loop for any
            // indicator that cannot draw.
            pane.layout(0, 0, 360, 200);
            pane.draw(new Canvas(Bitmap.createBitmap(360, 200, Bitmap.Config.ARGB_8888)));
        }
        // RSI settings: a period out of range is refused with its message
        sub1.findViewById(R.id.button_changeSubChart).performClick();
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Opens the settings button of row 14.
        list.getAdapter().getView(14, null, list).findViewById(R.id.menuConfig).performClick();
        AlertDialog rsi = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rsi.findViewById(R.id.field0)).setText("500");
        ok();
        // 500 is out of the allowed range, so the message dialog appears and the stored period
        // keeps its value of 14.
        assertEquals("RSI loop back must be in range: 1 - 200", message());
        assertEquals(14, (int) state.dParams[0]);
        // pane count: three panes, the master chart type untouched
        int type = state.subchartCount;
        sub1.findViewById(R.id.button_sub_nums).performClick();
        pick(2);
        assertEquals(3, state.axisMode);
        assertEquals(type, state.subchartCount);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.chart_sub3).getVisibility());
    }

    @Test
    public void drawingIsKeptPerSymbolAndDeleted() {
        tap(2405);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.drawer_frame).getVisibility());
        screen.findViewById(R.id.draw_trend).performClick();
        MasterChartView m = master();
        // The trend line starts at one fifth of the width and half the height and moves 10 px
        // right and 5 px down per step, ending at (x + 50, y + 25).
        int x = m.getW() / 5, y = m.getH() / 2;
        touch(m, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 5; i++) touch(m, MotionEvent.ACTION_MOVE, x + 10 * i, y + 5 * i);
        touch(m, MotionEvent.ACTION_UP, x + 50, y + 25);
        // Drawings are saved in a file per symbol, named draw_ plus the symbol.
        File fpt = new File(DataPaths.dataDir, "com/data/draw_FPT");
        assertTrue(fpt.exists());
        open("VNM");
        tap(2405);
        screen.findViewById(R.id.draw_menu_remove).performClick();
        // VNM has no drawing, so remove leaves no file for it.
        assertFalse(new File(DataPaths.dataDir, "com/data/draw_VNM").exists());
        open("FPT");
        tap(2405);
        screen.findViewById(R.id.draw_menu_remove).performClick(); // selects the loaded drawing
        assertTrue(fpt.exists());
        // The second remove, with the loaded drawing selected, deletes FPT's file.
        screen.findViewById(R.id.draw_menu_remove).performClick();
        assertFalse(fpt.exists());
    }

    @Test
    public void touchMovesTheCursor() {
        MasterChartView m = master();
        draw();
        // The screen is drawn first so the master has its size before the touches.
        int before = share.getCurrentIndex();
        touch(m, MotionEvent.ACTION_DOWN, m.getW() / 2, m.getH() / 2);
        touch(m, MotionEvent.ACTION_MOVE, 20, m.getH() / 2);
        touch(m, MotionEvent.ACTION_UP, 20, m.getH() / 2);
        // Dragging from the centre to x = 20 must move the cursor to an earlier bar.
        assertTrue(share.getCurrentIndex() < before);
    }

    @Test
    public void infoButtonShowsTheFundamentals() {
        // GAS is opened because its fundamentals come from the stub server with the values checked
        // below.
        open("GAS");
        View info = screen.findViewById(R.id.master_chart_info);
        screen.findViewById(R.id.buttonInfo).performClick();
        assertEquals(View.VISIBLE, info.getVisibility());
        // The fields show two decimals, comma thousands separators and a unit suffix.
        assertEquals("14.30", ((TextView) info.findViewById(R.id.info_pe)).getText().toString());
        assertEquals("4.90", ((TextView) info.findViewById(R.id.info_eps)).getText().toString());
        assertEquals("2,342,000,000", ((TextView) info.findViewById(R.id.info_niemyet)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.info_vonhoa)).getText().toString().endsWith(" tỉ"));
    }

    @Test
    public void reorderedAndUntickedButtonsRebuildTheBar() {
        // Button 0 is the settings button, and item 1 of its menu starts ActivityReorderButtons.
        tap(0);
        pick(1);
        ActivityReorderButtons reorder = Robolectric.buildActivity(ActivityReorderButtons.class,
                shadowOf(chart).getNextStartedActivity()).setup().get();
        DragListView list = reorder.findViewById(R.id.view_draglistview);
        // Moving item 0 to position 1 puts 2401 first.
        list.getAdapter().changeItemPosition(0, 1);
        assertEquals(2401, list.getAdapter().getItemId(0));
        // The RecyclerView must be measured and laid out before findViewHolderForAdapterPosition
        // can return a holder.
        list.getRecyclerView().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.getRecyclerView().layout(0, 0, 720, 1200);
        list.getRecyclerView().findViewHolderForAdapterPosition(2).itemView.performClick(); // untick 2403
        // Confirming rebuilds the chart's bar in the new order, and the unticked button is left
        // out.
        reorder.findViewById(R.id.tvRightButton).performClick();
        LinearLayout bar = chart.findViewById(R.id.buttonsLayout);
        assertEquals(2401, ((ReorderItem) bar.getChildAt(0).getTag()).itemId);
        assertEquals(2400, ((ReorderItem) bar.getChildAt(1).getTag()).itemId);
        assertEquals(2404, ((ReorderItem) bar.getChildAt(2).getTag()).itemId);
    }

    @Test
    public void widgetImageIsWrittenByChartScreen() throws Exception {
        // A one-element array lets the callback pass the saved path back out.
        String[] saved = new String[1];
        ActivityWidgetSetup.saveChartImage(main, "FPT", path -> saved[0] = path);
        assertEquals(DataPaths.dataDir + "/widget.png", saved[0]);
        byte[] png = java.nio.file.Files.readAllBytes(new File(saved[0]).toPath());
        Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(1024, b.getWidth());
        // A 1024 px band of the widget image must have more than 5000 lit samples.
        assertTrue(litPixels(b, 0, 1024) > 5000);
        // four panes asked for: the three built in widget mode are drawn
        state.widgetSubchartCount = 4;
        saved[0] = null;
        ActivityWidgetSetup.saveChartImage(main, "FPT", path -> saved[0] = path);
        state.widgetSubchartCount = 2;
        assertEquals(DataPaths.dataDir + "/widget.png", saved[0]);
    }

    @Test
    public void rotationKeepsTheShareAndItsSymbolStrip() {
        app.alarm.NameRegistry list = new app.alarm.NameRegistry();
        list.add("VNM");
        list.add("FPT");
        ActivityHistoryChart.start(main, share, list);
        chart = Robolectric.buildActivity(ActivityHistoryChart.class, shadowOf(main).getNextStartedActivity())
                .setup().recreate().get();
        assertEquals(View.VISIBLE, chart.findViewById(R.id.share_list_frame).getVisibility());
        // Running the looper 250 ms ahead lets the posted styling of the symbol strip run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        ViewGroup tabs = (ViewGroup) ((ViewGroup) chart.findViewById(R.id.share_list)).getChildAt(0);
        // The tabs follow the list order, so index 1 is FPT, and white text marks it as the open
        // share.
        assertEquals(android.graphics.Color.WHITE, ((TextView) tabs.getChildAt(1)).getCurrentTextColor()); // FPT
    }
}
