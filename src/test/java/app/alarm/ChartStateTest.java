/*
 * Robolectric tests of the ChartState data model as the app builds it, each starting from a new
 * ChartState.initialize. restart() builds a new instance so a test can check what was saved.
 * sync() runs the startup frames through NetProtocol against the server from AppHost. rising()
 * builds series with known values so that indicator and compression results can be worked out by
 * hand. GlobalData is static, so settings changed in one test stay visible to later tests.
 */
package app.alarm;

import static lanvedex.framework.AppHost.await;
import static lanvedex.framework.AppHost.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.alert.signals.AlertRules;
import app.alert.signals.SignalItem;
import app.json.SafeJsonObject;
import app.ui.DataReader;
import app.ui.DataWriter;
import app.util.AppUtil;

import java.util.Vector;

import lanvedex.framework.AppHost;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data model as the app builds it: ChartState.initialize on the app's context. */
@RunWith(RobolectricTestRunner.class)
public class ChartStateTest {
    /**
     * Replaced by init and by restart, so assertions made after a restart read the reloaded
     * instance.
     */
    ChartState state;

    @ClassRule
    public static final TestRule stub = AppHost.stubServer();

    @Before
    public void init() {
        state = ChartState.initialize(RuntimeEnvironment.getApplication(), true);
    }

    ChartState restart() {
        // Returns the new instance so that a call can be chained, as in
        // restart().loadRecentGroup().
        return state = ChartState.initialize(RuntimeEnvironment.getApplication(), true);
    }

    /** The market part of the first sync: symbol table, index names, boards, company data and history. */
    void sync() {
        // A one-element array so the anonymous listener can set it; await polls it until the reply
        // has been handled.
        boolean[] done = {false};
        NetProtocol p = new NetProtocol(state, server + "/SmaSrv/SSTK", new NetProtocol.Listener() {
            public void onStatus(int status) {
            }

            public void onText(String text) {
                done[0] = true;
            }
        });
        // The requests are queued in this order, and sendInitRequest at the end sends them.
        p.sendStop();
        p.sendStatusQuery();
        for (int i = 1; i <= 3; i++)
            p.sendTradeRequest(i, "");
        p.sendKeepAlive();
        // Asks for history starting 150 days back, packed with date().
        p.requestSubscribe(date(java.time.LocalDate.now().minusDays(150)));
        p.sendInitRequest();
        await(() -> done[0]);
    }

    static int date(java.time.LocalDate d) {
        // Year in the high bits, month in bits 8 to 15 and day in bits 0 to 7, so comparing the
        // ints compares the dates: month 2, day 15 gives low bits 0x020F.
        return d.getYear() << 16 | d.getMonthValue() << 8 | d.getDayOfMonth();
    }

    /** n weekday bars from Monday 2024-01-01 closing at 1, 2, 3 ..., every second one raised by wiggle. */
    ChartSeries rising(int n, float wiggle) {
        ChartSeries s = new ChartSeries(state);
        s.setName("TEST");
        java.time.LocalDate d = java.time.LocalDate.of(2024, 1, 1);
        // A Friday (value 5) steps forward three days to Monday, so only weekdays are produced;
        // 120 bars are 24 full weeks.
        for (int i = 0; i < n; i++, d = d.plusDays(d.getDayOfWeek().getValue() == 5 ? 3 : 1)) {
            // An odd i is raised by wiggle; for example i = 3 with wiggle 1.5 closes at 4 + 1.5 =
            // 5.5.
            float c = i + 1 + i % 2 * wiggle;
            // The high and low sit half a point either side of c, and volume is 1000 + i.
            s.addEntry(c, c, c, c + 0.5f, c - 0.5f, 1000 + i, date(d));
        }
        s.setPeriod(ChartSeries.rangeC);
        return s;
    }

