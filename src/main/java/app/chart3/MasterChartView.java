/*
 * Draws the main price chart in the style chosen by chartType and layers attached charts onto it:
 * sub-charts painted before the bars, then overlays, a toggleable SMA oscillator, a volume chart
 * on the lower half, and optionally a Fibonacci drawing controller. Touches go first to the drawer
 * when it is enabled and otherwise move the selected index, and each change is reported to
 * listener as group 90. A two-finger pinch changes the series period. The attached chart types and
 * the SMA flag persist in the attached file, which the constructor loads and every toggle
 * rewrites.
 */
package app.chart3;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import app.alarm.ChartSeries;
import app.alarm.DataPaths;
import app.ui.CanvasDrawer;
import app.ui.DataReader;
import app.ui.DataWriter;
import app.ui.FileStore;
import app.ui.ObjectStack;
import app.util.AppUtil;
import app.font.TextStyle;

public class MasterChartView extends ChartView {
	/**
	 * While false, this class does not create the drawer, draw it, or pass it presses, drags and
	 * releases.
	 */
	public boolean drawerEnabled = false;
	FibonacciChartController drawer;
	/**
	 * Painted before the price bars, so the bars cover them; their chart types are what
	 * saveAttachedCharts writes.
	 */
	public ObjectStack subCharts = new ObjectStack(10);
	/**
	 * Painted after the bars by drawOverlays, in list order.
	 */
	public ObjectStack overlays = new ObjectStack(10);
	/**
	 * Non-null exactly while the SMA is on; hasSma and the saved flag follow it.
	 */
	OscillatorView smaIndicator;
	/**
	 * Holds the type-12 volume chart apart from subCharts; addSubChart sets it and toggleSubChart
	 * clears it.
	 */
	VolumeChart overlayChart;
	/**
	 * When true, onTouchUp skips the base release handling and runs the drawer logic below it
	 * instead.
	 */
	boolean masterChart = false;
	/**
	 * Horizontal finger gap the pinch is measured against; 0 means no baseline yet.
	 */
	float lastPinchDistance = 0;
	boolean cursorEnabled = false;

	public MasterChartView(Context context, TextStyle ts) {
		super(context, ts);
		// Type 1 is the line chart drawn by drawLine.
		chartType = 1;
		infoVolume = "";
		infoOhlc = "";
		cursorEnabled = false;
		scaleFactor = 1.0f;
		// topPadding and alternatePadding both start at 20 dp; setChartType puts topPadding back
		// to this value.
		alternatePadding = (int) AppUtil.dpToPixelsRounded(20);
		topPadding = alternatePadding;
		// subCharts already exists here because field initializers run before the constructor
		// body.
		loadAttachedCharts();

	}

	@Override
	public void drawContent(CanvasDrawer cv) {
		if (isHidden())
			return;

		// Once this view has a width, an SMA indicator still at zero width is rebuilt. toggleSma
		// then creates it and sizes it from this view.
		if (getW() > 0 && hasSma()) {
			// A zero width means the SMA was sized before this view had one, as when
			// loadAttachedCharts runs in the constructor.
			if (smaIndicator.getW() == 0) {
				smaIndicator = null;
				toggleSma();
			}
		}
		// Types 1 to 30 without a branch below draw no chart. Only the drawer is painted for them.
		if (chartType > 30) {
			chartType = 1; // fall back to the line chart for unknown types
		}
		// With no data, nothing is drawn, not even the drawer.
		ChartSeries data = getData(3);
		if (data == null) {

			return;
		}
		// Types 1, 2, 27, 3 and 22 map to line, candlestick, Heikin-Ashi, high-low-close bars and
		// OHLC bars.
		if (chartType == 1) {
			drawLine(cv);
		} else if (chartType == 2) {
			drawCandlestick(cv);
		} else if (chartType == 27) {
			drawHeikinAshi(cv);
		} else if (chartType == 3) {
			drawHlcBars(cv);
		} else if (chartType == 22) {
			drawOhlc(cv);
		}

		// The drawer is created on first use while drawing is enabled.
		if (drawerEnabled) {
			if (drawer == null)
				drawer = new FibonacciChartController();
			drawer.draw(cv);
		}
	}

	/**
	 * Passes the base class's change flag through unchanged; every draw method calls this before
	 * laying out its bars.
	 */
	@Override
	protected boolean updateIfChanged() {
		boolean dataChanged = super.updateIfChanged();
		// The drawer is refreshed only when the data actually changed.
		if (dataChanged && drawerEnabled) {
			if (drawer != null) {
				drawer.setView(this);
				drawer.updateAll();
			}
		}
		return dataChanged;
	}

