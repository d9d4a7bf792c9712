/*
 * Plots Williams %R on a fixed -100 to 0 scale, with level lines at -20, -50 and -80. The zone
 * above -20 is filled green and the zone below -80 red. The series is recomputed only when
 * updateIfChanged reports a change, while the level lines are mapped every frame with the same
 * scaling.
 */
package app.chart3;

import android.content.Context;

import app.alarm.ChartSeries;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.ui.ObjectStack;

public class WilliamsRChart extends ChartView {

	public WilliamsRChart(Context context, TextStyle textStyle) {
		super(context, textStyle);
		chartType = 33;
	}

	short[] levelYs = new short[10];

	@Override
	public void drawContent(CanvasDrawer canvas) {
		if (isHidden()) {
			return;
		}
		ChartSeries series = getData(3);
		if (series == null) {
			return;
		}
		if (updateIfChanged()) {
			series.calcWilliamsR();
			outputBuffer = ensureCapacity(outputBuffer, visibleCount * 2);
			computePointsScaled(ChartSeries.williamsR, series.viewStart, outputBuffer, visibleCount, -100, 0);
		}
		if (visibleCount == 0) {
			return;
		}
		if (showGrid) {
			drawGrid(canvas);
		}

		float[] ls = { -20, -50, -80 };
		String[] ss = { "-20", "-50", "-80" };

		// levelYs holds x, y pairs, so levelYs[1] is the y of -20 and levelYs[5] is the y of -80.
		computePointsScaled(ls, 0, levelYs, 3, -100, 0);

		// draw -20, -50, -80 levels
		canvas.setColor(0xFF505050);
		for (int i = 0; i < ls.length; i++) {
			canvas.setColor(0xFF505050);
			canvas.drawSegment(0, levelYs[i * 2 + 1], getPlotRight(),
					levelYs[i * 2 + 1]);

			canvas.setColor(0x90909040);
			canvas.drawTextAligned(textStyle, ss[i], getW() - dpToPx(4), levelYs[i * 2 + 1], 10);
		}
		fillAboveGreen(canvas, outputBuffer, visibleCount, levelYs[1]);
		fillBelowRed(canvas, outputBuffer, visibleCount, levelYs[5]);
		
		canvas.setColor(0xFFFF8000);
		canvas.strokePolyline(outputBuffer, visibleCount, 1.5f);
		drawMarkerLine(canvas);
	}
	
	@Override
	public ObjectStack getTitles() {
		ObjectStack list = new ObjectStack(1);
		ChartSeries share = getData(3);
		if (share != null) {
			int p = share.getCurrentIndex();
			float value = 	ChartSeries.williamsR[p];
			// %% prints a literal percent sign. Period 14 with a value of -35.27 gives
			// W%R(14)=-35.3.
			String s = String.format("W%%R(%d)=%.1f", (int)controller.williamsRPeriod, value);
			list.push(new LegendItem(s, -1));
		}
		return list;
	}

}
