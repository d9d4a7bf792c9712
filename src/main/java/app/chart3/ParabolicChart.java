/*
 * Plots a volatility stop trail as dots over the visible bars, green where the trail is up and red
 * where it is down, and labels the stop value at the cursor. Points are recomputed into
 * outputBuffer as x, y pairs only when updateIfChanged reports a change; otherwise the previous
 * buffer is redrawn.
 */
package app.chart3;

import android.content.Context;

import app.alarm.ChartSeries;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.util.AppUtil;
import app.util.DensityUtil;

public class ParabolicChart extends ChartView {

	public ParabolicChart(Context context, TextStyle textStyle) {
		super(context, textStyle);
		setChartType(35);
	}

	@Override
	public void drawContent(CanvasDrawer canvas) {
		if (getData(3) == null) {
			return;
		}

		AppUtil.logTrace("----------------PARABOLLIC 1");
		ChartSeries series = getShare();
		if (updateIfChanged()) {
			series.calcVolatilityStop();
			this.outputBuffer = ensureCapacity(outputBuffer, visibleCount * 2);
			computePoints(ChartSeries.trailStop, series.viewStart, outputBuffer, visibleCount, false);
		}
		if (visibleCount == 0) {
			return;
		}
		
		canvas.setColor(0xFFFF0000);
		AppUtil.dpToPixelsRounded(2);

		for (int i = 0; i < visibleCount; i++) {
			// trailUp and trailStop are indexed by absolute bar, hence viewStart + i.
			if (ChartSeries.trailUp[series.viewStart + i]) {
				canvas.setColor(0xFF00FF00);
			} else {
				canvas.setColor(0xFFFF0000);
			}
			canvas.drawPoint(outputBuffer[i * 2], outputBuffer[i * 2 + 1], 0.75f);
		}
		int p = series.getCurrentIndex();
		// p is range-checked before it indexes the static arrays.
		if (showCursor && p >= 0 && p < series.getCount()) {
			if (ChartSeries.trailUp[p]) {
				canvas.setColor(0xFF00A000);
			} else {
				canvas.setColor(0xFFFFA0A0);
			}
			
			String value = formatPrice(ChartSeries.trailStop[p]);
			String s = String.format("VSTOP(%.2f,%.2f) %s", controller.vstopPeriod, controller.vstopFactor, value);
			canvas.drawTextAligned(textStyle, s, getW() - DensityUtil.dpToPx(50),	DensityUtil.dpToPx(40), 8);
		}
	}
}
