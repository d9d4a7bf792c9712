/*
 * Draws a fast or slow stochastic panel with %K and %D lines and guide lines at 20, 50 and 80. The
 * fast flag, fixed at construction, picks either calcFastStochastic with ChartSeries.rawK and
 * smoothK, or calcFullStochastic with slowK and slowD. drawContent converts the visible part of
 * the chosen pair into screen points when updateIfChanged reports a change. getTitles reads the
 * same pair at the current index for the legend.
 */
package app.chart3;

import android.content.Context;
import app.alarm.ChartSeries;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.ui.ObjectStack;

public class StochasticIndicator extends ChartView {
   boolean fast;
   /**
    * Three x,y pairs for the 20, 50 and 80 lines; only the y at each odd index is used.
    */
   short[] levelPositions = new short[6];
   short[] kValues;
   short[] dValues;

   public StochasticIndicator(Context context, TextStyle textStyle, boolean fast) {
      super(context, textStyle);
      this.fast = fast;
      this.chartType = 10;
   }

   @Override
   public void drawContent(CanvasDrawer g) {
      if (this.isHidden())
         return;

      ChartSeries data = this.getData(3);

      if (data == null)
         return;

      if (this.updateIfChanged()) {
         if (fast)
            data.calcFastStochastic();
         else
            data.calcFullStochastic();

         // Each buffer holds one x,y pair per visible bar. Both lines use the fixed 0 to 100
         // range, so they line up with the guide lines.
         this.kValues = ensureCapacity(this.kValues, this.visibleCount * 2);
         this.dValues = ensureCapacity(this.dValues, this.visibleCount * 2);

         if (fast) {
            this.computePointsScaled(ChartSeries.rawK, data.viewStart, this.kValues, this.visibleCount, 0, 100);
            this.computePointsScaled(ChartSeries.smoothK, data.viewStart, this.dValues, this.visibleCount, 0, 100);
         } else {
            this.computePointsScaled(ChartSeries.slowK, data.viewStart, this.kValues, this.visibleCount, 0, 100);
            this.computePointsScaled(ChartSeries.slowD, data.viewStart, this.dValues, this.visibleCount, 0, 100);
         }

         float[] levels = { 20, 50, 80 };
         this.computePointsScaled(levels, 0, this.levelPositions, 3, 0, 100);
      }

      // Checked after the rebuild, so an empty view draws nothing.
      if (this.visibleCount == 0)
         return;

      if (this.showGrid)
         this.drawGrid(g);

      String[] labels = { "20", "50", "80" };

      for (int i = 0; i < 3; ++i) {
         g.setColor(0x40909040);
         g.drawSegment(0, this.levelPositions[i * 2 + 1], this.getPlotRight(), this.levelPositions[i * 2 + 1]);

         g.setColor(0x90909040);
         g.drawTextAligned(this.textStyle, labels[i], this.getW() - this.dpToPx(4), this.levelPositions[i * 2 + 1], 10);
      }

      g.setColor(0xC0FF00FF);
      g.strokePolyline(this.kValues, this.visibleCount, 1.5F);

      g.setColor(0xC0F08000);
      g.strokePolyline(this.dValues, this.visibleCount, 1.5F);

      this.markerText = null;

      this.drawMarkerLine(g);
   }

   @Override
   public ObjectStack getTitles() {
      ChartSeries data = this.getData(3);

      ObjectStack arr = new ObjectStack(3);

      if (data != null) {
         int index = data.getCurrentIndex();
         float k;
         float d;
         String text1;
         if (fast) {
            k = ChartSeries.rawK[index];
            d = ChartSeries.smoothK[index];
            text1 = String.format("Fast Stochastic (%d, %d) ", (int) this.controller.fastStochPeriod, (int) this.controller.stochKSmooth);
            arr.push(new LegendItem(text1, 0xFFFFFFFF));
         } else {
            k = ChartSeries.slowK[index];
            d = ChartSeries.slowD[index];
            // The slow title lists fullStochPeriod, then stochSlowD, then stochSlowK.
            text1 = String.format("Slow Stochastic (%d, %d, %d) ", (int) this.controller.fullStochPeriod, (int) this.controller.stochSlowD, (int) this.controller.stochSlowK);
            arr.push(new LegendItem(text1, 0xFFFFFFFF));
         }

         // %% prints a literal percent sign, so the text reads, for example, %K=42.50 in the
         // default locale's number format.
         text1 = String.format("%%K=%.2f", k);
         arr.push(new LegendItem(text1, 0xFFFF00FF));

         text1 = String.format("%%D=%.2f", d);
         arr.push(new LegendItem(text1, 0xFFFF8000));
      }

      return arr;
   }
}
