package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One flow: logos, the sound prompt answered off, then again on, the title and the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SplashTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameHarness.startToSplash();
		// The frame loop would start a queued sound at once; detached, the queue shows what plays.
		GameScreen2.instance.frameTask = null;
	}

	/**
	 * phase is a private static byte on SplashScreen, so it is read through reflection.
	 */
	static int phase() throws Exception
	{
		return field(SplashScreen.class, "phase").getByte(null);
	}

	static Field field(Class c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static int queued() throws Exception
	{
		return field(Menu.class, "queued").getInt(GameScreen2.instance.sounds);
	}

	/**
	 * Method names fix the order, so this runs first, straight from the splash start.
	 */
	@Test
	public void a_logosThenSoundOffAnswer() throws Exception
	{
		long t0 = System.currentTimeMillis();
		GameHarness.waitFor(() -> phase() == 1, 5000);
		long t1 = System.currentTimeMillis();
		GameHarness.waitFor(() -> phase() == 3, 5000);
		// The phase before 1 must last over 3 s, and the wait from 1 to 3 over 3.4 s.
		assertTrue(t1 - t0 > 3000 && System.currentTimeMillis() - t1 > 3400);
		GameHarness.key(GameHarness.RSK);
		assertFalse(Game.soundEnabled);
		assertEquals(25, ((Game) Scene.directorOwner).soundOption);
		// -1 means nothing is queued; answering off queues no sound.
		assertEquals(-1, queued());
		assertEquals(4, phase());
	}

	@Test
	public void b_soundOnAnswerPlaysFirstSoundThenTitleLeadsToMainMenu() throws Exception
	{
		// Back to the prompt, as after the second logo.
		field(SplashScreen.class, "phase").setByte(null, (byte) 3);
		GameHarness.key(GameHarness.LSK);
		assertTrue(Game.soundEnabled);
		assertEquals(24, ((Game) Scene.directorOwner).soundOption);
		// Answering on queues sound 0.
		assertEquals(0, queued());
		// Started outside the frame loop: with or without an audio device, playing must not throw.
		GameScreen2.instance.sounds.run();
		// After run the queue is back to -1.
		assertEquals(-1, queued());
		assertEquals(4, phase());
		// '5' leaves the title, and screen 2 must follow within 3 s.
		GameHarness.key('5');
		GameHarness.waitFor(() -> GameHarness.screen() == 2, 3000);
	}
}
