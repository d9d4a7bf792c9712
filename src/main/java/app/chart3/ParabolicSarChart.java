/*
 * Draws the parabolic SAR as one dot per visible bar, green while sarTrend is true and red
 * otherwise. When the cursor is shown it also writes the SAR value at the current index with the
 * controller's sarMax and sarStep. Dot positions are rebuilt only when updateIfChanged reports a
 * change.
 */
package app.chart3;

import android.content.Context;

import app.alarm.ChartSeries;
import app.ui.CanvasDrawer;
import app.util.AppUtil;
import app.util.DensityUtil;

public class ParabolicSarChart extends ChartView 
{
  public ParabolicSarChart(Context context, app.font.TextStyle textStyle) {
    super(context, textStyle);    
    setChartType(7);
  }

  @Override
  public void drawContent(CanvasDrawer graphics) 
  {    
	  if (getData(3) == null) return;
	 
	  AppUtil.logTrace("----------------PARABOLLIC 1");
	  
	  ChartSeries share = getShare();	  	  
	
	  if (updateIfChanged())
	  {		 
		  // sarValue and sarTrend are read from the shared ChartSeries arrays after this call.
		  share.calcSar();
		  
		  outputBuffer = ensureCapacity(outputBuffer, visibleCount * 2);			 
		  
		  computePoints(ChartSeries.sarValue, share.viewStart, outputBuffer, visibleCount, false);		  
	  }
    
	  if (visibleCount == 0) return;
    
	graphics.setColor(0xffff0000);    
    
    AppUtil.dpToPixelsRounded(2f);
    
    for (int k = 0; k < visibleCount; k++)
    {    	
    	// sarTrend is indexed from viewStart, matching outputBuffer, which holds x and y pairs.
    	graphics.setColor(ChartSeries.sarTrend[share.viewStart + k] ? 0xFF00FF00 : 0xFFFF0000);  
    	
    	graphics.drawPoint(outputBuffer[k * 2], outputBuffer[k * 2 + 1], 0.75f);    	    
    } // for
        
    int idx = share.getCurrentIndex();
    
    // The index is checked against the series count before the shared arrays are read.
    if (showCursor && idx >= 0 && idx < share.getCount())    
    {
    	if (ChartSeries.sarTrend[idx])
    		graphics.setColor(0xff00a000);
    	else 
    		graphics.setColor(0xffffa0a0);
    		
    	String price = formatPrice(ChartSeries.sarValue[idx]);
    
    	int r = getW() - DensityUtil.dpToPx(50);
    	int y = DensityUtil.dpToPx(40);
    	String text = String.format("PSAR(%.2f,%.2f) %s", controller.sarMax, controller.sarStep, price);
    	
    	graphics.drawTextAligned(textStyle, text, r, y, 8);		    	
    } 
  } // end drawContent  
}
