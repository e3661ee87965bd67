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
	public static short[] bitMasks;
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
	public static byte[][] charDefs;
	public static int charLevel;
	public static byte[][] charTypes;
	public static boolean choicePending;
	public static int classStatE;
	public static int classStatF;
	public static short[][] classStats;
	public static byte[][][] collisionBits;
	public static int comboCounter;
	public static int companionActive;
	public static int companionBoxTop;
	public static int companionIconHeight;
	public static int companionIconTop;
	public static short companionLevel;
	public static int companionNameTop;
	public static int companionTop;
	public static short[] constants;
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
	public static int[][] elementPoints;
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
	public static byte[] floorTiles;
	public static int[] fontMetrics;
	public static Font[] fonts;
	public static int fps;
	public static int gameMode;
	public static int gamePhase;
	public static int gateCount;
	public static short[][] gateEffects;
	public static boolean gateOpen;
	public static byte[][] gates;
	public static byte gatesAlive;
	public static int goalCount;
	public static int goalMode;
	public static int goalModeAlt;
	public static int goalParam;
	public static int goalParamAlt;
	public static int goalParamAltX;
	public static int goalParamX;
	public static int goalTarget;
	public static int goalType;
	public static int groupCount;
	public static short[][] groupIds;
	public static int[][] groupKinds;
	public static int[][] groupLevels;
	public static int[] groupMode;
	public static int[] groupOwner;
	public static int[] groupSize;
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
	public static int[][] itemTable;
	public static short[][] items;
	public static boolean[] keyFlags;
	public static int killCount;
	public static int lastLevel;
	public static int levelFlags;
	public static int levelMusic;
	public static int levelNumber;
	public static short levelTime;
	public static int[][] levelValues;
	public static int listHeight;
	public static int listLeft;
	public static int listTop;
	public static boolean loadPending;
	public static GameCanvas loader;
	public static short mana;
	public static int mapHeight;
	public static int[][] mapTargets;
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
	public static int[] monsterDensity;
	public static int monsterGroup;
	public static int[] monsterIds;
	public static int[] monsterImages;
	public static int[] monsterMoveTypes;
	public static int monsterSet;
	public static int[] monsterTypeIndex;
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
	public static short[] partyKinds;
	public static int[] partyLevels;
	public static boolean pausedFlag;
	public static int pendingMusic;
	public static int pendingSpawnType;
	public static int phase;
	public static int[] phaseProgress = new int[3];
	public static int platformId;
	public static int playerImage;
	public static short playerX;
	public static short playerY;
	public static int playthrough;
	public static int powerBoost;
	public static short[][] presetLevels;
	public static int rangeChance;
	public static int rangeFrom;
	public static int rangeTo;
	public static int[] records;
	public static int regionCount;
	public static byte[][] regions;
	public static int reloadTotal;
	public static int resultType;
	public static boolean resultWon;
	public static int resumeMode;
	public static int resumeStep;
	public static int roomCellCount;
	public static short[][] roomCells;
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
	public static int[][] savedElementPoints;
	public static int savedExperience;
	public static int savedMapsVisited;
	public static boolean[] savedSlotFilled;
	public static short savedSpellLevelA;
	public static short savedSpellLevelB;
	public static int savedStatPoints;
	public static int savedTime;
	public static int[] savedUpgrades;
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
	public static int[] scriptTextBase;
	public static int scriptTimer;
	public static short[][] scripts;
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
	public static boolean[] slotFilled;
	public static int[] smallStyle;
	public static int spawnCountdown;
	public static byte[] spawnCounts;
	public static short spawnInterval;
	public static byte[] spawnLimits;
	public static boolean spawnTriggered;
	public static int spawnedEnemies;
	public static int specialKills;
	public static short spellArea;
	public static int spellBarTop;
	public static int[] spellBonuses;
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
	public static int[][][] spellMap;
	public static int spellNameTop;
	public static int spellPointsLabelTop;
	public static int spellPointsTop;
	public static short spellPower;
	public static short spellRange;
	public static short spellSound;
	public static short spellSpeed;
	public static int[][] spellTable;
	public static int spellTop;
	public static int spriteCount;
	public static short[][] sprites;
	public static int stageCount;
	public static int stageIndex;
	public static int startDelay;
	public static int startRoom;
	public static int statPoints;
	public static int[] stats;
	public static boolean statsPending;
	public static boolean suddenMode;
	public static int suddenScore;
	public static int suddenTime;
	public static short surviveTimer;
	public static int tabHeight;
	public static int[][] targetLevels;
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
	public static int tileHeight;
	public static int tileWidth;
	public static byte[][][] tiles;
	public static int timeLimit;
	public static short timedTargetA;
	public static short timedTargetB;
	public static int[] towerCharIds;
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
	public static int[] unlockedLevels;
	public static int[] upgrades;
	public static byte[][] validCells;
	public static boolean validMarked;
	public static int viewHeight;
	public static int[][] waveTable;
	public static int weaponTotal;
	public static int[] whiteStyle;

	public Thread thread;
	public boolean gameActive;
	public int progress;

	// the state the thread runs: 1 loading, 2 menus, 3 exit
	static int state = 0;
	static int nextState = -1;
	static boolean loading = false;

	static int[] keyQueue = new int[8];
	static int keyCount = 0;
	static int heldKey = 0;
	static int pointerX = -1;
	static int pointerY = -1;

	// per text area: x, y, width, height, anchor flags, bounds x, y, width,
	// height, step x, step y, speed (ms a step), always scroll, scroll x,
	// scroll y, text width, text height
	int[][] textAreas = new int[5][17];
	long[] textAreaTimes = new long[5];

	public GameCanvas(MainMidlet midlet) {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		loader = this;
		fps = 16;
	}

	protected void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	public void run() {
		while (state != 3) {
			long start = System.currentTimeMillis();
			if (nextState >= 0) {
				state = nextState;
				nextState = -1;
				enterState();
			}
			tick();
			repaint();
			long wait = 1000 / fps - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	void enterState() {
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
		case 2:
			MainMidlet.enableInput();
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
		// the start loads the menu sprites, groups 1 and 2
		for (int i = 0; i < MainMidlet.sprites.length; i++) {
			int group = MainMidlet.spriteData[i * 12 + 8];
			if ((group == 1) || (group == 2))
				MainMidlet.spriteData[i * 12 + 11] = 1;
		}
		MainMidlet.loadSprites();
		progress = 100;
		loading = false;
		MainMidlet.showScreen(14);
		setState(2);
	}

	void tick() {
		for (int i = 0; i < textAreas.length; i++)
			scrollTextArea(i);
		int key = nextKey();
		if ((state != 2) || (key == 0) || !MainMidlet.inputEnabled)
			return;
		if (key == -6)
			MainMidlet.handleCommand(MainMidlet.leftKeyVisible, 0);
		else if (key == -7)
			MainMidlet.handleCommand(MainMidlet.rightKeyVisible, 0);
		else
			switch (getGameAction(key)) {
			case UP:
				MainMidlet.moveUp();
				break;
			case DOWN:
				MainMidlet.moveDown();
				break;
			case FIRE:
				MainMidlet.handleCommand(1, 0);
				break;
			}
	}

	protected void paint(Graphics g) {
		switch (state) {
		case 2:
			if (MainMidlet.currentScreen >= 0)
				MainMidlet.paintScreen(g, MainMidlet.currentScreen);
			break;
		default:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(palette[0]);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (loading) {
				int w = screenWidth * 2 / 3;
				int x = (screenWidth - w) / 2;
				int y = screenHeight / 2;
				g.setColor(palette[7]);
				g.fillRect(x, y, w * progress / 100, 8);
				g.setColor(palette[3]);
				g.drawRect(x, y, w, 8);
			}
			break;
		}
	}

	protected void keyPressed(int keyCode) {
		synchronized (keyQueue) {
			if (keyCount < keyQueue.length)
				keyQueue[keyCount++] = keyCode;
		}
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
	}

	protected void keyReleased(int keyCode) {
		heldKey = 0;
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
			System.arraycopy(keyQueue, 1, keyQueue, 0, keyCount);
			return key;
		}
	}

	public void resumeGame() {
	}

	// the MIDlet is paused: its clips stop, to go on when the canvas shows again
	public void pause() {
		MainMidlet.pauseClips();
	}

	protected void showNotify() {
		if (MainMidlet.paused)
			MainMidlet.resumeClips();
	}

	public void setTextArea(int id, int x, int y, int w, int h, int flags) {
		int[] a = textAreas[id];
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
		if (now - textAreaTimes[id] < a[11])
			return;
		textAreaTimes[id] = now;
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
		a[15] = 0;
		for (int i = 0; i < lines.length; i++)
			if ((lines[i] != null) && (fonts[font].stringWidth(lines[i]) > a[15]))
				a[15] = fonts[font].stringWidth(lines[i]);
		a[16] = lineHeight * lines.length;
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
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

	// the menus' background, with the header strip and the title of the
	// screen (its item of type 10)
	public static void paintBackground(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(palette[1]);
		g.fillRect(0, 0, screenWidth, screenHeight);
		MainMidlet.setClipRect(g, 0, 0, screenWidth, screenHeight);
		int w = MainMidlet.spriteData[4];
		for (int x = 0; (w > 0) && (x < screenWidth); x += w)
			MainMidlet.drawSprite(g, x, 0, 0, 0);
		int[] screen = MainMidlet.screens[MainMidlet.currentScreen];
		for (int i = 0; i < screen.length; i += 4)
			if ((screen[i + 2] == 10) && (screen[i] >= 0))
				MainMidlet.drawText(g, screenWidth >> 1,
						MainMidlet.headerBottom >> 1, MainMidlet.itemText(
								MainMidlet.currentScreen, i >> 2), 1, 17, 3,
						palette[3], palette[4]);
	}

	public static void updateBackground() {
	}

	public static Vector createTextBox(int w, int h, int a, int b, int c) {
		return null;
	}

	public static void appendText(Vector box, String s, int[] style) {
	}

	public static void setTextPosition(Vector box, int x, int y) {
	}

	public static boolean isFloorCandidate(int x, int y) {
		return false;
	}

	public static short neighbourMask(int x, int y) {
		return 0;
	}

	public static int countLiveGates() {
		return 0;
	}

	public static void spawnNpcs(int n) {
	}

	public static void spawnInteractives(int n) {
	}
}
