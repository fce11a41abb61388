/*
 * Reads a level's animation data from resource entry 11264 in one fixed sequential order: a count
 * of rectangle groups, each group's rectangles, then blocks of tiles whose cells carry lists of
 * animation frames. When level images are already loaded, each group's rectangles are also used to
 * cut sub-images from that group's level image into the cursor's image table. Otherwise the cursor
 * is handed the level's image list to load itself. The parsed groups and blocks stay in this
 * object's fields.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class AnimationLoader implements Loadable {

    private short blockCount;
    TileMap[] blocks;
    Rect2[][] groups;
    byte groupCount;

    public final void load(Cursor cursor) {
        Image image = null;
        // Selecting the entry must come first. Every later read consumes the next bytes of it, so
        // the reads below must keep exactly this order and these sizes.
        ResourceLoader.selectEntry(11264);
        this.groupCount = BaseGameCanvas.readByte();
        if(!Game.imagesLoaded) {
            cursor.loadImages(Game.levelImages[Game.levelIndex]);
        } else {
            cursor.images = new Image[this.groupCount][];
        }

        this.groups = new Rect2[this.groupCount][];


        for(int group = 0; group < this.groupCount; ++group) {
            short rectCount = ByteReader.readShort();
            // Groups past the number of level images still get their rectangles read, but no image
            // array and no crops.
            if(Game.imagesLoaded && group < Game.levelImages[Game.levelIndex].length) {
                cursor.images[group] = new Image[rectCount];
                image = ResourceLoader.getImage(Game.levelImages[Game.levelIndex][group]);
            }

            this.groups[group] = new Rect2[rectCount];

            for(int r = 0; r < rectCount; ++r) {
                this.groups[group][r] = new Rect2();
                this.groups[group][r].left = ByteReader.readShort();
                this.groups[group][r].top = ByteReader.readShort();
                this.groups[group][r].right = ByteReader.readShort();
                this.groups[group][r].bottom = ByteReader.readShort();
                if(Game.imagesLoaded) {
                    // A crop that throws leaves that image slot null, and loading carries on with
                    // the next rectangle.
                    try {
                        if(group < Game.levelImages[Game.levelIndex].length) {
                            // The first rectangle of each group is cropped at its left/top as a
                            // 1-by-1 image. The others pass right and bottom as the last two crop
                            // arguments.
                            if(r == 0) {
                                cursor.images[group][r] = BitmapFont.cropImage(image, this.groups[group][r].left, this.groups[group][r].top, 1, 1);
                            } else {
                                cursor.images[group][r] = BitmapFont.cropImage(image, this.groups[group][r].left, this.groups[group][r].top, this.groups[group][r].right, this.groups[group][r].bottom);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

            image = null;
        }

        this.blockCount = ByteReader.readShort();
        this.blocks = new TileMap[this.blockCount];


        for(int block = 0; block < this.blockCount; ++block) {
            short tileCount = ByteReader.readShort();
            short height = ByteReader.readShort();
            short depth = ByteReader.readShort();
            this.blocks[block] = new TileMap();
            // The cell count read first becomes the map's width, and cells holds exactly that many
            // tiles.
            this.blocks[block].width = tileCount;
            this.blocks[block].height = height;
            this.blocks[block].depth = depth;
            this.blocks[block].cells = new Tile[tileCount];


            for(int cell = 0; cell < tileCount; ++cell) {
                short frameCount = ByteReader.readShort();
                short tileY = ByteReader.readShort();
                short tileW = ByteReader.readShort();
                short tileH = ByteReader.readShort();
                short tileId = ByteReader.readShort();
                this.blocks[block].cells[cell] = new Tile();
                this.blocks[block].cells[cell].tileY = tileY;
                this.blocks[block].cells[cell].tileW = tileW;
                this.blocks[block].cells[cell].tileH = tileH;
                this.blocks[block].cells[cell].tileId = tileId;
                // tileX receives the frame count, which also sizes the frames array.
                this.blocks[block].cells[cell].tileX = frameCount;
                this.blocks[block].cells[cell].frames = new Animation[frameCount];


                for(int frame = 0; frame < frameCount; ++frame) {
                    Tile tile = this.blocks[block].cells[cell];
                    Animation animation = new Animation();
                    animation.frameIndex = ByteReader.readShort();
                    animation.offsetX = ByteReader.readShort();
                    animation.offsetY = ByteReader.readShort();
                    // Each frame takes three shorts, a boolean and a byte, read in that order.
                    animation.mirrored = BaseGameCanvas.readBoolean();
                    animation.duration = BaseGameCanvas.readByte();
                    tile.frames[frame] = animation;
                }
            }
        }

    }
}
