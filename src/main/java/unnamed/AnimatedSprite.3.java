package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * HUD, menu and result drawing. Most state is static and shared by every instance; fonts[0] and
 * fonts[1] must be loaded before any of these methods run.
 */
public final class AnimatedSprite implements MessageListener {
    public static final long[] resourceIds;
    public static final int[][] separatorColors;
    public static final int[] palette;
    public static final short[] offsetTable;
    public static final long[] spriteIds;
    public static final long[] iconIds;
    public static final byte[] placeholder;
    public static final int[] levelValues;
    public static final byte[] timeText;
    public static final int[] xPositions;
    public static final int[] yPositions;
    public static final int[] stepValues;
    public static final int[][] stateLayouts;
    public static final int[][][] frameTables;
    public static final byte[][] carStats = {{35, 25, 70, 60, 0}, {35, 30, 65, 60, 0}, {45, 55, 60, 40, 1},
            {55, 50, 55, 40, 1}, {70, 75, 35, 70, 2}, {75, 75, 30, 80, 2}, {90, 90, 90, 90, 2}};
    public static final long[] resultImageIds;
    private static Image[] labelImages;
    private static boolean stateFlag;
    private static int[] digits;
    private static int labelHeight;
    private static long lapDisplayUntil;
    private static long lastLapTime;
    private static int outlineOffset;
    private static int polylineCount;
    private static int kickX;
    private static int textLineHeight;
    private static int titleLineHeight;
    private static int labelWidth;
    public static int menuIndex;
    public static boolean showPosition;
    public static long songTime;
    public static int[] menuLayout;
    public static boolean showTotalTime;
    public static boolean autoPlay;
    public static boolean showRecordTime;
    public static int[][] stateValues;
    public static boolean blinkFrames;
    public static boolean isCreated;
    public static boolean showLapTime;
    public static boolean showLaps;
    public static long killPause;
    public static Engine engine;
    public static float scrollOffset;
    public static short[] angleTable;
    public static long gameTime;
    public static AnimatedSprite bestGame;
    public static boolean featureEnabled;
    public static long recordTime;
    public static int stateIndex;
    public static boolean pauseFlag;
    public static int[] margins;
    public static int[] options;
    public static int screenHeight;
    public static int screenWidth;
    public static int frameCount;
    public static int levels;
    public static int mode;
    public static int resultType;
    public static int bonusCount;
    public static int scrollPosition;
    public static int highlightIndex;
    public static int fontIndex;
    public static Race background;
    public static AnimatedSprite[] fonts;
    public static GameCanvas display;
    public static Music music;
    private int viewAngle;
    private int[] frameData;
    private long screenTime;
    private Image spriteImage;
    private Widget widget;
    public int lineHeight;
    public int baseY;
    public int spacing;
    public long updateCount;
    public int alignment;
    public Image image;
    public boolean animating;
    public byte[] colorBuffer;
    public AnimatedSprite player1;
    public int digitCells;
    public byte[] textData;
    public boolean killHistoryShowing;
    public Image[] digitImages;
    public int[] polygon;

