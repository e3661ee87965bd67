/*
 * Runs the menu system, text and sprite drawing, localized strings, persistent settings and sound
 * playback for a MIDP game, nearly all of it as static state on the MIDlet subclass. Menus are
 * rows in the screens table: showScreen calls leaveScreen and then enterScreen, which caches
 * texts, wrapped lines and check states and measures the rows through layoutItem. paintItems
 * redraws the rows each frame, and scrollTo eases the view toward the cursor. activateItem turns
 * the selected row into a submenu push, a check-box change or a handleCommand action, and those
 * actions drive GameCanvas states, saves and sounds. Strings come from .lng bundles chosen by
 * selectLanguage, sounds pass through triggerSound, queueClip and playClip over the clip table,
 * and settings persist as one record per RECSTR store.
 */
import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Almost every member is static; the single instance is reached through the instance field for
 * resource lookup, application properties and platformRequest.
 */
public class MainMidlet extends MIDlet implements CommandListener {
	/**
	 * wrapText cuts text after the first of these characters and keeps the separator at the end of
	 * the piece; a piece ending in a newline also closes the current line.
	 */
	public static char[] lineBreakChars = { '\n', ' ' };
	/**
	 * When a single word is wider than a line, wrapText splits it just after the last of these
	 * characters that still fits, before it falls back to punctuationChars and then to any
	 * character.
	 */
	public static char[] wordBreakChars = { '-', ':', '/', '.' };
	public static char[] punctuationChars = { ',', '?', ';', '!' };

	/**
	 * Shared generator; randomInt masks the sign bit so its results are never negative.
	 */
	public static final Random random = new Random();

	/**
	 * Six RGB values that loadLaunchInfo reads only in launch mode 2. paintFrame uses entries 0
	 * and 2 for backgrounds and entry 1 for text, and link rows (command 104) use entries 3 to 5.
	 */
	public static int[] colors;

	public static String platformUrl;
	/**
	 * Slot 0 holds the title of the added menu entry, slots from 1 hold three strings per link,
	 * and two strings per extra link follow those; row text ids from 32000 index this array as id
	 * minus 32000.
	 */
	public static String[] urls;

	/**
	 * Read from the launch resource: 0 means a literal URL, 1 an application property that names
	 * the URL, and 2 a link list with colours; it stays -1 when the resource could not be read.
	 */
	public static int launchMode;
	/**
	 * Number of link triples read in launch mode 2.
	 */
	public static int linkCount = 0;

	public static int pendingSound = 0;

	/**
	 * Number of extra link pairs read in mode 2; each one adds a row to screen 19.
	 */
	public static int extraLinkCount = 0;

	/**
	 * Loaded when screen 19 is laid out and dropped again by action 19.
	 */
	public static Image splashImage = null;
	public static Image softKeyIcons = null;

	/**
	 * Entry count of the palette read by loadIntTable; it stays -1 until that read succeeds.
	 */
	int itemCount = -1;

	/**
	 * Result of the last record access: 0 for success, -1 for failure, and -2 (from writeRecord)
	 * for too little room or a missing store.
	 */
	static int recordStatus = 0;

	/**
	 * Shared buffers for serialising data: resetWriteBuffer prepares writer, flushWriteBuffer
	 * stores its bytes, and openReadBuffer exposes a stored record through reader.
	 */
	static ByteArrayOutputStream writeBuffer;
	static DataOutputStream writer;

	static ByteArrayInputStream readBuffer;
	static DataInputStream reader;

	/**
	 * Bundle file names. The index is bits 16-23 of a text id, so 131108 (2 * 65536 + 36) is
	 * string 36 of MAIN_LARGE.
	 */
	static String[] bundleNames = { "MAIN", "MAIN_ADVANCED", "MAIN_LARGE",
			"MAIN_LARGE_ADVANCED", "MAIN_POINTER" };

	/**
	 * Load policy per bundle: 1 loads in loadAllBundles, 4 loads on the first getText lookup, and
	 * 0 is loaded by neither path unless bundleLoaded is set.
	 */
	static byte[] bundleFlags = { 1, 1, 1, 1, 0 };

	/**
	 * loadAllBundles consults this to keep or reload bundles whose policy is not 1.
	 */
	static boolean[] bundleLoaded = new boolean[bundleNames.length];

	/**
	 * Decoded strings per bundle, null while the bundle is not loaded; bundleData holds the raw
	 * file only while loadBundle runs.
	 */
	static String[][] bundleStrings = new String[bundleNames.length][];
	static byte[] bundleData;

	/**
	 * Layout of the language data read from /ldf: 0 means no strings, 1 always uses the default
	 * language, 2 uses the caller's language code as given, and 3 looks the code up in langTable.
	 */
	static byte bundleFormat = 0;
	static String defaultLang = "";

	/**
	 * Pairs of language key and bundle file prefix, filled only for format 3.
	 */
	static String[][] langTable = null;

	/**
	 * Prefix of the bundle file names; defaultLang comes from /ldf and replaces it when it is
	 * null.
	 */
	static String currentLang = "";

	/**
	 * Clip table built by loadClipTable, with one row of nine ints per sound whose file exists.
	 * The columns are id, file number, format index, priority, flag bits, random group, follow-up
	 * id (99 ends through LevelBuilder), length in milliseconds, and a ninth value.
	 */
	public static int[][] itemTable = null;
	/**
	 * Per-row sound state, all sized to clipCount by initClips. clipState[i] holds the id, the
	 * file number and the index of the slot whose AudioClip it shares. clipStatus is -1 idle, 0
	 * playing, 1 stopped, 2 repeat handled, 3 paused for resume, and 4 requested.
	 */
	public static Object[] clips;
	public static int[][] clipState;
	public static byte[] clipStatus;
	public static int[] clipPriority;
	public static int[] clipResume;
	public static long[] clipEndTimes;
	public static int clipCount = 0;

	/**
	 * The single clip id waiting in immediate mode, or -1; flushQueuedClip plays it.
	 */
	public static int queuedClip = -1;

	/**
	 * Volumes from 0 to 100; playClip scales them by 5/125, so 100 plays at level 4.
	 */
	public static short soundVolume = 100;
	public static short effectVolume = 100;

	/**
	 * pauseStartTime is taken at the first pauseClips call so that resumeClips can shift clip end
	 * times by the length of the pause.
	 */
	public static boolean paused = false;
	public static long pauseStartTime = 0L;

	/**
	 * Indexed by the format column of the clip table; soundTypes gives the matching AudioClip
	 * type, or -1 for formats that have none.
	 */
	public static final String[] soundExtensions = { ".mid", ".amr", ".wav",
			".mp3", ".ott", ".mmf", ".spf", ".wav", ".aac", ".mp4", ".amr" };

	public static final int[] soundTypes = { 3, -1, -1, 2, -1, 1, -1, -1, -1,
			-1, -1 };

	/**
	 * Started by initClips or triggerSound; looping requests and haltSound go through it.
	 */
	public static SoundThread soundThread;

	/**
	 * When true, a clip that is already playing is kept rather than restarted when the same id is
	 * requested again.
	 */
	static boolean skipSameClip = true;

	/**
	 * When true, priority comparisons count equal priority as winning in playClip and as stopping
	 * in stopSoundGroup.
	 */
	static boolean inclusiveCompare = true;

	/**
	 * When true, non-looping clips wait in queuedClip and the lower-priority request loses; when
	 * false they play at once.
	 */
	static boolean immediateMode = true;

	/**
	 * When true, every clip is routed through SoundThread and its end time is recorded, whatever
	 * the row's own looping bit says.
	 */
	static boolean loopEnabled = true;

	/**
	 * Menu screens, each a flat list of four-int rows: text id, param, command type, modifiers.
	 * Commands 1 and 2 declare soft keys, 3 help, 5 to 7 text flags, 50 and 151 to 153 wrapped
	 * text, 154 a sprite, and 155 a spacer whose height is the modifiers. 101 opens screen param,
	 * 102 runs handleCommand(param, modifiers), 103 is a check box, and 104 shows a link text.
	 * Commands 100-199 are selectable, those below 150 navigable, and -1 hides a row.
	 */
	static int[][] screens = {
			{ 116, 1, 101, -1, 119, 8, 102, -1, 127, 5, 101, -1, 117, 7, 101,
					-1, 122, 6, 101, -1, 111, 23, 101, -1 },
			{ 112, 41, 102, -1, 131107, 40, 102, -1, 106, 65, 102, -1 },
			{ 116, -1, 10, -1 },
			{},
			{},
			{ 129, -1, 50, -1, 132, 0, 103, 1, 130, 1, 103, 1, 131, 2, 103, 1,
					142, 7, 103, 1, 134, -1, 50, -1, 149, 3, 103, 2, 147, 4,
					103, 2, -1, 15, 1, 1, -1, 16, 2, 2 },
			{ 122, -1, 151, -1, -1, 1, 153, 0, -1, -1, 155, 10 },
			{ 66, 17, 101, -1, 53, 9, 101, -1, 50, 43, 101, -1, 196623, 26,
					101, -1, 48, 25, 101, -1, 70, 27, 101, -1, 52, 8, 101, -1,
					65650, 32, 101, -1, 196629, 15, 101, -1, 65648, 31, 101, -1,
					65652, 33, 101, -1, 75, 10, 101, -1, 196625, 40, 101, -1,
					196619, 16, 101, -1, 64, 11, 101, -1 },
			{ 21, 28, 101, 0, 22, 28, 101, 1, 23, 28, 101, 2 },
			{ -1, 2, 153, -1 },
			{ 75, -1, 10, -1, 196631, 29, 101, 0, 196633, 29, 101, 1, 196635,
					29, 101, 2, 196639, 29, 101, 3, 196637, 29, 101, 4, 196641,
					29, 101, 5, 196643, 29, 101, 6, 196645, 29, 101, 7, 196647,
					29, 101, 8, 196649, 29, 101, 9 },
			{ 31, 30, 101, 0, 32, 30, 101, 1, 33, 30, 101, 2, 34, 30, 101, 3,
					35, 30, 101, 4, 37, 30, 101, 6, 65642, 30, 101, 7, 65643,
					30, 101, 8, 196627, 41, 101, -1, 196621, 42, 101, -1 },
			{ 148, 14, 1, 1, 107, 19, 2, 0 },
			{ 112, 7, 102, -1, 140, 24, 101, -1, 108, 18, 101, -1, 127, 5, 101,
					-1, 117, 7, 101, -1, 112, 7, 2, 2 },
			{ 0, -1, 10, -1, 110, -1, 151, -1, 155, 17, 1, 1, 146, 18, 2, 0 },
			{ 196628, -1, 151, -1 },
			{ 196618, -1, 151, -1 },
			{ 65, -1, 151, -1 },
			{ 139, -1, 151, -1, -1, 13, 1, 1, -1, 2, 2, 0 },
			{ 148, 14, 1, 1, 107, 19, 2, 0 },
			{ 148, -1, 10, -1 },
			{ -1, -1, 10, -1 },
			{ -1, -1, 10, -1 },
			{ 139, -1, 151, -1, 155, 11, 1, 1, 146, -1, 2, 0 },
			{ 139, -1, 151, -1, -1, 70, 1, 1, -1, 2, 2, 0 },
			{ 46, -1, 151, -1, 47, -1, 151, -1 },
			{ 196622, -1, 151, -1 },
			{ -1, 4, 153, 0 },
			{ 21, -1, 151, -1 },
			{ 196630, -1, 151, -1 },
			{ 55, -1, 151, -1 },
			{ 65647, -1, 151, -1 },
			{ 21, 34, 101, -1, 22, 35, 101, -1, 23, 36, 101, -1 },
			{ 65651, -1, 151, -1 },
			{ 65662, 37, 101, 0, 65663, 37, 101, 1, 65664, 37, 101, 2, 65665,
					37, 101, 3, 65666, 37, 101, 4, 65667, 37, 101, 5, 65668,
					37, 101, 6, 65669, 37, 101, 7, 65670, 37, 101, 8 },
			{ 65671, 38, 101, 0, 65672, 38, 101, 1, 65673, 38, 101, 2, 65674,
					38, 101, 3, 65675, 38, 101, 4, 65676, 38, 101, 5, 65677,
					38, 101, 6, 65678, 38, 101, 7, 65679, 38, 101, 8 },
			{ 65680, 39, 101, 0, 65681, 39, 101, 1, 65682, 39, 101, 2, 65683,
					39, 101, 3, 65684, 39, 101, 4, 65685, 39, 101, 5, 65686,
					39, 101, 6, 65687, 39, 101, 7, 65688, 39, 101, 8 },
			{ 65689, -1, 151, -1 }, { 65698, -1, 151, -1 },
			{ 65707, -1, 151, -1 }, { 196624, -1, 151, -1 },
			{ 196626, -1, 151, -1 }, { 196620, -1, 151, -1 },
			{ 49, -1, 151, -1 } };

	/**
	 * Cleared while the game rather than the menu has control; action 3 uses it to choose between
	 * pushing history and starting a fresh history.
	 */
	static boolean inputEnabled = true;

	/**
	 * Index into screens of the screen shown, or -1 before the first showScreen.
	 */
	static int currentScreen = -1;

	/**
	 * Row index of the selection; firstSelectable and lastSelectable bound the rows whose command
	 * is in 100-199.
	 */
	static int cursor = 0;
	static int firstSelectable = 0;
	static int lastSelectable = 0;

	/**
	 * Makes the next scrollByClamped call jump straight to its target; that call consumes the
	 * flag.
	 */
	static boolean scrollSnap = false;

	/**
	 * Rows with command 5 assign it, command 6 ORs into it and command 7 clears bits; it starts at
	 * 8 on each screen.
	 */
	static int textFlags = 0;

	/**
	 * Holds three Integers per level, pushed as screen, cursor and scroll offset and popped in
	 * reverse order by goBack.
	 */
	static Stack screenHistory = new Stack();

	/**
	 * Cached texts of non-wrapped rows, one slot per row; wrappedTexts holds the line arrays of
	 * rows 50 and 151-153 in row order.
	 */
	static String[] itemTexts = null;

	static String[][] wrappedTexts = null;

	static int visibleItemCount = 0;

	/**
	 * One entry per 103 row in row order: 1 for checked and 2 for unchecked, the values readFlag
	 * returns.
	 */
	static byte[] checkStates;

	/**
	 * scrollOffset is zero or negative and is added to innerTop when painting; contentHeight is
	 * the total measured height of the rows.
	 */
	static int scrollOffset = 0;
	static int contentHeight = 0;

	/**
	 * Layout frame around the rows; enterScreen derives innerLeft, innerTop, innerWidth and
	 * innerHeight from it with 10-pixel side margins and 2-pixel vertical ones.
	 */
	static int headerBottom = 0;

	static int leftEdge = 0;
	static int rightEdge = 0;
	static int bottomEdge = 0;

	static int innerLeft = 0;
	static int innerTop = 0;
	static int innerWidth = 0;
	static int innerHeight = 0;

	/**
	 * Param of a command 3 row, or -1 when the screen has none.
	 */
	static int helpTarget = -1;

	/**
	 * Soft key state taken from rows with command 1 or 2, or from defaults: visibility comes from
	 * param, text from the row text, and target from modifiers, which paintSoftKeys uses as the
	 * sprite frame.
	 */
	static int leftKeyVisible = -1;
	static int rightKeyVisible = -1;
	static int leftKeyTarget = -1;
	static int rightKeyTarget = -1;

	static String leftKeyText = null;
	static String rightKeyText = null;

	/**
	 * Filled by paintItems for the keys on text rows: whether a selectable row follows or
	 * precedes, and which row to move to.
	 */
	static boolean hasNextSelectable = false;
	static boolean hasPrevSelectable = false;
	static boolean sawSelectable = false;

	static int lastSelectableIndex = 0;

	static int nextIndex = -1;
	static int prevIndex = -1;
	/**
	 * Seven persisted setting bytes kept in record store 1. Bytes 1 to 3 are kept mutually
	 * exclusive by setProgressFlag, and flag 0 reads as none of them being set.
	 */
	private static byte[] progressFlags = new byte[7];

	/**
	 * Logical clip rectangle set by setClipRect; drawSprite trims frames to it by hand unless
	 * fullClip says it covers the whole screen.
	 */
	public static int clipTop;
	public static int clipLeft;
	public static int clipRight;
	public static int clipBottom;
	public static int clipWidth;
	public static int clipHeight;

	public static boolean fullClip = false;

	/**
	 * Region last applied with setClipRegion; clipActive stays true until restoreClip reapplies
	 * the logical rectangle.
	 */
	public static int savedClipY;
	public static int savedClipX;
	public static int savedRight;
	public static int savedBottom;

