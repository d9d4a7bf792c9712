/*
 * Turns the shared ppoLine and ppoSignal arrays into screen points, plus a histogram of their
 * difference, all around a zero line at mid-height. drawContent asks computePoints to rebuild the
 * points only when updateIfChanged reports a change, then draws the histogram first and the two
 * lines over it. getTitles reads the same arrays at the current index for the legend.
 */
package app.chart3;

import android.content.Context;

import app.alarm.ChartSeries;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.ui.ObjectStack;
import app.util.AppUtil;

/**
 * Chart view for the Price Volume Oscillator with its signal line and histogram.
 */
public class PvoSigChart extends ChartView 
{
  /**
   * Y of the zero value, set by computePoints to half the view height.
   */
  int zeroLineY;

  short[] pvoLine;
  
  short[] signalLine;
  short[] histogramBars;
  /**
   * Signed bar heights from the zero line, one per visible point; pvoLine, signalLine and
   * histogramBars hold x, y pairs.
   */
  short[] histogramHeights;

  /**
   * Pixels per unit, shared by the lines and the histogram; it keeps its last value when the range
   * is 0.
   */
  float yScale = 0.0f;

  
  public PvoSigChart(Context context, TextStyle textStyle) {
    super(context, textStyle);    
    chartType = 34;
  }

  @Override
  public void drawContent(CanvasDrawer graphics) 
  {
    if (isHidden()) return;
    
    if (getData(3) == null) return;
    
    if (updateIfChanged()) computePoints();

    if (visibleCount == 0) return;    
    
    if (showGrid) drawGrid(graphics);    
        
    graphics.setColor(0x40909040);
    graphics.drawSegment(0, zeroLineY, getPlotRight(), zeroLineY);

    graphics.setColor(0x90909040);
    graphics.drawTextAligned(textStyle, "0", getW() - dpToPx(4f), zeroLineY, 10);

    // Bars take two thirds of each point's slot width.
    int barWidth = (int) ((innerWidth / (float) visibleCount) * 2.0f / 3.0f);

    for (int i = 0; i < visibleCount; i++) 
    {
      // Heights are negated values, so a positive height means a negative histogram value, drawn
      // red; positive values are drawn green.
      if (histogramHeights[i] > 0) 
      {
        graphics.setColor(0xffFF0000);
      } 
      else 
      {
        graphics.setColor(0xff00FF00);
      }      
      
      graphics.fillRect(histogramBars[i * 2], histogramBars[i * 2 + 1], barWidth, histogramHeights[i]);      
    }    

    graphics.setColor(0xff6060ff);
    graphics.strokePolyline(pvoLine, visibleCount, 2.0f);
    
    graphics.setColor(0xffff0000);
    graphics.strokePolyline(signalLine, visibleCount, 1.3f);

    markerText = null;    
    drawMarkerLine(graphics);
    
    graphics.setColor(0xffa0a0a0);    
    graphics.drawHLine(0, 0, getW());    
  }  

  float maxValue = -99999;
  float minValue = 99999;
    