    /**
     * Draws nothing but the menu label until songTime drops to 3000 or below. From there, icons 0
     * to 2 count down one per second, and icon 3 shows for the first second of gameTime. Each of
     * these returns early, so the race HUD appears only once gameTime reaches 1000.
     */
    public void paintHud(Graphics g) {
        CString menu = Resloader.texts[9];
        fonts[0].drawText(g, screenWidth - (fonts[0].measure(menu) + 2), screenHeight - 10, menu);
        if (songTime <= 3000) {
            // start countdown
            if (songTime > 0L) {
                if (songTime > 2000) {
                    drawSelectionIcon(g, 0);
                    return;
                }
                if (songTime > 1000) {
                    drawSelectionIcon(g, 1);
                    return;
                }
                drawSelectionIcon(g, 2);
                return;
            }
            if (gameTime < 1000) {
                drawSelectionIcon(g, 3);
                return;
            }
            setPlay(false);
            AnimatedSprite player = this.player1;
            long now = gameTime;
            long totalTime = gameTime;
            // Current lap time is measured from this racer's lap offset. While lapDisplayUntil is
            // still ahead, or in result mode, the last completed lap is shown instead.
            long lapTime = gameTime - background.offsets[0];
            long record = recordTime;
            if (showRecordTime || showLapTime) {
                int y = 14;
                int height = labelHeight;
                int width = labelWidth;
                if (showTotalTime) {
                    if (mode == 2) {
                        totalTime = background.finalTimes[0];
                    }
                    // Panels stack 22 px apart from y = 14, so lap and record move down only when
                    // the total panel is shown.
                    y = 14 + 22;
                    player.drawPanel(g, kickX, 14, 16, totalTime, height, width, 15373840, 15373840);
                }
                if (showLapTime) {
                    if (lapDisplayUntil > now || mode == 2) {
                        lapTime = lastLapTime;
                    }
                    player.drawPanel(g, kickX, y, 17, lapTime, height, width, 15421454, 15421454);
                    y += 22;
                }
                if (showRecordTime) {
                    if (record > 0L) {
                        // blinks while the record message is shown
                        if (player.updateCount <= now || (now & 511) >= 256) {
                            player.drawPanel(g, kickX, y, 18, record, height, width, 15470608, 15470608);
                            if (player.killHistoryShowing) {
                                fonts[1].drawTextBox(g, screenWidth, 136, Resloader.texts[173].bytes,
                                        bestGame.colorBuffer, 230, false);
                                if (player.updateCount <= now) {
                                    player.killHistoryShowing = false;
                                }
                            }
                        }
                    } else {
                        player.drawPanel(g, kickX, y, 18, 0L, height, width, 15470608, 15470608);
                    }
                }
            }
            int lap;
            // Caps the lap at lapCount so the display never reads past the final lap, e.g. 4/3
            // after the finish.
            if (background.currentLaps[0] <= background.lapCount) {
                lap = background.currentLaps[0];
            } else {
                lap = background.lapCount;
            }
            int lapCount = background.lapCount;
            int position = Race.level;
            // Six racers take part; retired cars are not counted in the "x/y" position display.
            int racers = 6 - background.retiredCount;
            if (showPosition || showLaps) {
                int y = 10;
                int rowHeight = fonts[0].lineHeight;
                int numberX = ((Canvas) display).getWidth() - 26;
                int rightX = ((Canvas) display).getWidth() - 2;
                if (showPosition) {
                    // In stage 3, being last makes the position flash, toggling every 500 ms of
                    // gameTime. In every other case it stays steadily visible.
                    if (background.stage == 3 && position == racers) {
                        if (gameTime > killPause) {
                            if (blinkFrames == false) {
                                blinkFrames = true;
                            } else {
                                blinkFrames = false;
                            }
                            killPause = gameTime + 500;
                        }
                    } else {
                        blinkFrames = true;
                    }
                    y = 10 + (rowHeight + 2);
                    fonts[0].drawBytes(g, rightX - fonts[0].measure(Resloader.texts[15]), 10, Resloader.texts[15].bytes);
                    if (blinkFrames) {
                        fonts[1].drawNumber(g, numberX, y, position, 1);
                        int slashX = numberX + 8;
                        // Byte 47 is the ASCII '/' between the value and its total. drawChar
                        // returns the advance used to place the total.
                        int afterSlash = slashX + fonts[0].drawChar(g, slashX, y, (byte) 47);
                        fonts[0].drawNumber(g, afterSlash + fonts[1].spacing, y, racers, 1);
                    }
                    y += 25;
                }
                if (showLaps) {
                    int lapX = ((Canvas) display).getWidth() - 26;
                    fonts[0].drawBytes(g, rightX - fonts[0].measure(Resloader.texts[14]), y, Resloader.texts[14].bytes);
                    int lapY = y + (rowHeight + 2);
                    // Before the first lap is counted the display reads 1 rather than 0.
                    if (lap < 1) {
                        fonts[1].drawNumber(g, lapX, lapY, 1, 1);
                    } else {
                        fonts[1].drawNumber(g, lapX, lapY, lap, 1);
                    }
                    int slashX = lapX + 8;
                    int afterSlash = slashX + fonts[0].drawChar(g, slashX, lapY, (byte) 47);
                    fonts[0].drawNumber(g, afterSlash + fonts[1].spacing, lapY, lapCount, 1);
                }
            }
            // In result mode only the centred result image is drawn. The speedometer, map and
            // sprite are skipped.
            if (mode == 2) {
                Image picture;
                if (background.failed[0]) {
                    picture = GameCanvas.resources.getImage(288111596952509L);
                    fonts[1].drawTextBox(g, screenWidth, 136, Resloader.texts[26].bytes, bestGame.colorBuffer, 230, false);
                } else {
                    picture = GameCanvas.resources.getImage(resultImageIds[levels]);
                }
                g.drawImage(picture, (GameCanvas.getScreenWidth() - picture.getWidth()) / 2,
                        (GameCanvas.getScreenHeight() - picture.getHeight()) / 2, 0);
                return;
            }
            // Speed scaled by 2.24, kept under 1000 so it fits three digits.
            player.viewAngle = (int) (engine.getCar(0).getSpeed() * 2.24F) % 1000;
            if (options[13] == 1) {
                // Multiplies by 412/256 (about 1.61), e.g. 100 becomes 41200 >> 8 = 160.
                player.viewAngle = player.viewAngle * 412 >> 8;
            }
            if (isCreated) {
                // speedometer
                int x = player.alignment + -kickX;
                int y = player.baseY;
                g.drawImage(player.image, x, y, 0);
                int number = player.viewAngle;
                // Splits into hundreds, tens and ones, e.g. 57 gives 0, 5, 7.
                digits[0] = number / 100;
                int rest = number - digits[0] * 100;
                digits[1] = rest / 10;
                int ones = rest - digits[1] * 10;
                digits[2] = ones;
                int oy = y + 26;
                int ox = x + 14;
                // leading zeros are not drawn
                int skipped = 0;
                if (digits[0] == 0) {
                    skipped = 1;
                }
                if (digits[0] == 0 && digits[1] == 0) {
                    skipped = 2;
                }
                // Leading zeros are dropped and the remaining digits shift left by 4 px each. For
                // 57, one digit is skipped, so "57" is drawn from ox, and the black backing is (3
                // - 1) * 4 + 1 = 9 px wide.
                int digit = skipped;
                g.setColor(0);
                g.fillRect(ox - 1, oy - 1, (3 - skipped) * 4 + 1, 7);
                for (; digit < 3; digit++) {
                    g.drawImage(player.digitImages[digits[digit]], ox + digit * 4 - skipped * 4, oy, 0);
                }
                // draw needle
                int angle = 150 + player.viewAngle;
                if (angle >= 360) {
                    angle -= 360;
                    if (angle > 30) {
                        angle = 30;
                    }
                }
                g.setColor(16728128);
                g.drawLine(x + 19, y + 19, x + 19 + (angleTable[angle + 90] >> 4), y + 19 + (angleTable[angle] >> 4));
            }
            if (options[11] == 1) {
                // draw map
                int lane = 5;
                drawTrack(g, bestGame.polygon, -1);
                // Lanes are drawn from 5 down to 0, so lane 0's dot is painted last and sits on
                // top. Lane 0 and, in stage 1, lane 1 get their own colours; the others share one.
                for (; lane > -1; lane--) {
                    Car car = engine.getCar(background.lanes[lane].carIndex);
                    if (car.active) {
                        // World positions are scaled by 0.04 (1/25) into map pixels, e.g. x = 2500
                        // gives 100.
                        int mapX = (int) (car.position.x * 0.04F);
                        int mapY = (int) (car.position.y * 0.04F);
                        int x1 = mapX - bestGame.baseY;
                        int y1 = mapY - bestGame.alignment;
                        if (autoPlay) {
                            int dotX = outlineOffset + x1 - 2 + kickX;
                            int dotY = polylineCount + y1 - 2;
                            g.setColor(0);
                            g.fillRect(dotX, dotY, 5, 5);
                            int savedColor;
                            if (lane != 0) {
                                if (lane == 1 && background.stage == 1) {
                                    savedColor = 16711680;
                                } else {
                                    savedColor = 11184810;
                                }
                            } else {
                                savedColor = 4474111;
                            }
                            g.setColor(savedColor);
                            g.fillRect(dotX + 1, dotY + 1, 3, 3);
                        }
                    }
                }
            }
            int xDraw = 71;
            if (levels == 4) {
                // Level 4 moves the sprite 15 px to the right.
                xDraw = 71 + 15;
            }
            Image sprite;
            int frameOffset;
            // The sprite is a horizontal strip of 32 px frames viewed through a 32x36 clip.
            // spacing selects the frame, while animating always shows the frame at 544 px (frame
            // 17). The still frame disappears 5000 ms after screenTime.
            if (!player.animating) {
                if (player.screenTime + 5000 <= gameTime) {
                    return;
                }
                g.setClip(xDraw, 30, 32, 36);
                sprite = player.spriteImage;
                frameOffset = player.spacing * 32;
            } else {
                g.setClip(xDraw, 30, 32, 36);
                sprite = player.spriteImage;
                frameOffset = 544;
            }
            g.drawImage(sprite, xDraw - frameOffset, 30, 0);
            // Restores the full-screen clip so later drawing is not confined to the sprite window.
            g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        }
    }

