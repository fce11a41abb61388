/*
 * Builds each level's moving platforms, moves them back and forth between two points every tick,
 * and links them to the player through a per-platform carrying flag. loadLevel fills platforms for
 * Game.levelIndex. handleCollisions compares the player's next-step rectangle with each platform,
 * snaps landings onto it and sets carrying. movePlatforms then uses the carrying flags from the
 * most recent handleCollisions call to add each platform's step to the player's velocity. riding
 * and the static ridingIndex report whether a carrying platform was found and which one, and reset
 * restores every platform for a restart without rebuilding the array.
 */
package unnamed;

public final class PlatformManager {
    /**
     * platformCount starts at 0, so reset and the movement and collision loops do nothing until
     * loadLevel fills the array; every platform gets the same 64 by 32 size.
     */
    public PlatformManager(Game game) {
        platformCount = 0;
        platformWidth = 64;
        platformHeight = 32;
        this.game = game;
    }

    /**
     * Rebuilds the platform set for Game.levelIndex, so it must run before reset, movePlatforms or
     * handleCollisions are used for a level.
     */
    public final void loadLevel() {
        // A new Bitmap is allocated on every call, replacing the image held from an earlier level.
        image = new Bitmap();
        image.load(6151);
        // Each listed level replaces platformCount and the array; any other index, level 0
        // included, leaves both as they were, so the earlier platforms stay in use by the other
        // methods.
        switch (Game.levelIndex) {
            case 1:
                platformCount = 2;
                platforms = new Platform[platformCount];
                for (int i = 0; i < platformCount; i++) {
                    platforms[i] = new Platform();
                    // Every new platform is reset first and only then configured with two points,
                    // the shared size, two byte codes and a last byte value.
                    platforms[i].reset();
                }
                platforms[0].configure(671, 688, 671, 512, platformWidth, platformHeight, (byte) 3, (byte) 3, (byte) 30);
                platforms[1].configure(671, 160, 671, 368, platformWidth, platformHeight, (byte) 3, (byte) 2, (byte) 30);
                // riding is cleared so a carried state from the previous level does not outlive
                // the rebuild.
                riding = false;
                break;

            case 2:
                platformCount = 4;
                platforms = new Platform[platformCount];
                for (int i = 0; i < platformCount; i++) {
                    platforms[i] = new Platform();
                    platforms[i].reset();
                }
                platforms[0].configure(432, 288, 432, 192, platformWidth, platformHeight, (byte) 2, (byte) 3, (byte) 15);
                platforms[1].configure(336, 128, 528, 128, platformWidth, platformHeight, (byte) 0, (byte) 0, (byte) 30);
                platforms[2].configure(608, 240, 624, 160, platformWidth, platformHeight, (byte) 2, (byte) 3, (byte) 15);
                platforms[3].configure(848, 288, 848, 144, platformWidth, platformHeight, (byte) 2, (byte) 3, (byte) 20);
                riding = false;
                break;

            case 3:
                platformCount = 2;
                platforms = new Platform[platformCount];
                for (int i = 0; i < platformCount; i++) {
                    platforms[i] = new Platform();
                    platforms[i].reset();
                }
                platforms[0].configure(352, 736, 352, 816, platformWidth, platformHeight, (byte) 3, (byte) 2, (byte) 20);
                platforms[1].configure(464, 928, 464, 816, platformWidth, platformHeight, (byte) 3, (byte) 3, (byte) 20);
                riding = false;
                break;

            case 4:
                platformCount = 2;
                platforms = new Platform[platformCount];
                for (int i = 0; i < platformCount; i++) {
                    platforms[i] = new Platform();
                    platforms[i].reset();
                }
                platforms[0].configure(448, 832, 448, 752, platformWidth, platformHeight, (byte) 2, (byte) 3, (byte) 15);
                platforms[1].configure(352, 672, 352, 752, platformWidth, platformHeight, (byte) 3, (byte) 2, (byte) 15);
                riding = false;
                break;

            case 5:
                platformCount = 3;
                platforms = new Platform[platformCount];
                for (int i = 0; i < platformCount; i++) {
                    platforms[i] = new Platform();
                    platforms[i].reset();
                }
                platforms[0].configure(512, 653, 512, 382, platformWidth, platformHeight, (byte) 2, (byte) 3, (byte) 40);
                platforms[1].configure(752, 862, 752, 689, platformWidth, platformHeight, (byte) 2, (byte) 3, (byte) 25);
                platforms[2].configure(752, 461, 752, 296, platformWidth, platformHeight, (byte) 2, (byte) 3, (byte) 25);
                riding = false;
                break;

            case 6:
                platformCount = 1;
                platforms = new Platform[platformCount];
                for (int i = 0; i < platformCount; i++) {
                    platforms[i] = new Platform();
                    platforms[i].reset();
                }
                platforms[0].configure(944, 384, 944, 288, platformWidth, platformHeight, (byte) 2, (byte) 3, (byte) 40);
                break;

            case 7:
                platformCount = 3;
                platforms = new Platform[platformCount];
                for (int i = 0; i < platformCount; i++) {
                    platforms[i] = new Platform();
                    platforms[i].reset();
                }
                platforms[0].configure(352, 192, 352, 272, platformWidth, platformHeight, (byte) 3, (byte) 2, (byte) 20);
                platforms[1].configure(2320, 192, 2512, 192, platformWidth, platformHeight, (byte) 0, (byte) 0, (byte) 40);
                platforms[2].configure(2816, 176, 2656, 176, platformWidth, platformHeight, (byte) 1, (byte) 1, (byte) 40);
                break;

            case 8:
                platformCount = 6;
                platforms = new Platform[platformCount];
                for (int i = 0; i < platformCount; i++) {
                    platforms[i] = new Platform();
                    platforms[i].reset();
                }
                platforms[0].configure(144, 144, 144, 210, platformWidth, platformHeight, (byte) 3, (byte) 2, (byte) 20);
                platforms[1].configure(272, 144, 272, 80, platformWidth, platformHeight, (byte) 2, (byte) 3, (byte) 20);
                platforms[2].configure(400, 144, 560, 144, platformWidth, platformHeight, (byte) 0, (byte) 0, (byte) 40);
                platforms[3].configure(832, 144, 672, 144, platformWidth, platformHeight, (byte) 1, (byte) 1, (byte) 40);
                platforms[4].configure(960, 144, 960, 80, platformWidth, platformHeight, (byte) 2, (byte) 3, (byte) 20);
                platforms[5].configure(1088, 80, 1088, 170, platformWidth, platformHeight, (byte) 3, (byte) 2, (byte) 20);
                riding = false;
                break;

            default:
                break;
        }
    }

