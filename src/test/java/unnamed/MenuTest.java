/*
 * Starts with saved byte 2 and drives the main menu by taps, reading GameScreen3's private static
 * stage and its menu list by reflection. Stage 0 is the root, and choosing entry i opens stage i,
 * or stage 5 for entry 0. Tests run in name order, and each one but the last returns to stage 0
 * for the next.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu (GameScreen3) with saved progress "2 levels unlocked"; the last two tests leave it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	/**
	 * Scene 2 of the director, reached by toMainMenu.
	 */
	static GameScreen3 menu;

	@BeforeClass
	public static void start() throws Exception
	{
		GameHarness.startWithStore(2);
		GameHarness.toMainMenu();
		menu = (GameScreen3) Scene.director.screens[2];
		GameScreen2.instance.frameTask = null;
	}

	static int stage() throws Exception
	{
		// stage is static, so getInt takes null.
		Field f = GameScreen3.class.getDeclaredField("stage");
		f.setAccessible(true);
		return f.getInt(null);
	}

	static ItemList list() throws Exception
	{
		Field f = GameScreen3.class.getDeclaredField("menu");
		f.setAccessible(true);
		return (ItemList) f.get(menu);
	}

	static int selected() throws Exception
	{
		// The selected index of the list item that belongs to the current stage.
		return list().items[stage()].selectedIndex;
	}

	/** From the main menu, moves to entry i and chooses it. */
	static void choose(int i) throws Exception
	{
		assertEquals(0, stage());
		// Only DOWN is used, since it wraps after the last entry.
		while (selected() != i)
		{
			GameHarness.tap(GameHarness.DOWN);
		}
		GameHarness.tap('5');
	}

	@Test
	public void a_savedByteIsReadAtStart() throws Exception
	{
		// Saved byte 2 must reach both unlockedLevels and savedStage.
		assertEquals(2, Game.unlockedLevels);
		assertEquals(2, GameScreen2.instance.savedStage);
	}

	@Test
	public void b_upAndDownWrapThroughTheFiveEntries() throws Exception
	{
		assertEquals(0, stage());
		assertEquals(0, selected());
		// UP from entry 0 wraps to entry 4, and DOWN wraps back, so the root has entries 0 to 4.
		GameHarness.tap(GameHarness.UP);
		assertEquals(4, selected());
		GameHarness.tap(GameHarness.DOWN);
		assertEquals(0, selected());
	}

	@Test
	public void c_levelSelectStaysWithinUnlockedLevels() throws Exception
	{
		// The level select opens on entry 2, equal to unlockedLevels, and wraps over 0 to 2: RIGHT
		// gives 0, LEFT gives 2, LEFT again 1. RSK returns to the root.
		choose(0);
		assertEquals(5, stage());
		assertEquals(2, selected());
		GameHarness.tap(GameHarness.RIGHT);
		assertEquals(0, selected());
		GameHarness.tap(GameHarness.LEFT);
		assertEquals(2, selected());
		GameHarness.tap(GameHarness.LEFT);
		assertEquals(1, selected());
		GameHarness.tap(GameHarness.RSK);
		assertEquals(0, stage());
	}

	@Test
	public void d_chosenLevelStartsItsLoader() throws Exception
	{
		// Entry 2 is still selected from c_, so this starts levelIndex 2 with nextStage 0 on scene
		// 1. LSK opens the pause menu, UP wraps to its last root entry, 5 opens that page, and LSK
		// confirms.
		choose(0);
		GameHarness.tap('5');
		GameHarness.waitFor(() -> GameHarness.screen() == 1, 3000);
		assertEquals(2, Game.levelIndex);
		assertEquals(0, Game.nextStage);
		assertTrue(((Game) Scene.directorOwner).transitioning);
		GameHarness.waitFor(() -> ((Game) Scene.directorOwner).transitionDone, 5000);
		GameHarness.tap('5');
		// Back through the pause menu's quit page.
		GameHarness.tap(GameHarness.LSK);
		GameHarness.tap(GameHarness.UP);
		GameHarness.tap('5');
		GameHarness.tap(GameHarness.LSK);
		GameHarness.waitFor(() -> GameHarness.screen() == 2, 3000);
	}

	@Test
	public void e_optionsTogglesSound() throws Exception
	{
		choose(1);
		assertEquals(1, stage());
		// The splash prompt was answered "off".
		GameHarness.tap('5');
		// soundOption is 24 while sound is on and 25 while off; OutcomeTest finds the same number
		// as the entry's textId.
		assertTrue(Game.soundEnabled);
		assertEquals(24, ((Game) Scene.directorOwner).soundOption);
		GameHarness.tap('5');
		assertFalse(Game.soundEnabled);
		assertEquals(25, ((Game) Scene.directorOwner).soundOption);
		GameHarness.tap(GameHarness.RSK);
		assertEquals(0, stage());
	}

	@Test
	public void f_resetProgressAsksFirstThenSavesZero() throws Exception
	{
		choose(1);
		GameHarness.tap(GameHarness.DOWN);
		GameHarness.tap('5');
		// The confirmation sets slot 0's textId to -2. RSK cancels with progress kept and entry 1
		// still selected.
		assertEquals(-2, list().slots[0].textId);
		GameHarness.tap(GameHarness.RSK);
		assertEquals(2, Game.unlockedLevels);
		assertEquals(1, selected());
		GameHarness.tap('5');
		// Confirming with LSK zeroes unlockedLevels and writes byte 0 to store "0", and slot 1
		// shows text 20.
		GameHarness.tap(GameHarness.LSK);
		assertEquals(0, Game.unlockedLevels);
		assertEquals(0, GameHarness.savedRecord()[0]);
		assertEquals(20, list().slots[1].textId);
		GameHarness.tap(GameHarness.RSK);
	}

	@Test
	public void g_helpShowsStrings22AndScrolls() throws Exception
	{
		choose(2);
		assertEquals(2, stage());
		// The help page shows strings[22]; one DOWN reaches its end and UP scrolls back.
		assertEquals(Game.strings[22], new String(Game.textPanel.content));
		assertTrue(Game.textPanel.hasMore());
		GameHarness.tap(GameHarness.DOWN);
		assertFalse(Game.textPanel.hasMore());
		GameHarness.tap(GameHarness.UP);
		assertTrue(Game.textPanel.hasMore());
		GameHarness.tap(GameHarness.RSK);
		assertEquals(0, stage());
	}

	@Test
	public void h_aboutShowsVersion() throws Exception
	{
		choose(3);
		assertEquals(3, stage());
		String text = new String(Game.textPanel.content);
		// The about text runs from strings[38] to strings[41] and contains "1.0.4" after its
		// start.
		assertTrue(text.startsWith(Game.strings[38]) && text.indexOf("1.0.4") > 0 && text.endsWith(Game.strings[41]));
		GameHarness.tap(GameHarness.RSK);
		assertEquals(0, stage());
	}

	@Test
	public void i_exitConfirmedSavesAndEndsTheMidlet() throws Exception
	{
		choose(4);
		assertEquals(4, stage());
		// RSK on the exit page declines and returns to the root.
		GameHarness.tap(GameHarness.RSK);
		assertEquals(0, stage());
		choose(4);
		// unlockedLevels is raised to 5 just before confirming, so a saved 5 shows the exit writes
		// the current value; BaseGameCanvas state 4 follows.
		Game.unlockedLevels = 5;
		GameHarness.tap(GameHarness.LSK);
		assertEquals(5, GameHarness.savedRecord()[0]);
		Field f = BaseGameCanvas.class.getDeclaredField("state");
		f.setAccessible(true);
		assertEquals(4, f.getByte(null));
	}
}
