package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shared game state and text helpers (static), and the game object that the scenes share:
 * the level parts, the player controller and the loading transition.
 */
public final class Game
{
	public static short   screenWidth, screenHeight;
	public static int     viewWidth, viewHeight;
	public static int     cameraX, cameraY, minCameraTarget = 64, scrollTopRows = 3;
	public static int     introStep, levelIndex, uiState, nextStage, stageTick, fadeTimer;
	public static int     fontHeight, softKeyHeight, lastMenuIndex, selectedItem, mode;
	public static byte    unlockedLevels;
	public static String[] strings, menuTexts;
	public static FrameTimer timer = new FrameTimer();
	public static boolean exitCheckEnabled, hasPauseImage, hasExtraLayer, hasMapImage, touchMode;
	public static boolean fadeDone, pendingDialog, resumeDialog, soundEnabled, imagesLoaded;
	public static Bitmap  overlayImage, hudImage;
	public static TextRenderer2 textView;
	public static CanvasView textPanel, dialog;
	public static SpriteCanvas spriteCanvas;
	public static PaintParams paintParams;
	public static State   state;
	public static Rect    viewport;
	/**
	 * Indexed by levelIndex; all ten levels use the same sheet.
	 */
	public static int[][] levelImages = { { 11265 }, { 11265 }, { 11265 }, { 11265 }, { 11265 }, { 11265 }, { 11265 }, { 11265 }, { 11265 }, { 11265 } };
	public static short   startX, startY;

	public GameLogic       logic;
	public EnemyManager    enemies;
	public LevelActors     actors;
	public AnimationLoader loader;
	public Cursor          cursor;
	public PlatformManager platforms;
	public CardLevel       cards;
	public int             soundOption = 24;
	public boolean         transitioning, transitionDone;
	public Bitmap          pauseSnapshot;
	public Rect            exitRect = new Rect();
	public Point           animOffset;
	public int             loadProgress;
	public Object          touchOverlay;
	private int            loadIndex;

	/**
	 * One intro loading step (called five times): texts, fonts, the shared renderer and panel.
	 */
	public final void loadStep()
	{
		// Each call runs the next step; calls after the fifth keep running the default case.
		switch (loadIndex++)
		{
		case 0:
			// textCount reads only the count; loadTexts selects the entry again and reads from its
			// start.
			strings = new String[textCount(CellTypes.texts)];
			loadTexts(CellTypes.texts, strings);
			menuTexts = new String[textCount(CellTypes.texts + 1)];
			loadTexts(CellTypes.texts + 1, menuTexts);
			break;
		case 1:
			FontTable.init();
			fontHeight = FontTable.lineHeight(0);
			// The soft-key bar is 4 pixels taller than a line of font 0.
			softKeyHeight = fontHeight + 4;
			break;
		case 2:
			viewWidth = screenWidth;
			viewHeight = screenHeight;
			viewport = makeRect(0, 0, screenWidth, screenHeight);
			textView = new TextRenderer2(viewport);
			spriteCanvas = new SpriteCanvas(screenWidth, screenHeight);
			break;
		case 3:
			textPanel = new CanvasView(viewport);
			dialog = new CanvasView(makeRect(56, 56, 96, 96));
			paintParams = new PaintParams();
			state = new State();
			break;
		default:
			soundEnabled = true;
			// This screen is large enough for the loading picture and the backdrops.
			hasPauseImage = true;
			hasExtraLayer = true;
			break;
		}
	}

	/** Number of strings in a text block: s16 count, then s16 length and the bytes of each. */
	public static int textCount(int id)
	{
		ResourceLoader.selectEntry(id);
		return ByteReader.readShort();
	}

	public static void loadTexts(int id, String[] out)
	{
		ResourceLoader.selectEntry(id);
		int n = ByteReader.readShort();
		// Strings beyond out.length are not read; fewer strings leave the rest of out null.
		for (int i = 0; i < n && i < out.length; i++)
		{
			byte[] b = new byte[ByteReader.readShort()];
			// Copied straight from the input buffer at the current position, then skipped past;
			// new String uses the platform's default encoding.
			System.arraycopy(BaseGameCanvas.inputBuffer, BaseGameCanvas.inputPos, b, 0, b.length);
			ByteReader.skip(b.length);
			out[i] = new String(b);
		}
	}

	public static Rect makeRect(int x, int y, int w, int h)
	{
		Rect r = new Rect();
		r.x = x;
		r.y = y;
		r.width = w;
		r.height = h;
		return r;
	}

	/** Pixel height of n text lines in the body font, with the renderer's padding. */
	public static int textHeight(int lines)
	{
		// Example: fontHeight 12 and 3 lines gives 3 * 13 + 4 = 43.
		return lines * (fontHeight + 1) + 4;
	}

	public static boolean intersects(Rect a, Rect b)
	{
		// Edges are exclusive: rects that only touch don't intersect, hence the separate 0x20 case
		// below.
		return a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
	}

