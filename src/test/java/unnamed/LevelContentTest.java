/*
 * Drives the running game through GameHarness. start() boots with saved byte 1, opens the main
 * menu, starts a level with two presses of 5, and dismisses the loaded screen with SELECT. Each
 * test then jumps to its own level through load(), which sets the same statics that choosing a
 * level sets. After that it places the player with put() and waits for fields that the game's own
 * loop changes. LevelPlayTest and MessagesTest call start() too, so all three work on this one
 * running game through the shared static game.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Enemies, the boss, platforms, blocks, characters and a tutorial, each on a level loaded by the game. */
public class LevelContentTest
{
	/**
	 * The Game that owns the director, taken from Scene.directorOwner in start() and read by every
	 * helper and test.
	 */
	static Game game;

	@BeforeClass
	public static void start() throws Exception
	{
		// Store "0" is written with byte 1 before the MIDlet starts, and toMainMenu returns only
		// once the director shows scene 2.
		GameHarness.startWithStore(1);
		GameHarness.toMainMenu();
		game = (Game) Scene.directorOwner;
		// The first 5 chooses main-menu entry 0, the level select, and the second starts the level
		// selected there, as MenuTest and OutcomeTest show step by step.
		GameHarness.key('5');
		GameHarness.key('5');
		GameHarness.waitFor(() -> game.transitionDone, 10000);
		GameHarness.key(GameHarness.SELECT);
		// Waiting for transitioning to clear means every test begins inside a level and not on the
		// loaded screen.
		GameHarness.waitFor(() -> !game.transitioning, 2000);
	}

	/** What choosing the level in the level select sets; the game then loads it (or its tutorial first). */
	static void choose(int level) throws Exception
	{
		// The dialog flag and uiState are reset first, so a level can be chosen from any state a
		// previous test left. nextStage comes from Tables.typeTable for the level, which decides
		// whether a tutorial runs first.
		GameScreen.inDialog = false;
		Game.uiState = 0;
		Game.levelIndex = level;
		Game.nextStage = Tables.typeTable[level];
		Game.stageTick = 0;
		game.transitionDone = false;
		game.pauseSnapshot = new Bitmap();
		game.pauseSnapshot.load(5120);
		// transitioning is set last, after the snapshot and every field the load reads are in
		// place.
		game.transitioning = true;
	}

	static void load(int level) throws Exception
	{
		choose(level);
		// Same two waits as start(): transitionDone for the loaded screen, SELECT to leave it,
		// then uiState 0 so no tutorial or message is open.
		GameHarness.waitFor(() -> game.transitionDone, 10000);
		GameHarness.key(GameHarness.SELECT);
		GameHarness.waitFor(() -> !game.transitioning && Game.uiState == 0, 2000);
		// Lets a few frames run before the test moves the player.
		Thread.sleep(300);
	}

	static Actor player()
	{
		return game.logic.actor;
	}

	/** Puts the player with its feet at y. */
	static void put(int x, int y)
	{
		// position.y is the top edge, so the height is subtracted: with y 160 and height 32 the
		// top goes to 128 and the feet rest at 160.
		player().position.x = x;
		player().position.y = y - player().position.height;
	}

	/** Presses 5 until the check holds. */
	static void punchUntil(GameHarness.Check c) throws Exception
	{
		// At most 20 taps of 5, about 200 ms each; the check is asserted once more so a timeout
		// fails the test.
		for (int i = 0; i < 20 && !c.ok(); i++)
		{
			GameHarness.tap('5');
		}
		assertTrue(c.ok());
	}

	@Test
	public void anEnemyWalksUpHitsThePlayerAndIsDefeated() throws Exception
	{
		load(1);
		Entity e = game.enemies.enemies[0];
		// The player goes 36 pixels on the side the enemy faces (left when flipped), feet level
		// with its feet, so the enemy walks up and attacks. State 10 and then 0 mean a hit and its
		// recovery, and health 75 is expected after exactly one hit.
		put(e.position.x + (e.flipped ? -36 : 36), e.position.y + e.position.height);
		GameHarness.waitFor(() -> player().state == 10, 5000);
		GameHarness.waitFor(() -> player().state == 0, 3000);
		assertEquals(75, player().health);
		// Punching stops once the enemy shows animation 2 or 4 or is already removed; removal must
		// then follow with hitPoints at or below zero.
		punchUntil(() -> e.anim == 2 || e.anim == 4 || e.removed);
		GameHarness.waitFor(() -> e.removed, 3000);
		assertTrue(e.hitPoints <= 0);
	}

