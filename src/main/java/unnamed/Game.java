/*
 * Declares a final class implementing Core that holds the program's shared state as static fields
 * (lookup tables, timing, input, scores, level data and references to other program objects) plus
 * per-object image, layer and animation fields. The static initializer gives every static final
 * table except stageSettings a zero-length array. Any index into those tables throws
 * ArrayIndexOutOfBoundsException, and their length reads as 0.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game implements Core {
	/**
	 * These static finals have no initializer here, so Java requires the static block below to
	 * assign each exactly once; after that the array references can never be replaced.
	 */
	public static final long[] animKeys;
	public static final int[][] frameOffsets;
	public static final int[] pixelTable;
	public static final short[] shortTable;
	public static final long[] keyMasks;
	public static final long[] cellFlags;
	public static final byte[] byteBuffer;
	public static final int[] heightTable;
	public static final byte[] charMap;
	public static final int[] bonusPoints;
	public static final int[] attackValues;
	public static final int[] channelVolumes;
	public static final int[] channelMap;
	public static final int[][] tileRects;
	public static final int[][][] frameTable;
	/**
	 * Seven rows of five bytes each, so valid row indices are 0 to 6. All values fit in a byte,
	 * since the largest is 90. The last column rises from 0 to 2 across the rows: rows 0 and 1
	 * hold 0, rows 2 and 3 hold 1, and rows 4 to 6 hold 2.
	 */
	public static final byte[][] stageSettings = { { 35, 25, 70, 60, 0 }, { 35, 30, 65, 60, 0 }, { 45, 55, 60, 40, 1 },
			{ 55, 50, 55, 40, 1 }, { 70, 75, 35, 70, 2 }, { 75, 75, 30, 80, 2 }, { 90, 90, 90, 90, 2 } };
	public static final long[] timingTable;
	public static final float[][] curveTable;
	public static final long[][] timingSets;
	/**
	 * Private statics are visible only inside Game but are shared by every Game object rather than
	 * kept per object.
	 */
	private static Image[] imageCache;
	private static boolean loaded;
	private static byte[] dataBuffer;
	private static int[] workBuffer;
	private static int loadStage;
	private static byte[] recordData;
	private static boolean suspended;
	private static long suspendTime;
	private static boolean soundOn;
	private static long lastUpdate;
	private static int tickCount;
	private static int stateTimer;
	private static int keyState;
	private static int offsetX;
	private static int offsetY;
	private static int menuIndex;
	private static int scrollPos;
	private static int loadProgress;
	/**
	 * Public mutable statics: any class can read or write them, and a write through one Game
	 * object is seen by all of them.
	 */
	public static int gameState;
	public static boolean running;
	public static int[] keyCodes;
	public static long launchTime;
	public static int[] scores;
	public static boolean vibrationOn;
	public static boolean musicOn;
	public static boolean hasFocus;
	public static int[][] levelData;
	public static byte[] levelBytes;
	public static int[] levelParams;
	public static boolean levelLoaded;
	public static boolean redrawNeeded;
	public static boolean gameOver;
	public static byte[] settingsBytes;
	public static String playerName;
	public static int currentLevel;
	public static int[] unlockedLevels;
	public static boolean tutorialShown;
	public static long elapsedTime;
	public static int[] itemCounts;
	public static Sprite cursorSprite;
	public static float scaleX;
	public static boolean touchEnabled;
	public static short[] pathData;
	public static int cellSize;
	public static Image[] atlasImages;
	public static long currentTime;
	public static int score;
	public static Sprite playerSprite;
	public static Game currentGame;
	public static float scaleY;
	public static boolean isLoaded;
	public static Sprite targetSprite;
	public static int lives;
	public static long lastTime;
	public static long bestTime;
	public static int coins;
	public static boolean dirty;
	public static int[] bounds;
	public static long frameTime;
	public static int frameIndex;
	public static boolean fastMode;
	public static int[] pixelOffsets;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int cursorX;
	public static int cursorY;
	public static int selection;
	public static int targetX;
	public static int targetY;
	public static int comboCount;
	public static int bonusCount;
	public static int hitCount;
	public static int missCount;
	public static int timerValue;
	public static int waveIndex;
	public static int enemyCount;
	public static int spawnTimer;
	public static int bonusTimer;
	public static int messageTimer;
	public static int menuSelection;
	public static int highScore;
	public static MIDlet midlet;
	public static String[] texts;
	/**
	 * Static fields typed as Game, alongside currentGame above, let the class reach Game objects
	 * without holding its own reference.
	 */
	public static Game instance;
	public static Renderer renderer;
	public static Game[] games;
	public static Sprite mainSprite;
	public static GameWorld gameWorld;
	public static Player player;
	public static World world;
	public static Randomizer random;
	public static String upSellUrl;
	/**
	 * Per-object fields; until assigned they hold Java defaults: 0, 0.0, false or null.
	 */
	private int alignment;
	private int[] pixelData;
	private float speedFactor;
	private long lastFrameTime;
	private Game parentGame;
	private Layer backLayer;
	private Image offscreenImage;
	private float[] curveValues;
	private short[] shortValues;
	private Layer frontLayer;
	public int charWidth;
	public int baseY;
	public int stateCode;
	public long visibleTime;
	public int frameCount;
	public int opFlags;
	public Image backdrop;
	public long startTime;
	public boolean animating;
	public byte[] colorBytes;
	public Game childGame;
	public int lastFrame;
	public int dirtyCount;
	public byte[] bytes;
	public boolean pendingReset;
	public Surface surface;
	public Image[] frames;
	public int[] frameBounds;
	public float scale;
	public Particle[] particles;
	public Texture texture;
	public long lastTick;

	// The encoded tables are emptied in this tree, as AnimatedSprite's are.
	static {
		// The static block runs once, when the class is first initialized and before any static
		// member is used, so these tables are already in place by the first access.
		animKeys = new long[0];
		frameOffsets = new int[0][];
		pixelTable = new int[0];
		shortTable = new short[0];
		keyMasks = new long[0];
		cellFlags = new long[0];
		byteBuffer = new byte[0];
		heightTable = new int[0];
		charMap = new byte[0];
		bonusPoints = new int[0];
		attackValues = new int[0];
		channelVolumes = new int[0];
		channelMap = new int[0];
		tileRects = new int[0][];
		// new int[0][][] makes an outer array of length 0, so no inner arrays exist to index.
		frameTable = new int[0][][];
		timingTable = new long[0];
		curveTable = new float[0][];
		timingSets = new long[0][];
	}
}
