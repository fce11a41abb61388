/*
 * Loads a bitmap font from a byte stream and cuts each glyph out of shared font images. The
 * StreamReader load methods call onLoaded, which reads the header and fills a 256-entry table from
 * character code to glyph. It then crops glyph images into static sets that every instance shares.
 * Callers then ask for advances and the line height, and pick a color mode with setColor.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class BitmapFont extends StreamReader 
{
	boolean               hasGlyphs = false;
	  short                 lineHeight;
	  private short         glyphCount;
	  GlyphInfo[] glyphs;
	  /**
	   * Maps each byte value to a glyph index; codes missing from the font point at the last
	   * glyph.
	   */
	  short[]               charIndex     = new short[256];
	  static Image[]             fontImages;
	  /**
	   * Static, so the cropped glyphs outlive any one instance; whether slot 2 is set decides
	   * which images a load fills.
	   */
	  static Image[][]           fontImageSets;
	  int                   colorMode     = 0;

	  public BitmapFont()
	  {
	    release();
	    
	    hasGlyphs = true;
	    
	    if ((hasGlyphs) && (fontImageSets == null)) {
	      fontImageSets = new Image[3][];
	    }
	  }

	  /**
	   * Copies the w by h pixel block at x, y into an int array with scan length w and builds a
	   * new image from it.
	   */
	  public static Image cropImage(Image image, int x, int y, int w, int h)
	  {
		  Image.createImage(w, h);
		  
	      int[] rgb = new int[w * h];
	      BaseGameCanvas.getImageRgb(image, rgb, w, x, y, w, h);
	      return BaseGameCanvas.createImage(rgb, w, h);
	  }

	  public final void release()
	  {
	    lineHeight = 0;
	    glyphCount = 0;
	    if (glyphs != null) {
	      for (int i = 0; i < glyphs.length; i++) {
	        glyphs[i] = null;
	      }
	    }
	    glyphs = null;
	  }

	  /**
	   * Expects the 4-byte tag JFNT, then a little-endian line height and glyph count, then for
	   * each glyph a code byte and x, y, width shorts. The stream is closed whether or not the tag
	   * matched.
	   */
	  protected final boolean onLoaded()
	  {
		release();
	    byte[] tempHeader = new byte[4];
	    read(tempHeader, 4);
	    boolean result;
	    
	    if (new String(tempHeader).equals("JFNT"))
	    {
	      lineHeight = readShort();
	      glyphCount = readShort();
	      short fillValue = (short)(glyphCount - 1);
	      for(int i=0;i < charIndex.length;i++)
	      {
	    	  charIndex[i] = fillValue;
	      }
	      glyphs = new GlyphInfo[glyphCount];
	      
	      for (short glyphNumber = 0; glyphNumber < glyphCount; glyphNumber = (short)(glyphNumber + 1))
	      {
	        glyphs[glyphNumber] = new GlyphInfo();
	        glyphs[glyphNumber].charCode = readByte();
	        glyphs[glyphNumber].srcX = readShort();
	        glyphs[glyphNumber].srcY = readShort();
	        glyphs[glyphNumber].width = readShort();
	        charIndex[(glyphs[glyphNumber].charCode & 0xFF)] = glyphNumber;
	      }
	      
	      if (fontImages == null)
	      {
	    	fontImages = new Image[3]; 
	    	fontImages[0] = ResourceLoader.getImage(4097);
	        fontImages[1] = ResourceLoader.getImage(4096);
	        fontImages[2] = ResourceLoader.getImage(4098);
	      }
	      
	      if (hasGlyphs)
	      {
	        // The first load fills sets 0 and 1 and then leaves an empty set 2; each later load
	        // sees set 2 and fills only set 2, from image 2.
	        if (fontImageSets[2] == null)
	        {
	          fontImageSets[0] = new Image[glyphCount];
	          fontImageSets[1] = new Image[glyphCount];
	        }
	        else
	        {
	          fontImageSets[2] = new Image[glyphCount];
	        }
	        
	        for (short glyphNumber = 0; glyphNumber < glyphCount; glyphNumber = (short)(glyphNumber + 1))
	        {
	          if (fontImageSets[2] == null)
	          {
	            fontImageSets[0][glyphNumber] = cropImage(fontImages[0], glyphs[glyphNumber].srcX, glyphs[glyphNumber].srcY, glyphs[glyphNumber].width, fontImages[0].getHeight());
	            
	            fontImageSets[1][glyphNumber] = cropImage(fontImages[1], glyphs[glyphNumber].srcX, glyphs[glyphNumber].srcY, glyphs[glyphNumber].width, fontImages[1].getHeight());
	          }
	          else
	          {
	            fontImageSets[2][glyphNumber] = cropImage(fontImages[2], glyphs[glyphNumber].srcX, glyphs[glyphNumber].srcY, glyphs[glyphNumber].width, fontImages[2].getHeight());
	          }
	        }
	        
	        if (fontImageSets[2] == null) {
	          fontImageSets[2] = new Image[glyphCount];
	        }
	        
	        // Cleared so that the next font load fetches the three images again.
	        fontImages = null;
	      }
	      
	      result = true;
	    }
	    else
	    {
	      result = false;
	    }
	    
	    super.close();
	    
	    return result;
	  }

	  public final short getAdvance(byte code)
	  {
	    // Precondition: a font was loaded; unmapped codes give the last glyph's width.
	    return glyphs[charIndex[(code & 0xFF)]].width;  
	  }

	  public final short getLineHeight()
	  {
	    return lineHeight;
	  }

	  /**
	   * In modes 0 and 1, either of the two listed colors selects color mode 0 and any other color
	   * selects 1; mode 1 then overrides this to 2.
	   */
	  public final void setColor(int color)
	  {
		if ((Game.mode == 0) || (Game.mode == 1))
	    {
	      if ((color == -16777216) || (color == -1)) {
	        colorMode = 0;
	      } else {
	        colorMode = 1;
	      }
	    }
	    if ((hasGlyphs) && (Game.mode == 1)) {
	      colorMode = 2;
	    }
	  }
}
