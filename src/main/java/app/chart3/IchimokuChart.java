/*
 * Draws an Ichimoku chart from the static bands that calcPriceRanges fills. Three lines cover the
 * visible bars, and two span lines extend ichimokuKijun bars further. Filled cloud polygons lie
 * between the spans, and their colour switches wherever the spans cross. Point buffers and
 * polygons are rebuilt only when updateIfChanged reports a change; each draw then strokes them
 * and, while the cursor is shown, prints the values at the current index in a two-row box.
 */
package app.chart3;

import android.content.Context;
import android.graphics.Color;
import app.alarm.ChartSeries;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.ui.IntStack;
import app.ui.ObjectStack;
import app.util.AppUtil;
import app.util.DensityUtil;

public class IchimokuChart extends ChartView {
    /**
     * Each buffer holds x,y pixel pairs, two shorts per point.
     */
    short[] tenkanLine; //x,y pixel pairs
    short[] kijunLine;
    short[] chikouLine;
    short[] senkouALine;
    short[] senkouBLine;

    /**
     * Number of chikou points drawn, capped so the line stops ichimokuKijun bars before the end of
     * the series.
     */
    int cloudLength;
    //Clouds
    ObjectStack cloudPolygons = new ObjectStack(40);
    IntStack cloudSizes = new IntStack(100);
    IntStack cloudColors = new IntStack(100);

    public IchimokuChart(Context context, TextStyle textStyle)
    {
        super(context, textStyle);
        showCursor = true;
        setChartType(8);
    }

