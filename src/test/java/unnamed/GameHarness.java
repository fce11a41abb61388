package unnamed;

import java.lang.reflect.Field;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's Headless host and presses its keys. */
final class GameHarness
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LSK = -6, RSK = -7;

	static void start() throws Exception
	{
		new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "208", "208", "main.TemplateMIDlet" })).start();
		waitFor(() -> GameScreen2.instance != null && Game.introStep >= 25, 20000);
	}

	/** Starts the game and presses 5 at "Press 5": the splash screen runs. */
	static void startToSplash() throws Exception
	{
		start();
		key('5');
		waitFor(() -> screen() == 0, 5000);
	}

	static void key(int code) throws Exception
	{
		GameScreen2.instance.keyPressed(code);
		Thread.sleep(200);
		GameScreen2.instance.keyReleased(code);
		Thread.sleep(200);
	}

	/** Holds a key for ms milliseconds. */
	static void hold(int code, int ms) throws Exception
	{
		GameScreen2.instance.keyPressed(code);
		Thread.sleep(ms);
		GameScreen2.instance.keyReleased(code);
		Thread.sleep(200);
	}

	/** The director's current scene index, -1 before it exists. */
	static int screen() throws Exception
	{
		if (Scene.director == null)
		{
			return -1;
		}
		Field f = ScreenManager.class.getDeclaredField("currentIndex");
		f.setAccessible(true);
		return f.getInt(Scene.director);
	}

	interface Check
	{
		boolean ok() throws Exception;
	}

	static void waitFor(Check c, int ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!c.ok())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}
}
