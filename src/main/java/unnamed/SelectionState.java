package unnamed;

/**
 * One page of a menu list: its selected entry, entry count, title and footer text ids, soft keys
 * and select and back targets; -1 marks none, while selectedIndex and entryCount start at 0.
 */
public final class SelectionState {

    public int selectedIndex;
    public int entryCount;
    public int selectTarget;
    public int backTarget;
    public int titleId;
    public int titleWidth;
    public int footerId;
    public int rightSoftKey;
    public int leftSoftKey;

    public SelectionState() {
        reset();
    }

    public final void reset() {

        this.selectedIndex = 0;
        this.entryCount = 0;
        this.selectTarget = -1;
        this.backTarget = -1;
        this.titleId = -1;
        this.titleWidth = 0;
        this.footerId = -1;
        this.rightSoftKey = -1;
        this.leftSoftKey = -1;
    }
}