	@Override
	public boolean onTouchUp(int x, int y) {
		// The release point is stored and a repaint requested before either branch, so cursor and
		// range drawing use it.
		touchX2 = x;
		touchY2 = y;
		invalidate();
		if (!masterChart) {
			return (super.onTouchUp(x, y));
		} else {
			// On the master chart, release clears renderPending. onTouchMove ignores moves until
			// the next touch down sets it again.
			renderPending = false;
		}
		// Only the master chart reaches this point.
		ChartSeries data = getShare();
		if (data == null)
			return false;

		// A release taken by the drawer notifies the listener and returns false.
		if (drawerEnabled && drawer != null && drawer.isEnabled()) {
			if (drawer.onRelease(x, y)) {
				if (listener != null) {
					listener.onEvent(this, 90, 0, null);
				}
				return false;
			}
		}
		// A release the drawer does not take is reported as handled, with no event to listener.
		return true;
	}

	public void enableCursor() {
		cursorEnabled = true;
	}

	public boolean hasSma() {
		return smaIndicator != null;
	}

	/**
	 * Draws one candle per index from viewStart to endIndex inclusive, with the grid only when
	 * ownsData, then overlays, the title and the cursor.
	 */
	protected void drawCandlestick(CanvasDrawer cv) {
		ChartSeries series = getData(3);
		if (series == null)
			return;
		updateIfChanged();

		// The horizontal grid is drawn only when this chart owns its data.
		if (ownsData) {
			drawHorizontalGrid(cv);
		}
		drawDateLabels(cv);

		drawSubCharts(cv);

		// The body takes two thirds of each bar slot and is forced odd so the wick can sit on its
		// middle column. For example, innerWidth 600 and visibleCount 50 give a slot of 12 and a
		// width of 8, which becomes 9. Then dcw is 4 and the wick lands at px0 + 4.
		int cw = (int) ((float) innerWidth / visibleCount * 2.0f / 3f); // width
		if (cw % 2 == 0)
			cw++;
		int dcw = cw / 2; // half before
		int dcw2 = dcw + 1; // half after
		int start = 0;

		int px = 0, py = 0;
		ChartSeries data = getShare();
		int ppos = data.viewStart;
		int end = data.endIndex;
		float minVal = series.getLowest();
		// priceSpan is a field, so it keeps the span of the most recent draw.
		priceSpan = series.getHighest() - minVal;
		// Marked series scale to their band extremes instead of the price extremes.
		if (series.isMarked()) {
			minVal = series.getLowestBand();
			priceSpan = series.getHighestBand() - minVal;
		}

		float scaledHeight = plotHeight / priceSpan; // vmax
		float gapWidth = (float) innerWidth / visibleCount;
		ppos = data.viewStart;
		start = 0;
		// j is the cursor index; the loop records where that candle lands for drawCursor.
		int j = data.cursor;
		int hl = (plotHeight / 2);
		for (int i = ppos; i <= end; i++, start++) {
			float open = series.getOpenAt(i);
			float close = series.getCloseAt(i);
			float high = series.getHigh(i);
			float low = series.getLowAt(i);

			// A positive height means close is above open.
			float height = (close - open) * scaledHeight;
			int color = 0;
			// Bodies are capped at half the plot height. A zero body becomes 1 pixel so equal open
			// and close still show, and is then drawn as a rising candle.
			if (height > hl)
				height = hl;

			if (height == 0) {
				height = 1;
			}
			int top;
			if (height < 0) {
				color = 0xffff0000;
				height = -height;
				// Prices map to y as topPadding + plotHeight - (price - minVal) * scale. For example,
				// minVal 100, span 50 and plotHeight 500 give a scale of 10, so price 125 sits 250 px
				// above the plot bottom.
				top = (int) (topPadding + plotHeight
						- (open - minVal) * scaledHeight);
			} else {
				color = 0xff00ff00;
				top = (int) (topPadding + plotHeight
						- (close - minVal) * scaledHeight);
			}
			// start counts slots from the first visible candle, and controller.zoomLevel shifts
			// every candle sideways by the same amount.
			int px0 = (int) (candleGap + start * gapWidth - dcw + controller.zoomLevel);
			int pyh = (int) (topPadding + plotHeight
					- (high - minVal) * scaledHeight);
			// phw equals px0 + dcw, the body's middle column.
			float phw = px0 + dcw2 - 1;
			cv.setColor(0xffffffff);
			cv.drawSegment(phw, pyh, phw, pyh
					+ (int) ((high - low) * scaledHeight));
			// For the cursor candle, px is its body's left edge and py one pixel above its high.
			if (i == j) {
				px = px0;
				py = pyh - 1;
			}
			cv.setColor(color);
			// A fractional height below 1, for example 0.4, is raised to 1 so the int cast at
			// fillRect does not leave the body 0 px tall.
			if (height < 1)
				height = 1;
			cv.fillRect(px0, top, cw, (int) height);

		}
		drawOverlays(cv);
		cv.setColor(0xffffffff);
		cv.drawTextAt(textStyle, "#" + series.name, dpToPx(2), 0f);

		if (series.cursor >= series.viewStart && series.cursor <= series.endIndex)
			drawCursor(cv, px, py);

	}

	public FibonacciChartController getDrawer() {
		return this.drawer;
	}

