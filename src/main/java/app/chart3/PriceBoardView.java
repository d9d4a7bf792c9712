package app.chart3;

import android.content.Context;

import app.alarm.ChartState;
import app.alarm.RecordView;
import app.ui.CanvasDrawer;
import app.util.AppUtil;
import xframe.ui.xDrawView;

/**
 * Draws one record as a candle-like bar: a white line from value C to value B, with a body between
 * last and openPrice.
 */
public class PriceBoardView extends xDrawView {

	public PriceBoardView(Context context) {
		super(context);
	}

	RecordView item;

	@Override
	public void drawContent(CanvasDrawer c) {
		RecordView it = item;
		float last = it.getPrice();

		float openPrice = ChartState.getInstance().dataLoader.getSlotValue(it.getId());
		// With no value for id B, the body collapses to last, is drawn white, and is kept at the
		// 2px minimum.
		if (openPrice == 0)
			openPrice = last;
		
		float path = it.getHigh() - it.getLow();
		float mid = (it.getHigh() + it.getLow())/2;
		// The visible range is mid ±5%, widened to include C and B. With B=110 and C=90: mid=100,
		// begin 95→89, end 105→111, path 22.
		float dStep = mid/100;
		float begin = mid - dStep*5;
		float end = mid + dStep*5;
		
		if (begin >= it.getLow() && it.getLow() > 0)
			begin = it.getLow() - dStep*1;
		if (end <= it.getHigh())
			end = it.getHigh() + dStep*1;
		if (!(end - begin < path))
			path = end - begin;

		// Guards the division below.
		if (path == 0)
			return;
		float dy = (float) (getH()-0) / path;
		int hBoard = (int) (path*dy);
		int w = getW()/2;

		int color;

		if (last == 0)
			return;

		color = 0xffff0000; // red
		// Red when last is below openPrice, green above, white when equal.
		if (!(last < openPrice))
			color = 0xff00ff00;
		if (last == openPrice)
			color = 0xffffffff;

		c.setColor(0xffffffff);
		if (it.getLow() > 0 && it.getHigh() > 0)
		{
			// vertical line between value C and value B
			int y = (int) (0 + hBoard - (it.getLow() - begin) * dy);
			int y2 = (int) (0 + hBoard - (it.getHigh() - begin) * dy);
			float x = getW()/2 + 0;
			c.drawSegment(x, y2, x, y);
		}

		int left = getW()/2 + 0 - w/2;
		int y3 = (int) (0 + hBoard - (last - begin) * dy);
		int y4 = (int) (0 + hBoard - (openPrice - begin) * dy);
		// Ordered so fillRect gets the top edge and a positive height.
		if (y4 < y3) {
			int t = y3;
			y3 = y4;
			y4 = t;
		}
		int h = AppUtil.absInt(y4 - y3);
		if (h < 2)
			h = 2;
		c.setColor(color );
		c.fillRect(left, y3, w, h);

	}

	public void setPriceboardItem(RecordView record) {
		item = record;
		invalidate();
	}

}
