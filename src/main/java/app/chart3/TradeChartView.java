/*
 * Draws an intraday chart for one PriceSeries: a white close-price line over a shaded band, volume
 * bars, an optional MACD panel, and a header with time labels, total volume and a touch cursor.
 * setTrade marks the series modified, and drawContent then calls recalculate, which copies the
 * samples into parallel arrays and fixes the price scale (priceBase, priceRange). Each draw helper
 * maps samples to screen coordinates on a shared time axis, seconds since the first sample scaled
 * by getW() over getMaxTimeOfChart. drawPriceLine fills pointCoords, which drawVolume and
 * drawHeader read later in the same frame. Touches pick a sample by x and refresh the info text,
 * while the two button rectangles are recorded during drawing and hit-tested in onTouchUp.
 */
package app.chart3;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;

import com.lanvedex.activities.ActivityHistoryChart;
import app.chart2.ChartScreen;

import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.alarm.Fundamentals;
import app.alarm.PriceSeries;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.util.AppUtil;
import app.util.DensityUtil;
import xframe.ui.xDrawView;

/**
 * All per-sample arrays are indexed 0..count-1 in step with each other, and every x coordinate
 * comes from the same time axis.
 */
public class TradeChartView extends xDrawView {
	PriceSeries data;
	/**
	 * Series seen on the previous draw; drawContent compares it with data so that swapping in a
	 * different series forces recalculate even when its modified flag is clear.
	 */
	PriceSeries lastData;
	/**
	 * Interleaved x,y screen coordinates of the close prices, two shorts per sample; recalculate
	 * regrows it when the series outgrows capacity.
	 */
	short[] pointCoords;
	float[] upperBand;
	float[] lowerBand;
	/**
	 * Number of points pointCoords can hold, so the array length is twice this.
	 */
	int capacity;

	// Trade data extracted to closePrices, volumes, times :
	float[] closePrices;
	int[] volumes;
	/**
	 * Running total of volumes up to and including each sample; updateInfo shows the selected
	 * entry in millions.
	 */
	int[] cumulativeVolumes;
	/**
	 * Packed times: hour in bits 16 to 23, minute in bits 8 to 15, second in the low byte, as
	 * indexAt builds them and updateInfo reads them.
	 */
	int[] times;
	/**
	 * The MACD buffers hold 10000 entries, as many as the sample arrays, so any count the samples
	 * allow can be drawn.
	 */
	float[] macdLine = new float[10000];
	float[] signalLine = new float[10000];;
	float[] histogram = new float[10000];;

	/**
	 * macdPoints, signalPoints and histogramBarX hold x,y pairs, so 20000 shorts cover 10000
	 * samples; histogramBarHeights is indexed by sample only.
	 */
	short[] macdPoints = new short[20000];
	short[] signalPoints = new short[20000];
	short[] histogramBarX = new short[20000];
	short[] histogramBarHeights = new short[20000];

	// Computed info:
	int selectedIndex;
	/**
	 * priceBase is the price drawn at the bottom of the price panel and priceRange the span mapped
	 * onto its height; recalculate sets both, padded around the data and the reference price.
	 */
	float priceRange;// Range of price
	float priceBase;
	/**
	 * Zero until recalculate copies samples; drawBands, drawVolume, drawMacd and the cursor parts
	 * of drawHeader check it before reading the arrays.
	 */
	int count = 0;

	short[] lowerBandPoints;
	short[] upperBandPoints;
	short[] linePoints;
	/**
	 * True between onTouchDown and onTouchUp; onTouchMove ignores moves while it is false.
	 */
	boolean touching = false;
	/**
	 * expanded controls whether the MACD panel is drawn; the MACD button flips it, and drawContent
	 * forces it false whenever chartHidden is set, which also hides that button.
	 */
	public boolean expanded = true;
	public boolean chartHidden = false;

	// Info
	String infoText;
	String startLabel;
	String endLabel;
	String changeText = "";
	float changeValue = 0;

	// Toggle rect cho nút MACD
	Rect toggleRect = new Rect();

	// Nút mở màn hình lịch sử (>>Chi Tiết)
	Rect historyRect = new Rect();

	/**
	 * Shared singleton supplying fonts, the MACD signal period and the data loader.
	 */
	ChartState chartState = ChartState.getInstance();

	/**
	 * The sample arrays are sized for 10000 entries, while pointCoords starts at 4000 points and
	 * is the only buffer recalculate grows.
	 */
	public TradeChartView(Context context, PriceSeries series) {
		super(context);
		data = series;
		capacity = 4000;
		pointCoords = new short[capacity * 2];
		selectedIndex = 0;
		setBackgroundColor(Color.BLACK);
		this.upperBand = new float[10000];
		this.lowerBand = new float[10000];
		this.closePrices = new float[10000];
		this.volumes = new int[10000];
		this.cumulativeVolumes = new int[10000];
		this.times = new int[10000];
	}

