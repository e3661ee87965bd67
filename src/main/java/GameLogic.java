/**
 * The rules of a level as it runs (units, the hero's attacks, pickups, goals) and the saved
 * game.
 */
public class GameLogic {
	// the hero's health and mana now (GameCanvas.health and mana are their
	// maximums, which recalcStats rebuilds)
	static int heroHealth;
	static int heroMana;
	static int heroDir;
	static int heroStep;
	// a spell's or weapon's flash: x, y, frames left
	static int[] flash = new int[3];
	// reinforcements still to come in this level
	static int reinforcements;

	// the sprite image of a unit of monster id (from 1)
	static int spriteOf(int id) {
		// The id and the kind in charDefs[..][0] are 1-based.
		return GameCanvas.charTypes[GameCanvas.charDefs[id - 1][0] - 1][2];
	}

	public static int getFootOffsetOf(int id) {
		// spriteData holds 12 values per image; [4] is the width and [5] the foot offset.
		return MainMidlet.spriteData[spriteOf(id) * 12 + 5];
	}

	public static int getCenterOffsetX(int id) {
		return getHalfWidthOf(id);
	}

	public static int getHalfWidthOf(int id) {
		return MainMidlet.spriteData[spriteOf(id) * 12 + 4] / 2;
	}

	public static int getAltItemIndex(int id) {
		// Half the foot offset; strike places the flash this far below the unit's top.
		return MainMidlet.spriteData[spriteOf(id) * 12 + 5] / 2;
	}

	public static int spriteFootOffset() {
		return MainMidlet.spriteData[GameCanvas.playerImage * 12 + 5];
	}

	public static int spriteHalfWidth() {
		return MainMidlet.spriteData[GameCanvas.playerImage * 12 + 4] / 2;
	}

	/** Picks a monster id by the weights of spawnLimits (they add up to 100). */
	public static int pickWeightedIndex() {
		int total = 0;
		for (int i = 0; i < 61; i++)
			total += GameCanvas.spawnLimits[i];
		// Example: weights 0, 30, 70 and a pick of 45 leave 45, then 15, then -55, so index 2 is
		// chosen.
		int pick = MainMidlet.randomInt(total);
		for (int i = 0; i < 61; i++) {
			pick -= GameCanvas.spawnLimits[i];
			if (pick < 0)
				return i;
		}
		return 1;
	}

	/** Reinforcements that come during the level, one each spawnInterval. */
	public static void addSprite(int n) {
		reinforcements += n;
	}

	/**
	 * Places a unit of monster id (in sudden mode raised to the stage's enemy level) on a free
	 * tile of the valid cells, away from the hero. False when there is no room.
	 */
	public static boolean spawnRandomEnemy(int id) {
		if ((id < 1) || (id > GameCanvas.charDefs.length))
			return false;
		if (GameCanvas.suddenMode) {
			// the stage's enemy level picks the member of the family
			int span = GameCanvas.maxEnemyLevel - GameCanvas.minEnemyLevel + 1;
			// The stage's level picks one of the five members of the id's family, clamped to 0..4:
			// with levels 1 to 10 and enemyLevel 6, span 10 gives 5 * 5 / 10 = 2, so id 12 becomes
			// 10 + 2 + 1 = 13.
			int level = (GameCanvas.enemyLevel - GameCanvas.minEnemyLevel) * 5 / span;
			id = ((id - 1) / 5) * 5 + Math.min(4, Math.max(0, level)) + 1;
		}
		int slot = -1;
		// Only the first unitCount + 10 slots are searched, never past 100; a slot is free when
		// its id [2] is 0.
		for (int i = 0; (i < GameCanvas.unitCount + 10) && (i < 100); i++)
			if (GameCanvas.units[i][2] == 0) {
				slot = i;
				break;
			}
		if (slot < 0)
			return false;
		int tw = GameCanvas.tileWidth;
		int th = GameCanvas.tileHeight;
		for (int tries = 0; tries < 50; tries++) {
			int x = MainMidlet.randomInt(GameCanvas.mapWidth);
			int y = MainMidlet.randomInt(GameCanvas.mapHeight);
			int code = GameCanvas.tiles[x][y][0];
			if ((GameCanvas.validCells[x][y] != 1)
					|| ((GameCanvas.tiles[x][y][1] & 96) != 0)
					|| ((code != 0) && ((code < 40) || (code >= 60))))
				continue;
			// Tiles within three tiles of the hero on both axes are skipped.
			if ((Math.abs(x * tw - GameCanvas.playerX) < 3 * tw)
					&& (Math.abs(y * th - GameCanvas.playerY) < 3 * th))
				continue;
			short[] unit = GameCanvas.units[slot];
			for (int k = 0; k < unit.length; k++)
				unit[k] = 0;
			// The unit is centred on the tile with its feet on the tile's bottom edge: with tw 16,
			// x 3 and a half width of 8 it starts at 48 + 8 - 8 = 48.
			unit[0] = (short) (x * tw + tw / 2 - getHalfWidthOf(id));
			unit[1] = (short) (y * th + th - getFootOffsetOf(id));
			unit[2] = (short) id;
			unit[3] = GameCanvas.charDefs[id - 1][2];
			unit[7] = unit[3];
			LevelBuilder.insertSorted((short) slot);
			return true;
		}
		return false;
	}

