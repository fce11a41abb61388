package unnamed;

public final class CellTypes
{
    /**
     * Resource ids: the text table, then the enemy data of each level. The comments give each
     * value in hex; from level 0 onward the values go up by 0x400.
     */
    public static int texts = 4101;  // 0x1005
    public static int level0Enemies = 17408; // 0x4400
    public static int level1Enemies = 18432; // 0x4800
    public static int level2Enemies = 19456; // 0x4C00
    public static int level3Enemies = 20480; // 0x5000
    public static int level4Enemies = 21504; // 0x5400
    public static int level5Enemies = 22528; // 0x5800
    public static int level6Enemies = 23552; // 0x5C00
    public static int level7Enemies = 24576; // 0x6000
    public static int level8Enemies = 25600; // 0x6400
    public static int level9Enemies = 26624; // 0x6800
}
