/*
 * Draws one technical-indicator panel below a price chart, picking the indicator from chartType.
 * It also builds the legend lines for it. Each draw method works the same way. It gets the shared
 * ChartSeries, and only when updateIfChanged() reports a change does it run that series'
 * calculation, work out a vertical range into minValue/maxValue, and scale the visible slice into
 * short x,y point buffers. On every frame it then draws the grid, reference levels, fills and
 * polylines from those cached buffers, and ends with drawMarkerLine. The indicator values live in
 * static ChartSeries arrays. getTitles reads them at the current index. Every EMA overlay is
 * written into the same ChartSeries.mfiSmooth0 array, so each one is scaled into its own buffer
 * straight after it is computed.
 */
package app.chart3;

import android.content.Context;
import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.ui.ObjectStack;
import app.util.AppUtil;
import app.util.DensityUtil;

/**
 * Keeps its range and point buffers in fields, so frames on which updateIfChanged() returns false
 * redraw exactly what the last recompute produced.
 */
public class OscillatorView extends ChartView {

    /**
     * Holds x,y point pairs for the third moving average in drawMovingAverages, and for the ADL
     * signal line (adlB) in drawAdl.
     */
    short[] ma3Values;
    /**
     * Holds x,y point pairs for the fourth moving average; it is filled only by
     * drawMovingAverages.
     */
    short[] ma4Values;
    /**
     * Holds the scaled points of the secondary line: the EMA overlay of ATR, Chaikin, MFI, ROC and
     * RSI, or the smoothed series of NVI, PVI and PVT.
     */
    short[] emaValues;
    /**
     * Holds x,y pairs for up to five reference levels, with the y of level k at index 2k+1. RSI
     * and MFI write three levels here and TRIX writes one.
     */
    short[] tickPositions = new short[10];
    /**
     * Starts at a large negative value so that the first real value compared against it replaces
     * it. Most draw methods reseed both bounds before they scan.
     */
    float maxValue = -1.6777215E07F;
    /**
     * Kept between frames, like maxValue, so the reference levels and labels on frames without a
     * recompute use the range the buffers were scaled with.
     */
    float minValue = 1.6777215E07F;

    public OscillatorView(Context context, TextStyle textStyle) {
        super(context, textStyle);
        // No branch in drawContent matches type 1, and getTitles returns an empty stack for it, so
        // a new view draws nothing until another type is set.
        super.chartType = 1;
        super.infoVolume = "";
        super.infoOhlc = "";
        // Empty info strings and a scale factor of 1.5 are handed to ChartView for this panel.
        super.scaleFactor = 1.5F;
    }

    /**
     * Draws CCI on an axis clamped so that it covers at least -100..100 and at most -300..300. The
     * areas beyond ±100 are filled.
     */
    void drawCci(CanvasDrawer canvas) {
        ChartSeries series = getShare();
        if (series == null)
            return;

        // The expensive work (calculation, range scan, scaling) runs only when updateIfChanged()
        // says the data or view changed. Otherwise the buffers from the previous frame are reused.
        if (updateIfChanged()) {
            series.calcCci();

            // Inverted seeds (min 300, max -300) let the first visible value replace both. If the
            // visible range is empty, the clamps below still give -100..100.
            minValue = 300;
            maxValue = -300;

            int index = series.viewStart;
            // The scan is inclusive of endIndex, so it covers viewStart through endIndex, the bars
            // on screen.
            while (index <= series.endIndex) {
                if (ChartSeries.cci[index] < minValue)
                    minValue = ChartSeries.cci[index];
                if (ChartSeries.cci[index] > maxValue)
                    maxValue = ChartSeries.cci[index];
                index++;
            }

            // Clamps the range. Example: visible CCI from -40 to 420 gives max 420→300 and min
            // -40→-100, so the plot spans -100..300.
            if (maxValue > 300)
                maxValue = 300;
            if (maxValue < 100)
                maxValue = 100;
            if (minValue < -300)
                minValue = -300;
            if (minValue > -100)
                minValue = -100;

            // Each point takes two shorts (x and y), so the buffer needs visibleCount*2 entries.
            // ensureCapacity returns the buffer to use, which is why it is reassigned.
            outputBuffer = ensureCapacity(outputBuffer, visibleCount * 2);
            computePointsScaled(ChartSeries.cci, series.viewStart, outputBuffer, visibleCount, minValue, maxValue);
        }

        // These reference levels are scaled against the current range on every frame, because the
        // range may have changed at the last recompute.
        float[] arr = new float[]{150, 100, 0, -100, -150};
        // Only the first ten entries are written, as five x,y pairs. The y of level k sits at
        // index 2k+1.
        short[] tick = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        computePointsScaled(arr, 0, tick, 5, minValue, maxValue);

        if (showGrid)
            drawGrid(canvas);

        for (int index = 0; index < 5; ++index) {
            canvas.setColor(0x40909040);
            // The faint line stops 33 dp short of the right edge, which leaves room for the value
            // label drawn at getW() minus 4 dp.
            canvas.drawSegment(0, tick[index * 2 + 1], getW() - dpToPx(33), tick[index * 2 + 1]);
            canvas.setColor(0x90909040);
            Object[] args = new Object[]{arr[index]};
            String label = String.format("%.1f", args);
            canvas.drawTextAligned(textStyle,label, (float) (getW() - dpToPx(4)),
                    (float) tick[index * 2 + 1], 10);
        }

        // tick[3] is the y of the +100 level and tick[7] the y of -100. They bound the green fill
        // above and the red fill below.
        short hi = tick[3];
        short lo = tick[7];

        fillAboveGreen(canvas, outputBuffer, visibleCount, hi);
        fillBelowRed(canvas, outputBuffer, visibleCount, lo);

        // The CCI line is stroked after the fills so it shows on top of them.
        canvas.setColor(0xFFFF8000); // orange
        canvas.strokePolyline(outputBuffer, visibleCount, 1.5F);

        // markerText is cleared before drawMarkerLine, as in most of the draw methods here.
        markerText = null;
        drawMarkerLine(canvas);
    }

    @Override
    public void drawContent(CanvasDrawer canvas) {
        // Nothing is drawn unless getData(3) returns a series. The individual methods then fetch
        // their own series through getShare().
        ChartSeries series = getData(3);
        if (series == null)
            return;

        // Type 4 matches none of the branches below, so for it only the moving averages are drawn.
        if (chartType == 4)
            drawMovingAverages(canvas);

        // Exactly one indicator method runs per frame, chosen by chartType. Types with no branch
        // draw nothing.
        if (chartType == 14)
            drawRsi(canvas);
        else if (chartType == 15)
            drawMfi(canvas);
        else if (chartType == 26)
            drawAdl(canvas);
        else if (chartType == 17)
            drawChaikin(canvas);
        else if (chartType == 18)
            drawRoc(canvas);
        else if (chartType == 20)
            drawStochastic(canvas);
        else if (chartType == 25)
            drawTrix(canvas);
        else if (chartType == 29)
            drawPvi(canvas);
        else if (chartType == 30)
            drawNvi(canvas);
        else if (chartType == 31)
            drawPvt(canvas);
        else if (chartType == 32)
            drawCci(canvas);
        else if (chartType == 37)
            drawMassIndex(canvas);
        else if (chartType == 36)
            drawAtr(canvas);
    }

