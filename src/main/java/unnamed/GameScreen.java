/*
 * Runs one gameplay scene: it loads a level over many paint frames, then updates game logic, the
 * camera and drawing each frame, with a pause menu and a message box on top. paint is the hub:
 * while context.transitioning is set, each call runs one step of initStage, restartStage or the
 * tutorial setup, chosen by Game.nextStage, and then advances Game.stageTick. Once loaded, it
 * updates logic, enemies and camera when uiState is 0 and no menu is open, then draws. handleKey
 * and handleKeyReleased turn key codes into GameLogic's held-direction flags, menu moves or
 * uiState changes. Game.uiState and the static inDialog flag are the state that both input and
 * painting branch on. releaseStage frees what the loaders create and runs at the start of a fresh
 * load and before the scene hands off through requestTransition.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Scene {
    /**
     * The owning Game, taken from directorOwner in the constructor. Every level object (logic,
     * actors, enemies, cards, cursor, loader, platforms) is reached through it, and releaseStage
     * sets each of them back to null.
     */
    private Game context;
    /**
     * Shared pause and level-select menu with five pages numbered 0 to 4. Only initStage step 13
     * creates it, and setFocus destroys it when the scene loses focus.
     */
    private static ItemList menu;
    /**
     * Menu page currently shown, or -1 after showPage received an index outside the menu.
     * handleKey and paint both branch on it.
     */
    private int menuIndex;
    /**
     * Page shown before the last real page change. Pages 1 and 3 use it as their starting
     * selection and fall back to 0 when it is -1.
     */
    private int prevMenuIndex;
    /**
     * True while the pause menu is up. paint then skips the logic, enemy and camera updates and
     * draws the menu last, and handleKey sends every key to the menu instead of the actor.
     */
    public static boolean inDialog;
    /**
     * Size of the box drawn behind the menu, centred on the screen in paint. Each page case of
     * showPage sets both values.
     */
    private int panelWidth = 0;
    private int panelHeight = 0;
    /**
     * Camera position saved when key 29 enters free-look. handleBackKey puts it back when
     * free-look is left, so browsing the map does not move the play view.
     */
    private int savedCameraX = 0;
    private int savedCameraY = 0;
    /**
     * Drawn only in free-look and in normal play. initStage step 2 loads both images, and
     * releaseStage frees them.
     */
    private static Bitmap arrowImage;
    private static Bitmap hintImage;
    /**
     * Level-select artwork. drawFade loads it on the first fade frame of uiState 5, and
     * releaseStage drops it again.
     */
    private Bitmap levelSheet;
    private Bitmap backImage;
    /**
     * Colour that paint fills the screen with first on each frame. It is set per level at load
     * step 9 or 10 from one of the four colour fields below.
     */
    private int backdropColor;
    private int colorLight = -16113317;
    private int colorMid = -15134638;
    private int colorBlack = -16777216;
    private int colorDark = -14740187;
    /**
     * Screen-relative pixel limits for scrolling, computed by initScrollBounds from the tile size.
     * updateCamera moves the camera once the actor passes them.
     */
    public static short leftScrollEdge;
    private static short rightScrollEdge;
    private static short topScrollEdge;
    /**
     * Screen y that the bottom of the actor is held at. updateCamera lowers it by 10 per frame
     * while the actor is in state 7 and raises it back toward cameraBaseY otherwise.
     */
    public static short cameraTargetY;
    /**
     * Pixels per frame the camera moves once the actor is 10 or more pixels past an edge.
     * updateCamera adds 2 when the gap is over 15, takes off 1 each frame while the value is above
     * 10, and caps it at 20. scrollCameraX sets it back to 10 when a map edge is reached.
     */
    private static short scrollSpeed = 10;
    /**
     * Resting value of cameraTargetY, copied from it in initScrollBounds.
     */
    private short cameraBaseY;
    /**
     * Whole tile sheet. When hasMapImage is set it is kept only from load step 6 until it has been
     * cut into mapTiles.
     */
    public static Bitmap tileMapImage;
    /**
     * One bitmap per tile, cut from the sheet in row order. tilesPerRow is the number of tiles in
     * one sheet row.
     */
    public static Bitmap[] mapTiles;
    public static int tilesPerRow = 0;
    /**
     * Text view for in-game messages. initLayout creates it over viewRect, and setDialogMode
     * reshapes viewRect around the chosen portrait.
     */
    public static CanvasView canvasView;
    private static State textOptions;
    private static PaintParams textPaint;
    private static Rect viewRect = new Rect();
    /**
     * Portrait layout of the current message: 0 draws no portrait, and 1 to 6 select which
     * portrait bitmap sits left of the text. updateDialog and handleBackKey also read it to chain
     * follow-up messages.
     */
    private static byte dialogMode;
    /**
     * Portrait images for dialog modes 1 and 2/3. initLayout loads them and releaseStage destroys
     * them, so setDialogMode and the message drawing in paint need initLayout to have run.
     */
    private static Bitmap portraitOne;
    private static Bitmap portraitTwo;
    public static Bitmap panelImage;
    public static Bitmap markerImage;
    private static Bitmap portraitFive;
    private static Bitmap portraitFour;
    private static Bitmap portraitSix;
    /**
     * Tile map of the current level. initStage step 1 creates it and releaseStage drops it;
     * restartStage reloads map data into the same object.
     */
    private TileMap2 tilemap;
    /**
     * Tutorial view shown in uiState 8. paint creates it when nextStage is 2, and then it receives
     * the keys and does the drawing.
     */
    private TutorialScreen overlay;
    /**
     * Pixel heights around the message box. The constructor lowers both to 2 on screens 164 pixels
     * high or less.
     */
    private static byte dividerHeight = 3;
    private static byte footerHeight = 3;
    /**
     * HUD layout for screens 176 to 239 pixels wide; the constructor replaces these for the other
     * two width classes. Each bar is drawn as barSegments stripes of barThickness / barSegments
     * pixels.
     */
    private short barX = 57;
    private short barY = 4;
    private short barWidth = 74;
    private short barThickness = 3;
    private byte barSegments = 3;
    private short healthBarX = 66;
    private short healthBarY = 13;
    private short healthBarWidth = 57;
    private short labelX = 142;
    /**
     * Boss health slider, centred, half the screen wide and 8 pixels above the bottom. On a
     * 176-pixel screen sliderX = 88 - 44 = 44 and sliderWidth = 88, so it spans 44 to 132.
     */
    private int sliderX = (Game.screenWidth >> 1) - (Game.screenWidth >> 2);
    private short sliderY = (short) (Game.screenHeight - 8);
    private short sliderWidth = (short) (Game.screenWidth >> 1);
    /**
     * Rows of the coordinate table parsed in drawFade. Indexes 0 to 3 are a source rectangle in
     * levelSheet, and indexes 4 and 5 are an offset added when placing slots.
     */
    private int[][] frameRects;
    /**
     * One row per level, built by drawFade: screen x, screen y, the frameRects row to draw and the
     * draw transform.
     */
    private int[][] slotRects;
    /**
     * Top of the level-select artwork and the spacing used to place it and the caption. Both are
     * set when slotRects is built.
     */
    private int rowY;
    private int textOffset;
    /**
     * Frame counter for the blinking selected level in drawLevelSelect.
     */
    private int animFrame = 0;
    /**
     * Number of caption characters revealed so far on level select. drawFade sets it to 0 each
     * time a uiState 5 fade runs.
     */
    private byte typedChars = 0;

    /**
     * Sets the scene to repaint every 70 ms and to stay alive after it is left. It then chooses
     * HUD coordinates from three screen-width classes: 240 and up, 176 and up, and narrower. The
     * middle class repeats the field defaults, so every width ends up with a full set.
     */
    public GameScreen() {
        settings.repaintOnTimer = true;
        settings.frameDelay = 70L;
        settings.destroyOnLeave = false;
        this.context = (Game) directorOwner;
        if (Game.screenWidth >= 240) {
            this.barX = 78;
            this.barY = 6;
            this.barWidth = 101;
            this.barThickness = 3;
            this.healthBarX = 90;
            this.healthBarY = 18;
            this.healthBarWidth = 78;
            this.labelX = 195;
        } else if (Game.screenWidth >= 176) {
            this.barX = 57;
            this.barY = 4;
            this.barWidth = 74;
            this.barThickness = 3;
            this.healthBarX = 66;
            this.healthBarY = 13;
            this.healthBarWidth = 57;
            this.labelX = 142;
        } else {
            this.barX = 36;
            this.barY = 3;
            this.barWidth = 64;
            this.barThickness = 3;
            this.healthBarX = 41;
            this.healthBarY = 8;
            this.healthBarWidth = 54;
            this.labelX = 107;
        }
        if (Game.screenHeight <= 164) {
            footerHeight = 2;
            dividerHeight = 2;
        }
    }

    /**
     * Opens page 0 of the pause menu only when paused is true, no menu is up and uiState is 0, 1,
     * 6 or 9. In free-look the held directions are cleared, because paint moves the camera from
     * them. The timer reset runs in every case, which is why the restart paths call
     * setPaused(false) just for that reset.
     */
    public final void setPaused(boolean paused) {
        if (paused && !inDialog && (Game.uiState == 1 || Game.uiState == 0 || Game.uiState == 6 || Game.uiState == 9)) {
            if (Game.uiState == 1) {
                this.context.logic.leftPressed = false;
                this.context.logic.rightPressed = false;
                this.context.logic.upPressed = false;
                this.context.logic.downPressed = false;
            }
            inDialog = true;
            showPage(0, true);
        }
        Game.timer.reset();
    }

    /**
     * Clears the per-level flags before a level starts or restarts. Level 0 then turns the cursor
     * hint and tips back on, so they show only there.
     */
    private static void resetFlags() {
        Game.exitCheckEnabled = false;
        Cursor.hintFlag = false;
        Cursor.tipsVisible = false;
        if (Game.levelIndex == 0) {
            Cursor.hintFlag = true;
            Cursor.tipsVisible = true;
        }
        Game.fadeTimer = 0;
        Game.resumeDialog = false;
    }

    /**
     * Places the message box at x = 2 with a width of the screen minus 4. It is one text height
     * minus 1 tall and sits directly above the soft-key strip and footer. It also creates the text
     * view and loads the portrait, panel and marker bitmaps. The two extra portraits are loaded
     * only on level 0, so dialog modes 4 and 5 depend on it. It must run after releaseStage, which
     * destroys these images.
     */
    private static void initLayout() {
        viewRect.x = 2;
        viewRect.width = Game.screenWidth - 2 * viewRect.x;
        viewRect.height = Game.textHeight(footerHeight) - 1;
        viewRect.y = Game.screenHeight - viewRect.height - Game.softKeyHeight - footerHeight;
        canvasView = new CanvasView(viewRect);
        canvasView.getClass();
        textOptions = new State();
        canvasView.textArea.getClass();
        textPaint = new PaintParams();
        Game.setTextBounds(canvasView.textArea, viewRect);
        portraitOne = new Bitmap();
        portraitOne.load(8193);
        portraitTwo = new Bitmap();
        portraitTwo.load(9217);
        panelImage = new Bitmap();
        panelImage.load(6146);
        portraitSix = new Bitmap();
        portraitSix.load(30720);
        if (Game.levelIndex == 0) {
            portraitFive = new Bitmap();
            portraitFive.load(6147);
            portraitFour = new Bitmap();
            portraitFour.load(6149);
        }
        // Loaded only when missing. releaseStage destroys and clears it, so the next initLayout
        // after a release loads it again.
        if (markerImage == null) {
            markerImage = new Bitmap();
            markerImage.load(6152);
        }
    }

    /**
     * Mode 0 lays the box out the same way initLayout does. Any other mode starts the text 2
     * pixels right of the matching portrait and leaves 4 pixels free on the right: a 40-pixel
     * portrait on a 176-pixel screen gives x = 42 and width = 130. For every portrait mode, y
     * comes from the heights of portraitOne and markerImage. The new rect is pushed to the text
     * view at the end. Modes 4 and 5 need the level 0 portraits.
     */
    public static void setDialogMode(byte mode) {
        dialogMode = mode;
        if (dialogMode == 0) {
            viewRect.x = 2;
            viewRect.width = Game.screenWidth - 2 * viewRect.x;
            viewRect.height = Game.textHeight(footerHeight) - 1;
            viewRect.y = Game.screenHeight - viewRect.height - Game.softKeyHeight - footerHeight;
        } else {
            if (dialogMode == 1) {
                viewRect.x = portraitOne.width + 2;
            } else if (dialogMode != 2 && dialogMode != 3) {
                if (dialogMode == 5) {
                    viewRect.x = portraitFive.width + 2;
                } else if (dialogMode == 4) {
                    viewRect.x = portraitFour.width + 2;
                } else if (dialogMode == 6) {
                    viewRect.x = portraitSix.width + 2;
                }
            } else {
                viewRect.x = portraitTwo.width + 2;
            }
            viewRect.width = Game.screenWidth - viewRect.x - 4;
            viewRect.height = Game.textHeight(footerHeight) - 1;
            viewRect.y = Game.screenHeight - portraitOne.height - markerImage.height - Game.softKeyHeight - footerHeight;
        }
        Game.setTextBounds(canvasView.textArea, viewRect);
    }

    /**
     * Styles the text with font 1, then loads the bytes into the message view with a page height
     * equal to the box height. updateDialog and handleBackKey set uiState 9 before calling it, so
     * paint draws the box, and confirm presses page through it with hasMore and scroll.
     */
    public static void showMessage(byte[] text) {
        canvasView.textArea.copyStyleTo(textPaint);
        textPaint.fontId = 1;
        textPaint.colorIndex = -1;
        textPaint.color = -16777216;
        canvasView.textArea.setStyle(textPaint);
        // The text is written twice, first with option 160 and then with 162 if it fits in
        // one page.
        canvasView.readState(textOptions);
        textOptions.textFlags = 160;
        textOptions.lineLimit = -1;
        textOptions.highlightFg = 0;
        textOptions.highlightBg = 0;
        textOptions.highlighted = false;
        textOptions.centred = false;
        textOptions.pageHeight = viewRect.height;
        canvasView.applyState(textOptions);
        canvasView.setText(text);
        // After setText, hasMore reports whether the text runs past one page. Only text that fits
        // gets flags 162.
        if (!canvasView.hasMore()) {
            textOptions.textFlags = 162;
        }
        canvasView.applyState(textOptions);
    }

    /**
     * Does the load work for the current Game.stageTick only; paint calls it once per frame and
     * increments stageTick until loadProgress reaches 100. Step 1 frees the previous level and
     * creates the tile map and logic, 2 loads the arrow and hint images, and 3 the actors. Steps 5
     * to 11 load the level-specific enemies, tiles, map, cursor, platforms, backdrop and cards, 13
     * builds the menu, 14 resets the fade, and 16 loads the HUD and message layout. Later steps
     * use objects made by earlier ones, so the order matters.
     */
    private void initStage() {
        if (Game.stageTick == 1) {
            // Frees whatever the previous level left before anything new is created, since the
            // level objects and several images are static or reached through context.
            releaseStage();
            this.tilemap = new TileMap2();
            initScrollBounds();
            resetFlags();
            // GameLogic is created here, before the actors at step 3 and the cursor at step 8,
            // which take the same context.
            this.context.logic = new GameLogic(this.context);
            this.context.logic.start();
        }
        if (Game.stageTick == 2) {
            arrowImage = new Bitmap();
            arrowImage.load(6144);
            hintImage = new Bitmap();
            hintImage.load(6145);
        }
        if (Game.stageTick == 3) {
            this.context.actors = new LevelActors(this.context);
            this.context.actors.init();
        }
        // Each case repeats the same sequence with its own enemy table, map id and start position.
        // Level 0 has no platform step. Levels 3 and 9 set the backdrop at step 9 instead of 10,
        // and level 9 loads no platforms. Levels 4 and 5 load a fixed tile-sheet id instead of the
        // Tables entry.
        switch (Game.levelIndex) {
            case 0:
                if (Game.stageTick == 5) {
                    this.context.enemies = new EnemyManager(this.context);
                    this.context.enemies.load(CellTypes.level0Enemies);
                    // The enemy manager is told the level index so its behaviour can follow the
                    // level being loaded.
                    this.context.enemies.setStage((byte) Game.levelIndex);
                }
                if (Game.stageTick == 6) {
                    tileMapImage = new Bitmap();
                    tileMapImage.load(Tables.tileSheetIds[Game.levelIndex]);
                }
                if (Game.stageTick == 7) {
                    this.tilemap.load(17409);
                    // The start position is set right after the map it refers to has loaded.
                    Game.setStartPos((short) 2, (short) 44);
                }
                if (Game.stageTick == 8) {
                    // The loader is created first because the Cursor constructor takes it. After
                    // the cursor has read its data, the loader is filled from that cursor.
                    this.context.loader = new AnimationLoader();
                    this.context.cursor = new Cursor(this.context, this.context.loader);
                    this.context.cursor.load(17411);
                    this.context.loader.load(this.context.cursor);
                }
                if (Game.stageTick == 10) {
                    if (Game.hasExtraLayer) {
                        this.backImage = new Bitmap();
                        this.backImage.load(14337);
                    }
                    // Levels 0 to 2 use colorLight, 3 to 5 colorMid, 6 and 7 colorDark, and 8 and
                    // 9 colorBlack.
                    this.backdropColor = this.colorLight;
                }
                if (Game.stageTick == 11) {
                    this.context.cards = new CardLevel(this.context);
                    // Cards come last, at step 11, after enemies, cursor and platforms. Step 13
                    // then builds the menu, which reads soundOption from context.
                    this.context.cards.start();
                }
                break;
            case 1:
                if (Game.stageTick == 5) {
                    this.context.enemies = new EnemyManager(this.context);
                    this.context.enemies.load(CellTypes.level1Enemies);
                    this.context.enemies.setStage((byte) Game.levelIndex);
                }
                if (Game.stageTick == 6) {
                    tileMapImage = new Bitmap();
                    tileMapImage.load(Tables.tileSheetIds[Game.levelIndex]);
                }
                if (Game.stageTick == 7) {
                    this.tilemap.load(18433);
                    Game.setStartPos((short) 2, (short) 44);
                }
                if (Game.stageTick == 8) {
                    this.context.loader = new AnimationLoader();
                    this.context.cursor = new Cursor(this.context, this.context.loader);
                    this.context.cursor.load(18434);
                    this.context.loader.load(this.context.cursor);
                }
                if (Game.stageTick == 9) {
                    // Platforms are created only for levels 1 to 8. context.platforms stays null
                    // on levels 0 and 9, and updateCamera, handleKey and paint all check for that.
                    this.context.platforms = new PlatformManager(this.context);
                    this.context.platforms.loadLevel();
                }
                if (Game.stageTick == 10) {
                    if (Game.hasExtraLayer) {
                        this.backImage = new Bitmap();
                        this.backImage.load(14337);
                    }
                    this.backdropColor = this.colorLight;
                }
                if (Game.stageTick == 11) {
                    this.context.cards = new CardLevel(this.context);
                    this.context.cards.start();
                }
                break;
            case 2:
                if (Game.stageTick == 5) {
                    this.context.enemies = new EnemyManager(this.context);
                    this.context.enemies.load(CellTypes.level2Enemies);
                    this.context.enemies.setStage((byte) Game.levelIndex);
                }
                if (Game.stageTick == 6) {
                    tileMapImage = new Bitmap();
                    tileMapImage.load(Tables.tileSheetIds[Game.levelIndex]);
                }
                if (Game.stageTick == 7) {
                    this.tilemap.load(19457);
                    Game.setStartPos((short) 15, (short) 31);
                }
                if (Game.stageTick == 8) {
                    this.context.loader = new AnimationLoader();
                    this.context.cursor = new Cursor(this.context, this.context.loader);
                    this.context.cursor.load(19458);
                    this.context.loader.load(this.context.cursor);
                }
                if (Game.stageTick == 9) {
                    this.context.platforms = new PlatformManager(this.context);
                    this.context.platforms.loadLevel();
                }
                if (Game.stageTick == 10) {
                    if (Game.hasExtraLayer) {
                        this.backImage = new Bitmap();
                        this.backImage.load(14337);
                    }
                    this.backdropColor = this.colorLight;
                }
                if (Game.stageTick == 11) {
                    this.context.cards = new CardLevel(this.context);
                    this.context.cards.start();
                }
                break;
            case 3:
                if (Game.stageTick == 5) {
                    this.context.enemies = new EnemyManager(this.context);
                    this.context.enemies.load(CellTypes.level3Enemies);
                    this.context.enemies.setStage((byte) Game.levelIndex);
                }
                if (Game.stageTick == 6) {
                    tileMapImage = new Bitmap();
                    tileMapImage.load(Tables.tileSheetIds[Game.levelIndex]);
                }
                if (Game.stageTick == 7) {
                    this.tilemap.load(20481);
                    Game.setStartPos((short) 2, (short) 28);
                }
                if (Game.stageTick == 8) {
                    this.context.loader = new AnimationLoader();
                    this.context.cursor = new Cursor(this.context, this.context.loader);
                    this.context.cursor.load(20482);
                    this.context.loader.load(this.context.cursor);
                }
                if (Game.stageTick == 9) {
                    if (Game.hasExtraLayer) {
                        this.backImage = new Bitmap();
                        this.backImage.load(14337);
                    }
                    this.backdropColor = this.colorMid;
                }
                if (Game.stageTick == 10) {
                    this.context.platforms = new PlatformManager(this.context);
                    this.context.platforms.loadLevel();
                }
                if (Game.stageTick == 11) {
                    this.context.cards = new CardLevel(this.context);
                    this.context.cards.start();
                }
                break;
            case 4:
                if (Game.stageTick == 5) {
                    this.context.enemies = new EnemyManager(this.context);
                    this.context.enemies.load(CellTypes.level4Enemies);
                    this.context.enemies.setStage((byte) Game.levelIndex);
                }
                if (Game.stageTick == 6) {
                    tileMapImage = new Bitmap();
                    // Levels 4 and 5 share this sheet id instead of reading Tables.tileSheetIds.
                    tileMapImage.load(3076);
                }
                if (Game.stageTick == 7) {
                    this.tilemap.load(21505);
                    Game.setStartPos((short) 3, (short) 61);
                }
                if (Game.stageTick == 8) {
                    this.context.loader = new AnimationLoader();
                    this.context.cursor = new Cursor(this.context, this.context.loader);
                    this.context.cursor.load(21506);
                    this.context.loader.load(this.context.cursor);
                }
                if (Game.stageTick == 9) {
                    this.context.platforms = new PlatformManager(this.context);
                    this.context.platforms.loadLevel();
                }
                if (Game.stageTick == 10) {
                    if (Game.hasExtraLayer) {
                        this.backImage = new Bitmap();
                        this.backImage.load(14337);
                    }
                    this.backdropColor = this.colorMid;
                }
                if (Game.stageTick == 11) {
                    this.context.cards = new CardLevel(this.context);
                    this.context.cards.start();
                }
                break;
            case 5:
                if (Game.stageTick == 5) {
                    this.context.enemies = new EnemyManager(this.context);
                    this.context.enemies.load(CellTypes.level5Enemies);
                    this.context.enemies.setStage((byte) Game.levelIndex);
                }
                if (Game.stageTick == 6) {
                    tileMapImage = new Bitmap();
                    tileMapImage.load(3076);
                }
                if (Game.stageTick == 7) {
                    this.tilemap.load(22529);
                    Game.setStartPos((short) 1, (short) 57);
                }
                if (Game.stageTick == 8) {
                    this.context.loader = new AnimationLoader();
                    this.context.cursor = new Cursor(this.context, this.context.loader);
                    this.context.cursor.load(22530);
                    this.context.loader.load(this.context.cursor);
                }
                if (Game.stageTick == 9) {
                    this.context.platforms = new PlatformManager(this.context);
                    this.context.platforms.loadLevel();
                }
                if (Game.stageTick == 10) {
                    if (Game.hasExtraLayer) {
                        this.backImage = new Bitmap();
                        this.backImage.load(14337);
                    }
                    this.backdropColor = this.colorMid;
                }
                if (Game.stageTick == 11) {
                    this.context.cards = new CardLevel(this.context);
                    this.context.cards.start();
                }
                break;
            case 6:
                if (Game.stageTick == 5) {
                    this.context.enemies = new EnemyManager(this.context);
                    this.context.enemies.load(CellTypes.level6Enemies);
                    this.context.enemies.setStage((byte) Game.levelIndex);
                }
                if (Game.stageTick == 6) {
                    tileMapImage = new Bitmap();
                    tileMapImage.load(Tables.tileSheetIds[Game.levelIndex]);
                }
                if (Game.stageTick == 7) {
                    this.tilemap.load(23553);
                    Game.setStartPos((short) 2, (short) 35);
                }
                if (Game.stageTick == 8) {
                    this.context.loader = new AnimationLoader();
                    this.context.cursor = new Cursor(this.context, this.context.loader);
                    this.context.cursor.load(23554);
                    this.context.loader.load(this.context.cursor);
                }
                if (Game.stageTick == 9) {
                    this.context.platforms = new PlatformManager(this.context);
                    this.context.platforms.loadLevel();
                }
                if (Game.stageTick == 10) {
                    if (Game.hasExtraLayer) {
                        this.backImage = new Bitmap();
                        this.backImage.load(3074);
                    }
                    this.backdropColor = this.colorDark;
                }
                if (Game.stageTick == 11) {
                    this.context.cards = new CardLevel(this.context);
                    this.context.cards.start();
                }
                break;
            case 7:
                if (Game.stageTick == 5) {
                    this.context.enemies = new EnemyManager(this.context);
                    this.context.enemies.load(CellTypes.level7Enemies);
                    this.context.enemies.setStage((byte) Game.levelIndex);
                }
                if (Game.stageTick == 6) {
                    tileMapImage = new Bitmap();
                    tileMapImage.load(Tables.tileSheetIds[Game.levelIndex]);
                }
                if (Game.stageTick == 7) {
                    this.tilemap.load(24577);
                    Game.setStartPos((short) 2, (short) 26);
                }
                if (Game.stageTick == 8) {
                    this.context.loader = new AnimationLoader();
                    this.context.cursor = new Cursor(this.context, this.context.loader);
                    this.context.cursor.load(24578);
                    this.context.loader.load(this.context.cursor);
                }
                if (Game.stageTick == 9) {
                    this.context.platforms = new PlatformManager(this.context);
                    this.context.platforms.loadLevel();
                }
                if (Game.stageTick == 10) {
                    if (Game.hasExtraLayer) {
                        this.backImage = new Bitmap();
                        this.backImage.load(3074);
                    }
                    this.backdropColor = this.colorDark;
                }
                if (Game.stageTick == 11) {
                    this.context.cards = new CardLevel(this.context);
                    this.context.cards.start();
                }
                break;
            case 8:
                if (Game.stageTick == 5) {
                    this.context.enemies = new EnemyManager(this.context);
                    this.context.enemies.load(CellTypes.level8Enemies);
                    this.context.enemies.setStage((byte) Game.levelIndex);
                }
                if (Game.stageTick == 6) {
                    tileMapImage = new Bitmap();
                    tileMapImage.load(Tables.tileSheetIds[Game.levelIndex]);
                }
                if (Game.stageTick == 7) {
                    this.tilemap.load(25601);
                    Game.setStartPos((short) 81, (short) 27);
                }
                if (Game.stageTick == 8) {
                    this.context.loader = new AnimationLoader();
                    this.context.cursor = new Cursor(this.context, this.context.loader);
                    this.context.cursor.load(25602);
                    this.context.loader.load(this.context.cursor);
                }
                if (Game.stageTick == 9) {
                    this.context.platforms = new PlatformManager(this.context);
                    this.context.platforms.loadLevel();
                }
                if (Game.stageTick == 10) {
                    if (Game.hasExtraLayer) {
                        this.backImage = new Bitmap();
                        this.backImage.load(14336);
                    }
                    this.backdropColor = this.colorBlack;
                }
                if (Game.stageTick == 11) {
                    this.context.cards = new CardLevel(this.context);
                    this.context.cards.start();
                }
                break;
            case 9:
                if (Game.stageTick == 5) {
                    this.context.enemies = new EnemyManager(this.context);
                    this.context.enemies.load(CellTypes.level9Enemies);
                    this.context.enemies.setStage((byte) Game.levelIndex);
                }
                if (Game.stageTick == 6) {
                    tileMapImage = new Bitmap();
                    tileMapImage.load(Tables.tileSheetIds[Game.levelIndex]);
                }
                if (Game.stageTick == 7) {
                    this.tilemap.load(26625);
                    Game.setStartPos((short) 76, (short) 18);
                }
                if (Game.stageTick == 8) {
                    this.context.loader = new AnimationLoader();
                    this.context.cursor = new Cursor(this.context, this.context.loader);
                    this.context.cursor.load(26626);
                    this.context.loader.load(this.context.cursor);
                }
                if (Game.stageTick == 9) {
                    if (Game.hasExtraLayer) {
                        this.backImage = new Bitmap();
                        this.backImage.load(14336);
                    }
                    this.backdropColor = this.colorBlack;
                }
                if (Game.stageTick == 11) {
                    this.context.cards = new CardLevel(this.context);
                    this.context.cards.start();
                }
                break;
            default:
                break;
        }
        // Cut the tile sheet into single tiles
        if (Game.stageTick == 6 && Game.hasMapImage) {
            // Cuts the sheet into tiles in row order. A 128x64 sheet with 16x16 tiles gives
            // tilesPerRow 8 and 4 * 8 = 32 tiles; tile 10 is copied from x = (10 % 8) * 16 = 32, y
            // = (10 / 8) * 16 = 16. Any leftover pixels at the right or bottom edge are dropped by
            // the integer division.
            tilesPerRow = tileMapImage.width / TileMap2.tileWidth;
            mapTiles = new Bitmap[tileMapImage.height / TileMap2.tileHeight * tilesPerRow];
            for (int i = 0; i < mapTiles.length; i++) {
                mapTiles[i] = new Bitmap();
                Bitmap.copyRegion(tileMapImage, mapTiles[i], i % tilesPerRow * TileMap2.tileWidth, i / tilesPerRow * TileMap2.tileHeight, TileMap2.tileWidth, TileMap2.tileHeight);
            }
            // The sheet is freed once cut, so only mapTiles stay loaded. Without hasMapImage the
            // sheet stays loaded until releaseStage.
            tileMapImage.destroy();
            tileMapImage = null;
        }
        // The pause menu is built on step 13, after the logic and cards exist, because showPage(0)
        // reads context.soundOption.
        if (Game.stageTick == 13) {
            // Five pages: 0 is the pause root, 1 to 3 are text pages reached from it, and 4 is
            // level select.
            menu = new ItemList();
            menu.init(5);
            showPage(0, true);
            // The frame image is loaded once; releaseStage does not free it, so later loads reuse
            // it.
            if (ItemList.frameImage == null) {
                ItemList.frameImage = new Bitmap();
                ItemList.frameImage.load(2054);
            }
        }
        if (Game.stageTick == 14) {
            Game.fadeDone = false;
            Game.fadeTimer = 0;
        }
        if (Game.stageTick == 16) {
            // The HUD image is loaded only when missing. releaseStage destroys it, so each fresh
            // load reloads it here.
            if (Game.hudImage == null) {
                Game.hudImage = new Bitmap();
                Game.hudImage.load(6148);
            }
            // The message layout comes after the HUD, at the final step, so the portraits are in
            // place before any message can open once play starts.
            initLayout();
            ResourceLoader.reset();
        }
        // Every step leaves uiState at 0, so the level starts in normal play once the transition
        // ends.
        Game.uiState = 0;
    }

    /**
     * Replays a level without freeing it. The map, cursor data, enemy table and start position are
     * reloaded into the objects initStage made, and logic, actors and cards are reset in place. It
     * therefore needs initStage to have run for the same levelIndex. It follows the same stageTick
     * scheme, but the fade reset and message layout both run at step 14.
     */
    private void restartStage() {
        if (Game.stageTick == 1) {
            initScrollBounds();
            resetFlags();
            this.context.logic.reset();
        }
        if (Game.stageTick == 3) {
            this.context.actors.reset();
        }
        switch (Game.levelIndex) {
            case 0:
                if (Game.stageTick == 7) {
                    this.tilemap.load(17409);
                    Game.setStartPos((short) 2, (short) 44);
                }
                if (Game.stageTick == 9) {
                    this.context.cursor.load(17411);
                }
                if (Game.stageTick == 10) {
                    this.context.enemies.load(CellTypes.level0Enemies);
                }
                if (Game.stageTick == 11) {
                    this.context.cards.reset();
                }
                break;
            case 1:
                if (Game.stageTick == 7) {
                    this.tilemap.load(18433);
                    Game.setStartPos((short) 2, (short) 34);
                }
                if (Game.stageTick == 9) {
                    this.context.cursor.load(18434);
                }
                if (Game.stageTick == 10) {
                    this.context.enemies.load(CellTypes.level1Enemies);
                }
                if (Game.stageTick == 11) {
                    this.context.cards.reset();
                }
                break;
            case 2:
                if (Game.stageTick == 7) {
                    this.tilemap.load(19457);
                    Game.setStartPos((short) 15, (short) 31);
                }
                if (Game.stageTick == 9) {
                    this.context.cursor.load(19458);
                }
                if (Game.stageTick == 10) {
                    this.context.enemies.load(CellTypes.level2Enemies);
                }
                if (Game.stageTick == 11) {
                    this.context.cards.reset();
                }
                break;
            case 3:
                // Only levels 3, 5 and 6 reset their platforms here: level 3 at step 4, and levels
                // 5 and 6 at step 5.
                if (Game.stageTick == 4) {
                    this.context.platforms.reset();
                }
                if (Game.stageTick == 7) {
                    this.tilemap.load(20481);
                    Game.setStartPos((short) 2, (short) 28);
                }
                if (Game.stageTick == 9) {
                    this.context.cursor.load(20482);
                }
                if (Game.stageTick == 10) {
                    this.context.enemies.load(CellTypes.level3Enemies);
                }
                if (Game.stageTick == 11) {
                    this.context.cards.reset();
                }
                break;
            case 4:
                if (Game.stageTick == 7) {
                    this.tilemap.load(21505);
                    Game.setStartPos((short) 3, (short) 61);
                }
                if (Game.stageTick == 9) {
                    this.context.cursor.load(21506);
                }
                if (Game.stageTick == 10) {
                    this.context.enemies.load(CellTypes.level4Enemies);
                }
                if (Game.stageTick == 11) {
                    this.context.cards.reset();
                }
                break;
            case 5:
                if (Game.stageTick == 5) {
                    this.context.platforms.reset();
                }
                if (Game.stageTick == 7) {
                    this.tilemap.load(22529);
                    Game.setStartPos((short) 1, (short) 57);
                }
                if (Game.stageTick == 9) {
                    this.context.cursor.load(22530);
                }
                if (Game.stageTick == 10) {
                    this.context.enemies.load(CellTypes.level5Enemies);
                }
                if (Game.stageTick == 11) {
                    this.context.cards.reset();
                }
                break;
            case 6:
                if (Game.stageTick == 5) {
                    this.context.platforms.reset();
                }
                if (Game.stageTick == 7) {
                    this.tilemap.load(23553);
                    Game.setStartPos((short) 2, (short) 35);
                }
                if (Game.stageTick == 9) {
                    this.context.cursor.load(23554);
                }
                if (Game.stageTick == 10) {
                    this.context.enemies.load(CellTypes.level6Enemies);
                }
                if (Game.stageTick == 11) {
                    this.context.cards.reset();
                }
                break;
            case 7:
                if (Game.stageTick == 7) {
                    this.tilemap.load(24577);
                    Game.setStartPos((short) 2, (short) 26);
                }
                if (Game.stageTick == 9) {
                    this.context.cursor.load(24578);
                }
                if (Game.stageTick == 10) {
                    this.context.enemies.load(CellTypes.level7Enemies);
                }
                if (Game.stageTick == 11) {
                    this.context.cards.reset();
                }
                break;
            case 8:
                if (Game.stageTick == 7) {
                    this.tilemap.load(25601);
                    Game.setStartPos((short) 81, (short) 27);
                }
                if (Game.stageTick == 9) {
                    this.context.cursor.load(25602);
                }
                if (Game.stageTick == 10) {
                    this.context.enemies.load(CellTypes.level8Enemies);
                }
                if (Game.stageTick == 11) {
                    this.context.cards.reset();
                }
                break;
            case 9:
                if (Game.stageTick == 7) {
                    this.tilemap.load(26625);
                    Game.setStartPos((short) 76, (short) 18);
                }
                if (Game.stageTick == 9) {
                    this.context.cursor.load(26626);
                }
                if (Game.stageTick == 10) {
                    this.context.enemies.load(CellTypes.level9Enemies);
                }
                if (Game.stageTick == 11) {
                    this.context.cards.reset();
                }
                break;
            default:
                break;
        }
        // Recreates the message view and reloads the portraits for the current level, then resets
        // the fade so the restarted level opens without one in progress.
        if (Game.stageTick == 14) {
            Game.fadeDone = false;
            Game.fadeTimer = 0;
            initLayout();
            ResourceLoader.reset();
        }
        Game.uiState = 0;
    }

    /**
     * Frees every stage resource and can be called more than once in a row. Each field is
     * null-checked and then cleared. The static portrait and marker images are destroyed here, so
     * initLayout must run again before dialogs are shown.
     */
    private void releaseStage() {
        if (this.context.logic != null) {
            this.context.logic.release();
            this.context.logic = null;
        }
        if (arrowImage != null) {
            arrowImage.destroy();
            arrowImage = null;
        }
        if (hintImage != null) {
            hintImage.destroy();
            hintImage = null;
        }
        if (this.context.actors != null) {
            this.context.actors.release();
            this.context.actors = null;
        }
        if (this.context.platforms != null) {
            // Platform entries are cleared only up to platformCount. The image and the array are
            // dropped before the manager itself.
            PlatformManager platformManager = this.context.platforms;
            if (platformManager.image != null) {
                platformManager.image.destroy();
                platformManager.image = null;
            }
            if (platformManager.platforms != null) {
                for (int i = 0; i < platformManager.platformCount; i++) {
                    Platform platform = platformManager.platforms[i];
                    platform.position = null;
                    platform.hitbox = null;
                    platformManager.platforms[i] = null;
                }
                platformManager.platforms = null;
            }
            this.context.platforms = null;
        }
        // backImage is destroyed only under hasExtraLayer, the same condition initStage loads it
        // under.
        if (Game.hasExtraLayer && this.backImage != null) {
            this.backImage.destroy();
            this.backImage = null;
        }
        // mapTiles exists only when hasMapImage was set at load step 6.
        if (Game.hasMapImage && mapTiles != null) {
            for (int i = 0; i < mapTiles.length; i++) {
                mapTiles[i].destroy();
            }
            mapTiles = null;
        }
        if (tileMapImage != null) {
            tileMapImage.destroy();
            tileMapImage = null;
        }
        // TileMap2.release is static. It runs once here when a tile map object exists, and the
        // object is then dropped.
        if (this.tilemap != null) {
            TileMap2.release();
            this.tilemap = null;
        }
        // Clears the group array, then the per-cell frame arrays and the cell array of every
        // block, before the loader itself is dropped.
        if (this.context.loader != null) {
            AnimationLoader animationLoader = this.context.loader;
            if (animationLoader.groups != null) {
                for (int i = 0; i < animationLoader.groupCount; i++) {
                    if (animationLoader.groups[i] != null) {
                        animationLoader.groups[i] = null;
                    }
                }
                animationLoader.groups = null;
            }
            if (animationLoader.blocks != null) {
                int length = animationLoader.blocks.length;
                for (int i = 0; i < length; i++) {
                    // The number of cells in a block is its width field, which is set to 0 once
                    // the frames are cleared.
                    int cellCount = animationLoader.blocks[i].width;
                    for (int j = 0; j < cellCount; j++) {
                        if (animationLoader.blocks[i].cells[j].frames != null) {
                            animationLoader.blocks[i].cells[j].frames = null;
                        }
                    }
                    animationLoader.blocks[i].width = 0;
                    if (animationLoader.blocks[i].cells != null) {
                        animationLoader.blocks[i].cells = null;
                    }
                }
                animationLoader.blocks = null;
            }
            this.context.loader = null;
        }
        // The cursor gets both release and destroy before the reference is cleared.
        if (this.context.cursor != null) {
            this.context.cursor.release();
            this.context.cursor.destroy();
            this.context.cursor = null;
        }
        // Enemies are cleared and their players released before the manager is dropped.
        if (this.context.enemies != null) {
            this.context.enemies.clearEnemies();
            this.context.enemies.releasePlayers();
            this.context.enemies = null;
        }
        if (this.context.cards != null) {
            this.context.cards.release();
            this.context.cards = null;
        }
        if (portraitOne != null) {
            portraitOne.destroy();
            portraitOne = null;
        }
        if (portraitTwo != null) {
            portraitTwo.destroy();
            portraitTwo = null;
        }
        if (portraitFive != null) {
            portraitFive.destroy();
            portraitFive = null;
        }
        if (portraitFour != null) {
            portraitFour.destroy();
            portraitFour = null;
        }
        if (portraitSix != null) {
            portraitSix.destroy();
            portraitSix = null;
        }
        if (Game.hudImage != null) {
            Game.hudImage.destroy();
            Game.hudImage = null;
        }
        if (panelImage != null) {
            panelImage.destroy();
            panelImage = null;
        }
        if (markerImage != null) {
            markerImage.destroy();
            markerImage = null;
        }
        // Dropping levelSheet makes drawFade reload it and rebuild slotRects at the next uiState 5
        // fade.
        this.levelSheet = null;
        this.slotRects = null;
        ResourceLoader.reset();
        ResourceLoader.reset();
    }

    /**
     * Key codes come in pairs: 1/18 clear upPressed, 2/20 leftPressed, 5/22 rightPressed and 6/24
     * downPressed, and 21 clears actionPressed. A flag is cleared only when logic exists, because
     * releaseStage sets it to null while a level is unloaded.
     */
    protected final void handleKeyReleased(int key) {
        switch (key) {
            case 1:
            case 18:
                if (this.context.logic != null) {
                    this.context.logic.upPressed = false;
                    return;
                }
                break;
            case 2:
            case 20:
                if (this.context.logic != null) {
                    this.context.logic.leftPressed = false;
                    return;
                }
                break;
            case 5:
            case 22:
                if (this.context.logic != null) {
                    this.context.logic.rightPressed = false;
                    return;
                }
                break;
            case 6:
            case 24:
                if (this.context.logic != null) {
                    this.context.logic.downPressed = false;
                }
                break;
            case 21:
                if (this.context.logic != null) {
                    this.context.logic.actionPressed = false;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keys go to one of three handlers: the pause menu while inDialog, the tutorial overlay in
     * uiState 8 once the transition is cleared, and otherwise the gameplay switch. Most gameplay
     * cases are further gated by uiState, ammo and touchMode.
     */
    protected final void handleKey(int key) {
        if (inDialog) {
            switch (key) {
                case 1:
                case 18:
                    // Up and down move the selection only on pages other than 1 and 3; those two
                    // text pages swallow them.
                    if (this.menuIndex != 1 && this.menuIndex != 3) {
                        menu.moveUp(this.menuIndex);
                        return;
                    }
                    return;
                case 6:
                case 24:
                    if (this.menuIndex != 1 && this.menuIndex != 3) {
                        menu.moveDown(this.menuIndex);
                        return;
                    }
                    return;
                case 21:
                // Codes 21 and 27 both confirm on page 0, but pages 1 and 3 act only on 27 and
                // return early for 21.
                case 27:
                    // On the root page the action comes from the selected slot's text id. Ids 24
                    // and 25 toggle soundOption, which is also shown as a label on page 0. Id 26
                    // closes the menu and clears every held direction, so no key stays stuck on
                    // resume.
                    if (this.menuIndex == 0) {
                        switch (menu.slots[menu.items[this.menuIndex].selectedIndex].textId) {
                            case 24:
                                this.context.soundOption = 25;
                                // Turning sound off stops what is playing. Turning it on stops
                                // current sounds and then plays sound 1 to confirm the change.
                                Game.soundEnabled = false;
                                GameScreen2.instance.stopSounds();
                                break;
                            case 25:
                                this.context.soundOption = 24;
                                Game.soundEnabled = true;
                                GameScreen2.instance.stopSounds();
                                GameScreen2.instance.playSound((byte) 1);
                                break;
                            case 26:
                                this.context.logic.leftPressed = false;
                                this.context.logic.rightPressed = false;
                                this.context.logic.upPressed = false;
                                this.context.logic.downPressed = false;
                                this.context.logic.actionPressed = false;
                                inDialog = false;
                                Game.timer.reset();
                                break;
                            default:
                                break;
                        }
                    } else if (this.menuIndex == 3) {
                        if (key == 21) {
                            return;
                        }
                        inDialog = false;
                        releaseStage();
                        requestTransition(2);
                    } else if (this.menuIndex == 1) {
                        if (key == 21) {
                            return;
                        }
                        inDialog = false;
                        // Setting stageTick to 0 with nextStage 1 makes paint replay restartStage
                        // from step 0, which restarts the level.
                        Game.stageTick = 0;
                        this.context.transitioning = true;
                        Game.nextStage = 1;
                        setPaused(false);
                        // The snapshot is loaded only when hasPauseImage is set. Key 21 destroys
                        // it when it dismisses the finished transition.
                        if (Game.hasPauseImage) {
                            this.context.pauseSnapshot = new Bitmap();
                            this.context.pauseSnapshot.load(5120);
                        }
                    }
                    // Whatever the key did, it then moves to the select target if there
                    // is one. Going to a different page passes true, which resets that page's
                    // list.
                    if (menu.hasSelectTarget(this.menuIndex)) {
                        int target;
                        boolean changed;
                        if ((target = menu.getSelectTarget(this.menuIndex)) != this.menuIndex) {
                            changed = true;
                        } else {
                            changed = false;
                        }
                        showPage(target, changed);
                    }
                    // ResourceLoader.reset runs after every confirm, whichever page handled it.
                    ResourceLoader.reset();
                    return;
                // On a menu page, key 29 goes to the page's back target without resetting that
                // page's list.
                case 29:
                    if (menu.hasBackTarget(this.menuIndex)) {
                        showPage(menu.getBackTarget(this.menuIndex), false);
                    }
                    ResourceLoader.reset();
                    break;
                default:
                    break;
            }
            return;
        }
        // The tutorial overlay takes all keys in uiState 8, but not while a transition is still
        // shown.
        if (Game.uiState == 8 && !this.context.transitioning) {
            this.overlay.handleKey(key);
            return;
        }
        switch (key) {
            case 1:
            case 18:
                // Gameplay direction keys act only once cards exist, from load step 11. In
                // free-look (uiState 1) they always set the flag that paint turns into camera
                // movement. In play they also need a uiState other than 6, ammo above 0 and
                // touchMode off. Up and down clear each other, so only one vertical flag is held.
                if (this.context.cards != null) {
                    if (Game.uiState == 1) {
                        this.context.logic.upPressed = true;
                        this.context.logic.downPressed = false;
                        return;
                    }
                    if (Game.uiState != 6 && this.context.logic.actor.ammo > 0 && !Game.touchMode) {
                        this.context.logic.upPressed = true;
                        this.context.logic.downPressed = false;
                        return;
                    }
                }
                break;
            case 2:
            case 20:
                if (this.context.cards != null) {
                    if (Game.uiState == 1) {
                        this.context.logic.leftPressed = true;
                    } else if (Game.uiState != 6 && this.context.logic.actor.ammo > 0 && !Game.touchMode) {
                        this.context.logic.leftPressed = true;
                    }
                }
                // In level select (uiState 7), left wraps from entry 0 to Game.unlockedLevels, and
                // right wraps from there back to 0. With unlockedLevels 3, entries 0 to 3 can be
                // chosen, and left from 0 lands on 3. The footer image is loaded again for the new
                // entry on every press.
                if (Game.uiState == 7) {
                    if (menu.items[this.menuIndex].selectedIndex == 0) {
                        menu.items[this.menuIndex].selectedIndex = Game.unlockedLevels;
                    } else {
                        menu.stepLeft(this.menuIndex);
                    }
                    menu.footerImage = new Bitmap();
                    menu.footerImage.load(menu.footerImageIds[menu.items[this.menuIndex].selectedIndex]);
                    return;
                }
                break;
            case 5:
            case 22:
                if (this.context.cards != null) {
                    if (Game.uiState == 1) {
                        this.context.logic.rightPressed = true;
                    } else if (Game.uiState != 6 && this.context.logic.actor.ammo > 0 && !Game.touchMode) {
                        this.context.logic.rightPressed = true;
                    }
                }
                if (Game.uiState == 7) {
                    if (menu.items[this.menuIndex].selectedIndex == Game.unlockedLevels) {
                        menu.items[this.menuIndex].selectedIndex = 0;
                    } else {
                        menu.stepRight(this.menuIndex);
                    }
                    menu.footerImage = new Bitmap();
                    menu.footerImage.load(menu.footerImageIds[menu.items[this.menuIndex].selectedIndex]);
                    return;
                }
                break;
            case 6:
            case 24:
                if (this.context.cards != null) {
                    if (Game.uiState == 1) {
                        this.context.logic.upPressed = false;
                        this.context.logic.downPressed = true;
                        return;
                    }
                    if (Game.uiState != 6 && this.context.logic.actor.ammo > 0 && !Game.touchMode) {
                        this.context.logic.upPressed = false;
                        this.context.logic.downPressed = true;
                    }
                }
                break;
            case 16:
                if (Game.uiState == 0 && this.context.logic.actor.state != 21 && this.context.logic.actor.state != 11) {
                    // Key 16 toggles sprinting. The flag is only set while the actor has health and
                    // ammo left, but it can always be cleared.
                    if (GameLogic.sprinting) {
                        GameLogic.sprinting = false;
                        return;
                    }
                    if (this.context.logic.actor.health > 0 && this.context.logic.actor.ammo > 0) {
                        GameLogic.sprinting = true;
                        return;
                    }
                }
                break;
            case 17:
                // Keys 17 and 19 act only in play, with ammo, outside touch mode and in actor
                // state 0 or 1. Key 17 sets direction 1 with flipped true, and key 19 sets
                // direction 0 with flipped false. Both drop any queued combo and start animation 4
                // from the offset getSwitchOffset gives for the current state and frame.
                if (Game.uiState == 0 && this.context.logic.actor.ammo > 0 && !Game.touchMode && (this.context.logic.actor.state == 1 || this.context.logic.actor.state == 0)) {
                    GameLogic.comboQueued = false;
                    this.context.logic.actor.direction = 1;
                    this.context.logic.actor.flipped = true;
                    this.context.animOffset = this.context.logic.animations.getSwitchOffset(this.context.logic.actor.state, this.context.logic.actor.frame, 4, this.context.logic.actor.flipped);
                    this.context.startAnim(4, this.context.animOffset);
                    return;
                }
                break;
            case 19:
                if (!Game.touchMode && Game.uiState == 0 && this.context.logic.actor.ammo > 0 && (this.context.logic.actor.state == 1 || this.context.logic.actor.state == 0)) {
                    GameLogic.comboQueued = false;
                    this.context.logic.actor.direction = 0;
                    this.context.logic.actor.flipped = false;
                    this.context.animOffset = this.context.logic.animations.getSwitchOffset(this.context.logic.actor.state, this.context.logic.actor.frame, 4, this.context.logic.actor.flipped);
                    this.context.startAnim(4, this.context.animOffset);
                    return;
                }
                break;
            case 21:
                // Once loading has finished (transitionDone), key 21 dismisses the load screen.
                // Clearing transitioning lets paint run gameplay again, and the snapshot taken for
                // the load is destroyed.
                if (this.context.transitioning && this.context.transitionDone) {
                    this.context.transitioning = false;
                    this.context.transitionDone = false;
                    if (Game.hasPauseImage) {
                        this.context.pauseSnapshot.destroy();
                    }
                    ResourceLoader.reset();
                    return;
                }
                // In play, an actor in state 0 first offers the press to cards.checkHit. If that
                // does not consume it and ammo remains, states 13, 14, 15, 17 and 18 start
                // animation 16, and every other state sets actionPressed unless touchMode is on.
                // Outside uiState 0 the key confirms the current dialog through updateDialog.
                if (Game.uiState == 0) {
                    boolean handled = false;
                    if (this.context.logic.actor.state == 0) {
                        handled = this.context.cards.checkHit();
                    }
                    if (!handled && this.context.logic.actor.ammo > 0) {
                        if (this.context.logic.actor.state != 14 && this.context.logic.actor.state != 15 && this.context.logic.actor.state != 13 && this.context.logic.actor.state != 18
                                && this.context.logic.actor.state != 17) {
                            if (!Game.touchMode) {
                                if (this.context.platforms != null) {
                                    this.context.logic.actionPressed = true;
                                    return;
                                }
                                this.context.logic.actionPressed = true;
                                return;
                            }
                            break;
                        }
                        this.context.animOffset = this.context.logic.animations.getSwitchOffset(this.context.logic.actor.state, this.context.logic.actor.frame, 16, this.context.logic.actor.flipped);
                        this.context.startAnim(16, this.context.animOffset);
                        return;
                    }
                    break;
                }
                updateDialog();
                return;
            case 25:
                return;
            case 27:
                // In play, key 27 opens the pause menu. After the uiState 3 fade it restarts the
                // level the same way the menu's restart page does; in any other state it confirms
                // the dialog.
                if (Game.uiState == 0) {
                    inDialog = true;
                    showPage(0, true);
                    ResourceLoader.reset();
                    return;
                }
                if (Game.uiState == 3 && Game.fadeDone) {
                    inDialog = false;
                    Game.stageTick = 0;
                    this.context.transitioning = true;
                    Game.nextStage = 1;
                    setPaused(false);
                    if (Game.hasPauseImage) {
                        this.context.pauseSnapshot = new Bitmap();
                        this.context.pauseSnapshot.load(5120);
                    }
                    ResourceLoader.reset();
                    return;
                }
                updateDialog();
                return;
            case 29:
                if (Game.uiState == 0) {
                    // Key 29 enters free-look (state 1) and saves the camera. handleBackKey
                    // restores the saved position when free-look is left.
                    Game.uiState = 1;
                    this.savedCameraX = Game.cameraX;
                    this.savedCameraY = Game.cameraY;
                    return;
                }
                handleBackKey();
                return;
            default:
                break;
        }
    }

    /**
     * Handles a confirm in each dialog-like uiState. State 6 passes the press to the cards, and 9
     * pages or closes the message. State 2, after its fade, resumes play with animation 19. State
     * 5, after its fade, switches to stage 2 at level 9 and opens level select otherwise. State 7
     * starts the chosen level. In any other state the call only resets ResourceLoader.
     */
    private void updateDialog() {
        if (Game.uiState == 6) {
            this.context.cards.onPress();
        } else if (Game.uiState == 9) {
            // hasMore() true scrolls the text view to the next page, and false
            // closes the message. The close path then chains the follow-up messages.
            if (canvasView.hasMore()) {
                canvasView.scroll(2);
            } else {
                Game.uiState = 0;
                // A pending dialog with resumeDialog set opens message 125 with portrait six.
                // Because setDialogMode(6) changes dialogMode, the level follow-up below is
                // skipped when this happens.
                if (Game.pendingDialog) {
                    Game.pendingDialog = false;
                    if (Game.resumeDialog) {
                        Game.uiState = 9;
                        Cursor.messageIndex = 125;
                        setDialogMode((byte) 6);
                        Game.setFontStyle(canvasView.textArea, 1);
                        showMessage(Game.strings[Cursor.messageIndex].getBytes());
                    }
                }
                // A mode 2 message closed on level 2 is followed by message 127; on level 5 it is
                // followed by message 128.
                if (dialogMode == 2 && (Game.levelIndex == 2 || Game.levelIndex == 5)) {
                    if (Game.levelIndex == 2) {
                        Cursor.messageIndex = 127;
                    } else if (Game.levelIndex == 5) {
                        Cursor.messageIndex = 128;
                    }
                    Game.uiState = 9;
                    setDialogMode((byte) 6);
                    Game.setFontStyle(canvasView.textArea, 1);
                    showMessage(Game.strings[Cursor.messageIndex].getBytes());
                }
                // Closing a mode 3 message starts the animation of enemy 0 and puts dialogMode
                // back to 0.
                if (dialogMode == 3) {
                    startEnemyAnim();
                    dialogMode = 0;
                }
            }
        } else if (Game.uiState == 2 && Game.fadeDone) {
            // Resumes play: the fade is cleared and the actor switches to animation 19 from its
            // current state and frame.
            Game.fadeDone = false;
            Game.fadeTimer = 0;
            Game.uiState = 0;
            this.context.animOffset = this.context.logic.animations.getSwitchOffset(this.context.logic.actor.state, this.context.logic.actor.frame, 19, this.context.logic.actor.flipped);
            this.context.startAnim(19, this.context.animOffset);
        } else if (Game.uiState == 5 && Game.fadeDone) {
            // Level 9 is the last of the ten, so instead of opening level select the stage moves
            // to nextStage 2. paint then frees the level and creates the tutorial overlay at tick
            // 3.
            if (Game.levelIndex == 9) {
                GameScreen2.instance.stopSounds();
                Game.nextStage = 2;
                Game.stageTick = 0;
                this.context.transitioning = true;
                releaseStage();
                if (Game.hasPauseImage) {
                    this.context.pauseSnapshot = new Bitmap();
                    this.context.pauseSnapshot.load(5120);
                }
                ResourceLoader.reset();
                Game.uiState = 0;
            } else {
                // Any other level frees the stage and shows page 4, level select, in uiState 7.
                releaseStage();
                Game.uiState = 7;
                showPage(4, false);
            }
        } else if (Game.uiState == 7) {
            // The chosen entry becomes the new level index. Tables.typeTable picks which loader,
            // initStage or restartStage, paint runs for it.
            Game.levelIndex = menu.items[this.menuIndex].selectedIndex;
            GameScreen2.instance.stopSounds();
            Game.nextStage = Tables.typeTable[Game.levelIndex];
            Game.stageTick = 0;
            this.context.transitioning = true;
            // The menu images are freed before the new level starts loading. For level 0,
            // TutorialScreen.showingImage is set as well.
            menu.releaseImages();
            if (Game.levelIndex == 0) {
                TutorialScreen.showingImage = true;
            }
            if (Game.hasPauseImage) {
                this.context.pauseSnapshot = new Bitmap();
                this.context.pauseSnapshot.load(5120);
            }
            ResourceLoader.reset();
            Game.uiState = 0;
        }
        ResourceLoader.reset();
    }

    /**
     * Handles the back key by uiState. After the uiState 3 fade it leaves the scene, and in
     * free-look it restores the saved camera. In level select it frees everything and leaves, and
     * in uiState 6 it releases the card. In uiState 9 it closes a message that still has pages
     * left, skipping them, then runs the same follow-up chain as updateDialog.
     */
    private void handleBackKey() {
        if (Game.uiState == 3 && Game.fadeDone) {
            Game.fadeDone = false;
            Game.fadeTimer = 0;
            inDialog = false;
            releaseStage();
            requestTransition(2);
            return;
        }
        if (Game.uiState == 1) {
            Game.uiState = 0;
            Game.cameraX = this.savedCameraX;
            Game.cameraY = this.savedCameraY;
            return;
        }
        if (Game.uiState == 7) {
            menu.releaseImages();
            releaseStage();
            requestTransition(2);
            return;
        }
        if (Game.uiState == 6) {
            this.context.cards.onRelease();
            return;
        }
        if (Game.uiState == 9 && canvasView.hasMore()) {
            Game.uiState = 0;
            if (Game.pendingDialog) {
                Game.pendingDialog = false;
                if (Game.resumeDialog) {
                    Game.uiState = 9;
                    Cursor.messageIndex = 125;
                    setDialogMode((byte) 6);
                    Game.setFontStyle(canvasView.textArea, 1);
                    showMessage(Game.strings[Cursor.messageIndex].getBytes());
                }
            }
            if (dialogMode == 2 && (Game.levelIndex == 2 || Game.levelIndex == 5)) {
                if (Game.levelIndex == 2) {
                    Cursor.messageIndex = 127;
                } else if (Game.levelIndex == 5) {
                    Cursor.messageIndex = 128;
                }
                Game.uiState = 9;
                setDialogMode((byte) 6);
                Game.setFontStyle(canvasView.textArea, 1);
                showMessage(Game.strings[Cursor.messageIndex].getBytes());
            }
            if (dialogMode == 3) {
                startEnemyAnim();
                dialogMode = 0;
            }
        }
    }

    /**
     * Losing focus destroys the shared menu; only initStage step 13 creates it again.
     */
    public final void setFocus(boolean active) {
        if (!active) {
            menu.destroy();
        }
    }

    /**
     * Shows the given menu page. Any index outside 0 to itemCount - 1, including -1, clears both
     * menuIndex and prevMenuIndex instead. prevMenuIndex only changes when the page actually
     * changes, so returning to the same page keeps it.
     */
    private void showPage(int page, boolean resetList) {
        // The background image is dropped on every page change. Pages 1 to 3 reload it when
        // hasExtraLayer is set.
        if (menu != null) {
            // The background image is cleared here before the page index is checked, so it is
            // dropped even when the requested page is invalid.
            menu.backgroundImage = null;
        }
        if (page != -1 && page >= 0 && page < menu.itemCount) {
            if (page != this.menuIndex) {
                this.prevMenuIndex = this.menuIndex;
            }
            this.menuIndex = page;
            // Each page starts from a reset text view and panel, five visible rows, mode 0 and
            // default fonts and colours. The case below then overrides what it needs.
            Game.resetFont(Game.textView);
            Game.resetPanel(Game.textPanel);
            menu.visibleCount = 5;
            menu.mode = 0;
            ItemList.setFonts((byte) 1, (byte) 0, (byte) 0);
            menu.setColors(-1, -16777216);
            // resetList resets the page's list state. handleKey passes true only when moving to a
            // different page.
            if (resetList) {
                menu.items[page].reset();
            }
            menu.layoutVisible(5);
            switch (page) {
                case 0:
                    {
                        // The third label is soundOption, so the entry shows 24 or 25 depending on
                        // the last toggle.
                        int[] labels = {26, 27, this.context.soundOption, 29, 30};
                        // Links send entries 1, 3 and 4 to pages 1, 2 and 3; entry 0 gets -1, and
                        // entry 2 keeps the default 0.
                        int[] links = new int[5];
                        links[0] = -1;
                        links[1] = 1;
                        links[3] = 2;
                        links[4] = 3;
                        int length = labels.length;
                        menu.layoutVisible(length);
                        menu.setItems(page, labels, links, -1, -1, length, -1, -1, 0, -1);
                        menu.layoutItems(page, labels, length);
                        menu.minHeight = menu.getViewport().height;
                        menu.highlightColor = -65536;
                        menu.normalColor = -1;
                        this.panelWidth = 0;
                        // Padding is two line heights. panelHeight gives each of the five rows a
                        // line plus 2 pixels and adds one line of padding: with a 12-pixel line,
                        // (12 + 2) * 5 + 12 = 82.
                        int padding = 2 * FontTable.lineHeight(ItemList.itemFont);
                        for (int slot = 0; slot < length; slot++) {
                            if (this.panelWidth < menu.slots[slot].textWidth) {
                                this.panelWidth = menu.slots[slot].textWidth;
                            }
                        }
                        this.panelWidth += padding;
                        this.panelWidth = Game.screenWidth;
                        this.panelHeight = (FontTable.lineHeight(ItemList.itemFont) + 2) * length + (padding >> 1);
                        break;
                    }
                case 1:
                    {
                        // Pages 1, 2 and 3 load the overlay image only once and keep it. The
                        // background image also needs hasExtraLayer and was cleared at the top of
                        // showPage, so it is reloaded every time one of these pages is shown.
                        if (Game.overlayImage == null) {
                            Game.overlayImage = new Bitmap();
                            Game.overlayImage.load(2051);
                        }
                        if (Game.hasExtraLayer && menu.backgroundImage == null) {
                            menu.backgroundImage = new Bitmap();
                            menu.backgroundImage.load(2053);
                        }
                        ResourceLoader.reset();
                        // The selection starts at the page the menu came from, or 0 when there is
                        // none.
                        int selected = 0;
                        if (this.prevMenuIndex != -1) {
                            selected = this.prevMenuIndex;
                        }
                        byte[] bytes = Game.strings[9].getBytes();
                        ItemList.setFonts((byte) 0, (byte) 1, (byte) 1);
                        ItemList.titleFont = 0;
                        ItemList.itemFont = 0;
                        // The panel gets string 9 with flags 162 and no highlight; page 3 does the
                        // same with string 11. Only the strings and the select-target ids passed
                        // to setItems differ between them.
                        setPanelText(bytes, false, 162);
                        menu.minHeight = 0;
                        menu.setViewport(Game.viewport);
                        menu.setItems(page, null, null, 27, -2, 0, -1, selected, 2, 3);
                        Game.refreshCanvas(Game.textPanel.textArea);
                        this.panelWidth = Game.screenWidth;
                        this.panelHeight = Game.screenHeight;
                        break;
                    }
                case 2:
                    {
                        if (Game.overlayImage == null) {
                            Game.overlayImage = new Bitmap();
                            Game.overlayImage.load(2051);
                        }
                        if (Game.hasExtraLayer && menu.backgroundImage == null) {
                            menu.backgroundImage = new Bitmap();
                            menu.backgroundImage.load(2053);
                        }
                        ResourceLoader.reset();
                        byte[] bytes = Game.strings[22].getBytes();
                        ItemList.setFonts((byte) 0, (byte) 1, (byte) 1);
                        // Page 2 shows string 22 with highlighting on and flags 136, in the same
                        // colour for selected and normal entries.
                        setPanelText(bytes, true, 136);
                        ItemList.itemFont = 0;
                        Game.setFont(Game.textPanel.textArea, 1, -1);
                        menu.highlightColor = -16777216;
                        menu.normalColor = -16777216;
                        Game.setFontStyle(Game.textView, ItemList.itemFont);
                        // The text box sits under the overlay image with 5-pixel margins. On a
                        // 176x208 screen with a 40-pixel overlay and a 14-pixel font it is at x 5,
                        // y 45, with width 166 and height 154.
                        int areaHeight = Game.screenHeight - Game.overlayImage.height - Game.fontHeight;
                        Rect area = Game.makeRect(5, Game.overlayImage.height + 5, Game.screenWidth - 10, areaHeight);
                        Game.setTextBounds(Game.textPanel.textArea, area);
                        menu.setItems(page, null, null, 16, -2, 0, -1, 0, -1, 1);
                        this.panelWidth = Game.screenWidth;
                        this.panelHeight = Game.screenHeight;
                        break;
                    }
                case 3:
                    {
                        if (Game.overlayImage == null) {
                            Game.overlayImage = new Bitmap();
                            Game.overlayImage.load(2051);
                        }
                        if (Game.hasExtraLayer && menu.backgroundImage == null) {
                            menu.backgroundImage = new Bitmap();
                            menu.backgroundImage.load(2053);
                        }
                        ResourceLoader.reset();
                        int selected = 0;
                        if (this.prevMenuIndex != -1) {
                            selected = this.prevMenuIndex;
                        }
                        byte[] bytes = Game.strings[11].getBytes();
                        ItemList.setFonts((byte) 0, (byte) 1, (byte) 1);
                        ItemList.itemFont = 0;
                        ItemList.titleFont = 0;
                        setPanelText(bytes, false, 162);
                        menu.minHeight = 0;
                        menu.setViewport(Game.viewport);
                        menu.setItems(page, null, null, 30, -2, 0, -1, selected, 2, 3);
                        Game.refreshCanvas(Game.textPanel.textArea);
                        this.panelWidth = Game.screenWidth;
                        this.panelHeight = Game.screenHeight;
                        break;
                    }
                case 4:
                    {
                        // Ten labels, one per level, in level order, so an entry's selectedIndex
                        // is used directly as Game.levelIndex.
                        int[] levels = new int[]{42, 43, 44, 45, 46, 47, 48, 49, 50, 51};
                        int length = levels.length;
                        ItemList.setFonts((byte) 0, (byte) 0, (byte) 1);
                        menu.setItems(this.menuIndex, levels, null, -1, -1, length, -1, 0, 0, 6);
                        menu.layoutItems(this.menuIndex, levels, length);
                        // releaseStage runs here as well, so opening page 4 frees the current
                        // level before the level list images load.
                        releaseStage();
                        // The highlighted entry starts at the level after the one just finished,
                        // for example index 4 after level 3. It stays at 9 after the last level.
                        if (Game.levelIndex < 9) {
                            menu.items[this.menuIndex].selectedIndex = Game.levelIndex + 1;
                        } else {
                            menu.items[this.menuIndex].selectedIndex = Game.levelIndex;
                        }
                        menu.loadImages();
                        menu.mode = 1;
                        break;
                    }
                default:
                    break;
            }
            ResourceLoader.reset();
            return;
        }
        // Any page outside the menu leaves no page selected; both indexes become -1.
        this.menuIndex = -1;
        this.prevMenuIndex = -1;
    }

    /**
     * Fills the shared text panel from menu colours. With highlightOn set, the selected foreground
     * and background colours are passed on.
     */
    private static void setPanelText(byte[] text, boolean highlightOn, int textFlags) {
        // Sets the font and colours on the shared panel, then its text state: textFlags as given,
        // and either a 6-line limit with the menu's selected colours, or lineLimit 0 with both
        // highlight colours 0.
        Game.textPanel.textArea.copyStyleTo(Game.paintParams);
        Game.paintParams.fontId = ItemList.panelFont;
        Game.paintParams.colorIndex = menu.normalColor;
        Game.paintParams.color = menu.selectedBg;
        Game.textPanel.textArea.setStyle(Game.paintParams);
        Game.textPanel.readState(Game.state);
        Game.state.textFlags = textFlags;
        if (highlightOn) {
            Game.state.lineLimit = 6;
            Game.state.highlightFg = menu.selectedFg;
            Game.state.highlightBg = menu.selectedBg;
        } else {
            Game.state.highlightFg = 0;
            Game.state.highlightBg = 0;
            Game.state.lineLimit = 0;
        }
        Game.state.highlighted = false;
        Game.state.centred = false;
        Game.textPanel.applyState(Game.state);
        Game.textPanel.setText(text);
    }

    /**
     * Moves the camera so the actor stays inside the scroll edges, one axis at a time, then clamps
     * it to the map. Horizontally only the side the actor faces is checked. With direction 0 the
     * camera moves right once the actor passes leftScrollEdge; otherwise it moves left once the
     * actor's right edge falls below rightScrollEdge. Gaps under 10 pixels are closed at once;
     * larger ones move scrollSpeed pixels per frame.
     */
    private void updateCamera() {
        int startX = Game.cameraX;
        int startY = Game.cameraY;
        int relX = this.context.logic.actor.position.x - Game.cameraX;
        int relY = this.context.logic.actor.position.y - Game.cameraY;
        int width = this.context.logic.actor.position.width;
        int height = this.context.logic.actor.position.height;
        int step = 0;
        int minTarget = Game.minCameraTarget;
        // Two tiles, used as the distance from a screen edge at which the actor counts as too
        // close.
        int margin = TileMap2.tileWidth << 1;
        byte facing = this.context.logic.actor.direction;
        // scrollSpeed loses 1 per frame while above 10 and is cut back to 20 if it went higher.
        if (scrollSpeed > 10) {
            scrollSpeed--;
        }
        if (scrollSpeed > 20) {
            scrollSpeed = 20;
        }
        if (facing == 0) {
            if (relX > leftScrollEdge || relX < margin) {
                if (relX < margin) {
                    step = Math.abs(relX);
                } else if (relX > leftScrollEdge) {
                    step = Math.abs(relX - leftScrollEdge);
                }
                // Far from the edge: speed up scrolling gradually
                if (step >= 10) {
                    // With 16-pixel tiles, leftScrollEdge is 48. An actor at relX 60 gives step
                    // 12, which only moves scrollSpeed (10). At relX 80 the step is 32, more than
                    // 15 past 10, so scrollSpeed first grows to 12.
                    if (step - 10 > 5) {
                        scrollSpeed += 2;
                    }
                    step = scrollSpeed;
                }
                if (relX > leftScrollEdge) {
                    scrollCameraX(startX + step);
                } else if (relX < TileMap2.tileWidth << 1 && this.context.platforms != null && this.context.platforms.riding) {
                    // Follow the platform the actor rides on
                    Platform platform = this.context.platforms.platforms[PlatformManager.ridingIndex];
                    int shift = 0;
                    // While riding a platform near the screen side, the camera shifts by the
                    // platform speed: plus for platform direction 0 and minus for direction 1.
                    if (platform.direction == 0) {
                        shift = platform.speed;
                    } else if (platform.direction == 1) {
                        shift = -platform.speed;
                    }
                    scrollCameraX(Game.cameraX + shift);
                }
            }
        } else {
            int edgeX;
            // edgeX is the actor's right edge on screen. This branch mirrors the direction 0 case,
            // using rightScrollEdge and the margin from the right side of the screen.
            if ((edgeX = relX + width) < rightScrollEdge || edgeX > Game.screenWidth - width - margin) {
                if (edgeX > Game.screenWidth - margin) {
                    step = Math.abs(edgeX - Game.screenWidth);
                } else if (edgeX < rightScrollEdge) {
                    step = Math.abs(edgeX - rightScrollEdge);
                }
                if (step >= 10) {
                    if (step - 10 > 5) {
                        scrollSpeed += 2;
                    }
                    step = scrollSpeed;
                }
                if (edgeX < rightScrollEdge) {
                    scrollCameraX(startX - step);
                } else if (edgeX > Game.screenWidth - margin && this.context.platforms != null && this.context.platforms.riding) {
                    Platform platform = this.context.platforms.platforms[PlatformManager.ridingIndex];
                    int shift = 0;
                    if (platform.direction == 0) {
                        shift = platform.speed;
                    } else if (platform.direction == 1) {
                        shift = -platform.speed;
                    }
                    scrollCameraX(Game.cameraX + shift);
                }
            }
        }
        // dy is negative here, so the speed branch does not apply and the camera rises by the
        // whole gap. The move is skipped when cameraY is already 0 or would become negative.
        if (relY < topScrollEdge) {
            int dy = relY - topScrollEdge;
            if (startY > 0) {
                if (dy >= 10) {
                    if (dy - 10 > 5) {
                        scrollSpeed += 2;
                    }
                    dy = scrollSpeed;
                }
                if (startY + dy >= 0) {
                    Game.cameraY = startY + dy;
                }
            }
        }
        int cameraY = Game.cameraY;
        int screenY = this.context.logic.actor.position.y - Game.cameraY;
        // In actor state 7 the target drops by 10 per frame while it is above minTarget, so it can
        // end up to 9 below it: from 112 with minTarget 60 it goes 102, 92, 82, 72, 62, 52.
        // Otherwise it climbs back by 10 until it is within 10 of cameraBaseY, then snaps to it.
        if (this.context.logic.actor.state == 7) {
            if (cameraTargetY > minTarget) {
                cameraTargetY -= 10;
            }
        } else if (Math.abs(cameraTargetY - this.cameraBaseY) >= 10) {
            cameraTargetY += 10;
        } else {
            cameraTargetY = this.cameraBaseY;
        }
        // A low actor is followed at once, clamped to the map bottom. Upward recentring is limited
        // to 5 pixels per frame and only happens in state 0.
        if (screenY + height > cameraTargetY) {
            int dy = screenY + height - cameraTargetY;
            // The downward move is cut short so the bottom of the view stops at mapPixelHeight.
            if (cameraY + Game.screenHeight + dy >= TileMap2.mapPixelHeight) {
                dy = TileMap2.mapPixelHeight - cameraY - Game.screenHeight;
            }
            Game.cameraY = cameraY + dy;
        } else if (screenY + height < cameraTargetY && this.context.logic.actor.state == 0) {
            int dy;
            if ((dy = cameraTargetY - (screenY + height)) >= 5) {
                dy = 5;
            }
            if (cameraY > 0) {
                Game.cameraY = cameraY - dy;
            }
        }
        // The final clamps keep the camera inside the map, whatever the steps above did.
        if (Game.cameraY < 0) {
            Game.cameraY = 0;
        }
        if (Game.cameraX < 0) {
            Game.cameraX = 0;
        }
        if (Game.cameraX > TileMap2.mapPixelWidth - Game.screenWidth) {
            Game.cameraX = TileMap2.mapPixelWidth - Game.screenWidth;
        }
        if (Game.cameraY > TileMap2.mapPixelHeight - Game.screenHeight) {
            Game.cameraY = TileMap2.mapPixelHeight - Game.screenHeight;
        }
    }

    /**
     * Sets cameraX and clamps it to the range 0 to mapPixelWidth - screenWidth. Hitting either
     * bound resets scrollSpeed to 10, so the next scroll starts at the base speed.
     */
    private static void scrollCameraX(int x) {
        Game.cameraX = x;
        if (Math.abs(x) > TileMap2.mapPixelWidth - Game.screenWidth) {
            Game.cameraX = TileMap2.mapPixelWidth - Game.screenWidth;
            scrollSpeed = 10;
        }
        if (Game.cameraX < 0) {
            Game.cameraX = 0;
            scrollSpeed = 10;
        }
    }

    /**
     * The horizontal edges are three tiles in from each side, the top edge is scrollTopRows tiles
     * down, and the resting target is six tiles above the screen bottom. With 16-pixel tiles on a
     * 176x208 screen: left 48, right 128, target 208 - 96 = 112.
     */
    private void initScrollBounds() {
        leftScrollEdge = (short) (TileMap2.tileWidth * 3);
        rightScrollEdge = (short) (Game.screenWidth - TileMap2.tileWidth * 3);
        topScrollEdge = (short) (TileMap2.tileHeight * Game.scrollTopRows);
        cameraTargetY = (short) (Game.screenHeight - TileMap2.tileHeight * 6);
        this.cameraBaseY = cameraTargetY;
    }

    /**
     * Draws the HUD image, the ammo and health bars as three stripes each, the boss slider when
     * enemy 0 is active and of type 1, and the lives count.
     */
    private void drawHud(Graphics graphics) {
        Game.setFont(Game.textView, 1, -1);
        short ammo;
        // Keep a tiny but non-zero value visible as at least one pixel
        if ((ammo = (short) this.context.logic.actor.ammo) > 0 && ammo * this.barWidth / 100 == 0) {
            // With barWidth 74 and ammo 1, 1 * 74 / 100 is 0, so ammo becomes 100 / 74 + 1 = 2 and
            // the bar is 1 pixel wide. The raised value is written back to the actor.
            ammo = (short) (100 / this.barWidth + 1);
            this.context.logic.actor.ammo = ammo;
        }
        short ammoWidth = (short) (ammo * this.barWidth / 100);
        short healthWidth = (short) (this.context.logic.actor.health * this.healthBarWidth / 100);
        SpriteCanvas.drawSprite(graphics, Game.hudImage, 0, 0, 0, 0, Game.hudImage.width, Game.hudImage.height, 0);
        // Each stripe is barThickness / barSegments pixels high, which is 1 with the values set
        // here. The middle stripe of each bar uses a second colour.
        Game.spriteCanvas.drawRect(graphics, this.barX, this.barY, ammoWidth, this.barThickness / this.barSegments, -3073020, true);
        Game.spriteCanvas.drawRect(graphics, this.barX, this.barY + this.barThickness / this.barSegments, ammoWidth, this.barThickness / this.barSegments, -38577, true);
        Game.spriteCanvas.drawRect(graphics, this.barX, this.barY + (this.barThickness << 1) / this.barSegments, ammoWidth, this.barThickness / this.barSegments, -3073020, true);
        Game.spriteCanvas.drawRect(graphics, this.healthBarX, this.healthBarY, healthWidth, this.barThickness / this.barSegments, -16726785, true);
        Game.spriteCanvas.drawRect(graphics, this.healthBarX, this.healthBarY + this.barThickness / this.barSegments, healthWidth, this.barThickness / this.barSegments, -10560513, true);
        Game.spriteCanvas.drawRect(graphics, this.healthBarX, this.healthBarY + (this.barThickness << 1) / this.barSegments, healthWidth, this.barThickness / this.barSegments, -16726785, true);
        // The slider's full value depends on the level: 25 on level 2, 50 on level 5, 75 on level
        // 7 and 100 elsewhere. With 20 of 25 hit points and an 88-pixel slider, the fill is 20 *
        // 88 / 25 = 70.
        if (this.context.enemies.enemies[0].active && this.context.enemies.enemies[0].type == 1) {
            int total = 100;
            if (Game.levelIndex == 2) {
                total = 25;
            }
            if (Game.levelIndex == 5) {
                total = 50;
            }
            if (Game.levelIndex == 7) {
                total = 75;
            }
            short progressWidth = (short) (this.context.enemies.enemies[0].hitPoints * this.sliderWidth / total);
            Game.spriteCanvas.drawRect(graphics, this.sliderX - 1, this.sliderY, this.sliderWidth + 1, this.barThickness, -6710887, false);
            Game.spriteCanvas.drawRect(graphics, this.sliderX, this.sliderY + 1, this.sliderWidth, this.barThickness - 1, -13421773, true);
            Game.spriteCanvas.drawRect(graphics, this.sliderX, this.sliderY + 1, progressWidth, this.barThickness - 1, -3073020, true);
        }
        // Shows "x " followed by spareLives + 1, so the count includes the current life.
        Game.textView.drawText(graphics, this.labelX, this.barY - 2, new StringBuffer("x ").append(GameLogic.spareLives + 1).toString().getBytes(), 8);
    }

    private static void drawScrollArrows(Graphics graphics) {
        // The arrow image is a 2x2 grid of arrows, each half the image width. An arrow is shown
        // only on sides where the camera can still scroll.
        int size = arrowImage.width >> 1;
        if (Game.cameraX > 0) {
            // In expressions like screenHeight - size >> 1 the subtraction binds first, giving
            // (screenHeight - size) / 2, which centres the arrow on that edge. Each side uses its
            // own cell: left (size, 0), right (0, size), top (0, 0), bottom (size, size).
            SpriteCanvas.drawSprite(graphics, arrowImage, 0, Game.screenHeight - size >> 1, size, 0, size, size, 0);
        }
        if (Game.cameraX < TileMap2.mapPixelWidth - Game.screenWidth) {
            SpriteCanvas.drawSprite(graphics, arrowImage, Game.screenWidth - size, Game.screenHeight - size >> 1, 0, size, size, size, 0);
        }
        if (Game.cameraY > 0) {
            SpriteCanvas.drawSprite(graphics, arrowImage, Game.screenWidth - size >> 1, 0, 0, 0, size, size, 0);
        }
        if (Game.cameraY < TileMap2.mapPixelHeight - Game.screenHeight) {
            SpriteCanvas.drawSprite(graphics, arrowImage, Game.screenWidth - size >> 1, Game.screenHeight - size, size, size, size, size, 0);
        }
    }

    /**
     * Draws the level-select screen over black: the title strip, the artwork made from two halves
     * meeting at the screen centre, every unlocked level slot except the current one, the blinking
     * current level and a typed caption. It needs the levelSheet, frameRects and slotRects built
     * by drawFade.
     */
    private void drawLevelSelect(Graphics graphics) {
        Game.spriteCanvas.fillBackground(graphics, -16777216);
        SpriteCanvas.drawSprite(graphics, Game.overlayImage, Game.screenWidth - Game.overlayImage.width >> 1, 0, 0, 0, Game.overlayImage.width, Game.overlayImage.height, 0);
        Game.setFont(Game.textView, 0, -1);
        Game.textView.drawText(graphics, 0, Game.overlayImage.height - Game.fontHeight >> 1, Game.strings[34].getBytes(), 32);
        SpriteCanvas.drawSprite(graphics, this.levelSheet, (Game.screenWidth >> 1) - this.frameRects[0][2], this.rowY, this.frameRects[0][0], this.frameRects[0][1], this.frameRects[0][2], this.frameRects[0][3], 0);
        // The second half uses the same source region with transform 2 and starts where the first
        // half ends.
        SpriteCanvas.drawSprite(graphics, this.levelSheet, Game.screenWidth >> 1, this.rowY, this.frameRects[0][0], this.frameRects[0][1], this.frameRects[0][2], this.frameRects[0][3], 2);
        for (byte level = 0; level < Game.unlockedLevels; level++) {
            if (level != Game.levelIndex) {
                SpriteCanvas.drawSprite(graphics, this.levelSheet, this.slotRects[level][0], this.slotRects[level][1], this.frameRects[this.slotRects[level][2]][0], this.frameRects[this.slotRects[level][2]][1], this.frameRects[this.slotRects[level][2]][2],
                        this.frameRects[this.slotRects[level][2]][3], this.slotRects[level][3]);
            }
        }
        // Slot 9 appears only once the nine earlier levels are unlocked; the loop above stops
        // before it.
        if (Game.unlockedLevels == 9) {
            SpriteCanvas.drawSprite(graphics, this.levelSheet, this.slotRects[9][0], this.slotRects[9][1], this.frameRects[this.slotRects[9][2]][0], this.frameRects[this.slotRects[9][2]][1], this.frameRects[this.slotRects[9][2]][2], this.frameRects[this.slotRects[9][2]][3],
                    this.slotRects[9][3]);
        }
        // Blink the currently selected level
        if (Game.levelIndex == 9) {
            // Level 9 blinks with frame 5 across both halves. animFrame runs 0, 1, 2 and then
            // resets, and the frame is drawn on 0 and 2.
            if (this.animFrame % 2 == 0) {
                SpriteCanvas.drawSprite(graphics, this.levelSheet, (Game.screenWidth >> 1) - this.frameRects[5][2], this.rowY + (this.frameRects[0][3] - this.frameRects[5][3] >> 1), this.frameRects[5][0], this.frameRects[5][1], this.frameRects[5][2],
                        this.frameRects[5][3], 0);
                SpriteCanvas.drawSprite(graphics, this.levelSheet, Game.screenWidth >> 1, this.rowY + (this.frameRects[0][3] - this.frameRects[5][3] >> 1), this.frameRects[5][0], this.frameRects[5][1], this.frameRects[5][2], this.frameRects[5][3], 2);
            }
            if (this.animFrame++ == 2) {
                this.animFrame = 0;
            }
        } else if (Game.levelIndex < 9) {
            // Other levels use a 0 to 3 cycle and draw when animFrame % 3 < 2, which is on 0, 1
            // and 3 but not on 2.
            if (this.animFrame % 3 < 2) {
                SpriteCanvas.drawSprite(graphics, this.levelSheet, this.slotRects[Game.levelIndex][0], this.slotRects[Game.levelIndex][1], this.frameRects[this.slotRects[Game.levelIndex][2]][0], this.frameRects[this.slotRects[Game.levelIndex][2]][1], this.frameRects[this.slotRects[Game.levelIndex][2]][2],
                        this.frameRects[this.slotRects[Game.levelIndex][2]][3], this.slotRects[Game.levelIndex][3]);
            }
            if (this.animFrame++ == 3) {
                this.animFrame = 0;
            }
        }
        // For level index 2 the caption is "3/10 " followed by string 130.
        String caption = new StringBuffer(String.valueOf(Game.levelIndex + 1)).append("/").append(10).append(" ").append(Game.strings[130])
                .toString();
        if (Game.levelIndex == 9) {
            caption = new StringBuffer("All ").append(Game.strings[130]).toString();
        }
        int textX = Game.screenWidth - Game.textView.measureText(caption.getBytes(), 0) >> 1;
        // On screens 132 pixels wide or less, the width is measured with the second font argument
        // set to 1, so the centring matches that font.
        if (Game.screenWidth <= 132) {
            textX = Game.screenWidth - Game.textView.measureText(caption.getBytes(), 1) >> 1;
        }
        // Typewriter effect: reveal one more character per frame
        if (this.typedChars < caption.length()) {
            // A 12-character caption takes 12 frames to reveal. Each frame shows the typed part
            // followed by a bar character until the whole caption is out.
            String typed = caption.substring(0, this.typedChars);
            caption = new StringBuffer(String.valueOf(typed)).append("|").toString();
            this.typedChars++;
        }
        Game.textView.drawText(graphics, textX, Game.screenHeight - Game.fontHeight - Game.softKeyHeight - this.textOffset, caption.getBytes(), 8);
        Game.drawSoftKeys(5, -1, graphics);
    }

    private static void drawBanner(Graphics graphics, String text, int titleId, int leftKey, int rightKey) {
        // Clears the screen, then draws the overlay image 22 pixels down with the title centred on
        // it. The body text goes in font 1, and the soft keys are drawn last.
        int imageX = Game.screenWidth - Game.overlayImage.width >> 1;
        Game.spriteCanvas.drawRect(graphics, 0, 0, Game.screenWidth, Game.screenHeight, -16777216, true);
        SpriteCanvas.drawSprite(graphics, Game.overlayImage, imageX, 22, 0, 0, Game.overlayImage.width, Game.overlayImage.height, 0);
        Game.setFont(Game.textView, 0, -16777216);
        Game.textView.drawText(graphics, 0, 22 + (Game.overlayImage.height - Game.fontHeight >> 1), Game.strings[titleId].getBytes(), 32);
        Game.setFont(Game.textView, 1, -1);
        Game.textView.drawText(graphics, 2, 0, text.getBytes(), 34);
        Game.drawSoftKeys(leftKey, rightKey, graphics);
    }

    /**
     * Closes two bars from the top and bottom, one step per call, and sets fadeDone once fadeTimer
     * is past 10. On a 208-pixel screen barStep is 104 / 8 = 13, so each bar reaches the middle at
     * fadeTimer 8. fadeDone is set on the twelfth call, at fadeTimer 11.
     */
    private void drawFade(Graphics graphics) {
        if (!Game.fadeDone) {
            // In uiState 5 the fade frames also prepare level select: the caption is reset and the
            // overlay image loaded, and levelSheet with its slot layout is built when missing.
            if (Game.uiState == 5) {
                this.typedChars = 0;
                if (Game.overlayImage == null) {
                    Game.overlayImage = new Bitmap();
                    Game.overlayImage.load(2051);
                }
                if (this.context.enemies.animSets[1] != null) {
                    this.context.enemies.animSets[1] = null;
                }
                if (this.levelSheet == null) {
                    this.levelSheet = new Bitmap();
                    this.levelSheet.load(2048);
                    this.frameRects = ItemList.parseCoordTable(2055);
                    this.slotRects = new int[10][4];
                    // The free height under the overlay is split into thirds, after the caption,
                    // soft keys and artwork are taken out. With a height of 208, a 40-pixel
                    // overlay, a 14-pixel font, 20-pixel soft keys and 100-pixel artwork: (208 -
                    // 40 - 14 - 20 - 100) / 3 = 11, so rowY is 51.
                    this.textOffset = (Game.screenHeight - Game.overlayImage.height - Game.fontHeight - Game.softKeyHeight - this.frameRects[0][3]) / 3;
                    this.rowY = Game.overlayImage.height + this.textOffset;
                    int left = (Game.screenWidth >> 1) - this.frameRects[0][2];
                    int[][] slots = new int[10][];
                    // Slots 0 to 2 and 5 to 7 sit at the left half's origin plus their frame
                    // offset, with transform 0. Slots 3, 4, 8 and 9 mirror frames 2, 1, 7 and 6
                    // across the centre, at x = screenWidth - left - offset - width, with
                    // transform 2.
                    int[] slot0 = new int[4];
                    slot0[0] = left + this.frameRects[1][4];
                    slot0[1] = this.rowY + this.frameRects[1][5];
                    slot0[2] = 1;
                    slots[0] = slot0;
                    int[] slot1 = new int[4];
                    slot1[0] = left + this.frameRects[2][4];
                    slot1[1] = this.rowY + this.frameRects[2][5];
                    slot1[2] = 2;
                    slots[1] = slot1;
                    int[] slot2 = new int[4];
                    slot2[0] = left + this.frameRects[3][4];
                    slot2[1] = this.rowY + this.frameRects[3][5];
                    slot2[2] = 3;
                    slots[2] = slot2;
                    slots[3] = new int[]{Game.screenWidth - left - this.frameRects[2][4] - this.frameRects[2][2], this.rowY + this.frameRects[2][5], 2, 2};
                    slots[4] = new int[]{Game.screenWidth - left - this.frameRects[1][4] - this.frameRects[1][2], this.rowY + this.frameRects[1][5], 1, 2};
                    int[] slot5 = new int[4];
                    slot5[0] = left + this.frameRects[8][4];
                    slot5[1] = this.rowY + this.frameRects[8][5];
                    slot5[2] = 8;
                    slots[5] = slot5;
                    int[] slot6 = new int[4];
                    slot6[0] = left + this.frameRects[6][4];
                    slot6[1] = this.rowY + this.frameRects[6][5];
                    slot6[2] = 6;
                    slots[6] = slot6;
                    int[] slot7 = new int[4];
                    slot7[0] = left + this.frameRects[7][4];
                    slot7[1] = this.rowY + this.frameRects[7][5];
                    slot7[2] = 7;
                    slots[7] = slot7;
                    slots[8] = new int[]{Game.screenWidth - left - this.frameRects[7][4] - this.frameRects[7][2], this.rowY + this.frameRects[7][5], 7, 2};
                    slots[9] = new int[]{Game.screenWidth - left - this.frameRects[6][4] - this.frameRects[6][2], this.rowY + this.frameRects[6][5], 6, 2};
                    this.slotRects = slots;
                    ResourceLoader.reset();
                }
            }
            // Two black bars close in from the top and bottom
            int barStep = (Game.screenHeight >> 1) / 8;
            Game.spriteCanvas.drawRect(graphics, 0, 0, Game.screenWidth, 0 + Game.fadeTimer * barStep, -16777216, true);
            Game.spriteCanvas.drawRect(graphics, 0, Game.screenHeight - Game.fadeTimer * barStep, Game.screenWidth, 0 + Game.fadeTimer * barStep, -16777216, true);
            if (Game.fadeTimer > 10) {
                Game.fadeDone = true;
            }
            Game.fadeTimer++;
        }
    }

    /**
     * Runs only while exitCheckEnabled is set. An actor in state 0 or 1 touching the exit rect
     * starts animation 21.
     */
    private void tryAdvance() {
        if ((this.context.logic.actor.state == 0 || this.context.logic.actor.state == 1) && Game.intersects(this.context.logic.actor.position, this.context.exitRect)) {
            GameLogic.sprinting = false;
            GameLogic.jumpQueued = false;
            // Sprinting and any queued jump are dropped, and the actor switches to animation 21
            // from its current state and frame.
            this.context.animOffset = this.context.logic.animations.getSwitchOffset(this.context.logic.actor.state, this.context.logic.actor.frame, 21, this.context.logic.actor.flipped);
            this.context.startAnim(21, this.context.animOffset);
            // Finishing the highest unlocked level unlocks the next one, up to 9: with
            // unlockedLevels 3, clearing level 3 sets it to 4.
            if (Game.unlockedLevels < 9 && Game.levelIndex >= Game.unlockedLevels) {
                Game.unlockedLevels = (byte) (Game.levelIndex + 1);
            }
            if (GameScreen2.getInstance().savedStage < Game.unlockedLevels) {
                GameScreen2.resetResources();
            }
        }
    }

    /**
     * Starts animation 2 for enemy 0. The offset comes from the animation set picked by the
     * enemy's type, using its next animation, current frame and facing.
     */
    private void startEnemyAnim() {
        byte nextAnim = this.context.enemies.enemies[0].nextAnim;
        byte type = this.context.enemies.enemies[0].type;
        byte frame = this.context.enemies.enemies[0].frame;
        boolean flipped = this.context.enemies.enemies[0].flipped;
        AnimPlayer animPlayer = this.context.enemies.animSets[type];
        this.context.animOffset = animPlayer.getSwitchOffset(nextAnim, frame, 2, flipped);
        this.context.startAnimAt(2, this.context.animOffset, 1, 0);
    }

    /**
     * Each frame ticks the timer, then either runs one loading step or updates and draws the
     * level. During a transition stageTick advances every frame until loadProgress reaches 100.
     * transitionDone then waits for key 21 in handleKey to clear transitioning.
     */
    public final void paint(Graphics graphics) {
        Game.timer.tick();
        if (this.context.transitioning) {
            this.context.paintBase(graphics);
            if (Game.nextStage == 0) {
                initStage();
            } else if (Game.nextStage == 1) {
                restartStage();
            } else if (Game.nextStage == 2) {
                // Stage 2 frees the level at tick 3 and replaces the view with the tutorial
                // overlay in uiState 8.
                if (Game.stageTick == 3) {
                    releaseStage();
                    this.overlay = new TutorialScreen(this.context);
                    this.overlay.initScene();
                    Game.uiState = 8;
                    ResourceLoader.reset();
                }
            }
            if (this.context.loadProgress < 100) {
                Game.stageTick++;
                return;
            }
            this.context.transitionDone = true;
            return;
        }
        // Free-look moves the camera one tile per frame in a single direction, checked in the
        // order right, left, down, up. Vertical moves also use tileWidth.
        if (Game.uiState == 1) {
            if (this.context.logic.rightPressed) {
                Game.cameraX += TileMap2.tileWidth;
                if (Game.cameraX > TileMap2.mapPixelWidth - Game.screenWidth) {
                    Game.cameraX = TileMap2.mapPixelWidth - Game.screenWidth;
                }
            } else if (this.context.logic.leftPressed) {
                Game.cameraX -= TileMap2.tileWidth;
                if (Game.cameraX < 0) {
                    Game.cameraX = 0;
                }
            } else if (this.context.logic.downPressed) {
                Game.cameraY += TileMap2.tileWidth;
                if (Game.cameraY > TileMap2.mapPixelHeight - Game.screenHeight) {
                    Game.cameraY = TileMap2.mapPixelHeight - Game.screenHeight;
                }
            } else if (this.context.logic.upPressed) {
                Game.cameraY -= TileMap2.tileWidth;
                if (Game.cameraY < 0) {
                    Game.cameraY = 0;
                }
            }
        }
        // Updates run only in normal play with the menu closed. The logic tick comes before the
        // cursor follow and updateCamera, so both read the position from this frame.
        if (!inDialog && Game.uiState == 0) {
            this.context.logic.updateState();
            this.context.enemies.update();
            this.context.logic.tick();
            // The cursor stops following the actor while LevelActors.stalled is set, or when the actor
            // is in state 8, frame 8.
            if (!LevelActors.stalled && (this.context.logic.actor.state != 8 || this.context.logic.actor.frame != 8)) {
                this.context.cursor.follow(this.context.logic.actor.position);
            }
            updateCamera();
            if (Game.touchMode) {
                Game.syncInput();
            }
            // The cursor ticks and updates on its own only on level 0.
            if (Game.levelIndex == 0) {
                this.context.cursor.tick();
                this.context.cursor.update();
            }
        }
        Game.spriteCanvas.fillBackground(graphics, this.backdropColor);
        // In level select (uiState 7) only the menu is drawn over the backdrop. In uiState 8 the
        // tutorial overlay is drawn instead of the level.
        if (Game.uiState != 7) {
            if (Game.uiState == 8) {
                this.overlay.render(graphics);
            } else {
                // Later draws cover earlier ones: back image, tiles, cursor, actors, platforms,
                // touch overlay, enemies, cards, logic, card overlay and HUD.
                if (Game.hasExtraLayer) {
                    SpriteCanvas.drawSprite(graphics, this.backImage, 0, 0, 0, 0, this.backImage.width, this.backImage.height, 0);
                }
                this.tilemap.render(graphics);
                this.context.cursor.render(graphics);
                if (this.context.actors != null) {
                    this.context.actors.paint(graphics);
                }
                if (this.context.platforms != null) {
                    PlatformManager platformManager = this.context.platforms;
                    // Platforms are drawn from the last index to the first, so lower indexes end
                    // up on top.
                    for (int i = platformManager.platformCount - 1; i >= 0; i--) {
                        SpriteCanvas.drawSprite(graphics, platformManager.image, platformManager.platforms[i].position.x - Game.cameraX, platformManager.platforms[i].position.y - Game.cameraY, 0, 0, platformManager.platforms[i].position.width,
                                platformManager.platforms[i].position.height, 0);
                    }
                }
                if (Game.touchMode) {
                    Game.drawOverlay(graphics, this.context.touchOverlay);
                }
                this.context.enemies.render(graphics);
                this.context.cards.paintCards(graphics);
                this.context.logic.paint(graphics);
                this.context.cards.paintOverlay(graphics);
                drawHud(graphics);
                // The exit test runs during paint, after the HUD, for as long as exitCheckEnabled
                // is set.
                if (Game.exitCheckEnabled) {
                    tryAdvance();
                }
                if (Game.uiState == 1) {
                    drawScrollArrows(graphics);
                    if (!inDialog) {
                        Game.drawSoftKeys(-1, 1, graphics);
                    }
                } else if (!inDialog && Game.uiState == 0) {
                    // flagsB is wrapped in a one-byte array so drawText can show it at the top
                    // left, next to the hint image in the bottom-right corner.
                    byte[] flags = {Game.state.flagsB};
                    Game.setFontStyle(Game.textView, 1);
                    Game.textView.drawText(graphics, 1, 1, flags, 12);
                    SpriteCanvas.drawSprite(graphics, hintImage, Game.screenWidth - hintImage.width - 1, Game.screenHeight - hintImage.height - 1, 0, 0, hintImage.width, hintImage.height, 0);
                }
                // Fade states 2, 3 and 5 draw the closing bars first. Once the fade is done, a
                // banner with state-specific text, title and soft keys replaces the view, and
                // uiState 5 adds level select over it.
                if (Game.uiState == 2 || Game.uiState == 3 || Game.uiState == 5) {
                    drawFade(graphics);
                    if (Game.fadeDone) {
                        String text = "";
                        int leftKey = -1;
                        int rightKey = -1;
                        int titleId = -1;
                        if (Game.uiState == 2) {
                            text = new StringBuffer(String.valueOf(Game.strings[37])).append(" ").append(GameLogic.spareLives + 1).toString();
                            titleId = 32;
                            leftKey = 5;
                            rightKey = -1;
                        }
                        if (Game.uiState == 3) {
                            text = new StringBuffer(String.valueOf(Game.strings[35])).append(".\n").append(Game.strings[10]).toString();
                            titleId = 33;
                            leftKey = 2;
                            rightKey = 3;
                        }
                        if (Game.uiState == 5) {
                            text = "";
                            titleId = 34;
                            leftKey = 5;
                            rightKey = -1;
                        }
                        drawBanner(graphics, text, titleId, leftKey, rightKey);
                        if (Game.uiState == 5) {
                            drawLevelSelect(graphics);
                        }
                    }
                }
            }
            if (Game.uiState == 9) {
                // The marker sits below the portrait image. Its y uses portraitOne's height for
                // modes 1, 4, 5 and 6, and portraitTwo's for modes 2 and 3.
                if (dialogMode == 0) {
                    // The mode 0 box spans the full width. Portrait modes make it 1 pixel taller
                    // and draw the panel image just above it, with the marker under the portrait.
                    Game.spriteCanvas.drawRect(graphics, 0, viewRect.y - (dividerHeight >> 1), Game.screenWidth, viewRect.height + (dividerHeight >> 1), -16777216, true);
                    Game.spriteCanvas.drawRect(graphics, 0, viewRect.y - (dividerHeight >> 1), Game.screenWidth - 1, viewRect.height + (dividerHeight >> 1), -8618442, false);
                } else {
                    Game.spriteCanvas.drawRect(graphics, 0, viewRect.y - (dividerHeight >> 1), Game.screenWidth, viewRect.height + (dividerHeight >> 1) + 1, -16777216, true);
                    Game.spriteCanvas.drawRect(graphics, 0, viewRect.y - (dividerHeight >> 1), Game.screenWidth - 1, viewRect.height + (dividerHeight >> 1) + 1, -8618442, false);
                    SpriteCanvas.drawSprite(graphics, panelImage, 0, viewRect.y - (dividerHeight >> 1) - panelImage.height, 0, 0, panelImage.width, panelImage.height, 0);
                    if (dialogMode == 1) {
                        SpriteCanvas.drawSprite(graphics, markerImage, 0, viewRect.y - (dividerHeight >> 1) + portraitOne.height, 0, 0, markerImage.width, markerImage.height, 0);
                        SpriteCanvas.drawSprite(graphics, portraitOne, 0, viewRect.y - (dividerHeight >> 1), 0, 0, portraitOne.width, portraitOne.height, 0);
                    } else if (dialogMode != 2 && dialogMode != 3) {
                        if (dialogMode == 5) {
                            SpriteCanvas.drawSprite(graphics, markerImage, 0, viewRect.y - (dividerHeight >> 1) + portraitOne.height, 0, 0, markerImage.width, markerImage.height, 0);
                            SpriteCanvas.drawSprite(graphics, portraitFive, 0, viewRect.y - (dividerHeight >> 1), 0, 0, portraitFive.width, portraitFive.height, 0);
                        } else if (dialogMode == 4) {
                            SpriteCanvas.drawSprite(graphics, markerImage, 0, viewRect.y - (dividerHeight >> 1) + portraitOne.height, 0, 0, markerImage.width, markerImage.height, 0);
                            SpriteCanvas.drawSprite(graphics, portraitFour, 0, viewRect.y - (dividerHeight >> 1), 0, 0, portraitFour.width, portraitFour.height, 0);
                        } else if (dialogMode == 6) {
                            SpriteCanvas.drawSprite(graphics, markerImage, 0, viewRect.y - (dividerHeight >> 1) + portraitOne.height, 0, 0, markerImage.width, markerImage.height, 0);
                            SpriteCanvas.drawSprite(graphics, portraitSix, 0, viewRect.y - (dividerHeight >> 1), 0, 0, portraitSix.width, portraitSix.height, 0);
                        }
                    } else {
                        SpriteCanvas.drawSprite(graphics, markerImage, 0, viewRect.y - (dividerHeight >> 1) + portraitTwo.height, 0, 0, markerImage.width, markerImage.height, 0);
                        SpriteCanvas.drawSprite(graphics, portraitTwo, 0, viewRect.y - (dividerHeight >> 1), 0, 0, portraitTwo.width, portraitTwo.height, 0);
                    }
                }
                // The message view draws over the box. With the menu closed, soft key 5 is shown,
                // and key 4 is added while more pages remain.
                canvasView.paint(graphics);
                if (!inDialog) {
                    Game.drawSoftKeys(5, -1, graphics);
                    if (canvasView.hasMore()) {
                        Game.drawSoftKeys(-1, 4, graphics);
                    }
                }
            }
            if (inDialog) {
                if (this.menuIndex == 0) {
                    // The menu panel is centred with a 1-pixel border on each side, at x =
                    // (screenWidth - panelWidth) / 2 - 1. Page 0 fills it with backImage under
                    // hasExtraLayer; every other page fills it with a solid rect.
                    Game.spriteCanvas.drawRect(graphics, (Game.screenWidth - this.panelWidth >> 1) - 1, (Game.screenHeight - this.panelHeight >> 1) - 1, this.panelWidth + 2, this.panelHeight + 2, -1, true);
                    if (Game.hasExtraLayer) {
                        SpriteCanvas.drawSprite(graphics, this.backImage, Game.screenWidth - this.panelWidth >> 1, Game.screenHeight - this.panelHeight >> 1, 0, 0, this.panelWidth, this.panelHeight, 0);
                    } else {
                        Game.spriteCanvas.drawRect(graphics, Game.screenWidth - this.panelWidth >> 1, Game.screenHeight - this.panelHeight >> 1, this.panelWidth, this.panelHeight, -16777216, true);
                    }
                } else {
                    Game.spriteCanvas.drawRect(graphics, (Game.screenWidth - this.panelWidth >> 1) - 1, (Game.screenHeight - this.panelHeight >> 1) - 1, this.panelWidth + 2, this.panelHeight + 2, -1, true);
                    Game.spriteCanvas.drawRect(graphics, Game.screenWidth - this.panelWidth >> 1, Game.screenHeight - this.panelHeight >> 1, this.panelWidth, this.panelHeight, -16777216, true);
                }
                // While the menu is open, paint returns right after drawing it.
                menu.paint(graphics, this.menuIndex, -1);
                return;
            }
        } else {
            // In uiState 7 menuIndex is passed as both arguments, while the pause menu above
            // passes -1 as the second.
            menu.paint(graphics, this.menuIndex, this.menuIndex);
        }
    }
}
