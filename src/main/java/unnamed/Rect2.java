/*
 * Plain holder of four short edges: left, top, right and bottom.
 */
package unnamed;

public final class Rect2
{
    short  left;
    short  top;
    short  right;
    short  bottom;
}
