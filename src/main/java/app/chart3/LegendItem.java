package app.chart3;

/**
 * One legend row: its text and the colour value passed to setColor.
 */
public class LegendItem {
	public String text;
	public int color;
	public LegendItem(String text, int color) {
		super();
		this.text = text;
		this.color = color;
	}
}
