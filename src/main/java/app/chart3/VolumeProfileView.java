/*
 * Shows how much volume traded at each price of one share as horizontal bars, with price labels on
 * the left and volume bars on the right. getMoneyVolumeArray turns the cumulative amounts of the
 * subchart series into per-price volumes, merges rows until at most ten remain and sorts them by
 * ascending price. drawContent calls it on every draw, scales each bar against the largest volume
 * and colors it by comparing its price with the record's ceiling, reference and floor values.
 * setShareID switches the share and requests a redraw.
 */
package app.chart3;

import android.app.Activity;

import app.alarm.ChartState;
import app.alarm.PriceSeries;
import app.alarm.RecordView;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.ui.ObjectStack;
import app.util.AppUtil;
import xframe.ui.xDrawView;

/**
 * Volume profile chart view.
 */
public class VolumeProfileView extends xDrawView {

    int shareId;
    /**
     * Single shared state object that supplies series, records, fonts and price colors.
     */
    ChartState chartContext = ChartState.getInstance();

    public VolumeProfileView(Activity ctx, int shareId) {
        super(ctx);
        this.shareId = shareId;
    }

    @Override
    public void drawContent(CanvasDrawer cv) {
        cv.setColor(0xff000000);
        cv.fillRectSize(getW(), getH());
        ObjectStack volumes = getMoneyVolumeArray();
        // The black background is painted first so an empty or missing profile still clears the
        // view.
        if (volumes == null || volumes.size() == 0) return;

        int maxVol = 0;
        for (int i = 0; i < volumes.size(); i++) {
            int vol = ((PriceVolume) volumes.get(i)).volume;
            if (vol > maxVol) maxVol = vol;
        }

        // Rows split the height below the header evenly; for example, a height of 238 with 10 rows
        // gives 22 minus 4, so 18 pixels per bar, and each row then advances by 21.
        int barHeight = (getH() - 18) / volumes.size() - 4;
        RecordView rv = this.chartContext.dataLoader.lookupRecord(shareId, null);
        // Without a record there are no ceiling, reference and floor values to color bars, so
        // drawing stops after the background.
        if (rv == null) return;
        TextStyle fontSmall = this.chartContext.getFontSmall();
        // The label column is sized from a fixed sample text rather than the actual prices.
        int priceLabelWidth = cv.measureText(fontSmall, "444.44") + 2;
        int volumeAreaWidth = getW() - priceLabelWidth;

        cv.setColor(0xff505050);
        cv.fillRect(0f, 0f, (float) priceLabelWidth, (float) (fontSmall.getHeight() + 2));
        cv.setColor(0xffffffff);
        cv.drawTextAt(fontSmall, "Gi\u00e1", 2f, 0f);

        cv.setColor(0xff505050);
        cv.fillRect((float) (priceLabelWidth + 2), 0f, (float) (getW() - priceLabelWidth - 5), (float) (fontSmall.getHeight() + 2));
        cv.setColor(0xffffffff);
        cv.drawTextAt(fontSmall, "Kh\u1ed1i l\u01b0\u1ee3ng", (float) (priceLabelWidth + 4), 0f);

        int y = fontSmall.getHeight() + 6;
        for (int i = 0; i < volumes.size(); i++) {
            PriceVolume pv = (PriceVolume) volumes.get(i);
            String priceStr = String.format("%.2f", pv.price);
            cv.setColor(0xff505050);
            cv.fillRect(0f, (float) y, (float) priceLabelWidth, (float) barHeight);
            cv.setColor(0xffffffff);
            cv.drawTextAt(fontSmall, priceStr, 2f, (float) y);
            if (priceLabelWidth == 0) priceLabelWidth = cv.measureText(fontSmall, priceStr);

            int color = this.chartContext.colorForValue(
                pv.price, rv.getCeiling(), rv.getReference(), rv.getFloor()
            );
            if (color == 0xff00ff00) color = 0xff00a000;

            cv.setColor(color);
            // Bar length is proportional to the largest volume; for example, 250 of a 1000 maximum
            // with a volume area of 210 gives (210 - 10) * 0.25 = 50 pixels.
            cv.fillRect((float) (priceLabelWidth + 2), (float) y,
                (int)(pv.volume / (float) maxVol * (volumeAreaWidth - 10)), (float) barHeight);

            String volStr = AppUtil.formatThousands(pv.volume);
            cv.measureText(fontSmall, volStr);
            cv.setColor(0xffffffff);
            // When the bar takes this color, the volume text switches to another color.
            if (color == 0xffffff00) cv.setColor(0xffff4000);
            cv.drawTextAt(fontSmall, volStr, (float) (priceLabelWidth + 5), (float) y);
            y += barHeight + 3;
        }
    }

