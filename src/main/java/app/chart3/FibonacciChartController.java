/*
 * Manages annotations that the user draws on a chart: Fibonacci level tools, fans, circles,
 * pitchforks, shapes, text labels and arrows. Each one is anchored by up to three points, kept
 * both as screen pixels and as bar-index/price model coordinates through the attached ChartView.
 * attach wires in the view and chart series and loads saved drawings; until then the size and
 * coordinate helpers have no view to query. Touch input flows through onPress (hit-test and select
 * an anchor), onDrag (move it and re-derive model coordinates) and onRelease (handle button taps
 * or persist). draw renders every object per frame, and updateAll re-projects model coordinates
 * after the chart moves.
 */
package app.chart3;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.alarm.DataPaths;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.ui.DataReader;
import app.ui.DataWriter;
import app.ui.FileStore;
import app.ui.IntStack;
import app.util.AppUtil;
import app.util.DensityUtil;

import java.util.Random;
import java.util.Vector;

public class FibonacciChartController {
    /**
     * Static, so it is shared by every controller. It is used by addObject when the caller passes
     * colour 0, and it is overwritten by colour buttons and by the colour menu.
     */
    static int defaultColor;
    /**
     * Static pixel value. Type 3 objects pin every anchor's y to it, and time-zone lines stop this
     * far above the chart bottom. attach resets it to 40dp, so 42 applies only before the first
     * attach.
     */
    static int handleSize;
    /**
     * Converts between screen pixels and model values (bar index via xToIndex/valueToX, price via
     * yToPrice/priceToY), and supplies the chart width and height.
     */
    ChartView chartView;
    ChartState config;
    /**
     * When null, draw, loadDrawings and saveDrawing do nothing. Its name selects the file the
     * drawings persist to.
     */
    ChartSeries chartInfo;

    /**
     * Shared palette. findButton maps colour-button entry i to colors[i], onRelease picks a random
     * entry for new lines, and showColorMenu pairs its seven names with these seven entries by
     * position.
     */
    int[] colors = new int[]{
            0xFFFF0000,
            0xFFFF8000,
            0xFFFF00FF,
            0xFFFFFF00,
            0xFF00FF00,
            0xFFD0D0D0,
            0xFF00FFFF
    };

    static {
        defaultColor = 0xFFFFFF00;
        handleSize = 42;
    }

    TextStyle textPaint;
    /**
     * Drawn in list order, and hitTest scans in the same order, so where anchors overlap the
     * earlier object wins the touch.
     */
    Vector<DrawObject> objects;

    /**
     * Origin offsets of the chart area. They are added to level-line bounds and handle visibility
     * checks.
     */
    int originY;
    /**
     * A value of -1 marks that no drag sample exists yet; onDrag then seeds the position so its
     * first delta is zero.
     */
    int lastTouchX;
    int lastTouchY;
    /**
     * Side length in pixels of the square hit area of each colour and action button tested by
     * findButton.
     */
    int hitRadius;
    int originX;
    /**
     * -1 means nothing is grabbed, 0 to 2 name an anchor, and 9 means the whole object is being
     * moved through its midpoint.
     */
    int selectedPoint;
    /**
     * Counts onDrag calls with non-zero movement since the last onPress. onRelease treats fewer
     * than 3 as a tap.
     */
    int dragCount;
    DrawObject selected;
    /**
     * Gates draw and all three touch handlers.
     */
    boolean enabled;
    /**
     * Per-axis pixel distance within which a press grabs an anchor. The constructor replaces the 7
     * with 20dp.
     */
    int tolerance = 7;

    // top-left corners of the colour and action buttons, each packed as (x << 16) | y
    IntStack colorButtons;
    /**
     * Entry index is the action: 0 deletes, 1 adds a line, 2 cycles the selection. Unpacking masks
     * each half to 16 bits, so coordinates must lie in 0..65535.
     */
    IntStack actionButtons;

    /**
     * When false, loadDrawings and saveDrawing return at once, so drawings live only in memory.
     */
    boolean persistEnabled;
    /**
     * Holds findButton's result only while onRelease handles it; it is reset to -1 afterwards.
     */
    int pendingAction;

    /**
     * One annotation. screenX/screenY are pixels used for drawing and hit-testing, and
     * modelX/modelY hold bar index and price that survive scrolling and zooming; toModel and
     * updatePoints convert between them. type picks the renderer in draw; label is read as a
     * String, and only for type 9.
     */
    public class DrawObject {
        public int[] screenX;
        public int[] screenY;

        public int color;
        public float[] modelY;
        public float strokeWidth;

        public float[] modelX;
        public Object label;
        public int type;

        /**
         * Starts opaque blue, width 1, with all three points at zero. Point 2 stays zero for types
         * that never use it.
         */
        public DrawObject() {
            screenX = new int[] { 0, 0, 0 };
            screenY = new int[] { 0, 0, 0 };

            color = 0xFF0000FF;
            strokeWidth = 1;

            modelX = new float[] { 0, 0, 0 };
            modelY = new float[] { 0, 0, 0 };
        }
    }

    /**
     * Only sets defaults and the font; chartView and chartInfo stay null until attach, so no
     * geometry or persistence can run before then.
     */
    public FibonacciChartController() {

        objects = new Vector<DrawObject>(10);
        selectedPoint = -1;
        selected = null;
        enabled = false;
        colorButtons = new IntStack(10);
        actionButtons = new IntStack(10);
        persistEnabled = true;
        pendingAction = -1;
        DensityUtil.dpToPx(18);
        hitRadius = DensityUtil.dpToPx(36);
        DensityUtil.dpToPx(20);
        // The shared chart state provides the small font used for labels until attach supplies
        // another.
        config = ChartState.getInstance();
        textPaint = config.getFontSmall();
        setEnabled(true);
        tolerance = DensityUtil.dpToPx(20);
    }
    
