/*
 * Holds one tile map: load reads its size, tile ids and per-cell data words from a resource entry
 * into static grids, render draws the tiles visible around the game camera, and the static
 * collision methods read the data grid. Each data word packs a flag byte in its low half and an
 * attribute byte in its high half, split by getFlags and getAttribute. Results go into shared
 * static state: the two contact rectangles, triggerRect and triggerType. The constructor must run
 * before moveAndCollide, which writes into the rectangles it allocates; release nulls the grids
 * and rectangles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileMap2 {

    /**
     * Each bit makes a cell solid for one sweep of moveAndCollide: 0x08 the sweep toward lower
     * columns, 0x02 toward higher columns, 0x04 toward lower rows and 0x01 toward higher rows.
     */
    public static int FLAG_BIT1 = 0x01;
    public static int FLAG_BIT2 = 0x02;
    public static int FLAG_BIT4 = 0x04;
    public static int FLAG_BIT8 = 0x08;

    /**
     * Solid bits count only when the signed flag byte is below this, so flag bytes 16 to 127 never
     * block.
     */
    private static int SOLID_THRESHOLD = 16;

    public static int tileWidth = 16;
    public static int tileHeight = 16;

    /**
     * Map size in pixels, set by load; the collision code divides them back by the tile size to
     * bound-check cells.
     */
    public static int mapPixelWidth;
    public static int mapPixelHeight;

    /**
     * Tile ids, 1-based so that 0 is an empty cell, indexed [row][column].
     */
    private static short[][] tileIds;
    /**
     * Packed flag and attribute words in the same layout as tileIds.
     */
    static short[][] tileData;

    private int columns;
    private int rows;

    /**
     * Attribute of the trigger cell found by the last moveAndCollide call, or 0 when none matched.
     */
    public static byte triggerType;

    public static Rect horizontalContact;
    public static Rect verticalContact;
    static Rect triggerRect;

    public TileMap2() {
        horizontalContact = new Rect();
        verticalContact = new Rect();
        triggerRect = new Rect();
    }

    /**
     * The entry holds the column count, the row count, one skipped int, then rows*columns tile ids
     * and as many data words, all shorts in row-major order. With 3 columns the reads fill row 0
     * columns 0 to 2, then row 1.
     */
    public final void load(int entry) {

        ResourceLoader.selectEntry(entry);

        columns = ByteReader.readShort();
        rows = ByteReader.readShort();

        ByteReader.readInt();

        mapPixelWidth = columns * tileWidth;
        mapPixelHeight = rows * tileHeight;

        tileIds = new short[rows][columns];
        tileData = new short[rows][columns];

        int count = rows * columns;
        int col = 0;
        int row = 0;
        int i;
        for (i = 0; i < count; i++) {

            tileIds[row][col] = ByteReader.readShort();

            col++;

            if (col >= columns) {

                row++;
                col = 0;
            }
        }

        // Counters restart so the data grid fills in the same order.
        col = 0;
        row = 0;

        for (i = 0; i < count; i++) {

            tileData[row][col] = ByteReader.readShort();

            col++;

            if (col >= columns) {

                row++;
                col = 0;
            }
        }
    }

    /**
     * After this, collision calls need a new constructor call and load before use.
     */
    public static void release() {

        tileIds = null;
        tileData = null;
        horizontalContact = null;
        verticalContact = null;
        triggerRect = null;
    }

    public final void render(Graphics g) {
        int camX = Game.cameraX;
        int camY = Game.cameraY;

        int drawXOft = 0;
        int drawYOft = 0;

        // A negative camera is clamped to 0 with no draw offset, so the map stays at the screen
        // origin rather than moving right.
        if (camX < 0) {
            camX = 0;
        } else {
            drawXOft = -camX;
        }

        if (camY < 0) {
            camY = 0;
            drawYOft = 0;
        } else {
            drawYOft = -camY;
        }

        // Visible range padded by one tile on each side. Example: camX 40, view width 176 and tile
        // width 16 give columns 1 to 14; the loop bounds then clip the range to the map.
        int startCol = Math.abs(camX) / tileWidth - 1;
        int startRow = Math.abs(camY) / tileHeight - 1;

        int endCol = (Math.abs(camX) + Game.viewWidth) / tileWidth + 1;
        int endRow = (Math.abs(camY) + Game.viewHeight) / tileHeight + 1;

        if (startCol < 0) {
            startCol = 0;
        }

        if (startRow < 0) {
            startRow = 0;
        }

        int tilesPerRow;
        // Tiles per source row come from GameScreen when each tile has its own image, otherwise
        // from the strip image's width.
        if (Game.hasMapImage) {
            tilesPerRow = GameScreen.tilesPerRow;
        } else {
            tilesPerRow = GameScreen.tileMapImage.width / tileWidth;
        }

        int col = startCol;

        while (col <= endCol && col < columns) {

            int row = startRow;

            while (row <= endRow && row < rows) {

                // Stored ids are 1-based, so an empty cell becomes -1 and is skipped.
                int tileId = tileIds[row][col] - 1;

                if (tileId >= 0) {

                    // Cell position within the strip: with 8 tiles per row and 16-pixel tiles, id
                    // 13 sits at (80, 16).
                    int srcX = (tileId % tilesPerRow) * tileWidth;
                    int srcY = (tileId / tilesPerRow) * tileWidth;

                    int drawX = col * tileWidth + drawXOft;
                    int drawY = row * tileHeight + drawYOft;

                    if (Game.hasMapImage) {

                        SpriteCanvas.drawSprite(g, GameScreen.mapTiles[tileId], drawX, drawY, 0, 0, tileWidth, tileHeight, 0);

                    } else {

                        SpriteCanvas.drawSprite(g, GameScreen.tileMapImage, drawX, drawY, srcX, srcY, tileWidth, tileHeight, 0);
                    }
                }

                row++;
            }

            col++;
        }
    }

    /**
     * Sweeps four tile strips around body for the movement in move, returning FLAG_BIT8/2/4/1 for
     * solid hits; horizontalContact gets the horizontal hit cell, verticalContact the vertical
     * one, and triggerRect the first trigger tile allowed by mode.
     */
    public static byte moveAndCollide(Rect body, Rect move, int mode) {

        byte out = 0;
        int flags = 0;
        short cellData = 0;

        // Only horizontalContact is cleared here; verticalContact keeps its old position unless a
        // vertical sweep hits.
        horizontalContact.x = 0;
        horizontalContact.y = 0;

        triggerType = 0;

        // The first sweep walks columns downward from the body's left-edge column to the one given
        // by this sum, over the rows the moved body spans.
        short rightX = (short) (body.x / tileWidth);
        short leftX = (short) ((body.x + body.width + move.x - move.width) / tileWidth);

        short topY = (short) ((body.y + move.y) / tileHeight);
        short bottomY = (short) ((body.y + move.y + move.height - 1) / tileHeight);

        boolean solidLeft = false;
        boolean triggerLeft = false;

        for (int x = rightX; x >= leftX; x--) {

            for (int y = topY; y <= bottomY; y++) {

                // Off-map cells are not read; cellData then keeps the last value read, or 0 before
                // any read.
                if (x < mapPixelWidth / tileWidth && y < mapPixelHeight / tileHeight && x >= 0 && y >= 0) {
                    cellData = TileMap2.tileData[y][x];
                }

                flags = getFlags(cellData);

                // Only the first solid cell met in this sweep is recorded, scanning outward from
                // the body's column.
                if (flags < SOLID_THRESHOLD && (!solidLeft) && (flags & FLAG_BIT8) == FLAG_BIT8) {
                    out = (byte) (out | FLAG_BIT8);
                    horizontalContact.x = x * tileWidth;
                    horizontalContact.y = y * tileHeight;

                    solidLeft = true;
                }

                // triggerType is shared by all four sweeps, so only the first trigger found across
                // them is kept.
                if ((!triggerLeft) && triggerType == 0 && getAttribute(cellData) > 0) {

                    int attr = getAttribute(cellData);

                    // Only attribute 1 counts in mode 2 and attributes 2 or 3 in mode 3; every
                    // other pairing leaves triggerType at 0.
                    if ((!(mode == 2 && attr == 1))
                            && (!(mode == 3 && (attr == 2 || attr == 3)))) {
                        triggerType = 0;
                    } else {
                        triggerType = (byte) attr;
                    }

                    if (triggerType > 0) {

                        triggerRect.x = x * tileWidth;
                        triggerRect.y = y * tileHeight;
                        triggerRect.width = tileWidth;
                        triggerRect.height = tileHeight;

                        triggerLeft = true;
                    }
                }

                // The break ends only the row loop; later columns are still scanned, but both
                // flags block further records.
                if (solidLeft && triggerLeft) {
                    break;
                }
            }
        }

        // Sweep toward higher columns, from the right edge's column to that of body.x + move.x +
        // move.width. Example: body.x 30, width 10, move.x 0, move.width 20 and 16-pixel tiles
        // give columns 2 to 3.
        leftX = (short) ((body.x + body.width) / tileWidth);
        rightX = (short) ((body.x + move.x + move.width) / tileWidth);

        topY = (short) ((body.y + move.y) / tileHeight);
        bottomY = (short) ((body.y + move.y + move.height - 1) / tileHeight);

        boolean solidRight = false;
        boolean triggerRight = false;

        for (int x = leftX; x <= rightX; x++) {

            for (int y = topY; y <= bottomY; y++) {

                if (x < mapPixelWidth / tileWidth && y < mapPixelHeight / tileHeight && x >= 0 && y >= 0) {

                    cellData = TileMap2.tileData[y][x];
                }

                flags = getFlags(cellData);

                if (flags < SOLID_THRESHOLD && (!solidRight) && (flags & FLAG_BIT2) == FLAG_BIT2) {

                    out = (byte) (out | FLAG_BIT2);

                    // A hit here overwrites the earlier sweep's position in horizontalContact.
                    horizontalContact.x = x * tileWidth;
                    horizontalContact.y = y * tileHeight;

                    solidRight = true;
                }

                if ((!triggerRight) && triggerType == 0 && getAttribute(cellData) > 0) {

                    int attr = getAttribute(cellData);

                    if ((!(mode == 2 && attr == 1))
                            && (!(mode == 3 && (attr == 2 || attr == 3)))) {
                        triggerType = 0;
                    } else {
                        triggerType = (byte) attr;
                    }

                    if (triggerType > 0) {

                        triggerRect.x = x * tileWidth;
                        triggerRect.y = y * tileHeight;
                        triggerRect.width = tileWidth;
                        triggerRect.height = tileHeight;

                        triggerRight = true;
                    }
                }

                if (solidRight && triggerRight) {

                    break;
                }
            }
        }

        // Sweep toward lower rows, counting down from the body's top row to the row of body.y +
        // move.y, across columns up to body.x + move.x + move.width.
        leftX = (short) (body.x / tileWidth);
        rightX = (short) ((body.x + move.x + move.width) / tileWidth);

        topY = (short) (body.y / tileHeight);
        bottomY = (short) ((body.y + move.y) / tileHeight);

        boolean solidAbove = false;
        boolean triggerAbove = false;

        for (int y = topY; y >= bottomY; y--) {

            for (int x = leftX; x <= rightX; x++) {

                if (x < mapPixelWidth / tileWidth && y < mapPixelHeight / tileHeight && x >= 0 && y >= 0) {

                    cellData = TileMap2.tileData[y][x];
                }

                flags = getFlags(cellData);

                if (flags < SOLID_THRESHOLD && (!solidAbove) && (flags & FLAG_BIT4) == FLAG_BIT4) {

                    out = (byte) (out | FLAG_BIT4);

                    verticalContact.x = x * tileWidth;
                    verticalContact.y = y * tileHeight;

                    solidAbove = true;
                }

                if ((!triggerAbove) && triggerType == 0 && getAttribute(cellData) > 0) {

                    int attr = getAttribute(cellData);

                    if ((!(mode == 2 && attr == 1))
                            && (!(mode == 3 && (attr == 2 || attr == 3)))) {
                        triggerType = 0;
                    } else {
                        triggerType = (byte) attr;
                    }

                    if (triggerType > 0) {

                        triggerRect.x = x * tileWidth;
                        triggerRect.y = y * tileHeight;
                        triggerRect.width = tileWidth;
                        triggerRect.height = tileHeight;

                        triggerAbove = true;
                    }
                }

                if (solidAbove && triggerAbove) {
                    break;
                }
            }
        }

        leftX = (short) (body.x / tileWidth);
        rightX = (short) ((body.x + move.x + move.width) / tileWidth);

        // The last sweep starts at the row one pixel below the bottom edge and ends at the moved
        // bottom's row; a hit here overwrites the previous sweep's position in verticalContact.
        topY = (short) ((body.y + body.height + 1) / tileHeight);
        bottomY = (short) ((body.y + move.y + move.height) / tileHeight);

        boolean solidBelow = false;
        boolean triggerBelow = false;

        for (int y = topY; y <= bottomY; y++) {

            for (int x = leftX; x <= rightX; x++) {

                if (x < mapPixelWidth / tileWidth && y < mapPixelHeight / tileHeight && x >= 0 && y >= 0) {

                    cellData = TileMap2.tileData[y][x];
                }

                flags = getFlags(cellData);

                if (flags < SOLID_THRESHOLD && (!solidBelow) && (flags & FLAG_BIT1) == FLAG_BIT1) {

                    out = (byte) (out | FLAG_BIT1);

                    verticalContact.x = x * tileWidth;
                    verticalContact.y = y * tileHeight;

                    solidBelow = true;
                }

                if ((!triggerBelow) && triggerType == 0 && getAttribute(cellData) > 0) {

                    int attr = getAttribute(cellData);

                    if ((!(mode == 2 && attr == 1))
                            && (!(mode == 3 && (attr == 2 || attr == 3)))) {
                        triggerType = 0;
                    } else {
                        triggerType = (byte) attr;
                    }

                    if (triggerType > 0) {

                        triggerRect.x = x * tileWidth;
                        triggerRect.y = y * tileHeight;
                        triggerRect.width = tileWidth;
                        triggerRect.height = tileHeight;

                        triggerBelow = true;
                    }
                }

                if (solidBelow && triggerBelow) {
                    break;
                }
            }
        }

        return out;
    }

    /**
     * Checks one cell, at the rect's corner moved by offset and one pixel down, and returns only
     * its 0x01 and 0x04 bits. Off-map cells give 0. Unlike moveAndCollide it writes no shared
     * state.
     */
    public static byte probeFlags(Rect rect, Point offset) {

        byte out = 0;
        short data = 0;
        short x = (short) ((rect.x + offset.x) / tileWidth);
        short y = (short) ((rect.y + offset.y + 1) / tileHeight);

        if (x < mapPixelWidth / tileWidth && y < mapPixelHeight / tileHeight && x >= 0 && y >= 0) {
            data = tileData[y][x];
        }

        int flags = getFlags(data);

        if (flags < SOLID_THRESHOLD) {
            if ((flags & FLAG_BIT1) == FLAG_BIT1) out = (byte) (out | FLAG_BIT1);
            if ((flags & FLAG_BIT4) == FLAG_BIT4) out = (byte) (out | FLAG_BIT4);
        }

        return out;
    }

    /**
     * High byte of the word: 0x0305 gives 3.
     */
    public static byte getAttribute(short data) {
        return (byte) (data >> 8);
    }

    /**
     * Low byte, sign-extended by shifting up and back down: 0x0305 gives 5 and 0x0390 gives -112.
     */
    public static byte getFlags(short data) {
        return (byte) ((short) (data << 8) >> 8);
    }
}
