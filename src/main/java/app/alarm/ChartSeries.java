/*
 * Keeps one symbol's price bars (open, close, high, low, an extra price, volume, time) and derives
 * technical indicators from them. Bars and indicator results sit in static arrays that every
 * instance shares. Bars arrive through addEntry, addBar, readEntry or loadSave, and saveShare
 * writes daily series back in the layout loadSave reads; compressSeries and compressByRange fold
 * daily bars in place into monthly or weekly ones. setPeriod, moveCursor and findIndexByTime move
 * the view window, and updateExtremes caches its high and low. Many calc methods skip work while
 * their done flag is set and resetState clears every flag, so results belong to whichever series
 * ran them last; matchesCondition maps an alert type code to an indicator and a crossing or
 * threshold test on the latest bar.
 */
package app.alarm;

import app.alert.signals.SignalItem;
import app.ui.DataReader;
import app.ui.DataWriter;
import app.ui.FileStore;
import app.ui.IntStack;
import app.util.AppUtil;

/**
 * An instance carries the view window, name, period type and done flags, while every bar and
 * indicator value lives in the static arrays below, so two instances never hold separate bar data
 * at the same time.
 */
public class ChartSeries {
    /*===================CONST==========================*/
    public static int rangeA = 5;
    /**
     * From rangeB upward, setPeriod treats these widths as daily bar counts and divides them by 5
     * on weekly series and by 22 on monthly ones; rangeA passes through unchanged. rangeC is the
     * initial zoom and the width that readFromStream and readEntry reset the window to.
     */
    public static int rangeB = 26;
    public static int rangeC = 78;
    public static int rangeD = 156;
    public static int rangeE = 260;
    public static int rangeF = 520;
    public static int rangeG = 760;
    public static int rangeH = 1200;
    public static int maxBars = 10000;
    public static int lagA = 62;
    public static int lagB = 122;
    /**
     * Values of periodType: loadSave sets PERIOD_DAY, compressByRange sets PERIOD_WEEK and
     * compressSeries sets PERIOD_MONTH. saveShare writes only day series.
     */
    public static int PERIOD_DAY = 0;
    public static int PERIOD_WEEK = 1;
    public static int PERIOD_MONTH = 2;
    public static int INTERVAL_1 = 1;
    public static int INTERVAL_5 = 5;
    public static int INTERVAL_10 = 10;
    public static int INTERVAL_15 = 15;
    public static int INTERVAL_30 = 30;
    public static int INTERVAL_60 = 60;
    /**
     * Most bytes readString takes for one name; it stops earlier at a zero byte or at the end of
     * the buffer.
     */
    public static int NAME_LENGTH = 8;
    /**
     * Bytes one bar takes in saveShare's file: five floats and two ints, 5 x 4 + 2 x 4 = 28.
     */
    static int RECORD_BYTES = 28;
    /**
     * Length of every array that allocArrays and allocStaticArrays create; loadSave refuses files
     * whose bar count is above it.
     */
    public static int CAPACITY = 10000;
    /*===================CONST END==========================*/

    /*===================static share==========================*/
    /*==share array with chartengine, used in draw==*/
    public static int[] volumes;
    /**
     * The bar arrays are static, so every instance reads and writes the same storage; allocArrays
     * creates them once and ensureCapacity may swap in larger copies. times holds the integer
     * stamp each bar is ordered by: addEntry and addBar skip a bar whose stamp is not after the
     * last one, and findPointInRange relies on that ascending order.
     */
    public static int[] times;
    public static float[] opens;
    public static float[] closes;
    public static float[] highs;
    public static float[] lows;
    /**
     * Per-bar extra price: getPrice reads it at cursor, readEntry fills it from the record's fifth
     * field or the fallback price, and addEntry fills it from equityOpen.
     */
    public static float[] extra;

    /**
     * The indicator arrays from here down are created by allocStaticArrays with CAPACITY entries
     * and are overwritten by whichever series runs the matching calc method next. ma0 to ma3 come
     * from calcMaSeries; calcRangeInto also writes ma0 and ma1.
     */
    public static float[] ma0;
    public static float[] ma1;
    public static float[] ma2;
    public static float[] ma3;
    public static float[] rsiAccum;
    public static float[] rsi0;
    public static float[] rsi1;
    /**
     * normalized and normSmooth hold the stochastic RSI from calcStochRsi, before and after its
     * EMA.
     */
    public static float[] normalized;
    public static float[] normSmooth;
    public static float[] williamsR;
    /**
     * macdLine, macdSignal and macdHist come from calcMacd; ppoLine, ppoSignal and ppoHist below
     * come from calcPpo, which works on volumes.
     */
    public static float[] macdLine;
    public static float[] macdSignal;
    public static float[] macdHist;
    public static float[] ppoLine;
    public static float[] ppoSignal;
    public static float[] ppoHist;
    /**
     * Money flow index that calcMfi writes for kParams[0] into mfi0 and for kParams[1] into mfi1.
     */
    public static float[] mfi0;
    public static float[] mfi1;
    /**
     * sarValue and sarTrend come from calcSar; sarTrend is true on bars where the stop is in an
     * uptrend, and checkWindowSide reads it.
     */
    public static float[] sarValue;
    public static boolean[] sarTrend;
    /**
     * Shared temporaries that many calc methods overwrite, among them calcMaSeries, calcMacd,
     * calcCci, calcTrix, calcMassIndex, calcCmf, calcSmoothing and calcAtrInto, so their contents
     * last only until the next such call. matchesCondition reads scratch right after
     * findMinIndexWithin fills it.
     */
    public static float[] scratch;
    public static float[] scratch2;
    public static float[] scratch3;
    /**
     * Double buffers calcCmf uses for the windowed sums of money flow and of volume.
     */
    public static double[] sumPos;
    public static double[] sumNeg;
    /**
     * Bollinger bands from calcStdDeviation.
     */
    public static float[] bbUpper;
    public static float[] bbLower;
    /**
     * adx, plusDi and minusDi from calcAdx.
     */
    public static float[] adx;
    public static float[] plusDi;
    public static float[] minusDi;
    /**
     * rateChange is TRIX, the bar-to-bar percent change of a triple EMA, and rateSmooth its signal
     * EMA, both from calcTrix.
     */
    public static float[] rateChange;
    public static float[] rateSmooth;
    /**
     * EMA of closes from calcSmaSeries.
     */
    public static float[] smaCloses;
    /**
     * upperBand and lowerBand hold high/low midpoints over ichimokuTenkan and ichimokuKijun bars;
     * shiftedClose, midBand and medianPrice are derived from them in calcPriceRanges. midBand and
     * medianPrice are written ichimokuKijun slots ahead of their bar.
     */
    public static float[] upperBand;
    public static float[] lowerBand;
    public static float[] shiftedClose;
    public static float[] midBand;
    public static float[] medianPrice;
    /**
     * rawK and smoothK come from calcFastStochastic; slowK and slowD come from calcFullStochastic.
     */
    public static float[] rawK;
    public static float[] smoothK;
    public static float[] slowK;
    public static float[] slowD;
    /**
     * Chaikin oscillator from calcChaikin for index 0 and index 1.
     */
    public static float[] chaikin0;
    public static float[] chaikin1;
    /**
     * adl is the accumulation/distribution line from calcAdl; adlA and adlB are its EMAs over
     * bbParams[0] and bbParams[1].
     */
    public static float[] adl;
    public static float[] adlA;
    public static float[] adlB;
    /**
     * Rate of change from calcRocRange for index 0 and index 1.
     */
    public static float[] roc0;
    public static float[] roc1;
    /**
     * Rolling volume average from calcSwingHigh, kept until resetState clears swingDone.
     */
    public static float[] swingCache;
    /**
     * mfi0 averaged over 1 and over 7 bars by calcSmoothing.
     */
    public static float[] mfiSmooth0;
    public static float[] mfiSmooth1;
    /**
     * On-balance volume from calcObv.
     */
    public static float[] obv;
    /**
     * Positive and negative volume indexes with their EMAs, from calcPvi and calcNvi.
     */
    public static float[] pvi;
    public static float[] pviSmooth;
    public static float[] nvi;
    public static float[] nviSmooth;
    /**
     * Volume price trend and its moving average, from calcVptSeries.
     */
    public static float[] vpt;
    public static float[] vptEma;
    /**
     * Commodity channel index from calcCci.
     */
    public static float[] cci;
    /**
     * Volatility stop level and its direction per bar, from calcVolatilityStop; checkWindow reads
     * trailUp.
     */
    public static float[] trailStop;
    public static boolean[] trailUp;
    /**
     * Mass index from calcMassIndex.
     */
    public static float[] rangeSum;
    /**
     * Average true range from calcAtr.
     */
    public static float[] atrBuffer;
    /*===================END SHARE==========================*/

    public boolean sarDone;
    public boolean moneyFlowDone;
    public boolean adxDone;
    public boolean pricesDone;
    public boolean swingDone;
    public boolean trixDone;
    public boolean smaDone;
    /**
     * Symbol name: it forms the file name through buildPath, a leading '^' makes isSpecial true,
     * and loadSave replaces it with the name stored in the file.
     */
    public String name;
    /**
     * Numeric key set by setName; getTime returns it, getMarketPrice and addFromLoader pass it to
     * the data loader, and saveShare stores it as a short.
     */
    public int type;
    /**
     * Number of valid bars; entries at count and above in the shared arrays hold leftover data.
     */
    public int count;
    /**
     * viewStart and endIndex bound the visible window, both inclusive; setPeriod, moveCursor and
     * findIndexByTime move them.
     */
    public int viewStart;
    public int endIndex;
    /**
     * Indices of the highest high and lowest low in the window, cached by updateExtremes together
     * with their values in highVal and lowVal.
     */
    int maxIndex;
    int minIndex;
    /**
     * Bar that getCurrentValue and getPrice read; setPeriod puts it mid-window and findIndexByTime
     * puts it at endIndex.
     */
    public int cursor;
    /**
     * Result of computeHash; setPeriod and resetState reset it to 0 and draw a new seed.
     */
    public int hash;
    public int seed;
    float highVal;
    float lowVal;
    /**
     * One of PERIOD_DAY, PERIOD_WEEK or PERIOD_MONTH; setPeriod uses it to scale widths.
     */
    public int periodType;
    public int slotIndex;
    public String label;
    public boolean maDone;
    public boolean rsiDone;
    public boolean stochRsiDone;
    public boolean obvDone;
    public boolean vptDone;
    public boolean cciDone;
    public boolean adlDone;
    public boolean chaikinDone;
    public boolean rocDone;
    public boolean macdDone;
    public boolean bbDone;
    boolean dirty = false;//use to check save share (only save data has new price)
    /**
     * Id used to find this symbol elsewhere: getLabel looks it up in symbolIndex, and
     * addFromLoader passes it to the data loader and getSubchart and compares it with the
     * Fundamentals id.
     */
    public int selected = -1;
    /** the value a ranking sorts by, and its text as the screener shows it */
    public int sortKey;
    public String display;
    /**
     * Time of the last bar as loadSave read it; getFlags returns it and readEntry starts from it
     * to decide which records are new.
     */
    int lastTime = 0;
    /**
     * Width requested before weekly or monthly scaling; getPeriod returns it and setWindowSize
     * reapplies it.
     */
    int zoom = ChartSeries.rangeC;
    /**
     * Selects the .rt file in buildPath, makes getHighest and getLowest use the cached high and
     * low, and stops loadSave from merging the live quote.
     */
    boolean marked = false;
    ChartState state;

    /**
     * allocArrays creates the bar arrays only when none exist yet; indicator arrays wait for
     * allocStaticArrays, which resetState calls.
     */
    public ChartSeries(ChartState state) {
        this.state = state;
        allocArrays();
    }

    /**
     * Only ma0 is tested, so the arrays are created together once, and again after
     * freeStaticArrays has set ma0 to null.
     */
    public static void allocStaticArrays() {
        if (ma0 != null) {
            return;
        }

        AppUtil.logTrace(">>>>>ALLOC STATIC MEMORY");
        ma0 = new float[CAPACITY];
        ma1 = new float[CAPACITY];
        ma2 = new float[CAPACITY];
        ma3 = new float[CAPACITY];
        rsiAccum = new float[CAPACITY];
        rsi0 = new float[CAPACITY];
        rsi1 = new float[CAPACITY];
        normalized = new float[CAPACITY];
        normSmooth = new float[CAPACITY];
        williamsR = new float[CAPACITY];
        macdLine = new float[CAPACITY];
        macdSignal = new float[CAPACITY];
        macdHist = new float[CAPACITY];
        ppoLine = new float[CAPACITY];
        ppoSignal = new float[CAPACITY];
        ppoHist = new float[CAPACITY];
        mfi0 = new float[CAPACITY];
        mfi1 = new float[CAPACITY];
        sarValue = new float[CAPACITY];
        sarTrend = new boolean[CAPACITY];
        scratch = new float[CAPACITY];
        scratch2 = new float[CAPACITY];
        scratch3 = new float[CAPACITY];
        float[] spare = new float[CAPACITY];
        sumPos = new double[CAPACITY];
        sumNeg = new double[CAPACITY];
        bbUpper = new float[CAPACITY];
        bbLower = new float[CAPACITY];
        adx = new float[CAPACITY];
        plusDi = new float[CAPACITY];
        minusDi = new float[CAPACITY];
        rateChange = new float[CAPACITY];
        rateSmooth = new float[CAPACITY];
        smaCloses = new float[CAPACITY];
        upperBand = new float[CAPACITY];
        lowerBand = new float[CAPACITY];
        shiftedClose = new float[CAPACITY];
        midBand = new float[CAPACITY];
        medianPrice = new float[CAPACITY];
        rawK = new float[CAPACITY];
        smoothK = new float[CAPACITY];
        slowK = new float[CAPACITY];
        slowD = new float[CAPACITY];
        chaikin0 = new float[CAPACITY];
        chaikin1 = new float[CAPACITY];
        adl = new float[CAPACITY];
        adlA = new float[CAPACITY];
        adlB = new float[CAPACITY];
        roc0 = new float[CAPACITY];
        roc1 = new float[CAPACITY];
        swingCache = new float[CAPACITY];
        mfiSmooth0 = new float[CAPACITY];
        mfiSmooth1 = new float[CAPACITY];
        obv = new float[CAPACITY];
        pvi = new float[CAPACITY];
        pviSmooth = new float[CAPACITY];
        nvi = new float[CAPACITY];
        nviSmooth = new float[CAPACITY];
        vpt = new float[CAPACITY];
        vptEma = new float[CAPACITY];
        cci = new float[CAPACITY];
        trailStop = new float[CAPACITY];
        trailUp = new boolean[CAPACITY];
        rangeSum = new float[CAPACITY];
        atrBuffer = new float[CAPACITY];
    }

