/*
 * Shows one bar per group member with its percent change in high price over the last `period` bars
 * of the ^VNINDEX series, laid out in up to three columns with the biggest gain first.
 * computeLayout runs on each size change, picks the columns and rows, and then calls refresh.
 * refresh runs calculateGrowth on a worker thread while the loading flag blocks drawing and taps.
 * drawContent stores each bar's rectangle, and onTouchUp hit-tests those rectangles to open the
 * history chart for the tapped symbol. setGroup must run before the first layout, since group is
 * read there.
 */
package app.chart3;

import android.content.Context;

import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.alarm.NameRegistry;
import app.alarm.PriceSnapshot;
import app.alarm.SymbolInfo;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.util.AppUtil;
import com.lanvedex.activities.ActivityHistoryChart;

import java.util.Vector;

public class GroupGrowthChart extends ChartView {

	/**
	 * One row. change is the percent change, and value is the key that decides which rows survive
	 * when there are too many. x, y, width and height form the hit rectangle that drawContent
	 * writes.
	 */
	class Bar {
		public double change;
		public String symbol;
		public double value;
		public int x;
		public int y;
		public int width;
		public int height;
	}
	
	NameRegistry group;
	int columnCount;
	int itemsPerColumn;
	int itemHeight;

	/**
	 * Ordered by calculateGrowth with the largest change first, and drawn column by column in that
	 * order.
	 */
	Vector<Bar> items = new Vector<Bar>();
	
	/**
	 * Set by refresh and cleared by its worker thread after calculateGrowth, even if
	 * calculateGrowth threw.
	 */
	boolean loading;
	/**
	 * The number of reference-series bars to look back; setPeriod changes it only for the next
	 * refresh.
	 */
	int period = 1;

	public GroupGrowthChart(Context context, TextStyle textStyle) {
		super(context, textStyle);
	}


	@Override
	public void drawContent(CanvasDrawer canvas) {
		if (isHidden()) {
			return;
		}
		canvas.clipRect(0, 0, getW(), getH());
		canvas.setColor(0xFF000000);
		canvas.fillRect(0, 0, getW(), getH());
		if (loading) {
			canvas.setColor(0xFFFFFFFF);
			canvas.drawTextAligned(textStyle, "Please wait...", getW() / 2, getH() / 2 - 50, 3);
			return;
		}
		canvas.setColor(0xFFFF8000);
		if (items.size() == 0) {
			return;
		}

		int itemWidth = 76;
		if (getW() / 6 < 79) {
			itemWidth = getW() / 6 - 4;
		}
		
		int start = (getW() - 6 * (itemWidth + 4)) / 2;
		int totalHeight = itemHeight;
		double max = 0;
		for (int i = 0; i < items.size(); i++) {
			Bar b = items.elementAt(i);
			if (Math.abs(b.change) > max) {
				max = Math.abs(b.change);
			}
		}
		
		int w = getW() / columnCount;
		float columnWidth = getW() / columnCount;
		float h = totalHeight;
		// Scaling by 1.15 keeps the largest bar short of the full column. With a top change of 10,
		// max becomes 11.5, and a change of 5 fills about 43% of columnWidth.
		max = max * 1.15;
		int itemIndex = 0;
		float y = 34;
		// Fills column-major, starting 34 px down. With 11 rows per column, items 0 to 10 go in
		// column 0 and item 11 starts column 1.
		for (int i = 0; i < columnCount; i++) {
			float x = 2 + i * columnWidth;
			for (int j = 0; j < itemsPerColumn; j++) {
				if (itemIndex >= items.size()) {
					break;
				}
				Bar b = items.elementAt(itemIndex);
				float realY = y + j * h;
				b.x = (int) x;
				b.y = (int) realY;
				int value = (int) (Math.abs(b.change) / max * columnWidth);
				b.width = (int) columnWidth;
				b.height = (int) h;
				
				canvas.setColor(0x30808080);
				canvas.fillRect(b.x, b.y + AppUtil.dpToPixelsRounded(1), columnWidth - AppUtil.dpToPixelsRounded(4), b.height - AppUtil.dpToPixelsRounded(1));

				if (b.change > 0) {
					canvas.setColor(0xFF00A000);
				} else {
					canvas.setColor(0xFFFF0000);
				}
				canvas.fillRect(x, realY, value, (float)(h - AppUtil.dpToPixelsRounded(2)));
				canvas.setColor(0xFFFFFFFF);
				String percent;
				double change = b.change;
				// The format already gives negative values their minus sign, so only positive ones
				// get an explicit plus.
				if (change > 0) {
					percent = String.format("%s +%.2f", b.symbol, change);
				} else {
					percent = String.format("%s %.2f", b.symbol, change);
				}
				canvas.drawTextAligned(textStyle, percent, b.x, (int) (realY + h / 2), 2);
				itemIndex++;
			}
		}
	}
	
