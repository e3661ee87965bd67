/*
 * Walks the new-game flow and the world map with Phone: a mode on screen 1, the hero panel in
 * state 176, the map in state 81 and a level or stage in state 4. win() ends a running level by
 * meeting its goal in one paused tick; fire on the result in state 5 then leads back to the map.
 * Challenge tests swap GameCanvas.mapTargets for the stage targets, so release() puts the campaign
 * targets back along with the pause and suddenMode flags. The last three tests call LevelBuilder
 * directly on the statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** New game (modes, hero choice panel) and the world map. */
public class NewGameTest {
	@Test
	public void aClassChosenOnThePanelStartsAGameWithItsStats() throws Exception {
		Phone.start();
		Phone.choose(1, 131107);
		Phone.waitForState(176);
		// The panel opens in phase 1. One RIGHT moves the cursor to column 1, and fire starts the
		// game with class cursorCol + 1, here 2. Row 1 of classStats then supplies the health from
		// column 2 and the dodge from column 0.
		assertEquals(1, GameCanvas.phase);
		Phone.press(Phone.RIGHT);
		assertEquals(1, GameCanvas.cursorCol);
		Phone.press(Phone.FIRE);
		Phone.waitForState(81);
		assertEquals(2, GameCanvas.heroClass);
		assertEquals(GameCanvas.classStats[1][2], GameCanvas.baseHealth);
		assertEquals(GameCanvas.classStats[1][0], GameCanvas.baseDodge);
	}

	@After
	public void release() {
		MainMidlet.paused = false;
		GameCanvas.suddenMode = false;
		GameCanvas.mapTargets = GameCanvas.campaignTargets;
	}

	/** Wins the level that runs, as its goal met on the next frame would, and goes to the map. */
	static void win(int goalCount) throws Exception {
		MainMidlet.paused = true;
		// killCount is set to the goal count and surviveTimer to 1, so one tick while paused finds
		// the goal met. Unpausing lets the thread carry on to state 5.
		GameCanvas.killCount = goalCount;
		GameCanvas.surviveTimer = 1;
		GameLogic.tick();
		MainMidlet.paused = false;
		Phone.waitForState(5);
		Phone.press(Phone.FIRE);
		Phone.waitForState(81);
	}

	@Test
	public void aWonLevelOpensTheNextTargetWhichShowsAndBuildsTheNextLevel() throws Exception {
		// Reuses the whole class-choice test to reach the map with class 2.
		aClassChosenOnThePanelStartsAGameWithItsStats();
		Phone.press(Phone.FIRE);
		Phone.waitForState(4);
		win(GameCanvas.goalCount);
		// The won level has opened target 1, so RIGHT reaches it and the info box names level 2.
		Phone.press(Phone.RIGHT);
		assertEquals(1, GameCanvas.mapCursor);
		assertEquals(MainMidlet.getText(30) + ": 2 ", GameCanvas.textBoxInfo.elementAt(1));
		Phone.press(Phone.FIRE);
		Phone.waitForState(4);
		assertEquals(2, GameCanvas.levelNumber);
		// Level 2's goal type comes from column 7 of row 1 of targetLevels.
		assertEquals(GameCanvas.targetLevels[1][7], GameCanvas.goalType);
		// layout 2 puts a thing (sprite 91) on tile 17, 3
		assertEquals(17, GameCanvas.sprites[GoalTest.sprite(91)][0] / GameCanvas.tileWidth);
		Phone.show(0);
	}

	@Test
	public void aChallengesMapShowsItsStagesAndAWonStageOpensTheNext() throws Exception {
		Phone.start();
		Phone.newGame(106, 0);
		// A challenge's map lists its first stage as levels 1-10. UP leaves the cursor at 0 before
		// the stage is won and moves it to 1 after.
		assertEquals(MainMidlet.getText(12) + "   ", GameCanvas.textBoxMain.elementAt(1));
		assertEquals(MainMidlet.getText(30) + ": 1-10 ", GameCanvas.textBoxInfo.elementAt(1));
		Phone.press(Phone.UP);
		assertEquals(0, GameCanvas.mapCursor);
		Phone.press(Phone.FIRE);
		Phone.waitForState(4);
		win(0);
		Phone.press(Phone.UP);
		assertEquals(1, GameCanvas.mapCursor);
		Phone.press(Phone.FIRE);
		Phone.waitForState(4);
		assertEquals(1, GameCanvas.stageIndex);
		// The second stage starts at enemy level 11, one past the first stage's range.
		assertEquals(11, GameCanvas.minEnemyLevel);
		Phone.show(0);
	}

