/*
 * Runs the card interactions of a level: it builds the level's cards and their text box, keeps the
 * keys the player has collected, detects when the player's probe touches a card, and shows that
 * card's text in a scrolling panel. Card states 0, 1 and 2 drive everything. checkHit uses the
 * state and the held keys to pick a text, and onPress or onRelease close the text and move the
 * state on. After that, either the next card is woken through advanceCard or, on the last card,
 * the level's exit or tile is opened through Game and Cursor. start must run before reset,
 * checkHit, paintCards or paintOverlay, because they use the images it loads, and release frees
 * those images. The scroll-text screen, state and style are static, so all instances share them,
 * and each initLevel replaces them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CardLevel {
    // Owning game
    private Game game;
    Hitbox[] cards; // Card instances for the current level
    /**
     * One per card, loaded in start from Tables.cardFrontIds through the card's imageIndex; its
     * width and height are also the card's hit rect in checkHit.
     */
    private Bitmap[] frontImages;
    /**
     * One per card, drawn at the panel's left in paintOverlay; backImages[0] also fixes the text
     * box's left edge and top in start and reset.
     */
    private Bitmap[] backImages;
    private Bitmap labelImage; // Card label strips
    /**
     * Loops use this count rather than cards.length; after initLevel both are equal.
     */
    byte cardCount; // Number of card instances for the current level
    /**
     * Gap in pixels between the text box and the soft-key bar; paintOverlay also raises the panel
     * top by margin >> 1.
     */
    private byte margin = 3;
    /**
     * Number of text lines the box is sized for in initLevel.
     */
    private byte textLines = 3;
    /**
     * Set by checkHit to the touched card's intro, unlock or no-key text; onPress and onRelease
     * compare it with unlockTextId to tell whether the unlock text was the one shown.
     */
    private short textId; // Text ID for the current interaction
    /**
     * Text box in screen pixels: initLevel gives it the full screen width, then start and reset
     * move it beside and above the back image while keeping its height.
     */
    private Rect bounds = new Rect();
    /**
     * Reset to 0 by initLevel; checkHit sets it to the touched card, and onPress or onRelease add
     * one after the unlock text of any card but the last.
     */
    public static byte currentIndex; // Index of the card instance currently in use

    private static CanvasView screen; // Scroll-text screen reference
    private static State scrollState; // Scroll-text data
    private static PaintParams textStyle; // Scroll-text style
    /**
     * Holds up to cardCount + 2 key values, with -1 marking an empty slot, so a key of -1 can
     * never be told apart from an empty slot.
     */
    private short[] collectedKeys; // Collected keys
    // Source regions (x, y, width, height) in the label image, indexed by card state
    private int[][] frameRects = {
            { 8, 0, 4, 11 },
            { 0, 0, 8, 10 }
    };
    // Per level: key types accepted by matchLevel
    private static int[][] levelKeys = {
            { 2 }, { 6 }, { 4 }, { 5 }, { 5, 6 }, { 10, 9, 15 }, { 10, 11 },
            { 6, 7, 11, 12 }, { 3 }, { 12, 18, 19 }
    };
    // Per level: text ids matching the entries of levelKeys
    private static int[][] levelKeyTexts = {
            { 57 }, { 61 }, { 65 }, { 69 }, { 73, 77 }, { 81, 85, 119 }, { 89, 93 },
            { 97, 101, 120, 121 }, { 105 }, { 109, 122, 123 }
    };
    /**
     * Both are reused on every checkHit call instead of being allocated per call.
     */
    private Rect cardRect = new Rect(); // hit-test rects
    private Rect probeRect = new Rect();

    /**
     * Only stores the game and sizes the text; cards and images are created later by start.
     */
    public CardLevel(Game game) {
        this.game = game;
        // On screens 164 pixels high or less, the text lines and the margin are reduced to 2 to
        // save vertical room.
        if (Game.screenHeight <= 164) {
            this.textLines = 2;
            this.margin = 2;
        }
    }

    /**
     * Sets up the text box and scroll-text objects, then builds the cards for Game.levelIndex;
     * start and reset both call it. For a levelIndex outside 0 to 9 no case matches, so cards and
     * cardCount keep whatever values they had.
     */
    private void initLevel() {
        int i;
        // Every level restarts its interaction at the first card.
        currentIndex = 0;
        bounds.x = 0;
        bounds.width = Game.screenWidth - bounds.x;
        // The text box starts out as textLines lines tall, anchored above the soft-key bar and
        // margin; start and reset narrow it later.
        bounds.height = Game.textHeight(textLines) - 1;
        // Example: screenHeight 208, box height 44, softKeyHeight 20 and margin 3 give y = 208 -
        // 44 - 20 - 3 = 141.
        bounds.y = Game.screenHeight - bounds.height - Game.softKeyHeight - margin;
        // These replace the static screen, state and style left from any earlier level.
        screen = new CanvasView(bounds);
        scrollState = new State();
        textStyle = new PaintParams();
        Game.setTextBounds(this.screen.textArea, bounds);

        // Each case builds one or two cards. The sixth configure argument of each card equals the
        // matching entry of levelKeys for that level (level 5: 10 and 9). The last argument is 1
        // for a first card and 2 for a second card.
        switch (Game.levelIndex) {
            case 0:
                this.cardCount = 1;
                this.cards = new Hitbox[this.cardCount];
                this.cards[0] = new Hitbox();
                this.cards[0].configure(63, 282, 54, 56, 55, 2, (byte) 6, (byte) 1);
                break;
            case 1:
                this.cardCount = 1;
                this.cards = new Hitbox[this.cardCount];
                this.cards[0] = new Hitbox();
                this.cards[0].configure(109, 222, 58, 60, 59, 6, (byte) 4, (byte) 1);
                break;
            case 2:
                this.cardCount = 1;
                this.cards = new Hitbox[this.cardCount];
                this.cards[0] = new Hitbox();
                this.cards[0].configure(289, 334, 62, 64, 63, 4, (byte) 8, (byte) 1);
                break;
            case 3:
                this.cardCount = 1;
                this.cards = new Hitbox[this.cardCount];
                this.cards[0] = new Hitbox();
                this.cards[0].configure(88, 396, 66, 68, 67, 5, (byte) 6, (byte) 1);
                break;
            case 4:
                this.cardCount = 2;
                this.cards = new Hitbox[this.cardCount];
                this.cards[0] = new Hitbox();
                this.cards[0].configure(117, 926, 70, 72, 71, 5, (byte) 4, (byte) 1);
                this.cards[1] = new Hitbox();
                this.cards[1].configure(71, 203, 74, 76, 75, 6, (byte) 2, (byte) 2);
                break;
            case 5:
                this.cardCount = 2;
                this.cards = new Hitbox[this.cardCount];
                this.cards[0] = new Hitbox();
                this.cards[0].configure(161, 856, 78, 80, 79, 10, (byte) 0, (byte) 1);
                this.cards[1] = new Hitbox();
                this.cards[1].configure(455, 784, 82, 84, 83, 9, (byte) 8, (byte) 2);
                break;
            case 6:
                this.cardCount = 2;
                this.cards = new Hitbox[this.cardCount];
                this.cards[0] = new Hitbox();
                this.cards[0].configure(161, 507, 86, 88, 87, 10, (byte) 6, (byte) 1);
                this.cards[1] = new Hitbox();
                this.cards[1].configure(834, 61, 90, 92, 91, 11, (byte) 7, (byte) 2);
                break;
            case 7:
                this.cardCount = 2;
                this.cards = new Hitbox[this.cardCount];
                this.cards[0] = new Hitbox();
                this.cards[0].configure(36, 139, 94, 96, 95, 6, (byte) 3, (byte) 1);
                this.cards[1] = new Hitbox();
                this.cards[1].configure(2000, 241, 98, 100, 99, 7, (byte) 1, (byte) 2);
                break;
            case 8:
                this.cardCount = 1;
                this.cards = new Hitbox[this.cardCount];
                this.cards[0] = new Hitbox();
                this.cards[0].configure(1280, 380, 102, 104, 103, 3, (byte) 7, (byte) 1);
                break;
            case 9:
                this.cardCount = 1;
                this.cards = new Hitbox[this.cardCount];
                this.cards[0] = new Hitbox();
                this.cards[0].configure(1331, 233, 106, 108, 107, 12, (byte) 0, (byte) 1);
                break;
        }

        // Two more slots than cards, all starting at -1, the empty marker that addKey and every
        // key check rely on.
        this.collectedKeys = new short[this.cardCount + 2];
        for (i = 0; i < this.collectedKeys.length; i++) {
            this.collectedKeys[i] = -1;
        }
    }

    /**
     * Drops the cards and the key slots but keeps the loaded images, which only release frees.
     */
    private void clearLevel() {
        if (this.cards != null) {
            for (int i = 0; i < this.cardCount; i++) {
                this.cards[i] = null;
            }
            this.cards = null;
        }
        this.collectedKeys = null;
    }

    /**
     * Builds the level, then loads the label strip, the shared marker if it is not loaded yet, and
     * one front and one back image per card, chosen by the card's imageIndex. Finally it narrows
     * the text box, keeping the height set by initLevel.
     */
    public final void start() {
        initLevel();
        this.labelImage = new Bitmap();
        this.labelImage.load(6150);
        // The marker image lives in GameScreen and is shared, so it is loaded at most once here
        // and release does not destroy it.
        if (GameScreen.markerImage == null) {
            GameScreen.markerImage = new Bitmap();
            GameScreen.markerImage.load(6152);
        }
        this.frontImages = new Bitmap[this.cardCount];
        for (int i = 0; i < this.cardCount; i++) {
            this.frontImages[i] = new Bitmap();
            this.frontImages[i].load(Tables.cardFrontIds[this.cards[i].imageIndex]);
        }
        this.backImages = new Bitmap[this.cardCount];
        for (int i = 0; i < this.cardCount; i++) {
            this.backImages[i] = new Bitmap();
            this.backImages[i].load(Tables.cardBackIds[this.cards[i].imageIndex]);
        }
        // Example: screenWidth 176 and a back image 40 wide give x = 42 and width = 176 - 42 - 4 =
        // 130, leaving a 2-pixel gap on the left and 4 on the right.
        this.bounds.x = this.backImages[0].width + 2;
        this.bounds.width = Game.screenWidth - this.bounds.x - 4;
        // The top is placed so that the back image, the marker below it, the soft-key bar and the
        // margin all fit under bounds.y.
        this.bounds.y = ((Game.screenHeight - this.backImages[0].height) - GameScreen.markerImage.height) - Game.softKeyHeight;
        this.bounds.y -= this.margin;
        Game.setTextBounds(this.screen.textArea, this.bounds);
    }

    /**
     * Rebuilds cards, key slots and text box for Game.levelIndex without reloading any image. It
     * reads backImages[0], so it must come after start and before release.
     */
    public final void reset() {
        clearLevel();
        initLevel();
        if (GameScreen.markerImage == null) {
            GameScreen.markerImage = new Bitmap();
            GameScreen.markerImage.load(6152);
        }
        this.bounds.x = this.backImages[0].width + 2;
        this.bounds.width = (Game.screenWidth - this.bounds.x) - 4;
        this.bounds.y = ((Game.screenHeight - this.backImages[0].height) - GameScreen.markerImage.height) - Game.softKeyHeight;
        this.bounds.y -= this.margin;
        Game.setTextBounds(this.screen.textArea, this.bounds);
    }

    /**
     * Destroys every front, back and label image, then clears the level; each reference is nulled,
     * so a second call does no more than clearLevel.
     */
    public final void release() {
        if (this.frontImages != null) {
            for (int i = 0; i < this.frontImages.length; i++) {
                this.frontImages[i].destroy();
            }
            this.frontImages = null;
        }
        if (this.backImages != null) {
            for (int i = 0; i < this.backImages.length; i++) {
                this.backImages[i].destroy();
            }
            this.backImages = null;
        }
        if (this.labelImage != null) {
            this.labelImage.destroy();
            this.labelImage = null;
        }
        clearLevel();
    }

    /**
     * Loads data into the scroll-text screen using the box's current height as the page height.
     * The style gets font 1 and colour -16777216, and the screen's state is read, overwritten and
     * applied before setText. It is applied again afterwards so that the flag chosen from hasMore
     * also takes effect.
     */
    private void loadScript(byte[] data) {
        // textStyle is a shared scratch object filled from the current style, so only the fields
        // set below change.
        this.screen.textArea.copyStyleTo(textStyle);
        textStyle.fontId = 1;
        textStyle.colorIndex = -1;
        textStyle.color = -16777216;
        this.screen.textArea.setStyle(textStyle);
        this.screen.readState(scrollState);
        scrollState.textFlags = 160;
        scrollState.lineLimit = -1;
        scrollState.highlightFg = 0;
        scrollState.highlightBg = 0;
        scrollState.highlighted = false;
        scrollState.centred = false;
        scrollState.pageHeight = this.bounds.height;
        this.screen.applyState(scrollState);
        this.screen.setText(data);
        if (!this.screen.hasMore()) {
            // 162 differs from 160 only in the bit of value 2, which is set only when hasMore
            // reports nothing beyond the first page.
            scrollState.textFlags = 162;
        }
        this.screen.applyState(scrollState);
    }

    /**
     * Stores key in the first empty (-1) slot. A duplicate key takes another slot, and once all
     * cardCount + 2 slots are full a new key is ignored. The slots exist only after initLevel.
     */
    public final void addKey(short key) {
        for (byte slot = 0; slot < this.collectedKeys.length; slot++) {
            if (this.collectedKeys[slot] == -1) {
                this.collectedKeys[slot] = key;
                return;
            }
        }
    }

    public static boolean matchLevel(int keyType) {
        boolean matched = false;
        // Game.levelIndex must be 0 to 9, the rows of levelKeys. On a match, the text id at the
        // same position in levelKeyTexts is stored.
        for (int i = 0; i < levelKeys[Game.levelIndex].length; i++) {
            // Example: on level 4 (levelKeys {5, 6}), keyType 6 matches at i = 1 and sets
            // Cursor.messageIndex to 77; keyType 2 returns false and leaves messageIndex as it
            // was.
            if (keyType == levelKeys[Game.levelIndex][i]) {
                matched = true;
                Cursor.messageIndex = levelKeyTexts[Game.levelIndex][i];
                break;
            }
        }
        return matched;
    }

    /**
     * Moves card index from state 1 to 0 when a collected key equals its keyType. Any other state,
     * or no matching key, leaves the card unchanged, and index must lie within cards.
     */
    public final void releaseCard(int index) {
        if (this.cards[index].state != 1) {
            return;
        }
        for (byte slot = 0; slot < this.collectedKeys.length; slot++) {
            if (this.collectedKeys[slot] != -1 && this.collectedKeys[slot] == this.cards[index].keyType) {
                this.cards[index].state = 0;
                return;
            }
        }
    }

    /**
     * Called after the card at index is unlocked: if the card after it is in state 2, it becomes 0
     * when a matching key is already held and 1 otherwise. Index -1 only repeats releaseCard's
     * check on card 0.
     */
    private void advanceCard(int index) {
        if (index == -1) { // -1 checks the first card; otherwise the card after index
            if (this.cards[0].state != 1) {
                return;
            }
            for (byte slot = 0; slot < this.collectedKeys.length; slot++) {
                if (this.collectedKeys[slot] != -1 && this.collectedKeys[slot] == this.cards[0].keyType) {
                    this.cards[0].state = 0;
                    return;
                }
            }
            return;
        }
        // Nothing happens after the last card (index + 1 == cardCount) or when the next card has
        // already left state 2.
        if (index + 1 >= this.cardCount || this.cards[index + 1].state != 2) {
            return;
        }
        boolean keyFound = false;
        // The loop does not stop at the first match; a duplicate key simply sets state 0 again.
        for (byte slot = 0; slot < this.collectedKeys.length; slot++) {
            if (this.collectedKeys[slot] != -1 && this.collectedKeys[slot] == this.cards[index + 1].keyType) {
                this.cards[index + 1].state = 0;
                keyFound = true;
            }
        }
        if (!keyFound) {
            this.cards[index + 1].state = 1;
        }
    }

    /**
     * Tests the player's probe against each card not in state 2, last card first, and starts a
     * text for a touched card while Game.uiState is not 6. State 1 shows the intro text. State 0
     * shows the unlock text if a matching key is held, else the no-key text, and returns true. The
     * state-1 branch does not return, so the call ends with false, and later cards fail the
     * uiState test.
     */
    public final boolean checkHit() {
        byte slot;
        byte cardIndex;
        for (cardIndex = (byte) (this.cardCount - 1); cardIndex >= 0; cardIndex = (byte) (cardIndex - 1)) {
            if (this.cards[cardIndex].state != 2) {
                // Player probe, extended by one tile toward the facing side
                if (this.game.logic.actor.direction == 0) {
                    this.probeRect.x = this.game.logic.actor.position.x;
                    this.probeRect.width = this.game.logic.actor.position.width + TileMap2.tileWidth;
                } else {
                    // Any other direction: the probe starts one tile to the left, so x 100, width
                    // 16 and tileWidth 16 give a probe covering 84 to 116; direction 0 would cover
                    // 100 to 132.
                    this.probeRect.x = this.game.logic.actor.position.x - TileMap2.tileWidth;
                    this.probeRect.width = this.game.logic.actor.position.width + TileMap2.tileWidth;
                }
                this.probeRect.y = this.game.logic.actor.position.y;
                this.probeRect.height = this.game.logic.actor.position.height;

                // Card rect
                this.cardRect.x = this.cards[cardIndex].originX;
                this.cardRect.y = this.cards[cardIndex].originY;
                // The hit size comes from the front image, so frontImages must be loaded by start.
                this.cardRect.width = this.frontImages[cardIndex].width;
                this.cardRect.height = this.frontImages[cardIndex].height;

                // No new interaction starts while Game.uiState is already 6, the card text state.
                if (Game.intersects(this.probeRect, this.cardRect) && Game.uiState != 6) {
                    if (this.cards[cardIndex].state == 1) {
                        Game.uiState = 6;
                        this.textId = this.cards[cardIndex].introTextId;
                        Game.setFontStyle(this.screen.textArea, 1);
                        loadScript(Game.strings[this.textId].getBytes());
                        // currentIndex tells onPress and onRelease which card's state to move on.
                        currentIndex = cardIndex;
                    }
                    if (this.cards[cardIndex].state == 0) {
                        for (slot = 0; slot < this.collectedKeys.length; slot++) {
                            if (this.collectedKeys[slot] != -1 && this.collectedKeys[slot] == this.cards[cardIndex].keyType) {
                                Game.uiState = 6;
                                this.textId = this.cards[cardIndex].unlockTextId;
                                Game.setFontStyle(this.screen.textArea, 1);
                                loadScript(Game.strings[this.textId].getBytes());
                                currentIndex = cardIndex;
                                return true;
                            }
                        }
                        // This loop runs only after the one above found no match, so every slot
                        // differs from the card's key and the first slot always triggers the text
                        // chosen by noKeyTextId.
                        for (slot = 0; slot < this.collectedKeys.length; slot++) {
                            if (this.collectedKeys[slot] != this.cards[cardIndex].keyType) {
                                Game.uiState = 6;
                                this.textId = this.cards[cardIndex].noKeyTextId;
                                Game.setFontStyle(this.screen.textArea, 1);
                                loadScript(Game.strings[this.textId].getBytes());
                                currentIndex = cardIndex;
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs the same closing steps as onPress, but only while screen.hasMore() is true. Once the
     * text has nothing more to show it does nothing, and it never scrolls.
     */
    public final void onRelease() {
        if (this.screen.hasMore()) {
            Game.uiState = 0;
            if (this.cards[currentIndex].state == 1) {
                this.cards[currentIndex].state = 0;
                return;
            }
            if (this.cards[currentIndex].state == 0 && this.textId == this.cards[currentIndex].unlockTextId) {
                this.cards[currentIndex].state = 2;
                // Same per-level endings as in onPress.
                if (currentIndex == this.cardCount - 1) {
                    if (Game.levelIndex == 2) {
                        this.game.cursor.layers[0][1].type = 13;
                        this.game.cursor.layers[0][1].frame = 0;
                        this.game.cursor.layers[0][1].timer = -1;
                        this.game.cursor.layers[0][1].active = true;
                        Cursor.openTile(this.game.cursor.layers[0][1].posX / TileMap2.tileWidth, this.game.cursor.layers[0][1].posY / TileMap2.tileHeight, 0);
                        return;
                    } else if (Game.levelIndex == 5) {
                        this.game.cursor.layers[0][8].type = 11;
                        this.game.cursor.layers[0][8].timer = -1;
                        this.game.cursor.layers[0][8].frame = 0;
                        this.game.cursor.layers[0][8].active = true;
                        Cursor.openTile(this.game.cursor.layers[0][8].posX / TileMap2.tileWidth, this.game.cursor.layers[0][8].posY / TileMap2.tileHeight, 1);
                        return;
                    } else if (Game.levelIndex == 7) {
                        this.game.cursor.layers[0][3].type = 13;
                        this.game.cursor.layers[0][3].frame = 0;
                        this.game.cursor.layers[0][3].timer = -1;
                        this.game.cursor.layers[0][3].active = true;
                        Cursor.openTile(this.game.cursor.layers[0][3].posX / TileMap2.tileWidth, this.game.cursor.layers[0][3].posY / TileMap2.tileHeight, 0);
                        return;
                    } else if (Game.levelIndex == 9) {
                        this.game.cursor.layers[0][5].type = 13;
                        this.game.cursor.layers[0][5].frame = 0;
                        this.game.cursor.layers[0][5].timer = -1;
                        this.game.cursor.layers[0][5].active = true;
                        Cursor.openTile(this.game.cursor.layers[0][5].posX / TileMap2.tileWidth, this.game.cursor.layers[0][5].posY / TileMap2.tileHeight, 0);
                        return;
                    } else {
                        if (Game.levelIndex == 0) {
                            Cursor.messageIndex = 129;
                            Game.uiState = 9;
                            GameScreen.setDialogMode((byte) 6);
                            Game.setFontStyle(GameScreen.canvasView.textArea, 1);
                            GameScreen.showMessage(Game.strings[Cursor.messageIndex].getBytes());
                        }
                        Game.exitCheckEnabled = true;
                        this.game.exitRect.x = this.game.cursor.layers[0][0].posX;
                        this.game.exitRect.y = this.game.cursor.layers[0][0].posY;
                        this.game.exitRect.width = 20;
                        this.game.exitRect.height = 48;
                        if (Game.levelIndex == 0 && !Cursor.eventFlags[7]) {
                            Cursor.eventFlags[7] = true;
                        }
                        this.game.cursor.layers[0][0].timer = -1;
                        this.game.cursor.layers[0][0].type = 18;
                        return;
                    }
                }
                // Same order as in onPress: advanceCard reads the card after the old index, then
                // currentIndex moves to it.
                advanceCard(currentIndex);
                currentIndex = (byte) (currentIndex + 1);
            }
        }
    }

    /**
     * While more text remains it only scrolls. Otherwise it closes the text (Game.uiState 0) and
     * moves the current card on: state 1 becomes 0, and state 0 after the unlock text becomes 2.
     * After a state-2 change, either the next card is woken or, on the last card, the level
     * finishes. State 0 after the no-key text only closes the text.
     */
    public final void onPress() {
        if (this.screen.hasMore()) {
            this.screen.scroll(2);
            return;
        }
        Game.uiState = 0;
        // After the intro is read, the next touch of this card shows the unlock or no-key text
        // instead.
        if (this.cards[currentIndex].state == 1) {
            this.cards[currentIndex].state = 0;
            return;
        }
        if (this.cards[currentIndex].state == 0 && this.textId == this.cards[currentIndex].unlockTextId) {
            this.cards[currentIndex].state = 2;
            // Only the last card finishes the level; earlier cards fall through to advanceCard
            // below.
            if (currentIndex == this.cardCount - 1) {
                // Levels 2, 7 and 9 set cursor layer entry 1, 3 or 5 to type 13 and call
                // Cursor.openTile with 0, while level 5 uses entry 8, type 11 and 1. The entry's
                // pixel position divided by the tile size gives the tile column and row passed.
                if (Game.levelIndex == 2) {
                    this.game.cursor.layers[0][1].type = 13;
                    this.game.cursor.layers[0][1].frame = 0;
                    this.game.cursor.layers[0][1].timer = -1;
                    this.game.cursor.layers[0][1].active = true;
                    Cursor.openTile(this.game.cursor.layers[0][1].posX / TileMap2.tileWidth, this.game.cursor.layers[0][1].posY / TileMap2.tileHeight, 0);
                    return;
                } else if (Game.levelIndex == 5) {
                    this.game.cursor.layers[0][8].type = 11;
                    this.game.cursor.layers[0][8].timer = -1;
                    this.game.cursor.layers[0][8].frame = 0;
                    this.game.cursor.layers[0][8].active = true;
                    Cursor.openTile(this.game.cursor.layers[0][8].posX / TileMap2.tileWidth, this.game.cursor.layers[0][8].posY / TileMap2.tileHeight, 1);
                    return;
                } else if (Game.levelIndex == 7) {
                    this.game.cursor.layers[0][3].type = 13;
                    this.game.cursor.layers[0][3].frame = 0;
                    this.game.cursor.layers[0][3].timer = -1;
                    this.game.cursor.layers[0][3].active = true;
                    Cursor.openTile(this.game.cursor.layers[0][3].posX / TileMap2.tileWidth, this.game.cursor.layers[0][3].posY / TileMap2.tileHeight, 0);
                    return;
                } else if (Game.levelIndex == 9) {
                    this.game.cursor.layers[0][5].type = 13;
                    this.game.cursor.layers[0][5].frame = 0;
                    this.game.cursor.layers[0][5].timer = -1;
                    this.game.cursor.layers[0][5].active = true;
                    Cursor.openTile(this.game.cursor.layers[0][5].posX / TileMap2.tileWidth, this.game.cursor.layers[0][5].posY / TileMap2.tileHeight, 0);
                    return;
                } else {
                    // Every other level (0, 1, 3, 4, 6, 8) enables the exit check with a 20 by 48
                    // rect at cursor layer entry 0. Level 0 also shows message 129 in dialog mode
                    // 6, sets Game.uiState to 9 and sets event flag 7.
                    if (Game.levelIndex == 0) {
                        Cursor.messageIndex = 129;
                        Game.uiState = 9;
                        GameScreen.setDialogMode((byte) 6);
                        Game.setFontStyle(GameScreen.canvasView.textArea, 1);
                        GameScreen.showMessage(Game.strings[Cursor.messageIndex].getBytes());
                    }
                    Game.exitCheckEnabled = true;
                    this.game.exitRect.x = this.game.cursor.layers[0][0].posX;
                    this.game.exitRect.y = this.game.cursor.layers[0][0].posY;
                    this.game.exitRect.width = 20;
                    this.game.exitRect.height = 48;
                    if (Game.levelIndex == 0 && !Cursor.eventFlags[7]) {
                        Cursor.eventFlags[7] = true;
                    }
                    this.game.cursor.layers[0][0].timer = -1;
                    this.game.cursor.layers[0][0].type = 18;
                    return;
                }
            }
            // advanceCard must run before the increment because it reads the card after the old
            // index; afterwards currentIndex points at that card.
            advanceCard(currentIndex);
            currentIndex = (byte) (currentIndex + 1);
        }
    }

    /**
     * Draws every card's front image at its world position minus the camera, last card first,
     * whatever its state; cards not in state 2 also get a label strip above them.
     */
    public final void paintCards(Graphics g) {
        for (int i = this.cardCount - 1; i >= 0; i--) {
            SpriteCanvas.drawSprite(g, this.frontImages[i], this.cards[i].originX - Game.cameraX, this.cards[i].originY - Game.cameraY, 0, 0, this.frontImages[i].width, this.frontImages[i].height, 0);
            if (this.cards[i].state != 2) {
                // The label strip is centred over the card: with a front image 20 wide and state 1
                // (width 8) it starts (20 - 8) >> 1 = 6 pixels in, and sits its own height above
                // the card top. state indexes frameRects, so this draw is only valid for states
                // 0 and 1.
                SpriteCanvas.drawSprite(g, this.labelImage, ((this.cards[i].originX + ((this.frontImages[i].width - this.frameRects[this.cards[i].state][2]) >> 1)) - Game.cameraX), (this.cards[i].originY - this.frameRects[this.cards[i].state][3]) - Game.cameraY, this.frameRects[this.cards[i].state][0], this.frameRects[this.cards[i].state][1], this.frameRects[this.cards[i].state][2], this.frameRects[this.cards[i].state][3], 0);
            }
        }
    }

    /**
     * For each card not in state 2, while Game.uiState is 6, draws the text panel across the
     * screen. The layers are a filled rect and an outline, the card's back image at the left,
     * GameScreen.panelImage above, the marker under the back image, then the scroll text and the
     * soft keys.
     */
    public final void paintOverlay(Graphics g) {
        for (int i = this.cardCount - 1; i >= 0; i--) {
            if (this.cards[i].state != 2 && Game.uiState == 6) {
                // Called once per card that is still active while Game.uiState is 6, so with two
                // such cards the same panel is drawn twice in the same place.
                Game.spriteCanvas.drawRect(g, 0, this.bounds.y - (this.margin >> 1), Game.screenWidth, (this.bounds.height + (this.margin >> 1)) + 1, -16777216, true);
                // The fill colour -16777216 >>> 24 is 255, so the panel is filled opaque; its top
                // is margin >> 1 above bounds.y (1 pixel for margin 3). Graphics.drawRect spans
                // width + 1 pixels, so screenWidth - 1 puts the outline's right edge on the last
                // column.
                Game.spriteCanvas.drawRect(g, 0, this.bounds.y - (this.margin >> 1), Game.screenWidth - 1, (this.bounds.height + (this.margin >> 1)) + 1, -8618442, false);
                SpriteCanvas.drawSprite(g, this.backImages[i], 0, this.bounds.y - (this.margin >> 1), 0, 0, this.backImages[i].width, this.backImages[i].height, 0);
                // The + 1 makes the panel image's bottom row overlap the panel's top row by one
                // pixel.
                SpriteCanvas.drawSprite(g, GameScreen.panelImage, 0, ((this.bounds.y - (this.margin >> 1)) - GameScreen.panelImage.height) + 1, 0, 0, GameScreen.panelImage.width, GameScreen.panelImage.height, 0);
                // start reserved this height (back image plus marker) when it placed bounds.y.
                SpriteCanvas.drawSprite(g, GameScreen.markerImage, 0, (this.bounds.y - (this.margin >> 1)) + this.backImages[i].height, 0, 0, GameScreen.markerImage.width, GameScreen.markerImage.height, 0);
                this.screen.paint(g); // Render scroll text
                // Soft keys (5, -1) are always drawn; (-1, 4) is added only while more text
                // remains, the case in which onPress scrolls.
                Game.drawSoftKeys(5, -1, g);
                if (this.screen.hasMore()) {
                    Game.drawSoftKeys(-1, 4, g);
                }
            }
        }
    }
}
