/*
 * One glyph's character code and its x, y and width in the font image.
 */
package unnamed;

public final class GlyphInfo 
{
	byte  charCode;
	short srcX;
	short srcY;
	short width;
}
