public class SoundThread extends Thread {
	public static boolean running;
	public static void playSound(int id) {}
	public static void stopSound(int id) {}
}
