/*
 * Plots ADX, +DI and -DI of the series from getData(3) on one shared vertical scale, with guide
 * lines at levels 20 and 40. drawContent recomputes the indicator, the common scale top and the
 * point buffers only when updateIfChanged reports a change, and otherwise redraws the cached
 * buffers and rows. getTitle and getTitles read the three values at the current index for the
 * legend.
 */
package app.chart3;

import android.content.Context;

import app.alarm.ChartSeries;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.ui.ObjectStack;

public class AdxChart extends ChartView {
	public AdxChart(Context context, TextStyle s) {
		super(context, s);
		chartType = 13;
		showMarkerLine = true;
		showLabels = true;
	}

	/**
	 * Screen points of +DI and -DI as x,y pairs per visible bar; outputBuffer holds the ADX line.
	 */
	short[] plusDiPoints;
	short[] minusDiPoints;
	/**
	 * Pixel rows of levels 20 and 40, cached with the point buffers and reused on redraws without
	 * changes.
	 */
	int	y20;
	int	y40;

	@Override
	public void drawContent(CanvasDrawer c) {
		int h = getH();
		int w = getW();
		if (isHidden())
			return;
		ChartSeries s = getData(3);
		if (s == null) {
			return;
		}
		if (updateIfChanged()) {
			s.calcAdx();
			outputBuffer = ensureCapacity(outputBuffer, visibleCount*2);
			minusDiPoints = ensureCapacity(minusDiPoints, visibleCount*2);
			plusDiPoints = ensureCapacity(plusDiPoints, visibleCount*2);
			// The scale starts at 0, and its top is the largest of the three series over the
			// visible range plus 5, never below 45. Example: a peak of 32 gives 37, which is
			// raised to 45; a peak of 60 gives 65.
			float max = 0;
			for (int i = s.viewStart; i <= s.endIndex; i++) {
				if (s.plusDi[i] > max)
					max = s.plusDi[i];
				if (s.minusDi[i] > max)
					max = s.minusDi[i];
				if (s.adx[i] > max)
					max = s.adx[i];
			}
			max += 5;
			if (max < 45)
				max = 45;
			computePointsScaled(s.plusDi, s.viewStart, plusDiPoints, visibleCount, 0, max);
			computePointsScaled(s.minusDi, s.viewStart, minusDiPoints, visibleCount, 0, max);
			computePointsScaled(s.adx, s.viewStart, outputBuffer, visibleCount, 0, max);

			// Pixels per unit, so level v maps to row h - v*dy. With h 200 and max 50, dy is 4 and
			// level 20 lands at row 120.
			float dy = h/max;
			y20 = (int) (h + 0 - 20*dy);
			y40 = (int) (h + 0 - 40*dy);
		}

		if (visibleCount == 0)
			return;

		if (showGrid)
			drawGrid(c);
		// grid 20 40
		c.setColor(0x40909040);
		c.drawHLine(0, y20, w - dpToPx(20));
		c.drawHLine(0, y40, w - dpToPx(20));
		c.setColor(0x90909040);
		drawTextAt(c, "20", y20);
		drawTextAt(c, "40", y40);

		c.setColor(0xffffffff);
		
		c.strokePolyline(outputBuffer, visibleCount, 2);
		
		c.setColor(0xff00ff00);
		c.strokePolyline(plusDiPoints, visibleCount, 1.3f);
		c.setColor(0xffff0000);
		c.strokePolyline(minusDiPoints, visibleCount, 1.3f);

		markerText = null;
		drawMarkerLine(c);
		c.setColor(0xffa0a0a0);
		c.drawHLine(0, 0, getW());
	}

	@Override
	public String getTitle() {		
		ChartSeries share = getData(3);
		if (share != null) {
			int i = share.getCurrentIndex();
			float adx = share.adx[i];
			float pdi = share.plusDi[i];
			float mdi = share.minusDi[i];
			return String.format("ADX=%.1f; +DI=%.1f; -DI=%.1f", adx, pdi, mdi);
		}
		return "";
	}

	@Override
	public ObjectStack getTitles() {
		ObjectStack res = new ObjectStack();
		ChartSeries s = getShare();
		// Returns null rather than an empty stack when there is no series.
		if (s == null) return null;
		int index = s.getCurrentIndex();
		float adx = s.adx[index];
		float pdi = s.plusDi[index];
		float mdi = s.minusDi[index];
		String s1 = String.format("ADX(%d)=%.1f", (int)controller.adxPeriod, adx);
		res.push (new LegendItem(s1, 0xfff0f0f0));
		s1 = String.format("DMI(%d) +DI=%.1f", (int)controller.adxSmooth, pdi);
		res.push (new LegendItem(s1, 0xff00ff00));
		s1 = String.format("-DI=%.1f", mdi);
		res.push (new LegendItem(s1, 0xffff0000));
		return res;
	}


}
