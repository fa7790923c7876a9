package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Race and championship state. A race has six racers: lanes[i] is racer i, its car is
 * AnimatedSprite.engine.getCar(i), racer 0 is the player (a PlayerShip driven by an
 * InputController) and the others are driven by autopilots[i]. A championship is one of three
 * cups of three races each; the unlocked cups, tracks and cars, the cup results and the options
 * (AnimatedSprite.channelVolumes) are kept in a record store.
 */
public final class Race {
    private static final int RACERS = 6;
    /**
     * Cars the player can drive, the rows of AnimatedSprite.carTable.
     */
    private static final int CARS = 7;
    /**
     * Track, one step per racer, then the start.
     */
    private static final int LOAD_STEPS = RACERS + 2;
    /**
     * PathFollower flies around the player for 5000 ms, then the countdown runs for 3000 ms.
     */
    private static final long INTRO_TIME = 5000L;
    private static final long COUNTDOWN_TIME = 3000L;
    /**
     * The player's result shows this long before the results table.
     */
    private static final long RESULT_TIME = 5000L;
    /**
     * Load list run on the way back to the menu: loader task 2, ResetAction.
     */
    private static final long[] UNLOAD_LIST = {-4294967294L};
    private static final String STORE_NAME = "race";
    private static final int[][] CUP_TRACKS = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}};
    /**
     * Race kind per cup race: 0 race, 1 duel against racer 1, 3 elimination of the last racer on
     * every lap the leader starts. Kind 2 is the time race of phase 2.
     */
    private static final int[][] CUP_KINDS = {{0, 1, 0}, {0, 3, 1}, {3, 1, 3}};
    /**
     * Car won with each cup.
     */
    private static final int[] CUP_PRIZES = {4, 5, 6};
    private static final int[] POINTS = {10, 6, 4, 3, 2, 1};
    /**
     * Model key of each car's kart, whose wheels are the nodes with user ids 3 and 4; one entry
     * per car, taken from the resource pack (the placeholder pack has one kart for all).
     */
    private static final long[] kartModels = {55834574849025L, 55834574849025L, 55834574849025L, 55834574849025L, 55834574849025L, 55834574849025L, 55834574849025L};

    /**
     * Lines listed under a track's picture, one glyph each; one row per track.
     */
    public static final byte[][] textRows = {{65}, {66}, {67}, {68}, {69}, {70}, {71}, {72}, {73}};
    /**
     * The player's position in the running race, 1 to 6; retired racers are not counted.
     */
    public static int playerRank;
    /**
     * Row of the results table that holds the player.
     */
    public static int focusIndex;

    public SpinningActor[] lanes;
    public BotBrain[] autopilots;
    public SpawnCamera camera;
    /**
     * The player's smoke emitter (particle kind 2). PlayerShip switches it on 500 ms after a
     * kind-7 road event, and every road event switches it off.
     */
    public AnimatedSprite smokeEmitter;
    private PathFollower intro;
    private InputController input;
    private PerspectiveCamera viewCamera;

    public int[] currentLaps;
    /**
     * AnimatedSprite.gameTime at the start of each racer's current lap.
     */
    public long[] offsets;
    /**
     * AnimatedSprite.gameTime at each racer's finish, 0 while racing.
     */
    public long[] finalTimes;
    public boolean[] failed;
    public int lapCount;
    public int retiredCount;
    /**
     * Kind of the race (see CUP_KINDS).
     */
    public int layoutMode;
    public int trackIndex;
    /**
     * The player's car: its row of AnimatedSprite.carTable.
     */
    public byte selectedType;
    /**
     * 0 to 2; picks the autopilots' pace.
     */
    public int difficulty;
    public boolean loading;
    public boolean levelLoaded;
    public boolean finished;
    /**
     * Set while the player drives the wrong way.
     */
    public boolean wrongWay;
    private int[] cars;
    private int[] grid;
    private int[] points;
    private int loadSteps;
    /**
     * Kart node of each car, one loaded per loadNextModel call.
     */
    private SceneNode[] karts;
    private int modelsLoaded;
    private boolean introRunning;
    /**
     * AnimatedSprite.raceTime when the player was through.
     */
    private long resultTime;

    /**
     * -1 no game, 0 single race, 1 championship, 2 time race.
     */
    public int phase;
    // The cup and its race being played, and the cup and race picked on the cup menu.
    public int selected;
    public int round;
    public int selectionRow;
    public int selectionCol;
    /**
     * Car id of the results table row that is highlighted.
     */
    public int selectedIndex;
    public boolean typeChanged;
    // The track of a single race, the player's start slot (0 to 5) and the difficulty of a
    // single race.
    public int targetItem;
    public int targetSlot;
    public int chosenDifficulty;
    public int currentTab;
    public boolean isUpgrade;
    // A newly unlocked cup, car and track to tell the player about, -1 for none.
    public int pendingSlot;
    public int pendingIndex;
    public int pendingItem;
    /**
     * 1 while the car named by unlocked is new.
     */
    public int mode;
    public int unlocked;
    public int variant;
    // Shown by the menus: a track, a car, the track of the next cup race and the difficulty.
    public int subPage;
    public int extraIndex;
    public int resultIndex;
    public int rowCount;
    /**
     * Medal the player held for the race before it was run, -1 for none.
     */
    public int threshold;
    /**
     * Results table: six rows of car id and points (championship) or race time.
     */
    public long[][] slots;
    private int unlockedCars;
    private int unlockedTracks;
    private int unlockedCups;
    private int[] cupDone;
    private int[] cupPoints;
    private int[][] cupResults;

    public void init() {
        lanes = new SpinningActor[RACERS];
        autopilots = new BotBrain[RACERS];
        currentLaps = new int[RACERS];
        offsets = new long[RACERS];
        finalTimes = new long[RACERS];
        failed = new boolean[RACERS];
        cars = new int[RACERS];
        grid = new int[RACERS];
        points = new int[RACERS];
        slots = new long[RACERS][2];
        karts = new SceneNode[kartModels.length];
        cupDone = new int[CUP_TRACKS.length];
        cupPoints = new int[CUP_TRACKS.length];
        cupResults = new int[CUP_TRACKS.length][CUP_TRACKS[0].length];
        phase = -1;
        trackIndex = -1;
        lapCount = 3;
        unlocked = -1;
        pendingSlot = -1;
        pendingIndex = -1;
        pendingItem = -1;
        clearProgress();
        reloadStore();
    }

    /**
     * Builds what every race reuses: the view camera, the track object and the racers with their
     * cars in AnimatedSprite.engine. The engine's World2 objects must exist.
     */
    public void load() {
        viewCamera = new PerspectiveCamera();
        viewCamera.configure((float)RallyCanvas.screenWidth / RallyCanvas.screenHeight, 60.0F, 1.0F, 1000.0F);
        AnimatedSprite.hud.registerCamera(viewCamera);
        AnimatedSprite.view.setCamera(viewCamera);
        World2.getInstance().camera = viewCamera;
        AnimatedSprite.track = new RibbonTrack();
        for (int i = 0; i < RACERS; i++) {
            SpinningActor racer = i == 0 ? new PlayerShip() : new SpinningActor();
            // The kart node comes with enter in loadStep; attach makes the transform Car reads.
            racer.attach(null, i);
            AnimatedSprite.effects.registerBody(racer);
            AnimatedSprite.engine.addSolidBody(racer);
            AnimatedSprite.engine.getCar(i).addObserver(racer);
            lanes[i] = racer;
        }
    }

    /**
     * Once the shared resources are loaded: the racers' shadows and the player's effects, with
     * the smoke emitter.
     */
    public void initialize() {
        for (int i = 0; i < RACERS; i++) {
            lanes[i].initialize();
        }
        smokeEmitter = AnimatedSprite.create(20, PlayerShip.materials, 10, 0L, 0, 16, 63, 63);
        smokeEmitter.fillParticles(2, RallyCanvas.canvas, AnimatedSprite.engine.getCar(0));
        smokeEmitter.getSceneNode().scale(0.1F, 0.1F, 0.1F);
        World2.getInstance().addGame(smokeEmitter);
    }

    /**
     * Takes a copy of the next car's kart model from the loader, so no two racers share a node;
     * calls after the last car do nothing.
     */
    public void loadNextModel() {
        if (modelsLoaded < kartModels.length) {
            karts[modelsLoaded] = RallyCanvas.loader.cloneNode(kartModels[modelsLoaded]);
            modelsLoaded++;
        }
    }

    /**
     * The controllers run by racer i every frame: the one that moves its kart with the car, and
     * its driver. The player's racer also gets the chase and intro cameras.
     */
    public void createController(int i) {
        SpinningActor racer = lanes[i];
        Car car = AnimatedSprite.engine.getCar(i);
        AttachedNode binder = new AttachedNode(true);
        binder.actor = racer;
        racer.addChild(binder);
        AttachedNode driver;
        if (i == 0) {
            InputController.setCar(car);
            input = new InputController();
            driver = input;
            camera = new SpawnCamera();
            camera.viewMatrix = viewCamera.matrix;
            camera.reset();
            intro = new PathFollower();
            intro.viewMatrix = viewCamera.matrix;
        } else {
            autopilots[i] = new BotBrain();
            autopilots[i].attach(car);
            driver = autopilots[i];
        }
        driver.actor = racer;
        racer.addChild(driver);
    }

    /**
     * Picks the track and the kind of the next race and starts loading the track's resources.
     */
    public void loadLevel() {
        if (phase == 1) {
            trackIndex = trackOf(selected, round);
            layoutMode = kindAt(selected, round);
            difficulty = selected;
        } else {
            trackIndex = targetItem;
            layoutMode = phase == 2 ? 2 : 0;
            difficulty = chosenDifficulty;
        }
        rowCount = difficulty;
        RallyCanvas.loader.start(AnimatedSprite.modelIds[trackIndex]);
    }

    /**
     * The track's resources are in: the load steps begin.
     */
    public void start() {
        loadSteps = 0;
        loading = true;
    }

    /**
     * Fills the results table with the racers in their order; in a cup, ordered by their points.
     */
    private void fillTable(int[] order) {
        if (phase == 1) {
            for (int i = 0; i < RACERS; i++) {
                for (int j = i + 1; j < RACERS; j++) {
                    if (points[order[j]] > points[order[i]]) {
                        int swap = order[i];
                        order[i] = order[j];
                        order[j] = swap;
                    }
                }
            }
        }
        for (int i = 0; i < RACERS; i++) {
            slots[i][0] = cars[order[i]];
            slots[i][1] = phase == 1 ? points[order[i]] : finalTimes[order[i]];
            if (order[i] == 0) {
                focusIndex = i;
            }
        }
        selectedIndex = cars[0];
    }

    /**
     * Gives the player the chosen car and start slot, and the other racers the other cars and
     * slots in order.
     */
    public void spawnUnits() {
        cars[0] = selectedType;
        grid[0] = targetSlot;
        for (int i = 1, car = 0, slot = 0; i < RACERS; i++, car++, slot++) {
            if (car == selectedType) {
                car++;
            }
            if (slot == targetSlot) {
                slot++;
            }
            cars[i] = car;
            grid[i] = slot;
        }
        typeChanged = false;
    }

    /**
     * Clears the laps, times and results of the last race.
     */
    public void finishLevel() {
        for (int i = 0; i < RACERS; i++) {
            currentLaps[i] = 0;
            offsets[i] = 0L;
            finalTimes[i] = 0L;
            failed[i] = false;
        }
        retiredCount = 0;
        finished = false;
        wrongWay = false;
        playerRank = 1;
    }

    public int getLoadProgress() {
        return loadSteps * 100 / LOAD_STEPS;
    }

    /**
     * One step per call: the track, then each racer's kart and car, then the start.
     */
    public void loadStep() {
        if (loadSteps == 0) {
            AnimatedSprite.track.load(AnimatedSprite.modelIds[trackIndex][0]);
            AnimatedSprite.view.addNode(AnimatedSprite.track.root);
        } else if (loadSteps <= RACERS) {
            int i = loadSteps - 1;
            // Every racer has its own car, so no kart is used twice.
            lanes[i].enter(karts[cars[i]], i);
            AnimatedSprite.engine.getCar(i).configure(cars[i]);
            if (i == 0) {
                lanes[0].parentNode.addChild(smokeEmitter.getSceneNode());
            }
        } else {
            startNewGame();
            levelLoaded = true;
        }
        loadSteps++;
    }

    /**
     * Puts every car back on its start slot and restarts the intro, the countdown and the clocks.
     */
    public void startNewGame() {
        finishLevel();
        for (int i = 0; i < RACERS; i++) {
            Car car = AnimatedSprite.engine.getCar(i);
            car.setPose(RibbonTrack.bankNormals[grid[i]], RibbonTrack.bankAngles[grid[i]]);
            car.reset();
            car.active = true;
            lanes[i].setTransform(car.matrix);
            lanes[i].parentNode.setEnabled(true);
            lanes[i].show();
            if (i != 0) {
                autopilots[i].setBrainType((byte)0);
                autopilots[i].start();
            }
        }
        Car player = AnimatedSprite.engine.getCar(0);
        // With the auto-accelerate option on, the car drives off by itself.
        input.reset();
        camera.reset();
        camera.setCar(player);
        intro.setCar(player);
        lanes[0].removeChild(camera);
        lanes[0].removeChild(intro);
        lanes[0].addChild(intro);
        introRunning = true;
        // The HUD's map of this track sits in the bottom left corner.
        AnimatedSprite.setOffset(2, RallyCanvas.screenHeight - AnimatedSprite.mapHeight - 4);
        AnimatedSprite.mode = 0;
        // raceStartTime is the moment of the start; the race clock raceTime counts from it.
        AnimatedSprite.raceStartTime = System.currentTimeMillis() + INTRO_TIME + COUNTDOWN_TIME;
        AnimatedSprite.raceTime = -(INTRO_TIME + COUNTDOWN_TIME);
        AnimatedSprite.timeToStart = INTRO_TIME + COUNTDOWN_TIME;
        AnimatedSprite.recordTime = 0L;
        AnimatedSprite.reset();
    }

    /**
     * Runs the race clock: the intro, the countdown, then the race with the player's position,
     * and RESULT_TIME after the player is through, the results.
     */
    public void update() {
        if (loading) {
            return;
        }
        // raceStartTime moves on by the length of a pause, so the pause is not counted.
        long time = System.currentTimeMillis() - AnimatedSprite.raceStartTime;
        AnimatedSprite.raceTime = time;
        // timeToStart is what is left of the intro and the countdown.
        AnimatedSprite.timeToStart = time < 0L ? -time : 0L;
        if (time < -COUNTDOWN_TIME) {
            return;
        }
        if (introRunning) {
            lanes[0].removeChild(intro);
            lanes[0].addChild(camera);
            camera.resetView();
            introRunning = false;
        }
        if (time < 0L) {
            return;
        }
        if (AnimatedSprite.mode == 0) {
            AnimatedSprite.mode = 1;
        }
        if (!finished) {
            playerRank = rankOf(0);
        } else if (time > resultTime + RESULT_TIME) {
            showResults();
        }
    }

    /**
     * Car calls this when racer crosses the start line after passing half the track. The first
     * crossing starts lap 1; passing lapCount laps finishes the race.
     */
    public void onLap(int racer) {
        long now = AnimatedSprite.raceTime;
        if (racer == 0 && currentLaps[0] > 0) {
            long lapTime = now - offsets[0];
            AnimatedSprite.scheduleAlternate(lapTime);
            if (AnimatedSprite.recordTime == 0L || lapTime < AnimatedSprite.recordTime) {
                AnimatedSprite.recordTime = lapTime;
            }
        }
        offsets[racer] = now;
        currentLaps[racer]++;
        if (currentLaps[racer] > lapCount) {
            if (finalTimes[racer] == 0L) {
                finalTimes[racer] = now;
                if (racer == 0) {
                    finish();
                }
            }
        } else if (layoutMode == 3 && currentLaps[racer] > 1 && isLeader(racer)) {
            retireLast();
        }
    }

    private boolean isLeader(int racer) {
        for (int i = 0; i < RACERS; i++) {
            if (i != racer && currentLaps[i] >= currentLaps[racer]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finished racers are ahead of the others, in the order they finished; the others are
     * compared by their segment counted over the laps.
     */
    private boolean isAhead(int a, int b) {
        if (finalTimes[a] != 0L || finalTimes[b] != 0L) {
            return finalTimes[a] != 0L && (finalTimes[b] == 0L || finalTimes[a] < finalTimes[b]);
        }
        return AnimatedSprite.engine.getCar(a).getRelativeSegment() > AnimatedSprite.engine.getCar(b).getRelativeSegment();
    }

    private int rankOf(int racer) {
        int rank = 1;
        for (int i = 0; i < RACERS; i++) {
            if (i != racer && AnimatedSprite.engine.getCar(i).active && isAhead(i, racer)) {
                rank++;
            }
        }
        return rank;
    }

    /**
     * The last racer still running stops, is hidden and counts as failed.
     */
    private void retireLast() {
        int last = -1;
        for (int i = 0; i < RACERS; i++) {
            if (AnimatedSprite.engine.getCar(i).active && finalTimes[i] == 0L && (last == -1 || isAhead(last, i))) {
                last = i;
            }
        }
        if (last != -1) {
            AnimatedSprite.engine.getCar(last).active = false;
            lanes[last].parentNode.setEnabled(false);
            failed[last] = true;
            retiredCount++;
            if (last == 0) {
                finish();
            }
        }
    }

    /**
     * The player is through: mode 2 shows the result while the others drive on.
     */
    private void finish() {
        finished = true;
        resultTime = AnimatedSprite.raceTime;
        AnimatedSprite.mode = 2;
        playerRank = rankOf(0);
        // In a duel the rival must not finish first.
        if (layoutMode == 1 && finalTimes[1] != 0L && finalTimes[1] < finalTimes[0]) {
            failed[0] = true;
        }
    }

    /**
     * The results go into the table and the cups, racers still running after those who finished.
     * The table shows while the loader takes the race down (state 14), then the menu returns.
     */
    private void showResults() {
        int[] order = new int[RACERS];
        for (int i = 0; i < RACERS; i++) {
            order[i] = i;
        }
        for (int i = 0; i < RACERS; i++) {
            for (int j = i + 1; j < RACERS; j++) {
                boolean runningI = AnimatedSprite.engine.getCar(order[i]).active;
                boolean runningJ = AnimatedSprite.engine.getCar(order[j]).active;
                // Retired racers go below the others.
                if (runningJ && !runningI || runningJ == runningI && isAhead(order[j], order[i])) {
                    int swap = order[i];
                    order[i] = order[j];
                    order[j] = swap;
                }
            }
        }
        if (phase == 1) {
            for (int i = 0; i < RACERS; i++) {
                points[order[i]] += POINTS[i];
            }
        }
        fillTable(order);
        threshold = -1;
        if (phase == 1) {
            int best = cupResults[selected][round];
            threshold = getBonus(selected, best);
            if (best == 0 || playerRank < best) {
                cupResults[selected][round] = playerRank;
            }
            cupPoints[selected] = points[0];
            cupDone[selected] = round + 1;
            if (cupDone[selected] == countOf(selected) && focusIndex == 0) {
                winCup(selected);
            }
        }
        try {
            flushStore();
        } catch (IOException e) {
        }
        RallyCanvas.loader.start(UNLOAD_LIST);
        AnimatedSprite.ui.changeScreen(40);
        RallyCanvas.gameState = 14;
    }

    /**
     * Unlocks the cup's prize car, and the next cup with its tracks.
     */
    private void winCup(int cup) {
        int car = prizeCarOf(cup);
        if (isLocked(car)) {
            unlockedCars |= 1 << car;
            pendingIndex = car;
            unlocked = car;
            extraIndex = car;
            mode = 1;
        }
        if (cup + 1 < CUP_TRACKS.length && isCupLocked(cup + 1)) {
            unlockedCups |= 1 << (cup + 1);
            pendingSlot = cup + 1;
            for (int i = 0; i < CUP_TRACKS[cup + 1].length; i++) {
                unlockedTracks |= 1 << CUP_TRACKS[cup + 1][i];
            }
            pendingItem = CUP_TRACKS[cup + 1][0];
            subPage = pendingItem;
        }
    }

    /**
     * Takes the race out of the scene: the karts, the track and the cameras. The racers, cars and
     * controllers stay for the next race.
     */
    public void reset() {
        AnimatedSprite.mode = 0;
        loading = false;
        loadSteps = 0;
        if (lanes[0] == null) {
            return;
        }
        if (smokeEmitter != null && lanes[0].parentNode != null) {
            lanes[0].parentNode.removeChild(smokeEmitter.getSceneNode());
        }
        lanes[0].removeChild(intro);
        lanes[0].removeChild(camera);
        introRunning = false;
        for (int i = 0; i < RACERS; i++) {
            if (lanes[i].parentNode != null) {
                lanes[i].exit();
            }
        }
        if (AnimatedSprite.track.segmentCount != -1) {
            AnimatedSprite.track.release();
        }
        RibbonTrack.resetPointSpacing();
    }

    /**
     * Keeps the progress when the game ends.
     */
    public void quit() {
        try {
            flushStore();
        } catch (IOException e) {
        }
    }

    public void release() {
        reset();
        if (camera != null) {
            camera.refresh();
        }
        camera = null;
        intro = null;
        input = null;
        smokeEmitter = null;
        viewCamera = null;
        lanes = null;
        autopilots = null;
    }

    /**
     * Number of the race being loaded within its cup; 1 outside a championship.
     */
    public int getProgress() {
        return phase == 1 ? round + 1 : 1;
    }

    public int getProgressTotal() {
        return phase == 1 ? countOf(selected) : 1;
    }

    public int getPlayerRank() {
        return playerRank;
    }

    /**
     * Medal for a finishing position: 2 for the winner, 1 and 0 for second and third, -1 for the
     * others. It is the same in every cup.
     */
    public int getBonus(int cup, int position) {
        return position >= 1 && position <= 3 ? 3 - position : -1;
    }

    /**
     * Track of a cup's race.
     */
    public int trackOf(int cup, int race) {
        return CUP_TRACKS[cup][race];
    }

    public int kindAt(int cup, int race) {
        return CUP_KINDS[cup][race];
    }

    public int countOf(int cup) {
        return CUP_TRACKS[cup].length;
    }

    /**
     * Text with the cup's name.
     */
    public int cupNameText(int cup) {
        return 88 + cup;
    }

    /**
     * Text with the track's name.
     */
    public static int trackNameText(int track) {
        return 91 + track;
    }

    /**
     * Text put before the name of the cup's prize car.
     */
    public int typeOf(int cup) {
        return 81;
    }

    /**
     * The cup's prize car.
     */
    public int prizeCarOf(int cup) {
        return CUP_PRIZES[cup];
    }

    /**
     * Trophy drawn for the cup: bronze, silver and gold for the three cups.
     */
    public int styleOf(int cup) {
        return cup;
    }

    /**
     * Best position reached in a cup's race, 0 before it was run.
     */
    public int bestRankOf(int cup, int race) {
        return cupResults[cup][race];
    }

    /**
     * Races of the cup run so far.
     */
    public int filledOf(int cup) {
        return cupDone[cup];
    }

    public int levelOf(int cup) {
        return cupDone[cup];
    }

    public int costOf(int cup) {
        return countOf(cup);
    }

    /**
     * The player's points in the cup.
     */
    public int pointsOf(int cup) {
        return cupPoints[cup];
    }

    public int totalOf(int cup) {
        return countOf(cup) * POINTS[0];
    }

    public boolean isLocked(int car) {
        return (unlockedCars & 1 << car) == 0;
    }

    /**
     * True for a new car while mode is 1.
     */
    public boolean isNewCar(int car) {
        return car == unlocked;
    }

    /**
     * True while the track is locked.
     */
    public boolean isTrackLocked(int track) {
        return (unlockedTracks & 1 << track) == 0;
    }

    /**
     * True while the cup is locked.
     */
    public boolean isCupLocked(int cup) {
        return (unlockedCups & 1 << cup) == 0;
    }

    /**
     * True while the cup is locked, like isCupLocked.
     */
    public boolean isOwned(int cup) {
        return isCupLocked(cup);
    }

    /**
     * True while the cup is locked, so callers go on with the cup only when it is false.
     */
    public boolean canAfford(int cup) {
        return isCupLocked(cup);
    }

    public void unlockAll() {
        unlockedCups = (1 << CUP_TRACKS.length) - 1;
    }

    public void unlockExtras() {
        unlockedTracks = (1 << textRows.length) - 1;
    }

    public void unlockRewards() {
        unlockedCars = (1 << CARS) - 1;
    }

    /**
     * Races of the chosen cup already run; 0 once it was run to its end.
     */
    public int countItems() {
        return cupDone[selectionRow] < countOf(selectionRow) ? cupDone[selectionRow] : 0;
    }

    /**
     * Goes on with the chosen cup after its last race run.
     */
    public void applyChoice() {
        selected = selectionRow;
        round = cupDone[selectionRow];
    }

    public void setCursor(int row, int col) {
        selected = row;
        round = col;
    }

    public void resetCursor() {
        selectionRow = 0;
        selectionCol = 0;
    }

    /**
     * Starts the chosen cup again: no races run and no points.
     */
    public void clearSelection() {
        cupDone[selectionRow] = 0;
        cupPoints[selectionRow] = 0;
        for (int i = 0; i < RACERS; i++) {
            points[i] = 0;
        }
    }

    /**
     * Clears the notes of new cups, cars and tracks.
     */
    public void resetSelection() {
        pendingSlot = -1;
        pendingIndex = -1;
        pendingItem = -1;
        unlocked = -1;
        mode = 0;
        subPage = targetItem;
        extraIndex = selectedType;
    }

    /**
     * True while a run of the selected cup is under way; the table then holds its standings, the
     * cup's racers by their points, whatever race ran last.
     */
    public boolean hasNext() {
        if (cupDone[selected] == 0 || cupDone[selected] >= countOf(selected)) {
            return false;
        }
        spawnUnits();
        int[] order = new int[RACERS];
        for (int i = 0; i < RACERS; i++) {
            order[i] = i;
        }
        fillTable(order);
        return true;
    }

    /**
     * Empties the results table; a cup that was run to its end starts again.
     */
    public void clearLists() {
        for (int i = 0; i < RACERS; i++) {
            slots[i][0] = 0L;
            slots[i][1] = 0L;
        }
        if (cupDone[selected] >= countOf(selected)) {
            cupDone[selected] = 0;
            cupPoints[selected] = 0;
            for (int i = 0; i < RACERS; i++) {
                points[i] = 0;
            }
        }
    }

    /**
     * Sets the track and kind of the selected cup's next race.
     */
    public void refreshList() {
        round = cupDone[selected] < countOf(selected) ? cupDone[selected] : 0;
        resultIndex = trackOf(selected, round);
        layoutMode = kindAt(selected, round);
    }

    /**
     * Saves the progress while its message shows.
     */
    public void prepareMenu() {
        try {
            flushStore();
        } catch (IOException e) {
        }
    }

    /**
     * Goes on to the cup's next race. isUpgrade tells whether the cup is over, with what it
     * unlocked waiting to be shown.
     */
    public void openMenu() {
        round = cupDone[selected];
        isUpgrade = pendingSlot != -1 || pendingIndex != -1 || pendingItem != -1 || round == countOf(selected);
    }

    public void closeDialog() {
        isUpgrade = false;
    }

    /**
     * Locks everything but the first cup, its tracks and the first four cars, and deletes the
     * saved progress.
     */
    public void resetCounters() {
        clearProgress();
        ResourceLoader.deleteRecord(STORE_NAME);
    }

    private void clearProgress() {
        unlockedCars = 15;
        unlockedCups = 1;
        unlockedTracks = 0;
        for (int i = 0; i < CUP_TRACKS[0].length; i++) {
            unlockedTracks |= 1 << CUP_TRACKS[0][i];
        }
        for (int i = 0; i < CUP_TRACKS.length; i++) {
            cupDone[i] = 0;
            cupPoints[i] = 0;
            for (int j = 0; j < CUP_TRACKS[i].length; j++) {
                cupResults[i][j] = 0;
            }
        }
        for (int i = 0; i < RACERS; i++) {
            points[i] = 0;
        }
    }

    public static void flushStore() throws IOException {
        Race race = AnimatedSprite.race;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(race.unlockedCars);
        out.writeInt(race.unlockedTracks);
        out.writeInt(race.unlockedCups);
        for (int i = 0; i < CUP_TRACKS.length; i++) {
            out.writeInt(race.cupDone[i]);
            out.writeInt(race.cupPoints[i]);
            for (int j = 0; j < CUP_TRACKS[i].length; j++) {
                out.writeInt(race.cupResults[i][j]);
            }
        }
        for (int i = 0; i < RACERS; i++) {
            out.writeInt(race.points[i]);
        }
        // The options too: the volumes and the switches.
        for (int i = 0; i < AnimatedSprite.channelVolumes.length; i++) {
            out.writeInt(AnimatedSprite.channelVolumes[i]);
        }
        out.close();
        RallyCanvas.loader.saveRecord(STORE_NAME, bytes.toByteArray());
    }

    /**
     * Reads the progress flushStore saved; without a saved record the progress stays as it is.
     */
    public static void reloadStore() {
        Race race = AnimatedSprite.race;
        byte[] data = ResourceLoader.readRecord(STORE_NAME);
        if (data == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            race.unlockedCars = in.readInt();
            race.unlockedTracks = in.readInt();
            race.unlockedCups = in.readInt();
            for (int i = 0; i < CUP_TRACKS.length; i++) {
                race.cupDone[i] = in.readInt();
                race.cupPoints[i] = in.readInt();
                for (int j = 0; j < CUP_TRACKS[i].length; j++) {
                    race.cupResults[i][j] = in.readInt();
                }
            }
            for (int i = 0; i < RACERS; i++) {
                race.points[i] = in.readInt();
            }
            for (int i = 0; i < AnimatedSprite.channelVolumes.length; i++) {
                AnimatedSprite.channelVolumes[i] = in.readInt();
            }
        } catch (IOException e) {
        }
    }
}
