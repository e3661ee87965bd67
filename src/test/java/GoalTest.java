/*
 * These tests load levels through LevelTest.level or start the game through Phone, set goal
 * counters on GameCanvas, then tick GameLogic or step LevelBuilder's script, goal and flag
 * methods. Results are read from resultWon, resultType and the mapTargets status column. The
 * defend and sprite helpers work on the shared units, gates and sprites tables. After each test,
 * release unpauses and shows screen 0 again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Goals, timers, scripted scenes and the result. */
public class GoalTest {
	@After
	public void release() throws Exception {
		MainMidlet.paused = false;
		Phone.show(0);
	}

	@Test
	public void aMetGoalWinsAndTheMapCountsIt() throws Exception {
		LevelTest.level(0);
		// phase is 1-based, so the progress of the current phase sits at phase - 1.
		int progress = GameCanvas.phaseProgress[GameCanvas.phase - 1];
		GameCanvas.killCount = GameCanvas.goalCount;
		GameLogic.tick();
		assertTrue(GameCanvas.resultWon);
		// A win reports 32 and a loss 64; the status column of a target becomes 2 after a win and
		// 3 after a loss, while the next target stays 0.
		assertEquals(32, GameCanvas.resultType);
		assertEquals(2, GameCanvas.mapTargets[0][2]);
		assertEquals(0, GameCanvas.mapTargets[1][2]);
		assertEquals(1, GameCanvas.unlockedLevels[0]);
		assertEquals(progress + 1, GameCanvas.phaseProgress[GameCanvas.phase - 1]);
		assertTrue(GameCanvas.highestLevel >= 1);
		// After a win, state 5 waits for FIRE before moving to state 81, which resets resultType
		// to -1.
		Phone.waitForState(5);
		Phone.press(Phone.FIRE);
		Phone.waitForState(81);
		assertEquals(-1, GameCanvas.resultType);
	}

	@Test
	public void theHerosDeathLosesTheLevel() throws Exception {
		LevelTest.level(0);
		GameLogic.heroHealth = 0;
		GameLogic.tick();
		assertFalse(GameCanvas.resultWon);
		assertEquals(64, GameCanvas.resultType);
		assertEquals(3, GameCanvas.mapTargets[0][2]);
	}

	@Test
	public void eachGoalTypeIsMetOrFailedByItsOwnCount() throws Exception {
		Phone.start();
		GameCanvas.goalCount = 3;
		GameCanvas.killCount = 3;
		GameCanvas.specialKills = 1;
		GameCanvas.skeletonKills = 2;
		GameCanvas.surviveTimer = 0;
		GameCanvas.gatesAlive = 1;
		GameCanvas.gateCount = 2;
		GameCanvas.escapedCount = 4;
		// Indexed by goal type, with slot 0 unused. For instance, goal 15 is expected unmet here,
		// since skeletonKills 2 is below goalCount 3.
		boolean[] met = { false, true, true, false, false, false, true, true, true, false, true,
				true, true, true, true, false };
		for (int type = 1; type < 16; type++) {
			GameCanvas.goalType = type;
			assertEquals("goal " + type, met[type], LevelBuilder.isGoalMet(0));
		}
		GameCanvas.goalType = 10;
		assertFalse(LevelBuilder.isFailed(0));
		// Goal 10 fails only once no gate is alive; goal 7 fails at an escapedCount of 4 but not
		// at 3.
		GameCanvas.gatesAlive = 0;
		assertTrue(LevelBuilder.isFailed(0));
		GameCanvas.goalType = 7;
		assertTrue(LevelBuilder.isFailed(0));
		GameCanvas.escapedCount = 3;
		assertFalse(LevelBuilder.isFailed(0));
	}

