/*
 * Fills one price-board row from a RecordView: the symbol name, a PriceBoardView candle, three bid
 * and three ask levels, the last trade with its change and percent, the high and low, and the
 * total volume. Each price is coloured by ChartState's colorForValue against the record's ceiling,
 * reference and floor. bindRow looks up every child by id on each call, so a recycled row can be
 * rebound, and the PriceBoardView is created once per container and then reused. All volumes are
 * shown divided by 1000 with one decimal.
 */
package com.lanvedex.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.alarm.ChartState;
import app.alarm.RecordView;
import app.chart3.PriceBoardView;

import lanvedex.framework.R;

public class PriceRowBinder {
    /**
     * Reads the cents from the absolute value, so the sign plays no part in the format choice; for
     * example -3.50 gives |-350| = 350, then 350 % 100 = 50.
     */
    static String formatPrice(float value) {
        int centValue = ((int) Math.abs(value * 100)) % 100;

        if (centValue % 10 == 0) {
            if (centValue > 0) {
                String.format("%.1f", value);
            } else {
                String.format("%.0f", value);
            }
        }

        // Only the fraction decides the format: 0.01 or more keeps two decimals, otherwise none.
        // E.g. 12.35 gives "12.35" and 12.01 gives "12.01", while 12.00 gives "12". String.format
        // uses the default locale, so the decimal separator can be a comma.
        return centValue > 0 ? String.format("%.2f", value) : String.format("%.0f", value);
    }