    /**
     * Draws the ADL line and its EMA. Both are scaled to the range of the raw ADL values, and the
     * legend is drawn on the canvas here rather than through getTitles.
     */
    protected void drawAdl(CanvasDrawer canvas) {
        Object[] args;
        ChartSeries series = getShare();
        if (series == null)
            return;

        if (updateIfChanged()) {
            series.calcAdl();

            // Inverted seeds of ±1e7 are replaced by the first visible value.
            maxValue = -1e7f;
            minValue = 1e7f;

            int i = 0;
            // Scans exactly visibleCount entries starting at viewStart, taking only the raw ADL,
            // so the signal line shares its scale.
            while (i < visibleCount) {
                if (ChartSeries.adl[series.viewStart + i] > maxValue) {
                    maxValue = ChartSeries.adl[series.viewStart + i];
                }
                if (ChartSeries.adl[series.viewStart + i] < minValue) {
                    minValue = ChartSeries.adl[series.viewStart + i];
                }
                ++i;
            }

            outputBuffer = ensureCapacity(outputBuffer, visibleCount * 2);
            pointBufferA = ensureCapacity(pointBufferA, visibleCount * 2);
            // ma3Values is reused here as the buffer for the signal series adlB.
            ma3Values = ensureCapacity(ma3Values, visibleCount * 2);

            // All three series are scaled with the same min/max, so their vertical positions
            // compare directly.
            computePointsScaled(ChartSeries.adl, series.viewStart, outputBuffer, visibleCount,
                    minValue, maxValue);
            computePointsScaled(ChartSeries.adlA, series.viewStart, pointBufferA, visibleCount,
                    minValue, maxValue);
            computePointsScaled(ChartSeries.adlB, series.viewStart, ma3Values, visibleCount,
                    minValue, maxValue);
        }

        if (showGrid)
            drawGrid(canvas);

        canvas.setColor(0xFFFF8000); // orange
        // The ADL label sits at the top left; the EMA label is placed 110 dp to the right in the
        // EMA color.
        canvas.drawTextAligned(textStyle,"ADL ", dpToPx(10), dpToPx(1), 20);
        canvas.strokePolyline(outputBuffer, visibleCount, 2.0f);

        canvas.setColor(0xFF6060FF); // light blue
        // The EMA legend shows the second entry of bbParams.
        args = new Object[]{(int) controller.bbParams[1]};
        String s = String.format("EMA(%d)", args);
        canvas.drawTextAligned(textStyle,s, dpToPx(110), dpToPx(1), 20);
        canvas.strokePolyline(ma3Values, visibleCount, 1.3f);

        // Both title and markerText are cleared before the marker line is drawn.
        title = null;
        markerText = null;
        drawMarkerLine(canvas);
    }

    @Override
    public ObjectStack getTitles() {
        // Returns an empty stack when there is no series, for type 1, and for types with no branch
        // below, which include the moving averages, stochastic and Chaikin.
        ObjectStack objects = new ObjectStack(3);
        ChartSeries series = getData(3);
        if (series != null) {
            // Every value shown is read at the series' current index, so the legend follows the
            // marker position.
            int i = series.getCurrentIndex();
            if (chartType == 1)
                return objects;

            Object[] variants;
            String text;
            // The RSI legend prints the period as an integer and the value to one decimal place,
            // for example "RSI(14)=56.3".
            if (chartType == 14) {
                variants = new Object[]{(int) controller.dParams[0], ChartSeries.rsi0[i]};
                text = String.format("RSI(%d)=%.1f", variants);

                // The second line's value is appended only while showSecondLine is set, which is
                // also when the draw methods compute and show that series.
                if (showSecondLine) {
                    variants = new Object[]{(int) controller.dParams[1], ChartSeries.rsi1[i]};
                    text = text + String.format("    RSI#2(%d)=%.1f", variants);
                }
                // Each indicator's text goes into a single white legend item.
                objects.push(new LegendItem(text, 0xFFFFFFFF));
            } else if (chartType == 15) {
                // The MFI period comes from controller.kParams, and the second line's period from
                // kParams[1].
                variants = new Object[]{(int) controller.kParams[0], ChartSeries.mfi0[i]};
                text = String.format("MFI(%d)=%.1f", variants);

                if (showSecondLine) {
                    variants = new Object[]{(int) controller.kParams[1], ChartSeries.mfi1[i]};
                    text = text + String.format("    MFI#2(%d)=%.1f", variants);
                }
                objects.push(new LegendItem(text, 0xFFFFFFFF));
            } else if (chartType != 17) {
                if (chartType == 18) {
                    variants = new Object[]{(int) controller.rsiBounds[0], ChartSeries.roc0[i]};
                    // The "%%" prints a literal percent sign, for example "ROC(12): 3.45%". The
                    // period is taken from controller.rsiBounds.
                    text = String.format("ROC(%d): %.2f%%", variants);
                    if (showSecondLine) {
                        variants = new Object[]{(int) controller.rsiBounds[1], ChartSeries.roc1[i]};
                        text = text + String.format("    ROC#2(%d): %.2f%%", variants);
                    }
                    objects.push(new LegendItem(text, 0xFFFFFFFF));
                } else if (chartType == 25) {
                    // TRIX pushes three items: the parameters in white, then the rate-of-change
                    // value in green and its smoothed value in magenta. These match the line
                    // colors in drawTrix.
                    variants = new Object[]{(int) controller.cmfParams[0], (int) controller.cmfParams[1]};
                    text = String.format("TRIX(%d, %d)", variants);
                    objects.push(new LegendItem(text, 0xFFFFFFFF));

                    variants = new Object[]{ChartSeries.rateChange[i]};
                    text = String.format("%.2f", variants);
                    objects.push(new LegendItem(text, 0xFF00FF00));

                    variants = new Object[]{ChartSeries.rateSmooth[i]};
                    text = String.format("%.2f", variants);
                    objects.push(new LegendItem(text, 0xFFFF00FF));
                } else if (chartType == 26) {
                    // ADL draws its own legend
                } else if (chartType == 29) {
                    variants = new Object[]{(int) controller.pviEmaPeriod, ChartSeries.pvi[i]};
                    text = String.format("PVI (EMA:%d): %.2f", variants);
                    objects.push(new LegendItem(text, 0xFFFFFFFF));
                } else if (chartType == 30) {
                    variants = new Object[]{(int) controller.nviEmaPeriod, ChartSeries.nvi[i]};
                    text = String.format("NVI (EMA:%d): %.2f", variants);
                    objects.push(new LegendItem(text, 0xFFFFFFFF));
                } else if (chartType == 31) {
                    // PVT values are formatted with AppUtil.formatThousands first and then
                    // inserted as a string with %s.
                    text = AppUtil.formatThousands(ChartSeries.vpt[i]);
                    variants = new Object[]{(int) controller.vptEmaPeriod, text};
                    text = String.format("PVT (EMA:%d): %s", variants);
                    objects.push(new LegendItem(text, 0xFFFFFFFF));
                } else if (chartType == 32) {
                    // CCI shows the constant to three decimals, then the period and the value, for
                    // example "CCI (k:0.015, 20): 87.4".
                    variants = new Object[]{controller.cciConstant, (int) controller.cciPeriod,
                            ChartSeries.cci[i]};
                    text = String.format("CCI (k:%.3f, %d): %.1f", variants);
                    objects.push(new LegendItem(text, 0xFFFFFFFF));
                } else if (chartType == 37) {
                    // The mass index legend shows two controller periods and the current rangeSum
                    // value.
                    variants = new Object[]{controller.massIndexEmaPeriod, controller.massIndexSumPeriod,
                            ChartSeries.rangeSum[i]};
                    text = String.format("MASS (%d, %d): %.1f", variants);
                    objects.push(new LegendItem(text, 0xFFFFFFFF));
                } else if (chartType == 36) {
                    // The ATR legend takes its period from controller.stochSmoothing.
                    variants = new Object[]{controller.stochSmoothing, ChartSeries.atrBuffer[i]};
                    text = String.format("ATR (%d): %.2f", variants);
                    objects.push(new LegendItem(text, 0xFFFFFFFF));
                }
            }
        }
        return objects;
    }

