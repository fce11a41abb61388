/*
 * Scans each numeric bank directory, turns every file named <number>.<kind> into one or more
 * entries, and packs them into one RP<bank>.rp file per bank. All files of a bank feed a single
 * TreeMap keyed by entry number, so an entry made twice, such as a font sheet whose number matches
 * another file, stops the build with an IOException. make chooses the encoder by kind, and font is
 * the one kind that adds several entries: its JFNT table plus one PNG sheet per colour pair. bank
 * then writes the size table and the data in ascending entry order.
 */
import java.awt.*;
import java.awt.image.*;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Builds the resource banks /RP&lt;bank&gt;.rp from banks/&lt;bank&gt;/&lt;entry&gt;.&lt;kind&gt;.
 * Usage: java tools/BankGen.java banks target/classes
 * Kinds: img (W H RRGGBB [pal], then "X Y W H RRGGBB" or "grid CW CH RRGGBB..." lines; '-' = transparent;
 * grid cells cycle the colours and get a darker edge; pal writes an indexed PNG),
 * bin (u8 s8 s16 s32 words then numbers, little-endian), txt (raw bytes), str (one string a line),
 * snd (silent WAV, optional length in ms), font (size style entry=fill/outline... family).
 * Entries without a file up to the highest one are written with size 0.
 */