	@Test
	public void theBossLevelRecoloursTheBossAndItsDefeatOpensTheExit() throws Exception
	{
		load(5);
		Entity boss = game.enemies.enemies[0];
		assertEquals(1, boss.type);
		int[] rgb = new int[1];
		// Pixel (3, 15) of the boss's first bitmap must hold RGB 0x00181B, alpha masked off, which
		// shows the level recoloured it.
		game.enemies.animSets[1].bitmaps[0].image.getRGB(rgb, 0, 1, 3, 15, 1, 1);
		assertEquals(0x00181B, rgb[0] & 0xFFFFFF);
		// One hit point left, so one punch ends the fight; the player faces left, 8 pixels right
		// of the boss.
		boss.hitPoints = 1;
		player().flipped = true;
		player().direction = 1;
		put(boss.position.x + boss.position.width + 8, boss.position.y + boss.position.height);
		// The boss's intro (112) and its reply (128) come first.
		GameHarness.waitFor(() -> Game.uiState == 9, 2000);
		// Two presses of 5 close those messages, then 5 is tapped until a message shows again.
		GameHarness.key('5');
		GameHarness.key('5');
		for (int i = 0; i < 20 && Game.uiState != 9; i++)
		{
			GameHarness.tap('5');
			Thread.sleep(300);
		}
		assertEquals(9, Game.uiState);
		// The defeat message is strings[113], and the exit check stays off until it is closed.
		assertEquals(Game.strings[113], new String(GameScreen.canvasView.content));
		assertFalse(Game.exitCheckEnabled);
		GameHarness.key('5');
		GameHarness.waitFor(() -> Game.exitCheckEnabled, 3000);
		assertTrue(boss.removed);
		// Closing it removes the boss and turns object 0 of layer 0 into type 18, whose x the exit
		// rectangle takes; standing in that rectangle gives uiState 5.
		assertEquals(18, game.cursor.layers[0][0].type);
		assertEquals(game.cursor.layers[0][0].posX, game.exitRect.x);
		GameHarness.waitFor(() -> player().state == 0, 3000);
		put(game.exitRect.x, game.exitRect.y + game.exitRect.height);
		GameHarness.waitFor(() -> Game.uiState == 5, 5000);
	}

	@Test
	public void aPlatformCarriesThePlayer() throws Exception
	{
		load(1);
		Platform p = game.platforms.platforms[0];
		// The feet go one tile below the platform's top, so the platform starts under the player.
		put(p.position.x + 16, p.position.y + TileMap2.tileHeight);
		int y = p.position.y;
		// The platform must rise more than 48 pixels, with the riding flag set and the feet still
		// within 12 pixels of the same place on it.
		GameHarness.waitFor(() -> p.position.y < y - 48, 3000);
		assertTrue(game.platforms.riding);
		assertEquals(p.position.y + TileMap2.tileHeight, player().position.y + player().position.height, 12);
	}

	@Test
	public void aBlockIsPushedAndACrackedOneIsBroken() throws Exception
	{
		load(1);
		// Actor 1 is pushed from 34 pixels to its left; one second of RIGHT must move it more than
		// 12 pixels while it stays visible.
		Control small = game.actors.actors[1];
		int x = small.bounds.x;
		put(x - 34, small.bounds.y + small.bounds.height);
		GameHarness.hold(GameHarness.RIGHT, 1000);
		assertTrue(small.bounds.x > x + 12);
		assertTrue(small.visible);
		Control cracked = game.actors.actors[3];
		assertEquals(3, cracked.type);
		// Actor 3 is the type-3 block; 400 ms of RIGHT walks up to it before punching, and the
		// test ends once its sequence is done and LevelActors.stalled is clear.
		put(cracked.bounds.x - 42, cracked.bounds.y + cracked.bounds.height);
		GameHarness.hold(GameHarness.RIGHT, 400);
		punchUntil(() -> !cracked.visible);
		GameHarness.waitFor(() -> cracked.sequenceDone && !LevelActors.stalled, 2000);
	}

	@Test
	public void fiveBesideACharacterOpensItsTextAndFiveClosesIt() throws Exception
	{
		load(1);
		Hitbox c = game.cards.cards[0];
		player().flipped = false;
		player().direction = 0;
		// Facing right, 39 pixels left of the card's origin, with feet 34 below it; 5 opens
		// uiState 6 with the card in state 1, and a second 5 returns both to 0.
		put(c.originX - 39, c.originY + 34);
		GameHarness.key('5');
		assertEquals(6, Game.uiState);
		assertEquals(1, c.state);
		GameHarness.key('5');
		assertEquals(0, Game.uiState);
		assertEquals(0, c.state);
	}

	@Test
	public void theTutorialBeforeLevelFourLeadsIntoIt() throws Exception
	{
		choose(3);
		// Level 3's stage goes through the tutorial first, so uiState 8 shows once loading is
		// done.
		GameHarness.waitFor(() -> game.transitionDone && Game.uiState == 8, 10000);
		GameHarness.key(GameHarness.SELECT);
		GameHarness.waitFor(() -> !game.transitioning, 2000);
		assertEquals(8, Game.uiState);
		// Up to five presses of 5 page through the tutorial until the next load starts with
		// nextStage 0; the level that follows is still index 3, with its actors built.
		for (int i = 0; i < 5 && !game.transitioning; i++)
		{
			GameHarness.key('5');
		}
		assertEquals(0, Game.nextStage);
		GameHarness.waitFor(() -> game.transitionDone, 10000);
		GameHarness.key(GameHarness.SELECT);
		GameHarness.waitFor(() -> !game.transitioning, 2000);
		assertEquals(3, Game.levelIndex);
		assertEquals(0, Game.uiState);
		assertNotNull(game.actors.actors);
	}
}