	@Test
	public void aPresetOfLevel15StartsItsChallengeAtTheSecondStage() throws Exception {
		Phone.start();
		// Record 2 is deleted and every preset unlocked, so no saved game interferes and six RIGHT
		// presses reach the preset of level 15.
		MainMidlet.deleteRecord(2);
		for (int i = 0; i < GameCanvas.unlockedLevels.length; i++)
			GameCanvas.unlockedLevels[i] = 1;
		Phone.newGame(106, 6);
		assertEquals(15, GameCanvas.levelNumber);
		assertEquals(1, GameCanvas.mapCursor);
		// The cursor stands on target 1 while target 0 keeps 1 in field 2.
		assertEquals(1, GameCanvas.mapTargets[0][2]);
		Phone.show(0);
	}

	@Test
	public void aChallengesPresetHeroFightsAndLeavingTheStageGoesBackToItsMap() throws Exception {
		Phone.start();
		Phone.firstLevel(106, 0);
		assertTrue(GameCanvas.suddenMode);
		Phone.press(Phone.FIRE);
		MainMidlet.paused = true;
		int slot = CombatTest.besideHero(1);
		CombatTest.sureHits();
		MainMidlet.paused = false;
		Phone.press(Phone.FIRE);
		assertEquals(0, GameCanvas.units[slot][2]);
		// The right soft key opens the game menu, and item 140 with its confirmation on screen 24
		// leaves the stage.
		Phone.press(Phone.RIGHT_SOFT);
		MainMidlet.cursor = MainMidlet.indexOfItemId(13, 140);
		Phone.press(Phone.FIRE);
		assertEquals(24, MainMidlet.currentScreen);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForState(81);
		// assertEquals on arrays compares with equals, which for arrays means identity, so
		// mapTargets must be the stageTargets array itself. Leaving also sets spellLevelA back to
		// the preset's column 5.
		assertEquals(GameCanvas.stageTargets, GameCanvas.mapTargets);
		assertEquals(GameCanvas.presetLevels[0][5], GameCanvas.spellLevelA);
	}

	@Test
	public void findNearestKeepsTheTargetWhenNoOpenOneLiesThatWay() {
		for (int i = 0; i < GameCanvas.mapTargets.length; i++)
			GameCanvas.mapTargets[i][2] = 1;
		GameCanvas.mapTargets[5][2] = 3;
		assertEquals(5, LevelBuilder.findNearest(0, GameCanvas.mapTargets.length, 2));
		assertEquals(5, LevelBuilder.findNearest(5, GameCanvas.mapTargets.length, 0));
	}

	@Test
	public void challengesOfferTheUnlockedPresetsThenTheClasses() {
		for (int i = 0; i < GameCanvas.unlockedLevels.length; i++)
			GameCanvas.unlockedLevels[i] = 0;
		LevelBuilder.setPhase(3);
		// With nothing unlocked, phase 3 makes two groups of three, the first starting with id 10.
		// Unlocking preset 0 adds id 13 as the fourth member of group 0.
		assertEquals(2, GameCanvas.groupCount);
		assertEquals(3, GameCanvas.groupSize[0]);
		assertEquals(10, GameCanvas.groupIds[0][0]);
		assertEquals(3, GameCanvas.groupSize[1]);
		GameCanvas.unlockedLevels[0] = 1;
		LevelBuilder.setPhase(3);
		assertEquals(4, GameCanvas.groupSize[0]);
		assertEquals(13, GameCanvas.groupIds[0][3]);
	}

	@Test
	public void loadLevelTakesThePresetsHeroAndCountsItsUpgrades() {
		short[] preset = GameCanvas.presetLevels[4];
		assertEquals(preset[1], LevelBuilder.loadLevel(4));
		assertEquals(preset[2], GameCanvas.charLevel);
		assertEquals(preset[5], GameCanvas.spellLevelA);
		assertEquals(preset[9], GameCanvas.upgrades[0]);
		assertEquals(preset[14], GameCanvas.upgrades[7]);
		// statPoints is the sum of the preset's columns 9 to 14, the same columns the upgrades are
		// read from.
		assertEquals(preset[9] + preset[10] + preset[11] + preset[12] + preset[13] + preset[14],
				GameCanvas.statPoints);
		assertTrue(GameCanvas.experience > 0);
	}
}