	@Override
	public void drawContent(CanvasDrawer canvas) {
		canvas.setColor(0xFF000000);
		canvas.fillRectSize(this.getW(), this.getH());
		if (data == null)
			return;
		// updateInfo runs before recalculate, so in a frame that recalculates, the info text still
		// reflects the previous arrays; recalculate then moves the cursor to the newest sample for
		// the next frame.
		updateInfo();

		TextStyle font = chartState.getFontSmall();
		// Recalculate only when the series reports a change or a different series was set;
		// clearing modified afterwards keeps later frames from repeating the copy.
		if (this.data.modified || this.data != lastData) {
			recalculate();
			this.data.modified = false;
		}
		lastData = data;
		if (data == null || data.stock == null)
			return;
		if (data.getCount() == 0) {
			// Show progress
			canvas.setColor(0xFFFFFFFF);
			canvas.drawTextAt(font, "...", this.getW() / 2 - 6, getH() / 2);
			return;
		}

		// Initial values only; both branches below overwrite every entry, and they differ only in
		// the MACD panel height, half the view when expanded and a third otherwise.
		int[] chartHeights = { (this.getH() * 3) / 4, this.getH() / 3, this.getH() / 3 };
		int[] chartYStarts = { 0, this.getH() / 2, getH() - chartHeights[2] };
		int totalWidth = this.getW();
		// Combine checkbox with MACD flag
		if (chartHidden)
			expanded = false;

		// Price chart
		if (this.expanded) {
			chartHeights[0] = (this.getH() * 3) / 4 - 12;
			// The top 12 pixels stay free for the header text row, and the volume panel ends 13
			// pixels above the bottom, above the 12-pixel label strip drawn by drawHeader.
			chartYStarts[0] = 12;

			chartHeights[1] = this.getH() / 2;
			chartYStarts[1] = this.getH() / 2;

			chartHeights[2] = this.getH() / 5;
			chartYStarts[2] = getH() - chartHeights[2] - 13;
		} else {
			chartHeights[0] = (this.getH() * 3) / 4 - 12;
			chartYStarts[0] = 12;

			chartHeights[1] = this.getH() / 3;
			chartYStarts[1] = this.getH() / 2;

			chartHeights[2] = this.getH() / 3;
			chartYStarts[2] = getH() - chartHeights[2] - 13;

		}

		// Draw Grid
		drawGrid(canvas, chartYStarts[0], chartHeights[0]);

		// Draw bands
		drawBands(canvas, chartYStarts[0], chartHeights[0]);

		// Draw price line
		drawPriceLine(canvas, chartYStarts[0], chartHeights[0]);

		// Draw volume
		drawVolume(canvas, chartYStarts[2], chartHeights[2]);

		// Draw MACD and short statistics:
		if (this.expanded)
			drawMacd(canvas, chartYStarts[1], chartHeights[1]);

		// Draw head
		if (getW() < DensityUtil.dpToPx(400))
			drawHeader(canvas, 0);
		else
			drawHeader(canvas, 65);

		// Draw button
		drawMacdButton(canvas);
		// The history button is drawn even when chartHidden is set, unlike the MACD button, so its
		// hit area stays current.
		drawHistoryButton(canvas);

	}

	// Signal of macd
	public void computeMacd() {
		// With fewer than five samples the MACD buffers keep their old content; drawMacd checks
		// the same bound and skips drawing.
		int count = this.count;
		if (count < 5) {
			return;
		}
		// Compute MACD line (EMA1 - EMA2)
		float[] ema12 = ChartSeries.calcEmaWindow(this.closePrices, 0, count, 12, null);
		// Both EMAs span all count samples with periods 12 and 26, and the MACD line is their
		// difference at each sample.
		float[] ema26 = ChartSeries.calcEmaWindow(this.closePrices, 0, count, 26, null);
		float[] macd = this.macdLine;
		for (int i = 0; i < count; i++) {
			macd[i] = ema12[i] - ema26[i];
		}
		// Create signal line from emaMacd
		float[] signal = this.signalLine;
		// The signal EMA is seeded with the first MACD value, so it starts equal to the MACD line.
		signal[0] = macd[0]; // warm up
		// A signal period of 9 gives 2/10 = 0.2, so each signal value takes a fifth of the new
		// MACD value and four fifths of the previous signal.
		float alpha2 = 2.0f / (ChartState.getInstance().macdSignal + 1.0f);
		for (int i = 1; i < count; i++) {
			signal[i] = macd[i] * alpha2 + signal[i - 1] * (1 - alpha2);
		}
		float[] hist = this.histogram;
		for (int i = 0; i < count; i++) {
			hist[i] = macd[i] - signal[i];
		}
	}

	// Computes position of X we currently touch.

