package unnamed;

/**
 * A movable block of the level (LevelActors): its bounds, velocity and hit box, its type, the
 * frame of its break sequence, and state flags.
 */
public final class Control 
{
	Rect    bounds = new Rect();
	Rect    velocity = new Rect();
	Rect    hitBox = new Rect();
	int     type;
	int     frame;
	boolean sequenceDone;
	boolean dirty;
	boolean hovered;
	boolean focused;
	boolean visible = true;

	public final void reset()
	{
		bounds.setSize(0, 0);
		velocity.setSize(0, 0);
		hitBox.setSize(0, 0);
		dirty = false;
		hovered = false;
		visible = true;
		sequenceDone = false;
		frame = 0;
	}

	public final void setBounds(int x, int y, int w, int h, int type)
	{
		bounds.x = x;
		bounds.y = y;
		bounds.width = w;
		bounds.height = h;
		// Only the size is copied into velocity; its x and y are left as they were.
		velocity.width = w;
		velocity.height = h;
		this.type = type;
		hitBox.x = bounds.x;
		// The hit box starts 6 pixels lower and is 6 pixels shorter than the block.
		hitBox.y = bounds.y + 6;
		hitBox.width = bounds.width;
		hitBox.height = bounds.height - 6;
		visible = true;
		dirty = false;
	}
}
