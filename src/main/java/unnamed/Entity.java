package unnamed;

public final class Entity
{
    public Rect  position;
    public byte  facing;
    public byte  phase;
    public byte  animFrame;
    public boolean visible;
    public byte  layer;
    public boolean solid;
    public byte  group;
    public Rect  target;
    public boolean dead;
    public Rect  home;
    public long[] timers;
    public byte  kind;
    
    /**
     * position, target and home are never null after construction; timers stays null until it is
     * set.
     */
    Entity()
    {
        this.position = new Rect();
        this.target = new Rect();
        this.home = new Rect();
    }
}
