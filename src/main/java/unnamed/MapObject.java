package unnamed;

/**
 * One object of the level's object layer (Cursor): its tile type, pixel position and state.
 */
public final class MapObject
{
	/**
	 * type is the object's tile type and is compared against fixed type numbers; posX and posY are
	 * pixel positions, and dividing them by 16 gives the tile column and row.
	 */
	public int     type;
	public int     posX;
	public int     posY;
	public int     timer;
	public int     frame;
	public boolean active;
}
