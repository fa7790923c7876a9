package unnamed;

import Coral.Math.Float.crlV4;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Node;
import javax.microedition.midlet.MIDlet;

public final class AnimatedSprite implements EventListener {

    public Particle[] particles;
    public int frameCount;
    public int maxLineWidth;
    public float halfSize;
    public int baseY;
    public Image backdrop;
    public int dirtyCount;
    public int alignment;
    public byte[] colorBytes;
    public byte[] vertexBytes;
    public int charWidth;
    public boolean animating;
    private int angleDeg;
    public int pendingSlot;
    public MeshBuilder meshBuilder;
    public Image[] digitImages;
    private AnimatedSprite fontPanel;
    private float scale;
    public long finishTime;
    private EventRegistry inputManager;
    public boolean supportsKeys;
    private EventRegistry keyRegistry;
    private long startTime;
    private short[] vertexBuffer;

    public static final long[] keyTable;
    public static final int[][] intGrid;
    public static final int[] indexTable;
    public static final long[] longKeys;
    public static final byte[] byteTable;
    public static final int[] bonusIndices;
    public static final int[] channelMap;
    public static final int[] intTable;
    public static final int[][] valueGrid;
    public static final byte[][] rowData = {{35, 25, 70, 60, 0}, {35, 30, 65, 60, 0}, {45, 55, 60, 40, 1},
            {55, 50, 55, 40, 1}, {70, 75, 35, 70, 2}, {75, 75, 30, 80, 2}, {90, 90, 90, 90, 2}};
    public static final long[] keyList;
    public static final float[][] floatGrid;
    public static final long[][] keyGrid;
    private static boolean optionFlag;
    private static byte[] saveBuffer;
    private static int fadeCounter;
    private static int listLimit;
    private static int lineGap;
    public static int stateValue;
    public static boolean bossActive;
    public static int[] savedSelections;
    public static int[] coinPositions;
    public static boolean canContinue;
    public static boolean autoPlay;
    public static boolean active;
    public static int[][] screenTable;
    public static byte[] itemTypes;
    public static int[] colorSlots;
    public static boolean animEnabled;
    public static boolean dirty;
    public static byte[] flagBytes;
    public static String upSellUrl;
    public static int counter;
    public static int[] itemIndex;
    public static boolean adsEnabled;
    public static int[] attackValues;
    public static float slideFactor;
    public static boolean listScrolling;
    public static Image[] atlasImages;
    public static long PanelClock;
    public static boolean cameraLocked;
    public static int creditCount;
    public static int screenIndex;
    public static int[] margins;
    public static int scrollOffset;
    public static boolean scrollPending;
    public static int[] channelVolumes;
    public static int centerX;
    public static int screenHeight;
    public static int screenWidth;
    public static int stepCount;
    public static int pendingCount;
    public static int mode;
    public static int demoModeFlag;
    public static int imageCount;
    public static int fetchState;
    public static int slideOffset;
    public static int bottomY;
    public static int previousSelection;
    public static int auxValue;
    public static int rowLimit;
    public static int footerY;
    public static MIDlet midlet;
    public static String[] textLines;
    public static AnimatedSprite current;
    public static Background2 background;
    public static AnimatedSprite[] panels;
    public static GameUtil gameUtil;
    public static String demoUrl;

