/*
 * Draws a volume-by-price histogram. computeBands splits the price range into 12 bands and adds
 * each visible bar's volume to the band holding its close, as either up or down volume.
 * drawContent then draws each band as a green strip followed by a red strip from the left edge.
 * Bands are rebuilt only when updateIfChanged reports a change.
 */
package app.chart3;

import android.content.Context;

import app.alarm.ChartSeries;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.ui.ObjectStack;
import app.util.AppUtil;

public class PriceDistributionChart extends ChartView {
	class Band {
		public double upVolume;
		public double downVolume;
		public float lower;
		public float upper;
	}

	public PriceDistributionChart(Context context, TextStyle textStyle) {
		super(context, textStyle);
		setChartType(23);
	}

	ObjectStack distribution = new ObjectStack(12);

	@Override
	public void drawContent(CanvasDrawer canvas) {
		if (getData(3) == null) {
			return;
		}
		getShare();
		if (updateIfChanged()) {
			computeBands();
		}
		double maxVolume = 0;
		for (int i = 0; i < distribution.size(); i++) {
			Band b = (Band) distribution.get(i);
			if (b.upVolume + b.downVolume > maxVolume) {
				maxVolume = b.upVolume + b.downVolume;
			}
		}
		if (maxVolume == 0) {
			return;
		}
		// The band with the largest total spans half the view. A width of 800 and a top total of
		// 2,000,000 give a ratio of 0.0002, so 1,000,000 of up volume draws 200 px.
		float ratio = (float) (getW() / 2 / maxVolume);

		for (int i = 0; i < distribution.size(); i++) {
			Band b = (Band) distribution.get(i);
			int upperY = priceToY(b.upper);
			int lowerY = priceToY(b.lower);
			// Draw Up Band
			canvas.setColor(0x6000FF00);
			canvas.fillRect(0, upperY + 1, (int) (b.upVolume * ratio),
					lowerY - upperY - 2);
			canvas.setColor(0xA000FF00);
			canvas.setColor(0x60FF0000);
			// Draw Down Band
			canvas.fillRect((int) (b.upVolume * ratio), upperY + 1,
					(int) (b.downVolume * ratio), lowerY - upperY - 2);
			canvas.setColor(0xA0FF0000);
		}
	}

	void computeBands() {
		ChartSeries series = getShare();
		// With fewer than 5 bars, the previous bands stay in place.
		if (series.getCount() < 5) {
			return;
		}

		float max = series.getHighest();
		float min = series.getLowest();
		ObjectStack priceList = distribution;
		float step = (max - min) / 12.0F;

		priceList.clear();
		for (int i = 0; i < 12; i++) {
			Band b = new Band();
			// Band bounds are truncated to whole numbers. Min 100 and max 160 give a step of 5 and
			// bands 100-105, 105-110 and so on. A close on a shared bound goes to the lower band,
			// because findBand returns the first match.
			b.lower = (int) (min + step * i);
			b.upper = (int) (min + step * (i + 1));
			priceList.push(b);
		}

		for (int i = series.viewStart; i <= series.endIndex; i++) {
			Band b = findBand(series.getCloseAt(i));
			if (b == null) {
				continue;
			}

			boolean isBull = false;
			// A bar counts as up when the next close is higher and as down when it is equal or
			// lower. The last bar in view always counts as up.
			if (i < series.endIndex) {
				if (series.getCloseAt(i) < series.getCloseAt(i + 1)) {
					isBull = true;
				} else {
					isBull = false;
				}
			} else {
				isBull = true;
			}

			if (isBull) {
				b.upVolume += series.getVolumeAt(i);
			} else {
				b.downVolume += series.getVolumeAt(i);
			}

		}
	}

	Band findBand(float value) {
		for (int i = 0; i < distribution.size(); i++) {
			Band b = (Band) distribution.get(i);
			if (b.lower <= value && value <= b.upper) {
				return b;
			}
		}
		return null;
	}
	
	@Override
	public String getTitle() {
		String s =	"0";
		ChartSeries series = getData(3);
		if (series != null) {
			String value = AppUtil.formatThousands(series.getVolumeAt(series.getCurrentIndex()));
			AppUtil.textBuffer.setLength(0);
			AppUtil.textBuffer.append(String.format("Vol: %s", value));
			s = AppUtil.textBuffer.toString();
		}
		return s;
	}
}