    /**
     * Draws ATR scaled to its visible min and max, with an optional EMA overlay. The overlay is
     * computed when controller.lineStyle is positive, and lineStyle also serves as its period.
     */
    void drawAtr(CanvasDrawer canvas) {
        ChartSeries series = getShare();
        if (series == null)
            return;

        if (updateIfChanged()) {
            series.calcAtr();

            // Seeds of ±2.6843546e8 are inverted, so the first value in the scan replaces both.
            minValue = 2.6843546e8f;
            maxValue = -2.6843546e8f;

            int index = series.viewStart;
            // The scan runs from viewStart to endIndex inclusive, giving a tight range with no
            // padding, so the highest ATR touches the top of the plot.
            while (index <= series.endIndex) {
                if (ChartSeries.atrBuffer[index] < minValue)
                    minValue = ChartSeries.atrBuffer[index];
                if (ChartSeries.atrBuffer[index] > maxValue)
                    maxValue = ChartSeries.atrBuffer[index];
                index++;
            }

            outputBuffer = ensureCapacity(outputBuffer, visibleCount * 2);
            computePointsScaled(ChartSeries.atrBuffer, series.viewStart, outputBuffer, visibleCount,
                    minValue, maxValue);

            // emaSeries runs over the whole series into the static ChartSeries.mfiSmooth0, which
            // the EMA of every indicator here writes into. So it is scaled into emaValues at once,
            // before anything else can overwrite it. It uses the ATR range, so both lines share
            // one scale.
            if (controller.lineStyle > 0) {
                emaValues = ensureCapacity(emaValues, visibleCount * 2);
                // emaSeries runs over getCount() values, so the EMA starts from the first bar and
                // not from the first visible one.
                ChartSeries.emaSeries(ChartSeries.atrBuffer, series.getCount(), controller.lineStyle,
                        ChartSeries.mfiSmooth0);

                computePointsScaled(ChartSeries.mfiSmooth0, series.viewStart, emaValues, visibleCount,
                        minValue, maxValue);
            }
        }

        if (showGrid)
            drawGrid(canvas);

        canvas.setColor(0xFFFF8000); // orange
        canvas.strokePolyline(outputBuffer, visibleCount, 1.5f);

        // At draw time the overlay is shown according to ChartState.getInstance().lineStyle, while
        // at recompute time it is built according to controller.lineStyle.
        ChartState lines = ChartState.getInstance();
        if (lines.lineStyle > 0) {
            canvas.setColor(0xFFFF00FF); // magenta
            canvas.strokePolyline(emaValues, visibleCount, 1.0f);
        }

        markerText = null;
        drawMarkerLine(canvas);
    }

    /**
     * Draws one or two Chaikin lines on a range made symmetric about zero, with an optional EMA of
     * the first line. Labels and legends are drawn directly on the canvas.
     */
    protected void drawChaikin(CanvasDrawer canvas) {
        Object[] args;
        ChartSeries chartSeries = getShare();
        if (chartSeries == null)
            return;

        if (updateIfChanged()) {
            // The first parameter set is always computed. The second is computed only when
            // showSecondLine is set, after chaikinDone is cleared between the two calls.
            chartSeries.calcChaikin(0);

            if (showSecondLine) {
                chartSeries.chaikinDone = false;
                chartSeries.calcChaikin(1);
            }

            minValue = 10000.0f;
            maxValue = -10000.0f;

            int index = 0;
            // The range covers both chaikin0 and chaikin1 over exactly visibleCount bars.
            while (index < visibleCount) {
                if (ChartSeries.chaikin0[chartSeries.viewStart + index] > maxValue)
                    maxValue = ChartSeries.chaikin0[chartSeries.viewStart + index];
                if (ChartSeries.chaikin0[chartSeries.viewStart + index] < minValue)
                    minValue = ChartSeries.chaikin0[chartSeries.viewStart + index];
                if (ChartSeries.chaikin1[chartSeries.viewStart + index] > maxValue)
                    maxValue = ChartSeries.chaikin1[chartSeries.viewStart + index];
                if (ChartSeries.chaikin1[chartSeries.viewStart + index] < minValue)
                    minValue = ChartSeries.chaikin1[chartSeries.viewStart + index];
                ++index;
            }

            // Picks the bound with the larger magnitude and mirrors it. Example: max 40 and min
            // -90 give result -90, so the range becomes -90..90 and zero lands mid-height.
            float absHigh = AppUtil.absFloat(maxValue);
            float absLow = AppUtil.absFloat(minValue);
            float result = absHigh > absLow ? maxValue : minValue;

            maxValue = AppUtil.absFloat(result);
            minValue = -maxValue;

            outputBuffer = ensureCapacity(outputBuffer, visibleCount * 2);
            computePointsScaled(ChartSeries.chaikin0, chartSeries.viewStart, outputBuffer, visibleCount,
                    minValue, maxValue);

            if (showSecondLine) {
                pointBufferA = ensureCapacity(pointBufferA, visibleCount * 2);
                computePointsScaled(ChartSeries.chaikin1, chartSeries.viewStart, pointBufferA,
                        visibleCount, minValue, maxValue);
            }

            // The EMA overlay uses controller.outlineWidth as its period and is shown only while
            // showBand[0] is set.
            if (controller.showBand[0]) {
                emaValues = ensureCapacity(emaValues, visibleCount * 2);
                ChartSeries.emaSeries(ChartSeries.chaikin0, chartSeries.getCount(),
                        (int) controller.outlineWidth, ChartSeries.mfiSmooth0);
                computePointsScaled(ChartSeries.mfiSmooth0, chartSeries.viewStart, emaValues, visibleCount,
                        minValue, maxValue);
            }
        }

        if (showGrid)
            drawGrid(canvas);

        // This scan runs on every frame. The symmetric range already contains every visible value
        // of both arrays, so it can widen the bounds only if those arrays changed since the last
        // recompute.
        for (int index = 0; index < visibleCount; ++index) {
            if (ChartSeries.chaikin0[chartSeries.viewStart + index] > maxValue)
                maxValue = ChartSeries.chaikin0[chartSeries.viewStart + index];
            if (ChartSeries.chaikin0[chartSeries.viewStart + index] < minValue)
                minValue = ChartSeries.chaikin0[chartSeries.viewStart + index];
            if (ChartSeries.chaikin1[chartSeries.viewStart + index] > maxValue)
                maxValue = ChartSeries.chaikin1[chartSeries.viewStart + index];
            if (ChartSeries.chaikin1[chartSeries.viewStart + index] < minValue)
                minValue = ChartSeries.chaikin1[chartSeries.viewStart + index];
        }

        canvas.setColor(0x40909040);
        float[] arr = new float[]{0};
        short[] tick = new short[]{0, 0};
        // Scales the single zero level to get the y of the zero line in tick[1].
        computePointsScaled(arr, 0, tick, 1, minValue, maxValue);
        canvas.drawSegment(0, tick[1], getW() - dpToPx(20), tick[1]);

        canvas.setColor(0x90909040);
        String s = "0";
        // Writes "0" at the zero line, the maximum at the top edge and the minimum one text height
        // above the bottom.
        drawTextAt(canvas, s, tick[1]);

        args = new Object[]{maxValue};
        s = String.format("%.2f", args);

        drawTextAt(canvas, s, 0);

        args = new Object[]{minValue};
        s = String.format("%.2f", args);

        drawTextAt(canvas, s, getH() - textStyle.getHeight());

        canvas.setColor(0xFFFF8000); // orange
        int currentIndex = chartSeries.getCurrentIndex();
        // The first line's legend shows fastParams[0] and slowParams[0] and the current value to
        // one decimal place.
        args = new Object[]{(int) controller.fastParams[0], (int) controller.slowParams[0],
                ChartSeries.chaikin0[currentIndex]};
        s = String.format("Chaikin(%d,%d): %.1f", args);

        // The legend positions are fixed: Chaikin at 2 dp, the EMA at 150 dp and the second line
        // at 200 dp from the left.
        canvas.drawTextAligned(textStyle,s, dpToPx(2), dpToPx(1), 20);
        canvas.strokePolyline(outputBuffer, visibleCount, 2.0f);

        if (controller.showBand[0]) {
            canvas.setColor(0xFFFF00FF); // magenta
            args = new Object[]{(int) controller.outlineWidth};
            s = String.format("EMA(%d)", args);

            canvas.drawTextAligned(textStyle,s, dpToPx(150), dpToPx(1), 20);
            canvas.strokePolyline(emaValues, visibleCount, 1.0f);
        }

        if (showSecondLine) {
            canvas.setColor(0xFF2280FF); // blue
            // The second line's value is cast to int and printed with %d, so its fraction is
            // truncated, for example 123.9 is shown as 123.
            args = new Object[]{(int) controller.fastParams[1], (int) controller.slowParams[1],
                    (int) ChartSeries.chaikin1[currentIndex]};
            s = String.format("Chaikin#2(%d,%d): %d", args);
            
            canvas.drawTextAligned(textStyle,s, dpToPx(200), dpToPx(1), 20);
            canvas.strokePolyline(pointBufferA, visibleCount, 1.5f);
        }

        markerText = null;
        drawMarkerLine(canvas);
    }

