package unnamed;

public final class Tables
{
    /**
     * Card image ids, front and back; each table holds 9 ids, and the two differ only in the lowest
     * bit of each entry.
     */
    public static final int[] cardFrontIds = {
        28673, 27649, 29697, 30721, 31745, 32769, 33793, 34816, 13312
    };
    public static final int[] cardBackIds = {
        28672, 27648, 29696, 30720, 31744, 32768, 33792, 34817, 13313
    };
    /**
     * The first group has one id; the other four each pair 16394 with a second id.
     */
    public static final int[][] frameGroups = {
        {16389}, {16394, 16390}, {16394, 16391}, {16394, 16392}, {16394, 16393}
    };
    // indexed by level number
    public static final int[] typeTable = buildTypeTable();
    /**
     * The tile sheet of each level: 10 entries, matching typeTable.
     */
    public static final int[] tileSheetIds = {
        3073, 3073, 3073, 3076, 3076, 3076, 3075, 3075, 3072, 3072
    };
    
    static int[] buildTypeTable()
    {
        // Levels 0, 3, 6 and 8 get type 2, and the other six keep 0.
        int[] table = new int[10];
        table[0] = 2;
        table[3] = 2;
        table[6] = 2;
        table[8] = 2;
        return table;
    }
}
