package unnamed;

/**
 * Per-scene options of the ScreenManager; the intro raises frameDelay to 70 and turns on
 * repaintOnTimer and destroyOnLeave.
 */
public final class GameSettings 
{
	public long   frameDelay = 10L;
	public boolean repaintOnTimer = false;
	public boolean notifyOnSwitch = true;
	public boolean timerOnResume = true;
	public boolean destroyOnLeave = false;
	public boolean clearHeldKeys = true;
}