	/** Units of the goal's range become the ones that must not escape. */
	public static void updateSpecialSprites() {
		GameCanvas.markedCount = 0;
		// At most ten units are marked; the 0x40 in [20] is what moveUnit reads to make them run.
		for (int i = 0; (i < 100) && (GameCanvas.markedCount < 10); i++)
			if ((GameCanvas.units[i][2] > 0) && inGoalRange(GameCanvas.units[i][2])) {
				GameCanvas.markedUnits[GameCanvas.markedCount][0] = (short) i;
				GameCanvas.markedUnits[GameCanvas.markedCount][1] = 0x40;
				GameCanvas.units[i][20] = 0x40;
				GameCanvas.markedCount++;
			}
	}

	// a monster id the level's goal counts: 127 all, above 64 a family of
	// five, else that family
	static boolean inGoalRange(int id) {
		// Example: a target of 72 is family 8, so ids 6..10 count.
		int target = GameCanvas.goalTarget;
		if (target == 127)
			return true;
		if (target > 64)
			target -= 64;
		return (id - 1) / 5 == (target - 1) / 5;
	}

	/** Starts the level set up in GameCanvas: the map, the hero, the units. */
	public static void startLevel() {
		LevelBuilder.restoreState();
		// a challenge's monsters come from its level's set
		if (GameCanvas.suddenMode) {
			LevelBuilder.clearSpawnCounts();
			LevelBuilder.placeLevelMonsters(GameCanvas.monsterSet);
		}
		reinforcements = 0;
		GameCanvas.roomCellCount = 0;
		GameCanvas.gateOpen = true;
		LevelBuilder.initLevel();
		// bones, rubble and the like (sprites 100..109) lie about the floor
		LevelBuilder.spawnRandom((byte) (2 + MainMidlet.randomInt(4)),
				(byte) MainMidlet.randomInt(9), false);
		if (GameCanvas.goalType == 2)
			spawnRandomEnemy(GameCanvas.goalTarget);
		if ((GameCanvas.goalType == 7) || (GameCanvas.goalType == 14))
			updateSpecialSprites();
		LevelBuilder.insertSorted((short) 999);
		// the armour's level and weight, the companion at the hero's side, and a
		// boss or an elite as the goal's leader
		int row = GameCanvas.spellMap[GameCanvas.heroClass - 1][2][GameCanvas.armorLevel - 1];
		int[] armour = GameCanvas.levelValues[row - 1];
		GameCanvas.armorBonus = armour[0];
		GameCanvas.carriedWeight = armour[1];
		GameCanvas.companionActive = 1;
		GameCanvas.bossFlag = 0;
		GameCanvas.eliteFlag = 0;
		if ((GameCanvas.goalType == 2) && (GameCanvas.goalTarget <= 64)) {
			int kind = GameCanvas.charTypes[GameCanvas.charDefs[GameCanvas.goalTarget - 1][0] - 1][1];
			// a leader of a plain family is an elite of it (the texts name nine)
			GameCanvas.bossFlag = (kind == 2) ? 1 : 0;
			GameCanvas.eliteFlag = (kind == 0) ? 1 : 0;
		}
		// recalcStats rebuilds the maximums before the hero is filled to them.
		LevelBuilder.recalcStats();
		heroHealth = GameCanvas.health;
		heroMana = GameCanvas.mana;
		flash[2] = 0;
		GameCanvas.resultType = -1;
		GameCanvas.resultWon = false;
		GameCanvas.spawnCountdown = GameCanvas.spawnInterval;
		GameCanvas.shieldTimer = 0;
		GameCanvas.hasteTimer = 0;
		for (int i = 0; i < 3; i++)
			GameCanvas.eventQueue[i][0][4] = 0;
		// goals 8 and 9 ask the hero to take the gates: they start unheld
		for (int i = 0; (i < GameCanvas.gateCount)
				&& ((GameCanvas.goalType == 8) || (GameCanvas.goalType == 9)); i++)
			GameCanvas.gates[i][7] = 0;
		GameCanvas.gatesAlive = (byte) GameCanvas.countLiveGates();
		// the goal is shown for startDelay seconds before play begins
		GameCanvas.startDelay = 5;
		GameCanvas.textBoxWidth = GameCanvas.screenWidth - 4 * GameCanvas.borderX;
		GameCanvas.textBoxHeight = GameCanvas.screenHeight / 3;
		LevelBuilder.showMessage(LevelBuilder.getCategory(GameCanvas.goalType));
	}

