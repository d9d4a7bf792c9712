/*
 * Reuses the pivot list from refreshPoints until either the series or controller.lineWidth
 * changes. index counts the x, y pairs in outputBuffer and persists between draws, so a frame with
 * no change strokes the previous buffer again.
 */
package app.chart3;

import android.content.Context;

import app.alarm.ChartSeries;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.ui.IntStack;

/**
 * Polyline through the closes at the indices from findZigZag. It starts one point before the
 * visible range so the line enters from the left edge.
 */
public class PointChart extends ChartView {
	public PointChart(Context context, TextStyle textStyle) {
		super(context, textStyle);
		chartType = 19;
	}

	IntStack pointList;
	float lastKey;
	ChartSeries pointSeries;
	int index;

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
			if (visibleCount > 0) {
				refreshPoints();
				final int maxLength = (visibleCount + 10) * 2;
				index = 0;
				outputBuffer = ensureCapacity(outputBuffer,	maxLength);
				
				visibleCount = 0;
				IntStack pl = this.pointList;
				if (pl != null && pl.getSize() > 0) {
					series.getLowest();
					int y1, x1;
					// Finds the first pivot at or after viewStart and starts one before it. Pivots
					// 5, 20 and 40 with viewStart 25 give p1 = 1, so the line starts at 20. If no
					// pivot reaches viewStart, p1 stays on the last pivot; a result of -1 is
					// clamped to 0.
					int p1 = pl.getSize() - 1;
					for (int i = 0; i < pl.getSize(); i++) {
						if (pl.get(i) >= series.viewStart) {
							p1 = i - 1;
							break;
						}
					}
					if (p1 < 0) {
						p1 = 0;
					}
					visibleCount = 0;
					for (int j = p1; j < pl.getSize(); j++) {
						int i = pl.get(j);
						x1 = indexToX(i);
						outputBuffer[index * 2] = (short) x1;
						float price = series.getCloseAt(i);
						y1 = priceToY(price);
						outputBuffer[index * 2 + 1] = (short) y1;
						index++;
						// Reads x back from the short buffer. The loop stops only after storing
						// the first point past the right edge, so the line still leaves the view.
						x1 = outputBuffer[(index - 1) * 2];
						if (x1 > getW() + 0) {
							break;
						}
					}
				}
			}
		}
		if (index > 0) {
			canvas.setColor(0xFFFF4000);
			canvas.strokePolyline(outputBuffer, index, 2.0f);
		}
	}

	public void refreshPoints() {
		ChartSeries series = getData(3);
		if (series == null) {
			return;
		}
		if (pointList == null || pointSeries != series
				|| lastKey != controller.lineWidth) {
			pointList = null;
			pointSeries = series;
			lastKey = controller.lineWidth;
			pointList = series.findZigZag();
		}
	}
}
