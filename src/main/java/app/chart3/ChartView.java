package app.chart3;

import android.content.Context;
import android.view.View;

import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.ui.CanvasDrawer;
import app.ui.EventCallback;
import app.ui.ObjectStack;
import app.font.TextStyle;
import app.util.AppUtil;
import app.util.DensityUtil;
import xframe.ui.xDrawView;

/**
 * Draws one ChartSeries held in share. updateIfChanged turns the visible range into plot sizes, a
 * vertical scale and five grid levels. indexToX, priceToY and their inverses map between bar
 * indices, prices and pixels. The draw helpers paint grids, date labels, a marker line, an info
 * box and filled areas through a CanvasDrawer. The horizontal pixel offset is read from the shared
 * ChartState instance (controller.zoomLevel), which touch drags change.
 */
public class ChartView extends xDrawView {
	protected int chartType;

	/**
	 * Visible bar count seen by the last updateIfChanged. The constructor sets it to -1 so it
	 * cannot equal the count of a series with at least one visible bar, which forces the first
	 * call to recompute.
	 */
	protected int lastCount;


	/**
	 * The info strings are filled by updateInfoAt and drawn line by line by drawInfoBox.
	 */
	protected String infoDate;
	protected String infoOhlc;
	protected String infoHighLow;
	protected ChartSeries share;

	protected int volumeBarWidth;
	/**
	 * Hash of the series at the last updateIfChanged. updateBounds overwrites it so that the next
	 * updateIfChanged normally sees a change and rescales with the new sizes.
	 */
	protected int lastHash;


	protected String title;
	protected TextStyle textStyle;

	public boolean disabled;
	int offsetX, offsetY;
	/**
	 * Fallback size returned by getW and getH while the view has no laid-out width or height.
	 */
	int defaultWidth, defaultHeight;

	/**
	 * plotHeight is the view height minus topPadding above and below. plotWidth is the width minus
	 * 22dp. innerWidth further removes candleGap on both sides and is the span that points are
	 * spread across.
	 */
	protected int plotHeight;
	protected int plotWidth;
	protected int innerWidth;


	/**
	 * Becomes topPadding for the chart types listed in setChartType; the constructor replaces the
	 * 5 with 10dp in pixels.
	 */
	public int alternatePadding = 5;

	/**
	 * Left margin before the first bar, also subtracted at the right when bar widths are computed.
	 */
	public int candleGap = 2;


	/**
	 * Vertical value range from the last updateIfChanged: highest minus lowest, or the band range
	 * when the series is marked. computePoints uses it when it does not scale by its own data.
	 */
	protected float priceSpan;

	public boolean ownsData;

	protected boolean renderPending = false;
	protected boolean showSecondLine = false;
	public boolean showGrid = false;
	/**
	 * Five price levels and their y pixels, filled by updateIfChanged and read by
	 * drawHorizontalGrid.
	 */
	protected float[] gridValues = new float[5];
	protected int[] gridPixels = new int[5];
	public boolean showInfoBox = true;

	public boolean showDateLabels;
	public boolean showMarkerLine;
	public boolean showLabels = true;
	boolean touched = false;
	/**
	 * Scratch polygon buffer shared by the four fill methods, grown by ensureCapacity and reused
	 * across calls.
	 */
	protected short[] segmentBuffer;
	protected short[] outputBuffer;
	protected short[] pointBufferA;
	protected short[] pointBufferB;
	protected ChartState controller;
	protected int touchX;
	protected int touchY;
	protected String markerText;

	protected String infoVolume;
	/**
	 * Number of bars across the plot, capped at 10000 by updateIfChanged. A value of 0 means not
	 * yet known; scaleIndex and scaleValue then fill it from the series.
	 */
	protected int visibleCount;
	protected float scaleFactor;
	protected boolean renderCursor;
	public boolean showCursor;
	public int topPadding = 5;


	/**
	 * The pixel values set here replace the field initialisers, and lastCount = -1 makes the first
	 * updateIfChanged do its work.
	 */
	public ChartView(Context context, TextStyle style) {
		super(context);
		topPadding = (int) AppUtil.dpToPixelsRounded(4);

		candleGap = (int) AppUtil.dpToPixelsRounded(2);

		alternatePadding = (int) AppUtil.dpToPixelsRounded(10);

		this.textStyle = style;

		this.renderCursor = true;
		this.showCursor = true;

		this.lastCount = -1;

		this.controller = ChartState.getInstance();

		setBackgroundColor(0xff000000);

	}


	/**
	 * Recomputes plot geometry from the current size; invalidate calls this before every redraw.
	 * With 1dp = 2px and a 400px width: plotWidth = 400 - 44 = 356, candleGap = 4, innerWidth =
	 * 348.
	 */
	public void updateBounds() {


		lastHash = 0x0fffffff;

		plotWidth = getW() - (int) AppUtil.dpToPixelsRounded(22);
		plotHeight = getH() - topPadding * 2;

		innerWidth = plotWidth - (candleGap * 2);
	}

