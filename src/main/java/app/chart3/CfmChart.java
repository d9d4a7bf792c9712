/*
 * Computes a money flow line from the shared series with calcCmf and scales it into pixel points,
 * only when updateIfChanged reports new data. It then draws the line over five labelled levels and
 * fills its area on each side of the 0.0 level; the title shows the value at the cursor index.
 */
package app.chart3;

import android.content.Context;
import android.graphics.Color;
import app.alarm.ChartSeries;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.ui.ObjectStack;

/**
 * Chaikin money flow line from calcCmf, drawn over fixed reference levels from -0.2 to 0.2.
 */
public class CfmChart extends ChartView {
    /**
     * Indexed like the series, so values[i] belongs to bar i.
     */
    float[] values = new float[ChartSeries.CAPACITY];
    short[] dots = new short[10];
    /**
     * These start at opposite extremes so the first scan replaces them; they are not reset here,
     * so later recomputations can only widen the range.
     */
    float maxValue = -1000000;
    float minValue = 1000000;

    public CfmChart(Context context, TextStyle textStyle)
    {
        super(context, textStyle);
        chartType = 39;
        scaleFactor = 1.5f;
    }

    @Override
    public void drawContent(CanvasDrawer d) {
        ChartSeries serie = getData(3);
        if (serie == null) return;
        drawLines(d);
    }

    protected void drawLines(CanvasDrawer d) {
        if (updateIfChanged()){
            ChartSeries serie = getShare();
            serie.calcCmf(controller.cfmPeriod, values);

            //Calc lowest and highest
            for (int i= serie.viewStart; i< serie.endIndex;i++){
                if (values[i] > maxValue) maxValue = values[i];
                if (values[i] < minValue) minValue = values[i];
            }

            // Two shorts per visible bar, one x and one y.
            outputBuffer = ensureCapacity(outputBuffer, visibleCount *2);
            computePointsScaled(values, serie.viewStart, outputBuffer, visibleCount, minValue, maxValue);
        }

        if (visibleCount == 0) return;

        if (showGrid) drawGrid(d);

        String[] labels = new String[]{"-0.2", "-0.1","0.0","0.1","0.2"};
        // The levels are scaled with the same range as the line, so dots[i*2+1] is the y pixel of
        // level i; dots[5] is the 0.0 level and serves as the fill baseline.
        computePointsScaled(new float[]{-0.2f, -0.1f, 0.0f, 0.1f, 0.2f}, 0, dots, labels.length, minValue, maxValue);
        for (int i = 0; i < labels.length; i++){
            d.setColor(0x40909040);
            d.drawSegment(0, dots[i*2+1], getPlotRight(), dots[i*2+1]);

            d.setColor(0x90909040);
            drawTextAt(d, labels[i], dots[i*2+1]);
        }

        d.setColor(0xff00a000);
        d.strokePolyline(outputBuffer, visibleCount, scaleFactor);

        fillAboveGreen(d, outputBuffer, visibleCount, dots[5]);
        fillBelowRed(d, outputBuffer, visibleCount, dots[5]);

        markerText = null;
        //Draw Marker Line
        drawMarkerLine(d);
    }

    @Override
    public ObjectStack getTitles(){
        ObjectStack titles = new ObjectStack(3);
        ChartSeries serie = getData(3);
        if (serie == null) return titles;

        int idx = serie.getCurrentIndex();
        if (this.chartType == 39){
            // Reads values at the cursor index, so it shows the result of the last calcCmf run.
            String txt = String.format("CFM(%d): %.2f", controller.cfmPeriod, values[idx]);
            titles.push(new LegendItem(txt, Color.WHITE));
        }

        return titles;
    }
}
