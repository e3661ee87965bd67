/*
 * Drives level building, hero movement, the camera and the collision grid through the GameCanvas,
 * GameLogic and LevelBuilder statics inside the running phone. Tests that need a real level go
 * through level(t), which sets MainMidlet.paused so the game's thread stays out of the way while a
 * test calls GameLogic itself. The other tests build a bare grid with emptyMap and call
 * LevelBuilder directly. All of them share the game's statics, so release() runs after each test
 * to clear the pause and set state 2, which lets the next Phone.start find a menu and return.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The map, the hero, the camera and collisions. */
public class LevelTest {
	/** Starts map target t's level with the game thread held, as fire on the map does. */
	static void level(int t) throws Exception {
		Phone.start();
		MainMidlet.paused = true;
		LevelBuilder.setPhase(1);
		LevelBuilder.startNewGame(1);
		GameLogic.resetMap();
		// the level the campaign has reached when target t is the open one
		GameCanvas.levelNumber = GameCanvas.targetLevels[GameCanvas.mapTargets[t][3] - 1][0];
		// The challenge part of the second test sets suddenMode before startLevel and gets a stage
		// instead, so it is cleared here to build the campaign level chosen above.
		GameCanvas.suddenMode = false;
		GameCanvas.startLevel(t);
	}

