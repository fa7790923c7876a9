package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Drives the menu panels, their cursor highlight and fade animation, the animated background and
 * the stage point table; nearly all of its state is static and shared.
 */
public final class AnimatedSprite implements MessageListener {
    public static final long[] resourceKeys;
    public static final int[][] barColors;
    public static final short[] shortTable;
    public static final long[] dataKeys;
    public static final long[] animKeys;
    public static final int[] counters;
    public static final int[] menuItems;
    public static final int[] channelMap;
    public static final int[] bonusIndices;
    public static final int[][] codeTable;
    private static boolean hidden;
    private static int frameCounter2;
    private static int pageIndex;
    public static int bonusPoints;
    public static int[] bulletX;
    public static long bulletTime;
    public static int[] coinPositions;
    public static boolean featureEnabled;
    public static boolean dirty;
    public static boolean redraw;
    public static int[][] entries;
    public static byte[] fadeTimers;
    public static int[] colorSlots;
    public static boolean active;
    public static byte[] flagBytes;
    public static String storeUrl;
    public static int cellSize;
    public static int[] itemIndex;
    public static float alphaValue;
    public static boolean canScrollUp;
    public static short[] angleTable;
    public static int armorLevel;
    public static Image[] atlasImages;
    public static long bossTimer;
    public static int battleTurn;
    public static int creditCount;
    public static long checkpointTime;
    public static int currentIndex;
    public static int[] margins;
    public static long frameTime;
    public static int scrollOffset;
    public static boolean canScrollDown;
    public static int[] channelVolumes;
    public static int centerX;
    public static int screenHeight;
    public static int screenWidth;
    public static int bgOffsetY;
    public static int mode;
    public static int demoModeFlag;
    public static int imageCount;
    public static int fetchState;
    public static int scrollDelta;
    public static int bottomY;
    public static int bgShiftY;
    public static int lastCursor;
    public static int activeSlot;
    public static int bgShiftX;
    public static int rowLimit;
    public static int pulsePhase;
    public static int footerY;
    public static AnimatedSprite sprite;
    public static Background2 background;
    public static GameRandom random;
    public static String upSellUrl;
    private long startTime;
    public int baseY;
    public int dirtyCount;
    public int alignment;
    public byte[] colorBytes;
    public byte[] colorBuffer;
    public int[] pointTable;

    private void loadStage(int stage) {
        // The last loaded stage is cached, so asking for the same stage again only sets the dirty
        // flag.
        if (dirtyCount != stage) {
            // The stage is cast to byte before indexing, so only stages 0 to 127 map straight onto
            // animKeys.
            Player2 p = GameRandom.loader.loadPlayer(animKeys[(byte) stage]);
            // Header value / 24 gives the number of values to read. It is rounded down to an even
            // number because the loop below stores two per pass; 504 gives 21, trimmed to 20, that
            // is 10 points.
            int count = ResourceLoader.readIntBE(p.data, p.offset + 9) / 6 / 4;
            if (count % 2 != 0) {
                count--;
            }
            int[] pts = new int[count];
            int bs = 13;
            int i = 0;
            // each record holds a coordinate pair 8 bytes apart; records are 48 bytes long
            while (i < count) {
                // Raw values are scaled down by 25; 1250 becomes 50.
                pts[i] = (int) ResourceLoader.readValue(p, p.offset + bs) / 25;
                i++;
                bs += 8;
                pts[i] = (int) ResourceLoader.readValue(p, p.offset + bs) / 25;
                i++;
                bs += 40;
            }
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            // Even slots are the Y values and odd slots the X values of each point.
            for (int k = 0; k < count; k += 2) {
                if (pts[k] < minY) {
                    minY = pts[k];
                }
                if (pts[k + 1] < minX) {
                    minX = pts[k + 1];
                }
            }
            // With no points the minimums stay Integer.MAX_VALUE, and both extents below stay 0.
            baseY = minY;
            alignment = minX;
            // Shifts every point so the smallest X and Y become 0; the removed offsets are kept in
            // baseY and alignment.
            for (int k = 0; k < count; k += 2) {
                pts[k] -= baseY;
                pts[k + 1] -= alignment;
            }
            pointTable = pts;
            int[] pb = pointTable;
            // Starting the maxima at 0 works because every point is now non-negative; armorLevel
            // ends as the Y extent and footerY as the X extent.
            armorLevel = 0;
            footerY = 0;
            for (int k = 0; k < pb.length; k += 2) {
                if (armorLevel < pb[k]) {
                    armorLevel = pb[k];
                }
                if (footerY < pb[k + 1]) {
                    footerY = pb[k + 1];
                }
            }
            dirtyCount = stage;
        }
        dirty = true;
    }

