/*
 * Draws weekly or monthly pivot support and resistance levels over the price chart. Each set of
 * levels is computed from one period's bars and drawn across the period that follows it. When
 * updateIfChanged reports a change, drawContent walks back from the last bar. For each step,
 * findPreviousWeek or findPreviousMonth locates the earlier period and the first bar of the later
 * one. computePivots then takes that period's open, high, low and close through computeRange, and
 * calcPivots fills the levels for the current widgetMode. The PivotPoint list is kept between
 * frames and drawn by drawLevels.
 */
package app.chart3;

import android.content.Context;
import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.alarm.PriceSnapshot;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.util.AppUtil;
import app.util.DensityUtil;

import java.util.Vector;

public class PivotPoints extends ChartView {
   /**
    * Scratch snapshots reused by the period scans and computeRange, so no snapshot is allocated
    * per bar. computeRange overwrites previousBar, so these hold nothing between calls.
    */
   PriceSnapshot currentBar = new PriceSnapshot();
   PriceSnapshot scanBar = new PriceSnapshot();
   PriceSnapshot previousBar = new PriceSnapshot();

   /**
    * One entry per period found by the last rebuild, newest first. The list is redrawn unchanged
    * while updateIfChanged returns false.
    */
   Vector<PivotPoint> points = new Vector<PivotPoint>();

   public PivotPoints(Context context, TextStyle textStyle) {
      super(context, textStyle);

      setChartType(40);
   }

   @Override
   public void drawContent(CanvasDrawer g) {
      ChartSeries data = getShare();

      if (data == null)
         return;

      // Weekly or longer bars get no weekly pivots (widgetPeriod 0). Monthly or longer bars get no
      // pivots for widgetPeriod 0 or 1.
      if (data.periodType >= ChartSeries.PERIOD_WEEK && this.controller.widgetPeriod <= 0)
         return;

      if (data.periodType >= ChartSeries.PERIOD_MONTH && this.controller.widgetPeriod <= 1)
         return;

      if (this.updateIfChanged()) {
         this.clearPoints();

         int maxBars = 60;
         // Starts 60 bars left of the first visible bar so a period that begins off-screen still
         // gets its levels. For example, viewStart 100 gives startIndex 40.
         int startIndex = data.viewStart > maxBars ? data.viewStart - maxBars : 0;
         // The walk starts at the last bar of the series rather than the last visible one, so
         // levels reaching past the right edge are still built.
         int currentIndex = data.endIndex;

         int[] lower = new int[1];
         int[] upper = new int[1];
         int[] pivot = new int[1];

         // Each pass finds the period before the one holding currentIndex, then continues from
         // that period's last bar, so the next pass moves one period further back.
         while (currentIndex >= startIndex) {
            if (this.controller.widgetPeriod == 0)
               this.findPreviousWeek(currentIndex, lower, upper, pivot);
            else if (this.controller.widgetPeriod == 1)
               this.findPreviousMonth(currentIndex, lower, upper, pivot);

            // Stops when no earlier period was found, or when the found period starts at the pivot
            // bar.
            if (lower[0] == -1 || lower[0] == pivot[0])
               break;

            PivotPoint pp = new PivotPoint();

            // start..end is the earlier period whose prices give the levels; pivotIndex..index is
            // the later period the levels are drawn across.
            pp.start = lower[0];
            pp.end = upper[0];
            pp.pivotIndex = pivot[0];
            pp.index = currentIndex;

            this.computePivots(pp);
            this.points.addElement(pp);

            currentIndex = upper[0];
         }
      }

      if (this.points.size() == 0)
         return;

      // Lines whose start lies left of viewStart get a negative x, so drawing is clipped to the
      // view.
      g.pushClip(0, 0, this.getW(), this.getH(), true);

      for (int i = 0; i < this.points.size(); ++i)
         this.drawLevels(g, this.points.elementAt(i));

      g.popClip();
   }

   /**
    * Levels for one period. values and labels run from the highest resistance down to the lowest
    * support, in eight slots of which the modes use at most seven.
    */
   class PivotPoint {
      int start;
      int end;
      int index;
      int pivotIndex;
      float[] values = { 0, 0, 0, 0, 0, 0, 0, 0 };
      String[] labels = { "", "", "", "", "", "", "", "" };
   }

