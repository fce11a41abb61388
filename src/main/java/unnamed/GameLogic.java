/*
 * Runs the player each frame in three steps. updateState reads the key flags, advances or changes
 * the animation state and writes this frame's velocity. tick moves platforms and level actors,
 * resolves tile collision horizontally and then vertically, lands the player on tops and applies
 * attack hits. paint draws the current frame. start must run first, because it creates the actor
 * and its animation set; tick uses the velocity that updateState left in actor.velocity.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The player controller: input flags, the player's sprite and animation set, movement.
 * States: 0 stand, 1 walk, 3 jump up, 4 turn, 5 fall, 6 punch, 7 jump forward, 8 dash attack,
 * 10 hit, 11 down, 12 strong punch, 13 grab, 14/15 push, 16 let go, 17 push idle, 18 push stop,
 * 19 back after a lost life, 21 exit. health is life, ammo the energy that attacks and holding
 * ('0', a sprint) use up.
 */
public final class GameLogic
{
	/**
	 * These are static, so reset() clears them for the whole game and not only for this instance.
	 */
	public static boolean sprinting, comboQueued, jumpQueued, invulnerable, transition;
	public static int     spareLives;

	public Actor      actor;
	public AnimPlayer animations;
	public boolean    leftPressed, rightPressed, upPressed, downPressed, actionPressed;
	public boolean    onActor;
	public byte       actorIndex;
	private Game      game;
	/**
	 * vy is the vertical speed carried from frame to frame; velocity.y is rewritten from it each
	 * frame and land() may shorten it. lastState lets updateState see a state set from outside,
	 * such as by startAnim. safeTime counts down invulnerable frames.
	 */
	private int       vy, lastState, safeTime;
	/**
	 * upHeld makes a jump fire only on the frame up is first pressed. blocked is set by tick when
	 * level actors stopped a walk.
	 */
	private boolean   placed, upHeld, blocked;
	private Rect      step = new Rect();

	public GameLogic(Game game)
	{
		this.game = game;
	}

	public final void start()
	{
		actor = new Actor();
		animations = new AnimPlayer();
		animations.load(8192, 0);
		spareLives = 2;
		reset();
	}

	/** Back to the start: the position is taken from Game.startX/startY on the next update. */
	public final void reset()
	{
		actor.position.setSize(animations.anims[0].parts[0].frameWidth, animations.anims[0].parts[0].frameHeight);
		actor.velocity.setSize(actor.position.width, actor.position.height);
		actor.state = actor.frame = actor.direction = 0;
		actor.flipped = false;
		actor.health = actor.ammo = 100;
		// spareLives is below zero only after the game-over branch of updateState, so a new game
		// starts with two again.
		if (spareLives < 0)
		{
			spareLives = 2;
		}
		sprinting = comboQueued = jumpQueued = invulnerable = transition = false;
		leftPressed = rightPressed = upPressed = downPressed = actionPressed = false;
		vy = lastState = safeTime = 0;
		placed = false;
	}

	public final void release()
	{
		animations.release();
		animations.dispose();
	}

	/** True when a tile with flagMask lies at (x, y) or, with edgeX set, between x and edgeX on that row. */
	public final boolean checkTile(int flagMask, int x, int y, int edgeX, int state)
	{
		// An edgeX of 0 means a single column. For example, with 16-pixel tiles, x = 40 and edgeX
		// = 70 test columns 2 to 4 of the row.
		int row = y / TileMap2.tileHeight, col = x / TileMap2.tileWidth, end = edgeX == 0 ? col : edgeX / TileMap2.tileWidth;
		for (int c = Math.min(col, end); c <= Math.max(col, end); c++)
		{
			if (row >= 0 && c >= 0 && row < TileMap2.tileData.length && c < TileMap2.tileData[row].length
					&& (TileMap2.getFlags(TileMap2.tileData[row][c]) & flagMask) != 0)
			{
				return true;
			}
		}
		return false;
	}