    public void paintBackground(Graphics g) {
        // Tiles are 24 by 20 and made of four 12 by 10 cells in two alternating colours. Starting
        // one tile before the edge keeps the edge covered while the offset scrolls up to a full
        // tile.
        for (int y = -20; y < screenHeight; y += 20) {
            for (int x = -24; x < screenWidth; x += 24) {
                g.setColor(0x194D87);
                g.fillRect(x + battleTurn, y + bgOffsetY, 12, 10);
                g.setColor(0x1F62A9);
                g.fillRect(x + 12 + battleTurn, y + bgOffsetY, 12, 10);
                g.setColor(0x1F62A9);
                g.fillRect(x + battleTurn, y + 10 + bgOffsetY, 12, 10);
                g.setColor(0x194D87);
                g.fillRect(x + 12 + battleTurn, y + 10 + bgOffsetY, 12, 10);
            }
        }
        Image pattern = GameRandom.loader.getImage(342456971793739L);
        if (pattern != null) {
            int pw = pattern.getWidth();
            int ph = pattern.getHeight();
            // The image is drawn on a grid twice its size, once at a corner and once offset by one
            // image diagonally. The grid starts one cell before the edge so the shift never
            // uncovers the top or left.
            for (int y = -ph << 1; y < screenHeight; y += ph << 1) {
                for (int x = -pw << 1; x < screenWidth; x += pw << 1) {
                    g.drawImage(pattern, x + bgShiftX, y + bgShiftY, 0);
                    g.drawImage(pattern, x + pw + bgShiftX, y + ph + bgShiftY, 0);
                }
            }
            // The image shift moves 1 pixel per call and wraps at twice the image size, one grid
            // period, so the wrap does not show.
            bgShiftX++;
            bgShiftX %= pw << 1;
            bgShiftY++;
            bgShiftY %= ph << 1;
        }
        // The checkerboard moves 2 pixels per call and wraps at the tile size: 12 calls for a
        // horizontal period, 10 for a vertical one.
        battleTurn += 2;
        battleTurn %= 24;
        bgOffsetY += 2;
        bgOffsetY %= 20;
    }