   void clearPoints() {
      this.points.removeAllElements();
   }

   void drawLevels(CanvasDrawer g, PivotPoint pp) {
      ChartSeries data = this.getShare();

      // x1 is the first bar of the later period and x2 the bar the search started from, both
      // measured in bar steps from viewStart. For example, with viewStart 100 and pivotIndex 90,
      // x1 lies ten steps left of the plot.
      int start = pp.pivotIndex;
      int end = data.viewStart;
      int cindex = pp.index;
      int rindex = cindex - end;
      int cbarWidth = this.innerWidth;
      float xstep2 = (float) cbarWidth / this.visibleCount;
      float x1 = this.candleGap + (start - end) * xstep2 + this.controller.zoomLevel;
      float x2 = this.candleGap + (rindex) * xstep2 + this.controller.zoomLevel;

      // Maps a price to y from the series low upward. For example, with plotHeight 200, priceSpan
      // 50 and a low of 100, a value of 110 gives y = topPadding + 200 - 10 * 4 = topPadding +
      // 160.
      float lowValue = data.getLowest();
      float yscale = this.plotHeight / this.priceSpan;
      int count = 0;

      // modes: 0 classic, 1 DeMark, 2 Woodie, 3 Camarilla, 4 Fibonacci
      switch (this.controller.widgetMode) {
      // Sets how many of the values are drawn. An unknown mode leaves count at 0, so no line is
      // drawn.
      case 0:
      case 2:
      case 4:
         count = 5;
         break;

      case 1:
         count = 2;
         break;

      case 3:
         count = 7;
         break;

      default:
         g.setColor(0xA0FF8000);
         break;
      }

      for (int i = 0; i < count; ++i) {
         float value = pp.values[i];
         float y = this.topPadding + this.plotHeight - (value - lowValue) * yscale;

         // Resistance levels are green, the classic, Woodie and Fibonacci pivot is yellow, and
         // support levels are red; Camarilla colours its pivot with the resistances.
         switch (this.controller.widgetMode) {
         case 0:
         case 2:
         case 4:
            if (i < 2)
               g.setColor(0xA000FF00);
            else if (i == 2)
               g.setColor(0xFFFFFF00);
            else
               g.setColor(0xA0FF0000);
            break;

         case 1:
            if (i == 0)
               g.setColor(0xA000FF00);
            else
               g.setColor(0xA0FF0000);
            break;

         case 3:
            if (i < 4)
               g.setColor(0xA000FF00);
            else
               g.setColor(0xA0FF0000);
            break;

         default:
            g.setColor(0xA0FF8000);
            break;
         }

         g.drawLine(x1, y, x2, y, 1);

         // Labels are drawn only while ChartState's autoSave flag is set, just right of x1 and 4
         // dp above the line.
         if (ChartState.getInstance().autoSave) {
            g.setColor(0xFFFFFFFF);
            g.drawTextAligned(this.controller.getFontSmall(), pp.labels[i] + "", x1 + 1, y - DensityUtil.dpToPx(4), 4);
         }
      }
   }

   /**
    * Fills values and labels by widgetMode. Any other mode leaves them at the zeros and empty
    * strings of a new PivotPoint.
    */
   void calcPivots(PivotPoint pp, float highValue, float lowValue, float closeValue, float openValue) {
      switch (this.controller.widgetMode) {
      case 0:
         this.calcClassicPivots(pp, highValue, lowValue, closeValue);
         break;

      case 3:
         this.calcCamarillaPivots(pp, highValue, lowValue, closeValue);
         break;

      case 1:
         this.calcDemarkPivots(pp, highValue, lowValue, closeValue, openValue);
         break;

      case 4:
         this.calcFibonacciPivots(pp, highValue, lowValue, closeValue);
         break;

      case 2:
         this.calcWoodiePivots(pp, highValue, lowValue, closeValue);
         break;
      }
   }