	public static boolean clipActive = false;
	/**
	 * Twelve shorts per sprite: image file number (-1 none), columns, rows, anchor bits, frame
	 * width, frame height, x and y offsets, three values this class does not read, and a load flag
	 * (1 load, 0 release). loadSprites overwrites the frame size with values derived from the
	 * loaded image.
	 */
	public static short[] spriteData = { 0, 1, 1, 17, 0, 0, 0, 0, 1, 0, 1, 0,
			1, 4, 1, 20, 0, 0, 0, 0, 2, 0, 1, 0, 2, 6, 1, 20, 0, 0, 0, 0, 2, 0,
			1, 0, 3, 4, 1, 3, 0, 0, 0, 0, 2, 0, 1, 0, 4, 3, 1, 20, 0, 0, 0, 0,
			2, 0, 1, 0, 5, 3, 1, 20, 0, 0, 0, 0, 2, 0, 1, 0, 350, 5, 5, 20, 0,
			0, 0, 0, 3, 0, 1, 0, 351, 4, 4, 20, 0, 0, 0, 0, 3, 0, 1, 0, -1, 7,
			1, 20, 0, 0, 0, 0, 3, 0, 1, 0, -1, 4, 3, 20, 0, 0, 0, 0, 3, 0, 1,
			0, -1, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 355, 5, 5, 20, 0, 0, 0, 0,
			3, 0, 1, 0, 356, 4, 4, 20, 0, 0, 0, 0, 3, 0, 1, 0, -1, 7, 1, 20, 0,
			0, 0, 0, 3, 0, 1, 0, -1, 4, 3, 20, 0, 0, 0, 0, 3, 0, 1, 0, -1, 1,
			1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 360, 5, 5, 20, 0, 0, 0, 0, 3, 0, 1,
			0, 361, 4, 4, 20, 0, 0, 0, 0, 3, 0, 1, 0, 362, 1, 1, 20, 0, 0, 0,
			0, 3, 0, 1, 0, 363, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 364, 1, 1,
			20, 0, 0, 0, 0, 3, 0, 1, 0, 365, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
			366, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 367, 1, 1, 20, 0, 0, 0, 0,
			3, 0, 1, 0, 368, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 369, 1, 1, 20, 0,
			0, 0, 0, 3, 0, 1, 0, 370, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 371, 1,
			1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 372, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1,
			0, 373, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 374, 1, 1, 20, 0, 0, 0,
			0, 3, 0, 1, 0, 375, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 376, 1, 1,
			20, 0, 0, 0, 0, 3, 0, 1, 0, 377, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
			378, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 379, 1, 1, 20, 0, 0, 0, 0,
			3, 0, 1, 0, 380, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 381, 4, 1, 20,
			0, 0, 0, 0, 3, 0, 1, 0, 382, 5, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 383,
			3, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 384, 4, 1, 20, 0, 0, 0, 0, 3, 0,
			1, 0, 385, 4, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 386, 1, 1, 20, 0, 0,
			0, 0, 3, 0, 1, 0, 387, 9, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 388, 1, 1,
			20, 0, 0, 0, 0, 3, 0, 1, 0, 389, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
			390, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 391, 1, 1, 20, 0, 0, 0, 0,
			3, 0, 1, 0, 392, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 393, 3, 1, 20,
			0, 0, 0, 0, 3, 0, 1, 0, 394, 3, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 395,
			3, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 396, 6, 1, 20, 0, 0, 0, 0, 3, 0,
			1, 0, 397, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 398, 1, 1, 20, 0, 0,
			0, 0, 3, 0, 1, 0, 399, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 400, 1, 1,
			20, 0, 0, 0, 0, 3, 0, 1, 0, 401, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0,
			402, 5, 1, 20, 0, 0, 0, 0, 3, 5, 1, 0, 403, 5, 1, 20, 0, 0, 0, 0,
			3, 0, 1, 0, 404, 3, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 405, 1, 1, 20,
			0, 0, 0, 0, 3, 0, 1, 0, 406, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 407,
			1, 1, 20, 0, 0, 0, 0, 3, 4, 1, 0, 408, 1, 1, 20, 0, 0, 0, 0, 3, 8,
			1, 0, 409, 5, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 410, 2, 1, 20, 0, 0,
			0, 0, 3, 0, 1, 0, 411, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 412, 4, 1,
			20, 0, 0, 0, 0, 3, 0, 1, 0, -1, 4, 1, 20, 0, 0, 0, 0, 3, 6, 1, 0,
			-1, 4, 1, 20, 0, 0, 0, 0, 3, 7, 1, 0, 415, 1, 1, 20, 0, 0, 0, 0, 3,
			0, 1, 0, 416, 1, 1, 20, 0, 0, 0, 0, 3, 0, 1, 0, 500, 4, 4, 20, 0,
			0, 0, 0, 4, 0, 1, 0, 501, 2, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0, 502, 2,
			4, 20, 0, 0, 0, 0, 4, 0, 1, 0, 503, 3, 4, 20, 0, 0, 0, 0, 4, 0, 1,
			0, 504, 3, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0, 505, 3, 4, 20, 0, 0, 0,
			0, 4, 0, 1, 0, 506, 1, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0, 507, 1, 4,
			20, 0, 0, 0, 0, 4, 0, 1, 0, 508, 1, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
			509, 1, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0, 510, 1, 4, 20, 0, 0, 0, 0,
			4, 0, 1, 0, 511, 3, 1, 20, 0, 0, 0, 0, 4, 0, 1, 0, 512, 1, 2, 20,
			0, 0, 0, 0, 4, 0, 1, 0, -1, 4, 4, 20, 0, 0, 0, 0, 4, 32, 1, 0, -1,
			3, 4, 20, 0, 0, 0, 0, 4, 32, 1, 0, 515, 4, 4, 20, 0, 0, 0, 0, 4, 0,
			1, 0, 516, 3, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0, 517, 3, 4, 20, 0, 0,
			0, 0, 4, 0, 1, 0, 518, 1, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0, 519, 4, 4,
			20, 0, 0, 0, 0, 4, 0, 1, 0, 520, 1, 1, 20, 0, 0, 0, 0, 4, 0, 1, 0,
			521, 3, 1, 20, 0, 0, 0, 0, 4, 0, 1, 0, 522, 3, 1, 20, 0, 0, 0, 0,
			4, 0, 1, 0, 523, 3, 1, 20, 0, 0, 0, 0, 4, 0, 1, 0, 524, 1, 1, 20,
			0, 0, 0, 0, 4, 0, 1, 0, 525, 3, 1, 20, 0, 0, 0, 0, 4, 0, 1, 0, -1,
			4, 4, 20, 0, 0, 0, 0, 4, 32, 1, 0, -1, 3, 4, 20, 0, 0, 0, 0, 4, 32,
			1, 0, 528, 4, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0, 529, 3, 4, 20, 0, 0,
			0, 0, 4, 0, 1, 0, 530, 4, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0, 531, 4, 4,
			20, 0, 0, 0, 0, 4, 0, 1, 0, 532, 1, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0,
			533, 3, 1, 20, 0, 0, 0, 0, 4, 0, 1, 0, 534, 1, 4, 20, 0, 0, 0, 0,
			4, 0, 1, 0, 535, 3, 4, 20, 0, 0, 0, 0, 4, 0, 1, 0, -1, 4, 4, 20, 0,
			0, 0, 0, 4, 32, 1, 0, -1, 3, 4, 20, 0, 0, 0, 0, 4, 32, 1, 0, 538, 2,
			1, 20, 0, 0, 0, 0, 4, 0, 1, 0, 539, 3, 1, 20, 0, 0, 0, 0, 4, 0, 1,
			0, 540, 2, 1, 20, 0, 0, 0, 0, 4, 0, 1, 0, 541, 3, 1, 20, 0, 0, 0,
			0, 4, 0, 1, 0, 542, 3, 1, 20, 0, 0, 0, 0, 4, 0, 1, 0, 600, 4, 4,
			20, 0, 0, 0, 0, 5, 0, 1, 0, 601, 4, 4, 20, 0, 0, 0, 0, 5, 0, 1, 0,
			-1, 4, 4, 20, 0, 0, 0, 0, 5, 9, 1, 0, -1, 4, 4, 20, 0, 0, 0, 0, 5,
			9, 1, 0, -1, 4, 4, 20, 0, 0, 0, 0, 5, 10, 1, 0, -1, 4, 4, 20, 0, 0,
			0, 0, 5, 10, 1, 0, -1, 4, 4, 20, 0, 0, 0, 0, 5, 11, 1, 0, -1, 4, 4,
			20, 0, 0, 0, 0, 5, 11, 1, 0, -1, 4, 4, 20, 0, 0, 0, 0, 5, 12, 1, 0,
			-1, 4, 4, 20, 0, 0, 0, 0, 5, 12, 1, 0, 610, 2, 1, 20, 0, 0, 0, 0,
			5, 0, 1, 0, 611, 2, 1, 20, 0, 0, 0, 0, 5, 0, 1, 0, 612, 2, 2, 20, 0,
			0, 0, 0, 5, 0, 1, 0, 613, 1, 4, 20, 0, 0, 0, 0, 5, 0, 1, 0, -1, 2,
			2, 20, 0, 0, 0, 0, 5, 13, 1, 0, -1, 1, 4, 20, 0, 0, 0, 0, 5, 13, 1,
			0, -1, 2, 2, 20, 0, 0, 0, 0, 5, 14, 1, 0, -1, 1, 4, 20, 0, 0, 0, 0,
			5, 14, 1, 0, -1, 2, 2, 20, 0, 0, 0, 0, 5, 15, 1, 0, -1, 1, 4, 20, 0,
			0, 0, 0, 5, 15, 1, 0, 620, 1, 4, 20, 0, 0, 0, 0, 5, 0, 1, 0, 621, 4,
			4, 20, 0, 0, 0, 0, 5, 0, 1, 0, -1, 1, 4, 20, 0, 0, 0, 0, 5, 16, 1,
			0, -1, 4, 4, 20, 0, 0, 0, 0, 5, 16, 1, 0, -1, 1, 4, 20, 0, 0, 0, 0,
			5, 17, 1, 0, -1, 4, 4, 20, 0, 0, 0, 0, 5, 17, 1, 0, -1, 1, 4, 20,
			0, 0, 0, 0, 5, 18, 1, 0, -1, 4, 4, 20, 0, 0, 0, 0, 5, 18, 1, 0, -1,
			1, 4, 20, 0, 0, 0, 0, 5, 19, 1, 0, -1, 4, 4, 20, 0, 0, 0, 0, 5, 19,
			1, 0, 630, 3, 1, 20, 0, 0, 0, 0, 5, 0, 1, 0, -1, 3, 1, 20, 0, 0, 0,
			0, 5, 31, 1, 0, -1, 3, 1, 20, 0, 0, 0, 0, 5, 0, 1, 0, 633, 4, 4,
			20, 0, 0, 0, 0, 5, 0, 1, 0, 634, 4, 4, 20, 0, 0, 0, 0, 5, 0, 1, 0,
			-1, 4, 4, 20, 0, 0, 0, 0, 5, 28, 1, 0, -1, 4, 4, 20, 0, 0, 0, 0, 5,
			28, 1, 0, -1, 4, 4, 20, 0, 0, 0, 0, 5, 29, 1, 0, -1, 4, 4, 20, 0, 0,
			0, 0, 5, 29, 1, 0, -1, 4, 4, 20, 0, 0, 0, 0, 5, 30, 1, 0, -1, 4, 4,
			20, 0, 0, 0, 0, 5, 30, 1, 0, 641, 1, 4, 20, 0, 0, 0, 0, 5, 0, 1, 0,
			642, 4, 4, 20, 0, 0, 0, 0, 5, 0, 1, 0, -1, 1, 4, 20, 0, 0, 0, 0, 5,
			24, 1, 0, -1, 4, 4, 20, 0, 0, 0, 0, 5, 24, 1, 0, -1, 1, 4, 20, 0, 0,
			0, 0, 5, 25, 1, 0, -1, 4, 4, 20, 0, 0, 0, 0, 5, 25, 1, 0, -1, 1, 4,
			20, 0, 0, 0, 0, 5, 26, 1, 0, -1, 4, 4, 20, 0, 0, 0, 0, 5, 26, 1, 0,
			649, 4, 4, 20, 0, 0, 0, 0, 5, 0, 1, 0, 650, 3, 4, 20, 0, 0, 0, 0, 5,
			0, 1, 0, -1, 4, 4, 20, 0, 0, 0, 0, 5, 20, 1, 0, -1, 3, 4, 20, 0, 0,
			0, 0, 5, 20, 1, 0, -1, 4, 4, 20, 0, 0, 0, 0, 5, 21, 1, 0, -1, 3, 4,
			20, 0, 0, 0, 0, 5, 21, 1, 0, -1, 4, 4, 20, 0, 0, 0, 0, 5, 22, 1, 0,
			-1, 3, 4, 20, 0, 0, 0, 0, 5, 22, 1, 0, -1, 4, 4, 20, 0, 0, 0, 0, 5,
			23, 1, 0, -1, 3, 4, 20, 0, 0, 0, 0, 5, 23, 1, 0, 659, 2, 1, 20, 0,
			0, 0, 0, 5, 0, 1, 0, 660, 3, 1, 20, 0, 0, 0, 0, 5, 0, 1, 0, 661, 2,
			1, 20, 0, 0, 0, 0, 5, 0, 1, 0, -1, 2, 1, 20, 0, 0, 0, 0, 5, 27, 1,
			0, 663, 3, 1, 20, 0, 0, 0, 0, 5, 0, 1, 0, 900, 8, 1, 20, 0, 0, 0, 0,
			7, 0, 1, 0, 901, 3, 3, 20, 0, 0, 0, 0, 7, 0, 1, 0, 902, 3, 3, 20, 0,
			0, 0, 0, 7, 0, 1, 0, 903, 3, 3, 20, 0, 0, 0, 0, 7, 0, 1, 0, 904, 1,
			1, 20, 0, 0, 0, 0, 7, 0, 1, 0, 905, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1,
			0, 906, 10, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0, 907, 1, 1, 20, 0, 0, 0,
			0, 7, 0, 1, 0, 908, 3, 3, 20, 0, 0, 0, 0, 7, 0, 1, 0, 909, 2, 1,
			20, 0, 0, 0, 0, 7, 0, 1, 0, 910, 4, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0,
			911, 5, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0, 912, 7, 3, 20, 0, 0, 0, 0,
			7, 0, 1, 0, 913, 5, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0, 914, 1, 1, 20, 0,
			0, 0, 0, 7, 0, 1, 0, 915, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0, 916, 1,
			1, 20, 0, 0, 0, 0, 7, 0, 1, 0, 917, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1,
			0, 918, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0, 919, 1, 1, 20, 0, 0, 0,
			0, 7, 0, 1, 0, 920, 3, 3, 20, 0, 0, 0, 0, 7, 0, 1, 0, 921, 3, 3, 20,
			0, 0, 0, 0, 7, 0, 1, 0, 922, 3, 3, 20, 0, 0, 0, 0, 7, 0, 1, 0, 923,
			3, 3, 20, 0, 0, 0, 0, 7, 0, 1, 0, 924, 3, 1, 20, 0, 0, 0, 0, 7, 0,
			1, 0, 925, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0, 926, 1, 1, 20, 0, 0, 0,
			0, 7, 0, 1, 0, 927, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0, 928, 1, 1, 20,
			0, 0, 0, 0, 7, 0, 1, 0, 929, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0, 930,
			1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0, 931, 1, 1, 20, 0, 0, 0, 0, 7, 0,
			1, 0, 932, 4, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0, 933, 4, 1, 20, 0, 0, 0,
			0, 7, 0, 1, 0, 934, 4, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0, 935, 2, 1, 20,
			0, 0, 0, 0, 7, 0, 1, 0, 936, 1, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0, 937,
			2, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0, 938, 2, 1, 20, 0, 0, 0, 0, 7, 0,
			1, 0, 939, 2, 1, 20, 0, 0, 0, 0, 7, 0, 1, 0, 940, 2, 1, 20, 0, 0, 0,
			0, 7, 0, 1, 0, 1000, 6, 1, 20, 0, 0, 0, 0, 8, 0, 1, 0, 1050, 1, 1,
			20, 0, 0, 0, 0, 9, 0, 1, 0, 1051, 1, 1, 20, 0, 0, 0, 0, 9, 0, 1, 0,
			1052, 1, 1, 20, 0, 0, 0, 0, 9, 0, 1, 0, 1053, 3, 1, 20, 0, 0, 0, 0,
			9, 0, 1, 0, 1054, 2, 1, 20, 0, 0, 0, 0, 9, 0, 1, 0, 1100, 1, 1, 20,
			0, 0, 0, 0, 10, 0, 1, 0 };

	/**
	 * One slot per twelve-short group; each slot stays null until loadSprites loads it.
	 */
	public static Image[] sprites = new Image[spriteData.length / 12];
	static GameCanvas canvas = null;

	static MainMidlet instance = null;

	/**
	 * Wraps the named class resource and reports any absence or failure as a NullPointerException,
	 * so the callers' catch blocks take their fallback path.
	 */
	public static DataInputStream openResource(String name)
			throws NullPointerException {
		DataInputStream resource = null;
		try {
			InputStream s = instance.getClass().getResourceAsStream(name);
			if (s != null)
				resource = new DataInputStream(s);
		} catch (Exception e) {
		}
		if (resource == null)
			throw new NullPointerException();
		return resource;
	}

	/**
	 * Splits text into lines no wider than textWidth pixels. Pieces ending at a space or newline
	 * are appended to the current line while they fit; finished lines go into outputText separated
	 * by newlines and are counted in resultLineCount. The second half cuts outputText at each
	 * newline into a trimmed array. Example with 5-pixel characters and width 30: "hello "
	 * measures 25 and fits, leaving the line width at 30; "world" does not fit, so the result is
	 * {"hello", "world"}.
	 */
	public static String[] wrapText(String textString, Font textFont,
			int textWidth, int indent) {
		int currentWidth = 0;
		int resultLineCount = 0;
		String line = "";
		String outputText = "";
		// Indented lines lose the width of the spaces that are prefixed to them later.
		if (indent > 0)
			textWidth -= indent * textFont.charWidth(' ');
		while (textString.length() > 0) {
			int endIndex = textString.length();
			// Find the earliest space or newline; the piece runs through it so the separator stays
			// attached.
			for (int i = 0; i < lineBreakChars.length; i++) {
				int foundIndex = textString.indexOf(lineBreakChars[i]);
				if ((foundIndex < endIndex) && (foundIndex != -1))
					endIndex = foundIndex;
			}
			String nextSubstring;
			if (endIndex == textString.length()) {
				nextSubstring = textString.substring(0, endIndex);
				textString = "";
			} else {
				nextSubstring = textString.substring(0, endIndex + 1);
				textString = textString.substring(endIndex + 1, textString
						.length());
			}
			int nextSubstringWidth = 0;
			// Trailing separators are left out of the measured width, but a one-character piece is
			// measured as it is, so a lone space still has width.
			if (nextSubstring.length() <= 1)
				nextSubstringWidth = textFont.charsWidth(nextSubstring
						.toCharArray(), 0, nextSubstring.length());
			else
				nextSubstringWidth = textFont.charsWidth(nextSubstring.trim()
						.toCharArray(), 0, nextSubstring.trim().length());
			// A piece that ends in a separator reserves one space width after it on the line.
			int spaceLen = 0;
			if (nextSubstring.trim().length() != nextSubstring.length())
				spaceLen = textFont.charWidth(' ');
			// The piece joins the line when it fits and the line has not already been closed by a
			// newline.
			if ((currentWidth + nextSubstringWidth < textWidth)
					&& (line.indexOf('\n') == -1)) {
				line += nextSubstring;
				currentWidth += nextSubstringWidth + spaceLen;
				// A piece ending in a newline flushes the line to the output at once.
				if (nextSubstring.indexOf('\n') == nextSubstring.length() - 1) {
					outputText += line;
					line = "";
					resultLineCount++;
					currentWidth = 0;
				}
			} else {
				// charIndex is the cut point plus one: a break character at position j sets it to
				// j + 2, so the part kept on the line ends with that character.
				int charIndex = 0;
				if (nextSubstringWidth > textWidth) {
					// the word is wider than a line: split it, preferring
					// word breaks, then punctuation, then any character
					while (true) {
						if (charIndex >= nextSubstring.length() - 1)
							break;
						// Each pass measures from the width already on the line, which is kept in
						// oc.
						int oc = currentWidth;
						boolean wd = false;
						// Scan the characters that still fit and remember the last word break;
						// later matches overwrite earlier ones.
						for (int j = 0; (currentWidth
								+ textFont.charWidth(nextSubstring.charAt(j)) < textWidth)
								&& (j < nextSubstring.length()); j++) {
							currentWidth += textFont.charWidth(nextSubstring
									.charAt(j));
							for (int k = 0; k < wordBreakChars.length; k++) {
								if (wordBreakChars[k] == nextSubstring.charAt(j)) {
									charIndex = j + 2;
									wd = true;
								}
							}
						}
						if (!wd) {
							int width = oc;
							for (int j = charIndex; (width
									+ textFont.charWidth(nextSubstring
											.charAt(j)) < textWidth)
									&& (j < nextSubstring.length()); j++) {
								width += textFont.charWidth(nextSubstring
										.charAt(j));
								for (int k = 0; k < punctuationChars.length; k++) {
									if (punctuationChars[k] == nextSubstring
											.charAt(j)) {
										charIndex = j + 2;
										wd = true;
									}
								}
							}
						}
						// No break character fits, so advance charIndex to the first character
						// that would overflow and cut there.
						if (!wd) {
							for (int width = oc; (width
									+ textFont.charWidth(nextSubstring
											.charAt(charIndex)) < textWidth)
									&& (charIndex < nextSubstring.length()); width += textFont
									.charWidth(nextSubstring.charAt(charIndex)), charIndex++) {
							}
						}
						// Move the part that fits onto the line and measure the remainder again.
						if (charIndex > 1) {
							line += nextSubstring.substring(0, charIndex - 1);
							nextSubstring = nextSubstring.substring(
									charIndex - 1, nextSubstring.length());
							nextSubstringWidth = textFont.charsWidth(
									nextSubstring.trim().toCharArray(), 0,
									nextSubstring.trim().length());
						}
						// Once the remainder fits, emit the line and start the next one with the
						// remainder; otherwise emit a full line and split again.
						if (nextSubstringWidth < textWidth) {
							if (line.indexOf('\n') == 0)
								resultLineCount++;
							outputText += line;
							if ((line.indexOf('\n') == -1)
									|| (line.indexOf('\n') == 0))
								outputText += '\n';
							line = nextSubstring;
							currentWidth = nextSubstringWidth + spaceLen;
							resultLineCount++;
							break;
						}
						if (line.indexOf('\n') == 0)
							resultLineCount++;
						outputText += line;
						if ((line.indexOf("\n") == -1)
								|| (line.indexOf('\n') == 0))
							outputText += '\n';
						line = "";
						resultLineCount++;
						currentWidth = 0;
						charIndex = 0;
					}
				} else {
					// The piece is narrower than a line but does not fit here, so close the
					// current line and start a new one with the piece; the count is not raised
					// when a newline-led piece will add that break itself.
					if (line.length() > 0) {
						outputText += line;
						if ((line.indexOf('\n') == -1)
								&& (nextSubstring.indexOf('\n') != 0))
							outputText += '\n';
						if ((nextSubstring.indexOf('\n') != 0)
								|| ((textString.indexOf('\n') == 0) && (nextSubstring
										.indexOf('\n') == 0))
								|| (line.indexOf('\n') != -1))
							resultLineCount++;
					}
					line = nextSubstring;
					currentWidth = nextSubstringWidth + spaceLen;
				}
			}
			// After the last piece, the current line is appended without a trailing newline.
			if ((textString.length() == 0) && (nextSubstring.length() > 0))
				outputText += line;
		}
		// One slot per counted line plus one for the last, unterminated line.
		String[] result = new String[resultLineCount + 1];
		String padding = "";
		int stripped = 0;
		if (indent > 0) {
			for (int i = 0; i < indent; i++)
				padding += ' ';
		}
		String nextLine = "";
		int t = 0;
		// Take one newline-delimited line per slot, trimming it and prefixing the indent.
		for (t = 0; (stripped != -1) && (resultLineCount + 1 != t); t++) {
			stripped = outputText.indexOf("\n");
			if (stripped == -1) {
				nextLine = outputText;
			} else
				nextLine = outputText.substring(0, stripped);
			result[t] = nextLine.trim();
			if (indent > 0)
				result[t] = padding + result[t];
			if ((stripped >= outputText.length()) || (stripped == -1)) {
				outputText = "";
				break;
			}
			outputText = outputText.substring(stripped + 1, outputText.length());
		}
		if ((resultLineCount > 0) && (outputText.length() > 0)) {
			if (indent > 0)
				result[t] = padding + outputText;
			else
				result[t] = outputText;
		}
		return result;
	}

