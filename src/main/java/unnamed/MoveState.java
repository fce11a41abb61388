package unnamed;

/**
 * One menu entry: its text width, text id, target and position; textId and target use -1 for
 * "none".
 */
public final class MoveState {

    public int textWidth;
    public int textId;
    public int target;
    public int offsetX;
    public int offsetY;

    public MoveState() {
        reset();
    }

    public final void reset() {

        this.textWidth = 0;
        this.textId = -1;
        this.target = -1;
        this.offsetX = 0;
        this.offsetY = 0;
    }
}
