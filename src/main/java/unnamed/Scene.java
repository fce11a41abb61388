/*
 * Base for the scenes a ScreenManager shows, with empty hooks to override; all scenes share the
 * static director.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene 
{
	public GameSettings settings;
	public Scene()
	{
		settings = new GameSettings();
	}
	
	public void destroy()
	{
		
	}
	protected void handleKey(int key)
	{
		
	}
	
	protected void handleKeyReleased(int key)
	{
		
	}
	
	protected void setFocus(boolean active)
	{
		
	}
	
	protected void setPaused(boolean paused)
	{
		
	}
	protected void paint(Graphics g)
	{
		
	}
	
	
	/**
	 * Queues a switch to the scene at index for the director; does nothing before a director is
	 * set.
	 */
	public static void requestTransition(int index)
	{
		
		if (director != null) 
		{
			director.pendingIndex = index;
			director.paintPending = true;
		}
	}
	
	public static ScreenManager director;	  
	public static Object directorOwner;
	  
	  int heldKeys = 0;
	  
}
