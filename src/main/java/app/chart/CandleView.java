/*
 * Paints a black background, then one candle for the series passed to setShare: drawContent uses
 * drawBar for special series and drawCandle otherwise. Both methods read the current and previous
 * prices through ChartState's dataLoader and fit a price window at least six percent tall around
 * the middle of the low-high range. They turn prices into y with the same scaler and baseFullY,
 * and label low, high, previous and current values beside the body.
 */
package app.chart;

import android.app.Activity;

import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.alarm.Fundamentals;
import app.alarm.PriceSeries;
import app.alarm.RecordView;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.util.AppUtil;
import app.util.DensityUtil;

import xframe.ui.xDrawView;

/**
 * Draws one candle for the selected record. The body spans the previous price to the current price
 * over a low-high wick, and reference, ceiling and floor lines are drawn as guides.
 */
public class CandleView extends xDrawView {

    /**
     * Handed to lookupRecord on every draw as the record buffer to fill.
     */
    RecordView recordBuffer = new RecordView();
    /**
     * Only supplies the small font; other reads call ChartState.getInstance() again.
     */
    ChartState model;
    ChartSeries share;

    public CandleView(Activity context) {
        super(context, null);
        model = ChartState.getInstance();
    }

    /**
     * The background fill comes first, so an early return in either draw method still leaves a
     * black view.
     */
    @Override
    public void drawContent(CanvasDrawer canvas) {
        canvas.setColor(0xff000000);
        canvas.fillRect(0.0f, 0.0f, getW(), getH());
        // setShare must be called before the first draw.
        if (share.isSpecial())
            drawBar(canvas);
        else
            drawCandle(canvas);
    }

