/*
 * Draws Bollinger bands for the current series as a translucent area between the upper and lower
 * band, with both edges stroked, scaled to the series' lowest and highest values. Band values come
 * from calcStdDeviation. They are turned into screen points only when updateIfChanged reports a
 * change and bars are visible; otherwise the cached buffers are redrawn. When the cursor is shown,
 * the band values at the current index are written as text.
 */
package app.chart3;

import android.content.Context;

import app.alarm.ChartSeries;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.util.DensityUtil;

public class BollingerChart extends ChartView {
	public BollingerChart(Context context, TextStyle s) {
		super(context, s);
		setChartType(6);
		fillColor = 0x40F8D4CF;
		upperBand = null;
		lowerBand = null;
		fillPoints = null;
		fillCount = 0;
	}

	/**
	 * ARGB colour of the band fill; alpha 0x40 makes it translucent.
	 */
	int fillColor;
	short[] upperBand;
	short[] lowerBand;
	short[] midPoints;
	short[] fillPoints;
	/**
	 * Number of x,y pairs in fillPoints passed to fillPolygon.
	 */
	int fillCount;
	
	@Override
	public void drawContent(CanvasDrawer c) {
		ChartSeries share = getData(3);
		if (share == null) {
			return;
		}
		share = getShare();
		if (share == null) return;
		
		// Requiring visibleCount > 0 keeps the (visibleCount-1) indices below from going negative.
		if (updateIfChanged() && visibleCount > 0)
		{
			ChartSeries s = share;
			s.calcStdDeviation();
			upperBand = ensureCapacity(upperBand, visibleCount*2+10);
			lowerBand = ensureCapacity(lowerBand, visibleCount*2 + 10);
			midPoints = ensureCapacity(midPoints, visibleCount*2+10);
			fillPoints = ensureCapacity(fillPoints, visibleCount*4+10);
			// scaled points of both bands; the fill polygon goes along the upper band and back along the lower one
			computePointsScaled(s.bbUpper, s.viewStart, upperBand, visibleCount, s.getLowest(), s.getHighest());
			computePointsScaled(s.bbLower, s.viewStart, lowerBand, visibleCount, s.getLowest(), s.getHighest());
			// With 3 visible bars the polygon gets 3 upper points, one joining point, then 3 lower
			// points from last to first. That is 7 pairs or 14 shorts, within the
			// visibleCount*4+10 capacity.
			int d = 0;
			for (int i = 0; i < visibleCount; i++)
			{
				fillPoints[d++] = upperBand[i*2];
				fillPoints[d++] = upperBand[i*2 + 1];
				midPoints[2*i] = lowerBand[2*i];
				midPoints[2*i + 1] = (short) ((upperBand[2*i + 1] + lowerBand[2*i + 1])/2);
			}
			// Joining point at the last bar's x and the lower band's y there, before walking back
			// along the lower band.
			fillPoints[d++] = upperBand[(visibleCount-1)*2];
			fillPoints[d++] = lowerBand[(visibleCount-1)*2 + 1];
			for (int i = visibleCount-1; i >= 0; i--)
			{
				fillPoints[d++] = lowerBand[2*i];
				fillPoints[d++] = lowerBand[2*i + 1];
			}
			fillCount = d/2;
		}
		
		if (visibleCount == 0)
			return;
		
		
		c.setColor(fillColor); // fill
		c.fillPolygon(fillPoints, fillCount);
		c.setColor(0xff752922); // band edges
		c.strokePolyline(upperBand, visibleCount, 1.f);
		c.strokePolyline(lowerBand, visibleCount, 1.f);
		
		int i = share.getCurrentIndex();
		// Text is drawn only when the current index lies within the series' count.
		if (showCursor && i >= 0 && i < share.getCount())
		{
			c.setColor(0xffffa0a0);
			String sUpper = formatPrice(ChartSeries.bbUpper[i]); 
			String sLower = formatPrice(ChartSeries.bbLower[i]);
		
			String s = String.format("BB(%d,%d) " + "U:%s     L:%s", (int)controller.bollingerPeriod, (int)controller.bollingerDeviation, sUpper, sLower );
			c.drawTextAt(textStyle, s, DensityUtil.dpToPx(80), DensityUtil.dpToPx(12));
		}

	} //draw
}