    public ObjectStack getMoneyVolumeArray() {
        PriceSeries series = this.chartContext.getSubchart(shareId);
        if (series == null) return null;
        ObjectStack volumes = new ObjectStack(20);
        // Amounts are cumulative, so each point's volume is its change from the previous point,
        // and the first point counts its whole amount.
        int prevAmount = 0;
        for (int i = 0; i < series.getCount(); i++) {
            float price = series.getValue(i);
            int curAmount = series.getAmount(i);
            int delta = curAmount - prevAmount;
            boolean found = false;
            for (int j = 0; j < volumes.size(); j++) {
                PriceVolume pv = (PriceVolume) volumes.get(j);
                // Rows are grouped by exact float equality of price, in the order each price first
                // appears.
                if (pv.price == price) {
                    found = true;
                    pv.volume += delta;
                    break;
                }
            }
            if (!found) {
                PriceVolume pv = new PriceVolume();
                pv.price = price;
                pv.volume = delta;
                volumes.push(pv);
            }
            prevAmount = curAmount;
        }
        while (volumes.size() > 10) {
            ObjectStack newVolumes = new ObjectStack(20);
            PriceVolume residualLast = null, residualBeforeLast = null;
            // The last one or two rows are held aside so an even count remains for pairwise
            // merging, then appended again afterwards.
            if (volumes.size() % 2 == 1) {
                residualLast = (PriceVolume) volumes.peek();
                volumes.removeAt(volumes.size() - 1);
            } else {
                residualLast = (PriceVolume) volumes.peek();
                volumes.removeAt(volumes.size() - 1);
                residualBeforeLast = (PriceVolume) volumes.peek();
                volumes.removeAt(volumes.size() - 1);
            }
            // Merges adjacent pairs in first-seen order, stopping after size minus 8 pairs or at
            // the end of the list. For example, 15 rows drop one, merge 6 pairs of the remaining
            // 14 and copy 2, giving 8, plus the held row, for 9.
            int mergeCount = volumes.size() - 8;
            int i = 0;
            for (; mergeCount > 0 && i < volumes.size(); i += 2) {
                PriceVolume pv1 = (PriceVolume) volumes.get(i);
                PriceVolume pv2 = (PriceVolume) volumes.get(i + 1);
                // The merged row keeps the price of the heavier entry, or of the second one on a
                // tie, and takes the summed volume.
                if (pv1.volume > pv2.volume) {
                    pv1.volume = pv1.volume + pv2.volume;
                    newVolumes.push(pv1);
                } else {
                    pv2.volume = pv2.volume + pv1.volume;
                    newVolumes.push(pv2);
                }
                mergeCount--;
            }
            // Keep the entries that did not need merging
            for (; i < volumes.size(); i++) newVolumes.push(volumes.get(i));
            volumes = newVolumes;
            if (residualBeforeLast != null) volumes.push(residualBeforeLast);
            if (residualLast != null) volumes.push(residualLast);
        }
        // Sorting happens only after merging, so merged pairs were neighbors by first appearance,
        // not by price.
        sortByPrice(volumes);
        return volumes;
    }

    public void setShareID(int shareId) {
        this.shareId = shareId;
        // Forces a redraw, which rebuilds the profile for the new share.
        invalidate();
    }

    /**
     * Selection sort, ascending by price: each pass swaps the cheapest remaining row into position
     * i, so the top row holds the lowest price.
     */
    void sortByPrice(ObjectStack volumes) {
        for (int i = 0; i < volumes.size() - 1; i++) {
            PriceVolume pivot = (PriceVolume) volumes.get(i);
            int j = i;
            for (int k = j; k < volumes.size(); k++) {
                PriceVolume item = (PriceVolume) volumes.get(k);
                if (pivot.price > item.price) {
                    pivot = item;
                    j = k;
                }
            }
            volumes.swap(i, j);
        }
    }

    public class PriceVolume {
        public float price;
        public int volume;
    }
}