	private void go(int state)
	{
		// The offset keeps the feet in place. Going from a 48-pixel-tall frame to a 40-pixel one
		// moves y down by 8.
		game.animOffset = animations.getSwitchOffset(actor.state, actor.frame, state, actor.flipped);
		game.startAnim(state, game.animOffset);
		lastState = state;
	}

	private void face(int dir)
	{
		// Nothing happens when dir is 0 or already matches the facing. Turning drops a queued
		// combo punch.
		if (dir != 0 && (dir < 0) != actor.flipped)
		{
			actor.flipped = dir < 0;
			actor.direction = (byte)(dir < 0 ? 1 : 0);
			comboQueued = false;
		}
	}

	/** Animation step, the states the keys start, and this frame's motion. */
	public final void updateState()
	{
		Actor a = actor;
		if (!placed)
		{
			placed = true;
			a.position.x = Game.startX * TileMap2.tileWidth;
			// Puts the feet on the bottom of start tile row startY. The camera is then clamped to
			// the map.
			a.position.y = (Game.startY + 1) * TileMap2.tileHeight - a.position.height;
			Game.cameraX = Math.max(0, Math.min(a.position.x - GameScreen.leftScrollEdge, TileMap2.mapPixelWidth - Game.screenWidth));
			Game.cameraY = Math.max(0, Math.min(a.position.y + a.position.height - GameScreen.cameraTargetY, TileMap2.mapPixelHeight - Game.screenHeight));
		}
		// On the first frame of a new state the frame stays at 0 and the entry effect runs once.
		// Each hit (state 10) costs 25 health, so four hits take 100 to 0.
		if (a.state != lastState)
		{
			lastState = a.state;
			if (a.state == 10)
			{
				a.health -= 25;
				sprinting = false;
			}
			else if (a.state == 19)
			{
				a.health = a.ammo = 100;
				transition = true;
			}
			else if (a.state == 21)
			{
				transition = true;
				sprinting = false;
			}
		}
		else if (++a.frame >= animations.anims[a.state].frameCount)
		{
			a.frame = 0;
			switch (a.state)
			{
			// Jump and fall states hold their last frame until tick lands the player.
			case 3:
			case 5:
			case 7:
				a.frame = (byte)(animations.anims[a.state].frameCount - 1);
				break;
			case 6:
				go(comboQueued ? 12 : 0);
				comboQueued = false;
				break;
			case 10:
				if (a.health > 0)
				{
					safeTime = 15;
					go(0);
				}
				else
				{
					a.ammo = 0;
					go(11);
				}
				break;
			case 11:
			case 21:
				a.frame = (byte)(animations.anims[a.state].frameCount - 1);
				if (a.state == 21)
				{
					Game.uiState = 5;
				}
				else
				{
					// Starting from 2 spare lives, the first two losses give uiState 2. The third
					// drops spareLives to -1 and gives 3.
					Game.uiState = --spareLives < 0 ? 3 : 2;
				}
				break;
			case 13:
			case 18:
				go(17);
				break;
			case 14:
				go(15);
				break;
			case 19:
				transition = false;
				safeTime = 15;
				go(0);
				break;
			case 0:
			case 1:
			case 15:
			case 17:
				break;
			default:
				go(0);
			}
		}
		if (safeTime > 0)
		{
			safeTime--;
		}
		// safeTime is set to 15 after a hit or a return, which gives 15 frames without damage.
		invulnerable = safeTime > 0;
		int dir = rightPressed ? 1 : leftPressed ? -1 : 0;
		boolean toward = dir != 0 && (dir < 0) == a.flipped;
		boolean jump = upPressed && !upHeld;
		upHeld = upPressed;
		switch (a.state)
		{
		case 0:
		case 1:
			if (jump || jumpQueued)
			{
				jumpQueued = false;
				face(dir);
				// With +2 gravity per frame, -18 rises for 9 frames before falling.
				vy = -18;
				go(a.state == 1 || dir != 0 ? 7 : 3);
			}
			else if (actionPressed && a.ammo >= (a.state == 1 ? 15 : 5))
			{
				actionPressed = false;
				a.ammo -= a.state == 1 ? 15 : 5;
				go(a.state == 1 ? 8 : 6);
			}
			else if (a.state == 0 && onActor && toward)
			{
				go(13);
			}
			else if (dir != 0 && !blocked)
			{
				face(dir);
				if (a.state == 0)
				{
					go(1);
				}
			}
			else if (a.state == 1)
			{
				go(0);
			}
			break;
		case 6:
			if (actionPressed)
			{
				actionPressed = false;
				comboQueued = true;
			}
			break;
		case 14:
		case 15:
		case 17:
			if (!onActor)
			{
				go(0);
			}
			else if (a.state == 17 && toward)
			{
				go(14);
			}
			else if (a.state == 17 && (dir != 0 || upPressed))
			{
				go(16);
			}
			else if (a.state != 17 && !toward)
			{
				go(18);
			}
			break;
		case 3:
		case 5:
		case 7:
			face(dir);
			break;
		case 2:
		case 4:
		case 12:
		case 16:
			// A press during these states is kept, and the jump fires once the player is back in
			// state 0 or 1.
			jumpQueued |= jump;
			break;
		}
		blocked = false;
		int speed = 0, s = a.state, f = a.frame;
		if (s == 1)
		{
			speed = sprinting ? 10 : 6;
			if (sprinting && --a.ammo <= 1)
			{
				sprinting = false;
			}
		}
		else if (s == 3 || s == 5)
		{
			speed = dir != 0 ? 4 : 0;
		}
		else if (s == 7)
		{
			speed = toward ? 6 : 2;
		}
		else if (s == 8 && f > 0 && f < 8)
		{
			speed = 8;
		}
		else if (s == 12 && f < 2)
		{
			speed = 6;
		}
		else if (s == 10 && f < 3)
		{
			speed = -4;
		}
		// Energy comes back at 1 per frame up to 100, except while down or sprinting.
		if (s != 11 && !(s == 1 && sprinting) && a.ammo < 100)
		{
			a.ammo++;
		}
		a.velocity.x = a.flipped ? -speed : speed;
		// Gravity adds 2 per frame, capped at a fall speed of 14.
		vy = Math.min(vy + 2, 14);
		a.velocity.y = vy;
	}

