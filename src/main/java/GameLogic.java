public class GameLogic {
	public static void loadGame() {}
	public static void saveGame() {}
	public static boolean spawnRandomEnemy(int n) { return false; }
	public static int pickWeightedIndex() { return 0; }
	public static int addSprite(int n) { return 0; }
	public static void updateSpecialSprites() {}
	public static int getFootOffsetOf(int n) { return 0; }
	public static int getCenterOffsetX(int n) { return 0; }
	public static int getHalfWidthOf(int n) { return 0; }
	public static int getAltItemIndex(int n) { return 0; }
	public static int spriteFootOffset() { return 0; }
	public static int spriteHalfWidth() { return 0; }
}
