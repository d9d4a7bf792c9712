/*
 * Draws an oscillator panel with two lines and a histogram, all plotted around a zero line at
 * mid-height. drawContent checks visibility and data, calls recalculate only when updateIfChanged
 * reports new data, then paints the zero line, bars, both polylines and the marker line.
 * recalculate fills the shared ChartSeries arrays with calcMacd and the histogram difference, then
 * turns the visible window starting at viewStart into screen coordinates. getTitles reads the same
 * static arrays at the current index to build three legend entries.
 */
package app.chart3;

import android.content.Context;

import app.alarm.ChartSeries;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.ui.ObjectStack;
import app.util.AppUtil;

/**
 * MACD chart view.
 * Draws MACD line, signal line, and histogram.
 */
public class MacdView extends ChartView {
    /**
     * Interleaved x,y screen pairs, one pair per visible point; signalPoints and histogramPoints
     * use the same layout.
     */
    short[] macdPoints;
    short[] signalPoints;
    short[] histogramPoints;
    /**
     * One signed bar height per visible point, measured from centerY; a positive value holds a
     * negative histogram value.
     */
    short[] histogramHeights;
    int centerY;
    /**
     * Pixels per data unit; it keeps its previous value when the visible range is zero.
     */
    float scale = 0f;
    /**
     * Scratch extremes reused by recalculate, first for the line range and then for the largest
     * absolute histogram value.
     */
    float maxValue = -99999f;
    float minValue = 99999f;

    public MacdView(Context ctx, TextStyle style) {
        super(ctx, style);
        chartType = 9;
    }

    @Override
    public void drawContent(CanvasDrawer cv) {
        if (isHidden()) return;

        if (getData(3) == null) return;

        boolean dataChanged = updateIfChanged();
        // Recalculation must happen before the visibleCount check and the drawing so the point
        // arrays match the current window size.
        if (dataChanged) recalculate();
        if (visibleCount == 0) return;

        if (showGrid) drawGrid(cv);

        // Zero line
        cv.setColor(0x40909040);
        cv.drawSegment(0, centerY, getPlotRight(), centerY);
        cv.setColor(0x90909040);
        cv.drawTextAligned(textStyle, "0", getW() - dpToPx(4f), centerY, 10);

        // Each bar takes two thirds of one slot; for example, an innerWidth of 300 with 50 points
        // gives slots of 6 and bars of width 4.
        int barWidth = (int)(innerWidth / (float)visibleCount * 2 / 3);
        for (int i = 0; i < visibleCount; i++) {
            // Heights are negated values, so a positive height marks a negative histogram value,
            // and each sign gets its own color.
            if (histogramHeights[i] > 0) {
                cv.setColor(0xffff0000);
            } else {
                cv.setColor(0xff00ff00);
            }
            cv.fillRect(
                histogramPoints[2 * i], histogramPoints[2 * i + 1],
                barWidth, histogramHeights[i]
            );
        }

        cv.setColor(0xff6060ff);
        cv.strokePolyline(macdPoints, visibleCount, 2f);

        cv.setColor(0xffff0000);
        cv.strokePolyline(signalPoints, visibleCount, 1.3f);

        // Cleared so the marker line builds its label text fresh on each draw.
        markerText = null;
        drawMarkerLine(cv);

        cv.setColor(0xffa0a0a0);
        cv.drawHLine(0, 0, getW());
    }

    @Override
    public ObjectStack getTitles() {
        ObjectStack titles = new ObjectStack(5);
        StringBuffer sb = AppUtil.resetTextBuffer();
        // All three values come from static ChartSeries arrays indexed by the cursor position of
        // data slot 3.
        int idx = getData(3).getCurrentIndex();
        float histVal = ChartSeries.macdHist[idx];
        float macdVal = ChartSeries.macdLine[idx];
        float sigVal = ChartSeries.macdSignal[idx];

        sb.append(String.format("MACD: (%d, %d, %d) HIS=%.2f",
            (int) controller.emaFastPeriod, (int) controller.emaSlowPeriod, (int) controller.macdSignal, histVal));
        titles.push(new LegendItem(sb.toString(), 0xfff0f0f0));
        // The shared text buffer is emptied before each entry so earlier text does not leak into
        // the next legend item.
        sb.setLength(0);
        sb.append(String.format("MACD: %.2f", macdVal));
        titles.push(new LegendItem(sb.toString(), 0xff6060ff));
        sb.setLength(0);
        sb = sb.append(String.format("Sig: %.2f", sigVal));
        titles.push(new LegendItem(sb.toString(), 0xffff0000));
        return titles;
    }

