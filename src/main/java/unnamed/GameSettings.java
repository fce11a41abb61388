package unnamed;

/**
 * Per-scene options; the intro raises frameDelay to 70 and turns on showHud and fastMode.
 */
public final class GameSettings 
{
	public long   frameDelay = 10L;
	public boolean showHud = false;
	public boolean soundOn = true;
	public boolean vibrateOn = true;
	public boolean fastMode = false;
	public boolean loopMusic = true;
}