    public void dispatchAction(int action) {
        Background2 bg = background;
        int base = creditCount;

        switch (action) {
            case -85:
                hidden = false;
                selectPanel(60);
                break;
            case -81:
                if (demoModeFlag != 1) {
                    try {
                        ((MIDlet) GameRandom.midlet).platformRequest(upSellUrl);
                        GameRandom.nextState = 1;
                    } catch (Exception ignored) {
                    }
                }
                break;
            case -80:
                // Until fetchState is 2 a panel is shown instead of opening the store link.
                if (fetchState != 2) {
                    selectPanel(80);
                    break;
                }
                try {
                    ((MIDlet) GameRandom.midlet).platformRequest(storeUrl);
                    GameRandom.nextState = 1;
                } catch (Exception ignored) {
                }
                break;
            case -73:
                selectPanel(sprite.soundOn ? 20 : 22);
                break;
            case -72:
                selectPanel(sprite.soundOn ? 2 : 77);
                break;
            case -71:
                mode = 0;
                GameRandom.nextState = 8;
                GameRandom.stateFlag = 3;
                // In phases 0 and 2 with demo mode set, the phase becomes -1 and panel 86 is
                // shown; otherwise action -20 makes the same phase change and resets the rows.
                switch (background.phase) {
                    case 0:
                    case 2:
                        bg.resetCursor();
                        if (demoModeFlag != 0) {
                            background.phase = -1;
                            selectPanel(86);
                            break;
                        }
                        dispatchAction(-20);
                        break;
                    case 1:
                        selectPanel(46);
                        break;
                }
                // A failed store flush is ignored; the fade adjustment and game reset below run in
                // every branch.
                try {
                    Background2.flushStore();
                } catch (IOException ignored) {
                }
                adjustFadeCounter(true);
                resetGame();
                break;
            case -70:
                // The cursor row picks the value written; rows beyond 4 leave codeTable alone. The
                // write follows selectPanel(5), so it lands in whatever entry is current after
                // that call.
                pageIndex = base;
                selectPanel(5);
                switch (base) {
                    case 0: codeTable[currentIndex][2] = 150; break;
                    case 1: codeTable[currentIndex][2] = 32; break;
                    case 2: codeTable[currentIndex][2] = 33; break;
                    case 3: codeTable[currentIndex][2] = 34; break;
                    case 4: codeTable[currentIndex][2] = 151; break;
                }
                break;
            case -66:
                bg.selectedIndex = 0;
                bg.clearSelection();
                bg.setCursor(bg.selectionRow, bg.selectionCol);
                selectPanel(44);
                break;
            case -65:
                bg.selectedIndex = bg.countItems();
                bg.applyChoice();
                selectPanel(46);
                break;
            case -64:
                bg.startNewGame();
                GameRandom.nextState = 9;
                GameRandom.stateFlag = 3;
                break;
            case -63:
                random.resetSeed();
                pushState(10);
                break;
            case -62:
                GameRandom.nextState = 1;
                break;
            case -61:
                GameRandom.nextState = 8;
                GameRandom.stateFlag = 3;
                restoreFrame();
                selectPanel(entries[currentIndex][0]);
                break;
            case -60: {
                GameRandom.nextState = 9;
                GameRandom.stateFlag = 3;
                long t = System.currentTimeMillis() - (bossTimer + checkpointTime);
                checkpointTime = checkpointTime + t;
                bossTimer = bossTimer + t;
                frameTime = frameTime + (System.currentTimeMillis() - startTime);
                // bulletTime is kept relative to the current clock time.
                bulletTime = frameTime - System.currentTimeMillis();
                initFeatureFlags();
                selectPanel(-20);
                GameRandom.frameSkip = 0;
                break;
            }
            case -58:
                bg.pendingItem = -1;
                dispatchAction(-49);
                break;
            case -57: {
                bg.resetCounters();
                Background2.reloadStore();
                bg.clearLists();
                bg.refreshList();
                for (int i = 0; i < bulletX.length; i++) {
                    bulletX[i] = 0;
                }
                // After the reset, the flow continues as action -72, picking the panel by sound
                // state.
                dispatchAction(-72);
                break;
            }
            case -55: {
                int idx = getFrameValue(2);
                // Toggles between 0 and 1; any other value becomes 0.
                channelVolumes[idx] = channelVolumes[idx] == 0 ? 1 : 0;
                break;
            }
            case -54:
                channelVolumes[4] = channelVolumes[4] == 0 ? 1 : 0;
                if (channelVolumes[4] == 1) {
                    // Pauses only when the toggle turns the channel on.
                    InputController.pause();
                }
                break;
            case -53:
                if (sprite.soundOn) {
                    channelVolumes[3] = channelVolumes[3] == 0 ? 1 : 0;
                    sprite.resumeAll();
                    if (channelVolumes[3] == 1) {
                        sprite.handleKeyAction(100);
                    }
                }
                break;
            case -52:
                // Channels 1 and 2 exclude each other: raising one clears the other.
                channelVolumes[1] = 0;
                // Steps of 10 run 0, 10 ... 100 and then wrap to 0.
                channelVolumes[2] += 10;
                if (channelVolumes[2] > 100) {
                    channelVolumes[2] = 0;
                }
                break;
            case -51:
                channelVolumes[2] = 0;
                channelVolumes[1] += 10;
                if (channelVolumes[1] > 100) {
                    channelVolumes[1] = 0;
                }
                break;
            case -50:
                channelVolumes[0] += 10;
                if (channelVolumes[0] > 100) {
                    channelVolumes[0] = 0;
                }
                sprite.setLayer(0);
                break;
            case -49:
                // Pending items are shown in this order, slot, index, then item. Actions -40, -39
                // and -58 clear one and come back here, so each is shown in turn until none is
                // left and -47 runs.
                if (bg.pendingSlot != -1) {
                    selectPanel(76);
                } else if (bg.pendingIndex != -1) {
                    selectPanel(75);
                } else if (bg.pendingItem != -1) {
                    selectPanel(78);
                } else {
                    dispatchAction(-47);
                }
                break;
            case -48:
                selectPanel(42);
                break;
            case -47:
                // Rows other than 0 to 2 select no panel.
                switch (bg.selectionRow) {
                    case 0: selectPanel(48); break;
                    case 1: selectPanel(49); break;
                    case 2: selectPanel(50); break;
                }
                break;
            case -46:
                bg.phase = 1;
                if (!hidden) {
                    bg.selectionRow = getFrameValue(2);
                    dispatchAction(-47);
                }
                break;
            case -45:
                bg.selectedType = (byte) getFrameValue(2);
                bg.typeChanged = true;
                selectPanel(46);
                break;
            case -44:
                if (!hidden) {
                    bg.selectionCol = getFrameValue(2);
                    bg.isUpgrade = false;
                    if (bg.countItems() > 0) {
                        selectPanel(52);
                    } else {
                        dispatchAction(-66);
                    }
                }
                break;
            case -43:
                bg.clearLists();
                bg.refreshList();
                selectPanel(42);
                break;
            case -42:
                switch (bg.currentTab) {
                    case 0: selectPanel(61); break;
                    case 1: selectPanel(62); break;
                    case 2: selectPanel(63); break;
                }
                break;
            case -41:
                bg.currentTab = getFrameValue(2);
                switch (bg.currentTab) {
                    case 0: selectPanel(61); break;
                    case 1: selectPanel(62); break;
                    case 2: selectPanel(63); break;
                }
                break;
            case -40:
                bg.pendingSlot = -1;
                dispatchAction(-49);
                break;
            case -39:
                bg.pendingIndex = -1;
                dispatchAction(-49);
                break;
            case -38:
                bg.prepareMenu();
                queueAction(true, 138, -37);
                break;
            case -37:
                bg.openMenu();
                if (!bg.isUpgrade) {
                    queueAction(true, 22, 46);
                } else {
                    queueAction(true, 23, 51);
                }
                break;
            case -35:
                bg.selectedType = (byte) getFrameValue(2);
                dispatchAction(-10);
                break;
            case -34:
                bg.slotIndex = getFrameValue(2);
                dispatchAction(-12);
                break;
            case -33:
                // Only an unaffordable choice shows the panel; an affordable one does nothing
                // here.
                if (!bg.canAfford(getFrameValue(2))) {
                    bg.targetSlot = getFrameValue(2);
                    selectPanel(45);
                    bg.closeDialog();
                }
                break;
            case -32:
                if (!bg.canAfford(getFrameValue(2))) {
                    bg.targetSlot = getFrameValue(2);
                    selectPanel(65);
                    // Also moves the menu cursor to row 2.
                    creditCount = 2;
                }
                break;
            case -31:
                if (!bg.canAfford(getFrameValue(2))) {
                    bg.targetSlot = getFrameValue(2);
                    selectPanel(31);
                }
                break;
            case -30:
                if (!bg.isLocked(getFrameValue(2))) {
                    bg.targetItem = getFrameValue(2);
                    selectPanel(64);
                }
                break;
            case -20:
                bg.phase = -1;
                resetRows();
                break;
            case -14:
                bg.phase = 0;
                bg.resetSelection();
                bg.targetSlot = 0;
                bg.selectedType = 0;
                // The stage's point table has to be loaded before the level is built in action
                // -13.
                loadStage(background.targetItem);
                dispatchAction(-13);
                break;
            case -13:
                if (channelVolumes[0] > 0) {
                    sprite.setLayer(0);
                }
                bg.loadLevel();
                bg.levelLoaded = false;
                initFeatureFlags();
                bg.spawnUnits();
                bg.finishLevel();
                GameRandom.nextState = 13;
                break;
            case -12:
                bg.resetSelection();
                scheduleAt(72, 65, -13, 65);
                break;
            case -11:
                bg.resetSelection();
                dispatchAction(-13);
                break;
            case -10:
                scheduleAt(72, 65, -13, 31);
                break;
            case -4:
                bg.phase = 2;
                selectPanel(60);
                break;
            case -3:
                bg.phase = 1;
                if (!bg.hasNext()) {
                    dispatchAction(-43);
                } else {
                    selectPanel(40);
                }
                break;
            case -2:
                bg.phase = 0;
                bg.resetSelection();
                selectPanel(30);
                break;
        }
    }

