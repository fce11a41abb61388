package unnamed;

public final class State {
    public int maxHp;
    public int hp;
    public int attack;
    public int defense;
    public boolean alive;
    public boolean visible;
    public int level;
    public int experience;
    public int gold;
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
    public int score;
    public int kills;

    /**
     * Copies every field by value; afterwards the two objects share no state, because all fields
     * are primitives.
     */
    public final void copyFrom(State s) {
        maxHp = s.maxHp;
        hp = s.hp;
        attack = s.attack;
        defense = s.defense;
        alive = s.alive;
        visible = s.visible;
        level = s.level;
        experience = s.experience;
        gold = s.gold;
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
        score = s.score;
        kills = s.kills;
    }
}