	/** One frame of play. */
	public static void tick() {
		GameCanvas.tickCounter++;
		moveHero();
		for (int i = 0; i < 100; i++)
			if (GameCanvas.units[i][2] > 0)
				moveUnit(i);
		for (int slot = 1; slot < 3; slot++)
			if (GameCanvas.eventCount[slot] > 0) {
				short[] entry = GameCanvas.eventQueue[slot][GameCanvas.eventPos[slot]];
				// Queues 1 and 2 fire on their own clocks: [4] counts frames up to the entry's
				// period [6].
				if (++entry[4] >= entry[6]) {
					entry[4] = 0;
					LevelBuilder.runEvent(slot);
					strike(slot);
					LevelBuilder.advanceFrame(slot);
				}
			}
		// Queue 0 instead counts down the cooldown that cast sets.
		if (GameCanvas.eventQueue[0][GameCanvas.eventPos[0]][4] > 0)
			GameCanvas.eventQueue[0][GameCanvas.eventPos[0]][4]--;
		pickUp();
		ageSprites();
		holdGates();
		if (flash[2] > 0)
			flash[2]--;
		// The timers fall by 128 a frame and may go below zero; only a value above zero counts as
		// running.
		if (GameCanvas.shieldTimer > 0)
			GameCanvas.shieldTimer -= 128;
		if (GameCanvas.hasteTimer > 0)
			GameCanvas.hasteTimer -= 128;
		// One point of mana every fps frames.
		if ((GameCanvas.tickCounter % GameCanvas.fps == 0) && (heroMana < GameCanvas.mana))
			heroMana++;
		LevelBuilder.updateEffects();
		if (--GameCanvas.spawnCountdown <= 0) {
			GameCanvas.spawnCountdown = GameCanvas.spawnInterval;
			if (GameCanvas.suddenMode || (reinforcements > 0)) {
				if (spawnRandomEnemy(pickWeightedIndex()))
					GameCanvas.spawnedEnemies++;
				// A reinforcement is used up even when no tile could be found for it.
				reinforcements--;
			}
			if (GameCanvas.suddenMode && (GameCanvas.enemyLevel < GameCanvas.maxEnemyLevel))
				GameCanvas.enemyLevelCurrent = (short) ++GameCanvas.enemyLevel;
		}
		GameCanvas.currentTime--;
		if (GameCanvas.surviveTimer > 0)
			GameCanvas.surviveTimer--;
		// The goal is tested before the failures, so a frame that meets both ends as a win.
		if (LevelBuilder.isGoalMet(0))
			endLevel(true);
		else if (LevelBuilder.isFailed(0) || (heroHealth <= 0) || (GameCanvas.currentTime <= 0))
			endLevel(false);
	}

	// the arrows move the hero at moveSpeed (twice as fast in haste); walls,
	// monsters and things stop him
	static void moveHero() {
		int dx = 0;
		int dy = 0;
		boolean[] keys = GameCanvas.keyFlags;
		// A later key overrides an earlier one on the same axis: down over up, right over left.
		if (keys[0])
			dy = -1;
		if (keys[1])
			dy = 1;
		if (keys[2])
			dx = -1;
		if (keys[3])
			dx = 1;
		if ((dx == 0) && (dy == 0))
			return;
		// Directions are 0 down, 1 left, 2 right, 3 up; down wins over a side, a side wins over
		// up.
		heroDir = (dy > 0) ? 0 : (dx < 0) ? 1 : (dx > 0) ? 2 : 3;
		heroStep++;
		int speed = GameCanvas.moveSpeed;
		if (GameCanvas.hasteTimer > 0)
			speed *= 2;
		// One pixel at a time and each axis alone, so the hero slides along a wall instead of
		// stopping at it.
		for (int s = 0; s < speed; s++) {
			if ((dx != 0) && !heroBlocked(GameCanvas.playerX + dx, GameCanvas.playerY))
				GameCanvas.playerX += dx;
			if ((dy != 0) && !heroBlocked(GameCanvas.playerX, GameCanvas.playerY + dy)) {
				GameCanvas.playerY += dy;
				// A vertical step shifts the hero's entry (999) in the sorted list with him.
				LevelBuilder.shiftItem((short) 999, dy < 0);
			}
		}
	}

