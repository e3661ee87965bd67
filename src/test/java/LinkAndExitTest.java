/*
 * Drives the main menu through Phone and checks the ways out of the game: Exit with its
 * confirmation, and the more-games item. It also covers the launch info read with its resource
 * folders moved away, and the length-prefixed string reader. The first two tests end in state 3,
 * so the next Phone.start launches the phone again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Exit and the more-games link; each leaves the game, which the next test starts again. */
public class LinkAndExitTest {
	/**
	 * Set by the MessageListener below from the phone's message text; the link test waits until it
	 * is non-null.
	 */
	static String request;

	@Test
	public void exitAndItsConfirmationCloseTheMidletAndItsThreads() throws Exception {
		Phone.start();
		Phone.show(0);
		// Exit is the last selectable item of screen 0.
		MainMidlet.cursor = MainMidlet.lastSelectableIndex(0);
		assertEquals("Exit", MainMidlet.itemText(0, MainMidlet.cursor));
		Phone.press(Phone.FIRE);
		// Screen 23 is the confirmation, and the left soft key accepts it.
		assertEquals(23, MainMidlet.currentScreen);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(3, GameCanvas.state);
		// Each join waits up to two seconds, first for the game's thread and then for the sound
		// thread, to end.
		MainMidlet.canvas.thread.join(2000);
		assertTrue(!MainMidlet.canvas.thread.isAlive());
		MainMidlet.soundThread.join(2000);
		assertTrue(!MainMidlet.soundThread.isAlive());
	}

	@Test
	public void theLinkItemHandsTheUrlOfTheSettingToThePhone() throws Exception {
		Phone.start();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				request = text;
			}
		});
		Phone.show(0);
		MainMidlet.cursor = MainMidlet.indexOfItemId(0, 32000);
		// The link item sits directly after item 116 on the main menu.
		assertEquals(MainMidlet.indexOfItemId(0, 116) + 1, MainMidlet.cursor);
		assertEquals("More games", MainMidlet.itemText(0, MainMidlet.cursor));
		Phone.press(Phone.FIRE);
		assertEquals(3, GameCanvas.state);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return request != null;
			}
		});
		assertTrue(request, request.endsWith(" http://localhost:8080/more-games"));
	}

	@Test
	public void withoutMiThereIsNoLink() throws Exception {
		Phone.start();
		// the resources stand in the classes and, for the phone's String lookups, in java.base
		File[] mi = { new File("target/classes/mi"), new File("target/generated-resources/mi") };
		File[] away = { new File("target/classes/mi.away"), new File("target/generated-resources/mi.away") };
		for (int i = 0; i < mi.length; i++)
			assertTrue(mi[i].renameTo(away[i]));
		int[] menu = MainMidlet.screens[0];
		String[] urls = MainMidlet.urls;
		String url = MainMidlet.platformUrl;
		try {
			// A clone goes in so that loadLaunchInfo's changes to the menu cannot reach the saved
			// original. The finally block puts back the original menu, the urls and the platform
			// address, and renames the folders back, even when an assertion fails.
			MainMidlet.screens[0] = (int[]) menu.clone();
			MainMidlet.loadLaunchInfo();
			assertNull(MainMidlet.urls[0]);
			assertEquals(menu.length, MainMidlet.screens[0].length);
		} finally {
			MainMidlet.screens[0] = menu;
			MainMidlet.urls = urls;
			MainMidlet.platformUrl = url;
			MainMidlet.launchMode = 1;
			for (int i = 0; i < mi.length; i++)
				away[i].renameTo(mi[i]);
		}
	}

	@Test
	public void readUtfStringGivesNullForAnEmptyOrShortString() {
		// A two-byte big-endian length comes first: 0, 2 announces two bytes and gives "ab". A
		// zero length gives null, and so does a length of 3 with only one byte after it.
		assertEquals("ab", MainMidlet.readUtfString(new ByteArrayInputStream(new byte[] { 0, 2, 'a', 'b' })));
		assertNull(MainMidlet.readUtfString(new ByteArrayInputStream(new byte[] { 0, 0 })));
		assertNull(MainMidlet.readUtfString(new ByteArrayInputStream(new byte[] { 0, 3, 'a' })));
	}
}
