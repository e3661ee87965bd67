import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
	public static short accuracy;
	public static short activeEventSlot;
	public static boolean allTargetsOpen;
	public static int animatorIndex;
	public static int armorBonus;
	public static int armorBonusHeight;
	public static int armorBonusTop;
	public static int armorBonusY;
	public static int armorBoxHeight;
	public static int armorIconHeight;
	public static int armorIconTop;
	public static short armorLevel;
	public static int armorNameTop;
	public static int armorTop;
	public static int arrowBottom;
	public static int arrowLeft;
	public static int arrowTop;
	public static int arrowWidth;
	public static short attackPower;
	public static int attackTick;
	public static int backgroundImage;
	public static int backgroundOverlay;
	public static int barBlockHeight;
	public static int barLabelHeight;
	public static int barTextHeight;
	public static int barTop;
	public static int barWidth;
	public static int baseAccuracy;
	public static int baseDodge;
	public static short baseHealth;
	public static short baseMana;
	public static int bestTime;
	public static short[] bitMasks = { 128, 64, 32, 16, 8, 4, 2, 1 };
	public static int bonusCounter;
	public static int bonusHeight;
	public static int bonusTop;
	public static int borderX;
	public static int borderY;
	public static int bossFlag;
	public static int buttonHeight;
	public static int cameraIndex;
	public static int cameraSpeed;
	public static short cameraTargetCount;
	public static short[] cameraTargetX;
	public static short[] cameraTargetY;
	public static int cameraTimer;
	public static int carriedWeight;
	public static int charLevel;
	public static boolean choicePending;
	public static int classStatE;
	public static int classStatF;
	public static byte[][][] collisionBits;
	public static int comboCounter;
	public static int companionActive;
	public static int companionBoxTop;
	public static int companionIconHeight;
	public static int companionIconTop;
	public static short companionLevel;
	public static int companionNameTop;
	public static int companionTop;
	public static boolean continuing;
	public static short currentAccuracy;
	public static short currentDodge;
	public static int currentLevel;
	public static int currentTime;
	public static int cursorCol;
	public static int cursorFlag;
	public static int cursorRow;
	public static short dodge;
	public static int doubleBoost;
	public static int drawCount;
	public static short[] drawOrder;
	public static int dropChance;
	public static byte easyRoomWeight;
	public static int[][] elementPoints = new int[2][5];
	public static int eliteFlag;
	public static int endDelay;
	public static int enemyLevel;
	public static short enemyLevelCurrent;
	public static short enemyLevelMin;
	public static int enemySpawned;
	public static int enemyTotal;
	public static int escapedCount;
	public static short[] eventCount;
	public static int eventKind;
	public static short[] eventPos;
	public static short[][][] eventQueue;
	public static int eventSlotCount;
	public static int eventStart;
	public static short eventTextId;
	public static boolean exitFlag;
	public static int experience;
	public static byte[] floorTiles = { -1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 0 };
	public static int[] fontMetrics;
	public static Font[] fonts;
	public static int fps = 10;
	public static int gameMode;
	public static int gamePhase;
	public static int gateCount;
	public static short[][] gateEffects;
	public static boolean gateOpen;
	public static byte[][] gates;
	public static byte gatesAlive;
	public static int goalCount;
	public static int goalModeAlt;
	public static int goalParamAlt;
	public static int goalParamAltX;
	public static int goalParamX;
	public static int goalTarget;
	public static int goalType;
	public static int groupCount;
	public static short[][] groupIds = new short[2][12];
	public static int[][] groupKinds = new int[2][12];
	public static int[][] groupLevels = new int[2][12];
	public static int[] groupMode = new int[2];
	public static int[] groupOwner = new int[2];
	public static int[] groupSize = new int[2];
	public static byte hardRoomWeight;
	public static int hasteTimer;
	public static short health;
	public static short heroClass;
	public static int highestLevel;
	public static int[] highlightStyle;
	public static int hintVisible;
	public static int infoBottom;
	public static int infoBoxHeight;
	public static int infoBoxWidth;
	public static int infoBoxX;
	public static int infoBoxY;
	public static int infoHeight;
	public static int[] infoStyle;
	public static int interactiveCount;
	public static int interactiveSpawned;
	public static int interactiveTotal;
	public static short interactiveValue;
	public static short[][] interactives;
	public static int itemSet;
	public static short[][] items;
	public static boolean[] keyFlags;
	public static int killCount;
	public static int lastLevel;
	public static int levelFlags;
	public static int levelMusic;
	public static int levelNumber;
	public static short levelTime;
	public static int listHeight;
	public static int listLeft;
	public static int listTop;
	public static boolean loadPending;
	public static GameCanvas loader;
	public static short mana;
	public static int mapHeight;
	public static int mapWidth;
	public static int mapsVisited;
	public static int markedCount;
	public static short[][] markedUnits;
	public static int maxEnemyLevel;
	public static int mediumRoomWeight;
	public static int menuContentHeight;
	public static boolean menuFlag;
	public static int menuHeight;
	public static short[][] messageState;
	public static String[] messages;
	public static int minEnemyLevel;
	public static int monsterGroup;
	public static int monsterSet;
	public static short moveSpeed;
	public static short moveSpeedBase;
	public static short npcDelay;
	public static int npcSpawned;
	public static int npcTotal;
	public static short npcValue;
	public static int[] palette;
	public static int panelLeft;
	public static int panelTop;
	public static int panelWidth;
	public static boolean pausedFlag;
	public static int pendingMusic;
	public static int pendingSpawnType;
	public static int phase;
	public static int[] phaseProgress = new int[3];
	public static int platformId = 0;
	public static int playerImage = 116;
	public static short playerX;
	public static short playerY;
	public static int playthrough;
	public static int powerBoost;
	public static int rangeChance;
	public static int rangeFrom;
	public static int rangeTo;
	public static int[] records = new int[7];
	public static int regionCount;
	public static byte[][] regions;
	public static int reloadTotal;
	public static int resultType;
	public static boolean resultWon;
	public static int resumeMode;
	public static int resumeStep;
	public static int roomCellCount;
	public static short[][] roomCells = new short[20][5];
	public static int roomShrinkChance;
	public static int roundDamage;
	public static int roundHits;
	public static int roundMisses;
	public static int rowHeight;
	public static int savedAccuracy;
	public static short savedArmorLevel;
	public static int savedCharLevel;
	public static short savedCompanionLevel;
	public static int savedDodge;
	public static int[][] savedElementPoints = new int[2][5];
	public static int savedExperience;
	public static int savedMapsVisited;
	public static boolean[] savedSlotFilled = new boolean[4];
	public static short savedSpellLevelA;
	public static short savedSpellLevelB;
	public static int savedStatPoints;
	public static int savedTime;
	public static int[] savedUpgrades = new int[20];
	public static int schematicTotal;
	public static byte[] scratchBytes;
	public static int screenHeight;
	public static int screenMode;
	public static int screenWidth;
	public static boolean scriptDone;
	public static boolean scriptEnding;
	public static int scriptId;
	public static boolean scriptPause;
	public static boolean scriptRunning;
	public static int scriptStep;
	public static int scriptTimer;
	public static int selectedChar;
	public static int selectedIndex;
	public static int shadeType;
	public static int shieldTimer;
	public static int shopBorderX;
	public static int shopBorderY;
	public static int shopColumnLeft;
	public static int shopColumnWidth;
	public static int shopFooterHeight;
	public static int shopGap;
	public static int shopIconLeft;
	public static int shopIconWidth;
	public static int shopRowHeight;
	public static int shopRowsBottom;
	public static int shopRowsTop;
	public static int shopSpare;
	public static int shopTabLeft;
	public static int shopTabWidth;
	public static int shopTitleHeight;
	public static int shopTitleTop;
	public static int skeletonKills;
	public static boolean[] slotFilled = new boolean[4];
	public static int[] smallStyle;
	public static int spawnCountdown;
	public static byte[] spawnCounts = new byte[61];
	public static short spawnInterval;
	public static byte[] spawnLimits = new byte[61];
	public static boolean spawnTriggered;
	public static int spawnedEnemies;
	public static int specialKills;
	public static short spellArea;
	public static int spellBarTop;
	public static int spellBoxTop;
	public static short spellCost;
	public static short spellDelay;
	public static short spellDuration;
	public static short spellEffect;
	public static int spellIconHeight;
	public static int spellIconTop;
	public static short spellIndex;
	public static int spellInfoTop;
	public static short spellLevelA;
	public static short spellLevelB;
	public static int spellNameTop;
	public static int spellPointsLabelTop;
	public static int spellPointsTop;
	public static short spellPower;
	public static short spellRange;
	public static short spellSound;
	public static short spellSpeed;
	public static int spellTop;
	public static int spriteCount;
	public static short[][] sprites;
	public static int stageCount;
	public static int stageIndex;
	public static int startDelay;
	public static int startRoom;
	public static int statPoints;
	public static int[] stats = new int[7];
	public static boolean statsPending;
	public static boolean suddenMode;
	public static int suddenScore;
	public static int suddenTime;
	public static short surviveTimer;
	public static int tabHeight;
	public static short textBarHeight;
	public static Vector textBoxArmor;
	public static Vector textBoxBonus;
	public static int textBoxHeight;
	public static Vector textBoxInfo;
	public static Vector textBoxMain;
	public static int textBoxWidth;
	public static int textBoxX;
	public static int textBoxY;
	public static int[] textStyle;
	public static int tickCounter;
	public static int tier;
	public static int tileHeight = 24;
	public static int tileWidth = 24;
	public static byte[][][] tiles;
	public static int timeLimit;
	public static short timedTargetA;
	public static short timedTargetB;
	public static int tradeArrowTop;
	public static int tradeBottomHeight;
	public static int tradeBottomLabelTop;
	public static int tradeBottomTop;
	public static int tradeButtonHeight;
	public static int tradeLabelTop;
	public static int tradeListTop;
	public static int tradeLowerHeight;
	public static int tradeLowerLabelTop;
	public static int tradeLowerTop;
	public static int tradeScrollTop;
	public static int tradeTitleTop;
	public static int trapTotal;
	public static int unitCount;
	public static short[][] units;
	public static int[] unlockedLevels = new int[20];
	public static int[] upgrades = new int[20];
	public static byte[][] validCells;
	public static boolean validMarked;
	public static int viewHeight;
	public static int weaponTotal;
	public static int[] whiteStyle;

	// the game's data: per class dodge, accuracy, health, mana and two class
	// values
	public static short[][] classStats = { { 60, 70, 120, 40, 1, 0 },
			{ 50, 60, 80, 100, 2, 0 }, { 70, 65, 100, 60, 3, 0 } };
	// the classes on the hero panel and their levels
	public static short[] partyKinds = { 1, 2, 3 };
	public static int[] partyLevels = { 1, 1, 1 };
	// presets: unlocked by (1 always, n by unlockedLevels[n - 2]), class,
	// level, dodge, accuracy, spell A, spell B, armour and companion levels,
	// upgrades 0, 3, 6, 1, 4 and 7
	public static short[][] presetLevels = {
			{ 1, 1, 5, 62, 72, 3, 2, 2, 2, 1, 0, 0, 1, 0, 0 },
			{ 1, 2, 5, 52, 62, 3, 2, 2, 2, 1, 0, 0, 0, 1, 0 },
			{ 1, 3, 5, 72, 67, 3, 2, 2, 2, 0, 1, 0, 1, 0, 0 },
			{ 2, 1, 10, 66, 76, 6, 5, 5, 4, 2, 1, 0, 1, 1, 0 },
			{ 3, 2, 10, 56, 66, 6, 5, 5, 4, 2, 1, 0, 1, 0, 1 },
			{ 4, 3, 10, 76, 71, 6, 5, 5, 4, 1, 1, 1, 1, 1, 0 },
			{ 5, 1, 15, 70, 80, 9, 8, 8, 7, 3, 1, 1, 2, 1, 1 },
			{ 6, 2, 15, 60, 70, 9, 8, 8, 7, 2, 2, 1, 2, 1, 1 },
			{ 7, 3, 15, 80, 75, 9, 8, 8, 7, 2, 1, 2, 1, 2, 1 } };
	// per class, for spell A, spell B, armour and companion, the row (from 1)
	// of each of the 14 levels in spellTable (spells) or levelValues
	public static short[][][] spellMap = new short[3][4][14];
	// per class 28 levels (14 of spell A, 14 of spell B): the element (1..5)
	// a level adds points to, 0 none, 99 any
	public static int[] spellBonuses = new int[84];
	// armour and companion levels: level, weight, attack value
	public static int[][] levelValues = new int[84][3];
	// spells: id, power, range, duration, speed, cost, area, delay, level,
	// effect, sound, cooldown
	public static int[][] spellTable = new int[84][];
	// weapons and skills of the shop upgrades: power, range, area, cooldown,
	// sound
	public static int[][] itemTable = new int[24][];
	public static short[] constants = new short[140];
	// monsters (units), five levels of each family: family, level, health,
	// attack, speed, experience
	public static byte[][] charDefs = new byte[64][];
	// monster families: first id, kind (0 plain, 1 special, 2 boss), sprite,
	// move type
	public static byte[][] charTypes = { { 1, 0, 73, 1 }, { 6, 0, 76, 2 },
			{ 11, 0, 77, 2 }, { 16, 0, 78, 2 }, { 21, 0, 88, 2 },
			{ 26, 0, 89, 1 }, { 31, 0, 90, 2 }, { 36, 0, 101, 0 },
			{ 41, 0, 102, 2 }, { 46, 1, 103, 2 }, { 51, 1, 104, 2 },
			{ 56, 2, 92, 0 }, { 61, 2, 108, 2 } };
	// the map's creatures and objects (sprite ids 160..199): id, move type
	// (0 and 1 block the tile), sprite, share of the base count in percent
	public static short[] monsterIds = { 170, 171, 172, 173, 174, 175, 176,
			177, 190, 191, 192, 170, 173, 174, 175, 176, 177, 190, 192 };
	public static int[] monsterMoveTypes = { 0, 0, 2, 0, 0, 1, 2, 0, 0, 0, 1,
			0, 0, 0, 1, 2, 0, 0, 1 };
	/**
	 * by sprite id less 160 (0..39), the index into the four arrays above, built in the static
	 * block
	 */
	public static int[] monsterTypeIndex = new int[40];
	public static int[] monsterImages = { 19, 23, 24, 26, 27, 31, 35, 25, 33,
			34, 36, 19, 26, 27, 31, 35, 25, 33, 36 };
	public static int[] monsterDensity = { 20, 10, 10, 10, 10, 5, 5, 10, 20,
			10, 10, 20, 10, 10, 10, 5, 10, 10, 10 };
	// units that stand for the towers 10..16 in scripts
	public static int[] towerCharIds = { 56, 57, 58, 59, 60, 61, 62 };
	// the world map: x, y (in 240x320 screen pixels), state (0 open, 1 locked,
	// 2 won, 3 open again after a loss), level type (from 1); its targets lead
	// to the levels 1, 2, 3 ... in turn, as levelNumber grows with each win
	public static int[][] campaignTargets = { { 40, 40, 0, 1 }, { 95, 40, 1, 2 },
			{ 150, 40, 1, 3 }, { 205, 40, 1, 4 }, { 205, 95, 1, 5 }, { 150, 95, 1, 6 },
			{ 95, 95, 1, 7 }, { 40, 95, 1, 8 }, { 40, 150, 1, 9 }, { 95, 150, 1, 10 },
			{ 150, 150, 1, 11 }, { 205, 150, 1, 12 }, { 205, 205, 1, 13 },
			{ 150, 205, 1, 14 }, { 95, 205, 1, 15 }, { 40, 205, 1, 16 }, { 40, 260, 1, 17 },
			{ 95, 260, 1, 18 }, { 150, 260, 1, 19 }, { 205, 260, 1, 20 } };
	// a challenge's map: its stages (x, y, state, stage)
	public static int[][] stageTargets = { { 60, 250, 0, 0 }, { 120, 150, 1, 1 },
			{ 180, 50, 1, 2 } };
	// the map on screen: the campaign's, or the stages of a challenge
	public static int[][] mapTargets = campaignTargets;
	// per level type: level (the layout that is built), item set, monster set,
	// map group, map width, height, start room, goal type, goal count, goal
	// target, goal x, music, script, a second gate's mode (4: placed closed)
	// and tile x, y, the level's neutral creatures and interactive objects
	public static int[][] targetLevels = {
			{ 1, 1, 1, 0, 15, 15, 0, 1, 5, 127, 0, 2, 1, 4, 7, 6, 2, 2 },
			{ 2, 2, 2, 0, 20, 20, 0, 2, 1, 16, 0, 3, 0, 0, 0, 0, 1, 1 },
			{ 3, 3, 3, 0, 15, 15, 0, 8, 1, 127, 0, 4, 0, 0, 0, 0, 1, 1 },
			{ 4, 2, 2, 0, 15, 15, 0, 10, 1, 12, 0, 5, 0, 0, 0, 0, 1, 1 },
			{ 5, 5, 5, 0, 15, 15, 0, 15, 5, 127, 0, 6, 0, 0, 0, 0, 1, 1 },
			{ 6, 57, 6, 0, 20, 20, 0, 4, 1, 4, 7, 7, 0, 0, 0, 0, 1, 1 },
			{ 7, 4, 4, 0, 20, 20, 0, 11, 1, 24, 0, 8, 0, 0, 0, 0, 1, 1 },
			{ 8, 7, 7, 1, 20, 20, 0, 7, 1, 6, 0, 9, 0, 0, 0, 0, 1, 1 },
			{ 9, 8, 8, 1, 15, 15, 0, 12, 1, 12, 3, 10, 0, 0, 0, 0, 1, 1 },
			{ 10, 10, 10, 1, 15, 15, 0, 13, 1, 12, 12, 2, 0, 0, 0, 0, 1, 1 },
			{ 11, 11, 11, 1, 15, 15, 0, 11, 1, 20, 0, 3, 0, 0, 0, 0, 1, 1 },
			{ 12, 58, 12, 1, 15, 15, 0, 6, 1, 47, 0, 4, 0, 0, 0, 0, 1, 1 },
			{ 13, 57, 13, 1, 15, 15, 0, 14, 0, 46, 0, 5, 0, 0, 0, 0, 1, 1 },
			{ 14, 14, 14, 1, 15, 15, 0, 2, 1, 56, 0, 11, 0, 0, 0, 0, 1, 1 },
			{ 15, 15, 15, 2, 15, 15, 0, 9, 2, 127, 0, 6, 0, 0, 0, 0, 1, 1 },
			{ 16, 36, 22, 2, 20, 20, 0, 1, 12, 127, 0, 7, 0, 0, 0, 0, 1, 1 },
			{ 17, 17, 17, 2, 20, 20, 0, 1, 12, 127, 0, 8, 0, 0, 0, 0, 1, 1 },
			{ 18, 18, 18, 2, 20, 20, 0, 2, 1, 61, 0, 9, 0, 0, 0, 0, 1, 1 },
			{ 19, 19, 19, 2, 15, 15, 0, 8, 1, 127, 0, 10, 0, 0, 0, 0, 1, 1 },
			{ 20, 59, 20, 2, 20, 20, 0, 5, 3, 127, 0, 11, 0, 0, 0, 0, 1, 1 } };
	// a sine wave for the floating messages, 64 steps
	public static int[][] waveTable = new int[64][1];
	// scripted scenes: two shorts a step (speaker and line; camera, music
	// and gate bits), 480 ends a scene; row 190 is the choice list
	public static short[][] scripts = new short[191][16];
	public static int[] scriptTextBase = new int[191];

	static {
		// the first level's scene: the hero (the camera goes round the level's
		// creatures), a stranger (on an object), the hero again (the last step
		// opens the gate), then the end
		short[] intro = { 32 + 1, 16, 64 + 2, 12, 32 + 3, 2048, 480 };
		// the intro's 7 shorts fill the start of scene 0's 16
		System.arraycopy(intro, 0, scripts[0], 0, intro.length);
		scriptTextBase[0] = 196698;
		for (int c = 0; c < 3; c++)
			for (int l = 0; l < 14; l++) {
				// rows from 1, 28 a class: spell A uses 1..14 of the class's block and spell B
				// 15..28, so class 2 (c = 1) spell B's first level is row 43; armour and companion
				// read the same numbers in levelValues
				spellMap[c][0][l] = (short) (1 + c * 28 + l);
				spellMap[c][1][l] = (short) (15 + c * 28 + l);
				spellMap[c][2][l] = (short) (1 + c * 28 + l);
				spellMap[c][3][l] = (short) (15 + c * 28 + l);
				// the last level (l = 13) adds to any element; spell A's levels 3, 6, 9, 12 add to
				// an element that turns with level and class (class 1: 1, 2, 3, 4), spell B's
				// levels 2, 5, 8, 11 the same from two elements on (class 1 starts at 3)
				spellBonuses[c * 28 + l] = (l == 13) ? 99 : ((l % 3 == 2) ? 1 + (l / 3 + c) % 5 : 0);
				spellBonuses[c * 28 + 14 + l] = (l == 13) ? 99 : ((l % 3 == 1) ? 1 + (l / 3 + c + 2) % 5 : 0);
			}
		for (int i = 0; i < 84; i++) {
			int l = i % 14;
			// the 14 levels repeat in each block of 28: level 5 (l = 4) has weight 6 and attack 11
			levelValues[i][0] = l + 1;
			levelValues[i][1] = 2 + l;
			levelValues[i][2] = 3 + 2 * l;
			// a level-5 spell has power 16, range 84 and cost 5; the first half of each block
			// (spell A) has area 0, the second half 24
			int[] spell = { i, 4 + 3 * l, 60 + 6 * l, 3, 8, 3 + l / 2,
					(i % 28 < 14) ? 0 : 24, 0, l + 1, i % 5, 15 + i % 6, 6 };
			spellTable[i] = spell;
		}
		for (int i = 0; i < 24; i++) {
			// three tiers by i % 3: power 3, 5, 7, range 48, 60, 72, cooldown 30, 25, 20; odd
			// items have area 20
			int[] item = { 3 + 2 * (i % 3), 48 + 12 * (i % 3), i % 2 * 20,
					30 - 5 * (i % 3), 15 + i % 6 };
			itemTable[i] = item;
		}
		for (int i = 0; i < 6; i++) {
			// four runs of six: 10..60, 5..30, 10..60, and 10..20 in steps of 2
			constants[26 + i] = (short) (10 + 10 * i);
			constants[46 + i] = (short) (5 + 5 * i);
			constants[85 + i] = (short) (10 + 10 * i);
			constants[102 + i] = (short) (10 + 2 * i);
		}
		constants[93] = 10;
		constants[99] = 2;
		constants[112] = 4;
		constants[113] = 150;
		constants[130] = 8;
		constants[133] = 5;
		for (int i = 0; i < 64; i++) {
			// five levels a family: i = 7 is family 2's third level, with level 5, health 26,
			// attack 4, speed 3 and experience 4; the largest values still fit a byte
			int f = i / 5;
			int l = i % 5;
			byte[] def = { (byte) (f + 1), (byte) (1 + l + 2 * f),
					(byte) (10 + 6 * l + 4 * f), (byte) (2 + l + f / 2),
					(byte) (2 + f % 3), (byte) (1 + l + f) };
			charDefs[i] = def;
		}
		// where an id appears twice the later index wins: 170 gets 11
		for (int t = 0; t < monsterIds.length; t++)
			monsterTypeIndex[monsterIds[t] - 160] = t;
		// one sine period over 64 steps, scaled to -100..100: step 16 is 100, step 48 is -100
		for (int i = 0; i < 64; i++)
			waveTable[i][0] = (int) (100 * Math.sin(i * Math.PI / 32));
	}

	public Thread thread;
	public boolean gameActive;
	public int progress;

	// the state the thread runs (see enterState) and the one it goes to next
	static int state = 0;
	static int nextState = -1;
	static boolean loading = false;

	/**
	 * keys pressed and not yet handled, oldest first
	 */
	static int[] keyQueue = new int[8];
	static int keyCount = 0;
	static int heldKey = 0;
	/**
	 * -1 while no pointer press waits
	 */
	static int pointerX = -1;
	static int pointerY = -1;

	// the target the world map's cursor is on, the state the menu was opened
	// from, the camera's top left corner in the level
	static int mapCursor = 0;
	static int pausedState = 81;
	/**
	 * -1 makes moveCamera jump straight to the hero
	 */
	static int cameraX = -1;
	static int cameraY = 0;
	static int backgroundFrame = 0;
	// the hero panels' tab (0 the hero and the way to the shop, 1 spell A,
	// 2 spell B, 3 companion and armour) and how far it is scrolled
	static int panelMode = 0;
	static ScreenTransition transition = null;
	static int menuScroll = 0;

	// per text area: x, y, width, height, anchor flags, bounds x, y, width,
	// height, step x, step y, speed (ms a step), always scroll, scroll x,
	// scroll y, text width, text height
	int[][] textAreas = new int[5][17];
	/**
	 * when each text area last scrolled, in ms
	 */
	long[] textAreaTimes = new long[5];

	public GameCanvas(MainMidlet midlet) {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		loader = this;
	}

	protected void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	public void run() {
		// only state 3 ends the loop; setState(3) writes state directly, so the thread stops at
		// the next check without enterState
		while (state != 3) {
			long start = System.currentTimeMillis();
			// a requested state is entered here, on this thread at the start of a frame, so a
			// setState from the loader thread or from a tick never runs enterState halfway through
			// one
			if (nextState >= 0) {
				state = nextState;
				nextState = -1;
				enterState();
			}
			tick();
			repaint();
			// a frame is 1000 / fps ms (100 at 10 fps) less the time this one took; at least 5 ms
			// is slept even after an overrun
			long wait = 1000 / fps - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	// the states: 1 loading, 2 menus, 3 leaving, 4 a level, 5 its result,
	// 10 the more-games list, 81 the world map, 82 the hero panels, 83 the
	// shop, 144 on to the map (a loaded game or a level left), 176 the hero
	// choice panel
	void enterState() {
		// input is on in every state but loading
		if (state != 1)
			MainMidlet.enableInput();
		// the menus' back history is kept only while in the menus
		if (state != 2)
			MainMidlet.screenHistory.removeAllElements();
		switch (state) {
		case 1:
			progress = 0;
			loading = true;
			new Thread() {
				public void run() {
					load();
				}
			}.start();
			break;
		case 4:
			gameActive = true;
			break;
		case 10:
			// the more-games list of launch mode 2
			MainMidlet.showScreen(12);
			setState(2);
			break;
		case 5:
			gameActive = false;
			break;
		case 81:
			gameActive = false;
			if (suddenMode && resultWon && (stageIndex >= stageCount)) {
				// the challenge's last stage is won: it ends in the main menu
				suddenMode = false;
				mapTargets = campaignTargets;
				MainMidlet.showScreen(0);
				setState(2);
				break;
			}
			LevelBuilder.resetCursor(0);
			LevelBuilder.layoutPanel(0);
			// a cursor left on a locked target goes back to the first
			if (mapTargets[mapCursor][2] == 1)
				mapCursor = 0;
			LevelBuilder.showTargetInfo(mapCursor);
			break;
		case 144:
			// heroClass 0 after a load means there was no saved game
			if (loadPending && (heroClass == 0)) {
				// no saved game: a fresh start, from the choice of a hero
				loadPending = false;
				LevelBuilder.setPhase(1);
				setState(176);
				break;
			}
			if (loadPending) {
				loadPending = false;
				mapTargets = campaignTargets;
				// the save slots' flags are held aside over initArrays and put back
				boolean[] filled = slotFilled;
				LevelBuilder.initArrays();
				slotFilled = filled;
				dodge = (short) baseDodge;
				accuracy = (short) baseAccuracy;
				gameMode = 1;
				suddenMode = false;
				LevelBuilder.refreshSpawns();
			}
			statsPending = false;
			gameActive = false;
			setState(81);
			break;
		case 176:
			LevelBuilder.resetCursor(0);
			LevelBuilder.layoutPanel(0);
			break;
		}
	}

	// runs on its own thread so that the progress bar is drawn meanwhile
	void load() {
		MainMidlet.loadLangFile();
		MainMidlet.selectLanguage(System.getProperty("microedition.locale"));
		progress = 10;
		MainMidlet.loadLaunchInfo();
		MainMidlet.initClips();
		progress = 20;
		// the start loads every sprite group: menus, map, monsters, hero, panels
		for (int i = 0; i < MainMidlet.sprites.length; i++)
			MainMidlet.spriteData[i * 12 + 11] = 1;
		MainMidlet.loadSprites();
		progress = 100;
		loading = false;
		MainMidlet.showScreen(14);
		setState(2);
	}

	void tick() {
		for (int i = 0; i < textAreas.length; i++)
			scrollTextArea(i);
		// while a transition runs no key is taken from the queue, so presses made meanwhile (up to
		// eight) are handled once it ends
		if ((transition != null) && transition.step())
			return;
		int key = nextKey();
		// the phone's own keys below -4 have no game action but fire (-5)
		int action = (key == -5) ? FIRE : ((key < -4) || (key == 0)) ? 0 : getGameAction(key);
		// the level runs every frame, before the key check below, so it goes on when no key comes;
		// play only sees whether this frame's key was fire
		if ((state == 4) && !MainMidlet.paused)
			play(action == FIRE);
		// a key taken while input is disabled is dropped, not kept
		if ((key == 0) || !MainMidlet.inputEnabled)
			return;
		switch (state) {
		case 2:
			if (key == -6)
				MainMidlet.handleCommand(MainMidlet.leftKeyVisible, 0);
			else if (key == -7)
				MainMidlet.handleCommand(MainMidlet.rightKeyVisible, 0);
			else if (action == UP)
				MainMidlet.moveUp();
			else if (action == DOWN)
				MainMidlet.moveDown();
			else if (action == FIRE)
				MainMidlet.handleCommand(1, 0);
			break;
		case 4:
			if ((key == -6) || (key == -7))
				showMenu(13);
			else if ((action == FIRE) && (startDelay <= 0) && !scriptRunning)
				GameLogic.cast();
			else if ((key == '0') || (key == '#'))
				LevelBuilder.advanceFrame(0);
			break;
		case 5:
			if ((action == FIRE) || (key == -6))
				MainMidlet.handleCommand(7, 0);
			break;
		case 81:
			mapKey(key, action);
			break;
		case 82:
			panelsKey(key, action);
			break;
		case 83:
			shopKey(key, action);
			break;
		case 176:
			panelKey(key, action);
			break;
		}
	}

	// a frame of a level: first the goal is shown for startDelay seconds (fire
	// skips it), then the level's scripted scene runs step by step (on fire
	// or after four seconds), then the level plays
	void play(boolean fire) {
		if (startDelay > 0) {
			// startDelay is in seconds: tickCounter counts frames and every fps-th one takes a
			// second off; fire ends it at once
			if ((++tickCounter % fps == 0) || fire)
				startDelay = fire ? 0 : startDelay - 1;
			// the scene starts on the frame the delay reaches 0; script 0 means none
			if ((startDelay == 0) && (scriptId > 0))
				LevelBuilder.startScript();
			if (scriptRunning)
				LevelBuilder.applyScriptFlags();
		} else if (scriptRunning) {
			// a paused scene waits for fire; its camera shows each target cameraSpeed seconds
			if ((++scriptTimer % fps == 0) && (--cameraTimer <= 0) && (cameraTargetCount > 0)) {
				cameraTimer = cameraSpeed;
				cameraIndex = (cameraIndex + 1) % cameraTargetCount;
			}
			// without fire a step that is not paused moves on after four seconds (4 * fps frames);
			// the step after scriptDone ends the scene
			if (fire || (!scriptPause && (scriptTimer > 4 * fps))) {
				scriptTimer = 0;
				if (scriptDone)
					scriptRunning = false;
				else {
					LevelBuilder.runScript();
					if (!scriptDone)
						LevelBuilder.applyScriptFlags();
				}
			}
			if (cameraTargetCount > 0) {
				// the index is wrapped again in case cameraTargetCount dropped since the last
				// step; the camera then closes a quarter of the gap each frame, and negative
				// targets are held at 0
				cameraIndex %= cameraTargetCount;
				cameraX += (Math.max(0, cameraTargetX[cameraIndex]) - cameraX) / 4;
				cameraY += (Math.max(0, cameraTargetY[cameraIndex]) - cameraY) / 4;
			}
		} else {
			GameLogic.tick();
			moveCamera();
		}
	}

	// the hero panels: left and right switch the tabs, up and down scroll,
	// fire on the first tab opens the shop, the right soft key goes back
	void panelsKey(int key, int action) {
		if (key == -7) {
			setState(81);
			return;
		}
		if ((action == LEFT) || (action == RIGHT)) {
			// LEFT adds 3, which modulo 4 is one back: tab 0 goes to 3, and RIGHT takes 3 to 0
			panelMode = (panelMode + ((action == LEFT) ? 3 : 1)) % 4;
			menuScroll = 0;
			showPanel();
		} else if (action == UP)
			menuScroll = Math.max(0, menuScroll - rowHeight);
		else if (action == DOWN)
			menuScroll = Math.max(0, Math.min(menuScroll + rowHeight, menuContentHeight - menuHeight));
		else if (((action == FIRE) || (key == -6)) && (panelMode == 0)) {
			LevelBuilder.layoutShop(0, 0);
			LevelBuilder.showShopHint(1, 0);
			setState(83);
		}
	}

	// lays the tab of panelMode out; the first shows the hero's status
	static void showPanel() {
		selectedChar = (panelMode == 2) ? 213 : 212;
		LevelBuilder.layoutPanels(panelMode);
		if (panelMode == 0) {
			textBoxWidth = panelWidth - 2 * borderX;
			textBoxHeight = tradeListTop - tradeTitleTop;
			LevelBuilder.showStatus(heroClass - 1);
		}
	}

	// points the hero has for the shop: one a level, less those spent
	static int freePoints() {
		// level 5 with 2 points spent leaves 2; level 1 has none
		return charLevel - 1 - statPoints;
	}

	// the shop: the arrows move over the grid of upgrades (row 3 is done),
	// fire buys one level of the upgrade for a point
	void shopKey(int key, int action) {
		int row = cursorRow;
		int col = cursorCol;
		// row 3 is the done item: fire on it, or the right soft key, goes back to the hero panels
		if ((key == -7) || ((action == FIRE) && (row == 3))) {
			panelMode = 0;
			showPanel();
			setState(82);
			return;
		}
		// an upgrade (row * 3 + col, 0..8) goes up to level 3; fire or the left soft key buys one
		// level, and only with a free point
		if (((action == FIRE) || (key == -6)) && (freePoints() > 0)
				&& (upgrades[row * 3 + col] < 3)) {
			upgrades[row * 3 + col]++;
			statPoints++;
			LevelBuilder.refreshSpawns();
			LevelBuilder.recalcStats();
			MainMidlet.triggerSound(26);
		}
		if ((action == UP) && (row > 0))
			row--;
		if ((action == DOWN) && (row < 3))
			row++;
		if ((action == LEFT) && (col > 0))
			col--;
		if ((action == RIGHT) && (col < 2))
			col++;
		// row 3 has a single item, so the cursor snaps to its first column
		if (row == 3)
			col = 0;
		LevelBuilder.layoutShop(row, col);
		// the hint's row turns rows 0, 1, 2, 3 into 1, 2, 3, 0
		LevelBuilder.showShopHint((row + 1) % 4, col);
	}

	// the in-game menu over a level or the map
	void showMenu(int screen) {
		// resumeGame returns to the state saved here
		pausedState = state;
		MainMidlet.screenHistory.removeAllElements();
		MainMidlet.showScreen(screen);
		setState(2);
	}

	// the hero choice panel: the arrows move over the groups, fire chooses a
	// class (a new game) or a preset, the right soft key goes back
	void panelKey(int key, int action) {
		if (key == -7) {
			MainMidlet.showScreen(1);
			setState(2);
			return;
		}
		int row = cursorRow;
		int col = cursorCol;
		if ((action == LEFT) && (col > 0))
			col--;
		else if ((action == RIGHT) && (col < groupSize[row] - 1))
			col++;
		else if ((action == UP) && (row > 0))
			row--;
		else if ((action == DOWN) && (row < groupCount - 1))
			row++;
		else if ((action == FIRE) || (key == -6)) {
			int id = groupIds[row][col];
			// phase 3 is a challenge
			suddenMode = (phase == 3);
			// a challenge is no campaign: quitting it (command 13) saves nothing
			continuing = suddenMode;
			// group ids 10 and above are presets (id - 10), lower ones a new game's class;
			// loadLevel's result is taken as the class
			if (id >= 10) {
				heroClass = (short) LevelBuilder.loadLevel(id - 10);
				// classStats rows are by class from 1; columns 2 and 3 are health and mana
				baseHealth = classStats[heroClass - 1][2];
				baseMana = classStats[heroClass - 1][3];
				LevelBuilder.refreshSpawns();
			} else
				LevelBuilder.startNewGame(id);
			if (phase == 1)
				GameLogic.resetMap();
			mapCursor = 0;
			mapTargets = suddenMode ? stageTargets : campaignTargets;
			if (suddenMode) {
				// a challenge's map opens the stage whose band of ten levels holds the hero's
				gameMode = 0;
				stageCount = stageTargets.length;
				// the stage by the hero's level in bands of ten: levels 1..10 stage 0, 11..20
				// stage 1, 21 and above the last
				stageIndex = Math.min(stageCount - 1, (levelNumber - 1) / 10);
				// only that stage is open
				for (int i = 0; i < stageCount; i++)
					stageTargets[i][2] = (i == stageIndex) ? 0 : 1;
				mapCursor = stageIndex;
			}
			setState(81);
			return;
		}
		// after a move to another row the column is held inside that row's group
		if (col >= groupSize[row])
			col = groupSize[row] - 1;
		cursorRow = row;
		cursorCol = col;
		LevelBuilder.showItemName(col);
	}

	// the world map: the arrows pick the nearest open target that way, fire
	// starts its level, the left soft key opens the hero's panels and shop,
	// the right one the menu
	void mapKey(int key, int action) {
		if (key == -7) {
			showMenu(13);
			return;
		}
		if (key == -6) {
			panelMode = 0;
			menuScroll = 0;
			showPanel();
			setState(82);
			return;
		}
		// 0 up, 1 right, 2 down, 3 left; any other action gives -1
		int way = (action == UP) ? 0 : (action == RIGHT) ? 1 : (action == DOWN) ? 2
				: (action == LEFT) ? 3 : -1;
		if (way >= 0)
			mapCursor = LevelBuilder.findNearest(mapCursor, mapTargets.length, way);
		else if ((action == FIRE) && ((mapTargets[mapCursor][2] == 0) || (mapTargets[mapCursor][2] == 3)))
			startLevel(mapCursor);
	}

	/**
	 * Sets the level of map target t up from its type's row of targetLevels and starts it; the
	 * layout built is levelNumber, the level the campaign has reached (the one the open target
	 * shows). In a challenge t is the stage, whose monsters come from a level spread over the
	 * map.
	 */
	static void startLevel(int t) {
		// in a challenge the stage t picks evenly spaced rows: with 20 rows and 3 stages, t 0, 1,
		// 2 give rows 5, 10, 15; in the campaign the target's level type (from 1) picks the row
		int[] level = targetLevels[suddenMode ? (t + 1) * targetLevels.length / (stageCount + 1)
				% targetLevels.length : mapTargets[t][3] - 1];
		if (suddenMode)
			stageIndex = t;
		// currentLevel 0 marks a challenge stage, else it is target t + 1
		currentLevel = suddenMode ? 0 : t + 1;
		itemSet = level[1];
		monsterSet = level[2];
		monsterGroup = level[3];
		mapWidth = level[4];
		mapHeight = level[5];
		startRoom = level[6];
		roomShrinkChance = 50;
		hardRoomWeight = 20;
		mediumRoomWeight = 40;
		easyRoomWeight = 40;
		goalType = level[7];
		goalCount = level[8];
		goalTarget = level[9];
		goalParamX = level[10];
		goalModeAlt = level[13];
		goalParamAltX = level[14];
		goalParamAlt = level[15];
		npcTotal = level[16];
		interactiveTotal = level[17];
		npcSpawned = 0;
		interactiveSpawned = 0;
		levelMusic = level[11];
		// challenge stages run no scene
		scriptId = suddenMode ? 0 : level[12];
		scriptDone = false;
		scriptRunning = false;
		unitCount = 40;
		// 20 seconds in frames: 200 at 10 fps
		spawnInterval = (short) (20 * fps);
		// the view leaves a line of font 2 and 4 pixels for the status bar
		viewHeight = screenHeight - MainMidlet.getLineHeight(2) - 4;
		GameLogic.startLevel();
		cameraX = -1;
		moveCamera();
		MainMidlet.refreshClips();
		MainMidlet.triggerSound(levelMusic);
		setState(4);
	}

	// the camera follows the hero and stays inside the map
	static void moveCamera() {
		int x = playerX + GameLogic.spriteHalfWidth() - screenWidth / 2;
		int y = playerY + GameLogic.spriteFootOffset() / 2 - viewHeight / 2;
		// kept inside the map: a 15-tile map at 24 pixels is 360 wide, so on a 240 screen x runs
		// 0..120; a map narrower than the screen gives 0
		x = Math.max(0, Math.min(x, mapWidth * tileWidth - screenWidth));
		y = Math.max(0, Math.min(y, mapHeight * tileHeight - viewHeight));
		// a cameraX below 0 (startLevel sets it) makes the camera jump to the hero at once instead
		// of gliding from the last level's spot
		if (cameraX < 0) {
			cameraX = x;
			cameraY = y;
		}
		// otherwise it closes half the gap each frame: a gap of 40 pixels goes 20, 10, 5 ...;
		// integer division leaves it a pixel short
		cameraX += (x - cameraX) / 2;
		cameraY += (y - cameraY) / 2;
	}

	protected void paint(Graphics g) {
		paintState(g);
		if (transition != null)
			transition.paint(g);
	}

	void paintState(Graphics g) {
		switch (state) {
		case 2:
			if (MainMidlet.currentScreen >= 0)
				MainMidlet.paintScreen(g, MainMidlet.currentScreen);
			break;
		case 4:
		case 5:
			paintLevel(g);
			if (state == 5)
				drawTextBox(g, textBoxMain, borderX * 2, screenHeight / 3);
			break;
		case 81:
			paintMap(g);
			break;
		case 176:
			paintPanel(g);
			break;
		case 82:
			paintPanels(g);
			break;
		case 83:
			paintShop(g);
			break;
		default:
			fillScreen(g, palette[0]);
			if (loading) {
				int w = screenWidth * 2 / 3;
				int x = (screenWidth - w) / 2;
				int y = screenHeight / 2;
				g.setColor(palette[7]);
				// the bar is two thirds of the screen wide, filled by progress (0..100): on 240 it
				// is 160 wide, and 20 fills 32
				g.fillRect(x, y, w * progress / 100, 8);
				g.setColor(palette[3]);
				g.drawRect(x, y, w, 8);
			}
			break;
		}
	}

	// the whole screen in one colour, with the clip opened to all of it
	static void fillScreen(Graphics g, int colour) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(colour);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	// the world map: each target a mark in the colour of its state, the
	// cursor around the chosen one, its name and level below
	void paintMap(Graphics g) {
		fillScreen(g, 0x305020);
		int[] colours = { 0xFFE080, 0x606060, 0x40C040, 0xE08040 };
		int size = tileWidth / 2;
		for (int i = 0; i < mapTargets.length; i++) {
			// positions are for a 240x320 screen and scaled, y leaving one and a half text bars at
			// the bottom: on 176x208 with bars of 20, (40, 40) is drawn at (29, 22)
			int x = mapTargets[i][0] * screenWidth / 240;
			int y = mapTargets[i][1] * (screenHeight - 3 * textBarHeight / 2) / 320;
			// the colour by state: 0 open, 1 locked, 2 won, 3 open again
			g.setColor(colours[mapTargets[i][2]]);
			g.fillArc(x - size / 2, y - size / 2, size, size, 0, 360);
			if (i == mapCursor) {
				g.setColor(0xFFFFFF);
				g.drawRect(x - size, y - size, 2 * size, 2 * size);
			}
		}
		int y = screenHeight - 2 * textBoxHeight - 2 * borderY;
		drawTextBox(g, textBoxMain, borderX, y);
		drawTextBox(g, textBoxInfo, borderX, y + textBoxHeight);
	}

	// the hero choice panel: its title, the groups (classes, presets) as
	// rows of hero images, the cursor and the name of the chosen one
	void paintPanel(Graphics g) {
		fillScreen(g, palette[1]);
		drawTextBox(g, textBoxInfo, infoBoxX, infoBoxY);
		MainMidlet.setClipRect(g, 0, 0, screenWidth, screenHeight);
		// a cell is hero sprite 116 (width and height at values 4 and 5 of its 12) plus a border
		// on each side
		int w = MainMidlet.spriteData[116 * 12 + 4] + 2 * borderX;
		int h = MainMidlet.spriteData[116 * 12 + 5] + 2 * borderY;
		for (int r = 0; r < groupCount; r++)
			for (int c = 0; c < groupSize[r]; c++) {
				int x = listLeft + c * w;
				int y = listTop + r * (h + rowHeight);
				if ((r == cursorRow) && (c == cursorCol)) {
					g.setColor(palette[7]);
					g.drawRect(x - 1, y - 1, w, h);
				}
				// the group's kind (a class from 1) gives the frame
				MainMidlet.drawSprite(g, x + borderX, y + borderY, 116, groupKinds[r][c] - 1);
				MainMidlet.drawText(g, x + w / 2, y + h, String.valueOf(groupLevels[r][c]), 2,
						1, 3, palette[3], palette[4]);
			}
		drawTextBox(g, textBoxMain, infoBoxX, arrowBottom - textBoxHeight);
	}

	// the hero panels: the tabs, then the tab's boxes, icons and bars at the
	// places layoutMenus set, scrolled by menuScroll
	void paintPanels(Graphics g) {
		fillScreen(g, palette[1]);
		MainMidlet.setClipRect(g, 0, 0, screenWidth, screenHeight);
		// four tabs, each a quarter of the panel, the current one highlighted
		int tab = panelWidth / 4;
		for (int i = 0; i < 4; i++) {
			g.setColor((i == panelMode) ? palette[7] : palette[9]);
			g.fillRect(panelLeft + i * tab, panelTop, tab - borderX, tabHeight);
		}
		// the tab's contents are clipped below the tabs, so scrolled content never covers them
		MainMidlet.setClipRect(g, 0, panelTop + tabHeight, screenWidth, menuHeight);
		int dy = -menuScroll;
		if (panelMode == 0) {
			drawTextBox(g, textBoxMain, panelLeft + borderX, tradeTitleTop + dy);
			String[] lines = { MainMidlet.getText(30) + ": " + charLevel,
					MainMidlet.getText(1 << 16 | 116) + ": " + experience,
					MainMidlet.getText(1 << 16 | 112) + ": " + freePoints() };
			int[] tops = { tradeListTop, tradeLowerLabelTop, tradeBottomLabelTop };
			for (int i = 0; i < 3; i++)
				MainMidlet.drawText(g, panelLeft + borderX, tops[i] + dy, lines[i], 2, 0, 3,
						palette[3], palette[4]);
		} else if (panelMode < 3) {
			drawTextBox(g, textBoxInfo, infoBoxX, infoBoxY + dy);
			MainMidlet.drawSprite(g, panelLeft + borderX, spellIconTop + dy, selectedChar, 0);
			for (int i = 0; i < 5; i++) {
				g.setColor(0x4080C0 + i * 0x201000);
				g.fillRect(panelLeft + borderX + i * (barWidth + borderX), barTop + dy,
						Math.max(1, barWidth * elementPoints[panelMode - 1][i] / 25), barLabelHeight);
			}
			if (bonusHeight > 0)
				drawTextBox(g, textBoxMain, textBoxX, textBoxY + dy);
		} else {
			drawTextBox(g, textBoxInfo, infoBoxX, infoBoxY + dy);
			MainMidlet.drawSprite(g, panelLeft + borderX, companionIconTop + dy, 206, 0);
			if (bonusHeight > 0)
				drawTextBox(g, textBoxMain, textBoxX, textBoxY + dy);
			drawTextBox(g, textBoxArmor, infoBoxX, armorTop + dy);
			MainMidlet.drawSprite(g, panelLeft + borderX, armorIconTop + dy, 206, 0);
			if (armorBonusHeight > 0)
				drawTextBox(g, textBoxBonus, textBoxX, armorBonusY + dy);
		}
	}

	// the shop: its title (the chosen upgrade), the grid of upgrades with
	// their levels, the cursor, the hint, and the points left
	void paintShop(Graphics g) {
		fillScreen(g, palette[1]);
		MainMidlet.setClipRect(g, 0, 0, screenWidth, screenHeight);
		drawTextBox(g, textBoxMain, textBoxX, textBoxY);
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < ((row < 3) ? 3 : 1); col++) {
				int x = shopColumnLeft + col * shopColumnWidth;
				int y = shopRowsTop + row * (shopRowHeight + shopGap);
				if (row < 3) {
					MainMidlet.drawSprite(g, x, y, 206, 0);
					MainMidlet.drawText(g, x + shopIconWidth + borderX, y, String
							.valueOf(upgrades[row * 3 + col]), 2, 0, 3, palette[3], palette[4]);
				} else
					MainMidlet.drawText(g, x, y, MainMidlet.getText(162), 2, 0, 3, palette[3],
							palette[4]);
				if ((row == cursorRow) && (col == cursorCol)) {
					g.setColor(palette[7]);
					g.drawRect(x - 1, y - 1, shopColumnWidth - 2, shopRowHeight + 1);
				}
			}
		if (hintVisible == 1)
			drawTextBox(g, textBoxInfo, panelLeft, shopRowsBottom + shopGap);
		MainMidlet.drawText(g, screenWidth - borderX, panelTop, MainMidlet
				.getText(1 << 16 | 112) + ": " + freePoints(), 2, 2, 3, palette[3], palette[4]);
	}

	// a level: the floor and walls of the map, then the units, things and
	// the hero in drawOrder, the floating messages and the status bar
	void paintLevel(Graphics g) {
		paintBackground(g);
		updateBackground();
		MainMidlet.setClipRect(g, 0, 0, screenWidth, viewHeight);
		// each monster group has five sprites from 6: group 0 walls are 6, group 1 11, group 2 16,
		// the floor the one after its walls
		int walls = 6 + 5 * monsterGroup;
		// only tiles under the camera are drawn, with the part-tile at the right and bottom edge,
		// and never past the map
		for (int x = cameraX / tileWidth; (x <= (cameraX + screenWidth) / tileWidth) && (x < mapWidth); x++)
			for (int y = cameraY / tileHeight; (y <= (cameraY + viewHeight) / tileHeight) && (y < mapHeight); y++) {
				int code = tiles[x][y][0];
				int px = x * tileWidth - cameraX;
				int py = y * tileHeight - cameraY;
				// codes 40..55 pick one of 16 floor frames (46 gives floor 6, frame 2 | 1 << 4 =
				// 18); any other code gets frame 0
				int floor = ((code >= 40) && (code < 56)) ? code - 40 : 0;
				MainMidlet.drawSprite(g, px, py, walls + 1, (floor % 4) | ((floor / 4) << 4));
				// codes 1..25 also draw a wall over the floor, five to a row: code 7 gives frame 1
				// | 1 << 4 = 17
				if ((code > 0) && (code < 26))
					MainMidlet.drawSprite(g, px, py, walls, ((code - 1) % 5) | (((code - 1) / 5) << 4));
			}
		// drawOrder mixes kinds by range: under 100 a unit, 100..349 a sprite, 500..599 an
		// interactive, 999 the hero; other values draw nothing
		for (int i = 0; i < drawCount; i++) {
			int nr = drawOrder[i];
			if (nr < 100) {
				short[] u = units[nr];
				// a unit whose u[2] is 0 or less is not drawn; its frame changes every second step
				// of u[5], over three frames
				if (u[2] > 0)
					MainMidlet.drawSprite(g, u[0] - cameraX, u[1] - cameraY,
							GameLogic.spriteOf(u[2]), (u[5] / 2) % 3);
			} else if (nr < 350) {
				short[] sp = sprites[nr - 100];
				int look = lookOf(sp[2]);
				if (sp[4] != 0)
					MainMidlet.drawSprite(g, sp[0] - cameraX, sp[1] - cameraY, look >> 8, look & 255);
			} else if ((nr >= 500) && (nr < 600)) {
				short[] it = interactives[nr - 500];
				if (it[7] != 0)
					MainMidlet.drawSprite(g, it[1] - cameraX, it[2] - cameraY,
							(it[0] == 1) ? 61 : 66, 0);
			} else if (nr == 999)
				MainMidlet.drawSprite(g, playerX - cameraX, playerY - cameraY, playerImage,
						((GameLogic.heroStep / 2) % 4) | (GameLogic.heroDir << 4));
		}
		if (GameLogic.flash[2] > 0) {
			g.setColor(0xFFFF80);
			g.fillArc(GameLogic.flash[0] - cameraX - 6, GameLogic.flash[1] - cameraY - 6, 12, 12, 0, 360);
		}
		MainMidlet.setClipRect(g, 0, 0, screenWidth, screenHeight);
		int[] colours = { 0xFFFFFF, 0xFFE080, 0xFF6060 };
		for (int i = 0; i < 5; i++)
			if ((messages != null) && (messages[i] != null) && (messageState[i][2] > 0))
				MainMidlet.drawText(g, messageState[i][0], messageState[i][1] / 10, messages[i], 2,
						1, 3, colours[messageState[i][5] % 3], 0);
		MainMidlet.drawText(g, 2, 2, LevelBuilder.getLabel(goalType) + " "
				+ LevelBuilder.getDescription(goalType) + "  (" + goalProgress() + ")", 2, 0, 3,
				palette[3], palette[4]);
		if (startDelay > 0)
			drawTextBox(g, textBoxMain, borderX * 2, screenHeight / 4);
		else if (scriptRunning) {
			// the speaker's portrait (sprite 221) at the left, the line starting at its width
			int portrait = MainMidlet.spriteData[221 * 12 + 4];
			MainMidlet.setClipRect(g, 0, 0, screenWidth, screenHeight);
			MainMidlet.drawSprite(g, 0, viewHeight - textBarHeight, 221, Math.max(0, animatorIndex));
			drawTextBox(g, textBoxMain, portrait, viewHeight - textBarHeight);
		}
		// the status bar fills what lies below viewHeight
		g.setClip(0, viewHeight, screenWidth, screenHeight - viewHeight);
		g.setColor(palette[0]);
		g.fillRect(0, viewHeight, screenWidth, screenHeight - viewHeight);
		// health (red), mana (blue) and the time left
		int seconds = Math.max(0, currentTime / fps);
		int y = viewHeight + 2;
		MainMidlet.drawText(g, 2, y, GameLogic.heroHealth + "/" + health, 2, 0, 0, 0xFF6060, 0);
		MainMidlet.drawText(g, screenWidth / 3, y, GameLogic.heroMana + "/" + mana, 2, 0, 0,
				0x6080FF, 0);
		MainMidlet.drawText(g, screenWidth - 2, y, seconds / 60 + ":"
				+ (seconds % 60 < 10 ? "0" : "") + seconds % 60, 2, 2, 0, palette[3], 0);
	}

	// how far the goal is: kills, gates, escapes or seconds left
	static String goalProgress() {
		switch (LevelBuilder.getCategory(goalType)) {
		case 4:
			// surviveTimer counts frames, shown in seconds
			return surviveTimer / fps + " " + MainMidlet.getText(170);
		case 7:
			return gatesAlive + "/" + gateCount;
		case 5:
			return escapedCount + "/" + goalCount;
		case 2:
		case 3:
			return specialKills + "/" + goalCount;
		}
		// every other goal category counts kills
		return killCount + "/" + goalCount;
	}

	/**
	 * How a thing of the level looks: its sprite (high byte) and frame (low byte) by its id.
	 */
	static int lookOf(int chara) {
		// ids 10..19 use five sprites in turn: 17 gives sprite 46 (44 + 7 % 5)
		if ((chara >= 10) && (chara < 20))
			return (44 + (chara - 10) % 5) << 8;
		if ((chara >= 31) && (chara <= 33))
			return (49 + chara - 31) << 8;
		if (chara == 90)
			return 59 << 8;
		if (chara == 91)
			return 60 << 8;
		if (chara == 92)
			return 61 << 8;
		if (chara == 93)
			return (65 << 8) | (gateOpen ? 1 : 0);
		if ((chara >= 100) && (chara < 110))
			return (43 << 8) | (chara - 100);
		// ids 160..199 go through monsterTypeIndex; an id not in monsterIds finds 0 there and
		// looks like the first entry
		if ((chara >= 160) && (chara < 200))
			return monsterImages[monsterTypeIndex[chara - 160]] << 8;
		if ((chara >= 200) && (chara < 216))
			return 53 << 8;
		if ((chara >= 500) && (chara < 510))
			return (52 << 8) | (chara - 500);
		// 510..709 come in four bands of 50, one frame each: 620 gives frame 2
		if ((chara >= 510) && (chara < 710))
			return (37 << 8) | ((chara - 510) / 50);
		// 710 and above cycle five frames: 717 gives frame 2
		if (chara >= 710)
			return (38 << 8) | ((chara - 710) % 5);
		// any other id gets sprite 42, frame 0
		return 42 << 8;
	}

	protected void keyPressed(int keyCode) {
		// keyPressed runs on the event thread and nextKey on the game thread, hence the lock; with
		// eight keys waiting, further presses are dropped
		synchronized (keyQueue) {
			if (keyCount < keyQueue.length)
				keyQueue[keyCount++] = keyCode;
		}
		// heldKey holds the last up, down or fire pressed; other keys leave it as is, and any
		// release clears it
		switch (getGameAction(keyCode)) {
		case UP:
			heldKey = 55;
			break;
		case DOWN:
			heldKey = 56;
			break;
		case FIRE:
			heldKey = 65;
			break;
		}
		holdKey(keyCode, true);
	}

	protected void keyReleased(int keyCode) {
		heldKey = 0;
		holdKey(keyCode, false);
	}

	// the arrows held down: up, down, left, right in keyFlags
	void holdKey(int keyCode, boolean down) {
		// keys under -4 never set a flag; until keyFlags exists nothing is recorded
		int action = (keyCode < -4) ? 0 : getGameAction(keyCode);
		int flag = (action == UP) ? 0 : (action == DOWN) ? 1 : (action == LEFT) ? 2
				: (action == RIGHT) ? 3 : -1;
		if ((flag >= 0) && (keyFlags != null))
			keyFlags[flag] = down;
	}

	protected void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
	}

	static int nextKey() {
		synchronized (keyQueue) {
			if (keyCount == 0)
				return 0;
			int key = keyQueue[0];
			keyCount--;
			// first in, first out: the rest move up one
			System.arraycopy(keyQueue, 1, keyQueue, 0, keyCount);
			return key;
		}
	}

	// back from the menu to the level or the map; after a result, on to the
	// map
	public void resumeGame() {
		// after a result the game goes on through endTurn; otherwise back to the state the menu
		// opened from, and a level gets its clips and music again
		if (state == 5) {
			resultType = -1;
			LevelBuilder.endTurn(resultWon);
		} else {
			setState(pausedState);
			if (pausedState == 4) {
				MainMidlet.refreshClips();
				MainMidlet.triggerSound(levelMusic);
			}
		}
	}

	// the MIDlet is paused: its clips stop, to go on when the canvas shows again
	public void pause() {
		MainMidlet.pauseClips();
		// in a level the menu opens, which takes the game out of state 4 from the next frame, so
		// the level stops
		if (state == 4)
			showMenu(13);
	}

	protected void showNotify() {
		// clips resume here only while MainMidlet.paused is set
		if (MainMidlet.paused)
			MainMidlet.resumeClips();
	}

	public void setTextArea(int id, int x, int y, int w, int h, int flags) {
		int[] a = textAreas[id];
		// the scroll position is kept while the area stays put and restarts from 0 when it moves
		// or changes size
		if ((a[0] != x) || (a[1] != y) || (a[2] != w) || (a[3] != h)) {
			a[13] = 0;
			a[14] = 0;
		}
		a[0] = x;
		a[1] = y;
		a[2] = w;
		a[3] = h;
		a[4] = flags;
	}

	public void setTextAreaBounds(int id, int x, int y, int w, int h) {
		textAreas[id][5] = x;
		textAreas[id][6] = y;
		textAreas[id][7] = w;
		textAreas[id][8] = h;
	}

	public void setTextAreaOffset(int id, int dx, int dy) {
		textAreas[id][9] = dx;
		textAreas[id][10] = dy;
		textAreas[id][13] = 0;
		textAreas[id][14] = 0;
	}

	public void setTextAreaFlag(int id, boolean on) {
		textAreas[id][12] = on ? 1 : 0;
	}

	public void setTextAreaSpeed(int id, int speed) {
		textAreas[id][11] = speed;
	}

	// moves the text of an area that does not fit (or always scrolls) one
	// step, and starts it again from the far edge once it has passed
	void scrollTextArea(int id) {
		int[] a = textAreas[id];
		long now = System.currentTimeMillis();
		// a[11] is the step interval in ms
		if (now - textAreaTimes[id] < a[11])
			return;
		textAreaTimes[id] = now;
		// an area scrolls only when its text is wider (taller) than the area or it always scrolls;
		// text that has moved its whole width past the left edge starts again at the right: area
		// 100, text 150, step -2 runs 0, -2 ... -152, then 100
		if ((a[9] != 0) && ((a[15] > a[2]) || (a[12] == 1))) {
			a[13] += a[9];
			if (a[13] < -a[15])
				a[13] = a[2];
		}
		if ((a[10] != 0) && ((a[16] > a[3]) || (a[12] == 1))) {
			a[14] += a[10];
			if (a[14] < -a[16])
				a[14] = a[3];
		}
	}

	// draws a text in its area: one line for flag 256, else wrapped to the
	// width; the anchor bits of the flags place it
	public void drawTextArea(String text, int id, int font, Graphics g,
			int effects, int color1, int color2) {
		if (text == null)
			return;
		int[] a = textAreas[id];
		String[] lines;
		if ((a[4] & 256) != 0)
			lines = new String[] { text };
		else
			lines = MainMidlet.wrapText(text, fonts[font], a[2], 0);
		int lineHeight = MainMidlet.getLineHeight(font);
		// the text's size is measured on each draw and read by scrollTextArea, so an area scrolls
		// only after it has been drawn once, unless it always scrolls
		a[15] = 0;
		for (int i = 0; i < lines.length; i++)
			if ((lines[i] != null) && (fonts[font].stringWidth(lines[i]) > a[15]))
				a[15] = fonts[font].stringWidth(lines[i]);
		a[16] = lineHeight * lines.length;
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		// the bounds clip applies only when it has a width; both clips narrow the current one,
		// which is put back at the end
		if (a[7] > 0)
			g.clipRect(a[5], a[6], a[7], a[8]);
		g.clipRect(a[0], a[1], a[2], a[3]);
		int y = a[1] + a[14];
		if ((a[4] & 256) != 0)
			y += (a[3] - lineHeight) / 2;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] == null)
				continue;
			int x = a[0] + a[13];
			int w = fonts[font].stringWidth(lines[i]);
			// alignment applies only to a line that fits and is not scrolled; scrolled text is
			// placed by its offset alone
			if ((a[13] == 0) && (w <= a[2])) {
				if ((a[4] & Graphics.HCENTER) != 0)
					x += (a[2] - w) / 2;
				else if ((a[4] & Graphics.RIGHT) != 0)
					x += a[2] - w;
			}
			MainMidlet.drawText(g, x, y, lines[i], font, 0, effects, color1,
					color2);
			y += lineHeight;
		}
		g.setClip(cx, cy, cw, ch);
	}

	public static void setState(int newState) {
		// leaving ends the thread at once; other states begin on the thread
		if (newState == 3)
			state = 3;
		else
			nextState = newState;
	}

	public static void clearKeys() {
		synchronized (keyQueue) {
			keyCount = 0;
		}
	}

	public static void resetKeys() {
		heldKey = 0;
	}

	public static void resetPointer() {
		pointerX = -1;
		pointerY = -1;
	}

	public static boolean isKeyPressed(int key) {
		return heldKey == key;
	}

	// the background: in a level its ground image (sudden mode) with the
	// moving overlay; in the menus the header strip and the title of the
	// screen (its item of type 10)
	public static void paintBackground(Graphics g) {
		// palette 0 behind a level, 1 behind the menus
		fillScreen(g, palette[(state == 4) || (state == 5) ? 0 : 1]);
		MainMidlet.setClipRect(g, 0, 0, screenWidth, screenHeight);
		if ((state == 4) || (state == 5)) {
			// spriteData has 12 values a sprite; 4 and 5 are the width and height used for tiling
			int w = MainMidlet.spriteData[backgroundImage * 12 + 4];
			int h = MainMidlet.spriteData[backgroundImage * 12 + 5];
			// nothing is tiled when there is no image or its width is 0
			for (int x = 0; (backgroundImage > 0) && (w > 0) && (x < screenWidth); x += w)
				for (int y = 0; y < viewHeight; y += h)
					MainMidlet.drawSprite(g, x, y, backgroundImage, 0);
			if (backgroundOverlay > 0)
				MainMidlet.drawSprite(g, 0, 0, backgroundOverlay, backgroundFrame
						% MainMidlet.spriteData[backgroundOverlay * 12 + 1]);
			return;
		}
		// sprite 0 is tiled along the top as the header
		int w = MainMidlet.spriteData[4];
		for (int x = 0; (w > 0) && (x < screenWidth); x += w)
			MainMidlet.drawSprite(g, x, 0, 0, 0);
		int[] screen = MainMidlet.screens[MainMidlet.currentScreen];
		// screen items are four ints; one whose third int is 10 and first is not negative is drawn
		// as the title in the header; i >> 2 is its item number
		for (int i = 0; i < screen.length; i += 4)
			if ((screen[i + 2] == 10) && (screen[i] >= 0))
				MainMidlet.drawText(g, screenWidth >> 1,
						MainMidlet.headerBottom >> 1, MainMidlet.itemText(
								MainMidlet.currentScreen, i >> 2), 1, 17, 3,
						palette[3], palette[4]);
	}

	public static void updateBackground() {
		backgroundFrame++;
	}

	/**
	 * A text box: its first element the width, height, margin, background
	 * colour (0 none), scroll delay and text offset x and y; then pairs of a
	 * text and its style (font [3], effects [4], colours [5] and [6]).
	 */
	public static Vector createTextBox(int w, int h, int margin, int background,
			int delay) {
		Vector box = new Vector(3, 2);
		// header: width, height, margin, background, delay, x and y offset (0 until
		// setTextPosition)
		box.addElement(new int[] { w, h, margin, background, delay, 0, 0 });
		return box;
	}

	public static void appendText(Vector box, String text, int[] style) {
		box.addElement(text);
		box.addElement(style);
	}

	public static void setTextPosition(Vector box, int x, int y) {
		int[] b = (int[]) box.elementAt(0);
		b[5] = x;
		b[6] = y;
	}

	// draws a text box at x, y: its texts wrapped to its width, each in its
	// style, with an outline that keeps dark text readable on any ground
	static void drawTextBox(Graphics g, Vector box, int x, int y) {
		if (box == null)
			return;
		int[] b = (int[]) box.elementAt(0);
		// nothing the box draws leaves its width and height
		g.setClip(x, y, b[0], b[1]);
		if (b[3] != 0) {
			g.setColor(b[3]);
			g.fillRect(x, y, b[0], b[1]);
		}
		int top = y + b[2] + b[6];
		// element 0 is the header; a text is drawn only with the style after it, so a last text
		// without one is skipped
		for (int i = 1; i + 1 < box.size(); i += 2) {
			int[] style = (int[]) box.elementAt(i + 1);
			// missing style fields fall back to font 2, white, effects 0 and a black ground
			int font = (style.length > 3) ? style[3] : 2;
			int colour = (style.length > 5) ? style[5] : 0xFFFFFF;
			int effects = (style.length > 4) ? style[4] : 0;
			int ground = (style.length > 6) ? style[6] : 0;
			if (effects == 0) {
				effects = 3;
				// effects 0 becomes effects 3 on a contrasting ground: a colour whose R + G + B is
				// under 384 (mean under 128) gets white, else black; 0x404040 sums to 192 and gets
				// white
				ground = ((colour & 0xFF) + ((colour >> 8) & 0xFF) + ((colour >> 16) & 0xFF) < 384) ? 0xFFFFFF
						: 0;
			}
			// lines are wrapped to the box width less the margin on both sides and the x offset
			String[] lines = MainMidlet.wrapText((String) box.elementAt(i), fonts[font], b[0] - 2
					* b[2] - b[5], 0);
			for (int l = 0; l < lines.length; l++) {
				if (lines[l] != null)
					MainMidlet.drawText(g, x + b[2] + b[5] + 1, top, lines[l], font, 0, effects,
							colour, ground);
				// a null line still takes its line's height
				top += MainMidlet.getLineHeight(font);
			}
		}
		// the clip goes back to the whole screen, not to the one before the call
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// a tile floor may grow on: inside the map's border and, once the layout
	// has marked its valid cells, one of them
	public static boolean isFloorCandidate(int x, int y) {
		// the outer ring of tiles never qualifies; before validMarked every inner tile does
		if ((x < 1) || (y < 1) || (x >= mapWidth - 1) || (y >= mapHeight - 1))
			return false;
		return !validMarked || (validCells[x][y] == 1);
	}

	// the neighbours of an empty or plain floor tile that are plain floor
	// (40): 128 north, 16 east, 32 south, 64 west, 1 north-east, 8
	// south-east, 2 south-west, 4 north-west
	public static short neighbourMask(int x, int y) {
		// any other tile gets 0, the same as a tile with no floor round it
		if ((tiles[x][y][0] != 0) && (tiles[x][y][0] != 40))
			return 0;
		int[] dx = { 0, 1, 0, -1, 1, 1, -1, -1 };
		int[] dy = { -1, 0, 1, 0, -1, 1, 1, -1 };
		int[] bits = { 128, 16, 32, 64, 1, 8, 2, 4 };
		short mask = 0;
		for (int i = 0; i < 8; i++) {
			int nx = x + dx[i];
			int ny = y + dy[i];
			// neighbours off the map count as not floor
			if ((nx >= 0) && (ny >= 0) && (nx < mapWidth) && (ny < mapHeight)
					&& (tiles[nx][ny][0] == 40))
				mask |= bits[i];
		}
		return mask;
	}

	// the gates (rooms of addRoomRecord) that still stand
	public static int countLiveGates() {
		int alive = 0;
		for (int i = 0; i < gateCount; i++)
			if (gates[i][7] == 1)
				alive++;
		return alive;
	}

	public static void spawnNpcs(int n) {
		for (int i = 0; i < n; i++) {
			int tile = freeTile();
			// a tile comes packed as x << 8 | y; when freeTile gives up, fewer than n are placed
			if (tile >= 0)
				LevelBuilder.placeNeutral(tile >> 8, tile & 255);
		}
	}

	public static void spawnInteractives(int n) {
		for (int i = 0; i < n; i++) {
			int tile = freeTile();
			if (tile >= 0)
				LevelBuilder.placeRandomItem(tile >> 8, tile & 255, MainMidlet.randomInt(7));
		}
	}

	// a random empty or floor tile with no flag, two tiles in from the edge:
	// x << 8 | y, or -1 when none was found
	static int freeTile() {
		// after 100 misses it gives -1, even if a free tile exists
		for (int tries = 0; tries < 100; tries++) {
			int x = MainMidlet.randomInt(mapWidth - 4) + 2;
			int y = MainMidlet.randomInt(mapHeight - 4) + 2;
			int code = tiles[x][y][0];
			if (((code == 0) || ((code >= 40) && (code < 60))) && (tiles[x][y][1] < 32))
				return (x << 8) | y;
		}
		return -1;
	}
}