    @Test
    public void optionsSurviveARestart() {
        // Both save calls are made because the periods and the subchart settings are saved
        // separately.
        state.bollingerPeriod = 20;
        state.williamsRPeriod = 9;
        state.saveOptions();
        state.subchartCount = 3;
        state.subchartVisible = false;
        state.saveOptions0();
        restart();
        assertEquals(20, state.bollingerPeriod, 0);
        assertEquals(9, state.williamsRPeriod, 0);
        assertEquals(3, state.subchartCount);
        assertFalse(state.subchartVisible);
    }

    @Test
    public void initializingAgainWithoutResetKeepsOneCopyOfEachList() {
        // Initializing again with false must not append a second copy of the saved lists.
        state.addFilterSet("Đột phá");
        int sets = state.filterSets.size(), shareGroups = state.shareGroups.size();
        assertTrue(shareGroups > 0); // the widget group
        ChartState.initialize(RuntimeEnvironment.getApplication(), false);
        assertEquals(sets, state.filterSets.size());
        assertEquals(shareGroups, state.shareGroups.size());
    }

    @Test
    public void watchlistsAreCreatedCheckedSavedAndRemoved() {
        // createGroup returns null on success and an error message otherwise; the duplicate check
        // ignores case.
        assertEquals("Tên nhóm không hợp lệ.", state.createGroup(""));
        assertNull(state.createGroup("Ngân hàng"));
        assertEquals("Nhóm đã tồn tại.", state.createGroup("NGÂN HÀNG"));
        NameRegistry group = state.groups.lastElement();
        // Names are upper-cased and de-duplicated: "vcb" and "VCB" count once, which is why the
        // size read back is 2.
        group.add("vcb");
        group.add("VCB");
        group.add("ctg");
        state.setSelectedGroup(group);
        state.saveFavorites();
        restart();
        NameRegistry back = state.groups.lastElement();
        assertEquals("Ngân hàng", back.getLabel());
        assertEquals(2, back.size());
        assertEquals("CTG", back.getAt(0)); // read back sorted
        state.removeGroup(back);
        restart();
        // After removeGroup and a restart, the label must not appear in any group.
        for (NameRegistry g : state.groups)
            assertNotEquals("Ngân hàng", g.getLabel());
    }

    @Test
    public void filterSetsAndTheirRulesFilesAreKept() {
        // A second set whose name differs only in case is refused.
        assertTrue(state.addFilterSet("Đột phá"));
        assertFalse(state.addFilterSet("đột phá"));
        Vector<SignalItem> rules = new Vector<>();
        // Rule codes are used as they stand; the parameters go into the dictionary with
        // putInt(value, key).
        SignalItem rsi = AlertRules.createRule(400, "RSI", false);
        rsi.dictionary = new SafeJsonObject();
        rsi.dictionary.putInt(70, "value");
        rules.add(rsi);
        SignalItem cross = AlertRules.createRule(210, "MA", false);
        cross.dictionary = new SafeJsonObject();
        cross.dictionary.putInt(5, "ma1");
        rules.add(cross);
        String file = AlertRules.toFilterFileName("Đột phá");
        AlertRules.writeRulesFile(rules, "Đột phá", file);
        restart();
        NameRegistry set = state.filterSets.lastElement();
        assertEquals("Đột phá", set.getLabel());
        SafeJsonObject loaded = AlertRules.loadFilter(file);
        assertEquals("Đột phá", loaded.readString("name"));
        // The rules come back as SignalItems in the order they were written.
        Vector<?> back = (Vector<?>) loaded.readObject(AlarmKeys.signalsKey);
        assertEquals(70, ((SignalItem) back.get(0)).getIntParam("value"));
        assertEquals(5, ((SignalItem) back.get(1)).getIntParam("ma1"));
        state.removeFilterSet(set);
        restart();
        // Passes whether no sets are left or the last set is a different one.
        assertTrue(state.filterSets.isEmpty() || !state.filterSets.lastElement().getLabel().equals("Đột phá"));
    }

    @Test
    public void recentSymbolsComeBackNewestFirst() {
        state.addRecentSymbol("FPT");
        state.addRecentSymbol("VNM");
        state.addRecentSymbol("FPT");
        // Adding FPT again does not create a duplicate; VNM is the first entry.
        assertEquals("VNM", state.recentGroup.getAt(0));
        restart().loadRecentGroup();
        assertEquals(2, state.recentGroup.size());
        assertEquals("FPT", state.recentGroup.getAt(0)); // read back sorted
    }