	// the hero's feet: the lower quarter of his image, a little narrower
	static boolean heroBlocked(int x, int y) {
		int w = MainMidlet.spriteData[GameCanvas.playerImage * 12 + 4];
		int foot = spriteFootOffset();
		// Example: an image 24 wide with a foot offset of 32 gives the box x+6..x+18 by
		// y+24..y+31.
		int left = x + w / 4;
		int right = x + w - w / 4;
		int top = y + foot - foot / 4;
		int bottom = y + foot - 1;
		return feetBlocked(left, top, right, bottom, 3)
				|| unitAt(left, top, right, bottom) >= 0;
	}

	// the first unit whose feet overlap the rectangle, or -1
	static int unitAt(int left, int top, int right, int bottom) {
		for (int i = 0; i < 100; i++) {
			short[] u = GameCanvas.units[i];
			if (u[2] <= 0)
				continue;
			int w = getHalfWidthOf(u[2]) * 2;
			int foot = getFootOffsetOf(u[2]);
			// A unit's feet are the lower half of its foot offset, in the middle half of its
			// width; the overlap test is strict.
			if ((u[0] + w / 4 < right) && (u[0] + w - w / 4 > left)
					&& (u[1] + foot / 2 < bottom) && (u[1] + foot > top))
				return i;
		}
		return -1;
	}

	static int distanceToHero(short[] u) {
		int cx = u[0] + getHalfWidthOf(u[2]) - GameCanvas.playerX - spriteHalfWidth();
		int cy = u[1] + getFootOffsetOf(u[2]) - GameCanvas.playerY - spriteFootOffset();
		// Manhattan distance between the unit's and the hero's foot centres.
		return Math.abs(cx) + Math.abs(cy);
	}

	// a unit hits the hero when it is close; by the move type of its family it
	// stands (0), wanders (1) or chases him within five tiles (2)
	static void moveUnit(int i) {
		short[] u = GameCanvas.units[i];
		// While the wait [11] is above zero the unit does nothing else.
		if (u[11] > 0) {
			u[11]--;
			return;
		}
		byte[] def = GameCanvas.charDefs[u[2] - 1];
		int moveType = GameCanvas.charTypes[def[0] - 1][3];
		int distance = distanceToHero(u);
		if (distance < GameCanvas.tileWidth) {
			if (u[6] > 0) {
				u[6]--;
			} else {
				// A second and a half of frames between blows; at 20 fps that is 30.
				u[6] = (short) (GameCanvas.fps * 3 / 2);
				hurtHero(def[3]);
			}
			return;
		}
		// Unmarked units move on even frames only; a marked unit moves every frame whatever its
		// type.
		if (((moveType == 0) || (GameCanvas.tickCounter % 2 != 0)
				|| ((moveType == 2) && (distance > 5 * GameCanvas.tileWidth))) && (u[20] != 0x40))
			return;
		int dx = GameCanvas.playerX + spriteHalfWidth() - u[0] - getHalfWidthOf(u[2]);
		int dy = GameCanvas.playerY + spriteFootOffset() - u[1] - getFootOffsetOf(u[2]);
		if (moveType == 1) {
			// A wanderer takes a new direction every 20 frames, staggered by slot so they do not
			// all turn together.
			if (GameCanvas.tickCounter % 20 == i % 20)
				u[4] = (short) MainMidlet.randomInt(4);
			dx = (u[4] == 1) ? -1 : (u[4] == 2) ? 1 : 0;
			dy = (u[4] == 0) ? 1 : (u[4] == 3) ? -1 : 0;
		}
		if (u[20] == 0x40) {
			// a marked unit runs for the map's edge; there it has escaped
			dx = -1;
			dy = 0;
			// An escaped unit leaves without counting as a kill.
			if (u[0] <= 1) {
				GameCanvas.escapedCount++;
				u[2] = 0;
				LevelBuilder.removeItem((short) i);
				return;
			}
		}
		int sx = (dx > 0) ? 1 : (dx < 0) ? -1 : 0;
		int sy = (dy > 0) ? 1 : (dy < 0) ? -1 : 0;
		for (int s = 0; s < def[4]; s++) {
			if ((sx != 0) && !unitBlocked(u, u[0] + sx, u[1]))
				u[0] += sx;
			if ((sy != 0) && !unitBlocked(u, u[0], u[1] + sy)) {
				u[1] += sy;
				LevelBuilder.shiftItem((short) i, sy < 0);
			}
		}
		u[5]++;
	}

