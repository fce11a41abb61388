package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's object layer: doors, switches, keys and the exit, drawn with the tile animations
 * of entry 11264. Object entry (little-endian): u8 layerCount; per layer s16 count; per object
 * s16 type, s16 x, s16 y (pixels). Type t is drawn with tile t of block 0; -1 is gone. Level 0's
 * layer 1 holds its tips: type = text id, shown in order when the player touches the tile.
 */
public final class Cursor
{
	public static int       messageIndex;
	public static boolean[] eventFlags = new boolean[8];
	public static Cursor    instance;
	public static boolean   hintFlag, tipsVisible;

	public Rect[]        tileSizes;
	public MapObject[][] layers;
	public Image[][]     images;
	private Game         game;
	private AnimationLoader loader;
	private Rect         target = new Rect();
	private boolean      bossMet;

	public Cursor(Game game, AnimationLoader loader)
	{
		this.game = game;
		this.loader = loader;
		instance = this;
	}

	public final void load(int id)
	{
		bossMet = false;
		ResourceLoader.selectEntry(id);
		layers = new MapObject[BaseGameCanvas.readByte()][];
		for (int l = 0; l < layers.length; l++)
		{
			layers[l] = new MapObject[ByteReader.readShort()];
			for (int i = 0; i < layers[l].length; i++)
			{
				MapObject o = layers[l][i] = new MapObject();
				o.type = ByteReader.readShort();
				o.posX = ByteReader.readShort();
				o.posY = ByteReader.readShort();
			}
		}
	}

	/** One whole sheet per group; frames are cut from it by the group's rects when drawn. */
	public final void loadImages(int[] ids)
	{
		images = new Image[ids.length][1];
		for (int i = 0; i < ids.length; i++)
		{
			images[i][0] = ResourceLoader.getImage(ids[i]);
		}
	}

	private Tile tile(int type)
	{
		// Gone objects (-1), types beyond block 0 and a missing block table all give null.
		return type < 0 || loader.blocks == null || type >= loader.blocks[0].width ? null : loader.blocks[0].cells[type];
	}

	private Rect2 rect(Tile t, int frame)
	{
		return loader.groups[t.tileId][t.frames[frame % t.frames.length].frameIndex];
	}

	/** Sizes of the object types, from each type's first frame. */
	private void sizes()
	{
		tileSizes = new Rect[loader.blocks[0].width];
		for (int i = 0; i < tileSizes.length; i++)
		{
			Tile t = tile(i);
			// Rect2's right and bottom serve as width and height, as in render's drawRegion call.
			tileSizes[i] = t.frames.length == 0 ? new Rect() : Game.makeRect(0, 0, rect(t, 0).right, rect(t, 0).bottom);
		}
	}

	/**
	 * Follows the player's box and picks up the keys it touches (on every level; update() runs on level 0 only).
	 * On a boss level the boss's intro text (110, 112, 114, 116) shows once the player comes near the boss.
	 */
	public final void follow(Rect player)
	{
		target.copyFrom(player);
		if (tileSizes == null)
		{
			sizes();
		}
		// Boss levels are 2, 5, 7 and 9. k = 0..3 picks message 110, 112, 114 or 116.
		int k = "2579".indexOf('0' + Game.levelIndex);
		// The player's box is widened by half a screen on each side when looking for the boss.
		if (k >= 0 && !bossMet && Game.intersects(Game.makeRect(target.x - Game.screenWidth / 2, target.y, target.width + Game.screenWidth, target.height),
				game.enemies.enemies[0].position))
		{
			bossMet = true;
			messageIndex = 110 + 2 * k;
			show(2);
			// No key is picked up on the frame the boss text opens.
			return;
		}
		pickUp();
	}

	/** Steps the animations of the active objects. */
	public final void tick()
	{
		if (tileSizes == null)
		{
			sizes();
		}
		for (int l = 0; l < layers.length; l++)
		{
			for (int i = 0; i < layers[l].length; i++)
			{
				MapObject o = layers[l][i];
				Tile t = tile(o.type);
				// Objects with fewer than two frames don't animate.
				if (t == null || t.frames.length < 2)
				{
					continue;
				}
				// A duration of 0 or 1 advances the frame on every tick.
				if (++o.timer >= t.frames[o.frame % t.frames.length].duration)
				{
					o.timer = 0;
					o.frame = (o.frame + 1) % t.frames.length;
				}
			}
		}
	}

