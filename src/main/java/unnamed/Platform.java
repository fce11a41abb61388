/*
 * Holds a moving platform's start and end points, its drawn rectangle and a hitbox that starts one
 * tile lower and is one tile shorter. configure sets the path and size and derives a per-step
 * speed along the axis chosen by direction. reset puts the platform back at its start and rebuilds
 * the hitbox offset.
 */
package unnamed;

public final class Platform {
    Rect position;
    Rect hitbox;
    short startX;
    short startY;
    short endX;
    short endY;
    byte direction;
    byte moveType;
    byte speed;
    boolean carrying;

    public Platform() {
        position = new Rect();
        hitbox = new Rect();
    }

    public final void reset() {
        position.x = startX;
        position.y = startY;
        hitbox.x = position.x;
        hitbox.y = position.y + TileMap2.tileHeight;
        carrying = false;
    }

    public final void configure(int x1, int y1, int x2, int y2, int w, int h, byte dir, byte type, byte segmentCount) {
        startX = (short)x1;
        startY = (short)y1;
        endX = (short)x2;
        endY = (short)y2;
        direction = dir;
        moveType = type;
        position.x = startX;
        position.y = startY;
        position.width = w;
        position.height = h;
        hitbox.x = position.x;
        hitbox.y = position.y + TileMap2.tileHeight;
        hitbox.width = position.width;
        hitbox.height = position.height - TileMap2.tileHeight;
        // Directions 0 and 1 measure horizontal distance and any other value measures vertical
        // distance. For example, start 0, end 100 and segmentCount 4 give a speed of 25. A
        // segmentCount of 0 throws ArithmeticException.
        if (direction == 1 || direction == 0) {
            speed = (byte)(Math.abs(startX - endX) / segmentCount);
            System.out.println(new StringBuffer().append("diff ").append(Math.abs(startX - endX) / segmentCount).toString());
        } else {
            speed = (byte)(Math.abs(startY - endY) / segmentCount);
            System.out.println(new StringBuffer().append("diff vertical ").append(Math.abs(startY - endY)).toString());
        }
        // Speed is held at 1 or more, so a path shorter than segmentCount still moves. A quotient
        // that wraps negative in the byte cast is also raised to 1.
        if (speed <= 1) {
            speed = 1;
        }
        System.out.println(new StringBuffer().append("platformSpeed  :  ").append(speed).toString());
        carrying = false;
    }
}
