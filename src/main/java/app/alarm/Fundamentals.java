/*
 * Holds its figures in public mutable fields with no logic of its own; callers read and set them
 * directly.
 */
package app.alarm;

/**
 * One index board entry (VN-Index, HNX, UPCOM ...) as the 6003 reply and priceboard.dat carry it.
 */
public class Fundamentals {
    /** board number 1..20, the key of PriceBoard.findEntry */
    public int index;
    /** share-table id of the index symbol */
    public int id;
    /** index symbol, for example "^VNINDEX" */
    public String code = "";
    /**
     * CandleView.drawBar uses current as the price and current minus change as its reference line.
     */
    public float current, reference, auxValue, change;
    public int advances, declines, unchanged, ceilings, floors;
    public int volume, turnover, status;
    public boolean statusChanged;
    public long stamp;
    public String savedDate = "", dateText = "";
}
