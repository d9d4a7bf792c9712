/*
 * Builds, stores and applies signal rules (SignalItem) against chart series. A rule list is saved
 * to a file under DataPaths.dataDir as a name, an item count and each item's own serialized form,
 * and loaded back into a SafeJsonObject holding "name" and a Vector under AlarmKeys.signalsKey.
 * Each match check resets a chart, moves its cursor to index getCount() - 1 and delegates to
 * matchesCondition. selectMatchingRules and selectRulesLoose return the rules one symbol
 * satisfies, while runFilterOnCharts refills a NameRegistry with the charts that satisfy every
 * rule of the filter file named after the registry's label.
 */
package app.alert.signals;

import app.alarm.AlarmKeys;
import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.alarm.DataPaths;
import app.alarm.NameRegistry;
import app.json.SafeJsonObject;
import app.ui.DataReader;
import app.ui.DataWriter;
import app.ui.FileStore;

import java.util.Vector;

public class AlertRules {

    /** Tạo rule mẫu */
    public static SignalItem createRule(int type, String name, boolean repeat) {
        // Only label, type and repeat are set here; rules that need parameters get a dictionary
        // attached afterwards, as buildDefaultRules does.
        SignalItem rule = new SignalItem();
        rule.label = name;
        rule.type = type;
        rule.repeat = repeat;
        return rule;
    }

    /** Lưu danh sách bộ lọc vào file */
    public static void saveFilter(SafeJsonObject obj, String filename) {
        // 1. Đọc name
        String name = obj.readString("name");
        // 2. Đọc đúng Vector<SignalItem> bằng khóa kiểu AlarmKeys.signalsKey
        java.util.Vector<SignalItem> items = (java.util.Vector<SignalItem>) obj.readObject(AlarmKeys.signalsKey);
        // obj must hold a Vector under AlarmKeys.signalsKey, as loadFilter produces, because
        // writeRulesFile calls items.size() on it.
        writeRulesFile(items, name, filename);
    }

    public static void writeRulesFile(Vector<SignalItem> items, String name, String filename) {
        DataWriter tmpBuff = new DataWriter(5 * 1024);
        // The layout is the name, then the count as an int, then each item's write output;
        // loadFilter reads the same order with readName, readCount and SignalItem.read.
        tmpBuff.writeString(name);
        tmpBuff.writeInt(items.size());
        for (SignalItem item : items) {
            item.write(tmpBuff);
        }
        FileStore.write(tmpBuff, DataPaths.dataDir, filename);
    }

    /** Load danh sách bộ lọc từ file */
    public static SafeJsonObject loadFilter(String filename) {
        SafeJsonObject obj = null;
        // A null reader skips parsing and falls through to the default object below.
        DataReader buff = FileStore.read(DataPaths.dataDir, filename);
        if (buff != null) {
            obj = new SafeJsonObject();
            Vector<SignalItem> items = new Vector<>();
            obj.putValue((Object) items, AlarmKeys.signalsKey);
            obj.putValue((Object) buff.readName(), "name");
            // The count is read once, before the first item, so it must match the number of items
            // written after it.
            for (int i = 0, n = buff.readCount(); i < n; i++) {
                SignalItem filter = new SignalItem();
                // Every item is read before its type is checked, so the buffer stays aligned for
                // the next item even when this one is dropped.
                filter.read(buff);
                // Items whose type is zero or negative are discarded, so the returned list can be
                // shorter than the stored count.
                if (filter.type > 0) {
                    items.add(filter);
                }
            }
        }
        if (obj == null) {
            obj = new SafeJsonObject();
            // With no file, the name comes from the file name with ".filter" removed, so
            // "top_picks.filter" yields "top_picks" (underscores are not turned back into spaces).
            obj.putValue((Object) filename.replace(".filter", ""), "name");
            obj.putValue(new Vector<SignalItem>(), AlarmKeys.signalsKey);
        }
        return obj;
    }

    /**
     * Lọc danh sách SignalItem có khớp với cổ phiếu (ChartSeries) hay không.
     */
    public static Vector<SignalItem> selectMatchingRules(ChartState store, String symbol, Vector<SignalItem> rules) {
        ChartSeries chart = store.symbolIndex.getProductByName(symbol);
        if (chart != null) {
            chart.setActiveFlag(false);
            chart.loadSave(true);
        }
        // When the symbol is unknown the chart is null and this empty vector is returned, so no
        // rule matches.
        Vector<SignalItem> result = new Vector<>();
        if (chart != null) {
            // Rules are tested one by one and kept in input order; a rule listed twice is returned
            // twice.
            for (SignalItem rule : rules) {
                if (matchesRule(rule, chart)) {
                    result.add(rule);
                }
            }
        }
        return result;

    }

