/*
 * These tests load a level through LevelTest.level, place a monster beside the hero with
 * besideHero, make its hits land with sureHits, then drive GameLogic and LevelBuilder and check
 * the static state left on GameCanvas and GameLogic. The helpers and tests share the units and
 * sprites tables, so each test clears or reuses rows before it looks for a drop with drop().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Monsters, combat, spells, drops and pickups. */
public class CombatTest {
	@After
	public void release() {
		// A paused midlet also stops SoundThread's end-time checks; clearing it and returning the
		// canvas to state 2 keeps each test from inheriting the last one's state.
		MainMidlet.paused = false;
		GameCanvas.setState(2);
	}

	/** A unit of monster id right beside the hero; its slot. */
	static int besideHero(int id) {
		int slot = 0;
		// A slot is free when its id column (index 2) is 0; the search assumes one exists,
		// otherwise it runs past the table and throws.
		while (GameCanvas.units[slot][2] != 0)
			slot++;
		short[] u = GameCanvas.units[slot];
		// The unit stands half a tile to the right of the hero; column 3 starts at 1, so the first
		// test's single cast removes it.
		u[0] = (short) (GameCanvas.playerX + GameCanvas.tileWidth / 2);
		u[1] = GameCanvas.playerY;
		u[2] = (short) id;
		u[3] = 1;
		LevelBuilder.insertSorted((short) slot);
		return slot;
	}

	static void sureHits() {
		// accuracy is set one above currentAccuracy, 101 against 100, which the tests use so their
		// attacks land.
		GameCanvas.accuracy = 101;
		GameCanvas.currentAccuracy = 100;
	}

	/** The first live drop (sprite ids 500 and up), or -1. */
	static int drop() {
		// Column 4 nonzero marks a live sprite and column 2 holds its id; the lowest matching row
		// wins.
		for (int i = 0; i < 200; i++)
			if ((GameCanvas.sprites[i][4] != 0) && (GameCanvas.sprites[i][2] >= 500))
				return i;
		return -1;
	}

	@Test
	public void aHitKillsAUnitWhoseDropRaisesTheLevelItNamesAtAnyTier() throws Exception {
		LevelTest.level(0);
		// each won level raises the tier; the drops stay inside the 14 levels of the tables
		GameCanvas.tier = 8;
		// Old drops are cleared so that drop() afterwards can only find the one this kill leaves.
		for (int i = 0; i < 200; i++)
			if (GameCanvas.sprites[i][2] >= 500)
				GameCanvas.sprites[i][4] = 0;
		int unit = besideHero(46);
		sureHits();
		int mana = GameLogic.heroMana;
		GameLogic.cast();
		assertEquals(0, GameCanvas.units[unit][2]);
		assertEquals(1, GameCanvas.specialKills);
		assertTrue(GameLogic.heroMana < mana);
		int drop = drop();
		assertTrue(drop >= 0);
		int nr = GameCanvas.sprites[drop][2] - 500;
		// The hero is moved so that a quarter tile into the drop lines up with the hero's half
		// width and foot offset, putting the drop in reach of pickUp.
		GameCanvas.playerX = (short) (GameCanvas.sprites[drop][0] + GameCanvas.tileWidth / 4 - GameLogic.spriteHalfWidth());
		GameCanvas.playerY = (short) (GameCanvas.sprites[drop][1] + GameCanvas.tileHeight / 4 - GameLogic.spriteFootOffset());
		GameLogic.pickUp();
		assertEquals(0, GameCanvas.sprites[drop][4]);
		int[] levels = { GameCanvas.spellLevelA, GameCanvas.spellLevelB, GameCanvas.armorLevel,
				GameCanvas.companionLevel };
		// Drop id 562 gives nr 62, index (62 - 10) / 50 = 1, so spellLevelB is expected to be (52
		// % 50) + 1 = 3.
		assertEquals((nr - 10) % 50 + 1, levels[(nr - 10) / 50]);
		// a spell's upgrade casts the spell that a hero of its level starts with
		GameCanvas.sprites[drop][2] = 511;
		GameCanvas.sprites[drop][4] = 1;
		GameLogic.pickUp();
		int cast = GameCanvas.eventQueue[0][0][0];
		LevelBuilder.refreshSpawns();
		assertEquals(GameCanvas.eventQueue[0][0][0], cast);
	}

