/*
 * Draws either the Aroon up and down lines (chartType 38) or the Aroon oscillator (chartType 39),
 * chosen by the type passed to the constructor. Both modes fill upValues, downValues and oscValues
 * through calcRangeStats, with controller.priceStep as the period. This happens only when
 * updateIfChanged reports a change, and the values are then scaled into cached point buffers. The
 * value arrays are indexed by series position, which getTitles uses to read the values at the
 * current index. Guides are drawn at 30/50/70 on a 0..100 scale, or at -50/0/50 on -100..100.
 */
package app.chart3;

import android.content.Context;

import app.alarm.ChartSeries;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.ui.ObjectStack;

public class AroonChart extends ChartView {
	public AroonChart(Context context, TextStyle s, int type) {
		super(context, s);
		chartType = type;
		infoVolume = "";
		infoOhlc = "";
		scaleFactor = 1.5f;
	}

	short[] upPoints;
	short[] downPoints;
	short[] oscPoints;
	/**
	 * Indicator values per series index, allocated once at CAPACITY and refilled on each
	 * recompute.
	 */
	float[] upValues;
	float[] downValues;
	float[] oscValues;
	/**
	 * Scaled x,y pairs for the three guide levels; only the y entries at odd positions are read.
	 */
	short[] labelY;

	{
		int cap = ChartSeries.CAPACITY;
		upValues = new float[cap];
		downValues = new float[cap];
		oscValues = new float[cap];
		labelY = new short[10];
	}

	@Override
	public void drawContent(CanvasDrawer c) {
		if (getData(3) == null) {
			return;
		}
		// Any other chartType draws nothing.
		if (chartType == 38)
			drawAroon(c);
		if (chartType == 39)
			drawAroonOscillator(c);
	}
	
	protected void drawAroon(CanvasDrawer c) {
		if (updateIfChanged()) {
			ChartSeries share = getShare();
			share.calcRangeStats(upValues, downValues, oscValues, (int)controller.priceStep);
			upPoints = ensureCapacity(upPoints, visibleCount*2);
			downPoints = ensureCapacity(downPoints, visibleCount*2);
			oscPoints = ensureCapacity(oscPoints, visibleCount*2);
			computePointsScaled(upValues, share.viewStart, upPoints, visibleCount, 0, 100);
			computePointsScaled(downValues, share.viewStart, downPoints, visibleCount, 0, 100);
			computePointsScaled(new float[]{30,50,70}, 0, labelY, 3, 0, 100);
		}
		if (visibleCount == 0)
			return;
		if (showGrid)
			drawGrid(c);
		String[] labelText = new String[]{"30","50","70"};
		// Guide rows are computed here on every draw, not only when the data changed.
		computePointsScaled(new float[]{30,50,70}, 0, labelY, 3, 0, 100);
		for (int i = 0; i < 3; i++) {
			c.setColor(0x40909040);
			c.drawSegment(0, labelY[2*i+1], getW() - dpToPx(20), labelY[2*i+1]);
			c.setColor(0x90909040);
			drawTextAt(c, labelText[i], labelY[2*i+1]);
		}
		c.setColor(0xff00a000);
		c.strokePolyline(upPoints, visibleCount, scaleFactor);
		c.setColor(0xffff00ff);
		c.strokePolyline(downPoints, visibleCount, scaleFactor);
		markerText = null;
		drawMarkerLine(c);
	}
	
	@Override
	public ObjectStack getTitles() {
		ObjectStack items = new ObjectStack(3);
		ChartSeries s = getData(3);
		// Returns an empty stack, not null, when there is no series; a chartType other than 38 or
		// 39 also leaves it empty.
		if (s == null) return items;
		int i = s.getCurrentIndex();
		if (chartType == 38) {
			// Reads the arrays filled during the last recompute, so they hold zeros until a draw
			// has run.
			String s1 = String.format("Aroon(%d): Up: %.1f    Down: %.1f", (int)controller.priceStep, upValues[i], downValues[i]);
			items.push(new LegendItem(s1, 0xffffffff));
		}
		else if (chartType == 39) {
			String s1 = String.format("AroonOscillator(%d): %.1f", (int)controller.priceStep, oscValues[i]);
			items.push(new LegendItem(s1, 0xffffffff));
		}
		return items;
	}

	protected void drawAroonOscillator(CanvasDrawer c) {
		if (updateIfChanged()) {
			ChartSeries share = getShare();
			share.calcRangeStats(upValues, downValues, oscValues, (int)controller.priceStep);
			oscPoints = ensureCapacity(oscPoints, visibleCount*2);
			// The oscillator uses a symmetric range from -100 to 100, so value 0 falls at
			// mid-height.
			computePointsScaled(oscValues, share.viewStart, oscPoints, visibleCount, -100, 100);
		}
		if (visibleCount == 0)
			return;
		if (showGrid)
			drawGrid(c);
		String[] labelText = new String[]{"-50","0","50"};
		computePointsScaled(new float[]{-50,0,50}, 0, labelY, 3, -100, 100);
		for (int i = 0; i < 3; i++) {
			c.setColor(0x40909040);
			c.drawSegment(0, labelY[2*i+1], getPlotRight(), labelY[2*i+1]);
			c.setColor(0x90909040);
			drawTextAt(c, labelText[i], labelY[2*i+1]);
		}
		// labelY[3] is the y of the second guide, level 0, so the two fills split the area above
		// and below the zero line.
		fillAboveGreen(c, oscPoints, visibleCount, labelY[3]);
		fillBelowRed(c, oscPoints, visibleCount, labelY[3]);
		c.setColor(0xffffff00);
		c.strokePolyline(oscPoints, visibleCount, 2);
		markerText = null;
		drawMarkerLine(c);
	}
}
