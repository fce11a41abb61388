/*
 * Lays out and draws byte-encoded text with bitmap fonts inside a rectangle, reading control bytes
 * inline: 0x01 colour, 0x02 skipped, 0x07 alignment switch, 0x0C font switch, 0x0A newline and
 * 0x0B vertical gap, besides tab, space and carriage return. The PaintParams in style supplies the
 * area, spacing, padding, tab width and starting font. setStyle replaces that style, or with null
 * rebuilds defaults from the construction rectangle. drawText finds the drawable prefix with
 * findTagEnd and hands it to drawTextRange, which places each line through computeAlignment, which
 * measures with measureLineWidth and measureLineHeight. measureText gives a one-line width in a
 * chosen font.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer2 {

    /**
     * Rectangle given at construction; setStyle(null) copies it into style.area as the default
     * drawing area.
     */
    private Rect bounds;
    /**
     * Active paint settings read by every measure and draw method; drawTextRange overwrites its
     * fontId whenever it meets a font tag.
     */
    PaintParams style;
    boolean dirty;
    /**
     * Pixels added to every space's advance while drawing; measureLineWidth and measureText leave
     * it out, so alignment does not account for it.
     */
    int extraSpacing;
    /**
     * Pixels added only to the first space of each line, because spaceCount is reset by newline,
     * gap and alignment tags.
     */
    int firstWordExtra;

    public TextRenderer2(Rect area) {

        bounds = new Rect();
        style = new PaintParams();

        // bounds must be filled before setStyle(null), since the default style copies it into
        // style.area.
        bounds.copyFrom(area);
        setStyle(null);
        FontTable.init();

        // setStyle has just marked the renderer dirty; a newly built renderer starts clean.
        dirty = false;
    }

    public final void copyStyleTo(PaintParams target) {
        target.copyFrom(style);
    }

    /**
     * Copies params when given; with null it rebuilds the default style, whose area is the
     * construction rectangle. Both paths set dirty.
     */
    public final void setStyle(PaintParams params) {

        if (params != null) {
            style.copyFrom(params);
        } else {
            style.charSpacing = 1;
            style.tabWidth = 4;
            style.lineSpacing = 1;
            style.padding = 2;
            style.margin = 0;
            style.colorIndex = -1;
            style.fontId = 0;
            style.area.copyFrom(bounds);
        }

        dirty = true;
    }

    /**
     * Returns the length of the drawable prefix: scanning stops at the array end, at a zero byte,
     * or at a tag whose check byte is not 61. Tags 1 and 2 span five bytes with the check at
     * offset 4; tags 7, 11 and 12 span three with the check at offset 2. For the bytes 65, 66, 0
     * the result is 2.
     */
    public static int findTagEnd(byte[] text) {

        int idx = 0;

        while (idx < text.length && text[idx] != 0) {

            switch (text[idx] & 0xFF) {
                case 1:
                case 2:
                    if ((text[idx + 4] & 0xFF) == 61) {
                        idx += 5;
                        continue;
                    }
                    return idx;

                case 7:
                case 11:
                case 12:
                    if ((text[idx + 2] & 0xFF) == 61) {
                        idx += 3;
                        continue;
                    }
                    return idx;
            }

            idx++;
        }

        return idx;
    }

    /**
     * Width in pixels of the first line of the range only, since it stops at byte 10, 11 or 7;
     * this is what lets alignment work line by line. Spaces and tabs add width but no charSpacing;
     * charSpacing is added between counted glyphs. With glyph advances 5 and 6 and charSpacing 1,
     * two glyphs give 5 + 6 + 1 = 12.
     */
    private int measureLineWidth(byte[] text, int start, int length) {

        int width = 0;
        BitmapFont font;

        if ((font = FontTable.getFont(style.fontId)) == null || length <= 0) {
            return 0;
        }

        int charCount = 0;
        int end = start + length;

        for (int i = start; i < end; i++) {

            if ((text[i] & 0xFF) == 10 || (text[i] & 0xFF) == 11 || (text[i] & 0xFF) == 7) {
                break;
            }

            switch (text[i] & 0xFF) {
                case 1:
                case 2:
                    // These 4 plus the loop increment skip the whole five-byte tag.
                    i += 4;
                    break;

                case 12:
                    // The switched font applies to the rest of the measured line; the 2 added
                    // bytes plus the increment skip the three-byte tag.
                    font = FontTable.getFont(text[i + 1] & 0xFF);
                    i += 2;
                    break;

                case 9:
                    width += style.tabWidth * font.getAdvance((byte) 32);
                    break;

                case 13:
                    break;

                case 32:
                    width += font.getAdvance((byte) 32);
                    break;

                default:
                    width += font.getAdvance(text[i]);
                    charCount++;
                    break;
            }
        }

        return width + (charCount > 0 ? (charCount - 1) * style.charSpacing : 0);
    }

    /**
     * Height of the whole range, not just one line: each newline adds the tallest font of its line
     * plus lineSpacing, the last line adds its tallest font, and each 0x0B tag adds its gap byte.
     * Example: font height 10, lineSpacing 1 and one newline give 11 + 10 = 21.
     */
    private int measureLineHeight(byte[] text, int start, int length) {

        int height = 0;
        BitmapFont font;

        if ((font = FontTable.getFont(style.fontId)) == null || length <= 0) {
            return 0;
        }

        int yOffset = 0;
        int linesHeight = 0;
        int maxHeight = font.lineHeight;
        int end = start + length;

        for (int i = start; i < end; i++) {

            switch (text[i] & 0xFF) {
                case 1:
                case 2:
                    i += 4;
                    break;

                case 12:
                    font = FontTable.getFont(text[i + 1] & 0xFF);
                    maxHeight = maxHeight > font.lineHeight ? maxHeight : font.lineHeight;
                    i += 2;
                    break;

                case 10:
                    // Each newline adds the tallest font seen on that line plus line spacing;
                    // linesHeight holds pixels, not lines.
                    linesHeight += style.lineSpacing + maxHeight;
                    maxHeight = font.lineHeight;
                    break;

                case 11:
                    // A gap tag starts a new line without adding that line's height; only its gap
                    // byte counts.
                    maxHeight = font.lineHeight;
                    yOffset += text[i + 1] & 0xFF;
                    i += 2;
                    break;

                case 7:
                    i += 2;
                    break;


            }
        }

        height = linesHeight + maxHeight;
        height += yOffset;
        return height;
    }

    /**
     * Writes the offset of the text within style.area into out; it is zeroed first, so flags of 0
     * or less give the top-left corner. The vertical offset uses the height of the whole range,
     * the horizontal one only the width of its first line. Example: area width 100 and line width
     * 40 give x = 30 with 0x20 and x = 60 with 0x10. Text larger than the area gives a negative
     * offset.
     */
    private void computeAlignment(Point out, byte[] text, int start, int length, int flags) {

        // reset the out offset up-front
        out.x = 0;
        out.y = 0;

        // no alignment requested
        if (flags <= 0) {
            return;
        }

        // Vertical alignment: bit 0x02 centres, bit 0x04 aligns to the bottom.
        if ((flags & 0x02) > 0) {
            out.y = (style.area.height
                    - measureLineHeight(text, start, length)) >> 1;
        } else if ((flags & 0x04) > 0) {
            out.y = style.area.height
                    - measureLineHeight(text, start, length);
        }

        // Horizontal alignment unless left-aligned: bit 0x20 centres, bit 0x10 aligns right.
        if ((flags & 0x08) == 0) {

            if ((flags & 0x20) != 0) {

                out.x = (style.area.width
                        - measureLineWidth(text, start, length)) >> 1;

            } else if ((flags & 0x10) != 0) {

                out.x = style.area.width
                        - measureLineWidth(text, start, length);
            }
        }
    }

    /**
     * Draws length bytes from startOffs, offset by (origX, origY) plus the corner of style.area,
     * moving a pen held in layout. Bit 0x40 fills a box behind each glyph, space and tab in the
     * Graphics object's current colour; glyph colour goes through font.setColor instead.
     * style.fontId is left at the last font tag met, which drawText restores.
     */
    final void drawTextRange(Graphics g, int origX, int origY,
                             byte[] text, int startOffs, int length, int alignFlags) {

        BitmapFont font = FontTable.getFont(style.fontId);
        if (font == null) {
            return;
        }

        Point layout = new Point();
        int charCount = 0;
        int spaceCount = 0;
        Rect hitRect = new Rect();

        int color = style.colorIndex;
        boolean highlight = (alignFlags & 0x40) != 0;
        int pixX = origX + style.area.x;
        int pixY = origY + style.area.y;

        font.setColor(color);
        int highestLine = font.lineHeight;

        computeAlignment(layout, text, startOffs, length, alignFlags);
        // Later lines only realign x and take y from the pen, so the vertical bits are dropped for
        // them.
        int lineAlign = alignFlags & ~0x07;

        // computeAlignment returns offsets inside the area, so the pixel origin is added here and
        // again after each realignment.
        layout.x += pixX;
        layout.y += pixY;

        int end = startOffs + length;

        /* ────── main character loop ──────────────────────────────────── */
        for (int idx = startOffs; idx < end; idx++) {

            // Glyph drawing narrows the clip and then opens it to the whole view, so the area clip
            // is set again for every byte; it uses the area's own corner, not origX and origY.
            g.setClip(style.area.x, style.area.y, style.area.width, style.area.height);

            switch (text[idx] & 0xFF) {

                /* 0x01 – change text-colour RRGGBB */
                case 0x01:
                    // Colour is packed from the three bytes after the tag and stays in force;
                    // later font tags reapply it to the new font.
                    color = ((text[idx + 1] & 0xFF) << 16) |
                            ((text[idx + 2] & 0xFF) << 8) |
                            (text[idx + 3] & 0xFF);
                    font.setColor(color);
                    idx += 4;
                    break;

                case 0x02:   // three-byte tag, ignored
                    idx += 4;
                    break;

                case 0x07: { // hard align marker
                    int tag = text[idx + 1] & 0xFF;
                    int newAlign = 0;
                    switch (tag) {
                        case 76:    // 'L' caps
                        case 108:   // 'l'
                            newAlign = 1 << 3;
                            break;
                        case 82:    // 'R' caps
                        case 114:   // 'r'
                            newAlign = 1 << 4;
                            break;
                        case 67:    // 'C' caps
                        case 99:    // 'c'
                            newAlign = 1 << 5;
                            break;
                        default:
                            newAlign = 0;
                            break;
                    }
                    idx += 2;
                    if (newAlign != 0) {
                        // The new bit replaces bits 0x08 to 0x20 and keeps the rest, such as
                        // highlight; the text after the tag is then realigned horizontally with y
                        // kept.
                        lineAlign = (lineAlign & ~0x38) | newAlign;
                        int y0 = layout.y;
                        computeAlignment(layout, text, idx + 1, end - idx - 1, lineAlign);
                        layout.y = y0;
                        layout.x += pixX;
                        // Resetting charCount makes the next highlight box start with full
                        // padding; resetting spaceCount lets firstWordExtra apply again.
                        charCount = 0;
                        spaceCount = 0;
                    }
                    break;
                }

                /* 0x0C – change font id */
                case 0x0C:
                    // The id byte is read signed, and style.fontId keeps this value for the rest
                    // of the call.
                    style.fontId = text[idx + 1];
                    font = FontTable.getFont(style.fontId);
                    font.setColor(color);
                    // Tallest font on the current line; the next newline advances y by it.
                    highestLine = highestLine > font.lineHeight ? highestLine : font.lineHeight;
                    idx += 2;
                    break;

                /* 0x20 – space */
                case 0x20: {
                    // Only the first space on a line gets firstWordExtra; extraSpacing goes on
                    // every space, but tabs get neither.
                    int advance = font.getAdvance((byte) 32) +
                            extraSpacing +
                            (spaceCount > 0 ? 0 : firstWordExtra);
                    if (highlight) {
                        // The box reaches back by charSpacing after a glyph, or by padding at line
                        // start, and widens to match. Example: padding 2, charSpacing 1, advance 4
                        // gives x - 2 and width 8 at line start, x - 1 and width 7 after a glyph.
                        hitRect.x = layout.x - (charCount > 0 ? style.charSpacing : style.padding);
                        hitRect.y = layout.y - 1;
                        hitRect.width = advance +
                                (charCount > 0 ? style.padding + style.charSpacing : (style.padding << 1));
                        hitRect.height = highestLine + 2;
                        g.fillRect(hitRect.x, hitRect.y, hitRect.width, hitRect.height);
                    }
                    layout.x += advance;
                    spaceCount++;
                    break;
                }

                /* 0x09 – tab */
                case 0x09: {
                    int w = style.tabWidth * font.getAdvance((byte) 32);
                    if (highlight) {
                        hitRect.x = layout.x - (charCount > 0 ? style.charSpacing : style.padding);
                        hitRect.y = layout.y - 1;
                        hitRect.width = w +
                                (charCount > 0 ? style.padding + style.charSpacing : (style.padding << 1));
                        hitRect.height = highestLine + 2;
                        g.fillRect(hitRect.x, hitRect.y, hitRect.width, hitRect.height);
                    }
                    layout.x += w;
                    break;
                }

                /* 0x0A – newline */
                case 0x0A: {
                    int keepY = layout.y;
                    // Realigns the following line horizontally only; y is restored, then advanced
                    // by the finished line's tallest font plus lineSpacing.
                    computeAlignment(layout, text, idx + 1, end - idx - 1, lineAlign);
                    layout.y = keepY;
                    layout.x += pixX;
                    layout.y += style.lineSpacing + highestLine;
                    charCount = 0;
                    spaceCount = 0;
                    // The new line's height starts at the current font, not the style's starting
                    // font.
                    highestLine = font.lineHeight;
                    break;
                }

                /* 0x0B – two-byte vertical gap */
                case 0x0B: {
                    int gap = text[idx + 1] & 0xFF;
                    int keepY = layout.y;
                    // The next line's text starts three bytes on, after the tag and its two data
                    // bytes; unlike a newline, y moves by the gap alone.
                    computeAlignment(layout, text, idx + 3, end - idx - 3, lineAlign);
                    layout.y = keepY;
                    layout.x += pixX;
                    layout.y += gap;
                    charCount = 0;
                    spaceCount = 0;
                    highestLine = font.lineHeight;
                    idx += 2;
                    break;
                }

                /* 0x0D – carriage return, ignored */
                case 0x0D:
                    break;

                /* regular glyph */
                default: {
                    if (highlight) {
                        hitRect.x = layout.x - (charCount > 0 ? style.charSpacing : style.padding);
                        hitRect.y = layout.y - 1;
                        hitRect.width = font.getAdvance(text[idx]) +
                                (charCount > 0 ? style.padding + style.charSpacing
                                        : (style.padding << 1));
                        hitRect.height = highestLine + 2;
                        g.fillRect(hitRect.x, hitRect.y, hitRect.width, hitRect.height);
                        // charCount only grows here, while highlighting, so it shapes only the
                        // highlight boxes.
                        charCount++;
                    }
                    // glyph cut from the font strip by clipping, or taken from the per-glyph images
                    GlyphInfo glyph = font.glyphs[font.charIndex[text[idx] & 0xFF]];
                    // Without per-glyph images the glyph is cut from a shared strip by clipping to
                    // its cell and shifting the strip by the glyph's source position; the clip is
                    // then opened to the whole view and reset to the area on the next byte.
                    if (!font.hasGlyphs) {
                        if (style.fontId == 0) {
                            g.clipRect(layout.x, layout.y, glyph.width, font.lineHeight);
                            BaseGameCanvas.drawImage(g, BitmapFont.fontImages[font.colorMode], layout.x - glyph.srcX, layout.y - glyph.srcY);
                            g.setClip(0, 0, Game.viewWidth, Game.viewHeight);
                        } else {
                            // The other font's strip, as set 2 serves it in the glyph branch.
                            g.clipRect(layout.x, layout.y, glyph.width, font.lineHeight);
                            BaseGameCanvas.drawImage(g, BitmapFont.fontImages[2], layout.x - glyph.srcX, layout.y - glyph.srcY);
                            g.setClip(0, 0, Game.viewWidth, Game.viewHeight);
                        }
                    } else {
                        if (style.fontId == 1) {
                            // This colorMode change for font 1 stays on the font object after the
                            // call.
                            font.colorMode = 2;
                        }
                        BaseGameCanvas.drawImage(g, BitmapFont.fontImageSets[font.colorMode][font.charIndex[text[idx] & 0xFF]], layout.x, layout.y);
                    }
                    // Each glyph advances by its width plus charSpacing, matching the spacing
                    // measureLineWidth counts between glyphs.
                    layout.x += font.getAdvance(text[idx]) + style.charSpacing;
                    break;
                }
            } /* end switch */
        }
    }

    /**
     * Draws the prefix up to findTagEnd and then restores the font id, because font tags inside
     * drawTextRange overwrite style.fontId.
     */
    public final void drawText(Graphics g, int x, int y, byte[] text, int flags) {
        int savedFontId = style.fontId;
        drawTextRange(g, x, y, text, 0, findTagEnd(text), flags);
        style.fontId = savedFontId;
    }

    /**
     * Width of the first line of text in the given font, worked out as in measureLineWidth but
     * over the whole array and without touching style.fontId; charSpacing and tabWidth still come
     * from style. A zero byte is measured as a glyph, not taken as the end.
     */
    public final int measureText(byte[] text, int fontId) {

        int width = 0;
        BitmapFont font = FontTable.getFont(fontId);
        int length = text.length;

        if (font == null || length <= 0) {
            return 0;
        }

        int charCount = 0;

        for (int i = 0; i < length; i++) {

            if ((text[i] & 0xFF) == 10 || (text[i] & 0xFF) == 11 || (text[i] & 0xFF) == 7) {
                break;
            }

            switch (text[i] & 0xFF) {
                case 1:
                case 2:
                    i += 4;
                    break;

                case 12:
                    font = FontTable.getFont(text[i + 1] & 0xFF);
                    i += 2;
                    break;

                case 9:
                    width += style.tabWidth * font.getAdvance((byte) 32);
                    break;

                case 13:
                    break;

                case 32:
                    width += font.getAdvance((byte) 32);
                    break;

                default:
                    width += font.getAdvance(text[i]);
                    charCount++;
                    break;
            }
        }

        return width + (charCount > 0 ? (charCount - 1) * style.charSpacing : 0);
    }
}
