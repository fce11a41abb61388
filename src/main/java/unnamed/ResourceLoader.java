/*
 * Loads resources packed into bank files named /RP<n>.rp on the class path. An id holds the bank
 * in the bits above the low 10 and the entry in the low 10, so id 2051 is bank 2, entry 3. Only
 * one bank is held at a time, in the static sizes, index and data arrays, and opening another bank
 * replaces them. An entry's bytes start at the sum of the sizes before it, and images may be
 * decoded with a palette swapped in.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
	private static ResourceLoader instance;
	/**
	 * -1 means no bank is loaded.
	 */
	private static int currentBank = -1;
	  private static int[] sizes;
	  private static byte[] data;
	  protected static byte[] index;  
	  /**
	   * Byte offset, within the entry, of the data of the chunk where findChunk stopped.
	   */
	  private static int chunkOffset;
	  private static StringBuffer pathBuffer = new StringBuffer(8);

	  private ResourceLoader()
	  {
	  }

	  public static Image getImage(int id)
	  {
	    return loadImage(id, null);
	  }

	  public static Image loadImage(int id, byte[] patch)
	  {
	    openBank(id);
	    int entry = id & 0x3FF;
	    int start = getOffset(entry);
	    // Swapping before and after decoding gives the image the patch bytes, then restores both
	    // the bank data and the caller's patch array.
	    applyPatch(data, start, patch);
	    Image image = Image.createImage(data, start, sizes[entry]);
	    applyPatch(data, start, patch);
	    return image;
	  }

	  //Swaps the patch bytes with the bytes of the palette chunk; applying it twice restores the data
	  private static void applyPatch(byte[] data, int start, byte[] patch)
	  {
		if(patch!=null)
		{
			DataInputStream dis = streamOf(data,start,data.length-start);
			try
			{
				// Nothing is swapped when the chunk is missing, and read errors are ignored.
				if(-1 != findChunk(dis))
				{
					// chunkOffset from findChunk puts j at the start of the palette data.
					for(int i = 0,j = start + chunkOffset;i < patch.length;i++,j++)
					{
						 byte temp = data[j];
	                    data[j] = patch[i];
	                    patch[i] = temp;
					}
	              }
	            }
	            catch (Exception e) {}
	          }
	        }

	        public static byte[] readPalette(int id)
	        {
	          Object result = null;
	          openBank(id);
	          int entry = id & 0x3FF;
	          DataInputStream dis = streamOf(data, getOffset(entry), sizes[entry]);
	          try
	          {
	            int chunkSize;
	            if ((chunkSize = findChunk(dis)) >= 0)
	            {
	              // Holds the chunk data plus the 4 bytes after it; null is returned if the chunk
	              // is missing or reading fails.
	              byte[] chunk = new byte[chunkSize + 4];
	              dis.readFully(chunk);
	              result = chunk;
	            }
	          }
	          catch (Exception e) {}

	          return (byte[])result;
	        }

	        //Skips the PNG signature and walks the chunks until PLTE or IEND
	        private static int findChunk(DataInputStream dis) throws IOException
	        {
	          // chunkOffset counts bytes consumed: 8 for the signature, 8 per chunk header and
	          // size plus 4 per skipped chunk. A first chunk of size 13 therefore leaves the next
	          // chunk's data at 8 + 8 + 13 + 4 + 8 = 41.
	          dis.skip(8L);
	          chunkOffset = 8;
	          int result = -1;
	         
	          while (true)
	          {
	            int chunkSize = dis.readInt();
	            int chunkId = dis.readInt();
	            chunkOffset += 8;
	            switch (chunkId)
	            {              
	              // The first id returns that chunk's size; the second ends the walk with -1;
	              // running out of data throws instead.
	              case 1347179589: 
	            	  result = chunkSize;
	            	  return result;
	              case 1229278788: 
	                return result;
	              default: 
	                dis.skip(chunkSize + 4);
	                // chunkOffset follows the stream position so callers can find the chunk data.
	                chunkOffset += (chunkSize + 4);	                
	            }
	          }
	        }

	        /**
	         * Returns a separate copy, which callers may keep after the bank changes.
	         */
	        public static byte[] copyEntry(int id)
	        {
	          openBank(id);
	          int entry = id & 0x3FF;
	          byte[] out = new byte[sizes[entry]];
	          System.arraycopy(data, getOffset(entry), out, 0, out.length);
	          return out;
	        }

	        /**
	         * Points BaseGameCanvas's input buffer at the entry for ByteReader and readByte, and
	         * returns the entry's length.
	         */
	        public static int selectEntry(int id)
	        {
	          openBank(id);
	          int entry = id & 0x3FF;
	          BaseGameCanvas.inputBuffer = data;
	          BaseGameCanvas.inputPos = getOffset(entry);
	          return sizes[entry];
	        }

	        /**
	         * Sums the sizes before entry; sizes 10, 20 and 5 give offset 30 for entry 2.
	         */
	        private static int getOffset(int entry)
	        {
	          int size = 0;
	          while (--entry >= 0)
	          {
	            size += sizes[entry];
	          }
	          return size;
	        }

	        private static void openBank(int id)
	        {
	         
	          int bank;
	          // Bank 0, that is ids below 1024, leaves whichever bank is loaded in place.
	          if ((bank = id >> 10) != 0) {
	            if (bank != currentBank)
	            {
	              loadIndex(null);
	              if (bank > 0)
	              {
	                try
	                {
	                  pathBuffer.setLength(0);
	                  pathBuffer.append('/');
	                  pathBuffer.append("RP");
	                  BaseGameCanvas.appendInt(pathBuffer, bank);
	                  pathBuffer.append(".rp");
	                  String bankPath = pathBuffer.toString();
	                  if (instance == null) {
	                    instance = new ResourceLoader();
	                  }
	                  InputStream input = instance.getClass().getResourceAsStream(bankPath);
	                  DataInputStream dis;
	                  loadIndex(dis = new DataInputStream(input));
	                  dis.close();
	                }
	                catch (Exception e) {}
	              }
	              // Set even if loading failed, so the same bank is not tried again until reset.
	              currentBank = bank;
	            }
	          }
	          return;
	        }

	        private static boolean loadIndex(DataInputStream dis)
	        {
	          boolean result = false;
	          sizes = null;
	          index = null;
	          data = null;
	          if (dis == null)
	          {
	            currentBank = -1;
	            return false;
	          }
	          currentBank = 0;
	          try
	          {
	            // The low bit of the first byte picks 2-byte or 4-byte sizes, since (1 + bit) << 1
	            // is 2 or 4. Sizes are read most significant byte first, so 0x01 0x20 gives 288.
	            int wordSize = 1 + (dis.read() & 0x1) << 1;
	            char count = dis.readChar();
	            byte[] raw = new byte[wordSize * count];
	            dis.readFully(raw);
	            sizes = new int[count];
	            int pos = 0;
	            for (int e = 0; e < count; e++) {
	              for (int b = wordSize - 1; b >= 0; b--) {
	                sizes[e] |= (0xFF & raw[(pos++)]) << (b << 3);
	              }
	            }
	            index = new byte[count];
	            dis.readFully(index);
	            data = new byte[dis.readInt()];
	            dis.readFully(data);
	            result = true;
	          }
	          catch (Exception e)
	          {
	            result = false;
	          }
	          return result;
	        }

	        /**
	         * Forces the next access to load its bank again.
	         */
	        public static void reset()
	        {
	          loadIndex(null);
	        }

	        private static DataInputStream streamOf(byte[] src, int offset, int length)
	        {
	          return new DataInputStream(new ByteArrayInputStream(src, offset, length));
	        }
	      }
