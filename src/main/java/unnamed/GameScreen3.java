/*
 * Menu scene that runs one ItemList through stages 0 to 5: main menu, options or a confirmation
 * prompt, two text pages, an exit prompt, and level select. enterStage rebuilds the list, fonts
 * and text panel for a stage, and showMessage sets up the shared text panel. handleKey turns key
 * codes into moving up and down, stepping through levels, select and back. Select goes to
 * handleSelect, which runs the item's action and may then change stage through the menu's select
 * target. The static stage field and the pending flag link these methods. setPaused(false) reloads
 * images and starts again at stage 0, and paint draws the background and then the menu for the
 * current stage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScreen3 extends Scene
{
    private Game game;
    /**
     * Static, so every instance shares it and it outlives any one screen; paint, handleKey and
     * handleSelect all branch on it.
     */
    private static int stage;
    /**
     * The stage left by the last enterStage call; stage 1 checks it to close sounds only when it
     * is reached from stage 0.
     */
    private int prevStage;
    /**
     * Holds one item list per stage id; items[stage] and slots give the current selection and the
     * text id of each entry.
     */
    private ItemList menu;
    // true while stage 1 shows its confirmation prompt
    private boolean pending;
    
    public GameScreen3()
    {
        // Cast of the director owner; it throws ClassCastException if the owner is not a Game.
        this.game = (Game)Scene.directorOwner;
        this.settings.frameDelay = 70L;
        this.settings.repaintOnTimer = true;
        this.menu = new ItemList();
        // setPaused copies this into item 0's selectedIndex, so a new screen resumes on the first
        // main-menu entry.
        Game.lastMenuIndex = 0;
        this.pending = false;
    }
    
    /**
     * Loads each image only while its field is null, so paint, setPaused and stage 0 can call it
     * again and again at little cost. The frame and mark images are static on ItemList and the
     * overlay is static on Game, so other code shares them; only backgroundImage belongs to this
     * menu.
     */
    private void loadImages()
    {
        if (ItemList.frameImage == null)
        {
            ItemList.frameImage = new Bitmap();
            ItemList.frameImage.load(2054);
        }
        if (ItemList.markImage == null)
        {
            ItemList.markImage = new Bitmap();
            ItemList.markImage.load(2052);
        }
        if (this.menu.backgroundImage == null)
        {
            this.menu.backgroundImage = new Bitmap();
            this.menu.backgroundImage.load(2053);
        }
        if (Game.overlayImage == null)
        {
            Game.overlayImage = new Bitmap();
            Game.overlayImage.load(2051);
        }
        
        // Runs on every call, even when all four images were already loaded.
        ResourceLoader.reset();
    }
    
    /**
     * Only the menu is released; the static images filled in by loadImages stay loaded.
     */
    public final void destroy()
    {
        this.menu.destroy();
    }
    
    // Switch to a stage and set up its item list and text.
    private void enterStage(int stageId, boolean reset)
    {
        // -1 restarts at stage 0 with a reset
        if (stageId == -1)
        {
            stageId = 0;
            GameScreen3.stage = stageId;
            this.prevStage = stageId;
            reset = true;
        }
        else
        {
            // prevStage keeps the stage being left. With stageId -1, both fields become 0 instead.
            this.prevStage = GameScreen3.stage;
            GameScreen3.stage = stageId;
        }
        
        Game.resetFont(Game.textView);
        Game.resetPanel(Game.textPanel);
        // Defaults that every stage starts from: stage 5 later sets mode to 1, and stages 2 and 3
        // pick their own fonts again after this.
        this.menu.visibleCount = 5;
        this.menu.mode = 0;
        ItemList.setFonts((byte)0, (byte)0, (byte)1);
        this.menu.setColors(-65536, -1);
        Game.setFontStyle(Game.textView, ItemList.itemFont);
        // The stage's item state is cleared only on request: handleSelect asks for it when the
        // target stage differs from the current one, and a stageId of -1 forces it.
        if (reset)
        {
            this.menu.items[stageId].reset();
        }
        this.menu.layoutVisible(5);
        
        switch (stageId)
        {
            // ============================================================
            // Stage 0: main menu
            // ============================================================
            case 0:
            {
                // ids and states are parallel arrays with one entry per item, and count comes from
                // their length.
                int[] ids = {14, 15, 16, 17, 18};
                int[] states = {5, 1, 2, 3, 4};
                int count = ids.length;
                this.menu.layoutVisible(count);
                this.menu.setItems(stageId, ids, states, 36, -1, count, -1, -1, 0, -1);
                this.menu.layoutItems(stageId, ids, count);
                // Must follow setItems and layoutItems, since minHeight takes the viewport those
                // calls produced.
                this.menu.minHeight = this.menu.getViewport().height;
                // Images are released first and loadImages runs after, so any of the four images
                // found null is loaded again before the menu is drawn.
                this.menu.releaseImages();
                this.loadImages();
                break;
            }
            // ============================================================
            // Stage 1: options, or a confirmation prompt while pending
            // ============================================================
            case 1:
            {
                if (this.prevStage == 0)
                {
                    // coming from the main menu
                    GameScreen2.getInstance().sounds.close();
                }
                // pending decides which version of stage 1 is built: with it set, the prompt text
                // from string 12 replaces the option list.
                if (this.pending)
                {
                    // confirmation prompt
                    this.showMessage(Game.strings[12].getBytes(), false, 162);
                    this.menu.setItems(stageId, null, null, 20, -2, 0, 1, 1, 2, 3);
                }
                else
                {
                    // option items
                    int[] ids = {this.game.soundOption, 20};
                    int[] states = {1, 1};
                    int count = ids.length;
                    this.menu.setItems(stageId, ids, states, 15, -1, count, -1, 0, 0, 1);
                    this.menu.layoutItems(stageId, ids, count);
                }
                break;
            }
            // ============================================================
            // Stage 2: text page
            // ============================================================
            case 2:
            {
                // Sounds stop before the page is shown; stages 3 and 4 do the same.
                GameScreen2.getInstance().stopSounds();
                byte[] text = Game.strings[22].getBytes();
                ItemList.setFonts((byte)0, (byte)1, (byte)1);
                this.showMessage(text, true, 136);
                Game.textPanel.setText(text);
                // The text area begins 5 below the overlay and is 10 narrower than the screen. For
                // example, with a 320-high screen, a 40-high overlay and a 16-high font, the
                // height is 320 − 40 − 16 = 264 and the area starts at (5, 45).
                int textHeight = Game.screenHeight - Game.overlayImage.height - Game.fontHeight;
                Rect textArea = Game.makeRect(5, Game.overlayImage.height + 5, Game.screenWidth - 10, textHeight);
                Game.setTextBounds(Game.textPanel.textArea, textArea);
                this.menu.setItems(stageId, null, null, 16, -2, 0, -1, 0, -1, 1);
                break;
            }
            // ============================================================
            // Stage 3: about text (title, version, publisher)
            // ============================================================
            case 3:
            {
                GameScreen2.getInstance().stopSounds();
                // The text is built from strings 38 to 41 with three fixed literals between them,
                // and then turned into bytes for the text panel.
                byte[] text = new StringBuffer(String.valueOf(Game.strings[38]))
                    .append("Cirque du Freak: The Vampire\'s Assistant")
                    .append(Game.strings[39])
                    .append("1.0.4")
                    .append(Game.strings[40])
                    .append("Lantern Works")
                    .append(Game.strings[41])
                    .toString()
                    .getBytes();
                ItemList.setFonts((byte)0, (byte)0, (byte)1);
                this.showMessage(text, true, 136);
                Game.textPanel.setText(text);
                // Like stage 2, except the height leaves room for the soft keys rather than for
                // one font line.
                int textHeight = Game.screenHeight - Game.overlayImage.height - Game.softKeyHeight;
                Rect textArea = Game.makeRect(5, Game.overlayImage.height + 5, Game.screenWidth - 10, textHeight);
                Game.setTextBounds(Game.textPanel.textArea, textArea);
                this.menu.setItems(stageId, null, null, 17, -2, 0, -1, 0, -1, 1);
                break;
            }
            // ============================================================
            // Stage 4: exit confirmation
            // ============================================================
            case 4:
            {
                GameScreen2.getInstance().stopSounds();
                byte[] text = Game.strings[8].getBytes();
                ItemList.setFonts((byte)0, (byte)0, (byte)1);
                // The exit prompt passes false, so showMessage turns the highlight off and sets
                // lineLimit to 0.
                this.showMessage(text, false, 162);
                this.menu.setItems(stageId, null, null, 18, -2, 0, -1, 0, 2, 3);
                break;
            }
            // ============================================================
            // Stage 5: level select
            // ============================================================
            case 5:
            {
                // One id for each of the 10 levels, matching the 10 entries of Tables.typeTable.
                int[] ids = {42, 43, 44, 45, 46, 47, 48, 49, 50, 51};
                int count = ids.length;
                this.menu.setItems(stageId, ids, null, 31, -1, count, -1, 0, 0, 1);
                this.menu.layoutItems(stageId, ids, count);
                // The cursor and Game.levelIndex both start on the highest unlocked level.
                this.menu.items[GameScreen3.stage].selectedIndex = Game.unlockedLevels;
                Game.levelIndex = Game.unlockedLevels;
                // The background is freed and set to null here. paint leaves it out while at stage
                // 5, and on any other stage paint sees the null and calls loadImages to reload it.
                this.menu.backgroundImage.destroy();
                this.menu.backgroundImage = null;
                this.menu.loadImages();
                this.menu.mode = 1;
                break;
            }
        }
    }
    
    // Show a message text area with optional highlight background + text flags.
    private void showMessage(byte[] text, boolean highlightOn, int textFlags)
    {
        // The text area's style is copied into the shared paintParams, the font and colours are
        // set from the menu, and the style is written back.
        Game.textPanel.textArea.copyStyleTo(Game.paintParams);
        Game.paintParams.fontId = ItemList.panelFont;
        Game.paintParams.colorIndex = this.menu.normalColor;
        Game.paintParams.color = this.menu.selectedFg;
        Game.textPanel.textArea.setStyle(Game.paintParams);
        // The panel state is read into Game.state first, so fields not set below keep the panel's
        // current values when applyState writes them back.
        Game.textPanel.readState(Game.state);
        Game.state.textFlags = textFlags;
        // Callers pass 136 with the highlight on (stages 2 and 3) and 162 with it off (stage 1's
        // prompt and stage 4).
        if (highlightOn)
        {
            Game.state.lineLimit = 6;
            Game.state.highlightBg = this.menu.selectedBg;
            Game.state.highlightFg = this.menu.selectedFg;
        }
        else
        {
            Game.state.highlightBg = 0;
            Game.state.highlightFg = 0;
            Game.state.lineLimit = 0;
        }
        Game.state.highlighted = false;
        Game.state.centred = false;
        Game.textPanel.applyState(Game.state);
        Game.textPanel.setText(text);
    }
    
    protected final void handleKey(int keyCode)
    {
        switch (keyCode)
        {
            // ======================================================
            // UP (1 / 18): navigate up
            // ======================================================
            case 1:
            case 18:
                // Stage 5 ignores up and down; it uses left and right instead.
                if (GameScreen3.stage != 5)
                {
                    // stage 1 ignores navigation while no level is unlocked
                    if ((GameScreen3.stage == 1) && (Game.unlockedLevels == 0))
                    {
                        return;
                    }
                    // skip navigation when confirmation pending or in exit confirm
                    if (!this.pending && GameScreen3.stage != 4)
                    {
                        // The return here and the break below both just end the method.
                        this.menu.moveUp(stage);
                        return;
                    }
                }
                break;
                
            // ======================================================
            // DOWN (6 / 24): navigate down
            // ======================================================
            case 6:
            case 24:
                if (GameScreen3.stage != 5)
                {
                    if ((GameScreen3.stage == 1) && (Game.unlockedLevels == 0))
                    {
                        return;
                    }
                    if (!this.pending && GameScreen3.stage != 4)
                    {
                        this.menu.moveDown(stage);
                        return;
                    }
                }
                break;
                
            // ======================================================
            // LEFT (2 / 20): previous level (stage 5), wrapping around
            // ======================================================
            case 2:
            case 20:
                if (GameScreen3.stage == 5)
                {
                    // Stepping left wraps only over unlocked levels: with unlockedLevels at 3,
                    // left from 0 selects 3.
                    if (this.menu.items[stage].selectedIndex == 0)
                    {
                        this.menu.items[stage].selectedIndex = Game.unlockedLevels;
                    }
                    else
                    {
                        this.menu.stepLeft(stage);
                    }
                    // A new footer sprite is made for every step; footerImageIds is indexed by the
                    // selected level, so it needs at least as many entries as there are levels.
                    this.menu.footerImage = new Bitmap();
                    this.menu.footerImage.load(this.menu.footerImageIds[this.menu.items[stage].selectedIndex]);
                    // Same reset after a load that loadImages uses.
                    ResourceLoader.reset();
                }
                break;
                
            // ======================================================
            // RIGHT (5 / 22): next level (stage 5), wrapping around
            // ======================================================
            case 5:
            case 22:
                if (GameScreen3.stage == 5)
                {
                    // Stepping right from the highest unlocked level goes back to 0; otherwise
                    // stepRight moves the cursor.
                    if (this.menu.items[stage].selectedIndex == Game.unlockedLevels)
                    {
                        this.menu.items[stage].selectedIndex = 0;
                    }
                    else
                    {
                        this.menu.stepRight(stage);
                    }
                    this.menu.footerImage = new Bitmap();
                    this.menu.footerImage.load(this.menu.footerImageIds[this.menu.items[stage].selectedIndex]);
                    ResourceLoader.reset();
                }
                break;
                
            // ======================================================
            // SELECT (21): ignored while pending or in stage 4
            // ======================================================
            case 21:
                // Key 21 does nothing while the prompt is pending or at stage 4, so only key 27
                // can confirm there.
                if (!this.pending && GameScreen3.stage != 4)
                {
                    this.handleSelect();
                    return;
                }
                break;
                
            // ======================================================
            // SELECT (27): always handled
            // ======================================================
            case 27:
                this.handleSelect();
                break;
                
            // ======================================================
            // BACK (29): handle back navigation / confirmation
            // ======================================================
            case 29:
            {
                // Set only at stage 1 when the selected slot's text id is -2; pending is cleared
                // at once, so any rebuild of stage 1 shows the option list.
                boolean confirmed = false;
                switch (GameScreen3.stage)
                {
                    default:
                        break;
                    case 1:
                        // the selected item's action is -2
                        if (this.menu.slots[this.menu.items[stage].selectedIndex].textId == -2)
                        {
                            confirmed = true;
                            this.pending = false;
                        }
                        break;
                }
                // if the page has a back target, navigate to it
                if (this.menu.hasBackTarget(stage))
                {
                    this.enterStage(this.menu.getBackTarget(stage), false);
                }
                // After a confirmed back, index 1 is selected, which in the option list built by
                // enterStage is the id-20 entry.
                if (confirmed && (GameScreen3.stage == 1))
                {
                    this.menu.items[stage].selectedIndex = 1;
                }
                break;
            }
        }
    }
    
    // Handle SELECT key: activate current item's action.
    private void handleSelect()
    {
        boolean handled = false;
        switch (GameScreen3.stage)
        {
            // ======================================================
            // Stage 1: options / confirmation
            // ======================================================
            case 1:
                // Text ids -1 and -2 mark entries with no own action; they reach the pending
                // branch below.
                if ((this.menu.slots[this.menu.items[stage].selectedIndex].textId != -1) && (this.menu.slots[this.menu.items[stage].selectedIndex].textId != -2))
                {
                    // item has its own action
                    switch (this.menu.slots[this.menu.items[stage].selectedIndex].textId)
                    {
                        default:
                            break;
                        // This only sets the flag. If the select target below is stage 1,
                        // enterStage rebuilds it and now shows the prompt.
                        case 20:
                            this.pending = true;
                            break;
                        case 24:
                            // soundOption holds the text id of the entry to show: choosing 24
                            // switches sound off and makes it 25, and choosing 25 does the
                            // reverse.
                            this.game.soundOption = 25;
                            Game.soundEnabled = false;
                            GameScreen2.instance.stopSounds();
                            break;
                        case 25:
                            this.game.soundOption = 24;
                            Game.soundEnabled = true;
                            GameScreen2.instance.stopSounds();
                            // A sample plays only when sound is turned on.
                            GameScreen2.instance.playSound((byte)1);
                            break;
                    }
                }
                else if (this.pending)
                {
                    // confirmed
                    GameScreen2.resetGame();
                    this.pending = false;
                }
                break;
                
            // ======================================================
            // Stage 4: exit confirm -> destroy
            // ======================================================
            case 4:
                // handled stops the select-target step below, so no stage is entered after the
                // destroy call.
                handled = true;
                GameScreen2.getInstance().destroy();
                break;
                
            // ======================================================
            // Stage 5: level select -> start the chosen level
            // ======================================================
            case 5:
                Game.levelIndex = this.menu.items[stage].selectedIndex;
                handled = true;
                GameScreen2.instance.stopSounds();
                Scene.requestTransition(1);
                // typeTable holds 2 for levels 0, 3, 6 and 8 and 0 for the others; for example,
                // level 3 gives 2 and level 4 gives 0.
                Game.nextStage = Tables.typeTable[Game.levelIndex];
                Game.stageTick = 0;
                this.game.transitioning = true;
                this.menu.releaseImages();
                // Level 0 also sets TutorialScreen.showingImage before the transition.
                if (Game.levelIndex == 0)
                {
                    TutorialScreen.showingImage = true;
                }
                if (Game.hasPauseImage)
                {
                    // The pause snapshot is loaded only when Game.hasPauseImage is set.
                    this.game.pauseSnapshot = new Bitmap();
                    this.game.pauseSnapshot.load(5120);
                }
                ResourceLoader.reset();
                break;
        }
        
        // if not handled and the entry has a select target, navigate
        if (!handled && this.menu.hasSelectTarget(stage))
        {
            int nextStage = this.menu.getSelectTarget(stage);
            boolean needReset;
            // A reset is asked for only when the stage changes; re-entering the same stage, such
            // as stage 1 after a sound toggle, keeps the cursor where it was.
            if (nextStage != stage)
            {
                needReset = true;
            }
            else
            {
                needReset = false;
            }
            this.enterStage(nextStage, needReset);
        }
    }
    
    protected final void setPaused(boolean paused)
    {
        // Only resuming does any work. It always returns to stage 0, whatever stage was showing
        // before.
        if (!paused)
        {
            this.loadImages();
            this.menu.init(7);
            this.enterStage(0, false);
            // Set after enterStage so the main menu reopens on the entry saved in
            // Game.lastMenuIndex.
            this.menu.items[0].selectedIndex = Game.lastMenuIndex;
            ResourceLoader.reset();
        }
    }
    
    protected final void paint(Graphics g)
    {
        // Stage 5 gets no fill or background here, since enterStage freed that image on entry.
        if (GameScreen3.stage != 5)
        {
            if (this.menu.backgroundImage == null)
            {
                this.loadImages();
            }
            Game.spriteCanvas.fillBackground(g, 0);
            // The image is centred with a shift: a 240-wide screen and a 200-wide image give x =
            // 40 >> 1 = 20; if the image is wider, the arithmetic shift keeps the offset negative,
            // for example -20 >> 1 = -10.
            SpriteCanvas.drawSprite(g, this.menu.backgroundImage, (Game.screenWidth - this.menu.backgroundImage.width) >> 1, (Game.screenHeight - this.menu.backgroundImage.height) >> 1, 0, 0, this.menu.backgroundImage.width, this.menu.backgroundImage.height, 0);
        }
        // The menu is drawn last, on top of the background.
        this.menu.paint(g, GameScreen3.stage, -1);
    }
}
