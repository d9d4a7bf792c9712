/*
 * Keeps one stock's intraday ticks in a growable int array, four ints per entry, and turns them
 * into bars. bindStock is expected first: it sets stock, code, isIndex, referencePrice and
 * decimals from ChartState caches, and append and computeIndicator then use these fields. append
 * reads a count and then that many entries from a DataReader, clearing the store when the day
 * changes. computeIndicator groups the stored ticks into bars of period minutes on the bound
 * ChartSeries, and getLastTime clears the store when lastDay is older than the loader's dateCode.
 */
package app.alarm;

import app.ui.DataReader;
import app.util.AppUtil;

public class PriceSeries {
    public int lastDay;
    public int stockId;
    public float referencePrice;
    public int decimals;
    public boolean isIndex;
    public String code;
    public int count;
    // per entry: time, price as float bits, volume, amount
    public int[] data;
    public boolean modified;
    public ChartSeries stock;
    /**
     * Holds the largest volume seen since the last reset; it starts at 1, not 0.
     */
    public int maxValue = 1;
    public static int FIELDS_PER_ENTRY = 4;

    ChartState dataCache;

    public PriceSeries() {
        dataCache = ChartState.getInstance();
        // Leaves room for 30 entries before append first has to grow the array.
        data = new int[FIELDS_PER_ENTRY * 30];
    }

    /**
     * A length of 0 or less returns before the day check, so stale data is kept. Prices arrive as
     * integers in hundredths, and prices for stocks other than indices are divided by 10 more: raw
     * 12345 gives 123.45 for an index and 12.345 for a stock.
     */
    public void append(DataReader src) {
        int length = src.readInt();
        if (length <= 0)
            return;

        int today = AppUtil.today();
        if (lastDay != today) {
            reset();
            lastDay = today;
        }

        // The size is computed as a long so a large count cannot wrap; if it leaves no room for
        // the 20-entry slack under the array limit, no entries are read.
        long needed = (long) FIELDS_PER_ENTRY * ((long) count + length);
        if (needed + 20L * FIELDS_PER_ENTRY > Integer.MAX_VALUE - 8)
            return;

        modified = true;
        float lastValue = referencePrice;
        int sizeNeeded = (int) needed;
        // Growth adds a 20-entry slack so that small later appends need no new copy; reset never
        // shrinks the array.
        if (sizeNeeded > data.length) {
            int[] src0 = data;
            data = new int[sizeNeeded + 20 * FIELDS_PER_ENTRY];
            System.arraycopy(src0, 0, data, 0, src0.length);
        }

        // The carry-forward price starts at referencePrice and becomes the last stored price when
        // entries exist.
        if (count > 0) {
            lastValue = getValue(count - 1);
        }

        for (int i = 0; i < length; i++) {
            int time = src.readInt();
            setTime(count, time);

            int value = src.readInt();
            float price = value / 100f;
            if (!isIndex)
                price /= 10f;
            // A zero price is replaced with the previous price, or with referencePrice for the
            // first entry.
            if (price == 0)
                price = lastValue;
            setValue(count, price);
            lastValue = price;
            int volume = src.readInt();
            setVolume(count, volume);
            if (volume > maxValue)
                maxValue = volume;
            int capitalized = src.readInt();
            setAmount(count, capitalized);
            count++;
        }

        // Seeds the loader's slot for this stock with the first price, but only while that slot is
        // still 0.
        if (count > 0) {
            if (dataCache.dataLoader.getSlotValue(stockId) == 0) {
                dataCache.dataLoader.setSlotValue(stockId,
                        getValue(0));
            }
        }
    }

    public String getCode() {
        return code;
    }

    public int getStockId() {
        return stockId;
    }

    public int getDecimals() {
        return decimals;
    }

    /**
     * Starts from 0, so an empty series returns 0 and negative prices never win.
     */
    public float getMax() {
        float max = 0;
        for (int i = 0; i < count; i++) {
            float v = Float.intBitsToFloat(data[FIELDS_PER_ENTRY * i + 1]);
            if (max < v) {
                max = v;
            }
        }

        return max;
    }