    @Test
    public void accountStateRoundTripsThroughItsEncoding() {
        state.createGroup("Thép");
        state.groups.lastElement().add("HPG");
        state.portfolio.add("VNM", 0, 65000, 200);
        state.portfolio.add("FPT", 0, 90000, 100);
        // A snapshot of the groups and the portfolio; the changes made afterwards must be
        // overwritten by restoreState.
        DataWriter blob = state.encodeState();
        state.createGroup("Tạm");
        state.portfolio.clear();
        // copyOf passes exactly the size() bytes that were written.
        state.restoreState(new DataReader(java.util.Arrays.copyOf(blob.getBytes(), blob.size())));
        assertEquals("Thép", state.groups.lastElement().getLabel());
        assertEquals("HPG", state.groups.lastElement().getAt(0));
        assertEquals(2, state.portfolio.size());
        // FPT was added second but is read back first.
        assertEquals("FPT", state.portfolio.getItem(0).name);
        assertEquals(100, state.portfolio.getItem(0).quantity);
    }

    @Test
    public void sessionIsSetAndCleared() {
        assertFalse(state.hasSession());
        state.setSession("abc");
        assertTrue(state.hasSession());
        assertEquals("abc", state.getSession());
        // Setting an empty string clears the session.
        state.setSession("");
        assertFalse(state.hasSession());
    }

    @Test
    public void symbolDirectoryCompanyDataAndQuotesComeFromTheSync() {
        sync();
        int fpt = state.symbolIndex.findNameOffset("FPT");
        int fpts = state.symbolIndex.findNameOffset("FPTS");
        // Both offsets are positive and distinct, and "FP" below gives -1, so lookups match whole
        // names and never prefixes.
        assertTrue(fpt > 0 && fpts > 0 && fpt != fpts);
        assertEquals("FPT", state.symbolIndex.getNameById(fpt));
        assertEquals(-1, state.symbolIndex.findNameOffset("FP"));
        SymbolInfo info = state.symbolIndex.getItemById(fpt);
        assertTrue(info.symbol.endsWith("FPT")); // the company name
        assertTrue(info.shares > 0 && info.eps != 0);
        RecordView quote = state.dataLoader.lookupRecordByName("FPT", null);
        assertEquals(fpt, quote.getId());
        // The quote's id equals the symbol's offset, and the price bands must be in order.
        assertTrue(quote.getPrice() > 0 && quote.getCeiling() > quote.getReference() && quote.getReference() > quote.getFloor());
        assertEquals("FPTS", state.dataLoader.lookupRecordByName("FPTS", null).getName());
        Fundamentals vnindex = state.dataLoader.findEntry(1);
        assertEquals("^VNINDEX", vnindex.code);
        assertTrue(vnindex.advances + vnindex.declines + vnindex.unchanged > 0);
        // the boards are saved and read back
        restart();
        assertEquals(quote.getPrice(), state.dataLoader.lookupRecordByName("FPT", null).getPrice(), 0);
    }