    /**
     * Kiểm tra xem ChartSeries có khớp với SignalItem rule hay không.
     * Tùy theo từng loại rule sẽ có logic riêng.
     */
    public static boolean matchesRule(SignalItem rule, ChartSeries chart) {
        // The chart is reset before every check, including between rules on the same chart, and its
        // cursor is put on the latest bar, whose close the price rules test.
        chart.resetState();
        chart.setCurrent(chart.getCount() - 1);
        return chart.matchesCondition(rule, 10);
    }

    public static void runFilterOnCharts(NameRegistry group) {
        try {
            // The group is emptied first, so a missing or empty filter leaves it empty and a
            // failure part-way leaves only the names added so far.
            group.clear();
            // The file name comes from the label, e.g. "Top Picks" becomes "top_picks.filter".
            SafeJsonObject obj = loadFilter(toFilterFileName(group.getLabel()));
            Vector<SignalItem> rules = (Vector<SignalItem>) obj.readObject(AlarmKeys.signalsKey);
            // Without this return an empty rule list would leave match true and add every chart.
            if (rules == null || rules.size() == 0) return;
            // The same 126 passed to filterStocks is passed to fillProduct for each chart before
            // it is checked.
            for (ChartSeries chart : ChartState.getInstance().filterStocks(126, true)) {
                ChartState.getInstance().symbolIndex.fillProduct(chart, 126);
                chart.resetState();
                boolean match = true;
                // There is no early exit, so every rule is evaluated; match ends true only when
                // all rules matched.
                for (SignalItem rule : rules) {
                    if (!matchesRule(rule, chart)) {
                        match = false;
                    }
                }
                if (match) {
                    group.add(chart.name);
                }
            }
        } catch (Throwable ex) {
            // Any error, including an Error, is printed and swallowed, so callers never see an
            // exception from this method.
            ex.printStackTrace();
        }
    }

    public static String toFilterFileName(String filterName) {
        try {
            // Lowercases, turns spaces into underscores and appends ".filter", e.g. "RSI Watch"
            // becomes "rsi_watch.filter".
            return filterName.toLowerCase().replace(' ', '_') + ".filter";
        } catch (Throwable t) {
            // A null name throws NullPointerException above and ends here, giving "name.filter".
            return "name.filter";
        }

    }

    /**
     * Lọc danh sách SignalItem có khớp với cổ phiếu (ChartSeries) hay không.
     */
    public static Vector<SignalItem> selectRulesLoose(ChartState store, String symbol, Vector<SignalItem> rules) {
        ChartSeries chart = store.symbolIndex.getProductByName(symbol);
        store.symbolIndex.fillProduct(chart, 100);
        Vector<SignalItem> result = new Vector<>();
        // Same per-rule selection as selectMatchingRules, but with fillProduct(…, 100) and without
        // setActive or loadSave.
        if (chart != null) {
            for (SignalItem rule : rules) {
                if (matchesRule(rule, chart)) {
                    result.add(rule);
                }
            }
        }
        // Empty when no chart is found for the symbol.
        return result;

    }