    /**
     * Drops references to indicator arrays so they can be reclaimed; the bar arrays are kept.
     * Calculations need allocStaticArrays, through resetState, before they run again.
     */
    public static void freeStaticArrays() {
        ma0 = null;
        ma1 = null;
        ma2 = null;
        ma3 = null;
        rsiAccum = null;
        rsi0 = null;
        rsi1 = null;
        normalized = null;
        normSmooth = null;
        macdLine = null;
        macdSignal = null;
        macdHist = null;
        mfi0 = null;
        mfi1 = null;
        sarValue = null;
        sarTrend = null;
        scratch = null;
        scratch2 = null;
        scratch3 = null;
        bbUpper = null;
        bbLower = null;
        adx = null;
        plusDi = null;
        minusDi = null;
        rateChange = null;
        rateSmooth = null;
        smaCloses = null;
        upperBand = null;
        lowerBand = null;
        shiftedClose = null;
        midBand = null;
        medianPrice = null;
        rawK = null;
        smoothK = null;
        slowK = null;
        slowD = null;
        chaikin0 = null;
        chaikin1 = null;
        adl = null;
        adlA = null;
        adlB = null;
        roc0 = null;
        roc1 = null;
        swingCache = null;
        mfiSmooth0 = null;
        mfiSmooth1 = null;
        obv = null;
        pvi = null;
        pviSmooth = null;
        nvi = null;
        nviSmooth = null;
        vpt = null;
        vptEma = null;
        cci = null;
        atrBuffer = null;
        sumPos = null;
        sumNeg = null;
        AppUtil.logTrace("=======SHARE cleanUP");
    }

    /**
     * midBand[i + ichimokuKijun] is the mean of upperBand[i] and lowerBand[i]; with ichimokuKijun 26, bar 0
     * lands in midBand[26].
     */
    public void calcTypicalSeries() {
        int n = getCount();
        if (n == 0) {
            return;
        }
        // The float setting is truncated, so 26.0 gives 26. Writes reach index n - 1 + offset, so
        // the arrays need that many entries.
        int offset = (int) state.ichimokuKijun;
        for (int i = 0; i < n; i++) {
            // Sum first, then halve: upperBand 12 and lowerBand 8 give 10 in midBand[i + offset].
            midBand[i + offset] = upperBand[i] + lowerBand[i];
            midBand[i + offset] /= 2;
        }
    }

    /**
     * Midpoint of the highest high and lowest low over leadingSpanPeriod bars, stored ichimokuKijun
     * bars ahead like midBand.
     */
    void calcMidSeries() {
        int n = getCount();
        if (n == 0) {
            return;
        }
        ChartState cs = state;
        int offset = (int) cs.ichimokuKijun;
        int period = (int) cs.ichimokuSpanB;
        for (int i = 0; i < n; i++) {
            // Window of period bars ending at bar i, shorter near the start; a highest high of 20
            // and lowest low of 10 give 15.
            float highest = findMaxValueBefore(i, period);
            float lowest = findMinValueBefore(i, period);
            medianPrice[i + offset] = (highest + lowest) / 2f;
        }
    }

    /**
     * shiftedClose[k] = closes[k + ichimokuKijun], so with ichimokuKijun 26 shiftedClose[0] is closes[26].
     * The last ichimokuKijun entries keep their earlier contents.
     */
    void shiftClose() {
        int offset = (int) state.ichimokuKijun;
        int n = getCount();
        if (n < 0) {
            return;
        }
        for (int i = 0; i < n; i++) {
            // Bars before the offset have no target slot and are skipped; with offset 26, bars 0
            // to 25 are not copied.
            int k = i - offset;
            if (k >= 0) {
                shiftedClose[k] = closes[i];
            }
        }
    }

    /**
     * Writes the series to its file. The layout is the marker byte 9, the name, type as a short
     * and the bar count, then per bar open, close, high, low and extra as floats followed by
     * volume and time as ints, which is the order loadSave and readFromStream read back.
     */
    public void saveShare() {
        // While ChartState.initialized is set, nothing is written.
        if (ChartState.initialized) {
            return;
        }
        if (!dirty) {
            AppUtil.logTrace("=======SAVE SHARE 0===========");
            return;
        }
        if (periodType != PERIOD_DAY) {
            AppUtil.logTrace("=======SAVE SHARE 1===========");
            return;
        }
        // Cleared before the empty check, so an emptied series is not tried again.
        dirty = false;

        if (count == 0) {
            AppUtil.logTrace("=======SAVE SHARE 2===========");
            return;
        }
        AppUtil.logTrace("=======SAVE SHARE===========");
        // Buffer sized for every bar plus room for the header: 100 bars give 100 x 28 + 64 = 2864
        // bytes.
        DataWriter writer = new DataWriter(count * RECORD_BYTES + 64);
        writer.writeByte(9);
        writer.writeString(name);
        writer.writeShort(type);
        writer.writeInt(count);

        for (int i = 0; i < count; i++) {
            writer.writeFloat(opens[i]);
            writer.writeFloat(closes[i]);
            writer.writeFloat(highs[i]);
            writer.writeFloat(lows[i]);
            writer.writeFloat(extra[i]);
            writer.writeInt(volumes[i]);
            writer.writeInt(times[i]);
        }
        // buildPath adds .rt when marked, so the marked and plain copies of one name live in
        // separate files.
        FileStore.write(writer, DataPaths.dataDir, buildPath(name, marked));
    }

    /**
     * count must already hold the number of bars in the stream; loadSave reads it from the header
     * before calling here.
     */
    public void readFromStream(DataReader reader) {
        for (int i = 0; i < count; i++) {
            opens[i] = reader.readFloat();
            closes[i] = reader.readFloat();
            highs[i] = reader.readFloat();
            lows[i] = reader.readFloat();
            extra[i] = reader.readFloat();
            volumes[i] = reader.readInt();
            times[i] = reader.readInt();
            // replace missing prices by the first positive one of open, close, high
            float fallback;
            if (opens[i] > 0) {
                fallback = opens[i];
            } else {
                fallback = 0;
            }
            // Open 0 with close 12.5 gives fallback 12.5, which then fills the open and any
            // non-positive high, low or extra. When open, close and high are all non-positive, the
            // fallback stays 0.
            if (fallback == 0 && closes[i] > 0) {
                fallback = closes[i];
            }
            if (fallback == 0 && highs[i] > 0) {
                fallback = highs[i];
            }
            if (opens[i] <= 0) {
                opens[i] = fallback;
            }
            if (closes[i] <= 0) {
                closes[i] = fallback;
            }
            if (highs[i] <= 0) {
                highs[i] = fallback;
            }
            if (lows[i] <= 0) {
                lows[i] = fallback;
            }
            if (extra[i] <= 0) {
                extra[i] = fallback;
            }
        }
        // Resets the window to the default width over the newly read bars.
        setPeriod(rangeC);
    }

    /**
     * Folds the bars in place into one bar per month: open from the first bar, close and time from
     * the last, the highest high, the lowest low and the summed volume. Writing in place works
     * because the write index never passes the read index. Series under 20 bars are left as they
     * are.
     */
    public void compressSeries() {
        int n = getCount();
        if (n < 20) {
            return;
        }
        int i = 0;
        int day;
        float open = 0, high = 0, low = 0, close = 0;
        int outCount = 0;
        int time = 0;
        // 100 is above any day of the month, so the first bar starts a group without emitting one.
        int lastDay = 100;
        int volume = 0;
        while (i < n) {
            day = AppUtil.getDay(times[i]);
            // A day smaller than the previous bar's starts a new month: days 28, 30, 2 split
            // before the 2.
            if (day < lastDay) {
                if (lastDay != 100) {
                    closes[outCount] = close;
                    times[outCount] = time;
                    highs[outCount] = high;
                    lows[outCount] = low;
                    opens[outCount] = open;
                    volumes[outCount] = volume;
                    outCount++;
                }
                open = opens[i];
                high = highs[i];
                low = lows[i];
                close = closes[i];
                time = times[i];
                volume = volumes[i];
            } else {
                volume += volumes[i];
                time = times[i];
                close = closes[i];
                low = lows[i] < low ? lows[i] : low;
                high = highs[i] > high ? highs[i] : high;
            }
            i++;
            lastDay = day;
        }
        // Emits the group still open when the loop ends.
        if (outCount < n) {
            closes[outCount] = close;
            times[outCount] = time;
            highs[outCount] = high;
            lows[outCount] = low;
            opens[outCount] = open;
            volumes[outCount] = volume;
            outCount++;
        }
        count = outCount;
        // Tells setPeriod to divide widths by 22 from now on.
        periodType = PERIOD_MONTH;
    }

    /**
     * Does something only while ChartState.initialized is set; when no bar carries the stamp, the
     * series is left unchanged.
     */
    public void setWindowSize(int size) {
        if (ChartState.initialized) {
            // cut the series after a fixed time stamp
            for (int i = 0; i < count; i++) {
                if (times[i] == 132122633) {
                    // Keeps the matching bar: a match at index 40 leaves count 41.
                    i++;
                    count = i;
                    setPeriod(zoom);
                    return;
                }
            }
            return;
        }
    }

    /**
     * Weekly counterpart of compressSeries: a new group starts whenever the weekday value from
     * AppUtil.dayOfWeek is lower than the previous bar's, and the result is marked PERIOD_WEEK so
     * setPeriod divides widths by 5. Series under 4 bars are left as they are.
     */
    public void compressByRange() {
        int n = getCount();
        if (n < 4) {
            return;
        }
        int i = 0;
        int day;
        float open = 0, high = 0, low = 0, close = 0;
        int outCount = 0;
        int time = 0;
        int lastDay = 100;
        int volume = 0;
        int year;
        int month;
        while (i < n) {
            year = AppUtil.getYear(times[i]);
            month = AppUtil.getMonth(times[i]);
            day = AppUtil.getDay(times[i]);
            day = AppUtil.dayOfWeek(year, month, day);
            if (day < lastDay) {
                if (lastDay != 100) {
                    closes[outCount] = close;
                    times[outCount] = time;
                    highs[outCount] = high;
                    lows[outCount] = low;
                    opens[outCount] = open;
                    volumes[outCount] = volume;
                    outCount++;
                }
                open = opens[i];
                high = highs[i];
                low = lows[i];
                close = closes[i];
                time = times[i];
                volume = volumes[i];
            } else {
                volume += volumes[i];
                time = times[i];
                close = closes[i];
                low = lows[i] < low ? lows[i] : low;
                high = highs[i] > high ? highs[i] : high;
            }
            i++;
            lastDay = day;
        }
        if (outCount < n) {
            closes[outCount] = close;
            times[outCount] = time;
            highs[outCount] = high;
            lows[outCount] = low;
            opens[outCount] = open;
            volumes[outCount] = volume;
            outCount++;
        }
        count = outCount;
        periodType = PERIOD_WEEK;
    }

    /**
     * Integer mean volume of the last avgLength bars, or of all bars when there are fewer, and 0
     * on an empty series. Volumes 100, 200 and 301 with avgLength 2 give 501 / 2 = 250. The sum is
     * a long so large volumes do not overflow.
     */
    public int averageVolume(int avgLength) {
        int startIndex = getCount() - avgLength;
        if (startIndex < 0) {
            startIndex = 0;
        }
        long sum = 0;
        int count = 0;
        for (int i = startIndex; i < getCount(); i++) {
            sum += volumes[i];
            count++;
        }
        if (count > 0) {
            return (int) (sum / count);
        }
        return 0;
    }

    /**
     * findMaxIndex and findMinIndex also clamp viewStart and endIndex into range, so this call
     * repairs a window left out of bounds.
     */
    void updateExtremes() {
        maxIndex = findMaxIndex();
        minIndex = findMinIndex();
        highVal = getHigh(maxIndex);
        lowVal = getLowAt(minIndex);
    }

    /**
     * Prepares to compute indicators for a fresh series: makes sure the shared arrays exist,
     * clears every done flag so cached results from another series are not reused, and draws a new
     * seed for computeHash.
     */
    public void resetState() {
        allocStaticArrays();
        hash = 0;
        // The cast to int happens before %, so the seed ranges from -999 to 999.
        seed = (int) System.currentTimeMillis() % 1000;
        sarDone = bbDone = maDone = rsiDone = stochRsiDone = obvDone = vptDone = chaikinDone = adlDone = rocDone = macdDone = moneyFlowDone = adxDone = pricesDone = swingDone = trixDone = false;
        cciDone = false;
        smaDone = false;
        // Zeroes only the first three entries of these arrays.
        for (int i = 0; i < 3; i++) {
            try {
                ma0[i] = ma1[i] = rsiAccum[i] = rsi0[i] = macdLine[i] = macdSignal[i] = macdHist[i] = mfi0[i] = sarValue[i] = bbUpper[i] = bbLower[i] = 0;
            } catch (Exception e) {
                e.printStackTrace();
                AppUtil.logTrace("=====CRASH i = " + i);
                break;
            }
        }
    }

    /**
     * Empties the series through its counters only; bar values stay in the shared arrays beyond
     * count, and just the first two volumes are zeroed.
     */
    public void reset() {
        count = 0;
        cursor = 0;
        viewStart = 0;
        endIndex = 0;
        if (volumes != null) {
            for (int i = 0; i < 2; i++) {
                volumes[i] = 0;
            }
        }
    }

    /**
     * Scans highs from viewStart to endIndex after clamping both. The search starts at -1, so when
     * every high is -1 or below, or the window is empty, viewStart is returned.
     */
    public int findMaxIndex() {
        if (viewStart < 0) {
            viewStart = 0;
        }
        if (endIndex >= count) {
            endIndex = count - 1;
        }
        int maxIndex = viewStart;
        float max = -1;
        for (int i = viewStart; i <= endIndex; i++) {
            if (getHigh(i) > max) {
                max = getHigh(i);
                maxIndex = i;
            }
        }
        return maxIndex;
    }

    public int findMinIndex() {
        if (viewStart < 0) {
            viewStart = 0;
        }
        if (endIndex >= count) {
            endIndex = count - 1;
        }
        int minIndex = viewStart;
        // Lows at or above this starting bound never win, which leaves viewStart as the answer.
        float min = 2.6843546E8f;
        for (int i = viewStart; i <= endIndex; i++) {
            if (getLowAt(i) < min) {
                min = getLowAt(i);
                minIndex = i;
            }
        }
        return minIndex;
    }

    /**
     * Marked series use the high/low band cached by updateExtremes; others use the highest close
     * in the window.
     */
    public float getHighest() {
        if (isMarked()) {
            return getHighestBand();
        }
        return findPeak(viewStart, endIndex);
    }

    /**
     * Highest close from startIndex to endIndex inclusive. The search starts at 0, so when every
     * close is 0 or below the result is 0. Only startIndex is clamped.
     */
    public float findPeak(int startIndex, int endIndex) {
        if (startIndex < 0) {
            startIndex = 0;
        }
        float max = 0;
        for (int i = startIndex; i <= endIndex; i++) {
            if (closes[i] > max) {
                max = closes[i];
            }
        }
        return max;
    }

    public float getLowest() {
        if (isMarked()) {
            return getLowestBand();
        }
        return findMinValueIn(viewStart, endIndex);
    }

    /**
     * Lowest close in the range; the start value 1,000,000,000 comes back when no close is smaller
     * or the range is empty.
     */
    public float findMinValueIn(int startIndex, int endIndex) {
        if (startIndex < 0) {
            startIndex = 0;
        }
        float min = 1000000000;
        for (int i = startIndex; i <= endIndex; i++) {
            if (closes[i] < min) {
                min = closes[i];
            }
        }
        return min;
    }