	@Test
	public void eachGoalKindIsTheGoalOfALevelThatHoldsWhatItNeeds() throws Exception {
		// Marks each goal type that some level uses, so the labels can be checked against them
		// below.
		boolean[] kinds = new boolean[16];
		// every stage of a challenge is a survival (resetLevel in sudden mode)
		kinds[11] = true;
		for (int t = 0; t < GameCanvas.mapTargets.length; t++) {
			LevelTest.level(t);
			int goal = GameCanvas.goalType;
			kinds[goal] = true;
			// Reinforcements count toward the units a level can provide, alongside the units
			// already placed.
			int units = GameLogic.reinforcements, specials = 0, skeletons = 0, ranked = 0, inRange = 0;
			for (int i = 0; i < 100; i++) {
				int id = GameCanvas.units[i][2];
				if (id <= 0)
					continue;
				units++;
				// Families are 1-based; a family whose charTypes column 1 is positive counts as
				// special, and family 3 is counted as skeletons.
				int family = GameCanvas.charDefs[id - 1][0];
				specials += (GameCanvas.charTypes[family - 1][1] > 0) ? 1 : 0;
				skeletons += (family == 3) ? 1 : 0;
				ranked += GameLogic.inGoalRange(id) ? 1 : 0;
				inRange += ((id >= GameCanvas.rangeFrom) && (id <= GameCanvas.rangeTo)) ? 1 : 0;
			}
			String level = "level " + (t + 1);
			if (goal == 1)
				assertTrue(level, units >= GameCanvas.goalCount);
			if (goal == 2)
				assertTrue(level, ranked >= GameCanvas.goalCount);
			if (goal == 4)
				assertTrue(level, (sprite(93) >= 0) && (specials >= GameCanvas.goalCount));
			if (goal == 5)
				assertTrue(level, (inRange > 0) && (GameCanvas.rangeChance > 0));
			if ((goal == 6) || (goal == 14))
				assertTrue(level, specials > 0);
			if ((goal == 7) || (goal == 14))
				assertTrue(level, GameCanvas.markedCount > 0);
			if ((goal >= 8) && (goal <= 10))
				assertTrue(level, GameCanvas.gateCount > 0);
			if ((goal == 8) || (goal == 9))
				assertEquals(level, 7, LevelBuilder.getCategory(goal));
			if ((goal >= 10) && (goal <= 13))
				assertTrue(level, GameCanvas.surviveTimer > 0);
			if (goal == 15)
				assertTrue(level, skeletons >= GameCanvas.goalCount);
		}
		// A goal type must have a non-empty label exactly when some level uses it.
		for (int kind = 1; kind < 16; kind++)
			assertEquals("goal " + kind, LevelBuilder.getLabel(kind).length() > 0, kinds[kind]);
	}

	@Test
	public void noLevelEndsInItsFirstSecond() throws Exception {
		for (int t = 0; t < GameCanvas.mapTargets.length; t++) {
			LevelTest.level(t);
			// fps ticks make one second of play.
			for (int i = 0; i < GameCanvas.fps; i++)
				GameLogic.tick();
			assertEquals("level " + t, -1, GameCanvas.resultType);
		}
	}

	/** Level 4 (defend the gate) with the hero in the gate room, or the monsters alone in it. */
	static void defend(boolean hero) throws Exception {
		LevelTest.level(3);
		byte[] gate = GameCanvas.gates[0];
		// The gate's centre tile is the midpoint of its two corners, converted to pixels.
		int x = (gate[0] + gate[2]) / 2 * GameCanvas.tileWidth;
		int y = (gate[1] + gate[3]) / 2 * GameCanvas.tileHeight;
		if (hero) {
			GameCanvas.playerX = (short) x;
			GameCanvas.playerY = (short) y;
		} else
			for (int i = 0; i < 100; i++)
				if (GameCanvas.units[i][2] > 0) {
					GameCanvas.units[i][0] = (short) x;
					GameCanvas.units[i][1] = (short) y;
					GameCanvas.units[i][11] = 30000;
				}
		// At most 5000 ticks run until a result is set; heroHealth is topped up to health on every
		// tick, so the hero can never lose by dying and only the gate decides the result.
		for (int i = 0; (i < 5000) && (GameCanvas.resultType < 0); i++) {
			GameLogic.heroHealth = GameCanvas.health;
			GameLogic.tick();
		}
	}

	@Test
	public void theGateOfLevel4HoldsWhileTheHeroDefendsItAndFallsToTheMonstersAlone()
			throws Exception {
		defend(true);
		assertTrue(GameCanvas.resultWon);
		defend(false);
		assertFalse(GameCanvas.resultWon);
		assertEquals(0, GameCanvas.gatesAlive);
	}

	/** The live sprite of this id in the level, or -1. */
	static int sprite(int id) {
		for (int i = 0; i < 200; i++)
			if ((GameCanvas.sprites[i][4] != 0) && (GameCanvas.sprites[i][2] == id))
				return i;
		return -1;
	}

