public class ScreenTransition {
	public ScreenTransition(GameCanvas canvas, int state, int param) {}
}
