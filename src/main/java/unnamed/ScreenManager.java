package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenManager {
    public Scene[] screens;
    private int currentIndex;
    public int pendingIndex;
    public boolean paintPending;
    private long deadline;

    public ScreenManager() {
        screens = null;
        currentIndex = -1;
        pendingIndex = -1;
        paintPending = false;
        deadline = -1L;
    }

    /**
     * Puts a screen into a slot, destroying any different screen already there; the call does
     * nothing for an unset array, a null screen, an out-of-range slot or the same screen again.
     */
    public final void register(int slot, Scene screen, GameSettings settings) {
        if (screens == null || screen == null) return;
        if (slot < 0 || slot >= screens.length) return;
        if (screen.equals(screens[slot])) return;
        if (screens[slot] != null) {
            screens[slot].destroy();
            screens[slot] = null;
        }
        screens[slot] = screen;
        // Copies settings field by field into the screen's own settings object, so the caller's
        // object is not shared.
        if (settings != null) {
            GameSettings dst = screen.settings;
            dst.frameDelay = settings.frameDelay;
            dst.repaintOnTimer = settings.repaintOnTimer;
            dst.notifyOnSwitch = settings.notifyOnSwitch;
            dst.timerOnResume = settings.timerOnResume;
            dst.destroyOnLeave = settings.destroyOnLeave;
            dst.clearHeldKeys = settings.clearHeldKeys;
        }
    }

    public final void handleKey(int key) {
        // Input is ignored while a switch is pending, so the outgoing screen never sees keys meant
        // for the next one.
        if (screens == null || pendingIndex >= 0) return;
        if (currentIndex < 0 || screens[currentIndex] == null) return;
        // Key codes are mapped to held-key bits from 16 upward; a code of 16 sets bit 0, and codes
        // below 16 give a negative shift that Java masks to the low five bits.
        int bit = 1 << (key - 16);
        screens[currentIndex].heldKeys |= bit;
        screens[currentIndex].handleKey(key);
    }

    public final void handleKeyReleased(int key) {
        if (screens == null || pendingIndex >= 0) return;
        if (currentIndex < 0 || screens[currentIndex] == null) return;
        int bit = 1 << (key - 16);
        screens[currentIndex].heldKeys &= ~bit;
        screens[currentIndex].handleKeyReleased(key);
    }

    /**
     * Clearing the deadline stops timed repaints until a later paint or resume restarts the timer.
     */
    public final void pause() {
        if (screens == null || pendingIndex >= 0) return;
        if (currentIndex < 0 || screens[currentIndex] == null) return;
        deadline = -1L;
        screens[currentIndex].setFocus(true);
    }

    public final void resume() {
        if (screens == null || pendingIndex >= 0) return;
        if (currentIndex < 0 || screens[currentIndex] == null) return;
        screens[currentIndex].setPaused(true);
        if (screens[currentIndex].settings.clearHeldKeys) {
            screens[currentIndex].heldKeys = 0;
        }
        if (screens[currentIndex].settings.timerOnResume) {
            startTimer();
        }
    }

    /**
     * A pending switch is handled here and not in handleKey, so it happens on the paint thread
     * and takes a whole frame.
     */
    public final void paint(Graphics g) {
        if (screens == null) return;

        if (pendingIndex >= 0) {
            deadline = -1L;
            if (currentIndex >= 0 && screens[currentIndex] != null) {
                if (screens[currentIndex].settings.notifyOnSwitch) {
                    screens[currentIndex].setFocus(false);
                }
                // With destroyOnLeave the outgoing screen is destroyed and its slot is emptied, so
                // it must be registered again before it can be reused.
                if (screens[currentIndex].settings.destroyOnLeave) {
                    screens[currentIndex].destroy();
                    screens[currentIndex] = null;
                }
            }
            // If the target slot is empty or out of range, the current index stays the same but
            // the request is still cleared.
            if (pendingIndex < screens.length && screens[pendingIndex] != null) {
                currentIndex = pendingIndex;
                if (screens[pendingIndex].settings.clearHeldKeys) {
                    screens[pendingIndex].heldKeys = 0;
                }
                if (screens[pendingIndex].settings.notifyOnSwitch) {
                    screens[pendingIndex].setPaused(false);
                }
                if (paintPending) {
                    screens[pendingIndex].paint(g);
                    startTimer();
                }
            }
            pendingIndex = -1;
            return;
        }

        // Timed repaint: once the deadline passes, the screen repaints and the timer is rearmed
        // only when repaintOnTimer is set; otherwise the timer stops.
        if (currentIndex >= 0 && deadline >= 0L) {
            long now = System.currentTimeMillis();
            // Comparing the difference keeps the test correct even if the millisecond values wrap
            // around.
            if (deadline - now < 0L) {
                if (screens[currentIndex].settings.repaintOnTimer) {
                    screens[currentIndex].paint(g);
                    startTimer();
                } else {
                    deadline = -1L;
                }
            }
        }
    }

    /**
     * Requires a valid currentIndex, since the delay is read from the current screen's settings.
     */
    private void startTimer() {
        deadline = System.currentTimeMillis() + screens[currentIndex].settings.frameDelay;
    }
}