    /**
     * Reads the index cached by updateExtremes, so it reflects the window as it was at the last
     * setPeriod or moveCursor.
     */
    public float getHighestBand() {
        float max = highs[maxIndex];
        float min = lows[minIndex];
        return highs[maxIndex];
    }

    public float getLowestBand() {
        float max = highs[maxIndex];
        float min = lows[minIndex];
        return lows[minIndex];
    }

    public void setCurrentToEnd() {
        cursor = endIndex;
    }

    public float getCurrentValue() {
        return closes[cursor];
    }

    public void setCurrent(int c) {
        cursor = c;
    }

    public float getPrice() {
        return extra[cursor];
    }

    /**
     * Non-special series ask the data loader for the record stored under their type key and name;
     * special ones, with a '^' name, take the current value of their Fundamentals entry. Either
     * way a failed lookup falls back to extra at cursor.
     */
    public float getMarketPrice() {
        ChartState cs = state;
        int type = getTime();
        if (!isSpecial()) {
            RecordView avgInfo = cs.dataLoader.lookupRecordByLabel(type, name, RecordView.scratchView);
            if (avgInfo != null) {
                return avgInfo.getPrice();
            }
            return getPrice();
        }
        Fundamentals es = cs.dataLoader.findEntry(type);
        if (es != null) {
            return es.current;
        }
        return getPrice();
    }

    public int getCurrentIndex() {
        return cursor;
    }

    /**
     * Returns lastTime, the last bar time loadSave saw, not the time of the current last bar.
     */
    public int getFlags() {
        return lastTime;
    }

    /**
     * -1 selects the last bar and other negative indices give 0; indices at or above count are not
     * checked.
     */
    public float getCloseAt(int index) {
        if (index == -1) {
            index = getCount() - 1;
        }
        if (index < 0) {
            return 0;
        } else {
            return closes[index];
        }
    }

    /**
     * Time at endIndex, or 0 when endIndex is 0 or outside the bars.
     */
    public int getFlagValue() {
        if (this.endIndex < getCount() && this.endIndex > 0) {
            return times[this.endIndex];
        }
        return 0;
    }

    /**
     * Same -1 and negative rules as getCloseAt, applied to times.
     */
    public int getFlagAt(int index) {
        if (index == -1) {
            index = count - 1;
        }
        if (index < 0) {
            return 0;
        }
        return times[index];
    }

    public float getHigh(int index) {
        return highs[index];
    }

    public float getLowAt(int index) {
        return lows[index];
    }

    public float getOpenAt(int index) {
        return opens[index];
    }