   /**
    * Reduces the earlier period start..end to one open, high, low and close, then derives the
    * levels from them.
    */
   void computePivots(PivotPoint pp) {
      ChartSeries data = this.getShare();
      float[] highValue = { 0 };
      float[] lowValue = { 0 };
      float[] closeValue = { 0 };
      float[] openValue = { 0 };

      this.computeRange(data, pp.start, pp.end, highValue, lowValue, closeValue, openValue);

      this.calcPivots(pp, highValue[0], lowValue[0], closeValue[0], openValue[0]);
   }

   /**
    * For example, H 110, L 90 and C 100 give P 100, R1 110, S1 90, R2 120 and S2 80.
    */
   void calcClassicPivots(PivotPoint pp, float highValue, float lowValue, float closeValue) {
      float pivot = (highValue + lowValue + closeValue) / 3;
      float spread = highValue - lowValue;

      pp.values[0] = pivot + spread;
      pp.values[1] = 2 * pivot - lowValue;
      pp.values[2] = pivot;
      pp.values[3] = 2 * pivot - highValue;
      pp.values[4] = pivot - spread;

      pp.labels[0] = "R2";
      pp.labels[1] = "R1";
      pp.labels[2] = "P";
      pp.labels[3] = "S1";
      pp.labels[4] = "S2";
   }

   // finds the bar range of the month preceding the one containing index
   void findPreviousMonth(int index, int[] lower, int[] upper, int[] pivot) {
      int num = 0;
      ChartSeries data = this.getShare();
      PriceSnapshot pb = this.currentBar;

      data.getPoint(index, pb);
      int month = AppUtil.getMonth(pb.time);

      for (pivot[0] = index, --index; index >= 0; --index) {
         PriceSnapshot sb = this.scanBar;

         data.getPoint(index, sb);

         // A zero-volume bar whose open, high, low and close equal those of the bar before it is
         // skipped. Such a bar neither ends the current month nor becomes its pivot.
         if (sb.volume == 0 && index > 0) {
            PriceSnapshot sp = this.previousBar;

            data.getPoint(index - 1, sp);

            if (sp.open == sb.open && sp.high == sb.high && sp.low == sb.low && sp.close == sb.close)
               continue;
         }

         num = AppUtil.getMonth(sb.time);

         if (num != month) {
            lower[0] = index;
            upper[0] = index;

            // Extends lower back through the previous month. This inner scan does not skip
            // repeated bars.
            while (--index >= 0) {
               data.getPoint(index, sb);

               if (AppUtil.getMonth(sb.time) != num)
                  break;
               lower[0] = index;
            }
            break;
         } else {
            pivot[0] = index;
         }
      }
   }

   /**
    * For example, H 110, L 90 and C 100 give a spread of 22, R3 105.5, R2 about 103.67, R1 about
    * 101.83, P 100, S1 about 98.17, S2 about 96.33 and S3 94.5.
    */
   void calcCamarillaPivots(PivotPoint pp, float highValue, float lowValue, float closeValue) {
      double spread = (highValue - lowValue) * 1.1;
      pp.values[0] = (float) (closeValue + spread / 4);
      pp.values[1] = (float) (closeValue + spread / 6);
      pp.values[2] = closeValue + (1.1F * (highValue - lowValue)) / 12;
      pp.values[3] = (float) ((highValue + lowValue + closeValue) / 3.0);
      pp.values[4] = (float) (closeValue - spread / 12);
      pp.values[5] = (float) (closeValue - spread / 6);
      pp.values[6] = (float) (closeValue - spread / 4);

      pp.labels[0] = "R3";
      pp.labels[1] = "R2";
      pp.labels[2] = "R1";
      pp.labels[3] = "P";
      pp.labels[4] = "S1";
      pp.labels[5] = "S2";
      pp.labels[6] = "S3";
   }

   /**
    * For example, H 110, L 90, C 105 and O 95 take the rising branch: x = 415, R1 = 207.5 - 90 =
    * 117.5, S1 = 207.5 - 110 = 97.5.
    */
   void calcDemarkPivots(PivotPoint pp, float highValue, float lowValue, float closeValue, float openValue) {
      float x;

      // The final else is reached only when no comparison holds, as with a NaN price.
      if (closeValue == openValue)
         x = highValue + lowValue + 2 * closeValue;
      else if (closeValue > openValue)
         x = 2 * highValue + lowValue + closeValue;
      else if (closeValue < openValue)
         x = highValue + 2 * lowValue + closeValue;
      else
         x = 0;

      pp.values[0] = x / 2 - lowValue;
      pp.values[1] = x / 2 - highValue;
      pp.labels[0] = "R1";
      pp.labels[1] = "S1";
   }