	protected void drawHeikinAshi(CanvasDrawer cv) {
		ChartSeries series = getData(3);
		if (series == null)
			return;

		updateIfChanged();

		if (ownsData) {
			drawHorizontalGrid(cv);
		}
		drawDateLabels(cv);
		drawSubCharts(cv);

		int cw = (int) ((float) innerWidth / visibleCount * 2.0f / 3f);
		if (cw % 2 == 0)
			cw++;
		int dcw = cw / 2;
		int dcw2 = dcw + 1;
		int start = 0;

		// j is replaced by the cursor index a few lines below.
		int j = -1;
		int px = 0, py = 0;
		ChartSeries data = getShare();
		int ppos = data.viewStart;
		int end = data.endIndex;
		float minVal = series.getLowest();
		priceSpan = series.getHighest() - minVal;
		if (series.isMarked()) {
			minVal = series.getLowestBand();
			priceSpan = series.getHighestBand() - minVal;
		}

		float vmax = plotHeight / priceSpan;
		float hstep = (float) innerWidth / visibleCount;
		ppos = data.viewStart;
		// start briefly holds the cursor index, copied into j, and is then reset to count drawn
		// slots.
		start = data.cursor;
		j = start;
		int hl = (plotHeight / 2);
		// Step back up to four candles before the first visible one so the Heikin-Ashi averages
		// are warmed up. For example, viewStart 10 starts at 6, while viewStart 2 starts at 0.
		ppos = ppos - (ppos - 4 < 0 ? ppos : 4); // step back some candles
		start = 0;
		// -1 marks that no candle has been read yet.
		float prevHAClose = -1, prevHAOpen = -1;
		for (int i = ppos; i <= end; i++) {
			float open = series.getOpenAt(i);
			float close = series.getCloseAt(i);
			float high = series.getHigh(i);
			float low = series.getLowAt(i);

			// The first candle read has no predecessor, so it seeds both running values with its
			// own OHLC average.
			if (prevHAClose == -1) {
				prevHAOpen = (open + close + high + low) / 4;
				prevHAClose = prevHAOpen;
			}

			float haclose = (open + high + low + close) / 4;
			// The Heikin-Ashi open is the midpoint of the previous Heikin-Ashi open and close. The
			// close is the plain OHLC average, and the high is the larger of the real high and
			// this open.
			float haopen = (prevHAOpen + prevHAClose) / 2;
			// The wick runs from hahigh down to the real low, which is not adjusted.
			float hahigh = high > haopen ? high : haopen;

			// the earlier candles only seed the averages
			if (i >= data.viewStart) {
				// Heights are capped and a zero height set to 1, as in drawCandlestick, but from
				// the Heikin-Ashi open and close.
				float height = (haclose - haopen) * vmax;
				int color = 0;
				if (height > hl)
					height = hl;
				if (height == 0) {
					height = 1;
				}
				int top;
				if (height < 0) {
					color = Color.RED;
					height = -height;
					top = (int) (topPadding + plotHeight
							- (haopen - minVal) * vmax);
				} else {
					color = Color.GREEN;
					top = (int) (topPadding + plotHeight
							- (haclose - minVal) * vmax);
				}
				int px0 = (int) (candleGap + start * hstep - dcw
						+ controller.zoomLevel);
				int pyh = (int) (topPadding + plotHeight - (hahigh - minVal) * vmax);
				float phw = px0 + dcw2 - 1;
				cv.setColor(0xffffffff);
				cv.drawSegment(phw, pyh, phw,
						pyh + (int) ((hahigh - low) * vmax));
				if (i == j) {
					py = pyh - 1;
					px = px0;
				}
				cv.setColor(color);
				cv.fillRect(px0, top, cw, (int) height);
				// start advances only for drawn candles, so the warm-up candles take no horizontal
				// slot and bars line up with the other chart types.
				start++;
			}

			// The warm-up candles also pass their values on, so the first visible candle already
			// has a smoothed open.
			prevHAOpen = haopen;
			prevHAClose = haclose;
		}
		drawOverlays(cv);

		cv.setColor(0xffffffff);
		cv.drawTextAt(textStyle, "#" + series.getName(), dpToPx(2), 0f);
		if (series.cursor >= series.viewStart && series.cursor <= series.endIndex)
			drawCursor(cv, px, py);
	}

