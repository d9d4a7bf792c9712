/*
 * Lays out a market map of square blocks. refresh values every symbol whose flag matches the
 * market, turns each symbol's share of the total into a square on a 40 by 40 cell grid, and
 * sortBubbles places the heaviest squares first through setBlockPosition, which marks taken cells
 * in occupancyGrid. drawContent scales cells to pixels with scaleX and scaleY. onTouchUp maps a
 * tap back onto a block and reports the block's text to the listener. Labels move between
 * freeBubbles and placedBubbles instead of being allocated on each refresh, and a change of size
 * or mode reruns refresh.
 */
package app.chart3;

import android.content.Context;
import android.graphics.Color;
import app.alarm.ChartState;
import app.alarm.RecordView;
import app.alarm.SymbolInfo;
import app.font.TextStyle;
import app.ui.CanvasDrawer;
import app.ui.ObjectStack;
import app.util.AppUtil;

public class BubbleChart extends ChartView {

    /**
     * Not final and left at 0, which is also the starting value of the mode field, so a new chart
     * begins in the amount view.
     */
    public static int MODE_AMOUNT;

    public static int MODE_SHARE = 1;
    BlockSelectListener blockListener;

    ChartState manager;
    /**
     * Pixels per grid cell, set in refresh as (width - 10) / 40; a view 410 px wide gives 10.
     */
    float scaleX;
    float scaleY;
    int mode; //MODE_AMOUNT or MODE_SHARE
    /**
     * refresh receives this on resize and on a mode change; a value of 0 or less turns off the
     * resize rebuild.
     */
    int marketId;

    /**
     * One entry per cell in row-major order, where 1 marks a cell taken by a placed block; refresh
     * zeroes it before each new layout.
     */
    short[] occupancyGrid = new short[40 * 40];
    /**
     * Pool of reusable labels, filled with 1000 in the constructor; refresh skips a symbol when
     * the pool is empty.
     */
    ObjectStack freeBubbles = new ObjectStack();
    ObjectStack placedBubbles = new ObjectStack();

    public interface BlockSelectListener{
        void onBlockSelected(String id);
    }

    public BubbleChart(Context context, int marketId ,BlockSelectListener blockListener) {
        super(context, ChartState.getInstance().getFontSmall());
        manager = ChartState.getInstance();
        this.marketId = marketId;
        this.blockListener = blockListener;
        for (int i =0;i<1000;i++){
            TextLabel bb = new TextLabel();
            freeBubbles.push(bb);
        }
    }

    @Override
    public boolean onTouchUp(int x, int y) {
        // Tests blocks in list order and reports only the first whose pixel rectangle strictly
        // contains the point, with every cell rectangle shifted 5 px right and 12 px down; the
        // touch is consumed even when no block is hit.
        for (int i =0; i < placedBubbles.size();i++){
            TextLabel bubble = (TextLabel) placedBubbles.get(i);
            int l1 = (int) (bubble.x*scaleX + 5);
            int t1 = (int) (bubble.y*scaleY + 12);
            int r1 = l1 + (int)(bubble.width * scaleX);
            int b1 = t1 + (int)(bubble.height * scaleY);

            if (l1 < x && x < r1 && t1 < y && y < b1){
                String textSymbol = bubble.text;
                blockListener.onBlockSelected(textSymbol);
                break;
            }
        }
        return true;
    }



    @Override
    public void drawContent(CanvasDrawer d) {
        d.setColor(Color.BLACK);
        d.fillRectSize(getW(),getH());

        String chartTypeTitle;
        if (mode == MODE_AMOUNT){
            chartTypeTitle = "Luồng tiền (MãCP/Tiền/Thay đổi)";
        } else {
            chartTypeTitle = "Tỉ trọng (MãCP/Tỉ trọng/Thay đổi)";
        }
        TextStyle fontTitle = manager.getFontTitle();
        d.setColor(Color.WHITE);
        d.drawTextAligned(fontTitle, chartTypeTitle, 10, 2, 20);

        for (int i=0; i < placedBubbles.size(); i++){
            TextLabel bb = (TextLabel) placedBubbles.get(i);
            drawBubble(d, bb);
        }
    }