    /**
     * setView must come first because updateBounds and loadDrawings (through updateAll) call into
     * chartView. chartInfo must be set before loadDrawings, which returns early without it.
     */
    public void attach(ChartView cv, TextStyle textPaint, ChartSeries chartInfo) {
        setView(cv);
        this.chartInfo = chartInfo;
        this.textPaint = textPaint;
        handleSize = DensityUtil.dpToPx(40);
        chartView.updateBounds();
        loadDrawings();
    }

    /**
     * A square test: x and y are checked separately against tolerance. With tolerance 20 and the
     * point at (100,100), a press at (118,85) hits but (121,100) does not.
     */
    boolean hitSecondPoint(DrawObject o, int x, int y) {
        if (o == null) {
            return false;
        }
        if (withinTolerance(x, o.screenX[1], tolerance) && withinTolerance(y, o.screenY[1], tolerance)) {
            return true;
        }
        return false;
    }

    /**
     * Point 2 matters only for types 2, 7 and 8; hitTest calls this only for those.
     */
    boolean hitThirdPoint(DrawObject o, int x, int y) {
        if (o == null) {
            return false;
        }
        if (withinTolerance(x, o.screenX[2], tolerance) && withinTolerance(y, o.screenY[2], tolerance)) {
            return true;
        }
        return false;
    }

    /**
     * Uses the midpoint of points 0 and 1 only, with integer division. For (100,50) and (201,150)
     * it gives mx = 100 + 101/2 = 150 and my = 100.
     */
    boolean hitMidpoint(DrawObject o, int x, int y) {
        if (o == null) {
            return false;
        }
        int mx = o.screenX[0] + (o.screenX[1] - o.screenX[0]) / 2;
        int my = o.screenY[0] + (o.screenY[1] - o.screenY[0]) / 2;
        if (withinTolerance(x, mx, tolerance) && withinTolerance(y, my, tolerance)) {
            return true;
        }
        return false;
    }

    /**
     * Levels are placed at the third point's y, offset by percentages of the vertical distance
     * between points 0 and 1. They run from 30px left of the leftmost point to 30px past the right
     * label column.
     */
    public void drawRetracement(CanvasDrawer canvas, DrawObject o) {
        int segmentColor = o.color;
        canvas.setColor(segmentColor);

        float[] percentages = new float[]{0.0f, 23.6f, 38.2f, 50.0f, 61.8f, 100.0f, 161.8f};
        String[] labels = {"0", "23.6", "38.2", "50.0", "61.8", "100", "161.8"};

        // leftX ends up holding the smallest x of all three points. That is where the level
        // lines and their labels start.
        int offsetLeft = o.screenX[0] < o.screenX[1] ? o.screenX[0] : o.screenX[1];
        // Smallest x of the three points, taken in two comparisons.
        int leftX = offsetLeft < o.screenX[2] ? offsetLeft : o.screenX[2];

        int offsetRight;
        if (o.screenX[0] > o.screenX[1]) {
            offsetRight = o.screenX[0];
        } else {
            offsetRight = o.screenX[1];
            DensityUtil.dpToPx(30);
        }

        int rightX = originX + chartWidth() - DensityUtil.dpToPx(35);
        int offsetBottom = originY + chartHeight() - DensityUtil.dpToPx(20);

        // The absolute height of the 0-to-1 leg, so the level spacing is the same whichever point
        // is higher.
        int diff = o.screenY[1] - o.screenY[0];
        if (diff < 0) {
            diff = -diff;
        }
        int zeroY = o.screenY[2];
        int dir;

        dir = o.screenX[0] < o.screenX[1] ? 1 : 1;

        // The two checks below set dir to -1 when the 0-to-1 leg rises to the right on screen (the
        // right-hand point has the smaller y). Levels then stack upward from point 2; in every
        // other case they stack downward.
        if ((o.screenX[0] < o.screenX[1]) && (o.screenY[0] > o.screenY[1])) {
            dir = -1;
        }

        if ((o.screenX[0] > o.screenX[1]) && (o.screenY[0] < o.screenY[1])) {
            dir = -1;
        }

        if ((o.screenX[0] > o.screenX[1]) && (o.screenY[0] > o.screenY[1])) {
            dir = 1;
        }

        int ppiY;
        for (int i = 0; i < 7; i++) {
            // Example: y0=300, y1=200 with x0<x1 gives dir -1 and diff 100. With point 2 at y 250
            // the levels fall at 250, 226, 211, 200, 188, 150 and 88.
            ppiY = (int) (zeroY + dir * (percentages[i] * diff) / 100f);
            if (ppiY > offsetBottom || ppiY < 0) {
                // skip
                continue;
            }
            canvas.setColor(segmentColor);

            // Index 5 is the 100% level and is drawn solid; every other level is dashed.
            if (i == 5) {
                canvas.drawSegment(leftX - 30, ppiY, rightX + 30, ppiY);
            } else {
                canvas.drawDashedLine(leftX - 30, ppiY, rightX + 30, ppiY, 0.5f);
            }
            // Only the 0, 50 and 100 levels get text: the price at rightX and the percentage 30dp
            // left of leftX.
            if (i == 0 || i == 3 || i == 5) {
                String ppi = AppUtil.formatFixed((int) chartView.yToPrice(ppiY), 10, 1);
                canvas.setColor(-1);
                canvas.drawTextAligned(textPaint, ppi, rightX, ppiY, 18);
                canvas.drawTextAligned(textPaint, labels[i], leftX - AppUtil.dpToPixels(30), ppiY, 18);
            }
        }
    }

