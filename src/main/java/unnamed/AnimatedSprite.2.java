package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Holds mostly static state shared by every screen, plus per-instance text drawing settings.
 * Instances live in sprites, and activeSlot picks which one the helper draw calls use.
 */
public final class AnimatedSprite implements MessageListener {

    public static final long[] colorKeys;
    public static final int[][] barColors;
    public static final short[] shortTable;
    public static final long[] cellFlags;
    public static final long[] animKeys;
    public static final byte[] byteBuffer;
    public static final int[] bonusIndices;
    public static final byte[] charMap;
    public static final int[] channelMap;
    public static final int[] chestIcons;
    public static final int[][] rowTable;
    public static final int[][][] cellTable;
    public static final byte[][] presetTable = {{(byte) 35, (byte) 25, (byte) 70, (byte) 60, (byte) 0}, {(byte) 35, (byte) 30, (byte) 65, (byte) 60, (byte) 0}, {(byte) 45, (byte) 55, (byte) 60, (byte) 40, (byte) 1}, {(byte) 55, (byte) 50, (byte) 55, (byte) 40, (byte) 1}, {(byte) 70, (byte) 75, (byte) 35, (byte) 70, (byte) 2}, {(byte) 75, (byte) 75, (byte) 30, (byte) 80, (byte) 2}, {(byte) 90, (byte) 90, (byte) 90, (byte) 90, (byte) 2}};
    public static final float[][] scaleTable;
    private static boolean isPaused;
    private static byte[] digitScratch;
    private static boolean isLoaded;
    private static boolean hidden;
    private static int fadeCounter;
    private static int pageIndex;
    private static int lineGap;
    private static int charSpacing;
    public static int bonusPoints;
    public static boolean bossActive;
    public static int[] bulletX;
    public static int[] anchorY;
    public static boolean dirty;
    public static boolean autoPlay;
    public static int[][] entries;
    public static boolean active;
    public static boolean animEnabled;
    public static byte[] flagBytes;
    public static int cursorX;
    public static boolean adsEnabled;
    public static int creditCount;
    public static long deltaTime;
    public static int currentIndex;
    public static boolean flashing;
    public static int[] margins;
    public static int scrollOffset;
    public static int[] channelVolumes;
    public static int centerX;
    public static int screenHeight;
    public static int screenWidth;
    public static int demoModeFlag;
    public static int bottomY;
    public static int activeSlot;
    public static MIDlet midlet;
    public static AnimatedSprite instance;
    public static Background2 background;
    public static AnimatedSprite[] sprites;
    private int angleDeg;
    private int[] bounds;
    private long startTime;
    private Image cachedImage;
    public int layer;
    public int alignment;
    public byte[] colorBytes;
    public int drawWidth;