	/** Picks up the key objects of the level that the player touches. */
	private void pickUp()
	{
		if (game.cards == null)
		{
			return;
		}
		MapObject[] objs = layers[0];
		for (int i = 0; i < objs.length; i++)
		{
			MapObject o = objs[i];
			// Switch objects (15) are not keys, though level 5 lists key id 15. matchLevel sets messageIndex, so it comes last.
			if (o.type < 0 || o.type == 15 || o.type >= tileSizes.length
					|| !Game.intersects(target, Game.makeRect(o.posX, o.posY, tileSizes[o.type].width, tileSizes[o.type].height)) || !CardLevel.matchLevel(o.type))
			{
				continue;
			}
			// One key per call: all cards are released and the method returns after the first
			// pick-up.
			game.cards.addKey((short)o.type);
			for (int c = 0; c < game.cards.cards.length; c++)
			{
				game.cards.releaseCard(c);
			}
			// Marked gone so it is neither drawn nor picked up again.
			o.type = -1;
			show(1);
			return;
		}
	}

	/** Level 0's tips (modes 4 and 5 in turn) while tipsVisible; message 125 follows the last one. */
	public final void update()
	{
		// Only the first remaining tip is tested each call, because of the return below, so tips
		// are met in order.
		for (int i = 0; tipsVisible && layers.length > 1 && i < layers[1].length; i++)
		{
			MapObject o = layers[1][i];
			if (o.type < 0)
			{
				continue;
			}
			if (Game.intersects(target, Game.makeRect(o.posX, o.posY, TileMap2.tileWidth, TileMap2.tileHeight)))
			{
				messageIndex = o.type;
				o.type = -1;
				// Touching the last tip ends the tips and sets both dialog flags.
				tipsVisible = i < layers[1].length - 1;
				Game.pendingDialog = Game.resumeDialog = !tipsVisible;
				show(4 + (i & 1));
			}
			return;
		}
	}

	/**
	 * Reads messageIndex, so callers set it first.
	 */
	private static void show(int mode)
	{
		Game.uiState = 9;
		GameScreen.setDialogMode((byte)mode);
		Game.setFontStyle(GameScreen.canvasView.textArea, 1);
		GameScreen.showMessage(Game.strings[messageIndex].getBytes());
	}

	public final void render(Graphics g)
	{
		for (int l = 0; l < layers.length; l++)
		{
			for (int i = 0; i < layers[l].length; i++)
			{
				MapObject o = layers[l][i];
				Tile t = tile(o.type);
				if (t == null || t.frames.length == 0 || images == null || t.tileId >= images.length)
				{
					continue;
				}
				Animation a = t.frames[o.frame % t.frames.length];
				Rect2 r = loader.groups[t.tileId][a.frameIndex];
				// Transform 2 is the MIDP mirror transform.
				g.drawRegion(images[t.tileId][0], r.left, r.top, r.right, r.bottom, a.mirrored ? 2 : 0,
						o.posX + a.offsetX - Game.cameraX, o.posY + a.offsetY - Game.cameraY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** Clears the collision flags under the object at tile (tx, ty) and n more rows below it. */
	public static void openTile(int tx, int ty, int n)
	{
		for (int l = 0; l < instance.layers.length; l++)
		{
			for (int i = 0; i < instance.layers[l].length; i++)
			{
				MapObject o = instance.layers[l][i];
				// Objects match by the tile that holds their top-left pixel.
				if (o.posX / TileMap2.tileWidth != tx || o.posY / TileMap2.tileHeight != ty || o.type < 0)
				{
					continue;
				}
				Rect s = instance.tileSizes[o.type];
				// Covers the object's height in rows plus n more. Example: 48 pixels high with
				// 16-pixel rows gives rows ty to ty + n + 2.
				for (int y = ty; y <= ty + n + (s.height - 1) / TileMap2.tileHeight && y < TileMap2.tileData.length; y++)
				{
					for (int x = tx; x <= tx + (s.width - 1) / TileMap2.tileWidth && x < TileMap2.tileData[y].length; x++)
					{
						// Keeps the high byte and zeroes the low byte.
						TileMap2.tileData[y][x] &= (short)0xFF00;
					}
				}
			}
		}
	}

	public final void release()
	{
		images = null;
	}

	public final void destroy()
	{
		layers = new MapObject[0][];
		tileSizes = null;
		// openTile reads instance, so it must not run after destroy.
		instance = null;
	}
}