	protected void drawLine(CanvasDrawer cv) {
		ChartSeries series = getData(3);
		if (series == null)
			return;
		// The interleaved x,y buffer is rebuilt only when the data changed. Otherwise the last
		// buffer is redrawn as it is.
		if (updateIfChanged() && visibleCount > 0) {
			// Holds visibleCount x,y pairs as shorts, x at even and y at odd indices.
			outputBuffer = ensureCapacity(outputBuffer, visibleCount * 2);
			float minVal = series.getLowest();
			priceSpan = series.getHighest() - minVal;
			if (series.isMarked()) {
				minVal = series.getLowestBand();
				priceSpan = series.getHighestBand() - minVal;
			}
			float scaledHeight = plotHeight / priceSpan;
			float gapWidth = (float) innerWidth / visibleCount;

			for (int i = 0; i < visibleCount; i++) {
				float value = series.getCloseAt(series.viewStart + i);
				// For example, with gapWidth 12, point 3 sits at candleGap + 36 + zoomLevel.
				outputBuffer[i + i] = (short) (candleGap + i * gapWidth + controller.zoomLevel);
				outputBuffer[i + i + 1] = (short) (topPadding + plotHeight - (value - minVal)
						* scaledHeight);
			}
		}
		// Stays null until the first rebuild with changed data and visibleCount above 0; until
		// then nothing at all is drawn.
		if (outputBuffer == null)
			return;

		if (ownsData) {
			drawHorizontalGrid(cv);
		}
		drawDateLabels(cv);
		drawSubCharts(cv);

		cv.setColor(0xffa0a0a0);
		float lineWidth = 2;
		// Series with a period above 600 are drawn with a thinner line.
		if (series.getPeriod() > 600)
			lineWidth = 1;
		// The polyline uses visibleCount points from the buffer, one per visible close.
		cv.drawPolyline(outputBuffer, visibleCount, lineWidth);

		drawOverlays(cv);
		cv.setColor(0xffffffff);
		String s = "#" + series.name + " - " + series.getLabel();
		cv.drawTextAt(textStyle, s, dpToPx(2), 0f);

		int j = series.cursor;
		if (j >= series.viewStart && j <= series.endIndex) {
			int idx = series.cursor - series.viewStart;
			// Pair k of the buffer sits at indices 2k and 2k+1, with k counted from viewStart.
			int x = outputBuffer[idx + idx];
			int y = outputBuffer[idx + idx + 1];
			drawCursor(cv, x, y);
		}

	}

	/**
	 * Draws each bar as a high-low line plus a close tick, coloured yellow when close equals open,
	 * red when it fell and green when it rose; no open tick is drawn.
	 */
	protected void drawOhlc(CanvasDrawer cv) {
		ChartSeries series = getData(3);
		if (series == null)
			return;
		updateIfChanged();

		if (ownsData) {
			drawHorizontalGrid(cv);
		}
		drawDateLabels(cv);
		drawSubCharts(cv);

		int cw = (int) ((float) innerWidth / visibleCount * 2.0f / 3f);
		if (cw % 2 == 0)
			cw++;
		int dcw2 = cw / 2 + 1;

		int start = 0;
		int px = 0, py = 0;
		int xmax = innerWidth;
		ChartSeries data = getShare();
		int ppos = data.viewStart;
		int end = data.endIndex;
		float minVal = series.getLowest();
		priceSpan = series.getHighest() - minVal;
		if (series.isMarked()) {
			minVal = series.getLowestBand();
			priceSpan = series.getHighestBand() - minVal;
		}

		float vmax = plotHeight / priceSpan;
		float hstep = (float) xmax / visibleCount;
		ppos = data.viewStart;
		start = data.cursor;
		int j = start;

		start = 0;
		for (int i = ppos; i <= end; i++, start++) {
			float open = series.getOpenAt(i);
			float close = series.getCloseAt(i);
			float high = series.getHigh(i);
			float low = series.getLowAt(i);

			int color = 0;
			if (close == open)
				color = Color.YELLOW;
			else if (close < open)
				color = Color.RED;
			else
				color = Color.GREEN;
			// Bars are centred on the slot. The high-low line sits at x + dcw2 and the close tick
			// spans 2 * dcw2 - 1 px from x + 1.
			int x = (int) (candleGap + start * hstep - hstep / 2
					+ controller.zoomLevel);
			int y0 = (int) (topPadding + plotHeight - (high - minVal) * vmax);
			// High-low line
			cv.setColor(color);
			int xr = x + dcw2;
			cv.drawSegment(xr, y0, xr, y0 + (int) ((high - low) * vmax));
			if (i == j) {
				py = y0 - 1;
				px = x;
			}
			// Close
			int y1 = (int) (topPadding + plotHeight - (close - minVal) * vmax);
			// For example, cw 9 gives dcw2 5: the high-low line at x + 5 and the close tick from x
			// + 1 to x + 9.
			cv.drawHLine(x + 1, y1, 2 * dcw2 - 1);

		}
		drawOverlays(cv);
		cv.setColor(0xffffffff);
		cv.drawTextAt(textStyle, "#" + series.getName(), dpToPx(2), 0f);

		if (series.cursor >= series.viewStart && series.cursor <= series.endIndex)
			drawCursor(cv, px, py);
	}