	/**
	 * Returns a value from 0 to n-1, or 0 when n <= 0. Masking the sign bit keeps the remainder
	 * non-negative: nextInt() = -7 becomes 2147483641, and with n = 10 the result is 1.
	 */
	public static final int randomInt(int n) {
		if (n <= 0)
			return 0;
		return (random.nextInt() & Integer.MAX_VALUE) % n;
	}

	/**
	 * Reads a two-byte big-endian length and then that many bytes, decoding them with the platform
	 * default encoding rather than as modified UTF-8. Returns null for a null stream, a zero
	 * length, a short read or any exception.
	 */
	public static String readUtfString(InputStream s) {
		String result = null;
		if (s == null)
			return null;
		try {
			byte[] lenBuf = new byte[2];
			s.read(lenBuf);
			int len = ((lenBuf[0] & 0xFF) << 8) | (lenBuf[1] & 0xFF);
			if (len > 0) {
				byte[] data = new byte[len];
				if (s.read(data) == len) {
					result = new String(data);
				}
			}
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	/**
	 * Reads the /mi resource: a length-prefixed title into urls[0], one ASCII digit for
	 * launchMode, then data for that mode. Mode 0 reads the URL itself, mode 1 an application
	 * property name whose value is the URL, and mode 2 a link count byte with three strings per
	 * link, an extra-link count byte with two strings each, and six big-endian colours. It then
	 * adds menu rows for these entries. Read errors leave whatever was filled so far.
	 */
	public static void loadLaunchInfo() {
		InputStream urlStream = null;
		int i;
		platformUrl = null;
		// 1 + 255 * 3 = 766 entries hold the title plus the largest link count one byte can
		// express.
		urls = new String[767];
		launchMode = -1;
		extraLinkCount = 0;
		try {
			urlStream = instance.getClass().getResourceAsStream("/mi");
			urls[0] = MainMidlet.readUtfString(urlStream);
			// An empty title falls back to string 159 of the first bundle when the resource
			// exists.
			if ((urls[0] == null) && (urlStream != null)) {
				urls[0] = MainMidlet.getText(159);
			}
			byte[] readBuf = new byte[1];
			urlStream.read(readBuf);
			// The mode is stored as a character, so '2' parses to 2; a missing resource makes this
			// read throw, which leaves launchMode at -1.
			launchMode = Integer.parseInt(new String(readBuf));
			switch (launchMode) {
			case 0:
			case 1: {
				if (launchMode == 0) {
					platformUrl = MainMidlet.readUtfString(urlStream);
				} else {
					if (launchMode == 1) {
						String propertyName = MainMidlet
								.readUtfString(urlStream);
						platformUrl = instance.getAppProperty(propertyName);
					}
				}
			}
				break;

			case 2: {
				byte[] len = new byte[1];
				urlStream.read(len);
				linkCount = len[0] & 0xFF;
				int urlsIndex = 1;
				for (i = 0; i < linkCount; i++) {
					urls[urlsIndex + 0] = MainMidlet.readUtfString(urlStream);
					urls[urlsIndex + 1] = MainMidlet.readUtfString(urlStream);
					urls[urlsIndex + 2] = MainMidlet.readUtfString(urlStream);
					urlsIndex += 3;
				}
				byte[] countByte = new byte[1];
				urlStream.read(countByte);
				extraLinkCount = countByte[0] & 0xFF;
				if (extraLinkCount != 0) {
					// Extra links follow the link triples: with 2 links they start at slot 7.
					urlsIndex = 1 + linkCount * 3;
					for (i = 0; i < extraLinkCount; i++) {
						urls[urlsIndex + 0] = MainMidlet
								.readUtfString(urlStream);
						urls[urlsIndex + 1] = MainMidlet
								.readUtfString(urlStream);
						urlsIndex += 2;
					}
				}
				colors = new int[6];
				for (i = 0; i < 6; i++) {
					byte[] colorBuf = new byte[4];
					urlStream.read(colorBuf);
					// The four bytes are assembled big-endian and the top byte is kept as read.
					colors[i] = ((colorBuf[0] & 0xFF) << 24)
							| ((colorBuf[1] & 0xFF) << 16)
							| ((colorBuf[2] & 0xFF) << 8)
							| (colorBuf[3] & 0xFF);
				}
			}
				break;
			}
		} catch (Exception e) {
		} finally {
			try {
				urlStream.close();
			} catch (Exception e) {
			}
		}
		try {
			// A strip of six equal icon frames used by paintFrame and paintNavigationKeys; null
			// when it cannot be loaded.
			softKeyIcons = Image.createImage("/mg/softkeyicons.png");
		} catch (Exception e) {
			softKeyIcons = null;
		}
		// Adds the title as a row on screen 0 after the row with text id 116, or after the last
		// row when there is none; text 32000 reads urls[0]. In mode 2 its param 2565 (0x0A05) is
		// action 5 with argument 10; otherwise it is action 14, the platform link.
		if (urls[0] != null) {
			int idx = indexOfItemId(0, 116);
			if (idx == -1)
				idx = screens[0].length / 4 - 1;
			if (launchMode == 2) {
				insertItem(0, idx + 1, 32000, 2565, 102, -1);
			} else
				insertItem(0, idx + 1, 32000, 14, 102, -1);
		}
		if (launchMode == 2) {
			// Screen 12's first selectable row shows urls[3] and carries 32002 as its link index,
			// which openPlatformLink and paintNavigationKeys read.
			int idx = firstSelectableIndex(12);
			screens[12][(idx << 2) + 0] = 32003;
			screens[12][(idx << 2) + 3] = 32002;
			canvas.setTextArea(4, 0, GameCanvas.screenHeight >> 1,
					GameCanvas.screenWidth, GameCanvas.screenHeight >> 1, 52);
			canvas.setTextAreaFlag(4, true);
			canvas.setTextAreaOffset(4, 0, -2);
			canvas.setTextAreaSpeed(4, 20);
		}
		// Each extra link becomes a command 104 row at the top of screen 19, with text from the
		// first string of its pair and modifiers naming the second; with 2 links, extra link 0
		// uses urls[7] and urls[8].
		if (extraLinkCount != 0) {
			for (int idx = 0; idx < extraLinkCount; idx++) {
				MainMidlet
						.insertItem(19, idx, (short) (32001 + linkCount * 3 + idx
								* 2 + 0), 14, 104, (short) (32001 + linkCount * 3
								+ idx * 2 + 1));
			}
		}
	}

	/**
	 * In mode 2 the URL is urls[modifiers - 32000] of the row under the cursor, and the result is
	 * platformRequest's answer, which is true when the MIDlet must exit for the request to
	 * proceed. Otherwise the fixed platformUrl is requested and true is returned. Any exception
	 * yields false, and handleCommand 14 answers false by rebuilding the screen.
	 */
	public static boolean openPlatformLink() {
		boolean result = false;
		try {
			if (launchMode == 2) {
				int idx = screens[currentScreen][(cursor << 2) + 3] - 32000;
				platformUrl = urls[idx];
				result = instance.platformRequest(platformUrl);
			} else if (platformUrl != null) {
				instance.platformRequest(platformUrl);
				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Paints screens 12 and 19. Screen 19 shows the splash at the top and then its rows with the
	 * navigation keys. Any other screen shows the splash followed by the first selectable row's
	 * text in text area 4, between the splash and the key strip. Both finish with icon frames 5
	 * and 4 at the left and right edges, centred vertically.
	 */
	static void paintFrame(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (currentScreen == 19)
			g.setColor(colors[2]);
		else
			g.setColor(colors[0]);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int headerY = 0;
		switch (currentScreen) {
		case 19: {
			int x = GameCanvas.screenWidth >> 1;
			g.drawImage(splashImage, x, 10, Graphics.TOP | Graphics.HCENTER);
			splashImage.getHeight();
			setClipRect(g, 0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
			paintItems(g);
			paintNavigationKeys(g);
		}
			break;

		default:
			if (splashImage == null)
				break;
			try {
				int x = GameCanvas.screenWidth >> 1;
				// The gap beside the image, a third of the spare width, is used above it and again
				// below it: width 240 and an image 180 wide put the image at 20 and the text at 20
				// + 20 + 180 = 220.
				headerY = (GameCanvas.screenWidth - splashImage.getWidth()) / 3;
				g.drawImage(splashImage, x, headerY, Graphics.TOP
						| Graphics.HCENTER);
				headerY += (headerY + splashImage.getHeight());
			} catch (Exception e) {
			}
			int n = firstSelectableIndex(currentScreen);
			Font f = GameCanvas.fonts[2];
			f.getHeight();
			g.setFont(f);
			int softKeyHeight = MainMidlet.paintNavigationKeys(g);
			MainMidlet.setClipRect(g, 0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
			g.setClip(0, headerY, GameCanvas.screenWidth,
					GameCanvas.screenHeight - headerY - softKeyHeight);
			canvas.setTextArea(4, 0, headerY, GameCanvas.screenWidth,
					GameCanvas.screenHeight - headerY - softKeyHeight, 52);
			canvas.drawTextArea(itemText((short) currentScreen, (short) n), 4,
					2, g, 52, MainMidlet.colors[1], 0);
			break;
		}
		if (softKeyIcons != null) {
			int centerY = GameCanvas.screenHeight >> 1;
			int softKeyWidth = softKeyIcons.getWidth() / 6;
			// Each icon is a sixth of the strip; shifting the strip left by k icon widths under a
			// one-icon clip shows frame k.
			g.setClip(0, 0, softKeyWidth, GameCanvas.screenHeight);
			g.drawImage(softKeyIcons, 0 - softKeyWidth * 5, centerY,
					Graphics.VCENTER | Graphics.LEFT);
			g.setClip(GameCanvas.screenWidth - softKeyWidth, 0, softKeyWidth,
					GameCanvas.screenHeight);
			g.drawImage(softKeyIcons, GameCanvas.screenWidth - softKeyWidth
					- softKeyWidth * 4, centerY, Graphics.VCENTER
					| Graphics.LEFT);
		}
	}

	/**
	 * Reads resource "c" as a big-endian int count followed by that many ints. Returns null if
	 * even the count cannot be read; a failure part way returns the array with its remaining
	 * entries left at zero.
	 */
	public int[] loadIntTable() {
		int[] table = null;
		DataInputStream is = null;
		try {
			is = new DataInputStream(MainMidlet.openResource("c"));
			itemCount = is.readInt();
			table = new int[itemCount];
			for (int i = 0; i < itemCount; i++)
				table[i] = is.readInt();
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return table;
	}

	/**
	 * Builds three fonts from resource "f": a short count, then one short descriptor per font. Bit
	 * 0 selects monospace and bit 2 proportional (else system), bit 4 small and bit 5 large (else
	 * medium), and bits 6 to 8 bold, italic and underlined. Descriptor 65 (bits 0 and 6) gives a
	 * bold medium monospace font. Slots that are not described, or all three if the resource is
	 * missing, keep the default font.
	 */
	public static Font[] loadFonts() {
		Font[] fonts = new Font[3];
		for (int i = 0; i < 3; i++)
			fonts[i] = Font.getDefaultFont();
		DataInputStream is = null;
		try {
			is = new DataInputStream(MainMidlet.openResource("f"));
			short count = is.readShort();
			for (int i = 0; i < count; i++) {
				short descriptor = is.readShort();
				int fontFace = 0;
				int fontSize = 0;
				int fontStyle = 0;
				if (((descriptor >> 0) & 1) == 1)
					fontFace = Font.FACE_MONOSPACE;
				else if (((descriptor >> 2) & 1) == 1)
					fontFace = Font.FACE_PROPORTIONAL;
				if (((descriptor >> 4) & 1) == 1)
					fontSize = Font.SIZE_SMALL;
				else if (((descriptor >> 5) & 1) == 1)
					fontSize = Font.SIZE_LARGE;
				if (((descriptor >> 6) & 1) == 1)
					fontStyle = Font.STYLE_BOLD;
				if (((descriptor >> 7) & 1) == 1)
					fontStyle |= Font.STYLE_ITALIC;
				if (((descriptor >> 8) & 1) == 1)
					fontStyle |= Font.STYLE_UNDERLINED;
				fonts[i] = Font.getFont(fontFace, fontStyle, fontSize);
			}
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return fonts;
	}

	/**
	 * Measures where each font actually puts ink. It draws a sample string at (7, 7) in black on
	 * white, finds the bounding box of the ink, and packs an x offset (byte 0), a y offset (byte
	 * 1) and a line height (byte 2) per font into fontMetrics for drawText and getLineHeight.
	 * Example: font height 16 with ink on rows 9 to 21 gives height 12, padded by (16 - 12) / 2 +
	 * 1 = 3 on each side to 18, and a y offset of 7 - 9 + 3 = 1.
	 */
	public static void computeFontOffsets() {
		GameCanvas.fontMetrics = new int[3];
		// The scratch image is sized from font 0 plus a 7-pixel margin on every side and is reused
		// for all three fonts.
		int h = GameCanvas.fonts[0].getHeight() + 14;
		int w = GameCanvas.fonts[0].stringWidth("(Fg\u00d6)") + 14;
		int[] rgbData = new int[h * w];
		Image img = Image.createImage(w, h);
		Graphics ig = img.getGraphics();
		for (int i = 0; i < 3; i++) {
			ig.setColor(255, 255, 255);
			ig.fillRect(0, 0, w, h);
			ig.setFont(GameCanvas.fonts[i]);
			ig.setColor(0, 0, 0);
			ig.drawString("(Fg\u00d6)", 7, 7, Graphics.TOP | Graphics.LEFT);
			int charXL = -1;
			int charYT = -1;
			int charYB = -1;
			img.getRGB(rgbData, 0, w, 0, 0, w, h);
			// Pixel 0 lies in the margin, so its colour is taken as the background and every other
			// colour counts as ink.
			int bg = rgbData[0] & 0xFFFFFF;
			for (int n = 1; n < rgbData.length; n++) {
				int cy = n / w;
				int cx = n % w;
				if ((rgbData[n] & 0xFFFFFF) != bg) {
					if ((cx < charXL) || (charXL == -1))
						charXL = cx;
					if ((cy < charYT) || (charYT == -1))
						charYT = cy;
					if ((cy > charYB) || (charYB == -1))
						charYB = cy;
				}
			}
			int charHeight = charYB - charYT;
			int extraVert = 0;
			if (charHeight < GameCanvas.fonts[i].getHeight()) {
				extraVert = (GameCanvas.fonts[i].getHeight() - charHeight) / 2 + 1;
				charHeight += 2 * extraVert;
			}
			int xOffset = 7 - charXL;
			int yOffset = 7 - charYT + extraVert;
			// -256, -65281 and -16711681 clear bytes 0, 1 and 2 before each field is ORed in; a
			// negative offset is stored as its low byte and read back signed.
			GameCanvas.fontMetrics[i] &= -256;
			GameCanvas.fontMetrics[i] |= xOffset & 0xFF;
			GameCanvas.fontMetrics[i] &= -65281;
			GameCanvas.fontMetrics[i] |= (yOffset << 8) & 0xFF00;
			GameCanvas.fontMetrics[i] &= -16711681;
			GameCanvas.fontMetrics[i] |= (charHeight << 16) & 0xFF0000;
		}
	}

	/**
	 * True when store RECSTR<n> can be opened without creating it.
	 */
	public static final boolean recordStoreExists(int n) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("RECSTR" + n, false);
		} catch (Exception e) {
			return false;
		}
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return true;
	}

	/**
	 * Removes record 1 when it is the only record, then deletes the whole RECSTR<n> store; a
	 * missing store does nothing and failures are ignored.
	 */
	public static final void deleteRecord(int n) {
		if (!MainMidlet.recordStoreExists(n))
			return;
		try {
			RecordStore rs = RecordStore.openRecordStore("RECSTR" + n, false);
			if (rs.getNumRecords() == 1)
				rs.deleteRecord(1);
			rs.closeRecordStore();
			RecordStore.deleteRecordStore("RECSTR" + n);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns record 1 of RECSTR<n>, or null, and sets recordStatus to 0 or -1 accordingly.
	 */
	public static final byte[] readRecord(int n) {
		recordStatus = -1;
		byte[] buf = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("RECSTR" + n, false);
			buf = rs.getRecord(1);
			recordStatus = 0;
		} catch (Exception e) {
			buf = null;
			recordStatus = -1;
		}
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return buf;
	}

	/**
	 * Stores buf as record 1 of RECSTR<n>, creating the store if needed. A new store first gets a
	 * placeholder record so setRecord has a record 1 to replace; if the real write does not
	 * happen, the store is deleted again on the way out. The write needs free space of twice the
	 * data length, else the status is -2. Returns 0, -1 for other errors, or -2.
	 */
	public static final int writeRecord(int n, byte[] buf) {
		recordStatus = 0;
		RecordStore rs = null;
		boolean err = false;
		try {
			rs = RecordStore.openRecordStore("RECSTR" + n, true);
			if (rs.getNumRecords() < 1) {
				// The placeholder is only the first byte of buf.
				rs.addRecord(buf, 0, 1);
				err = true;
			}
			if (rs.getSizeAvailable() < buf.length * 2) {
				recordStatus = -2;
			} else {
				rs.setRecord(1, buf, 0, buf.length);
				err = false;
			}
		} catch (RecordStoreNotFoundException e) {
			recordStatus = -2;
		} catch (Exception e) {
			recordStatus = -1;
		}
		if (rs != null) {
			try {
				rs.closeRecordStore();
				if (err == true)
					deleteRecord(n);
			} catch (Exception e) {
			}
		}
		return recordStatus;
	}

	/**
	 * Empties the shared output buffer, creating it and writer on first use; writer stays bound to
	 * the same buffer object, so a reset keeps it valid.
	 */
	public static void resetWriteBuffer() {
		if (writeBuffer == null) {
			writeBuffer = new ByteArrayOutputStream();
		} else
			writeBuffer.reset();
		if (writer == null)
			writer = new DataOutputStream(writeBuffer);
	}

	/**
	 * Saves the buffered bytes to store n unless nothing was written.
	 */
	public static void flushWriteBuffer(int n) {
		if (writeBuffer == null)
			return;
		byte[] data = writeBuffer.toByteArray();
		if (data.length > 0)
			writeRecord(n, data);
	}

	/**
	 * Points reader at record 1 of store n; if the record is missing, reader keeps whatever it
	 * pointed to before. The write buffer is emptied as well.
	 */
	public static void openReadBuffer(int n) {
		resetWriteBuffer();
		byte[] data = readRecord(n);
		if (data != null) {
			readBuffer = new ByteArrayInputStream(data);
			reader = new DataInputStream(readBuffer);
		}
	}

	/**
	 * Reads /ldf: one skipped byte, the format byte, a length-prefixed default language code, and
	 * for format 3 a count of key/prefix pairs, each string prefixed by a one-byte length. Lengths
	 * are read as signed bytes, so a length above 127 turns negative and the read fails. Returns 0
	 * on success or -1.
	 */
	public static int loadLangFile() {
		InputStream is;
		try {
			is = instance.getClass().getResourceAsStream("/ldf");
		} catch (Exception e) {
			return -1;
		}
		if (is == null)
			return -1;
		try {
			is.read();
			bundleFormat = (byte) is.read();
			int dlen = (byte) is.read();
			byte[] d = new byte[dlen];
			is.read(d);
			defaultLang = new String(d);
			if (bundleFormat == 3) {
				int nlangs = (byte) is.read();
				langTable = new String[nlangs][2];
				for (int i = 0; i < nlangs; i++) {
					d = new byte[(byte) is.read()];
					is.read(d);
					langTable[i][0] = new String(d);
					d = new byte[(byte) is.read()];
					is.read(d);
					langTable[i][1] = new String(d);
				}
			}
		} catch (Exception e) {
			return -1;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Sets currentLang according to the format and then loads the bundles; format 0 returns -1
	 * without loading anything. In format 3 the first key equal to language wins, and an unknown
	 * key leaves currentLang as it was.
	 */
	public static int selectLanguage(String language) {
		int result = 0;
		switch (bundleFormat) {
		case 0:
			result = -1;
			break;

		case 1: {
			currentLang = defaultLang;
		}
			break;

		case 2: {
			currentLang = language;
		}
			break;

		case 3: {
			boolean n = true;
			for (int i = 0; (i < langTable.length) && (n == true); i++) {
				if (langTable[i][0].compareTo(language) == 0) {
					currentLang = langTable[i][1];
					n = false;
				}
			}
		}
			break;
		}
		if (result != -1)
			result = loadAllBundles();
		return result;
	}

	/**
	 * Loads each absent bundle whose policy asks for it and releases loaded bundles the policy no
	 * longer keeps; it stops and returns -1 at the first bundle that fails to load.
	 */
	public static int loadAllBundles() {
		int result = 0;
		for (int b = 0; b < bundleNames.length; b++) {
			if (bundleStrings[b] == null) {
				if ((bundleFlags[b] == 1)
						|| ((bundleFlags[b] != 0) && (bundleLoaded[b] == true)))
					if (loadBundle(b) == -1)
						return -1;
				continue;
			}
			// A loaded bundle is kept when its policy is 1 or it is marked loaded; otherwise it is
			// released.
			if ((bundleFlags[b] == 1) || (bundleLoaded[b] == true))
				continue;
			bundleStrings[b] = null;
		}
		return result;
	}

	/**
	 * Loads /<lang>.<name>.lng, for example /de.MAIN.lng, into bundleStrings[b]. The file starts
	 * with its total length as two little-endian bytes; the remaining bytes hold an encoding byte,
	 * a little-endian string count and an offset table that readBundleString walks. A short read
	 * leaves an empty array and returns -1, while other exceptions return 0 and may leave the
	 * bundle partly filled. bundleData is released in every case.
	 */
	public static int loadBundle(int b) {
		InputStream is = null;
		try {
			if (currentLang == null)
				currentLang = defaultLang;
			String path = "/" + currentLang + "." + bundleNames[b] + "."
					+ "lng";
			is = instance.getClass().getResourceAsStream(path);
			if (is == null)
				return -1;
			byte[] d = new byte[2];
			is.read(d, 0, 2);
			// The stored length includes these two bytes, so a value of 10 means 8 data bytes.
			int dataLen = (((d[1] & 0xFF) << 8) | (d[0] & 0xFF)) - 2;
			if (dataLen < 0)
				return -1;
			d = new byte[dataLen];
			int n = is.read(d);
			if (n != dataLen) {
				bundleStrings[b] = new String[0];
				return -1;
			}
			// String count as little-endian bytes 1-2; byte 0 is the encoding that
			// readBundleString uses.
			int nStrings = ((d[2] & 0xFF) << 8) | (d[1] & 0xFF);
			bundleData = d;
			bundleStrings[b] = new String[nStrings];
			for (int i = 0; i < nStrings; i++)
				bundleStrings[b][i] = readBundleString(i);
		} catch (Exception e) {
			return 0;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
			bundleData = null;
		}
		return 0;
	}

	/**
	 * Decodes string pos from bundleData. Offset entries are two little-endian bytes each starting
	 * at byte 3, and entry pos + 1 marks where the string ends, so string 0 spans the offsets
	 * stored at bytes 3-4 and 5-6. Byte 0 selects the encoding: 0 the default charset, 1 UTF-16
	 * little-endian, 2 modified UTF-8 through readUTF. Carriage returns become newlines so
	 * wrapText breaks there. With format 0 a fixed placeholder is returned.
	 */
	public static String readBundleString(int pos) {
		String result = "";
		if (bundleFormat == 0)
			return "null_3";

		// Shifted by one so that N + 1 addresses entry pos, past the three header bytes.
		pos++;
		int N = pos * 2;
		if ((N < 0) || (N >= bundleData.length))
			return "";
		int lim = ((bundleData[N + 4] & 0xFF) << 8)
				| (bundleData[N + 3] & 0xFF);
		int off = ((bundleData[N + 2] & 0xFF) << 8)
				| (bundleData[N + 1] & 0xFF);
		if (off >= bundleData.length)
			return "";
		byte[] buf = new byte[lim - off];
		System.arraycopy(bundleData, off, buf, 0, buf.length);
		switch (bundleData[0]) {
		case 0: {
			result = new String(buf, 0, buf.length);
			result = result.replace('\r', '\n');
		}
			break;

		case 1: {
			StringBuffer sb = new StringBuffer(buf.length / 2);
			for (int i = 0; i < buf.length - 1; i += 2)
				sb.append((char) (((buf[i + 1] & 0xFF) << 8) | (buf[i] & 0xFF)));
			result = sb.toString();
			result = result.replace('\r', '\n');
		}
			break;

		case 2: {
			// readUTF expects a two-byte big-endian length in front, so one is prepended.
			byte[] temp = new byte[buf.length + 2];
			temp[0] = (byte) (buf.length >>> 8);
			temp[1] = (byte) buf.length;
			System.arraycopy(buf, 0, temp, 2, buf.length);
			try {
				result = new DataInputStream(new ByteArrayInputStream(temp))
						.readUTF();
				result = result.replace('\r', '\n');
			} catch (Exception e) {
			}
		}
			break;
		}
		return result;
	}

	/**
	 * Splits a text id into a bundle (bits 16-23) and a string index (bits 0-15): 65650 is string
	 * 114 of bundle 1. Returns "" for any id it cannot resolve; a bundle with policy 4 is loaded
	 * on demand and the lookup is retried once.
	 */
	public static String getText(int stringId) {
		String result = "";
		int s = stringId & 0xFFFF;
		int b = (stringId & 0xFF0000) >> 16;
		if ((bundleStrings == null) || (b < 0) || (b >= bundleStrings.length))
			return result;
		if (bundleStrings[b] == null) {
			if (bundleFlags[b] == 4) {
				loadBundle(b);
				if (bundleStrings[b] != null)
					result = getText(stringId);
			}
			return result;
		}
		if ((s < 0) || (s >= bundleStrings[b].length))
			return result;
		if (bundleStrings[b][s] != null)
			result = bundleStrings[b][s];
		return result;
	}

	/**
	 * Gives clip row n an AudioClip. If another row already uses the same sound file, row n only
	 * records that row's index in clipState[n][2] and shares its clip. Otherwise it opens "/" plus
	 * the file number padded to two digits plus the format's extension, so file 7 in format 0 is
	 * /07.mid. A row that already has a file number is left as it is, and a failed open still
	 * records the state with clips[n] left null.
	 */
	public static void prepareClip(int n) {
		if (n < 0)
			return;
		int id = itemTable[n][0];
		int soundId = itemTable[n][1];
		int format = itemTable[n][2];
		boolean canCreate = true;
		if (clipState[n][1] != -1)
			canCreate = false;
		if (canCreate == true) {
			for (int i = 0; i < clipCount; i++) {
				if (clipState[i][1] == soundId) {
					canCreate = false;
					clipState[n][0] = id;
					clipState[n][1] = clipState[i][1];
					clipState[n][2] = i;
					break;
				}
			}
		}
		if (canCreate == true) {
			String prefix = "";
			if (soundId < 10)
				prefix = "0";
			String name = "/" + prefix + soundId + soundExtensions[format];
			int type = soundTypes[format];
			try {
				clips[n] = new AudioClip(type, name);
			} catch (Exception e) {
			}
			clipState[n][0] = id;
			clipState[n][2] = n;
			clipState[n][1] = soundId;
		}
	}

	/**
	 * Plays clip id only if its priority is at least the highest priority among playing clips, or
	 * strictly higher when inclusiveCompare is false; with nothing playing the bar is
	 * Integer.MIN_VALUE, so any clip plays. It first stops lower groups through stopSoundGroup and
	 * prepares the clip if needed. It then plays it once, marks it playing and, with loopEnabled,
	 * records its end time from the length column.
	 */
	public static void playClip(int id) {
		AudioClip clip = null;
		int i = findClipIndex(id);
		int highestPriority = Integer.MIN_VALUE;
		if (i < 0)
			return;
		for (int z = 0; z < clipCount; z++) {
			if (clipStatus[z] == 0) {
				int priority = itemTable[z][3];
				if (highestPriority < priority)
					highestPriority = priority;
			}
		}
		boolean higherPriority = false;
		if (i >= 0) {
			int priority = itemTable[i][3];
			if (inclusiveCompare)
				higherPriority = priority >= highestPriority;
			else
				higherPriority = priority > highestPriority;
		}
		if (higherPriority) {
			MainMidlet.stopSoundGroup(id);
			int index = clipState[i][2];
			if (index < 0) {
				MainMidlet.prepareClip(i);
				index = clipState[i][2];
			}
			if ((index >= 0) && (clips[index] != null))
				clip = (AudioClip) clips[index];
			boolean foundClip = clip != null;
			if (foundClip == true) {
				try {
					// Flag bit 5 selects effectVolume; at volume 100 the level is 5 * 100 / 125 =
					// 4.
					boolean effectSound = ((itemTable[i][4] >> 5) & 1) == 1;
					if (effectSound)
						clip.play(1, 0 + 5 * effectVolume / 125);
					else
						clip.play(1, 0 + 5 * soundVolume / 125);
				} catch (Exception e) {
				}
				// Status 0 is what playClip, stopSoundGroup and pauseClips test for as playing.
				clipStatus[i] = 0;
				if (MainMidlet.loopEnabled == true) {
					int length = itemTable[i][7];
					if (length > 0)
						clipEndTimes[i] = System.currentTimeMillis() + length;
				}
			}
		}
	}

	/**
	 * Stops the AudioClip the row shares and marks the row stopped; unless flag bit 1 asks to keep
	 * it, the row is also reset to idle and its clips entry is dropped.
	 */
	public static void stopClip(int id) {
		if (id < 0)
			return;
		int i = MainMidlet.findClipIndex(id);
		int index = clipState[i][2];
		if (index >= 0) {
			AudioClip clip = (AudioClip) clips[index];
			try {
				clip.stop();
			} catch (Exception e) {
			}
			clipStatus[i] = 1;
			boolean canUnload = ((itemTable[i][4] >> 1) & 1) != 1;
			if (canUnload == true) {
				clips[i] = null;
				clipState[i][0] = -1;
				clipState[i][1] = -1;
				clipState[i][2] = -1;
				clipStatus[i] = -1;
			}
		}
	}

	/**
	 * Rebuilds the clip table, allocates the parallel arrays on the first call only, resets every
	 * row to idle, and preloads rows with flag bit 0. It starts the SoundThread when any row
	 * loops; with loopEnabled true that holds as soon as there is one row.
	 */
	public static void initClips() {
		MainMidlet.loadClipTable();
		clipCount = itemTable.length;
		if (clips == null) {
			clips = new Object[clipCount];
			clipState = new int[clipCount][4];
			clipStatus = new byte[clipCount];
			clipResume = new int[clipCount];
			clipEndTimes = new long[clipCount];
			clipPriority = new int[clipCount];
		}
		for (int i = 0; i < clipCount; i++) {
			clipState[i][0] = -1;
			clipState[i][1] = -1;
			clipState[i][2] = -1;
			clipStatus[i] = -1;
			clipPriority[i] = -1;
			clipResume[i] = -1;
			clipEndTimes[i] = -1;
			clips[i] = null;
		}
		// Asks the VM to collect the clips dropped above before new ones are prepared.
		System.gc();
		boolean hasLooping = false;
		for (int i = 0; i < clipCount; i++) {
			int params = itemTable[i][4];
			boolean isLooping = ((params >> 2) & 1) == 1;
			boolean isPreloadable = (params & 1) == 1;
			if ((isPreloadable == true) && (clips[i] == null))
				prepareClip(i);
			if ((isLooping == true) || (loopEnabled == true))
				hasLooping = true;
		}
		if ((hasLooping == true) && (soundThread == null)) {
			soundThread = new SoundThread();
			soundThread.start();
		}
	}

	/**
	 * Entry point for sound requests. Progress flags gate playback: rows with flag bit 3 need flag
	 * 1 or 3, other rows need flag 2 or 3 except row 0, and flag 0 (none of 1-3 set) blocks
	 * everything. A row with a random group plays a random member of it. A clip already playing is
	 * left alone while skipSameClip is set; otherwise looping requests go to SoundThread and the
	 * rest through queueClip, and the row is marked requested (4) unless it is playing.
	 */
	public static void triggerSound(int id) {
		if (id < 0)
			return;
		int index = MainMidlet.findClipIndex(id);
		if (index < 0)
			return;
		int params = itemTable[index][4];
		boolean canPlay = true;
		if ((((params >> 3) & 1) == 1) && (MainMidlet.hasProgressFlag(1) == false)
				&& (MainMidlet.hasProgressFlag(3) == false))
			canPlay = false;
		if ((((params >> 3) & 1) != 1)
				&& (MainMidlet.hasProgressFlag(2) == false)
				&& (index != 0) && (MainMidlet.hasProgressFlag(3) == false))
			canPlay = false;
		if (MainMidlet.hasProgressFlag(0))
			canPlay = false;
		if (!canPlay)
			return;
		boolean isLooping = false;
		if ((((params >> 2) & 1) == 1) || (loopEnabled == true))
			isLooping = true;
		int clip = id;
		if (itemTable[index][5] >= 0) {
			Vector v = new Vector(1, 1);
			int groupId = itemTable[index][5];
			for (int i = 0; i < clipCount; i++) {
				if (itemTable[index][5] >= 0 && itemTable[i][5] == groupId)
					v.addElement(new Integer(itemTable[i][0]));
			}
			int vsize = v.size();
			if (vsize > 1) {
				int n = MainMidlet.randomInt(vsize);
				clip = ((Integer) v.elementAt(n)).intValue();
			}
		}
		int selectedId = clip;
		boolean restartable = true;
		if ((MainMidlet.skipSameClip == true) && (clipStatus[index] == 0))
			restartable = false;
		if (restartable == true) {
			if (isLooping == true) {
				if (SoundThread.running == false) {
					MainMidlet.soundThread = new SoundThread();
					MainMidlet.soundThread.start();
				}
				SoundThread.playSound(selectedId);
			} else
				MainMidlet.queueClip(selectedId);

			if (clipStatus[index] != 0)
				clipStatus[index] = 4;
		}
	}

	/**
	 * Releases the clips that clip id would cut off: rows whose priority is not above its own
	 * (below it when inclusiveCompare is false) and that are playing or requested, plus any row in
	 * status 2. A row with flag bit 4 is released only when its bit 3 equals bit 5 of clip id.
	 */
	public static void stopSoundGroup(int id) {
		int i = MainMidlet.findClipIndex(id);
		if (i < 0)
			return;
		int group = itemTable[i][3];
		int params = itemTable[i][4];
		boolean sameMode = false;
		sameMode = ((params >> 5) & 1) == 1;
		for (int n = 0; n < clipCount; n++) {
			boolean matchesGroup = false;
			if (MainMidlet.inclusiveCompare)
				matchesGroup = itemTable[n][3] <= group;
			else
				matchesGroup = itemTable[n][3] < group;
			if ((clipStatus[n] != 0) && (clipStatus[n] != 4))
				matchesGroup = false;
			if (clipStatus[n] == 2)
				matchesGroup = true;
			if (matchesGroup == true) {
				int j = clipState[n][0];
				params = itemTable[n][4];
				boolean isLooping = false;
				isLooping = ((params >> 3) & 1) == 1;
				boolean useSameMode = false;
				useSameMode = ((params >> 4) & 1) == 1;
				boolean match = false;
				if (useSameMode == false)
					match = true;
				else {
					if (isLooping == true) {
						if (sameMode == true)
							match = true;
					} else if (sameMode == false)
						match = true;
				}
				if (match == true)
					MainMidlet.releaseClip(j, id);
			}
		}
	}

	/**
	 * Stops one clip on behalf of currentSound. While skipSameClip is set, a clip asked to release
	 * itself while playing or requested keeps going. In immediate mode the release halts every
	 * clip through refreshClips; otherwise only this clip is marked stopped and halted.
	 */
	public static void releaseClip(int soundId, int currentSound) {
		boolean queueSound = true;
		int i = findClipIndex(soundId);
		if (i < 0)
			return;
		if (MainMidlet.skipSameClip == true) {
			if ((soundId == currentSound)) {
				if (clipStatus[i] == 0)
					queueSound = false;
				else if (clipStatus[i] == 4)
					queueSound = false;
			}
		}
		if (queueSound == true) {
			if (MainMidlet.immediateMode == true)
				MainMidlet.refreshClips();
			else {
				clipStatus[i] = 1;
				MainMidlet.haltSound(soundId);
			}
		}
	}

	/**
	 * Stops clip id through SoundThread when it loops (flag bit 2 or loopEnabled), and otherwise
	 * directly with stopClip.
	 */
	public static void haltSound(int id) {
		if (id < 0)
			return;
		int i = MainMidlet.findClipIndex(id);
		if (i < 0)
			return;
		boolean canRelease = false;
		if (((itemTable[i][4] >> 2) & 1) == 1)
			canRelease = true;
		if (MainMidlet.loopEnabled == true)
			canRelease = true;
		if (canRelease == false)
			MainMidlet.stopClip(id);
		else
			SoundThread.stopSound(id);
	}

	/**
	 * Decides what follows clip row n. A follow-up of 99 marks the row and calls
	 * LevelBuilder.onSoundEnd, and a positive follow-up triggers that id. Otherwise a row with
	 * flag bit 3 that is already in status 2 is triggered again, switched to another member of its
	 * random group when the group has two or more others. Returns true when something was started.
	 */
	public static boolean handleClipRepeat(int n) {
		boolean result = false;
		int id = clipState[n][0];
		if (n < 0)
			return result;
		boolean canRepeat = ((itemTable[n][4] >> 3) & 1) == 1;
		boolean canPlay = clipStatus[n] == 2;
		if (itemTable[n][6] == 99) {
			clipStatus[n] = 2;
			LevelBuilder.onSoundEnd();
			return true;
		}
		if (itemTable[n][6] > 0) {
			clipStatus[n] = 2;
			MainMidlet.triggerSound(itemTable[n][6]);
			return true;
		}
		if ((canRepeat == true) && (canPlay == true)) {
			int nextId = id;
			if (itemTable[n][5] >= 0) {
				int group = itemTable[n][5];
				Vector v = new Vector(1, 1);
				for (int i = 0; i < clipCount; i++) {
					if (itemTable[n][5] >= 0
							&& itemTable[i][5] == group
							&& id != itemTable[i][0])
						v.addElement(new Integer(itemTable[i][0]));
				}
				int vsize = v.size();
				if (vsize > 1) {
					// The candidates exclude the current id, so the first draw already differs and
					// the loop ends at once.
					for (; nextId == id; nextId = ((Integer) v.elementAt(MainMidlet.randomInt(vsize)))
							.intValue())
						;
				}
			}
			if (nextId < 0)
				nextId = itemTable[n][0];
			clipStatus[n] = 2;
			MainMidlet.triggerSound(nextId);
			result = true;
		}
		return result;
	}

	/**
	 * Halts every row by its recorded id; idle rows carry id -1, which haltSound ignores.
	 */
	public static void refreshClips() {
		for (int i = 0; i < clipCount; i++) {
			int id = clipState[i][0];
			MainMidlet.haltSound(id);
		}
	}

	/**
	 * Ignored while paused. In immediate mode only one request waits: the new id replaces the
	 * pending one unless its priority is lower, or not higher when inclusiveCompare is false.
	 * Otherwise the clip plays at once.
	 */
	public static void queueClip(int id) {
		if (paused)
			return;
		if (immediateMode) {
			boolean canQueue = true;
			if (queuedClip >= 0) {
				int previous = MainMidlet.findClipIndex(queuedClip);
				int index = MainMidlet.findClipIndex(id);
				int z0 = itemTable[previous][3];
				int z1 = itemTable[index][3];
				boolean tooLow = false;
				if (MainMidlet.inclusiveCompare)
					tooLow = z1 < z0;
				else
					tooLow = z1 <= z0;
				if (tooLow == true)
					canQueue = false;
			}
			if (canQueue == true)
				queuedClip = id;
		} else
			playClip(id);
		findClipIndex(queuedClip);
	}

	/**
	 * Plays the pending request, if any, and clears it.
	 */
	public static void flushQueuedClip() {
		if (queuedClip >= 0) {
			findClipIndex(queuedClip);
			playClip(queuedClip);
			queuedClip = -1;
		}
	}

	/**
	 * Ends a pause. Rows paused for resume (status 3) have their end times pushed back by the
	 * length of the pause, and the highest-indexed of them is triggered again.
	 */
	public static void resumeClips() {
		paused = false;
		int soundToResume = -1;
		for (int i = 0; i < clipCount; i++) {
			if (clipStatus[i] == 3) {
				int resume = clipResume[i];
				if (MainMidlet.loopEnabled == true) {
					long d = System.currentTimeMillis() - pauseStartTime;
					if (clipEndTimes[i] > 0)
						clipEndTimes[i] += d;
				}
				if (resume > -1) {
					soundToResume = resume;
				}
			}
		}
		if (soundToResume > -1)
			MainMidlet.triggerSound(soundToResume);
	}

	/**
	 * Starts a pause and keeps the first start time on repeated calls. Each playing or requested
	 * row is halted, and rows with flag bit 3 or 5, or id 0, are marked for resumeClips.
	 */
	public static void pauseClips() {
		if (paused == false)
			pauseStartTime = System.currentTimeMillis();
		paused = true;
		for (int i = 0; i < clipCount; i++) {
			if ((clipStatus[i] == 0) || ((clipStatus[i] == 4))) {
				int id = clipState[i][0];
				MainMidlet.haltSound(id);
				if ((((itemTable[MainMidlet.findClipIndex(id)][4]) >> 3) & 1) == 1
						|| (((itemTable[MainMidlet.findClipIndex(id)][4]) >> 5) & 1) == 1
						|| id == 0) {
					clipResume[i] = id;
					clipStatus[i] = 3;
				}
			}
		}
	}

	/**
	 * Finds the row for clip id, first by the id recorded in clipState and then by the table's id
	 * column; returns -1 if neither matches.
	 */
	public static int findClipIndex(int id) {
		int n = -1;
		for (int i = 0; i < clipCount; i++) {
			if (clipState[i][0] != id)
				continue;
			n = i;
			break;
		}
		if (n == -1) {
			for (int i = 0; i < clipCount; i++) {
				if (itemTable[i][0] != id)
					continue;
				n = i;
				break;
			}
		}
		return n;
	}

	/**
	 * Builds itemTable from 27 candidate rows, keeping in order only those whose sound file exists
	 * as a resource. Row positions shift when files are missing: without /01.mid, id 2 moves to
	 * position 1, so ids are looked up through findClipIndex.
	 */
	private static void loadClipTable() {
		int[] aIds = { 0, 0, 0, 1, 3, -1, 1, 4995, 1 };
		int[] bIds = { 1, 1, 0, 1, 11, -1, -1, 48362, 1 };
		int[] cIds = { 2, 2, 0, 1, 11, -1, -1, 38238, 1 };
		int[] dIds = { 3, 3, 0, 1, 11, -1, -1, 37281, 1 };
		int[] eIds = { 4, 4, 0, 1, 11, -1, -1, 37593, 1 };
		int[] fIds = { 5, 5, 0, 1, 11, -1, -1, 35414, 1 };
		int[] gIds = { 6, 6, 0, 1, 11, -1, -1, 71246, 1 };
		int[] hIds = { 7, 7, 0, 1, 11, -1, -1, 36401, 1 };
		int[] iIds = { 8, 8, 0, 1, 11, -1, -1, 38425, 1 };
		int[] jIds = { 9, 9, 0, 1, 11, -1, -1, 67850, 1 };
		int[] kIds = { 10, 10, 0, 1, 11, -1, -1, 36254, 1 };
		int[] lIds = { 11, 11, 0, 1, 11, -1, -1, 64620, 1 };
		int[] mIds = { 12, 13, 0, 2, 11, -1, 99, 6527, 1 };
		int[] nIds = { 13, 14, 0, 2, 11, -1, 99, 7580, 1 };
		int[] oIds = { 14, 15, 0, 2, 11, -1, 99, 3902, 1 };
		int[] pIds = { 15, 21, 0, 2, 3, -1, -1, 297, 2 };
		int[] qIds = { 16, 22, 0, 2, 3, -1, -1, 297, 2 };
		int[] rIds = { 17, 23, 0, 2, 3, -1, -1, 371, 2 };
		int[] sIds = { 18, 24, 0, 2, 3, -1, -1, 1410, 2 };
		int[] tIds = { 19, 25, 0, 3, 3, -1, -1, 325, 2 };
		int[] uIds = { 20, 26, 0, 2, 3, -1, -1, 530, 2 };
		int[] vIds = { 21, 27, 0, 3, 3, -1, -1, 342, 2 };
		int[] wIds = { 22, 28, 0, 2, 3, -1, -1, 1070, 2 };
		int[] xIds = { 23, 29, 0, 2, 3, -1, -1, 247, 2 };
		int[] yIds = { 24, 30, 0, 2, 3, -1, -1, 488, 2 };
		int[] zIds = { 25, 31, 0, 3, 3, -1, -1, 746, 2 };
		int[] Ids = { 26, 32, 0, 3, 3, -1, -1, 374, 2 };
		int[][] tempIds = { aIds, bIds, cIds, dIds, eIds, fIds, gIds, hIds,
				iIds, jIds, kIds, lIds, mIds, nIds, oIds, pIds, qIds, rIds,
				sIds, tIds, uIds, vIds, wIds, xIds, yIds, zIds, Ids };
		int presentCount = 0;
		int[] present = new int[tempIds.length];
		for (int i = 0; i < tempIds.length; i++) {
			String name = "";
			if (tempIds[i][1] < 10)
				name = "/0" + tempIds[i][1] + soundExtensions[tempIds[i][2]];
			else
				name = "/" + tempIds[i][1] + soundExtensions[tempIds[i][2]];
			// The path is absolute, so the lookup works from String's class; the stream is opened
			// only to test that the file is present.
			InputStream is = "".getClass().getResourceAsStream(name);
			if (is == null)
				present[i] = 0;
			else {
				present[i] = 1;
				presentCount++;
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		itemTable = new int[presentCount][9];
		int p = 0;
		for (int i = 0; i < tempIds.length; i++) {
			if (present[i] == 1) {
				System.arraycopy(tempIds[i], 0, itemTable[p], 0,
						tempIds[i].length);
				p++;
			}
		}
	}

	/**
	 * Sets the layout frame for a screen and patches rows that depend on game state before
	 * enterScreen reads them. The header is sprite 0's frame height plus 5, side margins are 5
	 * pixels scaled by LevelBuilder.scaleNum/scaleDen (7 at 3/2), and the bottom loses sprite 2's
	 * strip height plus a scaled 2. Detail screens take their text from the row the cursor was on
	 * in the list that opened them, because cursor still holds that row at this point.
	 */
	public static void layoutScreen(int screenId) {
		headerBottom = MainMidlet.spriteData[5];
		headerBottom += 2;
		headerBottom += 2;
		headerBottom++;
		leftEdge = 5 * LevelBuilder.scaleNum / LevelBuilder.scaleDen;
		rightEdge = GameCanvas.screenWidth - 5 * LevelBuilder.scaleNum
				/ LevelBuilder.scaleDen;
		bottomEdge = GameCanvas.screenHeight - MainMidlet.spriteData[29] - 2
				* LevelBuilder.scaleNum / LevelBuilder.scaleDen;
		// On a short screen, with less than three font-1 lines below the header, a second strip
		// height is given up.
		if ((GameCanvas.screenHeight - headerBottom - 0) < (MainMidlet
				.getLineHeight(1) * 3))
			bottomEdge -= (MainMidlet.spriteData[29] + 2);
		else
			bottomEdge -= 0;
		switch (screenId) {
		// Row 0 of screen 1 keeps command 102 only while some phase has progress and is hidden
		// with -1 otherwise; row 1 is always reset to action 40.
		case 1: {
			if ((GameCanvas.phaseProgress[0] != 0)
					|| (GameCanvas.phaseProgress[1] != 0)
					|| (GameCanvas.phaseProgress[2] != 0)) {
				MainMidlet.screens[1][2] = 102;
				MainMidlet.screens[1][6] = 102;
				MainMidlet.screens[1][5] = 40;
			} else {
				MainMidlet.screens[1][2] = -1;
				MainMidlet.screens[1][6] = 102;
				MainMidlet.screens[1][5] = 40;
			}
		}
			break;

		case 3: {
			if (GameCanvas.highestLevel > 0)
				MainMidlet.screens[3][9] = 1027;
			else
				MainMidlet.screens[3][9] = -1;
		}
			break;

		case 13: {
			// on the world map there is no level to leave
			if ((GameCanvas.platformId != 113) && (GameCanvas.platformId != 145)
					&& (GameCanvas.platformId != 161) && canvas.gameActive) {
				MainMidlet.screens[13][6] = 101;
				MainMidlet.screens[13][5] = 24;
			} else {
				MainMidlet.screens[13][6] = -1;
				MainMidlet.screens[13][5] = -1;
			}
		}
			break;

		// Screen 19 places its rows below the splash with 10-pixel margins.
		case 19: {
			try {
				MainMidlet.splashImage = Image.createImage("/mg/mgsplash.png");
			} catch (Exception e) {
				MainMidlet.splashImage = null;
			}
			MainMidlet.innerLeft = 10;
			MainMidlet.innerTop = 10 + 10
					+ MainMidlet.splashImage.getHeight();
			MainMidlet.innerWidth = GameCanvas.screenWidth - 10 - 10;
			MainMidlet.innerHeight = GameCanvas.screenHeight - 10 - 10
					- MainMidlet.innerTop - paintNavigationKeys(null);
			MainMidlet.headerBottom = MainMidlet.innerTop;
			MainMidlet.leftEdge = MainMidlet.innerLeft;
			MainMidlet.rightEdge = MainMidlet.innerWidth;
			MainMidlet.bottomEdge = (GameCanvas.screenHeight - paintNavigationKeys(null));
			// Total height of the selectable rows, each measured as a 102 row; when it fits, the
			// block is centred by moving headerBottom.
			int h = MainMidlet.layoutItem(null, 102, null, 4, 0,
					false, 0, 0)
					* MainMidlet.countSelectable(MainMidlet.currentScreen);
			if (h < (MainMidlet.bottomEdge - MainMidlet.headerBottom))
				MainMidlet.headerBottom = (GameCanvas.screenHeight >> 1)
						- (h >> 1);
			MainMidlet.canvas.setTextAreaBounds(2,
					MainMidlet.leftEdge, 2, MainMidlet.rightEdge
							- MainMidlet.leftEdge, MainMidlet.headerBottom);
			MainMidlet.canvas.setTextAreaBounds(0, MainMidlet.innerLeft,
					MainMidlet.innerTop, MainMidlet.innerWidth,
					MainMidlet.innerHeight);
			MainMidlet.canvas.setTextAreaBounds(1, MainMidlet.innerLeft,
					MainMidlet.innerTop, MainMidlet.innerWidth,
					MainMidlet.innerHeight);
		}
			break;

		// Detail text id = 24 + the list row's modifiers, so list row 2 shows text 26.
		case 28: {
			MainMidlet.screens[28][0] = 24 + MainMidlet.screens[8][(MainMidlet.cursor << 2) + 3];
		}
			break;

		// Each case gives the text id just below the chosen list row's own id; for example, list
		// text 196639 with modifiers 3 maps to 196638.
		case 29: {
			switch (MainMidlet.screens[10][(MainMidlet.cursor << 2) + 3]) {
			case 0:
				MainMidlet.screens[29][0] = 196630;
				break;

			case 1:
				MainMidlet.screens[29][0] = 196632;
				break;

			case 2:
				MainMidlet.screens[29][0] = 196634;
				break;

			case 3:
				MainMidlet.screens[29][0] = 196638;
				break;

			case 4:
				MainMidlet.screens[29][0] = 196636;
				break;

			case 5:
				MainMidlet.screens[29][0] = 196640;
				break;

			case 6:
				MainMidlet.screens[29][0] = 196642;
				break;

			case 7:
				MainMidlet.screens[29][0] = 196644;
				break;

			case 8:
				MainMidlet.screens[29][0] = 196646;
				break;

			case 9:
				MainMidlet.screens[29][0] = 196648;
				break;
			}
		}
			break;

		// 55 + modifiers, so modifiers 4 shows text 59.
		case 30: {
			MainMidlet.screens[30][0] = 55 + MainMidlet.screens[11][(MainMidlet.cursor << 2) + 3];
		}
			break;

		// Screens 37 to 39 follow the same rule from lists 34 to 36, each with its own base id.
		case 37: {
			MainMidlet.screens[37][0] = 65689 + MainMidlet.screens[34][(MainMidlet.cursor << 2) + 3];
		}
			break;

		case 38: {
			MainMidlet.screens[38][0] = 65698 + MainMidlet.screens[35][(MainMidlet.cursor << 2) + 3];
		}
			break;

		case 39: {
			MainMidlet.screens[39][0] = 65707 + MainMidlet.screens[36][(MainMidlet.cursor << 2) + 3];
		}
			break;
		}
	}

	/**
	 * Screens 12 and 19 draw through paintFrame; every other screen draws the game background,
	 * advances it, then draws the rows and the soft keys.
	 */
	public static void paintScreen(Graphics g, int screenId) {
		setClipRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		switch (screenId) {
		case 12:
		case 19: {
			setClipRect(g, 0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
			paintFrame(g);
		}
			break;

		default:
			GameCanvas.paintBackground(g);
			GameCanvas.updateBackground();
			paintItems(g);
			paintSoftKeys(g, false, true);
			break;
		}
	}

	/**
	 * Measures one row with command n at vertical position top and, when given a Graphics, also
	 * draws it; returns the row's height including spacing. layoutItems and paintItems pass g as
	 * null to measure without drawing. index is the row's position among wrapped or check-box
	 * rows, and param and modifiers are the row's own columns.
	 */
	public static int layoutItem(Graphics g, int n, String text, int index,
			int top, boolean selected, int param, int modifiers) {
		int result = 0;
		// Content starts 3 pixels below the given top.
		top += 2;
		top++;
		switch (n) {
		case 12:
			if (g != null) {
				MainMidlet.setClipRect(g, 0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
				MainMidlet.setClipRect(g, MainMidlet.innerLeft,
						MainMidlet.innerTop, MainMidlet.innerWidth,
						MainMidlet.innerHeight);
			}
			break;

		case 13:
			if (g != null) {
				MainMidlet.setClipRect(g, 0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
				MainMidlet.setClipRect(g, MainMidlet.innerLeft,
						MainMidlet.innerTop, MainMidlet.innerWidth,
						MainMidlet.innerHeight);
			}
			break;

		// Wrapped text in font 2 takes its lines plus 10 pixels; lines outside the inner area are
		// not drawn.
		case 50: {
			String[] lines = wrappedTexts[index];
			if (lines == null)
				break;
			int lines_len = lines.length;
			int line_height = MainMidlet.getLineHeight(2);
			result = line_height * lines_len + 10;
			if (g != null) {
				for (int i = 0; i < lines_len; i++) {
					if ((top + line_height > MainMidlet.innerTop)
							&& (top < (MainMidlet.innerTop + MainMidlet.innerHeight)))
						MainMidlet.drawText(g, MainMidlet.innerLeft + 1, top,
								lines[i], 2, 0, 3, GameCanvas.palette[3],
								GameCanvas.palette[4]);
					top += line_height;
				}
			}
		}
			break;

		// Menu rows take their height from sprite 1's frames if loaded, else from the font-1 line,
		// plus 10 pixels. param 14, the platform-link action, switches to palette entries 45 and
		// 46.
		case 100:
		case 101:
		case 102:
		case 103: {
			int line_height = MainMidlet.getLineHeight(1);
			if (MainMidlet.sprites[1] != null)
				result = MainMidlet.spriteData[17];
			else
				result = line_height;
			if (g != null) {
				int align = 3;
				boolean use_fill = false;
				int color = GameCanvas.palette[selected ? 7 : 5];
				int color2 = GameCanvas.palette[selected ? 8 : 6];
				int text_top = top + ((result - line_height) >> 1);
				int x_offset = 1;
				boolean decorate = selected && GameCanvas.isKeyPressed(65);
				if (param == 14) {
					color = GameCanvas.palette[45];
					color2 = GameCanvas.palette[selected ? 7 : 46];
				}
				switch (n) {
				case 100: {
					if (selected)
						color = GameCanvas.palette[7];
					else
						color = GameCanvas.palette[9];
					use_fill = true;
					align = 0;
				}
					break;

				case 101:
				case 102: {
					use_fill = true;
					align = selected ? 3 : 1;
					if (param == 14)
						align = 3;
				}
					break;

				case 103: {
					x_offset = MainMidlet.spriteData[16] + 4;
					align = selected ? 3 : 1;
				}
					break;
				}
				int frame = use_fill ? 276 : 273;
				if (selected) {
					MainMidlet.setClipRect(g, 0, 0, GameCanvas.screenWidth,
							GameCanvas.screenHeight);
					MainMidlet.setClipRect(g, MainMidlet.innerLeft,
							MainMidlet.innerTop, MainMidlet.innerWidth,
							MainMidlet.innerHeight);
					int sc_border_left = MainMidlet.innerLeft;
					int sc_border_right = sc_border_left + MainMidlet.innerWidth;
					// The selection bar is as many sprite-5 segments as fit the inner width,
					// centred: width 200 with 16-pixel segments gives 12 segments starting 4
					// pixels in.
					int pos_count = (sc_border_right - sc_border_left)
							/ MainMidlet.spriteData[64];
					int left_align = (sc_border_right - sc_border_left - pos_count
							* MainMidlet.spriteData[64]) / 2;
					int line_height1 = MainMidlet.getLineHeight(1);
					// selection bar made of left, middle and right segments
					for (int i = 0; i < pos_count; i++) {
						int pos = 0;
						if (i == 0)
							pos = 0;
						else if (i == pos_count - 1)
							pos = 2;
						else
							pos = 1;
						MainMidlet.drawSprite(g, sc_border_left + left_align
								+ i * MainMidlet.spriteData[64], text_top
								+ line_height1 / 2
								- MainMidlet.spriteData[65] / 2, 5, pos);
					}
					MainMidlet.setClipRect(g, MainMidlet.innerLeft
							+ x_offset - 2, MainMidlet.innerTop,
							MainMidlet.innerWidth - x_offset + 2,
							MainMidlet.innerHeight);
					// A selected row's text goes to text area 1 and other rows to area 0, so each
					// area keeps its own settings.
					MainMidlet.canvas.setTextArea(1, MainMidlet.innerLeft
							+ x_offset, text_top, MainMidlet.innerWidth
							- x_offset, result, frame);
					MainMidlet.canvas.drawTextArea(text, 1, 1, g, align,
							color, decorate ? 16776960 : color2);
				} else {
					MainMidlet.canvas.setTextArea(0, MainMidlet.innerLeft
							+ x_offset, text_top, MainMidlet.innerWidth
							- x_offset, result, frame);
					MainMidlet.canvas.drawTextArea(text, 0, 1, g, align,
							color, color2);
				}
				switch (n) {
				// Check boxes draw sprite 1 frame 0 for the cursor, frame 1 when checked, and
				// frame 2 while key 65 is held on the selection.
				case 103: {
					MainMidlet.setClipRect(g, MainMidlet.innerLeft,
							MainMidlet.innerTop, MainMidlet.innerWidth,
							MainMidlet.innerHeight);
					if (selected)
						MainMidlet.drawSprite(g, MainMidlet.innerLeft, top, 1, 0);
					if (MainMidlet.checkStates[index] == 1)
						MainMidlet.drawSprite(g, MainMidlet.innerLeft, top, 1, 1);
					if (decorate)
						MainMidlet.drawSprite(g, MainMidlet.innerLeft, top, 1, 2);
				}
					break;
				}
			}
			result += 10;
		}
			break;

		// Link rows use launch colours 3 to 5 and the font-1 line height plus 10.
		case 104: {
			int line_height = MainMidlet.getLineHeight(1);
			result = line_height;
			if (g != null) {
				int align = selected ? 3 : 0;
				int color = MainMidlet.colors[selected ? 4 : 3];
				int color2 = MainMidlet.colors[selected ? 5 : 5];
				int text_top = top + ((result - line_height) >> 1);
				if (selected && GameCanvas.isKeyPressed(65)) {
				}
				if (selected) {
					MainMidlet.setClipRect(g, 0, 0, GameCanvas.screenWidth,
							GameCanvas.screenHeight);
					MainMidlet.setClipRect(g, MainMidlet.innerLeft,
							MainMidlet.innerTop, MainMidlet.innerWidth,
							MainMidlet.innerHeight);
					MainMidlet.canvas.setTextArea(1, MainMidlet.innerLeft
							+ 1, text_top, MainMidlet.innerWidth - 1,
							result, 276);
					MainMidlet.canvas.drawTextArea(text, 1, 1, g, align,
							color, color2);
				} else {
					MainMidlet.canvas.setTextArea(0, MainMidlet.innerLeft
							+ 1, text_top, MainMidlet.innerWidth - 1,
							result, 276);
					MainMidlet.canvas.drawTextArea(text, 0, 1, g, align,
							color, color2);
				}
			}
			result += 10;
		}
			break;

		// Text rows 151 to 153 are always centred in the inner area; modifiers 12 only switches
		// the colour.
		case 151:
		case 152:
		case 153:
			if (wrappedTexts != null) {
				String[] lines = wrappedTexts[index];
				if (lines == null)
					break;
				int lines_len = lines.length;
				int line_height = MainMidlet.getLineHeight(2);
				result = line_height * lines_len + 10;
				if (g != null) {
					int color = GameCanvas.palette[11];
					int align = 0;
					int left = MainMidlet.innerLeft;
					if (modifiers == 12) {
						color = GameCanvas.palette[13];
						align = 1;
						left = MainMidlet.innerLeft
								+ (MainMidlet.innerWidth >> 1);
					}
					if ((n == 152) || (n == 153) || (n == 151)) {
						align = 1;
						left = MainMidlet.innerLeft
								+ (MainMidlet.innerWidth >> 1);
					}
					for (int i = 0; i < lines_len; i++) {
						if ((top + line_height > MainMidlet.innerTop)
								&& (top < (MainMidlet.innerTop + MainMidlet.innerHeight)))
							MainMidlet.drawText(g, left, top, lines[i], 2, align,
									0, color, 0);
						top += line_height;
					}
				}
			}
			break;

		// Sprite row: frame 0 of sprite param, centred, as tall as its frame.
		case 154: {
			result = MainMidlet.spriteData[param * 12 + 5];
			if (g != null)
				MainMidlet.drawSprite(g, MainMidlet.innerLeft
						+ (MainMidlet.innerWidth - MainMidlet.spriteData[param * 12 + 4]) / 2,
						top, param, 0);
		}
			break;

		// Spacer row: its height equals modifiers and nothing is drawn.
		case 155:
			result = modifiers;
			break;
		}
		return result;
	}

	/**
	 * Draws the soft keys and scroll arrows for ordinary screens and returns the height needed
	 * beyond the frame. With sprite 2 loaded, the keys are its frames leftKeyTarget and
	 * rightKeyTarget and the result is 0, because layoutScreen has already taken spriteData[29],
	 * that strip's height, off bottomEdge. Otherwise a text bar one font-1 line tall is drawn and
	 * its height returned. The arrows follow the cursor when there are navigable rows, and the
	 * scroll position otherwise.
	 */
	public static int paintSoftKeys(Graphics g, boolean flag,
			boolean drawArrows) {
		int result = 0;
		int arrow_top = 0;
		int arrow_bottom = 0;
		int select_count = countNavigable(currentScreen);
		if (select_count > 0) {
			if (cursor > firstSelectable)
				arrow_top = 1;
			if (cursor < lastSelectable)
				arrow_bottom = 1;
		} else {
			// More content lies below while the offset is above -(contentHeight - innerHeight).
			if (scrollOffset > -(contentHeight - innerHeight))
				arrow_bottom = 1;
			if (scrollOffset < 0)
				arrow_top = 1;
		}
		if (sprites[2] != null) {
			int height = MainMidlet.spriteData[29] + 0;
			int top = GameCanvas.screenHeight - height + 0;
			result = 0;
			if (g != null) {
				short width = MainMidlet.spriteData[28];
				if ((leftKeyVisible != -1) && (leftKeyTarget != -1))
					MainMidlet.drawSprite(g, 0, top + 0, 2, leftKeyTarget);
				if ((rightKeyVisible != -1) && (rightKeyTarget != -1))
					MainMidlet.drawSprite(g, GameCanvas.screenWidth - width - 0,
							top + 0, 2, rightKeyTarget);
				if (drawArrows) {
					short arrow_height = MainMidlet.spriteData[41];
					int right_border = innerLeft + innerWidth;
					// The arrows sit in the middle of the right margin, one above and one below
					// its centre; frames 2 and 3 show while keys 55 and 56 are held.
					int x = right_border
							+ ((GameCanvas.screenWidth - right_border) >> 1);
					int y = innerTop + (innerHeight >> 1);
					if (arrow_top != 0)
						MainMidlet.drawSprite(g, x, y - (arrow_height >> 1) - 1,
								3, GameCanvas.isKeyPressed(55) ? 2 : 0);
					if (arrow_bottom != 0)
						MainMidlet.drawSprite(g, x, y + (arrow_height >> 1) + 1,
								3, GameCanvas.isKeyPressed(56) ? 3 : 1);
				}
			}
		} else {
			result = MainMidlet.getLineHeight(1);
			int top = GameCanvas.screenHeight - result;
			if (g != null) {
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.setColor(GameCanvas.palette[0]);
				g.fillRect(0, top, GameCanvas.screenWidth, result);
				if ((leftKeyVisible != -1) && (leftKeyText != null))
					MainMidlet.drawText(g, 0, top, leftKeyText, 1, 0,
							3, GameCanvas.palette[3], GameCanvas.palette[4]);
				if ((rightKeyVisible != -1) && (rightKeyText != null))
					MainMidlet.drawText(g, GameCanvas.screenWidth, top,
							rightKeyText, 1, 2, 3, GameCanvas.palette[3],
							GameCanvas.palette[4]);
			}
		}
		return result;
	}

	/**
	 * Key strip for screens 12 and 19 built from softKeyIcons frames: 0 the left key, 1 the right
	 * key, and 2 and 3 the up and down arrows on either side of the centre, all bottom-aligned.
	 * Returns the strip height even when g is null, which layoutScreen uses to size screen 19. The
	 * left key shows only when the cursor row's modifiers minus 32000 name an existing urls entry.
	 */
	public static int paintNavigationKeys(Graphics g) {
		int result = 0;
		int arrow_top = 0;
		int arrow_bottom = 0;
		int select_count = countNavigable(currentScreen);
		if (select_count > 0) {
			if (cursor > firstSelectable)
				arrow_top = 1;
			if (cursor < lastSelectable)
				arrow_bottom = 1;
		}
		result = softKeyIcons.getHeight();
		if (g != null) {
			int left_index = (MainMidlet.screens[currentScreen][(cursor << 2) + 3] - 32000);
			if (MainMidlet.urls[left_index] == null)
				leftKeyVisible = -1;
			else
				leftKeyVisible = 1;
			int screen_height = GameCanvas.screenHeight;
			if ((leftKeyVisible != -1) && (leftKeyTarget != -1)) {
				int softKeyWidth = MainMidlet.softKeyIcons.getWidth() / 6;
				int softKeyHeight = MainMidlet.softKeyIcons.getHeight();
				g.setClip(0, 0, softKeyWidth, screen_height);
				g.drawImage(MainMidlet.softKeyIcons, 0 - softKeyWidth * 0,
						screen_height, Graphics.BOTTOM | Graphics.LEFT);
			}
			if ((rightKeyVisible != -1) && (rightKeyTarget != -1)) {
				int softKeyWidth = MainMidlet.softKeyIcons.getWidth() / 6;
				int softKeyHeight = MainMidlet.softKeyIcons.getHeight();
				g.setClip(GameCanvas.screenWidth - softKeyWidth - 0, 0,
						softKeyWidth, screen_height);
				g.drawImage(MainMidlet.softKeyIcons, GameCanvas.screenWidth
						- softKeyWidth - 0 - softKeyWidth * 1, screen_height,
						Graphics.BOTTOM | Graphics.LEFT);
			}
			int softKeyWidth = MainMidlet.softKeyIcons.getWidth() / 6;
			int softKeyHeight = MainMidlet.softKeyIcons.getHeight();
			int x = GameCanvas.screenWidth >> 1;
			if (arrow_top != 0) {
				int left = x - (softKeyWidth >> 1) - softKeyWidth;
				g.setClip(left, 0, softKeyWidth, screen_height);
				g.drawImage(MainMidlet.softKeyIcons, left - softKeyWidth * 2,
						screen_height, Graphics.BOTTOM | Graphics.LEFT);
			}
			if (arrow_bottom != 0) {
				int left = x + (softKeyWidth >> 1);
				g.setClip(left, 0, softKeyWidth, screen_height);
				g.drawImage(MainMidlet.softKeyIcons, left - softKeyWidth * 3,
						screen_height, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		return result;
	}

	/**
	 * Runs menu action controlId & 0xFF. Actions 3, 4 and 5 take an argument from bits 8-15, so
	 * 2565 (0x0A05) starts a ScreenTransition with 10. The actions cover navigation, game state
	 * changes, saving, the platform link, sound settings and exit; actions 7 and 51 chain to other
	 * actions.
	 */
	static void handleCommand(int controlId, int param) {
		switch (controlId & 0x000000FF) {
		case 1: {
			activateItem();
		}
			break;
		case 2: {
			goBack();
		}
			break;
		case 3: {
			// Opening a screen from the menu remembers the current one; when input is disabled or
			// no screen is shown, history starts afresh and input is enabled.
			if (inputEnabled && (currentScreen != -1)) {
				screenHistory.push(new Integer(currentScreen));
				screenHistory.push(new Integer(cursor));
				screenHistory.push(new Integer(scrollOffset));
			} else {
				screenHistory.removeAllElements();
				enableInput();
			}
			showScreen((controlId >> 8) & 0x000000FF);
		}
			break;
		case 4: {
			disableInput();
			GameCanvas.setState((controlId >> 8) & 0x000000FF);
		}
			break;
		case 5: {
			// Hands the argument to a ScreenTransition on the canvas and disables menu input.
			new ScreenTransition(canvas, (controlId >> 8) & 0x000000FF, -1);
			disableInput();
		}
			break;
		case 6: {
			refreshClips();
			screenHistory.removeAllElements();
			enableInput();
			showScreen(0);
		}
			break;
		case 7: {
			refreshClips();
			// Type 32 triggers id 1 on a win, and otherwise GameCanvas.levelMusic when flag 1 is
			// set and flag 3 is not; type 64 triggers id 11.
			switch (GameCanvas.resultType) {
			case 32:
				if (GameCanvas.resultWon)
					triggerSound(1);
				else if ((!hasProgressFlag(3)) && (hasProgressFlag(1)))
					triggerSound(GameCanvas.levelMusic);
				break;

			case 64:
				triggerSound(11);
				break;

			default:
				triggerSound(1);
				break;
			}
			// Return to the previous menu if there is one, otherwise resume the game through
			// action 12.
			if (screenHistory.size() > 0)
				handleCommand(2, 0);
			else
				handleCommand(12, 0);
		}
			break;
		case 8: {
			// Continues a saved game: loads it, sets the resume fields and enters state 144 with
			// loadPending set.
			GameLogic.loadGame();
			disableInput();
			GameCanvas.resumeStep = 0;
			GameCanvas.resumeMode = 1;
			GameCanvas.continuing = true;
			GameCanvas.loadPending = true;
			GameCanvas.setState(144);
		}
			break;
		case 10: {
			if (canvas.gameActive == true)
				canvas.resumeGame();
			disableInput();
		}
			break;
		case 11: {
			GameCanvas.setState(3);
			// Exits after switching the canvas to state 3.
			instance.destroyApp(false);
		}
			break;
		case 12: {
			canvas.resumeGame();
			disableInput();
		}
			break;
		case 13: {
			// A continued game is saved when a level is in progress; a new game first records the
			// level reached and raises highestLevel.
			if ((GameCanvas.continuing == true) && (0 < GameCanvas.currentLevel))
				GameLogic.saveGame();
			if (GameCanvas.continuing == false) {
				GameCanvas.lastLevel = GameCanvas.currentLevel;
				if (GameCanvas.highestLevel < GameCanvas.lastLevel)
					GameCanvas.highestLevel = GameCanvas.lastLevel;
				GameLogic.saveGame();
			}
			refreshClips();
			GameCanvas.resultType = -1;
			triggerSound(1);
			screenHistory.removeAllElements();
			showScreen(0);
		}
			break;
		case 14: {
			// platformRequest returning true means the MIDlet must exit for the request to go
			// ahead, so the app is destroyed; otherwise the screen is rebuilt.
			if (MainMidlet.openPlatformLink() == true)
				instance.destroyApp(false);
			else
				showScreen(currentScreen);
		}
			break;
		case 15: {
			// Sound settings accepted: they are saved, the previous screen is shown and sound
			// restarts to match, with the level's music on screen 13 and id 1 elsewhere.
			MainMidlet.saveProgress();
			goBack();
			if ((!hasProgressFlag(1)) && (!hasProgressFlag(3)))
				refreshClips();
			else {
				refreshClips();
				if (currentScreen == 13)
					triggerSound(GameCanvas.levelMusic);
				else
					triggerSound(1);
			}
		}
			break;
		case 16: {
			// Settings discarded: the stored flags are read back.
			loadProgress();
			goBack();
		}
			break;
		case 17: {
			// With no sound choice made yet, action 17 selects flag 3, which lets every row play,
			// and saves; then the main menu is shown and id 0 triggered.
			if (hasProgressFlag(0)) {
				setProgressFlag(3, 1);
				MainMidlet.saveProgress();
			}
			showScreen(0);
			triggerSound(0);
			GameCanvas.clearKeys();
		}
			break;
		case 18: {
			// Action 18 clears flags 1 to 3, which blocks all sound, and saves.
			setProgressFlag(0, 1);
			MainMidlet.saveProgress();
			showScreen(0);
			GameCanvas.clearKeys();
		}
			break;
		case 19: {
			splashImage = null;
			screenHistory.removeAllElements();
			showScreen(0);
		}
			break;
		case 40: {
			// Actions 40, 41 and 65 load the save and enter state 176 with LevelBuilder phase 1, 2
			// and 3 respectively.
			disableInput();
			GameLogic.loadGame();
			LevelBuilder.setPhase(1);
			GameCanvas.setState(176);
		}
			break;
		case 41: {
			GameLogic.loadGame();
			disableInput();
			LevelBuilder.setPhase(2);
			GameCanvas.setState(176);
		}
			break;
		case 51: {
			GameLogic.saveGame();
			handleCommand(13, 0);
		}
			break;
		case 52: {
			GameLogic.saveGame();
		}
			break;
		case 53: {
			// Resets playthrough to 1 and highestLevel to 0, then saves.
			GameCanvas.playthrough = 1;
			GameCanvas.highestLevel = 0;
			GameLogic.saveGame();
			goBack();
		}
			break;
		case 65: {
			disableInput();
			GameLogic.loadGame();
			LevelBuilder.setPhase(3);
			GameCanvas.setState(176);
		}
			break;
		case 70: {
			// Saves the level state, flags statistics as pending and enters state 144.
			disableInput();
			LevelBuilder.saveState();
			GameCanvas.statsPending = true;
			GameCanvas.setState(144);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Resets the drawing offsets of text areas 0 and 1; area 1 is shifted 2 pixels left.
	 */
	public static void resetCanvasClip() {
		MainMidlet.canvas.setTextAreaOffset(0, 0, 0);
		MainMidlet.canvas.setTextAreaOffset(1, -2, 0);
	}

	public static String[] buildScreenText(int textId, Font fontId, int width) {
		String result[] = null;
		switch (textId) {
		case 1: {
			String s = "13-01-2009";
			char[] c = null;
			c = new String(s).toCharArray();
			String copy = "(c) 20" + c[8] + c[9] + "," + "\n"
					+ MainMidlet.getText(123) + "\n"
					+ MainMidlet.getText(0) + "\n"
					+ instance.getAppProperty("MIDlet-Version");
			result = MainMidlet.wrapText(copy, fontId, width, 0);
		}
			break;

		case 2: {
			String s = MainMidlet.getText(82) + ", "
					+ MainMidlet.getText(85) + ": "
					+ MainMidlet.getText(74) + "\n\n"
					+ MainMidlet.getText(79) + ", "
					+ MainMidlet.getText(91) + ": "
					+ MainMidlet.getText(71) + "\n\n"
					+ MainMidlet.getText(80) + ", "
					+ MainMidlet.getText(87) + ": "
					+ MainMidlet.getText(72) + "\n\n"
					+ MainMidlet.getText(81) + ", "
					+ MainMidlet.getText(89) + ": "
					+ MainMidlet.getText(73) + "\n\n"
					+ MainMidlet.getText(78) + ", "
					+ MainMidlet.getText(88) + ": "
					+ MainMidlet.getText(28) + "\n\n"
					+ MainMidlet.getText(99) + ": "
					+ MainMidlet.getText(29) + "\n\n";
			s = s + MainMidlet.getText(84) + ": "
					+ MainMidlet.getText(76) + "\n\n"
					+ MainMidlet.getText(90) + ": "
					+ MainMidlet.getText(77) + "\n\n"
					+ MainMidlet.getText(86) + ": "
					+ MainMidlet.getText(96) + "\n\n"
					+ MainMidlet.getText(92) + ": "
					+ MainMidlet.getText(97) + "\n\n";
			s = s + MainMidlet.getText(94) + ": "
					+ MainMidlet.getText(95) + "\n\n"
					+ MainMidlet.getText(93) + ": "
					+ MainMidlet.getText(98) + "\n\n";
			String copy = s + MainMidlet.getText(83)
					+ ": " + MainMidlet.getText(115);
			result = MainMidlet.wrapText(copy, fontId, width, 0);
		}
			break;

		case 3: {
			String s = MainMidlet.getText(119) + "\n\n"
					+ MainMidlet.getText(160) + ": "
					+ GameCanvas.highestLevel + "\n\n";
			String copy = s + MainMidlet.getText(106)
					+ "\n\n" + MainMidlet.getText(160) + ": " + 0
					+ "\n" + MainMidlet.getText(171) + ": "
					+ GameCanvas.playthrough;
			result = MainMidlet.wrapText(copy, fontId, width, 0);
		}
			break;

		case 4: {
			String s = MainMidlet.getText(67);
			s += MainMidlet.getText(131108);
			s += MainMidlet.getText(68);
			s += MainMidlet.getText(65649);
			s += MainMidlet.getText(69);
			String copy = s + MainMidlet.getText(131109);
			result = MainMidlet.wrapText(copy, fontId, width, 0);
		}
			break;
		}
		return result;
	}

	public static void enableInput() {
		if (inputEnabled == false)
			inputEnabled = true;
	}

	public static void disableInput() {
		if (inputEnabled == true)
			inputEnabled = false;
	}

	public static void onIdle() {
	}

	/**
	 * Maps check-box flag ids to progress flags, returning 1 when set and 2 otherwise, the values
	 * kept in checkStates. Ids 3 and 4 read progress flag 4 with opposite senses, so they work as
	 * a pair.
	 */
	public static byte readFlag(int flagId) {
		int flagValue = 2;
		switch (flagId) {
		case 0: {
			if (MainMidlet.hasProgressFlag(0))
				flagValue = 1;
		}
			break;
		case 1: {
			if (MainMidlet.hasProgressFlag(1))
				flagValue = 1;
		}
			break;
		case 2: {
			if (MainMidlet.hasProgressFlag(2))
				flagValue = 1;
		}
			break;
		case 3: {
			if (MainMidlet.hasProgressFlag(4))
				flagValue = 1;
		}
			break;
		case 4: {
			if (!MainMidlet.hasProgressFlag(4))
				flagValue = 1;
		}
			break;
		case 7: {
			if (MainMidlet.hasProgressFlag(3))
				flagValue = 1;
		}
			break;
		default:
			break;
		}
		return (byte) flagValue;
	}

	/**
	 * Only value 1 acts: flags 0-2 and 7 select progress flags 0-3, flag 3 sets progress flag 4
	 * and flag 4 clears it.
	 */
	public static void setFlag(int flagId, int flagValue) {
		switch (flagId) {
		case 0: {
			if (flagValue == 1)
				MainMidlet.setProgressFlag(0, 1);
		}
			break;
		case 1: {
			if (flagValue == 1)
				MainMidlet.setProgressFlag(1, 1);
		}
			break;
		case 2: {
			if (flagValue == 1)
				MainMidlet.setProgressFlag(2, 1);
		}
			break;
		case 3: {
			if (flagValue == 1)
				MainMidlet.setProgressFlag(4, 1);
		}
			break;
		case 4: {
			if (flagValue == 1)
				MainMidlet.setProgressFlag(4, 0);
		}
			break;
		case 7: {
			if (flagValue == 1)
				MainMidlet.setProgressFlag(3, 1);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Number of four-int rows on the screen.
	 */
	static int countItems(int screenId) {
		int l = 0;
		int m = MainMidlet.screens[screenId].length / 4;
		for (int i = 0, j = 0; i < m; i++, j += 4)
			l++;
		return l;
	}

	/**
	 * Rows with commands 100-199, the ones the cursor can rest on.
	 */
	static int countSelectable(int screenId) {
		int l = 0;
		int[] screen = MainMidlet.screens[screenId];
		int m = screen.length / 4;
		for (int i = 0, j = 0; i < m; i++) {
			int t = screen[j + 2];
			j += 4;
			if ((t > 99) && (t < 200))
				l++;
		}
		return l;
	}

	/**
	 * Rows with commands 100-149; text, sprite and spacer rows (150 and up) are left out.
	 */
	static int countNavigable(int screenId) {
		int l = 0;
		int[] screen = MainMidlet.screens[screenId];
		int m = screen.length / 4;
		for (int i = 0, j = 0; i < m; i++) {
			int t = screen[j + 2];
			j += 4;
			if ((t > 99) && (t < 150))
				l++;
		}
		return l;
	}

	/**
	 * Text of row itemId: ids 32000-65535 index urls (32003 is urls[3]), other non-negative ids go
	 * through getText, and negative ids give "".
	 */
	static String itemText(int screenId, int itemId) {
		String str = "";
		int str_id = MainMidlet.screens[screenId][(itemId << 2) + 0];
		if (str_id >= 0) {
			if ((str_id >= 32000) && (str_id < 65536)) {
				if (((str_id - 32000) >= 0) && ((str_id - 32000) < urls.length))
					str = MainMidlet.urls[str_id - 32000];
			} else
				str = MainMidlet.getText(str_id);
		}
		return str;
	}

	/**
	 * Index of the first row with a command in 100-199, or -1. The probe (ind << 2) + 2 can never
	 * equal the length, which is a multiple of four, so the bound check stops just past the last
	 * row.
	 */
	static int firstSelectableIndex(int screenId) {
		int result = -1;
		MainMidlet.countItems(screenId);
		int[] screen = MainMidlet.screens[screenId];
		boolean found = false;
		int ind = 0;
		while (found == false) {
			int item = (ind << 2) + 2;
			if (item <= screen.length) {
				item = screen[item];
				if ((item > 99) && (item < 200)) {
					found = true;
					result = ind;
				}
			} else
				found = true;
			ind++;
		}
		return result;
	}

	static int lastSelectableIndex(int screenId) {
		int result = -1;
		int[] screen = MainMidlet.screens[screenId];
		for (int i = (screen.length / 4) - 1; i >= 0; i--) {
			int cmd = screen[(i << 2) + 2];
			if ((cmd > 99) && (cmd < 200)) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Row index whose text id equals itemId, or -1.
	 */
	static int indexOfItemId(int screenId, int itemId) {
		if ((screenId < 0) || (screenId >= screens.length))
			return -1;
		int[] screen = MainMidlet.screens[screenId];
		for (int i = 0; i < screen.length; i += 4) {
			if (screen[i + 0] == itemId)
				return i / 4;
		}
		return -1;
	}

	/**
	 * Replaces the screen's array with a copy holding a new row at itemIndex; an itemIndex equal
	 * to the row count appends. Inserting at 1 in a two-row screen copies row 0, writes the new
	 * row, then copies row 1 after it.
	 */
	static void insertItem(int screenIndex, int itemIndex, int textId,
			int param, int commandType, int modifiers) {
		if ((screenIndex < 0) || (screenIndex >= screens.length))
			return;

		int[] screen = screens[screenIndex];
		itemIndex *= 4;
		if ((itemIndex < 0) || (itemIndex > screen.length))
			return;
		int[] newScreen = new int[screen.length + 4];
		if (itemIndex == 0)
			System.arraycopy(screen, 0, newScreen, 4, screen.length);
		else if (itemIndex == screen.length)
			System.arraycopy(screen, 0, newScreen, 0, screen.length);
		else {
			System.arraycopy(screen, 0, newScreen, 0, itemIndex);
			System.arraycopy(screen, itemIndex, newScreen, itemIndex + 4,
					screen.length - itemIndex);
		}
		newScreen[itemIndex + 0] = textId;
		newScreen[itemIndex + 1] = param;
		newScreen[itemIndex + 2] = commandType;
		newScreen[itemIndex + 3] = modifiers;
		screens[screenIndex] = newScreen;
	}

	/**
	 * Moves the cursor down. On a text, sprite or spacer row it scrolls by one font-2 line and
	 * hops to the next row recorded by paintItems. Otherwise it steps to the next row, wrapping to
	 * the top with an immediate scroll, and repeats until it reaches a selectable row, which
	 * exists because countSelectable was positive.
	 */
	static void moveDown() {
		boolean thereAreSelectableItems = (countSelectable(currentScreen) > 0);
		if (thereAreSelectableItems == true) {
			int[] screen = screens[currentScreen];
			int cmd = screen[(cursor * 4) + 2];
			int m = screen.length / 4;
			if ((cmd == 151) || (cmd == 153) || (cmd == 154) || (cmd == 155)) {
				// scrollBy takes the new offset; the current offset minus one line height scrolls
				// the text up by a line, clamped to the content.
				MainMidlet.scrollBy(scrollOffset
						- GameCanvas.fonts[2].getHeight());
				if (hasNextSelectable) {
					if (nextIndex >= 0)
						cursor = nextIndex;
					else
						cursor++;
				}
				return;
			}
			cursor++;
			if (cursor >= m) {
				cursor = 0;
				scrollOffset = 0;
				scrollSnap = true;
			}
			int nextItem = screen[(cursor * 4) + 2];
			if ((nextItem > 99) && (nextItem < 200)) {
			} else {
				moveDown();
			}
		} else {
			onIdle();
		}
		MainMidlet.resetCanvasClip();
		MainMidlet.layoutItems(MainMidlet.currentScreen);
	}

	/**
	 * Moves the cursor up. On text rows it scrolls back a line until the top is reached, then
	 * steps to the previous row or to prevIndex; going above the first selectable row wraps to the
	 * last one.
	 */
	static void moveUp() {
		boolean thereAreSelectableItems = (MainMidlet.countSelectable(MainMidlet.currentScreen) > 0);
		int oldCursor = cursor;
		if (thereAreSelectableItems == true) {
			int[] screen = MainMidlet.screens[MainMidlet.currentScreen];
			int cmd = screen[(cursor * 4) + 2];
			if ((cmd == 151) || (cmd == 153) || (cmd == 154) || (cmd == 155)) {
				if (scrollOffset < 0)
					MainMidlet.scrollBy(scrollOffset
							+ GameCanvas.fonts[2].getHeight());
				else
					cursor--;
				if (hasPrevSelectable && (oldCursor == cursor))
					cursor--;
			} else {
				if ((prevIndex >= 0) && (prevIndex < cursor))
					cursor = prevIndex;
				else
					cursor--;
			}
			int firstSel = MainMidlet.firstSelectableIndex(MainMidlet.currentScreen);
			int lastSel = MainMidlet.lastSelectableIndex(MainMidlet.currentScreen);
			if (cursor < firstSel) {
				cursor = lastSel;
				scrollOffset = 0;
				scrollSnap = true;
			}
			int nextItem = screen[(cursor * 4) + 2];
			if ((nextItem > 99) && (nextItem < 200)) {
			} else {
				moveUp();
			}
		} else {
			onIdle();
		}
		MainMidlet.layoutItems(MainMidlet.currentScreen);
	}

	/**
	 * Acts on the row under the cursor: 101 pushes screen, cursor and scroll and opens screen
	 * param, 102 runs handleCommand(param, modifiers), and 103 checks a box. Pending keys are
	 * cleared afterwards.
	 */
	static void activateItem() {
		int screen[] = MainMidlet.screens[MainMidlet.currentScreen];
		int m = screen.length / 4;
		if ((cursor >= 0) && (cursor < m)) {
			screen = MainMidlet.screens[MainMidlet.currentScreen];
			int i = (cursor * 4);
			int param = screen[i + 1];
			int modifiers = screen[i + 3];
			int cmd = screen[i + 2];
			switch (cmd) {
			case 101: {
				screenHistory.push(new Integer(currentScreen));
				screenHistory.push(new Integer(cursor));
				screenHistory.push(new Integer(scrollOffset));
				MainMidlet.showScreen(param);
			}
				break;

			case 102: {
				MainMidlet.handleCommand(param, modifiers);
			}
				break;

			case 103: {
				// index counts the 103 rows up to the cursor, which gives this box's slot in
				// checkStates.
				int index = -1;
				for (i = 0; i <= cursor; i++) {
					if (MainMidlet.screens[MainMidlet.currentScreen][(i << 2) + 2] == 103)
						index++;
				}
				int itemCount = MainMidlet.countItems(MainMidlet.currentScreen);
				int group = modifiers;
				// Non-negative modifiers name a radio group: every box in the group is unchecked
				// before this one is checked, and setFlag(param, 1) then records the choice.
				if (group >= 0) {
					int t = 0;
					for (i = 0; i < itemCount; i++) {
						if (MainMidlet.screens[MainMidlet.currentScreen][(i << 2) + 2] != 103)
							continue;
						if (MainMidlet.screens[MainMidlet.currentScreen][(i << 2) + 3] == group)
							checkStates[t] = 2;
						t++;
					}
				}
				checkStates[index] = 1;
				MainMidlet.setFlag(param, 1);
			}
				break;

			default:
				break;
			}
		}
		GameCanvas.clearKeys();
	}

	/**
	 * Builds everything paintItems needs for screenId. It resets frame and soft-key state, lets
	 * layoutScreen adjust the frame and rows, and derives the inner area. It then scans rows for
	 * soft keys, help, text flags and texts, fills checkStates and wrappedTexts, measures
	 * contentHeight and puts the cursor on the first selectable row. showScreen sets currentScreen
	 * first, so screen holds the new screen's rows.
	 */
	static void enterScreen(int screenId) {
		int[] screen = MainMidlet.screens[MainMidlet.currentScreen];
		visibleItemCount = MainMidlet.countItems(screenId);
		if ((MainMidlet.itemTexts == null)
				|| (MainMidlet.itemTexts.length != visibleItemCount))
			MainMidlet.itemTexts = new String[visibleItemCount];
		int no_wrapped = 0;
		int no_flags = 0;
		boolean has_navigable = false;
		lastSelectable = -1;
		firstSelectable = -1;
		MainMidlet.textFlags = 8;
		MainMidlet.headerBottom = 0;
		MainMidlet.leftEdge = 0;
		MainMidlet.rightEdge = GameCanvas.screenWidth;
		MainMidlet.bottomEdge = GameCanvas.screenHeight;
		MainMidlet.contentHeight = 0;
		MainMidlet.helpTarget = -1;
		MainMidlet.rightKeyVisible = -1;
		MainMidlet.leftKeyVisible = -1;
		MainMidlet.rightKeyTarget = -1;
		MainMidlet.leftKeyTarget = -1;
		MainMidlet.rightKeyText = null;
		MainMidlet.leftKeyText = null;
		MainMidlet.layoutScreen(screenId);
		MainMidlet.scrollOffset = 0;
		// paintSoftKeys only measures when given no Graphics.
		MainMidlet.bottomEdge -= MainMidlet.paintSoftKeys(null, false, true);
		innerLeft = MainMidlet.leftEdge + 10;
		innerTop = MainMidlet.headerBottom + 2;
		innerWidth = MainMidlet.rightEdge - MainMidlet.leftEdge - 10 - 10;
		innerHeight = MainMidlet.bottomEdge - MainMidlet.headerBottom - 2 - 2;
		for (int i = 0; i < visibleItemCount; i++) {
			int cmd = MainMidlet.screens[screenId][(i << 2) + 2];
			int param = MainMidlet.screens[screenId][(i << 2) + 1];
			switch (cmd) {
			case 1:
				MainMidlet.leftKeyVisible = param;
				MainMidlet.leftKeyText = MainMidlet.getText(screen[(i << 2) + 0]);
				MainMidlet.leftKeyTarget = screen[(i << 2) + 3];
				break;

			case 2:
				MainMidlet.rightKeyVisible = param;
				MainMidlet.rightKeyText = getText(screen[(i << 2) + 0]);
				MainMidlet.rightKeyTarget = screen[(i << 2) + 3];
				break;

			case 3:
				MainMidlet.helpTarget = param;
				break;

			case 5:
				MainMidlet.textFlags = param;
				break;

			case 6:
				MainMidlet.textFlags |= param;
				break;

			case 7:
				MainMidlet.textFlags &= (~param);
				break;

			case 50:
			case 151:
			case 152:
			case 153:
				no_wrapped++;
				break;

			// Check boxes count toward checkStates and still cache their text through the
			// fall-through.
			case 103:
				no_flags++;
			default:
				MainMidlet.itemTexts[i] = MainMidlet.itemText(screenId, i);
				break;
			}
			if ((cmd > 99) && (cmd < 200)) {
				if (MainMidlet.firstSelectable == -1)
					MainMidlet.firstSelectable = i;
				MainMidlet.lastSelectable = i;
				if ((cmd > 99) && (cmd < 150)) {
					has_navigable = true;
				}
			}
		}
		// checkStates gets one entry per box in row order, read fresh from the flags.
		if (no_flags > 0) {
			if ((MainMidlet.checkStates == null)
					|| (MainMidlet.checkStates.length != no_flags))
				MainMidlet.checkStates = new byte[no_flags];
			int f = 0;
			for (int i = 0; i < visibleItemCount; i++) {
				int cmd = screen[(i << 2) + 2];
				if (cmd == 103) {
					int param = screen[(i << 2) + 1];
					MainMidlet.checkStates[f] = MainMidlet.readFlag(param);
					f++;
				}
			}
		}
		// Rows 50, 151 and 152 wrap their own text; row 153 builds its text with
		// buildScreenText(param).
		if (no_wrapped > 0) {
			MainMidlet.wrappedTexts = new String[no_wrapped][];
			int w = 0;
			for (int i = 0; i < visibleItemCount; i++) {
				int cmd = screen[(i << 2) + 2];
				switch (cmd) {
				case 50:
				case 151:
				case 152:
					MainMidlet.wrappedTexts[w] = MainMidlet.wrapText(
							MainMidlet.itemText(screenId, i),
							GameCanvas.fonts[2], MainMidlet.innerWidth, 0);
					w++;
					break;

				case 153: {
					int param = screen[(i << 2) + 1];
					MainMidlet.wrappedTexts[w] = MainMidlet.buildScreenText(
							param, GameCanvas.fonts[2], MainMidlet.innerWidth);
					w++;
				}
					break;
				default:
					break;
				}
			}
		}
		// contentHeight bounds the scrolling done by scrollBy and scrollByClamped.
		MainMidlet.contentHeight = MainMidlet.layoutItems(screenId);
		MainMidlet.resetCanvasClip();
		MainMidlet.canvas.setTextAreaOffset(2, -2, 0);
		MainMidlet.canvas.setTextAreaBounds(0, MainMidlet.innerLeft,
				MainMidlet.innerTop, MainMidlet.innerWidth, MainMidlet.innerHeight);
		MainMidlet.canvas.setTextAreaBounds(1, MainMidlet.innerLeft,
				MainMidlet.innerTop, MainMidlet.innerWidth, MainMidlet.innerHeight);
		MainMidlet.cursor = MainMidlet.firstSelectableIndex(screenId);
		// Default keys: navigable rows get a left key with text 148 and target 1, and any history
		// gets a right key with text 107 and target 2.
		if ((MainMidlet.leftKeyVisible == -1) && (has_navigable)) {
			MainMidlet.leftKeyVisible = 1;
			MainMidlet.leftKeyText = MainMidlet.getText(148);
			MainMidlet.leftKeyTarget = 1;
		}
		if ((MainMidlet.rightKeyVisible == -1) && (screenHistory.size() > 0)) {
			MainMidlet.rightKeyVisible = 2;
			MainMidlet.rightKeyText = MainMidlet.getText(107);
			MainMidlet.rightKeyTarget = 2;
		}
	}

	/**
	 * Drops the cached texts of the screen being left.
	 */
	static void leaveScreen(int screen) {
		MainMidlet.itemTexts = null;
		MainMidlet.wrappedTexts = null;
		visibleItemCount = 0;
	}

	/**
	 * Measures all rows without drawing and returns their total height, advancing the wrapped and
	 * check-box counters in the same order in which enterScreen filled their arrays.
	 */
	static int layoutItems(int screenId) {
		int total_height = 0;
		int[] screen = MainMidlet.screens[screenId];
		visibleItemCount = MainMidlet.countItems(screenId);
		int w = 0;
		int f = 0;
		int index = 0;
		for (int i = 0; i < MainMidlet.visibleItemCount; i++) {
			if ((MainMidlet.itemTexts != null)
					&& (MainMidlet.itemTexts[i] != null))
				;
			int cmd = screen[(i << 2) + 2];
			switch (cmd) {
			case 50:
			case 151:
			case 152:
			case 153:
				index = w++;
				break;

			case 103:
				index = f++;
				break;
			default:
				break;
			}
			total_height += MainMidlet.layoutItem(null, cmd,
					MainMidlet.itemTexts[i], index, total_height,
					i == MainMidlet.cursor,
					screen[(i << 2) + 1], screen[(i << 2) + 3]);
		}
		return total_height;
	}

	/**
	 * Draws the rows of the current screen starting at innerTop + scrollOffset. Each row is
	 * measured first and drawn only if it meets the inner area, is the cursor, or is not
	 * selectable. Drawing the cursor row calls scrollTo, so the view eases toward it over
	 * successive frames. For keys on text rows it records nextIndex and prevIndex. Rows with a
	 * negative command are skipped and take no space.
	 */
	static void paintItems(Graphics g) {
		if (MainMidlet.currentScreen == -1)
			return;
		int[] screen = MainMidlet.screens[MainMidlet.currentScreen];
		int top = MainMidlet.innerTop + scrollOffset;
		int w = 0;
		int f = 0;
		int index = 0;
		boolean selectable = false;
		int cmd = -1;
		MainMidlet.hasNextSelectable = false;
		MainMidlet.hasPrevSelectable = false;
		selectable = false;
		MainMidlet.sawSelectable = false;
		MainMidlet.nextIndex = -1;
		MainMidlet.prevIndex = -1;
		MainMidlet.setClipRect(g, MainMidlet.innerLeft,
				MainMidlet.innerTop, MainMidlet.innerWidth,
				MainMidlet.innerHeight);
		for (int i = 0; i < MainMidlet.visibleItemCount; i++) {
			cmd = screen[(i << 2) + 2];
			if (cmd < 0)
				continue;
			boolean isCursor = (i == MainMidlet.cursor);
			MainMidlet.restoreClip(g);
			switch (cmd) {
			case 50:
			case 151:
			case 152:
			case 153:
				index = w++;
				break;

			case 103:
				index = f++;
				break;
			default:
				break;
			}
			int item_height = MainMidlet.layoutItem(null,
					cmd, MainMidlet.itemTexts[i], index, top, isCursor,
					screen[(i << 2) + 1], screen[(i << 2) + 3]);
			int bottom = top + item_height;
			int bottom_line = MainMidlet.innerTop + MainMidlet.innerHeight;
			boolean is_visible = false;
			// Non-selectable rows are always drawn; layoutItem skips their lines outside the inner
			// area itself.
			if ((((bottom > MainMidlet.innerTop) && (top < bottom_line)) || (isCursor == true))
					|| ((cmd <= 99) || (cmd >= 200)))
				is_visible = true;
			if (is_visible == true) {
				item_height = MainMidlet.layoutItem(g, cmd,
						MainMidlet.itemTexts[i], index, top, isCursor,
						screen[(i << 2) + 1], screen[(i << 2) + 3]);
				// A text row reached after a selectable row that lies before the cursor becomes
				// prevIndex for moveUp.
				if ((cmd == 151) || (cmd == 153) || (cmd == 154)
						|| (cmd == 155)) {
					selectable = true;
					if ((MainMidlet.sawSelectable == true)
							&& (MainMidlet.lastSelectableIndex < MainMidlet.cursor)) {
						MainMidlet.hasPrevSelectable = true;
						MainMidlet.prevIndex = i;
					}
				} else {
					// A selectable row that comes after a text row and past the cursor gives
					// moveDown its next target.
					if ((cmd > 99) && (cmd < 200)) {
						if (isCursor == true)
							MainMidlet.scrollTo(top, item_height, MainMidlet.cursor);
						if ((selectable == true) && (i > MainMidlet.cursor)) {
							MainMidlet.hasNextSelectable = true;
							if (MainMidlet.nextIndex < 0)
								MainMidlet.nextIndex = i;
						}
						MainMidlet.sawSelectable = true;
						MainMidlet.lastSelectableIndex = i;
					}
				}
			}
			top += item_height;
		}
		MainMidlet.setClipRect(g, 0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
	}

	/**
	 * Aims to centre a row: a is the row's middle measured from headerBottom, and the target
	 * offset moves that middle to half the inner height. Example: offset 0, a row 300 below
	 * headerBottom, height 20 and inner height 200 give a target of 0 + 100 - 310 = -210 before
	 * clamping.
	 */
	public static void scrollTo(int top, int height, int targetIndex) {
		int a = top - MainMidlet.headerBottom;
		a += height >> 1;
		int y = MainMidlet.innerHeight >> 1;
		top = MainMidlet.scrollOffset + y;
		top -= a;
		MainMidlet.scrollByClamped(top);
	}

	/**
	 * Clamps the target to [-(contentHeight - innerHeight), 0] and moves scrollOffset toward it,
	 * returning the distance moved. From 0 toward -100, successive calls reach -50, -75 and -87,
	 * since 25 >> 1 is 12.
	 */
	static int scrollByClamped(int delta) {
		int bottom = MainMidlet.contentHeight - MainMidlet.innerHeight;
		if (delta < -bottom)
			delta = -bottom;
		if (delta > 0)
			delta = 0;
		int delta2 = MainMidlet.scrollOffset - delta;
		// scroll halfway each step unless a snap was requested
		if (MainMidlet.scrollSnap == false) {
			if (delta2 > 1)
				delta2 >>= 1;
			if (delta2 < -1)
				delta2 >>= 1;
		} else
			MainMidlet.scrollSnap = false;
		MainMidlet.scrollOffset -= delta2;
		return delta2;
	}

	/**
	 * Sets scrollOffset in one step to delta clamped to [-(contentHeight - innerHeight), 0] and
	 * returns the distance moved; content shorter than the inner area keeps it at 0.
	 */
	static int scrollBy(int delta) {
		int bottom = MainMidlet.contentHeight - MainMidlet.innerHeight;
		if (delta < -bottom)
			delta = -bottom;
		if (delta > 0)
			delta = 0;
		int delta2 = MainMidlet.scrollOffset - delta;
		MainMidlet.scrollOffset -= delta2;
		return delta2;
	}

	/**
	 * Pops the triple pushed when the screen was opened, in reverse order, and reopens that
	 * screen. Cursor and scroll are restored after showScreen because enterScreen resets them. An
	 * empty history does nothing.
	 */
	static void goBack() {
		int oldScreen = -1;
		int oldCursor = -1;
		int oldScroll = -1;
		if (!screenHistory.empty()) {
			oldScroll = ((Integer) screenHistory.pop()).intValue();
			oldCursor = ((Integer) screenHistory.pop()).intValue();
			oldScreen = ((Integer) screenHistory.pop()).intValue();
			MainMidlet.showScreen(oldScreen);
			MainMidlet.cursor = oldCursor;
			MainMidlet.scrollOffset = oldScroll;
		}
	}

	/**
	 * Clears key and pointer state and releases the old screen's caches, and sets currentScreen
	 * before enterScreen, which reads it.
	 */
	static void showScreen(int screenId) {
		int newScreen = screenId;
		GameCanvas.resetKeys();
		GameCanvas.clearKeys();
		GameCanvas.resetPointer();
		leaveScreen(MainMidlet.currentScreen);
		MainMidlet.currentScreen = newScreen;
		enterScreen(newScreen);
	}

	/**
	 * Reads the settings from store 1; a record of any other length is replaced by seven zero
	 * bytes. Without a store, defaults with flags 3 and 4 set are saved.
	 */
	public static void loadProgress() {
		if (MainMidlet.recordStoreExists(1)) {
			progressFlags = MainMidlet.readRecord(1);
			if (MainMidlet.progressFlags.length != 7)
				MainMidlet.progressFlags = new byte[7];
		} else {
			MainMidlet.progressFlags[0] = 0;
			MainMidlet.progressFlags[1] = 0;
			MainMidlet.progressFlags[2] = 0;
			MainMidlet.progressFlags[3] = 1;
			MainMidlet.progressFlags[4] = 1;
			MainMidlet.progressFlags[5] = 0;
			MainMidlet.saveProgress();
		}
	}

	public static void saveProgress() {
		MainMidlet.writeRecord(1, MainMidlet.progressFlags);
	}

	/**
	 * Setting flag 1, 2 or 3 clears the other two, and setting flag 0 clears all three, so flag 0
	 * is implied rather than stored; other ids, and clearing any flag, write the byte directly.
	 * Ids below -1 or from 7 up, and values other than 0 and 1, are ignored.
	 */
	public static void setProgressFlag(int flagId, int value) {
		if (flagId < -1)
			return;
		if (flagId >= MainMidlet.progressFlags.length)
			return;
		if ((value != 0) && (value != 1))
			return;
		if ((flagId == 1) && (value == 1)) {
			MainMidlet.progressFlags[1] = 1;
			MainMidlet.progressFlags[2] = 0;
			MainMidlet.progressFlags[3] = 0;
		} else if ((flagId == 2) && (value == 1)) {
			MainMidlet.progressFlags[1] = 0;
			MainMidlet.progressFlags[2] = 1;
			MainMidlet.progressFlags[3] = 0;
		} else if ((flagId == 0) && (value == 1)) {
			MainMidlet.progressFlags[1] = 0;
			MainMidlet.progressFlags[2] = 0;
			MainMidlet.progressFlags[3] = 0;
		} else if ((flagId == 3) && (value == 1)) {
			MainMidlet.progressFlags[1] = 0;
			MainMidlet.progressFlags[2] = 0;
			MainMidlet.progressFlags[3] = 1;
		} else
			MainMidlet.progressFlags[flagId] = (byte) value;
	}

	/**
	 * Flag 0 is true exactly when flags 1 to 3 are all clear; every other flag reads its own byte.
	 */
	public static boolean hasProgressFlag(int flagId) {
		if (flagId < -1)
			return false;
		if (flagId >= MainMidlet.progressFlags.length)
			return false;
		if (flagId == 0) {
			if ((MainMidlet.progressFlags[1] == 0)
					&& (MainMidlet.progressFlags[2] == 0)
					&& (MainMidlet.progressFlags[3] == 0))
				return true;
			else
				return false;
		} else if (MainMidlet.progressFlags[flagId] == 1)
			return true;
		else
			return false;
	}

	/**
	 * Records the logical clip and applies it to g, which must not be null. fullClip lets
	 * drawSprite skip trimming when the whole screen is allowed.
	 */
	public static void setClipRect(Graphics g, int x, int y, int width,
			int height) {
		MainMidlet.clipTop = y;
		MainMidlet.clipLeft = x;
		MainMidlet.clipRight = x + width;
		MainMidlet.clipBottom = y + height;
		MainMidlet.clipWidth = width;
		MainMidlet.clipHeight = height;
		MainMidlet.fullClip = (x == 0) && (y == 0)
				&& (width == GameCanvas.screenWidth)
				&& (height == GameCanvas.screenHeight);
		MainMidlet.restoreClip(g);
	}

	/**
	 * Applies a clip to g and remembers it; clipActive marks that it differs from the logical clip
	 * until restoreClip runs.
	 */
	public static void setClipRegion(Graphics g, int x, int y, int width,
			int height) {
		savedClipX = x;
		savedClipY = y;
		g.setClip(x, y, width, height);
		MainMidlet.savedRight = x + width;
		MainMidlet.savedBottom = y + height;
		MainMidlet.clipActive = true;
	}

	/**
	 * True when the rectangle lies entirely inside the saved region.
	 */
	public static boolean isClipVisible(int x, int y, int width, int height) {
		return ((x >= MainMidlet.savedClipX) && (y >= MainMidlet.savedClipY)
				&& (x + width <= MainMidlet.savedRight) && (y + height <= MainMidlet.savedBottom));
	}

	public static void restoreClip(Graphics g) {
		MainMidlet.setClipRegion(g, MainMidlet.clipLeft, MainMidlet.clipTop,
				MainMidlet.clipWidth, MainMidlet.clipHeight);
		MainMidlet.clipActive = false;
	}

	/**
	 * Byte 2 of the font's measured metrics, read as a signed byte.
	 */
	public static int getLineHeight(int id) {
		return (byte) (GameCanvas.fontMetrics[id] >> 16 & 0xFF);
	}

	/**
	 * Draws s with font index font (0-2) at (x, y), shifted by that font's measured offsets, or
	 * with font 99 as digits from sprite strip effects. Anchor bits 16 and 32 centre or
	 * bottom-align vertically, and bits 1 and 2 centre or right-align horizontally. For fonts,
	 * effects bit 8 adds randomly jittered copies in colours with full red and random green, and
	 * bits 0-2 choose plain (0), shadow (1), swapped shadow (2) or an eight-way outline (3) drawn
	 * in color2 behind color1.
	 */
	public static void drawText(Graphics g, int x, int y, String s, int font,
			int anchor, int effects, int color1, int color2) {
		if (font < 3) {
			x += (byte) (GameCanvas.fontMetrics[font] & 0xFF);
			y += (byte) (GameCanvas.fontMetrics[font] >> 8 & 0xFF);
		}
		if (s == null)
			return;
		// Without the digit strip, font 0 is used instead.
		if ((font == 99) && (MainMidlet.sprites[effects] == null)) {
			font = 0;
		}
		if (font == 99) {
			// digits drawn from a sprite strip
			short num_width = MainMidlet.spriteData[4 + effects * 12];
			int len = s.length();

			switch (anchor & 0x00F0) {
			case 16:
				y -= (MainMidlet.spriteData[5 + effects * 12] >> 1);
				break;
			case 32:
				y -= MainMidlet.spriteData[5 + effects * 12];
				break;
			}

			switch (anchor & 0x000F) {
			case 1:
				// With digits 8 pixels wide, centring "42" moves x left by 8.
				x -= (num_width * len) >> 1;
				break;
			case 2:
				x -= (num_width * len);
				break;
			}
			for (int i = 0; i < len; i++) {
				// Characters outside '0' up to the strip's column count are skipped but still
				// advance x.
				int frame = s.charAt(i) - '0';
				if ((frame >= 0) && (frame < MainMidlet.spriteData[1 + effects * 12]))
					MainMidlet.drawSprite(g, x, y, effects, (frame << 0)
							| 0);
				x += num_width;
			}
		} else {
			switch (anchor & 0x00F0) {
			case 16:
				y -= (getLineHeight(font) >> 1);
				break;
			case 32:
				y -= getLineHeight(font);
				break;
			}

			Font f = GameCanvas.fonts[font];
			g.setFont(f);

			switch (anchor & 0x000F) {
			case 1:
				x -= f.stringWidth(s) >> 1;
				break;
			case 2:
				x -= f.stringWidth(s);
				break;
			}
			if ((effects & 8) == 8) {
				for (int i = 0; i < 4; i++) {
					g.setColor(255, randomInt(8) * 15, 0);
					g.drawString(s, x - 2 + randomInt(5),
							y - randomInt(8) - 4, 20);
				}
				for (int i = 0; i < 4; i++) {
					g.setColor(255, (randomInt(8) + 4) * 15, 0);
					g.drawString(s, x - 2 + randomInt(5),
							y - randomInt(6) - 2, 20);
				}
				for (int i = 0; i < 5 + randomInt(5); i++) {
					g.setColor(255, (randomInt(8) + 8) * 15, 0);
					g.drawString(s, x - 2 + randomInt(5),
							y + 2 - randomInt(6), 20);
				}
			}
			switch (effects & 7) {
			case 1:
				// shadow
				g.setColor(color2);
				g.drawString(s, x + 1, y + 1, 20);
				g.setColor(color1);
				g.drawString(s, x, y, 20);
				break;
			case 2:
				g.setColor(color1);
				g.drawString(s, x + 1, y + 1, 20);
				g.setColor(color2);
				g.drawString(s, x, y, 20);
				break;
			case 3:
				g.setColor(color2);
				g.drawString(s, x - 1, y - 1, 20);
				g.drawString(s, x + 1, y - 1, 20);
				g.drawString(s, x + 1, y + 1, 20);
				g.drawString(s, x - 1, y + 1, 20);
				g.drawString(s, x, y - 1, 20);
				g.drawString(s, x, y + 1, 20);
				g.drawString(s, x - 1, y, 20);
				g.drawString(s, x + 1, y, 20);
				g.setColor(color1);
				g.drawString(s, x, y, 20);
				break;
			default:
				g.setColor(color1);
				g.drawString(s, x, y, 20);
				break;
			}
		}
	}

	/**
	 * Releases sprites whose load flag is 0, then loads flag-1 sprites that are not loaded yet
	 * from /NNN.png, padding the number to three digits (5 gives /005.png). Frame size is the
	 * image size divided by columns and rows. Loader progress runs linearly from its starting
	 * value to 100, so starting from 40 it reads 70 halfway through; Thread.yield lets other
	 * threads run between images.
	 */
	public static void loadSprites() {
		int i;
		int prevDone = GameCanvas.loader.progress;
		for (i = 0; i < MainMidlet.sprites.length; i++) {
			if (MainMidlet.spriteData[11 + i * 12] != (short) 0)
				continue;
			MainMidlet.sprites[i] = null;
		}
		for (i = 0; i < MainMidlet.sprites.length; i++) {
			if ((MainMidlet.spriteData[11 + i * 12] == (short) 1)
					&& (MainMidlet.sprites[i] == null)) {
				short id = MainMidlet.spriteData[0 + i * 12];
				if (id != -1) {
					try {
						String imageName = "";
						if (id < 10)
							imageName = "00" + id + ".png";
						else if (id < 100)
							imageName = "0" + id + ".png";
						else
							imageName = id + ".png";
						Image numberImage = Image.createImage("/" + imageName);
						MainMidlet.sprites[i] = numberImage;
						if (numberImage != null) {
							if (MainMidlet.spriteData[4 + i * 12] == 0) {
							}
							MainMidlet.spriteData[4 + i * 12] = (short) (numberImage
									.getWidth() / MainMidlet.spriteData[1 + i * 12]);
							MainMidlet.spriteData[5 + i * 12] = (short) (numberImage
									.getHeight() / MainMidlet.spriteData[2 + i
									* 12]);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			GameCanvas.loader.progress = (100 - prevDone) * i
					/ MainMidlet.sprites.length + prevDone;
			Thread.yield();
		}
	}

	/**
	 * Draws one frame of sprite id at (x, y) after anchor adjustment. frame packs the column in
	 * bits 0-3, the row in bits 4-7 and a drawRegion transform in bits 8-15, so 0x12 is column 2,
	 * row 1. Anchor bits use the Graphics values (1 and 8 horizontal, 2 and 32 vertical), and then
	 * the sprite's x and y offsets apply. Frames entirely outside the logical clip are skipped;
	 * unless fullClip is set, the source is trimmed to it, so left -5 with clipLeft 0 and width 16
	 * draws 11 columns from source x + 5.
	 */
	public static void drawSprite(Graphics g, int x, int y, int id, int frame) {
		if (id == -1)
			return;
		Image img = MainMidlet.sprites[id];
		if (img == null)
			return;
		if (frame == -1)
			return;
		int base = id * 12;
		short anchor = MainMidlet.spriteData[3 + base];
		int frame_x = ((frame >> 0) & 0x0F);
		int frame_y = ((frame >> 4) & 0x0F);
		int frame_mode = ((frame >> 8) & 0xFF);
		int frame_width = MainMidlet.spriteData[4 + base];
		int frame_height = MainMidlet.spriteData[5 + base];
		int src_x = frame_width * frame_x;
		int src_y = frame_height * frame_y;
		if (anchor != (short) 0) {
			if ((anchor & (short) 0x01) != (short) 0)
				x -= (frame_width >> 1);
			else if ((anchor & (short) 0x08) != (short) 0)
				x -= frame_width;

			if ((anchor & (short) 0x02) != (short) 0)
				y -= (frame_height >> 1);
			else if ((anchor & (short) 0x20) != (short) 0)
				y -= frame_height;
		}
		x += MainMidlet.spriteData[6 + base];
		y += MainMidlet.spriteData[7 + base];
		int left = x;
		int top = y;
		if (left > MainMidlet.clipRight)
			return;
		if (top > MainMidlet.clipBottom)
			return;
		int right = left + frame_width;
		if (right < MainMidlet.clipLeft)
			return;
		int bottom = top + frame_height;
		if (bottom < MainMidlet.clipTop)
			return;
		int new_src_x = src_x;
		int new_src_y = src_y;
		int new_width = frame_width;
		int new_height = frame_height;
		int new_x = left;
		int new_y = top;
		if (!MainMidlet.fullClip) {
			if (left < MainMidlet.clipLeft) {
				new_width = new_width + (left - MainMidlet.clipLeft);
				new_src_x = new_src_x - (left - MainMidlet.clipLeft);
				new_x = MainMidlet.clipLeft;
			}
			if (right > MainMidlet.clipRight) {
				new_width = new_width - (right - MainMidlet.clipRight);
			}
			if (top < MainMidlet.clipTop) {
				new_height = new_height + (top - MainMidlet.clipTop);
				new_src_y = new_src_y - (top - MainMidlet.clipTop);
				new_y = MainMidlet.clipTop;
			}
			if (bottom > MainMidlet.clipBottom) {
				new_height = new_height - (bottom - MainMidlet.clipBottom);
			}
			if ((new_width < 0) || (new_height < 0))
				return;
		}
		// When a temporary clip is active and the region does not fit inside it, the logical clip
		// is reapplied first.
		if (MainMidlet.clipActive)
			if (!MainMidlet.isClipVisible(new_src_x, new_src_y, new_width,
					new_height))
				restoreClip(g);
		g.drawRegion(img, new_src_x, new_src_y, new_width, new_height,
				frame_mode, new_x, new_y, 20);
	}

	/**
	 * Only the first instance initialises. It creates the canvas, reads the palette and fonts,
	 * measures the fonts (which needs them loaded first), shows the canvas and starts its thread.
	 * It then loads the settings and hands control to GameCanvas state 1 with menu input disabled.
	 */
	public MainMidlet() {
		instance = this;
		if (canvas == null) {
			canvas = new GameCanvas(this);
			GameCanvas.palette = loadIntTable();
			GameCanvas.fonts = loadFonts();
			computeFontOffsets();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.thread = new Thread(canvas);
			canvas.thread.start();
			MainMidlet.loadProgress();
			MainMidlet.disableInput();
			GameCanvas.setState(1);
		}
	}

	protected void startApp() {
	}

	/**
	 * Forwards pauses to the canvas when it exists.
	 */
	public void pauseApp() {
		if (canvas != null)
			canvas.pause();
	}

	public void destroyApp(boolean unconditional) {
		// the canvas thread and the sound thread end with the MIDlet
		GameCanvas.setState(3);
		SoundThread.running = false;
		notifyDestroyed();
	}

	public void commandAction(Command cmd, Displayable disp) {
	}
}