    /**
     * Selection-sorts a copy of the blocks by weight, returns the lightest surplus to the pool,
     * then re-adds the rest heaviest first and positions each one as it goes, so larger squares
     * claim grid space before smaller ones.
     */
    void sortBubbles(){
        ObjectStack newBlocks = new ObjectStack(placedBubbles.size());
        // With fewer than three blocks it returns before touching placedBubbles.
        if (placedBubbles.size() < 3) return;

        for (int i =0; i< placedBubbles.size();i++){
            newBlocks.push(placedBubbles.get(i));
        }

        placedBubbles.clear();

        AppUtil.logTrace("=====SORT BLOCK 00");
        // Selection sort, ascending by weight, so the heaviest blocks end up last.
        for (int i =0; i< newBlocks.size()-1;i++) {
            int i2 = i;
            TextLabel b1 = (TextLabel) newBlocks.get(i);
            for (int j = i + 1; j < newBlocks.size(); j++) {
                TextLabel b2 = (TextLabel) newBlocks.get(j);
                if (b2.weight < b1.weight) {
                    i2 = j;
                    b1 = b2;
                }
            }
            newBlocks.swap(i, i2);
        }
        AppUtil.logTrace("=====SORT BLOCK 01");
        // Indexes minBlock through maxBlock stay on the grid. With 100 sorted blocks that is 59 to
        // 99, and 0 to 58 go back to the pool; with 10 blocks minBlock clamps to 0 and all of them
        // stay.
        int maxBlock = newBlocks.size()-1;
        int minBlock = maxBlock - 40; //chỉ đủ chỗ vẽ 40 block
        if (maxBlock < 0) maxBlock = 0;
        if (minBlock < 0) minBlock = 0;
        // Blocks lighter than the placed ones go back to the pool.
        for (int i = 0; i < minBlock; i++) freeBubbles.push(newBlocks.get(i));

        for (int i = maxBlock; i >= minBlock; i--){
            //Add từ block nặng nhất
            TextLabel bb = (TextLabel) newBlocks.get(i);
            setBlockPosition(bb);
            placedBubbles.push(bb);
        }
        AppUtil.logTrace("=====SORT BLOCK 02");
    }

