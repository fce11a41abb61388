/*
 * Starts with saved byte 5 and plays from the level select. RIGHT twice moves the selection from
 * 5, wrapping to 0, then 1, so levelIndex 1 is loaded. Tests run in name order, each leaving a
 * loaded level or the main menu for the next. GameScreen's private typedChars, menuIndex and
 * static menu are read by reflection. Outcomes are forced by setting state directly: a losing
 * animation, spare lives, or an exit rectangle placed on the player.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In-level menus and outcomes, playing level 2 from the level select (five levels finished). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OutcomeTest
{
	/**
	 * The running Game, from Scene.directorOwner.
	 */
	static Game game;
	/**
	 * Scene 1 of the director, whose private fields typed(), page() and menu() read.
	 */
	static GameScreen level;

	@BeforeClass
	public static void start() throws Exception
	{
		// Store "0" holds byte 5, so five levels are unlocked.
		GameHarness.startWithStore(5);
		GameScreen2.instance.frameTask = null;
		GameHarness.toMainMenu();
		game = (Game) Scene.directorOwner;
		level = (GameScreen) Scene.director.screens[1];
		GameHarness.tap('5');
		GameHarness.tap(GameHarness.RIGHT);
		GameHarness.tap(GameHarness.RIGHT);
		startChosenLevel();
	}

	/** '5' in a level select, then '5' once loaded. */
	static void startChosenLevel() throws Exception
	{
		GameHarness.tap('5');
		waitLoaded();
	}

	static void waitLoaded() throws Exception
	{
		// Waits for scene 1 with the load done; 5 then leaves the loaded screen, and uiState must
		// be back at 0.
		GameHarness.waitFor(() -> GameHarness.screen() == 1 && game.transitionDone, 5000);
		GameHarness.tap('5');
		assertEquals(0, Game.uiState);
	}

	/** Characters of the level-complete caption typed so far. */
	static int typed() throws Exception
	{
		Field f = GameScreen.class.getDeclaredField("typedChars");
		f.setAccessible(true);
		// typedChars is an instance field of the level scene, read as a byte.
		return f.getByte(level);
	}

	static int page() throws Exception
	{
		Field f = GameScreen.class.getDeclaredField("menuIndex");
		f.setAccessible(true);
		// menuIndex is the open page of the in-level menu: 0 is the root, and the tests below meet
		// 1 (restart), 2 (help) and 4 (level select).
		return f.getInt(level);
	}

	static ItemList menu() throws Exception
	{
		Field f = GameScreen.class.getDeclaredField("menu");
		f.setAccessible(true);
		// menu is static, so get takes null.
		return (ItemList) f.get(null);
	}

	/** Opens the pause menu and chooses entry i of its root page. */
	static void pauseAndChoose(int i) throws Exception
	{
		// LSK must open the dialog on its root page before the DOWN taps count from entry 0.
		GameHarness.tap(GameHarness.LSK);
		assertTrue(GameScreen.inDialog);
		assertEquals(0, page());
		for (int k = 0; k < i; k++)
		{
			GameHarness.tap(GameHarness.DOWN);
		}
		GameHarness.tap('5');
	}

	/** The saved byte, -1 while the game is writing the store. */
	static int saved()
	{
		try
		{
			return GameHarness.savedRecord()[0];
		}
		catch (Exception e)
		{
			// savedRecord throws while the file is missing or partly written, so waitFor keeps
			// polling on -1.
			return -1;
		}
	}

	/** The player's last frame of animation 11 (down) costs a life. */
	static void loseLife() throws Exception
	{
		// The player is put into animation 11, and the wait lasts until uiState leaves 0 and the
		// fade ends.
		game.startAnim(11, new Point());
		GameHarness.waitFor(() -> Game.uiState != 0 && Game.fadeDone, 5000);
	}

	@Test
	public void a_pauseSoundEntryTogglesThenResumeCloses() throws Exception
	{
		// The splash prompt was answered "off": the entry turns the sound on, then off again.
		pauseAndChoose(2);
		// Entry 2 toggles the sound in place, so the page stays 0; two UPs reach entry 0, which
		// resumes.
		assertEquals(0, page());
		assertEquals(24, game.soundOption);
		assertTrue(Game.soundEnabled);
		assertEquals(24, menu().slots[2].textId);
		GameHarness.tap('5');
		assertEquals(25, game.soundOption);
		assertFalse(Game.soundEnabled);
		GameHarness.tap(GameHarness.UP);
		GameHarness.tap(GameHarness.UP);
		GameHarness.tap('5');
		assertFalse(GameScreen.inDialog);
	}

	@Test
	public void b_pauseHelpScrollsAndBackReturnsToRoot() throws Exception
	{
		// Entry 3 opens page 2; RSK returns to the root on entry 3, and three UPs reach entry 0.
		pauseAndChoose(3);
		assertEquals(2, page());
		assertEquals(Game.strings[22], new String(Game.textPanel.content));
		assertTrue(Game.textPanel.hasMore());
		GameHarness.tap(GameHarness.DOWN);
		assertFalse(Game.textPanel.hasMore());
		GameHarness.tap(GameHarness.RSK);
		assertEquals(0, page());
		GameHarness.tap(GameHarness.UP);
		GameHarness.tap(GameHarness.UP);
		GameHarness.tap(GameHarness.UP);
		GameHarness.tap('5');
		assertFalse(GameScreen.inDialog);
	}

	@Test
	public void c_pauseRestartAsksThenReloadsTheLevel() throws Exception
	{
		pauseAndChoose(1);
		// Entry 1 opens confirmation page 1, which RSK cancels. Health is set to 50 before LSK
		// confirms, so 100 after the reload shows the player was rebuilt.
		assertEquals(1, page());
		GameHarness.tap('5');
		GameHarness.tap(GameHarness.RSK);
		assertEquals(0, page());
		GameHarness.tap('5');
		game.logic.actor.health = 50;
		GameHarness.tap(GameHarness.LSK);
		assertFalse(GameScreen.inDialog);
		assertEquals(1, Game.nextStage);
		waitLoaded();
		assertEquals(100, game.logic.actor.health);
	}

	@Test
	public void d_lifeLostRevivesWithAnimation19() throws Exception
	{
		// With one spare life, losing gives uiState 2 and no spare left; 5 revives the player in
		// state 19.
		GameLogic.spareLives = 1;
		loseLife();
		assertEquals(2, Game.uiState);
		assertEquals(0, GameLogic.spareLives);
		GameHarness.tap('5');
		assertEquals(0, Game.uiState);
		assertEquals(19, game.logic.actor.state);
	}

	@Test
	public void e_gameOverLeftKeyRestarts() throws Exception
	{
		// With no spare life, uiState 3 ignores 5, and LSK reloads with nextStage 1 and two spare
		// lives again.
		GameLogic.spareLives = 0;
		loseLife();
		assertEquals(3, Game.uiState);
		GameHarness.tap('5');
		assertEquals(3, Game.uiState);
		GameHarness.tap(GameHarness.LSK);
		assertEquals(1, Game.nextStage);
		waitLoaded();
		assertEquals(2, GameLogic.spareLives);
	}

	@Test
	public void f_midletPauseStopsSoundAndResumeOpensPauseMenu() throws Exception
	{
		// Menu's private enabled flag on the screen's sounds object shows the effect of pauseApp
		// and startApp.
		Field enabled = Menu.class.getDeclaredField("enabled");
		enabled.setAccessible(true);
		main.TemplateMIDlet.getInstance().pauseApp();
		GameHarness.waitFor(() -> !enabled.getBoolean(GameScreen2.instance.sounds), 2000);
		assertFalse(GameScreen.inDialog);
		// pauseApp only disables sound; startApp opens the pause menu on its root and enables
		// sound again.
		main.TemplateMIDlet.getInstance().startApp();
		GameHarness.waitFor(() -> GameScreen.inDialog, 3000);
		assertEquals(0, page());
		GameHarness.waitFor(() -> enabled.getBoolean(GameScreen2.instance.sounds), 2000);
		GameHarness.tap('5');
		assertFalse(GameScreen.inDialog);
	}

	@Test
	public void g_levelCompleteUnlocksSavesAndOffersTheNext() throws Exception
	{
		assertEquals(1, Game.levelIndex);
		// As after "reset progress" in the options earlier in this run.
		GameScreen2.resetGame();
		// resetGame must write byte 0, so the later 2 can only come from this level's completion.
		assertEquals(0, saved());
		// With exitRect equal to the player's position and the check enabled, the exit is reached
		// on the next frame: unlockedLevels goes from 1 to 2 and is saved.
		game.exitRect.copyFrom(game.logic.actor.position);
		Game.exitCheckEnabled = true;
		GameHarness.waitFor(() -> Game.unlockedLevels == 2, 2000);
		GameHarness.waitFor(() -> saved() == 2, 1000);
		GameHarness.waitFor(() -> Game.uiState == 5 && Game.fadeDone, 5000);
		// typed() below 4 means 5 is pressed while the caption is still typing. That 5 opens
		// uiState 7 with page 4, its level select on entry 2, which wraps over 0 to 2 like the
		// main menu's.
		assertTrue(typed() < 4);
		GameHarness.tap('5');
		assertEquals(7, Game.uiState);
		assertEquals(4, page());
		assertEquals(2, menu().items[4].selectedIndex);
		GameHarness.tap(GameHarness.RIGHT);
		assertEquals(0, menu().items[4].selectedIndex);
		GameHarness.tap(GameHarness.LEFT);
		assertEquals(2, menu().items[4].selectedIndex);
		startChosenLevel();
		assertEquals(2, Game.levelIndex);
	}

	@Test
	public void h_gameOverRightKeyGoesToMainMenu() throws Exception
	{
		// Game over with no spare life; RSK returns to scene 2, the main menu that i_ starts from.
		GameLogic.spareLives = 0;
		loseLife();
		GameHarness.tap(GameHarness.RSK);
		GameHarness.waitFor(() -> GameHarness.screen() == 2, 2000);
	}

	@Test
	public void i_lastLevelCompleteShowsTheEndingThenMainMenu() throws Exception
	{
		// 5 opens the level select on entry 2, since g_ unlocked two levels; LEFT moves to 1, and
		// that level loads.
		GameHarness.tap('5');
		GameHarness.tap(GameHarness.LEFT);
		startChosenLevel();
		// Level 1's exit stands in for the last level's.
		Game.unlockedLevels = 9;
		Game.levelIndex = 9;
		game.exitRect.copyFrom(game.logic.actor.position);
		Game.exitCheckEnabled = true;
		// The exit check fires at once, as in g_, but now with levelIndex 9.
		GameHarness.waitFor(() -> Game.uiState == 5 && Game.fadeDone, 5000);
		// The caption is typed again on every level-complete screen.
		assertTrue(typed() < 4);
		GameHarness.tap('5');
		// 5 on the level-complete screen sets nextStage 2 instead of offering a next level, and
		// uiState 8 follows.
		assertEquals(2, Game.nextStage);
		GameHarness.waitFor(() -> Game.uiState == 8 && game.transitionDone, 5000);
		GameHarness.tap('5');
		// Up to ten more presses of 5 page through it until the main menu, scene 2, shows.
		for (int k = 0; k < 10 && GameHarness.screen() != 2; k++)
		{
			GameHarness.tap('5');
		}
		assertEquals(2, GameHarness.screen());
	}
}