    void recalculate() {
        ChartSeries series = getShare();
        series.calcMacd();
        float[] histogram = ChartSeries.macdHist;
        for (int i = 0; i < series.getCount(); i++) {
            // The histogram is filled for the whole series, not only the visible window.
            histogram[i] = ChartSeries.macdLine[i] - ChartSeries.macdSignal[i];
        }
        float[] macd = ChartSeries.macdLine;
        float[] signal = ChartSeries.macdSignal;
        int cnt = visibleCount;
        macdPoints = ensureCapacity(macdPoints, 2 * cnt);
        signalPoints = ensureCapacity(signalPoints, 2 * cnt);
        histogramPoints = ensureCapacity(histogramPoints, 2 * cnt);
        histogramHeights = ensureCapacity(histogramHeights, 1 * cnt);
        float candleWidth = innerWidth / (float) cnt;
        maxValue = -99999f;
        minValue = 99999f;
        for (int i = 0; i < cnt; i++) {
            if (macd[i + series.viewStart] > maxValue) maxValue = macd[series.viewStart + i];
            if (macd[i + series.viewStart] < minValue) minValue = macd[series.viewStart + i];
        }
        for (int i = 0; i < cnt; i++) {
            if (signal[i + series.viewStart] > maxValue) maxValue = signal[series.viewStart + i];
            if (signal[i + series.viewStart] < minValue) minValue = signal[series.viewStart + i];
        }
        // Both extremes are folded into non-negative magnitudes so the scale fits whichever side
        // of zero reaches further: for values from -3 to 5, max stays 5, min becomes 3, and the
        // range is 10.
        if (maxValue < 0) maxValue = 0;
        if (minValue < 0) minValue = -minValue;
        float range = AppUtil.absFloat(AppUtil.absFloat(maxValue) > AppUtil.absFloat(minValue) ? maxValue : minValue) * 2f;
        int usableH = plotHeight - 18;
        // The zero line always sits at half the view height; a zero range keeps the old scale so a
        // flat series does not divide by zero.
        if (range == 0f) {
            centerY = getH() / 2;
        } else {
            centerY = getH() / 2;
            scale = usableH / range;
        }
        for (int i = 0; i < cnt; i++) {
            float val = macd[i + series.viewStart];
            float val2 = signal[i + series.viewStart];
            // Screen y grows downward, so a value is subtracted from centerY; with centerY 100 and
            // scale 10, a value of 2 lands at y 80.
            macdPoints[2 * i + 1] = (short)(centerY - val * scale);
            signalPoints[2 * i + 1] = (short)(centerY - val2 * scale);
        }
        for (int i = 0; i < cnt; i++) {
            // Each x position is the left edge of a slot, shifted by the gap and the zoom offset.
            macdPoints[2 * i] = (short)(0 + candleGap + i * candleWidth + controller.zoomLevel);
            signalPoints[2 * i] = macdPoints[2 * i];
        }

        maxValue = 0;
        for (int i = 0; i < cnt; i++) {
            if (AppUtil.absFloat(histogram[series.viewStart + i]) > maxValue)
                maxValue = AppUtil.absFloat(histogram[series.viewStart + i]);
        }
        float histRange = maxValue * 2f;
        usableH = plotHeight / 2;
        for (int i = 0; i < cnt; i++) {
            if (histRange != 0f) {
                // Bars use the same scale as the lines so both share one vertical axis.
                histogramHeights[i] = (short)(-histogram[series.viewStart + i] * scale);
            } else {
                histogramHeights[i] = 0;
            }
            // A bar that rounds to zero becomes one pixel tall, upward for a positive value and
            // downward otherwise, so every visible point still shows a bar.
            if (histogramHeights[i] == 0) {
                if (histogram[series.viewStart + i] > 0f) histogramHeights[i] = -1;
                else histogramHeights[i] = 1;
            }
            histogramPoints[2 * i] = (short)(0 + candleGap + i * candleWidth + controller.zoomLevel);
            histogramPoints[2 * i + 1] = (short) centerY;
        }
    }
}