	/**
	 * Converts a whole number of bars to pixels. With 348px across 87 bars, each bar is 4.0px, so
	 * delta 10 gives 40.
	 */
	public int scaleIndex(int delta) {

		// Fills visibleCount lazily so a call made before updateIfChanged still has a bar count
		// when a series is set.
		if (visibleCount == 0) {
			ChartSeries data = getShare();
			if (data != null) {
				visibleCount = data.endIndex - data.viewStart + 1;
			}
		}
		return (int) (delta * ((float) (plotWidth - candleGap * 2) / visibleCount));
	}

	/**
	 * Walks the visible bars and finds period breaks with the find* helpers. At each break it
	 * draws a dashed vertical line and a small date label. It returns early for a marked series.
	 */
	protected void drawDateLabels(CanvasDrawer canvas) {
		if (!showDateLabels) {
			return;
		}

		if (this.getData(3) == null) {
			return;
		}
		ChartSeries data = getShare();
		if (data.isMarked()) {
			return;
		}

		int bottomY = getH() - 4;
		int n = data.viewStart;
		int rawPeriod = data.getPeriod();
		int period = rawPeriod;
		int flag = 0;

		// Candidate label intervals; the trailing -1 ends the search loop below.
		int[] list = {
				1,
				ChartSeries.rangeB,
				ChartSeries.rangeC,
				ChartSeries.rangeD,
				ChartSeries.rangeE,
				ChartSeries.rangeF,
				ChartSeries.rangeG,
				-1
		};


		// first interval after the daily one that covers the series period
		int i = 1;
		while (list[i] != -1) {
			if (list[i] >= period) {
				period = list[i];
				break;
			}
			i++;
		}
		// When no interval reaches the series period, labels fall back to the daily case (period
		// 1).
		if (list[i] == -1) {
			period = 1;
		}


		// Any period beyond rangeF always uses the rangeG layout, overriding the search result.
		if (rawPeriod > ChartSeries.rangeF) {
			period = ChartSeries.rangeG;
		}


		StringBuilder sb = new StringBuilder(100);
		int step = 0;
		// Each branch moves n to the next break and sets step, the extra bars skipped after a
		// drawn label before searching again. The daily case keeps n and uses step 0, so every bar
		// is a candidate.
		while (n < data.endIndex) {
			if (period == 1) {
				// daily: no break search, every bar is a candidate
			} else if (period == ChartSeries.rangeB) {
				n = findWeekStart(data, n);

				step = 2;

			} else if (period == ChartSeries.rangeC) {
				n = findMonthStart(data, n);
				step = 2;
			} else if (period == ChartSeries.rangeD) {
				n = findMonthStart(data, n);
				step = 30;

			} else if (period == ChartSeries.rangeE) {
				n = findHalfYearStart(data, n);
				step = 10;

			} else if (period == ChartSeries.rangeF) {
				n = findHalfYearStart(data, n);
				// only every third break gets a label
				flag++;
				// flag counts breaks 1, 2, 0, so the third, sixth and later multiples of three are
				// drawn.
				if (flag == 3)
					flag = 0;
				step = 16;

			} else if (period == ChartSeries.rangeG) {
				n = findHalfYearStart(data, n);

				step = 100;
			}

			// A find helper returns -1 when no further break exists, which ends the labels.
			if (n == -1 || n >= data.endIndex)
				break;


			if (flag == 0) {


				// packed as year << 16 | month << 8 | day
				int ymd = data.getFlagAt(n);
				int day = ymd & 0xff;
				int month = (ymd >> 8) & 0xff;
				int year = (ymd >> 16) & 0xffff;

				// month is decremented and printed as month + 1, so the stored month number is
				// what appears. The year keeps two digits. With %2d, day 5 and month 3 print as "
				// 5/ 3".
				month--;
				year = year % 100;

				sb.setLength(0);

				if (period == ChartSeries.rangeG) {
					sb.append(String.format("%2d/%2d", month + 1, year));
				} else {
					sb.append(String.format("%2d/%2d", day, month + 1));
				}

				String text = sb.toString();

				// The line runs from 10dp below the top to 4px above the bottom. The text sits 4dp
				// left of it and one small-font line above the bottom.
				int x = indexToX(n);
				canvas.setColor(0x40808080);
				canvas.drawDashedLine(x, dpToPx(10), x, bottomY, 0.5f);

				canvas.setColor(0xffa0a0a0);
				TextStyle style = controller.getFontSmall();
				canvas.drawTextAligned(style, text, x - dpToPx(4), bottomY - style.getLineHeight(), 4);
				// Together with n++ below, the next search starts step + 1 bars after the labelled
				// break.
				n += step;
			}

			n++;

		}

	}


	/**
	 * Ignores its argument and always returns share, so getData(0) and getData(3) give the same
	 * series.
	 */
	protected ChartSeries getData(int i) {
		return share;
	}