   /**
    * For example, H 110, L 90 and C 100 give P 100, R1 107.64, R2 112.36, S1 92.36 and S2 87.64.
    */
   void calcFibonacciPivots(PivotPoint pp, float highValue, float lowValue, float closeValue) {
      double spread = highValue - lowValue;

      pp.values[2] = (highValue + lowValue + closeValue) / 3;
      pp.values[3] = (float) (pp.values[2] - spread * .3820);
      pp.values[4] = (float) (pp.values[2] - spread * .6180);
      pp.values[0] = (float) (pp.values[2] + spread * .6180);
      pp.values[1] = (float) (pp.values[2] + spread * .3820);
      pp.labels[3] = "S1";
      pp.labels[4] = "S2";
      pp.labels[2] = "P";
      pp.labels[0] = "R2";
      pp.labels[1] = "R1";
   }

   /**
    * Scans start..end inclusive: open comes from the first bar, close from the last, and high and
    * low are the extremes. Low starts at 0x10000000 and high at -1 so the first real prices
    * replace them; an empty range leaves these starting values.
    */
   void computeRange(ChartSeries data, int start, int end, float[] highValue, float[] lowValue, float[] closeValue, float[] openValue) {
      lowValue[0] = 0x10000000;
      highValue[0] = -1;
      closeValue[0] = 0;
      openValue[0] = -1;

      for (int i = start; i <= end; ++i) {
         data.getPoint(i, this.previousBar);

         // An open of -1 marks it as not yet taken, so only the first bar's open is kept.
         if (openValue[0] == -1)
            openValue[0] = this.previousBar.open;

         if (this.previousBar.high > highValue[0])
            highValue[0] = this.previousBar.high;

         if (this.previousBar.low < lowValue[0])
            lowValue[0] = this.previousBar.low;

         closeValue[0] = this.previousBar.close;
      }
   }

   // finds the bar range of the week preceding the one containing index
   void findPreviousWeek(int index, int[] lower, int[] upper, int[] pivot) {
      int num = 0;
      ChartSeries data = this.getShare();
      PriceSnapshot pb = this.currentBar;

      data.getPoint(index, pb);
      int week = AppUtil.weekOfYear(pb.time);
      pivot[0] = index;
      --index;

      while (index >= 0) {
         PriceSnapshot sb = this.scanBar;

         data.getPoint(index, sb);

         if (sb.volume == 0 && index > 0) {
            PriceSnapshot sp = this.previousBar;

            data.getPoint(index - 1, sp);

            if (sp.open == sb.open && sp.high == sb.high && sp.low == sb.low && sp.close == sb.close) {
               --index;
               continue;
            }
         }

         num = AppUtil.weekOfYear(sb.time);

         if (num != week) {
            lower[0] = index;
            upper[0] = index;
            --index;

            while (index >= 0) {
               data.getPoint(index, sb);

               if (AppUtil.weekOfYear(sb.time) != num)
                  break;
               lower[0] = index;
               --index;
            }
            return;
         }

         pivot[0] = index;
         --index;
      }
   }

   /**
    * For example, H 110, L 90 and C 105 give P 102.5, R1 115, R2 122.5, S1 95 and S2 82.5.
    */
   void calcWoodiePivots(PivotPoint pp, float highValue, float lowValue, float closeValue) {
      pp.values[2] = (highValue + lowValue + 2 * closeValue) / 4;
      pp.values[1] = 2 * pp.values[2] - lowValue;
      pp.values[0] = pp.values[2] + highValue - lowValue;
      pp.values[3] = 2 * pp.values[2] - highValue;
      pp.values[4] = pp.values[2] - highValue + lowValue;
      pp.labels[2] = "P";
      pp.labels[1] = "R1";
      pp.labels[0] = "R2";
      pp.labels[3] = "S1";
      pp.labels[4] = "S2";
   }
}