    public void setup(GameRandom game, int count, int[][] cellData) {
        screenWidth = GameRandom.getScreenWidth();
        screenHeight = GameRandom.getScreenHeight();
        centerX = screenWidth / 2;
        bottomY = screenHeight / 2;
        imageCount = count;
        atlasImages = new Image[imageCount];
        coinPositions = new int[imageCount];
        entries = cellData;
        lastCursor = -1;
        scrollDelta = 0;
        alphaValue = 0.0F;
        margins = new int[12];
        margins[0] = 0;
        margins[1] = 0xFFFFFF;
        margins[11] = 0xFFFF00;
        margins[2] = 0xFFFFFF;
        margins[3] = 0xFFFFFF;
        margins[4] = 4;
        margins[5] = 3;
        margins[6] = 20;
        margins[7] = 0;
        margins[8] = 0xFFFFFF;
        margins[9] = 0x80F0;
        margins[10] = 0x505050;
        activeSlot = 0;
        rowLimit = margins[6];
        // build a full-circle table from the quarter-wave table
        for (int i = 0; i < 90; i++) {
            angleTable[i] = shortTable[i];
            angleTable[i + 90] = shortTable[90 - i];
            angleTable[i + 180] = (short) -shortTable[i];
            angleTable[i + 270] = (short) -shortTable[90 - i];
            angleTable[i + 360] = shortTable[i];
        }
        // Every per-row array has one slot more than rowLimit (20 rows plus the fade target at
        // index 20).
        colorSlots = new int[rowLimit + 1];
        itemIndex = new int[rowLimit + 1];
        flagBytes = new byte[rowLimit + 1];
        fadeTimers = new byte[rowLimit + 1];
        bulletX = new int[cellData.length];
        // The extra slot at rowLimit holds the colour that fading rows move back to; it takes
        // margins[1] (white) here, before margins[1] is set to 0 further down.
        colorSlots[margins[6]] = margins[1];
        clearBias();
        creditCount = 0;
        // The first row starts highlighted, matching the cursor at 0.
        flagBytes[0] = 1;
        currentIndex = 0;
        colorBytes = new byte[512];
        colorBuffer = new byte[512];
        margins[0] = 0xFFFFFF;
        margins[1] = 0;
        margins[2] = 0;
        margins[8] = 0xDDDDDD;
        margins[9] = 0x5555FF;
        margins[3] = 0;
        cellSize = 25;
        // Kept 16 pixels above the bottom of the screen.
        bonusPoints = GameRandom.getScreenBottom() - 16;
        coinPositions = new int[3];
        resetRows();
    }

