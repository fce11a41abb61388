package unnamed;

/**
 * The game's two bitmap fonts, loaded once from the JFNT entries 4099 (font 0) and 4100 (font 1).
 */
public final class FontTable
{
	private static BitmapFont[] fonts;

	public static void init()
	{
		// Later calls keep the fonts already loaded.
		if (fonts != null) {
			return;
		}
		fonts = new BitmapFont[2];
		for (int i = 0; i < fonts.length; i++)
		{
			fonts[i] = new BitmapFont();
			fonts[i].loadResource(4099 + i);
		}
	}

	/**
	 * id is 0 or 1; any other value is out of the array.
	 */
	public static BitmapFont getFont(int id)
	{
		return fonts[id];
	}

	public static int lineHeight(int id)
	{
		return fonts[id].getLineHeight();
	}
}