    /**
     * Returns with only the background when no record exists for the selected index, and with only
     * the guide lines when the price is 0.
     */
    void drawCandle(CanvasDrawer canvas) {
        TextStyle font = model.getFontSmall();

        RecordView rec = ChartState.getInstance().dataLoader.lookupRecord(share.getSelected(), recordBuffer);
        if (rec == null)
            return;
        ChartState state = ChartState.getInstance();
        float price = rec.getPrice();
        // The previous price is looked up by the record's id, not by the selected index.
        float previous = state.dataLoader.getSlotValue(rec.getId());
        // A previous price of 0 counts as unknown. Using the current price instead gives a flat
        // grey body.
        if (previous == 0)
            previous = price;
        // Begins as the raw high-low span and is widened below to the padded window whenever that
        // window is not narrower.
        float priceRange = rec.getHigh() - rec.getLow();
        float midValue = (rec.getHigh() + rec.getLow()) / 2;
        // Worked example: high 110 and low 90 give mid 100 and unit 1, so the window starts at
        // 97..103. Since 97 >= 90, bottom becomes 89, and since 103 <= 110, top becomes 111,
        // making priceRange 22.
        float unit = midValue / 100;
        float topPrice = midValue + unit * 3;
        float bottomPrice = midValue - unit * 3;
        // A low of 0 counts as missing, so the bottom stays three units below the middle.
        if (bottomPrice >= rec.getLow() && rec.getLow() > 0)
            bottomPrice = rec.getLow() - unit * 1;
        if (topPrice <= rec.getHigh())
            topPrice = rec.getHigh() + unit * 1;
        // keep at least a 6% window around the middle price
        if (!(topPrice - bottomPrice < priceRange))
            priceRange = topPrice - bottomPrice;

        // A zero range would make scaler infinite, so nothing is drawn past the background.
        if (priceRange == 0)
            return;

        // This leaves 10 px at the top and bottom, and baseFullY is the y of bottomPrice. With
        // getH() 240 and range 22, scaler is 10 and baseFullY is 230, so price 100 maps to y 120.
        float scaler = (getH() - 20) / priceRange;
        int baseFullY = (int) (priceRange * scaler) + 10;
        // This is the prior close implied by the record's change. The yellow line marks it.
        float reference = price - rec.getChange();
        // The reference line is drawn first, so the ceiling, floor and candle paint over it.
        canvas.setColor(0x70ffff00);
        canvas.drawHorizontalLine(1, (int) (baseFullY - (reference - bottomPrice) * scaler), getW() - 2, 1.0f);
        canvas.setColor(0xa0ffff00);
        {
            // The window comes only from low and high, so a ceiling or floor is placed by the same
            // mapping and may fall outside the view. mid is reused for both lines.
            int mid = (int) (baseFullY - (rec.getCeiling() - bottomPrice) * scaler);
            canvas.setColor(0x70ff00ff);
            canvas.drawHorizontalLine(1, mid, getW() - 2, 1.0f);
            canvas.setColor(0xa0ff00ff);
            canvas.drawTextAt(font, String.format("%.2f", rec.getCeiling()), 1.0f, mid);

            mid = (int) (baseFullY - (rec.getFloor() - bottomPrice) * scaler);
            canvas.setColor(0x7000ffff);
            canvas.drawHorizontalLine(1, mid, getW() - 2, 1.0f);
            canvas.setColor(0xa000ffff);
            // The floor label sits one font height above its line. The ceiling label is drawn at
            // its line.
            canvas.drawTextAt(font, String.format("%.2f", rec.getFloor()), 1.0f, mid - font.getHeight());
        }

        // With no current price only the guide lines are drawn.
        if (price == 0)
            return;
        int color;

        // Grey means unchanged, red means below the previous price, and green means above it.
        if (price == previous)
            color = 0xff808080;
        else if (price < previous)
            color = 0xffff0000;
        else
            color = 0xff00ff00;
        canvas.setColor(0xffffffff);
        // The wick and body are centred horizontally in the view.
        int x = this.getW() / 2;
        // Since y grows downward, top (the low's y) is the larger value and bottom (the high's y)
        // the smaller.
        int top = (int) (baseFullY - (rec.getLow() - bottomPrice) * scaler);
        int bottom = (int) (baseFullY - (rec.getHigh() - bottomPrice) * scaler);
        canvas.drawSegment((float) x, bottom, (float) x, top);
        // The body spans x - 25 to x + 25, so textX is its right edge, where the previous and
        // current labels start.
        int textX = x + 25;
        int width = 50;
        // close is the previous price's y and open is the current price's y. The smaller y is
        // higher on screen, so btop is the body's upper edge.
        int close = (int) (baseFullY - (previous - bottomPrice) * scaler);
        int open = (int) (baseFullY - (price - bottomPrice) * scaler);
        int btop;
        if (close < open)
            btop = close;
        else
            btop = open;
        // For example, y values open 120 and close 150 give btop 120 and a body 30 px tall.
        int candleHeight = AppUtil.absInt(open - close);
        // A minimum of 2 px keeps an unchanged price visible as a thin bar.
        if (candleHeight < 2)
            candleHeight = 2;
        canvas.setColor(color);
        canvas.fillRect(x - 25, btop, width, candleHeight);
        {
            // Low and high labels are skipped when they equal the previous or current price, since
            // those values are already labelled to the right of the body.
            if (rec.getLow() > 0 && rec.getLow() != previous && rec.getLow() != price) {
                top = (int) (baseFullY - (rec.getLow() - bottomPrice) * scaler);
                String s = String.format("%.2f", rec.getLow());
                canvas.setColor(0xffffffff);
                // Low and high labels start 44 dp left of the body's right edge, with the low
                // label just under its y.
                canvas.drawTextAt(font, s, textX - DensityUtil.dpToPx(44), top + 1);
            }
            // A high of 0 counts as missing and gets no label.
            if (rec.getHigh() > 0 && rec.getHigh() != previous && rec.getHigh() != price) {
                top = (int) (baseFullY - (rec.getHigh() - bottomPrice) * scaler);
                // Clamped so the label, drawn one font height above this y, stays below the top
                // edge.
                if (top < font.getHeight() * 2) {
                    top = font.getHeight() * 2;
                }
                String s = String.format("%.2f", rec.getHigh());
                canvas.setColor(0xffffffff);
                canvas.drawTextAt(font, s, textX - DensityUtil.dpToPx(44), top - font.getHeight());
            }
            canvas.setColor(0xffffffff);
            String s = String.format("%.2f", previous);
            // Each price label goes above the body when its value forms the upper edge, and below
            // it otherwise.
            if (close < open) {
                canvas.drawTextAt(font, s, textX, close - font.getHeight() - 2);
            } else
                canvas.drawTextAligned(font, s, textX, DensityUtil.dpToPx(5) + close, 0);
            // When open is the larger y, the current price is the lower one and its label sits 5
            // dp under it; equal y also puts it underneath.
            s = String.format("%.2f", price);
            if (open < close) {
                canvas.drawTextAt(font, s, textX, open - font.getHeight() - 2);
            } else {
                canvas.drawTextAt(font, s, textX, open + DensityUtil.dpToPx(5));
            }
        }
    }

