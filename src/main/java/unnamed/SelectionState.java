package unnamed;

/**
 * Selection and visibility indices for a list; -1 marks none, while selected and anchor start at
 * 0.
 */
public final class SelectionState {

    public int selectedIndex;
    public int anchorIndex;
    public int focusIndex;
    public int pendingIndex;
    public int hoverIndex;
    public int scrollOffset;
    public int firstVisible;
    public int lastVisible;
    public int lastHit;

    public SelectionState() {
        reset();
    }

    public final void reset() {

        this.selectedIndex = 0;
        this.anchorIndex = 0;
        this.focusIndex = -1;
        this.pendingIndex = -1;
        this.hoverIndex = -1;
        this.scrollOffset = 0;
        this.firstVisible = -1;
        this.lastVisible = -1;
        this.lastHit = -1;
    }
}
