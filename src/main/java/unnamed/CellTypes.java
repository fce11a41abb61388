package unnamed;

public final class CellTypes
{
    /**
     * The comments give each value in hex; from L onward the values go up by 0x400.
     */
    public static int cellTypeK = 4101;  // 0x1005
    public static int cellTypeL = 17408; // 0x4400
    public static int cellTypeM = 18432; // 0x4800
    public static int cellTypeN = 19456; // 0x4C00
    public static int cellTypeO = 20480; // 0x5000
    public static int cellTypeP = 21504; // 0x5400
    public static int cellTypeQ = 22528; // 0x5800
    public static int cellTypeR = 23552; // 0x5C00
    public static int cellTypeS = 24576; // 0x6000
    public static int cellTypeT = 25600; // 0x6400
    public static int cellTypeU = 26624; // 0x6800
}
