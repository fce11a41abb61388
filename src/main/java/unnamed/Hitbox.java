package unnamed;

/**
 * Holds a start point, a target point, a size and a direction pair for each axis.
 */
public final class Hitbox {
    /**
     * Every int is narrowed to short, so values outside -32768..32767 wrap instead of being
     * clamped.
     */
    public final void configure(int x, int y, int tx, int ty, int w, int h, byte dirX, byte dirY) {
        originX = (short) x;
        originY = (short) y;
        targetX = (short) tx;
        targetY = (short) ty;
        width = (short) w;
        height = (short) h;
        moveDirX = dirX;
        moveDirY = dirY;
    }

    byte moveDirX;
    short originX;
    short originY;
    byte moveDirY;
    short height;
    short width;
    short targetX;
    short targetY;
}