	int indexAt(int x) {
		// With fewer than two samples there is no span to map onto, so the first sample is chosen.
		if (this.count < 2)
			return 0;
		int minTime = this.toSeconds(this.times[0]);
		int maxTime = this.toSeconds(this.times[count - 1]);
		int width = this.getMaxTimeOfChart();

		// Converts x to seconds since the first sample on the drawn scale. Example: a 1000 px view
		// over 9:00:00 to 10:00:00 has 3600 + 1800 = 5400 seconds of axis, so x = 500 gives 2700
		// seconds, which is 9:45:00.
		int time = minTime + (int) ((float) x / ((float) this.getW() / width));
		int index = this.count - 1;
		// The seconds are repacked as hour<<16|minute<<8|second so they compare directly with the
		// entries of times, which order the same way as the seconds they encode.
		int ht = time / 3600;
		time = time % 3600;
		int hm = time / 60;
		time = time % 60;
		time = (ht << 16) | (hm << 8) | time;
		// Find which x we currently touch.
		for (int i = 0; i < this.count; i++) {
			// The scan stops at the first sample later than the touched time and selects the one
			// before it; a touch past the last sample keeps count - 1, and one before the first
			// gives -1, clamped to 0 below.
			if (this.times[i] > time) {
				index = i - 1;
				break;
			}
		}
		if (index >= count)
			index = count - 1;
		if (index < 0)
			index = 0;
		return index;
	}

	// MACD button
	void drawMacdButton(CanvasDrawer canvas) {
		if (this.chartHidden)
			return;
		TextStyle fontSmall = chartState.getFontSmall();
		// Sizes are in dp so the button scales with density; the same bounds go into toggleRect
		// for hit-testing.
		int btnW = DensityUtil.dpToPx(60);
		int btnH = DensityUtil.dpToPx(22);
		int btnX = DensityUtil.dpToPx(2);
		int btnY = DensityUtil.dpToPx(2);

		// Click rectangle
		this.toggleRect.left = btnX;
		this.toggleRect.top = btnY;
		this.toggleRect.right = btnX + btnW;
		this.toggleRect.bottom = btnY + btnH;

		// Blue fill while the panel is open, orange while it is closed.
		if (this.expanded)
			canvas.setColor(0xC00080FF);
		else
			canvas.setColor(0xC0FF8000);
		canvas.fillRect(btnX, btnY, btnW, btnH);
		canvas.setColor(0xFF808080);
		canvas.strokeRect(btnX, btnY, btnW, btnH);

		int cx = btnX + btnW / 2;
		int cy = btnY + btnH / 2;
		canvas.setColor(0xFFFFFFFF);
		canvas.drawTextAligned(fontSmall, "MACD", cx, cy, 3);
	}

	// Clicks in expand button
	@Override
	public boolean onTouchUp(int x, int y) {
		// Any release ends the drag; the two hit tests are independent, so a point inside both
		// rectangles triggers both actions.
		this.touching = false;
		if (x >= toggleRect.left && x <= toggleRect.right && y >= toggleRect.top && y <= toggleRect.bottom) {
			this.expanded = !this.expanded;
			this.invalidate();
		}
		// Click chuột yêu cầu chuyển qua màn lịch sử hoặc biểu đồ.
		if (this.data != null && this.data.stock != null && x >= this.historyRect.left && x <= this.historyRect.right
				&& y >= this.historyRect.top && y <= this.historyRect.bottom) {
			// The history screen receives a 1-interval indicator series built from this data,
			// marked active and set to the full period; the cast requires the view's context to be
			// an Activity.
			ChartSeries currentChart = this.data.computeIndicator(ChartSeries.INTERVAL_1);
			currentChart.setActiveFlag(true);
			currentChart.setPeriod(ChartScreen.PERIOD_ALL);
			ActivityHistoryChart.start((Activity) this.getContext(), currentChart, null);
		}
		// The event is consumed whether or not a button was hit.
		return true;
	}

	public PriceSeries getTradeHistory() {
		return this.data;
	}

	// Converts values and their times to screen points
	void computePoints(float[] source, int count, short[] points, int[] times, int yOffset, int height) {
		// Returns without writing when either count is zero, so the target array keeps its old
		// content.
		if (count == 0 || this.count == 0)
			return;
		int minTime = this.toSeconds(this.times[0]);
		int maxTime = this.getMaxTimeOfChart();
		// x is seconds since the first sample times getW() / getMaxTimeOfChart; y is flipped so
		// higher prices sit higher. Example: priceBase 10, priceRange 2 and height 100 put a value
		// of 11 at yOffset + 50 and a value of 12 at yOffset.
		float kx = (float) this.getW() / maxTime;
		float ky = height / this.priceRange;
		for (int i = 0; i < count; i++) {
			int ti = toSeconds(times[i]) - minTime;
			// The start time always comes from this.times[0], even when a different times array is
			// passed.
			points[i * 2] = (short) (ti * kx + 0);
			points[i * 2 + 1] = (short) (yOffset + height - (source[i] - priceBase) * ky);
		}
	}