	@Override
	public boolean onTouchUp(int x, int y) {
		// While calculateGrowth rebuilds items on the worker thread, taps are ignored as drawing is.
		if (loading) {
			return true;
		}
		// Taps match only the rectangles from the last draw. The history chart opens only for a
		// series whose selected value is positive, and the tap is always consumed.
		for (int i = 0; i < items.size(); i++) {
			Bar b = items.elementAt(i);
			if (x >= b.x && x <= b.x + b.width) {
				if (y >= b.y && y <= b.y + b.height) {
					ChartSeries series = controller.symbolIndex.getProductByName(b.symbol);
					if (series != null && series.selected > 0) {
						ActivityHistoryChart.start(getContext(), series, group);
					}
				}
			}
		}
		return true;
	}

	void clearItems() {
		items.clear();
	}

	public void refresh() {
		// The loading check turns overlapping calls into no-ops, so only one worker rebuilds items
		// at a time. postInvalidate lets that worker request the redraw from off the UI thread.
		if (loading) {
			return;
		}
		loading = true;
		postInvalidate();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
					calculateGrowth(period);
					AppUtil.logWithTag("ChartTangtruongGroup_tag", "done doCalcChanged, group size: " + group.size() + " changes size: " + items.size());
				} catch (Throwable e) {
					e.printStackTrace();
				}
				loading = false;
				postInvalidate();
			}
		}).start();
	}

	public NameRegistry getGroup() {
		return group;
	}

	/**
	 * Dates come from the reference series: dayCur is the flag at its last bar, and dayPrev is the
	 * time `period` bars earlier. For example, period 1 with 250 bars gives idxPrev 248.
	 */
	void calculateGrowth(int period) {
		final PriceSnapshot psCur = new PriceSnapshot();
		final PriceSnapshot psPrev = new PriceSnapshot();
		clearItems();
		AppUtil.logWithTag("ChartTangtruongGroup_tag", "calcChanged 0");
		ChartSeries index = ChartState.getInstance().symbolIndex.getProductByName("^VNINDEX");
		if (index == null) {
			return;
		}
		AppUtil.logWithTag("ChartTangtruongGroup_tag", "calcChanged 1");
		index.loadSave(true);
		int idxCur = index.getCount() - 1;
		int dayCur = index.getFlagAt(idxCur);
		int idxPrev = index.getCount() - 1 - period;
		PriceSnapshot ps0 = index.getPoint(idxPrev, psCur);
		AppUtil.logWithTag("ChartTangtruongGroup_tag", "calcChanged 2");
		if (ps0 == null) {
			return;
		}
		AppUtil.logWithTag("ChartTangtruongGroup_tag", "calcChanged 3");
		int dayPrev = index.getPoint(idxPrev, psCur).time;
		for (int i = 0; i < group.size(); i++) {
			String symbol = group.getAt(i);
			// Members whose symbol starts with '^' are skipped, as are those with no series or no
			// bars.
			if (symbol.charAt(0) == '^') {
				continue;
			}
			ChartSeries series = ChartState.getInstance().symbolIndex.getProductByName(symbol);
			if (series == null) {
				continue;
			}
			ChartState.getInstance().symbolIndex.fillProduct(series, period + 5);
			series.resetState();
			if (series.getCount() <= 0) {
				continue;
			}
			// ps0 is the member's point up to dayPrev, and ps1 is its point from dayPrev to
			// dayCur; a member lacking either is left out. A high of 20 rising to 23 gives a
			// change of +15.0.
			ps0 = series.findPointInRange(0, dayPrev, false, psCur);
			PriceSnapshot ps1 = series.findPointInRange(dayPrev, dayCur, false, psPrev);
			if (ps0 == null || ps1 == null) {
				continue;
			}
			Bar b = new Bar();
			// The ranking key defaults to high times volume, but becomes the sector from the
			// symbol info whenever that info is found.
			b.value = ps1.high * (ps1.volume);
			b.symbol = symbol;
			b.change = (ps1.high - ps0.high) * 100 / ps0.high;
			SymbolInfo info = ChartState.getInstance().symbolIndex.getItemById(series.selected);
			if (info != null) {
				b.value = info.sector;
			}
			items.addElement(b);
		}
		AppUtil.logWithTag("ChartTangtruongGroup_tag", "calcChanged 4");
		int maxItems = itemsPerColumn * columnCount;
		AppUtil.logWithTag("ChartTangtruongGroup_tag", "MaxNumberOfItems = " + maxItems + " mItemsPerColumn=" + itemsPerColumn + " mNumberOfColumns = " + columnCount);
		int minIndex = 0;
		Bar bm;
		// Runs only when there are more items than the layout shows. A selection sort orders the
		// items by value, largest first (minIndex holds the largest's position), and the tail is
		// cut so the maxItems largest values remain.
		if (items.size() > maxItems) {
			for (int i = 0; i < items.size() - 1; i++) {
				bm = items.elementAt(i);
				minIndex = i;
				for (int j = i + 1; j < items.size(); j++) {
					Bar b = items.elementAt(j);
					if (b.value > bm.value) {
						bm = b;
						minIndex = j;
					}

				}
				if (minIndex != i) {
					Bar bi = items.elementAt(i);
					Bar bj = items.elementAt(minIndex);
					items.setElementAt(bj, i);
					items.setElementAt(bi, minIndex);
				}
			}
			while (items.size() > maxItems) {
				items.removeElementAt(items.size() - 1);
			}
		}
		// A second selection sort orders by change, descending, so the top gainer sits at the top
		// of column 0.
		for (int i = 0; i < items.size() - 1; i++) {
			bm = items.elementAt(i);
			minIndex = i;
			for (int j = i + 1; j < items.size(); j++) {
				Bar b = items.elementAt(j);
				if (b.change > bm.change) {
					bm = b;
					minIndex = j;
				}

			}
			if (minIndex != i) {
				Bar bi = items.elementAt(i);
				Bar bj = items.elementAt(minIndex);
				items.setElementAt(bj, i);
				items.setElementAt(bi, minIndex);
			}
		}
	}

	public void setPeriod(int period, int suffix) {
		this.period = period;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		computeLayout(w, h);
	}

	public void setGroup(NameRegistry group) {
		this.group = group;
	}

	@Override
	public void setTitle(String title) {
		invalidate();
	}

	/**
	 * Caps rows at 300 and tries one, two, then three columns until each row is at least 30dp.
	 * Example with 3 px per dp and h = 1000: 50 items give available 991 and a height of 19. Two
	 * columns of 25 rows give 39, so three columns of 90 px are used, with 1000 / 90 = 11 rows.
	 * calculateGrowth then keeps 33 items, and the default height becomes 999.
	 */
	void computeLayout(int w, int h) {
		if (group.size() == 0) {
			return;
		}

		int visibleItems = group.size() > 300 ? 300 : group.size();

		int space = (int) AppUtil.dpToPixelsRounded(3);

		int minItemHeight = (int) AppUtil.dpToPixelsRounded(30);
		int available = h - space;
		itemHeight = available / visibleItems;

		if (itemHeight < minItemHeight) {
			columnCount = 2;
			itemsPerColumn = visibleItems / columnCount;
			if (visibleItems % 2 != 0) {
				itemsPerColumn++;
			}
			itemHeight = available / itemsPerColumn;

			if (itemHeight < minItemHeight) {
				columnCount = 3;
				itemHeight = minItemHeight;
				itemsPerColumn = h / itemHeight;
			}

			int height = itemHeight * itemsPerColumn + space;
			setDefaultSize(w, height);
		} else {
			columnCount = 1;
			itemsPerColumn = visibleItems;
			setDefaultSize(w, h);
		}
		
		refresh();
	}
}