	/**
	 * Like drawOhlc, but each bar carries an open tick to the left of the high-low line and a
	 * close tick to its right.
	 */
	protected void drawHlcBars(CanvasDrawer cv) {
		ChartSeries series = getData(3);
		if (series == null)
			return;
		updateIfChanged();
		if (ownsData) {
			drawHorizontalGrid(cv);
		}
		drawDateLabels(cv);
		drawSubCharts(cv);

		int cw = (int) ((float) innerWidth / visibleCount * 2.0f / 3f); // width
		if (cw % 2 == 0)
			cw++;
		int dcw2 = cw / 2 + 1; // half after
		int start = 0;

		int px = 0, py = 0;
		ChartSeries data = getShare();
		int ppos = data.viewStart;
		int end = data.endIndex;
		float minVal = series.getLowest();
		priceSpan = series.getHighest() - minVal;
		if (series.isMarked()) {
			minVal = series.getLowestBand();
			priceSpan = series.getHighestBand() - minVal;
		}

		float scaledHeight = plotHeight / priceSpan; // vmax
		float gapWidth = (float) innerWidth / visibleCount;
		ppos = data.viewStart;
		start = 0;

		int j = data.cursor;
		for (int i = ppos; i <= end; i++, start++) {
			float open = series.getOpenAt(i);
			float close = series.getCloseAt(i);
			float high = series.getHigh(i);
			float low = series.getLowAt(i);

			int color = 0;
			if (close == open)
				color = Color.YELLOW;
			else if (close < open)
				color = Color.RED;
			else
				color = Color.GREEN;
			// Each bar starts half a slot left of its slot position, as in drawOhlc.
			int x = (int) (candleGap + start * gapWidth - gapWidth / 2
					+ controller.zoomLevel);
			int y0 = (int) (topPadding + plotHeight - (high - minVal) * scaledHeight);
			// High-low line
			cv.setColor(color);
			int xr = x + dcw2;
			cv.drawSegment(xr, y0, xr, y0 + (int) ((high - low) * scaledHeight));
			if (i == j) {
				py = y0 - 1;
				px = x;
			}
			// Left half: open
			int y1 = (int) (topPadding + plotHeight - (open - minVal) * scaledHeight);
			// The open tick lies left of the high-low line and the close tick to its right, each
			// dcw2 px wide.
			cv.drawHLine(x, y1, dcw2);
			// Right half: close
			y1 = (int) (topPadding + plotHeight - (close - minVal) * scaledHeight);
			// For example, dcw2 5 puts the open tick on x..x + 4, the line at x + 5 and the close
			// tick on x + 6..x + 10.
			cv.drawHLine(xr + 1, y1, dcw2);

		}
		drawOverlays(cv);

		cv.setColor(0xffffffff);
		cv.drawTextAt(textStyle, "#" + series.getName(), dpToPx(2), 0f);

		if (series.cursor >= series.viewStart && series.cursor <= series.endIndex)
			drawCursor(cv, px, py);
	}

	/**
	 * Sub-charts paint in list order, so later entries cover earlier ones.
	 */
	void drawSubCharts(CanvasDrawer cv) {
		if (subCharts != null) {
			for (int i = 0; i < subCharts.size(); i++) {
				ChartView o = (ChartView) subCharts.get(i);
				o.drawContent(cv);
			}
		}
	}

	/**
	 * Last touch position from down, move or up; the cursor label and range box read it.
	 */
	int touchX2 = 0, touchY2 = 0;

	/**
	 * Draws a vertical line at the selected index and a horizontal line at the last touch y, then
	 * a price label.
	 */
	void drawCursorLabel(CanvasDrawer cv) {
		if (!renderCursor) return;
		cv.setColor(0x90909040);
		ChartSeries s = getShare(); 
		float fx = indexToX(s.getCurrentIndex());
		cv.drawSegment(fx, 0f, fx, getH());
		cv.drawHLine(0, touchY2, getW());
		// The price label appears only after a touch at a nonzero x that falls on a visible bar.
		if (s != null && touchX2 != 0) {
			// The label shows the price at the touch height, not the close of the selected bar.
			float value = yToPrice(touchY2);
			int selectedIndex = (int) xToIndex(touchX2);
			if (selectedIndex >= s.viewStart && selectedIndex <= s.endIndex) {
				String str = String.format("%.1f", value);
				cv.setColor(0xa0000000);
				int wx = AppUtil.getTextWidth(str, controller.getFontSmall());
				float left = 2;
				cv.fillRect(left, touchY2 - 15, wx, controller.getFontSmall().getHeight());
				cv.setColor(0xffff8000);
				cv.drawTextAt(controller.getFontSmall(), str, left, touchY2
						- dpToPx(15));
			}
		}

	}
	boolean rangeSelected = false;
	/**
	 * Range ends are x positions in pixels, turned into indices with xToIndex; -1 means unset.
	 */
	int rangeStart = -1, rangeEnd = -1;

	void drawOverlays(CanvasDrawer cv) {
		if (overlays != null) {
			for (int i = 0; i < overlays.size(); i++) {
				ChartView o = (ChartView) overlays.get(i);
				o.drawContent(cv);
			}
		}
		// The SMA draws after the overlays and before the volume chart, which paints last.
		if (smaIndicator != null) {
			smaIndicator.drawContent(cv);
		}
		if (overlayChart != null) {
			// The overlay's top padding is reset to 4 dp on every draw.
			overlayChart.topPadding = (int) AppUtil.dpToPixelsRounded(4);
			overlayChart.drawContent(cv);
		}
	}

