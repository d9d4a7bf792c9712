/*
 * Draws the stochastic RSI panel: the StochRSI line, its smoothed line, and reference levels at 0,
 * 0.2, 0.5, 0.8 and 1. On a change, drawContent has the series run calcStochRsi and reads back
 * ChartSeries.normalized and normSmooth for the visible bars. It converts those into screen
 * points, and getTitles reads the same arrays for the legend.
 */
package app.chart3;

import android.content.Context;
import app.alarm.ChartSeries;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.ui.ObjectStack;

public class StochRsiIndicator extends ChartView {
   /**
    * Five x,y pairs for the level lines. Drawing reads only the y at each odd index.
    */
   short[] levelPositions = new short[10];

   public StochRsiIndicator(Context context, TextStyle textStyle) {
      super(context, textStyle);
      this.chartType = 21;
   }

   @Override
   public void drawContent(CanvasDrawer g) {
      if (isHidden())
         return;

      ChartSeries data = this.getData(3);

      if (data == null)
         return;

      if (this.updateIfChanged()) {
         data.calcStochRsi();
         // Buffers hold one x,y pair per visible bar, hence twice visibleCount. The -0.1 to 1.1
         // range leaves a margin so the 0 and 1 lines sit inside the panel.
         this.outputBuffer = ensureCapacity(this.outputBuffer, this.visibleCount * 2);
         this.computePointsScaled(ChartSeries.normalized, data.viewStart, this.outputBuffer, this.visibleCount, -0.1F, 1.1F);

         float[] levels = { 0, 0.2F, 0.5F, 0.8F, 1 };

         this.computePointsScaled(levels, 0, this.levelPositions, 5, -0.1F, 1.1F);
         this.pointBufferA = ensureCapacity(this.pointBufferA, this.visibleCount * 2);
         this.computePointsScaled(ChartSeries.normSmooth, data.viewStart, this.pointBufferA, this.visibleCount, -.1F, 1.1F);
      }

      if (this.visibleCount == 0)
         return;

      if (this.showGrid)
         this.drawGrid(g);

      String[] labels = { "0.0", "0.2", "0.5", "0.8", "1.0" };

      for (int i = 0; i < 5; ++i) {
         // The 0, 0.5 and 1 lines are dashed and darker; 0.2 and 0.8 are solid and faint.
         if (i == 0 || i == 4 || i == 2) {
            g.setColor(0xFF505050);
            g.drawDashedLine(0, this.levelPositions[i * 2 + 1], this.getPlotRight(), this.levelPositions[i * 2 + 1], 0.5F);
         } else {
            g.setColor(0x40909040);
            g.drawSegment(0, this.levelPositions[i * 2 + 1], this.getPlotRight(), this.levelPositions[i * 2 + 1]);
         }

         g.setColor(0x90909040);
         g.drawTextAligned(this.textStyle, labels[i], this.getW() - this.dpToPx(4), this.levelPositions[i * 2 + 1], 10);
      }

      g.setColor(0xFFFF8000);
      g.strokePolyline(this.outputBuffer, this.visibleCount, 1.5F);

      g.setColor(0xFFB000B0);
      g.strokePolyline(this.pointBufferA, this.visibleCount, 1.5F);

      this.drawMarkerLine(g);
   }

   @Override
   public ObjectStack getTitles() {
      ObjectStack arr = new ObjectStack(1);

      ChartSeries data = this.getData(3);

      if (data != null) {
         int index = data.getCurrentIndex();
         float value = ChartSeries.normalized[index];

         // Shows the value at the current index with one decimal, formatted in the default locale.
         String text = String.format("StochRSI(%d)=%.1f", (int) this.controller.stochRsiPeriod, value);
         arr.push(new LegendItem(text, 0xFFFF8000));

         text = String.format("SMA(%d)", (int) this.controller.stochRsiSmoothing);
         arr.push(new LegendItem(text, 0xFFFF00FF));
      }

      return arr;
   }
}