    /**
     * Requires platforms to hold at least platformCount entries, which loadLevel provides for the
     * levels it lists.
     */
    public final void reset() {
        for (int i = 0; i < platformCount; i++) {
            platforms[i].reset();
        }
        riding = false;
    }

    public final void movePlatforms() {
        // Direction 0 adds speed to x, 1 subtracts it from x, 3 adds it to y and 2 subtracts it
        // from y; any other direction value leaves the platform where it is.
        for (int i = platformCount - 1; i >= 0; i--) {
            Platform p = platforms[i];
            // a platform carrying the player moves the player by the same step
            if (p.direction == 0) {
                // For moveType 0 the x range runs from startX up to endX; any other moveType swaps
                // them so endX is the lower and startX the upper bound.
                if (p.moveType == 0) {
                    // A step that would pass the bound is not taken: the platform stays put that
                    // tick and only reverses. With speed 4, x 510 and bound 512, 514 fails the
                    // test, so x stays 510 and the next tick moves it to 506; a carried player
                    // gets no shift on the turning tick.
                    if (p.position.x + p.speed <= p.endX) {
                        p.position.x += p.speed;
                        // The step goes into the actor's velocity, which handleCollisions also
                        // adds to position when it builds the player's test rectangle.
                        if (p.carrying) game.logic.actor.velocity.x += p.speed;
                    } else {
                        p.direction = 1;
                    }
                } else {
                    if (p.position.x + p.speed <= p.startX) {
                        p.position.x += p.speed;
                        if (p.carrying) game.logic.actor.velocity.x += p.speed;
                    } else {
                        p.direction = 1;
                    }
                }
            } else if (p.direction == 1) {
                if (p.moveType == 0) {
                    if (p.position.x - p.speed >= p.startX) {
                        p.position.x -= p.speed;
                        if (p.carrying) game.logic.actor.velocity.x -= p.speed;
                    } else {
                        p.direction = 0;
                    }
                } else {
                    if (p.position.x - p.speed >= p.endX) {
                        p.position.x -= p.speed;
                        if (p.carrying) game.logic.actor.velocity.x -= p.speed;
                    } else {
                        p.direction = 0;
                    }
                }
            } else if (p.direction == 3) {
                // Vertical movement mirrors the horizontal case: moveType 2 uses startY as the
                // lower and endY as the upper bound, and any other moveType swaps them.
                if (p.moveType == 2) {
                    if (p.position.y + p.speed <= p.endY) {
                        p.position.y += p.speed;
                        if (p.carrying) game.logic.actor.velocity.y += p.speed;
                    } else {
                        p.direction = 2;
                    }
                } else {
                    if (p.position.y + p.speed <= p.startY) {
                        p.position.y += p.speed;
                        if (p.carrying) game.logic.actor.velocity.y += p.speed;
                    } else {
                        p.direction = 2;
                    }
                }
            } else if (p.direction == 2) {
                if (p.moveType == 2) {
                    if (p.position.y - p.speed >= p.startY) {
                        p.position.y -= p.speed;
                        if (p.carrying) game.logic.actor.velocity.y -= p.speed;
                    } else {
                        p.direction = 3;
                    }
                } else {
                    if (p.position.y - p.speed >= p.endY) {
                        p.position.y -= p.speed;
                        if (p.carrying) game.logic.actor.velocity.y -= p.speed;
                    } else {
                        p.direction = 3;
                    }
                }
            }
            platforms[i] = p;
        }
    }

