package unnamed;

/**
 * A card: its position, the texts it shows (on first contact, when unlocked with its key, and
 * when the key is missing), the key type it needs, its image and its state.
 */
public final class Hitbox {
    /**
     * Every int is narrowed to short, so values outside -32768..32767 wrap instead of being
     * clamped.
     */
    public final void configure(int x, int y, int introText, int unlockText, int noKeyText, int key, byte image, byte startState) {
        originX = (short) x;
        originY = (short) y;
        introTextId = (short) introText;
        unlockTextId = (short) unlockText;
        noKeyTextId = (short) noKeyText;
        keyType = (short) key;
        imageIndex = image;
        state = startState;
    }

    byte imageIndex;
    short originX;
    short originY;
    byte state;
    short keyType;
    short noKeyTextId;
    short introTextId;
    short unlockTextId;
}
