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
	protected void handleKey(int paramInt)
	{
		
	}
	
	protected void handleKeyReleased(int paramInt)
	{
		
	}
	
	protected void setFocus(boolean paramBoolean)
	{
		
	}
	
	protected void setPaused(boolean paramBoolean)
	{
		
	}
	protected void paint(Graphics paramGraphics)
	{
		
	}
	
	
	/**
	 * Only records the wanted screen index; the director switches screens later, and nothing
	 * happens before it is set.
	 */
	public static void requestTransition(int paramInt)
	{
		
		if (director != null) 
		{
			director.pendingIndex = paramInt;
			director.paintPending = true;
		}
	}
	
	/**
	 * Set once at intro step 12, so requestTransition does nothing before then.
	 */
	public static ScreenManager director;	  
	public static Object directorOwner;
	  
	  int phase = 0;
	  
}