    /**
     * Two-point variant: the 0 level lies on one endpoint's y and the 100% level on the other's,
     * with 161.8% continuing past it. Lines span from 30px left of the leftmost point to 40dp
     * inside the chart's right edge.
     */
    void drawExtension(CanvasDrawer canvas, DrawObject o) {
        int color = o.color;
        canvas.setColor(color);

        int offsetLeft = o.screenX[1];
        int offsetLeft_a = o.screenX[0];
        if (offsetLeft_a < offsetLeft) {
            offsetLeft = offsetLeft_a;
        }

        int i;
        int offsetRight = originX + chartWidth() - DensityUtil.dpToPx(40);
        int zeroY = o.screenY[0];
        int offsetBottom = originY + chartHeight();


        float[] percentages = new float[]{0.0f, 23.6f, 38.2f, 50.0f, 61.8f, 100.0f, 161.8f};
        String[] labels = {"0", "23.6", "38.2", "50.0", "61.8", "100", "161.8"};

        int diff = (int) (o.screenY[1] - o.screenY[0]);
        if (diff < 0) {
            diff = -diff;
        }

        // When point 0 is left of point 1, levels start at point 1 and head back toward point 0.
        // Otherwise (including equal x) they start at point 0 and head toward point 1.
        float middleY = o.screenY[0];
        int dir;

        dir = (o.screenY[1] < o.screenY[0]) ? -1 : 1;

        if (o.screenX[0] < o.screenX[1]) {
            middleY = o.screenY[1];
            dir = (o.screenY[1] < o.screenY[0]) ? 1 : -1;
        }

        for (i = 0; i < 7; i++) {
            // Example: (100,300) to (200,200) starts at 200 with dir 1 and diff 100, giving 0 at
            // 200, 50 at 250, 100 at 300 and 161.8 at 361. Rows below the chart bottom or above y
            // 0 are skipped.
            int tmpY = (int) (middleY + dir * (percentages[i] * diff) / 100f);
            if (tmpY > offsetBottom || tmpY < 0) {
                // skip
                continue;
            }
            canvas.setColor(color);

            if (i == 5) {
                canvas.drawSegment(offsetLeft - 30, tmpY, offsetRight, tmpY);
            } else {
                canvas.drawDashedLine(offsetLeft - 30, tmpY, offsetRight, tmpY, 0.5f);
            }
            if (i == 0 || i == 3 || i == 5) {
                String ppi = AppUtil.formatFixed((int) chartView.yToPrice(tmpY), 10, 1);
                ppi = "" + ppi;
                canvas.setColor(-1);
                canvas.drawTextAligned(textPaint, ppi, offsetRight, tmpY, 18);
                canvas.drawTextAligned(textPaint, labels[i], offsetLeft - AppUtil.dpToPixels(30), tmpY, 18);
            }
        }
    }

    /**
     * Draws vertical lines spaced by percentages of the horizontal distance from point 0 to point
     * 1. Each line runs from point 0's y down to handleSize above the chart bottom.
     */
    void drawTimeZones(CanvasDrawer canvas, DrawObject o) {
        canvas.setColor(o.color);

        float[] percentages = new float[]{0.0f, 23.6f, 38.2f, 50.0f, 61.8f, 100.0f, 161.8f};
        String[] labels = {"0", "23.6", "38.2", "50", "61.8", "100", "161.8"};

        // Lines step leftward when point 1 is left of point 0.
        int sign = o.screenX[0] > o.screenX[1] ? -1 : 1;
        int tmpX = o.screenX[0] + this.originX;
        int diff = AppUtil.absInt(o.screenX[1] - o.screenX[0]);
        int ppiX = this.originX + chartWidth();
        for (int i = 0; i < 7; i++) {
            // Example: x0=100, x1=150, originX=0 puts lines at 100, 111, 119, 125, 130, 150 and
            // 180. Lines past the chart's right edge or below 0 are skipped.
            int xVal = (int) (tmpX + sign * (percentages[i] * diff) / 100f);
            if (xVal > ppiX || xVal < 0) {
                // skip
                continue;
            }
            canvas.setColor(o.color);

            if (i == 5) {
                canvas.drawSegment(xVal, o.screenY[0], xVal, originY + chartHeight() - handleSize);
            } else {
                canvas.drawDashedLine(xVal, o.screenY[0], xVal, originY + chartHeight() - handleSize, 0.5f);
            }

            // Labels the 0, 50, 100 and 161.8 lines at the top of each line.
            if (i == 0 || i == 3 || i == 5 || i == 6) {
                canvas.setColor(-1);
                canvas.drawTextAligned(textPaint, labels[i], xVal, o.screenY[0], 0);

            }
        }
    }

    /**
     * Points 0 and 1 are the corners of the bounding box. Width and height are signed differences,
     * so they are negative when point 1 lies left of or above point 0.
     */
    void drawEllipse(CanvasDrawer canvas, DrawObject o) {
        canvas.setColor(o.color);

        int width = o.screenX[1] - o.screenX[0];
        int height = o.screenY[1] - o.screenY[0];

        canvas.fillEllipse(o.screenX[0], o.screenY[0], width, height);
    }

    void drawRectOutline(CanvasDrawer canvas, DrawObject drawObject) {
        canvas.setColor(drawObject.color);

        canvas.strokeRect((float) drawObject.screenX[0], (float) drawObject.screenY[0], (float) (drawObject.screenX[1] - drawObject.screenX[0]), (float) (drawObject.screenY[1] - drawObject.screenY[0]));
    }

    /**
     * Type 0 is just the dashed connecting line that draw already paints between points 0 and 1.
     */
    void drawPlaceholder(CanvasDrawer canvas, DrawObject drawObject) {
        // type 0 gets no extra decoration
    }

