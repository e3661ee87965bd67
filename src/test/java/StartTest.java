/*
 * Checks the path from launch to the main menu: Phone.start stops on the sound question, screen
 * 14, with loading done, and keys then move through the menu and into options.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start and menus: the game's own start reaches the main menu, and keys work it. */
public class StartTest {
	@Test
	public void startsToTheSoundQuestionThenTheMainMenuWhichTheKeysWork() throws Exception {
		Phone.start();
		assertEquals(14, MainMidlet.currentScreen);
		assertEquals(100, GameCanvas.loader.progress);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(0, MainMidlet.currentScreen);
		assertEquals("New game", MainMidlet.itemText(0, MainMidlet.cursor));
		// Four DOWN presses from New game reach Help, and one UP goes back to Options.
		for (int i = 0; i < 4; i++)
			Phone.press(Phone.DOWN);
		assertEquals("Help", MainMidlet.itemText(0, MainMidlet.cursor));
		Phone.press(Phone.UP);
		assertEquals("Options", MainMidlet.itemText(0, MainMidlet.cursor));
		Phone.press(Phone.FIRE);
		assertEquals(5, MainMidlet.currentScreen);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, MainMidlet.currentScreen);
		// sprites[1] must be loaded by the time the menu runs.
		assertTrue(MainMidlet.sprites[1] != null);
	}
}
