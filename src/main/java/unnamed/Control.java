package unnamed;

/**
 * A UI control with outer, hit and label rectangles plus state flags.
 */
public final class Control 
{
	Rect    bounds = new Rect();
	Rect    hitBounds = new Rect();
	Rect    labelBounds = new Rect();
	int     type;
	int     value;
	boolean pressed;
	boolean dirty;
	boolean hovered;
	boolean focused;
	boolean visible = true;

	public final void reset()
	{
		bounds.setSize(0, 0);
		hitBounds.setSize(0, 0);
		labelBounds.setSize(0, 0);
		dirty = false;
		hovered = false;
		visible = true;
		pressed = false;
		value = 0;
	}

	public final void setBounds(int x, int y, int w, int h, int type)
	{
		bounds.x = x;
		bounds.y = y;
		bounds.width = w;
		bounds.height = h;
		// Only the hit size is copied; its position is left as it was.
		hitBounds.width = w;
		hitBounds.height = h;
		this.type = type;
		labelBounds.x = bounds.x;
		// The label area starts 6 pixels lower and is 6 pixels shorter than the control.
		labelBounds.y = bounds.y + 6;
		labelBounds.width = bounds.width;
		labelBounds.height = bounds.height - 6;
		visible = true;
		dirty = false;
	}
}
