package app.chart3;

/**
 * Plain holder for one positioned text item; callers set every field.
 */
public class TextLabel {

	public String	tag;
	public int x, y;
	public float width;
	public float height;
	public int	color;
	public String	fontFamily;
	public int 	gravity;
	public String	text;
}
