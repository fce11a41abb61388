/*
 * Mutable integer rectangle whose fields are written directly; copyFrom copies all four fields,
 * and setSize moves the origin to 0,0 while setting the size.
 */
package unnamed;

public final class Rect {
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;

    public Rect() {
    }

    public final void copyFrom(Rect rect) {
        this.x = rect.x;
        this.y = rect.y;
        this.width = rect.width;
        this.height = rect.height;
    }

    public final void setSize(int width, int height) {
        this.x = 0;
        this.y = 0;
        this.width = width;
        this.height = height;
    }
}
