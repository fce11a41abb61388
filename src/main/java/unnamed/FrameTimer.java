/*
 * Measures frame time: each tick stores in elapsed the milliseconds since the previous tick, or
 * since reset for the first tick, and frameCount restarts once more than windowMs has passed since
 * startTime.
 */
package unnamed;

public final class FrameTimer 
{
	private int  windowMs  = 1000;
	  private int  frameCount;
	  private long startTime;
	  private long lastTime;
	  public int  elapsed;

	  public FrameTimer()
	  {
	    reset();
	  }

	  public final void reset()
	  {
	    frameCount = 0;
	    long l = System.currentTimeMillis();
	    startTime = l;
	    lastTime = l;
	    elapsed = 0;
	  }

	  public final int getElapsed()
	  {
	    return elapsed;
	  }

	  public final void tick()
	  {
	    long l = System.currentTimeMillis();
	    elapsed = (int)(l - lastTime);
	    lastTime = l;
	    frameCount += 1;
	    if (l - startTime > windowMs)
	    {
	      frameCount = 0;
	      startTime = l;
	    }
	  }
	}