    /**
     * Trả về danh sách các rule mặc định.
     */
    public static Vector<SignalItem> buildDefaultRules() {
        // The method adds 33 rules, so the Vector grows past this initial capacity of 20. Every
        // rule given a dictionary is created with repeat true and every rule without one with
        // false.
        Vector<SignalItem> rules = new Vector<>(20);
        // Both price rules store this same boxed 0 as their "value".
        Integer zeroThreshold = 0;
        // MACD
        rules.add(createRule(201, "MACD cắt trên đường Signal", false));
        rules.add(createRule(202, "MACD cắt trên đường Center line", false));
        rules.add(createRule(301, "MACD  cắt dưới đường Signal", false));
        rules.add(createRule(302, "MACD cắt dưới đường Center", false));
        // GIá
        SignalItem filter = createRule(520, "Giá tăng cao hơn", true);
        // Each rule gets its own SafeJsonObject; reusing one object would make two rules share a
        // single dictionary.
        SafeJsonObject obj = new SafeJsonObject();
        obj.putValue(zeroThreshold, "value");
        filter.dictionary = obj;
        rules.add(filter);

        filter = createRule(521, "Giá giảm thấp hơn", true);
        obj = new SafeJsonObject();
        obj.putValue(zeroThreshold, "value");
        filter.dictionary = obj;
        rules.add(filter);

        // ICHIMOKU
        rules.add(createRule(205, "Ichimoku: Tenkan-sen (Conv) cắt trên Kijun-sen (Base)", false));
        rules.add(createRule(230, "Ichimoku: Giá cắt trên Kijun-sen (Base)", false));
        rules.add(createRule(305, "Ichimoku: Tenkan-sen (Conv) cắt dưới Kijun-sen (Base).", false));
        rules.add(createRule(306, "Ichimoku: Giá cắt dưới Kijun-sen (Base).", false));
        // PSAR
        rules.add(createRule(215, "PSAR màu Xanh", false));
        rules.add(createRule(315, "PSAR màu Đỏ", false));

        // VSTOP
        rules.add(createRule(216, "VStop màu Xanh", false));
        rules.add(createRule(316, "VSTOP màu Đỏ", false));

        // CROSS AVERAGE
        filter = createRule(210, "Đường trung bình 9 cắt trên Đường trung bình 15", true);
        obj = new SafeJsonObject();
        // Rules 210 and 310 both use periods 9 and 15 as ma1 and ma2.
        obj.putValue((Object) 9, "ma1");
        obj.putValue((Object) 15, "ma2");
        filter.dictionary = obj;
        rules.add(filter);

        filter = createRule(310, "Đường trung bình 1 cắt dưới Đường trung bình 2", true);
        obj = new SafeJsonObject();
        obj.putValue((Object) 9, "ma1");
        obj.putValue((Object) 15, "ma2");
        filter.dictionary = obj;
        rules.add(filter);

        filter = createRule(211, "Đường trung bình 50 cắt trên Đường trung bình 100", true);
        obj = new SafeJsonObject();
        // Rules 211 and 311 both use periods 50 and 100.
        obj.putValue((Object) 50, "ma1");
        obj.putValue((Object) 100, "ma2");
        filter.dictionary = obj;
        rules.add(filter);

        filter = createRule(311, "Moving Average 1 is below Moving Average 2", true);
        obj = new SafeJsonObject();
        obj.putValue((Object) 50, "ma1");
        obj.putValue((Object) 100, "ma2");
        filter.dictionary = obj;
        rules.add(filter);

        // HEIKEN COLOR
        rules.add(createRule(220, "Nến Heiken màu Xanh", false));
        rules.add(createRule(320, "Nến Heiken màu Đỏ", false));

        // ADX
        rules.add(createRule(231, "ADX: DI+ cắt trên DI-", false));
        rules.add(createRule(331, "ADX: DI+ cắt dưới DI-", false));
        filter = createRule(504, "ADX lớn ", true);
        obj = new SafeJsonObject();
        // The ADX rule is the only one in this group with a parameter, a "value" of 25.
        obj.putValue((Object) 25, "value");
        filter.dictionary = obj;
        rules.add(filter);

        // RSI
        filter = createRule(400, "RSI cao hơn 70", true);
        obj = new SafeJsonObject();
        obj.putValue((Object) 70, "value");
        filter.dictionary = obj;
        rules.add(filter);
        filter = createRule(450, "RSI thấp hơn 30", true);
        obj = new SafeJsonObject();
        obj.putValue((Object) 30, "value");
        filter.dictionary = obj;
        rules.add(filter);

        // MFI
        filter = createRule(401, "MFI cao hơn 70", true);
        obj = new SafeJsonObject();
        obj.putValue((Object) 70, "value");
        filter.dictionary = obj;
        rules.add(filter);
        filter = createRule(451, "MFI thấp hơn 30", true);
        obj = new SafeJsonObject();
        obj.putValue((Object) 30, "value");
        filter.dictionary = obj;
        rules.add(filter);

        // ROC
        filter = createRule(402, "ROC cao hơn 10", true);
        obj = new SafeJsonObject();
        obj.putValue((Object) 10, "value");
        filter.dictionary = obj;
        rules.add(filter);
        filter = createRule(452, "ROC thấp hơn -10", true);
        obj = new SafeJsonObject();
        // The parentheses are needed because Java does not allow a reference-type cast directly
        // before a unary minus.
        obj.putValue((Object) (-10), "value");
        filter.dictionary = obj;
        rules.add(filter);

        // FullStochastic
        rules.add(createRule(232, "Full Stochartic: Oversold and %K căt trên %D", false));
        rules.add(createRule(333, "Full Stochartic: Overbought and %K cắt dưới %D", false));

        filter = createRule(403, "Full Stochastic cao hơn 70", true);
        obj = new SafeJsonObject();
        obj.putValue((Object) 70, "value");
        filter.dictionary = obj;
        rules.add(filter);
        filter = createRule(453, "Full Stochastic thấp hơn 25", true);
        obj = new SafeJsonObject();
        // The low Full Stochastic threshold is 25, not the 30 used by the RSI and MFI low rules.
        obj.putValue((Object) 25, "value");
        filter.dictionary = obj;
        rules.add(filter);

        // Each call builds new rules and dictionaries, so callers can edit the result without
        // affecting later calls.
        return rules;
    }
}
