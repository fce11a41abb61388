/*
 * Shows the tutorial for the current stage: an animation centred near the top with a wrapped text
 * box below it, or, for stage 0 while showingImage is set, a centred picture with a title bar and
 * text first. initScene loads the texts, builds the CanvasView and sets the sprite, text box and
 * playMode for Game.levelIndex; it must run before render or handleKey, which use what it builds.
 * render draws and advances the animation on each call, and showText lays the chosen message into
 * the window. handleKey scrolls the text, drops the picture and rebuilds the scene, or releases
 * everything and leaves the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TutorialScreen extends Scene {
    public TutorialScreen(Game game) {
        this.game = game;
    }

    /**
     * Rebuilds every resource for the current Game.levelIndex. It is called again from handleKey after
     * the picture is dismissed, so it must be safe to repeat.
     */
    public final void initScene() {
        // Every text of group 16395 is loaded; index 0 is the title drawn in picture mode and
        // indexes 1 to 6 are the messages chosen per stage below.
        textBuffer = new String[Game.textCount(16395)];
        Game.loadTexts(16395, textBuffer);

        // frameIndex restarts at 0 so a rebuilt scene plays its animation from the start.
        frameIndex = 0;

        // The window is created over the full screen; the text box is narrowed per stage below and
        // applied to window.textArea again.
        sceneRect = new Rect();
        sceneRect.x = 0;
        sceneRect.y = 0;
        sceneRect.width = Game.screenWidth;
        sceneRect.height = Game.screenHeight;
        window = new CanvasView(sceneRect);
        textParams = new State();
        textPaint = new PaintParams();
        Game.setTextBounds(window.textArea, sceneRect);
        // Only stages 0, 3, 6, 8 and 9 have a tutorial; any other index keeps the full-screen box
        // with no sprite, message or playMode set.
        switch (Game.levelIndex) {
            case 0:
                // The sprite is created only in picture mode; on the rebuild after the picture is
                // dismissed, the AnimPlayer already held is reused.
                if (showingImage) {
                    animSprite = new AnimPlayer();
                    animSprite.load(16384, 0);
                    animSprite.setFrames(Tables.frameGroups[0]);
                }
                spriteWidth = animSprite.getWidth();
                spriteHeight = animSprite.getHeight();
                // Subtraction binds tighter than the shift, so this centres the sprite: screen
                // width 176 and sprite width 100 give x 38.
                spriteX = Game.screenWidth - spriteWidth >> 1;
                spriteY = 20;
                // Frame count of the first animation; render advances frameIndex up to frameCount -
                // 1.
                frameCount = animSprite.anims[0].frameCount;
                // The text box sits under the sprite after a soft-key gap, with 5-pixel side
                // margins and another soft-key gap at the bottom; with sprite height 60, soft keys
                // 16 and screen height 208, y is 96 and height 96.
                sceneRect.x = 5;
                sceneRect.y = spriteY + spriteHeight + Game.softKeyHeight;
                sceneRect.width = Game.screenWidth - 10;
                sceneRect.height = Game.screenHeight - sceneRect.y - Game.softKeyHeight;
                textIndex = 2;
                if (showingImage) {
                    // overlayImage is static on Game and loaded only when absent, so it outlives
                    // this screen's release; tutImage is loaded once here and freed by release or
                    // on dismissal.
                    if (Game.overlayImage == null) {
                        Game.overlayImage = new Bitmap();
                        Game.overlayImage.load(2051);
                    }
                    if (tutImage == null) {
                        tutImage = new Bitmap();
                        tutImage.load(2053);
                    }
                    // In picture mode the box starts one font line plus the soft-key gap from the
                    // top, under the title, and message 1 replaces message 2.
                    sceneRect.x = 5;
                    sceneRect.y = Game.fontHeight + Game.softKeyHeight;
                    sceneRect.width = Game.screenWidth - 10;
                    sceneRect.height = Game.screenHeight - sceneRect.y - Game.softKeyHeight;
                    textIndex = 1;
                }
                // The final box is copied into a new Rect and applied to the text area before
                // showText lays out the message.
                sceneRect = Game.makeRect(sceneRect.x, sceneRect.y, sceneRect.width, sceneRect.height);
                Game.setTextBounds(window.textArea, sceneRect);
                Game.setFontStyle(window.textArea, 1);
                showText(textBuffer[textIndex].getBytes());
                // Stages 0 and 6 get playMode 0, so their animation plays once. Stages 3, 8 and 9
                // use loopMode and loop.
                playMode = 0;
                break;
            case 3:
                animSprite = new AnimPlayer();
                animSprite.load(16385, 0);
                animSprite.setFrames(Tables.frameGroups[1]);
                spriteWidth = animSprite.getWidth();
                spriteHeight = animSprite.getHeight();
                spriteX = Game.screenWidth - spriteWidth >> 1;
                spriteY = 20;
                frameCount = animSprite.anims[0].frameCount;
                sceneRect.x = 5;
                sceneRect.y = spriteY + spriteHeight + Game.softKeyHeight;
                sceneRect.width = Game.screenWidth - 10;
                sceneRect.height = Game.screenHeight - sceneRect.y - Game.softKeyHeight;
                textIndex = 3;
                sceneRect = Game.makeRect(sceneRect.x, sceneRect.y, sceneRect.width, sceneRect.height);
                Game.setTextBounds(window.textArea, sceneRect);
                Game.setFontStyle(window.textArea, 1);
                showText(textBuffer[textIndex].getBytes());
                playMode = loopMode;
                break;
            case 6:
                animSprite = new AnimPlayer();
                animSprite.load(16386, 0);
                animSprite.setFrames(Tables.frameGroups[2]);
                spriteWidth = animSprite.getWidth();
                spriteHeight = animSprite.getHeight();
                spriteX = Game.screenWidth - spriteWidth >> 1;
                spriteY = 20;
                frameCount = animSprite.anims[0].frameCount;
                sceneRect.x = 5;
                sceneRect.y = spriteY + spriteHeight + Game.softKeyHeight;
                sceneRect.width = Game.screenWidth - 10;
                sceneRect.height = Game.screenHeight - sceneRect.y - Game.softKeyHeight;
                textIndex = 4;
                sceneRect = Game.makeRect(sceneRect.x, sceneRect.y, sceneRect.width, sceneRect.height);
                Game.setTextBounds(window.textArea, sceneRect);
                Game.setFontStyle(window.textArea, 1);
                showText(textBuffer[textIndex].getBytes());
                playMode = 0;
                break;
            case 8:
                animSprite = new AnimPlayer();
                animSprite.load(16387, 0);
                animSprite.setFrames(Tables.frameGroups[3]);
                spriteWidth = animSprite.getWidth();
                spriteHeight = animSprite.getHeight();
                spriteX = Game.screenWidth - spriteWidth >> 1;
                spriteY = 20;
                frameCount = animSprite.anims[0].frameCount;
                sceneRect.x = 5;
                sceneRect.y = spriteY + spriteHeight + Game.softKeyHeight;
                sceneRect.width = Game.screenWidth - 10;
                sceneRect.height = Game.screenHeight - sceneRect.y - Game.softKeyHeight;
                textIndex = 5;
                sceneRect = Game.makeRect(sceneRect.x, sceneRect.y, sceneRect.width, sceneRect.height);
                Game.setTextBounds(window.textArea, sceneRect);
                Game.setFontStyle(window.textArea, 1);
                showText(textBuffer[textIndex].getBytes());
                playMode = loopMode;
                break;
            case 9:
                animSprite = new AnimPlayer();
                animSprite.load(16388, 0);
                animSprite.setFrames(Tables.frameGroups[4]);
                spriteWidth = animSprite.getWidth();
                spriteHeight = animSprite.getHeight();
                spriteX = Game.screenWidth - spriteWidth >> 1;
                spriteY = 20;
                frameCount = animSprite.anims[0].frameCount;
                sceneRect.x = 5;
                sceneRect.y = spriteY + spriteHeight + Game.softKeyHeight;
                sceneRect.width = Game.screenWidth - 10;
                sceneRect.height = Game.screenHeight - sceneRect.y - Game.softKeyHeight;
                textIndex = 6;
                sceneRect = Game.makeRect(sceneRect.x, sceneRect.y, sceneRect.width, sceneRect.height);
                Game.setTextBounds(window.textArea, sceneRect);
                Game.setFontStyle(window.textArea, 1);
                showText(textBuffer[textIndex].getBytes());
                playMode = loopMode;
                break;
            default:
                break;
        }
        // ResourceLoader.reset runs only after all of the stage's loading is done.
        ResourceLoader.reset();
    }

    /**
     * Frees the picture, texts, box, window and animation; render and showText need these fields,
     * so it is called only on the paths in handleKey that leave this screen.
     */
    private void release() {
        if (tutImage != null) {
            tutImage.destroy();
            tutImage = null;
        }

        textBuffer = null;
        sceneRect = null;
        if (window != null) {
            window.content = null;
            window.dispose();
            window = null;
        }

        if (animSprite != null) {
            animSprite.release();
            animSprite.dispose();
        }
    }

    public final void render(Graphics g) {
        // The screen is cleared to opaque black on every frame before anything else is drawn.
        Game.spriteCanvas.fillBackground(g, 0xff000000);
        // In picture mode the animation is not drawn, though frameIndex still advances below;
        // initScene resets it to 0 when the picture is dismissed.
        if (!showingImage) {
            animSprite.draw(g, false, 0, frameIndex, spriteX, spriteY);
        }
        // looping animations restart at a stage-dependent frame, others stop on the last frame
        if (playMode == loopMode) {
            if (frameIndex < frameCount - 1) {
                frameIndex++;
            } else {
                if (Game.levelIndex == 8) {
                    // Stage 8 loops only its last three frames. With frameCount 10 it cycles
                    // through 7, 8, 9 after the first pass.
                    frameIndex = frameCount - 3;
                } else if (Game.levelIndex == 9) {
                    // Stage 9 loops its last five frames, e.g. 5 to 9 when frameCount is 10.
                    frameIndex = frameCount - 5;
                } else {
                    frameIndex = 0;
                }
            }
        } else {
            // Play-once mode stops on frame frameCount - 1 and keeps drawing it.
            if (frameIndex < frameCount - 1) {
                frameIndex++;
            }
        }
        // Picture mode draws the picture centred, the overlay centred along the top, and title
        // text 0 vertically centred in the overlay in font style 0, then restores style 1; overlay
        // height 30 and font height 14 put the title at y 8.
        if (showingImage) {
            Game.setFontStyle(Game.textView, 0);
            SpriteCanvas.drawSprite(g, tutImage, Game.screenWidth - tutImage.width >> 1, Game.screenHeight - tutImage.height >> 1, 0, 0, tutImage.width, tutImage.height, 0);
            SpriteCanvas.drawSprite(g, Game.overlayImage, Game.screenWidth - Game.overlayImage.width >> 1, 0, 0, 0, Game.overlayImage.width, Game.overlayImage.height, 0);
            Game.textView.drawText(g, 0, Game.overlayImage.height - Game.fontHeight >> 1, textBuffer[0].getBytes(), 32);
            Game.setFontStyle(Game.textView, 1);
        }
        // The text window is drawn over everything; soft key code 5 is always shown, and code 4 is
        // added while more text remains.
        window.paint(g);
        Game.drawSoftKeys(5, -1, g);
        if (window.hasMore()) {
            Game.drawSoftKeys(-1, 4, g);
        }
    }

    /**
     * Lays a message into the window: the text area's style is copied and switched to font 1 with
     * a fixed colour and colorIndex -1, then the window state is read back so only the fields set
     * below change.
     */
    private void showText(byte[] text) {
        window.textArea.copyStyleTo(textPaint);
        textPaint.fontId = 1;
        textPaint.colorIndex = -1;
        textPaint.color = -16777216;
        window.textArea.setStyle(textPaint);
        window.readState(textParams);
        textParams.textFlags = 160;
        textParams.lineLimit = -1;
        // Highlight colours are zeroed and highlighting and centring are switched off for tutorial
        // text.
        textParams.highlightFg = 0;
        textParams.highlightBg = 0;
        textParams.highlighted = false;
        textParams.centred = false;
        // The state is applied once before setText so the message is laid out at the box
        // height.
        textParams.pageHeight = sceneRect.height;
        window.applyState(textParams);
        window.setText(text);
        // After the text is taken, textFlags switches from 160 to 162 only when the window is not
        // busy, and the state is applied again.
        if (!window.hasMore()) {
            textParams.textFlags = 162;
        }
        textParams.pageHeight = sceneRect.height;
        window.applyState(textParams);
    }

    /**
     * Keys 21 and 27 scroll while more text remains; otherwise they leave picture mode and
     * rebuild, or leave the screen. Stage 9 releases, clears GameScreen.inDialog and requests
     * transition 2; other stages zero Game.nextStage and Game.stageTick, flag the transition,
     * release, load the pause snapshot when Game.hasPauseImage is set and set Game.uiState to 0.
     */
    public final void handleKey(int key) {
        switch (key) {
            case 21:
            case 27:
                if (window.hasMore()) {
                    window.scroll(2);
                    break;
                } else {
                    if (showingImage) {
                        // showingImage is cleared before initScene, so the rebuild takes the
                        // animation layout with message 2; scroll(0) returns the window to the top
                        // and tutImage is freed since the rebuilt scene no longer draws it.
                        showingImage = false;
                        window.scroll(0);
                        if (tutImage != null) {
                            tutImage.destroy();
                            tutImage = null;
                            ResourceLoader.reset();
                        }
                        initScene();
                        break;
                    } else {
                        if (Game.levelIndex == 9) {
                            release();
                            GameScreen.inDialog = false;
                            requestTransition(2);
                            break;
                        } else {
                            Game.nextStage = 0;
                            Game.stageTick = 0;
                            game.transitioning = true;
                            release();
                            if (Game.hasPauseImage) {
                                game.pauseSnapshot = new Bitmap();
                                game.pauseSnapshot.load(5120);
                            }
                            Game.uiState = 0;
                        }
                    }
                }
                break;
            // Key 29 runs the same dismiss-or-leave steps as keys 21 and 27, but only while
            // window.hasMore() is true; once all text has been shown it does nothing.
            case 29:
                if (window.hasMore()) {
                    if (showingImage) {
                        showingImage = false;
                        window.scroll(0);
                        if (tutImage != null) {
                            tutImage.destroy();
                            tutImage = null;
                            ResourceLoader.reset();
                        }
                        initScene();
                        break;
                    } else {
                        if (Game.levelIndex == 9) {
                            release();
                            GameScreen.inDialog = false;
                            requestTransition(2);
                            break;
                        } else {
                            Game.nextStage = 0;
                            Game.stageTick = 0;
                            game.transitioning = true;
                            release();
                            if (Game.hasPauseImage) {
                                game.pauseSnapshot = new Bitmap();
                                game.pauseSnapshot.load(5120);
                            }
                            Game.uiState = 0;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private int spriteY;
    /**
     * window, textParams and textPaint are static, so every TutorialScreen shares them; initScene
     * replaces all three on each call.
     */
    private static CanvasView window;
    private static State textParams;
    /**
     * 0 plays the animation once; loopMode, which is 1, makes render loop it.
     */
    private byte playMode;
    private Rect sceneRect;
    /**
     * Index into textBuffer of the message shown, 1 to 6 for the stages that have a tutorial.
     */
    private byte textIndex = 0;
    private int frameCount;
    private String[] textBuffer;
    /**
     * Public and static; initScene and render read it to pick picture mode, and handleKey clears
     * it when the picture is dismissed.
     */
    public static boolean showingImage;
    private int spriteWidth;
    private Bitmap tutImage;
    private Game game;
    private AnimPlayer animSprite;
    private int spriteX;
    /**
     * Animation frame drawn next; render advances it after each draw.
     */
    private int frameIndex = 0;
    private static byte loopMode = 1;
    private static PaintParams textPaint;
    private int spriteHeight;
}
