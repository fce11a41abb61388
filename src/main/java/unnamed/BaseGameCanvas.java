package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class BaseGameCanvas extends GameCanvas implements Runnable {
    private static final byte STATE_RUNNING     = 0x03;
    private static final byte STATE_EXIT        = 0x04;

    private static AlphaRenderer alphaRenderer;
    private static Thread        gameThread;
    private static volatile byte state;

    private long    lastFrameTime;
    private MIDlet  midlet;
    FrameTask       frameTask;

    // CRC lookup table, built on first use
    private static int[] crcTable;

    // Data buffers
    public static byte[] inputBuffer;
    public static byte[] outputBuffer;
    public static int inputPos;
    public static int outputPos;

    // Control flags
    volatile boolean restartRequested;
    private boolean finished;

    boolean stopRequested;
    private TextRenderer textRenderer;
    // Lock guarding the key buffers and key flags
    private Object keyLock = new Object();

    // Maps key slot (1-63) to device key code
    private static final int[] keyCodeMap = new int[64];
    static {
        keyCodeMap[1]  = -1;        // up
        keyCodeMap[2]  = -3;        // left
        keyCodeMap[3]  = 35;        // '#'
        keyCodeMap[5]  = -4;        // right
        keyCodeMap[6]  = -2;        // down
        keyCodeMap[8]  = -5;        // select
        keyCodeMap[9]  = -10;       // send
        keyCodeMap[10] = 42;        // '*'
        for (int i = 0; i < 10; i++) keyCodeMap[16 + i] = 48 + i; // 0–9 at slots 16–25
        keyCodeMap[27] = -6;        // left soft key
        keyCodeMap[29] = -7;        // right soft key
    }

    // Key states for the current frame, read by the game
    private byte[] keyState = new byte[64];
    // Key events collected since the last swap
    private byte[] prevKeyState = new byte[64];
    // dirty/changed flags — set by setKeyState() on press, cleared by swapKeyBuffers()
    private boolean keyChanged;
    private boolean keyChangedLast;

    private int elapsed;
    private int targetFrameTime; // target ms per frame
    private int maxFrameTime;    // cap on elapsed time (100ms); prevents huge jumps
    private boolean firstFrame;  // skips elapsed calculation on the first frame after a state change
    private int width;
    private int height;
    private int offsetX;
    private int offsetY;
    // Pending lifecycle state change (pause/resume). -1 = none.
    private volatile int pendingState;
    // Flags controlling when to repaint and when to flush
    private volatile boolean needsBorderClear; // force full border wipe this frame
    private volatile boolean dirty;            // full frame repaint needed
    // Timestamp of last pendingState write (used to measure 750ms resume delay)
    private volatile long stateChangeTime;
    // Last pause/resume event passed to changeState()
    private int lastState;
    // Catch-up sleep accumulator — sum of leftover frame time carried between frames
    private int sleepAccum;


    public final void swapKeyBuffers() {
        synchronized (keyLock) {
            byte[] tmp = keyState;
            keyState = prevKeyState;
            prevKeyState = tmp;

            for (int i = 0; i < 64; i++) {
                prevKeyState[i] = (byte)(keyState[i] & PRESSED_MASK);
                // Keys pressed since the last swap count as down for this frame
                if ((keyState[i] & KEY_COUNT_MASK) != 0) {
                    keyState[i] |= PRESSED_MASK;
                }
            }

            keyChangedLast = keyChanged;
            keyChanged = false;
        }
    }

    public final void clearKeyState() {
        synchronized (keyLock) {
            for (int i = 1; i < 64; i++) {
                if ((keyState[i] & PRESSED_MASK) != 0) {
                    prevKeyState[i] = -128; // report a release for keys that were down
                } else {
                    prevKeyState[i] = 0;
                }
                keyState[i] = 0;
            }
            keyChanged = false;
            keyChangedLast = false;
        }
    }

    public final boolean isKeyHeld(byte keyCode) {
        return hasKeyFlag(keyCode, (byte) HELD_MASK); // 0x3F — press count since the last swap
    }

    public final boolean isKeyPressed(byte keyCode) {
        return hasKeyFlag(keyCode, (byte) 0x80);      // 0x80 — bit 7, set on release
    }

    public final boolean wasKeyChanged() {
        return keyChangedLast;
    }

    private boolean hasKeyFlag(byte keyCode, byte mask) {
        int slot = (keyCode != 0 && keyCode < 64 && keyCode >= 0) ? ((keyCode >= 0) ? keyCode : 0x3F - keyCode) : -1;

        byte state = 0;
        if (slot >= 0) {
            state = keyState[slot];
        }
        return (state & mask) != 0;
    }

    protected void keyPressed(int keyCode) {
        setKeyState(keyCode, true);
        super.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        setKeyState(keyCode, false);
        super.keyReleased(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    private void setKeyState(int keyCode, boolean pressed) {
        if (keyCode == 0) {
            return;
        }

        synchronized (keyLock) {
            if (pressed) {
                keyChanged = true;
            }

            for (int i = 1; i < 64; i++) {
                if (BaseGameCanvas.keyCodeMap[i] != keyCode) {
                    continue;
                }

                // Ignore a press while the key is already down
                if (pressed && (prevKeyState[i] & PRESSED_MASK) != 0) {
                    continue;
                }

                byte current = (byte)(prevKeyState[i] & KEY_COUNT_MASK); // press count
                if (pressed) {
                    if (current < 0x3F) current++;               // increment press counter
                    prevKeyState[i] = (byte)(current | PRESSED_MASK); // mark as down
                    keyChanged = true;
                } else if ((prevKeyState[i] & PRESSED_MASK) != 0) {
                    // On release: clear the down bit, set the release bit, keep the count
                    prevKeyState[i] = (byte)(0x80 | current);
                }
            }
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public static void drawImage(Graphics g, Image image, int x, int y) {
        g.drawImage(image, x, y, Graphics.LEFT|Graphics.TOP);
    }

    public final int getScreenWidth() { return this.width; }
    public final int getScreenHeight() { return this.height; }

    // Bulk-reads pixel data of the given region into rgbArray
    public static void getImageRgb(Image image, int[] rgbArray, int scanLength, int x, int y, int width, int height) {
        image.getRGB(rgbArray, 0, scanLength, x, y, width, height);
    }

    public BaseGameCanvas(MIDlet midlet) {
        super(false);
        this.elapsed = 10;
        this.targetFrameTime = 10;
        this.maxFrameTime = 100;
        this.pendingState = -1;
        this.lastState = GAME_RESUME;
        this.setFullScreenMode(true);
        this.midlet = midlet;
        // Start the game background thread and busy-wait until it signals ready
        state = 0;
        gameThread = new Thread(this);
        gameThread.start();
        while (state == 0) {
            sleepMillis(50);
        }

        this.dirty = true;
        this.width = 208;
        this.height = 208;
        this.offsetX = 0;
        this.offsetY = 0;

        // Round negative offsets toward zero, then center by halving
        if (this.offsetX < 0) this.offsetX++;
        if (this.offsetY < 0) this.offsetY++;
        this.offsetX >>= 1;
        this.offsetY >>= 1;
        
    }

    public void changeState(int newState) {
        if(newState == GAME_EXIT){
            if (state == STATE_EXIT) {
                return;
            }
            state = STATE_EXIT;
            gameThread = null;
            if (frameTask != null) {
                frameTask.shutdown();
            }
            
            midlet.notifyDestroyed();
        }
        
        if (newState == GAME_START || newState == GAME_PAUSE || newState == GAME_RESUME) {
            this.dirty = true;
            this.firstFrame = true;
            this.clearKeyState();
        }
    }

    public final void hideNotify() {
        this.requestState(GAME_PAUSE);
    }

    public final void showNotify() {
        this.requestState(GAME_RESUME);
        if (state < 2) {
            state = 2;
        }
    }

    public final void requestState(int newState) {
        if (state == STATE_EXIT) {
            return;
        }
        if(newState == GAME_EXIT){
            this.changeState(newState);
            return;
        }
        if (newState != GAME_PAUSE && newState != GAME_RESUME) {
            this.changeState(newState);
            return;
        }
        if (state == STATE_RUNNING) {
            if (gameThread == null) {
                this.pendingState = newState;
                this.stateChangeTime = System.currentTimeMillis();
                return;
            }
            synchronized (gameThread) {
                this.pendingState = newState;
                this.stateChangeTime = System.currentTimeMillis();
            }
        }
    }

    public abstract void updateGame();

    public abstract void drawFrame(Graphics g);

    protected void sizeChanged(int newWidth, int newHeight) {
        this.dirty = true;
    }

    public final void run() {
        // Signal ready to constructor, then wait for show → activate running state
        state = 1;
        while (state == 1) {
            sleepMillis(50);
        }
        
        state = STATE_RUNNING;
        this.changeState(GAME_START);
        
        while (state != STATE_EXIT) {
            // Handle pause/resume lifecycle transitions
            while (this.pendingState != -1) {
                if (this.lastState != GAME_PAUSE) {
                    if (this.frameTask != null) {
                        this.frameTask.onLifecycleChange();
                    }
                    this.changeState(GAME_PAUSE);
                    this.lastState = GAME_PAUSE;
                }
                // This loop runs on gameThread, which an exit request may already have cleared.
                synchronized (Thread.currentThread()) {
                    if (this.pendingState == GAME_PAUSE) {
                        this.pendingState = -1;
                    }
                }
                // Wait while resuming and canvas not yet shown
                while (this.pendingState == GAME_RESUME && !this.isShown()) {
                    sleepMillis(50);
                }
                // Resume only once 750ms have passed since the request while the canvas is shown
                while (this.pendingState == GAME_RESUME && this.isShown()) {
                    int delay = (int)(System.currentTimeMillis() - this.stateChangeTime);
                    if (delay < 750) {
                        sleepMillis(250);
                    } else {
                        synchronized (Thread.currentThread()) {
                            if (this.pendingState != GAME_RESUME) {
                                break;
                            }
                            this.pendingState = -1;
                        }
                        
                        if (this.frameTask != null) {
                            this.frameTask.onLifecycleChange();
                        }
                        
                        this.changeState(GAME_RESUME);
                        this.lastState = GAME_RESUME;
                        this.changeState(GAME_REFRESH);
                    }
                }
            }
            if (this.restartRequested) {
                this.restartRequested = false;
                this.changeState(GAME_REFRESH);
            }
            if (this.isShown()) {
                long currentTime = System.currentTimeMillis();
                if (this.firstFrame) {
                    this.firstFrame = false;
                    this.elapsed = this.targetFrameTime;
                } else {
                    int elapsedTime;
                    if ((elapsedTime = (int)(currentTime - this.lastFrameTime)) > this.maxFrameTime || elapsedTime < 0) {
                        elapsedTime = this.maxFrameTime;
                    }
                    this.elapsed = elapsedTime;
                    
                    int waitTime;
                    if ((waitTime = this.targetFrameTime - this.elapsed) > 0) {
                        this.elapsed = this.targetFrameTime;
                        this.sleepAccum += waitTime;
                        sleepMillis(this.sleepAccum);
                    } else {
                        this.sleepAccum = 0;
                    }
                }
                this.lastFrameTime = currentTime;
                this.updateGame();
                if (state == STATE_EXIT) {
                    break;
                }
                if (this.frameTask != null && this.isShown()) {
                    this.frameTask.run();
                }
                if (state == STATE_EXIT) {
                    break;
                }
                if (this.isShown()) {
                    this.needsBorderClear = this.dirty;
                    this.dirty = false;
                    Graphics graphics = this.getGraphics();
                    if (graphics != null) {
                        // Check if the drawing area differs from the 208x208 canvas
                        boolean needClip = 208 != this.width || 208 != this.height;
                        if (needClip) {
                            if (this.needsBorderClear) {
                                int bottomBar = (208 - this.height + 1) >>> 1;
                                graphics.setColor(0x000000);
                                if (bottomBar > 0) {
                                    if (this.offsetY > 0) {
                                        graphics.fillRect(0, 0, 208, this.offsetY);
                                    }
                                    graphics.fillRect(0, 208 - bottomBar, 208, bottomBar);
                                }
                                
                                if ((bottomBar = (208 - this.width + 1) >>> 1) > 0) {
                                    if (this.offsetX > 0) {
                                        graphics.fillRect(0, this.offsetY, this.offsetX, this.height);
                                    }
                                    graphics.fillRect(208 - bottomBar, this.offsetY, bottomBar, this.height);
                                }
                            }
                            graphics.translate(this.offsetX, this.offsetY);
                        }

                        // Clip drawing to the drawing area
                        graphics.setClip(0, 0, this.width, this.height);
                        this.drawFrame(graphics);
                    } else {
                        this.dirty = true;
                    }
                    // Flush the back buffer to the display
                    this.flushGraphics();
                }
            } else {
                sleepMillis(100);
                this.firstFrame = true;
            }
            Thread.yield();
        }
    }

    /** Sleep without checked exception — wraps Thread.sleep(ms). */
    private static void sleepMillis(int ms) {
        if (ms > 0) {
            if (ms >= 50) {
                Thread.yield();
            }
            try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
        }
    }

    // ═════════════════════════════════════════════════════════════════
    // fillRectAlpha(g, x, y, w, h, alpha)
    // Fills a rectangle with the current color at partial opacity.
    // alpha=0 → fully transparent, alpha=255 → fully opaque.
    // Uses DirectUtils.getDirectGraphics.
    // ═════════════════════════════════════════════════════════════════
    public static void fillRectAlpha(Graphics g, int x, int y, int w, int h, int alpha) {
        if (alphaRenderer == null) {
            alphaRenderer = new AlphaRenderer();
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int savedAlpha = dg.getAlphaComponent();
        int rgb = g.getColor() & 0x00FFFFFF;
        dg.setARGBColor((alpha << 24) | rgb);
        g.fillRect(x, y, w, h);
        dg.setARGBColor((savedAlpha << 24) | rgb);
    }

    // ═════════════════════════════════════════════════════════════════
    // drawString(g, text, x, y, anchor)
    // Draws text with the TextRenderer font.
    //
    //   BASELINE → y is moved up by the baseline position
    //   BOTTOM   → y is moved up by the font height
    //   RIGHT    → x is moved left by the full string width
    //   HCENTER  → x is moved left by half the string width
    //
    // Uses the char[] overload of drawChars with a shared buffer.
    // ═════════════════════════════════════════════════════════════════
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (this.textRenderer == null) {
            this.textRenderer = new TextRenderer();
        }
        TextRenderer r = this.textRenderer;

        // Copy string into the shared char buffer
        int len = text.length();
        if (TextRenderer.charBuffer == null || TextRenderer.charBuffer.length < len) {
            TextRenderer.charBuffer = new char[len];
        }
        text.getChars(0, len, TextRenderer.charBuffer, 0);

        char[] chars = TextRenderer.charBuffer;
        if ((anchor & BASELINE) != 0) {
            int baseline = 0;
            if (r.font != null) {
                baseline = r.font.getBaselinePosition();
            }
            y -= baseline;
        } else if ((anchor & BOTTOM) != 0) {
            int h = 0;
            if (r.font != null) {
                h = r.font.getHeight();
            }
            y -= h;
        }
        if ((anchor & (RIGHT | HCENTER)) != 0) {
            int w = 0;
            if (len != 0 && r.font != null) {
                w = r.font.charsWidth(chars, 0, len);
            }
            x -= w >> (anchor & HCENTER);
        }

        // Draw — only if non-empty string and font is set
        if (len != 0 && r.font != null) {
            if (g.getFont() != r.font) {
                g.setFont(r.font);
            }
            // Always drawn top-left — the anchor was handled above by shifting the coordinates.
            g.drawChars(chars, 0, len, x, y, Graphics.LEFT|Graphics.TOP);
        }
    }

    // Creates a MIDP Image from a raw ARGB int[] array.
    public static Image createImage(int[] rgbData, int width, int height) {
        return Image.createRGBImage(rgbData, width, height, true);
    }

    // Parses a decimal integer string. Returns 0 on any parse error.
    public static int parseInt(String s) {
        return parseIntOrDefault(s, 0);
    }

    // Returns defaultVal on any exception (NumberFormatException, NPE, etc.)
    private static int parseIntOrDefault(String s, int defaultVal) {
        try {
            return Integer.parseInt(s, 10);
        } catch (Exception e) {
            return defaultVal;
        }
    }

    // ═════════════════════════════════════════════════════════════════
    // appendInt(StringBuffer sb, int value)
    // Appends a signed decimal integer to a StringBuffer.
    // Values of 65536 and above are inserted whole; smaller ones are
    // written digit by digit from lowest to highest, each inserted at the
    // fixed start position so they end up in correct order.
    // ═════════════════════════════════════════════════════════════════
    public static void appendInt(StringBuffer sb, int value) {
        int insertAt = sb.length(); // fixed insertion point — all digits go here

        // Handle sign — append '-' and negate
        if (value < 0) {
            value = -value;
            sb.insert(insertAt, '-');
            insertAt++; // shift fixed point past the '-'
        }

        if (value >= 65536) {
            sb.insert(insertAt, value);
            return;
        }

        int len = 0;
        do {
            // value * 52429 >>> 19 — divide by 10, exact for values below 65536
            int digit = (value * 52429) >>> 19;  // quotient
            // remainder without multiply: value - (quotient*8 + quotient*2)
            int digitVal = digit << 3;
            digitVal += digit << 1; // digitVal = digit*10
            digitVal = value - digitVal + '0'; // remainder + ASCII '0'
            sb.insert(insertAt, (char) digitVal);
            len--;    // len only decreases, so the padding loop below never runs
            value = digit;
        } while (value != 0);

        while (len > 0) {
            len--;
            sb.insert(insertAt, '0');
        }
    }

    // Reads all records of record store "0" into one array; null on failure.
    public static byte[] readRecordStore() {
        byte[] result = null;

        RecordStore store = null;
        try {
            String recordName = String.valueOf(0);
            store = RecordStore.openRecordStore(recordName, false);
            int recordCount = store.getNumRecords();
            int totalSize = 0;
            for (int i = 1; i <= recordCount; i++) totalSize += store.getRecordSize(i);
            byte[] data = new byte[totalSize];
            int offset = 0;
            for (int i = 1; i <= recordCount; i++) {
                offset += store.getRecord(i, data, offset);
            }
            result = data;
        } catch (Throwable t) {
        } finally {
            if (store != null) {
                try { store.closeRecordStore(); } catch (Throwable t2) {}
            }
        }

        return result;
    }

    // Replaces record store "0" with the given data (deletes it when data is null).
    // Returns false on failure.
    public static boolean writeRecordStore(byte[] data) {
        boolean success = true;

        String name = String.valueOf(0);
        RecordStore store = null;

        try {
            // Delete existing store if present (listRecordStores check)
            String[] storeNames = RecordStore.listRecordStores();
            if (storeNames != null) {
                for (int idx = 0; idx < storeNames.length; idx++) {
                    if (name.equals(storeNames[idx])) {
                        RecordStore.deleteRecordStore(name);
                        break;
                    }
                }
            }

            // Write new data if available
            if (data != null) {
                store = RecordStore.openRecordStore(name, true);
                // Write in chunks of 224256
                int totalLen = data.length;
                int numRecords = (totalLen + 224256 - 1) / 224256;
                int dataOffset = 0;

                for (int i = 1; i <= numRecords; i++) {
                    int chunkSize = totalLen - dataOffset;
                    if (chunkSize > 224256) chunkSize = 224256;
                    store.addRecord(data, dataOffset, chunkSize);
                    dataOffset += chunkSize;
                }
            }
        } catch (Throwable t) {
            success = false;
        } finally {
            if (store != null) {
                try { store.closeRecordStore(); } catch (Throwable t2) {}
            }
        }

        return success;
    }

    // Sets the stop flag once; later calls have no effect.
    final synchronized void requestStop() {
        if (!finished) {
            finished = true;
            stopRequested = true;
        }
    }

    // Computes a checksum over all but the last 4 bytes and stores it
    // big-endian in the last 4 bytes.
    public static void writeChecksum(byte[] data) {
        int end = data.length - 4;
        int crc = -1269336406;
        if (crcTable == null) {
            crcTable = new int[256];
            // Build the standard CRC-32 lookup table (reflected polynomial 0xEDB88320) on first use
            for (int i = 0; i < 256; i++) {
                int c = i;
                for (int bit = 0; bit < 8; bit++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
                }
                crcTable[i] = c;
            }
        }
        for (int i = 0; i < end; i++) {
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
        }
        int checksum = ~crc;
        data[end] = (byte) (checksum >> 24);
        data[end + 1] = (byte) (checksum >> 16);
        data[end + 2] = (byte) (checksum >> 8);
        data[end + 3] = (byte) checksum;
    }

    // Reads one byte from the input buffer; true unless it is zero.
    public static boolean readBoolean() {
        return readByte() != 0;
    }

    public static void writeByte(byte value) {
        outputBuffer[outputPos ++] = value;
    }

    // Reads one byte from the input buffer and advances the read position.
    public static byte readByte() {
        return inputBuffer[inputPos ++];
    }

    // Events passed to changeState()/requestState()
    private static final byte GAME_START = 0;
    private static final byte GAME_PAUSE = 1;
    private static final byte GAME_RESUME = 2;
    private static final byte GAME_EXIT = 3;
    private static final byte GAME_REFRESH = 5;
    private static final int KEY_COUNT_MASK = 0x3F; // bits 0–5: press count (0–63)
    private static final int PRESSED_MASK = 0x40; // bit 6: key is down
    private static final int HELD_MASK = 0x3F; // mask to extract press count only
    private static final int BASELINE = 0x40; // Graphics.BASELINE anchor flag
    private static final int BOTTOM = 0x20; // Graphics.BOTTOM anchor flag
    private static final int RIGHT = 0x08; // Graphics.RIGHT anchor flag
    private static final int HCENTER = 0x01; // Graphics.HCENTER anchor flag
}