    /**
     * Draws MFI on a fixed 10..90 axis with reference lines at 20, 50 and 80. The area above 80 is
     * filled green and the area below 20 red.
     */
    protected void drawMfi(CanvasDrawer canvas) {
        if (updateIfChanged()) {
            ChartSeries chartSeries = getShare();

            chartSeries.calcMfi(0);

            outputBuffer = ensureCapacity(outputBuffer, visibleCount * 2);

            // The fixed range means MFI values are not rescaled to the data. 10 maps to the bottom
            // of the plot and 90 to the top.
            computePointsScaled(ChartSeries.mfi0, chartSeries.viewStart, outputBuffer, visibleCount, 10, 90);
            // The y of the 20, 50 and 80 levels is stored in tickPositions at indices 1, 3 and 5.
            // It is updated only on a recompute, which is enough because the range is fixed.
            computePointsScaled(new float[]{20, 50, 80}, 0, tickPositions, 3, 10, 90);

            if (showSecondLine) {
                // moneyFlowDone is cleared before the second parameter set is calculated, in the
                // same way as the Chaikin flag.
                chartSeries.moneyFlowDone = false;
                chartSeries.calcMfi(1);

                pointBufferA = ensureCapacity(pointBufferA, visibleCount * 2);

                computePointsScaled(ChartSeries.mfi1, chartSeries.viewStart, pointBufferA,
                        visibleCount, 10, 90);
            }

            if (controller.showFill[0]) {
                emaValues = ensureCapacity(emaValues, visibleCount * 2);

                // The EMA overlay takes its period from controller.levelSpacing.
                ChartSeries.emaSeries(ChartSeries.mfi0, chartSeries.getCount(),
                        (int) controller.levelSpacing, ChartSeries.mfiSmooth0);
                computePointsScaled(ChartSeries.mfiSmooth0, chartSeries.viewStart, emaValues, visibleCount,
                        10, 90);
            }
        }

        if (showGrid)
            drawGrid(canvas);

        String[] labels = new String[]{"20", "50", "80"};

        for (int i = 0; i < 3; ++i) {
            canvas.setColor(0x40909040);
            canvas.drawSegment(0, tickPositions[i * 2 + 1], getW() - dpToPx(20), tickPositions[i * 2 + 1]);
            canvas.setColor(0x90909040);

            canvas.drawTextAligned(textStyle,labels[i], (float) (getW() - dpToPx(4)),
                    (float) tickPositions[i * 2 + 1], 10);
        }

        // tickPositions[5] is the y of 80 and tickPositions[1] the y of 20, so the green fill lies
        // above 80 and the red fill below 20.
        fillAboveGreen(canvas, outputBuffer, visibleCount, tickPositions[5]);
        fillBelowRed(canvas, outputBuffer, visibleCount, tickPositions[1]);

        canvas.setColor(0xFF20DD3D); // green
        canvas.strokePolyline(outputBuffer, visibleCount, 2.0f);

        if (showSecondLine) {
            canvas.setColor(0xFF2280FF); // blue
            canvas.strokePolyline(pointBufferA, visibleCount, 1.5f);
        }

        if (controller.showFill[0]) {
            canvas.setColor(0xFFFF00FF); // magenta
            canvas.strokePolyline(emaValues, visibleCount, 1.0f);
        }

        markerText = null;
        drawMarkerLine(canvas);
    }

    /**
     * Draws the mass index with reference lines at 27 and 26.5, keeping the top of the axis at 28
     * or higher.
     */
    void drawMassIndex(CanvasDrawer canvas) {
        ChartSeries series = getShare();
        if (series == null)
            return;

        if (updateIfChanged()) {
            series.calcMassIndex();

            // Seeds of ±30000 are inverted and are replaced by the first visible value.
            minValue = 30000.0f;
            maxValue = -30000.0f;

            int index = series.viewStart;
            while (index <= series.endIndex) {
                if (ChartSeries.rangeSum[index] < minValue)
                    minValue = ChartSeries.rangeSum[index];
                if (ChartSeries.rangeSum[index] > maxValue)
                    maxValue = ChartSeries.rangeSum[index];
                index++;
            }

            // Raising max to at least 28 keeps the 27 and 26.5 lines at or below the top. Example:
            // values of 22..25.3 give a plot spanning 22..28.
            if (maxValue < 28.0f)
                maxValue = 28.0f;

            outputBuffer = ensureCapacity(outputBuffer, visibleCount * 2);
            computePointsScaled(ChartSeries.rangeSum, series.viewStart, outputBuffer, visibleCount,
                    minValue, maxValue);
        }

        float[] levels = new float[]{27.0f, 26.5f};
        // Two levels use only four of the twelve entries. tick[1] and tick[3] hold the y of 27 and
        // 26.5.
        short[] tick = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        computePointsScaled(levels, 0, tick, 2, minValue, maxValue);

        if (showGrid)
            drawGrid(canvas);

        for (int index = 0; index < 2; ++index) {
            canvas.setColor(0x40909040);
            // These lines end at getPlotRight(), while the CCI, MFI and Chaikin lines use a fixed
            // offset from getW().
            canvas.drawSegment(0, tick[index * 2 + 1], getPlotRight(), tick[index * 2 + 1]);
            canvas.setColor(0x90909040);
            Object[] args = new Object[]{levels[index]};
            String label = String.format("%.1f", args);
            canvas.drawTextAligned(textStyle,label, (float) (getW() - dpToPx(4)),
                    (float) tick[index * 2 + 1], 10);
        }

        canvas.setColor(0xFF00FF00); // green
        canvas.strokePolyline(outputBuffer, visibleCount, 1.5f);

        markerText = null;
        drawMarkerLine(canvas);
    }

