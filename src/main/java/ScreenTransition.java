/**
 * A curtain that closes over the screen, then hands over to a state of the canvas (command 5 of
 * the menus: state 10 is the more-games list of launch mode 2).
 */
public class ScreenTransition {
	static final int FRAMES = 8;

	final int state;
	int frame = 0;

	public ScreenTransition(GameCanvas canvas, int state, int param) {
		this.state = state;
		GameCanvas.transition = this;
	}

	/** One frame further; at the end the canvas goes on to the state. */
	boolean step() {
		// The eighth call ends the curtain.
		if (++frame < FRAMES)
			return true;
		GameCanvas.transition = null;
		GameCanvas.setState(state);
		return false;
	}

	void paint(javax.microedition.lcdui.Graphics g) {
		// Each bar is half the screen times frame/FRAMES: with height 320 at frame 4, h = 320 * 4
		// / 8 / 2 = 80, so the bars meet in the middle at frame 8.
		int h = GameCanvas.screenHeight * frame / FRAMES / 2;
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(GameCanvas.palette[0]);
		g.fillRect(0, 0, GameCanvas.screenWidth, h);
		g.fillRect(0, GameCanvas.screenHeight - h, GameCanvas.screenWidth, h);
	}
}
