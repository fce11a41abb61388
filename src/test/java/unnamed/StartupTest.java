/*
 * Starts the game, checks the strings and text view are loaded, then presses '5' and checks the
 * director switches to screen 0, a SplashScreen.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest
{
	@Test
	public void introLoadsThenFiveHandsOverToSplash() throws Exception
	{
		GameHarness.start();
		assertNotNull(Game.strings);
		assertNotNull(Game.textView);
		GameHarness.key('5');
		GameHarness.waitFor(() -> GameHarness.screen() == 0, 5000);
		assertTrue(Scene.director.screens[0] instanceof SplashScreen);
		assertTrue(Scene.director.screens[2] instanceof GameScreen3);
	}
}
