/*
 * Wraps MIDP Graphics drawing. fillBackground and drawRect first reset the clip to the full width
 * and height given at construction, so a clip left by an earlier draw cannot cut them off.
 * drawSprite is static and copies one region of a Bitmap's image, anchored at its top-left corner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws into a clip area of a fixed size.
 */
public final class SpriteCanvas {
    private int width;
    private int height;

    public SpriteCanvas(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void fillBackground(Graphics graphics, int bgColor) {
        graphics.setColor(bgColor);
        graphics.setClip(0, 0, width, height);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * Outlines go through Graphics.drawRect and ignore alpha. Fills with alpha 255 use
     * BaseGameCanvas.fillRect, and any other alpha, including 0, goes to fillRectAlpha as a value
     * from 0 to 255.
     */
    public final void drawRect(Graphics graphics, int borderX, int borderY, int borderWidth, int borderHeight, int borderColor, boolean isFilled) {
        graphics.setColor(borderColor);
        graphics.setClip(0, 0, width, height);
        if (!isFilled) {
            graphics.drawRect(borderX, borderY, borderWidth, borderHeight);
            return;
        }

        // Opaque colours are filled directly, others are blended with their alpha
        int alpha = borderColor >>> 24;
        if (alpha == 0xFF) {
            BaseGameCanvas.fillRect(graphics, borderX, borderY, borderWidth, borderHeight);
            return;
        }

        BaseGameCanvas.fillRectAlpha(graphics, borderX, borderY, borderWidth, borderHeight, alpha);
    }

    public static void drawSprite(Graphics graphics, Bitmap bitmap, int destX, int destY, int srcX, int srcY, int regionWidth, int regionHeight, int rotation) {
        // rotation is passed as drawRegion's transform argument.
        graphics.drawRegion(bitmap.image, srcX, srcY, regionWidth, regionHeight, rotation, destX, destY, Graphics.TOP | Graphics.LEFT);
    }
}