public class BankGen {
    /**
     * args[0] is the source directory holding the bank folders, and args[1] is the output
     * directory, which is created if absent.
     */
    public static void main(String[] args) throws Exception {
        Path src = Paths.get(args[0]), out = Paths.get(args[1]);
        Files.createDirectories(out);
        try (DirectoryStream<Path> banks = Files.newDirectoryStream(src)) {
            for (Path dir : banks) {
                // The folder name goes into the output name as written, so a folder named "07"
                // gives RP07.rp.
                if (!Files.isDirectory(dir) || !dir.getFileName().toString().matches("\\d+")) continue;
                TreeMap<Integer, byte[]> entries = new TreeMap<>();
                try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
                    for (Path f : files) {
                        String[] name = f.getFileName().toString().split("\\.");
                        // Only names with exactly one dot and a numeric stem count, so "3.img" is
                        // entry 3 of kind img, while "3.img.bak" or "notes.txt" are skipped.
                        if (name.length != 2 || !name[0].matches("\\d+")) continue;
                        for (Map.Entry<Integer, byte[]> e : make(name[1], Integer.parseInt(name[0]), Files.readAllBytes(f)).entrySet())
                            if (entries.put(e.getKey(), e.getValue()) != null) throw new IOException(f + ": entry " + e.getKey() + " made twice");
                    }
                }
                // A bank folder without usable files writes no file.
                if (!entries.isEmpty()) Files.write(out.resolve("RP" + dir.getFileName() + ".rp"), bank(entries));
            }
        }
    }

    /**
     * Header values go through DataOutputStream and are big-endian, unlike the little-endian
     * numbers written inside entries.
     */
    static byte[] bank(TreeMap<Integer, byte[]> entries) throws IOException {
        // With entries {0, 2}, count is 3 and the size table reads a, 0, c, so the gaps stay
        // addressable.
        int count = entries.lastKey() + 1, total = 0;
        boolean wide = false;
        // If any entry is over 65535 bytes, the flag byte is 1 and every size takes 4 bytes
        // instead of 2.
        for (byte[] b : entries.values()) { total += b.length; wide |= b.length > 0xFFFF; }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(wide ? 1 : 0);
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            int size = entries.containsKey(i) ? entries.get(i).length : 0;
            if (wide) out.writeInt(size); else out.writeShort(size);
        }
        // One zero byte per entry follows the size table.
        out.write(new byte[count]);
        out.writeInt(total);
        // TreeMap values come out in key order, which matches the size table. Gaps add no bytes.
        for (byte[] b : entries.values()) out.write(b);
        return bytes.toByteArray();
    }

    static Map<Integer, byte[]> make(String kind, int entry, byte[] raw) throws Exception {
        Map<Integer, byte[]> result = new TreeMap<>();
        // ISO-8859-1 maps each byte to one char and back unchanged. CRs are dropped so CRLF files
        // parse like LF ones, but txt keeps the raw bytes, CRs included.
        String text = new String(raw, StandardCharsets.ISO_8859_1).replace("\r", "");
        switch (kind) {
            case "txt": result.put(entry, raw); break;
            case "bin": result.put(entry, bin(text)); break;
            case "str": result.put(entry, strings(text)); break;
            case "snd": result.put(entry, wav(text.replaceAll("#.*", "").trim())); break;
            case "img": result.put(entry, image(lines(text))); break;
            // Only the first non-blank line of a font file is read.
            case "font": font(entry, lines(text).get(0), result); break;
            default: throw new IOException("unknown kind " + kind);
        }
        return result;
    }

    /**
     * Drops everything from '#' to the end of a line, trims, skips blank lines and splits on runs
     * of whitespace.
     */
    static java.util.List<String[]> lines(String text) {
        java.util.List<String[]> list = new ArrayList<>();
        for (String line : text.split("\n")) {
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty()) list.add(line.split("\\s+"));
        }
        return list;
    }

    /**
     * The width starts at 1 byte. Words like u16 or s32 only set the width for the numbers after
     * them, since u and s act alike.
     */
    static byte[] bin(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = 1;
        for (String[] words : lines(text))
            for (String w : words) {
                if (w.matches("[us](8|16|32)")) { size = Integer.parseInt(w.substring(1)) / 8; continue; }
                // Long.decode takes decimal, 0x hex and leading-zero octal, so "010" is 8. A '#'
                // hex form never gets here because lines strips it as a comment.
                long v = Long.decode(w);
                // Writes the low size bytes, least significant first. For example, "u16 0x1234 -1"
                // gives 34 12 FF FF.
                for (int i = 0; i < size; i++) out.write((int) (v >> (8 * i)));
            }
        return out.toByteArray();
    }

    /**
     * write(int) keeps only the low 8 bits, so this writes the low byte and then the next one.
     */
    static void le16(ByteArrayOutputStream out, int v) { out.write(v); out.write(v >> 8); }

    static void le32(ByteArrayOutputStream out, int v) { le16(out, v); le16(out, v >> 16); }

    static byte[] strings(String text) {
        // The -1 limit keeps empty strings, so only the single empty string after a final newline
        // is dropped, and blank lines inside stay as empty strings.
        java.util.List<String> list = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
        if (list.get(list.size() - 1).isEmpty()) list.remove(list.size() - 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le16(out, list.size());
        for (String s : list) {
            // A literal backslash-n in the source becomes a real newline. For example, "ab\ncd\n"
            // encodes as 02 00, 02 00 'a' 'b', 02 00 'c' 'd'.
            byte[] b = s.replace("\\n", "\n").getBytes(StandardCharsets.ISO_8859_1);
            le16(out, b.length);
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    static byte[] wav(String ms) {
        // At 8000 one-byte mono samples a second, each millisecond is 8 bytes. The 300 ms default
        // gives 2400.
        int n = 8 * (ms.isEmpty() ? 300 : Integer.parseInt(ms));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes()); le32(out, 36 + n); out.writeBytes("WAVEfmt ".getBytes());
        // Writes the fmt chunk: 16 bytes long, PCM format 1, one channel, 8000 Hz, 8000 bytes per
        // second, 1-byte blocks, 8 bits per sample.
        le32(out, 16); le16(out, 1); le16(out, 1); le32(out, 8000); le32(out, 8000); le16(out, 1); le16(out, 8);
        out.writeBytes("data".getBytes()); le32(out, n);
        // 0x80 is the midpoint of unsigned 8-bit PCM, so every sample is silence.
        for (int i = 0; i < n; i++) out.write(0x80);
        return out.toByteArray();
    }

    static Color color(String s) {
        // "-" gives a fully transparent colour. Any other word is hex RGB and comes out opaque.
        return s.equals("-") ? new Color(0, true) : new Color(Integer.parseInt(s, 16));
    }

    static byte[] image(java.util.List<String[]> lines) throws IOException {
        String[] head = lines.get(0);
        int w = Integer.parseInt(head[0]), h = Integer.parseInt(head[1]);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // With Src, painting a transparent colour replaces pixels. Normal blending would leave
        // them unchanged.
        g.setComposite(AlphaComposite.Src);
        g.setColor(color(head[2]));
        g.fillRect(0, 0, w, h);
        for (String[] l : lines.subList(1, lines.size())) {
            if (l[0].equals("grid")) {
                int cw = Integer.parseInt(l[1]), ch = Integer.parseInt(l[2]), k = 3;
                // Only whole cells that fit are drawn, row by row. k is not reset per row, so with
                // 3 cells a row and two colours, the second row starts on the second colour.
                for (int y = 0; y + ch <= h; y += ch)
                    for (int x = 0; x + cw <= w; x += cw, k = k + 1 < l.length ? k + 1 : 3) {
                        Color c = color(l[k]);
                        g.setColor(c.darker());
                        g.fillRect(x, y, cw, ch);
                        g.setColor(c);
                        // The darker fill shows only as a 1-pixel border around this inset
                        // rectangle.
                        g.fillRect(x + 1, y + 1, cw - 2, ch - 2);
                    }
            } else {
                // Rectangle lines read X Y W H RRGGBB and paint over earlier lines.
                g.setColor(color(l[4]));
                g.fillRect(Integer.parseInt(l[0]), Integer.parseInt(l[1]), Integer.parseInt(l[2]), Integer.parseInt(l[3]));
            }
        }
        g.dispose();
        // An optional fourth header word "pal" switches to indexed output.
        return png(head.length > 3 && head[3].equals("pal") ? indexed(img) : img);
    }

    /** Same picture as an indexed PNG whose PLTE holds each colour used, in order of first use. */
    static BufferedImage indexed(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        LinkedHashMap<Integer, Integer> pal = new LinkedHashMap<>();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) pal.putIfAbsent(img.getRGB(x, y), pal.size());
        byte[] r = new byte[pal.size()], gr = new byte[pal.size()], b = new byte[pal.size()], a = new byte[pal.size()];
        for (Map.Entry<Integer, Integer> e : pal.entrySet()) {
            int c = e.getKey(), i = e.getValue();
            // The alpha array keeps transparent source pixels transparent in the indexed image.
            r[i] = (byte) (c >> 16); gr[i] = (byte) (c >> 8); b[i] = (byte) c; a[i] = (byte) (c >>> 24);
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, pal.size(), r, gr, b, a));
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) out.getRaster().setSample(x, y, 0, pal.get(img.getRGB(x, y)));
        return out;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** JFNT entry for ASCII 32..126 plus one glyph-sheet PNG per "entry=fill/outline" word; glyphs have a 1px outline. */
    static void font(int entry, String[] words, Map<Integer, byte[]> result) throws IOException {
        // The style word is words[1], and any value other than "bold" is plain. Later words
        // containing '=' are sheet specs, and the rest join with spaces into the family name.
        int size = Integer.parseInt(words[0]);
        java.util.List<String> sheets = new ArrayList<>();
        StringBuilder family = new StringBuilder();
        for (int i = 2; i < words.length; i++)
            if (words[i].contains("=")) sheets.add(words[i]); else family.append(family.length() > 0 ? " " : "").append(words[i]);
        Font f = new Font(family.toString(), words[1].equals("bold") ? Font.BOLD : Font.PLAIN, size);
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(f);
        // The 2 extra rows give a 1-pixel margin above and below for the outline.
        int h = fm.getAscent() + fm.getDescent() + 2, w = 0;
        int[] x = new int[128], left = new int[128];
        for (char c = 32; c < 127; c++) {
            // Each character is drawn alone at x = size on a canvas 3 sizes wide, so ink hanging
            // left of the pen still gets scanned.
            BufferedImage one = new BufferedImage(3 * size, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = one.createGraphics();
            g.setFont(f);
            g.drawString(String.valueOf(c), size, fm.getAscent() + 1);
            int l = -1, r = -1;
            for (int px = 0; px < one.getWidth(); px++)
                for (int py = 0; py < h; py++)
                    if (one.getRGB(px, py) >>> 24 >= 128) { l = l < 0 ? px : l; r = px; }
            x[c] = w;
            // left is where the ink starts relative to the pen position.
            left[c] = l - size;
            // Space and inkless glyphs use the font advance. Others get their ink width plus 2, so
            // l = 12, r = 17 gives 8.
            w += c == 32 || r < 0 ? fm.charWidth(c) : r - l + 3;
        }
        // x[127] closes the last cell, so x[c + 1] - x[c] also works for '~'.
        x[127] = w;
        ByteArrayOutputStream jf = new ByteArrayOutputStream();
        jf.writeBytes("JFNT".getBytes());
        le16(jf, h); le16(jf, 95);
        // Each record is the character byte, its x, a zero word and its cell width.
        for (char c = 32; c < 127; c++) { jf.write(c); le16(jf, x[c]); le16(jf, 0); le16(jf, x[c + 1] - x[c]); }
        result.put(entry, jf.toByteArray());
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = mask.createGraphics();
        g.setFont(f);
        g.setColor(Color.WHITE);
        int[] cell = new int[w];
        // Space is skipped, so its cell stays empty. cell[] records which character owns each
        // column.
        for (char c = 33; c < 127; c++) {
            Arrays.fill(cell, x[c], x[c + 1], c);
            // The clip and the x[c] + 1 - left[c] offset place ink 1 pixel inside its cell and
            // keep it from spilling into neighbours.
            g.setClip(x[c] + 1, 1, x[c + 1] - x[c] - 2, h - 2);
            g.drawString(String.valueOf(c), x[c] + 1 - left[c], fm.getAscent() + 1);
        }
        g.dispose();
        for (String s : sheets) {
            String[] p = s.split("[=/]");
            // A spec like "N=RRGGBB/RRGGBB" gives entry N, a fill and an outline colour, both
            // forced opaque.
            int fill = 0xFF000000 | Integer.parseInt(p[1], 16), line = 0xFF000000 | Integer.parseInt(p[2], 16);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            for (int py = 0; py < h; py++)
                for (int px = 0; px < w; px++) {
                    if (mask.getRGB(px, py) >>> 24 >= 128) { img.setRGB(px, py, fill); continue; }
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dx = -1; dx <= 1; dx++) {
                            int qx = px + dx, qy = py + dy;
                            // A pixel next to ink (diagonals included) becomes outline only if
                            // that neighbour is in the same cell, so outlines never cross into an
                            // adjacent glyph. Other pixels stay transparent.
                            if (qx >= 0 && qy >= 0 && qx < w && qy < h && cell[qx] == cell[px] && mask.getRGB(qx, qy) >>> 24 >= 128) img.setRGB(px, py, line);
                        }
                }
            // Sheets go into the same map as the JFNT entry, so a clash with another file's number
            // is caught in main.
            result.put(Integer.parseInt(p[0]), png(img));
        }
    }
}