    /**
     * Draws the text with point 0 as its anchor. A null label draws nothing.
     */
    void drawLabel(CanvasDrawer canvas, DrawObject drawObject) {
        String label = (String) drawObject.label;
        if (label != null) {
            canvas.setColor(drawObject.color);
            canvas.drawTextAt(textPaint, label, drawObject.screenX[0], drawObject.screenY[0]);
        }
    }

    void drawTriangle(CanvasDrawer canvas, DrawObject drawObject) {
        canvas.setColor(drawObject.color);
        canvas.drawTriangleOutline(drawObject.screenX[0],drawObject.screenY[0], drawObject.screenX[1], drawObject.screenY[1], drawObject.screenX[2], drawObject.screenY[2]);
    }

    /**
     * Fills an arrow head at point 1, pointing along the line from point 0. fx and fy hold the y
     * and x parts of the unit direction, despite their order.
     */
    void drawArrow(CanvasDrawer canvas, DrawObject drawObject) {
        double len = Math.sqrt((drawObject.screenX[1] - drawObject.screenX[0]) * (drawObject.screenX[1] - drawObject.screenX[0]) + (drawObject.screenY[1] - drawObject.screenY[0]) * (drawObject.screenY[1] - drawObject.screenY[0]));
        float cnx = (float) (drawObject.screenX[1] - drawObject.screenX[0]);
        float cny = (float) (drawObject.screenY[1] - drawObject.screenY[0]);
        double fx = (cny / len);
        double fy = (cnx / len);
        int arrowSize = -14;
        int arrowWidth = -7;

        // arrow head: two base corners and the tip at the second point
        int[] pO = new int[6];
        // The two base corners lie 14px back along the line and 7px to either side. For (0,0) to
        // (100,0) they are (86,-7) and (86,7), with the tip at (100,0).
        pO[0] = drawObject.screenX[1] + (int) (arrowSize * fy - arrowWidth * fx);
        pO[1] = drawObject.screenY[1] + (int) (arrowWidth * fy + arrowSize * fx);
        pO[2] = drawObject.screenX[1] + (int) (arrowSize * fy + arrowWidth * fx);
        pO[3] = drawObject.screenY[1] + (int) (arrowSize * fx - arrowWidth * fy);
        pO[4] = drawObject.screenX[1];
        pO[5] = drawObject.screenY[1];

        canvas.setColor(drawObject.color);
        // fillPolygon takes short coordinates, so each value is narrowed here.
        short[] tmpPO = new short[pO.length];
        for (int i = 0; i < pO.length; i++) {
            tmpPO[i] = (short) pO[i];
        }
        canvas.fillPolygon(tmpPO, 3);
    }

    /**
     * Outlines the three points, then draws a median line from point 0 through the midpoint of
     * points 1 and 2. Two parallels with the same slope start at points 1 and 2.
     */
    void drawPitchfork(CanvasDrawer canvas, DrawObject drawObject) {
        canvas.setColor(drawObject.color);

        int mx;
        canvas.drawTriangleOutline(drawObject.screenX[0],drawObject.screenY[0], drawObject.screenX[1], drawObject.screenY[1], drawObject.screenX[2], drawObject.screenY[2]);

        mx = (drawObject.screenX[1] + drawObject.screenX[2]) / 2;
        float my = (drawObject.screenY[1] + drawObject.screenY[2]) / 2;

        float slope = my - drawObject.screenY[0];
        float length = (float) mx;
        // Nudges the run by one pixel when the midpoint shares point 0's x, which keeps the slope
        // division below from dividing by zero.
        if (length == drawObject.screenX[0]) {
            length += 1;
        }
        slope /= length - drawObject.screenX[0];

        // Intercepts b = y - slope*x of the three parallel lines. Example: point 0 at (0,200) with
        // midpoint (100,100) gives slope -1, and point 1 at (100,50) gives b = 150.
        float screenY1 = drawObject.screenY[0] - (slope * drawObject.screenX[0]);
        float screenY2 = drawObject.screenY[1] - (slope * drawObject.screenX[1]);
        float screenY3 = drawObject.screenY[2] - (slope * drawObject.screenX[2]);
        // extend the three lines to the right edge of the chart
        mx += (int) ((int) (this.chartWidth() - (float) mx));
        // Each line's y at the new end x, which is chartWidth() itself.
        int[] yCalc = new int[]{0, 0, 0};
        yCalc[0] = (int) (screenY1 + (slope * (float) mx));
        yCalc[1] = (int) (screenY2 + (slope * (float) mx));
        yCalc[2] = (int) (screenY3 + (slope * (float) mx));
        canvas.drawDashedLine(drawObject.screenX[1], drawObject.screenY[1], mx, yCalc[1], 1);
        canvas.drawDashedLine(drawObject.screenX[0], drawObject.screenY[0], mx, yCalc[0], 1);
        canvas.drawDashedLine(drawObject.screenX[2], drawObject.screenY[2], mx, yCalc[2], 1);
    }

    /**
     * Draws dashed circles centred on point 0, with radii at Fibonacci fractions of the distance
     * to point 1. Each circle is labelled at its leftmost x.
     */
    void drawFibCircles(CanvasDrawer canvas, DrawObject drawObject) {
        canvas.setColor(drawObject.color);

        float[] percentages = new float[]{23.6f, 38.2f, 50.0f, 61.8f, 100.0f, 161.8f};
        String[] labels = {"23.6", "38.2", "50", "61.8", "100", "161.8"};

        double radius = Math.sqrt((drawObject.screenX[0] - drawObject.screenX[1]) * (drawObject.screenX[0] - drawObject.screenX[1]) + (drawObject.screenY[0] - drawObject.screenY[1]) * (drawObject.screenY[0] - drawObject.screenY[1]));

        int segmentColor = drawObject.color;
        canvas.setColor(segmentColor);

        for (int i = 0; i < percentages.length; i++) {
            // The product is truncated before the integer division: radius 100 gives radii 23, 38,
            // 50, 61, 100 and 161.
            int r = (int) (radius * percentages[i]) / 100;
            canvas.drawDashedArc(drawObject.screenX[0], drawObject.screenY[0], r, 0f, 360f);

            canvas.drawTextAt(textPaint, labels[i], drawObject.screenX[0] - r, drawObject.screenY[0]);
        }
    }