    @Test
    public void universeFilterRankingsAndHistoryFollowTheSettings() {
        sync();
        // Five is passed the same way in every call; only the minvol and minprice settings change
        // the result.
        int all = state.filterStocks(5, true).size();
        assertTrue(all > 5);
        // GlobalData values are set with putInt(value, key). An unreachable minimum volume or
        // price leaves no stocks, and each limit is lowered again afterwards because GlobalData
        // outlives this test.
        GlobalData.putInt(Integer.MAX_VALUE, "minvol");
        assertEquals(0, state.filterStocks(5, true).size());
        GlobalData.putInt(0, "minvol");
        GlobalData.putInt(1000_000_000, "minprice");
        assertEquals(0, state.filterStocks(5, true).size());
        GlobalData.putInt(100, "minprice");

        IndicatorRanker ranker = new IndicatorRanker();
        for (NameRegistry preset : ranker.getIndicatorNames()) {
            Vector<String> periods = ranker.getPeriodOptions(preset);
            // Presets that offer no period list get "" instead.
            ranker.applyIndicator(preset, periods == null ? "" : periods.firstElement());
            assertTrue(preset.getLabel(), preset.size() > 0);
        }
        NameRegistry up = ranker.getIndicatorNames().get(0);
        ranker.applyIndicator(up, "Trong 1 tuần");
        NameRegistry down = ranker.getIndicatorNames().get(1);
        ranker.applyIndicator(down, "Trong 1 tuần");
        // Presets 0 and 1 rank the same week in opposite directions, so the top of one is the
        // bottom of the other.
        assertEquals(up.getAt(0), down.getAt(down.size() - 1));

        // a stock whose last ten days traded nothing ranks last on volume surge, not by the volume
        // ranking's key
        DataWriter w = new DataWriter(0);
        for (int d = 1; d <= 10; d++)
            for (int v : new int[] {65000, 65000, 65000, 65000, 65000, 0, 0, 0, date(java.time.LocalDate.of(2099, 1, d))})
                w.writeInt(v);
        state.symbolIndex.mergeRows(state.symbolIndex.findNameOffset("VNM"), 0, java.util.Arrays.copyOf(w.getBytes(), w.size()), 0, 10);
        ranker.applyIndicator(ranker.getIndicatorNames().get(2), "");
        NameRegistry surge = ranker.getIndicatorNames().get(4);
        ranker.applyIndicator(surge, "");
        assertEquals("VNM", surge.getAt(surge.size() - 1));

        ChartSeries fpt = state.symbolIndex.getProductByName("FPT");
        state.symbolIndex.fillProduct(fpt, 60);
        assertEquals(60, fpt.getCount());
        // Sixty bars were filled and the flag rises from the first bar to the last.
        assertTrue(fpt.getLastFlag() > fpt.getFlagAt(0));
    }

    @Test
    public void dailyHistoryIsSavedCompressedAndWindowed() {
        // 120 weekday bars closing at 1 to 120, saved and then read back by name into a new
        // series.
        ChartSeries s = rising(120, 0);
        s.saveShare();
        ChartSeries back = new ChartSeries(state);
        back.setName("TEST");
        assertTrue(back.loadSave(false));
        assertEquals(120, back.getCount());
        assertEquals(120, back.getCloseAt(119), 0);
        assertEquals(ChartSeries.rangeC, back.endIndex - back.viewStart);
        // The view ends on the last bar, so it can move back but not forward; moving three bars
        // back returns 3.
        assertTrue(back.canMove(-1));
        assertFalse(back.canMove(1));
        assertEquals(3, back.moveCursor(-3));
        // Bar 33 falls on this packed date because only weekdays are counted from the first
        // Monday.
        back.findIndexByTime(2024 << 16 | 2 << 8 | 15);
        assertEquals(33, back.endIndex);

        back.compressByRange();
        assertEquals(ChartSeries.PERIOD_WEEK, back.periodType);
        // Weekly compression gives 120 / 5 = 24 bars. Week 0 opens at 1, closes at 5, has a high
        // of 5 + 0.5 and a low of 1 - 0.5, and a volume of 1000 + 1001 + 1002 + 1003 + 1004 =
        // 5010.
        assertEquals(24, back.getCount());
        assertEquals(1, back.getOpenAt(0), 0);
        assertEquals(5, back.getCloseAt(0), 0);
        assertEquals(5.5f, back.getHigh(0), 0);
        assertEquals(0.5f, back.getLowAt(0), 0);
        assertEquals(1000 * 5 + 10, back.getVolumeAt(0));

        // The daily bars are reloaded first, because compressByRange replaced them with weekly
        // bars.
        assertTrue(back.loadSave(false));
        back.compressSeries();
        assertEquals(ChartSeries.PERIOD_MONTH, back.periodType);
        // 120 weekdays cover six months; the first month has 23 weekdays, so its close is 23.
        assertEquals(6, back.getCount());
        assertEquals(23, back.getCloseAt(0), 0);
        assertEquals(120, back.getCloseAt(5), 0);
    }