    /**
     * Does nothing while the view is under 10 px wide. The first pass totals the values so that
     * the second pass can turn each value into a fraction of that total.
     */
    public void refresh(int market){
        if (getW()<10) return;
        int GRID_SIZE = 40;
        scaleX = (getW() - 10) / (float)GRID_SIZE;
        scaleY = (getH() - 15) / (float)GRID_SIZE;

        // Every placed label goes back to the pool with its position reset, before the grid is
        // emptied.
        for (int i =0; i< placedBubbles.size();i++){
            TextLabel bb = (TextLabel) placedBubbles.get(i);
            bb.x = 0;
            bb.y = 0;
            freeBubbles.push(bb);
        }
        placedBubbles.clear();

        for (int y = 0; y < GRID_SIZE; y++){
            for (int x = 0; x < GRID_SIZE; x++){
                occupancyGrid[gridIndex(y,x)] = 0;
            }
        }

        ObjectStack stocks = manager.symbolIndex.getItemList();
        AppUtil.logTrace("===============ChartBubble refresh infos=" + stocks.size() + " marketID=" + marketId);
        //Tinh tong luong tien
        double  totalAmount = 0;
        for (int idx =0; idx< stocks.size();idx++){
            SymbolInfo tx = (SymbolInfo) stocks.get(idx);
            if (tx.flag != market) continue;
            RecordView rc = manager.dataLoader.lookupRecord(tx.market, RecordView.spareView);
            if (rc == null) continue;

            float closeValue = rc.getPrice();
            if (closeValue < 0 || tx.shares < 0) {
                totalAmount = 0;
            }

            // Amount mode values a symbol as price times traded volume, and share mode as price
            // times tx.shares; the second pass uses the same formula.
            double amount;
            if (mode  == MODE_AMOUNT){
                amount = (double) closeValue * rc.getVolume();
            } else {
                amount = (double) closeValue * tx.shares; //Share only
            }
            totalAmount += amount;
        }
        // A zero total leaves the chart empty without calling invalidate, and the division below
        // never sees a zero total.
        if (totalAmount == 0) return;

        for (int idx =0; idx< stocks.size();idx++){
            SymbolInfo tx = (SymbolInfo) stocks.get(idx);
            if (tx.flag != market) continue;
            RecordView rc = manager.dataLoader.lookupRecord(tx.market, RecordView.spareView);
            if (rc == null) continue;

            int id2 = rc.getId();
            if (id2 == 76){
                AppUtil.logTrace("aaa");
            }
            float closeValue = rc.getPrice();
            double amount;
            if (mode  == MODE_AMOUNT){
               amount = (double) closeValue * rc.getVolume();
            } else {
                amount = (double) closeValue * tx.shares; //Share only
            }

            float proportion = (float) (amount / totalAmount);
            // The negated test drops blocks under 0.2% of the total and also drops a NaN fraction.
            if (!(proportion >= 0.002)) continue; //Bỏ qua cổ phiếu ko đáng để ý

            // A fraction of 0.05 gives 80 of the 1600 cells. The square root truncates to 8, and
            // because 8 × 8 = 64 < 80 the width grows to 9, so the block is 9 wide and 8 tall.
            float area = GRID_SIZE*GRID_SIZE*proportion;
            if (area < 1) area = 1; //>=1 ô

            if (freeBubbles.size() == 0) continue;
            TextLabel textBlock = (TextLabel) freeBubbles.pop();

            textBlock.text = manager.symbolIndex.getNameById(tx.market);
            textBlock.width = (short) Math.sqrt(area);
            textBlock.height = textBlock.width;
            if (textBlock.height * textBlock.height < area){
                textBlock.width++;
            }
            if (textBlock.height > 50){
            }

            int color;
            // Yellow when close equals getReference, magenta for getCeiling, cyan for getFloor, red
            // below getReference, green above it.
            if (closeValue == rc.getReference()){
                color = Color.YELLOW;
            } else if (closeValue == rc.getCeiling()){
                color = Color.MAGENTA;
            } else if (closeValue == rc.getFloor()){
                color = Color.CYAN;
            }
            else if (closeValue < rc.getReference()) {
                int x = (int) (100*(rc.getReference() - closeValue)/rc.getReference());
                int red = x<8 ? 105 + 30*x:255;
                color = Color.RED;
            }
            else if (closeValue > rc.getReference()){
                int x = (int) (100*(closeValue - rc.getReference())/rc.getReference());
                int green = x<8 ? 105 + 30*x:255;
                color = Color.GREEN;
            }
            else {
                color = Color.YELLOW;
            }
            textBlock.color = color;

            // The fraction in hundredths of a percent, so 0.05 gives 500; sortBubbles orders
            // blocks by this value.
            textBlock.weight = (int) (proportion*10000);
            if (mode  == MODE_AMOUNT) {
                // Amount is divided by 1000000 and shown with one decimal, while share mode shows
                // the fraction as a percentage, 0.05 giving 5.0%.
                textBlock.valueText = String.format("%.1ftỉ", amount / 1000000);
            } else {
                textBlock.valueText = String.format("%.1f%%", proportion*100);
            }

            String changedValue;
            // When getReference is 0 the change label repeats the value label instead of dividing by
            // zero. Otherwise a reference of 20 and close 21 give "+5.0%". Negative values carry their own
            // sign.
            if (rc.getReference() == 0){
                changedValue = textBlock.valueText;
            } else {
                float x = (closeValue - rc.getReference())/(rc.getReference())*100;
                if (x > 0){
                    changedValue = String.format("+%.1f%%", x);
                } else {
                    changedValue = String.format("%.1f%%", x);
                }
            }
            textBlock.changeText = changedValue;
            placedBubbles.push(textBlock);
        }

        AppUtil.logTrace("^^^^^^^^^^^^^^SORT BLOCK");
        sortBubbles(); //Sort và đặt toạ độ
        AppUtil.logTrace("^^^^^^^^^^^^^^SORT BLOCK DONE");
        invalidate();
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //Redraw bubble chart
        if (this.marketId <= 0) return;

        float scaleX2 = (getW() - 10) / 40f;
        float scaleY2 = (getH() - 15) / 40f;
        // The rebuild runs only when the cell scale really changed, so a layout pass that keeps
        // the size costs nothing.
        if (scaleX != scaleX2 || scaleY != scaleY2){
            refresh(this.marketId);
        }
    }