    /**
     * Same layout as drawCandle, but it reads Fundamentals and the PriceSeries and draws no
     * ceiling or floor lines. The body is one sixth of the view width.
     */
    void drawBar(CanvasDrawer canvas) {
        // Returns before drawing anything past the background when the board entry or the series
        // for the selected index is missing.
        TextStyle font = model.getFontSmall();
        Fundamentals fund = ChartState.getInstance().dataLoader.findEntryByName(share.name);
        PriceSeries priceChart = ChartState.getInstance().getSubchart(share.getSelected());
        if (fund == null || priceChart == null)
            return;
        ChartState state = ChartState.getInstance();
        // The price comes from the board entry, so the candle tracks the index figure rather than
        // a share record.
        float price = fund.current;
        // The previous price is looked up by the board entry's share-table id.
        float previous = state.dataLoader.getSlotValue(fund.id);
        // An unknown previous price falls back to the series reference rather than the current
        // price.
        if (previous == 0)
            previous = priceChart.referencePrice;
        // Unlike drawCandle, high and low come from the whole PriceSeries range rather than one
        // record.
        float highPrice = priceChart.getMax();
        float lowPrice = priceChart.getMin();
        float priceRange = highPrice - lowPrice;
        float midValue = (highPrice + lowPrice) / 2;
        float unit = midValue / 100;
        float topPrice = midValue + unit * 3;
        float bottomPrice = midValue - unit * 3;
        if (bottomPrice >= lowPrice && lowPrice > 0)
            bottomPrice = lowPrice - unit * 1;
        if (topPrice <= highPrice)
            topPrice = highPrice + unit * 1;
        // keep at least a 6% window around the middle price
        if (!(topPrice - bottomPrice < priceRange))
            priceRange = topPrice - bottomPrice;

        if (priceRange == 0)
            return;
        float scaler = (getH() - 20) / priceRange;
        // For example, getW() 300 gives a body 50 px wide spanning x 125..175, the same width
        // drawCandle always uses.
        int width = (int) (getW() / 6.0f);
        // The reference line marks current minus change, as in drawCandle.
        float reference = price - fund.change;
        canvas.setColor(0x70ffff00);
        int baseFullY = (int) (priceRange * scaler) + 10;
        canvas.drawHorizontalLine(1, (int) (baseFullY - (reference - bottomPrice) * scaler), getW() - 2, 1.0f);
        canvas.setColor(0xa0ffff00);
        // The reference line is already drawn when price is 0, so only the candle is skipped.
        if (price == 0)
            return;
        int color;
        if (price == previous)
            color = 0xff808080;
        else if (price < previous)
            color = 0xffff0000;
        else
            color = 0xff00ff00;
        canvas.setColor(0xffffffff);
        int x = this.getW() / 2;
        // As in drawCandle, top is the y of the low and bottom the y of the high.
        int top = (int) (baseFullY - (lowPrice - bottomPrice) * scaler);
        int bottom = (int) (baseFullY - (highPrice - bottomPrice) * scaler);
        canvas.drawSegment((float) x, bottom, (float) x, top);
        // textX is again the body's right edge.
        int halfWidth = width / 2;
        int textX = x + halfWidth;
        int close = (int) (baseFullY - (previous - bottomPrice) * scaler);
        int open = (int) (baseFullY - (price - bottomPrice) * scaler);
        int btop;
        if (close < open)
            btop = close;
        else
            btop = open;
        int candleHeight = AppUtil.absInt(open - close);
        if (candleHeight < 2)
            candleHeight = 2;
        canvas.setColor(color);
        canvas.fillRect(x - halfWidth, btop, width, candleHeight);
        {
            // The low label sits just under the low's y, which top already holds.
            if (lowPrice > 0 && lowPrice != previous && lowPrice != price) {
                canvas.setColor(0xffffffff);
                canvas.drawTextAt(font, String.format("%.2f", lowPrice), textX - DensityUtil.dpToPx(44), top + 1);
            }
            if (highPrice > 0 && highPrice != previous && highPrice != price) {
                // bottom already holds the y of highPrice, so it is reused rather than recomputed.
                int y = bottom;
                if (y < font.getHeight() * 2) {
                    y = font.getHeight() * 2;
                }
                canvas.setColor(0xffffffff);
                canvas.drawTextAt(font, String.format("%.2f", highPrice), textX - DensityUtil.dpToPx(44), y - font.getHeight());
            }
            canvas.setColor(0xffffffff);
            String s = String.format("%.2f", previous);
            if (close < open) {
                canvas.drawTextAt(font, s, textX, close - font.getHeight() - 2);
            } else
                canvas.drawTextAligned(font, s, textX, DensityUtil.dpToPx(5) + close, 0);
            s = String.format("%.2f", price);
            if (open < close) {
                canvas.drawTextAt(font, s, textX, open - font.getHeight() - 2);
            } else {
                canvas.drawTextAt(font, s, textX, open + DensityUtil.dpToPx(5));
            }
        }
    }

    /**
     * Only stores the series; no repaint is requested here.
     */
    public void setShare(ChartSeries share) {
        this.share = share;
    }
}
