/*
 * Data record for a tile: its position, size and id, and its animation frames.
 */
package unnamed;

public final class Tile 
{
	short tileX;
	short tileY;
	short tileW;
	short tileH;
	short tileId;
	Animation[] frames;
}