	/** Puts the player on a top (a platform's, moved this frame, or a block's) within reach of this frame's fall. */
	private boolean land(int x, int top, int width)
	{
		Rect p = actor.position, v = actor.velocity;
		int bottom = p.y + p.height;
		// Lands only when still or falling, overlapping horizontally, with the bottom no more than
		// 8 pixels under the top and reaching it this frame. v.y is cut so the vertical step ends
		// exactly on the top.
		if (vy >= 0 && p.x + p.width > x && p.x < x + width && bottom <= top + 8 && bottom + v.y >= top)
		{
			v.y = top - bottom;
			return true;
		}
		return false;
	}

	/** Platforms and blocks, tile collision, landing and falling, and attack hits. */
	public final void tick()
	{
		Actor a = actor;
		Rect p = a.position, v = a.velocity;
		PlatformManager pm = game.platforms;
		LevelActors la = game.actors;
		if (pm != null)
		{
			pm.handleCollisions();
			pm.movePlatforms();
		}
		int vx = v.x;
		if (la != null)
		{
			la.collideActors();
			la.updateActors();
			la.findGroundActor();
			la.updateSwitches();
			// Blocked means the actors zeroed a non-zero walking speed. The next updateState then
			// does not start walking again.
			blocked = a.state == 1 && vx != 0 && v.x == 0;
			if (blocked)
			{
				go(0);
			}
		}
		step.x = v.x;
		step.y = 0;
		step.width = p.width;
		step.height = p.height;
		int hit = TileMap2.moveAndCollide(p, step, 0);
		if (v.x > 0 && (hit & TileMap2.FLAG_BIT2) != 0)
		{
			// Snaps the right edge to the left side of the tile that was hit, instead of moving by
			// v.x.
			p.x = TileMap2.horizontalContact.x - p.width;
		}
		else if (v.x < 0 && (hit & TileMap2.FLAG_BIT8) != 0)
		{
			p.x = TileMap2.horizontalContact.x + TileMap2.tileWidth;
		}
		else
		{
			p.x += v.x;
		}
		boolean ground = false;
		for (int i = 0; pm != null && i < pm.platformCount; i++)
		{
			Rect r = pm.platforms[i].position;
			// A platform's standing top is one tile below its position's y.
			ground |= land(r.x, r.y + TileMap2.tileHeight, r.width);
		}
		for (int i = 0; la != null && i < la.actors.length; i++)
		{
			Rect r = la.actors[i].hitBox;
			ground |= la.actors[i].visible && land(r.x, r.y, r.width);
		}
		step.x = 0;
		step.y = v.y;
		step.width = p.width - 1;
		hit = TileMap2.moveAndCollide(p, step, 0);
		if (v.y >= 0 && (hit & TileMap2.FLAG_BIT1) != 0)
		{
			p.y = TileMap2.verticalContact.y - p.height;
			ground = true;
		}
		else if (v.y < 0 && vy < 0 && (hit & TileMap2.FLAG_BIT4) != 0)
		{
			p.y = TileMap2.verticalContact.y + TileMap2.tileHeight;
			vy = 0;
		}
		else
		{
			p.y += v.y;
		}
		int s = a.state;
		// Landing ends a jump or fall. Losing the ground while moving down starts a fall from the
		// listed ground states.
		if (ground && vy >= 0)
		{
			vy = 0;
			if (s == 3 || s == 5 || s == 7)
			{
				go(0);
			}
		}
		else if (!ground && vy > 0 && (s < 3 || s == 4 || s == 6 || s >= 12 && s <= 18))
		{
			go(5);
		}
		if (s == 6 || s == 8 || s == 12)
		{
			attack();
		}
	}

