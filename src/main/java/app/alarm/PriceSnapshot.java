/*
 * Holds one bar's time, open, high, low, close and volume.
 */
package app.alarm;

public class PriceSnapshot {
    public int time;
    public float open;
    public float high;
    public float low;
    public float close;
    public int volume;
}
