package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image loaded from a resource bank, with its size.
 */
public final class Bitmap
{
	public Image image;
	public int   width;
	public int   height;

	public final void load(int id)
	{
		set(ResourceLoader.getImage(id));
	}

	private void set(Image img)
	{
		image = img;
		// A null image gives a 0 x 0 size, which destroy relies on.
		width = img == null ? 0 : img.getWidth();
		height = img == null ? 0 : img.getHeight();
	}

	public final void destroy()
	{
		set(null);
	}

	/** Makes dst a copy of the w x h region of src at (x, y). */
	public static void copyRegion(Bitmap src, Bitmap dst, int x, int y, int w, int h)
	{
		// Transform 0 makes an untransformed copy of the region.
		dst.set(Image.createImage(src.image, x, y, w, h, 0));
	}
}
