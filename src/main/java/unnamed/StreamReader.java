/*
 * Reads bytes from a loaded source for subclasses that parse a format. Both load methods wrap
 * non-empty data in a byte stream, set mode 1 and the length, then return what the onLoaded hook
 * returns. A subclass overrides that hook to read its data.
 */
package unnamed;

import java.io.ByteArrayInputStream;

public class StreamReader 
{
	private byte   mode = 0;
	  private Object source = null;
	  public int  length = 0;

	  public final boolean loadResource(int resourceIndex)
	  {
	    byte[] data;
	    if ((data = ResourceLoader.copyEntry(resourceIndex)) != null)
	    {
	      if (data.length > 0)
	      {
	        source = new StreamReader2();
	        ((StreamReader2)source).stream = new ByteArrayInputStream(data);
	        ((StreamReader2)source).index = 0;
	        mode = 1;
	        length = data.length;
	        return onLoaded();
	      }
	    }
	    return false;
	  }

	  public final boolean loadBytes(byte[] data)
	  {
	    close();
	    if (data != null)
	    {
	      if (data.length > 0)
	      {
	        source = new StreamReader2();
	        ((StreamReader2)source).stream = new ByteArrayInputStream(data);
	        ((StreamReader2)source).index = 0;
	        mode = 1;
	        length = data.length;
	        return onLoaded();
	      }
	    }
	    return false;
	  }

	  public final void close()
	  {
	    mode = 0;
	    source = null;
	    length = 0;
	  }

	  /**
	   * Called once the source is set, and its result becomes the load result.
	   */
	  protected boolean onLoaded()
	  {
	    return true;
	  }

	  public final int read(byte[] buffer, int count)
	  {
	    int result = 0;
	    // Mode 1 reads the byte stream, mode 3 reads from another StreamReader, and any other mode
	    // reads nothing and returns 0.
	    switch (mode) {
	    case 1: 
	      if ((result = ((StreamReader2)source).stream.read(buffer, 0, count)) > 0)
	      {
	        ((StreamReader2)source).index += result;
	      }
	      break;
	    case 3: 
	      result = ((StreamReader)source).read(buffer, count);
	    }
	    return result;
	  }

	  public final byte readByte()
	  {
	    byte[] buffer = new byte[1];
	    read(buffer, 1);
	    // Gives 0 when nothing could be read.
	    return buffer[0];
	  }

	  public final short readShort()
	  {
	    // Little-endian: the first byte is the low byte.
	    byte low = readByte();byte high = readByte();
	    return (short)((short)(low & 0xFF) | (high & 0xFF) << 8);
	  }
}