    /**
     * Draws NVI and its smoothed line on one shared range, with five evenly spaced labeled levels
     * starting at the minimum.
     */
    void drawNvi(CanvasDrawer canvas) {
        ChartSeries series = getShare();
        if (series == null)
            return;

        if (updateIfChanged()) {
            series.calcNvi();

            minValue = 20000.0f;
            maxValue = -20000.0f;

            // The range covers both nvi and nviSmooth, so the smoothed line stays inside the plot
            // even when it is hidden.
            for (int index = series.viewStart; index <= series.endIndex; index++) {
                if (ChartSeries.nvi[index] < minValue)
                    minValue = ChartSeries.nvi[index];
                if (ChartSeries.nvi[index] > maxValue)
                    maxValue = ChartSeries.nvi[index];
            }
            for (int index = series.viewStart; index <= series.endIndex; index++) {
                if (ChartSeries.nviSmooth[index] < minValue)
                    minValue = ChartSeries.nviSmooth[index];
                if (ChartSeries.nviSmooth[index] > maxValue)
                    maxValue = ChartSeries.nviSmooth[index];
            }

            outputBuffer = ensureCapacity(outputBuffer, visibleCount * 2);
            computePointsScaled(ChartSeries.nvi, series.viewStart, outputBuffer, visibleCount,
                    minValue, maxValue);
            emaValues = ensureCapacity(emaValues, visibleCount * 2);
            computePointsScaled(ChartSeries.nviSmooth, series.viewStart, emaValues, visibleCount,
                    minValue, maxValue);
        }

        float high = maxValue;
        float low = minValue;
        // Divides the range into five equal steps. Example: low 900 and high 1100 give gap 40 and
        // the labeled levels 900, 940, 980, 1020 and 1060.
        float gap = (high - low) / 5.0f;
        float[] levels = new float[]{low, low + gap, 2.0f * gap + low, 3.0f * gap + low, gap * 4.0f + low, high};
        short[] tick = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Only the first five of the six levels are scaled and drawn, so no line is drawn at the
        // maximum itself.
        computePointsScaled(levels, 0, tick, 5, low, high);

        if (showGrid)
            drawGrid(canvas);

        for (int index = 0; index < 5; ++index) {
            canvas.setColor(0x40909040);
            canvas.drawSegment(0, tick[index * 2 + 1], getPlotRight(), tick[index * 2 + 1]);
            canvas.setColor(0x90909040);
            Object[] args = new Object[]{levels[index]};
            String label = String.format("%.1f", args);
            canvas.drawTextAligned(textStyle,label, (float) (getW() - dpToPx(4)),
                    (float) tick[index * 2 + 1], 10);
        }

        canvas.setColor(0xFF00FF00); // green
        canvas.strokePolyline(outputBuffer, visibleCount, 1.0f);

        // The smoothed line is stroked only when controller.nviEmaPeriod is positive, but it is
        // scaled on every recompute.
        if (controller.nviEmaPeriod > 0.0f) {
            canvas.setColor(0xFFFF00FF); // magenta
            canvas.strokePolyline(emaValues, visibleCount, 1.0f);
        }

        markerText = null;
        drawMarkerLine(canvas);
    }

    /**
     * Draws PVI and its smoothed line in the same way as drawNvi, using pvi and pviSmooth and the
     * PVI EMA period.
     */
    void drawPvi(CanvasDrawer canvas) {
        ChartSeries series = getShare();
        if (series == null)
            return;

        if (updateIfChanged()) {
            series.calcPvi();

            minValue = 20000.0f;
            maxValue = -20000.0f;

            // Both arrays feed one range, so raw and smoothed values share a scale.
            for (int index = series.viewStart; index <= series.endIndex; index++) {
                if (ChartSeries.pvi[index] < minValue)
                    minValue = ChartSeries.pvi[index];
                if (ChartSeries.pvi[index] > maxValue)
                    maxValue = ChartSeries.pvi[index];
            }
            for (int index = series.viewStart; index <= series.endIndex; index++) {
                if (ChartSeries.pviSmooth[index] < minValue)
                    minValue = ChartSeries.pviSmooth[index];
                if (ChartSeries.pviSmooth[index] > maxValue)
                    maxValue = ChartSeries.pviSmooth[index];
            }

            outputBuffer = ensureCapacity(outputBuffer, visibleCount * 2);
            computePointsScaled(ChartSeries.pvi, series.viewStart, outputBuffer, visibleCount,
                    minValue, maxValue);
            emaValues = ensureCapacity(emaValues, visibleCount * 2);
            computePointsScaled(ChartSeries.pviSmooth, series.viewStart, emaValues, visibleCount,
                    minValue, maxValue);
        }

        float high = maxValue;
        float low = minValue;
        // Five equal steps from low to high. Only low through low+4*gap are labeled.
        float gap = (high - low) / 5.0f;
        float[] levels = new float[]{low, low + gap, 2.0f * gap + low, 3.0f * gap + low, gap * 4.0f + low, high};
        short[] tick = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        computePointsScaled(levels, 0, tick, 5, low, high);

        if (showGrid)
            drawGrid(canvas);

        for (int index = 0; index < 5; ++index) {
            canvas.setColor(0x40909040);
            canvas.drawSegment(0, tick[index * 2 + 1], getPlotRight(), tick[index * 2 + 1]);
            canvas.setColor(0x90909040);
            Object[] args = new Object[]{levels[index]};
            String label = String.format("%.1f", args);
            canvas.drawTextAligned(textStyle,label, (float) (getW() - dpToPx(4)),
                    (float) tick[index * 2 + 1], 10);
        }

        canvas.setColor(0xFF00FF00); // green
        canvas.strokePolyline(outputBuffer, visibleCount, 1.0f);

        // The smoothed PVI is drawn only when controller.pviEmaPeriod is positive.
        if (controller.pviEmaPeriod > 0.0f) {
            canvas.setColor(0xFFFF00FF); // magenta
            canvas.strokePolyline(emaValues, visibleCount, 1.0f);
        }

        markerText = null;
        drawMarkerLine(canvas);
    }

