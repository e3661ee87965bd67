/*
 * These tests start the game through Phone, pick menu entries, and check what MainMidlet shows:
 * the current screen, the wrapped lines of a text, and the scroll offset. The wrapping is also
 * tested directly through wrapText with a given font and width.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Help, about and records, and the texts they rest on. */
public class HelpTest {
	@Test
	public void aboutShowsTheVersionOfTheManifest() throws Exception {
		Phone.start();
		Phone.choose(0, 122);
		assertEquals(6, MainMidlet.currentScreen);
		String[] about = MainMidlet.wrappedTexts[1];
		// The last wrapped line of the about text holds the version.
		assertEquals("1.0.0", about[about.length - 1]);
	}

	@Test
	public void aHelpTopicWrapsToTheScreenAndScrollsToItsEnd() throws Exception {
		Phone.start();
		Phone.choose(7, 53);
		assertEquals(9, MainMidlet.currentScreen);
		String[] lines = MainMidlet.wrappedTexts[0];
		for (int i = 0; i < lines.length; i++)
			assertTrue(lines[i], GameCanvas.fonts[2].stringWidth(lines[i]) <= MainMidlet.innerWidth);
		// The topic must be taller than the inner area, or there would be nothing to scroll.
		assertTrue(MainMidlet.contentHeight > MainMidlet.innerHeight);
		// Forty presses are more than enough to reach the end, where the offset stops at
		// innerHeight - contentHeight: with 200 and 500 it is -300.
		for (int i = 0; i < 40; i++)
			Phone.press(Phone.DOWN);
		assertEquals(MainMidlet.innerHeight - MainMidlet.contentHeight, MainMidlet.scrollOffset);
		Phone.press(Phone.UP);
		assertTrue(MainMidlet.scrollOffset > MainMidlet.innerHeight - MainMidlet.contentHeight);
	}

	@Test
	public void wrapTextSplitsLongWordsAndKeepsLineBreaks() throws Exception {
		Phone.start();
		Font font = GameCanvas.fonts[2];
		// A 36-character word has no space to break at, so it must be split to fit 60 pixels.
		String[] lines = MainMidlet.wrapText("abcdefghijklmnopqrstuvwxyz0123456789", font, 60, 0);
		assertTrue(lines.length > 1);
		for (int i = 0; i < lines.length; i++)
			assertTrue(lines[i], font.stringWidth(lines[i]) <= 60);
		lines = MainMidlet.wrapText("one\ntwo", font, 200, 0);
		assertEquals("one", lines[0]);
		assertEquals("two", lines[1]);
	}

	@Test
	public void everyTextTheScreensShowIsThere() throws Exception {
		Phone.start();
		for (int screen = 0; screen < MainMidlet.screens.length; screen++) {
			int[] items = MainMidlet.screens[screen];
			// Items come in groups of four, the first holding a text id; negative ids and ids from
			// 32000 up are skipped.
			for (int i = 0; i < items.length; i += 4)
				if ((items[i] >= 0) && (items[i] < 32000))
					assertTrue(screen + ":" + items[i], MainMidlet.getText(items[i]).length() > 0);
		}
		for (int i = 0; i < 9; i++)
			assertTrue(MainMidlet.getText(55 + i).length() > 0);
		for (int i = 0; i < 27; i++)
			assertTrue(MainMidlet.getText(65689 + i).length() > 0);
	}
}
