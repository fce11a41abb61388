/*
 * Holds the movable blocks of the current level: it builds them from per-level tables, tests the
 * player (game.logic.actor) against them, moves them, lets them fall onto switch tiles and draws
 * them. The actors array and actorCount are shared by every method, and each loop runs over
 * actorCount, so the two must agree. collideActors sets the focused, dirty and hovered flags and
 * each actor's push speed. updateActors and updateSwitches then move actors by that speed, and
 * findGroundActor reports the focused actor to game.logic. The static stalled flag is raised when
 * a collision hides an actor and is lowered when that actor's hidden sequence ends. init must run
 * first because it creates the animations and frameSizes that the other methods read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LevelActors {

	/**
	 * Bit values for the short that scanWalls returns. Each is a distinct power of two, so all
	 * four can be set together.
	 */
	private static int	flagFloorLeft	= 1;
	private static int	flagFloorRight	= 2;
	private static int	flagWallLeft	= 4;
	private static int	flagWallRight	= 8;

	/**
	 * Scratch points shared by every instance. scanWalls zeroes them and then fills them with the
	 * pixel origin of the tile it found (tile index times tile size), and collideActors reads them
	 * straight after the call. A point stays 0,0 when its scan finds nothing.
	 */
	private static Point	leftWallPoint		= new Point();
	private static Point	rightWallPoint		= new Point();
	private static Point	floorLeftPoint		= new Point();
	private static Point	floorRightPoint		= new Point();

	/**
	 * Null after clearActors until initActors builds a new array.
	 */
	Control[]	actors;

	private Game			game;

	private AnimPlayer		animations;

	private int						actorCount			= 4;
	/**
	 * True when any visible actor is hovered. updateOnWall recomputes it at the end of
	 * collideActors, and the next collideActors reads it to choose the probe offset.
	 */
	boolean								onWall;
	/**
	 * Raised in collideActors when an actor is hidden. Lowered in updateActors when that actor's
	 * sequence runs out, and also by init and reset.
	 */
	public static boolean					stalled;

	/**
	 * Horizontal gaps used by updateActors in state 13 frame 1 to place a dirty actor beside the
	 * player: rightOffset when the player is unflipped, leftOffset when flipped.
	 */
	private int						rightOffset			= 29;
	private int						leftOffset			= 31;
	private int						actorWidth			= 32;
	private int						smallActorHeight	= 38;
	private int						largeActorHeight	= 70;

	/**
	 * Two rows of x, y, width and height, copied from modules[0][1] and modules[0][2] in init.
	 * paint picks the row by type for types 0 and 1, and by type minus 2 for types 2 and 3.
	 */
	private int[][]				frameSizes			= new int[2][4];

	/**
	 * Both tables are indexed by Game.levelIndex, so they cover levels 0 to 9. switchActors lists
	 * the actor indices that can press switches. switchTiles lists indices into
	 * game.cursor.layers[0]. Level 8 has empty rows, so no actor there can trigger a switch.
	 */
	private int[][]				switchActors		= { { 0 }, { 0, 1 }, { 0, 1 }, { 0 }, { 0, 1 }, { 0, 1, 2, 3 }, { 1, 2, 3, 4 }, { 1, 2 }, {}, { 2 } };
	private int[][]				switchTiles			= { { 1 }, { 2, 1 }, { 2, 3 }, { 4 }, { 3, 4 }, { 3, 4, 5, 6 }, { 7, 8, 9 }, { 4, 5 }, {}, { 10, 11 } };

	public LevelActors(Game game) {
		this.game = game;
	}

	/**
	 * Builds the actor list for Game.levelIndex; actorCount must always equal actors.length because
	 * every loop here runs on actorCount. An unknown level leaves both unchanged.
	 */
	private void initActors() {
		switch (Game.levelIndex) {
		default:
			break;

		// Every case makes fresh Controls, calls reset on each and then places it in map pixels
		// (paint subtracts the camera). Across the cases, a fifth argument of 0 or 1 always comes
		// with smallActorHeight, and 2 or 3 with largeActorHeight.
		case 0:
			actorCount = 3;
			actors = new Control[actorCount];
			for (int i = 0; i < actorCount; i++) {
				actors[i] = new Control();
				actors[i].reset();
			}

			actors[0].setBounds(91, 170, actorWidth, smallActorHeight, 0);

			actors[1].setBounds(235, 458, actorWidth, largeActorHeight, 3);
			actors[2].setBounds(138, 458, actorWidth, largeActorHeight, 3);
			break;

		case 1:
			actorCount = 7;
			actors = new Control[actorCount];
			for (int i = 0; i < actorCount; i++) {
				actors[i] = new Control();
				actors[i].reset();
			}

			actors[0].setBounds(186, 90, actorWidth, smallActorHeight, 0);
			actors[1].setBounds(362, 330, actorWidth, smallActorHeight, 0);

			actors[2].setBounds(464, 362, actorWidth, largeActorHeight, 3);
			actors[3].setBounds(82, 362, actorWidth, largeActorHeight, 3);

			actors[4].setBounds(490, 714, actorWidth, largeActorHeight, 3);
			actors[5].setBounds(522, 714, actorWidth, largeActorHeight, 3);
			actors[6].setBounds(474, 586, actorWidth, largeActorHeight, 3);
			break;

		case 2:
			actorCount = 6;
			actors = new Control[actorCount];
			for (int i = 0; i < actorCount; i++) {
				actors[i] = new Control();
				actors[i].reset();
			}

			actors[0].setBounds(297, 252, actorWidth, smallActorHeight, 0);
			actors[1].setBounds(778, 154, actorWidth, smallActorHeight, 0);
			actors[2].setBounds(284, 458, actorWidth, smallActorHeight, 0);
			actors[3].setBounds(431, 459, actorWidth, smallActorHeight, 0);

			actors[4].setBounds(608, 432, actorWidth, largeActorHeight, 3);
			actors[5].setBounds(736, 462, actorWidth, largeActorHeight, 3);

			break;

		case 3:
			actorCount = 9;
			actors = new Control[actorCount];
			for (int i = 0; i < actorCount; i++) {
				actors[i] = new Control();
				actors[i].reset();
			}

			actors[0].setBounds(224, 74, actorWidth, smallActorHeight, 0);

			actors[1].setBounds(720, 362, actorWidth, largeActorHeight, 2);

			actors[2].setBounds(848, 154, actorWidth, smallActorHeight, 1);
			actors[3].setBounds(928, 154, actorWidth, smallActorHeight, 1);
			actors[4].setBounds(848, 298, actorWidth, smallActorHeight, 1);
			actors[5].setBounds(928, 298, actorWidth, smallActorHeight, 1);

			actors[6].setBounds(96, 266, actorWidth, largeActorHeight, 3);
			actors[7].setBounds(336, 378, actorWidth, largeActorHeight, 3);
			actors[8].setBounds(480, 362, actorWidth, largeActorHeight, 3);
			break;

		case 4:
			actorCount = 13;
			actors = new Control[actorCount];
			for (int i = 0; i < actorCount; i++) {
				actors[i] = new Control();
				actors[i].reset();
			}

			actors[0].setBounds(64, 364, actorWidth, smallActorHeight, 0);
			actors[1].setBounds(240, 490, actorWidth, smallActorHeight, 0);

			actors[2].setBounds(672, 139, actorWidth, smallActorHeight, 1);
			actors[3].setBounds(560, 634, actorWidth, smallActorHeight, 1);
			actors[4].setBounds(192, 762, actorWidth, smallActorHeight, 1);

			actors[5].setBounds(512, 90, actorWidth, largeActorHeight, 3);
			actors[6].setBounds(192, 346, actorWidth, largeActorHeight, 3);
			actors[7].setBounds(592, 362, actorWidth, largeActorHeight, 3);

			actors[8].setBounds(64, 458, actorWidth, largeActorHeight, 3);

			actors[9].setBounds(128, 730, actorWidth, largeActorHeight, 3);
			actors[10].setBounds(160, 730, actorWidth, largeActorHeight, 3);
			actors[11].setBounds(224, 730, actorWidth, largeActorHeight, 3);
			actors[12].setBounds(256, 730, actorWidth, largeActorHeight, 3);
			break;

		case 5:
			actorCount = 8;
			actors = new Control[actorCount];
			for (int i = 0; i < actorCount; i++) {
				actors[i] = new Control();
				actors[i].reset();
			}

			actors[0].setBounds(81, 138, actorWidth, smallActorHeight, 0);
			actors[1].setBounds(160, 106, actorWidth, smallActorHeight, 0);
			actors[2].setBounds(336, 330, actorWidth, smallActorHeight, 0);
			actors[3].setBounds(81, 731, actorWidth, smallActorHeight, 0);

			actors[4].setBounds(64, 970, actorWidth, smallActorHeight, 1);

			actors[5].setBounds(387, 666, actorWidth, largeActorHeight, 3);
			actors[6].setBounds(656, 474, actorWidth, largeActorHeight, 3);
			actors[7].setBounds(578, 265, actorWidth, largeActorHeight, 3);
			break;

		case 6:
			actorCount = 7;
			actors = new Control[actorCount];
			for (int i = 0; i < actorCount; i++) {
				actors[i] = new Control();
				actors[i].reset();
			}

			actors[0].setBounds(128, 410, actorWidth, smallActorHeight, 0);
			actors[1].setBounds(240, 298, actorWidth, smallActorHeight, 0);
			actors[2].setBounds(256, 170, actorWidth, smallActorHeight, 0);
			actors[3].setBounds(1088, 170, actorWidth, smallActorHeight, 0);

			actors[4].setBounds(977, 138, actorWidth, largeActorHeight, 2);

			actors[5].setBounds(240, 394, actorWidth, largeActorHeight, 3);
			actors[6].setBounds(544, 58, actorWidth, largeActorHeight, 3);
			break;

		case 7:
			actorCount = 7;
			actors = new Control[actorCount];
			for (int i = 0; i < actorCount; i++) {
				actors[i] = new Control();
				actors[i].reset();
			}

			actors[0].setBounds(2560, 380, actorWidth, smallActorHeight, 0);
			actors[1].setBounds(1840, 90, actorWidth, smallActorHeight, 0);
			actors[2].setBounds(2576, 58, actorWidth, smallActorHeight, 0);

			actors[3].setBounds(1280, 346, actorWidth, largeActorHeight, 3);
			actors[4].setBounds(1360, 346, actorWidth, largeActorHeight, 3);
			actors[5].setBounds(1392, 346, actorWidth, largeActorHeight, 3);

			actors[6].setBounds(1536, 90, actorWidth, largeActorHeight, 3);
			break;

		case 8:
			actorCount = 2;
			actors = new Control[actorCount];
			for (int i = 0; i < actorCount; i++) {
				actors[i] = new Control();
				actors[i].reset();
			}

			actors[0].setBounds(16, 362, actorWidth, largeActorHeight, 3);
			actors[1].setBounds(816, 362, actorWidth, largeActorHeight, 3);
			break;

		case 9:
			actorCount = 10;
			actors = new Control[actorCount];
			for (int i = 0; i < actorCount; i++) {
				actors[i] = new Control();
				actors[i].reset();
			}

			actors[0].setBounds(336, 170, actorWidth, largeActorHeight, 2);

			actors[1].setBounds(880, 282, actorWidth, largeActorHeight, 2);

			actors[2].setBounds(928, 42, actorWidth, largeActorHeight, 2);

			actors[3].setBounds(1568, 186, actorWidth, largeActorHeight, 2);

			actors[4].setBounds(2432, 138, actorWidth, largeActorHeight, 2);

			actors[5].setBounds(512, 42, actorWidth, largeActorHeight, 3);
			actors[6].setBounds(1040, 186, actorWidth, largeActorHeight, 3);
			actors[7].setBounds(1600, 106, actorWidth, largeActorHeight, 3);
			actors[8].setBounds(2240, 42, actorWidth, largeActorHeight, 3);
			actors[9].setBounds(2320, 138, actorWidth, largeActorHeight, 3);
			break;
		}

		// Cleared so the first collideActors after a rebuild picks its probe offset from the
		// player's state and not from a stale wall contact.
		onWall = false;
	}

	// ---------------------------------------------------------------
	public final void init() {
		// A new player on every init. release frees it, so init has to run again after release.
		animations = new AnimPlayer();

		// load actor animations
		animations.load(10240, 0);

		// get actor frame sizes
		for (int i = 0; i < frameSizes.length; i++) {
			// Row i takes module i + 1, so module 0 of set 0 is never copied.
			frameSizes[i][0] = animations.modules[0][i + 1].x;
			frameSizes[i][1] = animations.modules[0][i + 1].y;
			frameSizes[i][2] = animations.modules[0][i + 1].width;
			frameSizes[i][3] = animations.modules[0][i + 1].height;
		}

		// Runs after frameSizes is filled, then stalled is lowered.
		initActors();
		stalled = false;
	}

	// ---------------------------------------------------------------
	public final void reset() {
		// Clears the old actors before building the set for the current Game.levelIndex.
		clearActors();
		initActors();
		stalled = false;
	}

	// ---------------------------------------------------------------
	public final void release() {
		// Leaves actors null, so init must run again before any other method is called.
		animations.release();
		clearActors();
	}

	// ---------------------------------------------------------------
	private void clearActors() {
		// Drops each actor's rectangles and the array itself. This needs actors non-null and at
		// least actorCount long.
		for (int i = 0; i < actorCount; i++) {
			Control actor = actors[i];
			actor.bounds = null;
			actor.velocity = null;
			actor.hitBox = null;
			actors[i] = null;
		}

		actors = null;
	}

	// ---------------------------------------------------------------
	public final void collideActors() {
		int relX;
		int type, flags;
		Rect entity = new Rect();

		// Chooses how far ahead to probe. When the player is not on a wall and is in state 0, 13,
		// 14, 15, 17 or 18, the probe goes 8 px in the facing direction (-8 when flipped);
		// otherwise it uses velocity.x. Example: position.x 100, unflipped, state 0 gives entity.x
		// 108.
		if (!onWall && (game.logic.actor.state == 0 || game.logic.actor.state == 14 || game.logic.actor.state == 15 || game.logic.actor.state == 13 || game.logic.actor.state == 17 || game.logic.actor.state == 18)) {
			if (!game.logic.actor.flipped) {
				relX = 8;
			} else {
				relX = -8;
			}
		} else {
			relX = game.logic.actor.velocity.x;
		}

		entity.x = game.logic.actor.position.x + relX;
		// The probe rectangle takes its width and height from the player's velocity rectangle, not
		// from position.
		entity.y = game.logic.actor.position.y + game.logic.actor.velocity.y;
		entity.width = game.logic.actor.velocity.width;
		entity.height = game.logic.actor.velocity.height;

		// In state 12 when flipped, the probe shifts left by the frame's extra width. Example:
		// frameWidth 48 and position.width 32 move entity.x 16 px left.
		if (game.logic.actor.state == 12 && game.logic.actor.flipped) {
			int ofx = game.logic.animations.anims[game.logic.actor.state].parts[game.logic.actor.frame].frameWidth - game.logic.actor.position.width;
			entity.x -= ofx;
		}

		// Actors are visited from the last index down. Each one's contact bits come from
		// Game.getContactFlags against its hitBox.
		for (int i = (actorCount - 1); i >= 0; i--) {
			Control actor = actors[i];
			if (actor.visible) {
				type = actor.type;
				flags = Game.getContactFlags(entity, actor.hitBox);

				// left side
				if (game.logic.actor.direction == 0 && (flags & 1) == 1) {
					// Unless bit 2 is set, states 3, 5 and 7 are snapped so the player's right
					// edge meets the actor's left edge. Example: hitBox.x 235 and velocity.width
					// 20 give position.x 215.
					if ((flags & 2) != 2) {
						if (game.logic.actor.state == 3 || game.logic.actor.state == 5 || game.logic.actor.state == 7) {
							game.logic.actor.position.x = actor.hitBox.x - game.logic.actor.velocity.width;
						}
					}

					// Horizontal motion stops on contact, except in states 8 and 6.
					if (game.logic.actor.state != 8 && game.logic.actor.state != 6) {
						game.logic.actor.velocity.x = 0;
					}

					// For types other than 0 and 2, state 8 frames 3, 4 and 8, and state 12 frame
					// 1, consult checkTile at the probe's mid-height. When it returns false, the
					// actor is hidden and stalled is raised, which starts the actor's hidden
					// sequence in updateActors.
					if (type != 0 && type != 2) {
						if ((game.logic.actor.state == 8 && (game.logic.actor.frame == 3 || game.logic.actor.frame == 4 || game.logic.actor.frame == 8)) || (game.logic.actor.state == 12 && game.logic.actor.frame == 1)) {
							game.animOffset = game.logic.animations.getFrameOffset(game.logic.actor.state, game.logic.actor.frame);
							int relTileX = (entity.x) + game.animOffset.x;
							int relTileY = (entity.y) + (entity.height >> 1);
							if (!game.logic.checkTile(TileMap2.FLAG_BIT2, relTileX, relTileY, actor.hitBox.x, game.logic.actor.state)) {
								System.out.println("xxx");
								actor.visible = false;
								actor.focused = false;
								actor.dirty = false;
								stalled = true;
							}
						}
					} else {
						if (game.logic.actor.state == 0) {
							actor.focused = true;
							game.logic.actor.position.x = actor.hitBox.x - game.logic.actor.velocity.width - 4;
							actor.dirty = true;
						}

						if (game.logic.actor.state == 14 || game.logic.actor.state == 15 || game.logic.actor.state == 13 || game.logic.actor.state == 17 || game.logic.actor.state == 18) {
							actor.focused = true;
							actor.dirty = true;
						}
					}
				}

				// right side
				if (game.logic.actor.direction == 1 && (flags & 8) == 8) {
					// Mirror of the left-side case. The snap here uses the bounds' right edge, and
					// updateActors keeps that in line with hitBox.x.
					if ((flags & 2) != 2) {
						if (game.logic.actor.state == 3 || game.logic.actor.state == 5 || game.logic.actor.state == 7) {
							game.logic.actor.position.x = actor.bounds.x + actor.bounds.width;
						}
					}

					if (game.logic.actor.state != 8 && game.logic.actor.state != 6) {
						game.logic.actor.velocity.x = 0;
					}

					if (type != 0 && type != 2) {
						if ((game.logic.actor.state == 8 && (game.logic.actor.frame == 3 || game.logic.actor.frame == 4 || game.logic.actor.frame == 8)) || (game.logic.actor.state == 12 && game.logic.actor.frame == 1)) {
							game.animOffset = game.logic.animations.getFrameOffset(game.logic.actor.state, game.logic.actor.frame);
							// Measured inward from the probe's right edge, where the left case
							// adds the offset to its left edge.
							int relTileX = (entity.x + entity.width) - game.animOffset.x;
							int relTileY = (entity.y) + (entity.height >> 1);
							if (!game.logic.checkTile(TileMap2.FLAG_BIT8, relTileX, relTileY, actor.hitBox.x, game.logic.actor.state)) {
								actor.visible = false;
								actor.focused = false;
								actor.dirty = false;
								stalled = true;
							}
						}
					} else {
						if (game.logic.actor.state == 0) {
							actor.focused = true;
							// State 0 places the player 4 px right of the hitBox's right edge.
							game.logic.actor.position.x = actor.hitBox.x + actor.hitBox.width + 4;
							actor.dirty = true;
						}

						if (game.logic.actor.state == 14 || game.logic.actor.state == 15 || game.logic.actor.state == 13 || game.logic.actor.state == 17 || game.logic.actor.state == 18) {
							actor.focused = true;
							actor.dirty = true;
						}
					}
				}

				// Without bit 2, hovered is worked out again on every call: with bit 32, from the
				// wall and floor tiles around the actor; otherwise it is cleared.
				if ((flags & 2) != 2) {
					boolean tempOnWall = false;
					boolean isRight = false;
					boolean isLeft = false;

					if ((flags & 32) == 32) {
						// check for wall tile
						short wallFlags = scanWalls(actor.hitBox);
						// The right wall counts when the player's right edge reaches
						// rightWallPoint.x. The left wall counts when the player's x is within the
						// left wall tile's right edge (leftWallPoint.x + tileWidth).
						if ((wallFlags & flagWallRight) == flagWallRight && game.logic.actor.position.x + game.logic.actor.position.width >= rightWallPoint.x) {
							tempOnWall = true;
							isRight = true;
						} else if ((wallFlags & flagWallLeft) == flagWallLeft && game.logic.actor.position.x <= leftWallPoint.x + TileMap2.tileWidth) {
							tempOnWall = true;
							actor.hovered = true;
							isLeft = true;
						}

						// The floor bits need the player on that half of the actor. Example:
						// hitBox.x 96 and width 32 give a midpoint of 112, so floorRight needs
						// position.x of at least 112.
						if ((wallFlags & flagFloorRight) == flagFloorRight) {
							if (game.logic.actor.position.x >= (actor.hitBox.x + (actor.hitBox.width >> 1))) {
								tempOnWall = true;
							}
						}

						if ((wallFlags & flagFloorLeft) == flagFloorLeft) {
							if (game.logic.actor.position.x <= (actor.hitBox.x + (actor.hitBox.width >> 1))) {
								tempOnWall = true;
								System.out.println("bootom Left true");
							}
						}

						if (tempOnWall) {
							actor.hovered = true;
						} else {
							actor.hovered = false;
						}
					} else {
						actor.hovered = false;
					}

					// standY is the player's y when standing on the actor's top. Example: hitBox.y
					// 176 and velocity.height 40 give 136. In state 7 with left or right held, a
					// player whose y is already past standY is not lifted on top.
					int standY = actor.hitBox.y - game.logic.actor.velocity.height;
					if (game.logic.actor.state == 7 && (game.logic.leftPressed || game.logic.rightPressed) && standY < game.logic.actor.position.y) {
						actor.hovered = false;
					}

					// A hovered actor catches the player in states 3, 5, 7 and 1. Against a wall,
					// x motion stops. Unless the state is 1, the player is also set against the
					// wall and on the actor's top, and animation 0 starts. State 1 with no wall is
					// left untouched.
					if (actor.hovered && (game.logic.actor.state == 3 || game.logic.actor.state == 5 || game.logic.actor.state == 7 || game.logic.actor.state == 1)) {
						if (isRight) {
							game.logic.actor.velocity.x = 0;
							if (game.logic.actor.state != 1) {
								game.logic.actor.velocity.y = 0;
								game.logic.actor.position.x = rightWallPoint.x - game.logic.actor.position.width;
								game.logic.actor.position.y = actor.hitBox.y - game.logic.actor.velocity.height;
								game.animOffset = game.logic.animations.getSwitchOffset(game.logic.actor.state, game.logic.actor.frame, 0, game.logic.actor.flipped);
								game.startAnim(0, game.animOffset);
							}
						} else if (isLeft) {
							game.logic.actor.velocity.x = 0;
							if (game.logic.actor.state != 1) {
								game.logic.actor.velocity.y = 0;
								game.logic.actor.position.x = leftWallPoint.x + TileMap2.tileWidth;
								game.logic.actor.position.y = actor.hitBox.y - game.logic.actor.velocity.height;
								game.animOffset = game.logic.animations.getSwitchOffset(game.logic.actor.state, game.logic.actor.frame, 0, game.logic.actor.flipped);
								game.startAnim(0, game.animOffset);
							}
						} else {
							if (game.logic.actor.state != 1) {
								game.logic.actor.position.y = actor.hitBox.y - game.logic.actor.velocity.height;
								game.logic.actor.velocity.y = 0;
								game.animOffset = game.logic.animations.getSwitchOffset(game.logic.actor.state, game.logic.actor.frame, 0, game.logic.actor.flipped);
								game.startAnim(0, game.animOffset);
							}
						}
					}
				}

				// With bit 2 set, hovered starts true. In states 3, 5 and 7, checkTile decides
				// whether the player is blocked at the actor's top edge or may land on it.
				if ((flags & 2) == 2) {
					boolean isRight = false;
					boolean isLeft = false;

					actor.hovered = true;

					if ((game.logic.actor.state == 3) || (game.logic.actor.state == 5) || (game.logic.actor.state == 7)) {
						if (game.logic.checkTile(TileMap2.FLAG_BIT4, game.logic.actor.position.x, actor.hitBox.y, 0, 0)) {
							game.logic.actor.velocity.x = 0;
							actor.hovered = false;
							if (!game.logic.actor.flipped) {
								// A blocked player is pushed off the actor's side: left of it when
								// unflipped, right of it when flipped.
								game.logic.actor.position.x = actor.hitBox.x - game.logic.actor.position.width;
							} else {
								game.logic.actor.position.x = actor.hitBox.x + actor.hitBox.width;
							}
						} else {
							// Same standY test and wall scan as above. Here hovered keeps its true
							// value when no wall is found, so the final branch lands the player on
							// top.
							int standY = actor.hitBox.y - game.logic.actor.velocity.height;
							if (game.logic.actor.state == 7 && (game.logic.leftPressed || game.logic.rightPressed) && standY < game.logic.actor.position.y) {
								actor.hovered = false;
							}

							short wallFlags = scanWalls(actor.hitBox);
							if ((wallFlags & flagWallRight) == flagWallRight && game.logic.actor.position.x + game.logic.actor.position.width >= rightWallPoint.x) {
								actor.hovered = true;
								isRight = true;
							} else if ((wallFlags & flagWallLeft) == flagWallLeft && game.logic.actor.position.x <= leftWallPoint.x + TileMap2.tileWidth) {
								actor.hovered = true;
								isLeft = true;
							}

							if (actor.hovered) {
								if (isRight) {
									game.logic.actor.velocity.x = 0;
									if (game.logic.actor.state != 1) {
										game.logic.actor.velocity.y = 0;
										game.logic.actor.position.x = rightWallPoint.x - game.logic.actor.position.width;
										game.logic.actor.position.y = actor.hitBox.y - game.logic.actor.velocity.height;
										game.animOffset = game.logic.animations.getSwitchOffset(game.logic.actor.state, game.logic.actor.frame, 0, game.logic.actor.flipped);
										game.startAnim(0, game.animOffset);
									}
								} else if (isLeft) {
									game.logic.actor.velocity.x = 0;
									if (game.logic.actor.state != 1) {
										game.logic.actor.velocity.y = 0;
										game.logic.actor.position.x = leftWallPoint.x + TileMap2.tileWidth;
										game.logic.actor.position.y = actor.hitBox.y - game.logic.actor.velocity.height;
										game.animOffset = game.logic.animations.getSwitchOffset(game.logic.actor.state, game.logic.actor.frame, 0, game.logic.actor.flipped);
										game.startAnim(0, game.animOffset);
									}
								} else {
									game.logic.actor.position.y = actor.hitBox.y - game.logic.actor.velocity.height;
									game.logic.actor.velocity.y = 0;
									game.animOffset = game.logic.animations.getSwitchOffset(game.logic.actor.state, game.logic.actor.frame, 0, game.logic.actor.flipped);
									game.startAnim(0, game.animOffset);
								}
							}
						}
					}
				}

				// no collision
				if (flags == 0 || flags == 0x10 || flags == 0x20) {
					actor.dirty = false;
					actor.velocity.x = 0;
					actor.focused = false;
				}

				// velocity.x is the actor's push speed: 3 px a step in the facing direction while
				// in states 14 or 15, otherwise 0.
				if (actor.dirty) {
					if (game.logic.actor.direction == 0) {
						if (game.logic.actor.state == 14 || game.logic.actor.state == 15) {
							actor.velocity.x = 3;
						} else {
							actor.velocity.x = 0;
						}
					} else {
						if (game.logic.actor.state == 14 || game.logic.actor.state == 15) {
							actor.velocity.x = -3;
						} else {
							actor.velocity.x = 0;
						}
					}
				}
			}
		}

		// Runs after the loop, so onWall reflects the hovered flags of every actor on this call.
		updateOnWall();
	}

	// ---------------------------------------------------------------
	public final void updateActors() {
		// Visible actors move by velocity; hitBox follows 6 px below the top, so bounds.y
		// 170 gives hitBox.y 176.
		for (int i = (actorCount - 1); i >= 0; i--) {
			Control actor = actors[i];
			if (actor.visible) {
				// hitBox is rebuilt from bounds here, so the two stay in step only through this
				// call.
				actor.bounds.x += actor.velocity.x;
				actor.bounds.y += actor.velocity.y;

				actor.hitBox.x = actor.bounds.x;
				actor.hitBox.y = (actor.bounds.y + 6);
			} else {
				// A hidden actor plays the sequence for its type, one frame per call, moving by
				// each frame's dx and dy. When the sequence ends, sequenceDone is set and stalled
				// is released.
				if (!actor.sequenceDone) {
					// Increment the sequence index
					actor.frame++;
					// Example: frameCount 5 applies frames up to 4; the call that makes frame 5
					// ends the sequence without moving the actor.
					if (actor.frame >= animations.anims[actor.type].frameCount) {
						actor.sequenceDone = true;
						stalled = false;
					} else {
						int type = actor.type;
						int frame = actor.frame;

						actor.bounds.x += animations.anims[type].parts[frame].offsetX;
						actor.bounds.y += animations.anims[type].parts[frame].offsetY;
					}
				}
			}

			// In state 13 frame 1 a dirty actor is placed beside the player. Example: unflipped
			// with position.x 200 gives bounds.x 229. Flipped with frameWidth 48 and width 32
			// gives 200 - 16 - 31 = 153.
			if (actor.dirty) {
				if ((game.logic.actor.state == 13) && (game.logic.actor.frame == 1)) {
					if (!game.logic.actor.flipped) {
						actor.bounds.x = game.logic.actor.position.x + rightOffset;
					} else {
						int ofx = game.logic.animations.anims[game.logic.actor.state].parts[game.logic.actor.frame].frameWidth - game.logic.actor.position.width;
						actor.bounds.x = game.logic.actor.position.x - ofx - leftOffset;
					}
				}

				// In states 14 and 15 the player moves at the actor's push speed, so both stay
				// together.
				if (game.logic.actor.state == 14 || game.logic.actor.state == 15) {
					game.logic.actor.velocity.x = actor.velocity.x;
				}
			}

			actors[i] = actor;
		}
	}

	// ---------------------------------------------------------------
	private void updateOnWall() {
		// Reset onWall
		onWall = false;

		// Only visible actors count, so a hovered actor that has since been hidden does not keep
		// onWall set.
		for (int i = (actorCount - 1); i >= 0; i--) {
			if (actors[i].visible && actors[i].hovered) {
				onWall = true;
			}
		}
	}

	// ---------------------------------------------------------------
	public final void findGroundActor() {
		// Because the loop runs down and breaks on a match, the visible focused actor with the
		// highest index wins. onActor stays false when there is none.
		game.logic.onActor = false;

		// find ground actor
		for (int i = (actorCount - 1); i >= 0; i--) {
			if (actors[i].visible) {
				if (actors[i].focused) {
					game.logic.onActor = true;
					game.logic.actorIndex = (byte) i;
					break;
				}
			}
		}
	}

	// ---------------------------------------------------------------
	public final void updateSwitches() {
		// Moves each visible, moving actor through TileMap2.moveAndCollide and then handles side
		// walls, switch tiles and floor support.
		int touchFlags;
		Rect rect;

		// stays set for the remaining actors once a switch was hit
		boolean switchHit = false;

		// check actor collision against switches/walls
		for (int i = (actorCount - 1); i >= 0; i--) {
			Control actor = actors[i];
			if (actor.visible) {
				if (actor.velocity.x != 0 || actor.velocity.y != 0) {
					touchFlags = TileMap2.moveAndCollide(actor.hitBox, actor.velocity, 2);

					// A FLAG_BIT8 contact puts the actor just right of the contact tile; a
					// FLAG_BIT2 contact puts its right edge at the tile's left edge.
					if ((touchFlags & TileMap2.FLAG_BIT8) == TileMap2.FLAG_BIT8) {
						actor.velocity.x = 0;
						actor.bounds.x = TileMap2.horizontalContact.x + TileMap2.tileWidth;
					}

					if ((touchFlags & TileMap2.FLAG_BIT2) == TileMap2.FLAG_BIT2) {
						actor.velocity.x = 0;
						actor.bounds.x = TileMap2.horizontalContact.x - actor.bounds.width;
					}

					// hit a switch tile?
					if (TileMap2.triggerType == 1) {
						// hit switch, check if current actor activated
						for (int j = 0; j < switchActors[Game.levelIndex].length; j++) {
							if (i == switchActors[Game.levelIndex][j]) {
								for (int k = 0; k < switchTiles[Game.levelIndex].length; k++) {
									if ((game.cursor.layers[0][switchTiles[Game.levelIndex][k]].type == 15)) {
										rect = new Rect();
										rect.x = game.cursor.layers[0][switchTiles[Game.levelIndex][k]].posX;
										rect.y = game.cursor.layers[0][switchTiles[Game.levelIndex][k]].posY;
										rect.width = Cursor.instance.tileSizes[15].width;
										rect.height = Cursor.instance.tileSizes[15].height;

										if (Game.intersects(actor.hitBox, rect)) {
											game.cursor.layers[0][switchTiles[Game.levelIndex][k]].type = 14;
											game.cursor.layers[0][switchTiles[Game.levelIndex][k]].timer = -1;
											game.cursor.layers[0][switchTiles[Game.levelIndex][k]].frame = 0;
											game.cursor.layers[0][switchTiles[Game.levelIndex][k]].active = true;

											Cursor.openTile(game.cursor.layers[0][switchTiles[Game.levelIndex][k]].posX / TileMap2.tileWidth, game.cursor.layers[0][switchTiles[Game.levelIndex][k]].posY / TileMap2.tileHeight,
													1);

											// The actor falls half a tile per step and is hidden.
											// Its sequenceDone flag (set elsewhere) decides
											// whether updateActors and paint play and draw its
											// hidden sequence.
											actor.velocity.x = 0;
											actor.velocity.y = TileMap2.tileHeight >> 1;

											switchHit = true;

											game.animOffset = game.logic.animations.getSwitchOffset(game.logic.actor.state, game.logic.actor.frame, 16, game.logic.actor.flipped);
											game.startAnim(16, game.animOffset);

											actor.visible = false;
											actor.dirty = false;

											// Lines the actor up with the trigger tile. With
											// triggerRect.x 320, tileWidth 32 and width 32:
											// bounds.x 300 (right edge 332) becomes 320, and
											// bounds.x 280 (right edge 312) becomes 352 - 32 - 2 =
											// 318.
											if (actor.bounds.x + actor.bounds.width > TileMap2.triggerRect.x) {
												actor.bounds.x = TileMap2.triggerRect.x;
											} else {
												actor.bounds.x = (TileMap2.triggerRect.x + TileMap2.tileWidth) - actor.bounds.width - 2;
											}

											GameScreen2.getInstance().playSound((byte) 4);
										}
									}
								}
							}
						}
					}

					// Floor contact is ignored once any switch has been hit on this call, so the
					// falling actor is not stopped on the floor.
					if ((touchFlags & TileMap2.FLAG_BIT1) == TileMap2.FLAG_BIT1) {
						if (!switchHit) {
							boolean stand = false;

							// game.animOffset is reused as the probe point, the bottom middle of
							// the actor. This overwrites whatever offset it held.
							game.animOffset.y = actor.bounds.height;
							game.animOffset.x = (actor.bounds.width >> 1);

							rect = new Rect();
							rect.x = actor.bounds.x;
							rect.width = actor.bounds.width;
							rect.height = actor.bounds.height;
							rect.y = TileMap2.verticalContact.y - actor.bounds.height;

							// With no support at the probe point, the right neighbour is checked
							// before the left for a tile without FLAG_BIT1, and the actor slides
							// into it with a 2 px margin. Example: tileX 5, tileWidth 32 and width
							// 32 give 194 for the right neighbour and 126 for the left. The actor
							// then falls half a tile per step.
							if ((TileMap2.probeFlags(rect, game.animOffset) & TileMap2.FLAG_BIT1) != TileMap2.FLAG_BIT1) {
								int tileX = TileMap2.verticalContact.x / TileMap2.tileWidth;
								int tileY = TileMap2.verticalContact.y / TileMap2.tileHeight;

								for (int neighbourX = tileX + 1; neighbourX >= tileX - 1; neighbourX--) {
									if (neighbourX != tileX) {
										// Neighbours outside the map's tile columns are skipped.
										if (neighbourX >= 0 && neighbourX < TileMap2.mapPixelWidth / TileMap2.tileWidth) {
											if ((TileMap2.getFlags(TileMap2.tileData[tileY][neighbourX]) & TileMap2.FLAG_BIT1) != TileMap2.FLAG_BIT1) {
												if (neighbourX < tileX) {
													actor.bounds.x = neighbourX * TileMap2.tileWidth - actor.bounds.width + TileMap2.tileWidth - 2;
													break;
												} else if (neighbourX > tileX) {
													actor.bounds.x = (neighbourX * TileMap2.tileWidth) + 2;
													break;
												}
											}
										}
									}
								}

								stand = false;

								actor.velocity.x = 0;
								actor.velocity.y = TileMap2.tileHeight >> 1;
							} else {
								stand = true;
							}

							// A supported actor stops and rests on verticalContact.y.
							if (stand) {
								actor.velocity.y = 0;
								actor.bounds.y = TileMap2.verticalContact.y - actor.bounds.height;
							}
						}
					} else {
						// Without floor contact the actor falls half a tile per step; with
						// tileHeight 32 that is 16 px.
						if ((touchFlags & TileMap2.FLAG_BIT1) != TileMap2.FLAG_BIT1) {
							actor.velocity.x = 0;
							actor.velocity.y = (TileMap2.tileHeight >> 1);
						}
					}
				}
			}

			actors[i] = actor;
		}
	}

	// ---------------------------------------------------------------
	private static short scanWalls(Rect entity) {
		int tileX, tileY;
		int topY, bottomY, edgeX;
		boolean valid;

		short flags = 0;

		rightWallPoint.x = leftWallPoint.x = floorRightPoint.x = floorLeftPoint.x = 0;
		rightWallPoint.y = leftWallPoint.y = floorRightPoint.y = floorLeftPoint.y = 0;

		tileY = (entity.y - 2) / TileMap2.tileHeight;
		tileX = (entity.x + entity.width) / TileMap2.tileWidth;

		topY = tileY - 3;
		edgeX = tileX + 1;

		// scan for right wall
		for (int y = tileY; y >= topY; y--) {
			for (int x = tileX; x <= edgeX; x++) {
				valid = true;

				// Tiles outside the map are skipped instead of read.
				if (x >= TileMap2.mapPixelWidth / TileMap2.tileWidth || y >= TileMap2.mapPixelHeight / TileMap2.tileHeight) {
					valid = false;
				} else if (x < 0 || y < 0) {
					valid = false;
				}

				if (valid) {
					if ((TileMap2.getFlags(TileMap2.tileData[y][x]) & TileMap2.FLAG_BIT2) == TileMap2.FLAG_BIT2) {
						flags |= flagWallRight;

						rightWallPoint.x = x * TileMap2.tileWidth;
						rightWallPoint.y = y * TileMap2.tileHeight;

						// This only leaves the column loop. Later rows keep scanning and overwrite
						// the point, so the upward scans end on the topmost matching row.
						break;
					}
				}
			}
		}

		// scan bottom right

		tileY = (entity.y + 2) / TileMap2.tileHeight;
		bottomY = tileY + 1;
		// Tall rectangles (over two tile widths) scan one more row down. For these downward scans
		// the last, lowest matching row is the one recorded.
		if (entity.height > (TileMap2.tileWidth << 1)) {
			bottomY = tileY + 2;
		}

		for (int y = tileY; y <= bottomY; y++) {
			for (int x = tileX; x <= edgeX; x++) {
				valid = true;

				if (x >= (TileMap2.mapPixelWidth / TileMap2.tileWidth) || ((y) >= (TileMap2.mapPixelHeight / TileMap2.tileHeight))) {
					valid = false;
				} else if (x < 0 || y < 0) {
					valid = false;
				}

				if (valid) {
					if ((TileMap2.getFlags(TileMap2.tileData[y][x]) & TileMap2.FLAG_BIT1) == TileMap2.FLAG_BIT1) {
						flags |= flagFloorRight;

						floorRightPoint.x = x * TileMap2.tileWidth;
						floorRightPoint.y = y * TileMap2.tileHeight;

						break;
					}
				}
			}
		}

		// scan top left

		tileY = (entity.y - 2) / TileMap2.tileHeight;
		// 2 px left of the rectangle. Integer division truncates toward zero, so an x of 1 still
		// maps to column 0.
		tileX = (entity.x - 2) / TileMap2.tileWidth;

		topY = tileY - 3;
		edgeX = tileX - 1;

		for (int y = tileY; y >= topY; y--) {
			for (int x = tileX; x >= edgeX; x--) {
				valid = true;

				if (x >= TileMap2.mapPixelWidth / TileMap2.tileWidth || y >= TileMap2.mapPixelHeight / TileMap2.tileHeight) {
					valid = false;
				} else if (x < 0 || y < 0) {
					valid = false;
				}

				if (valid) {
					if ((TileMap2.getFlags(TileMap2.tileData[y][x]) & TileMap2.FLAG_BIT8) == TileMap2.FLAG_BIT8) {
						flags |= flagWallLeft;
						leftWallPoint.x = x * TileMap2.tileWidth;
						leftWallPoint.y = y * TileMap2.tileHeight;
						break;
					}
				}
			}
		}

		// scan bottom left

		tileY = (entity.y + 2) / TileMap2.tileHeight;
		bottomY = tileY + 1;
		if (entity.height > (TileMap2.tileWidth << 1)) {
			bottomY = tileY + 2;
		}

		for (int y = tileY; y <= bottomY; y++) {
			for (int x = tileX; x >= edgeX; x--) {
				valid = true;
				if (x >= TileMap2.mapPixelWidth / TileMap2.tileWidth || y >= TileMap2.mapPixelHeight / TileMap2.tileHeight) {
					valid = false;
				} else if (x < 0 || y < 0) {
					valid = false;
				}

				if (valid) {
					if ((TileMap2.getFlags(TileMap2.tileData[y][x]) & TileMap2.FLAG_BIT1) == TileMap2.FLAG_BIT1) {
						flags |= flagFloorLeft;
						floorLeftPoint.x = x * TileMap2.tileWidth;
						floorLeftPoint.y = y * TileMap2.tileHeight;
						break;
					}
				}
			}
		}

		return flags;
	}

	// ---------------------------------------------------------------
	public final void paint(Graphics g) {
		for (int i = (actorCount - 1); i >= 0; i--) {
			Control actor = actors[i];
			int type = actor.type;

			if (actor.visible) {
				switch (type) {
				case 0:
				case 1:
					// Types 0 and 1 draw a single bitmap of frameSizes[type]'s size at the actor's
					// top-left.
					SpriteCanvas.drawSprite(g, animations.bitmaps[type + 1], actor.bounds.x - Game.cameraX, actor.bounds.y - Game.cameraY, 0, 0, frameSizes[type][2], frameSizes[type][3], 0);
					break;

				case 2:
				case 3:
					// Types 2 and 3 draw the same bitmap twice, once aligned to the bottom of the
					// bounds and once to the top. Example: bounds.y 458, height 70 and frame
					// height 38 put the copies at 490 and 458 before the camera shift. Any other
					// type draws nothing.
					SpriteCanvas.drawSprite(g, animations.bitmaps[type - 1], actor.bounds.x - Game.cameraX, (actor.bounds.height + actor.bounds.y) - frameSizes[type - 2][3] - Game.cameraY, 0, 0, frameSizes[type - 2][2],
							frameSizes[type - 2][3], 0);
					SpriteCanvas.drawSprite(g, animations.bitmaps[type - 1], actor.bounds.x - Game.cameraX, actor.bounds.y - Game.cameraY, 0, 0, frameSizes[type - 2][2], frameSizes[type - 2][3], 0);

					break;
				}
			} else {
				if (!actor.sequenceDone) {
					// Hidden actors still draw while their sequence plays and stop once sequenceDone is
					// set.
					animations.draw(g, false, actor.type, actor.frame, actor.bounds.x - Game.cameraX, actor.bounds.y - Game.cameraY);
				}
			}
		}
	}
}
