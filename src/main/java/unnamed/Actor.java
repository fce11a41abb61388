/*
 * Plain mutable record for one actor: position and velocity Rects made in the constructor, plus
 * direction, frame, state, offset, flag, health and ammo fields.
 */
package unnamed;

public final class Actor
{
    public Rect  position;
    public Rect  velocity;
    public byte  direction;
    public byte  frame;
    public byte  state;
    public int   offsetX;
    public int   offsetY;
    public boolean active;
    public boolean flipped;
    public int   health;
    public int   ammo;
    
    public Actor()
    {
        this.position = new Rect();
        this.velocity = new Rect();
    }
}
