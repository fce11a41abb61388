/*
 * Starts the game as a MIDlet: the first startApp shows a GameScreen2, and the lifecycle callbacks
 * pass pause, resume and destroy on to that canvas.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseGameCanvas;
import unnamed.GameScreen2;

public class TemplateMIDlet extends MIDlet
{
	private BaseGameCanvas canvas;
	private static TemplateMIDlet instance = null;
	
	public TemplateMIDlet()
	{
		instance = this;
	}
	
	public void startApp()
	{
		// Later calls, after pauseApp, reuse the canvas and only call showNotify.
		if (canvas == null) 
		{
			canvas = new GameScreen2(this);
			Display.getDisplay(this).setCurrent(canvas);
		} 
		else 
		{
			canvas.showNotify();
		}
	}
	
	//Returns the running MIDlet instance
	public static TemplateMIDlet getInstance()
	{
		return instance;
	}

	public void destroyApp(boolean unconditional)
	{
		canvas.requestState(3);
	}

	public void pauseApp()
	{
		canvas.hideNotify();
	}
}