    /**
     * Draws four dashed rays from point 0 through heights at 23.6 to 61.8% of the way from point
     * 0's y to point 1's y above point 1's x, extended to x1 + 2*width. Only the first four labels
     * are used.
     */
    void drawFanLines(CanvasDrawer canvas, DrawObject drawObject) {
        canvas.setColor(drawObject.color);

        float[] percentages = new float[]{23.6f, 38.2f, 50.0f, 61.8f};
        String[] labels = {"23.6", "38.2", "50", "61.8", "100", "161.8"};

        int diff = drawObject.screenY[0] - drawObject.screenY[1];
        int width = drawObject.screenX[1] - drawObject.screenX[0];
        for (int i = 0; i < percentages.length; i++) {
            int Yprime = drawObject.screenY[0] - (int) (diff * percentages[i] / 100f);
            int tmpX2 = drawObject.screenX[1] + width * 2;
            int tmpX1 = tmpX2 - drawObject.screenX[0];
            int tmpY1 = Yprime - drawObject.screenY[0];
            // project the level onto the extended end of the fan
            if (width != 0) {
                // Scales the rise by run ratio. Example: (0,200) to (100,100) at 50% gives level
                // 150 at x 100, so the ray ends at (300, 200 + 300*(-50)/100) = (300,50). With
                // zero width, the ray ends at that level straight above or below point 0.
                Yprime = drawObject.screenY[0] + tmpX1 * tmpY1 / width;
            }

            canvas.drawDashedLine(drawObject.screenX[0], drawObject.screenY[0], tmpX2, Yprime, 0.5f);
            canvas.drawTextAt(textPaint, labels[i], tmpX2 - AppUtil.dpToPixels(30), Yprime);
        }
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    public void setView(ChartView cv) {
        this.chartView = cv;
    }

    /**
     * Colour 0 means use defaultColor, and thickness 0 means 1. The new object is appended,
     * selected at point 0, converted to model coordinates so re-projection keeps it, and left
     * unsaved until the next save.
     */
    public DrawObject addObject(int type, int color, float thickness) {
        DrawObject drawObject = new DrawObject();
        if (color == 0) {
            color = defaultColor;
        }
        if (thickness == 0) {
            thickness = 1;
        }
        drawObject.color = color;
        drawObject.strokeWidth = thickness;
        drawObject.type = type;
        // Initial points sit at fractions of the chart size. Width 500 and height 400 give
        // (100,200), (200,100) and (300,150).
        int centerX = chartWidth() / 5;
        int centerY = chartHeight() / 4;
        int[] xs = new int[] { centerX, 2 * centerX, 3 * centerX };
        int[] ys = new int[] { 2 * centerY, centerY, centerY + (centerY / 2) };

        // Time zones start on the handleSize row. Point 2 is pinned there too by the next
        // updatePoints call.
        if (type == 3) {
            ys[1] = handleSize;
            ys[0] = handleSize;
        }
        for (int i = 0; i < 3; i++) {
            drawObject.screenX[i] = xs[i];
            drawObject.screenY[i] = ys[i];
        }
        objects.addElement(drawObject);
        selected = drawObject;
        selectedPoint = 0;
        toModel(drawObject);
        return drawObject;
    }

    /**
     * Model to screen. Points 0 and 1 are always converted; point 2 only for the three-point types
     * 2, 7 and 8, so other types keep their old point 2 pixels.
     */
    void updatePoints(DrawObject drawObject) {
        for (int i = 0; i < 2; i++) {
            drawObject.screenX[i] = chartView.valueToX(drawObject.modelX[i]);
            drawObject.screenY[i] = chartView.priceToY(drawObject.modelY[i]);
        }
        if (drawObject.type == 2 || drawObject.type == 7 || drawObject.type == 8) {
            drawObject.screenX[2] = chartView.valueToX(drawObject.modelX[2]);
            drawObject.screenY[2] = chartView.priceToY(drawObject.modelY[2]);
        }

        // For time zones only x follows the model; every y is pinned to the handleSize row.
        if (drawObject.type == 3) {
            drawObject.screenY[2] = handleSize;
            drawObject.screenY[1] = handleSize;
            drawObject.screenY[0] = handleSize;
        }
    }

    /**
     * Screen to model, with the same point-2 rule as updatePoints. For other types modelX[2] and
     * modelY[2] stay at their initial zeros and are saved that way.
     */
    void toModel(DrawObject drawObject) {
        for (int i = 0; i < 2; i++) {
            drawObject.modelX[i] = chartView.xToIndex(drawObject.screenX[i]);
            drawObject.modelY[i] = chartView.yToPrice(drawObject.screenY[i]);
        }

        if (drawObject.type == 2 || drawObject.type == 7 || drawObject.type == 8) {
            drawObject.modelX[2] = chartView.xToIndex(drawObject.screenX[2]);
            drawObject.modelY[2] = chartView.yToPrice(drawObject.screenY[2]);
        }
    }

    /**
     * This and chartWidth need a view set by setView or attach.
     */
    int chartHeight() {
        return chartView.getH();
    }

    int chartWidth() {
        return chartView.getW();
    }

    public boolean isEnabled() {
        return enabled;
    }

    boolean hitFirstPoint(DrawObject o, int x, int y) {
        if (o == null) {
            return false;
        }
        if (withinTolerance(x, o.screenX[0], tolerance) && withinTolerance(y, o.screenY[0], tolerance)) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive absolute difference: a=10, b=30, i=20 is true, while b=31 is false.
     */
    boolean withinTolerance(int a, int b, int i) {
        int diff = b - a;
        if (diff < 0) {
            return -diff <= i;
        }
        return diff <= i;
    }

    // out[0] receives the grabbed point: 0, 1, 2, or 9 for the midpoint
    DrawObject hitTest(int x, int y, int[] out) {
        // Per object, the check order is point 0, point 1, midpoint, then point 2. When the
        // midpoint lies within tolerance of an endpoint, the endpoint wins. Labels (type 9) skip
        // both endpoints, so they can only be moved whole. On no hit, out is left untouched.
        DrawObject drawObject;
        for (int i = 0; i < objects.size(); i++) {
            drawObject = objects.elementAt(i);
            if (hitFirstPoint(drawObject, x, y) && (drawObject.type != 9)) {
                out[0] = 0;
                return drawObject;
            }
            if (hitSecondPoint(drawObject, x, y) && (drawObject.type != 9)) {
                out[0] = 1;
                return drawObject;
            }

            if (hitMidpoint(drawObject, x, y)) {
                out[0] = 9;
                return drawObject;
            }
            if (drawObject.type == 2 || drawObject.type == 7 || drawObject.type == 8) {
                if (hitThirdPoint(drawObject, x, y)) {
                    out[0] = 2;
                    return drawObject;
                }
            }
        }
        return null;
    }

    public void clearSelection() {
        selectedPoint = -1;
        selected = null;
    }

    /**
     * Resets the drag count for the new gesture. A miss keeps any earlier selection and its
     * selectedPoint, and still returns true, so a later drag moves that earlier grab.
     */
    public boolean onPress(int x, int y) {
        boolean handled = false;
        dragCount = 0;
        if (!enabled) {
            return false;
        }

        // onDrag checks only lastTouchX, so resetting it is enough to make the next drag seed both
        // coordinates.
        lastTouchX = -1;
        lastTouchX = -1;
        int[] hitKind = new int[]{0};
        DrawObject hit = hitTest(x, y, hitKind);
        if (hit != null) {
            handled = true;
            selected = hit;
            selectedPoint = hitKind[0];
        }
        if (selected != null) {
            handled = true;
        }
        return handled;
    }

    public boolean onDrag(int x, int y) {
        if (!enabled) {
            return false;
        }
        if (selected == null) {
            return false;
        }
        if (lastTouchX == -1) {
            lastTouchX = x;
            lastTouchY = y;
        }
        // Movement is applied as a pixel delta since the previous sample, not as an absolute
        // position.
        int detX = x - lastTouchX;
        int detY = y - lastTouchY;
        if (detX != 0 || detY != 0) dragCount++;
        lastTouchX = x;
        lastTouchY = y;
        if (selectedPoint != -1) {
            switch (selectedPoint) {
                case 0:
                    selected.screenX[0] += detX;
                    selected.screenY[0] += detY;
                    break;
                case 1:
                    selected.screenX[1] += detX;
                    selected.screenY[1] += detY;
                    break;
                case 2:
                    selected.screenX[2] += detX;
                    selected.screenY[2] += detY;
                    break;
                // Midpoint grab: all three points shift, including point 2 on types that ignore
                // it.
                case 9:
                    selected.screenX[0] += detX;
                    selected.screenY[0] += detY;
                    selected.screenX[1] += detX;
                    selected.screenY[1] += detY;
                    selected.screenX[2] += detX;
                    selected.screenY[2] += detY;
                    break;
            }
            if (selected.type == 3) {
                selected.screenY[2] = handleSize;
                selected.screenY[1] = handleSize;
                selected.screenY[0] = handleSize;
            }
            // Re-deriving model values on every move keeps the object in place through later
            // updateAll re-projections.
            toModel(selected);
            return true;
        }
        return false;
    }

    public boolean onRelease(int x, int y) {
        if (!enabled) {
            return false;
        }
        if (selected == null) {
            return false;
        }

        // Button taps are checked before anything else. A match is handled and returns without the
        // save and deselect steps below; only delete persists.
        pendingAction = findButton(x, y);
        if (pendingAction != -1) {
            if (pendingAction == 0) {
                deleteSelected();
            } else if (pendingAction == 1) {
                Random generator = new Random();
                int rand = generator.nextInt(this.colors.length);

                addObject(0, this.colors[rand], 1F);
            } else if (pendingAction == 2 && objects.size() > 0) {
                if (selected == null) {
                    selected = objects.firstElement();
                    selectedPoint = 0;
                } else {
                    selectedPoint++;
                    if (selectedPoint > 1) {
                        int idx = objects.indexOf(selected);
                        idx++;
                        if (idx >= objects.size()) {
                            idx = 0;
                        }
                        selected = objects.elementAt(idx);
                        selectedPoint = 0;
                    }
                }
            } // Chọn màu cho nut
            else {
                // Any other result is a colour from findButton. It recolours the selection and
                // becomes the default for new objects.
                defaultColor = selected.color = pendingAction;
            }
            pendingAction = -1;
            return true;
        }
        lastTouchX = -1;
        lastTouchY = -1;
        if (selected != null) {
            toModel(selected);
        }
        saveDrawing();
        // A release after fewer than 3 moving drag samples is a tap. Tapping empty space clears
        // the selection, while taps on an anchor keep it.
        if (dragCount < 3) {
            int[] out = new int[]{-1};
            DrawObject o = hitTest(x, y, out);
            if (o == null) {
                this.selected = null;
                selectedPoint = -1;
            }
        }
        return true;
    }

    /**
     * Re-projects every object's model coordinates to screen pixels. Call it after the chart's
     * visible range or scale changes.
     */
    public void updateAll() {
        for (int i = 0; i < objects.size(); i++) {
            DrawObject o = objects.elementAt(i);
            updatePoints(o);
        }
    }

    /**
     * After removal the last remaining object becomes selected, with selectedPoint left as it was.
     * Saving with an empty list deletes the file.
     */
    public void deleteSelected() {
        if (selected != null) {
            objects.removeElement(selected);
            selected = null;
        }
        if (objects.size() > 0) {
            selected = objects.lastElement();
        }
        saveDrawing();
    }

    /**
     * Per object it paints the connecting line, anchor handles and selection marks, then the
     * type-specific shape. Finally it draws a box around the grabbed point.
     */
    public void draw(CanvasDrawer canvas) {
        if (!enabled) {
            return;
        }

        if (this.chartInfo == null) {
            return;
        }
        int begin = this.chartInfo.viewStart;
        int end = this.chartInfo.endIndex;
        canvas.setStrokeWidthScaled(1);
        for (int i = 0; i < objects.size(); i++) {
            DrawObject o = objects.elementAt(i);
            canvas.setColor(0xFFFF8000);
            if (o.type != 0) {
                canvas.setColor(0xFF804000);
            }
            if (o.type == 0) {
                canvas.setColor(o.color);
            }

            // Rectangles, triangles, pitchforks, labels and ellipses show the dashed 0-to-1 line
            // only while selected; every other type always shows it, in the object's stroke width.
            if (o == this.selected || !(o.type == 6 || o.type == 7 || o.type == 8 || o.type == 9 || o.type == 10)) {
                canvas.setColor(o.color);
                canvas.drawDashedLine(o.screenX[0], o.screenY[0], o.screenX[1], o.screenY[1], o.strokeWidth);
            }

            if (o.type == 2) {
                canvas.drawSegment(o.screenX[1], o.screenY[1], o.screenX[2], o.screenY[2]);
            }
            // This local shadows the static handleSize. Within the loop it is the handle
            // half-size: 1dp, or 3dp for the selected object.
            float handleSize;
            handleSize = DensityUtil.dpToPx(1);
            if (selected == o) {
                handleSize = DensityUtil.dpToPx(3);
                DensityUtil.dpToPx(50);
            }
            // Point 0's handle appears only when its x is at or right of the chart origin; points
            // 1 and 2 only when left of the right edge.
            if (o.screenX[0] >= this.originX) {
                canvas.setColor(0xFF00FF00);
                canvas.fillRect(o.screenX[0] - handleSize, o.screenY[0] - handleSize, handleSize * 2, handleSize * 2);
            }
            if (o.screenX[1] < this.originX + chartWidth()) {
                canvas.setColor(0xFFFF5522);
                canvas.fillRect(o.screenX[1] - handleSize, o.screenY[1] - handleSize, handleSize * 2, handleSize * 2);
            }
            if (o.type == 2 || o.type == 7 || o.type == 8) {
                if (o.screenX[2] < this.originX + chartWidth()) {
                    canvas.setColor(0xFFFFFF00);
                    canvas.fillRect(o.screenX[2] - handleSize, o.screenY[2] - handleSize, handleSize * 2, handleSize * 2);
                }
            }
            // Two magenta squares mark the midpoint that hitTest treats as the move-whole-object
            // handle.
            if (selected == o) {
                canvas.setColor(0xFFFF00FF);
                int handle = DensityUtil.dpToPx(4);
                int mx = (o.screenX[0] + o.screenX[1]) / 2;
                int my = (o.screenY[0] + o.screenY[1]) / 2;
                DensityUtil.dpToPx(3);
                canvas.strokeRect(mx - (handle / 2), my - (handle / 2), handle, handle);
                canvas.strokeRect(mx - handle, my - handle, handle * 2, handle * 2);
            }

            if (o.type == 0) {
                drawPlaceholder(canvas, o);
            }
            if (o.type == 11) {
                drawArrow(canvas, o);
            } else if (o.type == 1) {
                drawExtension(canvas, o);
            } else if (o.type == 2) {
                drawRetracement(canvas, o);
            } else if (o.type == 3) {
                drawTimeZones(canvas, o);
            } else if (o.type == 4) {
                drawFanLines(canvas, o);
            } else if (o.type == 5) {
                drawFibCircles(canvas, o);
            } else if (o.type == 6) {
                drawRectOutline(canvas, o);
            } else if (o.type == 7) {
                drawTriangle(canvas, o);
            } else if (o.type == 10) {
                drawEllipse(canvas, o);
            } else if (o.type == 9) {
                drawLabel(canvas, o);
            } else if (o.type == 8) {
                drawPitchfork(canvas, o);
            }
        }

        // mark the grabbed point of the selected object
        if (selected != null && selectedPoint != -1) {
            canvas.setStrokeWidthScaled(1);
            int x = selected.screenX[0];
            int y = selected.screenY[0];
            // A midpoint grab (9) falls to the default and marks point 0.
            switch (selectedPoint) {
                case 1:
                    x = selected.screenX[1];
                    y = selected.screenY[1];
                    break;
                case 2:
                    x = selected.screenX[2];
                    y = selected.screenY[2];
                    break;
                default:
                    break;
            }
            // A 20dp yellow square centred on the grabbed point.
            int size = DensityUtil.dpToPx(20);
            canvas.setColor(0xFFFFFF00);
            canvas.strokeRect(x - (size / 2), y - (size / 2), size, size);
        }
    }

    /**
     * With no selection it picks the first object at point 0. Otherwise it advances 0 to 1, and
     * past 1 moves to the next object (wrapping) at point 0. With objects A and B, A at point 1
     * becomes B at point 0. A selectedPoint of 9, or a selection missing from the list, also moves
     * on.
     */
    public void selectNext() {
        if (objects.size() > 0) {
            if (this.selected == null) {
                this.selected = objects.firstElement();
                this.selectedPoint = 0;
                return;
            }
            this.selectedPoint += 1;
            if (this.selectedPoint > 1) {
                int idx = objects.indexOf(this.selected);
                idx += 1;
                if (idx >= objects.size()) {
                    idx = 0;
                }
                this.selected = objects.elementAt(idx);
                this.selectedPoint = 0;
            }
        }
    }

    /**
     * Clears the list and selection before reading, so a missing file or a different version
     * number leaves no drawings. Only model coordinates are read; updateAll then computes the
     * pixels.
     */
    void loadDrawings() {
        if (!persistEnabled) {
            return;
        }

        if (this.chartInfo == null) {
            return;
        }
        String filename = buildResourcePath();
        DataReader in = FileStore.read(DataPaths.dataDir, filename);
        int i;
        this.objects.removeAllElements();
        this.selected = null;
        DrawObject obj;
        // The record layout must match saveDrawing field for field: type byte, colour int, width
        // float, three interleaved x/y float pairs, and a string only for labels.
        if (in != null && in.readInt() == 3) { // stored format version
            i = in.readInt();
            while (i-- > 0) {
                obj = new DrawObject();
                obj.type = in.readByte();
                obj.color = in.readInt();
                obj.strokeWidth = in.readFloat();
                for (int j = 0; j < 3; j++) {
                    obj.modelX[j] = in.readFloat();
                    obj.modelY[j] = in.readFloat();
                }
                if (obj.type == 9) {
                    obj.label = in.readString();
                }
                this.objects.addElement(obj);
            }
            updateAll();
        }
    }

    public void removeSelected() {
        deleteSelected();
    }

    /**
     * Writes version 3, the object count, then one record per object in list order. Only model
     * coordinates are stored, so drawings reload correctly at any scroll or zoom.
     */
    void saveDrawing() {
        int i;
        if (!persistEnabled) {
            return;
        }

        if (this.chartInfo == null) {
            return;
        }
        String filename = buildResourcePath();
        // An empty list removes the file instead of writing a zero count, so loadDrawings finds no
        // file and leaves the list empty.
        if (objects.size() == 0) {
            FileStore.delete(DataPaths.dataDir + "/" + filename);
            return;
        }
        DataWriter out = new DataWriter(1000);
        out.writeInt(3);
        out.writeInt(objects.size());
        for (i = 0; i < objects.size(); i++) {
            DrawObject obj = objects.elementAt(i);
            out.writeByte(obj.type);
            out.writeInt(obj.color);
            out.writeFloat(obj.strokeWidth);
            for (int j = 0; j < 3; j++) {
                out.writeFloat(obj.modelX[j]);
                out.writeFloat(obj.modelY[j]);
            }
            if (obj.type == 9) {
                out.writeString((String) obj.label);
            }
        }
        FileStore.write(out, DataPaths.dataDir, filename);
    }

    /**
     * One file per chart name. The shared text buffer is cleared first and copied out by toString,
     * so the result is not affected by later buffer use.
     */
    String buildResourcePath() {
        if (this.chartInfo == null) {
            return "";
        }
        AppUtil.textBuffer.setLength(0);
        AppUtil.textBuffer.append(String.format("%s%s", "com/data/draw_", chartInfo.name));
        return AppUtil.textBuffer.toString();
    }

    // colour buttons return their colour, action buttons their index
    int findButton(int x, int y) {
        int i;
        int left;
        int top;
        for (i = 0; i < this.colorButtons.getSize(); i++) {
            // Unpacks the high 16 bits as left and the low 16 bits as top. Packed (120<<16)|300
            // gives left 120 and top 300.
            left = (this.colorButtons.get(i) >> 16) & 65535;
            top = this.colorButtons.get(i) & 65535;
            // Both bounds are strict: with hitRadius 36 and left 120, x from 121 to 155 hits.
            if (left < x && x < left + this.hitRadius) {
                if (top < y && y < top + this.hitRadius) {
                    // Entry i of colorButtons maps to colors[i], so colorButtons must not hold
                    // more entries than colors. All these colours have alpha FF, which makes them
                    // negative ints distinct from -1 and from the action indices.
                    return this.colors[i];
                }
            }
        }
        // Action buttons are tested only when no colour button matched.
        for (i = 0; i < this.actionButtons.getSize(); i++) {
            left = (this.actionButtons.get(i) >> 16) & 65535;
            top = this.actionButtons.get(i) & 65535;
            if (left < x && x < left + this.hitRadius) {
                if (top < y && y < top + this.hitRadius) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Lists seven colour names whose order must stay in step with colors. Picking one recolours
     * the selected object, makes it the default, and invalidates the view to redraw. The change is
     * persisted only by a later save.
     */
    public void showColorMenu(View v) {
        final String[] colorNames = new String[] {
          "Đỏ",
            "Cam",
          "Tím",
          "Vàng",
          "Xanh lá",
          "Xám",
          "Xanh ngọc"
        };

        PopupMenu popup = new PopupMenu(v.getContext(), v);

        // Thêm các item vào menu
        for (String name : colorNames) {
            popup.getMenu().add(name);
        }

        // Xử lý sự kiện khi chọn item
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // This local is the chosen title and shadows the selected field, so the object is
                // reached through FibonacciChartController.this. The handler expects an object to
                // be selected.
                String selected = item.getTitle().toString();
                for (int i = 0; i < colorNames.length; i ++) {
                    if (colorNames[i].compareTo(selected) == 0) {
                        int color = colors[i];
                        FibonacciChartController.this.selected.color = color;
                        FibonacciChartController.defaultColor = color;
                        FibonacciChartController.this.chartView.invalidate();
                    }
                }
                return true;
            }
        });

        popup.show();
    }

}
