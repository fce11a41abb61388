/*
 * Runs the startup screens on the scene framework. setPaused loads the bitmaps that the current
 * phase needs. paint draws that phase and advances the timed ones. handleKey leaves the sound
 * question, the menu list and the title. To move to another phase, the code releases the old logo
 * with setFocus(false) and sets phase before it calls setPaused(false), because setPaused picks
 * what to load from the new phase. The sound choice is stored both on the game object and in
 * Game.soundEnabled.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.TemplateMIDlet;

/**
 * Startup sequence run through phase: 0 and 1 show timed logos, 3 asks about sound, 4 is the
 * title, and 2 is the menu list. phase is static, so it is shared by every instance.
 */
public final class SplashScreen extends Scene {
    /**
     * Taken from Scene.directorOwner by a cast, so that owner must be a Game.
     */
    private Game game;
    private Bitmap logo;
    private Bitmap titleImage;
    private Bitmap subtitleImage;
    /**
     * Counts up toward duration in phases 0 and 1. It counts down in phase 4 to make the title
     * text blink.
     */
    private long elapsed = 0;
    /**
     * Each logo stays on screen until this much Game.timer time has built up.
     */
    private int duration = 3500;
    private static byte phase = 0;
    private int listY;
    private byte selected;
    /**
     * Half the length of menuTexts, because the first half holds the item labels and the second
     * half holds the line drawn for the selected item. For example, 8 strings give 4 items.
     */
    private short itemCount;

    public SplashScreen() {
        game = (Game) Scene.directorOwner;
        // phase is static, so building a new instance restarts the sequence from the first logo
        // for every instance.
        phase = 0;
        itemCount = (short)(Game.menuTexts.length >> 1);
    }

    /**
     * Only a loss of focus does anything, and only when a logo is loaded: the logo is released and
     * ResourceLoader is reset.
     */
    public final void setFocus(boolean active) {
        if (active || logo == null) return;
        logo.destroy();
        logo = null;
        ResourceLoader.reset();
    }

    public final void setPaused(boolean paused) {
        // Every call resets Game.timer, even a paused one. Only an unpaused call loads bitmaps,
        // and each bitmap is loaded only while its field is still null.
        Game.timer.reset();
        if (paused) return;

        switch (phase) {
            case 0:
                if (logo == null) {
                    logo = new Bitmap();
                    logo.load(1026);
                }
                break;

            case 1:
                if (logo == null) {
                    logo = new Bitmap();
                    logo.load(1024);
                }
                break;

            case 3:
                // The sound question draws only text, so it keeps no logo. Phase 2 loads nothing.
                logo = null;
                break;

            case 4:
                if (logo == null) {
                    logo = new Bitmap();
                    logo.load(1027);
                }
                if (titleImage == null) {
                    titleImage = new Bitmap();
                    titleImage.load(1025);
                }
                if (subtitleImage == null) {
                    subtitleImage = new Bitmap();
                    subtitleImage.load(1028);
                }
                break;
        }

        ResourceLoader.reset();
    }

    /**
     * Releases only the logo.
     */
    public final void destroy() {
        if (logo != null) {
            logo.destroy();
            logo = null;
        }
    }

    /**
     * Keys are handled only in phases 2, 3 and 4; in phases 0 and 1 they are ignored.
     */
    protected final void handleKey(int key) {
        switch (phase) {
            case 2:
                switch (key) {
                    case 8:
                    case 21:
                    case 27:
                        phase = 0;
                        setPaused(false);
                        return;

                    case 1:
                    case 18:
                        --selected;
                        // selected is a byte, so stepping up from 0 gives -1 and wraps to the last
                        // item; with 4 items it becomes 3.
                        if (selected < 0) {
                            selected = (byte)(itemCount - 1);
                        }
                        return;

                    case 6:
                    case 24:
                        ++selected;
                        // Stepping down past the last item wraps to 0.
                        if (selected > itemCount - 1) {
                            selected = 0;
                        }
                        return;

                    default:
                        return;
                }

            case 3:
                switch (key) {
                    // Key 27 turns sound on and plays sound 0 at once; key 29 turns it off. Both
                    // then move on to the title.
                    case 27:
                        game.soundOption = 24;
                        Game.soundEnabled = true;
                        GameScreen2.instance.playSound((byte)0);
                        setFocus(false);
                        phase = 4;
                        setPaused(false);
                        return;

                    case 29:
                        game.soundOption = 25;
                        Game.soundEnabled = false;
                        setFocus(false);
                        phase = 4;
                        setPaused(false);
                        return;
                    default:
                        return;
                }

            case 4:
                // While health is 0, the title shows the dialog drawn in paint. Here any key for
                // which wasKeyChanged reports true closes the app, and key 21 is not checked.
                if (GameScreen2.health == 0) {
                    if (!((BaseGameCanvas) GameScreen2.getInstance()).wasKeyChanged()) return;
                    TemplateMIDlet.getInstance().destroyApp(false);
                    return;
                }

                switch (key) {
                    case 21:
                        Game.mode = 0;
                        setFocus(false);
                        titleImage.destroy();
                        // The constructor reads menuTexts.length, so no new SplashScreen can be
                        // built after this until menuTexts is set again.
                        Game.menuTexts = null;
                        phase = 0;
                        // phase goes back to 0 first, so the next SplashScreen starts from the
                        // first logo.
                        Scene.requestTransition(2);
                        return;
                    default:
                        return;
                }
        }
    }