	void drawRangeInfo(CanvasDrawer cv) {
		if (rangeSelected && rangeStart >= 0 && rangeEnd >= 0) {
			// Ordering the endpoints lets the range be dragged in either direction.
			int rangeLeft = rangeStart < rangeEnd ? rangeStart : rangeEnd;
			int rangeRight = rangeStart > rangeEnd ? rangeStart : rangeEnd;
			cv.setColor(0x60803000);
			cv.fillRect(rangeLeft, 0f, rangeRight - rangeLeft, getH());
			// i1 and i2 come from the ordered pixel ends rather than from rangeStart and rangeEnd
			// directly.
			int i1 = (int) xToIndex(rangeLeft);
			int i2 = (int) xToIndex(rangeRight);
			ChartSeries s = getShare();
			if (s != null) {
				// The end index is clamped to the last visible bar. Price and volume are read from
				// the first to the last index of the range.
				if (i2 > s.endIndex) {
					i2 = s.endIndex;
				}
				// The change uses the closes at the two ends, and the percentage is relative to
				// the close at i1.
				float d1 = s.getCloseAt(i1);
				int date1 = s.getFlagAt(i1);
				float d2 = s.getCloseAt(i2);
				int date2 = s.getFlagAt(i2);
				float size = d2 - d1;
				float percentage = 0;
				// A zero starting close leaves the percentage at 0 instead of dividing by zero.
				if (d1 != 0) {
					percentage = 100 * size / d1;
				}
				StringBuffer sb = AppUtil.resetTextBuffer();
				TextStyle ts = controller.getFontSmall();
				// The text starts at rangeEnd, the end as dragged, and 50 px above the last touch
				// y.
				int left = rangeEnd, top = touchY2 - 50;
				// The text block starts at least 160 px from the right edge so it stays on screen.
				if (rangeEnd + 160 > getW()) {
					left = getW() - 160;
				}
				cv.setColor(0xffff8000);
				// The first line gives day and month of both ends and the bar count i2 - i1.
				sb.append(String.format("ng\ufffdy: %2d/%d - %2d/%d (%d)",
						AppUtil.getDay(date1), AppUtil.getMonth(date1),
						AppUtil.getDay(date2), AppUtil.getMonth(date2), i2 - i1));
				cv.drawTextAt(ts, sb.toString(), left, top);
				sb.setLength(0);
				if (size > 0) {
					// The change is shown divided by 10. For example, closes 200 and 210 give a
					// size of 10, shown as 1.0, and 5 percent.
					sb.append(String.format("price: +%1f (%1f%%)", size / 10,
							percentage));
				} else {
					sb.append(String.format("price: %1f (%1f%%)", size / 10,
							percentage));
				}
				top += 15;
				cv.drawTextAt(ts, sb.toString(), left, top);
				long vol = 0;
				// Volume is summed over both ends inclusive into a long.
				for (int k = i1; k <= i2; k++) {
					vol += s.getVolumeAt(k);
				}
				String info = AppUtil.formatThousands((double) vol);
				sb.setLength(0);
				sb.append(String.format("vol: %s", info));
				top += 15;
				cv.drawTextAt(ts, sb.toString(), left, top);
			}
		}
	}