	// Computes position of y
	int priceToY(float price, int yOffset, int height) {
		// Uses the same vertical mapping as computePoints, so grid lines line up with the plotted
		// prices.
		float ky = height / priceRange;
		return (short) (yOffset + height - (price - priceBase) * ky);
	}

	// Draws the band area and its edges. Prepares points.
	void drawBands(CanvasDrawer canvas, int yOffset, int height) {
		int[] times = this.times;
		float[] data = this.closePrices;
		int count = this.count;
		if (count <= 0)
			return;
		// The period is a third of the samples for short series and 14 from 30 samples on, never
		// below 2: 9 samples give 3, and 5 samples give 1, which becomes 2.
		int bandPeriod = count < 30 ? count / 3 : 14;
		if (bandPeriod < 2)
			bandPeriod = 2;
		// Bands are recomputed every frame from closePrices with a multiplier of 2.0.
		ChartSeries.calcBands(data, count, bandPeriod, 2.0f, lowerBand, upperBand);
		// The point buffers are allocated once, on the first draw, and sized for the 10000-sample
		// arrays.
		if (this.lowerBandPoints == null) {
			this.lowerBandPoints = new short[20000];
			this.upperBandPoints = new short[20000];
			this.linePoints = new short[20000 * 2];
		}
		this.computePoints(this.lowerBand, count, this.lowerBandPoints, times, yOffset, height);
		this.computePoints(this.upperBand, count, this.upperBandPoints, times, yOffset, height);
		// Combine polygon for filling: lower points forward, then upper points backward
		int nPoly = 0;
		for (int i = 0; i < count; i++) {
			linePoints[nPoly++] = lowerBandPoints[i * 2];
			linePoints[nPoly++] = lowerBandPoints[i * 2 + 1];
		}
		// One bridging vertex at the last lower x and last upper y joins the two edges, so the
		// polygon has 2 * count + 1 vertices; nPoly is converted from shorts to vertices below.
		linePoints[nPoly++] = lowerBandPoints[(count - 1) * 2];
		linePoints[nPoly++] = upperBandPoints[(count - 1) * 2 + 1];
		for (int i = count - 1; i >= 0; i--) {
			linePoints[nPoly++] = upperBandPoints[i * 2];
			linePoints[nPoly++] = upperBandPoints[i * 2 + 1];
		}
		nPoly = nPoly / 2;
		canvas.setColor(0x40F8D4CF);
		// The translucent fill goes down first, and the opaque band edges are drawn over it.
		canvas.fillPolygon(this.linePoints, nPoly);
		canvas.setColor(0xFF752922);
		// Draw lines
		canvas.strokePolyline(this.lowerBandPoints, count, 1.0f);
		canvas.strokePolyline(this.upperBandPoints, count, 1.0f);
	}

	// Vẽ một polyline tương ứng times.
	void drawPriceLine(CanvasDrawer canvas, int yOffset, int height) {
		// Draw line of prices. White.
		this.computePoints(this.closePrices, this.count, this.pointCoords, this.times, yOffset, height);
		// drawVolume reads pointCoords for bar x positions and drawHeader reads it for the end
		// label and cursor, so drawContent must call this first.
		canvas.setColor(Color.WHITE);
		canvas.strokePolyline(this.pointCoords, count, 1.0f);
	}

	// Converts time(h, m, s) to seconds.
	int toSeconds(int time) {
		// Gives seconds since midnight from the three packed fields: 9:30:15 gives 9*3600 + 30*60
		// + 15 = 34215.
		int result = AppUtil.getHighByte(time) * 60 * 60 + AppUtil.getMiddleByte(time) * 60 + AppUtil.getLowByte(time);
		return result;
	}

	void updateLabels() {
		if (this.data.getCount() == 0) {
			return;
		}
		PriceSeries data = this.data;
		// The labels show hour and minute of the series' first and last times; %2d pads a
		// one-digit minute with a space, so 9:05 becomes "9: 5".
		int startTime = data.getTime(0);
		int endTime = data.getTime(data.getCount() - 1);
		// Create labels
		StringBuffer text = AppUtil.textBuffer;
		text.setLength(0);
		text.append(String.format("%d:%2d", AppUtil.getHighByte(startTime), AppUtil.getMiddleByte(startTime)));
		this.startLabel = text.toString();
		text.setLength(0);
		text.append(String.format("%d:%2d", AppUtil.getHighByte(endTime), AppUtil.getMiddleByte(endTime)));
		this.endLabel = text.toString();

		int n = this.data.getCount();
		int maxVolume = 0;
		for (int i = 0; i < n; i++) {
			int v = this.data.getVolume(i);
			if (v > maxVolume) {
				maxVolume = v;
			}
		}
	}