    /**
     * Builds the three label images used by drawPanel as labels 16, 17 and 18. All share the width
     * of the widest of texts 16 to 18 plus 5 px, so the panels line up.
     */
    public void createHudLabels() {
        this.player1 = new AnimatedSprite(false, false, false, false, false);
        AnimatedSprite player = this.player1;
        engine.getCar(background.lanes[0].carIndex).setHud(bestGame.player1);
        player.spriteImage = GameCanvas.resources.getImage(262600944507918L);
        labelHeight = fonts[0].lineHeight - 1;
        labelImages = new Image[3];
        int width = fonts[0].measure(Resloader.texts[16]);
        if (width < fonts[0].measure(Resloader.texts[17])) {
            width = fonts[0].measure(Resloader.texts[17]);
        }
        if (width < fonts[0].measure(Resloader.texts[18])) {
            width = fonts[0].measure(Resloader.texts[18]);
        }
        labelWidth = width + 5;
        labelImages[0] = Image.createImage(labelWidth, labelHeight);
        Graphics graphics = labelImages[0].getGraphics();
        drawBar(graphics, 0, 0, labelWidth, labelHeight, 15373840);
        // Text is drawn 3 px above the image top, the same offset drawPanel uses for the time
        // under it.
        fonts[0].drawBytes(graphics, 1, -3, Resloader.texts[16].bytes);
        labelImages[1] = Image.createImage(labelWidth, labelHeight);
        Graphics graphics1 = labelImages[1].getGraphics();
        drawBar(graphics1, 0, 0, labelWidth, labelHeight, 15421454);
        fonts[0].drawBytes(graphics1, 1, -3, Resloader.texts[17].bytes);
        labelImages[2] = Image.createImage(labelWidth, labelHeight);
        Graphics graphics2 = labelImages[2].getGraphics();
        drawBar(graphics2, 0, 0, labelWidth, labelHeight, 15470608);
        fonts[0].drawBytes(graphics2, 1, -3, Resloader.texts[18].bytes);
    }

