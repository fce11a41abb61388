package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An animation set: images, and animations (Mesh) of frames (PathData) cut from them.
 * Data entry (little-endian): u8 imageCount, imageCount x s16 image id; u8 animCount; per
 * animation u8 frameCount; per frame u8 image, s16 srcX, srcY, width, height, s16 offsetX,
 * offsetY (the frame's step), s16 hurtbox x, y, width, height.
 */
public final class AnimPlayer extends StreamReader
{
	public Mesh[]   anims;
	public Bitmap[] bitmaps;
	public Rect[][] modules;
	public boolean  ready;
	public int      startState;
	private int     imageId;
	/**
	 * Per animation and frame: image index, srcX and srcY of the frame's cut. draw reads them as
	 * src[0], src[1] and src[2].
	 */
	private short[][][] source;

	/** Loads the set in dataId; a non-zero imageId replaces the images the data names. */
	public final void load(int dataId, int imageId)
	{
		this.imageId = imageId;
		loadResource(dataId);
	}

	protected final boolean onLoaded()
	{
		int n = readByte() & 0xFF;
		int[] ids = new int[n];
		for (int i = 0; i < n; i++)
		{
			ids[i] = readShort() & 0xFFFF;
		}
		anims = new Mesh[readByte() & 0xFF];
		source = new short[anims.length][][];
		for (int a = 0; a < anims.length; a++)
		{
			Mesh m = anims[a] = new Mesh();
			m.frameCount = (short)(readByte() & 0xFF);
			m.parts = new PathData[m.frameCount];
			source[a] = new short[m.frameCount][];
			for (int f = 0; f < m.frameCount; f++)
			{
				PathData p = m.parts[f] = new PathData();
				// Read in stream order: the image byte, then srcX and srcY, before the frame's
				// size, step and hurtbox.
				source[a][f] = new short[] { readByte(), readShort(), readShort() };
				p.frameWidth = readShort();
				p.frameHeight = readShort();
				p.offsetX = readShort();
				p.offsetY = readShort();
				p.origin = Game.makeRect(readShort(), readShort(), readShort(), readShort());
			}
		}
		close();
		// With a non-zero imageId only that one image is loaded, so every frame's image index is
		// clamped to it when drawn.
		setFrames(imageId != 0 ? new int[] { imageId } : ids);
		ready = true;
		return true;
	}

	/** Loads the images the frames are cut from; modules[0][i] is the size of image i. */
	public final void setFrames(int[] ids)
	{
		bitmaps = new Bitmap[ids.length];
		modules = new Rect[1][ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			bitmaps[i] = new Bitmap();
			bitmaps[i].load(ids[i]);
			modules[0][i] = Game.makeRect(0, 0, bitmaps[i].width, bitmaps[i].height);
		}
	}

	public final void play(int anim)
	{
		startState = anim;
	}

	public final int getWidth()
	{
		// Width and height come from the first frame of the current animation.
		return anims[startState].parts[0].frameWidth;
	}

	public final int getHeight()
	{
		return anims[startState].parts[0].frameHeight;
	}

	/** The frame's step: x, y to move by, width and height of the frame. A new Rect each call. */
	public final Rect getStep(int anim, int frame)
	{
		PathData p = anims[anim].parts[frame];
		return Game.makeRect(p.offsetX, p.offsetY, p.frameWidth, p.frameHeight);
	}

	public final Point getFrameOffset(int anim, int frame)
	{
		PathData p = anims[anim].parts[frame];
		Point o = new Point();
		o.x = p.offsetX;
		o.y = p.offsetY;
		return o;
	}

	/**
	 * Position change that keeps the sprite's feet in place when frame 'frame' of 'anim' is
	 * replaced by the first frame of newAnim (flipped sprites keep their right edge when drawn).
	 */
	public final Point getSwitchOffset(int anim, int frame, int newAnim, boolean flip)
	{
		// A frame past the end of anim is clamped to its last frame. Example: a 48-pixel frame
		// switching to a 32-pixel one gives y = 16, so the bottom edge stays put.
		PathData p = anims[anim].parts[Math.min(frame, anims[anim].frameCount - 1)];
		PathData q = anims[newAnim].parts[0];
		Point o = new Point();
		o.y = p.frameHeight - q.frameHeight;
		return o;
	}

	public final void draw(Graphics g, boolean flip, int anim, int frame, int x, int y)
	{
		PathData p = anims[anim].parts[frame];
		short[] src = source[anim][frame];
		// Clamped so an image index beyond the loaded images draws from the last one.
		Bitmap b = bitmaps[Math.min(src[0], bitmaps.length - 1)];
		if (b.image != null)
		{
			SpriteCanvas.drawSprite(g, b, x, y, src[1], src[2], p.frameWidth, p.frameHeight, flip ? 2 : 0);
		}
	}

	/**
	 * Frees the images but keeps the animation tables; dispose drops both.
	 */
	public final void release()
	{
		if (bitmaps != null)
		{
			for (int i = 0; i < bitmaps.length; i++)
			{
				bitmaps[i].destroy();
			}
		}
		ready = false;
	}

	public final void dispose()
	{
		anims = null;
		bitmaps = null;
		modules = null;
	}
}
