package app.alarm;

public class SeriesPoint {
    public String name;
    public int length;
    public int end;
    public int start;

    /**
     * The offset argument is stored in length, not in its own field.
     */
    public SeriesPoint(String name, int start, int end, int offset) {
        this.name = name;
        this.start = start;
        this.end = end;
        this.length = offset;
    }
}