	void drawHeader(CanvasDrawer canvas, int x) {
		TextStyle fontSmall = chartState.getFontSmall();
		TextStyle leftFont = chartState.getFontTitle();
		canvas.setColor(Color.WHITE);
		String code = "#" + data.getCode();
		// Text starts 66 dp right of the given offset, past the MACD button, which ends 62 dp from
		// the left edge.
		x += DensityUtil.dpToPx(66);

		if (count > 0) {
			canvas.setColor(0xFF505050);
			// This 12-pixel strip at the bottom holds the start label, the volume total and the
			// end label.
			canvas.fillRect(0, getH() - 12, getW(), 12);

			canvas.setColor(Color.WHITE);
			canvas.drawTextAt(fontSmall, startLabel, 1, getH() - fontSmall.getHeight() - 1);
			// The end label is anchored at the x of the last plotted point, so pointCoords must
			// already be filled.
			canvas.drawTextAligned(fontSmall, endLabel, pointCoords[(count - 1) * 2], getH() + 0 - 12, 36);
			canvas.setColor(0xFFFFFFFF);
			// Total volume comes from getAmount(-1), is formatted by formatThousands and is
			// centred in the strip.
			String volume = AppUtil.formatThousands((double) this.data.getAmount(-1));
			volume = "KL: " + volume;
			int volumeWidth = AppUtil.getTextWidth(volume, fontSmall);
			canvas.drawTextAt(fontSmall, volume, (getW() - volumeWidth) / 2, getH() - fontSmall.getHeight() - 1);
		}
		canvas.setColor(0x90525252);
		canvas.drawHLine(x, getH() + 0, getW());
		if (count > 0) {
			canvas.setColor(0xFFA0A0A0);
			canvas.drawTextAt(leftFont, infoText, x, 1);
			canvas.setColor(0xFFFFFF00);
			// A yellow cursor goes at the selected sample's x, with the change text beside it:
			// green for a gain, yellow when unchanged, red for a loss.
			canvas.drawVLine(this.pointCoords[selectedIndex * 2], 12, getH() - 14 - 12);
			if (this.changeValue > 0)
				canvas.setColor(0xFF00FF00);
			else if (this.changeValue == 0)
				canvas.setColor(0xFFFFFF00);
			else
				canvas.setColor(0xFFFF0000);

			canvas.drawTextAt(leftFont, changeText, this.pointCoords[selectedIndex * 2], 14 + 12);
		}
	}

	void updateInfo() {
		if (this.data == null || this.data.stock == null)
			return;
		// Checks whether selectedIndex < count.
		if (this.selectedIndex >= this.data.getCount()) {
			return;
		}
		// The bound above uses the series count, while the arrays read here are those filled by
		// recalculate.
		String priceString = String.format("%.2f", this.closePrices[selectedIndex]);
		// Cumulative volume is shown in millions with one decimal: 2,500,000 gives 2.5.
		float mm = this.cumulativeVolumes[selectedIndex] / 1e6f;
		int time = this.times[selectedIndex];
		// Hour and minute come from bits 16 to 23 and 8 to 15 of the packed time, zero-padded to
		// two digits.
		infoText = String.format("%02d:%02d - %s:%s  KL:%.1ftr", (time >> 8 >> 8) & 0xFF, (time >> 8) & 0xFF, "Giá", priceString, mm);
		float referencePrice = data.stock.getMarketPrice();
		// Change is measured against the stock's market price, the reference recalculate keeps
		// inside the price range; only positive changes get an explicit plus sign.
		float change = this.closePrices[selectedIndex] - referencePrice;
		if (change > 0)
			changeText = String.format("+%.2f", change);
		else
			changeText = String.format("%.2f", change);
		changeValue = change;
		// Schedules a redraw so that touches refresh the header.
		this.invalidate();
	}

	@Override
	public boolean onTouchDown(int x, int y) {
		this.touching = true;
		// A press selects at once, so a tap without movement still moves the cursor.
		this.selectedIndex = this.indexAt(x);
		this.updateInfo();
		return true;
	}

	@Override
	public boolean onTouchMove(int x, int y) {
		// Moves without a preceding press, or when the series has no stock, return false and leave
		// the event unconsumed.
		if (!touching)
			return false;
		if (this.data == null || this.data.stock == null)
			return false;
		this.selectedIndex = this.indexAt(x);
		this.updateInfo();
		return true;
	}