    @Test
    public void indicatorsOnAKnownSeries() {
        ChartSeries s = rising(200, 0);
        s.calcMaSeries();
        // The average of a straight line equals the midpoint of its window, here the closes 192 to
        // 200.
        assertEquals((192 + 200) / 2f, ChartSeries.ma0[199], 1e-3);
        // After the interval change, resetState is needed before calcMaSeries runs again.
        state.subchartIntervals[0] = 1;
        s.resetState();
        s.calcMaSeries();
        // an EMA of a rising line lags it by (period - 1) / 2
        assertEquals(200 - 4, ChartSeries.ma0[199], 1e-2);
        s.calcMacd();
        // The slow EMA lags by (26 - 1) / 2 and the fast one by (12 - 1) / 2, so the line sits 7
        // above zero.
        assertEquals((26 - 12) / 2f, ChartSeries.macdLine[199], 1e-2);
        s.calcWilliamsR();
        // The highest high is 200.5 and the lowest low is 200.5 - n, where n is the period, while
        // the close is 200; -100 * (200.5 - 200) / n gives the expected value.
        assertEquals(-100 * 0.5f / (state.williamsRPeriod), ChartSeries.williamsR[199], 1e-3);
        s.calcFullStochastic();
        // The raw %K is the constant (n - 0.5) / n on every bar, so smoothing it gives the same
        // value.
        assertEquals(ChartSeries.slowK[199], ChartSeries.slowD[199], 1e-3);
        // CCI: a rising line is 4.5 above its 10-bar average, at a mean deviation of 2.5, on every bar
        state.cciPeriod = 10;
        s.calcCci();
        assertEquals(4.5f / (2.5f * state.cciConstant), ChartSeries.cci[150], 1e-2);
        PriceSnapshot p = s.getPoint(10, new PriceSnapshot());
        // Bar 10 closes at 11, so its low is 10.5.
        assertEquals(10.5f, p.low, 0);
        assertEquals(11, p.close, 0);
    }

    @Test
    public void signalsMatchOnTheLastBars() {
        // Every odd bar is raised by 1.5; the last bar (i = 59) closes at 61.5, which the values
        // 50,000 and 62,000 below bracket when read as thousandths.
        ChartSeries s = rising(60, 1.5f);
        SignalItem above = AlertRules.createRule(520, "", true);
        above.dictionary = new SafeJsonObject();
        above.dictionary.putInt(50_000, "value");
        s.setCurrentToEnd();
        assertTrue(s.matchesCondition(above, 5));
        above.dictionary.putInt(62_000, "value");
        assertFalse(s.matchesCondition(above, 5));
        SignalItem rsiHigh = AlertRules.createRule(400, "", false);
        rsiHigh.dictionary = new SafeJsonObject();
        rsiHigh.dictionary.putInt(70, "value");
        assertTrue(s.matchesCondition(rsiHigh, 5));
        SignalItem rsiLow = AlertRules.createRule(450, "", false);
        rsiLow.dictionary = rsiHigh.dictionary;
        // Rule 450 uses the same dictionary as rule 400 but does not match this rising series.
        assertFalse(s.matchesCondition(rsiLow, 5));
        // a short series never matches
        assertFalse(rising(15, 1.5f).matchesCondition(rsiHigh, 5));
        // The default rules only have to run without throwing.
        for (SignalItem rule : AlertRules.buildDefaultRules())
            s.matchesCondition(rule, 5);
    }