    /**
     * Keeps the fitting position in the largest y, which is the lowest row on screen, and the
     * first fit from the left within that row, so the heavy blocks placed first settle at the
     * bottom; the block's cells are then marked taken.
     */
    void setBlockPosition(TextLabel bubble){
        int[] bestCell = new int[]{0,0}; //Y & X
        boolean found = false;
        for (int y = 0; y < 40; y++){
            for (int x = 0; x < 40; x++){
                if (canPlace(bubble, y, x) && y >= bestCell[0]) {
                    if (y == bestCell[0] && found) {
                        if (x < bestCell[1]) {
                            bestCell[0] = y;
                            bestCell[1] = x;
                        }
                    } else {
                        bestCell[0] = y;
                        bestCell[1] = x;
                        found = true;
                    }
                }
            }
        }
        bubble.y = bestCell[0];
        bubble.x = bestCell[1];

        //x, y, w, h: to toa do
        int startX = bubble.x;
        int endX = startX + (int) bubble.width;
        int startY = bubble.y;
        int endY = startY + (int) bubble.height;

        // row is the grid index of column 0 in the current row.
        int row = startY * 40;
        for (int y = startY; y < endY; y++){
            for (int x = startX; x < endX; x++){
                occupancyGrid[row + x] = 1;
            }
            row = row + 40;
        }
    }

    boolean canPlace(TextLabel blockRecord, int startY, int startX ){
        // A block must end before row 40 and column 40, so a block 9 wide may start at column 30
        // but not at column 31.
        if (startY + blockRecord.height >= 40 || startX + blockRecord.width >= 40) return false;

        //Test empty or not
        boolean canPlace = true;
        int startRow = startY * 40;

        for (int y = startY; y < startY + blockRecord.height; y++){
            for (int x = startX; x < startX + blockRecord.width; x++){
                if (occupancyGrid[startRow + x] == 1) {
                    canPlace = false;
                    break;
                }
            }
            startRow += 40;
        }
        return canPlace;
    }

    @Override
    public void setChartType(int chartType){
        this.mode = chartType;
        AppUtil.logTrace("------set com.chart type: ");
        this.refresh(marketId);
    }

    void drawBubble(CanvasDrawer d, TextLabel bubble){
        int left = (int)(scaleX*bubble.x); //x,y: toa do goc
        int top = (int)(scaleY*bubble.y);
        int width = (int)(scaleX*bubble.width);
        int height = (int)(scaleY*bubble.height);

        // The mask caps the alpha byte at 0xd0 and keeps the RGB channels; the fill stops 1 px
        // short in width and height, so neighbouring blocks stay apart.
        int alpha4 = 0xd0ffffff;
        d.setColor(alpha4 & bubble.color);
        d.fillRect(left,top,width-1,height-1);

        d.setColor(Color.BLACK);
        TextStyle font = manager.getFontSmall();
        // h is one text line plus 1 px. A block taller than three lines shows name, value and
        // change stacked around its centre, one taller than two lines shows name and value, and
        // any smaller block shows only the name at its top.
        int h = font.getHeight() + 1;

        if (height > h*3){
            //3 dong
            d.drawTextCentered(font, bubble.text, left, top+height/2 - h - h/2, width, h, 3);
            d.drawTextCentered(font, bubble.valueText, left, top+height/2 - h/2, width, h, 3);
            d.drawTextCentered(font, bubble.changeText, left, top+height/2 + h/2, width, h, 3);
        } else if (height > h*2){
            //2 dong
            d.drawTextCentered(font, bubble.text, left, top+height/2 - h, width, h, 3);
            d.drawTextCentered(font, bubble.valueText, left, top+height/2, width, h, 3);

        }else {
            //1 dong
            d.drawTextCentered(font, bubble.text, left, top, width, h, 3);
        }
    }

    int gridIndex(int y, int x){
        return y*40 + x;
    }
}