    /**
     * Renders the screen that belongs to the current state entry.
     */
    public void paintState(Graphics g) {
        // Column 7 of the current entry selects the screen. A value of 0 draws nothing and also
        // skips the saveLimit/restoreLimit pair.
        int stateType = entries[currentIndex][7];
        if (stateType != 0) {
            int[] entry = entries[currentIndex];
            // These flags are cleared on every paint so a banner or pause state from the previous
            // screen does not carry over. Only the cases that set them again can turn them on.
            hidden = false;
            isPaused = false;
            Background2 bgState = background;
            // Paired with restoreLimit at the end of this block. Any return added between the two
            // would skip the restore.
            saveLimit();
            // Cases that switch to slot 1 for a heading set it back to 0 themselves. They rely on
            // 0 being the starting value.
            activeSlot = 0;

            switch (stateType) {
                case 1: {
                    Image img = GameUtil.images.loadImage(342329870620344L);
                    g.drawImage(img, centerX - (img.getWidth() >> 1), 22, 0);
                    // The right-aligned text appears only when the frame count is exactly 83 or
                    // 85.
                    if (getFrameCount() == 83 || getFrameCount() == 85) {
                        // Alignment is set on a shared sprite, so it is put back to 0 straight
                        // away. Leaving it changed would shift every later draw with that sprite.
                        sprites[0].alignment = 2;
                        sprites[0].drawTextId(g, screenWidth - 10, 6, 162);
                        sprites[0].alignment = 0;
                    }
                    break;
                }
                case 2: {
                    // Each credit row takes three ints starting at column 13; the first of them
                    // names the channel. Only channels 0 to 2 react to keys.
                    int channel = entry[13 + creditCount * 3];
                    if (channel == 0 || channel == 1 || channel == 2) {
                        // Key 8 raises the value and key 4 lowers it, in steps of 10, clamped to
                        // 0..100. For example, 95 + 10 = 105 is clamped to 100.
                        if (GameUtil.pressedKey == 8 && channelVolumes[channel] < 100) {
                            // Channels 1 and 2 exclude each other. Changing either one zeroes the
                            // other, so at most one of them is ever non-zero after a change.
                            if (channel == 1) {
                                channelVolumes[2] = 0;
                            } else if (channel == 2) {
                                channelVolumes[1] = 0;
                            }

                            channelVolumes[channel] += 10;
                            if (channelVolumes[channel] > 100) {
                                channelVolumes[channel] = 100;
                            }

                            if (channel == 0) {
                                // Only a change to channel 0 calls setLayer(0).
                                instance.setLayer(0);
                            }
                        }

                        if (GameUtil.pressedKey == 4 && channelVolumes[channel] > 0) {
                            if (channel == 1) {
                                channelVolumes[2] = 0;
                            } else if (channel == 2) {
                                channelVolumes[1] = 0;
                            }

                            channelVolumes[channel] -= 10;
                            if (channelVolumes[channel] < 0) {
                                channelVolumes[channel] = 0;
                            }

                            if (channel == 0) {
                                instance.setLayer(0);
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    // The title is appended to text 145 only once. Without the flag, every repaint
                    // would append it again and the text would keep growing.
                    if (!isLoaded) {
                        byte[] marker = new byte[]{36};
                        ResourceLoader.texts[145].append(GameUtil.title.toUpperCase().getBytes(), marker);
                        isLoaded = true;
                    }

                    int top = cursorX + scrollOffset;
                    if (0 == 0) {
                        Image img = GameUtil.images.loadImage(343102500170790L);
                        int imageY = drawBlock(g, ResourceLoader.texts[145].data, top, 0, bonusPoints, img.getHeight());
                        // The clip cuts the image off at height bonusPoints while it scrolls. The
                        // full-screen clip must be restored afterwards or later draws would be cut
                        // too.
                        g.setClip(0, 0, screenWidth, bonusPoints);
                        g.drawImage(img, centerX - (img.getWidth() >> 1), imageY, 0);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    } else {
                        drawBlock(g, ResourceLoader.texts[145].data, top, 0, bonusPoints, 0);
                    }

                    // Each pressed key is matched against the stored key sequence
                    if (GameUtil.pressedKey != 0) {
                        // angleDeg is the number of keys matched so far in bounds. A match
                        // advances it and consumes the key. A miss resets it to 0 without
                        // consuming the key, and that key is not tested against the first entry.
                        if (GameUtil.lastKey == bounds[angleDeg]) {
                            ++angleDeg;
                            GameUtil.pressedKey = 0;
                        } else {
                            angleDeg = 0;
                        }
                    }

                    // The whole sequence has been entered. The counter is reset so the unlocks
                    // fire only once per complete entry.
                    if (angleDeg == bounds.length) {
                        GameUtil.setBanner(8, 16711680);
                        bgState.unlockAll();
                        bgState.unlockExtras();
                        bgState.unlockRewards();
                        angleDeg = 0;
                        flashing = true;
                    }
                    break;
                }
                case 4: {
                    int top = cursorX + scrollOffset;
                    drawText(g, ResourceLoader.texts[152 + pageIndex].data, top, 0);
                    break;
                }
                case 11: {
                    int selected = background.selected;
                    int level = background.level;
                    int value = background.itemValue(selected, level);
                    activeSlot = 1;
                    int y = sprites[activeSlot].drawWrapped(g, screenWidth, 30, ResourceLoader.texts[background.iconIndex(selected)].data, colorBytes, 200, false);
                    activeSlot = 0;
                    CString levelText = new CString(ResourceLoader.texts[139].data);
                    levelText.append(new String(new StringBuffer().append("").append(level + 1).toString()).getBytes(), byteBuffer);
                    levelText.append((new String(new StringBuffer().append("").append(background.countOf(selected)).toString())).getBytes(), byteBuffer);
                    drawItem(g, levelText, y);
                    drawOverlay(g, value);
                    activeSlot = 1;
                    drawItem(g, ResourceLoader.texts[91 + value], 155);
                    activeSlot = 0;
                    // The name line sits one pixel more than charSpacing below the fixed line at
                    // 155.
                    int nameY = 155 + (charSpacing + 1);
                    drawItem(g, ResourceLoader.texts[35 + background.kindAt(selected, level)], nameY);
                    break;
                }
                case 20: {
                    int item = getFrameValue(2);
                    drawOverlay(g, item);
                    hidden = bgState.isFlagged(item);
                    drawList(g, margins[4], 40, item);
                    break;
                }
                case 21:
                    drawIcon(g, getFrameValue(2));
                    hidden = bgState.isLocked(getFrameValue(2));
                    if (bgState.mode == 1) {
                        isPaused = bgState.isVisible(getFrameValue(2));
                        if (isPaused) {
                            sprites[0].drawCaption(g, margins[4], 45, ResourceLoader.texts[39]);
                        }
                    }
                    break;
                case 22: {
                    activeSlot = 1;
                    drawItem(g, ResourceLoader.texts[getFrameValue(0)], 60);
                    int y = 60 + (charSpacing << 1);
                    activeSlot = 0;
                    int item = getFrameValue(2);
                    hidden = background.isActive(item);
                    CString levelText = new CString(ResourceLoader.texts[134].data);
                    levelText.append((new String(new StringBuffer().append("").append(bgState.levelOf(item)).toString())).getBytes(), byteBuffer);
                    levelText.append((new String(new StringBuffer().append("").append(bgState.costOf(item)).toString())).getBytes(), byteBuffer);
                    drawItem(g, levelText, y);
                    // Level dots, centred as a group
                    Image dot = GameUtil.images.loadImage(343164874696633L);
                    int dotY = y + (lineGap << 1);

                    for (int n = 0; n < item + 1; ++n) {
                        // The addition binds before the shift, so the whole group width is halved,
                        // not only the last term.
                        g.drawImage(dot, centerX - (dot.getWidth() + item * (dot.getWidth() >> 1) >> 1) + n * (dot.getWidth() >> 1), dotY, 0);
                    }
                    // item indexes chestIcons directly, so it must be within that array's length.
                    drawChestIcon(g, chestIcons[item]);
                    break;
                }
                case 23: {
                    int item = getFrameValue(2);
                    int slot = 0;
                    int y = 70;
                    activeSlot = 1;
                    sprites[activeSlot].drawWrapped(g, screenWidth, 40, ResourceLoader.texts[getFrameValue(0)].data, colorBytes, 200, false);
                    activeSlot = 0;
                    Image slotImage = GameUtil.images.loadImage(342845590854393L);
                    // Item slots: filled ones use the second sprite, empty ones the first
                    for (; slot < bgState.countOf(item); ++slot) {
                        g.drawImage(slotImage, 25, y + 4, 0);
                        // Slots below filledOf(item) count as filled.
                        if (bgState.filledOf(item) > slot) {
                            sprites[2].drawIndexed(g, 29, y + 4, slot + 1, 1);
                        } else {
                            sprites[1].drawIndexed(g, 29, y + 4, slot + 1, 1);
                        }

                        y += 3;
                        sprites[0].drawTextId(g, 40, y, Background2.iconOf(bgState.itemValue(item, slot)));
                        CString valueText = new CString(ResourceLoader.texts[42].data);
                        valueText.append(new String(new StringBuffer().append("").append(bgState.valueAt(item, slot)).toString()).getBytes(), byteBuffer);
                        sprites[0].drawCaption(g, 40 + sprites[0].measure(ResourceLoader.texts[Background2.iconOf(bgState.itemValue(item, slot))]), y, valueText);
                        int kindY = y + (lineGap - 1);
                        sprites[0].drawLabel(g, 45, kindY, ResourceLoader.texts[35 + bgState.kindAt(item, slot)].data);
                        y = kindY + (lineGap + 1);
                    }

                    CString levelText = new CString(ResourceLoader.texts[134].data);
                    levelText.append((new String(new StringBuffer().append("").append(bgState.extra(item)).toString())).getBytes(), byteBuffer);
                    levelText.append((new String(new StringBuffer().append("").append(bgState.totalOf(item)).toString())).getBytes(), byteBuffer);
                    sprites[0].drawCaption(g, 15, 132, levelText);
                    int descY = 132 + lineGap;
                    CString description = new CString(ResourceLoader.texts[bgState.typeOf(item)].data);
                    description.append(ResourceLoader.texts[100 + bgState.sizeOf(item)].data, byteBuffer);
                    sprites[activeSlot].drawWrapped(g, 15, descY, description.data, colorBytes, 200, true);
                    // The same flag hides the bonus icon here and shows the banner after the
                    // switch.
                    hidden = background.isOwned(item);
                    if (!hidden) {
                        drawBonusIcon(g, 143, 107, bgState.styleOf(item));
                    }

                    drawChestIcon(g, cellTable[bgState.variant][item][0]);
                    break;
                }
                case 24: {
                    int selected = background.selected;
                    activeSlot = 1;
                    int y = sprites[activeSlot].drawWrapped(g, screenWidth, 40, ResourceLoader.texts[background.iconIndex(selected)].data, colorBytes, 200, false) + 15;
                    activeSlot = 0;
                    CString levelText = new CString(ResourceLoader.texts[25].data);
                    levelText.append(new String(new StringBuffer().append("").append(background.getLevel()).toString()).getBytes(), byteBuffer);
                    int bonusY = sprites[activeSlot].drawWrapped(g, screenWidth, y, levelText.data, colorBytes, 200, false) + 5;
                    int bonus = background.getBonus(selected, background.getLevel());
                    // -1 means there is no bonus. A bonus is shown only when it is above the
                    // threshold.
                    if (bonus != -1 && bonus > background.threshold) {
                        drawBonusIcon(g, centerX - 11, bonusY, bonus);
                        CString bonusText = ResourceLoader.texts[77 + bonus];
                        int textY = bonusY + 32;
                        drawItem(g, bonusText, textY);
                        int noteY = textY + lineGap;
                        drawItem(g, ResourceLoader.texts[80], noteY);
                    }
                    break;
                }
                case 25:
                    sprites[0].drawWrapped(g, screenWidth, bottomY - (lineGap << 3), ResourceLoader.texts[62].data, colorBytes, 200, false);
                    break;
                case 34:
                    drawOverlay(g, bgState.subPage);
                    sprites[1].drawWrapped(g, screenWidth, screenHeight - (lineGap << 3), ResourceLoader.texts[91 + bgState.subPage].data, colorBytes, 200, false);
                    break;
                case 35:
                    drawIcon(g, bgState.extraIndex);
                    break;
                case 36: {
                    activeSlot = 1;
                    drawItem(g, ResourceLoader.texts[82 + bgState.rowCount], 60);
                    int y = 60 + (charSpacing << 1);
                    int n = 0;
                    activeSlot = 0;
                    Image dot = GameUtil.images.loadImage(343164874696633L);
                    int dotY = y + (lineGap << 1);

                    for (; n < bgState.rowCount + 1; ++n) {
                        // Same centred, half-overlapping dot layout as above, with rowCount + 1
                        // dots.
                        g.drawImage(dot, centerX - (dot.getWidth() + bgState.rowCount * (dot.getWidth() >> 1) >> 1) + n * (dot.getWidth() >> 1), dotY, 0);
                    }
                    break;
                }
                case 40: {
                    int rowHeight = lineGap + 2;
                    int left = margins[4];
                    int gap = screenWidth / 10;
                    int indent = screenWidth / 10;
                    int middle = centerX;
                    activeSlot = 0;
                    Background2 table = background;
                    drawValue(g, 37, 0);
                    sprites[0].drawLabel(g, indent + left + 5, 41, ResourceLoader.texts[51].data);
                    if (background.phase != 1) {
                        sprites[0].drawLabel(g, indent + gap + middle + gap - 3, 41, ResourceLoader.texts[148].data);
                    } else {
                        sprites[0].drawLabel(g, indent + gap + middle + gap - 3, 41, ResourceLoader.texts[138].data);
                    }

                    // The six rows start below the header line and advance by 2*rowHeight + 2
                    // each.
                    int y = 40 + (rowHeight + 4);

                    for (int row = 0; row < 6; ++row) {
                        drawValue(g, y - 3, 1);
                        // The highlight image is drawn only when the row holds the selected index
                        // and also has focus.
                        if (background.slots[row][0] == background.selectedIndex && Background2.focusIndex == row) {
                            g.drawImage(GameUtil.images.loadImage(280504664468960L), left, y, 0);
                        }

                        if (background.slots[row][0] == background.unlocked && Background2.focusIndex != row) {
                            sprites[0].drawCaption(g, 118, y + 2, ResourceLoader.texts[40]);
                        }

                        if (background.layoutMode != 2) {
                            if (background.slots[row][0] == background.unlocked && Background2.focusIndex != row) {
                                sprites[2].drawIndexed(g, left + 5, y, row + 1, 1);
                            } else {
                                sprites[1].drawIndexed(g, left + 5, y, row + 1, 1);
                            }
                        }

                        if (background.phase == 1) {
                            // Phase 1 draws the raw value with its own digit loop rather than
                            // drawNumber. The do-while makes 0 print as a single "0".
                            int value = (int) background.slots[row][1];
                            int x = indent + gap + middle + gap;
                            int digits = 0;
                            int width = 0;
                            int textY = y + 1;
                            AnimatedSprite sprite = sprites[activeSlot];

                            // Digits are collected in reverse, then drawn from the most significant one
                            do {
                                // Digits land least significant first; for example, 123 fills the
                                // scratch with 3, 2, 1. digitScratch must hold as many bytes as
                                // the longest value has digits.
                                digitScratch[digits++] = (byte) ((value % 10) + 48);
                                value /= 10;
                            } while (value != 0);

                            // Reading back from the end draws the most significant digit first.
                            // The summed glyph widths give the total width.
                            do {
                                --digits;
                                width += sprite.drawGlyph(g, x + width, textY, digitScratch[digits]);
                            } while (digits > 0);

                            // The rendered width is stored on the shared sprite for later callers.
                            sprite.drawWidth = width;
                        } else if (background.layoutMode == 3 && row >= 6 - background.limit) {
                            sprites[0].drawLabel(g, indent + gap + middle + gap - 3, y + 1, ResourceLoader.texts[21].data);
                        } else {
                            drawNumber(g, background.slots[row][1], indent + gap + middle + gap - 3, y + 1, 0);
                        }

                        sprites[0].drawCell(g, indent + left + 5, y, 90, rowHeight * 3, ResourceLoader.texts[100 + (int) table.slots[row][0]].data, colorBytes, 0);
                        y += (rowHeight << 1) + 2;
                        // Layout 2 outside phase 1 draws only the first row.
                        if (background.layoutMode == 2 && background.phase != 1) {
                            break;
                        }
                    }

                    drawValue(g, y - 3, 0);
                    // The elapsed time is shown only in layout 2 outside phase 1, after finished
                    // is set.
                    if (background.layoutMode == 2 && background.phase != 1 && background.finished) {
                        int timeY = y + (rowHeight << 1);
                        sprites[1].drawCenteredAt(g, screenWidth >> 1, timeY, ResourceLoader.texts[126].data);
                        drawNumber(g, deltaTime, (screenWidth >> 1) - 17, timeY + (rowHeight << 1), 0);
                    }
                    break;
                }
                case 42: {
                    drawOverlay(g, bgState.resultIndex);
                    int y = sprites[1].drawWrapped(g, screenWidth, 160, ResourceLoader.texts[91 + bgState.resultIndex].data, colorBytes, 200, false);
                    sprites[0].drawWrapped(g, screenWidth, y, ResourceLoader.texts[35 + bgState.layoutMode].data, colorBytes, 200, false);
                    drawList(g, margins[4], 40, bgState.resultIndex);
                    break;
                }
                case 50:
                    sprites[0].drawCenteredAt(g, centerX, anchorY[0] + margins[5] + lineGap * 3, ResourceLoader.texts[13].data);
                    break;
                case 51:
                    sprites[0].drawWrapped(g, screenWidth, anchorY[0] + margins[5] + lineGap, ResourceLoader.texts[149].data, colorBytes, 200, false);
                    break;
                case 60:
                    sprites[0].drawWrapped(g, screenWidth, anchorY[0] + margins[5] + lineGap, ResourceLoader.texts[161].data, colorBytes, 200, false);
                    break;
                case 61:
                    sprites[0].drawLabel(g, margins[4], 22, ResourceLoader.texts[162].data);
                    sprites[0].drawTextId(g, margins[4], 32, 163);
                    if (demoModeFlag == 2) {
                        sprites[1].drawWrapped(g, screenWidth, bottomY - 10, ResourceLoader.texts[168].data, colorBytes, 200, false);
                        // The current entry is changed in place, so columns 3 and 4 keep these
                        // values in entries after this paint.
                        entry[3] = 169;
                        entry[4] = -81;
                    } else {
                        entry[4] = 0;
                        sprites[0].drawWrapped(g, screenWidth, 50, ResourceLoader.texts[171].data, colorBytes, 200, false);
                        entry[3] = 0;
                    }
                    drawScreen(g);
                    break;
                case 62:
                    sprites[1].alignment = 1;
                    sprites[1].drawTextId(g, centerX, bottomY - 20, 162);
                    sprites[1].alignment = 0;
                    sprites[0].alignment = 1;
                    sprites[0].drawTextId(g, centerX, bottomY, 166);
                    sprites[0].alignment = 0;
                    drawScreen(g);
                    break;
                default:
                    break;
            }

            // The banner is drawn last, over whatever the case drew. It leaves activeSlot at 1
            // until the next paint resets it.
            if (hidden) {
                Image banner = GameUtil.images.loadImage(342587294067692L);
                g.drawImage(banner, centerX - (banner.getWidth() >> 1), 108, 0);
                activeSlot = 1;
                drawItem(g, ResourceLoader.texts[137], 109);
                Image mark = GameUtil.images.loadImage(342716111745224L);
                g.drawImage(mark, screenWidth - mark.getWidth() - 10, 103, 0);
            }

            restoreLimit();
        }
    }

}
