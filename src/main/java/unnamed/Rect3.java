/*
 * Stores four short edges; the constructor takes them in left, top, right, bottom order.
 */
package unnamed;

public final class Rect3 {
    public Rect3(short left, short top, short right, short bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
    short top;
    short left;
    short bottom;
    short right;
}