	// Vẽ MACD ở vùng này.
	void drawMacd(CanvasDrawer canvas, int y, int h) {
		// Draw MACD over the whole chart width.
		this.computeMacd();
		if (this.count < 5)
			return;
		// Starting bounds for the scan over both lines; values beyond ±1000 still replace them.
		float maxHist = -1000;
		float minHist = 1000;
		float[] hist = this.histogram;
		for (int i = 0; i < this.count; i++) {
			hist[i] = this.macdLine[i] - this.signalLine[i];
		}
		// Find max
		float[] macd = this.macdLine;
		float[] signal = this.signalLine;
		int dx = this.getW();
		for (int i = 0; i < this.count; i++) {
			if (macd[i] > maxHist)
				maxHist = macd[i];
			if (macd[i] < minHist)
				minHist = macd[i];
		}
		for (int i = 0; i < this.count; i++) {
			if (signal[i] > maxHist)
				maxHist = signal[i];
			if (signal[i] < minHist)
				minHist = signal[i];
		}

		// The scale is symmetric about the zero line: the larger absolute extreme is doubled and
		// mapped onto h - 18 pixels. Example: lines ranging from -0.3 to 0.5 give 0.5, doubled to
		// 1.0; with h = 200, ky is 182, so 0.5 is drawn 91 px above the zero line, inside the half
		// height of 100.
		if (maxHist < 0)
			maxHist = 0;
		if (minHist < 0)
			minHist = -minHist;
		maxHist = (AppUtil.absFloat(maxHist) > AppUtil.absFloat(minHist)) ? maxHist : minHist;
		maxHist = AppUtil.absFloat(maxHist);
		maxHist *= 2;

		int maxYn = h - 18;
		int zeroLine = y + h / 2;
		float ky;
		// A zero scale puts every point on the zero line.
		if (maxHist != 0)
			ky = maxYn / maxHist;
		else
			ky = 0;
		// Copy points:
		for (int i = 0; i < this.count; i++) {
			macdPoints[i * 2 + 1] = (short) (zeroLine - macd[i] * ky);
			signalPoints[i * 2 + 1] = (short) (zeroLine - signal[i] * ky);
		}
		// x positions use the same time axis as the price panel, so the MACD lines sit under the
		// matching prices.
		int width = getMaxTimeOfChart();
		int minTime = this.toSeconds(this.times[0]);
		int firstTime = minTime;
		float kx = (float) this.getW() / (float) width;
		for (int i = 0; i < this.count; i++) {
			int ti = toSeconds(times[i]) - firstTime;
			macdPoints[i * 2] = (short) (ti * kx);
			signalPoints[i * 2] = macdPoints[i * 2];
		}
		// Histogram.
		float maxHist2Y = 0;
		for (int i = 0; i < this.count; i++) {
			if (AppUtil.absFloat(hist[i]) > maxHist2Y) {
				maxHist2Y = AppUtil.absFloat(hist[i]);
			}
		}
		// ky2 only serves as a zero test; bar heights use ky, the scale of the MACD and signal
		// lines, so the bars match them.
		float ky2 = maxHist2Y * 2;
		int posNeg = (maxHist2Y > 0) ? 1 : ((maxHist2Y == 0) ? 0 : -1);
		int maxX = 0;
		for (int i = 0; i < this.count; i++) {
			if (ky2 != 0)
				this.histogramBarHeights[i] = (short) (((-hist[i] * ky)));
			else
				this.histogramBarHeights[i] = 0;

			// A bar that rounds to zero height is drawn as 1 px, upward for a positive histogram
			// value and downward otherwise, so every sample shows a mark.
			if (this.histogramBarHeights[i] == 0)
				if (hist[i] > 0)
					this.histogramBarHeights[i] = -1;
				else
					this.histogramBarHeights[i] = 1;

			int ti = toSeconds(times[i]) - firstTime;
			histogramBarX[i * 2] = (short) (ti * kx);
			// After the loop, maxX holds the x of the last bar.
			maxX = histogramBarX[i * 2];
			// The second slot of each pair stores the bar's base at the zero line, not a value.
			histogramBarX[i * 2 + 1] = (short) (zeroLine);
		}
		canvas.setColor(0x40909040);
		canvas.drawSegment(0, zeroLine, this.getW() - 20, zeroLine);

		canvas.setColor(0x90909040);
		canvas.drawTextAligned(chartState.getFontSmall(), "0", getW() - 20, zeroLine, 2);
		float hw = (float) maxX / (float) this.count * 2f / 3;
		int h3 = (int) hw / 2;
		for (int i = 0; i < this.count; i++) {
			// Negative heights are upward bars, drawn green from their top to the zero line; the
			// others are red and hang below it.
			if (this.histogramBarHeights[i] < 0) {
				canvas.setColor(0xFF70EE00);
				canvas.strokeRect(histogramBarX[i * 2], histogramBarX[i * 2 + 1] + histogramBarHeights[i], 1f,
						-histogramBarHeights[i]);
			} else {
				int c1 = 0xFFC03000;
				canvas.setColor(c1);
				canvas.strokeRect(histogramBarX[i * 2], histogramBarX[i * 2 + 1], 1f, histogramBarHeights[i]);
			}
		}

		canvas.setColor(0xFF6060FF);
		// The thick MACD line is drawn over the bars, and the thin signal line is drawn last so it
		// stays on top.
		canvas.strokePolyline(this.macdPoints, this.count, 2f);

		canvas.setColor(0xFFFF0000);

		// Draw solid line
		canvas.strokePolyline(this.signalPoints, this.count, 1f);
	}