    public final void paint(Graphics g) {
        int x = 0;
        int y = 0;

        if (logo != null) {
            // Subtraction binds tighter than the shift, so this centres the logo: a screen 240
            // wide and a logo 100 wide give x = 70. With no logo, x and y stay at 0.
            x = Game.screenWidth - logo.width >> 1;
            y = Game.screenHeight - logo.height >> 1;
        }

        // Clears the screen to opaque black in ARGB.
        Game.spriteCanvas.fillBackground(g, -16777216);

        switch (phase) {
            case 0:
                // Needs the logo that setPaused(false) loads; if paint runs before it, logo is
                // null and drawing it fails.
                SpriteCanvas.drawSprite(g, logo, x, y, 0, 0, logo.width, logo.height, 0);
                Game.timer.tick();

                // Only phase 0 skips deltas over 1000; phase 1 adds every delta.
                if (Game.timer.elapsed > 1000) {
                    // oversized frame deltas are not counted
                } else {
                    elapsed += Game.timer.elapsed;
                }

                if (elapsed >= duration) {
                    elapsed = 0;
                    phase = 1;
                    setFocus(false);
                    setPaused(false);
                }
                break;

            case 1:
                SpriteCanvas.drawSprite(g, logo, x, y, 0, 0, logo.width, logo.height, 0);
                Game.timer.tick();
                elapsed += Game.timer.elapsed;

                if (elapsed >= duration) {
                    elapsed = 0;
                    setFocus(false);
                    phase = 3;
                    setPaused(false);
                }
                break;

            case 3:
                Game.setFont(Game.textView, 0, -1);
                Game.textView.drawText(g, 0, 0, Game.strings[7].getBytes(), 34);
                Game.drawSoftKeys(2, 3, g);
                break;

            case 4:
                // Counts down from 600, and the text is drawn while the count is under 200. Coming
                // from phase 1, elapsed is 0, so the first tick drives it negative and the text
                // shows at once; the next frame reloads 600.
                if (elapsed < 0) {
                    elapsed = 600;
                }

                Game.timer.tick();
                elapsed -= Game.timer.elapsed;
                Game.spriteCanvas.fillBackground(g, -16250871);
                Game.setFont(Game.textView, 1, -1);

                SpriteCanvas.drawSprite(g, logo, x, 0, 0, 0, logo.width, logo.height, 0);

                // The subtitle is drawn only when the screen is at least as tall as it is wide.
                if (Game.screenHeight >= Game.screenWidth) {
                    SpriteCanvas.drawSprite(g, subtitleImage, Game.screenWidth - subtitleImage.width >> 1, Game.screenHeight - subtitleImage.height, 0, 0, subtitleImage.width, subtitleImage.height, 0);
                }

                // On screens 132 pixels wide or narrower, the title image sits at x = 1 instead of
                // being centred.
                if (Game.screenWidth <= 132) {
                    SpriteCanvas.drawSprite(g, titleImage, 1, Game.screenHeight - titleImage.height, 0, 0, titleImage.width, titleImage.height, 0);
                } else {
                    SpriteCanvas.drawSprite(g, titleImage, Game.screenWidth - titleImage.width >> 1, Game.screenHeight - titleImage.height, 0, 0, titleImage.width, titleImage.height, 0);
                }

                if (elapsed < 200) {
                    Game.textView.drawText(g, -1 - Game.screenWidth / 100, 1 - Game.screenHeight / 100, Game.strings[13].getBytes(), 20);
                }

                // When health is 0, the title is covered with black and an outlined box and the
                // dialog are drawn over it, to go with the exit key handling in handleKey.
                if (GameScreen2.health == 0) {
                    Game.spriteCanvas.fillBackground(g, -16777216);
                    Game.spriteCanvas.drawRect(g, 54, 54, 100, 100, -16777216, true);
                    Game.spriteCanvas.drawRect(g, 54, 54, 100, 100, -1, false);
                    Game.dialog.paint(g);
                }
                break;

            case 2:
                // line spacing is a quarter of the font height rounded up to even
                int cellHeight = Game.fontHeight;
                if (cellHeight % 2 != 0) {
                    ++cellHeight;
                }
                int idx = cellHeight >> 2;
                // Centres the list vertically. For example, a fontHeight of 13 rounds to 14, which
                // gives a spacing of 3; with 4 items the half-height is (3 + 13) * 4 >> 1 = 32, so
                // a screen 320 tall starts the list at 128.
                listY = (Game.screenHeight >> 1) - ((idx + Game.fontHeight) * itemCount >> 1);

                for (byte i = 0; i < itemCount; ++i) {
                    // The selected row is drawn with colour -65536 and the other rows with -1.
                    if (i == selected) {
                        Game.setFont(Game.textView, 0, -65536);
                    } else {
                        Game.setFont(Game.textView, 0, -1);
                    }
                    Game.textView.drawText(g, 0, listY, Game.menuTexts[i].getBytes(), 32);
                    listY += Game.fontHeight + idx;
                }
                Game.setFont(Game.textView, 1, -1);
                // Shows the second-half text that matches the selected item.
                Game.textView.drawText(g, 2, 0, Game.menuTexts[selected + itemCount].getBytes(), 12);
                break;
        }
    }
}