	/**
	 * Uses gridValues and gridPixels from the last updateIfChanged; both arrays hold zeros until
	 * that has run. Labels use one decimal and are right-aligned by drawTextAt.
	 */
	protected void drawHorizontalGrid(CanvasDrawer canvas) {
		if (this.getData(3) == null) {
			return;
		}

		canvas.setStrokeWidthScaled(1.0f);

		for (int i = 0; i < 5; i++) {
			canvas.setColor(0x90525252);
			canvas.drawDashedLine(0, gridPixels[i], plotWidth, gridPixels[i], 0.5f);

			String label = String.format("%.1f", gridValues[i]);
			canvas.setColor(0xffa0a0a0);
			drawTextAt(canvas, label, gridPixels[i]);
		}
	}

	public void setOffsets(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	public void setDefaultSize(int x, int y) {

		defaultWidth = x;
		defaultHeight = y;

	}


	/**
	 * Pixel width of one bar; returns 0 until visibleCount is known.
	 */
	float getCandleW() {
		int sz = plotWidth - (candleGap * 2);
		if (visibleCount == 0) {
			return 0;
		}
		return (float) sz / visibleCount;
	}

	public int getChartType() {
		return chartType;
	}


	@Override
	public int getH() {
		// getHeight is 0 before layout, so defaultHeight stands in until then.
		return getHeight() <= 0 ? defaultHeight : getHeight();
	}

	protected int getInternalW() {
		return plotWidth;
	}

	protected ChartSeries getShare() {
		return share;
	}

	public String getTitle() {
		return title;
	}


	@Override
	public int getW() {
		return getWidth() <= 0 ? defaultWidth : getWidth();
	}

	@Override
	public void invalidate() {

		// Recomputing bounds first lets size changes reach plotWidth and plotHeight before the
		// redraw.
		updateBounds();

		super.invalidate();
	}

	/**
	 * Switches topPadding between alternatePadding and 4dp. Geometry picks it up on the next
	 * updateBounds or updateIfChanged.
	 */
	public void setChartType(int type) {
		this.chartType = type;

		// these chart types use the larger top padding
		if (type == 4 || type == 6 || type == 28 || type == 7 || type == 35 || type == 8 || type == 23 || type == 40)
			topPadding = alternatePadding;
		else
			topPadding = DensityUtil.dpToPx(4);

	}

	public void setRenderCursor(boolean cursor) {
		this.renderCursor = cursor;
	}

	public void setShare(ChartSeries data) {
		this.share = data;
		// updateBounds also resets lastHash, so the new series is rescaled on the next
		// updateIfChanged.
		updateBounds();
	}

	/**
	 * Adopts defWnd's effective width, height and top padding as this view's fallback size and
	 * padding.
	 */
	public void setSize(ChartView defWnd) {

		defaultWidth = defWnd.getW();
		defaultHeight = defWnd.getH();
		topPadding = defWnd.topPadding;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public boolean onTouchUp(int x, int y) {
		// Ends the drag; onTouchMove ignores moves until the next onTouchDown.
		this.touched = false;
		return true;
	}

	/**
	 * Draws nine horizontal and nine vertical lines at tenths of the view. For example, a 500px
	 * height gives rows at y 50, 100, … 450. Horizontal lines stop 40dp short of the right edge.
	 */
	public void drawGrid(CanvasDrawer canvas) {
		canvas.setColor(0x90525252);
		int h = getH();
		int w = getW();
		int sx = h / 10;
		int sy = w / 10;
		int y = sx;
		int x = sy;

		//grid line
		for (int i = 0; i < 9; i++) {
			canvas.drawHorizontalLine(0, y, getW() - dpToPx(40), 0.5f);
			canvas.drawVLine( x, 0, h);

			y += sx;
			x += sy;
		}
	}


	/**
	 * Draws a vertical line at the series' current bar and a horizontal line at the last touch y.
	 * It then draws markerText in a dark box when set, and finally the legend titles at (2, 0).
	 */
	protected void drawMarkerLine(CanvasDrawer canvas) {

		if (!showMarkerLine)
			return;

		ChartSeries data = getData(3);
		if (data == null)
			return;

		int cur = data.getCurrentIndex();
		int x = indexToX(cur);
		int h = getH();


		canvas.setColor(0x90909040);
		canvas.drawSegment(x, 0, x, h);


		canvas.setColor(0xff808080);
		canvas.drawHorizontalLine(0, this.touchY, getW(), 0.5f);

		if (markerText != null & (touchY != 0 & touchY != 0)) {
			int my = touchY;
			int mx = touchX;
			// Near the top edge the box would start above the view, so it is moved down 12 and
			// right 6.
			if (my < 12) {
				my += 12;
				mx += 6;
			}

			canvas.setColor(0xa0000000);

			int width = AppUtil.getTextWidth(markerText, controller.getFontSmall());

			canvas.fillRect(mx, my - 12, width, controller.getFontSmall().getLineHeight());

			canvas.setColor(0xffff8000);
			canvas.drawTextAt(controller.getFontSmall(), markerText, mx, my - dpToPx(12));
		}

		if (this.showLabels)
			drawTitles(canvas, 2, 0);
	}

	/**
	 * Inverse of priceToY, measuring y up from the plot bottom (plotHeight + topPadding). It uses
	 * the series' highest and lowest, not the band range. With topPadding 8, plotHeight 400 and
	 * prices 10..20, y 208 gives yt 200, so 10 + 200 * 10 / 400 = 15.
	 */
	public float yToPrice(int y) {

		ChartSeries data = getData(3);
		if (data == null)
			return 0;

		float priceSpan = data.getHighest() - data.getLowest();

		int yt = plotHeight + this.topPadding - y;
		return data.getLowest() + (yt * priceSpan / plotHeight);
	}

	/**
	 * Bar index to x: pixels for the bars past viewStart, plus the left gap, plus the shared pixel
	 * offset.
	 */
	protected int indexToX(int n) {
		if (getData(3) == null)
			return 0;
		int x = scaleIndex(n - this.getData(3).viewStart);

		return this.candleGap + x + controller.zoomLevel;
	}

	/**
	 * Same bar-to-pixel scale as scaleIndex but for fractional bar counts; valueToX uses it.
	 */
	protected int scaleValue(float delta) {
		if (visibleCount == 0) {
			ChartSeries data = getShare();
			if (data != null) {
				visibleCount = data.endIndex - data.viewStart + 1;
			}
		}
		return (int) (delta * ((float) (plotWidth - candleGap * 2) / visibleCount));
	}

	/**
	 * Truncates the x position to a bar index and clamps it to the last bar. Negative indices and
	 * y outside the view change nothing.
	 */
	protected void selectAt(int x, int y) {
		int h = getH();
		if (this.getData(3) == null)
			return;
		if (y > 0 && y < h) {
			float v = xToIndex(x);
			int n = (int) v;
			if (n >= this.getData(0).getCount()) {
				n = this.getData(0).getCount() - 1;
			}
			if (n >= 0) {
				getData(0).setCurrent(n);
			}
		}
	}


	/**
	 * Returns the same array when it is large enough. Otherwise it returns a new one without
	 * copying, which works because callers write from index 0.
	 */
	protected short[] ensureCapacity(short[] buffer, int size) {
		if (buffer != null && buffer.length >= size) {
			return buffer;
		}
		return new short[size];
	}

	/**
	 * points holds interleaved x,y pairs. Each run of points with y <= baseline (at or above the
	 * line on screen) becomes a polygon closed at the baseline. Its side edges start and end
	 * halfway between neighbouring x values; the first point only supplies prevX. Example,
	 * baseline 100, xs 0,10,20,30, ys 120,90,80,110: the vertices are (5,100), (10,90), (20,80),
	 * (25,100), filled as 4 points.
	 */
	void fillAboveRed(CanvasDrawer canvas, short[] points, int numPoints, short baseline) {
		// Each point adds at most one vertex (two shorts), plus the opening and closing baseline
		// vertices; 20 spare slots cover those.
		segmentBuffer = ensureCapacity(segmentBuffer, 20 + numPoints * 2);
		int segIdx = 0;

		short prevX = points[0];

		canvas.setColor(0x80FF0000);

		for (int i = 1; i < numPoints; i++) {
			short currX = points[i * 2];
			short currY = points[i * 2 + 1];

			if (currY <= baseline) {
				if (segIdx == 0) {
					segmentBuffer[segIdx * 2] = (short) (prevX + (currX - prevX) / 2);
					segmentBuffer[segIdx * 2 + 1] = baseline;
					segIdx++;
				}
				segmentBuffer[segIdx * 2] = currX;
				segmentBuffer[segIdx * 2 + 1] = points[i * 2 + 1];
				segIdx++;
			} else {
				// close the polygon back to the baseline
				if (segIdx >= 2) {
					segmentBuffer[segIdx * 2] = (short) (prevX + (currX - prevX) / 2);
					segmentBuffer[segIdx * 2 + 1] = baseline;
					segIdx++;
					canvas.fillPolygon(segmentBuffer, segIdx);
				}
				segIdx = 0;
			}
			prevX = currX;

		}
		// A run still open after the last point is closed by dropping from the last x straight to
		// the baseline.
		if (segIdx > 1 && numPoints > 2) {
			short lastX = points[(numPoints - 1) * 2];
			segmentBuffer[segIdx * 2] = lastX;
			segmentBuffer[segIdx * 2 + 1] = baseline;
			canvas.fillPolygon(segmentBuffer, segIdx + 1);
		}
	}

	/**
	 * Returns false when the hash, the visible count and the series are unchanged. Otherwise it
	 * recomputes visibleCount, plot sizes, the vertical range and the grid, and returns true.
	 * Example: prices 10..20, plotHeight 400, topPadding 8 give step 2, gridValues 11, 13, 15, 17,
	 * 19, scale 40, and gridPixels 368, 288, 208, 128, 48.
	 */
	protected boolean updateIfChanged() {


		// innerWidth <= 0 means bounds were never computed, for example before any size was known.
		if (innerWidth <= 0) {
			updateBounds();
		}
		int h = getH();
		ChartSeries data = getData(3);
		if (data == null) {
			return false;
		}
		int currentHash = data.computeHash();
		int currentCount = data.endIndex - data.viewStart + 1;
		if (currentHash == lastHash && currentCount == lastCount && data == this.share) {
			return false;
		}

		lastHash = currentHash;
		visibleCount = (data.endIndex - data.viewStart + 1);

		lastCount = data.endIndex - data.viewStart + 1;
		if (visibleCount > 10000) {
			visibleCount = 10000;
		}

		if (plotWidth == 0) {

			plotWidth = getW() - dpToPx(22f);
		}
		plotHeight = h - (topPadding*2);


		innerWidth = plotWidth - (candleGap * 2);
		float minVal = data.getLowest();
		priceSpan = data.getHighest() - minVal;

		// A marked series scales to its band range instead of its highest and lowest values.
		if (data.isMarked()) {
			minVal = data.getLowestBand();
			priceSpan = data.getHighestBand() - minVal;
		}


		float scale = plotHeight / (float) priceSpan;
		float step = priceSpan / 5.0f;

		for (int i = 0; i < 5; i++) {
			gridValues[i] = minVal + step * i + step / 2.0f;
			gridPixels[i] = topPadding + plotHeight - (int) ((gridValues[i] - minVal) * scale);
		}

		return true;
	}


	/**
	 * Writes count x,y pairs into output, which needs 2 * count slots. Each x follows its position
	 * i in the slice, not its bar index. When useOffsetData is set, y is scaled by the min and max
	 * of values[offset .. offset + count - 1]; otherwise it uses priceSpan and the series' lowest
	 * from updateIfChanged.
	 */
	protected void computePoints(float[] values, int offset, short[] output, int count, boolean useOffsetData) {
		ChartSeries data = getData(3);

		if (data == null) {
			return;
		}

		float minVal, maxVal;
		float span;

		if (useOffsetData) {
			maxVal = -1048575.0f;
			minVal = 16777215.0f;
			for (int i = 0; i < count; i++) {
				if (values[i + offset] > maxVal) {
					maxVal = values[i + offset];
				}
				if (values[i + offset] < minVal) {
					minVal = values[i + offset];
				}
			}
			span = maxVal - minVal;
		} else {
			span = priceSpan;
			minVal = data.getLowest();
		}

		float scaleY = plotHeight / span;
		// Spacing spreads the whole visible range over innerWidth; for example, 100 bars over
		// 348px gives 3.48px per point.
		int totalRange = (data.endIndex - data.viewStart) + 1;
		float scaleX = innerWidth / (float) totalRange;

		for (int i = 0; i < count; i++) {
			int px = this.candleGap + (int) (i * scaleX) + controller.zoomLevel;
			int py = topPadding + plotHeight - (int) ((values[i + offset] - minVal) * scaleY);
			output[i * 2] = (short) px;
			output[i * 2 + 1] = (short) py;
		}
	}

	/**
	 * Builds the volume, open/close, high/low and date strings for bar n. For n past the series
	 * count the first three become "0" and infoDate keeps its old text.
	 */
	protected void updateInfoAt(int n) {
		ChartSeries data = getShare();
		if (data == null) {
			return;
		}
		if (n < data.getCount()) {
			this.infoVolume = AppUtil.formatThousands(data.getVolumeAt(n));
			this.infoVolume = String.format("Vol: %s", this.infoVolume);
			this.infoOhlc = String.format("O/C: %s/%s", formatPrice(data.getOpenAt(n)), formatPrice(data.getCloseAt(n)));
			this.infoHighLow = String.format("H/L: %s/%s", formatPrice(data.getHigh(n)), formatPrice(data.getLowAt(n)));
			int ymd = data.getFlagAt(n);
			String dateText = "";
			// A marked series shows bits 16–23 and 8–15 of the flag as two zero-padded numbers
			// joined by a colon.
			if (data.isMarked()) {
				int min = (ymd >> 16) & 0xff;
				int sec = (ymd >> 8) & 0xff;
				dateText = String.format("%02d:%02d", min, sec);
			} else {
				// Otherwise the flag prints as month/day/two-digit year; month 3 and day 7 become
				// 03/07 followed by the year modulo 100.
				int month = (ymd >> 8) & 0xff;
				int year = ((ymd >> 16) % 100);
				if (year < 100) {
					year += 2000;
				}
				year = year % 100;
				int day = ymd & 0xff;
				dateText = String.format("%02d/%02d/%02d", month, day, year);
			}
			this.infoDate = dateText;
		} else {
			this.infoVolume = "0";
			this.infoOhlc = "0";
			this.infoHighLow = "0";
		}
	}

	/**
	 * Inverse of indexToX, keeping the fraction. With gap 4, offset 0, 4px bars and viewStart 50,
	 * x 44 gives 50 + 40 / 4 = 60.
	 */
	public float xToIndex(int x) {
		if (getData(3) == null)
			return 0;

		x = x - controller.zoomLevel - candleGap;
		return getData(3).viewStart + (x / getCandleW());
	}

	/**
	 * Same mapping as computePoints, but with the caller's minVal and maxVal as the vertical
	 * range.
	 */
	protected void computePointsScaled(float[] values, int offset, short[] output, int count, float minVal, float maxVal) {
		ChartSeries data = getData(3);
		if (data == null) {
			return;
		}
		float span = maxVal - minVal;
		float scaleY = plotHeight / span;
		int totalRange = (data.endIndex - data.viewStart) + 1;
		float scaleX = innerWidth / (float) totalRange;
		for (int i = 0; i < count; i++) {
			int px = (int) (this.candleGap + i * scaleX + controller.zoomLevel);
			int py = (int) (topPadding + plotHeight - (values[i + offset] - minVal) * scaleY);
			output[i * 2] = (short) px;
			output[i * 2 + 1] = (short) py;
		}
	}

	public int dpToPx(float f) {
		return AppUtil.dpToPixels(f);
	}

	protected int getPlotRight() {
		return getW() - dpToPx(20);
	}

	/**
	 * Treats a drop in day-of-month between consecutive bars (for example 30 then 2) as a new
	 * month. It returns that bar's index, or -1. The start bar is only compared with itself, so it
	 * is never returned.
	 */
	protected int findMonthStart(ChartSeries data, int start) {
		int i = start;
		int lastIdx = -1;
		int count = data.getCount();
		while (i < count) {
			int day = data.getFlagAt(i) & 0xff;
			if (lastIdx == -1) {
				lastIdx = day;
			}
			if (day < lastIdx) {
				return i;
			}
			i++;
			lastIdx = day;
		}
		return -1;
	}

	public int valueToX(float x) {

		if (getData(3) == null)
			return 0;
		int xx = scaleValue(x - getData(3).viewStart);

		return this.candleGap + xx + controller.zoomLevel;
	}

	/**
	 * Returns 0 for a flat series or none. With prices 10..20, plotHeight 400 and topPadding 8,
	 * the price 15 maps to 8 + 400 - 200 = 208.
	 */
	public int priceToY(float val) {

		ChartSeries data = getData(3);
		if (data == null)
			return 0;

		float priceSpan = data.getHighest() - data.getLowest();
		if (priceSpan <= 0) {
			return 0;
		}

		float offset = val - data.getLowest();
		return this.topPadding + plotHeight - (int) (offset * plotHeight / priceSpan);
	}

	@Override
	public boolean onTouchDown(int x, int y) {
		// The touch point anchors the drag deltas in onTouchMove and the marker line's y.
		touchX = x;
		touchY = y;
		touched = true;
		invalidate();
		return true;
	}


	/**
	 * Draws four lines of bar details at the top left for the series cursor. The background is
	 * drawn before the range check, so it appears even when the cursor is off-screen. Its width is
	 * measured from infoOhlc as left by the previous updateInfoAt, because this call refreshes the
	 * strings only afterwards.
	 */
	protected void drawInfoBox(CanvasDrawer canvas) {

		if (disabled) {
			return;
		}
		if (!showInfoBox) {
			return;
		}
		if (!renderCursor) {
			return;
		}
		ChartSeries data = getData(3);
		if (data == null)
			return;


		int cur = data.cursor;
		int x = 0;
		int yy = DensityUtil.dpToPx(20);
		TextStyle font = this.textStyle;


		//background
		canvas.setColor(0xa0000000);
		// The height fits four lines of lineHeight - 2 plus 4dp.
		canvas.fillRect(x, yy, x + DensityUtil.dpToPx(4) + font.getTextWidth(infoOhlc), DensityUtil.dpToPx(4) + (font.getLineHeight() -2) * 4);


		if (cur < data.viewStart || cur > data.endIndex) {
			return;
		}
		updateInfoAt(cur);
		int yPos = DensityUtil.dpToPx(22);


		canvas.setColor(0xffff8000);
		canvas.drawTextAt(font, infoOhlc, x + 4, yPos);
		yPos += font.getLineHeight() -2;

		//infoHighLow
		canvas.drawTextAt(font, infoHighLow, x + 4, yPos);
		yPos += font.getLineHeight() -2;

		//infoVolume
		canvas.drawTextAt(font, infoVolume, x + 4, yPos);
		yPos += font.getLineHeight() -2;

		//date
		canvas.drawTextAt(font, infoDate, x + 4, yPos);
		yPos += font.getLineHeight();

	}

	protected String formatPrice(float price) {
		// String.format uses the default locale, so the decimal separator follows it.
		return String.format("%.2f", price);
	}


	/**
	 * Same filling as fillAboveRed, but in the green fill colour.
	 */
	void fillAboveGreen(CanvasDrawer canvas, short[] points, int numPoints, short baseline) {
		segmentBuffer = ensureCapacity(segmentBuffer, 20 + numPoints * 2);
		int segIdx = 0;

		short prevX = points[0];

		canvas.setColor(0x6000ff00);

		for (int i = 1; i < numPoints; i++) {
			short currX = points[i * 2];
			short currY = points[i * 2 + 1];

			if (currY <= baseline) {
				if (segIdx == 0) {
					segmentBuffer[segIdx * 2] = (short) (prevX + (currX - prevX) / 2);
					segmentBuffer[segIdx * 2 + 1] = baseline;
					segIdx++;
				}
				segmentBuffer[segIdx * 2] = currX;
				segmentBuffer[segIdx * 2 + 1] = points[i * 2 + 1];
				segIdx++;
			} else {
				// close the polygon back to the baseline
				if (segIdx >= 2) {
					segmentBuffer[segIdx * 2] = (short) (prevX + (currX - prevX) / 2);
					segmentBuffer[segIdx * 2 + 1] = baseline;
					segIdx++;
					canvas.fillPolygon(segmentBuffer, segIdx);
				}
				segIdx = 0;
			}
			prevX = currX;

		}
		if (segIdx > 1 && numPoints > 2) {
			short lastX = points[(numPoints - 1) * 2];
			segmentBuffer[segIdx * 2] = lastX;
			segmentBuffer[segIdx * 2 + 1] = baseline;
			canvas.fillPolygon(segmentBuffer, segIdx + 1);
		}
	}


	/**
	 * Unpacks each flag into year, month and day and asks AppUtil.dayOfWeek for its weekday. A
	 * drop in that number from one bar to the next marks a new week, and its index is returned.
	 * Returns -1 for a start outside the series or when no break is found.
	 */
	protected int findWeekStart(ChartSeries data, int start) {
		int i = start;
		int lastIdx = -1;
		int dayOfWeek = 0;
		if (start < 0)
			return -1;

		int count = data.getCount();
		if (start >= count) {
			return -1;
		}

		while (i < count) {

			int value = data.getFlagAt(i);
			int year = (value >> 16) & 0xffff;
			int month = (value >> 8) & 0xff;
			int day = (value) & 0xff;


			dayOfWeek = AppUtil.dayOfWeek(year, month, day);
			if (lastIdx != -1 && dayOfWeek < lastIdx) {
				return i;
			}
			lastIdx = dayOfWeek;
			i++;
		}
		return -1;
	}

	/**
	 * Mirror of fillAboveRed for points at or below the baseline on screen (y >= baseline).
	 */
	void fillBelowRed(CanvasDrawer canvas, short[] points, int numPoints, short baseline) {
		segmentBuffer = ensureCapacity(segmentBuffer, 20 + numPoints * 2);
		int segIdx = 0;

		canvas.setColor(0x80FF0000);

		short prevX = points[0];

		for (int i = 1; i < numPoints; i++) {

			short currX = points[i * 2];
			short currY = points[i * 2 + 1];

			if (currY >= baseline) {
				if (segIdx == 0) {
					segmentBuffer[segIdx * 2] = (short) (prevX + (currX - prevX) / 2);
					segmentBuffer[segIdx * 2 + 1] = baseline;
					segIdx++;
				}

				segmentBuffer[segIdx * 2] = currX;
				segmentBuffer[segIdx * 2 + 1] = points[i * 2 + 1];
				segIdx++;

			} else {
				// close the polygon back to the baseline
				if (segIdx >= 2) {
					segmentBuffer[segIdx * 2] = (short) (prevX + (currX - prevX) / 2);
					segmentBuffer[segIdx * 2 + 1] = baseline;
					segIdx++;
					canvas.fillPolygon(segmentBuffer, segIdx);
				}
				segIdx = 0;
			}
			prevX = currX;
		}
		if (segIdx > 1 && numPoints > 2) {
			short lastX = points[(numPoints - 1) * 2];
			segmentBuffer[segIdx * 2] = lastX;
			segmentBuffer[segIdx * 2 + 1] = baseline;
			canvas.fillPolygon(segmentBuffer, segIdx + 1);
		}
	}

	/**
	 * Like findMonthStart, but accepts a day-of-month drop only when the new bar's month is 1 or
	 * 6.
	 */
	protected int findHalfYearStart(ChartSeries data, int start) {
		int i;
		int lastVal;
		final int count = data.getCount();
		i = start;
		lastVal = -1;
		while (i < count) {
			int yymmdd = data.getFlagAt(i);
			int day = yymmdd & 0xff;
			int month = (yymmdd >> 8) & 0xff;
			if (lastVal == -1) {
				lastVal = day;
			}
			if (day < lastVal && (month == 1 || month == 6)) {
				return i;
			}

			i++;
			lastVal = day;
		}
		return -1;
	}



	@Override
	public boolean onTouchMove(int x, int y) {
		if (!this.touched)
			return false;
		if (getShare() == null)
			return false;


		touchY = y;
		invalidate();

		int n = x - touchX;
		int scale =  pixelToIndex(n);

		// carry the pixels that do not make up a whole candle into the next move
		touchX = x - (n - scaleIndex(scale));

		getShare().seed++;

		// A positive offset is reset first so the branch below sees 0 or a negative value.
		if (controller.zoomLevel > 0) {
			controller.zoomLevel = 0;
		}

		if (getShare() != null && scale != 0) {
			// While the offset is negative, drags adjust it pixel by pixel instead of moving the
			// series.
			if (controller.zoomLevel < 0) {
				controller.zoomLevel += n;
			} else {

				if (getShare().canMove(-scale)) {
					getShare().moveCursor(-scale);
				} else {
					controller.zoomLevel += n;
				}
			}
			if (controller.zoomLevel > 0) {
				controller.zoomLevel = 0;
			}

			if (n != 0) {
				EventCallback callback = listener;
				if (callback != null) {
					// Listeners get event code 90 after each move that changed bars.
					callback.onEvent(this, 90, 0, null);
				}
			}
		}

		return true;
	}

	protected void drawTextAt(CanvasDrawer canvas, String num, int yy) {
		// Right-aligns the label 2dp from the view's right edge at height yy.
		canvas.drawTextAligned(this.textStyle, num, getW() - dpToPx(2), yy, 10);
	}

	/**
	 * Same filling as fillBelowRed but in the green fill colour. A run here is the points
	 * at or below the baseline on screen (y >= baseline).
	 */
	void fillBelowGreen(CanvasDrawer canvas, short[] points, int numPoints, short baseline) {
		segmentBuffer = ensureCapacity(segmentBuffer, 20 + numPoints * 2);
		int segIdx = 0;

		canvas.setColor(0x6000ff00);

		short prevX = points[0];

		for (int i = 1; i < numPoints; i++) {
			short currX = points[i * 2];
			short currY = points[i * 2 + 1];

			if (currY >= baseline) {
				if (segIdx == 0) {
					segmentBuffer[segIdx * 2] = (short) (prevX + (currX - prevX) / 2);
					segmentBuffer[segIdx * 2 + 1] = baseline;
					segIdx++;
				}
				segmentBuffer[segIdx * 2] = currX;
				segmentBuffer[segIdx * 2 + 1] = points[i * 2 + 1];
				segIdx++;
			} else {
				// close the polygon back to the baseline
				if (segIdx >= 2) {
					segmentBuffer[segIdx * 2] = (short) (prevX + (currX - prevX) / 2);
					segmentBuffer[segIdx * 2 + 1] = baseline;
					segIdx++;
					canvas.fillPolygon(segmentBuffer, segIdx);
				}
				segIdx = 0;
			}

			prevX = currX;
		}
		if (segIdx > 1 && numPoints > 2) {
			short lastX = points[(numPoints - 1) * 2];
			segmentBuffer[segIdx * 2] = lastX;
			segmentBuffer[segIdx * 2 + 1] = baseline;
			canvas.fillPolygon(segmentBuffer, segIdx + 1);
		}
	}

	public void setDrawingDisabled(boolean b) {
		// When set, drawInfoBox and drawTitles return early; the view is redrawn either way.
		disabled = b;
		invalidate();
	}

	public ObjectStack getTitles() {
		// Returns null here, so drawTitles draws nothing unless a subclass supplies items.
		return null;
	}

	/**
	 * Pixels to whole bars with integer division, so drags shorter than one bar give 0. With 348px
	 * and 87 bars, 10px gives 870 / 348 = 2.
	 */
	protected int pixelToIndex(int pixels) {
		int candleW = plotWidth - (candleGap * 2);
		return (pixels * visibleCount) / candleW;
	}

	/**
	 * Draws each LegendItem in its own colour on one row. Each item advances x by its text width
	 * plus 20px, and the next free x is returned for chaining.
	 */
	public int drawTitles(CanvasDrawer canvas, int x, int y) {
		if (disabled) {
			return x;
		}

		ObjectStack items = getTitles();
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				LegendItem item = (LegendItem) items.get(i);
				canvas.setColor(item.color);

				canvas.drawTextAt(this.textStyle, item.text, x, y);

				x += canvas.measureText(this.textStyle, item.text);
				x += 20;

			}
		}
		return x;
	}

	/**
	 * True for both INVISIBLE and GONE.
	 */
	protected boolean isHidden() {
		if (getVisibility() == View.INVISIBLE) {
			return true;
		}
		if (getVisibility() == View.GONE) {
			return true;
		}
		return false;
	}

}