    /**
     * The name, candle, high/low and volume views are checked for null or looked up through
     * helpers that check, but the bid, ask and trade views are used directly, so the row layout
     * must contain them.
     */
    public static void bindRow(View view, RecordView stock) {
        {
            TextView v = (TextView) view.findViewById(R.id.row_code);
            if (v != null) v.setText(stock.getName());
        }

        {
            // The PriceBoardView is kept in the container's tag so a rebound row reuses it instead
            // of adding a second chart to the same container.
            ViewGroup candlezone = (ViewGroup) view.findViewById(R.id.row_candle);
            if (candlezone != null) {
                PriceBoardView p;
                if (candlezone.getTag() != null) {
                    p = (PriceBoardView) candlezone.getTag();
                } else {
                    p = new PriceBoardView(view.getContext());
                    candlezone.addView(p);
                    candlezone.setTag(p);
                }
                p.setPriceboardItem(stock);
            }
        }

        // These four arrays are parallel: index i pairs the i-th price and volume view ids with
        // level 3, 2 and then 1 of the bid side.
        int[] idb_prices = new int[]{R.id.row_buy3_price, R.id.row_buy2_price, R.id.row_buy1_price};
        int[] idb_vols = new int[]{R.id.row_buy3_vol, R.id.row_buy2_vol, R.id.row_buy1_vol};
        float[] buy_prices_f = new float[]{stock.getBidPrice3(), stock.getBidPrice2(), stock.getBidPrice1()};
        int[] buy_vols_i = new int[]{stock.getBidVolume3(), stock.getBidVolume2(), stock.getBidVolume1()};

        for (int i = 0; i < 3; i++) {
            TextView priceView = view.findViewById(idb_prices[i]);
            TextView volView = view.findViewById(idb_vols[i]);
            float f = buy_prices_f[i];
            int vol = buy_vols_i[i];
            // The colour is set before the empty check so a filled level keeps it; an empty level
            // has it overwritten below.
            int color = ChartState.getInstance().colorForValue(buy_prices_f[i], stock.getCeiling(), stock.getReference(), stock.getFloor());

            priceView.setTextColor(color);
            volView.setTextColor(color);

            // A level is shown only when both its price and volume are positive; for example price
            // 10.5 with volume 2500 gives "10.50" and "2.5".
            if (f > 0 && vol > 0) {
                priceView.setText(String.format("%.2f", f));
                volView.setText(String.format("%.1f", vol / 1000f));

            } else {
                priceView.setText("-");
                volView.setText("-");
                priceView.setTextColor(0x0FFAFAFA);
                volView.setTextColor(0xFFFAFAFA);
            }
        }

        // This one colour, taken from the last trade price, is shared by the trade price, trade
        // volume, change and percent views.
        int color = ChartState.getInstance().colorForValue(stock.getPrice(), stock.getCeiling(), stock.getReference(), stock.getFloor());
        String sPrice = formatPrice(stock.getPrice());
        {
            TextView v = (TextView) view.findViewById(R.id.row_trade_price);
            v.setTextColor(color);
            v.setText(sPrice);

            v = (TextView) view.findViewById(R.id.row_trade_vol);
            v.setTextColor(color);
            v.setText(String.format("%.1f", stock.getTradeVolume() / 1000f));

            sPrice = formatPrice(stock.getChange());
            if (stock.getChange() > 0) {
                sPrice = formatPrice(stock.getChange());
            }

            // A change of exactly zero shows "-" instead of a formatted number.
            setRowTextAndColor(view, R.id.row_inc_price, stock.getChange() == 0 ? "-" : sPrice, color);
            // Percent is the change relative to the reference price; change 0.5 on reference 20
            // gives "2.50%", and a reference of 0 or less gives "0.00%" instead of dividing by
            // zero.
            setRowTextAndColor(view, R.id.row_inc_percent, String.format("%.2f%%", stock.getReference() > 0 ? 100f * stock.getChange() / stock.getReference() : 0), color);
        }

        // Same parallel layout as the bid side, for ask levels 3, 2 and 1.
        int[] idaskPrice = new int[]{R.id.row_sell3_price, R.id.row_sell2_price, R.id.row_sell1_price};
        int[] idaskVol = new int[]{R.id.row_sell3_vol, R.id.row_sell2_vol, R.id.row_sell1_vol};
        float[] ask_prices_f = new float[]{stock.getAskPrice3(), stock.getAskPrice2(), stock.getAskPrice1()};
        int[] ask_vol_i = new int[]{stock.getAskVolume3(), stock.getAskVolume2(), stock.getAskVolume1()};
        for (int i = 0; i < 3; i++) {
            TextView priceView = view.findViewById(idaskPrice[i]);
            TextView volView = view.findViewById(idaskVol[i]);

            float f = ask_prices_f[i];
            int vol = ask_vol_i[i];

            int scolor = ChartState.getInstance().colorForValue(ask_prices_f[i], stock.getCeiling(), stock.getReference(), stock.getFloor());
            priceView.setTextColor(scolor);
            volView.setTextColor(scolor);

            if (f > 0 && vol > 0) {
                priceView.setText(String.format("%.2f", f));
                volView.setText(String.format("%.1f", vol / 1000f));
            } else {
                priceView.setText("-");
                volView.setText("-");
                priceView.setTextColor(0x0FFAFAFA);
                volView.setTextColor(0xFFFAFAFA);
            }
        }

        // The high and low are filled only when the layout has a high view; the low view is still
        // null-checked inside setRowTextAndColor.
        if (view.findViewById(R.id.row_hi) != null) {
            int hiColor = ChartState.getInstance().colorForValue(stock.getHigh(), stock.getCeiling(), stock.getReference(), stock.getFloor());
            setRowTextAndColor(view, R.id.row_hi, formatPrice(stock.getHigh()), hiColor);

            hiColor = ChartState.getInstance().colorForValue(stock.getLow(), stock.getCeiling(), stock.getReference(), stock.getFloor());
            setRowTextAndColor(view, R.id.row_lo, formatPrice(stock.getLow()), hiColor);
        }
        setRowText(view, R.id.row_volume, String.format("%.1f", stock.getVolume() / 1000f));
    }

    /**
     * Does nothing when the layout has no view with this id, so optional fields can be skipped
     * without a check at the caller.
     */
    static void setRowTextAndColor(View rowView, int id, String text, int color) {
        TextView v = (TextView) rowView.findViewById(id);
        if (v != null) {
            v.setText(text);
            v.setTextColor(color);
        }
    }

    static void setRowText(View rowView, int id, String text) {
        TextView v = (TextView) rowView.findViewById(id);
        if (v != null) v.setText(text);
    }
}