    public void updateMenu(int key) {
        int[] entry = entries[currentIndex];
        if ((entries[currentIndex][1] & 0x4000) == 0 || 0 == 0) {
            if (key == 2 && canScrollUp) {
                scrollOffset -= 4;
            }
            if (key == 1 && canScrollDown) {
                scrollOffset += 4;
            }
            if (GameRandom.inputPending == 1) {
                int prevKey = 1;
                int nextKey = 2;
                // A layout value of 4 in entry[10] blocks cursor moves and select; a value of 2
                // moves the cursor with keys 4 and 8 instead of 1 and 2.
                boolean navigable = entries[currentIndex][10] != 4;
                if (entries[currentIndex][10] == 2) {
                    prevKey = 4;
                    nextKey = 8;
                }
                if (key == prevKey && navigable) {
                    if (creditCount != 0) {
                        lastCursor = creditCount;
                        if ((entries[currentIndex][1] & 0x400) != 0) {
                            if (scrollDelta != -1) {
                                // Reversing mid-slide mirrors the progress so the motion continues
                                // from where it is: alpha 4 becomes 6. A move in the direction
                                // already sliding is ignored until the slide ends.
                                alphaValue = scrollDelta != 1 ? 0.0F : 10.0F - alphaValue;
                                scrollDelta = -1;
                                flagBytes[creditCount--] = 2;
                                flagBytes[creditCount] = 1;
                            }
                        } else {
                            flagBytes[creditCount--] = 2;
                            flagBytes[creditCount] = 1;
                        }
                    }
                } else if (key == nextKey && navigable) {
                    // Entry[8] is the item count, so the cursor stops at the last row; a row
                    // change marks the old row 2 (fade out) and the new one 1 (highlight).
                    if (creditCount < entries[currentIndex][8] - 1) {
                        lastCursor = creditCount;
                        if ((entries[currentIndex][1] & 0x400) != 0) {
                            if (scrollDelta != 1) {
                                alphaValue = scrollDelta == -1 ? 10.0F - alphaValue : 0.0F;
                                scrollDelta = 1;
                                flagBytes[creditCount++] = 2;
                                flagBytes[creditCount] = 1;
                            }
                        } else {
                            flagBytes[creditCount++] = 2;
                            flagBytes[creditCount] = 1;
                        }
                    }
                } else if ((key & 0x10) == 16 && navigable) {
                    if (entry[8] == 0) {
                        if (entry[4] != 0) {
                            performAction(entry[4]);
                        }
                    } else {
                        // Each menu item has 3 ints starting at index 12, and the first is its
                        // action; the cursor at row 2 runs entry[14].
                        performAction(entry[12 + creditCount * 3]);
                    }
                } else if ((key & 0x100) == 256) {
                    if (entry[3] != 0) {
                        if (entry[4] != 0) {
                            performAction(entry[4]);
                        } else {
                            performAction(entry[12 + creditCount * 3]);
                        }
                    }
                } else if ((key & 0x200) == 512 && entry[5] != 0) {
                    // Without its own back action, the entry returns to the previous frame.
                    if (entry[6] == 0) {
                        restoreFrame();
                        clearBias();
                    } else {
                        performAction(entry[6]);
                    }
                }
                // Input is handled once per pending flag, which is cleared here whichever branch
                // ran.
                GameRandom.inputPending = 0;
            }
        }
        // The slide advances 2 per call and ends at 10, so a row change with flag 0x400 animates
        // for 5 calls.
        if (scrollDelta != 0) {
            alphaValue += 2.0F;
            if (alphaValue >= 10.0F) {
                alphaValue = 0.0F;
                scrollDelta = 0;
            }
        }
        for (int slot = 0; slot < rowLimit; slot++) {
            if (flagBytes[slot] == 1) {
                // pulsing highlight driven by the angle table
                short level = angleTable[pulsePhase];
                pulsePhase += 8;
                if (pulsePhase > 180) {
                    pulsePhase = 0;
                }
                // The + binds tighter than &, so the mask applies to the sum: red and green both
                // take the angle table value and blue is always zero.
                colorSlots[slot] = (level << 16) + (level << 8) & 0xffff00;
            } else if (flagBytes[slot] == 2) {
                if (flagBytes[slot] != colorSlots[rowLimit]) {
                    // fade each channel towards the target colour in steps of 16
                    int r = colorSlots[slot] >> 16 & 0xff;
                    int g = colorSlots[slot] >> 8 & 0xff;
                    int b = colorSlots[slot] & 0xff;
                    int targetR = colorSlots[rowLimit] >> 16 & 0xff;
                    int targetG = colorSlots[rowLimit] >> 8 & 0xff;
                    int targetB = colorSlots[rowLimit] & 0xff;
                    if (r < targetR) {
                        r += 16;
                        if (r > targetR) {
                            r = targetR;
                        }
                    } else if (r > targetR) {
                        r -= 16;
                        if (r < targetR) {
                            r = targetR;
                        }
                    }
                    if (g < targetG) {
                        g += 16;
                        if (g > targetG) {
                            g = targetG;
                        }
                    } else if (g > targetG) {
                        g -= 16;
                        if (g < targetG) {
                            g = targetG;
                        }
                    }
                    if (b < targetB) {
                        b += 16;
                        if (b > targetB) {
                            b = targetB;
                        }
                    } else if (b > targetB) {
                        b -= 16;
                        if (b < targetB) {
                            b = targetB;
                        }
                    }
                    colorSlots[slot] = (r << 16) + (g << 8) + b;
                } else {
                    flagBytes[slot] = 0;
                    colorSlots[slot] = colorSlots[rowLimit];
                }
            }
        }
        for (int slot = 0; slot < rowLimit; slot++) {
            if (fadeTimers[slot] == 0) {
                // Once a row's delay has run out, its value climbs by 5 per call and stops at the
                // first value of 90 or more: from 0 it takes 18 calls, and a start that is not a
                // multiple of 5 ends up to 4 above 90.
                if (itemIndex[slot] < 90) {
                    itemIndex[slot] += 5;
                }
            } else {
                fadeTimers[slot]--;
            }
        }
        // Bit 1 of the entry flags keeps a repaint pending on every call, for menus that animate
        // continuously.
        if ((entries[currentIndex][1] & 1) == 1) {
            GameRandom.needsRepaint = true;
        }
    }
}