	/**
	 * Passes the new size to every attached chart; sub-charts and the SMA copy this view's size
	 * through setSize.
	 */
	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		if (subCharts == null)
			return;
		for (int i = 0; i < subCharts.size(); i++) {
			ChartView o = (ChartView) subCharts.get(i);
			o.setSize(this);
		}
		if (smaIndicator != null) {
			smaIndicator.setSize(this);
		}
		if (overlayChart != null) {
			// The volume overlay keeps the lower half of this view. Other attached charts take its
			// full size.
			overlayChart.setDefaultSize(getW(), getH() / 2);
			overlayChart.setOffsets(0, getH() / 2);
		}
	}

	@Override
	public void setChartType(int type) {
		super.setChartType(type);
		// Top padding stays at alternatePadding whatever the chart type.
		this.topPadding = this.alternatePadding;
	}

	public void setCursorType(int type) {
	}

	/**
	 * Switches onTouchUp between the base release handling and the drawer release logic.
	 */
	public void setIsMasterChart(boolean flag) {
		this.masterChart = flag;
	}

	/**
	 * The base class stores the series first; the drawer is created here when drawing is enabled
	 * and not yet present.
	 */
	@Override
	public void setShare(ChartSeries share) {
		super.setShare(share);
		if (drawerEnabled) {
			if (drawer == null) {
				drawer = new FibonacciChartController();
			}
			// The share is passed on to the drawer, every sub-chart, the SMA and the volume
			// overlay so they all plot the same series.
			drawer.attach(this, controller.getFontSmall(), share);
		}

		// Sub-charts get the new series whether or not drawing is enabled.
		for (int i = 0; i < subCharts.size(); i++) {
			ChartView o = (ChartView) subCharts.get(i);
			o.setShare(share);
		}
		if (smaIndicator != null) {
			smaIndicator.setShare(share);
		}
		if (overlayChart != null) {
			overlayChart.setShare(share);
		}
	}

	/**
	 * The cursor line and info box are drawn only when the cursor index is visible, while the
	 * range box is drawn either way.
	 */
	protected void drawCursor(CanvasDrawer cv, int x, int y) {
		if (!renderCursor) return;
		if (!this.showCursor) {
			return;
		}
		ChartSeries series = getShare();
		if (series == null)
			return;

		int j = series.cursor;
		if (j >= series.viewStart && j <= series.endIndex) {
			drawCursorLabel(cv);
			drawInfoBox(cv);
		}

		drawRangeInfo(cv);
	}

	/**
	 * Moves count only after a touch down has set renderPending.
	 */
	@Override
	public boolean onTouchMove(int x, int y) {
		if (!renderPending)
			return false;

		touchX2 = x;
		touchY2 = y;

		ChartSeries data = getShare();
		if (data == null)
			return false;
		// Drawer gestures take precedence over cursor selection.
		if (drawerEnabled && drawer != null && drawer.isEnabled()) {
			if (drawer.onDrag(x, y)) {
				if (listener != null) {
					listener.onEvent(this, 90, 0, null);
				}
				return false;
			}
		}
		// With the cursor off, a move the drawer does not take changes nothing but still returns
		// true.
		if (cursorEnabled) {
			int p = data.getCurrentIndex();
			selectAt(x, y);
			// The listener hears only about a change of the selected index. A move within the same
			// index just repaints.
			if (data.getCurrentIndex() != p) {
				if (listener != null) {
					listener.onEvent(this, 90, 0, null);
				}
			} else {
				invalidate();
			}
		}
		return true;
	}
	

	/**
	 * A press the drawer takes returns true, unlike a drag or release it takes, which return
	 * false.
	 */
	@Override
	public boolean onTouchDown(int x, int y) {
		touchX2 = x;
		touchY2 = y;

		ChartSeries data = getShare();
		if (data == null)
			return false;
		// renderPending is set only once a series is present, so moves over an empty chart stay
		// ignored.
		renderPending = true;
		if (drawerEnabled && drawer != null && drawer.isEnabled()) {
			if (drawer.onPress(x, y)) {
				if (listener != null) {
					listener.onEvent(this, 90, 0, null);
				}
				return true;
			}
		}
		// A press that keeps the same index does not repaint, unlike a move.
		if (cursorEnabled) {
			int p = data.getCurrentIndex();
			selectAt(x, y);
			if (data.getCurrentIndex() != p) {
				if (listener != null) {
					listener.onEvent(this, 90, 0, null);
				}
			}
		}
		return true;
	}

	/**
	 * Turning the SMA on sizes it from this view at once; if the view has no width yet,
	 * drawContent rebuilds it later. Both directions rewrite the attached file.
	 */
	public void toggleSma() {
		if (smaIndicator != null) {
			smaIndicator = null;
		} else {
			smaIndicator = new OscillatorView(getContext(), textStyle);
			smaIndicator.setSize(this);
			smaIndicator.setShare(share);
			smaIndicator.setChartType(4);
			AppUtil.logTrace("---------------SMA is ON");
		}
		saveAttachedCharts();
		invalidate();
	}

	/**
	 * The drawer's selection is cleared on every two-pointer event, even when drawing is disabled.
	 */
	@Override
	public void onTwoPointers(PointF a, PointF b) {
		if (drawer != null)
			drawer.clearSelection();
		// A null first pointer means the fingers lifted, which resets the pinch baseline.
		if (a == null) {
			// fingers up:
			lastPinchDistance = 0;
		} else if (share != null) {
			// Only the horizontal distance between the fingers counts.
			float distance = Math.abs(a.x - b.x);
			if (lastPinchDistance == 0) {
				lastPinchDistance = distance;
			}
			// px is positive when the fingers are closer together than the baseline.
			int px = (int) (lastPinchDistance - distance);
			if (px == 0)
				return;
			int qty = pixelToIndex(px);
			// The baseline moves only once the pinch covers at least one bar. Smaller movements
			// keep adding up until they do.
			if (qty != 0)
				lastPinchDistance = distance;
			// For example, period 10 with qty -6 gives 4, so the period stays at 10.
			int val = share.getPeriod() + qty;
			// The period is never set to 5 or less.
			if (val > 5) {
				share.setPeriod(val);
			}
			invalidate();
		}
	}

	@Override
	public String getTitle() {
		return "";
	}

	/**
	 * Does nothing without a series; otherwise it turns the given chart type off if present and on
	 * if not.
	 */
	public void toggleSubChart(int type) {
		if (getShare() == null)
			return;
		boolean removed = false;
		// Only the first sub-chart of the type is removed. If none matches, one is added, and the
		// choice is saved either way.
		for (int i = 0; i < subCharts.size(); i++) {
			if (((ChartView) subCharts.get(i)).getChartType() == type) {
				subCharts.removeAt(i);
				removed = true;
				break;
			}
		}
		// The volume chart lives in overlayChart, not in subCharts.
		if (type == 12 && overlayChart != null) {
			overlayChart = null;
			removed = true;
		}
		if (removed) {
			saveAttachedCharts();
			invalidate();
		} else {
			// addSubChart repaints on its own, so only saving follows the add.
			addSubChart(type);
			saveAttachedCharts();
		}
	}

	/**
	 * Runs from the constructor, so charts added here get this view's size and series at that
	 * moment; onSizeChanged and setShare update them later.
	 */
	public void loadAttachedCharts() {

		// File layout is an int version (only 1 is accepted), an int count, that many chart type
		// ints, then a boolean for the SMA. It must match saveAttachedCharts.
		DataReader dis = FileStore.read(DataPaths.dataDir, "attached");
		if (dis == null)
			return;

		// Any other version leaves the current attached charts untouched.
		int i = dis.readInt();
		if (i != 1)
			return;
		int count = dis.readInt();
		boolean add = false;
		for (i = 0; i < count; i++) {
			add = false;
			int ci = dis.readInt();
			for (int k = 0; k < subCharts.size(); k++) {
				ChartView o = (ChartView) subCharts.get(k);
				if (o.getChartType() == ci) {
					add = true;
					break;
				}
			}
			// Types already attached are skipped, so duplicate entries load once.
			if (add) {
				continue;
			} else {
				addSubChart(ci);
			}
		}
		boolean flag = dis.readBoolean();
		if (flag) {
			// smaIndicator is cleared first so toggleSma always creates it. That call also
			// rewrites the file.
			smaIndicator = null;
			toggleSma();
		}
	}

	/**
	 * There is no duplicate check here; toggleSubChart and loadAttachedCharts look for an existing
	 * type first.
	 */
	public void addSubChart(int type) {
		Context ctx = getContext();
		// drawSubCharts paints in list order. Charts inserted at 0 therefore paint under those
		// pushed at the end. Unknown types add nothing and only repaint.
		if (40 == type) {
			PivotPoints pt = new PivotPoints(ctx, textStyle);
			pt.setSize(this);
			pt.setShare(share);
			subCharts.push(pt);
		}
		if (28 == type) {
			SeriesChart bl = new SeriesChart(ctx, textStyle);
			bl.setSize(this);
			bl.setShare(share);
			subCharts.push(bl);
		}
		if (23 == type) {
			PriceDistributionChart bl = new PriceDistributionChart(ctx, textStyle);
			bl.setSize(this);
			bl.setShare(share);
			subCharts.push(bl);
		}
		if (19 == type) {
			PointChart bl = new PointChart(ctx, textStyle);
			bl.setSize(this);
			bl.setShare(share);
			// Each insert at 0 goes in front of earlier inserts, so the newest of types 19, 6 and
			// 8 paints first.
			subCharts.insert(bl, 0);
		}
		if (6 == type) {
			BollingerChart bl = new BollingerChart(ctx, textStyle);
			// Only the Bollinger chart has its offsets set to 0, 0 before sizing.
			bl.setOffsets(0, 0);
			bl.setSize(this);
			bl.setShare(share);
			subCharts.insert(bl, 0);
		}
		if (8 == type) {
			IchimokuChart bl = new IchimokuChart(ctx, textStyle);
			bl.setSize(this);
			bl.setShare(share);
			subCharts.insert(bl, 0);
		}
		if (7 == type) {
			AppUtil.logTrace("----------------PARABOLLIC 011111");
			ParabolicSarChart bl = new ParabolicSarChart(ctx, textStyle);
			bl.setSize(this);
			bl.setShare(share);
			subCharts.push(bl);
			AppUtil.logTrace("----------------PARABOLLIC 00000");
		}
		
		if (35 == type) {
			AppUtil.logTrace("----------------PARABOLLIC 011111");
			ParabolicChart bl = new ParabolicChart(ctx, textStyle);
			bl.setSize(this);
			bl.setShare(share);
			subCharts.push(bl);
			AppUtil.logTrace("----------------PARABOLLIC 00000");
		}
		
		// The volume chart replaces overlayChart instead of joining subCharts. It covers the lower
		// half, drawn at 30% alpha.
		if (12 == type) {
			VolumeChart vc = new VolumeChart(ctx, textStyle);
			// The size uses this view's current height; onSizeChanged recomputes both halves
			// later.
			vc.setOffsets(0, getH() / 2);
			vc.setDefaultSize(getW(), getH() / 2);
			vc.setShare(share);
			overlayChart = vc;
			overlayChart.setAlpha(0.3f);
		}

		invalidate();
	}

	/**
	 * Looks only in subCharts, so it returns false for the volume chart held in overlayChart.
	 */
	public boolean hasSubChart(int type) {
		for (int i = 0; i < subCharts.size(); i++) {
			if (((ChartView) subCharts.get(i)).getChartType() == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the layout loadAttachedCharts reads. Only subCharts types and the SMA flag are
	 * recorded.
	 */
	void saveAttachedCharts() {
		DataWriter dos = new DataWriter(1000);
		dos.writeInt(1); // version
		// The count is subCharts.size(), so loading reads exactly as many type entries as were
		// written.
		dos.writeInt(subCharts.size());
		for (int i = 0; i < subCharts.size(); i++) {
			dos.writeInt(((ChartView) subCharts.get(i)).getChartType());
		}
		// The SMA flag is written last, after every type, matching the read order.
		dos.writeBoolean(hasSma());

		FileStore.write(dos, DataPaths.dataDir, "attached");
	}
}
