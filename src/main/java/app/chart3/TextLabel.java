/*
 * Plain data holder: a label's texts, position, size, colour and weight.
 */
package app.chart3;

public class TextLabel {

	public String	changeText;
	public int x, y;
	public float width;
	public float height;
	public int	color;
	public String	valueText;
	public int 	weight;
	public String	text;
}
