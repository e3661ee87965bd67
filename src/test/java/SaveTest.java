/*
 * Plays save and continue through the game menu. Phone drives the keys while the tests set
 * GameCanvas values, save them with GameLogic.saveGame and read them back through the continue
 * item, text 119, of the main menu. confirm() opens the game menu with the right soft key, fires
 * on an item and accepts its confirmation. quitAndContinue() quits to the main menu, overwrites
 * the hero with startNewGame(1) so that only the store can give back the values checked afterward,
 * and continues. The last test swaps the phone's record store manager for one with a fixed free
 * size and puts the phone's own back in finally.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game menu, save and continue. */
public class SaveTest {
	@Test
	public void resumeFromTheGameMenuGoesOnWithTheHeroWhereHeWas() throws Exception {
		Phone.start();
		Phone.show(0);
		LevelBuilder.startNewGame(1);
		GameCanvas.startLevel(0);
		Phone.waitForState(4);
		Phone.press(Phone.RIGHT_SOFT);
		// The game menu is screen 13 in state 2, and while it is up the clock must not move over
		// 300 ms.
		Phone.waitForState(2);
		assertEquals(13, MainMidlet.currentScreen);
		int x = GameCanvas.playerX;
		int y = GameCanvas.playerY;
		int time = GameCanvas.currentTime;
		Thread.sleep(300);
		assertEquals(time, GameCanvas.currentTime);
		// Item 0 resumes the level, and the hero must stand where he was.
		MainMidlet.cursor = 0;
		Phone.press(Phone.FIRE);
		Phone.waitForState(4);
		assertEquals(x, GameCanvas.playerX);
		assertEquals(y, GameCanvas.playerY);
		Phone.show(0);
	}

	@Test
	public void continueReadsTheSavedGameBack() throws Exception {
		Phone.start();
		LevelBuilder.startNewGame(2);
		GameCanvas.charLevel = 5;
		GameCanvas.experience = 123;
		GameCanvas.upgrades[0] = 2;
		GameCanvas.mapTargets[3][2] = 2;
		GameCanvas.highestLevel = 3;
		GameCanvas.slotFilled[2] = true;
		GameLogic.saveGame();
		// The fresh game and the two values set by hand differ from the saved ones, so each
		// assertion below passes only if continue read the save.
		LevelBuilder.startNewGame(1);
		GameCanvas.mapTargets[3][2] = 1;
		GameCanvas.highestLevel = 0;
		Phone.choose(0, 119);
		Phone.waitForState(81);
		assertEquals(2, GameCanvas.heroClass);
		assertEquals(5, GameCanvas.charLevel);
		assertEquals(123, GameCanvas.experience);
		assertEquals(2, GameCanvas.upgrades[0]);
		assertEquals(2, GameCanvas.mapTargets[3][2]);
		assertTrue(GameCanvas.slotFilled[2]);
		// The third line of screen 3's text, laid out 200 pixels wide in font 2, must show the
		// saved highest level.
		assertEquals("Highest level: 3", MainMidlet.buildScreenText(3, GameCanvas.fonts[2], 200)[2]);
		Phone.show(0);
	}

	/** Opens the game menu and confirms one of its items (leave the level, quit). */
	static void confirm(int item) throws Exception {
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(2);
		MainMidlet.cursor = MainMidlet.indexOfItemId(13, item);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
	}

	/** Quits to the main menu from the game menu, then continues the saved game. */
	static void quitAndContinue() throws Exception {
		confirm(108);
		assertEquals(0, MainMidlet.currentScreen);
		LevelBuilder.startNewGame(1);
		Phone.choose(0, 119);
		Phone.waitForState(81);
	}

	@Test
	public void leavingALevelPutsTheHeroBackAndQuittingSavesTheCampaign() throws Exception {
		Phone.start();
		Phone.firstLevel(131107, 1);
		GameCanvas.experience = 77;
		// Leaving the level with item 140 drops the 77 experience set during it.
		confirm(140);
		Phone.waitForState(81);
		assertEquals(0, GameCanvas.experience);
		// on the map the menu has no level to leave
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(2);
		assertEquals(-1, MainMidlet.screens[13][6]);
		// A second right soft press closes the menu and returns to the map.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(81);
		GameCanvas.experience = 55;
		// The experience of 55 set on the map survives quit and continue, and highestLevel comes
		// back as 1.
		quitAndContinue();
		assertEquals(2, GameCanvas.heroClass);
		assertEquals(55, GameCanvas.experience);
		assertEquals(1, GameCanvas.highestLevel);
	}

	@Test
	public void quittingAChallengeKeepsTheCampaignsSavedGame() throws Exception {
		Phone.start();
		LevelBuilder.startNewGame(3);
		GameCanvas.charLevel = 3;
		// This campaign save must outlast a challenge that is played and quit after it.
		GameLogic.saveGame();
		Phone.firstLevel(106, 0);
		quitAndContinue();
		assertEquals(3, GameCanvas.heroClass);
		assertEquals(3, GameCanvas.charLevel);
	}

	@Test
	public void withoutASavedGameContinueStartsAFreshOne() throws Exception {
		Phone.start();
		// With record 2 gone, continue leads to the hero panel in state 176 and resets the values
		// set here.
		MainMidlet.deleteRecord(2);
		GameCanvas.heroClass = 0;
		GameCanvas.highestLevel = 4;
		GameCanvas.mapTargets[2][2] = 2;
		Phone.choose(0, 119);
		Phone.waitForState(176);
		assertEquals(0, GameCanvas.highestLevel);
		assertEquals(1, GameCanvas.mapTargets[2][2]);
		Phone.show(0);
	}

	@Test
	public void writeRecordMakesANewStoreAndKeepsTheOldRecordWhenSpaceIsShort() throws Exception {
		Phone.start();
		// the phone's own store reports the free heap as its free size; this one has 1000 bytes
		org.microemu.app.Common phone = (org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator();
		org.microemu.RecordStoreManager own = phone.getRecordStoreManager();
		phone.setRecordStoreManager(new org.microemu.util.MemoryRecordStoreManager() {
			public int getSizeAvailable(org.microemu.util.RecordStoreImpl store) {
				return 1000;
			}
		});
		try {
			// A small record fits and reads back. A 600-byte record is refused with -2 and leaves
			// the old record as it was. For a record with no store yet, the refusal leaves no
			// store behind.
			assertEquals(0, MainMidlet.writeRecord(5, new byte[] { 1, 2, 3 }));
			assertArrayEquals(new byte[] { 1, 2, 3 }, MainMidlet.readRecord(5));
			assertEquals(-2, MainMidlet.writeRecord(5, new byte[600]));
			assertArrayEquals(new byte[] { 1, 2, 3 }, MainMidlet.readRecord(5));
			assertEquals(-2, MainMidlet.writeRecord(6, new byte[600]));
			assertFalse(MainMidlet.recordStoreExists(6));
		} finally {
			phone.setRecordStoreManager(own);
		}
	}
}
