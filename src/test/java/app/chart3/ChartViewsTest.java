/*
 * Draws chart3 views into off-screen bitmaps with Robolectric's native graphics, then checks the
 * numbers they compute and the pixels they paint. Each test starts from the series built in
 * series(), or puts its own series in share before attaching views, so a view reads whatever share
 * holds when it is attached. attach() hands the series to a view and draws it once. The assertions
 * read the view fields and the static ChartSeries arrays only after that draw. The bubble and
 * intraday tests build their own inputs and never touch share.
 */
package app.chart3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.alarm.NameRegistry;
import app.alarm.PriceSeries;
import app.alarm.RecordView;
import app.ui.DataReader;
import app.ui.DataWriter;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The chart3 views drawn off-screen over a small known daily series. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChartViewsTest {
    /**
     * Re-initialized before every test; the pivot test sets widgetPeriod on it, which changes how
     * views attached afterwards group the bars.
     */
    ChartState state;
    /**
     * The series each attach() gives to a view; several tests replace it with their own series
     * before attaching.
     */
    ChartSeries share;

    /**
     * 60 weekday bars from Monday 1 Jan 2024 (12 whole weeks): close zigzags up (+4, -2) from 100,
     * high = close + 2, low = close - 3, open = close - 1, volume 1000 + 100 i.
     */
    @Before
    public void series() {
        state = ChartState.initialize(RuntimeEnvironment.getApplication(), true);
        share = new ChartSeries(state);
        share.name = "TST";
        // Dates are packed with the year above bit 16, the month in bits 8 to 15 and the day in
        // the low byte. The calendar advances on every pass, but only weekdays 0 to 4 add a bar
        // and advance i.
        int year = 2024, month = 1, day = 1, weekday = 0;
        for (int i = 0; i < 60; ) {
            if (weekday < 5) {
                // i = 0, 1, 2, 3 gives closes 100, 104, 102, 106: odd bars get the extra 3.
                float c = 100 + i + 3 * (i % 2);
                // Arguments follow the order open, close, a 0 third value, high, low, volume,
                // packed date.
                share.addEntry(c - 1, c, 0, c + 2, c - 3, 1000 + 100 * i, year << 16 | month << 8 | day);
                i++;
            }
            weekday = (weekday + 1) % 7;
            // Every month gets 31 days except the second, which gets 29; that is only correct for
            // the months the 84 calendar days reach.
            if (++day > (month == 2 ? 29 : 31)) {
                day = 1;
                month++;
            }
        }
        // The period is set before resetState(); every series built below keeps the same order.
        share.setPeriod(ChartSeries.rangeC);
        share.resetState();
    }

    /**
     * Layout must come before draw, because a view that has not been laid out has zero size. Every
     * pixel scan below assumes this 720 x 400 frame.
     */
    static Bitmap draw(View v) {
        v.layout(0, 0, 720, 400);
        Bitmap b = Bitmap.createBitmap(720, 400, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /**
     * Returns the view so callers can cast it and read its fields; the single draw is the only
     * step that runs before the assertions read them.
     */
    ChartView attach(ChartView v) {
        v.setShare(share);
        draw(v);
        return v;
    }

    @Test
    public void eachIndicatorPaneComputesTheIndicatorItNames() {
        float[][] outputs = {ChartSeries.rateChange, ChartSeries.ppoLine, ChartSeries.obv, ChartSeries.sarValue};
        // These output arrays are static and shared between tests. Filling them with NaN first
        // stops values left by an earlier test from passing, because every comparison with NaN is
        // false.
        for (float[] a : outputs) Arrays.fill(a, Float.NaN);
        OscillatorView trix = new OscillatorView(RuntimeEnvironment.getApplication(), state.getFontSmall());
        trix.setChartType(25);
        attach(trix);
        attach(new PvoSigChart(RuntimeEnvironment.getApplication(), state.getFontSmall()));
        attach(new OnBalanceVolumeChart(RuntimeEnvironment.getApplication(), state.getFontSmall()));
        attach(new ParabolicSarChart(RuntimeEnvironment.getApplication(), state.getFontSmall()));
        int last = share.getCount() - 1;
        assertTrue(ChartSeries.rateChange[last] > 0); // rising closes: positive TRIX
        assertTrue(ChartSeries.ppoLine[last] > 0); // rising volume: fast EMA above slow
        // close up 4 on bar 1 (volume 1100), down 2 on bar 2 (volume 1200); last volume < 100000: in hundreds
        assertEquals(11, ChartSeries.obv[1], 1e-4);
        // Bar 1 adds 1100 and bar 2 subtracts 1200, so the total is 1100 - 1200 = -100, which is
        // -1 in hundreds.
        assertEquals(-1, ChartSeries.obv[2], 1e-4);
        float sar = ChartSeries.sarValue[last];
        // While sarTrend holds, the stop must lie under the bar's low; otherwise it must lie above
        // its high.
        assertTrue(ChartSeries.sarTrend[last] ? sar < share.getLowAt(last) : sar > share.getHigh(last));
    }

    @Test
    public void pivotLevelsComeFromThePreviousWeekAndMonth() {
        PivotPoints weekly = (PivotPoints) attach(new PivotPoints(RuntimeEnvironment.getApplication(), state.getFontSmall()));
        // points.get(0) is the newest pivot, the one applied from bar 55.
        PivotPoints.PivotPoint last = weekly.points.get(0);
        assertEquals(50, last.start); // bars 50..54: the week before the last one (55..59)
        assertEquals(54, last.end);
        assertEquals(55, last.pivotIndex);
        // H 158 (bar 53), L 147 (bar 50), C 154 (bar 54): P = 153, R1 = 2P - L, S1 = 2P - H, R2/S2 = P +/- (H - L)
        assertArrayEquals(new float[]{164, 159, 153, 148, 142}, Arrays.copyOf(last.values, 5), 1e-3f);
        // 12 whole weeks give 11 pivots, because the first week has no week before it.
        assertEquals(11, weekly.points.size());

        // With widgetPeriod set to 1, the next PivotPoints groups the bars by month instead of by
        // week.
        state.widgetPeriod = 1;
        PivotPoints monthly = (PivotPoints) attach(new PivotPoints(RuntimeEnvironment.getApplication(), state.getFontSmall()));
        last = monthly.points.get(0);
        assertEquals(23, last.start); // February: bars 23..43, March from 44
        assertEquals(43, last.end);
        assertEquals(44, last.pivotIndex);
        // Over bars 23..43 the high is 148 (bar 43, close 146), the low is 121 (bar 24, close 124)
        // and the last close is 146, so P = 415 / 3, about 138.33.
        assertEquals((148 + 121 + 146) / 3f, last.values[2], 1e-3f);
    }

    @Test
    public void macdAndPvoPanesScaleToTheWindowScrolledTo() {
        ChartSeries calm = new ChartSeries(state);
        calm.name = "CLM";
        for (int i = 0; i < 120; i++) { // 40 bars of a steep climb on rising volume, then 80 quiet ones
            // The climb adds 3 a bar from 100; afterwards closes alternate 220 and 221.
            float c = i < 40 ? 100 + 3 * i : 220 + i % 2;
            // Months are counted as 28 days so every packed date is valid. Volume rises 500 a bar
            // to 20500 at bar 39, then stays at 21000.
            calm.addEntry(c, c, 0, c + 1, c - 1, i < 40 ? 1000 + 500 * i : 21000, 2024 << 16 | (1 + i / 28) << 8 | 1 + i % 28);
        }
        calm.setPeriod(ChartSeries.rangeB); // bars 93..119
        calm.resetState();
        share = calm;
        // Scrolling back 93 bars shows the steep start, so the first draw scales both panes to
        // that climb.
        calm.moveCursor(-93); // bars 0..26
        MacdView macd = (MacdView) attach(new MacdView(RuntimeEnvironment.getApplication(), state.getFontSmall()));
        PvoSigChart pvo = (PvoSigChart) attach(new PvoSigChart(RuntimeEnvironment.getApplication(), state.getFontSmall()));
        calm.moveCursor(93);
        // The same views are redrawn at the quiet end; they match only if they rescale to the new
        // window rather than keep the first scale.
        draw(macd);
        draw(pvo);
        // Fresh views drawn directly at the quiet window supply the expected buffers.
        MacdView macdThere = (MacdView) attach(new MacdView(RuntimeEnvironment.getApplication(), state.getFontSmall()));
        PvoSigChart pvoThere = (PvoSigChart) attach(new PvoSigChart(RuntimeEnvironment.getApplication(), state.getFontSmall()));
        assertArrayEquals(macdThere.macdPoints, macd.macdPoints);
        assertArrayEquals(macdThere.histogramHeights, macd.histogramHeights);
        assertArrayEquals(pvoThere.pvoLine, pvo.pvoLine);
        assertArrayEquals(pvoThere.histogramHeights, pvo.histogramHeights);
    }

    @Test
    public void onBalanceVolumeAboveSixteenMillionSpansThePane() {
        ChartSeries index = new ChartSeries(state);
        index.name = "IDX";
        for (int i = 0; i < 200; i++) // closes rise every bar on a billion shares: OBV grows 100000 a bar
            index.addEntry(100 + i, 101 + i, 0, 102 + i, 99 + i, 1000000000, 2024 << 16 | (1 + i / 28) << 8 | 1 + i % 28);
        index.setPeriod(ChartSeries.rangeB); // bars 173..199, OBV 17.3 to 19.9 million
        index.resetState();
        share = index;
        OnBalanceVolumeChart obv = (OnBalanceVolumeChart) attach(new OnBalanceVolumeChart(RuntimeEnvironment.getApplication(), state.getFontSmall()));
        // A float holds every integer only up to 2^24, about 16.8 million, so this range tests
        // scaling beyond it. outputBuffer holds x, y pairs: index 1 is the y of the first of the
        // 27 bars and 2 * 26 + 1 is the y of the last.
        assertEquals(obv.topPadding + obv.plotHeight, obv.outputBuffer[1]); // lowest OBV on the bottom
        assertEquals(obv.topPadding, obv.outputBuffer[2 * 26 + 1]); // highest on the top
    }

    @Test
    public void chartsOfASeriesWithoutBarsDrawNothing() {
        // A series with no bars at all; the test passes if each view draws without throwing.
        ChartSeries empty = new ChartSeries(state);
        empty.name = "NEW";
        empty.setPeriod(ChartSeries.rangeC);
        empty.resetState();
        share = empty;
        attach(new AroonChart(RuntimeEnvironment.getApplication(), state.getFontSmall(), 38));
        attach(new AroonChart(RuntimeEnvironment.getApplication(), state.getFontSmall(), 39));
        attach(new CfmChart(RuntimeEnvironment.getApplication(), state.getFontSmall()));
        attach(new BollingerChart(RuntimeEnvironment.getApplication(), state.getFontSmall()));
    }

    @Test
    public void zigzagFollowsTheSeriesItIsGiven() {
        // First attached to the 60-bar share, so the view carries state from that series into the
        // swap below.
        PointChart zigzag = (PointChart) attach(new PointChart(RuntimeEnvironment.getApplication(), state.getFontSmall()));
        ChartSeries swings = new ChartSeries(state);
        swings.name = "SWG";
        for (int i = 0; i < 60; i++) { // 40 bars swinging 100/120, then 20 flat ones
            float c = i < 40 && i % 2 == 1 ? 120 : 100;
            swings.addEntry(c, c, 0, c + 1, c - 1, 1000, 2024 << 16 | (1 + i / 28) << 8 | 1 + i % 28);
        }
        swings.setPeriod(ChartSeries.rangeC);
        swings.resetState();
        share = swings;
        // Re-attaching the same view to the swing series must give exactly what a fresh view
        // computes.
        attach(zigzag);
        PointChart fresh = (PointChart) attach(new PointChart(RuntimeEnvironment.getApplication(), state.getFontSmall()));
        assertEquals(41, fresh.pointList.getSize());
        assertEquals(fresh.index, zigzag.index);
        assertArrayEquals(fresh.outputBuffer, zigzag.outputBuffer);

        // the same series given 140 more flat bars, zoomed in and scrolled to its end, past every turn
        for (int i = 60; i < 200; i++)
            swings.addEntry(100, 100, 0, 101, 99, 1000, 2024 << 16 | (1 + i / 28) << 8 | 1 + i % 28);
        swings.setPeriod(ChartSeries.rangeA);
        swings.moveCursor(200);
        // Only a redraw runs here, with no new attach, so the view must notice the longer series
        // and the moved window by itself.
        draw(zigzag);
        assertEquals(1, zigzag.index); // the last known turn, one point before the window
    }

    @Test
    public void masterChartDrawsTheInfoBoxAtTheCursor() {
        MasterChartView master = new MasterChartView(RuntimeEnvironment.getApplication(), state.getFontSmall());
        master.setIsMasterChart(true);
        master.setRenderCursor(true);
        master.setShare(share);
        // Drawn with the cursor on; the loop then counts pixels in the info box colour.
        Bitmap b = draw(master);
        int orange = 0;
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 720; x++) {
                int p = b.getPixel(x, y);
                // getPixel returns ARGB, so bits 16 to 23 are red, 8 to 15 green and 0 to 7 blue.
                // Strong red, middling green and little blue select orange.
                if ((p >> 16 & 0xFF) > 0xC0 && (p >> 8 & 0xFF) > 0x40 && (p >> 8 & 0xFF) < 0xB0 && (p & 0xFF) < 0x40) orange++;
            }
        assertTrue(orange > 50);
    }

    @Test
    public void bubblesArePlacedHeaviestFirstWithoutOverlap() {
        BubbleChart chart = new BubbleChart(RuntimeEnvironment.getApplication(), 0, id -> { });
        // Weight is the area, so sorting must put the side-12 bubble first. The areas sum to 473,
        // under the 40 x 40 = 1600 that the bounds check allows.
        int[] sides = {2, 12, 5, 10, 1, 8, 8, 3, 6, 4, 3, 1};
        for (int side : sides) {
            TextLabel b = new TextLabel();
            b.width = b.height = side;
            b.weight = side * side;
            chart.placedBubbles.push(b);
        }
        chart.sortBubbles();
        assertEquals(sides.length, chart.placedBubbles.size());
        assertEquals(12, (int) ((TextLabel) chart.placedBubbles.get(0)).width);
        for (int i = 0; i < sides.length; i++) {
            TextLabel a = (TextLabel) chart.placedBubbles.get(i);
            // The bounds are strict: a bubble must end before 40 on both axes.
            assertTrue(a.x >= 0 && a.y >= 0 && a.x + a.width < 40 && a.y + a.height < 40);
            for (int j = 0; j < i; j++) {
                TextLabel o = (TextLabel) chart.placedBubbles.get(j);
                // Two rectangles overlap only when each starts before the other ends on both axes,
                // so bubbles that merely touch pass.
                assertFalse("bubbles " + j + " and " + i + " overlap", a.x < o.x + o.width && o.x < a.x + a.width
                        && a.y < o.y + o.height && o.y < a.y + a.height);
            }
        }
    }

    /**
     * Counts pixels whose red, green or blue is non-zero in rows top to bottom - 1. Alpha is
     * masked off, so a blank bitmap counts as unlit.
     */
    static int litPixels(Bitmap b, int top, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++)
            for (int x = 0; x < b.getWidth(); x++)
                if ((b.getPixel(x, y) & 0xFFFFFF) != 0) n++;
        return n;
    }

    @Test
    public void volumeOverlayDrawsTheSeriesAndTogglesOff() {
        MasterChartView master = new MasterChartView(RuntimeEnvironment.getApplication(), state.getFontSmall());
        draw(master);
        // a pinch before any series is attached changes nothing
        master.onTwoPointers(new android.graphics.PointF(100, 50), new android.graphics.PointF(300, 50));
        master.onTwoPointers(new android.graphics.PointF(150, 50), new android.graphics.PointF(250, 50));
        master.setShare(share);
        // Only the lower half of the 400-pixel frame is counted.
        int plain = litPixels(draw(master), 200, 400);
        master.addSubChart(12);
        // Adding sub-chart 12 must light more pixels, and toggling the same id must restore
        // exactly the plain count.
        assertTrue(litPixels(draw(master), 200, 400) > plain);
        master.toggleSubChart(12);
        assertEquals(plain, litPixels(draw(master), 200, 400));
    }

    @Test
    public void candlesDrawAfterThePivotClipInAShiftedCanvas() {
        MasterChartView master = new MasterChartView(RuntimeEnvironment.getApplication(), state.getFontSmall());
        master.setChartType(2);
        master.setShare(share);
        master.addSubChart(40);
        master.layout(0, 0, 720, 400);
        // The bitmap is twice the view's height so the view can be drawn into its lower half.
        Bitmap b = Bitmap.createBitmap(720, 800, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.translate(0, 400); // drawn below another chart, as the widget image stacks its charts
        master.draw(c);
        int candles = 0;
        for (int y = 400; y < 800; y++)
            for (int x = 0; x < 720; x++)
                if (b.getPixel(x, y) == 0xff00ff00 || b.getPixel(x, y) == 0xffff0000) candles++;
        assertTrue(candles > 500);
    }

    @Test
    public void bubbleSortFillsTheTopRowAndReturnsLeftOutBlocksToThePool() {
        BubbleChart chart = new BubbleChart(RuntimeEnvironment.getApplication(), 0, id -> { });
        // 39 x 38 fits only at x 0, rows 0-1, and takes row 1 on: the two 1x1 blocks fit only in row 0
        int[][] blocks = {{39, 38, 3}, {1, 1, 2}, {1, 1, 1}};
        for (int[] wh : blocks) {
            // Blocks are taken from freeBubbles, the pool that sortBubbles returns unplaced blocks
            // to.
            TextLabel b = (TextLabel) chart.freeBubbles.pop();
            b.width = wh[0];
            b.height = wh[1];
            b.weight = wh[2];
            chart.placedBubbles.push(b);
        }
        chart.sortBubbles();
        // sortBubbles orders by weight, so index 0 holds the big block and indices 1 and 2 the
        // small ones.
        TextLabel second = (TextLabel) chart.placedBubbles.get(1), third = (TextLabel) chart.placedBubbles.get(2);
        assertEquals(0, (int) second.y);
        assertEquals(0, (int) third.y);
        assertTrue(second.x != third.x);

        // 50 blocks: the 41 heaviest are placed, the other 9 go back to the pool of 1000
        chart = new BubbleChart(RuntimeEnvironment.getApplication(), 0, id -> { });
        for (int i = 0; i < 50; i++) {
            TextLabel b = (TextLabel) chart.freeBubbles.pop();
            b.width = b.height = 1;
            b.weight = i + 1;
            chart.placedBubbles.push(b);
        }
        chart.sortBubbles();
        assertEquals(41, chart.placedBubbles.size());
        // 50 were popped and 9 pushed back: 1000 - 50 + 9 = 959.
        assertEquals(1000 - 41, chart.freeBubbles.size());
    }

    /** Tick frame as the server sends it: count, then time, price x 1000, volume, amount per tick, one every 6 s from 9:00. */
    static DataReader ticks(int n, int price) {
        // 4 bytes hold the count, plus four 4-byte ints per tick.
        DataWriter w = new DataWriter(4 + 16 * n);
        w.writeInt(n);
        for (int i = 0; i < n; i++) {
            int s = 9 * 3600 + 6 * i;
            // Time is packed as hour << 16 | minute << 8 | second; tick 10 is at 32460 s, which is
            // 9:01:00.
            w.writeInt(s / 3600 << 16 | s / 60 % 60 << 8 | s % 60);
            w.writeInt(price);
            w.writeInt(100);
            // The amount is the 100-share volume times the price field.
            w.writeInt(100 * price);
        }
        return new DataReader(w.getBytes());
    }

    @Test
    public void intradayChartDrawsLongFlatSessionsAndSeriesWithoutAStock() {
        RecordView.allocate(0);
        RecordView quote = RecordView.findByName("FLT", null); // a free board row
        quote.setName("FLT");
        quote.setPrice(25); // reference price 25
        ChartSeries stock = new ChartSeries(state);
        stock.name = "FLT";
        PriceSeries day = new PriceSeries();
        day.stock = stock;
        // 2500 ticks 6 s apart span 15000 s, so the session runs over four hours at a single
        // price.
        day.append(ticks(2500, 25000)); // 2500 ticks, all at the reference price
        TradeChartView view = new TradeChartView(RuntimeEnvironment.getApplication(), day);
        draw(view); // MACD panel expanded by default
        assertEquals(2500, view.count);
        // The range must stay positive even though every tick has the same price.
        assertTrue(view.priceRange > 0);

        // the history button drawn above, then the series taken away
        view.setTrade(null);
        // The tap hits the centre of the history button drawn earlier, after the trade series is
        // gone; the test passes if it does not throw.
        view.onTouchUp(view.historyRect.centerX(), view.historyRect.centerY());

        // A PriceSeries whose stock field is never set must still draw.
        PriceSeries unbound = new PriceSeries();
        unbound.append(ticks(10, 25000));
        draw(new TradeChartView(RuntimeEnvironment.getApplication(), unbound));
    }

    @Test
    public void groupRangeKeepsTheGroupsAfterAnIndexWithoutBarsInIt() {
        NameRegistry exchange = new NameRegistry();
        exchange.setStatus(NameRegistry.statusExchange);
        exchange.setLabel("^HASTC");
        exchange.add("^hastc"); // no bars stored for the index
        exchange.add("AAA");
        NameRegistry mine = new NameRegistry();
        mine.setLabel("Mine");
        mine.add("BBB");
        Vector<NameRegistry> groups = new Vector<>();
        groups.add(exchange);
        groups.add(mine);
        GroupPerformanceChart chart = new GroupPerformanceChart(RuntimeEnvironment.getApplication(), state.getFontSmall());
        chart.setGroups(groups);
        // Both arguments are packed dates. The index with no bars comes first, yet both groups
        // must still yield a bar, with the user group second.
        chart.computeChangesRange(2024 << 16 | 1 << 8 | 1, 2024 << 16 | 3 << 8 | 29);
        assertEquals(2, chart.bars.size());
        assertEquals("Mine", chart.bars.get(1).label);
    }
}
