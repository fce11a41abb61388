/*
 * Reads little-endian values from BaseGameCanvas's shared input buffer, each read moving inputPos
 * forward; bytes 0x34 then 0x12 give the short 0x1234.
 */
package unnamed;

public final class ByteReader
{
	public static long skip(long count)
	{
		// Returns the new position after adding count.
		return BaseGameCanvas.inputPos = (int)(BaseGameCanvas.inputPos + count);
	}

	public static short readShort()
	{
		byte low = BaseGameCanvas.readByte();byte high = BaseGameCanvas.readByte();

		return (short)((short)((short)(high & 0xFF) << 8) | low & 0xFF);
	}

	public static int readInt()
	{
		//Reads four bytes, least significant byte first
		byte  a = BaseGameCanvas.readByte();
		byte b = BaseGameCanvas.readByte();
		byte c = BaseGameCanvas.readByte();
		byte d = BaseGameCanvas.readByte();
		return (d & 0xff) << 24| (c & 0xff) << 16| (b & 0xff) << 8 | (a & 0xff);	
	}
}