    public void paint(Graphics g) {
        if (GameUtil.needsRepaint) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawBackground(g);
            boolean sliding;
            // анимация перехода между экранами
            if (slideOffset != 0 && (screenTable[screenIndex][1] & 0x400) != 0) {
                boolean footerFixed;
                if ((screenTable[screenIndex][1] & 0x800) == 2048) {
                    footerFixed = true;
                } else {
                    footerFixed = false;
                }
                // Horizontal slide needs bits 0x1000, 0x400 and 0x1 all set (0x1401 = 5121). The
                // vertical case below needs 0x2000, 0x400 and 0x1 (0x2401 = 9217).
                if ((screenTable[screenIndex][1] & 0x1401) != 5121) {
                    if ((screenTable[screenIndex][1] & 0x2401) == 9217) {
                        // The outgoing body is drawn with the previous screen's selection.
                        // creditCount is swapped in here and must be restored before the incoming
                        // body is drawn.
                        int savedSelection = creditCount;
                        creditCount = previousSelection;
                        g.translate(0, (int) (-slideOffset * slideFactor * screenHeight / 10.0F));
                        drawBody(g);
                        if (!footerFixed) {
                            drawFooter(g);
                        }
                        creditCount = savedSelection;
                        g.translate(0, slideOffset * screenHeight);
                        drawBody(g);
                        if (footerFixed) {
                            g.translate(0, -g.getTranslateY());
                        }
                        drawFooter(g);
                        drawHeader(g);
                    }
                } else {
                    drawHeader(g);
                    int savedSelection = creditCount;
                    creditCount = previousSelection;
                    // The offsets add up. With slideOffset 1, slideFactor 5.0 and width 240, the
                    // old body is drawn at -120, and the later shift of +240 puts the new body at
                    // +120.
                    g.translate((int) (-slideOffset * slideFactor * screenWidth / 10.0F), 0);
                    drawBody(g);
                    if (!footerFixed) {
                        drawFooter(g);
                    }
                    creditCount = savedSelection;
                    g.translate(slideOffset * screenWidth, 0);
                    drawBody(g);
                    // A fixed footer is drawn once, after the translation is undone, so it stays
                    // still while the bodies move.
                    if (footerFixed) {
                        g.translate(-g.getTranslateX(), 0);
                    }
                    drawFooter(g);
                }
                sliding = true;
                // Resets the translation so later drawing on this Graphics starts at the origin.
                g.translate(-g.getTranslateX(), -g.getTranslateY());
            } else {
                sliding = false;
            }
            if (!sliding) {
                drawHeader(g);
                drawBody(g);
                drawFooter(g);
            }
            GameUtil.needsRepaint = false;
        }
    }

    public void setScreen(int screenId) {
        // The old screen's selection is saved before screenIndex changes. An unknown screenId
        // leaves screenIndex as it was.
        savedSelections[screenIndex] = creditCount;
        int count = screenTable.length;
        for (int i = 0; i < count; i++) {
            if (screenTable[i][0] == screenId) {
                screenIndex = i;
                break;
            }
        }
        int selection;
        // Screens with bit 4 set always open at the first item. Others resume their saved
        // selection.
        if ((screenTable[screenIndex][1] & 4) == 0) {
            selection = savedSelections[screenIndex];
        } else {
            selection = 0;
        }
        creditCount = selection;
        scrollOffset = 0;
        scrollPending = false;
        listScrolling = false;
        listLimit = screenHeight - coinPositions[2] - 32;
        GameUtil.needsRepaint = true;
    }

    /**
     * Records are six shorts starting at 1 + 6 * index. In a composite record (first short -2) the
     * other slots hold part indices, ended by -1. Field 3 then becomes the width covering all
     * parts, and any other field is taken from the first part.
     */
    private int measureSpan(int index, int field) {
        int base = 1 + 6 * index;
        short value = vertexBuffer[base + field];
        // -2 обозначает составной элемент из нескольких частей
        if (vertexBuffer[base] == -2) {
            switch (field) {
                case 3:
                    {
                        // Each part covers -field5 to -field5 + field3. Parts covering -2..4 and
                        // 0..5 give a width of 5 - (-2) = 7.
                        int minX = -measureSpan(vertexBuffer[base + 1], 5);
                        int maxX = measureSpan(vertexBuffer[base + 1], 3) + minX;
                        for (int part = 2; part < 6 && vertexBuffer[base + part] != -1; part++) {
                            int partMin = -measureSpan(vertexBuffer[base + part], 5);
                            int partMax = measureSpan(vertexBuffer[base + part], 3) + partMin;
                            if (minX == -1 || partMin < minX) {
                                minX = partMin;
                            }
                            if (maxX < partMax) {
                                maxX = partMax;
                            }
                        }
                        return maxX - minX;
                    }
                default:
                    return measureSpan(vertexBuffer[base + 1], field);
            }
        }
        return value;
    }

    public AnimatedSprite(boolean demo) {
            digitImages = new Image[10];
            long[] digits = new long[]{
                    259067520876664L, 259417048010109L, 259753423137400L, 260107911963034L,
                    260470260709894L, 260841279914613L, 261189334101813L, 261543284541958L,
                    261894039504727L, 262246016765578L
            };

        for (int i = 0; i < 10; i++) {
            digitImages[i] = GameUtil.resources.loadFrame(255198650811202L, digits[i]);
        }

        backdrop = GameUtil.resources.loadImage(274198056329106L);
        // The backdrop is anchored bottom-right, 2 pixels from the right edge and 12 from the
        // bottom.
        int offsetX = GameUtil.getScreenWidth() - backdrop.getWidth() - 2;
        int offsetY = GameUtil.getScreenHeight() - backdrop.getHeight() - 12;

        this.alignment = offsetX;
        this.baseY = offsetY;
        setOffset(2, GameUtil.getScreenHeight() - footerY - 4);

    }

    public void onEvent(TrackEvent e) {
        if (mode != 2 && e.getType() == 2) {
            // The event value is one-based. Zero means nothing to show, and the sound lookup uses
            // value - 1.
            dirtyCount = ((ValueEvent) e).value;
            if (dirtyCount != 0) {
                dirtyCount--;
                startTime = PanelClock;
                int soundIdx = bonusIndices[dirtyCount];
                if (soundIdx != 0) {
                    current.playSound(soundIdx, 1);
                    // Only slots 2, 3, 6 and 7 queue a follow-up sound on the current sprite, and
                    // tick plays it later.
                    if (dirtyCount == 2 || dirtyCount == 3 || dirtyCount == 6 || dirtyCount == 7) {
                        current.pendingSlot = dirtyCount;
                        current.animating = true;
                    }
                }
            } else {
                startTime = -5000L;
            }
        }
    }

    public void updateAnimation(float delta) {
        Node camera = World2.getInstance().camera;
        ((Node) meshBuilder.getNode()).align(camera);

        if (animating) {
            long now = System.currentTimeMillis();

            // maxLineWidth is where the free-particle search starts. The search then wraps to the
            // front, and the start goes back to 0 when no slot is free.
            if (now - finishTime > startTime) {
                boolean spawned = false;
                int i = maxLineWidth;
                while (i < frameCount) {
                    if (!particles[i].alive) {
                        spawned = true;
                        spawnAt(i, now);
                        break;
                    }
                    i++;
                }

                if (!spawned) {
                    for (i = 0; i < maxLineWidth - 1; i++) {
                        if (!particles[i].alive) {
                            spawnAt(i, now);
                            spawned = true;
                            break;
                        }
                    }

                    if (!spawned) {
                        maxLineWidth = 0;
                    }
                }
            }
        }

        for (int i = 0; i < frameCount; i++) {
            if (particles[i].alive) {
                particles[i].update();
            }
        }
    }

    private void drawIcon(Graphics g, int index) {
        long[] iconIds = new long[]{
                343228401397923L, 343294371273471L, 343360944964130L, 343421399274105L,
                343488195780355L, 343552183554762L, 343616381804360L
        };
        Image icon = GameUtil.resources.loadImage(iconIds[index]);
        int x = centerX - (icon.getWidth() >> 1);
        int y = bottomY - (icon.getHeight() >> 1);
        g.drawImage(icon, x, y, 0);
        // index must be 0..6 to match iconIds and rowData. Field 4 of the row (0..2) picks one of
        // texts 85..87.
        byte[] rowInfo = rowData[index];
        int labelY = 140;
        drawLabel(g, ResourceLoader.texts[85 + rowInfo[4]], labelY);
        labelY += lineGap << 1;
        // panels[0] is shared, so the alignment change is undone right after drawing.
        panels[0].alignment = 1;
        panels[0].drawFrame(g, 26, labelY, 125, 20, ResourceLoader.texts[100 + index].data, colorBytes, 0);
        panels[0].alignment = 0;
    }


    public int drawText(Graphics g, int x, int y, CString text) {
        return drawBytes(g, x, y, text.data);
    }

    public int drawTextIndex(Graphics g, int x, int y, int resourceId) {
        return drawBytes(g, x, y, ResourceLoader.texts[resourceId].data);
    }

    public int drawStringSlot(Graphics g, int x, int y, int slotIndex, int maxLen) {
        int len = ResourceLoader.formatNumber(slotIndex, saveBuffer, 0, maxLen);
        saveBuffer[len] = 0; // 'drawBytes' ожидает массив с нулевым символом в конце
        return drawBytes(g, x, y, saveBuffer);
    }


    public void setQuadColors(int c1, int c2, int c3, int c4) {
        byte b1 = (byte) c1;
        byte b2 = (byte) c2;
        byte b3 = (byte) c3;
        byte b4 = (byte) c4;

        int i = 0;
        // Eight bytes per particle, two per corner, in setVertexQuad's corner order. The first
        // byte follows the Code_2 side (c1 minus, c3 plus) and the second the V side (c2 minus, c4
        // plus). vertexBytes must hold frameCount * 8 bytes.
        while (i < frameCount * 8) {
            vertexBytes[i]   = b1;
            vertexBytes[i+1] = b2;
            vertexBytes[i+2] = b3;
            vertexBytes[i+3] = b2;
            vertexBytes[i+4] = b1;
            vertexBytes[i+5] = b4;
            vertexBytes[i+6] = b3;
            vertexBytes[i+7] = b4;
            i += 8;
        }
        meshBuilder.setColors(vertexBytes, 0, frameCount * 4);
    }


    public void fillParticles(int type, GameUtil factory, Object bitmap) {
        // particles must already hold at least frameCount slots. Each particle is given its own
        // index.
        for (int i = 0; i < frameCount; i++) {
            particles[i] = factory.createParticle(type, bitmap);
            particles[i].attach(this, i);
        }
    }


    public void setAllActive(boolean b) {
        int i = 0;
        while (i < frameCount) {
            particles[i].setEnabled(b);
            i++;
        }
    }

    public final void playSound(int index, int loop) {
        // No sound plays when the channel volume is zero or the game is paused. A sound still
        // playing is not restarted, and in mode 2 only channel-0 sounds play.
        if (channelVolumes[channelMap[index]] != 0 && GameUtil.pauseState == 0) {
            if (isBlocked(index)) {
                return;
            } else {
                if (mode != 2 || channelMap[index] == 0) {
                    int volume = channelVolumes[channelMap[index]];
                    inputManager.play(index, volume, loop);
                }
                return;
            }
        }
    }

    public final void handleKeyAction(int gameAction) {
        if (keyRegistry != null && channelVolumes[3] != 0) {
            if (GameUtil.pauseState == 0) {
                keyRegistry.trigger(gameAction);
            }
        }
    }

    private boolean isActionKey() {
        int code = getFrameCount();
        if (code == 1 || code == 83 || code == 85 || code == 82) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isSeparator(byte c) {
        if (c != 124 && c != 123 && c != 125 && c != 126) {
            return false;
        }

        return true;
    }

    public int getPanelY() {
        // In portrait the panel sits above the bottom margin with a 2-pixel gap. In landscape it
        // sits at the top margin.
        if (screenWidth <= screenHeight) {
            return screenHeight - margins[5] - getPanelHeight(0) - 2;
        } else {
            return margins[5];
        }
    }

    public int getFooterY() {
        return screenHeight - margins[5] - getPanelHeight(0) - 2;
    }

    public void resetGame() {
        background.reset();
        GameUtil.gameState = 8;
        charWidth = -1;
    }

    public AnimatedSprite() {
        pendingSlot = -1;
    }

    /**
     * Font panels start with animating set, which turns on proportional widths in drawChar and
     * measureBytes.
     */
    public AnimatedSprite(boolean TwoFramesInactive, boolean clearPos, boolean clearVel, boolean advance, boolean clearTimer, boolean ignoreCInput) {
        this.animating = true;
    }

    public AnimatedSprite(boolean TwoFramesInactive, boolean clearPos, boolean clearVel, boolean advance, boolean clearTimer) {
        this(false);
        this.startTime = -5000L;
        this.animating = false;
    }

    public void resetTimers() {
        this.startTime = -10000L;
        this.animating = false;
        this.finishTime = -65536L;
        this.supportsKeys = false;
    }

    public final int tick() {
        inputManager.refresh();
        if (keyRegistry != null) {
            keyRegistry.tick();
        }
        // A queued slot waits. The first tick only clears animating. A later tick plays
        // indexTable[slot] once the bonusIndices sound for that slot has stopped.
        if (pendingSlot != -1) {
            if (animating) {
                animating = false;
                inputManager.refresh();
            } else if (!isBlocked(bonusIndices[pendingSlot])) {
                playSoundSlot(indexTable[pendingSlot]);
                pendingSlot = -1;
                return 0;
            }
        }
        return 0;
    }

    public final void pauseAll() {
        inputManager.pause();
        if (keyRegistry != null) {
            keyRegistry.suspend();
        }
    }

    public final void resumeAll() {
        if (keyRegistry != null) {
            keyRegistry.resume();
        }
    }

    /**
     * Must run before playSound, tick and the other input calls, which use inputManager without a
     * null check. keyRegistry is dropped when unsupported, so its users check for null.
     */
    public final void initInput(int timerValue) {
        inputManager = new EventRegistry(false, false);
        inputManager.load(timerValue);
        keyRegistry = new EventRegistry(false, false, false, false);
        keyRegistry.attach(Display.getDisplay(midlet), 0);
        supportsKeys = EventRegistry.isSupported();
        if (!supportsKeys) {
            keyRegistry = null;
        }
    }

    public final void setLayer(int layer) {
        inputManager.setChannel(layer);
    }

    public final boolean isBlocked(int index) {
        return inputManager.isPlaying(index);
    }

    public int measureText(CString text) {
        return measureBytes(text.data);
    }

    public static int getPanelHeight(int type) {
        return panels[type].charWidth;
    }

    public int getTopMargin() {
        return margins[4];
    }

    public void releaseBuffers() {
        colorBytes = null;
        vertexBytes = null;
        savedSelections = null;
        margins = null;
        colorSlots = null;
        itemIndex = null;
        flagBytes = null;
        itemTypes = null;

        // Only the first imageCount entries are cleared, and the array itself is kept. Everything
        // nulled here must be rebuilt before drawing or list code runs again.
        for (int i = 0; i < imageCount; i++) {
            atlasImages[i] = null;
        }

        coinPositions = null;
        panels = null;
    }

    private static void resetRows() {
        int defaultRow = 0;
        // itemTypes gets 2, 6, 10 and so on per row. Being a byte, it wraps negative after row 31.
        // colorSlots needs an entry at rowLimit, the template copied into every row.
        byte typeIndex = 2;
        while (defaultRow < rowLimit) {
            colorSlots[defaultRow] = colorSlots[rowLimit];
            flagBytes[defaultRow] = 0;
            itemIndex[defaultRow] = 20;
            itemTypes[defaultRow] = typeIndex;
            defaultRow++;
            typeIndex += 4;
        }
        // Afterwards only the row at the current selection is flagged.
        flagBytes[creditCount] = 1;
    }

    /**
     * Codes below 32 and code 124 map to glyph 0. Codes 32..95 map to 0..63, so 65 gives 33. Other
     * codes are looked up in attackValues and map to 64 + position, so 0xC9 gives 72. A code not
     * in the table gets 64 + the table length.
     */
    private static int charIndex(byte c) {
        int code = c & 0xFF;

        if (code < 32 || code == 124) {
            return 0;
        }
        if (code < 96) {
            return code - 32;

        }

        int k = 0;
        while (k < attackValues.length) {
            if (code == attackValues[k]) {
                break;
            }
            k++;
        }
        if (k < 0) {
            return 64;
        } else
            return 64 + k;
    }

    public int measureBytes(byte[] bytes) {
        int width = 0;
        // Input must end with a zero byte. Each glyph adds its width plus dirtyCount as spacing,
        // and with animating set a zero-width glyph counts as baseY / 2.
        for (int i = 0; bytes[i] != 0; i++) {
            int idx = charIndex(bytes[i]);
            int cw = fontPanel.getCharWidth(idx);
            if (cw == 0 && animating) {
                cw = baseY / 2;
            }
            width += cw + dirtyCount;
        }
        return width;
    }

    public int drawChar(Graphics g, int x, int y, byte c) {
        int idx = charIndex(c);
        fontPanel.drawGlyph(g, x, y, idx, angleDeg);
        // With animating set, the advance is the glyph's own width plus spacing. Otherwise every
        // glyph advances by baseY.
        if (animating) {
            int charWidth = fontPanel.getCharWidth(idx);
            if (charWidth == 0) {
                charWidth = baseY / 2;
            }
            return charWidth + dirtyCount;
        }
        return baseY;
    }

    private static void drawList(Graphics g, int x, int y, int listType) {
        panels[0].drawTextIndex(g, x, y, 57);
        y += lineGap + 1;
        int i = 0;
        while (i < Background2.textRows[listType].length) {
            panels[0].drawStringSlot(g, x, y, i + 1, 1);
            panels[0].drawChar(g, x + 10, y, Background2.textRows[listType][i]);
            i++;
            y += lineGap;
        }
    }

    public static void adjustFadeCounter(boolean reset) {
        // Without reset the counter rises by 10 and is kept only while it stays at or below zero.
        // For example, -25 goes to -15, then -5, then 5, which is cut to 0.
        if (!reset) {
            fadeCounter += 10;
            if (fadeCounter <= 0) {
                return;
            }
        }
        fadeCounter = 0;
    }

    public static void initFeatureFlags() {
        adsEnabled = true;
        bossActive = true;
        canContinue = true;
        dirty = true;
        active = true;
        autoPlay = true;
        animEnabled = true;

        // Each feature stays on unless its channel volume is 0. bossActive is also off in display
        // mode 2.
        if (background.displayMode == 2 || channelVolumes[7] == 0) {
            bossActive = false;
        }
        if (channelVolumes[6] == 0) {
            adsEnabled = false;
        }
        if (channelVolumes[7] == 0) {
            bossActive = false;
        }
        if (channelVolumes[12] == 0) {
            animEnabled = false;
        }
        if (channelVolumes[8] == 0) {
            canContinue = false;
        }
        if (channelVolumes[9] == 0) {
            dirty = false;
        }
        if (channelVolumes[10] == 0) {
            active = false;
        }
        if (channelVolumes[11] == 0) {
            autoPlay = false;
        }
    }

    public void initPanels2() {
        panels = new AnimatedSprite[3];
        // charIndex maps codes found here to glyph 64 + position, so reordering this table changes
        // which glyph each code draws.
        attackValues = new int[]{
                0xa1, 0xb4, 0xbf, 0xc0, 0xc1, 0xc4, 0x152, 0xc8, 0xc9, 0xca, 0xcb, 0xcc, 0xcd, 0xce,
                0xd1, 0xd2, 0xd3, 0xd6, 0xd9, 0xda, 0xdc, 0xd4
        };
        panels[0] = new AnimatedSprite(false, false, false, false, false, false);
        panels[0].loadFrames(GameUtil.resources.loadFont(21057994471L), 7, 8, 0);
        panels[0].dirtyCount = 0;

        panels[1] = new AnimatedSprite(false, false, false, false, false, false);
        panels[1].loadFrames(GameUtil.resources.loadFont(6574619291585L), 10, 14, 0);

        panels[2] = new AnimatedSprite(false, false, false, false, false, false);
        panels[2].loadFrames(GameUtil.resources.loadFont(15758520667983L), 10, 14, 0);
    }

    public static void readAppProperties(MIDlet midlet) {
        String ccd = midlet.getAppProperty("DevCreditDisable");
        if (ccd != null) {
            // Any letter case of "true" sets the flag and any other value clears it. An absent
            // property leaves it unchanged.
            cameraLocked = ccd.toLowerCase().equals("true");
        }

        String buttonState = midlet.getAppProperty("ms-upSell");
        if (buttonState != null) {
            try {
                // Non-numbers and values above 2 become 0.
                fetchState = Integer.parseInt(buttonState);
            } catch (NumberFormatException e) {
                fetchState = 0;
            }
            if (fetchState > 2) {
                fetchState = 0;
            }
        }


        upSellUrl = midlet.getAppProperty("ms-upSellUrl");
        // With no URL the mode is forced to 0 whatever was parsed above, so this check must stay
        // after the parse.
        if (upSellUrl == null) {
            fetchState = 0;
        }
        String demoState = midlet.getAppProperty("ms-demoMode");
        if (demoState != null) {
            try {
                demoModeFlag = Integer.parseInt(demoState);
            } catch (NumberFormatException e) {
                demoModeFlag = 0;
            }
            if (demoModeFlag > 2) {
                demoModeFlag = 0;
            }
        }
        demoUrl = midlet.getAppProperty("ms-demoUrl");
        if (demoUrl == null) {
            demoModeFlag = 0;
        }
    }

    /**
     * Layout from offset is one char for the count, one for the bit depth, then one char per
     * value. Values above the mask come back as mask - v, so with depth 8 a char of 300 gives -45.
     */
    public static int[] unpackIntArray(int offset, String encoded) {
        char len = encoded.charAt(offset);
        offset++;
        int bitDepth = encoded.charAt(offset);
        int mask = (1 << bitDepth) - 1;
        offset++;
        int[] result = new int[len];
        for (int i = 0; i < len; i++) {
            int v = encoded.charAt(offset++);
            if (v > mask) {
                v = mask - v;
            }
            result[i] = v;
        }
        return result;
    }

    public void setVertexQuad(int index, crlV4 center, float size) {
        // A size of 0 falls back to halfSize from setScale.
        if (size == 0.0F) {
            size = halfSize;
        }

        vertexBuffer[0] = (short) ((center.Code_2 - size) * scale);
        vertexBuffer[1] = (short) ((center.V - size) * scale);
        vertexBuffer[2] = (short) (center.I * scale);

        vertexBuffer[3] = (short) ((center.Code_2 + size) * scale);
        vertexBuffer[4] = (short) ((center.V - size) * scale);
        vertexBuffer[5] = (short) (center.I * scale);

        vertexBuffer[6] = (short) ((center.Code_2 - size) * scale);
        vertexBuffer[7] = (short) ((center.V + size) * scale);
        vertexBuffer[8] = (short) (center.I * scale);

        vertexBuffer[9] = (short) ((center.Code_2 + size) * scale);
        vertexBuffer[10] = (short) ((center.V + size) * scale);
        vertexBuffer[11] = (short) (center.I * scale);

        meshBuilder.setPositions(vertexBuffer, index * 4, 4);
    }

    /**
     * Zeroing all four corners collapses the quad to a point, so it covers no area.
     */
    public void clearQuad(int index) {
        vertexBuffer[0] = 0;
        vertexBuffer[1] = 0;
        vertexBuffer[2] = 0;

        vertexBuffer[3] = 0;
        vertexBuffer[4] = 0;
        vertexBuffer[5] = 0;

        vertexBuffer[6] = 0;
        vertexBuffer[7] = 0;
        vertexBuffer[8] = 0;

        vertexBuffer[9] = 0;
        vertexBuffer[10] = 0;
        vertexBuffer[11] = 0;

        meshBuilder.setPositions(vertexBuffer, index * 4, 4);
    }

    public final void playSoundSlot(int index) {
        playSound(index, 1);
    }

    public int getCharWidth(int charCode) {
        return (measureSpan(charCode, 2));
    }

    public void setScale(float size) {
        halfSize = size / 2.0F;
    }

    public final void flushInput() {
        inputManager.flush();
    }
}
