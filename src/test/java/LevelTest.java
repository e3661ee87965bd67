import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J8, the map, the hero, the camera and collisions. */
public class LevelTest {
	/** Starts map target t's level with the game thread held, as fire on the map does. */
	static void level(int t) throws Exception {
		Phone.start();
		MainMidlet.paused = true;
		LevelBuilder.startNewGame(1);
		GameCanvas.playerImage = 116;
		GameCanvas.suddenMode = false;
		GameCanvas.startLevel(t);
	}

	@Test
	public void everyLevelOfTheMapIsBuiltWithTheHeroOnAFreeTile() throws Exception {
		for (int t = 0; t < GameCanvas.mapTargets.length; t++) {
			long start = System.currentTimeMillis();
			level(t);
			System.out.println("level " + t + " " + (System.currentTimeMillis() - start) + " ms");
			assertFalse("level " + t, GameLogic.heroBlocked(GameCanvas.playerX, GameCanvas.playerY));
		}
		MainMidlet.paused = false;
	}
}
