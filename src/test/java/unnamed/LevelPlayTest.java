/*
 * Works on the same running game as LevelContentTest, whose start it reuses. NAME_ASCENDING with
 * letter prefixes fixes the order, because each test begins where the previous one left the
 * player: at the start, against the wall, after a jump, then off the ledge.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 chosen in the main menu: the player on the start ledge next to the left wall; the last test leaves it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelPlayTest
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

	static Actor player()
	{
		return game.logic.actor;
	}

	/** Before any scrolling: a player 12 pixels past the left scroll edge is caught up with. */
	@Test
	public void a_cameraCatchesUpWithAPlayerPastTheScrollEdge() throws Exception
	{
		// x and y are saved and put back, because a_levelLoads runs next by name and expects the
		// player at the start.
		int x = player().position.x, y = player().position.y;
		player().position.x = Game.cameraX + GameScreen.leftScrollEdge + 12;
		// The camera must scroll until the player is no further than leftScrollEdge past cameraX.
		GameHarness.waitFor(() -> player().position.x - Game.cameraX <= GameScreen.leftScrollEdge, 1000);
		player().position.x = x;
		player().position.y = y;
	}

	@Test
	public void a_levelLoadsWithThePlayerAtItsStart() throws Exception
	{
		assertEquals(1, Game.levelIndex);
		assertEquals(0, Game.uiState);
		// The map is 49 tiles wide, and the feet lie within the first 45 tile rows.
		assertEquals(49 * TileMap2.tileWidth, TileMap2.mapPixelWidth);
		assertTrue(player().position.y + player().position.height <= 45 * TileMap2.tileHeight);
	}

	@Test
	public void b_heldDirectionMovesThePlayerAndTheWallStopsIt() throws Exception
	{
		// 1.2 s of LEFT reaches the wall: x stops at exactly one tile width, facing left. Then 250
		// ms of RIGHT moves off it and faces right again.
		GameHarness.hold(GameHarness.LEFT, 1200);
		assertEquals(TileMap2.tileWidth, player().position.x);
		assertTrue(player().flipped);
		GameHarness.hold(GameHarness.RIGHT, 250);
		assertTrue(player().position.x > TileMap2.tileWidth);
		assertFalse(player().flipped);
	}

	@Test
	public void c_jumpRisesThenLandsOnAFloor() throws Exception
	{
		GameHarness.waitFor(() -> player().state == 0, 2000);
		int feet = player().position.y + player().position.height;
		// The feet must already be higher when key() returns, about 400 ms after the press; after
		// landing they are no lower than at the start.
		GameHarness.key(GameHarness.UP);
		assertTrue(player().position.y + player().position.height < feet);
		GameHarness.waitFor(() -> player().state == 0, 3000);
		assertTrue(onFloor() <= feet);
	}

	@Test
	public void d_walkingOffTheLedgeFallsOntoTheFloorBelow() throws Exception
	{
		int feet = player().position.y + player().position.height;
		// 600 ms of RIGHT walks off the ledge, and the landing must be lower than before.
		GameHarness.hold(GameHarness.RIGHT, 600);
		GameHarness.waitFor(() -> player().state == 0, 3000);
		assertTrue(onFloor() > feet);
	}

	/** The player's feet, checked to stand on a floor tile. */
	static int onFloor()
	{
		// The feet must sit on a tile boundary, and checkTile must find FLAG_BIT1 below them, from
		// the left edge to x + width - 1.
		int y = player().position.y + player().position.height;
		assertEquals(0, y % TileMap2.tileHeight);
		assertTrue(game.logic.checkTile(TileMap2.FLAG_BIT1, player().position.x, y, player().position.x + player().position.width - 1, 0));
		return y;
	}
}