	/** An attack frame whose reach passes the body hurts the enemies it touches; the boss only while it is not attacking. */
	private void attack()
	{
		Actor a = actor;
		Point reach = animations.getFrameOffset(a.state, a.frame);
		// Only frames whose reach is wider than the body can hit. With width 32 and reach 56, the
		// box starts 16 pixels in, is 40 wide and 24 tall, and begins 12 below the top.
		if (reach.x <= a.position.width || game.enemies == null)
		{
			return;
		}
		int half = a.position.width >> 1;
		Rect box = Game.makeRect(a.flipped ? a.position.x + a.position.width - reach.x : a.position.x + half, a.position.y + 12, reach.x - half, 24);
		Entity[] en = game.enemies.enemies;
		for (int i = 0; i < en.length; i++)
		{
			Entity e = en[i];
			int anim = e.anim;
			// Skips enemies that are removed, have no hit points, or are already in animation 2 or
			// 4. Type 1 is also skipped while inactive or in animation 3 or 6.
			if (e.removed || e.hitPoints <= 0 || !Game.intersects(box, e.position) || anim == 2 || anim == 4 || e.type == 1 && (!e.active || anim == 3 || anim == 6))
			{
				continue;
			}
			int next = e.type == 0 ? 2 : 3;
			EnemyManager.hitDamage = 5;
			game.animOffset = game.enemies.animSets[e.type].getSwitchOffset(anim, e.frame, next, e.flipped);
			game.startAnimAt(next, game.animOffset, e.type, i);
		}
	}

	public final void paint(Graphics g)
	{
		Actor a = actor;
		PathData f = animations.anims[a.state].parts[a.frame];
		// Skipping odd safeTime values makes the sprite blink while invulnerable. A flipped frame
		// is aligned to the right edge, and every frame to the feet.
		if ((safeTime & 1) == 0)
		{
			animations.draw(g, a.flipped, a.state, a.frame, (a.flipped ? a.position.x + a.position.width - f.frameWidth : a.position.x) - Game.cameraX,
					a.position.y + a.position.height - f.frameHeight - Game.cameraY);
		}
	}
}
