/*
 * A mutable integer coordinate pair that starts at the origin and can be reset to it.
 */
package unnamed;

public final class Point {
    public int x;
    public int y;
    
    public Point() {
        reset();
    }
    
    public final void reset() {
        x = y = 0;
    }
}
