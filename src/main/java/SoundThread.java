/**
 * Plays the clips that loop or run for a time, and watches their end times: a clip whose time
 * (MainMidlet.clipEndTimes) has passed is handed to MainMidlet.handleClipRepeat, which repeats
 * it, chains to the next one or tells LevelBuilder; the queued clip is played from here too.
 */
public class SoundThread extends Thread {
	public static boolean running = false;

	public SoundThread() {
		running = true;
	}

	public void run() {
		while (running) {
			MainMidlet.flushQueuedClip();
			long now = System.currentTimeMillis();
			// While paused no clip is checked, so an end time that passes meanwhile is handled on
			// resume.
			for (int i = 0; (i < MainMidlet.clipCount) && !MainMidlet.paused; i++) {
				if ((MainMidlet.clipStatus[i] == 0)
						&& (MainMidlet.clipEndTimes[i] > 0)
						&& (MainMidlet.clipEndTimes[i] <= now)) {
					// Status 2 and end time -1 mark the clip as handled, so later passes skip it
					// until a new end time is set.
					MainMidlet.clipEndTimes[i] = -1;
					MainMidlet.clipStatus[i] = 2;
					MainMidlet.handleClipRepeat(i);
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	public static void playSound(int id) {
		MainMidlet.playClip(id);
	}

	public static void stopSound(int id) {
		int i = MainMidlet.findClipIndex(id);
		if (i < 0)
			return;
		// Clearing the end time first keeps the watcher from handing the stopped clip to
		// handleClipRepeat.
		MainMidlet.clipEndTimes[i] = -1;
		MainMidlet.stopClip(id);
	}
}
