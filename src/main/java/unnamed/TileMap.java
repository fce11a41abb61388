/*
 * Data record for a map: its width, height and depth, and its tile cells.
 */
package unnamed;

public final class TileMap 
{
	int      width;
	int      height;
	int      depth;
	Tile[]  cells;
}