	void drawVolume(CanvasDrawer canvas, int y, int h) {

		if (this.count == 0)
			return;
		// minY: n - value - y, maxY:y. Render each column of volume at x.
		int maxVolume = 0;
		// Bars scale against three times the average volume, capped at the largest volume: volumes
		// 100, 100, 100 and 1000 average 325, giving 975, so the 1000 bar is clipped to the full
		// height.
		double averageVolume = 0;
		for (int i = 0; i < this.count; i++) {
			if (volumes[i] > maxVolume) {
				maxVolume = volumes[i];
			}
			averageVolume += volumes[i];
		}
		averageVolume = averageVolume / count;
		averageVolume *= 3;
		int m = (int) averageVolume;
		if (averageVolume > maxVolume)
			m = maxVolume;

		// If every volume is zero, m is zero and the float division yields infinity or NaN;
		// multiplying by zero gives NaN, which the int cast turns into 0, so no bar rises.
		float ky = h / (float) m;
		canvas.setColor(0xff00ff00);
		for (int i = 0; i < this.count; i++) {
			int valueY = (int) (ky * this.volumes[i]);
			if (valueY > h)
				valueY = h;
			// Bar x comes from pointCoords, written by drawPriceLine earlier in the same frame.
			canvas.fillRect(this.pointCoords[i * 2], y + h - valueY, 1, h);
		}
	}

	public void setTrade(PriceSeries trade) {
		this.data = trade;
		if (data == null)
			return;
		// Labels stay empty until recalculate rebuilds them; priceBase is seeded from the loader's
		// record price and replaced when recalculate runs.
		startLabel = "";
		endLabel = "";
		priceBase = ChartState.getInstance().dataLoader.lookupRecord(data.getStockId(), null).getPrice();

		// Marks the series so the next drawContent recalculates, even if it is the same object as
		// before.
		this.data.modified = true;
		this.updateInfo();
	}

	/**
	 * Returns 60 for series with more than 100 samples, otherwise 1.
	 */
	int getTimeFrame() {
		if (this.data.getCount() > 100)
			return 60;
		else
			return 1;
	}

	void drawHistoryButton(CanvasDrawer canvas) {
		TextStyle fontSmall = chartState.getFontSmall();
		// The button is right-aligned 2 dp from the edge and 30 dp above the bottom; its bounds go
		// into historyRect for onTouchUp.
		int btnW = DensityUtil.dpToPx(76);
		int btnH = DensityUtil.dpToPx(22);
		int btnX = getW() - btnW - DensityUtil.dpToPx(2);
		int btnY = getH() - btnH - DensityUtil.dpToPx(30);

		this.historyRect.left = btnX;
		this.historyRect.top = btnY;
		this.historyRect.right = btnX + btnW;
		this.historyRect.bottom = btnY + btnH;

		canvas.setColor(0xC0FF8000);
		canvas.fillRect(btnX, btnY, btnW, btnH);
		canvas.setColor(0xFF808080);
		canvas.strokeRect(btnX, btnY, btnW, btnH);
		canvas.setColor(0xFFFFFFFF);
		canvas.drawTextAligned(fontSmall, ">>ChiTiết", btnX + btnW / 2, btnY + btnH / 2 - DensityUtil.dpToPx(2),
				3);
	}

	void drawGrid(CanvasDrawer canvas, int topOffset, int height) {
		// The top border is drawn before the early return, so it appears even without a price
		// scale.
		canvas.drawHLine(0, topOffset, this.getW());
		if (this.priceRange <= 0 || this.data.stock == null)
			return;
		float referencePrice = this.data.stock.getMarketPrice();
		// The step is a truncated fifth of the range: 12.5 gives 2, so lines run from the
		// reference minus 10 to plus 8; any range below 5 gives a step of 0 and all ten lines fall
		// on the reference price.
		int step = (int) (this.priceRange / 5);
		canvas.setColor(0x90525252);
		TextStyle font = chartState.getFontSmall();
		for (int i = -5; i < 5; i++) {
			float price = referencePrice + i * step;
			int y = this.priceToY(price, topOffset, height);
			if (y < 12 + 3 || y > height - 15)// Skip lines too close to the chart edges.
				continue;
			int color = 0;
			// The line at the reference price (i = 0) is tinted, and the others are gray.
			if (i == 0)
				color = 0x90AAAA5F;
			else
				color = 0x90525252;
			canvas.setColor(color);
			canvas.drawHLine(1, y, this.getW() - 4);
			// Draw labels
			String text = String.format("%.2f", price);
			canvas.setColor(Color.WHITE);
			canvas.drawTextAligned(font, text, 1, y, 6);
		}
	}