	static boolean unitBlocked(short[] u, int x, int y) {
		int w = getHalfWidthOf(u[2]) * 2;
		int foot = getFootOffsetOf(u[2]);
		int left = x + w / 4;
		int right = x + w - w / 4;
		int bottom = y + foot - 1;
		// Only the bottom row of the feet is tested, and anything above the map's top is blocked.
		return (y < 0) || feetBlocked(left, bottom, right, bottom, 2);
	}

	// feet from left to right and top to bottom leave the map, meet a closed
	// gate or touch a blocked sub-cell of the collision layers asked for (see
	// isBlocked)
	static boolean feetBlocked(int left, int top, int right, int bottom, int layers) {
		// Outside the map counts as blocked; inside, only the four corners are tested against the
		// layers.
		if ((left < 0) || (top < 0) || (right >= GameCanvas.mapWidth * GameCanvas.tileWidth)
				|| (bottom >= GameCanvas.mapHeight * GameCanvas.tileHeight))
			return true;
		return gateClosedOn(left, top, right, bottom)
				|| LevelBuilder.isBlocked((short) left, (short) top, layers)
				|| LevelBuilder.isBlocked((short) right, (short) top, layers)
				|| LevelBuilder.isBlocked((short) left, (short) bottom, layers)
				|| LevelBuilder.isBlocked((short) right, (short) bottom, layers);
	}

	/** A monster's blow: the shield stops it, the hero's dodge may. */
	static void hurtHero(int damage) {
		// The dodge chance is a quarter of currentDodge, in percent: 80 gives 20.
		if ((GameCanvas.shieldTimer > 0)
				|| (MainMidlet.randomInt(100) < GameCanvas.currentDodge / 4))
			return;
		heroHealth -= damage;
		GameCanvas.roundDamage += damage;
		if (MainMidlet.hasProgressFlag(4))
			javax.microedition.lcdui.Display.getDisplay(MainMidlet.instance).vibrate(200);
	}

	/** Fire: the chosen spell of queue 0 (A or B), paid with mana. */
	public static void cast() {
		short[] entry = GameCanvas.eventQueue[0][GameCanvas.eventPos[0]];
		if (entry[4] > 0)
			return;
		LevelBuilder.runEvent(0);
		// Mana is tested first, so without enough the strike never runs; mana is paid and the
		// cooldown set only when something was in range.
		if ((heroMana >= GameCanvas.spellCost) && strike(0)) {
			heroMana -= GameCanvas.spellCost;
			entry[4] = entry[6];
		}
	}

	// the event just run (a spell, or a weapon of the shop) hits the nearest
	// unit in its range, and those in its area around it; false when none is
	// in range
	static boolean strike(int slot) {
		int range = GameCanvas.spellRange;
		int power = GameCanvas.spellPower;
		int area = GameCanvas.spellArea;
		int sound = GameCanvas.spellSound;
		// a spell of the hero's is stronger by his points in its element (spellEffect)
		if ((slot == 0) && (GameCanvas.eventKind == 1))
			power += GameCanvas.elementPoints[GameCanvas.eventPos[0]][GameCanvas.spellEffect];
		if (GameCanvas.eventKind == 200) {
			int[] item = GameCanvas.itemTable[GameCanvas.eventTextId];
			power = item[0];
			range = item[1];
			area = item[2];
			sound = item[4];
		}
		int target = -1;
		// The range is scaled by scaleNum / scaleDen: 40 at 3 / 2 reaches 60. A unit at exactly
		// the best distance replaces it, so ties go to the later slot.
		int best = range * LevelBuilder.scaleNum / LevelBuilder.scaleDen;
		for (int i = 0; i < 100; i++)
			if ((GameCanvas.units[i][2] > 0) && (distanceToHero(GameCanvas.units[i]) <= best)) {
				best = distanceToHero(GameCanvas.units[i]);
				target = i;
			}
		if (target < 0)
			return false;
		if (slot == 0)
			MainMidlet.triggerSound(sound);
		short[] t = GameCanvas.units[target];
		flash[0] = t[0] + getHalfWidthOf(t[2]);
		flash[1] = t[1] + getAltItemIndex(t[2]);
		flash[2] = 3;
		for (int i = 0; i < 100; i++) {
			short[] u = GameCanvas.units[i];
			// The area is measured between top-left corners, from the target; the target itself is
			// always rolled for, whatever the area.
			if ((u[2] <= 0) || ((i != target) && (Math.abs(u[0] - t[0]) + Math.abs(u[1] - t[1]) > area)))
				continue;
			// Each unit rolls its own hit; a miss is counted and skips it.
			if (LevelBuilder.rollHit() == 0) {
				GameCanvas.roundMisses++;
				continue;
			}
			GameCanvas.roundHits++;
			u[3] -= GameCanvas.attackPower + power;
			if (u[3] <= 0)
				kill(i);
		}
		return true;
	}

