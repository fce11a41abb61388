/*
 * Uses LevelContentTest's start and game; each test loads or chooses its own level, so no order is
 * fixed. shown() reads GameScreen's private static dialogMode by reflection and also checks that
 * the dialog panel shows strings[messageIndex]. Each "id/mode" assertion therefore checks the text
 * and the mode together.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.Test;

/** Switches, level 0's tips and the boss's intro, on levels loaded by the game. */
public class MessagesTest
{
	/**
	 * Shared with LevelContentTest.game.
	 */
	static Game game;

	@BeforeClass
	public static void start() throws Exception
	{
		LevelContentTest.start();
		game = LevelContentTest.game;
	}

	/** The shown message's text id and dialog mode, as "id/mode". */
	static String shown() throws Exception
	{
		// dialogMode is static and read as a byte, so getByte takes null.
		Field f = GameScreen.class.getDeclaredField("dialogMode");
		f.setAccessible(true);
		assertEquals(Game.strings[Cursor.messageIndex], new String(GameScreen.canvasView.content));
		return Cursor.messageIndex + "/" + f.getByte(null);
	}

	@Test
	public void aBlockPushedOntoItsSwitchFiresIt() throws Exception
	{
		LevelContentTest.load(2);
		// On level 2, actor 1 is the block and object 3 of layer 0 is its switch; the player
		// starts 34 pixels left of the block.
		Control block = game.actors.actors[1];
		MapObject sw = game.cursor.layers[0][3];
		LevelContentTest.put(block.bounds.x - 34, block.bounds.y + block.bounds.height);
		// RIGHT stays pressed until the switch turns type 14, with the player in state 16 at that
		// moment.
		GameScreen2.instance.keyPressed(GameHarness.RIGHT);
		GameHarness.waitFor(() -> sw.type == 14, 4000);
		assertEquals(16, game.logic.actor.state);
		GameScreen2.instance.keyReleased(GameHarness.RIGHT);
		// After the release the block is hidden, and the low byte of the tile one row below the
		// switch, at column posX / 16 and row posY / 16 + 1, is 0.
		assertFalse(block.visible);
		assertEquals(0, TileMap2.tileData[sw.posY / 16 + 1][sw.posX / 16] & 0xFF);
	}

	@Test
	public void levelZerosTipsShowInTurnThenMessage125() throws Exception
	{
		// As a new game from the main menu: the tutorial with its picture page, then level 0.
		TutorialScreen.showingImage = true;
		// Up to twelve presses of 5 page through the tutorial, with its picture page on, until
		// loading starts.
		LevelContentTest.choose(0);
		GameHarness.waitFor(() -> game.transitionDone && Game.uiState == 8, 10000);
		GameHarness.key(GameHarness.SELECT);
		for (int i = 0; i < 12 && !game.transitioning; i++)
		{
			GameHarness.key('5');
		}
		GameHarness.waitFor(() -> game.transitionDone, 10000);
		GameHarness.key(GameHarness.SELECT);
		GameHarness.waitFor(() -> Game.uiState == 9, 3000);
		// Level 0 opens message 52 in mode 4; after it closes, standing 16 pixels below tip object
		// 1 of layer 1 shows 53 in mode 5, then 125 in mode 6.
		assertEquals("52/4", shown());
		GameHarness.key('5');
		assertEquals(0, Game.uiState);
		MapObject tip = game.cursor.layers[1][1];
		LevelContentTest.put(tip.posX, tip.posY + 16);
		GameHarness.waitFor(() -> Game.uiState == 9, 2000);
		assertEquals("53/5", shown());
		GameHarness.key('5');
		assertEquals("125/6", shown());
		GameHarness.key('5');
		assertEquals(0, Game.uiState);
	}

	@Test
	public void theBossIntroShowsOnceInModeTwoThen127() throws Exception
	{
		LevelContentTest.load(2);
		Entity boss = game.enemies.enemies[0];
		// The player goes 80 pixels left of level 2's boss, feet level with its feet.
		LevelContentTest.put(boss.position.x - 80, boss.position.y + boss.position.height);
		GameHarness.waitFor(() -> Game.uiState == 9, 2000);
		// The intro is 110 in mode 2, then 127 in mode 6. The repeated uiState check after 300 ms
		// shows it does not open again while the player stays there.
		assertEquals("110/2", shown());
		GameHarness.key('5');
		assertEquals("127/6", shown());
		GameHarness.key('5');
		assertEquals(0, Game.uiState);
		Thread.sleep(300);
		assertEquals(0, Game.uiState);
	}
}
