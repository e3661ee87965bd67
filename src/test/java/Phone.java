/**
 * Starts the game once per test run in MicroEmulator's headless phone, in this class loader,
 * so that a test reads and drives the game's own statics; a key goes through the canvas as the
 * phone's key would.
 */
public class Phone {
	/**
	 * Negative codes stand for the phone's game and soft keys; digits go in as their character
	 * codes, as press('0') does.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7;

	/**
	 * Synchronized, so two starts never launch two phones.
	 */
	static synchronized void start() throws InterruptedException {
		if ((MainMidlet.canvas == null) || (GameCanvas.state == 3)) {
			// the first start, or a start again after the game was left
			MainMidlet.canvas = null;
			GameCanvas.state = 0;
			Thread phone = new Thread() {
				public void run() {
					org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
							"--rms", "memory", "MainMidlet", "--propertiesjad", "target/program.jad" });
				}
			};
			// A daemon thread, so the test run can end while the phone still runs.
			phone.setDaemon(true);
			phone.start();
		}
		waitFor(new Condition() {
			public boolean holds() {
				// Ready on a game state above 3, or on the menu state with a screen shown.
				return (GameCanvas.state > 3) || ((GameCanvas.state == 2) && (MainMidlet.currentScreen >= 0));
			}
		});
	}

	interface Condition {
		boolean holds();
	}

	/** Waits up to ten seconds for the condition, and fails the test when it does not come. */
	static void waitFor(Condition condition) throws InterruptedException {
		// 200 rounds of 50 ms make the ten seconds.
		for (int i = 0; (i < 200) && ((MainMidlet.canvas == null) || !condition.holds()); i++)
			Thread.sleep(50);
		// Checked once more, so a condition met during the last sleep still passes.
		org.junit.Assert.assertTrue("waited 10 s in vain", (MainMidlet.canvas != null) && condition.holds());
	}

	/**
	 * Presses a key and waits until the game's thread has handled it: a key code 0 queued behind
	 * it, which the thread takes as no key, leaves the queue only on the frame after. A screen
	 * shown while the key is handled empties the queue, so a second one follows the first.
	 */
	static void press(int key) throws InterruptedException {
		MainMidlet.canvas.keyPressed(key);
		MainMidlet.canvas.keyReleased(key);
		for (int round = 0; round < 2; round++) {
			synchronized (GameCanvas.keyQueue) {
				// With the queue full, no marker is added and the wait is for the queue alone.
				if (GameCanvas.keyCount < GameCanvas.keyQueue.length)
					GameCanvas.keyQueue[GameCanvas.keyCount++] = 0;
			}
			waitFor(new Condition() {
				public boolean holds() {
					// State 3 also ends the wait: a key that leaves the game may never see the
					// queue emptied.
					return (GameCanvas.keyCount == 0) || (GameCanvas.state == 3);
				}
			});
		}
	}

	/** Shows a screen as the menus do, on the game's own state. */
	static void show(int screen) throws InterruptedException {
		// An empty history keeps back keys from returning to a screen an earlier test left.
		MainMidlet.screenHistory.removeAllElements();
		MainMidlet.showScreen(screen);
		GameCanvas.setState(2);
		waitFor(new Condition() {
			public boolean holds() {
				// nextState below 0 means no switch is pending.
				return (GameCanvas.state == 2) && (GameCanvas.nextState < 0);
			}
		});
	}

	/** Waits until the game's thread runs the state and has no other one to go to. */
	static void waitForState(final int state) throws InterruptedException {
		waitFor(new Condition() {
			public boolean holds() {
				return (GameCanvas.state == state) && (GameCanvas.nextState < 0);
			}
		});
		org.junit.Assert.assertEquals(state, GameCanvas.state);
	}

	/** Shows a menu screen and fires on its item with this text. */
	static void choose(int screen, int textId) throws InterruptedException {
		show(screen);
		MainMidlet.cursor = MainMidlet.indexOfItemId(screen, textId);
		press(FIRE);
	}

	/** New game: the mode of this text on screen 1, the hero that many places right, its map. */
	static void newGame(int mode, int right) throws InterruptedException {
		choose(1, mode);
		waitForState(176);
		for (int i = 0; i < right; i++)
			press(RIGHT);
		press(FIRE);
		waitForState(81);
	}

	/** A new game as newGame starts it, then fire on its map: the first level or stage runs. */
	static void firstLevel(int mode, int right) throws InterruptedException {
		newGame(mode, right);
		press(FIRE);
		waitForState(4);
	}
}