  void computePoints()
  {
	  ChartSeries share = getShare();
	    
	  share.calcPpo();
	    
	  // The histogram goes into the shared ppoHist array for the whole series, so getTitles can
	  // read it at any index.
	  for (int k = 0; k < share.getCount(); k++)
	     ChartSeries.ppoHist[k] = ChartSeries.ppoLine[k] - ChartSeries.ppoSignal[k];	    
	  
	  float[] x = ChartSeries.ppoLine;
	  float[] y = ChartSeries.ppoSignal;
	  float[] z = ChartSeries.ppoHist;
	  
	  int capacity = visibleCount * 2;
	  
	  pvoLine = ensureCapacity(pvoLine, capacity);	  
	  signalLine = ensureCapacity(signalLine, capacity);
	  histogramBars = ensureCapacity(histogramBars, capacity);
	  histogramHeights = ensureCapacity(histogramHeights, capacity / 2);

	  float blockWidth = innerWidth / (float) visibleCount;	  
	  maxValue = -99999;
	  minValue = 99999;
	  
	  for (int i = 0; i < visibleCount; i++)	    
	    if (x[i + share.viewStart] > maxValue) maxValue = x[i + share.viewStart];	    
	    
	  for (int i = 0; i < visibleCount; i++)	    
	    if (x[i + share.viewStart] < minValue) minValue = x[i + share.viewStart];	    
	    
	  for (int i = 0; i < visibleCount; i++)	    
	    if (y[i + share.viewStart] > maxValue) maxValue = y[i + share.viewStart];	    
	    	  
	  for (int i = 0; i < visibleCount; i++)	    
	    if (y[i + share.viewStart] < minValue) minValue = y[i + share.viewStart];
	  
	  // maxValue is floored at 0 and a negative minValue is flipped, so the larger of the two
	  // gives the half range.
	  if (maxValue < 0) maxValue = 0;
	  if (minValue < 0) minValue = -minValue;	  
	 
	  // The range is twice the larger magnitude so zero sits in the middle: max 3, min -5 give 5,
	  // range 10, and with plotH 182 a scale of 18.2 px per unit.
	  float range = AppUtil.absFloat(maxValue) > AppUtil.absFloat(minValue) ? maxValue : minValue;
	  range = AppUtil.absFloat(range);
	  range *= 2;	  
	  
	  int zeroValueY = (getH() / 2);
	  int plotH = plotHeight - 18;
	  if (range != 0)
	  {
	    yScale = plotH / range;
	    zeroValueY = (int) (getH() / 2);
	  }
	      	  
    zeroLineY = zeroValueY;
	
	for (int i = 0; i < visibleCount; i++) 
	{	  
	  float p1 = x[i + share.viewStart];
	  float p2 = y[i + share.viewStart];

	  // Screen y grows downward, so values above zero are subtracted from the zero line.
	  pvoLine[i * 2 + 1] = (short) (zeroValueY - p1 * yScale);
	  signalLine[i * 2 + 1] = (short) (zeroValueY - p2 * yScale);
	}	  
	
	for (int i = 0; i < visibleCount; i++) 
	{
	  // x is the slot start plus candleGap and the controller's zoomLevel, the same for the lines
	  // and the histogram.
	  pvoLine[i * 2] = (short) ((0) + i * blockWidth + candleGap + controller.zoomLevel); 
	  signalLine[i * 2] = pvoLine[i * 2];
	}

    maxValue = 0;

    for (int i = 0; i < visibleCount; i++)
      if (AppUtil.absFloat(z[share.viewStart + i]) > maxValue) maxValue = AppUtil.absFloat(z[share.viewStart + i]);
    
    float yrange = maxValue * 2;
    
    int totalBoundHeight = plotHeight / 2;
    
    for (int i = 0; i < visibleCount; i++) 
    {      
      // maxValue here is at least 0, so sign is 1 whenever yrange is nonzero.
      int sign = (maxValue > 0 ? 1 : (maxValue == 0 ? 0 : -1));

      if (yrange != 0) 
        histogramHeights[i] = (short) (sign * -(z[share.viewStart + i]) * yScale);
      else 
        histogramHeights[i] = 0;      
      
      // keep a visible one-pixel bar in the direction of the value
      if (histogramHeights[i] == 0) 
      {
        if (z[share.viewStart + i] > 0)
          histogramHeights[i] = -1;
        else 
          histogramHeights[i] = 1;        
      } 
      
      histogramBars[i * 2] = (short) ((0) + i * blockWidth + candleGap + controller.zoomLevel);
      // Each bar starts at the zero line and extends by its height.
      histogramBars[i * 2 + 1] = (short) zeroValueY;      
    }    
  }
  

  @Override
  public ObjectStack getTitles() 
  {
    ObjectStack s = new ObjectStack(5);
    
    StringBuffer text = AppUtil.resetTextBuffer();
    
    ChartSeries share = getData(3);    
    
    // The three legend lines read the shared arrays at the series' current index.
    int idx = share.getCurrentIndex();
    
    float z = ChartSeries.ppoHist[idx];
    float x = ChartSeries.ppoLine[idx];
    float y = ChartSeries.ppoSignal[idx];
    
    text.append(String.format("PVO: (%d, %d, %d) HIS=%.2f", (int) controller.pvoFast, (int) controller.pvoSlow, (int) controller.pvoSignal, z));
    
    s.push(new LegendItem(text.toString(), 0xfff0f0f0));
            
    text.setLength(0);
    text.append(String.format("PVO: %.2f", x));      
    
    s.push(new LegendItem(text.toString(), 0xff6060ff));
    
    text.setLength(0);
    text.append(String.format("Sig: %.2f", y));
        
    s.push(new LegendItem(text.toString(), 0xffff0000));
        
    return s;
  } // end getTitles
}