	/** A unit dies: it counts, may drop something, and leaves the map. */
	static void kill(int i) {
		short[] u = GameCanvas.units[i];
		int id = u[2];
		byte[] def = GameCanvas.charDefs[id - 1];
		int kind = GameCanvas.charTypes[def[0] - 1][1];
		if (inGoalRange(id))
			GameCanvas.killCount++;
		if (kind > 0) {
			GameCanvas.specialKills++;
			int slot = LevelBuilder.findFreeSlot();
			GameCanvas.pendingSpawnType = (slot >= 0) ? LevelBuilder.pickSpawnIndex(slot)
					: LevelBuilder.pickSpawnType();
			GameCanvas.attackTick = GameCanvas.tickCounter;
		}
		if (def[0] == 3)
			GameCanvas.skeletonKills++;
		GameCanvas.experience += def[5];
		// A big gain may raise several levels in one kill.
		while (GameCanvas.experience >= LevelBuilder.triangleSum(GameCanvas.charLevel)) {
			GameCanvas.charLevel++;
			LevelBuilder.addMessageLines(MainMidlet.getText(30) + ": " + GameCanvas.charLevel, 1);
		}
		LevelBuilder.chooseAttack(i);
		// Clearing the id frees the slot for spawnRandomEnemy and hides the unit from every loop
		// over units.
		u[2] = 0;
		LevelBuilder.removeItem((short) i);
	}

	// the hero takes an unheld gate room by walking into it; monsters in a
	// held one wear it down (its count in [5] and [6]) until it falls
	static void holdGates() {
		int tx = (GameCanvas.playerX + spriteHalfWidth()) / GameCanvas.tileWidth;
		int ty = (GameCanvas.playerY + spriteFootOffset()) / GameCanvas.tileHeight;
		for (int i = 0; i < GameCanvas.gateCount; i++) {
			byte[] gate = GameCanvas.gates[i];
			boolean hero = (tx >= gate[0]) && (tx <= gate[2]) && (ty >= gate[1]) && (ty <= gate[3]);
			if ((gate[7] == 0) && hero && ((GameCanvas.goalType == 8) || (GameCanvas.goalType == 9)))
				gate[7] = 1;
			// Monsters wear a room down only while the hero is outside it.
			for (int u = 0; (u < 100) && (gate[7] == 1) && !hero; u++) {
				short[] unit = GameCanvas.units[u];
				if (unit[2] <= 0)
					continue;
				int ux = (unit[0] + getHalfWidthOf(unit[2])) / GameCanvas.tileWidth;
				int uy = (unit[1] + getFootOffsetOf(unit[2])) / GameCanvas.tileHeight;
				if ((ux >= gate[0]) && (ux <= gate[2]) && (uy >= gate[1])
						&& (uy <= gate[3]) && (GameCanvas.tickCounter % GameCanvas.fps == 0)) {
					// The hold count lives in two bytes, gate[5] the units and gate[6] the
					// hundreds; each second every monster in the room takes 100 off, so 330 (30
					// and 3) becomes 230 (30 and 2), and at zero or below the room is unheld.
					int count = gate[5] + 100 * gate[6] - 100;
					gate[5] = (byte) (Math.max(0, count) % 100);
					gate[6] = (byte) (Math.max(0, count) / 100);
					if (count <= 0)
						gate[7] = 0;
				}
			}
		}
		GameCanvas.gatesAlive = (byte) GameCanvas.countLiveGates();
	}

	// a pickup or a tower lasts its time (sprites[i][3] frames); the gate (93)
	// opens or closes when its time runs out
	static void ageSprites() {
		for (int i = 0; i < 200; i++) {
			short[] s = GameCanvas.sprites[i];
			// A timer of zero or less never runs out; a sprite 93 toggles the gate once when its
			// timer reaches zero and then stays, as does 92.
			if ((s[4] == 0) || (s[3] <= 0) || (--s[3] > 0))
				continue;
			if (s[2] == 93)
				GameCanvas.gateOpen = !GameCanvas.gateOpen;
			else if (s[2] != 92) {
				s[4] = 0;
				// Sprites sit in the sorted list at 100 + their index.
				LevelBuilder.removeItem((short) (100 + i));
			}
		}
	}

