/*
 * Holds a segment path with its origin rectangle, frame size, offsets and timer.
 */
package unnamed;

public final class PathData {
    Rect origin;
    public short frameHeight;
    short offsetX;
    short timer;
    public Segment[] segments;
    public short frameWidth;
    short offsetY;
}