	@Test
	public void theFirstLevelsGateBlocksUntilItsSceneOpensItAndClosesWhenItsTimeRunsOut()
			throws Exception {
		short[] gate;
		int x, y;
		// The gate is held open while checking, so only walls can block the spot; levels are
		// rebuilt until one leaves it free.
		do {
			// a level whose walls leave the gate's place free
			LevelTest.level(0);
			gate = GameCanvas.sprites[sprite(93)];
			x = gate[0] + 12 - GameLogic.spriteHalfWidth();
			y = gate[1] + 12 - GameLogic.spriteFootOffset();
			GameCanvas.gateOpen = true;
		} while (GameLogic.heroBlocked(x, y));
		GameCanvas.gateOpen = false;
		// With the gate closed, the same spot is blocked by the gate alone.
		assertTrue(GameLogic.heroBlocked(x, y));
		LevelBuilder.startScript();
		// Flags are applied after every step, the same way the test below applies them, so the
		// scene can open the gate.
		while (!GameCanvas.scriptDone) {
			LevelBuilder.runScript();
			LevelBuilder.applyScriptFlags();
		}
		assertTrue(GameCanvas.gateOpen);
		assertFalse(GameLogic.heroBlocked(x, y));
		// Setting the gate's column 3 to 1 lets its time run out on the next tick.
		gate[3] = 1;
		GameLogic.tick();
		assertFalse(GameCanvas.gateOpen);
	}

	@Test
	public void theFirstLevelsSceneShowsItsCreaturesInTurnAndAnObjectWaitingForFire()
			throws Exception {
		LevelTest.level(0);
		GameCanvas.startDelay = 0;
		LevelBuilder.startScript();
		assertEquals(GameCanvas.npcTotal, GameCanvas.cameraTargetCount);
		assertTrue(GameCanvas.cameraTargetCount > 1);
		// Six seconds of play without fire take the scene to its second creature.
		for (int i = 0; i < 6 * GameCanvas.fps; i++)
			MainMidlet.canvas.play(false);
		assertEquals(1, GameCanvas.scriptStep);
		assertEquals(1, GameCanvas.cameraIndex);
		MainMidlet.canvas.play(true);
		int object = 0;
		// The last interactive row that is in use and whose column 0 is at least 10 is taken as
		// the object.
		for (int i = 0; i < 100; i++)
			if ((GameCanvas.interactives[i][7] != 0) && (GameCanvas.interactives[i][0] >= 10))
				object = i;
		assertEquals(2, GameCanvas.scriptStep);
		// The camera is expected to centre the object horizontally.
		assertEquals(GameCanvas.interactives[object][1] - GameCanvas.screenWidth / 2,
				GameCanvas.cameraTargetX[0]);
	}

	@Test
	public void aLeaderOfAPlainFamilyIsNamedAsItsElite() throws Exception {
		LevelTest.level(1);
		assertEquals(1, GameCanvas.eliteFlag);
		assertTrue(MainMidlet.getText(65632 + 3).length() > 0);
		// The description is the elite's text followed by a single space.
		assertEquals(MainMidlet.getText(65632 + 3) + " ", LevelBuilder.getDescription(2));
	}

	@Test
	public void aScriptRunsStepByStepToItsEnd() throws Exception {
		LevelTest.level(0);
		GameCanvas.scriptId = 1;
		LevelBuilder.startScript();
		int steps = 1;
		// steps counts startScript plus each runScript call; the cap of 10 ends a script that
		// never finishes.
		while (!GameCanvas.scriptDone && (steps < 10)) {
			LevelBuilder.runScript();
			steps++;
		}
		assertEquals(4, steps);
		assertEquals(3, GameCanvas.scriptStep);
		assertEquals(MainMidlet.getText(196700), GameCanvas.textBoxMain.elementAt(1));
	}

	@Test
	public void scriptFlagsOpenTheGateOrCutItsTime() throws Exception {
		LevelTest.level(0);
		LevelBuilder.placeGate(2, 2, false);
		int gate = 0;
		while (GameCanvas.sprites[gate][2] != 93)
			gate++;
		GameCanvas.scriptId = 191;
		// scripts is indexed by scriptId - 1, so id 191 reads row 190.
		GameCanvas.scripts[190][1] = 2048;
		GameCanvas.scriptStep = 1;
		LevelBuilder.applyScriptFlags();
		assertTrue(GameCanvas.gateOpen);
		// Flag 2048 opens the gate and sets its time to 30000; flag 4096 cuts it to ten seconds.
		assertEquals(30000, GameCanvas.sprites[gate][3]);
		GameCanvas.scripts[190][1] = 4096;
		LevelBuilder.applyScriptFlags();
		assertEquals(10 * GameCanvas.fps, GameCanvas.sprites[gate][3]);
	}
}
