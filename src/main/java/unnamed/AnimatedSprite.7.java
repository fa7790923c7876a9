package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite implements MessageListener {
    public static boolean active;
    public static boolean dirty;
    public static int imageCount;

    public static AnimatedSprite current;

    public MeshBuilder meshBuilder;
    public int frameCount;
    public int maxLineWidth;
    public int dirtyCount;
    public int charWidth;
    public int baseY;
    public long finishTime;
    public long baseTime;
    public long visibleTime;

    public Particle[] particles;

    private int angleDeg;

    private int[] bounds;

    private AnimatedSprite owner;

    private inputManager inputManager;
    private long startTime;

    public MaterialHolder materials;
    public int[] palette;
    public int phase;

    public static int screenWidth;

    public static int[][] entries;
    public static int[] margins;
    public static int slotC;

    public static long accumulatedTime;
    public static long bossTimer;
    public static int bonusPoints;
    public static int creditCount;
    public static int currentIndex;
    public static int centerX;
    public static int menuIndex;
    public static int timeLimit;
    public static int demoModeFlag;
    public static int armorLevel;
    public static int bottomY;
    public static int activeSlot;
    public static int bgShiftX;
    public static int footerY;
    public static int[] coinPositions;
    private static boolean isPaused;
    private static long elapsedTime;
    private static long alternateTime;
    private static int gameState;
    private static int hitCount;
    private static int fadeCounter;
    // Static tables
    public static final int[] channelMap;
    public static final int[] menuItems;
    public static final long[] cellFlags;
    public static final long[] animKeys;
    public static final short[] shortTable;
    public static final int[][] barColors;
    public static final int[][] frameTable;

    public final int particleCount() {
        return inputManager.stopAndClear();
    }

    public SceneNode getSceneNode() {
        return this.meshBuilder;
    }

    /**
     * Empty constructor; the flags only select this overload.
     */
    public AnimatedSprite(boolean first, boolean second, boolean third) {
    }

    /**
     * Empty constructor; the flags only select this overload.
     */
    public AnimatedSprite(boolean first, boolean second, boolean third, boolean fourth, boolean fifth, boolean sixth, boolean seventh) {
    }

    /**
     * Constructs a particle-based animated sprite.
     *
     * Stores the timing parameters, allocates the particle array and assigns the material holder.
     *
     * @param count number of Particle slots to allocate
     * @param materials MaterialHolder used for rendering
     * @param baseTime base delay between particle spawns
     * @param visibleTime maximum random deviation added to the base delay
     * @param flag ignored
     */
    public AnimatedSprite(int count, MaterialHolder materials, long baseTime, long visibleTime, boolean flag) {
        // Initialize particle system parameters from constructor arguments
        MaterialHolder holder;
        this.baseTime = baseTime;
        this.visibleTime = visibleTime;
        this.frameCount = count;
        this.particles = new Particle[this.frameCount];

        // Assign material/resource holder for rendering
        holder = materials;
        this.materials = holder;
    }

    /**
     * Constructs a particle-based animated sprite.
     *
     * Delegates to the five-parameter constructor with the flag set to false.
     *
     * @param count number of Particle slots to allocate
     * @param materials MaterialHolder used for rendering
     * @param baseTime base delay between particle spawns
     * @param visibleTime maximum random deviation added to the base delay
     */
    public AnimatedSprite(int count, MaterialHolder materials, long baseTime, long visibleTime) {
        this(count, materials, baseTime, visibleTime, false);
    }

    /**
     * Constructs an AnimatedSprite with unpacked bounds and no dirty entry.
     *
     * @param first ignored
     * @param second ignored
     */
    public AnimatedSprite(boolean first, boolean second) {
        this(false, false, false);
        this.bounds = unpackIntArray(260,
                "");
        this.dirtyCount = -1;
    }

    /**
     * Constructs an AnimatedSprite with no character width set.
     *
     * @param first ignored
     * @param second ignored
     * @param third ignored
     * @param fourth ignored
     */
    public AnimatedSprite(boolean first, boolean second, boolean third, boolean fourth) {
        this(false, false);
        this.charWidth = -1;
    }

    /**
     * Links this sprite to a parent and sets its placement values.
     *
     * @param parent the parent AnimatedSprite
     * @param newBaseY value stored as the base Y
     * @param newCharWidth value stored as the character width
     * @param flags only the low four bits are kept
     */
    public void link(AnimatedSprite parent, int newBaseY, int newCharWidth, int flags) {
        // Link to parent, store placement values and restart the phase
        this.owner = parent;
        this.angleDeg = flags & 0xF;
        this.baseY = newBaseY;
        this.charWidth = newCharWidth;
        this.phase = 0;
    }

    /**
     * Draws text at the given position using the current bonus points value.
     *
     * @param g Graphics context to draw to
     * @param text Byte array containing the text to draw
     * @param x X-coordinate anchor position
     * @param y Y-coordinate anchor position
     */
    public void drawBytes(Graphics g, byte[] text, int x, int y) {
        drawBytes(g, text, x, y, bonusPoints, 0);
    }

    /**
     * Activates a particle and schedules the next spawn with a randomized delay.
     *
     * @param index Index of the particle in the particle array to activate
     * @param time Time at which the particle was activated
     */
    private void spawnParticle(int index, long time) {
        this.particles[index].setActive(true);
        this.maxLineWidth = index + 1;
        this.finishTime = time;
        this.startTime = (long) (this.visibleTime
                * (GameRandom.random.nextFloat() * 2.0F - 1.0F))
                + this.baseTime;
    }

    /**
     * Loads the given stage, centers the offset and draws the palette in white.
     *
     * @param g Graphics context used for drawing
     * @param layoutBase stage index passed to loadStage
     */
    public void drawSprite(Graphics g, int layoutBase) {
        loadStage(layoutBase);

        // Center horizontally, and vertically with a 10 pixel shift down
        setOffset(centerX - (armorLevel >> 1), bottomY - (footerY >> 1) + 10);
        drawPalette(g, this.palette, 16777215);
    }

    /**
     * Calculate text X coordinate aligned to the right edge of the screen.
     *
     * @param g Graphics context for determining text measurements
     * @param text String to be measured
     * @return X coordinate at which to draw the text so it aligns to the right edge with margin[4] pixels of padding
     */
    public int textX(Graphics g, String text) {
        // 1. Get text metrics
        Font currentFont = g.getFont();

        // 2. Compute width needed and align to right edge
        int start = screenWidth - currentFont.stringWidth(text);
        return start - margins[4];
    }

    /**
     * Retrieves a specific frame value from the current animation entry.
     *
     * @param column Index of the value within the current credit group.
     * @return The integer value at entries[currentIndex][11 + column + creditCount * 3].
     */
    public static int getFrameValue(int column) {
        return entries[currentIndex][11 + column + creditCount * 3];
    }

    /**
     * Retrieves the first value of the current animation entry.
     *
     * @return The value stored at entries[currentIndex][0].
     */
    public static int getFrameCount() {
        return entries[currentIndex][0];
    }

    /**
     * Saves current context and transitions to a new state.
     *
     * Stores currentIndex and creditCount into slotC/timeLimit.
     * Transitions to new state via selectPanel.
     *
     * @param state New state to transition to
     */
    public void pushState(int state) {
        slotC = currentIndex;
        timeLimit = creditCount;
        this.selectPanel(state);
    }

    /**
     * Set the animation offset values.
     *
     * @param x offset x value
     * @param y offset y value
     */
    public static void setOffset(int x, int y) {
        gameState = x;
        hitCount = y;
    }

    /**
     * Sets the timer for alternate animation playback.
     *
     * @param time the time value in milliseconds
     */
    public static void scheduleAlternate(long time) {
        // 1. Store the provided value in alternateTime
        alternateTime = time;

        // 2. Set elapsedTime to 3000 ms after bossTimer
        elapsedTime = bossTimer + 3000L;
    }

    /**
     * Resets all timing-related variables to their default states.
     */
    public static void reset() {
        alternateTime = -1L;
        elapsedTime = -3000L;
        accumulatedTime = -600L;
    }

    /**
     * Backs up activeSlot into menuIndex.
     */
    public static void saveLimit() {
        menuIndex = activeSlot;
    }

    /**
     * Restores activeSlot from menuIndex.
     */
    public static void restoreLimit() {
        activeSlot = menuIndex;
    }

    /**
     * Resets the fade counter to its default value.
     */
    public static void clearBias() {
        fadeCounter = -100;
    }

    /**
     * Restores currentIndex and creditCount from slotC/timeLimit.
     */
    private static void restoreFrame() {
        currentIndex = slotC;
        creditCount = timeLimit;
    }

    /**
     * Creates a new AnimatedSprite with specified particle count and timing configuration.
     *
     * @param numParticles number of particles to create in the effect
     * @param materials MaterialHolder containing fonts and resource references
     * @param minVisibleTime base delay between particle spawns
     * @param maxVisibleTime maximum random deviation added to the base delay
     * @param param5 first particle behavior parameter
     * @param param6 second particle behavior parameter
     * @param param7 third particle behavior parameter
     * @param param8 fourth particle behavior parameter
     * @return a new AnimatedSprite instance configured with the given parameters
     */
    public static AnimatedSprite create(int numParticles, MaterialHolder materials, long minVisibleTime, long maxVisibleTime, int param5, int param6, int param7, int param8) {
        return new AnimatedSprite(numParticles, materials, minVisibleTime, maxVisibleTime, (byte)param5, (byte)param6, (byte)param7, (byte)param8);
    }

    /**
     * Delegates polling to the input manager.
     *
     * @param loader the resource loader passed through
     * @param values long values passed through
     * @param results int values passed through
     * @return the input manager's result
     */
    public final int pollInput(ResourceLoader loader, long[] values, int[] results) {
        return this.inputManager.poll(loader, values, results);
    }
}