	/**
	 * Contact flags of a moving box a against a solid box b: 1 a's right edge is in b's left
	 * half, 8 a's left edge in b's right half, 2 a's bottom in b's top half (standing on it),
	 * 4 a's top in b's bottom half; 0x10 overlap without a side, 0x20 touching side by side.
	 */
	public static int getContactFlags(Rect a, Rect b)
	{
		if (!intersects(a, b))
		{
			// 0x20 only when the vertical ranges overlap and one box's side meets the other's
			// exactly.
			return (a.y < b.y + b.height && b.y < a.y + a.height && (a.x + a.width == b.x || b.x + b.width == a.x)) ? 0x20 : 0;
		}
		int flags = 0;
		int aBottom = a.y + a.height, bBottom = b.y + b.height;
		// Vertical contact is tested first, so only one flag is ever set and top or bottom wins
		// over the sides. Example: b at y 100, height 32; a's bottom at 110 <= 116 gives 2.
		if (aBottom <= b.y + (b.height >> 1)) flags |= 2;
		else if (a.y >= bBottom - (b.height >> 1)) flags |= 4;
		else if (a.x + a.width <= b.x + (b.width >> 1)) flags |= 1;
		else if (a.x >= b.x + b.width - (b.width >> 1)) flags |= 8;
		return flags == 0 ? 0x10 : flags;
	}

	/** Greater than 0 when the world rect is on screen for the given camera. */
	public static int clipArea(Rect r, int camX, int camY)
	{
		int x = r.x - camX, y = r.y - camY;
		// Returns only 0 or 1.
		return (x + r.width > 0 && x < viewWidth && y + r.height > 0 && y < viewHeight) ? 1 : 0;
	}

	public static void setFont(TextRenderer2 r, int fontId, int argb)
	{
		r.style.fontId = fontId;
		r.style.colorIndex = argb;
		r.dirty = true;
	}

	public static void setFontStyle(TextRenderer2 r, int fontId)
	{
		r.style.fontId = fontId;
		r.dirty = true;
	}

	public static void setTextBounds(TextRenderer2 r, Rect area)
	{
		r.style.area.copyFrom(area);
		r.dirty = true;
	}

	public static void resetFont(TextRenderer2 r)
	{
		r.setStyle(null);
		r.style.area.copyFrom(viewport);
	}

	public static void refreshCanvas(TextRenderer2 r)
	{
		r.dirty = true;
	}

	public static void resetPanel(CanvasView panel)
	{
		panel.setText(null);
	}

	/** Draws the soft-key labels strings[left] and strings[right]; -1 leaves a side empty. */
	public static void drawSoftKeys(int left, int right, Graphics g)
	{
		// Saved and restored so drawing the keys leaves the caller's textView style unchanged.
		PaintParams keep = new PaintParams();
		textView.copyStyleTo(keep);
		resetFont(textView);
		setFont(textView, 0, -1);
		if (left >= 0)
		{
			textView.drawText(g, 2, -2, strings[left].getBytes(), 0x08 | 0x04);
		}
		if (right >= 0)
		{
			textView.drawText(g, -2, -2, strings[right].getBytes(), 0x10 | 0x04);
		}
		textView.setStyle(keep);
	}

	public static void setStartPos(short x, short y)
	{
		startX = x;
		startY = y;
	}

	/** Touch input is not used on this device. */
	public static void syncInput()
	{
	}

	public static void drawOverlay(Graphics g, Object overlay)
	{
	}

	/** Switches the player to a new animation state; off keeps the sprite from jumping. */
	public final void startAnim(int state, Point off)
	{
		Actor a = logic.actor;
		// Offset first, so the sprite doesn't jump when the new animation's frame size differs.
		a.position.x += off.x;
		a.position.y += off.y;
		a.state = (byte)state;
		a.frame = 0;
	}

	/** Switches enemy idx of animation set 'set' to animation anim. */
	public final void startAnimAt(int anim, Point off, int set, int idx)
	{
		Entity e = enemies.enemies[idx];
		e.position.x += off.x;
		e.position.y += off.y;
		e.anim = (byte)anim;
		e.nextAnim = (byte)anim;
		e.frame = 0;
	}

	/** Loading screen: image 5120 if there is one, a progress bar and the continue prompt. */
	public final void paintBase(Graphics g)
	{
		// Example: stage 0 (last 16) at tick 8 gives 8 * 100 / 17 = 47; tick 16 gives 94, and only
		// a tick past 16 gives 100.
		int last = nextStage == 0 ? 16 : nextStage == 1 ? 14 : 3;
		loadProgress = stageTick > last ? 100 : stageTick * 100 / (last + 1);
		spriteCanvas.fillBackground(g, 0);
		if (pauseSnapshot != null && pauseSnapshot.image != null)
		{
			// Centred: the shift applies to the difference, (screenWidth - width) >> 1.
			BaseGameCanvas.drawImage(g, pauseSnapshot.image, screenWidth - pauseSnapshot.width >> 1, screenHeight - pauseSnapshot.height >> 1);
		}
		int w = screenWidth - 40;
		spriteCanvas.drawRect(g, 20, screenHeight - 30, w, 6, 0xFF808080, false);
		// The fill sits one pixel inside the 6-pixel border and grows with loadProgress.
		spriteCanvas.drawRect(g, 21, screenHeight - 29, (w - 1) * loadProgress / 100, 5, 0xFFCC0000, true);
		if (transitionDone)
		{
			resetFont(textView);
			setFont(textView, 0, -1);
			textView.drawText(g, 0, screenHeight - 50, strings[13].getBytes(), 0x20);
		}
	}
}
