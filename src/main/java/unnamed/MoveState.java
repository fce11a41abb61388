package unnamed;

/**
 * Movement progress values; the index fields use -1 for "none".
 */
public final class MoveState {

    public int tick;
    public int startIndex;
    public int endIndex;
    public int offsetX;
    public int offsetY;

    public MoveState() {
        reset();
    }

    public final void reset() {

        this.tick = 0;
        this.startIndex = -1;
        this.endIndex = -1;
        this.offsetX = 0;
        this.offsetY = 0;
    }
}
