package unnamed;

public final class Entity
{
    public Rect  position;
    public byte  type;
    public byte  behaviour;
    public byte  anim;
    public boolean flipped;
    public byte  frame;
    public boolean removed;
    public byte  hitPoints;
    public Rect  target;
    public boolean active;
    public Rect  step;
    public long[] timers;
    public byte  nextAnim;
    
    /**
     * position, target and step are never null after construction; timers stays null until it is
     * set.
     */
    Entity()
    {
        this.position = new Rect();
        this.target = new Rect();
        this.step = new Rect();
    }
}