    /**
     * Draws the volume-price trend and its EMA, with the range taken from the raw vpt values alone
     * and five labeled levels.
     */
    void drawPvt(CanvasDrawer canvas) {
        ChartSeries series = getShare();
        if (series == null)
            return;

        if (updateIfChanged()) {
            series.calcVptSeries();

            // Both bounds start at zero and are seeded from the first value by the check inside
            // the loop. While leading values are exactly zero, the seeding simply repeats with
            // zero.
            minValue = 0.0f;
            maxValue = 0.0f;

            for (int index = series.viewStart; index <= series.endIndex; index++) {
                // seed the range with the first value
                if (minValue == 0.0f && maxValue == 0.0f) {
                    minValue = ChartSeries.vpt[index];
                    maxValue = ChartSeries.vpt[index];
                }
                // Example: visible vpt from -5000 to 12000 gives the range -5000..12000, and the
                // EMA is scaled into the same range.
                if (ChartSeries.vpt[index] < minValue)
                    minValue = ChartSeries.vpt[index];
                if (ChartSeries.vpt[index] > maxValue)
                    maxValue = ChartSeries.vpt[index];
            }

            outputBuffer = ensureCapacity(outputBuffer, visibleCount * 2);
            computePointsScaled(ChartSeries.vpt, series.viewStart, outputBuffer, visibleCount,
                    minValue, maxValue);
            emaValues = ensureCapacity(emaValues, visibleCount * 2);
            computePointsScaled(ChartSeries.vptEma, series.viewStart, emaValues, visibleCount,
                    minValue, maxValue);
        }

        float high = maxValue;
        float low = minValue;
        // Example: a range of -5000..12000 gives gap 3400 and levels at -5000, -1600, 1800, 5200
        // and 8600.
        float gap = (high - low) / 5.0f;
        float[] levels = new float[]{low, low + gap, 2.0f * gap + low, 3.0f * gap + low, gap * 4.0f + low, high};
        short[] tick = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        computePointsScaled(levels, 0, tick, 5, low, high);

        if (showGrid)
            drawGrid(canvas);

        for (int index = 0; index < 5; ++index) {
            canvas.setColor(0x40909040);
            canvas.drawSegment(0, tick[index * 2 + 1], getPlotRight(), tick[index * 2 + 1]);
            canvas.setColor(0x90909040);
            Object[] args = new Object[]{levels[index]};
            String label = String.format("%.1f", args);
            canvas.drawTextAligned(textStyle,label, (float) (getW() - dpToPx(4)),
                    (float) tick[index * 2 + 1], 10);
        }

        canvas.setColor(0xFF00FF00); // green
        canvas.strokePolyline(outputBuffer, visibleCount, 1.0f);

        // The EMA line is shown only when controller.vptEmaPeriod is positive.
        if (controller.vptEmaPeriod > 0.0f) {
            canvas.setColor(0xFFFF00FF); // magenta
            canvas.strokePolyline(emaValues, visibleCount, 1.0f);
        }

        markerText = null;
        drawMarkerLine(canvas);
    }

    /**
     * Draws one or two ROC lines on a range symmetric about zero that is at least ±14, with
     * reference lines at -10, 0 and +10 and fills beyond ±10.
     */
    protected void drawRoc(CanvasDrawer canvas) {
        Object[] args;
        ChartSeries chartSeries = getShare();
        if (chartSeries == null)
            return;

        if (updateIfChanged()) {
            // The second parameter set is calculated only with showSecondLine, after rocDone is
            // cleared.
            chartSeries.calcRocRange(0);
            if (showSecondLine) {
                chartSeries.rocDone = false;
                chartSeries.calcRocRange(1);
            }

            // Unlike the other methods, the seeds here are not inverted. They start the range at
            // -14..14, so the ±10 lines always fit inside it.
            minValue = -14f;
            maxValue = 14f;

            int index = chartSeries.viewStart;
            // The scan includes roc1 whether or not the second line is shown.
            while (index <= chartSeries.endIndex) {
                if (ChartSeries.roc0[index] < minValue)
                    minValue = ChartSeries.roc0[index];
                if (ChartSeries.roc0[index] > maxValue)
                    maxValue = ChartSeries.roc0[index];
                if (ChartSeries.roc1[index] < minValue)
                    minValue = ChartSeries.roc1[index];
                if (ChartSeries.roc1[index] > maxValue)
                    maxValue = ChartSeries.roc1[index];
                index++;
            }

            float absHigh = AppUtil.absFloat(maxValue);
            float absLow = AppUtil.absFloat(minValue);

            // Example: values of -3..22 leave min at -14 and raise max to 22. Since 22 > 14, the
            // range becomes -22..22.
            float result = absHigh > absLow ? maxValue : minValue;

            maxValue = AppUtil.absFloat(result);
            minValue = -maxValue;

            outputBuffer = ensureCapacity(outputBuffer, visibleCount * 2);
            computePointsScaled(ChartSeries.roc0, chartSeries.viewStart, outputBuffer, visibleCount,
                    minValue, maxValue);

            if (showSecondLine) {
                pointBufferA = ensureCapacity(pointBufferA, visibleCount * 2);
                computePointsScaled(ChartSeries.roc1, chartSeries.viewStart, pointBufferA,
                        visibleCount, minValue, maxValue);
            }

            if (controller.showOutline[0]) {
                emaValues = ensureCapacity(emaValues, visibleCount * 2);
                // The ROC EMA overlay uses controller.stochSmoothing as its period and is built
                // only while showOutline[0] is set.
                ChartSeries.emaSeries(ChartSeries.roc0, chartSeries.getCount(), (int) controller.stochSmoothing, ChartSeries.mfiSmooth0);
                computePointsScaled(ChartSeries.mfiSmooth0, chartSeries.viewStart, emaValues, visibleCount,
                        minValue, maxValue);
            }
        }

        float[] arr = new float[]{-10, 0, 10};
        short[] tick = new short[]{0, 0, 0, 0, 0, 0};
        String text = "-10";
        String zero = "0%";
        String pos = "+10";
        String[] labels = new String[]{text, zero, pos};

        // tick[1], tick[3] and tick[5] receive the y of -10, 0 and +10 for the current range.
        computePointsScaled(arr, 0, tick, 3, minValue, maxValue);
        int sp = getH() / 5;

        if (showGrid)
            drawGrid(canvas);

        for (int index = 0; index < 3; ++index) {
            canvas.setColor(0x40909040);
            canvas.drawSegment(0, tick[index * 2 + 1], getPlotRight(), tick[index * 2 + 1]);
            canvas.setColor(0x90909040);
            drawTextAt(canvas, labels[index], tick[index * 2 + 1]);
        }

        String s;
        args = new Object[]{maxValue};
        s = String.format("%.2f", args);
        // The range's max and min are printed right-aligned at the top and bottom edges, next to
        // the fixed level labels.
        canvas.drawTextAligned(textStyle,s, getW() - dpToPx(2), 0, 8);
        args = new Object[]{minValue};
        s = String.format("%.2f", args);
        canvas.drawTextAligned(textStyle,s, getW() - dpToPx(2), getH() - textStyle.getHeight(), 8);

        canvas.setColor(0xFFFF8000); // orange
        canvas.strokePolyline(outputBuffer, visibleCount, 2.0f);

        if (showSecondLine) {
            canvas.setColor(0xFF2280FF); // blue
            canvas.strokePolyline(pointBufferA, visibleCount, 1.5f);
        }

        if (controller.showOutline[0]) {
            canvas.setColor(0xFFFF00FF);
            canvas.strokePolyline(emaValues, visibleCount, 1.0f);
        }

        // The area below the -10 line is filled green and the area above the +10 line red. These
        // fills are made after the lines are stroked.
        fillBelowGreen(canvas, outputBuffer, visibleCount, tick[1]);
        fillAboveRed(canvas, outputBuffer, visibleCount, tick[5]);

        markerText = null;
        drawMarkerLine(canvas);
    }

