package unnamed;

/**
 * A flat mutable record of 22 public fields with no checks or derived values. copyFrom overwrites
 * every field with those of another State, so a snapshot can be copied into an object that already
 * exists.
 */
public final class State {
    public int maxHp;
    public int hp;
    public int attack;
    public int defense;
    public boolean highlighted;
    public boolean centred;
    public int highlightFg;
    public int highlightBg;
    public int lineLimit;
    public int itemCount;
    public int speedX;
    public int speedY;
    public int cooldown;
    public int frame;
    public int state;
    public byte dirX;
    public byte dirY;
    public byte flagsA;
    public byte flagsB;
    public int timer;
    public int pageHeight;
    public int textFlags;

    /**
     * Copies each field by value, so later changes to s do not reach this object. A null s throws
     * NullPointerException, and any field added to the class must also be copied here or it will
     * keep its old value.
     */
    public final void copyFrom(State s) {
        maxHp = s.maxHp;
        hp = s.hp;
        attack = s.attack;
        defense = s.defense;
        highlighted = s.highlighted;
        centred = s.centred;
        highlightFg = s.highlightFg;
        highlightBg = s.highlightBg;
        lineLimit = s.lineLimit;
        itemCount = s.itemCount;
        speedX = s.speedX;
        speedY = s.speedY;
        cooldown = s.cooldown;
        frame = s.frame;
        state = s.state;
        dirX = s.dirX;
        dirY = s.dirY;
        flagsA = s.flagsA;
        flagsB = s.flagsB;
        timer = s.timer;
        pageHeight = s.pageHeight;
        textFlags = s.textFlags;
    }
}
