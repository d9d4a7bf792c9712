/*
 * Rebuilds seven band lines from the shared series' smaCloses whenever updateIfChanged reports a
 * change, scaling each against the share's lowest and highest values. It then draws the base line
 * every time, and each mirrored pair only while its controller setting is above 0.
 */
package app.chart3;

import android.content.Context;
import android.graphics.Color;
import app.alarm.ChartSeries;
import app.font.TextStyle;
import app.ui.CanvasDrawer;

/**
 * Seven band lines, each smaCloses scaled by a percentage. Index 3 is the base at 100%, and pairs
 * 2/4, 1/5 and 0/6 mirror it.
 */
public class SeriesChart extends ChartView {
    /**
     * One x,y point buffer per band, in coefficient order.
     */
    short[][] seriesBuffers =new short[7][];

    public SeriesChart(Context context, TextStyle textStyle)
    {
        super(context, textStyle);
        for(int i = 0; i< seriesBuffers.length; i++){
            seriesBuffers[i] = null;
        }
        chartType = 28;
        for(int i = 0; i< 7; i++) seriesBuffers[i] = null;


    }

    @Override
    public void drawContent(CanvasDrawer d) {
        ChartSeries serie = getData(3);
        if (serie == null) return;
        ChartSeries share = getShare();
        if (share == null) return;

        if (updateIfChanged()){
            share.calcSmaSeries();
            // A bandWidth of 2 gives coefficients 102 and 98, so an average close of 50 becomes 51
            // on band 2 and 49 on band 4.
            float[] coeffs = new float[]{
                controller.bandLower + 100,
                controller.bandUpper + 100,
                controller.bandWidth + 100,
                100,
                100 - controller.bandWidth,
                100 - controller.bandUpper,
                100 - controller.bandLower
            };

            // The scratch array is refilled for each band and turned into points before the next
            // band overwrites it.
            float[] tmp = ChartSeries.scratch;
            //Draw Boli band
            float lowest = share.getLowest();
            float highest = share.getHighest();

            for (int i =0; i < 7; i++) {
                 seriesBuffers[i] = ensureCapacity(seriesBuffers[i], visibleCount *2 + 10);
                for (int j = 0; j < visibleCount; j++) {
                    tmp[j] = coeffs[i]*ChartSeries.smaCloses[share.viewStart + j] /100;
                }
                computePointsScaled(tmp, 0, seriesBuffers[i], visibleCount, lowest, highest);
            }
        }

        if (visibleCount == 0) return;

        int[] colors = new int[]{
                Color.MAGENTA, 0xff00a000, 0xffa00000, 0xffff8000,
                0xffa00000, 0xff00a000, Color.MAGENTA
        };

        // Index 3 is always drawn; bandWidth, bandUpper and bandLower above 0 switch on pairs 2/4,
        // 1/5 and 0/6.
        boolean[] shows = new boolean[]{
                false,false,
                false, true,
                false,false,false
        };

        //Show Boli by checking bandWidth
        if (controller.bandWidth > 0.0f){
            shows[4] = true;
            shows[2] = true;
        }

        if (controller.bandUpper > 0.0f){
            shows[5] = true;
            shows[1] = true;
        }

        if (controller.bandLower > 0.0f){
            shows[6] = true;
            shows[0] = true;
        }

        for (int j = 0; j < 7; j++) {
            if (!shows[j]) continue;
            d.setColor(colors[j]);
            d.drawPolyline(seriesBuffers[j], visibleCount, 1.0f);
        }
    }
}
