/*
 * Runs the game's canvas: drawFrame plays a loading intro that builds the Game, the ScreenManager,
 * the scenes and the sounds one step per frame, then hands painting to the ScreenManager.
 * updateGame turns held and pressed keys into handleKey and handleKeyReleased calls on the
 * ScreenManager. While the width is not 208 it blocks input, requests a pause and shows a rotate
 * message. changeState maps lifecycle states to sound control and to ScreenManager pause and
 * resume. The count of unlocked levels is saved as one byte in the record store and read back
 * during the intro.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import main.TemplateMIDlet;

public final class GameScreen2 extends BaseGameCanvas
{
	 /**
	  * Created on the first playSound or at intro step 16; null until then.
	  */
	 public Menu sounds;
	 /**
	  * Set by the constructor; resetResources writes through it.
	  */
	 public static GameScreen2 instance;
	 private Game world;
	  private ScreenManager director;
	  /**
	   * Set at intro step 17; until then updateGame does nothing, so world and director exist
	   * whenever input is handled.
	   */
	  private boolean started;
	  /**
	   * Copy of the unlocked level count last read from or written to the record store.
	   */
	  public byte      savedStage;
	  /**
	   * Set from Config lives on states 0 and 3.
	   */
	  public static int health = 0;
	  /**
	   * True while the width is not 208; lets updateGame request the pause once and the resume
	   * once.
	   */
	  private boolean  narrowScreen;
	  /**
	   * Keeps the sounds off and held keys unhandled while the width is wrong.
	   */
	  private boolean  blocked;
	  private GameSettings settings;
	  /**
	   * Fill of the progress bar, 0 to 100.
	   */
	  private int loadPercent;
	  /**
	   * True until a key is pressed after the intro has finished loading.
	   */
	  private boolean introPhase;
	  /**
	   * Set once the intro step reaches 25 and the prompt is shown.
	   */
	  private boolean awaitingKey;

	  public GameScreen2(MIDlet midlet)
	  {
	    super(midlet);
	    instance = this;
	    introPhase = true;
	    Game.introStep = 0;
	    awaitingKey = false;
	  }

	  public static GameScreen2 getInstance()
	  {
	    return instance;
	  }

	  public static void resetResources()
	  {
	    BaseGameCanvas.outputPos = 0;
	    BaseGameCanvas.outputBuffer = new byte[1];
	    // Builds a one-byte save holding unlockedLevels and writes it to the record store.
	    BaseGameCanvas.writeByte(Game.unlockedLevels);
	    BaseGameCanvas.writeRecordStore(BaseGameCanvas.outputBuffer);
	    instance.savedStage = Game.unlockedLevels;
	  }

	  public static void resetGame()
	  {
	    Game.unlockedLevels = 0;
	    resetResources();
	  }

	  /**
	   * State codes: 0 start, 1 pause, 2 resume, 3 shutdown, 5 re-enable the sounds; each is also
	   * passed to the base class.
	   */
	  public final void changeState(int paramInt)
	  {
	    Config localConfig = Config.getInstance();
	    if (paramInt == 0)
	    {
	      health = localConfig.lives;
	    }
	    else if (paramInt == 1)
	    {
	      if (sounds != null)
	      {
	        sounds.stopAll();
	        sounds.setEnabled(false);
	      }
	      // The intro check comes first, so world is not touched before intro step 4 creates it.
	      if ((!introPhase) && (!world.transitioning))
	      {
	    	  director.pause();
	      }
	    }
	    else if (paramInt == 2)
	    {
	      if ((!introPhase) && (!world.transitioning))
	      {
	    	director.resume();
	      }
	    }
	    else if (paramInt == 5)
	    {
	      // The sounds stay disabled while the screen width is wrong.
	      if (!blocked)
	      {
	        if (sounds != null) {
	          sounds.setEnabled(true);
	        }
	      }
	    }
	    else if (paramInt == 3)
	    {
	      if (sounds != null)
	      {
	        sounds.stopAll();
	        sounds.setEnabled(false);
	      }
	      // health keeps the count from before the decrement, and lives stops at 0.
	      health = localConfig.lives;
	      if (localConfig.lives > 0)
	      {
	        localConfig.lives -= 1;
	      }
	    }
	    super.changeState(paramInt);
	  }

	  public final void destroy()
	  {
		  started = false;
		  resetResources();
	      // destroyApp then requests state 3 on this canvas.
	      TemplateMIDlet.getInstance().destroyApp(false);
	  }

	  public final void updateGame()
	  {
	    if (!started) {
	      return;
	    }
	    //Only the portrait width of 208 pixels is supported
	    if (208 != getWidth())
	    {
	      // Only the change from a valid width to a wrong one requests state 1; later frames just
	      // keep input blocked.
	      if (!narrowScreen) {
	        blocked = true;
	        requestState(1);
	      }
	      narrowScreen = true;
	      blocked = true;
	    }
	    else
	    {
	      // Returning to 208 after a wrong width requests state 2 once.
	      if (narrowScreen) {
	        requestState(2);
	      }
	      narrowScreen = false;
	      blocked = false;
	    }
	    // During an unfinished transition the keys are cleared and not swapped, so nothing pressed
	    // then reaches the scenes.
	    if ((world.transitioning) && (!world.transitionDone))
	    {
	      clearKeyState();
	      return;
	    }
	    swapKeyBuffers();
	    if (!blocked)
	    {
	      // Key 21 or 8 held after the prompt ends the intro, and no held keys are forwarded in
	      // that frame.
	      if ((awaitingKey) && ((isKeyHeld((byte)21)) || (isKeyHeld((byte)8))))
	      {
	        introPhase = false;
	        awaitingKey = false;
	      }
	      else if (!introPhase)
	      {
	        if (isKeyHeld((byte)27)) {
	          director.handleKey(27);
	        }
	        if (isKeyHeld((byte)29)) {
	          director.handleKey(29);
	        }
	        if (isKeyHeld((byte)1)) {
	          director.handleKey(1);
	        }
	        if (isKeyHeld((byte)6)) {
	          director.handleKey(6);
	        }
	        if (isKeyHeld((byte)2)) {
	          director.handleKey(2);
	        }
	        if (isKeyHeld((byte)5)) {
	          director.handleKey(5);
	        }
	        if (isKeyHeld((byte)16)) {
	          director.handleKey(16);
	        }
	        if (isKeyHeld((byte)17)) {
	          director.handleKey(17);
	        }
	        if (isKeyHeld((byte)18)) {
	          director.handleKey(18);
	        }
	        if (isKeyHeld((byte)19)) {
	          director.handleKey(19);
	        }
	        if (isKeyHeld((byte)20)) {
	          director.handleKey(20);
	        }
	        // Keys 21 and 8 both arrive as 21.
	        if ((isKeyHeld((byte)21)) || (isKeyHeld((byte)8))) {
	          director.handleKey(21);
	        }
	        if (isKeyHeld((byte)22)) {
	          director.handleKey(22);
	        }
	        if (isKeyHeld((byte)23)) {
	          director.handleKey(23);
	        }
	        if (isKeyHeld((byte)24)) {
	          director.handleKey(24);
	        }
	        if (isKeyHeld((byte)25)) {
	          director.handleKey(25);
	        }
	        if (isKeyHeld((byte)3)) {
	          director.handleKey(3);
	        }
	        if (isKeyHeld((byte)10)) {
	          director.handleKey(10);
	        }
	        if (isKeyHeld((byte)4)) {
	          director.handleKey(4);
	        }
	        // Key 26 is forwarded and then requests state 3.
	        if (isKeyHeld((byte)26))
	        {
	          director.handleKey(26);
	          Config.getInstance();
	          requestState(3);
	        }
	      }
	    }
	    // Pressed keys are forwarded as releases even while input is blocked or the intro runs;
	    // started ensures that director exists.
	    if (isKeyPressed((byte)27)) {
	      director.handleKeyReleased(27);
	    }
	    if (isKeyPressed((byte)29)) {
	      director.handleKeyReleased(29);
	    }
	    if (isKeyPressed((byte)1)) {
	      director.handleKeyReleased(1);
	    }
	    if (isKeyPressed((byte)6)) {
	      director.handleKeyReleased(6);
	    }
	    if (isKeyPressed((byte)2)) {
	      director.handleKeyReleased(2);
	    }
	    if (isKeyPressed((byte)5)) {
	      director.handleKeyReleased(5);
	    }
	    if (isKeyPressed((byte)16)) {
	      director.handleKeyReleased(16);
	    }
	    if (isKeyPressed((byte)17)) {
	      director.handleKeyReleased(17);
	    }
	    if (isKeyPressed((byte)18)) {
	      director.handleKeyReleased(18);
	    }
	    if (isKeyPressed((byte)19)) {
	      director.handleKeyReleased(19);
	    }
	    if (isKeyPressed((byte)20)) {
	      director.handleKeyReleased(20);
	    }
	    if ((isKeyPressed((byte)21)) || (isKeyPressed((byte)8))) {
	      director.handleKeyReleased(21);
	    }
	    if (isKeyPressed((byte)22)) {
	      director.handleKeyReleased(22);
	    }
	    if (isKeyPressed((byte)23)) {
	      director.handleKeyReleased(23);
	    }
	    if (isKeyPressed((byte)24)) {
	      director.handleKeyReleased(24);
	    }
	    if (isKeyPressed((byte)25)) {
	      director.handleKeyReleased(25);
	    }
	  }

	  public final void drawFrame(Graphics g)
	  {
	    if ((!narrowScreen) && (208 == getWidth()))
	    {
	      if (introPhase)
	      {
	        //The intro loads one step per frame and draws a progress bar
	        Game.screenWidth = (short)getScreenWidth();
	        Game.screenHeight = (short)getScreenHeight();
	        // Steps 4 to 17 run in order, one per frame: objects first, then five load steps, save
	        // data, settings, screens, the sounds and the start.
	        if (Game.introStep == 4)
	        {
	          world = new Game();
	          director = new ScreenManager();
	        }
	        if ((Game.introStep >= 5) && (Game.introStep <= 9))
	        {
	          world.loadStep();
	        }
	        if (Game.introStep == 10)
	        {
	          BaseGameCanvas.inputBuffer = BaseGameCanvas.readRecordStore();
	          BaseGameCanvas.inputPos = 0;
	          // With no saved record, unlockedLevels keeps its current value.
	          if (BaseGameCanvas.inputBuffer != null) {
	            Game.unlockedLevels = BaseGameCanvas.readByte();
	          }
	          savedStage = Game.unlockedLevels;
	        }
	        if (Game.introStep == 11)
	        {
	          settings = new GameSettings();
	          settings.repaintOnTimer = true;
	          settings.destroyOnLeave = true;
	          settings.frameDelay = 70L;
	        }
	        if (Game.introStep == 12)
	        {
	          // The slots and the static Scene links are set up only once; running the step again
	          // only registers again.
	          if (director.screens == null)
	          {
	            Scene.director = director;
	            Scene.directorOwner = world;
	            director.screens = new Scene[3];
	          }
	          director.register(0, new SplashScreen(), settings);
	        }
	        if (Game.introStep == 13)
	        {
	          settings.repaintOnTimer = true;
	          settings.destroyOnLeave = true;
	          settings.frameDelay = 70L;
	        }
	        if (Game.introStep == 15)
	        {
	          director.register(2, new GameScreen3(), null);
	          director.register(1, new GameScreen(), null);
	        }
	        if (Game.introStep == 16)
	        {
	          loadSounds();
	        }
	        if (Game.introStep == 17)
	        {
	          // Works the same as Scene.requestTransition(0), so the splash scene registered at
	          // index 0 is shown first.
	          director.pendingIndex = 0;
	          director.paintPending = true;
	          started = true;
	          // Drops the cached resource bank once loading is done.
	          ResourceLoader.reset();
	        }
	        g.setColor(0);
	        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
	        // introStep stops at 100; steps 0 to 3, step 14 and the steps after 17 only draw the
	        // bar.
	        if (Game.introStep < 100) {
	          Game.introStep += 1;
	        }
	        // Step 25 gives 100 percent; step 10, for example, gives 40.
	        loadPercent = (Game.introStep * 100 / 25);
	        if (loadPercent >= 100) {
	          loadPercent = 100;
	        }
	        g.setColor(16777215);
	        // On a 208-wide screen the bar is 208 / 100 * 100 + 4 = 204 wide at x = (208 - 204) >>
	        // 1 = 2. A 320-high screen gives a height of 320 / 100 + 5 = 8 and y = 320 - 16 - 10 =
	        // 294.
	        int barWidth = Game.screenWidth / 100 * 100 + 4;
	        int barHeight = Game.screenHeight / 100 + 5;
	        int barY = Game.screenHeight - (barHeight << 1) - 10;
	        int barX = Game.screenWidth - barWidth >> 1;
	        g.setColor(9602138);
	        g.fillRect(barX, barY, barWidth, barHeight);
	        g.setColor(13056);
	        g.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);
	        g.setColor(13369344);
	        // The fill is loadPercent times 2 on that screen, so it is at most 200 of the 202
	        // inner pixels.
	        g.fillRect(barX + 2, barY + 2, loadPercent * (barWidth / 100), barHeight - 4);
	        // From step 25 the prompt is drawn and updateGame starts waiting for the key.
	        if (Game.introStep >= 25)
	        {
	          awaitingKey = true;
	          g.setColor(-1);
	          drawString(g, "Press 5", Game.screenWidth >> 1, barY - 10, Graphics.HCENTER | Graphics.BOTTOM);
	        }
	      }
	      // The ScreenManager paints only after the intro has ended.
	      if ((started) && (!introPhase)) {
	        director.paint(g);
	      }
	    }
	    else
	    {
	      // Drawn on any width other than 208, and also in a frame where the width has just
	      // changed back before updateGame clears narrowScreen.
	      int width = getWidth();
	      int height = getHeight();
	      g.setColor(0);
	      g.fillRect(0, 0, width, height);
	      g.setColor(255, 255, 255);
	      g.setColor(-1);
	      drawString(g, "TO VIEW THE APPLICATION PLEASE", width >> 1, (height >> 1) - g.getFont().getHeight(), Graphics.HCENTER | Graphics.TOP);
	      drawString(g, "SWITCH BACK TO THE PORTRAIT MODE", width >> 1, height >> 1, Graphics.HCENTER | Graphics.TOP);
	    }
	  }

	  /**
	   * Adds only the sounds that are missing, so it can run again without adding duplicates.
	   */
	  private void loadSounds()
	  {
	    if (sounds == null) {
	      sounds = new FrameTask(this);
	    }
	    if (!sounds.hasSound(0)) {
	      sounds.addSound(0, 12292);
	    }
	    if (!sounds.hasSound(1)) {
	      sounds.addSound(1, 12294);
	    }
	    if (!sounds.hasSound(2)) {
	      sounds.addSound(2, 12288);
	    }
	    if (!sounds.hasSound(3)) {
	      sounds.addSound(3, 12291);
	    }
	    if (!sounds.hasSound(4)) {
	      sounds.addSound(4, 12295);
	    }
	    if (!sounds.hasSound(5)) {
	      sounds.addSound(5, 12293);
	    }
	    if (!sounds.hasSound(6)) {
	      sounds.addSound(6, 12290);
	    }
	    if (!sounds.hasSound(7)) {
	      sounds.addSound(7, 12289);
	    }
	    // Drops the cached resource bank once the sounds are added.
	    ResourceLoader.reset();
	  }

	  public final void playSound(byte sound)
	  {
	    // A sound plays only when sound is on and sound 0 is not playing; the sounds are loaded on
	    // first use.
	    if (Game.soundEnabled)
	    {
	      if (sounds == null) {
	        loadSounds();
	      }
	      if (!sounds.isPlaying(0))
	      {
	        sounds.setEnabled(true);
	        sounds.play(sound);
	      }
	    }
	  }

	  /**
	   * Expects the sounds to exist already, from loadSounds or playSound.
	   */
	  public final void stopSounds()
	  {
	    sounds.stopAll();
	    sounds.setEnabled(false);
	  }
	}