    /**
     * Draws RSI on a fixed 10..90 axis with lines at 30, 50 and 70. The area above 70 is filled
     * green and the area below 30 red.
     */
    protected void drawRsi(CanvasDrawer canvas) {
        if (updateIfChanged()) {
            ChartSeries chartSeries = getShare();

            chartSeries.calcRsiAverages(0);

            outputBuffer = ensureCapacity(outputBuffer, visibleCount * 2);

            // The fixed 10..90 range puts 50 at mid-height regardless of the data.
            computePointsScaled(ChartSeries.rsi0, chartSeries.viewStart, outputBuffer, visibleCount, 10, 90);
            computePointsScaled(new float[]{30, 50, 70}, 0, tickPositions, 3, 10, 90);

            if (showSecondLine) {
                // rsiDone is cleared so the second parameter set is calculated after the first.
                chartSeries.rsiDone = false;
                chartSeries.calcRsiAverages(1);

                pointBufferA = ensureCapacity(pointBufferA, visibleCount * 2);

                computePointsScaled(ChartSeries.rsi1, chartSeries.viewStart, pointBufferA,
                        visibleCount, 10, 90);
            }

            if (controller.showLine[0]) {
                emaValues = ensureCapacity(emaValues, visibleCount * 2);

                // The RSI EMA overlay takes its period from controller.levelStep.
                ChartSeries.emaSeries(ChartSeries.rsi0, chartSeries.getCount(),
                        (int) controller.levelStep, ChartSeries.mfiSmooth0);
                computePointsScaled(ChartSeries.mfiSmooth0, chartSeries.viewStart, emaValues, visibleCount,
                        10, 90);
            }
        }

        if (showGrid)
            drawGrid(canvas);

        String[] labels = new String[]{"30", "50", "70"};
        // The level positions are recomputed on every frame as well as at recompute time. The
        // result is the same each time because the range is fixed.
        computePointsScaled(new float[]{30, 50, 70}, 0, tickPositions, 3, 10, 90);

        for (int i = 0; i < 3; ++i) {
            canvas.setColor(0x40909040);
            canvas.drawSegment(0, tickPositions[i * 2 + 1], getPlotRight(), tickPositions[i * 2 + 1]);
            canvas.setColor(0x90909040);

            canvas.drawTextAligned(textStyle,labels[i], (float) (getW() - dpToPx(4)),
                    (float) tickPositions[i * 2 + 1], 10);
        }

        // tickPositions[5] is the y of 70 and tickPositions[1] the y of 30.
        fillAboveGreen(canvas, outputBuffer, visibleCount, tickPositions[5]);
        fillBelowRed(canvas, outputBuffer, visibleCount, tickPositions[1]);

        canvas.setColor(0xFFFF7000); // orange
        canvas.strokePolyline(outputBuffer, visibleCount, 2.0f);

        if (showSecondLine) {
            canvas.setColor(0xFF2280FF); // blue
            canvas.strokePolyline(pointBufferA, visibleCount, 1.5f);
        }

        if (controller.showLine[0]) {
            canvas.setColor(0xFFFF00FF);
            canvas.strokePolyline(emaValues, visibleCount, 1.0f);
        }

        markerText = null;
        drawMarkerLine(canvas);
    }

    /**
     * Draws up to four moving averages against the series' own low/high range and stacks one
     * legend line per drawn average upward from near the bottom.
     */
    protected void drawMovingAverages(CanvasDrawer canvas) {
        // Nothing is drawn unless getData(2) returns a series. The averages themselves come from
        // getShare().
        if (getData(2) == null)
            return;

        ChartSeries series = getShare();
        if (updateIfChanged()) {
            series.calcMaSeries();

            outputBuffer = ensureCapacity(outputBuffer, visibleCount * 2);
            pointBufferA = ensureCapacity(pointBufferA, visibleCount * 2);
            ma3Values = ensureCapacity(ma3Values, visibleCount * 2);
            ma4Values = ensureCapacity(ma4Values, visibleCount * 2);

            // Zeroing the first point of each buffer marks it as not computed. The draw step below
            // skips a buffer whose first point is (0,0).
            outputBuffer[1] = outputBuffer[0] = 0;
            pointBufferA[1] = pointBufferA[0] = 0;
            ma3Values[1] = ma3Values[0] = 0;
            ma4Values[1] = ma4Values[0] = 0;

            int startIdx = series.viewStart;
            // A first entry of -1 in an ma array is taken as "not available". That line keeps its
            // zeroed first point and is not drawn.
            if (ChartSeries.ma0[0] != -1) {
                // The averages are scaled with getLowest() and getHighest() of the series rather
                // than their own range.
                computePointsScaled(ChartSeries.ma0, startIdx, outputBuffer, visibleCount,
                        series.getLowest(), series.getHighest());
            }
            if (ChartSeries.ma1[0] != -1) {
                computePointsScaled(ChartSeries.ma1, startIdx, pointBufferA, visibleCount,
                        series.getLowest(), series.getHighest());
            }
            if (ChartSeries.ma2[0] != -1) {
                computePointsScaled(ChartSeries.ma2, startIdx, ma3Values, visibleCount,
                        series.getLowest(), series.getHighest());
            }
            if (ChartSeries.ma3[0] != -1) {
                computePointsScaled(ChartSeries.ma3, startIdx, ma4Values, visibleCount,
                        series.getLowest(), series.getHighest());
            }
        }

        int x = DensityUtil.dpToPx(66);
        // The legend starts one text height plus 10 dp above the bottom. Each drawn average moves
        // the next label up by one text height.
        int y = getH() - textStyle.getHeight() - DensityUtil.dpToPx(10);
        String s;

        // The period, visibility, color and stroke width of each average are read from the
        // controller's parallel arrays, indexed 0 to 3.
        ChartState lines = controller;

        int[] centers = new int[4];
        centers[0] = (int) lines.levelValues[0];
        centers[1] = (int) lines.levelValues[1];
        centers[2] = (int) lines.levelValues[2];
        centers[3] = (int) lines.levelValues[3];

        boolean[] lineActive = new boolean[4];
        lineActive[0] = lines.levelVisible[0];
        lineActive[1] = lines.levelVisible[1];
        lineActive[2] = lines.levelVisible[2];
        lineActive[3] = lines.levelVisible[3];

        if (lineActive[0] && (outputBuffer[0] != 0 || outputBuffer[1] != 0)) {
            canvas.setColor(lines.levelColors[0]);
            canvas.strokePolyline(outputBuffer, visibleCount, lines.levelScales[0]);

            // A subchartIntervals entry of 0 labels the line SMA; any other value labels it EMA.
            // Example: EMA at index 1 with period 50 reads "EMA 2(50): 123.45".
            if (lines.subchartIntervals[0] == 0) {
	            Object[] oa = new Object[] {1, centers[0], ChartSeries.ma0[series.getCurrentIndex()]};
                s = String.format("SMA %d(%d): %.2f", oa);
            } else {
	            Object[] oa = new Object[] {1, centers[0], ChartSeries.ma0[series.getCurrentIndex()]};
                s = String.format("EMA %d(%d): %.2f", oa);
            }

            canvas.drawTextAligned(textStyle,s, x, y, 0);
            y -= textStyle.getHeight();
        }
        if (lineActive[1] && (pointBufferA[0] != 0 || pointBufferA[1] != 0)) {
            canvas.setColor(lines.levelColors[1]);
            canvas.strokePolyline(pointBufferA, visibleCount, lines.levelScales[1]);

            if (lines.subchartIntervals[1] == 0) {
	            Object[] oa = new Object[] {2, centers[1], ChartSeries.ma1[series.getCurrentIndex()]};
                s = String.format("SMA %d(%d): %.2f", oa);
            } else {
	            Object[] oa = new Object[] {2, centers[1], ChartSeries.ma1[series.getCurrentIndex()]};
                s = String.format("EMA %d(%d): %.2f", oa);
            }

            canvas.drawTextAligned(textStyle,s, x, y, 0);
            y -= textStyle.getHeight();
        }
        if (lineActive[2] && (ma3Values[0] != 0 || ma3Values[1] != 0)) {
            canvas.setColor(lines.levelColors[2]);
            canvas.strokePolyline(ma3Values, visibleCount, lines.levelScales[2]);

            if (lines.subchartIntervals[2] == 0) {
	            Object[] oa = new Object[] {3, centers[2], ChartSeries.ma2[series.getCurrentIndex()]};
                // This SMA format has no space after the colon, unlike the other three.
                s = String.format("SMA %d(%d):%.2f", oa);
            } else {
	            Object[] oa = new Object[] {3, centers[2], ChartSeries.ma2[series.getCurrentIndex()]};
                s = String.format("EMA %d(%d): %.2f", oa);
            }

            canvas.drawTextAligned(textStyle,s, x, y, 0);
            y -= textStyle.getHeight();
        }
        if (lineActive[3] && (ma4Values[0] != 0 || ma4Values[1] != 0)) {
            canvas.setColor(lines.levelColors[3]);
            canvas.strokePolyline(ma4Values, visibleCount, lines.levelScales[3]);

            if (lines.subchartIntervals[3] == 0) {
	            Object[] oa = new Object[] {4, centers[3], ChartSeries.ma3[series.getCurrentIndex()]};
                s = String.format("SMA %d(%d): %.2f", oa);
            } else {
	            Object[] oa = new Object[] {4, centers[3], ChartSeries.ma3[series.getCurrentIndex()]};
                s = String.format("EMA %d(%d): %.2f", oa);
            }

            canvas.drawTextAligned(textStyle,s, x, y, 0);
        }
    }

