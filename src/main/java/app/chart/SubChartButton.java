/*
 * A tappable strip that draws its title and, when showSetting is set, a settings icon at its right
 * end. The touch handlers set or clear pressed and redraw, and drawBackground uses pressed to pick
 * a highlight colour. On release, a tap in the rightmost 46dp of a button with showSetting sends
 * command 97 to the listener. Any other release goes to Widget's own onTouchUp. All instances
 * share one settings icon, which is loaded and scaled once.
 */
package app.chart;

import android.content.Context;

import app.alarm.ChartState;
import app.font.TextStyle;
import app.ui.BitmapLoader;
import app.ui.BitmapWrapper;
import app.ui.CanvasDrawer;
import app.ui.EventCallback;
import app.util.DensityUtil;
import xframe.ui.Widget;

public class SubChartButton extends Widget {
    int backgroundColor = 0xff505050;
    int textColor = 0xffffffff;
    TextStyle font;
    boolean showSetting = false;
    String title;
    int gravity;
    boolean pressed = false;

    /**
     * Shared by every instance. The first constructor call with showSetting true loads it and
     * scales it to 30dp square. drawBackground only touches it when showSetting is true, so it is
     * loaded by then.
     */
    static BitmapWrapper settingIcon;

    public SubChartButton(Context context, String title, EventCallback listener, boolean showSetting) {
        super(context, listener, true);
        this.title = title;
        this.font = ChartState.getInstance().getFontTitle();
        // Gravity 10 has bit 8 set and bit 1 clear, so drawBackground anchors the title 46dp from
        // the right edge.
        this.gravity = 10;
        this.showSetting = showSetting;
        if (this.showSetting) {
            if (settingIcon == null) {
                settingIcon = BitmapLoader.getInstance().loadBitmap("setting.png");
                settingIcon = BitmapWrapper.scale(settingIcon, DensityUtil.dpToPx(30), DensityUtil.dpToPx(30));
            }
        }
        enableClick();
    }

    /**
     * Width comes from the caller and height is fixed at the 36dp preferred height. The id becomes
     * the index that onTouchUp reports as the event id.
     */
    public static SubChartButton create(Context context, int id, String title, boolean showSetting, EventCallback listener, int w) {
        SubChartButton ret = new SubChartButton(context, title, listener, showSetting);
        ret.setSize(w, SubChartButton.getPreferredHeight());
        ret.setIndex(id);
        return ret;
    }

    static int getPreferredHeight() {
        return DensityUtil.dpToPx(36);
    }

    @Override
    public boolean onTouchDown(int x, int y) {
        pressed = true;
        invalidateView();
        return true;
    }

    @Override
    public boolean onTouchMove(int x, int y) {
        // Any move clears the highlight and returns false, so dragging off a pressed button no
        // longer shows it pressed.
        pressed = false;
        invalidateView();
        return false;
    }

    @Override
    public boolean onTouchCancel(int x, int y) {
        pressed = false;
        invalidateView();
        return true;
    }

    @Override
    public boolean onTouchUp(int x, int y) {
        pressed = false;
        invalidateView();
        // a tap on the settings icon area opens the chart settings
        if (showSetting && x >= getWidth() - DensityUtil.dpToPx(46)) {
            // The button's index is sent as id. SubChartContainer.onEvent subtracts 4000 from it
            // for command 97.
            listener.onEvent(this, 97, getIndex(), null);
        } else
            super.onTouchUp(x, y);

        return true;
    }

    @Override
    public void drawBackground(CanvasDrawer canvas) {
        if (pressed)
            canvas.setColor(0xff2070c0);
        else
            canvas.setColor(backgroundColor);
        // Fills the whole button, so the pressed colour replaces the normal background rather than
        // tinting it.
        canvas.fillRectSize(getWidth(), getHeight());

        canvas.setColor(textColor);
        int left;
        if (this.showSetting) {
            // The icon starts 6dp right of the text anchor. With a 30dp icon this leaves 10dp to
            // the right edge (46 − 6 − 30), and the icon is centred vertically.
            left = getWidth() - DensityUtil.dpToPx(46);
            canvas.drawTextAligned(font, title, left, getHeight() / 2, gravity);

            canvas.drawBitmap(settingIcon, left + DensityUtil.dpToPx(6), (getHeight() - settingIcon.getHeight()) / 2, 0);
        } else {
            // right-aligned title
            if ((gravity & 8) != 0) {
                left = getWidth() - DensityUtil.dpToPx(46);
                canvas.drawTextAligned(font, title, left, getHeight() / 2, gravity);

            // horizontally centered title
            } else if ((gravity & 1) != 0) {
                // Reached only when bit 8 is clear and bit 1 is set. If gravity has neither bit,
                // no title is drawn at all.
                left = getWidth() / 2;
                canvas.drawTextAligned(font, title, left, getHeight() / 2, gravity);
            }
        }
    }
}
