// A stand-in for the Nokia UI API, which no registry serves; only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
	private final Graphics g;
	private int alpha = 0xFF;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	public int getAlphaComponent()
	{
		return alpha;
	}

	/**
	 * Alpha is only stored here, so drawing stays opaque, unlike Nokia's blending.
	 */
	public void setARGBColor(int argb)
	{
		alpha = argb >>> 24;
		g.setColor(argb & 0xFFFFFF);
	}
}