    /**
     * 0 on an empty series; -1 selects the last bar.
     */
    public int getVolumeAt(int index) {
        if (getCount() == 0) {
            return 0;
        }
        if (index == -1) {
            index = getCount() - 1;
        }
        return volumes[index];
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    /**
     * Grows the seven bar arrays when volumes is not strictly longer than capacity, adding 100
     * spare slots and copying old values: length 10000 asked for 10000 becomes 10100. The arrays
     * are static, so the larger copies replace storage for every instance.
     */
    void ensureCapacity(int capacity) {
        boolean allocated = volumes != null && volumes.length > capacity;
        if (!allocated) {
            capacity += 100;
            volumes = ensureIntCapacity(volumes, capacity);
            times = ensureIntCapacity(times, capacity);
            opens = growFloats(opens, capacity);
            closes = growFloats(closes, capacity);
            highs = growFloats(highs, capacity);
            lows = growFloats(lows, capacity);
            extra = growFloats(extra, capacity);
        }
    }

    /**
     * Returns a unchanged when it is already long enough; otherwise a zero-filled copy of the
     * requested length.
     */
    float[] growFloats(float[] a, int intermediate) {
        if (a != null && a.length >= intermediate) {
            return a;
        }
        float[] newA = new float[intermediate];
        if (a != null) {
            System.arraycopy(a, 0, newA, 0, a.length);
        }
        return newA;
    }

    int[] ensureIntCapacity(int[] a, int intermediate) {
        if (a != null && a.length >= intermediate) {
            return a;
        }
        int[] newA = new int[intermediate];
        if (a != null) {
            System.arraycopy(a, 0, newA, 0, a.length);
        }
        return newA;
    }

    /**
     * A negative direction asks whether the window can slide left, any other value whether it can
     * slide right.
     */
    public boolean canMove(int direction) {
        if (direction < 0) {
            if (viewStart > 0) {
                return true;
            }
        } else if (endIndex < getCount() - 1) {
            return true;
        }
        return false;
    }

    /**
     * Slides the window by up to |move| bars, keeping its width and the cursor, then refreshes the
     * cached extremes. The count returned has the opposite sign of move: moveCursor(-3) with
     * viewStart 2 slides 2 bars and returns 2.
     */
    public int moveCursor(int move) {
        int moved = 0;
        if (move < 0) {
            while (viewStart > 0 && move != 0) {
                endIndex--;
                viewStart--;
                move++;
                moved++;
            }
        } else {
            while (endIndex < getCount() - 1 && move != 0) {
                endIndex++;
                viewStart++;
                move--;
                moved--;
            }
        }
        updateExtremes();
        return moved;//0,1,2...|-1,-2,..
    }

    /**
     * Sets the width and rebuilds the window, ending at the last bar when endIndex is 0 or past
     * the end, otherwise at endIndex. From rangeB up the width is scaled, so 78 becomes 15 on
     * weekly bars and 3 on monthly ones, and any width under 5 is raised to 5. The window spans
     * width + 1 bars. Example: 200 bars, endIndex 0 and width 78 give endIndex 199, viewStart 121
     * and cursor 160.
     */
    public void setPeriod(int p) {
        zoom = p;
        if (p == rangeA) {
            p = rangeA;
        } else if (p >= rangeB) {
            if (periodType == PERIOD_WEEK) {
                p /= 5;
            } else if (periodType == PERIOD_MONTH) {
                p /= 22;
            }
        }

        if (endIndex == 0 || endIndex >= getCount()) {
            endIndex = getCount() - 1;
        }
        if (p < 5) {
            p = 5;
        }

        viewStart = endIndex - p;
        // Short series: 50 bars with width 78 set endIndex to 78, then the clamp below brings it
        // to 49, and the window starts at 0.
        if (viewStart < 0) {
            endIndex = p;
            viewStart = 0;
        }
        if (endIndex >= getCount()) {
            endIndex = getCount() - 1;
        }
        cursor = viewStart + (endIndex - viewStart) / 2;
        updateExtremes();
        hash = 0;
        seed = (int) System.currentTimeMillis() % 1000;
    }

    public int getPeriod() {
        return zoom;
    }

    /**
     * Packs the window bounds and the truncated high and low into one int and adds the seed; the
     * shifted parts overlap, so different states can give the same value. viewStart 1 and endIndex
     * 2 give a view part of 0x10002.
     */
    public int computeHash() {
        int viewState = (viewStart << 16) | endIndex;
        int pos = (int) highVal;
        int neg = (int) lowVal;
        int seriesState = (pos << 16) | (pos << 24) | (neg << 8) | neg;
        int tmp = (viewState | seriesState);
        hash = tmp + seed;
        return hash;
    }

    /**
     * Puts endIndex, and the cursor with it, on the last bar whose time is not after the given
     * time, or on bar 0 when even the first bar is later. Times 10, 20, 30 and time 25 give index
     * 1. viewStart is left unchanged.
     */
    public void findIndexByTime(int time) {
        int n = getCount();
        endIndex = n - 1;
        for (int i = 0; i < n; i++) {
            if (times[i] > time) {
                endIndex = i - 1;
                break;
            }
        }
        if (endIndex < 0) {
            endIndex = 0;
        }
        cursor = endIndex;
    }

    //return listview index
    public int getSelected() {
        return selected;
    }

    public void setSelected(int s) {
        selected = s;
    }

    public int getTime() {
        return type;
    }

    /**
     * Looks up selected in the global ChartState instance, not in state, and gives an empty string
     * when no symbol is found.
     */
    public String getLabel() {
        final ChartState cs = ChartState.getInstance();
        SymbolInfo item = cs.symbolIndex.getItemById(selected);
        if (item != null && !AppUtil.isNullOrEmpty(item.symbol)) {
            return item.symbol;
        }
        return "";
    }

    /**
     * A leading '^' marks a special series: getMarketPrice and addFromLoader then use Fundamentals
     * entries, and readEntry divides prices by 100 instead of 1000.
     */
    public boolean isSpecial() {
        return name != null && name.length() != 0 && name.charAt(0) == '^';
    }

    public boolean isShortName() {
        return name != null && name.length() == 3;
    }

    public void setActiveFlag(boolean b) {
        marked = b;
    }

    public boolean isMarked() {
        return marked;
    }

    /**
     * Setting a name this way resets the type key to 0.
     */
    public void setName(String n) {
        name = n;
        type = 0;
    }

    public void setName(String n, int type) {
        name = n;
        this.type = type;
    }

    /**
     * Deletes both the plain and the .rt file for the id, joining directory and name with '/'.
     */
    public static void deleteAll(String id) {
        FileStore.delete(DataPaths.dataDir + "/" + buildPath(id, false));
        FileStore.delete(DataPaths.dataDir + "/" + buildPath(id, true));
    }

    /**
     * Merges the data loader's current quote into the series. When the last bar is older than the
     * loader's date code a new bar is appended; when it has that date code and
     * AppUtil.isBusinessHours is true, the last bar is overwritten. At least two bars are needed
     * because the quote is checked against the close before the target bar.
     */
    public void addFromLoader() {
        ChartState cs = state;
        if (getCount() < 2) {
            return;
        }
        int lastTime = getLastFlag();
        boolean special = isSpecial();
        int step = 0;
        int stepSpecial = 1;
        if (special) {
            Fundamentals es = cs.dataLoader.findEntry(getTime());
            // Special series use the Fundamentals entry for their type key, but only when its id
            // equals selected.
            if (es.id == getSelected() && (lastTime < cs.dataLoader.getDateCode() || (lastTime == cs.dataLoader.getDateCode() && AppUtil.isBusinessHours()))) {
                float close = es.current;
                int indexToUpdate = getCount();
                if (lastTime == cs.dataLoader.getDateCode()) {
                    indexToUpdate = getCount() - 1;
                    if (indexToUpdate < 0) {
                        indexToUpdate = 0;
                    }
                    stepSpecial = 0;
                }
                // The quote is accepted only when the previous close divided by it lies in
                // 0.3..2.0: 10 against 12 gives 0.83 and is used, 10 against 40 gives 0.25 and is
                // dropped. A zero quote gives an infinite or NaN ratio and fails the test.
                float ratio = closes[indexToUpdate - 1] / close;
                if (ratio >= 0.3f && ratio <= 2.0f) {
                    closes[indexToUpdate] = close;
                    opens[indexToUpdate] = cs.dataLoader.getSlotValue(getSelected());
                    PriceSeries qs = cs.getSubchart(getSelected());
                    // The open becomes the close, or the subchart's first value when a subchart
                    // exists and that value is positive; the high and low below are widened by the
                    // subchart's max and min.
                    opens[indexToUpdate] = closes[indexToUpdate];
                    if (qs != null && qs.getValue(0) > 0) {
                        opens[indexToUpdate] = qs.getValue(0);
                    }
                    highs[indexToUpdate] = close;
                    if (qs != null && qs.getMax() > close) {
                        highs[indexToUpdate] = qs.getMax();
                    }
                    lows[indexToUpdate] = close;
                    if (qs != null && qs.getMin() < close) {
                        lows[indexToUpdate] = qs.getMin();
                    }
                    volumes[indexToUpdate] = es.volume;
                    times[indexToUpdate] = cs.dataLoader.getDateCode();
                    // stepSpecial is 0 when the last bar was overwritten, so count grows only when
                    // a bar was appended.
                    count += stepSpecial;
                }
            }
        } else {
            RecordView avgInfo = cs.dataLoader.lookupRecordByName(name, null);
            if (lastTime < cs.dataLoader.getDateCode() || (lastTime == cs.dataLoader.getDateCode() && AppUtil.isBusinessHours())) {
                int indexToUpdate = getCount();
                if (lastTime == cs.dataLoader.getDateCode()) {
                    indexToUpdate = getCount() - 1;
                    if (indexToUpdate < 0) {
                        indexToUpdate = 0;
                    }
                } else {
                    step = 1;
                }
                // A zero price is ignored, which also avoids dividing by zero in the ratio below.
                float close = avgInfo.getPrice();
                if (close == 0) {
                    return;
                }
                // Same 0.3..2.0 range test as the special branch.
                float ratio = closes[indexToUpdate - 1] / close;
                if (ratio >= 0.3f && ratio <= 2.0f) {
                    closes[indexToUpdate] = close;
                    // Open from the loader's slot value for selected, or the close when that value
                    // is 0.
                    opens[indexToUpdate] = cs.dataLoader.getSlotValue(getSelected());
                    if (opens[indexToUpdate] == 0) {
                        opens[indexToUpdate] = closes[indexToUpdate];
                    }
                    highs[indexToUpdate] = avgInfo.getHigh();
                    lows[indexToUpdate] = avgInfo.getLow();
                    volumes[indexToUpdate] = avgInfo.getVolume();
                    times[indexToUpdate] = cs.dataLoader.getDateCode();
                    // step is 1 only in the append case.
                    count += step;
                }
            }
        }
    }

    /**
     * Loads the series named by name from its file and returns true on success. A marker byte
     * other than 9, a bar count of 0 or above CAPACITY, a missing file or any exception gives
     * false. With update set and the series not marked, the live quote is merged and the window
     * end moves to the last bar.
     */
    public boolean loadSave(boolean update) {
        // Clears the done flags first so indicators are recomputed for the loaded bars.
        resetState();
        periodType = PERIOD_DAY;
        if (name != null && name.length() != 0) {
            lastTime = 0;
            reset();
            try {
                String fname = buildPath(name, marked);
                DataReader reader = FileStore.read(DataPaths.dataDir, fname);
                if (reader != null) {
                    if (reader.readByte() != 9) {
                        return false;
                    }
                    // The name and type stored in the file replace the fields.
                    name = reader.readString();
                    type = reader.readShort();
                    count = reader.readInt();
                    if (count != 0 && count <= CAPACITY) {
                        readFromStream(reader);
                        // lastTime is the time of the last stored bar, taken before addFromLoader
                        // can append one.
                        lastTime = 0;
                        if (count > 0) {
                            lastTime = times[count - 1];
                        }
                        if (update && !isMarked()) {
                            addFromLoader();
                            endIndex = count - 1;
                        }
                        setWindowSize(10);
                        return true;
                    }
                }
            } catch (Exception e) {
                // unreadable file: treated as not loaded
            }
        }
        return false;
    }

    /**
     * Bollinger bands of closes over bollingerPeriod, with bollingerDeviation as the multiplier,
     * computed by calcBands. With fewer bars than the period both bands are zeroed.
     */
    public void calcStdDeviation() {
        if (bbDone) {
            return;
        }
        // Set before the size test, so a short series is not retried until resetState.
        bbDone = true;
        int n = getCount();
        ChartState cs = state;
        int period = (int) cs.bollingerPeriod;
        float mult = cs.bollingerDeviation;
        int i = 0;
        if (n < period) {
            for (; i < n; i++) {
                bbUpper[i] = 0;
                bbLower[i] = 0;
            }
            return;
        }
        float[] data = new float[n];
        for (; i < n; i++) {
            data[i] = getCloseAt(i);
        }
        calcBands(data, n, period, mult, bbLower, bbUpper);
    }

    /**
     * RSI with running-average smoothing. ns 0 uses dParams[0] into rsi0, ns 1 uses dParams[1]
     * into rsi1, and ns 2 uses stochRsiPeriod into scratch. One rsiDone flag covers all three targets,
     * so callers clear it to force another target.
     */
    public void calcRsiAverages(int ns) {
        int n = getCount();
        if (n < 4) {
            return;
        }
        // The size test comes first, so a series under 4 bars leaves rsiDone unchanged.
        if (rsiDone) {
            return;
        }
        rsiDone = true;
        float[] avgGain = {0, 0};
        float[] avgLoss = {0, 0};
        float[] rs = new float[n];

        avgGain[0] = avgLoss[0] = 0;

        float g, loss, tmp;
        int j = 0;
        int movingAverage;
        if (ns == 0 || ns == 1) {
            tmp = state.dParams[ns];
            movingAverage = (int) tmp;
        } else if (ns == 2) {
            tmp = state.stochRsiPeriod;
            movingAverage = (int) tmp;
        } else {
            movingAverage = 0;
        }

        for (int i = 0; i < n; i++) {
            if (i <= 0) {
                rs[j++] = 1;
            } else {
                // g and loss both start as the change; a fall turns loss positive and zeroes g, a
                // rise zeroes loss, and no change leaves both 0.
                g = closes[i] - closes[i - 1];
                loss = closes[i] - closes[i - 1];
                if (g < 0) {
                    loss = -loss;
                    g = 0;
                }
                if (g > 0) {
                    loss = 0;
                }
                // Running average seeded at 0: (previous x (m - 1) + new) / m. With m 14, a first
                // rise of 1.4 gives an average gain of 0.1 and an average loss of 0.
                avgGain[1] = (avgGain[0] * (movingAverage - 1) + g) / movingAverage;
                avgLoss[1] = (avgLoss[0] * (movingAverage - 1) + loss) / movingAverage;
                // With no average loss, the loss takes the gain's value, making the ratio 1 (RSI
                // 50) instead of dividing by zero; the first bar in the example above therefore
                // gives RSI 50.
                if (avgLoss[1] == 0) {
                    avgLoss[1] = avgGain[1];
                }
                if (avgLoss[1] == 0) {
                    rs[j++] = 1;
                } else {
                    rs[j++] = avgGain[1] / avgLoss[1];
                }
                avgGain[0] = avgGain[1];
                avgLoss[0] = avgLoss[1];
            }
        }
        if (ns == 0) {
            for (int i = 0; i < n; i++) {
                // RSI = 100 - 100 / (1 + rs): rs 3 gives 75 and rs 1 gives 50. Bar 0 always has rs
                // 1.
                rsi0[i] = 100f - (100f / (rs[i] + 1));
            }
        } else if (ns == 1) {
            for (int i = 0; i < n; i++) {
                rsi1[i] = 100f - (100f / (rs[i] + 1));
            }
        } else if (ns == 2) {
            for (int i = 0; i < n; i++) {
                scratch[i] = 100f - (100f / (rs[i] + 1));
            }
        }
    }

    /**
     * Volume scale from the last bar: above 1,000,000 gives 10000, 100,001..1,000,000 gives 1000,
     * 10,001..100,000 gives 100, 1,001..10,000 gives 10, otherwise 1. mfiSmooth0 and mfiSmooth1
     * come from calcMfi(0): mfi0 averaged over 1 and 7 bars.
     */
    public void calcSmoothing() {
        int n = getCount();
        if (n < 5) {
            return;
        }
        float[] data = scratch;
        float[] deviations = scratch2;
        data[0] = 0;
        int kk = volumes[n - 1];
        int scale = 1000;
        if (kk > 1000000) {
            scale = 10000;
        } else if (kk <= 100000) {
            if (kk > 10000) {
                scale = 100;
            } else if (kk > 1000) {
                scale = 10;
            } else {
                scale = 1;
            }
        }

        int i = 0;
        while (i < 4) {
            data[i] = 0;
            deviations[i] = 0;
            i++;
        }

        // Cumulative volume-weighted close change from bar 4 on, left in scratch: a close going
        // from 10 to 11 with volume 5000 and scale 10 adds 500. A zero close or volume on the
        // previous bar repeats the last value.
        for (i = 4; i < n; i++) {
            if (closes[i - 1] != 0 && volumes[i - 1] != 0) {
                float weight = (float) volumes[i] / scale;
                data[i] = data[i - 1] + (closes[i] - closes[i - 1]) * weight;
            } else {
                data[i] = data[i - 1];
            }
        }
        for (i = 4; i < n; i++) {
            // Cumulative weighted percent change against three bars back, left in scratch2: close
            // 10 then, close 11 now, volume 5000 and scale 10 add 50. When that earlier close or
            // volume is zero, the value from three bars back is repeated.
            if (closes[i - 3] != 0 && volumes[i - 3] != 0) {
                float weight = (float) volumes[i] / scale;
                deviations[i] = deviations[i - 1] + (closes[i] - closes[i - 3]) / closes[i - 3] * weight;
            } else {
                deviations[i] = deviations[i - 3];
            }
        }

        // calcMfi returns at once while moneyFlowDone is set, and the existing mfi0 is smoothed
        // instead.
        calcMfi(0);
        calcAverageInto(mfi0, n, 1, mfiSmooth0);
        calcAverageInto(mfi0, n, 7, mfiSmooth1);
    }

    /**
     * Decodes up to NAME_LENGTH bytes from idx as a name. Bytes with the top bit set are
     * sign-extended before the cast, so they become chars near the top of the char range. The
     * shared AppUtil.textBuffer is cleared and reused on each call.
     */
    public static String readString(byte[] data, int idx) {
        StringBuffer buff = AppUtil.textBuffer;
        buff.setLength(0);
        int ix = idx, c;
        int max = NAME_LENGTH + idx;
        if (max > data.length) {
            max = data.length;
        }
        while (ix < max && data[ix] != 0) {
            c = (int) data[ix];
            buff.append((char) c);
            ix++;
        }
        return buff.toString();
    }

    /**
     * Marked series use the id plus .rt, others the id itself; a null id turns into the text null.
     */
    static String buildPath(String id, boolean rt) {
        return rt ? (id + ".rt") : ("" + id);
    }

    /**
     * Trailing stop built from ATR over vstopPeriod times vstopFactor, into trailStop and
     * trailUp. ATR goes to scratch, and calcAtrInto also overwrites scratch3.
     */
    public void calcVolatilityStop() {
        final ChartState cs = state;
        int period = (int) cs.vstopPeriod;
        float mult = cs.vstopFactor;
        int n = getCount();
        if (n < period + 1) {
            return;
        }

        // The stop starts at the first close; trailUp[0] is not written here.
        float lastClose = closes[0];
        trailStop[0] = lastClose;
        boolean up = true;
        float tmp;
        float[] atr = scratch;
        calcAtrInto(period, atr);
        if (atr == null) {
            return;
        }

        // lastClose follows the most extreme close of the current direction: the highest in an
        // uptrend, the lowest in a downtrend.
        for (int i = 1; i < n; i++) {
            float price = closes[i];
            if (up) {
                if (price > lastClose) {
                    lastClose = price;
                }
            } else if (price < lastClose) {
                lastClose = price;
            }
            // In an uptrend the stop sits atr x mult below that extreme and never moves down; in a
            // downtrend it sits above it and never moves up. Extreme 50, ATR 2 and mult 3 give 44.
            if (up) {
                tmp = lastClose - atr[i] * mult;
                if (tmp < trailStop[i - 1]) {
                    tmp = trailStop[i - 1];
                }
            } else {
                tmp = atr[i] * mult + lastClose;
                if (tmp > trailStop[i - 1]) {
                    tmp = trailStop[i - 1];
                }
            }

            // A close through the stop flips the direction and restarts the stop from that close:
            // up with stop 44 and close 43 becomes down with stop 43 + 6 = 49. ATR entries before
            // period - 1 are 0, so the early stop follows the extreme close.
            if (up) {
                if (tmp > price) {
                    tmp = price + atr[i] * mult;
                    lastClose = price;
                    up = false;
                }
            } else if (tmp < price) {
                tmp = price - atr[i] * mult;
                lastClose = price;
                up = true;
            }
            trailStop[i] = tmp;
            trailUp[i] = up;
        }
    }

    /**
     * -100 x (highest - close) / range over williamsRPeriod bars. High 20, low 10 and close 12 give -80;
     * a flat window gives -50.
     */
    public void calcWilliamsR() {
        // Highs and lows come from findMaxValueBefore and findMinValueBefore, whose windows are
        // shorter for the first period - 1 bars.
        int period = (int) state.williamsRPeriod;
        int n = getCount();
        for (int i = 0; i < n; i++) {
            float close = closes[i];
            float lowest = findMinValueBefore(i, period);
            float highest = findMaxValueBefore(i, period);
            float distance = highest - close;
            float range = highest - lowest;
            if (range != 0) {
                williamsR[i] = distance * -100f / range;
            } else {
                williamsR[i] = -50f;
            }
        }
    }

    /**
     * Finds turning points of the closes for a zigzag line and returns their bar indices in order.
     * A turn is accepted when the move from the last pivot to the bar before the reversal reaches
     * lineWidth percent of the current close. With 5 percent, closes 100, 104, 110, 108 reverse at
     * 108 with threshold 5.4; the move 110 - 100 = 10 qualifies, so index 0 is pushed and bar 2
     * becomes the pivot.
     */
    public IntStack findZigZag() {
        float[] data = closes;
        int n = getCount();
        float percent = state.lineWidth;
        float first = data[0];
        IntStack pivots = new IntStack(20);
        int pivot = 0;
        int dir = 1;
        int trend = 0;
        for (int i = 1; i < n; i++) {
            float threshold = data[i] * percent / 100f;
            float diff = data[i] - data[i - 1];
            float move = 0;
            if (diff != 0) {
                if (diff > 0) {
                    dir = 1;
                } else {
                    dir = -1;
                }
            }
            if (trend == 0) {
                trend = dir;
            }
            if (i > 0) {
                move = data[i - 1] - data[pivot];
            }
            // In an uptrend a falling bar either confirms the turn or, when it closes below the
            // pivot, becomes the new pivot; bars moving in the trend's direction leave the pivot
            // alone.
            if (trend == 1 && dir == -1) {
                if (move >= threshold) {
                    pivots.push(pivot);
                    pivot = i - 1;
                    trend = -1;
                    continue;
                }
                if (!(data[i] < data[pivot])) {
                    continue;
                }
            } else {
                if (trend != -1 || dir != 1) {
                    continue;
                }
                // Downtrend mirror: a rising bar confirms the turn when the absolute move reaches
                // the threshold, otherwise a bar closing above the pivot becomes the new pivot.
                if (AppUtil.absFloat(move) >= threshold) {
                    pivots.push(pivot);
                    pivot = i - 1;
                    trend = 1;
                    continue;
                }
                if (!(data[i] > data[pivot])) {
                    continue;
                }
            }
            pivot = i;
        }
        // When at least one turn exists and the open pivot is not already the last entry, it is
        // pushed, followed by the final bar if that is a different index, so the line reaches the
        // end of the data.
        if (pivots.getSize() > 0 && pivot != -1 && pivots.get(pivots.getSize() - 1) != pivot) {
            pivots.push(pivot);
            int last = pivots.get(pivots.getSize() - 1);
            int lastIndex = n - 1;
            if (last != lastIndex) {
                pivots.push(lastIndex);
            }
        }
        return pivots;
    }

    /**
     * Reads sarTrend at bars n - 1 back to n - 4, so the series needs at least four bars. Flags
     * false, true, true on the last three bars give true for up.
     */
    public boolean checkWindowSide(boolean up, int span) {
        int n = getCount();
        if (n <= 0) {
            return false;
        }
        int index = n - 1;
        if (up) {
            if (sarTrend[index]) {
                if (sarTrend[index - 1] == false) {
                    return true;
                }
                if (sarTrend[index - 2] == false) {
                    return true;
                }
                index -= 3;
                if (sarTrend[index] == false) {
                    return true;
                }
            }
        } else {
            if (!sarTrend[index]) {
                if (sarTrend[index - 1] == true) {
                    return true;
                }
                if (sarTrend[index - 2] == true) {
                    return true;
                }
                index -= 3;
                if (sarTrend[index] == true) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Cross-down test. Returns false whenever isRising reports true for line. Otherwise it is true
     * when line is below signal on the last bar (or equal to it) and was at or above it (above, in the
     * equal case) on some bar back to n - span - 1. For n 100 and span 5, that means bars 98 to
     * 94. While line is still above signal, it is also true when line fell on each of the last two bars,
     * the gap to signal narrowed, and at line's steepest fall since n - span - 1 the gap closes within
     * 3 bars.
     */
    public boolean checkBelow(float[] line, float[] signal, int span) {
        int n = getCount();
        if (n < 3) {
            return false;
        }
        int offset0 = n - span - 1;
        int offset1 = n - 1;
        if (offset0 < 0) {
            offset0 = 0;
        }
        // isRising reads line back to offset1 - 3, so the series needs at least four bars.
        if (isRising(line, offset1)) {
            return false;
        }
        // A strict cross below accepts any earlier bar at or above signal; touching signal exactly
        // needs an earlier bar strictly above it.
        if (line[offset1] <= signal[offset1]) {
            if (line[offset1] < signal[offset1]) {
                for (int i = offset1 - 1; i >= offset0; i--) {
                    if (line[i] >= signal[i]) {
                        return true;
                    }
                }
            } else {
                for (int i = offset1 - 1; i >= offset0; i--) {
                    if (line[i] > signal[i]) {
                        return true;
                    }
                }
            }
        } else {
            float tmp = line[offset1] - line[offset1 - 1];
            float tmp2 = line[offset1 - 1] - line[offset1 - 2];
            if (tmp <= 0 && tmp2 <= 0) {
                tmp = (signal[offset1] - line[offset1]);
                float tmp3 = (signal[offset1 - 1] - line[offset1 - 1]);
                float tmp4 = (signal[offset1 - 2] - line[offset1 - 2]);
                // line fell on each of the last two bars, and the gap signal - line, negative
                // here, has moved toward 0 since two bars back and not away from it since the
                // previous bar.
                if (tmp >= tmp3 && tmp > tmp4) {
                    float dcl = 0;
                    for (int i = offset1; i > offset0; i--) {
                        float step = line[i] - line[i - 1];
                        if (step < dcl) {
                            dcl = step;
                        }
                    }
                    // Estimated bars to the cross, gap over steepest fall, truncated: gap -1.5 and
                    // steepest fall -0.6 give 2.5, truncated to 2, which is within 3.
                    if (dcl < 0 && (int) ((signal[offset1] - line[offset1]) / dcl) <= 3) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Mirror of checkBelow for line rising through signal, with the same approach test from below at
     * line's steepest rise. It is rejected whenever isFalling reports true.
     */
    public boolean checkAbove(float[] line, float[] signal, int span) {
        int n = getCount();
        if (n < 3) {
            return false;
        }

        int offset0 = n - span - 1;
        int offset1 = n - 1;
        if (offset0 < 0) {
            offset0 = 0;
        }
        if (isFalling(line, offset1)) {
            return false;
        }
        if (line[offset1] >= signal[offset1]) {
            if (line[offset1] > signal[offset1]) {
                for (int i = offset1 - 1; i >= offset0; i--) {
                    if (line[i] <= signal[i]) {
                        return true;
                    }
                }
            } else {
                for (int i = offset1 - 1; i >= offset0; i--) {
                    if (line[i] < signal[i]) {
                        return true;
                    }
                }
            }
        } else {
            float tmp = line[offset1] - line[offset1 - 1];
            float tmp2 = line[offset1 - 1] - line[offset1 - 2];
            if (tmp >= 0 && tmp2 >= 0) {
                tmp = (signal[offset1] - line[offset1]);
                float tmp3 = (signal[offset1 - 1] - line[offset1 - 1]);
                float tmp4 = (signal[offset1 - 2] - line[offset1 - 2]);

                if (tmp <= tmp3 && tmp < tmp4) {
                    float angle = 0;
                    for (int i = offset1; i > offset0; i--) {
                        float step = line[i] - line[i - 1];
                        if (step > angle) {
                            angle = step;
                        }
                    }
                    // Gap 1.2 and steepest rise 0.5 give 2.4, truncated to 2, which is within 3.
                    if (angle > 0 && (int) ((signal[offset1] - line[offset1]) / angle) <= 3) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The same test as checkWindowSide, applied to trailUp from calcVolatilityStop.
     */
    public boolean checkWindow(boolean up, int period) {
        int n = getCount();
        if (n <= 0) {
            return false;
        }
        int index = n - 1;
        if (up) {
            if (trailUp[index]) {
                if (trailUp[index - 1] == false) {
                    return true;
                }
                if (trailUp[index - 2] == false) {
                    return true;
                }
                index -= 3;
                if (trailUp[index] == false) {
                    return true;
                }
            }
        } else {
            if (!trailUp[index]) {
                if (trailUp[index - 1] == true) {
                    return true;
                }
                if (trailUp[index - 2] == true) {
                    return true;
                }
                index -= 3;
                if (trailUp[index] == true) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the last step is down, or flat with the value below the one two bars back; index
     * must be at least 3 because index - 3 is read.
     */
    boolean isFalling(float[] p, int index) {
        float tmp = p[index] - p[index - 1];
        float tmp2 = p[index] - p[index - 2];
        float tmp3 = p[index] - p[index - 3];
        if (tmp < 0) {
            return true;
        }
        if (tmp == 0) {
            return tmp2 < 0 ? true : false;
        }
        if (tmp == 0 && tmp2 == 0) {
            return tmp3 < 0 ? true : false;
        }
        return false;
    }

    /**
     * Mirror of isFalling: true when the last step is up, or flat with the value above the one two
     * bars back.
     */
    boolean isRising(float[] line, int lastIndex) {
        float tmp = line[lastIndex] - line[lastIndex - 1];
        float tmp2 = line[lastIndex] - line[lastIndex - 2];
        float tmp3 = line[lastIndex] - line[lastIndex - 3];
        if (tmp > 0) {
            return true;
        }
        if (tmp == 0) {
            return tmp2 > 0 ? true : false;
        }
        if (tmp == 0 && tmp2 == 0) {
            return tmp3 > 0 ? true : false;
        }
        return false;
    }

    // Aroon up/down over the given period, difference in the third array
    public boolean calcRangeStats(float[] aroonUp, float[] aroonDown, float[] oscillator, int period) {
        int n = getCount();
        int i = 0;
        // With fewer bars than period, or a negative period, nothing is written and false is
        // returned; otherwise the first period entries are set to 0.
        if (n >= period && period >= 0) {
            for (int k = 0; k < period; k++) {
                aroonUp[k] = 0;
                aroonDown[k] = 0;
                oscillator[k] = 0;
            }
            for (int k = period; k < n; k++) {
                if (k == n - 4) {
                    k++;
                    k--;
                }
                // Looks back over bars k - period + 1 to k, and strict comparisons keep the latest
                // bar on ties. Aroon up = (period - bars since the high) / period x 100: period 25
                // with the high 5 bars ago gives 80.
                int highIndex = k;
                int lowIndex = highIndex;
                for (int j = k - 1; j > k - period; j--) {
                    if (highs[j] > highs[highIndex]) {
                        highIndex = j;
                    }
                    if (lows[j] < lows[lowIndex]) {
                        lowIndex = j;
                    }
                }
                float length = period;
                aroonUp[k] = (period - (k - highIndex)) / length * 100;
                aroonDown[k] = (period - (k - lowIndex)) / length * 100;
            }
            for (; i < n; i++) {
                oscillator[i] = aroonUp[i] - aroonDown[i];
            }
            return true;
        }
        return false;
    }

    // Wilder smoothing in place
    public void calcDeviation(float s2[], int bar, int period) {
        int start;
        if (bar < period) {
            start = bar;
        } else {
            start = period;
        }
        // Seeds the first start entries from running totals of the raw values, working from the
        // highest index down so each lower entry is still raw when it is added in.
        for (int i = 0; i < start; i++) {
            int step = start - i - 1;
            for (int k = step; k > 0; k--) {
                s2[step] += s2[k];
            }
        }
        // Wilder recurrence S[i] = S[i-1] - S[i-1] / period + x[i]: period 14, S 28 and x 3 give
        // 29. When bar is below period, nothing past the seed is touched.
        for (int i = period; i < bar; i++) {
            s2[i] = s2[i - 1] - s2[i - 1] / period + s2[i];
        }
    }

    /**
     * out[i] is the midpoint of the highest high and lowest low over period bars ending at i,
     * fewer at the start.
     */
    void fillMidpoints(float[] out, int period) {
        int n = getCount();
        if (n == 0) {
            return;
        }
        for (int i = 0; i < n; i++) {
            int time = times[i];
            out[i] = (findMaxValueBefore(i, period) + findMinValueBefore(i, period)) / 2f;
        }
    }

    /**
     * Only volumes is tested, so the seven bar arrays are created together, once for all
     * instances.
     */
    void allocArrays() {
        if (volumes != null) {
            return;
        }
        volumes = new int[CAPACITY];
        times = new int[CAPACITY];
        opens = new float[CAPACITY];
        closes = new float[CAPACITY];
        highs = new float[CAPACITY];
        lows = new float[CAPACITY];
        extra = new float[CAPACITY];
    }

    /**
     * True when line is above signal at offset and was below it at some bar from offset - 1 down to
     * offset - span + 1. With offset 99 and span 5, that means bars 98 to 95. Nothing is checked
     * when offset - span is 0 or less.
     */
    boolean checkAboveSimple(float[] line, float[] signal, int offset, int span) {
        if (line[offset] > signal[offset]) {
            int end = offset - span;
            if (end > 0) {
                for (int i = offset - 1; i > end; i--) {
                    if (line[i] < signal[i]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Mirror of checkAboveSimple: line below signal at offset after being above it on a bar from
     * offset - 1 down to offset - span + 1.
     */
    boolean checkBelowSimple(float[] line, float[] signal, int offset, int span) {
        if (line[offset] < signal[offset]) {
            int end = offset - span;
            if (end > 0) {
                for (int i = offset - 1; i > end; i--) {
                    if (line[i] > signal[i]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Zero-line form of checkAboveSimple: data positive at offset after a negative value in the
     * same window.
     */
    boolean checkAboveZero(float[] data, int offset, int span) {
        if (data[offset] > 0) {
            int end = offset - span;
            if (end > 0) {
                for (int i = offset - 1; i > end; i--) {
                    if (data[i] < 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Zero-line form of checkBelowSimple: data negative at offset after a positive value in the
     * same window.
     */
    boolean checkBelowZero(float[] data, int offset, int span) {
        if (data[offset] < 0) {
            int end = offset - span;
            if (end > 0) {
                for (int i = offset - 1; i > end; i--) {
                    if (data[i] > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Parabolic SAR into sarValue and sarTrend, starting in an uptrend with the stop at the first
     * low and the extreme at the first high. Each bar moves the stop toward the extreme by the
     * acceleration, raises the next acceleration by sarStep up to sarMax when a new extreme is
     * set, and flips the trend when the stop crosses the bar's low or high. Stop 10, extreme 12
     * and acceleration 0.02 give 10.04.
     */
    public void calcSar() {
        int n = getCount();
        if (n < 10) {
            return;
        }
        if (sarDone) {
            return;
        }
        sarDone = true;
        // Step and cap come from the global ChartState instance rather than from state.
        final float step = ChartState.getInstance().sarStep;
        final float max = ChartState.getInstance().sarMax;

        sarValue[0] = lows[0];
        float sar = sarValue[0];
        float ep = highs[0];
        float[] lowHistory = {0, 0};
        float[] highHistory = {0, 0};
        lowHistory[0] = lowHistory[1] = lows[0];
        highHistory[0] = highHistory[1] = highs[0];
        float maxHigh = lowHistory[0];
        float minLow = highHistory[0];
        float af = step;
        float extreme = ep;
        boolean uptrend = true;
        int reset = 1;
        float nextAf = af;
        for (int i = 1; i < n; i++) {
            float high = highs[i];
            float close = closes[i];
            float low = lows[i];
            float newEp;
            if (uptrend) {
                if (high > ep) {
                    if (nextAf < max) {
                        nextAf += step;
                    } else {
                        nextAf = max;
                    }
                    if (nextAf > max) {
                        nextAf = max;
                    }
                    newEp = high;
                } else {
                    newEp = ep;
                }
                sar += af * AppUtil.absFloat(extreme - sar);
            } else {
                if (low < ep) {
                    if (nextAf < max) {
                        nextAf += step;
                    } else {
                        nextAf = max;
                    }
                    if (nextAf > max) {
                        nextAf = max;
                    }
                    newEp = low;
                } else {
                    newEp = ep;
                }
                sar -= af * AppUtil.absFloat(extreme - sar);
            }
            extreme = newEp;

            // The stop may not pass the lows (uptrend) or highs (downtrend) kept in the two-bar
            // history below.
            if (uptrend) {
                if (sar > minLow) {
                    sar = minLow;
                }
            } else if (sar < maxHigh) {
                sar = maxHigh;
            }

            float pendingAf;
            float pendingEp;
            if (uptrend) {
                if (!(sar > low)) {
                    pendingAf = nextAf;
                    pendingEp = extreme;
                } else {
                    pendingAf = step;
                    pendingEp = low;
                    uptrend = false;
                    reset = 1;
                }
            } else if (!(sar < high)) {
                pendingAf = nextAf;
                pendingEp = extreme;
            } else {
                pendingAf = nextAf;
                pendingEp = high;
                uptrend = true;
                reset = 1;
            }

            // reset starts at 1, so the first bar also takes this path: the acceleration returns
            // to sarStep and the stop jumps to the previous extreme.
            if (reset != 0) {
                lowHistory[0] = low;
                highHistory[0] = high;
                nextAf = step;
                af = nextAf;
                sar = ep;
                reset = 0;
            } else {
                af = nextAf;
                nextAf = pendingAf;
            }

            sarValue[i] = sar;
            sarTrend[i] = uptrend;

            lowHistory[1] = lowHistory[0];
            lowHistory[0] = low;
            highHistory[1] = highHistory[0];
            highHistory[0] = high;

            minLow = lowHistory[0] < lowHistory[1] ? lowHistory[0] : lowHistory[1];
            maxHigh = highHistory[0] > highHistory[1] ? highHistory[0] : highHistory[1];
            ep = pendingEp;
        }
    }

    /**
     * Order matters: upperBand and lowerBand are filled first because calcTypicalSeries averages
     * them. calcTypicalSeries and calcMidSeries write ichimokuKijun bars ahead, so the arrays need
     * count + ichimokuKijun entries.
     */
    public void calcPriceRanges() {
        if (pricesDone) {
            return;
        }
        pricesDone = true;
        ChartState cs = state;
        // upperBand gets midpoints over ichimokuTenkan bars, lowerBand over ichimokuKijun bars.
        fillMidpoints(upperBand, (int) cs.ichimokuTenkan);
        fillMidpoints(lowerBand, (int) cs.ichimokuKijun);
        shiftClose();
        calcTypicalSeries();
        calcMidSeries();
    }

    /**
     * Moving averages of closes for the four line slots. Slot k takes its period from
     * levelValues[k]; subchartIntervals[k] equal to 0 selects a simple average, anything else an
     * EMA. A slot with a period below 1 keeps -1 at index 0 and is not computed.
     */
    public void calcMaSeries() {
        if (maDone) {
            return;
        }
        maDone = true;
        int n = getCount();
        for (int i = 0; i < n; i++) {
            scratch[i] = closes[i];
        }
        ma0[0] = -1;
        ma1[0] = -1;
        ma2[0] = -1;
        ma3[0] = -1;
        float[][] series = {ma0, ma1, ma2, ma3};
        for (int k = 0; k < 4; k++) {
            ChartState cs = state;
            int period = (int) cs.levelValues[k];
            if (period >= 1) {
                if (cs.subchartIntervals[k] == 0) {
                    // Results land in ma0 to ma3 because those arrays are passed in as the output;
                    // the assignment only updates the local table.
                    series[k] = calcAverageInto(scratch, n, period, series[k]);
                } else {
                    series[k] = emaSeries(scratch, n, period, series[k]);
                }
            }
        }
    }

    /**
     * MACD line = EMA(emaFastPeriod) - EMA(emaSlowPeriod) of closes; calcEmaWindow creates fresh
     * arrays for both on each call.
     */
    public void calcMacd() {
        int n = getCount();
        if (n < 10) {
            return;
        }
        if (macdDone) {
            return;
        }
        macdDone = true;
        float[] data = scratch;
        for (int i = 0; i < n; i++) {
            data[i] = getCloseAt(i);
        }
        float[] fast = calcEmaWindow(data, 0, n, (int) state.emaFastPeriod, null);
        float[] slow = calcEmaWindow(data, 0, n, (int) state.emaSlowPeriod, null);
        for (int i = 0; i < n; i++) {
            macdLine[i] = fast[i] - slow[i];
        }
        macdSignal[0] = macdLine[0];
        // Signal EMA multiplier 2 / (period + 1): macdSignal 9 gives 0.2.
        float mul = 2f / (state.macdSignal + 1f);
        for (int i = 1; i < n; i++) {
            macdSignal[i] = macdLine[i] * mul + macdSignal[i - 1] * (1f - mul);
        }
        for (int i = 0; i < n; i++) {
            macdHist[i] = macdLine[i] - macdSignal[i];
        }
    }

    /**
     * Cumulative volume-weighted percent change, smoothed by vptEmaPeriod into vptEma. vptDone is set
     * before the size check.
     */
    public void calcVptSeries() {
        if (vptDone) {
            return;
        }
        vptDone = true;
        int n = getCount();
        if (n < 3) {
            return;
        }
        vpt[0] = 0;
        // Average of the last 10 volumes in thousands, at least 1. volumes[i] / volumeScale is
        // integer division, so 2500 / 2 gives 1250; a 2 percent change with volume 5000 and scale
        // 5 adds 20.
        int volumeScale = averageVolume(10) / 1000;
        if (volumeScale < 1) {
            volumeScale = 1;
        }
        for (int i = 1; i < n; i++) {
            float change = closes[i - 1] != 0 ? (closes[i] - closes[i - 1]) / closes[i - 1] : 0;
            vpt[i] = vpt[i - 1] + change * (volumes[i] / volumeScale);
            if (i >= 0 && i < 100) {
                AppUtil.logTrace("" + (int) vpt[i]);
            }
        }
        int movingAverage = (int) state.vptEmaPeriod;
        // The smoothing is a simple moving average from calcAverageInto.
        calcAverageInto(vpt, n, movingAverage, vptEma);
    }

    /**
     * Stochastic RSI. RSI over stochRsiPeriod goes into scratch, its position between the lowest and
     * highest RSI of the last stochRsiPeriod bars into normalized, then an EMA over stochRsiSmoothing into
     * normSmooth.
     */
    public void calcStochRsi() {
        if (stochRsiDone) {
            return;
        }
        stochRsiDone = false;
        int n = getCount();
        if (n < 3) {
            return;
        }
        // rsiDone is cleared before the call so the RSI is computed even if RSI was done earlier,
        // and after it so a later calcRsiAverages(0) or (1) still runs.
        rsiDone = false;
        calcRsiAverages(2);
        rsiDone = false;
        int period = (int) state.stochRsiPeriod;
        for (int i = 0; i < n; i++) {
            int min = i - period + 1;
            if (min < 0) {
                min = 0;
            }
            float maxVal = -200;
            float minVal = 200;
            for (int o = i; o >= min; o--) {
                if (scratch[o] > maxVal) {
                    maxVal = scratch[o];
                }
                if (scratch[o] < minVal) {
                    minVal = scratch[o];
                }
            }
            // A current value equal to the window maximum gives 1, flat windows included;
            // otherwise RSI 40 in a window from 30 to 50 gives 0.5.
            if (scratch[i] == maxVal) {
                normalized[i] = 1;
            } else if (maxVal != minVal) {
                normalized[i] = (scratch[i] - minVal) / (maxVal - minVal);
            } else {
                normalized[i] = 0.5f;
            }
        }
        // Smoothed with an EMA into normSmooth.
        emaSeries(normalized, n, (int) state.stochRsiSmoothing, normSmooth);
    }

    /**
     * Stochastic %K over fastStochPeriod into rawK, smoothed over stochKSmooth. Low 10, high 20 and
     * close 15 give 50, and a flat window also gives 50.
     */
    public void calcFastStochastic() {
        final ChartState cs = state;
        int period = (int) cs.fastStochPeriod;
        int smooth = (int) cs.stochKSmooth;
        int n = getCount();
        for (int i = 0; i < n; i++) {
            float close = closes[i];
            float low = findMinValueBefore(i, period);
            float high = findMaxValueBefore(i, period);
            if (high != low) {
                rawK[i] = (close - low) * 100 / (high - low);
            } else {
                rawK[i] = 50;
            }
        }
        smoothK = calcAverageInto(rawK, n, smooth, smoothK);
    }

    /**
     * Full stochastic: raw %K over fullStochPeriod in scratch, slowK is its average over stochSlowK,
     * and slowD is slowK's average over stochSlowD.
     */
    public void calcFullStochastic() {
        final ChartState cs = state;
        int period = (int) cs.fullStochPeriod;
        int smooth = (int) cs.stochSlowK;
        int n = getCount();
        for (int i = 0; i < n; i++) {
            float close = closes[i];
            float low = findMinValueBefore(i, period);
            float high = findMaxValueBefore(i, period);
            if (high != low) {
                scratch[i] = (close - low) * 100 / (high - low);
            } else {
                scratch[i] = 50;
            }
        }
        slowK = calcAverageInto(scratch, n, smooth, slowK);
        slowD = calcAverageInto(slowK, n, (int) cs.stochSlowD, slowD);
    }

    public void calcTrix() {
        int n = getCount();
        if (n < 5) {
            return;
        }
        if (trixDone) {
            return;
        }
        trixDone = false;
        // Triple EMA of closes over cmfParams[0], through scratch and scratch2 into scratch3.
        int period = (int) state.cmfParams[0];
        emaSeries(closes, n, period, scratch);
        emaSeries(scratch, n, period, scratch2);
        emaSeries(scratch2, n, period, scratch3);
        rateChange[0] = 0;
        for (int i = 1; i < n; i++) {
            if (scratch3[i - 1] != 0) {
                // Percent change of the triple EMA between bars: 100 to 100.5 gives 0.5 after the
                // scaling below.
                rateChange[i] = (scratch3[i] - scratch3[i - 1]) / scratch3[i - 1];
            } else {
                rateChange[i] = rateChange[i - 1];
            }
            rateChange[i] *= 100;
        }
        int signal = (int) state.cmfParams[1];
        // Signal line: EMA of rateChange over cmfParams[1].
        emaSeries(rateChange, n, signal, rateSmooth);
    }

    /**
     * An EMA, not a simple average, of closes over envelopePeriod into smaCloses.
     */
    public void calcSmaSeries() {
        final int n = getCount();
        if (n < 5) {
            return;
        }
        if (smaDone) {
            return;
        }
        smaDone = false;
        int total = (int) state.envelopePeriod;
        emaSeries(closes, n, total, smaCloses);
    }

    /**
     * Ratio of the single to the double EMA of high - low over massIndexEmaPeriod, summed over
     * massIndexSumPeriod bars into rangeSum. Early bars sum fewer terms. Ratios near 1 over 25 bars sum
     * to about 25.
     */
    public void calcMassIndex() {
        rangeSum[0] = 0;
        ChartState cs = state;
        int emaPeriod = cs.massIndexEmaPeriod;
        int sumPeriod = cs.massIndexSumPeriod;
        int n = getCount();
        if (n < sumPeriod) {
            return;
        }
        int total = getCount();
        float[] data = scratch;
        for (int i = 0; i < total; i++) {
            data[i] = AppUtil.absFloat(highs[i] - lows[i]);
        }
        emaSeries(data, n, emaPeriod, scratch2);
        emaSeries(scratch2, n, emaPeriod, scratch3);
        for (int i = 0; i < n; i++) {
            if (scratch3[i] != 0) {
                data[i] = scratch2[i] / scratch3[i];
            } else {
                data[i] = 0f;
            }
        }
        // Plain sum over up to massIndexSumPeriod bars ending at i.
        for (int i = 0; i < n; i++) {
            rangeSum[i] = 0;
            for (int j = 0; j < sumPeriod; j++) {
                int k = i - j;
                if (k >= 0) {
                    rangeSum[i] += data[k];
                }
            }
        }
    }

    /**
     * A stochSmoothing outside 1..100 falls back to 14.
     */
    public void calcAtr() {
        int val = state.stochSmoothing;
        calcAtrInto(val <= 0 || val > 100 ? 14 : val, atrBuffer);
    }

    // commodity channel index into cci
    public void calcCci() {
        int n = getCount();
        if (n < 3) {
            return;
        }
        if (cciDone) {
            return;
        }
        cciDone = true;
        ChartState cs = state;
        int period = (int) cs.cciPeriod;
        float factor = cs.cciConstant;
        float[] typical = scratch;
        float[] deviation = scratch2;
        float[] average = scratch3;

        for (int i = 0; i < n; i++) {
            typical[i] = (highs[i] + lows[i] + closes[i]) / 3;
        }
        calcAverageInto(typical, n, period, average);

        for (int i = 0; i < n; i++) {
            // Mean absolute deviation of the typical prices in the window from this bar's average.
            deviation[i] = calcPeakRangeInto(i, period, typical, average);
        }

        cci[0] = 0;
        for (int i = 1; i < n; i++) {
            if (deviation[i] > 0) {
                // Typical 105, average 100, deviation 5 and cciConstant 0.015 give 5 / 0.075 =
                // 66.7. A zero deviation repeats the previous value.
                cci[i] = (typical[i] - average[i]) / (deviation[i] * factor);
            } else {
                cci[i] = cci[i - 1];
            }
        }
    }

    public void calcAdl() {
        int n = getCount();
        if (n < 4) {
            return;
        }
        if (adlDone) {
            return;
        }
        adlDone = true;
        float[] line = adl;
        line[0] = 0;
        // The integer average is divided by 1000 before it becomes a double, so 2500 gives 2.
        double volumeScale = averageVolume(10) / 1000;
        if (volumeScale < 1.0) {
            volumeScale = 1.0;
        }
        for (int i = 1; i < n; i++) {
            if (highs[i] - lows[i] == 0) {
                line[i] = line[i - 1];
            } else {
                // Close location (2 x close - low - high) / range times scaled volume: high 12,
                // low 10 and close 11.5 give 0.5, and volume 4000 with scale 2 adds 1000. A bar
                // with no range repeats the previous value.
                double moneyFlow = closes[i] * 2f - (lows[i] + highs[i]);
                double range = highs[i] - lows[i];
                double volume = (float) volumes[i];
                line[i] = line[i - 1] + (float) (moneyFlow / range * (volume / volumeScale));
            }
        }
        emaSeries(line, n, (int) state.bbParams[0], adlA);
        emaSeries(line, n, (int) state.bbParams[1], adlB);
    }

    /**
     * Negative volume index starting at 100: it moves only on bars whose volume fell, adding the
     * close's percent change as points (100 plus a 2 percent rise gives 102), and is smoothed by
     * an EMA over nviEmaPeriod.
     */
    public void calcNvi() {
        int n = getCount();
        nvi[0] = 100;
        for (int i = 1; i < n; i++) {
            if (volumes[i] < volumes[i - 1] && closes[i - 1] != 0) {
                double change = closes[i] - closes[i - 1];
                double prev = closes[i - 1];
                nvi[i] = nvi[i - 1] + (float) (change / prev * 100.0);
            } else {
                nvi[i] = nvi[i - 1];
            }
        }
        int period = (int) state.nviEmaPeriod;
        emaSeries(nvi, n, period, nviSmooth);
    }

    /**
     * On-balance volume. The last bar's volume picks a divisor: 10000 above 1,000,000, 1000 above
     * 100,000, else 100. Each bar then adds or subtracts its scaled volume by close direction, so
     * volume 50,000 with divisor 100 moves it by 500; equal closes leave it unchanged.
     */
    public void calcObv() {
        if (obvDone) {
            return;
        }
        obvDone = false;
        int n = getCount();
        if (n < 3) {
            return;
        }
        obv[0] = 0;
        int div;
        if (volumes[n - 1] > 1000000) {
            div = 10000;
        } else if (volumes[n - 1] > 100000) {
            div = 1000;
        } else {
            div = 100;
        }
        for (int i = 1; i < n; i++) {
            if (closes[i] > closes[i - 1]) {
                obv[i] = obv[i - 1] + (float) volumes[i] / div;
            } else if (closes[i] < closes[i - 1]) {
                obv[i] = obv[i - 1] - (float) volumes[i] / div;
            } else {
                obv[i] = obv[i - 1];
            }
        }
    }

    /**
     * Percentage volume oscillator on volumes in thousands: (EMA(pvoFast) - EMA(pvoSlow)) /
     * EMA(pvoSlow) x 100, so 110 against 100 gives 10, and a zero slow average gives 0. There is
     * no done flag, so it recomputes on each call.
     */
    public void calcPpo() {
        int n = getCount();
        if (n < 10) {
            return;
        }
        float[] data = scratch;
        for (int i = 0; i < n; i++) {
            double volume = getVolumeAt(i);
            data[i] = (float) (volume / 1000.0);
        }
        float[] fast = calcEmaWindow(data, 0, n, (int) state.pvoFast, null);
        float[] slow = calcEmaWindow(data, 0, n, (int) state.pvoSlow, null);
        for (int i = 0; i < n; i++) {
            if (slow[i] != 0) {
                ppoLine[i] = (fast[i] - slow[i]) / slow[i] * 100;
            } else {
                ppoLine[i] = 0;
            }
        }
        ppoSignal[0] = ppoLine[0];
        float mul = 2f / (state.pvoSignal + 1f);
        for (int i = 1; i < n; i++) {
            ppoSignal[i] = ppoLine[i] * mul + ppoSignal[i - 1] * (1f - mul);
        }
        for (int i = 0; i < n; i++) {
            ppoHist[i] = ppoLine[i] - ppoSignal[i];
        }
    }

    /**
     * Percent change of close over rsiBounds[index] bars, 12 when that is 0, into roc1 for index 1
     * and roc0 otherwise: 110 against 100 gives 10. One rocDone flag covers both targets. The
     * first step entries are 0 and a zero base repeats the previous value.
     */
    public void calcRocRange(int index) {
        int n = getCount();
        int step = (int) state.rsiBounds[index];

        if (step == 0) {
            step = 12;
        }

        if (n < step) {
            return;
        }
        if (rocDone) {
            return;
        }
        rocDone = true;
        float[] price = index == 1 ? roc1 : roc0;

        for (int i = 0; i < step; i++) {
            price[i] = 0;
        }
        for (int i = step; i < n; i++) {
            if (closes[i - step] == 0) {
                price[i] = price[i - 1];
            } else {
                price[i] = (closes[i] - closes[i - step]) / closes[i - step] * 100;
            }
        }
    }

    /**
     * Positive volume index starting at 100: on bars whose volume rose it grows by the percent
     * change compounded, 100 then 102 then 104.04 for two 2 percent rises; an EMA over
     * pviEmaPeriod goes into pviSmooth.
     */
    public void calcPvi() {
        int n = getCount();
        pvi[0] = 100;
        for (int i = 1; i < n; i++) {
            if (volumes[i] > volumes[i - 1] && closes[i - 1] != 0) {
                float change = (closes[i] - closes[i - 1]) / closes[i - 1];
                float delta = change * pvi[i - 1];
                pvi[i] = pvi[i - 1] + delta;
            } else {
                pvi[i] = pvi[i - 1];
            }
        }
        int period = (int) state.pviEmaPeriod;
        emaSeries(pvi, n, period, pviSmooth);
    }

    /**
     * ADX with directional indicators. Directional movement keeps only the larger of the up and
     * down moves, and none when both are negative or they are equal; true range is the largest of
     * the bar range and the gaps to the previous close. All three are Wilder-smoothed over
     * adxSmooth, each DI is DM over TR x 100 (5 over 20 gives 25), and DX = |+DI - -DI| x 100 /
     * (+DI + -DI).
     */
    public void calcAdx() {
        if (getCount() < 3) {
            return;
        }
        if (adxDone) {
            return;
        }
        ChartState cs = state;
        int adxLength = (int) cs.adxPeriod;
        int diLength = (int) cs.adxSmooth;
        adxDone = true;
        int n = getCount();
        float[] plusDm = new float[n];
        float[] minusDm = new float[n];
        plusDm[0] = 0;
        minusDm[0] = 0;
        for (int i = 1; i < n; i++) {
            float upMove = highs[i] - highs[i - 1];
            float downMove = lows[i - 1] - lows[i];
            if (upMove < 0 && downMove < 0 || upMove == downMove) {
                plusDm[i] = 0;
                minusDm[i] = 0;
            } else if (upMove > downMove) {
                plusDm[i] = upMove;
                minusDm[i] = 0;
            } else if (upMove < downMove) {
                plusDm[i] = 0;
                minusDm[i] = downMove;
            }
        }
        float[] trueRange = new float[n];
        trueRange[0] = 0;
        for (int i = 1; i < n; i++) {
            float range = AppUtil.absFloat(highs[i] - lows[i]);
            float highGap = AppUtil.absFloat(highs[i] - closes[i - 1]);
            float lowGap = AppUtil.absFloat(closes[i - 1] - lows[i]);
            if (range < highGap) {
                range = highGap;
            }
            if (range < lowGap) {
                range = lowGap;
            }
            trueRange[i] = range;
        }
        calcDeviation(trueRange, n, diLength);
        calcDeviation(plusDm, n, diLength);
        calcDeviation(minusDm, n, diLength);
        for (int i = 0; i < n; i++) {
            if (trueRange[i] != 0) {
                plusDi[i] = plusDm[i] / trueRange[i] * 100;
            } else {
                plusDi[i] = 0;
            }
            if (trueRange[i] != 0) {
                minusDi[i] = minusDm[i] / trueRange[i] * 100;
            } else {
                minusDi[i] = 0;
            }
        }
        float[] dx = new float[n];
        for (int i = 0; i < n; i++) {
            if (plusDi[i] + minusDi[i] != 0) {
                dx[i] = AppUtil.absFloat(plusDi[i] - minusDi[i]) * 100 / (plusDi[i] + minusDi[i]);
            } else {
                dx[i] = 0;
            }
        }
        // The first adxLength values are plain means of DX so far, then Wilder smoothing: previous
        // 20, DX 34 and length 14 give 21.
        for (int i = 0; i < n; i++) {
            if (i < adxLength) {
                float sum = 0;
                for (int j = 0; j <= i; j++) {
                    sum += dx[j];
                }
                adx[i] = sum / (i + 1);
            } else {
                adx[i] = (adx[i - 1] * (adxLength - 1) + dx[i]) / adxLength;
            }
        }
    }

    // Heikin-Ashi style body of the last bars: average price minus smoothed open
    int findMinIndexWithin(int period, float[] out) {
        int n = getCount();
        // Covers the last period bars, all of them when period is count, and writes out from index
        // 0, so matchesCondition can index out by bar. Returns the number written, or -1 below 10
        // bars.
        int i = n - period;
        int total = 0;
        if (i < 0) {
            i = 0;
        }
        if (n < 10) {
            return -1;
        }
        float lastAvg = -1;
        float haOpen = -1;
        while (i < n) {
            float open = getOpenAt(i);
            float close = getCloseAt(i);
            float high = getHigh(i);
            float low = getLowAt(i);
            if (lastAvg == -1) {
                haOpen = (open + close + high + low) / 4;
                lastAvg = haOpen;
            }
            float avg = (open + high + low + close) / 4;
            // The smoothed open averages the previous smoothed open with the previous bar's
            // average price: bar averages 10.5 then 11.5 give smoothed open 10.5 and a body of 1.0
            // on the second bar.
            haOpen = (haOpen + lastAvg) / 2;
            int highSide = high > haOpen ? 1 : high == haOpen ? 0 : -1;
            int lowSide = low < haOpen ? -1 : low == haOpen ? 0 : 1;
            out[total++] = avg - haOpen;
            i++;
            lastAvg = avg;
        }
        return total;
    }

    /*===========READ BLOCK==================*/
    public void appendRecords(int total, DataReader reader) {
        readEntry(total, reader);
    }

    /**
     * Simple moving average with warm-up: until movingLength values are seen, each output is the
     * mean so far, then a running sum drops the oldest value. Inputs 2, 4, 6, 8 with length 3 give
     * 2, 3, 4, 6. A null out gets a new array of selectedLen.
     */
    static float[] calcAverageInto(float input[], int selectedLen, int movingLength, float out[]) {
        if (out == null) {
            out = new float[selectedLen];
        }
        float count = 0;
        float sum = 0;
        float removed = 0;
        for (int i = 0; i < selectedLen; i++) {
            int tail = selectedLen - 4;
            float total = sum + input[i];
            float length = movingLength;
            if (count < length) {
                count += 1;
            }
            out[i] = total / count;
            if (count == length) {
                removed = input[i - movingLength + 1];
            }
            sum = total - removed;
        }
        return out;
    }

    /**
     * Same moving average over input[start] to input[start + selectedLen - 1], written to out from
     * index 0; returns null for fewer than 3 values.
     */
    public static float[] averageWindow(float input[], int start, int selectedLen, int length, float out[]) {
        if (selectedLen < 3) {
            return null;
        }
        if (out == null) {
            out = new float[selectedLen];
        }
        float sum = 0;
        int count = 0;
        float removed = 0;
        for (int i = 0; i < selectedLen; i++) {
            int k = start + i;
            float total = sum + input[k];
            if (count < length) {
                count++;
            }
            out[i] = total / count;
            if (count == length) {
                removed = input[k - length + 1];
            }
            sum = total - removed;
        }
        return out;
    }

    /**
     * Integer-input version of averageWindow, summing in a double.
     */
    public static float[] averageIntWindow(int[] input, int start, int selectedLen, int length, float[] out) {
        if (selectedLen < 3) {
            return null;
        }
        if (out == null) {
            out = new float[selectedLen];
        }
        double sum = 0;
        int count = 0;
        float removed = 0;
        for (int i = 0; i < selectedLen; i++) {
            int k = start + i;
            double total = sum + input[k];
            if (count < length) {
                count++;
            }
            out[i] = (float) (total / count);
            if (count == length) {
                removed = input[k - length + 1];
            }
            sum = total - removed;
        }
        return out;
    }

    /**
     * Two moving averages of closes into ma0 and ma1 for crossing tests, simple when maType is 0
     * and EMA otherwise. maDone is set so calcMaSeries does not overwrite them before resetState.
     */
    public void calcRangeInto(int fast, int slow, int maType) {
        maDone = true;
        int n = getCount();
        for (int i = 0; i < n; i++) {
            scratch[i] = getCloseAt(i);
        }
        if (maType == 0) {
            averageWindow(scratch, 0, n, fast, ma0);
            averageWindow(scratch, 0, n, slow, ma1);
        } else {
            calcEmaWindow(scratch, 0, n, fast, ma0);
            calcEmaWindow(scratch, 0, n, slow, ma1);
        }
    }

    /**
     * Fills tmp from the bar at index; out of range it returns null with tmp zeroed.
     */
    public PriceSnapshot getPoint(int index, PriceSnapshot tmp) {
        tmp.low = 0;
        tmp.open = 0;
        tmp.high = 0;
        tmp.close = 0;
        tmp.volume = 0;
        tmp.time = 0;

        if (index >= 0 && index < getCount()) {
            tmp.low = getLowAt(index);
            tmp.open = getOpenAt(index);
            tmp.high = getHigh(index);
            tmp.close = getCloseAt(index);
            tmp.time = getFlagAt(index);
            tmp.volume = getVolumeAt(index);
            return tmp;
        }
        return null;
    }

    /**
     * Relies on ascending times. Forward returns the first bar at or after tm0 when it is not past
     * tm1; backward returns the last bar at or before tm1 when it is not before tm0. Times 10, 20,
     * 30 and range 15..25 give the bar at 20 either way.
     */
    public PriceSnapshot findPointInRange(int tm0, int tm1, boolean forward, PriceSnapshot tmp) {
        if (forward) {
            int tm;
            for (int i = 0; i < count; i++) {
                tm = getFlagAt(i);
                if (tm >= tm0) {
                    if (tm <= tm1) {
                        getPoint(i, tmp);
                        return tmp;
                    }
                    return null;
                }
            }
        } else {
            int tm;
            for (int i = count - 1; i >= 0; i--) {
                tm = getFlagAt(i);
                if (tm <= tm1) {
                    if (tm >= tm0) {
                        getPoint(i, tmp);
                        return tmp;
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Chaikin oscillator: the accumulation/distribution line built as in calcAdl but with volume
     * integer-divided by the scale, then an EMA over fastParams[index] minus an EMA over
     * slowParams[index], into chaikin0 for index 0 and chaikin1 otherwise. One chaikinDone flag
     * covers both targets.
     */
    public void calcChaikin(int index) {
        int n = getCount();
        if (n < 4) {
            return;
        }
        if (chaikinDone) {
            return;
        }
        int i = 1;
        chaikinDone = true;
        float[] line = new float[n];
        int k = 0;
        line[0] = 0;
        ChartState cs = state;
        int fast = (int) cs.fastParams[index];
        int slow = (int) cs.slowParams[index];
        AppUtil.logTrace("-------CALC CHAIKIN: %d" + fast + " / %d" + slow);
        int volumeScale = averageVolume(10) / 1000;
        if (volumeScale < 1) {
            volumeScale = 1;
        }
        for (; i < n; i++) {
            if (highs[i] - lows[i] == 0) {
                line[i] = line[i - 1];
            } else {
                double moneyFlow = closes[i] * 2f - (lows[i] + highs[i]);
                double range = highs[i] - lows[i];
                double volume = volumes[i] / volumeScale;
                line[i] = line[i - 1] + (float) (moneyFlow / range * volume);
            }
        }
        float[] fastEma = emaSeries(line, n, fast, null);
        float[] slowEma = emaSeries(line, n, slow, null);
        if (index == 0) {
            for (; k < n; k++) {
                chaikin0[k] = fastEma[k] - slowEma[k];
            }
        } else {
            for (; k < n; k++) {
                chaikin1[k] = fastEma[k] - slowEma[k];
            }
        }
    }

    /**
     * Rolling volume average over lineAlpha bars, from lineAlpha bars before pos up to end,
     * written from swingCache[0] for the first bar of that range. Once swingDone is set, later
     * calls return the cache whatever their arguments.
     */
    public float[] calcSwingHigh(int pos, int end) {
        if (swingDone) {
            return swingCache;
        }
        int start = pos - (int) state.lineAlpha;
        if (start < 0) {
            start = 0;
        }
        averageIntWindow(volumes, start, end - start, (int) state.lineAlpha, swingCache);
        swingDone = true;
        return swingCache;
    }

    // mean absolute deviation of data from ma1[index0] over the last index1 bars
    float calcPeakRangeInto(int index0, int index1, float[] data, float[] ma1) {
        // Window of index1 bars ending at index0, shorter at the start; data 98 and 102 around an
        // average of 100 give 2.
        int j = index0 - index1 + 1;
        if (j < 0) {
            j = 0;
        }
        int counth = 0;
        float sum = 0;
        float tmp;
        for (int i = index0; i >= j; i--) {
            tmp = (data[i] - ma1[index0]);
            if (tmp < 0) {
                tmp = -tmp;
            }
            sum += tmp;
            counth++;
        }
        if (counth > 0) {
            return sum / counth;
        }
        return 0;
    }

    float[] calcDeviationRange(float[] arrayToFill) {
        int n = getCount();
        if (n <= 0) {
            return null;
        }
        // Bar 0 has no previous close, so its true range is high - low. High 12, low 10 and
        // previous close 8 give 4.
        arrayToFill[0] = highs[0] - lows[0];
        for (int i = 1; i < n; i++) {
            arrayToFill[i] = Math.max(
                    Math.max(highs[i] - lows[i], highs[i] - closes[i - 1]),
                    closes[i - 1] - lows[i]
            );
        }
        return arrayToFill;
    }

    // average true range with Wilder smoothing
    float[] calcAtrInto(int input0, float[] arrayToFill) {
        int n = getCount();
        if (n > input0 && input0 > 0) {
            calcDeviationRange(scratch3);
            // Entries before input0 - 1 are 0, entry input0 - 1 is the mean of the first input0
            // true ranges, and later ones follow Wilder: period 3 with ranges 2, 4, 6 gives 4,
            // then a range of 8 gives (4 x 2 + 8) / 3 = 5.33. True ranges go to scratch3. Returns
            // null without writing when count is not above input0 or input0 is not positive.
            int length = input0 - 1;
            arrayToFill[length] = 0;
            for (int i = 0; i < input0; i++) {
                if (i != length) {
                    arrayToFill[i] = 0;
                }
                arrayToFill[length] += scratch3[i];
            }
            float period = input0;
            arrayToFill[length] = arrayToFill[length] / period;
            for (int i = input0; i < n; i++) {
                arrayToFill[i] = (arrayToFill[i - 1] * length + scratch3[i]) / period;
            }
            return arrayToFill;
        }
        return null;
    }

    /**
     * Money flow index over kParams[index] bars into mfi1 for index 1 and mfi0 otherwise. Each
     * bar's flow is volume / 10000 x typical price and counts as positive when the typical price
     * rose from the previous bar, bar 0 comparing with 0. With no negative flow the ratio is taken
     * as 1000, giving about 99.9; positive 30 against negative 10 gives 75.
     */
    public void calcMfi(int index) {
        int n = getCount();
        if (moneyFlowDone) {
            return;
        }
        // Set before the length check, and one flag covers both targets.
        moneyFlowDone = true;

        float[] flow = new float[n];
        boolean[] rising = new boolean[n];
        float[] mff = mfi0;
        if (index == 1) {
            mff = mfi1;
        }
        int length = (int) state.kParams[index];
        if (n < length) {
            return;
        }
        int i = 0;
        float lastPrice = 0;
        while (i < n) {
            int thisTime = times[i];
            float high = getHigh(i);
            float low = getLowAt(i);
            float close = getCloseAt(i);
            float volume = getVolumeAt(i);
            float typical = (high + low + close) / 3;
            flow[i] = volume / 10000 * typical;
            rising[i] = typical > lastPrice;
            int j = i - length + 1;
            if (j < 0) {
                j = 0;
            }
            double negative = 0;
            double positive = 0;
            for (; j <= i; j++) {
                if (rising[j]) {
                    positive += flow[j];
                } else {
                    negative += flow[j];
                }
            }
            float ratio = 1000;
            if (negative != 0) {
                ratio = (float) (positive / negative);
            }
            mff[i] = 100.0f - (100.0f / (ratio + 1));
            i++;
            lastPrice = typical;
        }
    }

    /**
     * Highest high over period bars ending at pos, fewer at the start; -999999 comes back only
     * when every high in the window is at or below it.
     */
    float findMaxValueBefore(int pos, int period) {
        int idx = pos - period + 1;
        if (idx < 0) {
            idx = 0;
        }
        float max = -999999;
        for (int i = idx; i <= pos; i++) {
            if (highs[i] > max) {
                max = highs[i];
            }
        }
        return max;
    }

    /**
     * Lowest low over period bars ending at pos, fewer at the start; 999999 comes back only when
     * every low in the window is at or above it.
     */
    float findMinValueBefore(int pos, int period) {
        int idx = pos - period + 1;
        if (idx < 0) {
            idx = 0;
        }
        float min = 999999;
        for (int i = idx; i <= pos; i++) {
            if (lows[i] < min) {
                min = lows[i];
            }
        }
        return min;
    }

    /**
     * Chaikin money flow into out: each bar's flow is (close - low - (high - close)) / range x
     * volume, then flow and volume are summed over up to period bars ending at i and divided. High
     * 12, low 10 and close 11.5 give a flow of 0.5 x volume. A zero period means 20; a bar with no
     * range repeats the previous flow, or 0 for the first two bars; zero summed volume gives 0.
     */
    public void calcCmf(int period, float[] out) {
        if (period == 0) {
            period = 20;
        }
        int n = getCount();
        float[] flow = scratch;
        for (int i = 0; i < n; i++) {
            float position = closes[i] - lows[i] - (highs[i] - closes[i]);
            float range = highs[i] - lows[i];
            if (range > 0) {
                flow[i] = position / range * volumes[i];
            } else if (i > 1) {
                flow[i] = flow[i - 1];
            } else {
                flow[i] = 0;
            }
        }

        double[] sumAll = sumPos;
        double[] volAll = sumNeg;
        for (int i = 0; i < n; i++) {
            sumAll[i] = 0;
            volAll[i] = 0;
            int j = i - period;
            if (j < 0) {
                j = 0;
            }
            for (int k = i; k > j; k--) {
                sumAll[i] += flow[k];
                volAll[i] += volumes[k];
            }
        }

        for (int i = 0; i < n; i++) {
            if (volAll[i] > 0) {
                out[i] = (float) (sumAll[i] / volAll[i]);
            } else {
                out[i] = 0;
            }
        }
    }

    /**
     * Tests one alert condition on the latest bar. Codes in the 200s are upward crossings, the
     * 300s downward ones, 400 to 403 values at or above the item's integer value, 450 to 453 at or
     * below it, 504 an ADX level and 520 or 521 a price level. The series needs at least max(span,
     * 20) + 1 bars, and unknown codes give false. The done flags let later conditions on the same
     * series reuse the indicator arrays.
     */
    public boolean matchesCondition(SignalItem item, int span) {
        int n = getCount();
        int offset = n - 1;
        if (offset < (span >= 20 ? span : 20)) {
            return false;
        }
        int type = item.type;
        if (type == 201) {
            calcMacd();
            // 201: MACD line crosses above its signal within the span.
            if (checkAboveSimple(macdLine, macdSignal, offset, span)) {
                return true;
            }
        } else {
            if (type == 520 || type == 521) {
                int cond = item.getIntParam("value");
                if (cond == 0) {
                    return false;
                }
                // The parameter is in thousandths: 12500 means 12.5. It is compared with the close
                // at cursor, which AlertRules.matchesRule puts on the latest bar.
                float f = cond / 1000f;
                float markPrice = getCurrentValue();
                if (markPrice == 0) {
                    return false;
                }
                if (item.type == 520) {
                    return markPrice >= f;
                }
                return markPrice <= f;
            }
            if (type == 301) {
                calcMacd();
                return checkBelowSimple(macdLine, macdSignal, offset, span);
            }
            if (type == 202) {
                calcMacd();
                return checkAboveZero(macdLine, offset, span);
            }
            if (type == 302) {
                calcMacd();
                return checkBelowZero(macdLine, offset, span);
            }
            // 205 and 305 compare the ichimokuTenkan and ichimokuKijun midpoints; 230 and 306
            // compare the close with the ichimokuKijun midpoint.
            if (type == 205) {
                calcPriceRanges();
                return checkAboveSimple(upperBand, lowerBand, offset, span);
            }
            if (type == 305) {
                calcPriceRanges();
                return checkBelowSimple(upperBand, lowerBand, offset, span);
            }
            if (type == 230) {
                calcPriceRanges();
                return checkAboveSimple(closes, lowerBand, offset, span);
            }
            if (type == 306) {
                calcPriceRanges();
                return checkBelowSimple(closes, lowerBand, offset, span);
            }
            if (type == 210 || type == 211 || type == 310 || type == 311) {
                return matchesMaCondition(item, span);
            }
            // 215 and 315: the SAR direction turned within the last three bars; 216 and 316 run
            // the same test on the volatility stop.
            if (type == 215) {
                calcSar();
                return checkWindowSide(true, span);
            }
            if (type == 315) {
                calcSar();
                return checkWindowSide(false, span);
            }
            if (type == 216) {
                calcVolatilityStop();
                return checkWindow(true, span);
            }
            if (type == 316) {
                calcVolatilityStop();
                return checkWindow(false, span);
            }
            // 220 and 320: the body at the last bar has the opposite sign to one of the previous
            // span - 1 bars.
            if (type == 220) {
                findMinIndexWithin(getCount(), scratch);
                if (scratch[offset] > 0) {
                    for (int i = 1; i < span; i++) {
                        if (scratch[offset - i] < 0) {
                            return true;
                        }
                    }
                }
            } else if (type == 320) {
                findMinIndexWithin(getCount(), scratch);
                if (scratch[offset] < 0) {
                    for (int i = 1; i < span; i++) {
                        if (scratch[offset - i] > 0) {
                            return true;
                        }
                    }
                }
            } else {
                if (type == 224) {
                    calcTrix();
                    return checkAboveSimple(rateChange, rateSmooth, offset, span);
                }
                if (type == 324) {
                    calcTrix();
                    return checkBelowSimple(rateChange, rateSmooth, offset, span);
                }
                if (type == 231) {
                    calcAdx();
                    return checkAboveSimple(plusDi, minusDi, offset, span);
                }
                if (type == 331) {
                    calcAdx();
                    return checkBelowSimple(plusDi, minusDi, offset, span);
                }
                // 504: ADX strictly above the value.
                if (type == 504) {
                    calcAdx();
                    int cond = item.getIntParam("value");
                    return adx[offset] > cond;
                }
                if (type == 400) {
                    calcRsiAverages(0);
                    int cond = item.getIntParam("value");
                    if (rsi0[offset] >= cond) {
                        return true;
                    }
                } else if (type == 450) {
                    calcRsiAverages(0);
                    int cond = item.getIntParam("value");
                    if (rsi0[offset] <= cond) {
                        return true;
                    }
                } else if (type == 401) {
                    calcMfi(0);
                    int cond = item.getIntParam("value");
                    if (mfi0[offset] >= cond) {
                        return true;
                    }
                } else if (type == 451) {
                    calcMfi(0);
                    int cond = item.getIntParam("value");
                    if (mfi0[offset] <= cond) {
                        return true;
                    }
                } else if (type == 402) {
                    calcRocRange(0);
                    int cond = item.getIntParam("value");
                    if (roc0[offset] >= cond) {
                        return true;
                    }
                } else if (type == 452) {
                    calcRocRange(0);
                    int cond = item.getIntParam("value");
                    if (roc0[offset] <= cond) {
                        return true;
                    }
                } else if (type == 403) {
                    calcFullStochastic();
                    int cond = item.getIntParam("value");
                    if (slowK[offset] >= cond) {
                        return true;
                    }
                } else if (type == 453) {
                    calcFullStochastic();
                    int cond = item.getIntParam("value");
                    if (slowK[offset] <= cond) {
                        return true;
                    }
                } else if (type == 232) {
                    calcFullStochastic();
                    if (slowK[offset] <= 32) {
                        return checkAboveSimple(slowK, slowD, offset, span);
                    }
                } else if (type == 333) {
                    calcFullStochastic();
                    if (slowK[offset] >= 70) {
                        return checkBelowSimple(slowK, slowD, offset, span);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Crossing test between two moving averages set by the item's ma1, ma2 and maType entries,
     * defaulting to 9, 15 and 0 (simple). 210 and 211 test ma0 crossing above ma1, 310 and 311
     * below it, and any other code gives false. Needs at least 11 bars.
     */
    boolean matchesMaCondition(SignalItem item, int span) {
        if (getCount() - 1 < 10) {
            return false;
        }
        calcRangeInto(item.dictionary.readInt("ma1", 9),
                item.dictionary.readInt("ma2", 15), item.dictionary.readInt("maType", 0));
        int type = item.type;
        if (type != 210 && type != 211) {
            if (type != 310 && type != 311) {
                return false;
            }
            return checkBelow(ma0, ma1, span);
        }
        return checkAbove(ma0, ma1, span);
    }

    /**
     * EMA with multiplier 2 / (period + 1), seeded with data[0]: period 9 gives 0.2, so 10
     * followed by 15 gives 11. Period 0 copies data from index 1 on and leaves out[0] as it was.
     * Fewer than 3 values returns null without writing.
     */
    public static float[] emaSeries(float[] data, int n, int period, float[] out) {
        if (n < 3) {
            return null;
        }
        if (out == null) {
            out = new float[n];
        }
        if (period == 0) {
            for (int j = 1; j < n; j++) {
                out[j] = data[j];
            }
        } else {
            out[0] = data[0];
            float mul = 2f / (period + 1);
            for (int i = 1; i < n; i++) {
                out[i] = (data[i] - out[i - 1]) * mul + out[i - 1];
            }
        }
        return out;
    }

    /**
     * Same EMA over data[index1] to data[index1 + index0 - 1], written to out from index 0; index0
     * is the length.
     */
    public static float[] calcEmaWindow(float[] data, int index1, int index0, int period, float[] out) {
        if (index0 < 3) {
            return null;
        }
        if (out == null) {
            out = new float[index0];
        }
        out[0] = data[index1];
        float mul = 2f / (period + 1);
        for (int i = 1; i < index0; i++) {
            out[i] = data[i + index1] * mul + out[i - 1] * (1 - mul);
        }
        return out;
    }

    // Bollinger bands: average +/- mult standard deviations
    public static void calcBands(float[] data, int n, int period, float mult, float[] lower, float[] upper) {
        int i = 0;
        if (n < period) {
            for (; i < n; i++) {
                upper[i] = 0;
                lower[i] = 0;
            }
            return;
        }
        float[] average = averageWindow(data, 0, n, period, null);
        if (average == null) {
            return;
        }
        // Population standard deviation over the period bars ending at k, from bar period on;
        // earlier bars keep 0, so both bands equal the average there. A window 2, 4, 6 with
        // average 4 gives sqrt(8 / 3) = 1.63, so mult 2 gives bands 7.27 and 0.73.
        float[] deviation = new float[n];
        for (int k = 0; k < period; k++) {
            deviation[k] = 0;
        }
        for (int k = period; k < n; k++) {
            float sum = 0;
            for (int j = 0; j < period; j++) {
                int idx = k - j;
                sum += (data[idx] - average[k]) * (data[idx] - average[k]);
            }
            deviation[k] = (float) Math.sqrt(sum / period);
        }
        for (; i < n; i++) {
            upper[i] = average[i] + deviation[i] * mult;
            lower[i] = average[i] - deviation[i] * mult;
        }
    }

    /**
     * Appends a bar after growing the arrays if needed, skipping any bar whose time is not after
     * the last one. equityOpen goes to extra, and the series is marked dirty for saveShare.
     */
    public void addEntry(float open, float close, float equityOpen, float high, float low, int volume, int time) {
        if (volumes == null) {
            allocArrays();
        }
        ensureCapacity(count + 1);
        if (count > 0 && times[count - 1] >= time) {
            return;
        }

        // no trade: repeat the last open price
        if (volume == 0 && count > 2) {
            open = opens[count - 1];
            close = open;
            high = close;
            low = high;
        }

        times[count] = time;
        volumes[count] = volume;
        opens[count] = open;
        closes[count] = close;
        highs[count] = high;
        lows[count] = low;
        extra[count] = equityOpen;
        count++;
        dirty = true;
    }

    /**
     * Appends like addEntry but without growing the arrays or the no-trade rule, so the caller
     * keeps count below the array length; extra is not written and volume is truncated to an int.
     */
    public void addBar(float open, float close, float high, float low, double volume, int time) {
        if (count > 0 && times[count - 1] >= time) {
            return;
        }
        opens[count] = open;
        closes[count] = close;
        highs[count] = high;
        lows[count] = low;
        volumes[count] = (int) volume;
        times[count] = time;
        count++;
        dirty = true;
    }

    public int getLastFlag() {
        if (count == 0) {
            return 0;
        }
        return times[count - 1];
    }

    // each record: open, close, high, low, extra (scaled ints), volume, two unused ints, time
    void readEntry(int total_in_record, DataReader reader) {
        if (volumes == null) {
            allocArrays();
        }
        if (total_in_record <= 0) {
            return;
        }

        dirty = true;
        ensureCapacity(count + total_in_record);

        float high, low, equityOpen, close, open, fallback;
        int volume;
        // With bars present, latest starts from lastTime through getFlags; records at or before it
        // update the bar with the same time, and later ones are appended.
        int latest = count > 0 ? getFlags() : 0;
        int time;
        int index = count;
        // Prices are stored as scaled ints: 12345 reads as 12.345, or as 123.45 on special series.
        float scale = 1000f;
        if (isSpecial()) {
            scale = 100f;
        }
        for (int i = 0; i < total_in_record; i++) {
            open = reader.readInt() / scale;
            close = reader.readInt() / scale;
            float rawHigh = reader.readInt() / scale;
            float rawLow = reader.readInt() / scale;
            equityOpen = reader.readInt() / scale;
            volume = reader.readInt();
            reader.readInt();
            reader.readInt();
            time = reader.readInt();
            if (time == 131795982) {
                time = 131795982;
            }

            // High and low first come from open and close; the record's own high and low replace
            // them below when positive.
            if (open < close) {
                high = close;
            } else {
                high = open;
            }
            if (open < close) {
                low = open;
            } else {
                low = close;
            }
            // The fallback is the first positive of open, close, high and the fifth field, and it
            // fills any price still at or below 0.
            if (open > 0) {
                fallback = open;
            } else {
                fallback = 0;
            }
            if (fallback == 0 && close > 0) {
                fallback = close;
            }
            if (fallback == 0 && rawHigh > 0) {
                fallback = rawHigh;
            }
            if (fallback == 0 && equityOpen > 0) {
                fallback = equityOpen;
            }
            if (high <= 0) {
                high = fallback;
            }
            if (low <= 0) {
                low = fallback;
            }
            if (open <= 0) {
                open = fallback;
            }
            if (close <= 0) {
                close = fallback;
            }
            if (!(rawHigh <= 0)) {
                high = rawHigh;
            }
            if (!(rawLow <= 0)) {
                low = rawLow;
            }
            // extra gets the fifth field when that is positive, else the fallback.
            if (!(equityOpen <= 0)) {
                fallback = equityOpen;
            }

            if (time <= latest) {
                // Searches back from the last bar and stops at the first earlier time, so a record
                // whose time matches no bar changes nothing.
                for (int j = getCount() - 1; j > 0; j--) {
                    if (times[j] == time) {
                        opens[j] = open;
                        closes[j] = close;
                        highs[j] = high;
                        lows[j] = low;
                        extra[j] = fallback;
                        volumes[j] = volume;
                        break;
                    }
                    if (times[j] < time) {
                        break;
                    }
                }
            } else {
                opens[index] = open;
                closes[index] = close;
                highs[index] = high;
                lows[index] = low;
                extra[index] = fallback;
                volumes[index] = volume;
                times[index] = time;
                index++;
                latest = time;
            }
        }

        count = index;
        // Resets the window to the default width over the new bars.
        setPeriod(rangeC);
    }
}