    @Override
    public void drawContent(CanvasDrawer d) {
        int h = getH();
        ChartSeries serie = getData(3);
        if (serie == null) return;
        if (updateIfChanged()) {
            serie.calcPriceRanges();

            tenkanLine = ensureCapacity(tenkanLine, visibleCount * 2);
            kijunLine = ensureCapacity(kijunLine, visibleCount * 2);
            chikouLine = ensureCapacity(chikouLine, visibleCount * 2);
            // The span buffers get spare room because they hold visibleCount + ichimokuKijun
            // points.
            senkouALine = ensureCapacity(senkouALine, visibleCount *2 + 1000);
            senkouBLine = ensureCapacity(senkouBLine, visibleCount *2 + 1000);

            computePoints(ChartSeries.upperBand, serie.viewStart, tenkanLine, visibleCount, false);
            computePoints(ChartSeries.lowerBand, serie.viewStart, kijunLine, visibleCount, false);
            computePoints(ChartSeries.shiftedClose, serie.viewStart, chikouLine, visibleCount, false);

            // With 200 bars, kijun 26, viewStart 150 and 50 visible bars, max is 174 and
            // cloudLength becomes 24.
            int max = serie.getCount() - (int)controller.ichimokuKijun;
            cloudLength = visibleCount;
            if (cloudLength + serie.viewStart > max){
                cloudLength = max - serie.viewStart;
            }

            int visible = visibleCount + (int)controller.ichimokuKijun;
             //SenkouA, SenkouB shows futurely
            computePoints(ChartSeries.midBand, serie.viewStart, senkouALine, visible, false);
            computePoints(ChartSeries.medianPrice, serie.viewStart, senkouBLine, visible, false);
            //Cloud
            int[] colors = new int[]{
                     0x40f06070,
                     0x40f0f0f0
            };
            // The first fill comes from comparing the y pixels of the two spans at bar 0; the loop
            // records each bar where that comparison flips as a break point with the other fill.
            int startP = senkouALine[1] > senkouBLine[1] ? 0 : 1;
            IntStack xInfos = new IntStack(100); //De tim vung color chuyen mau
            IntStack colorInfos = new IntStack(100);
            xInfos.push(0);
            colorInfos.push(colors[startP]);
            for (int j =0; j<visible;j++) {
                int y = j*2 + 1;
                if (startP == 0 && senkouALine[y] < senkouBLine[y]){
                    startP = startP == 0 ? 1 : 0;
                    xInfos.push(j); //break point
                    colorInfos.push(colors[startP]);
                }
                else if (startP == 1 && senkouALine[y] > senkouBLine[y]){
                    startP = startP == 0 ? 1 : 0;
                    xInfos.push(j); //break point
                    colorInfos.push(colors[startP]);
                }
            } //end for
            //last pos
            xInfos.push(visible-1);
            colorInfos.push(0);
            clearCloud();

            for (int j=1; j< xInfos.getSize();j++){
                int startX = xInfos.get(j-1);
                int endX = xInfos.get(j);
                // The polygon runs forward along span A, steps to span B at endX and returns
                // backward along span B. For n = endX - startX that is 2n + 3 points, 4n + 6
                // shorts, within the (n + 10) × 4 allocated.
                short[] polygon = new short[(endX - startX + 10) * 4];
                int i = 0;
                //Theo chieu thuan
                for (int x = startX; x <= endX;x++){
                    polygon[i++] = senkouALine[2*x];
                    polygon[i++] = senkouALine[2*x + 1];
                }
                polygon[i++] = senkouBLine[2*endX];
                polygon[i++] = senkouBLine[2*endX + 1];

                //Theo chieu nghich
                for (int x = endX; x >= startX;x--){
                    polygon[i++] = senkouBLine[2*x];
                    polygon[i++] = senkouBLine[2*x + 1];
                }
                cloudPolygons.push(polygon);
                // i counts shorts, so i / 2 is the number of points.
                cloudSizes.push(i/2);
                cloudColors.push(colorInfos.get(j-1));
            }
        } //end update

        if (visibleCount == 0) return;
        d.setColor(0xc0ff00ff);
        d.strokePolyline(tenkanLine, visibleCount, 1.0f);

        d.setColor(0xc00050ff);
        d.strokePolyline(kijunLine, visibleCount, 1.0f);

        if (cloudLength > 0) {
            d.setColor(0xc0907070);
            d.strokePolyline(chikouLine, cloudLength, 1.0f);
        }

        d.setColor(0xb000a050);
        d.strokePolyline(senkouALine, visibleCount + (int)controller.ichimokuKijun, 1.0f);

        d.setColor(0xb0ff0000);
        d.strokePolyline(senkouBLine, visibleCount + (int)controller.ichimokuKijun, 1.0f);

        //Draw Cloud
        for (int j=0; j< cloudPolygons.size(); j++){
            short[] polygons = (short[]) cloudPolygons.get(j);
            if (polygons != null) {
                d.setColor(cloudColors.get(j));
                d.fillPolygon(polygons, cloudSizes.get(j));
            }
        }

        //Hiện infos tại vị trí con trỏ chuột
        StringBuffer sb = AppUtil.resetTextBuffer();
        int idx = serie.getCurrentIndex();
        int ly = h - DensityUtil.dpToPx(30);
        int y1 = ly;

        if (showCursor && idx >= 0 && idx< serie.getCount()) {
            d.setColor(0x60404040);
            // Guides mark ichimokuKijun bars before and after the cursor; the earlier guide is
            // skipped when it would fall at or before bar 0.
            if (idx - controller.ichimokuKijun > 0) {
                d.drawVLine(valueToX(idx - controller.ichimokuKijun), 0, h);
            }
            d.drawVLine(valueToX(idx + controller.ichimokuKijun), 0, h);

            // The first row starts 70 dp from the left on a black box 260 by 30 dp, and each label
            // advances x by its measured width plus a 10 dp gap; the second row sits 15 dp lower
            // and restarts at 70 dp.
            int x = DensityUtil.dpToPx(70);

            //clear box info
            d.setColor(Color.BLACK);
            d.fillRect(x, y1, DensityUtil.dpToPx(260), DensityUtil.dpToPx(30));

            int xspace = DensityUtil.dpToPx(10);

            d.setColor(0xffffa000);
            sb.append(String.format("Ichi(%d,%d,%d)", (int) controller.ichimokuTenkan, (int) controller.ichimokuKijun, (int) controller.ichimokuSpanB));

            String buffer = sb.toString();
            d.drawTextAligned(textStyle, buffer, x, y1, 0);
            x = x + DensityUtil.dpToPx(20) + d.measureText(textStyle, buffer) + xspace;

            String txt = formatPrice(ChartSeries.upperBand[idx]);
            d.setColor(0xc0ff00ff);
            sb.setLength(0);
            sb.append(String.format("Tenkan: %s", txt));
            buffer = sb.toString();
            d.drawTextAligned(textStyle, buffer, x, y1, 0);

            x = x + d.measureText(textStyle, buffer) + xspace;

            txt = formatPrice(ChartSeries.lowerBand[idx]);
            d.setColor(0xc00050ff);
            sb.setLength(0);
            sb.append(String.format("Kijun: %s", txt));
            buffer = sb.toString();
            d.drawTextAligned(textStyle, buffer, x, y1, 0);

            x = DensityUtil.dpToPx(70);
            // Chikou reads 0 for the last ichimokuKijun bars, matching the cap on cloudLength.
            txt = formatPrice(idx < serie.getCount() - controller.ichimokuKijun?ChartSeries.shiftedClose[idx]:0);
            d.setColor(0xc0a0a0a0);
            sb.setLength(0);
            sb.append(String.format("Chikou: %s", txt));
            buffer = sb.toString();
            d.drawTextAligned(textStyle, buffer, x, y1+DensityUtil.dpToPx(15), 0);

            x = x + d.measureText(textStyle, buffer) + xspace;

            txt = formatPrice(ChartSeries.midBand[idx]);
            d.setColor(0xff00a050);
            sb.setLength(0);
            sb.append(String.format("SpanA: %s", txt));
            buffer = sb.toString();
            d.drawTextAligned(textStyle, buffer, x, y1+DensityUtil.dpToPx(15), 0);

            x = x + d.measureText(textStyle, buffer) + xspace;

            txt = formatPrice(ChartSeries.medianPrice[idx]);
            d.setColor(0xb0ff0000);
            sb.setLength(0);
            buffer = sb.append(String.format("SpanB: %s", txt)).toString();
            d.drawTextAligned(textStyle, buffer, x, y1+DensityUtil.dpToPx(15), 0);
        }
    }

    /**
     * Clears all three cloud lists together so their indexes stay aligned.
     */
    void clearCloud(){
        cloudPolygons.clear();
        cloudColors.clear();
        cloudSizes.clear();
    }
}