    @Test
    public void intradayTicksBecomeMinuteBarsWithTheOpenOne() {
        sync();
        int id = state.symbolIndex.findNameOffset("VNM");
        PriceSeries ticks = state.getSubchart(id);
        DataWriter w = new DataWriter(0);
        // Each tick is written as an hour and minute packed as h << 16 | m << 8, then the price in
        // thousandths, a volume of 100 and the traded value. The 9:21 tick has price 0.
        int[][] t = {{9, 15, 60000}, {9, 17, 61000}, {9, 21, 0}, {9, 31, 59000}};
        w.writeInt(t.length);
        for (int[] k : t) {
            w.writeInt(k[0] << 16 | k[1] << 8);
            w.writeInt(k[2]);
            w.writeInt(100);
            w.writeInt(k[2] * 100);
        }
        ticks.append(new DataReader(java.util.Arrays.copyOf(w.getBytes(), w.size())));
        ChartSeries bars = ticks.computeIndicator(10);
        assertEquals(2, bars.getCount());
        assertEquals(61, bars.getHigh(0), 0);
        assertEquals(61, bars.getCloseAt(0), 0);
        assertEquals(59, bars.getOpenAt(1), 0);
        // The first three ticks fall in the first bar, so the volume is 3 * 100 including the
        // zero-price tick; the 9:31 tick opens the second bar at 59.
        assertEquals(300, bars.getVolumeAt(0));
    }

    @Test
    public void priceColourFollowsReferenceCeilingAndFloor() {
        // The arguments are the price, ceiling, reference and floor. The six cases (no price, at
        // the ceiling, at the floor, above the reference, below it and at it) each give their own
        // colour.
        assertEquals(0xFFFFFFFF, state.colorForValue(0, 11, 10, 9));
        assertEquals(0xFFFF00FF, state.colorForValue(11, 11, 10, 9));
        assertEquals(0xFF00FFFF, state.colorForValue(9, 11, 10, 9));
        assertEquals(0xFF00FF00, state.colorForValue(10.5f, 11, 10, 9));
        assertEquals(0xFFFF0000, state.colorForValue(9.5f, 11, 10, 9));
        assertEquals(0xFFFFFF00, state.colorForValue(10, 11, 10, 9));
    }

    @Test
    public void freshInstallBuildsIndexGroupsWithoutData() {
        assertEquals("^UPCOM", state.getIndexGroups().get(2).getLabel());
        assertEquals(1, state.getIndexGroups().get(2).size());
        // The index groups exist without any data, but no stock can pass the filter.
        assertEquals(0, state.filterStocks(5, true).size());
    }

    /** Rows of the 8002 reply for days from..from+n-1: open, close, high, low, extra (x1000), volume, 0, 0, date. */
    static byte[] rows(int from, int n) {
        DataWriter w = new DataWriter(0);
        // Prices are written in thousandths, so the close d * 1000 is read back as d; the dates
        // are simply increasing ints.
        for (int d = from; d < from + n; d++)
            for (int v : new int[] {d * 1000, d * 1000, d * 1000 + 500, d * 1000 - 500, d * 1000, 100, 0, 0, 100000 + d})
                w.writeInt(v);
        return java.util.Arrays.copyOf(w.getBytes(), w.size());
    }

    @Test
    public void historyDatabaseKeepsTheNewest400Rows() {
        RecordStore db = state.symbolIndex;
        db.ensureBufferCapacity(1);
        // Days 1 to 400 are followed by days 398 to 403. Three days overlap and three are new,
        // giving 403 distinct days, of which the oldest three are dropped.
        db.mergeRows(7, 0, rows(1, 400), 0, 400);
        db.mergeRows(7, 0, rows(398, 6), 0, 6);
        ChartSeries s = new ChartSeries(state);
        s.setSelected(7);
        db.fillProduct(s, -1);
        assertEquals(400, s.getCount());
        for (int i = 0; i < 400; i++)
            assertEquals(i + 4, s.getCloseAt(i), 0);
    }

    @Test
    public void namesMatchWholeNotByPrefix() {
        byte[] a = "FPT\0".getBytes(), b = "FPTS".getBytes();
        // The names first differ at byte 3, where one has the terminating zero and the other has
        // 'S'.
        assertFalse(AppUtil.cStringEquals(a, 0, b, 0, 4));
        assertFalse(AppUtil.cStringEquals(b, 0, a, 0, 4));
        assertTrue(AppUtil.cStringEquals(a, 0, "FPT\0".getBytes(), 0, 4));
    }
}
