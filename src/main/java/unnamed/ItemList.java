/*
 * Holds menu pages and lays out, navigates and paints them. init allocates ten entry slots, an
 * eleven-row visible window and one state object per page. setItems fills the slots with a page's
 * texts and targets. layoutItems then gives the window's rows screen positions inside the viewport
 * sized by setViewport or layoutVisible. moveUp/moveDown (mode 0, vertical list) and
 * stepLeft/stepRight (mode 1, horizontal row) change the page's selectedIndex, which also picks
 * the slot whose target select returns. paint draws either a level-select screen from a coordinate
 * table or the ordinary list with title, footer and soft keys.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

public final class ItemList {

    /**
     * Entry slots, packed by setItems so slot k holds the k-th non-skipped entry of the page with
     * its text id, measured width, target and position.
     */
    public MoveState[] slots;
    /**
     * Per-page state indexed by the page number most methods take: selection, entry count, title,
     * footer, soft keys and targets.
     */
    public SelectionState[] items;
    public int visibleCount;
    /**
     * Maps each window row to a slot index, -1 for an empty row. moveUp and moveDown rewrite it to
     * keep the selection on screen.
     */
    private int[] visibleIndex;
    /**
     * Screen position of each window row, set by layoutItems and cleared to -1,-1 by clearVisible.
     */
    private Point[] cells;
    private Rect viewport;
    private Rect bounds;
    /**
     * Title position centred by setItems.
     */
    private Point cursorPos;
    private Point savedPos;
    /**
     * 0 lays entries out as a vertical list, 1 as a horizontal pair. The move methods act only in
     * their matching mode.
     */
    public int mode;
    public int selectedBg;
    public int selectedFg;
    public int highlightColor;
    public int normalColor;
    public int minHeight;
    private int slotCount;
    public int itemCount;
    /**
     * Number of rows laid out by layoutItems. paint draws at most this many, and moveDown uses it
     * to find the bottom row.
     */
    private int shownCount;
    /**
     * The font indices are static, so every list shares them, and each init resets them for all
     * lists.
     */
    public static byte titleFont;
    public static byte itemFont;
    public static byte panelFont;
    private Bitmap titleImage;
    private Bitmap levelSheet;
    public Bitmap footerImage;
    public static Bitmap markImage;
    public static Bitmap frameImage;
    public Bitmap backgroundImage;
    /**
     * One footer image id per level index, so levelIndex must be below ten when loadImages runs.
     */
    public int[] footerImageIds = {0x3C00, 0x3C00, 0x3C00, 0x3C01, 0x3C01, 0x3C01, 0x3C02, 0x3C02, 0x3C03, 0x3C03};
    /**
     * Rows of six values read by loadImages. paint uses columns 0-3 as a source rectangle and
     * columns 4-5 as a destination position.
     */
    private int[][] coordTable;
    /**
     * blinkTick paces the marks in drawLabel, while blinkCount and blinkDir make the level-select
     * arrow bob.
     */
    private short blinkTick = 0;
    private int blinkCount = 0;
    private int blinkDir = -1;

    /**
     * All arrays start null, so reset only clears shownCount here. init must run before the list
     * is used.
     */
    public ItemList() {
        slots = null;
        items = null;
        visibleIndex = null;
        cells = null;
        bounds = null;
        viewport = null;
        cursorPos = null;
        savedPos = null;
        titleFont = 0;
        itemFont = 0;
        panelFont = 1;
        mode = 0;
        selectedBg = -1;
        selectedFg = 0xFF000000;
        highlightColor = -65536;
        normalColor = -1;
        minHeight = 0;
        visibleCount = 11;
        reset();
    }

    public static void setFonts(byte title, byte item, byte panel) {
        titleFont = title;
        itemFont = item;
        panelFont = panel;
    }

    /**
     * Also restores the default selected colours, undoing any earlier change to them.
     */
    public final void setColors(int highlight, int normal) {
        selectedBg = -1;
        selectedFg = 0xFF000000;
        highlightColor = highlight;
        normalColor = normal;
    }

    /**
     * A zero count returns at once and leaves any earlier pages in place. Otherwise destroy drops
     * the old arrays, and everything is rebuilt so that slots and pages start from their reset
     * state.
     */
    public final void init(int count) {
        if(count == 0) {
            return;
        } else {
            this.destroy();
            this.minHeight = 0;
            titleFont = 0;
            itemFont = 0;
            panelFont = 1;
            this.selectedBg = -1;
            this.selectedFg = 0xFF000000;
            this.bounds = new Rect();
            this.viewport = new Rect();
            this.cursorPos = new Point();
            this.savedPos = new Point();
            this.visibleCount = 11;
            this.visibleIndex = new int[this.visibleCount];
            this.cells = new Point[this.visibleCount];


            for(int i = this.visibleCount - 1; i >= 0; --i) {
                this.cells[i] = new Point();
            }

            // There are ten slots but eleven window rows, and fillVisible fills only as many rows
            // as there are slots.
            this.slotCount = 10;
            this.slots = new MoveState[10];


            for(int i = 9; i >= 0; --i) {
                this.slots[i] = new MoveState();
            }

            this.itemCount = count;
            this.items = new SelectionState[count];


            for(int i = count - 1; i >= 0; --i) {
                this.items[i] = new SelectionState();
            }

            // reset copies Game.viewport into the new viewport, so layout starts from the game's
            // viewport.
            this.reset();
        }
    }

    // Reads rows of six comma-separated numbers; the data ends with '$'.
    public static int[][] parseCoordTable(int entry) {
        // Makes two passes over fresh copies of the entry: the first counts commas to size the
        // table, the second parses. A value is stored only when its comma is read, so text after
        // the last comma is dropped; "1,2,3,4,5,6,$" gives one row.
        int commas = 0;
        int row = 0;
        StringBuffer buffer = new StringBuffer();
        byte[] data = ResourceLoader.copyEntry(entry);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        char ch;

        while((ch = (char)stream.read()) != '$') {
            if(ch == ',') {
                ++commas;
            }
        }

        int[][] table = new int[commas / 6][6];
        data = ResourceLoader.copyEntry(entry);
        stream = new ByteArrayInputStream(data);
        int column = 0;

        for(ch = (char)stream.read(); ch != '$'; ch = (char)stream.read()) {
            if(ch == ',') {
                // Whitespace around a value is trimmed before parsing, and the buffer is then
                // emptied for the next value.
                table[row][column] = BaseGameCanvas.parseInt(buffer.toString().trim());
                buffer.delete(0, buffer.length());
                ++column;
                if(column == 6) {
                    column = 0;
                    ++row;
                }
            } else {
                buffer.append(ch);
            }
        }

        return table;
    }

    /**
     * frameImage is static and loaded once for all lists. The other images belong to this list and
     * are replaced on each call.
     */
    public final void loadImages() {
        if(frameImage == null) {
            frameImage = new Bitmap();
            frameImage.load(2054);
        }

        this.coordTable = parseCoordTable(2056);
        this.titleImage = new Bitmap();
        this.titleImage.load(2049);
        this.levelSheet = new Bitmap();
        this.levelSheet.load(2050);
        this.footerImage = new Bitmap();
        this.footerImage.load(this.footerImageIds[Game.levelIndex]);
        ResourceLoader.reset();
    }

    /**
     * frameImage and coordTable are kept. The level-select branch of paint needs loadImages again
     * before it can draw.
     */
    public final void releaseImages() {
        this.titleImage = null;
        this.levelSheet = null;
        this.footerImage = null;
        ResourceLoader.reset();
    }

    /**
     * Returns a new Rect filled from the viewport, so a caller that changes it does not move the
     * list.
     */
    public final Rect getViewport() {
        Rect copy = new Rect();
        copy.copyFrom(this.viewport);
        return copy;
    }

    /**
     * bounds spans the full screen width and reaches two title line heights above the viewport,
     * ending at the viewport's bottom. With a 12-pixel title line and a viewport at y 50 with
     * height 100, bounds gets y 26 and height 124.
     */
    private void updateBounds() {
        this.bounds.setSize(0, 0);
        int margin = FontTable.lineHeight(titleFont) << 1;
        this.bounds.x = 0;
        this.bounds.width = Game.screenWidth;
        this.bounds.y = this.viewport.y - margin;
        this.bounds.height = this.viewport.height + margin;
    }

    /**
     * Caps the height at the screen height less three title lines, then raises it to minHeight,
     * and centres the result vertically. On a 208-pixel screen with a 12-pixel title line the cap
     * is 172, and a 100-pixel rect lands at y 54.
     */
    public final void setViewport(Rect rect) {
        this.viewport.setSize(0, 0);
        this.viewport.copyFrom(rect);
        int lineHeight = FontTable.lineHeight(titleFont);
        int margin = (lineHeight << 1) + lineHeight;
        if(this.viewport.height > Game.screenHeight - margin) {
            this.viewport.height = Game.screenHeight - margin;
        }

        // minHeight takes precedence over the screen cap, so a large minHeight can make the
        // viewport taller than the screen allows.
        if(this.viewport.height < this.minHeight) {
            this.viewport.height = this.minHeight;
        }

        this.viewport.y = Game.screenHeight - this.viewport.height >> 1;
        Rect inner = new Rect();
        inner.copyFrom(this.viewport);
        // The text area is inset 5 pixels on the left and keeps the viewport's right edge.
        inner.x += 5;
        inner.width -= 5;
        Game.setTextBounds(Game.textPanel.textArea, inner);
        // bounds is derived from the viewport, so it is updated last.
        this.updateBounds();
    }

    /**
     * Sizes the viewport for the given number of rows, capped at eleven. Its height is one extra
     * line height plus every row and the gaps between them, limited by the screen and by
     * minHeight, then made even and centred. A 13-pixel item line rounds up to 14 with a gap of 3.
     * Four rows then give 14 + 56 + 9 = 79, trimmed to 78, and on a 208-pixel screen y is 65.
     */
    public final void layoutVisible(int rows) {
        this.viewport.setSize(0, 0);
        if(rows > this.visibleCount) {
            rows = this.visibleCount;
        }

        int lineHeight = FontTable.lineHeight(itemFont);
        if(lineHeight % 2 != 0) {
            ++lineHeight;
        }

        int gap = lineHeight >> 2;
        int titleHeight = FontTable.lineHeight(titleFont);
        if(titleHeight % 2 != 0) {
            --titleHeight;
        }

        int titleMargin = FontTable.lineHeight(titleFont) << 1;
        // The margin reserves room for the title: its line height rounded down to even plus two
        // more title lines, so a 13-pixel line gives 12 + 26 = 38.
        int margin = titleHeight + titleMargin;
        if(margin % 2 != 0) {
            --margin;
        }

        this.viewport.x = 0;
        this.viewport.width = Game.screenWidth;
        this.viewport.height = lineHeight + lineHeight * rows + gap * (rows - 1);
        if(this.viewport.height > Game.screenHeight - margin) {
            this.viewport.height = Game.screenHeight - margin;
        }

        if(this.viewport.height < this.minHeight) {
            this.viewport.height = this.minHeight;
        }

        if(this.viewport.height % 2 != 0) {
            --this.viewport.height;
        }

        this.viewport.y = Game.screenHeight - this.viewport.height >> 1;
        Rect inner = new Rect();
        inner.copyFrom(this.viewport);
        inner.x += 5;
        inner.width -= 5;
        Game.setTextBounds(Game.textPanel.textArea, inner);
        this.updateBounds();
    }

    /**
     * Refills the window with slots 0 to 9 and positions rows for the page's first count ids,
     * treating -1 ids as skipped. entryCount ends as count less the skipped ids. In mode 1 the
     * widths stored by setItems for the same page are read, so setItems must run first.
     */
    public final void layoutItems(int index, int[] ids, int count) {
        this.fillVisible();
        // entryCount is written before index is range-checked, so an out-of-range index throws
        // here rather than being ignored below.
        this.items[index].entryCount = count;
        if(count > this.visibleCount) {
            count = this.visibleCount;
        }

        // Positions are set only when count, after the cap at eleven, lies between 1 and the ten
        // slots.
        if(index >= 0 && index < this.itemCount && count > 0 && count <= this.slotCount) {
            int lineHeight = FontTable.lineHeight(itemFont);
            if(lineHeight % 2 != 0) {
                ++lineHeight;
            }

            int gap = lineHeight >> 2;
            int skipped = 0;
            if(ids != null) {
                for(int i = 0; i < count; ++i) {
                    if(ids[i] == -1) {
                        ++skipped;
                    }
                }
            }

            int shown = count - skipped;
            this.items[index].entryCount -= skipped;
            int x;
            int y;
            switch(this.mode) {
                case 0:
                    this.shownCount = shown;
                    x = this.viewport.x;
                    y = -((lineHeight + gap) * shown - gap);
                    y >>= 1;
                    y += this.viewport.height >> 1;
                    y += this.viewport.y;

                    for(int i = 0; i < shown; ++i) {
                        this.slots[i].offsetX = x;
                        this.slots[i].offsetY = y;
                        this.cells[i].x = this.slots[i].offsetX;
                        this.cells[i].y = this.slots[i].offsetY;
                        y += lineHeight + gap;
                    }
                    break;
                case 1:
                    // Mode 1 always lays out two entries side by side, whatever shown is.
                    this.shownCount = 2;
                    x = Game.screenWidth >> 2;
                    x += this.viewport.x;
                    // y centres a single line in the viewport. Every row first gets this same
                    // point, and the x values are replaced below.
                    y = -(lineHeight + gap - gap);
                    y >>= 1;
                    y += this.viewport.height >> 1;
                    y += this.viewport.y;

                    for(int i = 0; i < shown; ++i) {
                        this.slots[i].offsetX = x;
                        this.slots[i].offsetY = y;
                        this.cells[i].x = this.slots[i].offsetX;
                        this.cells[i].y = this.slots[i].offsetY;
                    }

                    // Centre the shown entries horizontally, starting at the selected one.
                    switch(this.mode) {
                        case 0:
                            return;
                        case 1:
                            int width = Game.screenWidth;
                            int spacing = 0;
                            int total = 0;
                            int first = this.items[index].selectedIndex;

                            for(int i = 0; i < this.shownCount; ++i) {
                                // Slot textWidth holds the text width stored by setItems;
                                // selectedIndex plus shownCount must stay within the ten slots.
                                total += this.slots[first + i].textWidth;
                            }

                            if(this.shownCount > 1) {
                                spacing = width >> 3;
                            }

                            int rowWidth = total;
                            if(this.shownCount > 1) {
                                rowWidth += spacing * (this.shownCount - 1);
                            }

                            // Centres the row of entries. On a 176-pixel screen with widths 40 and
                            // 50, the total of 90 plus a spacing of 22 gives 112, so left is 32
                            // and the second entry starts at 32 + 40 + 22 = 94.
                            int left = width - rowWidth >> 1;

                            for(int i = 0; i < this.shownCount; ++i) {
                                int slot = first + i;
                                this.slots[slot].offsetX = left;
                                this.cells[i].x = left;
                                // The next entry starts after this slot's width and the spacing.
                                left += this.slots[slot].textWidth + spacing;
                            }
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Loads one page. It clears the window, resets every slot, stores title, footer, soft keys and
     * targets, centres the title, and packs the entry texts into slots. A titleId or footerId of
     * -1 or -2 skips the string lookup here; paint gives each value its own handling. An
     * out-of-range index does nothing.
     */
    public final void setItems(int index, int[] ids, int[] targets, int titleId, int footerId, int count, int selectTarget, int backTarget, int leftKey, int rightKey) {
        if(index >= 0 && index < this.itemCount) {
            this.clearVisible();

            for(int i = 0; i < this.slotCount; ++i) {
                this.slots[i].reset();
            }

            this.items[index].titleId = titleId;
            byte[] text;
            if(titleId != -1 && titleId != -2) {
                text = Game.strings[titleId].getBytes();
                this.items[index].titleWidth = Game.textView.measureText(text, titleFont);
            }

            this.items[index].footerId = footerId;
            if(footerId != -1 && footerId != -2) {
                Game.strings[footerId].getBytes();
            }

            this.items[index].leftSoftKey = leftKey;
            this.items[index].rightSoftKey = rightKey;
            // The existing selection is kept while it is below count, and count still includes the
            // -1 ids.
            if(this.items[index].selectedIndex < 0 || this.items[index].selectedIndex >= count) {
                this.items[index].selectedIndex = 0;
            }

            if(titleId != -1 && titleId != -2) {
                this.cursorPos.reset();
                int width = Game.screenWidth;
                int textWidth = this.items[index].titleWidth;
                // A title wider than the screen starts at x 0 instead of a negative x. On a
                // 176-pixel screen a 120-pixel title starts at 28, and a 200-pixel one at 0.
                int overflow = textWidth - width;
                if(overflow > 0) {
                    width += overflow;
                }

                this.cursorPos.x = width - textWidth >> 1;
                int lineHeight = FontTable.lineHeight(titleFont);
                if(lineHeight % 2 != 0) {
                    ++lineHeight;
                }

                // y uses bounds as left by the last setViewport or layoutVisible.
                this.cursorPos.y = this.bounds.y + (lineHeight >> 1);
            } else {
                this.cursorPos.reset();
            }

            int skipped = 0;
            if(ids != null) {
                int slot = 0;

                // Ids of -1 are skipped and the rest are packed into consecutive slots, while
                // targets are read at the original position. Ids {5, -1, 7} put 5 in slot 0 and 7
                // in slot 1 with targets[2], and entryCount becomes 2.
                for(int i = 0; i < count; ++i) {
                    if(ids[i] != -1) {
                        this.slots[slot].textId = ids[i];
                        text = Game.strings[ids[i]].getBytes();
                        this.slots[slot].textWidth = Game.textView.measureText(text, itemFont);
                        if(targets != null && i < targets.length) {
                            this.slots[slot].target = targets[i];
                        }

                        ++slot;
                        // Past the last slot, every further entry overwrites slot 9.
                        if(slot >= this.slots.length) {
                            slot = this.slots.length - 1;
                        }
                    } else {
                        ++skipped;
                    }
                }
            } else {
                // With no ids every slot gets textId -2, which paint treats as an empty list.
                for(int i = this.slotCount - 1; i >= 0; --i) {
                    this.slots[i].textId = -2;
                }
            }

            if(ids != null) {
                // entryCount holds the number of real entries and bounds the selection in the
                // move methods.
                this.items[index].entryCount = count - skipped;
            } else {
                this.items[index].entryCount = 0;
            }

            this.items[index].selectTarget = selectTarget;
            this.items[index].backTarget = backTarget;
        }
    }

    /**
     * In mode 0 this moves the selection one down. From the last entry it wraps to 0 and refills
     * the window from slot 0. When the selection passes the bottom shown row, the window is
     * rebuilt so it ends there. With four shown rows showing 0-3, moving to 4 gives top 1 and rows
     * 1-4; later rows hold 5 onward or -1. Expects layoutItems to have set shownCount.
     */
    public final void moveDown(int index) {
        if(this.mode == 0) {
            if(this.items[index].selectedIndex < this.items[index].entryCount - 1) {
                ++this.items[index].selectedIndex;
                if(this.items[index].selectedIndex > this.visibleIndex[this.shownCount - 1]) {
                    int top = this.items[index].selectedIndex - (this.shownCount - 1);

                    for(int i = 0; i < this.visibleCount; ++i) {
                        if(top + i < this.items[index].entryCount) {
                            this.visibleIndex[i] = top + i;
                        } else {
                            this.visibleIndex[i] = -1;
                        }
                    }
                }
            } else {
                this.items[index].selectedIndex = 0;
                if(this.items[index].entryCount > 0) {
                    this.fillVisible();
                }
            }
        }

        // The text panel scrolls in every mode, even when the selection does not change.
        Game.textPanel.scroll(2);
    }

    /**
     * Mirror of moveDown: moving above the top row makes the selection the new top row. From entry
     * 0 it wraps to the last entry only when there are at least two. With 7 entries and four shown
     * rows, the window then becomes 3-6.
     */
    public final void moveUp(int index) {
        if(this.mode == 0) {
            if(this.items[index].selectedIndex > 0) {
                --this.items[index].selectedIndex;
                if(this.items[index].selectedIndex < this.visibleIndex[0]) {
                    int top = this.items[index].selectedIndex;

                    for(int i = 0; i < this.visibleCount; ++i) {
                        if(top + i < this.items[index].entryCount) {
                            this.visibleIndex[i] = top + i;
                        } else {
                            this.visibleIndex[i] = -1;
                        }
                    }
                }
            } else if(this.items[index].entryCount > 1) {
                this.items[index].selectedIndex = this.items[index].entryCount - 1;
                if(this.items[index].selectedIndex > this.shownCount - 1) {
                    int last = this.items[index].selectedIndex;

                    // The window is refilled backwards from the last entry so it ends the bottom
                    // shown row.
                    for(int i = this.shownCount - 1; i >= 0; --i) {
                        this.visibleIndex[i] = last--;
                    }
                }
            }
        }

        Game.textPanel.scroll(1);
    }

    /**
     * Acts in mode 1 only and wraps from the last entry to 0. With no entries the selection
     * becomes 0.
     */
    public final void stepRight(int index) {
        if(this.mode == 1) {
            if(this.items[index].selectedIndex < this.items[index].entryCount - 1) {
                ++this.items[index].selectedIndex;
            } else {
                this.items[index].selectedIndex = 0;
            }
        }

    }

    /**
     * Wraps from 0 to the last entry only when there are two or more entries; otherwise the
     * selection stays at 0.
     */
    public final void stepLeft(int index) {
        if(this.mode == 1) {
            if(this.items[index].selectedIndex > 0) {
                --this.items[index].selectedIndex;
            } else if(this.items[index].entryCount > 1) {
                this.items[index].selectedIndex = this.items[index].entryCount - 1;
            }
        }

    }

    public final boolean hasSelectTarget(int index) {
        // A select target exists when the selected slot has a target or the page has one;
        // getSelectTarget prefers the slot's target.
        if(this.slots[this.items[index].selectedIndex].target == -1 && this.items[index].selectTarget == -1) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean hasBackTarget(int index) {
        if(this.items[index].backTarget == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * selectedIndex indexes the slots directly, which works because setItems packs entries without
     * gaps. The slot's target wins, then the page's selectTarget, and -1 results when neither is
     * set.
     */
    public final int getSelectTarget(int index) {
        if(this.slots[this.items[index].selectedIndex].target != -1) {
            return this.slots[this.items[index].selectedIndex].target;
        } else {
            return this.items[index].selectTarget != -1 ? this.items[index].selectTarget : -1;
        }
    }

    /**
     * Returns backTarget as stored, where -1 means none.
     */
    public final int getBackTarget(int index) {
        return this.items[index].backTarget != -1 ? this.items[index].backTarget : -1;
    }

    /**
     * The null checks let the constructor call this before init has allocated anything. It copies
     * Game.viewport into the viewport and clears the window, slots and pages.
     */
    private void reset() {
        if(this.cursorPos != null) {
            this.cursorPos.reset();
        }

        if(this.savedPos != null) {
            this.savedPos.reset();
        }

        if(this.viewport != null) {
            this.viewport.copyFrom(Game.viewport);
        }

        if(this.visibleIndex != null) {
            this.clearVisible();
        }

        this.shownCount = 0;

        if(this.slots != null) {
            for(int i = this.slotCount - 1; i >= 0; --i) {
                this.slots[i].reset();
            }
        }

        if(this.items != null) {
            for(int i = this.itemCount - 1; i >= 0; --i) {
                this.items[i].reset();
            }
        }

    }

    /**
     * Empties every window row and its position. shownCount becomes 0, so paint draws no rows
     * until layoutItems runs again.
     */
    private void clearVisible() {
        for(int i = this.visibleCount - 1; i >= 0; --i) {
            this.visibleIndex[i] = -1;
            this.cells[i].x = -1;
            this.cells[i].y = -1;
        }

        this.shownCount = 0;
    }

    /**
     * Shows slots 0-9 in rows 0-9. Row 10 keeps its old value because there are only ten slots.
     */
    private void fillVisible() {
        for(int i = 0; i < this.visibleCount && i < this.slotCount; ++i) {
            this.visibleIndex[i] = i;
        }

    }

    /**
     * Draws one half of frameImage: srcX 0 gives the left half, half the width gives the right
     * half.
     */
    private static void drawMark(Graphics g, int x, int y, int srcX, int transform) {
        SpriteCanvas.drawSprite(g, frameImage, x, y, srcX, 0, frameImage.width >> 1, frameImage.height, transform);
    }

    /**
     * Draws two pairs of frame marks either side of text centred in font 1, only on screens wider
     * than 132 pixels. blinkTick runs 0 to 4 and back to 0, one step per call, and on ticks 2 and
     * 3 the two halves trade places. With a 20-pixel frame image, the left-half mark moves from 11
     * to 0 pixels left of the start and the right-half mark from 2 to 9. flip swaps the transforms
     * of the two sides.
     */
    private void drawLabel(Graphics g, String text, int y, boolean flip) {
        if(Game.screenWidth > 132) {
            if(frameImage == null) {
                frameImage = new Bitmap();
                frameImage.load(2054);
                ResourceLoader.reset();
            }

            int outer = this.blinkTick / 2 == 1 ? 0 : (frameImage.width >> 1) + 1;
            int inner = this.blinkTick / 2 == 1 ? (frameImage.width >> 1) - 1 : 2;
            int leftTransform = !flip ? 0 : 2;
            int left = (Game.screenWidth - Game.textView.measureText(text.getBytes(), 1) >> 1) - 2 * frameImage.width;
            // top centres the mark on a font-1 line that starts at y.
            int top = y + (FontTable.lineHeight(1) - frameImage.height >> 1);
            drawMark(g, left - outer, top, 0, leftTransform);
            drawMark(g, left - inner, top, frameImage.width >> 1, leftTransform);
            int right = (Game.screenWidth + Game.textView.measureText(text.getBytes(), 1) >> 1) + 2 * frameImage.width - (frameImage.width >> 1);
            int rightTransform = flip ? 0 : 2;
            drawMark(g, right + inner, top, frameImage.width >> 1, rightTransform);
            drawMark(g, right + outer, top, 0, rightTransform);
            if(this.blinkTick++ == 4) {
                this.blinkTick = 0;
            }

        }
    }

    /**
     * Page index 5, or any page when state is 4, is drawn as the level-select screen. Any other
     * index except -1 is drawn as an ordinary list, and index -1 draws nothing.
     */
    public final void paint(Graphics g, int index, int state) {
        if(index == 5 || state == 4) {
            Game.spriteCanvas.drawRect(g, 0, 0, Game.screenWidth, Game.screenHeight, -16777216, true);
            SpriteCanvas.drawSprite(g, Game.overlayImage, Game.screenWidth - Game.overlayImage.width >> 1, 0, 0, 0, Game.overlayImage.width, Game.overlayImage.height, 0);
            Game.setFont(Game.textView, 0, -16777216);
            Game.textView.drawText(g, 0, Game.overlayImage.height - Game.fontHeight >> 1, Game.strings[31].getBytes(), 32);
            SpriteCanvas.drawSprite(g, this.titleImage, Game.screenWidth - this.titleImage.width >> 1, Game.overlayImage.height, 0, 0, this.titleImage.width, this.titleImage.height, 0);

            // Selectable entries run 0..unlockedLevels; the selected one is drawn last so it stays
            // on top.
            for(int i = 0; i <= Game.unlockedLevels; ++i) {
                // Unselected entries use coordTable rows 10 onward and the selected entry rows
                // 0-9. The x shift moves coordinates given relative to the title image to where
                // that image sits centred.
                if(i != this.items[index].selectedIndex) {
                    SpriteCanvas.drawSprite(g, this.levelSheet, this.coordTable[i + 10][4] - (this.titleImage.width - Game.screenWidth >> 1), this.coordTable[i + 10][5], this.coordTable[i + 10][0], this.coordTable[i + 10][1], this.coordTable[i + 10][2], this.coordTable[i + 10][3], 0);
                }
            }

            SpriteCanvas.drawSprite(g, this.levelSheet, this.coordTable[this.items[index].selectedIndex][4] - (this.titleImage.width - Game.screenWidth >> 1), this.coordTable[this.items[index].selectedIndex][5], this.coordTable[this.items[index].selectedIndex][0], this.coordTable[this.items[index].selectedIndex][1], this.coordTable[this.items[index].selectedIndex][2], this.coordTable[this.items[index].selectedIndex][3], 0);
            // Row 20 is the arrow, centred over the selected entry and raised its own height above
            // the entry's middle.
            int arrowX = this.coordTable[this.items[index].selectedIndex][4] + (this.coordTable[this.items[index].selectedIndex][2] - this.coordTable[20][2] >> 1) - (this.titleImage.width - Game.screenWidth >> 1);
            // The bob term gives y, y+1, y, y-1 over four paints, since blinkCount alternates 0
            // and 1 and blinkDir flips after each 1.
            int arrowY = this.coordTable[this.items[index].selectedIndex][5] + (this.coordTable[this.items[index].selectedIndex][3] >> 1) - this.coordTable[20][3] - this.blinkCount * this.blinkDir;
            SpriteCanvas.drawSprite(g, this.levelSheet, arrowX, arrowY, this.coordTable[20][0], this.coordTable[20][1], this.coordTable[20][2], this.coordTable[20][3], 0);
            // The footer is drawn only on portrait screens taller than 176 pixels, and sits above
            // the black label strip.
            if(Game.screenHeight > 176 && Game.screenHeight > Game.screenWidth) {
                SpriteCanvas.drawSprite(g, this.footerImage, Game.screenWidth - this.footerImage.width >> 1, Game.screenHeight - this.footerImage.height - Game.softKeyHeight - frameImage.height - 2, 0, 0, this.footerImage.width, this.footerImage.height, 0);
            }

            Game.spriteCanvas.drawRect(g, 0, Game.screenHeight - Game.softKeyHeight - frameImage.height, Game.screenWidth, 2 * Game.softKeyHeight, -16777216, true);
            String label = Game.strings[this.slots[this.items[index].selectedIndex].textId];
            Game.setFont(Game.textView, 1, -1);
            // The marks appear only when more than one level can be chosen.
            if(Game.unlockedLevels > 0) {
                this.drawLabel(g, label, Game.screenHeight - Game.softKeyHeight - frameImage.height, false);
            }

            Game.textView.drawText(g, 0, Game.screenHeight - Game.softKeyHeight - frameImage.height, label.getBytes(), 32);
            if(this.blinkCount++ == 1) {
                this.blinkCount = 0;
                this.blinkDir = -this.blinkDir;
            }
        } else if(index != -1) {
            if(backgroundImage != null) {
                Game.spriteCanvas.fillBackground(g, 0);
                SpriteCanvas.drawSprite(g, backgroundImage, Game.screenWidth - backgroundImage.width >> 1, Game.screenHeight - backgroundImage.height >> 1, 0, 0, backgroundImage.width, backgroundImage.height, 0);
            }

            Game.setFontStyle(Game.textView, itemFont);
            Game.setTextBounds(Game.textView, Game.viewport);
            Game.selectedItem = items[index].selectedIndex;
            int count = shownCount;
            // A textId of -2 in slot 0 means setItems got no ids, so no rows are drawn.
            if(slots[0].textId == -2) {
                count = 0;
            }

            int selected = 0;
            int selectedRow = 0;
            for (int i = 0; i < count; i++) {
                // Drawing stops at the first empty window row or at a slot with textId -1.
                if (visibleIndex[i] == -1 || slots[visibleIndex[i]].textId == -1) {
                    break;
                }
                // Row i is drawn at cells[i] with the text of the slot it shows, so after
                // scrolling a slot appears at another row's position.
                int slot = visibleIndex[i];
                selected = items[index].selectedIndex;
                if(items[index].selectedIndex == slot) {
                    Game.setFont(Game.textView, itemFont, highlightColor);
                    selectedRow = i;
                } else {
                    Game.setFont(Game.textView, itemFont, normalColor);
                }

                if(slots[slot].textId != -1 && slots[slot].textId != -2) {
                    byte[] text = Game.strings[slots[slot].textId].getBytes();
                    // On page 1 with no unlocked levels, a mark is drawn on row 1, left of where
                    // string 20 would be centred.
                    if(Game.unlockedLevels == 0 && index == 1) {
                        SpriteCanvas.drawSprite(g, markImage, (Game.screenWidth - Game.textView.measureText(Game.strings[20].getBytes(), 0) >> 1) - 2 * markImage.width, cells[1].y + (Game.fontHeight - markImage.height >> 1), 0, 0, markImage.width, markImage.height, 0);
                    }

                    Game.textView.drawText(g, cells[i].x, cells[i].y, text, 32);
                }
            }

            if(count > 0) {
                // selected holds the selection index; its label sits on the row that shows it.
                drawLabel(g, Game.strings[slots[selected].textId], cells[selectedRow].y, true);
            }

            // titleId -2 sets the title font but draws nothing. Other ids draw the overlay, loaded
            // the first time it is needed, with the title centred on it.
            if(items[index].titleId != -1) {
                Game.setFont(Game.textView, titleFont, -16777216);
                if(items[index].titleId != -2) {
                    if(Game.overlayImage == null) {
                        Game.overlayImage = new Bitmap();
                        Game.overlayImage.load(2051);
                        ResourceLoader.reset();
                    }

                    byte[] title = Game.strings[items[index].titleId].getBytes();
                    SpriteCanvas.drawSprite(g, Game.overlayImage, Game.screenWidth - Game.overlayImage.width >> 1, 0, 0, 0, Game.overlayImage.width, Game.overlayImage.height, 0);
                    Game.textView.drawText(g, 0, Game.overlayImage.height - Game.fontHeight >> 1, title, 32);
                }
            }

            if(items[index].footerId != -1) {
                // footerId -2 leaves the footer to the text panel.
                if(items[index].footerId == -2) {
                    Game.textPanel.paint(g);
                } else {
                    Game.setFont(Game.textView, panelFont, normalColor);
                    byte[] footer = Game.strings[items[index].footerId].getBytes();
                    Game.textView.drawText(g, 0, 0, footer, 34);
                }
            }
        }

        // Soft keys are drawn in every branch except index -1, which draws nothing.
        if(index != -1) {
            Game.drawSoftKeys(items[index].leftSoftKey, items[index].rightSoftKey, g);
        }
    }

    /**
     * Drops all arrays and positions, while fonts, colours, images and counts stay. Only init
     * should follow, since the other methods read these arrays.
     */
    public final void destroy() {
        if(this.bounds != null) {
            this.bounds = null;
        }

        if(this.viewport != null) {
            this.viewport = null;
        }

        if(this.visibleIndex != null) {
            this.visibleIndex = null;
        }

        if(this.cells != null) {
            for(int i = this.visibleCount - 1; i >= 0; --i) {
                this.cells[i] = null;
            }

            this.cells = null;
        }

        if(this.slots != null) {
            for(int i = this.slotCount - 1; i >= 0; --i) {
                if(this.slots[i] != null) {
                    this.slots[i] = null;
                }
            }

            this.slots = null;
        }

        if(this.items != null) {
            for(int i = this.itemCount - 1; i >= 0; --i) {
                if(this.items[i] != null) {
                    this.items[i] = null;
                }
            }

            this.items = null;
        }

        if(this.cursorPos != null) {
            this.cursorPos = null;
        }

        if(this.savedPos != null) {
            this.savedPos = null;
        }

    }
}
