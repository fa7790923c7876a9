package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite implements MessageListener {
    public static final long[] colorKeys;
    public static final int[] bonusIndices;
    public static final int[] channelMap;
    public static final int[][] frameTable;
    public static final int[][][] frameTables;
    public static final byte[][] presets = {{35, 25, 70, 60, 0}, {35, 30, 65, 60, 0}, {45, 55, 60, 40, 1},
            {55, 50, 55, 40, 1}, {70, 75, 35, 70, 2}, {75, 75, 30, 80, 2}, {90, 90, 90, 90, 2}};
    public static int[] coinPositions;
    public static boolean active;
    public static int[][] entries;
    public static boolean dirty;
    public static int cellSize;
    public static int creditCount;
    public static int currentIndex;
    public static int[] margins;
    public static int centerX;
    public static int screenHeight;
    public static int screenWidth;
    public static int frameIndex;
    public static int bottomY;
    public static int activeSlot;
    public static AnimatedSprite soundSprite;
    public static AnimatedSprite[] sprites;
    private int[] bounds;
    private float scale;
    private Image sheet;
    private float[] transform;
    private short[] animKeys;
    public int charWidth;
    public int dirtyCount;
    public Image backdrop;
    public int frameCount;
    public byte[] frameCache;
    public MeshBuilder meshBuilder;
    public int[] triangleIndices;
    public float halfSize;
    public MaterialHolder material;

    // draws the elapsed time as MM:SS.hh
    public static void drawTime(Graphics g, long elapsed, int x, int y, int fontIdx) {
        AnimatedSprite f = sprites[fontIdx];
        // Dividing by 10 gives hundredths, so elapsed is in thousandths of a second. Glyphs are
        // ASCII codes: 48 is '0', 58 is ':', 46 is '.'.
        long frames = elapsed / 10;
        long minutes = frames / 6000;
        long seconds = frames / 100 - minutes * 60;
        // Minutes wrap at 100 so the field stays two digits.
        long shownMinutes = minutes % 100;
        x += f.drawGlyph(g, x, y, (byte) (shownMinutes / 10 + 48));
        x += f.drawGlyph(g, x, y, (byte) (shownMinutes % 10 + 48));
        x += f.drawGlyph(g, x, y, (byte) 58);
        x += f.drawGlyph(g, x, y, (byte) (seconds / 10 + 48));
        x += f.drawGlyph(g, x, y, (byte) (seconds % 10 + 48));
        x += f.drawGlyph(g, x, y, (byte) 46);
        // Example: elapsed 754321 gives frames 75432, minutes 12, seconds 34 and frac 32, drawn as
        // 12:34.32.
        long frac = frames - seconds * 100 - minutes * 6000;
        // The inner call draws the tenths digit, and its returned width places the hundredths
        // digit.
        f.drawGlyph(g, x + f.drawGlyph(g, x, y, (byte) (frac / 10 + 48)), y, (byte) (frac % 10 + 48));
    }

    public static void drawMessage(Graphics g, CString text, int pivotY) {
        sprites[activeSlot].drawCentered(g, screenWidth, pivotY, text.bytes);
    }

    public void drawProgress(Graphics g, int percent, boolean showLabel, boolean showBar) {
        int barX = margins[4];
        int barY = (screenHeight - margins[5]) - 4;
        // The bar keeps the same margin, margins[4], on both sides.
        int barW = (screenWidth - barX) - barX;
        g.setColor(margins[8]);
        // The outline is one pixel larger than the 3 px fill on every side.
        g.drawRect(barX - 1, barY - 1, barW + 1, 4);
        g.setColor(10526880);
        // Integer division; percent over 100 draws past the outline. A barW of 100 at 37 percent
        // fills 37 px.
        g.fillRect(barX, barY, (barW * percent) / 100, 3);
        if (sprites != null && sprites[0] != null && ResourceLoader.texts != null && showLabel) {
            // activeSlot is forced to 0 for the label; saveLimit and restoreLimit bracket that
            // change and must stay paired.
            saveLimit();
            activeSlot = 0;
            int labelGap = sprites[activeSlot].textWidth(ResourceLoader.texts[7]) + 4;
            if (showBar) {
                g.setColor(0);
                g.fillRect(screenWidth - (labelGap + 1), barY - 9, (labelGap - barX) + 1, 7);
            }
            sprites[activeSlot].drawText(g, screenWidth - labelGap, barY - 12, ResourceLoader.texts[7]);
            restoreLimit();
        }
    }

    /**
     * The lowest and highest set bits of pressed bound the language list. Returns -1 while open, 0
     * on the 512 key, and 1 once a language is picked, storing its index in assets.selected.
     */
    public int updateLanguageMenu(Graphics g, int pressed, int released) {
        String[] menuTitle = new String[]{"English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol", "Dutch", "Portuguese"};
        String[] confirmLabels = new String[]{"SELECT", "SELECT.", "SEL.", "AUSW.", "SELEC.", "", ""};
        String[] cancelLabels = new String[]{"EXIT", "QUITTER", "ESCI", "BEENDEN", "SALIR", "", ""};
        int first = ResourceLoader.lowestSetBit(pressed);
        int last = ResourceLoader.highestSetBit(pressed);
        // Drawing happens only when GameUtil.dirty is set, and clears it; input is handled on
        // every call.
        if (GameUtil.dirty) {
            GameUtil.dirty = false;
            Font font2 = Font.getFont(64, 0, 8);
            int lineHeight = font2.getHeight();
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int boxW = screenWidth - 8;
            int boxY = (bottomY - lineHeight) - ((last * (lineHeight + 4)) >> 1);
            g.setFont(font2);
            for (int i = first; i <= last; i++) {
                if (ResourceLoader.isSelectable(pressed, i)) {
                    int col = 0;
                    int w = g.getFont().stringWidth(menuTitle[i]);
                    int boxX = (screenWidth - w) >> 1;
                    if (frameIndex == i) {
                        col = 16776960;
                        g.setColor(0);
                        g.setColor(5263440);
                        g.fillRoundRect(4, boxY - 3, boxW, lineHeight + 6, 16, 16);
                        g.setColor(16777215);
                        g.fillRoundRect(5, boxY - 2, boxW - 2, lineHeight + 4, 16, 16);
                        g.setColor(22708);
                        g.fillRoundRect(6, boxY - 1, boxW - 4, lineHeight + 2, 16, 16);
                    }
                    g.setColor(col);
                    g.drawString(menuTitle[i], boxX, boxY, 0);
                    boxY += lineHeight + 4;
                }
            }
            g.setColor(0);
            // frameIndex indexes these seven-entry tables, so it must stay within 0..6; the last
            // two languages have empty soft-key labels.
            g.drawString(confirmLabels[frameIndex], confirmX(), confirmY(), 0);
            g.drawString(cancelLabels[frameIndex], drawExitX(g, cancelLabels[frameIndex]), exitY(), 0);
        }
        if (GameUtil.navAction == 1) {
            // released is compared whole here, so 1 and 2 move the selection only when no other
            // bit is set.
            switch (released) {
                case 1:
                    GameUtil.navAction = 0;
                    // These loops have no bound of their own; they rely on isSelectable being true
                    // at some index down to first, or up to last.
                    if (frameIndex > first) {
                        // skip languages that are not available
                        while (!ResourceLoader.isSelectable(pressed, --frameIndex)) {
                        }
                    }
                    break;
                case 2:
                    GameUtil.navAction = 0;
                    if (frameIndex < last) {
                        while (!ResourceLoader.isSelectable(pressed, ++frameIndex)) {
                        }
                    }
                    break;
            }
        }
        // Bit 16 or 256 confirms and bit 512 cancels; confirm wins when both are set.
        if ((released & 16) != 16 && (released & 256) != 256) {
            if ((released & 512) == 512) {
                GameUtil.pendingKey = 0;
                GameUtil.navAction = 0;
                return 0;
            }
            return -1;
        }
        GameUtil.pendingKey = 0;
        GameUtil.navAction = 0;
        GameUtil.assets.selected = frameIndex;
        return 1;
    }

    /**
     * Same key handling as the language menu, but read from pressed; returns 50 on confirm, 0 on
     * cancel and -1 otherwise.
     */
    public int updateAudioPrompt(Graphics g, int pressed) {
        String[] promptText = new String[]{"Enable Audio?", "Activer l'Audio?", "Attiva l'Audio?", "Ton anschalten?", "\u00bfPermitir Sonido?", "", ""};
        String[] confirmLabels = new String[]{"Yes", "Oui", "S\u00ec", "Ja", "S\u00ed", "", ""};
        String[] cancelLabels = new String[]{"No", "Non", "No", "Nein", "No", "", ""};
        if (GameUtil.dirty) {
            GameUtil.dirty = false;
            Font font2 = Font.getFont(64, 0, 8);
            font2.getHeight();
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int cardX = centerX - 32;
            int cardY = bottomY - 48;
            int iconY = cardY + 2;
            g.setColor(5263440);
            g.fillRoundRect(cardX - 1, cardY - 1, 66, 66, 16, 16);
            g.setColor(16777215);
            g.fillRoundRect(cardX, cardY, 64, 64, 16, 16);
            g.setColor(22708);
            g.fillRoundRect(cardX + 2, cardY + 2, 60, 60, 16, 16);
            // music note: shadow first, then the same shape in white shifted up and left
            g.setColor(5263440);
            g.fillArc(cardX + 12, iconY + 36, 16, 16, 0, 360);
            g.fillArc(cardX + 36, iconY + 32, 16, 16, 0, 360);
            g.drawLine(cardX + 12 + 8, iconY + 36 + 8, (cardX + 12) + 16, iconY + 36 + 8);
            g.drawLine((cardX + 36) + 8, iconY + 32 + 8, (cardX + 36) + 16, iconY + 32 + 8);
            g.fillRect(cardX + 24, iconY + 12, 4, 34);
            g.fillRect(cardX + 24, iconY + 12, 24, 4);
            g.fillRect(cardX + 48, iconY + 12, 4, 26);
            int textOffset = iconY - 2;
            g.setColor(16777215);
            // The white copy sits 2 px left of and 2 px above the shadow.
            int sourceShapeX = cardX - 2;
            int textY = textOffset + 36;
            g.fillArc(sourceShapeX + 12, textY, 16, 16, 0, 360);
            g.fillArc(sourceShapeX + 36, textOffset + 32, 16, 16, 0, 360);
            g.fillRect(sourceShapeX + 24, textOffset + 12, 4, 34);
            g.fillRect(sourceShapeX + 24, textOffset + 12, 24, 4);
            g.fillRect(sourceShapeX + 48, textOffset + 12, 4, 26);
            g.setFont(font2);
            g.setColor(0);
            g.drawString(promptText[frameIndex], (screenWidth - g.getFont().stringWidth(promptText[frameIndex])) >> 1, textOffset + 72, 0);
            // Soft-key labels are shown only while audio has not been set.
            if (!GameUtil.isAudioSet()) {
                g.setColor(0);
                g.drawString(confirmLabels[frameIndex], confirmX(), confirmY(), 0);
                g.drawString(cancelLabels[frameIndex], drawExitX(g, cancelLabels[frameIndex]), exitY(), 0);
            }
        }
        if ((pressed & 16) != 16 && (pressed & 256) != 256) {
            if ((pressed & 512) == 512) {
                GameUtil.pendingKey = 0;
                GameUtil.navAction = 0;
                return 0;
            }
            return -1;
        }
        GameUtil.pendingKey = 0;
        GameUtil.navAction = 0;
        return 50;
    }

    /**
     * index must be 0..3, the number of pairs in sizes.
     */
    private void drawSelectionIcon(Graphics g, int index) {
        Image icon = GameUtil.assets.loadImage(281783542118236L);
        int frameY = bottomY - 25;
        // pairs of source x and width in the icon strip
        int[] sizes = new int[]{0, 31, 31, 34, 65, 21, 86, 77};
        int cellW = sizes[(index << 1) + 1];
        int cellX = centerX - (cellW >> 1);
        // Clipping to one cell and shifting the strip left by its source x shows only that icon.
        // The clip is then reset to the full screen, not to the caller's clip.
        g.setClip(cellX, frameY, cellW, 36);
        g.drawImage(icon, cellX - sizes[index << 1], frameY, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        // charWidth remembers the last index shown, so each sound plays once per change rather
        // than on every frame.
        if (charWidth != index) {
            switch (index) {
                case 0:
                    soundSprite.playSoundSlot(19);
                    break;
                case 1:
                    soundSprite.playSoundSlot(18);
                    break;
                case 2:
                    soundSprite.playSoundSlot(17);
                    break;
                case 3:
                    soundSprite.playSoundSlot(20);
                    break;
            }
            charWidth = index;
        }
    }

    private void drawArrows(Graphics g, int left, int top, int width) {
        Image arrow = GameUtil.assets.loadImage(342394625779990L);
        // the arrow strip holds enabled left/right, then disabled left/right, 17 px each
        int leftX;
        int leftShift;
        // The left arrow is disabled when creditCount is 0, and the right one from
        // entries[currentIndex][8] - 1 on. Each arrow sits 5 px outside the span from left to left
        // + width.
        if (creditCount != 0) {
            leftX = left - 17;
            leftShift = 5;
            g.setClip(left - 17 - 5, top, 17, 19);
        } else {
            leftShift = 34;
            leftX = left - 17 - 5;
            g.setClip(left - 17 - 5, top, 17, 19);
        }
        // Shifts of 5 and 34 (left) and 17 and 51 (right) pick source x 0, 34, 17 and 51 within
        // the clip at left - 22 or left + width + 5.
        g.drawImage(arrow, leftX - leftShift, top, 0);
        int rightX;
        int rightShift;
        if (creditCount < entries[currentIndex][8] - 1) {
            rightX = left + width + 5;
            rightShift = 17;
            g.setClip(left + width + 5, top, 17, 19);
        } else {
            rightShift = 51;
            g.setClip(left + width + 5, top, 17, 19);
            rightX = left + width + 5;
        }
        g.drawImage(arrow, rightX - rightShift, top, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void drawFrame(Graphics g, int x, int y, int frame, int transform) {
        if (this.sheet != null) {
            // Frames at or past frameCount wrap with modulo and negatives clamp to 0. With
            // frameCount 0, any non-negative frame divides by zero, so a sheet needs at least one
            // frame.
            if (frame < this.frameCount) {
                if (frame < 0) {
                    frame = 0;
                }
            } else {
                frame %= this.frameCount;
            }
            // Six shorts per frame from index 1: source x, y, width, height, then the anchor
            // offsets subtracted from the draw position.
            int ptr = 1 + 6 * frame;
            int next = ptr + 1;
            short srcX = this.animKeys[ptr];
            // -2 marks a frame built from up to five other frames, ended by -1
            if (srcX == -2) {
                int part = next;
                while (part < next + 6 - 1) {
                    short subFrame = this.animKeys[part];
                    if (subFrame == -1) {
                        return;
                    }
                    part++;
                    // Sub-frames are drawn at the same point and always untransformed, whatever
                    // transform this call got.
                    drawFrame(g, x, y, subFrame, 0);
                }
                return;
            }
            int srcY = this.animKeys[next];
            short srcW = this.animKeys[next + 1];
            short srcH = this.animKeys[next + 2];
            int dstX = x - this.animKeys[next + 3];
            int dstY = y - this.animKeys[next + 4];
            int texW = this.sheet.getWidth();
            int texH = this.sheet.getHeight();
            int offX;
            int offY;
            int clipW;
            int clipH;
            // offX and offY locate the cell inside the image drawn from; for 8192 with a 128 px
            // wide sheet, srcX 10 and srcW 20 give offX 98.
            switch (transform) {
                case 90:
                    offX = srcY;
                    offY = texW - srcX - srcW;
                    clipW = srcH;
                    clipH = srcW;
                    break;
                case 180:
                    offX = texW - srcX - srcW;
                    offY = texH - srcY - srcH;
                    clipW = srcW;
                    clipH = srcH;
                    break;
                case 270:
                    offX = texH - srcY - srcH;
                    offY = srcX;
                    clipW = srcH;
                    clipH = srcW;
                    break;
                case 8192:
                    offX = texW - srcX - srcW;
                    offY = srcY;
                    clipW = srcW;
                    clipH = srcH;
                    break;
                case 8282:
                    offX = texH - srcY - srcH;
                    offY = texW - srcX - srcW;
                    clipW = srcH;
                    clipH = srcW;
                    break;
                case 8462:
                    offX = srcY;
                    offY = srcX;
                    clipW = srcH;
                    clipH = srcW;
                    break;
                case 16384:
                    offX = srcX;
                    offY = texH - srcY - srcH;
                    clipW = srcW;
                    clipH = srcH;
                    break;
                default:
                    offX = srcX;
                    offY = srcY;
                    clipW = srcW;
                    clipH = srcH;
                    break;
            }
            // clipRect only narrows the current clip, so the caller's clip is saved here and set
            // back after drawing; otherwise later drawing would stay limited to this cell.
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            g.clipRect(dstX, dstY, clipW, clipH);
            Image src;
            // Every non-zero transform draws from the same copy, created once with transform 2 and
            // then kept in backdrop.
            if (transform != 0) {
                // mirrored copy of the sheet, made on first use
                if (this.backdrop == null) {
                    this.backdrop = Image.createImage(this.sheet, 0, 0, this.sheet.getWidth(), this.sheet.getHeight(), 2);
                }
                src = this.backdrop;
            } else {
                src = this.sheet;
            }
            // Anchor 20 is TOP|LEFT; shifting by the cell offset puts that cell at dstX, dstY
            // inside the clip.
            g.drawImage(src, dstX - offX, dstY - offY, 20);
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }
    }

    // the low 10 bits of the first entry hold the frame count; the top bits mark a packed format
    public void setFrames(Image tex, short[] data) {
        this.sheet = tex;
        short desc = data[0];
        // A descriptor with no bits above the low ten is an unpacked table, kept as the same array
        // rather than copied, so later changes to it show up in drawFrame.
        if ((desc & 0x3ff) == desc) {
            this.animKeys = data;
            this.frameCount = data[0];
            return;
        }
        this.frameCount = desc & 0x3ff;
        this.animKeys = new short[1 + 6 * this.frameCount];
        // Only format 2 is decoded; for any other packed format animKeys stays all zero at the
        // right size. Slot 0 is never filled, since drawFrame starts reading at index 1.
        if (desc >> 12 == 2) {
            boolean paired = ((desc >> 11) & 1) == 1;
            int y = 0;
            int x = 1;
            while (y < this.frameCount) {
                // A -1 in the packed data is an empty frame: it takes one short and leaves that
                // frame's six slots zero.
                if (data[x] != -1) {
                    int dx = 1 + 6 * y;
                    // Composite frames (-2) are copied as six raw shorts even in paired mode, so
                    // their sub-frame list keeps full short values.
                    if (paired && data[x] != -2) {
                        // two byte values per short, offsets stored biased by 128
                        this.animKeys[dx] = (short) ((data[x] >> 8) & 0xff);
                        this.animKeys[dx + 1] = (short) (data[x] & 0xff);
                        this.animKeys[dx + 2] = (short) ((data[x + 1] >> 8) & 0xff);
                        this.animKeys[dx + 3] = (short) (data[x + 1] & 0xff);
                        // Example: 0x8A7E decodes to anchor x 10 and anchor y -2, so packed
                        // anchors range from -128 to 127 while source rectangles stay within 0 to
                        // 255.
                        this.animKeys[dx + 4] = (short) (((data[x + 2] >> 8) & 0xff) - 128);
                        this.animKeys[dx + 5] = (short) ((data[x + 2] & 0xff) - 128);
                        x += 3;
                    } else {
                        this.animKeys[dx] = data[x];
                        this.animKeys[dx + 1] = data[x + 1];
                        this.animKeys[dx + 2] = data[x + 2];
                        this.animKeys[dx + 3] = data[x + 3];
                        this.animKeys[dx + 4] = data[x + 4];
                        this.animKeys[dx + 5] = data[x + 5];
                        x += 6;
                    }
                } else {
                    x++;
                }
                y++;
            }
        }
    }

    /**
     * Builds one quad per frame; frameCount and material are not set here and must already be set
     * by the four-argument constructor.
     */
    public AnimatedSprite(int frames, MaterialHolder mat, long primaryKey, long secondaryKey, byte minU, byte minV, byte maxU, byte maxV) {
        this(frames, mat, primaryKey, secondaryKey);
        this.meshBuilder = new AlignedGroup(this, frames * 4);
        this.halfSize = 0.5f;
        this.transform = new float[3];
        this.scale = 1.0f;
        int s = 0;
        // Twelve shorts per frame: x, y, z for four corners, with z always 0.
        this.animKeys = new short[this.frameCount * 12];
        int vertex = 0;
        // one quad of four corner vertices per frame
        for (; s < this.frameCount * 12; s += 12) {
            // The cast truncates toward zero, so with halfSize 0.5 and scale 1 each corner value
            // here is 0.
            this.animKeys[s + 0] = (short) (int) (-this.halfSize * this.scale);
            this.animKeys[s + 1] = (short) (int) (-this.halfSize * this.scale);
            this.animKeys[s + 2] = 0;
            this.animKeys[s + 3] = (short) (int) (this.halfSize * this.scale);
            this.animKeys[s + 4] = (short) (int) (-this.halfSize * this.scale);
            this.animKeys[s + 5] = 0;
            this.animKeys[s + 6] = (short) (int) (-this.halfSize * this.scale);
            this.animKeys[s + 7] = (short) (int) (this.halfSize * this.scale);
            this.animKeys[s + 8] = 0;
            this.animKeys[s + 9] = (short) (int) (this.halfSize * this.scale);
            this.animKeys[s + 10] = (short) (int) (this.halfSize * this.scale);
            this.animKeys[s + 11] = 0;
        }
        this.triangleIndices = new int[this.frameCount * 6];
        // a single triangle strip; repeated indices join the quads through degenerate triangles
        for (int i = 0; i < this.frameCount * 6; i += 6) {
            this.triangleIndices[i] = vertex;
            this.triangleIndices[i + 1] = vertex + 1;
            this.triangleIndices[i + 2] = vertex + 2;
            this.triangleIndices[i + 3] = vertex + 3;
            this.triangleIndices[i + 4] = vertex + 3;
            this.triangleIndices[i + 5] = vertex + 4;
            vertex += 4;
        }
        // For the last quad v+4 would point one past the final vertex (frameCount*4), so the
        // closing index is set to 0; with frameCount 2 the strip is 0,1,2,3,3,4,4,5,6,7,7,0.
        this.triangleIndices[this.triangleIndices.length - 1] = 0;
        this.meshBuilder.configure(true, this.transform, this.scale, false, null, 0.0078125f);
        this.meshBuilder.setVertices(this.animKeys, 0, this.frameCount * 4);
        this.meshBuilder.setIndices(this.triangleIndices, new int[]{this.triangleIndices.length});
        // All-zero bounds mean the full range, 0..127 on both axes.
        if (minU == 0 && maxU == 0 && minV == 0 && maxV == 0) {
            maxU = 127;
            maxV = 127;
        }
        this.frameCache = new byte[8 * this.frameCount];
        setUvRange(minU, minV, maxU, maxV);
        this.meshBuilder.setMaterial(this.material);
    }
}
