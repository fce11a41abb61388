package unnamed;

/**
 * One frame of an animated map tile (read from entry 11264).
 */
public final class Animation
{
	public short   frameIndex;
	public short   offsetX;
	public short   offsetY;
	public boolean mirrored;
	/**
	 * Ticks this frame is shown before Cursor.tick moves to the next one.
	 */
	public byte    duration;
}
