/*
 * Draws one horizontal bar per group of symbols, showing each group's percentage price change, and
 * reports taps on a bar to the listener. setGroups and setPeriods supply the input. onSizeChanged
 * runs layoutBars, which picks one or two columns and the bar height. reload then runs
 * computeChanges or computeChangesRange on a background thread that rebuilds bars, and the loading
 * flag keeps drawContent and onTouchUp away from the list meanwhile. drawContent lays the bars out
 * column by column and stores each bar's hit rectangle, so taps match the last drawn frame.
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

import java.util.Vector;

public class GroupPerformanceChart extends ChartView 
{
	/**
	 * Input list set by setGroups; each entry becomes one bar, and its size drives layoutBars.
	 */
	Vector<NameRegistry> groups;
	
	/**
	 * Filled by the reload thread. Vector locks each call, not a whole loop, so drawing and touch
	 * handling read it only while loading is false.
	 */
	Vector<BarData> bars = new Vector<>();
	Vector<Integer> xPositions = new Vector<>();
	Vector<Integer> yPositions = new Vector<>();
	/**
	 * While true, drawing shows only the wait text, taps are ignored, and reload refuses to start
	 * another thread.
	 */
	boolean loading = false;
	
	/**
	 * One bar: its label, its percentage change, the group it stands for, and the screen rectangle
	 * last drawn for it, which onTouchUp tests.
	 */
	public class BarData {
		public String label;
		public double change;
		public NameRegistry group;
		
		public int hitLeft;
		public int hitTop;
		public int hitWidth;
		public int hitHeight;
	}
	
	/**
	 * With secondaryPeriod 0, computeChanges uses period as a count of points back from the last
	 * one; with both positive, computeChangesRange uses the pair as a range.
	 */
	int period;
	int secondaryPeriod;
	/**
	 * barHeight, columnCount and rowSize are set by layoutBars; drawContent divides by
	 * columnCount, so groups must be set before the view is sized.
	 */
	int barHeight;
	int columnCount;
	int rowSize;
	
	
	public GroupPerformanceChart(Context context, TextStyle textStyle) {
		super(context, textStyle);
	}

	@Override
	public void drawContent(CanvasDrawer graphics)
	{
		super.drawContent(graphics);
		
		if (isHidden()) return;
		
		if (groups == null) return;
		
		
		graphics.setColor(0xff000000);
		graphics.fillRect(0, 0, getW(), getH());
		
		if (loading)
		{			
			graphics.setColor(0xffFFFFFF);
			graphics.drawTextAligned(textStyle, "Please wait...", getW() / 2, getH() / 2, 3);
			return;
		}
		
		if (bars.size() == 0) return;
		
		if (bars.size() == 0)
			return;
		
		int blockWidth = getW() / 6;
		if (blockWidth >= 83)
			blockWidth = 80;
		else 
			blockWidth = blockWidth - 4;
		
		int arrowSize = 8;
		int left = (getW() - (blockWidth + 4) * 6) / 2;
		
		xPositions.removeAllElements();
		yPositions.removeAllElements();
		
		graphics.setColor(0xff505050);
		graphics.drawHLine(0, 30, getW());
		
		int barHeight = this.barHeight;
		int top = 34;
		
		// The largest absolute change scales every bar, so the width ignores the sign.
		double maxChange = 0;
		
		for (int k = 0; k < bars.size(); k++)
		{
			BarData bd = bars.elementAt(k);
			
			if (Math.abs(bd.change) > maxChange)
				maxChange = Math.abs(bd.change);
		}
		
		int columnWidth = getW() / columnCount;
		int column = 0;
		int row = 0;
		
		int k = 0;
		float xx, yy;
		int[] arrowPoly = new int[8];
		
		// Fills column by column, and k carries on across columns: with rowSize 13, bars 0 to 12
		// go in the first column and 13 onward in the second.
		for (column = 0; column < columnCount; column++)
		{
			row = 0;			
			
			while (k < bars.size() && row < rowSize)
			{												
				BarData bd = bars.elementAt(k++);
				
				xx = column * (float) columnWidth + 2;
				yy = row * (float) barHeight + top;
				
				// Width is |change| / (max * 1.15) of the column width, so the biggest bar takes
				// about 87% of it; e.g. column 200 px, max 10, change 5 gives 5 / 11.5 * 200 ≈ 87
				// px.
				float barWidth = (float) (Math.abs(bd.change) / (maxChange * 1.15) * getW() / columnCount);
				
				// Only positive changes are green; zero is drawn red.
				graphics.setColor(bd.change > 0 ? 0xff00A000 : 0xffFF0000);			
				
				graphics.fillRect(xx, yy, barWidth, barHeight - 2);
								
				graphics.setColor(0xffFFFFFF);
				// Negative values already carry their minus sign from the format, so only the
				// other branch adds a plus; zero shows as +0.00 %.
				if (bd.change < 0)
					graphics.drawTextAligned(textStyle, String.format("%s: %.2f %%", bd.label, bd.change), (int) xx + 30, (int) (yy + barHeight / 2f), 2);
				else 
					graphics.drawTextAligned(textStyle, String.format("%s: +%.2f %%", bd.label, bd.change), (int) xx + 30, (int) (yy + barHeight / 2f), 2);				
				
				graphics.setColor(0x7FFFFFFF);				
				// Right-pointing triangle: from (xx+4, yy+4) to 16 px right and 8 down, then to 16
				// below the start, closing back on the first point.
				arrowPoly[0] = (int) (xx + 4);
				arrowPoly[1] = (int) (yy + 4);
				arrowPoly[2] = arrowPoly[0] + 2 * arrowSize;
				arrowPoly[3] = arrowPoly[1] + arrowSize;
				arrowPoly[4] = arrowPoly[0];
				arrowPoly[5] = arrowPoly[1] + 2 * arrowSize;
				arrowPoly[6] = arrowPoly[0];
				arrowPoly[7] = arrowPoly[1];
				
				graphics.drawTriangles(arrowPoly, 4);
						
				// The hit rectangle is kept on the bar so onTouchUp can map a tap to it without
				// redoing the layout.
				bd.hitLeft = (int) xx;
				bd.hitTop = (int) yy;
				bd.hitWidth = getW() / 2 - 10;
				bd.hitHeight = (int) barHeight;
				
				row++;
			} // for row
		} // for col
		
	} // end drawContent
	
	

	@Override
	public boolean onTouchUp(int x, int y) 
	{
		// Taps during a reload are consumed but ignored, since bars is being rebuilt.
		if (loading) return true;
		
		for (int k = 0; k < bars.size(); k++)
		{
			BarData bd = bars.elementAt(k);
			
			if (x >= bd.hitLeft && x <= bd.hitLeft + bd.hitWidth)
			{
				if (y >= bd.hitTop && y <= bd.hitTop + bd.hitHeight)
				{						
					// Fires with code 100 and the bar's group for every bar whose rectangle holds
					// the point.
					listener.onEvent(this, 100, 0, bd.group);
				}
			}
		}
		
		// Always true, so the touch counts as handled even when no bar was hit.
		return true;
	} // end onTouchUp
	
	
	void clearBars()
	{
		bars.clear();
	}
	
	
	/**
	 * At most one worker runs: loading is set on the calling thread before the thread starts, and
	 * postInvalidate makes the next frame show the wait text.
	 */
	public void reload()
	{
		if (loading) return;
		
		loading = true;
		
		postInvalidate();
				
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				
				try {
					// Only a positive period starts a computation; any other pair leaves bars as
					// they were.
					if (period > 0 && secondaryPeriod == 0)
						computeChanges(period);
					else if (period > 0 && secondaryPeriod > 0)
						computeChangesRange(period, secondaryPeriod);
				} 
				catch (Throwable e) { e.printStackTrace(); }
				// Reached even after a failure, because the catch takes any Throwable, so the
				// chart does not stay on the wait text.
				loading = false;
				
				// postInvalidate may be called from this worker thread, unlike invalidate.
				postInvalidate();
			}
		}).start();
	} // end reload
	
	
	public int getPeriod() {
		return period;
	}
	
	/**
	 * Builds one bar per group in groups order, then sorts them by change, highest first, unless
	 * any group took the exchange path.
	 */
	public void computeChanges(int period)
	{		
		if (groups == null) return;
		
		PriceSnapshot point1 = new PriceSnapshot();
		PriceSnapshot point2 = new PriceSnapshot();
		boolean staticGroup = false;
		
		clearBars();
		
		for (int k = 0; k < groups.size(); k++)
		{
			NameRegistry ng = groups.elementAt(k);
			BarData bd = new BarData();			
			bd.group = ng;
			bars.addElement(bd);
			
			bd.label = ng.getLabel();
			
			// Exchange groups with more than one member are measured by their first symbol alone:
			// percent change of the high from period points before the last point to the last
			// point.
			if (ng.getStatus() == NameRegistry.statusExchange && ng.size() > 1)
			{
				String symbol = ng.getAt(0);
				
				ChartSeries share = ChartState.getInstance().symbolIndex.getProductByName(symbol);
				
				if (share != null)
				{
					share.loadSave(true);
					
					int count = share.getCount();
					
					int currentIndex = count - 1;
					// The start index is clamped at 0 when the series is shorter than period; e.g.
					// count 100, period 20 gives indices 99 and 79, and highs 110 against 100 give
					// +10.
					int startingIndex = currentIndex > period ? currentIndex - period : 0;
											
					if (currentIndex >= 0 && startingIndex >= 0)
					{
						PriceSnapshot point3 = share.getPoint(currentIndex, point1);
						
						float startPrice = share.getPoint(startingIndex, point2).high;
						
						// A start high of 0 or below leaves the change at 0 rather than dividing
						// by it.
						if (startPrice > 0)
						{								
							bd.change += ((point3.high - startPrice) * 100) / startPrice;							
						}
					}										
				}
				
				// Any one such group turns off the sort below for the whole list.
				staticGroup = true;
			}
			else
			{									
				long currentValue = 0;
				long startValue = 0;
				
				long date = AppUtil.toDayNumber(AppUtil.today());
				
				// About period * 1.3 + 10, rounded up by the int cast: period 5 gives date - (date
				// - 17) = 17; it is capped at 256 and passed to fillProduct as the amount of
				// history to load.
				int dateCount = (int) (date - (int) (date - period * 1.3 - 10));								
				
				if (dateCount > 256) dateCount = 256;				
				
				// Other groups are weighted by each symbol's shares: summed high * shares at the
				// last point and at the start point.
				for (int i = 0; i < ng.size(); i++)
				{
					String symbol = ng.getAt(i);
					
					ChartSeries share = ChartState.getInstance().symbolIndex.getProductByName(symbol);				
					int index = ChartState.getInstance().symbolIndex.findNameOffset(symbol);					
					SymbolInfo symbolInfo = ChartState.getInstance().symbolIndex.getItemById(index);
					
					if (share != null && symbolInfo != null)
					{
						ChartState.getInstance().symbolIndex.fillProduct(share, dateCount);
						share.resetState();
						
						int count = share.getCount();
						
						int currentIndex = count - 1;						
						int startingIndex = currentIndex > period ? currentIndex - period : 0;
						
						if (currentIndex >= 0 && startingIndex >= 0)
						{
							PriceSnapshot point3 = share.getPoint(currentIndex, point1);
							PriceSnapshot point4 = share.getPoint(startingIndex, point2);
							
							double delta;
							
							if (period == 1 && point3.time < 0)
								delta = 0;
							else
								delta = (double) (symbolInfo.shares * point4.high) * (((point3.high - point4.high) * 100) / point4.high);
							
							// Compound assignment casts the float product to long, dropping any
							// fraction.
							currentValue += point3.high * symbolInfo.shares;
							startValue += point4.high * symbolInfo.shares;
							
							bd.change += delta;
						} //if
					} //if
				} //for
				
				// The group's change is the percent change of the summed values, e.g. shares 10
				// and 5 with highs 20 and 40 at the start (400) and 22 and 38 now (410) give 2.5.
				bd.change = (currentValue - startValue) * 100;
				bd.change /= startValue;
			} //if-else			
		} // for k
		
		if (!staticGroup)
		{						
			// Selection sort into descending change order: each pass finds the largest remaining
			// bar, the first one on ties, and swaps it into place k.
			for (int k = 0; k < bars.size() - 1; k++)
			{
				BarData biggest = bars.elementAt(k);
				
				int biggestIndex = k;
				
				for (int i = k + 1; i < bars.size(); i++)
				{
					BarData bd2 = bars.elementAt(i);
					
					if (bd2.change > biggest.change)
					{
						biggest = bd2;
						biggestIndex = i;
					} //if
				}
				
				if (biggestIndex != k)
				{
					BarData tmp = bars.elementAt(k);
					
					bars.setElementAt(bars.elementAt(biggestIndex), k);
					bars.setElementAt(tmp, biggestIndex);
				}
			}
		} //if		
	} // end computeChanges
	
	
	/**
	 * Fits every group into the height: one column if each bar would be at least 30 dp, otherwise
	 * two columns with half the rows rounded up.
	 */
	void layoutBars(int width, int height)
	{
		if (groups == null) return;
		if (groups == null || groups.size() == 0) return;
		
		int gap = (int) AppUtil.dpToPixelsRounded(3);
		int preferredBarHeight = (int) AppUtil.dpToPixelsRounded(50);
		int minBarHeight = (int) AppUtil.dpToPixelsRounded(30);
		
		int availableHeight = height - gap;		
		barHeight = availableHeight / (groups.size());		
		
		// E.g. at one pixel per dp, height 600 and 25 groups: 597 / 25 = 23 < 30, so rowSize 13,
		// barHeight 597 / 13 = 45, and the requested height shrinks to 3 + 45 * 13 = 588.
		if (barHeight < minBarHeight)
		{			
			columnCount = 2;			
			rowSize = groups.size() / columnCount;
			
			if (groups.size() % 2 != 0)
				rowSize++;
			
			barHeight = availableHeight / rowSize;
			
			height = gap + barHeight * rowSize;
			
			setDefaultSize(width, height);
		} 
		else 
		{
			
			columnCount = 1;
			rowSize = groups.size();
			setDefaultSize(width, height);
		} // if-else
	} // end layoutBars
	
	
	/**
	 * An end of 0 makes reload use computeChanges; a positive end selects computeChangesRange.
	 */
	public void setPeriods(int start, int end) 
	{	
		this.period = start;
		this.secondaryPeriod = end;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Layout follows each size change, so bar height and columns track the view's height.
		layoutBars(w, h);
	} // end onSizeChanged
	
	public void setGroups(Vector<NameRegistry> groups)
	{
		// Stores the list itself; layoutBars and reload use whatever it holds when they run.
		this.groups = groups;		
	}
	
	
	/**
	 * Same as computeChanges, but each symbol compares the two points returned by findPointInRange
	 * over period..period2.
	 */
	public void computeChangesRange(int period, int period2)
	{
		if (groups == null) return;
		
		clearBars();
		
		PriceSnapshot p1 = new PriceSnapshot();
		PriceSnapshot p2 = new PriceSnapshot();
		
		boolean staticGroup = false;
		
		for (int k = 0; k < groups.size(); k++)
		{
			NameRegistry ng = groups.elementAt(k);
			BarData bd = new BarData();
			
			bd.group = ng;
			
			bars.addElement(bd);
			
			bd.label = ng.getLabel();
						
			if (ng.getStatus() == NameRegistry.statusExchange && ng.size() > 1)
			{					
				String first = ng.getAt(0);
				
				ChartSeries share = ChartState.getInstance().symbolIndex.getProductByName(first);
				
				if (share != null)
				{
					share.loadSave(true);
					
					// The change runs from point2's high to point1's high.
					PriceSnapshot point1 = share.findPointInRange(period, period2, false, p1);
					PriceSnapshot point2 = share.findPointInRange(period, period2, true, p2);
																
					// Without both points the bar keeps a change of 0, as in computeChanges.
					if (point1 != null && point2 != null && point2.high > 0)
						bd.change += ((point1.high - point2.high) * 100) / point2.high;																														
				}								
				
				staticGroup = true;
			}
			else
			{
				// Here period goes through toDayNumber, so it is a date. The day difference sets
				// how much history fillProduct loads.
				int date = (int) (AppUtil.toDayNumber(AppUtil.today()) - AppUtil.toDayNumber(period));
				
								
				// Same shares-weighted sums as computeChanges, taken at the two range points.
				long currentValue = 0;
				long startValue = 0;
								
				for (int i = 0; i < ng.size(); i++)
				{
					String symbol = ng.getAt(i);
					
				    ChartSeries share = ChartState.getInstance().symbolIndex.getProductByName(symbol);
				    int index = ChartState.getInstance().symbolIndex.findNameOffset(symbol); 
				    SymbolInfo symbolInfo = ChartState.getInstance().symbolIndex.getItemById(index);
				    
				    if (share != null && symbolInfo != null)
				    {
				    	ChartState.getInstance().symbolIndex.fillProduct(share, date);				    
				    	
				    	PriceSnapshot point1 = share.findPointInRange(period, period2, false, p1);
				    	PriceSnapshot point2 = share.findPointInRange(period, period2, true, p2);
				    	
				    	if (point1 != null && point2 != null)				    	
				    	{
				    			bd.change += (double) (symbolInfo.shares * point2.high) * (((point1.high - point2.high) * 100) / point2.high); 
				    			
				    			currentValue += point1.high * symbolInfo.shares; 
					    		startValue += point2.high * symbolInfo.shares;
				    	} // if
				    } //if								
				} //for
				
				// Same weighted percentage of summed values as computeChanges.
				bd.change = (currentValue - startValue) * 100;
				bd.change /= startValue;
			}
		} // for k
		
		if (!staticGroup)
		{
			// Same descending selection sort as computeChanges, skipped when any exchange group
			// was found.
			for (int i = 0; i < bars.size() - 1; i++)
			{
				BarData d1 = bars.elementAt(i);
				
				int index = i;
				
				for (int k = i + 1; k < bars.size(); k++)
				{
					BarData d2 = bars.elementAt(k);
		
					if (d2.change > d1.change)
					{			
						d1 = d2;
						index = k;
					} // if
				} // for k
				
				if (index != i)
				{
					BarData td = bars.elementAt(i);
					
					bars.setElementAt(bars.elementAt(index), i);
					bars.setElementAt(td, index);
				}
			} // for i			
		} // if - static group
	} // end computeChangesRange
}