	// a closed gate stands in the way with its whole image
	static boolean gateClosedOn(int left, int top, int right, int bottom) {
		for (int i = 0; (i < 200) && !GameCanvas.gateOpen; i++) {
			short[] s = GameCanvas.sprites[i];
			if ((s[4] != 0) && (s[2] == 93) && (right >= s[0]) && (bottom >= s[1])
					&& (left < s[0] + MainMidlet.spriteData[65 * 12 + 4])
					&& (top < s[1] + MainMidlet.spriteData[65 * 12 + 5]))
				return true;
		}
		return false;
	}

	// the hero takes a drop or pickup he stands on
	static void pickUp() {
		int cx = GameCanvas.playerX + spriteHalfWidth();
		int cy = GameCanvas.playerY + spriteFootOffset();
		for (int i = 0; i < 200; i++) {
			short[] s = GameCanvas.sprites[i];
			// Only types 500..798 can be taken; the hero's foot centre must be within half a tile
			// of the point a quarter tile into the sprite.
			if ((s[4] != 0) && (s[2] >= 500) && (s[2] < 799)
					&& (Math.abs(s[0] + GameCanvas.tileWidth / 4 - cx) < GameCanvas.tileWidth / 2)
					&& (Math.abs(s[1] + GameCanvas.tileHeight / 4 - cy) < GameCanvas.tileHeight / 2))
				LevelBuilder.applyChoice(i);
		}
	}

	/** The level ends: won or lost, the result is shown and the progress counted. */
	static void endLevel(boolean won) {
		// 64 marks a death, 32 any other end.
		GameCanvas.resultType = (!won && (heroHealth <= 0)) ? 64 : 32;
		GameCanvas.resultWon = won;
		MainMidlet.refreshClips();
		MainMidlet.triggerSound(won ? 12 : 13);
		if (won) {
			int target = GameCanvas.currentLevel - 1;
			if ((target >= 0) && !GameCanvas.suddenMode) {
				// 2 marks a won target; the next one opens (0) only if it was locked (1).
				GameCanvas.mapTargets[target][2] = 2;
				if (target + 1 < GameCanvas.mapTargets.length) {
					if (GameCanvas.mapTargets[target + 1][2] == 1)
						GameCanvas.mapTargets[target + 1][2] = 0;
					GameCanvas.unlockedLevels[target] = 1;
				}
				GameCanvas.mapsVisited++;
				GameCanvas.levelNumber = LevelBuilder.advanceLevel(GameCanvas.levelNumber);
				GameCanvas.phaseProgress[GameCanvas.phase > 0 ? GameCanvas.phase - 1 : 0]++;
				if (GameCanvas.highestLevel < GameCanvas.currentLevel)
					GameCanvas.highestLevel = GameCanvas.currentLevel;
			}
			if (GameCanvas.suddenMode) {
				// a won stage opens the next one on the challenge's map
				GameCanvas.mapTargets[GameCanvas.stageIndex++][2] = 2;
				if (GameCanvas.stageIndex < GameCanvas.stageCount)
					GameCanvas.mapTargets[GameCanvas.stageIndex][2] = 0;
			}
		} else if ((GameCanvas.currentLevel > 0) && !GameCanvas.suddenMode) {
			// 3 marks a lost target.
			GameCanvas.mapTargets[GameCanvas.currentLevel - 1][2] = 3;
			LevelBuilder.saveState();
		} else if (GameCanvas.suddenMode)
			GameCanvas.mapTargets[GameCanvas.stageIndex][2] = 3;
		GameCanvas.pendingMusic = 1;
		GameCanvas.textBoxMain = GameCanvas.createTextBox(GameCanvas.screenWidth - 4
				* GameCanvas.borderX, GameCanvas.screenHeight / 3, 5, 0xbe, 0);
		GameCanvas.appendText(GameCanvas.textBoxMain, MainMidlet.getText(131098
				+ LevelBuilder.getCategory(GameCanvas.goalType)) + "\n\n", GameCanvas.whiteStyle);
		GameCanvas.appendText(GameCanvas.textBoxMain, MainMidlet.getText(won ? 131106 : 131097),
				GameCanvas.whiteStyle);
		GameCanvas.setState(5);
	}

	/** The world map of a new campaign: the first target open, the others locked. */
	static void resetMap() {
		for (int i = 0; i < GameCanvas.campaignTargets.length; i++)
			GameCanvas.campaignTargets[i][2] = (i == 0) ? 0 : 1;
	}

