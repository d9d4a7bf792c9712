/*
 * Draws shapes, lines, bitmaps and text onto an Android Canvas given through setCanvas, which must
 * be called before any drawing method. One shared Paint carries colour, style, stroke width,
 * anti-alias and path effect from call to call. Methods that change the style or path effect only
 * for one call bracket the change with saveStyle and restoreStyle. pushClip and popClip pair
 * canvas save and restore with a parallel stack of packed ints that records the clip rectangle.
 * Text is placed through the textBox rectangle, which is shifted by anchor flags before drawing.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;

import app.font.TextStyle;
import app.util.AppUtil;
import app.util.DensityUtil;

public class CanvasDrawer {

	/**
	 * Null until setCanvas, and every drawing method dereferences it.
	 */
	private Canvas canvas = null;
	/**
	 * Last value given to setColor; the text methods copy it onto the text style's own paint, so
	 * text ignores whatever colour that paint had.
	 */
	int color;
	/**
	 * saveStyle has a single slot, so a second saveStyle before restoreStyle overwrites the first
	 * saved values.
	 */
	Paint.Style savedStyle;
	PathEffect savedPathEffect;
	/**
	 * Built lazily by applyDashEffect as 4dp on and 4dp off with phase 1, then reused for every
	 * later call.
	 */
	DashPathEffect dashEffect;
	/**
	 * Scratch rectangle shared by every text method; its values mean something only during one
	 * call.
	 */
	AlignedRect textBox = new AlignedRect(0, 0, 10, 10);
	/**
	 * -1 marks a clip that has not yet been read from the canvas; the first pushClip fills these
	 * from getClipBounds.
	 */
	int clipLeft = -1;
	int clipTop = -1;
	int clipWidth = -1;
	int clipHeight = -1;

	/**
	 * Parallel stacks of saved clip rectangles, two values packed per int; clipDepth counts the
	 * entries, and a depth past 1000 throws ArrayIndexOutOfBoundsException.
	 */
	int[] clipStackLeftTop = new int[1000];
	int[] clipStackWidthHeight = new int[1000];
	int clipDepth = 0;

	/**
	 * Settings such as anti-alias, stroke width, cap and join stay on this paint after a call
	 * unless a later call changes them.
	 */
	Paint paint;

	/**
	 * Reused and reset only by drawDashedLine; the other path methods build their own Path.
	 */
	Path path = new Path();

	/**
	 * The context is not kept.
	 */
	public CanvasDrawer(Context androidContext) {
		paint = new Paint();
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	public void strokeRect(float x, float y, float width, float height) {
		paint.setStyle(Style.STROKE);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	/**
	 * Clipping to the rectangle keeps the fill inside it, and save/restore removes that clip
	 * afterwards. A negative height draws upward: y 100 with height -20 covers 80 to 100.
	 */
	public void fillRect(float x, float y, float width, float height) {
		canvas.save();
		paint.setStyle(Style.FILL);
		if (height >= 0) {
			canvas.clipRect(x, y, x + width, y + height);
			canvas.drawRect(x, y, x + width, y + height, paint);
		} else {
			canvas.clipRect(x, y + height, x + width, y);
			canvas.drawRect(x, y + height, x + width, y, paint);
		}
		canvas.restore();
	}

	public void drawVLine(int x, int y, int height) {
		drawSegment(x, y, x, y + height);
	}

	public void drawBitmap(BitmapWrapper bitmap, int x, int y,
			int anchor) {
		// Moves the top-left corner by the anchor flags: horizontal flags 1 and 8 through
		// alignX, vertical flags 2 and 32 through alignY.
		x = alignX(x, bitmap.getWidth(), anchor);
		y = alignY(y, bitmap.getHeight(), anchor);
		bitmap.getBitmap().prepareToDraw();
		canvas.drawBitmap(bitmap.getBitmap(), x, y, null);
	}

	/**
	 * Switches to stroke style and the cached dash effect without saving the old values, so
	 * callers run saveStyle first to undo it.
	 */
	void applyDashEffect() {
		paint.setStyle(Paint.Style.STROKE);
		if (dashEffect == null)
			dashEffect = new DashPathEffect(
					new float[] { DensityUtil.dpToPx(4), DensityUtil.dpToPx(4) }, 1);
		paint.setPathEffect(dashEffect);
	}

	/**
	 * Intersects with the current canvas clip but is not recorded on the clip stack; only a canvas
	 * restore undoes it.
	 */
	public void clipRect(int x, int y, int width, int height) {
		canvas.clipRect(x, y, x + width, y + height);
	}

	/**
	 * Only the style is restored afterwards; anti-alias stays on for later calls.
	 */
	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		Paint.Style s = paint.getStyle();
		paint.setStyle(Style.FILL);
		paint.setAntiAlias(true);
		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.lineTo(x1, y1);
		path.close();
		canvas.drawPath(path, paint);
		paint.setStyle(s);
	}

	/**
	 * width is in dp and is converted by setStrokeWidthScaled; anti-alias is left off after the
	 * call.
	 */
	public void drawLine(float x1, float y1, float x2, float y2, float width) {
		paint.setAntiAlias(false);
		setStrokeWidthScaled(width);
		canvas.drawLine(x1, y1, x2, y2, paint);
	}

	public void drawHLine(int x, int y, int width) {
		drawSegment(x, y, x + width, y);
	}

	/**
	 * Equal endpoints go to drawRect with the paint's current style. Other segments are drawn as a
	 * 1dp line with anti-alias off.
	 */
	public void drawSegment(float x1, float y1, float x2, float y2) {
		if (x1 == x2 && y1 == y2) {
			setStrokeWidthScaled(1);
			canvas.drawRect(x1, y1, x2, y2, paint);
		} else {
			paint.setAntiAlias(false);
			setStrokeWidthScaled(1);
			canvas.drawLine(x1, y1, x2, y2, paint);
		}
	}

	void saveStyle() {
		savedStyle = paint.getStyle();
		savedPathEffect = paint.getPathEffect();
	}

	public void fillRectSize(int width, int height) {
		fillRect(0, 0, width, height);
	}

	public void setColor(int color) {
		this.color = color;
		paint.setColor(this.color);
	}

	/**
	 * data holds interleaved x,y pairs and count is the number of points, so count 3 reads indices
	 * 0 to 5. At least one pair is read even when count is 0. The line is dashed, and saveStyle
	 * runs before applyDashEffect so the solid style comes back afterwards.
	 */
	public void drawPolyline(short[] data, int count, float width) {
		saveStyle();
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(false);
		setStrokeWidthScaled(width);
		applyDashEffect();
		Path path = new Path();
		path.moveTo((float) data[0], (float) data[1]);
		for (int i = 1; i < count; i++) {
			int j = i << 1;
			path.lineTo((float) data[j + 0], (float) data[j + 1]);
		}
		canvas.drawPath(path, paint);
		restoreStyle();
	}

	/**
	 * Saves the canvas state, pushes the clip being tracked, then intersects the canvas clip with
	 * the new rectangle.
	 */
	public void pushClip(int x, int y, int width, int height,
			boolean checkParents) {
		canvas.save();
		// On the first push the tracked clip is still unset, so the canvas bounds are read to have
		// a real rectangle to push.
		if (clipWidth == -1) {
			Rect resultRect = canvas.getClipBounds();
			clipLeft = resultRect.left;
			clipTop = resultRect.top;
			clipWidth = resultRect.right - clipLeft;
			clipHeight = resultRect.bottom - clipTop;
		}

		// each stack entry packs two values into the high and low 16 bits
		clipStackLeftTop[clipDepth] = (clipLeft << 16) | (clipTop & 0xFFFF);
		// popClip reads left and top back as signed 16-bit values and masks the sizes with 0xFFFF,
		// so sizes 0..65535 come back unchanged. For example, width 300 and height 40 pack to
		// 19660840.
		clipStackWidthHeight[clipDepth] = (clipWidth << 16) | clipHeight;
		clipDepth++;

		if (clipLeft == -1) {
			clipLeft = x;
			clipTop = y;
			clipWidth = width;
			clipHeight = height;
		}

		// With checkParents the tracked clip becomes the intersection the canvas reports. Without
		// it, the tracked clip is the requested rectangle as given, even though the canvas clip is
		// still the intersection.
		if (checkParents) {
			canvas.clipRect(x, y, x + width, y + height);

			Rect resultRect = canvas.getClipBounds();
			clipLeft = resultRect.left;
			clipTop = resultRect.top;
			clipWidth = resultRect.right - clipLeft;
			clipHeight = resultRect.bottom - clipTop;
		} else {
			clipLeft = x;
			clipTop = y;
			clipWidth = width;
			clipHeight = height;
			canvas.clipRect(x, y, x + width, y + height);
		}
	}

	/**
	 * Flag 2 moves up by half the height using integer division, so height 7 gives y minus 3. Flag
	 * 32 moves up by the full height. With both flags set, y moves up by one and a half heights.
	 */
	int alignY(int y, int height, int anchor) {
		if ((anchor & 2) > 0)
			y -= height / 2;
		if ((anchor & 32) > 0)
			y -= height;
		return y;
	}

	void restoreStyle() {
		paint.setStyle(savedStyle);
		paint.setPathEffect(savedPathEffect);
	}

	/**
	 * Restores the canvas first, then the tracked clip from the stack. A pop with nothing left
	 * only restores the canvas and keeps the depth at 0.
	 */
	public void popClip() {
		canvas.restore();
		clipDepth--;
		if (clipDepth < 0) {
			clipDepth = 0;
			return;
		}
		int leftTop = clipStackLeftTop[clipDepth];
		int widthHeight = clipStackWidthHeight[clipDepth];
		// The arithmetic shift keeps the sign of left, and the short cast does the same for top:
		// left -5 and top 10 pack to -327670 and unpack to -5 and 10.
		clipLeft = leftTop >> 16;
		clipTop = (short) leftTop;
		clipWidth = (widthHeight >> 16) & 0xFFFF;
		clipHeight = widthHeight & 0xFFFF;
		// Intersects the restored canvas clip with the rectangle just read back.
		clipRect(clipLeft, clipTop, clipWidth, clipHeight);
	}

	/**
	 * Reads the points as a strip: triangle i uses points i, i+1 and i+2. count 4 draws two
	 * triangles, points 0-1-2 and 1-2-3. Fewer than 3 points draw nothing.
	 */
	public void drawTriangles(int[] data, int count) {
		int trCount = count - 2;
		for (int i = 0; i < trCount; i++) {
			int idx = i << 1;
			fillTriangle(data[idx], data[idx + 1], data[idx + 2], data[idx + 3],
					data[idx + 4], data[idx + 5]);
		}
	}

	/**
	 * width is in dp and is turned into whole pixels by AppUtil.dpToPixelsRounded.
	 */
	public void setStrokeWidthScaled(float width) {
		float scaledWidth = AppUtil.dpToPixelsRounded(width);
		paint.setStrokeWidth(scaledWidth);
	}

	/**
	 * Same point layout as drawPolyline, but the style is not restored and whatever path effect
	 * the paint already has is kept.
	 */
	public void strokePolyline(short[] data, int count, float strokeWidth) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		setStrokeWidthScaled(strokeWidth);
		Path path = new Path();
		path.moveTo((float) data[0], (float) data[1]);
		for (int i = 1; i < count; i++) {
			int j = i << 1;
			path.lineTo((float) data[j + 0], (float) data[j + 1]);
		}
		canvas.drawPath(path, paint);
	}

	/**
	 * A round cap makes a dot whose diameter is the stroke width, so doubling it makes strokeWidth
	 * act as the radius. The ROUND join and cap stay set after the call.
	 */
	public void drawPoint(int x, int y, float strokeWidth) {
		saveStyle();
		paint.setStyle(Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		setStrokeWidthScaled(strokeWidth * 2);
		canvas.drawPoint(x, y, paint);
		restoreStyle();
	}

	public void drawHorizontalLine(int startX, int startY, int width, float strokeWidth) {
		drawDashedLine(startX, startY, startX + width, startY, strokeWidth);
	}

	/**
	 * A new 4dp on, 4dp off dash with phase 0 is built on every call, so each line starts its
	 * pattern at its own first point.
	 */
	public void drawDashedLine(int x1, int y1, int x2, int y2, float width) {
		saveStyle();

		paint.setStyle(Paint.Style.STROKE);
		PathEffect effect = new DashPathEffect(new float[] { AppUtil.dpToPixels(4f), AppUtil.dpToPixels(4f) }, 0);

		paint.setPathEffect(effect);
		setStrokeWidthScaled(width);
		paint.setAntiAlias(false);
		path.reset();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		canvas.drawPath(path, paint);
		restoreStyle();
	}

	/**
	 * Overrides the style's paint colour with the last colour given to setColor.
	 */
	void drawTextWithPaint(String s, float x, float y, TextStyle textStyle) {
		textStyle.getPaint().setColor(color);
		canvas.drawText(s, x, y, textStyle.getPaint());
	}

	/**
	 * Flag 16 moves y down by one text height, so y is read as the top of the text rather than the
	 * baseline. Flag 4 has no case in align, and x is not shifted.
	 */
	public void drawTextAt(TextStyle textStyle, String text, float x, float y) {
		textBox.set(x, y, measureText(textStyle, text),
				textStyle.getHeight());
		textBox.align(20);
		drawTextWithPaint(text, textBox.x, textBox.y, textStyle);
	}

	/**
	 * Sets the colour here instead of through drawTextWithPaint, then places the text with any
	 * alignment flags.
	 */
	public void drawTextAligned(TextStyle textStyle, String text, float x, float y,
			int alignment) {
		textStyle.getPaint().setColor(color);
		textBox.set(x, y, measureText(textStyle, text),
				textStyle.getHeight());
		textBox.align(alignment);
		canvas.drawText(text, textBox.x, textBox.y, textStyle.getPaint());
	}

	/**
	 * Flag 1 moves left by half the size and flag 8 by the full size; both together subtract one
	 * and a half sizes.
	 */
	int alignX(int pos, int size, int alignment) {
		if ((alignment & 1) > 0)
			pos -= size / 2;
		if ((alignment & 8) > 0)
			pos -= size;
		return pos;
	}

	public int measureText(TextStyle textStyle, String s) {
		return textStyle.getTextWidth(s);
	}

	/**
	 * (x, y) is the centre, and the bounding square has side 2*radius. startAngle and sweepAngle
	 * are in degrees. The wedge is drawn with the dashed stroke; style and effect are
	 * restored.
	 */
	public void drawDashedArc(int x, int y, int radius, float startAngle, float sweepAngle) {
		int x2 = x - radius;
		int y2 = y - radius;
		radius *= 2;
		RectF rect = new RectF(x2, y2, x2 + radius, y2 + radius);
		saveStyle();
		applyDashEffect();
		canvas.drawArc(rect, startAngle, sweepAngle, true, paint);
		restoreStyle();
	}

	/**
	 * Each edge is a separate 1dp dashed line, so the dash pattern restarts at every corner.
	 */
	public void drawTriangleOutline(int x1, int y1, int x2, int y2,
			int x3, int y3) {
		drawDashedLine(x1, y1, x2, y2, 1);
		drawDashedLine(x2, y2, x3, y3, 1);
		drawDashedLine(x3, y3, x1, y1, 1);
	}

	/**
	 * Negative sizes are flipped so the rectangle stays valid: x 50 with width -20 becomes x 30
	 * with width 20. The paint's current style decides whether the shape is filled or stroked.
	 */
	public void fillEllipse(int x, int y, int width, int height) {
		if (height < 0) {
			y += height;
			height = -height;
		}
		if (width < 0) {
			x += width;
			width = -width;
		}
		RectF rect = new RectF(x, y, x + width, y + height);
		canvas.drawArc(rect, 0, 360, true, paint);
	}

	/**
	 * count is capped at the number of x,y pairs in data. FILL_AND_STROKE widens the shape by the
	 * current stroke width. The last lineTo closes back to the first point, and anti-alias stays
	 * on afterwards.
	 */
	public void fillPolygon(short[] data, int count) {
		saveStyle();
		if (count > data.length / 2)
			count = data.length / 2;
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);
		Path path = new Path();
		path.setFillType(Path.FillType.WINDING);
		float x = data[0];
		float y = data[1];
		path.moveTo(x, y);
		for (int i = 1; i < count; i++) {
			int j = i * 2;
			path.lineTo(data[j + 0], data[j + 1]);
		}
		path.lineTo(x, y);
		canvas.drawPath(path, paint);
		restoreStyle();
	}

	/**
	 * (x, y) moves to the middle of the box, the width is capped at the text width, and align(3)
	 * then centres the text horizontally. A 100-wide box at x 0 with text 40 wide starts the text
	 * at x 30. The align argument is not read.
	 */
	public void drawTextCentered(TextStyle textStyle, String text, int x, int y, int width,
			int height, int align) {
		x += width / 2;
		y += height / 2;
		int width2 = measureText(textStyle, text);
		width = width > width2 ? width2 : width;
		textBox.set(x, y, width, textStyle.getHeight());
		textBox.align(3);
		drawTextWithPaint(text, textBox.x, textBox.y, textStyle);
	}

	/**
	 * Mutable rectangle whose corner is moved in place by align; width and height stay as set.
	 */
	class AlignedRect {

		float x;
		float y;
		float width;
		float height;

		AlignedRect(float x, float y, float width, float height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		void set(float x, float y, float width, float height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		// flags 1 and 8 shift x (centre, right); 16, 2 and 32 shift y
		void align(int align) {
			if ((align & 1) > 0)
				this.x -= this.width / 2;
			if ((align & 8) > 0)
				this.x -= this.width;
			if ((align & 16) > 0)
				this.y += this.height;
			// Flags 2 and 32 move y by the same half height in opposite directions, so setting
			// both leaves y unchanged.
			if ((align & 2) > 0)
				this.y += this.height / 2;
			if ((align & 32) > 0)
				this.y -= this.height / 2;
		}
	}

}
