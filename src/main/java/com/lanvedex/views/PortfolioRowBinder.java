/*
 * Fills one portfolio list row from a PortfolioEntry and the market record found by its name in
 * ChartState's data loader. The market fields (exchange label, candle view, price, change and
 * change percent) share one color, picked from the price against ceiling, reference and floor. The
 * holding's buy price, quantity and gain use fixed colors. Buy prices are stored scaled by 1000
 * and are divided down before any display or math.
 */
package com.lanvedex.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.alarm.ChartState;
import app.alarm.RecordView;
import app.alarm.PortfolioEntry;
import app.chart3.PriceBoardView;

import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

public class PortfolioRowBinder {

    public PortfolioRowBinder() {
    }

    /**
     * Same digit test as PriceboardRowBinder, but a centValue of 0 prints no decimals: 3.0
     * prints 3, and 2.75 prints 2.75.
     */
    static String formatChange(float value) {

        // Takes the two cent digits of the absolute value: 3.5 gives 350 % 100 = 50, so it prints
        // 3.50.
        int centValue = (int) Math.abs(value * 100) % 100;
        if (centValue % 10 == 0) {

            // these formatted values are not used
            if (centValue > 0) {
                String.format("%.1f", value);
            } else {
                String.format("%.0f", value);
            }
        }

        if (centValue > 0) {
            // 4800.89
            return String.format("%.2f", value);
        }

        // 19000
        return String.format("%.0f", value);

    }

    public static void bindPortfolioRow(View convertView, PortfolioEntry point) {
        RecordView item = ChartState.getInstance().dataLoader.lookupRecordByName(point.name, null);

        TextView tv = (TextView) convertView.findViewById(R.id.row_code);
        if (tv != null) {
            tv.setText(point.name);
        }

        // With no record, only the code column is written.
        if (item == null)
            return;

        tv = (TextView) convertView.findViewById(R.id.marketName);
        if (tv != null) {
            // Exchange codes 1, 2 and 3 map to fixed labels; any other code clears the text.
            if (item.getExchange() == 1) {

                tv.setText("HOSE");
            } else if (item.getExchange() == 2) {

                tv.setText("HNX");
            } else if (item.getExchange() == 3) {

                tv.setText("UPC");
            } else {

                tv.setText("");
            }
        }

        ViewGroup group = (ViewGroup) convertView.findViewById(R.id.row_candle);
        if (group != null) {
            PriceBoardView pbView = null;
            // The candle view is created once per row container and cached in its tag, so a
            // recycled row reuses it instead of stacking another child.
            if (group.getTag() != null) {
                pbView = (PriceBoardView) group.getTag();
            } else {
                pbView = new PriceBoardView(MainActivity.getInstance());
                group.addView(pbView);
                group.setTag(pbView);
            }
            pbView.setPriceboardItem(item);
        }

        int color = ChartState.getInstance().colorForValue(item.getPrice(), item.getCeiling(), item.getReference(), item.getFloor());
        setTextColored(convertView, R.id.row_price, formatChange(item.getPrice()), color);

        String incValue = item.getChange() > 0 ? formatChange(item.getChange()) : formatChange(item.getChange());
        // A change of exactly 0 shows "-" instead of a number.
        setTextColored(convertView, R.id.row_inc_price, item.getChange() == 0 ? "-" : incValue, color);

        // Percent is change * 100 / reference, e.g. a change of 1.5 on a reference of 30 gives
        // 5.00%; a reference of 0 or less shows 0.00%.
        setTextColored(convertView, R.id.row_inc_percent, String.format("%.2f%%", item.getReference() > 0 ? (item.getChange() * 100 / item.getReference()) : 0), color);


        // buy price and buy volume
        setTextColored(convertView, R.id.row_buy_price, String.format("%.2f", point.buyPrice / 1000.0f), 0xFFFAFAFA);
        // Quantity prints as a raw integer, with the same fixed light color as the buy price.
        setTextColored(convertView, R.id.row_buy_vol, "" + point.quantity, 0xFFFAFAFA);

        // gain / loss (ratio + cash money)
        float currentPrice = item.getPrice() == 0 ? item.getReference() : item.getPrice();
        // point.buyPrice is divided by 1000 for both display and gain math: a buyPrice of 25000 gives
        // 25.00.
        float referencePrice = point.buyPrice / 1000.0f;
        // currentPrice falls back to the reference price when the price is 0. With current 27 and
        // buy 25, gainPercent is 8.00 and shows as +8.00 %; a zero buy price gives 0.
        float gainPercent = referencePrice > 0 ? (100 * (currentPrice - referencePrice) / referencePrice) : 0;
        // Green above zero, yellow at exactly zero, red below; only positive values get an
        // explicit plus sign.
        setTextColored(convertView, R.id.row_gain_percent, gainPercent > 0 ? String.format("+%.2f %%", gainPercent) : String.format("%.2f %%", gainPercent), gainPercent > 0 ? 0xff00ff00 : (gainPercent == 0 ? 0xffffff00 : 0xffff0000));
        // Both totals multiply a display price by quantity; their difference is divided by 1000
        // once more for the money column.
        double buyValue = referencePrice * point.quantity;
        double currentValue = currentPrice * point.quantity;
        // With 100 units: (2700 - 2500) / 1000 = 0.2, shown as +0.20. The color follows gainPercent, which
        // has the same sign when length is positive.
        double gainValue = (currentValue - buyValue) / 1000.0;
        setTextColored(convertView, R.id.gain_money, gainValue > 0 ? String.format("+%.2f", gainValue) : String.format("%.2f", gainValue), gainPercent > 0 ? 0xff00ff00 : (gainPercent == 0 ? 0xffffff00 : 0xffff0000));

    }

    /**
     * Silently skips ids missing from the row layout, so one binder serves layouts without every
     * column.
     */
    static void setTextColored(View item, int tvId, String value, int color) {
        TextView tv = (TextView) item.findViewById(tvId);
        if (tv != null) {
            tv.setText(value);
            tv.setTextColor(color);
        }
    }

}