    /**
     * Draws the raw and smoothed %K lines on a fixed 0..100 scale with a faint 50 line labeled
     * "%".
     */
    protected void drawStochastic(CanvasDrawer canvas) {
        ChartSeries series = getShare();
        if (series == null)
            return;

        // These locals are reset to 0 and 100 when a recompute happens. They are not used for the
        // scaling, which is fixed at 0..100.
        float min = 1e7f;
        float max = 0;

        if (updateIfChanged()) {
            series.calcFastStochastic();

            outputBuffer = ensureCapacity(outputBuffer, visibleCount * 2);
            pointBufferA = ensureCapacity(pointBufferA, visibleCount * 2);

            int index = series.viewStart;
            while (index <= series.endIndex) {
                if (ChartSeries.rawK[index] > max)
                    max = ChartSeries.rawK[index];
                if (ChartSeries.rawK[index] < min)
                    min = ChartSeries.rawK[index];
                if (ChartSeries.smoothK[index] > max)
                    max = ChartSeries.smoothK[index];
                if (ChartSeries.smoothK[index] < min)
                    min = ChartSeries.smoothK[index];
                ++index;
            }

            min = 0;
            max = 100;
            // Both %K lines are scaled directly to 0..100, so no range from the data is used.
            computePointsScaled(ChartSeries.rawK, series.viewStart, outputBuffer, visibleCount, 0, 100);
            computePointsScaled(ChartSeries.smoothK, series.viewStart, pointBufferA, visibleCount, 0, 100);
        }

        for (int index = series.viewStart; index <= series.endIndex; ++index) {
            if (ChartSeries.rawK[index] > max)
                max = ChartSeries.rawK[index];
            if (ChartSeries.rawK[index] < min)
                min = ChartSeries.rawK[index];
            if (ChartSeries.smoothK[index] > max)
                max = ChartSeries.smoothK[index];
            if (ChartSeries.smoothK[index] < min)
                min = ChartSeries.smoothK[index];
        }

        float[] values = new float[]{50};
        short[] tick = new short[]{0, 0};
        // The 50 level is scaled with the same 0..100 range, so its y is mid-height.
        computePointsScaled(values, 0, tick, 1, 0, 100);

        if (showGrid)
            drawGrid(canvas);

        canvas.setColor(0x09606060); // gray
        canvas.drawSegment(0, tick[1], getPlotRight(), tick[1]);
        canvas.drawTextAligned(textStyle,"%", getPlotRight(), tick[1], 2);

        canvas.setColor(0xFFFF8000); // orange
        canvas.strokePolyline(outputBuffer, visibleCount, 1.5f);

        canvas.setColor(0xFF00FFFF); // cyan
        canvas.strokePolyline(pointBufferA, visibleCount, 1.5f);

        // Unlike most other methods, markerText is not cleared before the marker line is drawn.
        drawMarkerLine(canvas);
    }

    @Override
    public void setChartType(int chartType) {
        super.setChartType(chartType);
    }

    /**
     * Draws the TRIX rate of change and its smoothed line on a range symmetric about zero, with a
     * zero reference line. Nothing is drawn for fewer than five bars.
     */
    protected void drawTrix(CanvasDrawer canvas) {
        ChartSeries trixSeries = getShare();
        if (trixSeries == null)
            return;

        if (updateIfChanged()) {
            trixSeries.calcTrix();

            // Seeds of ±100 are inverted, so the first visible value replaces both and the range
            // comes only from the data.
            minValue = 100f;
            maxValue = -100f;

            int index = trixSeries.viewStart;
            while (index <= trixSeries.endIndex) {
                if (ChartSeries.rateChange[index] < minValue)
                    minValue = ChartSeries.rateChange[index];
                if (ChartSeries.rateChange[index] > maxValue)
                    maxValue = ChartSeries.rateChange[index];
                index++;
            }

            float absHigh = AppUtil.absFloat(maxValue);
            float absLow = AppUtil.absFloat(minValue);

            // Example: rateChange of -0.08..0.03 gives result -0.08, so the range becomes
            // -0.08..0.08.
            float result = absHigh > absLow ? maxValue : minValue;

            maxValue = AppUtil.absFloat(result);
            minValue = -maxValue;

            outputBuffer = ensureCapacity(outputBuffer, visibleCount * 2);
            computePointsScaled(ChartSeries.rateChange, trixSeries.viewStart, outputBuffer, visibleCount,
                    minValue, maxValue);

            pointBufferA = ensureCapacity(pointBufferA, visibleCount * 2);
            // The smoothed series is scaled into the range of the raw series, so both lines share
            // one axis.
            computePointsScaled(ChartSeries.rateSmooth, trixSeries.viewStart, pointBufferA, visibleCount,
                    minValue, maxValue);

            // Only the zero level is scaled; its y lands in tickPositions[1].
            computePointsScaled(new float[]{0.0f}, 0, tickPositions, 1,
                    minValue, maxValue);
        }

        // This check comes after the recompute, so the buffers are still updated for short series,
        // but nothing is painted for fewer than five bars.
        if (trixSeries.getCount() < 5)
            return;

        if (showGrid)
            drawGrid(canvas);

        canvas.setColor(0x40909040);
        canvas.drawSegment(0, tickPositions[1], getPlotRight(), tickPositions[1]);

        canvas.drawTextAligned(textStyle,"0%", getW() - dpToPx(4), tickPositions[1], 10);

        canvas.setColor(0xFF00FF00); // green
        canvas.strokePolyline(outputBuffer, visibleCount, 1.5f);

        canvas.setColor(0xFFFF00FF);
        canvas.strokePolyline(pointBufferA, visibleCount, 1.5f);

        drawMarkerLine(canvas);
    }
}
