package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The player controller: input flags, the player's sprite and animation set, movement.
 */
public final class GameLogic
{
	public static boolean holdFlag, pendingFlag, chosenFlag, paused, transition;
	public static int     levelNumber;

	public Actor      actor;
	public AnimPlayer animations;
	public boolean    leftPressed, rightPressed, upPressed, downPressed, actionPressed;
	public boolean    onActor;
	public byte       actorIndex;
	private Game      game;

	public GameLogic(Game game)
	{
		this.game = game;
	}

	public final void start()
	{
		actor = new Actor();
		animations = new AnimPlayer();
		animations.load(8192, 0);
		reset();
	}

	public final void reset()
	{
		actor.position.setSize(animations.anims[0].parts[0].frameWidth, animations.anims[0].parts[0].frameHeight);
		actor.position.x = Game.startX * TileMap2.tileWidth;
		actor.position.y = Game.startY * TileMap2.tileHeight;
		actor.state = 0;
		actor.frame = 0;
		actor.health = 100;
		actor.ammo = 100;
	}

	public final void release()
	{
		animations.release();
		animations.dispose();
	}

	public final boolean checkTile(int flagMask, int x, int y, int edgeX, int state)
	{
		int row = y / TileMap2.tileHeight, col = (x + edgeX) / TileMap2.tileWidth;
		return row >= 0 && col >= 0 && row < TileMap2.tileData.length && col < TileMap2.tileData[row].length
				&& (TileMap2.tileData[row][col] & flagMask) != 0;
	}

	public final void updateState()
	{
	}

	public final void tick()
	{
	}

	public final void paint(Graphics g)
	{
		animations.draw(g, actor.flipped, actor.state, actor.frame, actor.position.x - Game.cameraX, actor.position.y - Game.cameraY);
	}
}
