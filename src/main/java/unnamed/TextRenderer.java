package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The device-font text drawer used by BaseGameCanvas.drawString.
 */
final class TextRenderer
{
	/**
	 * This field is static, so every TextRenderer shares one buffer.
	 */
	static char[] charBuffer;
	Font font = Font.getDefaultFont();
}
