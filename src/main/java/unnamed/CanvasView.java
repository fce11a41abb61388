package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text panel: wraps a text into lines that fit its area and shows it a page at a time.
 * Options (State): textFlags = drawText flags, lineLimit = line limit (-1 none), highlightFg and
 * highlightBg = highlight colours, highlighted, centred lines, pageHeight = page height.
 * A change to the renderer's style or bounds (its dirty flag) lays the text out again.
 */
public final class CanvasView
{
	public TextRenderer2 textArea;
	public byte[]        content;
	private Rect         area;
	private State        options = new State();
	/**
	 * Starts empty so hasMore and paint work before any text is set.
	 */
	private byte[][]     lines = new byte[0][];
	private int          first, perPage;

	public CanvasView(Rect r)
	{
		area = new Rect();
		area.copyFrom(r);
		textArea = new TextRenderer2(r);
		options.textFlags = 0x08;
		options.lineLimit = -1;
		options.pageHeight = r.height;
	}

	public final void readState(State s)
	{
		s.copyFrom(options);
	}

	public final void applyState(State s)
	{
		options.copyFrom(s);
		layout();
	}

	public final void setText(byte[] text)
	{
		content = text;
		first = 0;
		layout();
	}

	/** True while lines after the current page remain. */
	public final boolean hasMore()
	{
		if (textArea.dirty)
		{
			layout();
		}
		// Example: 10 lines, 4 per page, first 4: 8 < 10, so one more page remains.
		return first + perPage < lines.length;
	}

	/** 2 shows the next page, 1 the previous one. */
	public final void scroll(int dir)
	{
		if (dir == 2 && hasMore())
		{
			first += perPage;
		}
		else if (dir == 1)
		{
			first = Math.max(0, first - perPage);
		}
	}

	public final void paint(Graphics g)
	{
		hasMore();
		int lh = FontTable.lineHeight(textArea.style.fontId) + textArea.style.lineSpacing;
		// Bits 0x02 and 0x04 are removed from each line's flags; 0x02 is applied to the page as a
		// whole below.
		int flags = (options.textFlags & ~0x06) | (options.centred ? 0x20 : 0);
		// Centres the page's lines vertically. Example: area height 100 with 3 lines of 20 gives
		// (100 - 60) >> 1 = 20.
		int top = (options.textFlags & 0x02) != 0 ? Math.max(0, textArea.style.area.height - Math.min(perPage, lines.length - first) * lh >> 1) : 0;
		for (int i = first; i < lines.length && i < first + perPage; i++)
		{
			textArea.drawText(g, 0, top + (i - first) * lh, lines[i], flags | (options.highlighted ? 0x40 : 0));
		}
	}

	public final void dispose()
	{
		content = null;
		lines = new byte[0][];
	}

	private void layout()
	{
		textArea.dirty = false;
		int lh = FontTable.lineHeight(textArea.style.fontId) + textArea.style.lineSpacing;
		// At least one line per page, so a short area still shows text and scrolling advances.
		// Example: height 50 with a line height of 12 gives 4.
		perPage = Math.max(1, Math.min(options.pageHeight, textArea.style.area.height) / lh);
		if (options.lineLimit > 0)
		{
			perPage = Math.min(perPage, options.lineLimit);
		}
		java.util.Vector out = new java.util.Vector();
		byte[] t = content == null ? new byte[0] : content;
		int width = textArea.style.area.width - 2 * textArea.style.padding;
		int start = 0, lastSpace = -1;
		// Runs to t.length inclusive so the last line is emitted without a trailing newline; empty
		// text gives one empty line.
		for (int i = 0; i <= t.length; i++)
		{
			if (i == t.length || t[i] == 10)
			{
				out.addElement(cut(t, start, i));
				start = i + 1;
				lastSpace = -1;
			}
			else
			{
				if (t[i] == 32)
				{
					lastSpace = i;
				}
				// Breaks only at a space after the line start, so a single word wider than the
				// area stays on one line.
				if (textArea.measureText(cut(t, start, i + 1), textArea.style.fontId) > width && lastSpace > start)
				{
					out.addElement(cut(t, start, lastSpace));
					start = lastSpace + 1;
					lastSpace = -1;
				}
			}
		}
		lines = new byte[out.size()][];
		out.copyInto(lines);
	}

	private static byte[] cut(byte[] t, int from, int to)
	{
		byte[] b = new byte[to - from];
		System.arraycopy(t, from, b, 0, b.length);
		return b;
	}
}
