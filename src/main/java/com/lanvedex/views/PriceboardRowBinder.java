/*
 * Writes one price board row from a market record: the code, an exchange label and a cached candle
 * view. It also writes price, change and change percent, colored from the price against ceiling,
 * reference and floor. Trade volume, high/low and volume are written only when the row layout
 * contains those views, so one binder fits several layouts. The record must be non-null.
 */
package com.lanvedex.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.alarm.ChartState;
import app.alarm.RecordView;
import app.chart3.PriceBoardView;

import lanvedex.framework.R;

public class PriceboardRowBinder {

    public PriceboardRowBinder() {
    }


    static String formatChange(float value) {

        // Cent digits of the absolute value: 12.5 gives 1250 % 100 = 50 and prints 12.50.
        int centValue = (int) Math.abs(value * 100) % 100;
        if (centValue % 10 == 0) {

            // these formatted values are not used
            if (centValue > 0) {
                String.format("%.1f", value);
            } else {
                String.format("%.0f", value);
            }
        }

        // Only a centValue of 0 falls through to one decimal, so 3.0 prints 3.0.
        if (centValue > 0) {
            // 4800.89
            return String.format("%.2f", value);
        }

        // 19000.1
        return String.format("%.1f", value);

    }


    public static void bindRow(View convertView, RecordView item) {

        TextView tv = (TextView) convertView.findViewById(R.id.row_code);
        if (tv != null) {
            tv.setText(item.getName());
        }

        tv = (TextView) convertView.findViewById(R.id.marketName);
        if (tv != null) {
            // Codes 1 to 3 map to fixed labels; any other code clears the text so a recycled row
            // shows none.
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
            // Created on first bind and kept in the container's tag, so rebinding a recycled row
            // reuses one candle view.
            if (group.getTag() != null) {
                pbView = (PriceBoardView) group.getTag();
            } else {
                pbView = new PriceBoardView(convertView.getContext());
                group.addView(pbView);
                group.setTag(pbView);
            }
            pbView.setPriceboardItem(item);
        }


        int color = ChartState.getInstance().colorForValue(item.getPrice(), item.getCeiling(), item.getReference(), item.getFloor());
        setTextColored(convertView, R.id.row_price, formatChange(item.getPrice()), color);

        if (convertView.findViewById(R.id.row_trade_vol) != null) {
            // Shown in thousands with one decimal: 12345 gives 12.3.
            setTextColored(convertView, R.id.row_trade_vol, String.format("%.1f", ((double) item.getTradeVolume()) / 1000), 0xFFD0D0D0);
        }

        String incValue = item.getChange() > 0 ? formatChange(item.getChange()) : formatChange(item.getChange());
        // A change of exactly 0 prints "-"; any other change uses the price format, sign included.
        setTextColored(convertView, R.id.row_inc_price, item.getChange() == 0 ? "-" : incValue, color);

        setTextColored(convertView, R.id.row_inc_percent, String.format("%.2f%%", item.getReference() > 0 ? (item.getChange() * 100 / item.getReference()) : 0), color);

        if (convertView.findViewById(R.id.row_hi) != null) {
            // High and low each get their own color, judged against the same ceiling, reference
            // and floor as the price.
            int colorHigh = ChartState.getInstance().colorForValue(item.getHigh(), item.getCeiling(), item.getReference(), item.getFloor());
            setTextColored(convertView, R.id.row_hi, formatChange(item.getHigh()), colorHigh);
            int colorLow = ChartState.getInstance().colorForValue(item.getLow(), item.getCeiling(), item.getReference(), item.getFloor());
            setTextColored(convertView, R.id.row_lo, formatChange(item.getLow()), colorLow);
            
        }
        

        if (convertView.findViewById(R.id.row_volume) != null) {
            // Total volume in thousands, written with setText so the layout's text color stays.
            setText(convertView, R.id.row_volume, String.format("%.1f", ((double) item.getVolume()) / 1000));
        }

    }

    static void setTextColored(View item, int tvId, String value, int color) {
        TextView tv = (TextView) item.findViewById(tvId);
        if (tv != null) {
            tv.setText(value);
            tv.setTextColor(color);
        }
    }

    /**
     * Like setTextColored, but leaves the color alone; absent views are skipped.
     */
    static void setText(View item, int tvId, String value) {
        TextView tv = (TextView) item.findViewById(tvId);
        if (tv != null) {
            tv.setText(value);
        }
    }
}