	/** An empty w x h map with a clear collision grid. */
	static void emptyMap(int w, int h) {
		GameCanvas.mapWidth = w;
		GameCanvas.mapHeight = h;
		// Each tile has two layers here. collisionBits holds, per layer and column, h * 8 bytes,
		// that is eight byte rows per tile row. Every byte starts as (byte) 0x80, which isBlocked
		// on an untouched tile reports as not blocked.
		GameCanvas.tiles = new byte[w][h][2];
		GameCanvas.collisionBits = new byte[2][w][h * 8];
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h * 8; y++) {
				GameCanvas.collisionBits[0][x][y] = (byte) 0x80;
				GameCanvas.collisionBits[1][x][y] = (byte) 0x80;
			}
	}

	@After
	public void release() {
		MainMidlet.paused = false;
		// Phone.start accepts state 2 once a screen is shown, so the next test's start returns at
		// once instead of waiting out its ten seconds.
		GameCanvas.setState(2);
	}

	@Test
	public void theHeroStartsFreeWalksWithTheArrowsAndAWallStopsHim() throws Exception {
		level(0);
		assertFalse(GameLogic.heroBlocked(GameCanvas.playerX, GameCanvas.playerY));
		int x = GameCanvas.playerX;
		// The key flag is held directly, with no key event; each moveHero call reads it and, as
		// the assertion below shows, moves the hero toward larger x.
		GameCanvas.keyFlags[3] = true;
		int steps = 0;
		// Walks until the next pixel to the right is blocked. The 500-step cap ends the loop even
		// if no wall comes, and the assertion after it still requires some progress.
		while (!GameLogic.heroBlocked(GameCanvas.playerX + 1, GameCanvas.playerY) && (steps++ < 500))
			GameLogic.moveHero();
		GameCanvas.keyFlags[3] = false;
		assertTrue(GameCanvas.playerX > x);
		int stopped = GameCanvas.playerX;
		// One more step with the key held must leave the hero against the wall at the same x.
		GameCanvas.keyFlags[3] = true;
		GameLogic.moveHero();
		GameCanvas.keyFlags[3] = false;
		assertEquals(stopped, GameCanvas.playerX);
		// The camera must stay inside the map: cameraX between 0 and the map's pixel width less
		// the screen width.
		GameCanvas.moveCamera();
		assertTrue(GameCanvas.cameraX >= 0);
		assertTrue(GameCanvas.cameraX <= GameCanvas.mapWidth * GameCanvas.tileWidth - GameCanvas.screenWidth);
	}

	@Test
	public void everyLevelOfTheMapIsBuiltWithTheHeroOnAFreeTile() throws Exception {
		// twice over: each start lays out its own rooms only
		for (int t = 0; t < 2 * GameCanvas.mapTargets.length; t++) {
			level(t % GameCanvas.mapTargets.length);
			assertFalse("level " + t, GameLogic.heroBlocked(GameCanvas.playerX, GameCanvas.playerY));
		}
		// a challenge's stage: its monsters are of the families of its level's set
		LevelBuilder.clearSpawnCounts();
		GameCanvas.suddenMode = true;
		GameCanvas.stageCount = 3;
		GameCanvas.startLevel(1);
		// The stage is expected to be 15 tiles wide and to have spawned at least one enemy.
		assertEquals(15, GameCanvas.mapWidth);
		assertTrue(GameCanvas.spawnedEnemies > 0);
		for (int i = 0; i < 100; i++)
			if (GameCanvas.units[i][2] > 0) {
				// units[i][2] is a one-based type, and (type - 1) / 5 * 5 rounds it down to its
				// family's base. For example, type 7 gives 6 / 5 * 5 = 5, and the loop then sums
				// spawnLimits[6] to [10]. A family with no limit in the level's set fails the
				// test.
				int family = (GameCanvas.units[i][2] - 1) / 5 * 5;
				int share = 0;
				for (int k = 1; k <= 5; k++)
					share += GameCanvas.spawnLimits[family + k];
				assertTrue("unit " + GameCanvas.units[i][2], share > 0);
			}
		GameCanvas.suddenMode = false;
	}

	@Test
	public void aLevelRunsOnTheGamesThreadMonstersHitTheClockRunsFireCastsAndZeroSwitches()
			throws Exception {
		Phone.start();
		Phone.firstLevel(131107, 0);
		// fire skips the goal's box and steps through the level's scene
		while ((GameCanvas.startDelay > 0) || GameCanvas.scriptRunning)
			Phone.press(Phone.FIRE);
		MainMidlet.paused = true;
		// The monster is set up while the thread is paused, so no frame sees the setup half done.
		// Unpausing lets the game's own frames make it attack.
		int slot = CombatTest.besideHero(6);
		GameCanvas.units[slot][3] = 100;
		GameCanvas.currentDodge = 1;
		int time = GameCanvas.currentTime;
		MainMidlet.paused = false;
		// Passes once a running frame has lowered the hero's health below GameCanvas.health; the
		// clock must have gone down over the same frames.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return GameLogic.heroHealth < GameCanvas.health;
			}
		});
		assertTrue(GameCanvas.currentTime < time);
		MainMidlet.paused = true;
		GameCanvas.units[slot][3] = 1;
		CombatTest.sureHits();
		MainMidlet.paused = false;
		// With sureHits set and the monster's value at 1, one fire kills it and its slot's type
		// becomes 0.
		Phone.press(Phone.FIRE);
		assertEquals(0, GameCanvas.units[slot][2]);
		// The '0' key must move eventPos[0] to 1. Phone.show(0) then leaves the level for the main
		// menu, ready for later tests.
		Phone.press('0');
		assertEquals(1, GameCanvas.eventPos[0]);
		Phone.show(0);
	}

	@Test
	public void isBlockedTestsTheLayersItIsAskedFor() throws Exception {
		Phone.start();
		emptyMap(4, 4);
		LevelBuilder.setTileBits(1, 1, 0, 0, 3, 3, 0);
		LevelBuilder.setTileBits(2, 1, 4, 4, 7, 7, 1);
		int t = GameCanvas.tileWidth;
		// With a tile width of 16, for example, the two points are (17, 17), one pixel into tile
		// (1, 1), and (46, 30), near the far corner of tile (2, 1).
		short inLayer0 = (short) (t + 1);
		short inLayer1 = (short) (2 * t + t - 2);
		short y0 = (short) (t + 1);
		short y1 = (short) (t + t - 2);
		// The third argument acts as a layer mask, as these cases show: 2 tests layer 0, 1 tests
		// layer 1, 3 tests both and 0 tests none.
		assertTrue(LevelBuilder.isBlocked(inLayer0, y0, 2));
		assertFalse(LevelBuilder.isBlocked(inLayer0, y0, 1));
		assertTrue(LevelBuilder.isBlocked(inLayer1, y1, 1));
		assertFalse(LevelBuilder.isBlocked(inLayer1, y1, 2));
		assertTrue(LevelBuilder.isBlocked(inLayer1, y1, 3));
		assertFalse(LevelBuilder.isBlocked(inLayer0, y0, 0));
	}

	@Test
	public void tileBitsKeepTheBitsSetBefore() throws Exception {
		Phone.start();
		emptyMap(2, 2);
		LevelBuilder.setTileBits(0, 0, 0, 0, 1, 0, 0);
		LevelBuilder.setTileBits(0, 0, 6, 0, 7, 0, 0);
		// An untouched cell is (byte) 0x80, which is -128, so adding 128 turns the fresh value
		// into 0. The expected 0xC3 holds bits from both calls, so the second call kept those of
		// the first.
		assertEquals(0xC3, GameCanvas.collisionBits[0][0][0] + 128);
		int t = GameCanvas.tileWidth;
		// These calls take pixel ranges: the right half of tile column 1 and its first two pixels.
		// Both ranges land in collisionBits[0][1][0].
		LevelBuilder.fillTileBits(t + t / 2, 0, t + t - 1, 0, 0);
		LevelBuilder.fillTileBits(t, 0, t + 1, 0, 0);
		assertEquals(0x8F, GameCanvas.collisionBits[0][1][0] + 128);
	}

	@Test
	public void theDrawListStaysInOrderAsThingsMove() throws Exception {
		Phone.start();
		GameCanvas.drawOrder = new short[200];
		GameCanvas.drawCount = 0;
		GameCanvas.interactives = new short[100][10];
		for (int i = 0; i < 4; i++) {
			// Item 500 + i is tied to interactives[i], whose field 2 is the sort key. The keys are
			// 40, 30, 20 and 10, so the list comes out ascending by key with item 503 first.
			GameCanvas.interactives[i][2] = (short) (40 - 10 * i);
			LevelBuilder.insertSorted((short) (500 + i));
		}
		assertArrayEquals(new short[] { 503, 502, 501, 500 }, order());
		LevelBuilder.removeItem((short) 502);
		assertArrayEquals(new short[] { 503, 501, 500 }, order());
		// Item 500's key drops to 5, below every other, and shiftItem with true moves it to the
		// front. With key 50 and false it moves back to the end.
		GameCanvas.interactives[0][2] = 5;
		LevelBuilder.shiftItem((short) 500, true);
		assertArrayEquals(new short[] { 500, 503, 501 }, order());
		GameCanvas.interactives[0][2] = 50;
		LevelBuilder.shiftItem((short) 500, false);
		assertArrayEquals(new short[] { 503, 501, 500 }, order());
	}

	static short[] order() {
		short[] order = new short[GameCanvas.drawCount];
		System.arraycopy(GameCanvas.drawOrder, 0, order, 0, order.length);
		return order;
	}

	@Test
	public void floorGrowsFromItsSeed() throws Exception {
		Phone.start();
		emptyMap(12, 12);
		GameCanvas.validMarked = false;
		// emptyMap leaves every layer-0 tile at 0, so any nonzero tile counted below was laid by
		// growFloor.
		LevelBuilder.growFloor(1, 60);
		// a lone seed and its eight edge tiles are nine
		int laid = 0;
		for (int x = 0; x < 12; x++)
			for (int y = 0; y < 12; y++)
				if (GameCanvas.tiles[x][y][0] != 0)
					laid++;
		assertTrue(laid > 9);
	}

	@Test
	public void fixBordersClearsWallsThatFaceOffTheMap() throws Exception {
		Phone.start();
		emptyMap(5, 5);
		// Tiles on the top row and the left column lose their codes, the bottom-edge code 3
		// becomes 8, and the inner tile at (2, 2) keeps its 5.
		GameCanvas.tiles[2][0][0] = 5;
		GameCanvas.tiles[0][0][0] = 1;
		GameCanvas.tiles[2][4][0] = 3;
		GameCanvas.tiles[0][2][0] = 12;
		GameCanvas.tiles[2][2][0] = 5;
		LevelBuilder.fixBorders();
		assertEquals(0, GameCanvas.tiles[2][0][0]);
		assertEquals(0, GameCanvas.tiles[0][0][0]);
		assertEquals(8, GameCanvas.tiles[2][4][0]);
		assertEquals(0, GameCanvas.tiles[0][2][0]);
		assertEquals(5, GameCanvas.tiles[2][2][0]);
	}
}