	/** Writes the hero's progress to record store 2. */
	public static void saveGame() {
		// The order and widths here are the save format: loadGame reads the same fields in the
		// same order, so a change must be made in both.
		MainMidlet.resetWriteBuffer();
		try {
			java.io.DataOutputStream w = MainMidlet.writer;
			w.writeShort(GameCanvas.heroClass);
			w.writeShort(GameCanvas.charLevel);
			w.writeInt(GameCanvas.experience);
			w.writeInt(GameCanvas.statPoints);
			w.writeShort(GameCanvas.spellLevelA);
			w.writeShort(GameCanvas.spellLevelB);
			w.writeShort(GameCanvas.armorLevel);
			w.writeShort(GameCanvas.companionLevel);
			w.writeShort(GameCanvas.baseDodge);
			w.writeShort(GameCanvas.baseAccuracy);
			w.writeShort(GameCanvas.baseHealth);
			w.writeShort(GameCanvas.baseMana);
			w.writeInt(GameCanvas.mapsVisited);
			w.writeInt(GameCanvas.levelNumber);
			w.writeInt(GameCanvas.currentLevel);
			w.writeInt(GameCanvas.highestLevel);
			w.writeInt(GameCanvas.lastLevel);
			w.writeInt(GameCanvas.playthrough);
			w.writeInt(GameCanvas.tier);
			for (int i = 0; i < 20; i++)
				w.writeByte(GameCanvas.upgrades[i]);
			for (int i = 0; i < 10; i++)
				w.writeByte(GameCanvas.elementPoints[i / 5][i % 5]);
			for (int i = 0; i < 4; i++)
				w.writeBoolean(GameCanvas.slotFilled[i]);
			for (int i = 0; i < GameCanvas.campaignTargets.length; i++)
				w.writeByte(GameCanvas.campaignTargets[i][2]);
			for (int i = 0; i < GameCanvas.unlockedLevels.length; i++)
				w.writeByte(GameCanvas.unlockedLevels[i]);
			for (int i = 0; i < 3; i++)
				w.writeInt(GameCanvas.phaseProgress[i]);
		} catch (java.io.IOException e) {
		}
		MainMidlet.flushWriteBuffer(2);
	}

	/** Reads the saved game back; without one the progress is that of a fresh start. */
	public static void loadGame() {
		MainMidlet.reader = null;
		MainMidlet.openReadBuffer(2);
		if (MainMidlet.reader == null) {
			GameCanvas.highestLevel = 0;
			GameCanvas.lastLevel = 0;
			GameCanvas.currentLevel = 0;
			resetMap();
			for (int i = 0; i < 3; i++)
				GameCanvas.phaseProgress[i] = 0;
			return;
		}
		try {
			java.io.DataInputStream r = MainMidlet.reader;
			// Mirrors saveGame field for field; a read that throws partway leaves every later
			// field at the value it had before loading.
			GameCanvas.heroClass = r.readShort();
			GameCanvas.charLevel = r.readShort();
			GameCanvas.experience = r.readInt();
			GameCanvas.statPoints = r.readInt();
			GameCanvas.spellLevelA = r.readShort();
			GameCanvas.spellLevelB = r.readShort();
			GameCanvas.armorLevel = r.readShort();
			GameCanvas.companionLevel = r.readShort();
			GameCanvas.baseDodge = r.readShort();
			GameCanvas.baseAccuracy = r.readShort();
			GameCanvas.baseHealth = r.readShort();
			GameCanvas.baseMana = r.readShort();
			GameCanvas.mapsVisited = r.readInt();
			GameCanvas.levelNumber = r.readInt();
			GameCanvas.currentLevel = r.readInt();
			GameCanvas.highestLevel = r.readInt();
			GameCanvas.lastLevel = r.readInt();
			GameCanvas.playthrough = r.readInt();
			GameCanvas.tier = r.readInt();
			for (int i = 0; i < 20; i++)
				GameCanvas.upgrades[i] = r.readByte();
			for (int i = 0; i < 10; i++)
				GameCanvas.elementPoints[i / 5][i % 5] = r.readByte();
			for (int i = 0; i < 4; i++)
				GameCanvas.slotFilled[i] = r.readBoolean();
			for (int i = 0; i < GameCanvas.campaignTargets.length; i++)
				GameCanvas.campaignTargets[i][2] = r.readByte();
			for (int i = 0; i < GameCanvas.unlockedLevels.length; i++)
				GameCanvas.unlockedLevels[i] = r.readByte();
			for (int i = 0; i < 3; i++)
				GameCanvas.phaseProgress[i] = r.readInt();
		} catch (java.io.IOException e) {
		}
	}
}