    public void bindStock(int index) {
        this.stockId = index;
        stock = dataCache.symbolIndex.getProductById(index);
        if (stock == null)
            return;
        code = stock.getName();
        isIndex = stock.isSpecial();

        if (isIndex) {
            Fundamentals indice = dataCache.dataLoader.findEntryByName(code);
            if (indice != null) {
                referencePrice = indice.reference;
                decimals = indice.index;
            }
        } else {
            RecordView stockDt = dataCache.dataLoader.lookupRecordByName(code, RecordView.spareView);
            if (stockDt != null) {
                referencePrice = stockDt.getReference();
                decimals = stockDt.getExchange();
            }
        }
    }

    /**
     * Starts from 1000000, which an empty series returns unchanged.
     */
    public float getMin() {
        float min = 1000000;
        for (int i = 0; i < count; i++) {
            float v = Float.intBitsToFloat(data[FIELDS_PER_ENTRY * i + 1]);
            if (min > v)
                min = v;
        }

        return min;
    }

    public float getFirstValue() {
        return getValue(0);
    }

    public int getCount() {
        return count;
    }

    /**
     * Out-of-range indices yield 0, the same value as a stored zero price.
     */
    public float getValue(int index) {
        if (index >= count || index < 0)
            return 0;
        return Float.intBitsToFloat(data[index * FIELDS_PER_ENTRY + 1]);
    }

    public int getTime(int index) {
        if (index < count)
            return data[index * FIELDS_PER_ENTRY + 0];
        else
            return 0;
    }

    public int getVolume(int index) {
        if (index < count)
            return data[index * FIELDS_PER_ENTRY + 2];
        else
            return 0;
    }

    /**
     * A negative index selects the last entry, so getAmount(-1) reads the newest amount; an empty
     * series returns 0.
     */
    public int getAmount(int index) {
        if (index < 0)
            index = count - 1;
        if (index >= 0 && index < count)
            return data[index * FIELDS_PER_ENTRY + 3];
        else
            return 0;
    }

    void setAmount(int index, int val) {
        data[index * FIELDS_PER_ENTRY + 3] = val;
    }

    void setVolume(int index, int val) {
        data[index * FIELDS_PER_ENTRY + 2] = val;
    }

    /**
     * Returns 0 both when the series is empty and after it clears a series left from an earlier
     * day.
     */
    public int getLastTime() {
        if (count > 0) {
            if (lastDay < dataCache.dataLoader.dateCode) {
                reset();
                return 0;
            }
            return getTime(count - 1);
        }

        return 0;
    }

    /**
     * Clears only count and maxValue; data keeps its size and old contents, which later appends
     * overwrite.
     */
    public void reset() {
        maxValue = 1;
        count = 0;
    }

    void setTime(int index, int time) {
        data[index * FIELDS_PER_ENTRY + 0] = time;
    }

    void setValue(int index, float value) {
        int b = Float.floatToIntBits(value);
        data[index * FIELDS_PER_ENTRY + 1] = b;
    }

    /**
     * Builds bars of period minutes: a tick opens a new bar when it is period or more minutes
     * after the current bar's first tick. With period 5, ticks at 10:30, 10:32 and 10:35 put the
     * first two in one bar and start a new bar at 10:35. barStart 0 doubles as "no bar open", and
     * each bar's hour keeps the full packed time of its first tick.
     */
    public ChartSeries computeIndicator(int period) {
        int barStart = 0;
        float open = 0;
        float close = 0;
        float high = 0;
        float low = 0;
        stock.reset();
        stock.resetState();
        stock.dirty = true;

        double vol = 0;
        int hour = 0;

        for (int i = 0; i < getCount(); i++) {
            int time = getTime(i);
            // minutes of the day from the packed hour and minute bytes
            int timeCode = ((time >> 8) & 0xff) + 60 * ((time >> 16) & 0xff);
            float value = getValue(i);

            if (barStart == 0) {
                barStart = timeCode;
                open = value;
                high = open;
                low = high;
                vol = getVolume(i);
                hour = time;
            } else {
                int delta = timeCode - barStart;
                if (delta < period) {
                    if (value > high)
                        high = value;
                    if (value < low)
                        low = value;
                    vol += getVolume(i);
                } else {
                    // close still holds the previous tick's value here, because it is updated only
                    // after this branch.
                    stock.addBar(open, close, high, low, vol, hour);
                    barStart = timeCode;
                    open = value;
                    high = open;
                    low = high;
                    vol = getVolume(i);
                    hour = time;
                }
            }
            close = value;
        }
        // Emits the last bar, which no later tick closed.
        if (barStart != 0)
            stock.addBar(open, close, high, low, vol, hour);

        return stock;
    }

}
