/*
 * Checks the options screen, screen 5, and the clip player through MainMidlet's statics. check()
 * fires on an option, silence() resets every clip to status -1 so a test starts with no sound, and
 * status() reads a clip's status by its id. In these tests status 0 marks a clip that plays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options, music and sound effects. */
public class OptionsAndSoundTest {
	static int status(int id) {
		return MainMidlet.clipStatus[MainMidlet.findClipIndex(id)];
	}

	static void silence() {
		MainMidlet.refreshClips();
		for (int i = 0; i < MainMidlet.clipCount; i++)
			MainMidlet.clipStatus[i] = -1;
	}

	/** Picks the check item with this flag on the options screen. */
	static void check(int flag) throws Exception {
		int[] screen = MainMidlet.screens[5];
		int item = 0;
		// Items are four ints wide: entry 1 holds the flag and entry 2 holds 103 for a check item.
		// The scan has no upper bound, so the flag must be on screen 5.
		while ((screen[item * 4 + 2] != 103) || (screen[item * 4 + 1] != flag))
			item++;
		MainMidlet.cursor = item;
		Phone.press(Phone.FIRE);
	}

	@Test
	public void okKeepsTheOptionsInTheRecordStoreAndCancelDropsAChange() throws Exception {
		Phone.start();
		Phone.choose(0, 127);
		assertEquals(5, MainMidlet.currentScreen);
		check(1);
		check(3);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(0, MainMidlet.currentScreen);
		// Flag 2 is set only in memory. loadProgress then reads the stored options back, and flags
		// 1 and 4 must be among them.
		MainMidlet.setProgressFlag(2, 1);
		MainMidlet.loadProgress();
		assertTrue(MainMidlet.hasProgressFlag(1));
		assertTrue(MainMidlet.hasProgressFlag(4));
		MainMidlet.cursor = MainMidlet.indexOfItemId(0, 127);
		Phone.press(Phone.FIRE);
		assertEquals(1, MainMidlet.checkStates[1]);
		// Checking 0 takes effect at once. The right soft key then drops it, while flag 1 from the
		// stored options stays.
		check(0);
		assertTrue(MainMidlet.hasProgressFlag(0));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(MainMidlet.hasProgressFlag(1));
		assertFalse(MainMidlet.hasProgressFlag(0));
	}

	@Test
	public void menuMusicStartsAfterYesAndNotAfterNo() throws Exception {
		Phone.start();
		silence();
		MainMidlet.setProgressFlag(0, 1);
		// Screen 14 asks about sound. The right soft key answers no and leaves clip 0 silent; the
		// left soft key answers yes, sets flag 3 and starts the clip with an end time.
		Phone.show(14);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, MainMidlet.currentScreen);
		assertTrue(status(0) != 0);
		Phone.show(14);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(MainMidlet.hasProgressFlag(3));
		assertEquals(0, status(0));
		assertTrue(MainMidlet.clipEndTimes[MainMidlet.findClipIndex(0)] > 0);
		silence();
		// With flag 2 set, triggerSound(1) must leave clip 1 silent.
		MainMidlet.setProgressFlag(2, 1);
		MainMidlet.triggerSound(1);
		assertTrue("music is off in effects only", status(1) != 0);
	}

	@Test
	public void aClipOfLowerPriorityWaitsAndOneOfHigherStopsTheOthers() throws Exception {
		Phone.start();
		silence();
		MainMidlet.setProgressFlag(3, 1);
		// Clip 1 plays until clip 15 starts, then waits with status 1. Clip 16, started after 19,
		// does not play.
		MainMidlet.playClip(1);
		assertEquals(0, status(1));
		MainMidlet.playClip(15);
		assertEquals(0, status(15));
		assertEquals(1, status(1));
		MainMidlet.playClip(19);
		MainMidlet.playClip(16);
		assertEquals(0, status(19));
		assertTrue(status(16) != 0);
	}

	@Test
	public void anEndedClipChainsOnOrHandsOverToTheLevel() throws Exception {
		Phone.start();
		silence();
		MainMidlet.setProgressFlag(3, 1);
		int intro = MainMidlet.findClipIndex(0);
		// Status 2 on the intro makes handleClipRepeat go on to clip 1. When clip 12 ends with
		// pendingMusic 5 and flag 1 set, clip 5 starts instead.
		MainMidlet.clipStatus[intro] = 2;
		assertTrue(MainMidlet.handleClipRepeat(intro));
		assertEquals(0, status(1));
		silence();
		MainMidlet.setProgressFlag(1, 1);
		GameCanvas.pendingMusic = 5;
		MainMidlet.clipStatus[MainMidlet.findClipIndex(12)] = 0;
		assertTrue(MainMidlet.handleClipRepeat(MainMidlet.findClipIndex(12)));
		assertEquals(0, status(5));
		silence();
		MainMidlet.triggerSound(1);
		// Pausing the canvas moves the playing clip to status 3, and resumeClips plays it again.
		MainMidlet.canvas.pause();
		assertEquals(3, status(1));
		MainMidlet.resumeClips();
		assertEquals(0, status(1));
	}
}