    /**
     * Tests the player against every platform, snaps landing stances onto the top, and sets each
     * platform's carrying flag. The flag then decides whether movePlatforms carries the player.
     */
    public final void handleCollisions() {
        // The test rectangle is the player at its next position, position plus velocity, sized by
        // the width and height stored in velocity.
        Rect playerRect = new Rect();
        playerRect.x = (game.logic.actor.position.x + game.logic.actor.velocity.x);
        playerRect.y = (game.logic.actor.position.y + game.logic.actor.velocity.y);
        playerRect.width = game.logic.actor.velocity.width;
        playerRect.height = game.logic.actor.velocity.height;
        // In state 8 the rectangle becomes a 2-pixel-wide strip at the current frame's x offset,
        // measured from the left edge when direction is 0 and back from the right edge otherwise;
        // with x 100, width 40 and offset 12 the strip starts at 112 or 128.
        if (game.logic.actor.state == 8) {
            game.animOffset = game.logic.animations.getFrameOffset(8, game.logic.actor.frame);
            if (game.logic.actor.direction == 0) {
                playerRect.x = (game.logic.actor.position.x + game.animOffset.x);
                playerRect.width = 2;
            } else {
                playerRect.x = (game.logic.actor.position.x + game.logic.actor.position.width - game.animOffset.x);
                playerRect.width = 2;
            }
            playerRect.height = game.logic.actor.velocity.height;
            playerRect.y = (game.logic.actor.position.y + game.logic.actor.velocity.y);
        }
        for (int i = platformCount - 1; i >= 0; i--) {
            Platform p = platforms[i];
            // Each hitbox is refreshed from the platform's current position, shifted down by
            // TileMap2.tileHeight, so the test follows the latest movePlatforms step.
            p.hitbox.x = p.position.x;
            p.hitbox.y = p.position.y + TileMap2.tileHeight;
            int collision = Game.getContactFlags(playerRect, p.hitbox);
            // With bit 0x2 set, states 3, 5, 7 and 1 are snapped so the player's bottom sits on
            // the hitbox top and vertical velocity is zeroed; hitbox y 320 and height 48 give
            // position.y 272. Only states 3, 5 and 7 also switch to animation 0, and the platform
            // is marked carrying whatever the state.
            if ((collision & 0x2) == 2) {
                if (game.logic.actor.state == 3 || game.logic.actor.state == 5 || game.logic.actor.state == 7 || game.logic.actor.state == 1) {
                    game.logic.actor.position.y = p.hitbox.y - game.logic.actor.velocity.height;
                    game.logic.actor.velocity.y = 0;
                    if (game.logic.actor.state != 1) {
                        game.animOffset = game.logic.animations.getSwitchOffset(game.logic.actor.state, game.logic.actor.frame, 0, game.logic.actor.flipped);
                        game.startAnim(0, game.animOffset);
                    }
                }
                p.carrying = true;
            }
            // Bit 0x10 without 0x2 counts only for states 3, 5 and 7, which snap and switch
            // animation the same way; for any other state carrying keeps its previous value.
            if ((collision & 0x10) == 16 && (collision & 0x2) != 2) {
                if (game.logic.actor.state == 3 || game.logic.actor.state == 5 || game.logic.actor.state == 7) {
                    game.logic.actor.position.y = p.hitbox.y - game.logic.actor.velocity.height;
                    game.logic.actor.velocity.y = 0;
                    game.animOffset = game.logic.animations.getSwitchOffset(game.logic.actor.state, game.logic.actor.frame, 0, game.logic.actor.flipped);
                    game.startAnim(0, game.animOffset);
                    p.carrying = true;
                }
            }
            // Carrying is cleared only when neither bit is set.
            if ((collision & 0x2) != 2 && (collision & 0x10) != 16) {
                p.carrying = false;
            }
            platforms[i] = p;
        }
        // riding is recomputed from scratch on every call.
        riding = false;
        // Scanning from the top index means that when several platforms are carrying, the highest
        // index becomes ridingIndex.
        for (int i = platformCount - 1; i >= 0; i--) {
            if (platforms[i].carrying) {
                riding = true;
                ridingIndex = i;
                break;
            }
        }
    }

    Bitmap image;
    /**
     * Number of live entries in platforms; every loop runs from platformCount - 1 down to 0.
     */
    int platformCount;
    Platform[] platforms;
    private Game game;
    private int platformHeight;
    /**
     * True when the last handleCollisions call found at least one carrying platform; reset clears
     * it.
     */
    boolean riding;
    private int platformWidth;
    /**
     * Static, so it is shared by every PlatformManager, and it keeps its last value when riding is
     * false.
     */
    static int ridingIndex;
}