    public void paintMenuScreen(Graphics g, int selected) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawBackground(g);
        int titleY = margins[5];
        fontIndex = 1;
        fonts[fontIndex].drawBytes(g, margins[4], titleY, Resloader.texts[7].bytes);
        drawSeparator(g, titleY + (titleLineHeight + margins[5]), 0);
        layoutMenu();
        fontIndex = 1;
        alignMenu();
        drawMenu(g, selected, true, false);
    }

    public void paintDisclaimer(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        fonts[0]
                .drawTextBox(g, screenWidth, 30,
                new CString("YOU ARE ABOUT TO USE A THIRD PARTY APPLICATION THAT IS NOT OWNED OR DEVELOPED BY NOKIA. NOKIA SHALL HAVE NO LIABILITY FOR ANY ASPECT OF THE APPLICATION WHATSOEVER, INCLUDING WITHOUT LIMITATION ITS PERFORMANCE, INTELLECTUAL PROPERTY RIGHTS OR SUPPORT. BY CONTINUING TO PLAY THE GAME YOU ACKNOWLEDGE THAT YOU HAVE READ AND UNDERSTAND, AND THAT YOU AGREE TO BE BOUND BY THE TERMS ABOVE.").bytes,
                colorBuffer, 250, false);
        fonts[0].drawBytes(g, 1, screenHeight - 10, new CString("OK").bytes);
    }

    private void drawProgress(Graphics g, int value) {
        int y = screenHeight - 38;
        int x = margins[4];
        CString progress = new CString(Resloader.texts[136].bytes);
        // The placeholder is filled twice in order: progress first, then the total.
        progress.insert(new String(new StringBuffer().append("").append(background.getProgress()).toString()).getBytes(), placeholder);
        progress.insert(new String(new StringBuffer().append("").append(background.getProgressTotal()).toString()).getBytes(), placeholder);
        fonts[0].drawText(g, x, y, progress);
        int nextY = y + (textLineHeight + 1);
        CString valueText = new CString(Resloader.texts[135].bytes);
        valueText.insert(new String(new StringBuffer().append("").append(value).toString()).getBytes(), placeholder);
        fonts[0].drawText(g, x, nextY, valueText);
    }

    /**
     * Edits shared texts[145] in place. Without the feature, text 146 minus its last byte is
     * inserted at the placeholder; with it, the one-byte placeholder is deleted. Calling this a
     * second time works on the already-edited text.
     */
    public static void initLayout() {
        textLineHeight = fonts[0].lineHeight;
        titleLineHeight = fonts[1].lineHeight;
        menuLayout[0] = 35;
        menuLayout[1] = 154;
        menuLayout[2] = 19;
        if (!featureEnabled) {
            byte[] source = Resloader.texts[146].bytes;
            byte[] trimmed = new byte[source.length - 1];
            System.arraycopy(source, 0, trimmed, 0, trimmed.length);
            Resloader.texts[145].insert(trimmed, placeholder);
            return;
        }
        int index = Resloader.texts[145].indexOf(placeholder, 0);
        Resloader.texts[145].delete(index, index + 1);
    }

    /**
     * points holds x,y pairs and needs at least one pair. A grey pass is drawn, then the given
     * colour 1 px to the right, then a 4x4 marker at the first point. Nothing is drawn unless
     * autoPlay is set.
     */
    public static void drawTrack(Graphics g, int[] points, int color) {
        if (autoPlay) {
            int prevX = points[0];
            int prevY = points[1];
            // shadow pass
            g.setColor(12632256);
            for (int p = 2; p < points.length; p += 2) {
                g.drawLine(outlineOffset + prevX + kickX, polylineCount + prevY, outlineOffset + points[p] + kickX, polylineCount + points[p + 1]);
                prevX = points[p];
                prevY = points[p + 1];
            }
            int p = 2;
            g.setColor(color);
            for (; p < points.length; p += 2) {
                g.drawLine(outlineOffset + prevX + 1 + kickX, polylineCount + prevY, outlineOffset + points[p] + 1 + kickX, polylineCount + points[p + 1]);
                prevX = points[p];
                prevY = points[p + 1];
            }
            int startX = points[0];
            int startY = points[1];
            g.setColor(44308);
            g.fillRect(outlineOffset + startX - 2 + kickX, polylineCount + startY - 2, 4, 4);
        }
    }

    /**
     * Three 1 px lines taken from separatorColors[style], which needs at least three entries. Each
     * line is inset by margins[4] on both sides.
     */
    public void drawSeparator(Graphics g, int y, int style) {
        int x = margins[4];
        int[] colors = separatorColors[style];
        for (int line = 0; line < 3; line++) {
            g.setColor(colors[line]);
            g.fillRect(x, y + line, screenWidth - x - x, 1);
        }
    }

    /**
     * Fills slots 2 to 6 of the new state. first stores value in slot 4 with slot 3 = 6 and style
     * 0; otherwise value goes to slot 6 with style 3.
     */
    public void showPrompt(boolean first, int text, int value) {
        pushState(70);
        int[] values = stateValues[stateIndex];
        values[2] = text;
        int style;
        if (first) {
            values[4] = value;
            values[3] = 6;
            values[6] = 0;
            style = 0;
        } else {
            values[4] = 0;
            values[3] = 0;
            values[6] = value;
            style = 3;
        }
        values[5] = style;
    }

    /**
     * A negative state pops instead of pushing, and then text and values are ignored.
     */
    private void enterState(int state, int text, int first, int second) {
        if (state >= 0) {
            pushState(state);
            int[] values = stateValues[stateIndex];
            values[2] = text;
            values[4] = first;
            values[6] = second;
            return;
        }
        popState(state);
    }

    public void changeScreen(int screen) {
        // States 10, 11 and 20 to 22 keep the current state, but the timer and key reset below
        // still happen.
        switch (getState()) {
            case 10:
            case 11:
            case 20:
            case 21:
            case 22:
                break;
            default:
                switchState(screen);
                if (resultType != 0 && screen != 21) {
                    // Overwrites the third- and second-last entries of the shared layout for this
                    // state. The change persists for later visits to that state.
                    stateLayouts[stateIndex][stateLayouts[stateIndex].length - 3] = 170;
                    stateLayouts[stateIndex][stateLayouts[stateIndex].length - 2] = 14;
                }
                break;
        }
        screenTime = System.currentTimeMillis();
        GameCanvas.pressedKeys = 0;
    }

    /**
     * A negative state pops. Either way, input, highlight and scrolling are reset so the new
     * screen starts at the top with nothing selected.
     */
    private void gotoState(int state) {
        if (state >= 0) {
            switchState(state);
        } else {
            popState(state);
        }
        resetInput();
        highlightIndex = -1;
        scrollOffset = 0.0F;
        scrollPosition = 0;
    }

    private void showResult() {
        int state;
        // resultType 1 leads to 83 and 2 to 85; otherwise any bonus leads to 82, and none to 1.
        if (resultType != 1) {
            if (resultType != 2) {
                if (bonusCount > 0) {
                    state = 82;
                } else {
                    state = 1;
                }
            } else {
                state = 85;
            }
        } else {
            state = 83;
        }
        pushState(state);
    }

    private void drawMedal(Graphics g, int x, int y, int kind) {
        Resloader loader;
        long imageId;
        // Only kinds 0 to 2 have an image; any other kind draws nothing.
        switch (kind) {
            case 0:
                loader = GameCanvas.resources;
                imageId = 343035028146407L;
                break;
            case 1:
                imageId = 342970327224762L;
                loader = GameCanvas.resources;
                break;
            case 2:
                loader = GameCanvas.resources;
                imageId = 342907764820506L;
                break;
            default:
                return;
        }
        g.drawImage(loader.getImage(imageId), x, y, 0);
    }

    private void drawPanel(Graphics g, int x, int y, int label, long time, int height, int width, int edgeColor, int barColor) {
        // label must be 16 to 18 to index labelImages. The value bar sits height + 1 px below the
        // label.
        g.drawImage(labelImages[label - 16], x, y, 0);
        g.setColor(edgeColor);
        g.fillRect(x + width + 1, y, 2, height);
        g.fillRect(x + width + 4, y, 1, height);
        int barY = y + (height + 1);
        drawBar(g, x, barY, width, height, barColor);
        drawTime(g, 1 + x, barY - 3, time);
    }

    public static void drawBar(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
        // Two strips to the right of the bar, 2 px and 1 px wide, each with a 1 px gap before it.
        g.fillRect(x + width + 1, y, 2, height);
        g.fillRect(x + width + 4, y, 1, height);
    }

    // draws the time as mm'ss"hh
    public static void drawTime(Graphics g, int x, int y, long time) {
        // For example, 83456 ms gives 01'23"45. Minutes wrap at 60, and the last two digits are
        // tenths and hundredths of a second. timeText is shared and must hold at least 8 bytes.
        int seconds = (int) (time / 1000 % 60);
        int minutes = (int) (time / 60000L % 60);
        timeText[0] = (byte) (minutes / 10 % 10 + 48);
        timeText[1] = (byte) (minutes % 10 + 48);
        // ASCII apostrophe and double quote separate the fields.
        timeText[2] = 39;
        timeText[3] = (byte) (seconds / 10 % 10 + 48);
        timeText[4] = (byte) (seconds % 10 + 48);
        timeText[5] = 34;
        timeText[6] = (byte) (int) (time / 100 % 10 + 48);
        timeText[7] = (byte) (int) (time / 10 % 10 + 48);
        // Spacing is set to 1 only for the time text and afterwards reset to 0, not to any earlier
        // value.
        fonts[0].spacing = 1;
        fonts[0].drawBytes(g, x, y, timeText);
        fonts[0].spacing = 0;
    }
}
