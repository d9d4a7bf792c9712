/*
 * Recomputes bar positions, the volume label and the overlay line only when updateIfChanged
 * reports a change, and draws every frame from those cached buffers. Bars are scaled from a
 * lowered baseline up to the largest visible volume. The swingCache line is scaled separately,
 * between the smallest and largest ChartSeries.volumes entries in view.
 */
package app.chart3;

import android.content.Context;

import app.alarm.ChartSeries;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.ui.ObjectStack;
import app.util.AppUtil;

/**
 * Volume bars colored by close versus the previous close, a line from swingCache on top, and a
 * max volume label.
 */
public class VolumeChart extends ChartView {

	public VolumeChart(Context context, TextStyle textStyle) {
		super(context, textStyle);
		chartType = 12;
	}

	short[] volumeBars;
	double maxVolume = 0;
	double prevMaxVolume = 0;
	double minVolume = -1;
	String volumeText;

	@Override
	public void drawContent(CanvasDrawer canvas) {
		if (isHidden()) {
			return;
		}

		if (getData(3) == null) {
			return;
		}
		ChartSeries series = getShare();
		
		if (updateIfChanged()) {
			volumeText = "";
			if (outputBuffer == null) {
				outputBuffer = new short[1000 * 20];
			}
			maxVolume = 0;
			minVolume = -1;
			double volume;
			for (int i = series.viewStart; i <= series.endIndex; i++) {
				volume = series.getVolumeAt(i);
				if (minVolume == -1) {
					minVolume = volume;
				}
				if (maxVolume < volume) {
					if (prevMaxVolume < maxVolume) {
						prevMaxVolume = maxVolume;
					}
					maxVolume = volume;
				}
				if (minVolume > volume) {
					minVolume = volume;
				}
			}
			if (maxVolume == 0) {
				return;
			}
			StringBuffer sb = AppUtil.resetTextBuffer();
			// The baseline sits below the smallest volume so the lowest bar keeps some height. A
			// minimum of 5000 becomes 4000, then 2000 after halving, and never goes below 0.
			minVolume -= 1000;
			if (minVolume < 0) {
				minVolume = 0;
			}
			// Label examples: 850 prints as 850.0, 45,300 as 45KB and 2,500,000 as 2M.
			if (maxVolume < 1000) {
				sb.append(maxVolume);
			} else if (maxVolume < 1000000) {
				sb.append(String.format("%dKB", (int) (maxVolume / 1000)));
			} else {
				sb.append(String.format("%dM", (int) (maxVolume / 1000000)));
			}
			volumeText = sb.toString();

			minVolume /= 2;
			double ratio = plotHeight / (double) (maxVolume - minVolume);

			double eachCandleWidth = (float) innerWidth / visibleCount;
			
			// Bars take two thirds of each slot, with a minimum of 1 px. innerWidth 600 over 100
			// bars gives slots of 6 and bars of 4, shifted left by 2 to center them.
			volumeBarWidth = (int) ((float) innerWidth / visibleCount * 2 / 3);
			if (volumeBarWidth < 1) {
				volumeBarWidth = 1;
			}
			int halfCandleSize = volumeBarWidth / 2;
			
			int c;
			int min = 0x00FFFFFF;
			int max = 0x00000000;
			for (int i = 0; i < visibleCount; i++) {

				int idx = series.viewStart + i;
				outputBuffer[i * 2] = (short) (offsetX + candleGap + i * eachCandleWidth + controller.zoomLevel - halfCandleSize);

				// Stores the top of each bar; the draw loop fixes the bottom.
				outputBuffer[i * 2 + 1] = (short) (offsetY + topPadding
						+ plotHeight - ratio * (series.getVolumeAt(idx) - minVolume));
				c = ChartSeries.volumes[idx];
				if (c > max) {
					max = c;
				}
				if (c < min) {
					min = c;
				}
			}
			volumeBars = ensureCapacity(volumeBars, series.getCount() * 2);
			series.calcSwingHigh(0, series.getCount());
			computePointsScaled(ChartSeries.swingCache, series.viewStart, volumeBars, visibleCount, min, max);
		}
		if (showGrid) {
			drawGrid(canvas);
		}
		canvas.setColor(0xFF00FF00);
		int bottom = offsetY + getH() - topPadding;

		// The view's alpha fills the top byte of a mask that the bar, line and label colors are
		// ANDed with, so they all fade together.
		float a = getAlpha();
		int color = (((int) (a * 255)) << 24) | 0x00FFFFFF;

		for (int i = 0; i < visibleCount; i++) {
			// The series' very first bar has no previous close, so it keeps whatever color was set
			// last.
			if (series.viewStart + i > 0) {
				if (series.getCloseAt(series.viewStart + i) > series
						.getCloseAt(series.viewStart + i - 1)) {
					canvas.setColor(0xFF00C000 & color);// Bull
				} else if (series.getCloseAt(series.viewStart + i) < series
						.getCloseAt(series.viewStart + i - 1)) {
					canvas.setColor(0xFFA00000 & color); // Bear
				} else {
					canvas.setColor(0xFFA08000 & color); // Const
				}
			}

			canvas.fillRect(outputBuffer[i * 2], outputBuffer[i * 2 + 1],
					volumeBarWidth, bottom - outputBuffer[i * 2 + 1]);

		}

		canvas.setColor(color & 0xFFFF8000);
		canvas.strokePolyline(volumeBars, visibleCount, 1.3f);

		color = 0xFFA0A0A0 & color;
		canvas.setColor(color);
		canvas.drawTextAligned(textStyle, volumeText, getW() - dpToPx(2), 0, 24);
		canvas.drawTextAligned(textStyle, "0", getW() - dpToPx(2), getH(), 40);
		markerText = null;
		drawMarkerLine(canvas);
	}

	@Override
	public ObjectStack getTitles() {
		// Builds a single legend entry with the volume at the current index, using the shared
		// AppUtil.textBuffer.
		ObjectStack list = new ObjectStack(1);
		ChartSeries series = getData(3);
		if (series != null) {
			String value = AppUtil.formatThousands(series.getVolumeAt(series.getCurrentIndex()));
			AppUtil.textBuffer.setLength(0);
			AppUtil.textBuffer.append(String.format("Vol: %s", value));
			list.push(new LegendItem(AppUtil.textBuffer.toString(), -1));
		}
		return list;
	}
}
