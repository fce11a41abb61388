package unnamed;

import java.lang.reflect.Field;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's Headless host and presses its keys. */
final class GameHarness
{
	/**
	 * Negative codes for the direction, select and soft keys. Number keys are passed as their
	 * characters, such as '5'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LSK = -6, RSK = -7;

	static void start() throws Exception
	{
		// --usesystemclassloader loads the MIDlet from the test class path, so the tests can read
		// and set the game's static fields directly.
		new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "208", "208", "main.TemplateMIDlet" })).start();
		// Waits up to 20 s for the screen object to exist and for introStep to reach 25, where the
		// '5' press is taken.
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
		// Each phase lasts 200 ms, longer than a game loop, so the press and the release are both
		// seen.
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
		// currentIndex is private, so it is read by reflection. Renaming the field breaks every
		// test that waits on screen().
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
			// The time is checked only after a failed check, so the check always runs at least
			// once, even when ms is 0.
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Starts to the splash with record stores kept as files (as the README run keeps them) in a
	 * fresh folder; unlocked >= 0 first saves store "0" holding that byte.
	 */
	static void startWithStore(int unlocked) throws Exception
	{
		java.io.File home = java.nio.file.Files.createTempDirectory("rms").toFile();
		// This must be set before the emulator starts, since storeFile() and the file store are
		// both found under user.home.
		System.setProperty("user.home", home.getPath());
		if (unlocked >= 0)
		{
			org.microemu.util.RecordStoreImpl rs = new org.microemu.util.RecordStoreImpl(noManager(), "0");
			rs.setOpen(true);
			// RMS record ids start at 1, so savedRecord() reads this single byte back as record 1.
			rs.addRecord(new byte[] { (byte) unlocked }, 0, 1);
			storeFile().getParentFile().mkdirs();
			java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(storeFile()));
			rs.write(out);
			out.close();
		}
		new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--resizableDevice", "208", "208", "main.TemplateMIDlet" })).start();
		waitFor(() -> GameScreen2.instance != null && Game.introStep >= 25, 20000);
		key('5');
		waitFor(() -> screen() == 0, 5000);
	}

	/** A manager that keeps nothing: the store is only built here and written as a file. */
	static org.microemu.RecordStoreManager noManager()
	{
		return (org.microemu.RecordStoreManager) java.lang.reflect.Proxy.newProxyInstance(GameHarness.class.getClassLoader(),
				new Class[] { org.microemu.RecordStoreManager.class }, (p, m, a) -> m.getReturnType() == int.class ? 1 << 16 : null);
	}

	static java.io.File storeFile()
	{
		return new java.io.File(System.getProperty("user.home"), ".microemulator/suite-null/0.rs");
	}

	/** The bytes of store "0" as MicroEmulator keeps them on disk. */
	static byte[] savedRecord() throws Exception
	{
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(storeFile()));
		org.microemu.util.RecordStoreImpl rs = new org.microemu.util.RecordStoreImpl(noManager(), in);
		in.close();
		rs.setOpen(true);
		return rs.getRecord(1);
	}

	/** A quicker key: the game reads keys every loop, paints every 70 ms. */
	static void tap(int code) throws Exception
	{
		GameScreen2.instance.keyPressed(code);
		Thread.sleep(100);
		GameScreen2.instance.keyReleased(code);
		Thread.sleep(100);
	}

	/** From the splash: the sound prompt answered off, then 5 on the title opens the main menu. */
	static void toMainMenu() throws Exception
	{
		Field f = SplashScreen.class.getDeclaredField("phase");
		f.setAccessible(true);
		// Sets the splash straight to phase 3, where RSK answers the sound prompt "off".
		f.setByte(null, (byte) 3);
		key(RSK);
		key('5');
		waitFor(() -> screen() == 2, 5000);
	}
}
