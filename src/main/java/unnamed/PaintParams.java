package unnamed;

/**
 * Text style of a TextRenderer2: spacing, font, colour and the area text is laid out in.
 */
public final class PaintParams
{
	public int  charSpacing;
	public int  tabWidth;
	public int  lineSpacing;
	public int  padding;
	public int  margin;
	public int  colorIndex;
	public int  fontId;
	public int  color;
	public Rect area = new Rect();

	/**
	 * Copies every field. The area reference itself is never shared; its values go through
	 * Rect.copyFrom.
	 */
	public final void copyFrom(PaintParams p)
	{
		charSpacing = p.charSpacing;
		tabWidth = p.tabWidth;
		lineSpacing = p.lineSpacing;
		padding = p.padding;
		margin = p.margin;
		colorIndex = p.colorIndex;
		fontId = p.fontId;
		color = p.color;
		area.copyFrom(p.area);
	}
}