	@Test
	public void recalcStatsAddsEachBonusOnce() throws Exception {
		LevelTest.level(0);
		LevelBuilder.recalcStats();
		int attack = GameCanvas.attackPower;
		int health = GameCanvas.health;
		GameCanvas.armorLevel = 14;
		GameCanvas.companionLevel = 1;
		// Called twice on purpose: with baseHealth 200, health must be exactly 250, not a bonus
		// stacked twice.
		LevelBuilder.recalcStats();
		LevelBuilder.recalcStats();
		assertEquals(GameCanvas.baseHealth * 125 / 100, GameCanvas.health);
		assertTrue(GameCanvas.health > health);
		GameCanvas.armorLevel = 1;
		GameCanvas.powerBoost = 1;
		LevelBuilder.recalcStats();
		assertEquals(2 * attack, GameCanvas.attackPower);
		GameCanvas.powerBoost = 0;
		GameCanvas.upgrades[2] = 1;
		LevelBuilder.recalcStats();
		// With attack 40 and constants[26] equal to 10, 40 * 110 / 100 + 1 gives 45.
		assertEquals(attack * (100 + GameCanvas.constants[26]) / 100 + 1, GameCanvas.attackPower);
		GameCanvas.upgrades[2] = 0;
	}

	@Test
	public void aDropLastsItsTimeAndHeavyArmourAndElementPointsStrengthenTheHero() throws Exception {
		LevelTest.level(0);
		int drop = LevelBuilder.createSprite(520, 0, 0, true);
		// A lifetime of 2 means two ticks are enough to clear the drop.
		GameCanvas.sprites[drop][3] = 2;
		GameLogic.tick();
		GameLogic.tick();
		assertEquals(0, GameCanvas.sprites[drop][4]);
		int health = GameCanvas.health;
		GameCanvas.armorLevel = 12;
		GameCanvas.startLevel(0);
		assertTrue(GameCanvas.health > health);
		int unit = besideHero(1);
		sureHits();
		LevelBuilder.runEvent(0);
		// Only the element points added below can make up the damage needed to remove this unit.
		GameCanvas.units[unit][3] = (short) (GameCanvas.attackPower + GameCanvas.spellPower + 1);
		GameCanvas.elementPoints[0][GameCanvas.spellEffect] = 5;
		GameLogic.cast();
		assertEquals(0, GameCanvas.units[unit][2]);
	}

	@Test
	public void chooseAttackDropsByTheKindOfTheUnit() throws Exception {
		LevelTest.level(0);
		sureHits();
		// A first attack with no drop chance sets the drawCount baseline.
		GameCanvas.dropChance = 0;
		LevelBuilder.chooseAttack(besideHero(1));
		int before = GameCanvas.drawCount;
		GameCanvas.dropChance = 1000;
		LevelBuilder.chooseAttack(besideHero(1));
		assertEquals(501, GameCanvas.sprites[drop()][2]);
		GameCanvas.sprites[drop()][4] = 0;
		GameCanvas.pendingSpawnType = 62;
		GameCanvas.attackTick = GameCanvas.tickCounter;
		LevelBuilder.chooseAttack(besideHero(46));
		assertEquals(562, GameCanvas.sprites[drop()][2]);
		assertTrue(GameCanvas.spawnTriggered);
		GameCanvas.sprites[drop()][4] = 0;
		// Even with attackTick one ahead and no drop chance, the unit with id 56 is still expected
		// to drop 501.
		GameCanvas.attackTick = GameCanvas.tickCounter + 1;
		GameCanvas.dropChance = 0;
		LevelBuilder.chooseAttack(besideHero(56));
		assertEquals(501, GameCanvas.sprites[drop()][2]);
		assertTrue(GameCanvas.drawCount > before);
	}
}
