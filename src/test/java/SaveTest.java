import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J9 the game menu and J11 save and continue. */
public class SaveTest {
	@Test
	public void resumeFromTheGameMenuGoesOnWithTheHeroWhereHeWas() throws Exception {
		Phone.start();
		Phone.show(0);
		LevelBuilder.startNewGame(1);
		GameCanvas.startLevel(0);
		Phone.waitForState(4);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(2);
		assertEquals(13, MainMidlet.currentScreen);
		int x = GameCanvas.playerX;
		int y = GameCanvas.playerY;
		int time = GameCanvas.currentTime;
		Thread.sleep(300);
		assertEquals(time, GameCanvas.currentTime);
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
		GameLogic.saveGame();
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
		assertEquals("Highest level: 3", MainMidlet.buildScreenText(3, GameCanvas.fonts[2], 200)[2]);
		Phone.show(0);
	}

	@Test
	public void withoutASavedGameContinueStartsAFreshOne() throws Exception {
		Phone.start();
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
	public void saveStatePutsBackWhatRestoreStateTook() throws Exception {
		Phone.start();
		LevelBuilder.startNewGame(3);
		GameCanvas.charLevel = 4;
		GameCanvas.upgrades[5] = 1;
		LevelBuilder.restoreState();
		GameCanvas.charLevel = 9;
		GameCanvas.upgrades[5] = 3;
		GameCanvas.spellLevelA = 7;
		LevelBuilder.saveState();
		assertEquals(4, GameCanvas.charLevel);
		assertEquals(1, GameCanvas.upgrades[5]);
		assertEquals(1, GameCanvas.spellLevelA);
	}

	@Test
	public void writeRecordMakesANewStoreAndKeepsTheOldRecordWhenSpaceIsShort() throws Exception {
		Phone.start();
		MainMidlet.deleteRecord(5);
		assertEquals(0, MainMidlet.writeRecord(5, new byte[] { 1, 2, 3 }));
		assertArrayEquals(new byte[] { 1, 2, 3 }, MainMidlet.readRecord(5));
		RecordStore store = RecordStore.openRecordStore("RECSTR5", false);
		int available = store.getSizeAvailable();
		store.closeRecordStore();
		assertEquals(-2, MainMidlet.writeRecord(5, new byte[available / 2 + 1]));
		assertArrayEquals(new byte[] { 1, 2, 3 }, MainMidlet.readRecord(5));
		assertTrue(MainMidlet.recordStoreExists(5));
	}
}