	public void recalculate() {
		int width = getW();
		// data is read before the null test; drawContent returns before calling this when data is
		// null. Growth adds a margin: 5000 samples give 5256 points.
		if (this.capacity < this.data.getCount()) {
			this.capacity = this.data.getCount() + 256;
			this.pointCoords = new short[this.capacity * 2];
		}
		// count is zeroed before the early returns, so a series that fails the checks draws
		// nothing rather than stale samples.
		this.count = 0;

		if (data == null || data.stock == null)
			return;

		if (data.getCount() == 0)
			return;
		int firstTime = this.data.getTime(0);
		int lastTime = this.data.getTime(this.data.getCount() - 1);
		int minTime = this.toSeconds(firstTime);
		int maxTime = this.toSeconds(lastTime);
		int width2 = maxTime - minTime;
		// A last time earlier than the first leaves count at zero.
		if (width2 < 0)
			return;

		// Reference price of the chart:
		float referencePrice = this.data.stock.getMarketPrice();
		updateLabels();
		this.priceRange = 0;
		// Prepare data arrays
		int tempMs;
		int nextMinute;

		// Start
		int n = this.data.getCount();
		float max = -1000000;
		float min = 1000000;
		// Find max, min
		for (int i = 0; i < n; i++) {
			float valueF = this.data.getValue(i);
			if (valueF > max)
				max = valueF;
			if (valueF < min)
				min = valueF;
		}
		// A flat series would give a zero range, so it is widened to reach the reference price, or
		// to 2% above it when they are equal: all values 10 with reference 10 give a max of 10.2.
		if (max == min) {
			if (max > referencePrice)
				min = referencePrice;
			else if (max < referencePrice)
				max = referencePrice;
			else
				max = referencePrice + 2 * referencePrice / 100;
		}
		// Pads a fifth of the range on each side, then stretches so that reference ± gap stays
		// visible. Example: values 9.8 to 10.3 give gap 0.1 and 9.7 to 10.4; with reference 10.5
		// the top becomes 10.6, while 9.7 already lies below 10.4.
		float gap = (max - min) / 5;
		min -= gap;
		max += gap;
		float maxC2 = referencePrice - gap;
		if (min > maxC2)
			min = maxC2;
		if (max < referencePrice + gap)
			max = referencePrice + gap;

		this.priceBase = min;
		this.priceRange = max - min;
		int timeFrame1 = getTimeFrame();
		this.count = 0;
		tempMs = 0;
		nextMinute = 0;
		// Copies each sample into the parallel arrays in order, building the running volume total
		// as it goes.
		for (int i = 0; i < n; i++) {
			tempMs = toSeconds(this.data.getTime(i));
			int volume = 0 + this.data.getVolume(i);
			this.closePrices[this.count] = this.data.getValue(i);
			this.volumes[this.count] = volume;
			if (this.count == 0)
				this.cumulativeVolumes[this.count] = volume;
			else
				this.cumulativeVolumes[this.count] = this.cumulativeVolumes[this.count - 1] + volume;

			this.times[this.count] = this.data.getTime(i);
			this.count++;
			nextMinute = tempMs;
		}
		if (nextMinute != tempMs) {
			this.closePrices[this.count] = this.data.getValue(this.data.getCount() - 1);
			this.volumes[this.count] = 0;
			Fundamentals today = chartState.dataLoader.findEntry(this.data.getDecimals());
			if (today != null)
				this.cumulativeVolumes[this.count] = today.volume;
			else
				if (count > 0)
					this.cumulativeVolumes[this.count] = this.cumulativeVolumes[this.count - 1] + 0;
				else
					cumulativeVolumes[this.count] = 0;

			this.times[this.count] = this.data.getLastTime();
			this.count++;
		}
		// After each recalculation the cursor sits on the newest sample.
		this.selectedIndex = this.count - 1;
	}

	// ! Returns maximum time of current chart.
	int getMaxTimeOfChart() {
		// Reads times[count - 1], so at least one sample is needed; indexAt, computePoints and
		// drawMacd call it only with count above zero.
		int firstTime = this.times[0];
		int lastTime = this.times[this.count - 1];
		int minTime = this.toSeconds(firstTime);
		int maxTime1 = this.toSeconds(lastTime);
		int width = maxTime1 - minTime;
		// A negative span returns 1 so the callers' divisions stay positive.
		if (width < 0) {
			return 1;
		}
		// Example: 9:00 to 11:30 gives 9000 + 1800 = 10800 seconds, so the last sample sits at
		// 9000/10800, about 83% of the width, and the right sixth stays empty.
		width = maxTime1 - minTime + 30 * 60; // Add half an hour to the time span.
		return width;
	}

}
