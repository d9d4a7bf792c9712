/*
 * Ranks the stocks returned by ChartState's filterStocks by one chosen measure and writes up to
 * 150 symbol names, in ranked order, into a NameRegistry. getIndicatorNames lists the labels,
 * getPeriodOptions offers periods for the two percentage labels, and applyIndicator maps a label
 * and period to one rank method. Each rank method follows the same path: it stores an integer
 * sortKey on each ChartSeries by scaling its measure, sorts with sortByValue, trims to 150,
 * usually sets a display string scaled back from sortKey, and then copies the names with
 * fillResults. sortKey and display are written onto the ChartSeries objects themselves.
 */
package app.alarm;

import app.util.AppUtil;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class IndicatorRanker {
    /**
     * These strings are the labels applyIndicator compares with equals, so a label changed here
     * must be changed there too, or selecting it does nothing.
     */
    public Vector<NameRegistry> getIndicatorNames() {
        Vector<NameRegistry> result = new Vector<>();
        result.add(new NameRegistry("Tăng %"));
        result.add(new NameRegistry("Giảm %"));
        result.add(new NameRegistry("Giao dịch Vol"));
        result.add(new NameRegistry("Giao dịch Tiền"));
        result.add(new NameRegistry("Vol đột biến"));
        result.add(new NameRegistry("Vốn hoá TT"));
        result.add(new NameRegistry("EPS"));
        result.add(new NameRegistry("PE"));
        result.add(new NameRegistry("Giá cao"));
        result.add(new NameRegistry("Giá thấp"));
        return result;
    }

    /**
     * Ranks by today's volume against the 10-bar average volume, as a ratio times 1000; for
     * example volume 300 against average 200 gives sortKey 1500 and display "150.0", a percentage.
     * Stocks with a zero average keep sortKey 0.
     */
    void rankByVolumeChange(NameRegistry current) {
        current.clear();
        Vector<ChartSeries> series = ChartState.getInstance().filterStocks(0, true);
        for (int i = 0; i < series.size(); i++) {
            ChartSeries stock = series.elementAt(i);
            stock.sortKey = 0;
            int avgLen = 10;
            // fillProduct is called with the same length that averageVolume then uses.
            ChartState.getInstance().symbolIndex.fillProduct(stock, avgLen);
            double avgVol = stock.averageVolume(avgLen);
            if (avgVol != 0) {
                int idx = stock.getSelected();
                RecordView view = ChartState.getInstance().dataLoader.lookupRecord(idx, null);
                double vol = view.getVolume();
                stock.sortKey = (int) (vol / avgVol * 1000);

            }
        }

        sortByValue(series, false);
        // Largest keys come first after the descending sort, so dropping from the end keeps the
        // top 150.
        while (series.size() > 150) {
            series.removeElementAt(series.size() - 1);
        }

        for (ChartSeries chartSeries : series) {
            chartSeries.display = String.format("%.1f", ((float) chartSeries.sortKey) / 10);
        }
        fillResults(current, series);
    }

    /**
     * Ranks by EPS from SymbolInfo; the key keeps three decimals by truncation, so eps 2.5 gives
     * key 2500 and display "2.5". Symbols without info keep key 0 and are only logged.
     */
    void rankByEps(NameRegistry result) {
        result.clear();
        Vector<ChartSeries> series = ChartState.getInstance().filterStocks(0, true);
        for (int i = 0; i < series.size(); i++) {
            ChartSeries stock = series.elementAt(i);
            stock.sortKey = 0;
            int idx = stock.getSelected();
            SymbolInfo stockInfo = ChartState.getInstance().symbolIndex.getItemById(idx);
            if (stockInfo != null) {
                float eps = stockInfo.eps;
                stock.sortKey = (int) (eps * 1000);
            } else {
                AppUtil.logTrace("Info is null: " + idx + " code=" + stock.name);
            }
        }

        sortByValue(series, false);
        while (series.size() > 150) {
            series.removeElementAt(series.size() - 1);
        }

        for (ChartSeries chartSeries : series) {
            chartSeries.display = String.format("%.1f", ((float) chartSeries.sortKey) / 1000);
        }
        fillResults(result, series);
    }

    /**
     * Ranks by volume times price divided by 1000; for example volume 10000 at price 30 gives
     * 300000, key 300, and display "0.3" after another division by 1000. The key is assigned on
     * every pass, so no reset to 0 is needed here.
     */
    void rankByTradingValue(NameRegistry result) {
        result.clear();
        Vector<ChartSeries> series = ChartState.getInstance().filterStocks(0, true);
        for (int i = 0; i < series.size(); i++) {
            ChartSeries stock = series.elementAt(i);
            int idx = stock.getSelected();
            RecordView view = ChartState.getInstance().dataLoader.lookupRecord(idx, null);
            float vol = view.getVolume();
            float price = view.getPrice();
            // vol * price is a float product, widened to double only after the multiplication.
            double value = vol * price;
            stock.sortKey = (int) (value / 1000);
        }

        sortByValue(series, false);
        while (series.size() > 150) {
            series.removeElementAt(series.size() - 1);
        }

        for (ChartSeries chartSeries : series) {
            chartSeries.display = String.format("%.1f", ((float) chartSeries.sortKey) / 1000);
        }
        fillResults(result, series);
    }

    /**
     * Uses the same scaling as the EPS ranking: pe 12.5 gives key 12500 and display "12.5".
     */
    void rankByPe(NameRegistry result) {
        result.clear();
        Vector<ChartSeries> series = ChartState.getInstance().filterStocks(0, true);
        for (int i = 0; i < series.size(); i++) {
            ChartSeries stock = series.elementAt(i);
            stock.sortKey = 0;
            int idx = stock.getSelected();
            SymbolInfo stockInfo = ChartState.getInstance().symbolIndex.getItemById(idx);
            if (stockInfo != null) {
                float pe = stockInfo.pe;
                stock.sortKey = (int) (pe * 1000);
            } else {
                AppUtil.logTrace("Info is null: " + idx + " code=" + stock.name);
            }
        }

        sortByValue(series, false);
        while (series.size() > 150) {
            series.removeElementAt(series.size() - 1);
        }

        for (ChartSeries chartSeries : series) {
            chartSeries.display = String.format("%.1f", ((float) chartSeries.sortKey) / 1000);
        }
        fillResults(result, series);
    }

    /**
     * Ranks by raw volume; unlike the other rank methods, this one writes no display string.
     */
    void rankByTradingVolume(NameRegistry result) {
        result.clear();
        Vector<ChartSeries> series = ChartState.getInstance().filterStocks(0, true);
        for (int i = 0; i < series.size(); i++) {
            ChartSeries stock = series.elementAt(i);
            int idx = stock.getSelected();
            RecordView view = ChartState.getInstance().dataLoader.lookupRecord(idx, null);
            double vol = view.getVolume();
            stock.sortKey = (int) vol;
        }

        sortByValue(series, false);
        while (series.size() > 150) {
            series.removeElementAt(series.size() - 1);
        }

        fillResults(result, series);
    }

    /**
     * Ranks by market capitalization, shares times price; symbols without SymbolInfo are skipped
     * and keep key 0. For example 1,000,000 shares at 20 give key 20,000,000 and display "20000".
     * The cast from double to int clamps values above Integer.MAX_VALUE to that maximum.
     */
    void rankByCapitalization(NameRegistry result) {
        result.clear();
        Vector<ChartSeries> series = ChartState.getInstance().filterStocks(0, true);
        for (int i = 0; i < series.size(); i++) {
            ChartSeries stock = series.elementAt(i);
            stock.sortKey = 0;
            int idx = stock.getSelected();
            SymbolInfo stockInfo = ChartState.getInstance().symbolIndex.getItemById(idx);
            if (stockInfo == null) {
                AppUtil.logTrace("Info is null: " + idx + " code=" + stock.name);
                continue;
            }
            RecordView view = ChartState.getInstance().dataLoader.lookupRecord(idx, null);
            float price = view.getPrice();
            if(price == 0){
                // no current price: fall back to the last loaded close
                ChartState.getInstance().symbolIndex.fillProduct(stock, 4);
                int len = stock.getCount();
                if(len > 0){
                    price = stock.getCloseAt(-1);
                }
            }
            // int shares times float price yields a float, so large products lose precision before
            // the cast.
            float cap = stockInfo.shares * price;
            stock.sortKey = (int) ((double) cap);
        }

        sortByValue(series, false);
        while (series.size() > 150) {
            series.removeElementAt(series.size() - 1);
        }

        for (ChartSeries chartSeries : series) {
            // The key is divided by 1000 and then truncated by the int cast.
            chartSeries.display = String.format("%d", (int) (((float) chartSeries.sortKey) / 1000));
        }
        fillResults(result, series);
    }

    /**
     * Returns null for any label other than the two percentage labels, which leaves no period
     * choice; the four strings must match the ones applyIndicator tests.
     */
    public Vector<String> getPeriodOptions(NameRegistry result) {
        String name = result.getLabel();

        if (!name.equals("Tăng %") && !name.equals("Giảm %"))
            return null;

        Vector<String> periods = new Vector<>();
        periods.add("Trong ngày");
        periods.add("Trong 1 tuần");
        periods.add("Trong 1 tháng");
        periods.add("Trong 6 tháng");
        return periods;
    }

    /**
     * Dispatches on the label. The percentage labels convert the period text to a bar count of 1,
     * 5, 21 or 126, and any other label picks one rank method. An unknown label leaves result
     * untouched, and an unknown period falls back to 1, the intraday path.
     */
    public void applyIndicator(NameRegistry result, String period) {
        String name = result.getLabel();

        if (name.equals("Tăng %") || name.equals("Giảm %")) {
            int avgLength = 1;

            if (period.equals("Trong ngày"))
                avgLength = 1;
            else if (period.equals("Trong 1 tuần"))
                avgLength = 5;
            else if (period.equals("Trong 1 tháng"))
                avgLength = 21;
            else if (period.equals("Trong 6 tháng"))
                avgLength = 126;

            if (name.equals("Tăng %"))
                rankByPeriodChange(result, avgLength, true);
            else if (name.equals("Giảm %"))
                rankByPeriodChange(result, avgLength, false);
        } else {
            if (name.equals("Giao dịch Vol"))
                rankByTradingVolume(result);

            if (name.equals("Giao dịch Tiền"))
                rankByTradingValue(result);

            if (name.equals("Vol đột biến"))
                rankByVolumeChange(result);

            if (name.equals("Vốn hoá TT"))
                rankByCapitalization(result);

            if (name.equals("EPS"))
                rankByEps(result);

            if (name.equals("PE"))
                rankByPe(result);

            if (name.equals("Giá cao"))
                rankByPriceChange(result, true);

            if (name.equals("Giá thấp"))
                rankByPriceChange(result, false);
        }
    }

    /**
     * Ranks by current price and falls back to the last loaded close when that price is 0.
     * descending true puts the highest price first, because sortByValue sorts descending and
     * reverses only when its flag is true.
     */
    void rankByPriceChange(NameRegistry result,
            boolean descending) {
        result.clear();
        Vector<ChartSeries> series = ChartState.getInstance().filterStocks(0, true);
        for (int i = 0; i < series.size(); i++) {
            ChartSeries stock = series.elementAt(i);
            int idx = stock.getSelected();
            RecordView view = ChartState.getInstance().dataLoader.lookupRecord(idx, null);
            float val = view.getPrice();
            stock.sortKey = (int) (val * 1000);
            if (stock.sortKey == 0) {
                ChartState.getInstance().symbolIndex.fillProduct(stock, 4);
                int volCount = stock.getCount();
                if (volCount > 0) {
                    float vol = stock.getCloseAt(-1);
                    stock.sortKey = (int) (vol * 1000);
                }
            }

        }

        // After sorting, stocks whose key is still 0 or negative are dropped and the sorted order
        // is kept; copying to items first lets series be refilled in place.
        sortByValue(series, !descending);

        // keep only stocks with a positive price
        Vector<ChartSeries> items = new Vector<>();
        items.addAll(series);
        series.removeAllElements();
        for (ChartSeries chartSeries : items) {
            if (chartSeries.sortKey > 0)
                series.add(chartSeries);
        }
        while (series.size() > 150) {
            series.removeElementAt(series.size() - 1);
        }

        for (ChartSeries chartSeries : series) {
            chartSeries.display = String.format("%.1f", ((float) chartSeries.sortKey) / 1000);
        }
        fillResults(result, series);
    }

    /**
     * Ranks by percentage change over avgLen bars, with rising true listing the largest gain
     * first. For avgLen 1 the key is today's change over price times 1000, so change 1.5 at price
     * 30 gives 50, shown as "5.0". For other lengths it compares the current price with the close
     * avgLen bars back.
     */
    private void rankByPeriodChange(NameRegistry current,
            int avgLen, boolean rising) {
        current.clear();
        // filterStocks receives avgLen here, while the other rank methods pass 0.
        Vector<ChartSeries> series = ChartState.getInstance().filterStocks(avgLen, true);

        for (int i = 0; i < series.size(); i++) {
            ChartSeries stock = series.elementAt(i);
            stock.sortKey = 0;

            stock.getSelected();
            RecordView view = ChartState.getInstance().dataLoader.lookupRecord(stock.getSelected(), null);
            // A stock with no record keeps key 0 and stays in the list.
            if (view == null) {
                continue;
            }

            if (avgLen == 1) {
                stock.sortKey = (int) ((view.getChange() * 1000) / view.getPrice());
            } else {
                // Requests avgLen + 1 bars so that a close avgLen bars back can exist.
                ChartState.getInstance().symbolIndex.fillProduct(stock, avgLen + 1);
                int len = stock.getCount();
                if (len > 0) {
                    float last = view.getPrice();
                    if (last == 0) {
                        last = stock.getCloseAt(-1);
                    }
                    // With len 6 and avgLen 5, start is 1; when there are fewer than avgLen bars,
                    // start clamps to 0, the oldest close. For example last 22 against first 20
                    // gives key 100 and display "10.0".
                    int start = len - avgLen;
                    if (start < 0)
                        start = 0;
                    float first = stock.getCloseAt(start);
                    stock.sortKey = (int) (((last - first) * 1000) / first);
                }
            }
        }

        sortByValue(series, !rising);

        while (series.size() > 150) {
            series.removeElementAt(series.size() - 1);
        }

        for (int i = 0; i < series.size(); i++) {
            ChartSeries item = series.elementAt(i);
            item.display = String.format("%.1f", ((float) item.sortKey) / 10);
        }

        fillResults(current, series);
    }

    /**
     * Copies at most 150 names in series order, and an empty series leaves result empty. It clears
     * result itself, so it does not depend on the caller's earlier clear.
     */
    void fillResults(NameRegistry result, Vector<ChartSeries> series) {
        result.clear();

        int nameLimit = 150;
        if (series.size() <= nameLimit) {
            nameLimit = series.size();
        }

        for (int i = 0; i < nameLimit; i++) {
            ChartSeries item = series.elementAt(i);
            result.add(item.name);
        }
    }

    // sorts by sortKey, largest first; reversed when requested
    void sortByValue(Vector<ChartSeries> series, boolean reverse) {
        // The comparator returns 1 when left is smaller, which puts larger keys first.
        // Collections.sort is stable, so equal keys keep their filterStocks order, and reversing
        // then also reverses that tie order.
        Collections.sort(series, new Comparator<ChartSeries>() {

            @Override
            public int compare(ChartSeries left, ChartSeries right) {
                int val1 = left.sortKey;
                int val2 = right.sortKey;
                if (val1 < val2)
                    return 1;
                if (val1 > val2)
                    return -1;
                return 0;
            }
        });

        if (reverse) {
            Collections.reverse(series);
        }
    }
}
