/*
 * Plots the on-balance-volume line, with an optional exponential moving average as a signal line,
 * scaled to the visible window. Points are rebuilt only when updateIfChanged reports a change; the
 * buffers are then reused for drawing until the next change.
 */
package app.chart3;

import android.content.Context;

import app.alarm.ChartSeries;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.ui.ObjectStack;

public class OnBalanceVolumeChart extends ChartView 
{
	short[] secondaryLine;
	
	public OnBalanceVolumeChart(Context context, TextStyle textStyle) {
		super(context, textStyle);		
		
		chartType = 24;
	}

	@Override
	public void drawContent(CanvasDrawer graphics)
	{
		if (isHidden()) return;
		
		ChartSeries share = getData(3);
		
		if (share == null) return;		
		
		if (updateIfChanged())
		{			
			share.calcObv();
			
			outputBuffer = ensureCapacity(outputBuffer, visibleCount * 2);								
			float maxValue = -Float.MAX_VALUE;
			float minValue = Float.MAX_VALUE;
			
			// Min and max come from the visible window only, and the signal line is scaled with
			// them too, so both lines share one vertical scale.
			for (int k = share.viewStart; k <= share.endIndex; k++)
			{
				if (ChartSeries.obv[k] > maxValue)
					maxValue = ChartSeries.obv[k];
				
				if (ChartSeries.obv[k] < minValue)
					minValue = ChartSeries.obv[k];
			}
							
			computePointsScaled(ChartSeries.obv, share.viewStart, outputBuffer, visibleCount, minValue, maxValue);
			
			if (controller.showSignal[0])
			{		
				
				secondaryLine = ensureCapacity(secondaryLine, visibleCount * 2);

				// EMA over the whole series with length momentumLength, written into the shared
				// mfiSmooth0 array.
				ChartSeries.emaSeries(ChartSeries.obv, share.getCount(), (int) controller.momentumLength, ChartSeries.mfiSmooth0);
				computePointsScaled(ChartSeries.mfiSmooth0, share.viewStart, secondaryLine, visibleCount, minValue, maxValue);
			}			
		}
		
		if (visibleCount == 0) return;


		if (showGrid)	drawGrid(graphics);		

		graphics.setColor(0xff00F000);		
		graphics.strokePolyline(outputBuffer, visibleCount, 1.5f);						
				
		if (controller.showSignal[0])
		{
			graphics.setColor(0xffFF00FF);			
			graphics.strokePolyline(secondaryLine, visibleCount, 1);
		}
		
		drawMarkerLine(graphics);
	} // end drawContent	
	
	
	@Override
	public ObjectStack getTitles()
	{
		ObjectStack a = new ObjectStack(1);
				
		a.push(new LegendItem("On Balance Volume", 0xffFFFFFF));		
		
		return a;
	} // end getTitles
}
