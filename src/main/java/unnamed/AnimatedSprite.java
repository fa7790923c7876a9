/*
 * Draws the game's bitmap-font text, menu screens, race HUD and result tables, and also hosts
 * sound, vibration and a camera-facing particle emitter; each instance takes one of these roles
 * from the constructor used. Menus are rows of the shared entries table: updateMenu reads keys,
 * moves selectedItem and animates the highlight and row slide-in, performAction hands codes of 0
 * or more to selectPanel and negative ones to dispatchAction, and paint redraws header, item list,
 * screen body and soft keys only while RallyCanvas.repaintPending is set. All text goes through
 * the font sprites in sprites, picked by activeSlot, which measure and draw glyphs from a linked
 * frame sheet through drawFrame. Most menu state is static and shared, so setup and initFonts must
 * both run before initLayout and any drawing, initSound before any sound call, and createHudLabels
 * before paintHud.
 */
package unnamed;

import Coral.Math.Float.crlV4;
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Node;
import javax.microedition.midlet.MIDlet;

// Renders bitmap-font text and the menu screens
/**
 * Holds mostly static state shared by every screen, plus per-instance text drawing settings.
 * Instances live in sprites, and activeSlot picks which one the helper draw calls use.
 * HUD, menu and result drawing. Most state is static and shared by every instance; sprites[0] and
 * sprites[1] must be loaded before any of these methods run.
 * Drives the menu panels, their cursor highlight and fade animation, the animated background and
 * the stage point table; nearly all of its state is static and shared.
 * Each object plays one role, picked by its constructor: the menu and HUD object ui (four
 * booleans), the sound object sound (none), the race HUD player (five), a bitmap font (six), a
 * sprite sheet (seven) and a particle emitter (the int, MaterialHolder, long, long ones).
 */
public final class AnimatedSprite implements MessageListener
{
   public static final long[] colorKeys;
   public static final int[][] barColors;
   public static final byte[] byteBuffer;
   public static final int[] bonusIndices;
   public static final int[][] frameTable;
   /**
    * One row per car picture shown by drawIcon, indexed 0 to 6 like its image keys; drawIcon reads
    * only field 4 of a row, a value 0 to 2 that picks one of texts 85 to 87.
    */
   public static final byte[][] layoutTable =
   {
      {35, 25, 70, 60, 0},
      {35, 30, 65, 60, 0},
      {45, 55, 60, 40, 1},
      {55, 50, 55, 40, 1},
      {70, 75, 35, 70, 2},
      {75, 75, 30, 80, 2},
      {90, 90, 90, 90, 2},
   };
    /**
     * Quarter-wave sine table, filled in the static block; setup unfolds it into the full
     * angleTable.
     */
    public static final short[] shortTable;
    public static final long[] cellFlags;
    /**
     * Map resource keys, indexed by the stage number that loadStage receives.
     */
    public static final long[] stageKeys;
    public static final byte[] charMap;
    /**
     * Sound slot to channelVolumes index; playSound only plays a slot whose channel volume is not
     * 0.
     */
    public static final int[] channelMap;
    /**
     * Maps a cup index 0 to 2 to the drawChestIcon index for paintState's cup screen.
     */
    public static final int[] chestIcons;
    public static final int[][] rowTable;
    /**
     * Read by paintState's cup detail screen as cellTable[variant][item][0], the chest icon for
     * that cup.
     */
    public static final int[][][] cellTable;
    /**
     * Three colours per separator style, one per 1 px line of drawSeparator; style 0 and style 1
     * rows.
     */
    public static final int[][] separatorColors;
    public static final float[][] carTable;
    public static final long[] resourceIds;
    public static final int[] palette;
    public static final short[] offsetTable;
    public static final long[] spriteIds;
    public static final long[] iconIds;
    public static final int[] levelValues;
    /**
     * Shared output buffer of the short drawTime, so that call is not reentrant across threads.
     */
    public static final byte[] timeText;
    public static final int[] xPositions;
    public static final int[] yPositions;
    public static final int[] stepValues;
    /**
     * Menu screen rows; its row at currentIndex is patched by changeScreen and
     * dispatchAction(-70), so it must be the same table as entries for those edits to show.
     */
    public static final int[][] codeTable;
    public static final int[][][] frameTables;
    /**
     * Result picture per value of levels, shown by paintHud in mode 2 when the player did not
     * fail.
     */
    public static final long[] resultImageIds;
    public static final long[] resourceKeys;
    public static final long[] dataKeys;
    public static final int[] counters;
    public static final int[] menuItems;
    public static final long[] keyTable;
    public static final int[][] intGrid;
    /**
     * Follow-up sound slot per pace note, played by tick once the note's first sound has stopped.
     */
    public static final int[] indexTable;
    public static final long[] longKeys;
    public static final byte[] byteTable;
    public static final int[] intTable;
    public static final int[][] valueGrid;
    public static final long[] keyList;
    public static final long[][] modelIds;
    public static final long[] trackIds;
    public static final long[] overlayIds;
    public static final long[] chestIconIds;
    public static final int DEFAULT_LANGUAGE = 0;
   /**
    * Set by paintState for car screens in mode 1 to race.isNewCar, and cleared at the start of
    * every paintState call.
    */
   private static boolean isPaused;
   /**
    * Per-screen lock state written by paintState; while true, paintState draws the lock banner,
    * drawFooter hides the left soft key and actions -44 and -46 do nothing.
    */
   private static boolean hidden;
   // Scroll offset of the scrolling text list
   private static int scrollingListY;
   /**
    * Line pitch of font 0, copied by initLayout from sprites[0].charWidth.
    */
   private static int lineGap;
   /**
    * Line pitch of font 1, copied by initLayout from sprites[1].charWidth.
    */
   private static int charSpacing;
    /**
     * Ten bytes hold every decimal digit of a non-negative int for the points column of the
     * standings.
     */
    private static byte[] digitScratch = new byte[10];
    /**
     * Makes the about screen insert the application name into text 145 only once per run.
     */
    private static boolean isLoaded;
    /**
     * Set to -100 by clearBias; adjustFadeCounter raises it in steps of 10 up to 0.
     */
    private static int fadeCounter;
    /**
     * Help topic chosen by action -70; the help page draws text 152 + pageIndex.
     */
    private static int pageIndex;
    /**
     * Pre-rendered HUD labels for texts 16, 17 and 18; drawPanel picks one as label - 16.
     */
    private static Image[] labelImages;
    private static boolean stateFlag;
    /**
     * Hundreds, tens and ones of the speedometer value.
     */
    private static int[] digits = new int[3];
    private static int labelHeight;
    /**
     * While raceTime is below this, paintHud shows alternateTime instead of the live lap time;
     * scheduleAlternate sets it 3000 ms ahead.
     */
    private static long elapsedTime;
    private static long alternateTime;
    /**
     * Top-left corner of the mini map, set through setOffset and added to every point by drawTrack
     * and paintHud.
     */
    private static int mapLeft;
    private static int mapTop;
    /**
     * Horizontal shift added to the HUD panels, the speedometer and the mini map.
     */
    private static int hudOffsetX;
    private static int labelWidth;
    /**
     * Scratch text for drawIndexed: digits written by writeDecimal plus the ending 0.
     */
    private static byte[] saveBuffer = new byte[12];
   // Lower clip bound for wrapped text
   public static int textBottom;
   /**
    * Three values from initLayout: top of the list band, its height and the bottom margin used by
    * the list layouts.
    */
   public static int[] menuArea;
   public static boolean active;
   // Menu entries: each [.., title, footer, .., panel, .., .., item count, layout type, .., items...]
   public static int[][] entries;
   public static boolean dirty;
   // Upper clip bound for wrapped text
   public static int textTop;
   /**
    * Slide-in position per row, an angleTable index; a row is drawn 256 - angleTable[value] px
    * left of its place, so 20 gives 256 - 88 = 168 px and 90 gives 0.
    */
   public static int[] itemIndex;
   // Set when the "more below" arrow was drawn
   public static boolean canScrollDown;
   /**
    * 256 * sine for 0 to 449 degrees, built by setup; the extra 90 entries let angle + 90 look up
    * a cosine for any angle up to 359.
    */
   public static short[] angleTable = new short[450];
   /**
    * Cursor row within the current entry; getFrameValue and the list layouts read entry[11 +
    * selectedItem * 3 + column].
    */
   public static int selectedItem;
   /** Currently selected menu index */
   public static int currentIndex;
   /**
    * Twelve style values from setup; this class reads [4] as the side margin, [5] as the top
    * margin, [6] as the row count and [8] as the progress frame colour.
    */
   public static int[] uiStyle;
   // Set when the "more above" arrow was drawn
   public static boolean canScrollUp;
   // Volumes 0 to 2 (0 to 100), then the option switches 3 to 13 (0 or 1)
   public static int[] channelVolumes = {0, 0, 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0};
   public static int centerX;
   public static int screenHeight;
   public static int screenWidth;
   // Active sprite slot used for drawing
   public static int activeSlot;
   public static MIDlet midlet;
    public static Race race;
   // Sprite instances loaded from sprite sheet
   public static AnimatedSprite[] sprites;
    /**
     * Gates every mini-map draw; initFeatureFlags clears it when option channel 11 is 0, and
     * loadStage sets it again.
     */
    public static boolean autoPlay;
    public static byte[] flagBytes;
    /**
     * Set once the about screen's key sequence has been entered in full.
     */
    public static boolean flashing;
    /**
     * Vertical scroll of long texts, changed in steps of 4 by updateMenu and 0 after selectPanel;
     * below 0 means scrolled down, which shows the up arrow.
     */
    public static int scrollOffset;
    /**
     * 0, 1 or 2 from the ms-demoMode property, forced to 0 when no demo URL is given.
     */
    public static int demoModeFlag;
    /**
     * Half the screen height, set by setup and used as the vertical centre of pictures and
     * prompts.
     */
    public static int bottomY;
    public static boolean showPosition;
    public static boolean showTotalTime;
    public static boolean showRecordTime;
    public static boolean blinkFrames;
    public static boolean isCreated;
    public static boolean showLapTime;
    public static boolean showLaps;
    /**
     * raceTime at which the last-place position readout next toggles.
     */
    public static long nextBlinkTime;
    public static World2 engine;
    public static AnimatedSprite ui;
    public static boolean featureEnabled;
    /**
     * Best time shown in the record panel; 0 or less draws a zero time.
     */
    public static long recordTime;
    /**
     * Index into resultImageIds for the result picture.
     */
    public static int levels;
    /**
     * HUD mode; 2 shows final times and the result picture and stops playSound for any channel
     * other than 0.
     */
    public static int mode;
    public static int frameIndex;
    public static AnimatedSprite sound;
    /**
     * Countdown before the start in ms; paintHud shows icons 0 to 2 while it is above 0 and at
     * most 3000.
     */
    public static long timeToStart;
    /**
     * Per-row delay in updateMenu calls before a row starts sliding in; resetRows sets 2, 6, 10
     * and so on.
     */
    public static byte[] fadeTimers;
    /**
     * Highlight colour per row; the extra entry at rowLimit is the resting colour that faded rows
     * return to.
     */
    public static int[] colorSlots;
    /**
     * Slide progress from 0 to 10, raised by 2 per updateMenu call while scrollDelta is not 0.
     */
    public static float alphaValue;
    public static int mapWidth;
    public static Image[] atlasImages;
    public static long raceTime;
    /**
     * Checkerboard offsets of paintBackground, advanced 2 px per frame and wrapped at the cell
     * pair size 24 by 20.
     */
    public static int bgOffsetX;
    public static long raceStartTime;
    public static long frameTime;
    public static int bgOffsetY;
    /**
     * Length of atlasImages, set by setup and cleared slot by slot by releaseBuffers.
     */
    public static int imageCount;
    /**
     * 0, 1 or 2 from the ms-upSell property; 2 makes action -80 open upSellUrl, and any value
     * above 0 sends showResult to screen 82.
     */
    public static int fetchState;
    /**
     * Direction of the running slide, -1 back, 1 forward, 0 none.
     */
    public static int scrollDelta;
    /**
     * Shift of the tiled pattern in paintBackground, 1 px per frame, wrapped at twice the tile
     * size.
     */
    public static int bgShiftY;
    /**
     * Row selected before the last cursor move; paint draws the outgoing body with it during a
     * slide, and performAction sets it to -1.
     */
    public static int lastCursor;
    public static int bgShiftX;
    /**
     * Number of highlight rows animated, uiStyle[6], which is 20 after setup.
     */
    public static int rowLimit;
    /**
     * Index into angleTable for the pulsing highlight; it steps by 8 and wraps past 180.
     */
    public static int pulsePhase;
    public static int mapHeight;
    /**
     * Last selectedItem per entry row, saved by selectPanel and restored unless the entry has flag
     * 4.
     */
    public static int[] savedSelections;
    public static String upSellUrl;
    /**
     * Byte codes 96 and above that the fonts can draw; a code's position in this table plus 64 is
     * its glyph.
     */
    public static int[] extraCharCodes;
    public static boolean devCreditDisabled;
    public static String demoUrl;
    /**
     * Single-level return point for pushState and restoreFrame.
     */
    public static int savedIndex;
    public static long accumulatedTime;
    /**
     * Single slot for saveLimit and restoreLimit, so a nested save overwrites the outer one.
     */
    public static int menuIndex;
    public static int savedItem;
    public static float deltaTime;
    public static int startupNotice;
    public static World2 world;
    public static World2 effects;
    public static World2 hud;
    public static GameWorld view;
    public static Renderer rasterizer;
    public static RibbonTrack track;
   /**
    * On a font sprite it is the transform passed by drawGlyph to drawFrame; on the object that
    * paints the about screen it counts how many keys of the bounds sequence have matched.
    */
   private int angleDeg;
   /**
    * Glyph sheet of a font sprite, set by link; drawGlyph draws its frames and getCharWidth reads
    * their widths.
    */
   private AnimatedSprite fontPanel;
   // Line height
   public int charWidth;
   /**
    * Fixed glyph advance of a font, halved for zero-width glyphs; loadStage stores the smallest
    * even-slot map value here, and on the HUD player it is the speedometer's y.
    */
   public int baseY;
   /**
    * Extra pixels after every glyph for fonts (drawTime sets 1 for its call); loadStage keeps the
    * cached stage here, and on the HUD player it holds the current pace note index.
    */
   public int dirtyCount;
   // Text alignment: 0=left, 1=center, 2=right
   public int alignment;
   // Max line width from last wrapped draw; line count from last draw
   public int maxLineWidth;
   /**
    * On fonts it enables proportional widths; on the HUD player it switches paintHud to the fixed
    * frame; on the sound object it delays the follow-up sound by one tick.
    */
   public boolean animating;
   /**
    * Frame count of a glyph sheet, lines drawn by the last wrapped draw, or the particle count of
    * an emitter.
    */
   public int frameCount;
   public byte[] colorBytes;
   // Accumulated text width from drawText
   public int textWidth;
    public int drawWidth;
   /**
    * 512-byte buffer that drawColumns copies each '|'-separated segment into.
    */
   public byte[] lineBuffer;
    /**
     * Key codes the about screen compares against RallyCanvas.lastKeyCode in order.
     */
    private int[] bounds;
    /**
     * Time base shared by roles: when a pace frame was shown (raceTime), when changeScreen ran
     * (wall clock), or an emitter's random spawn delay.
     */
    private long startTime;
    public int layer;
    /**
     * Speed shown on the speedometer, set each frame by paintHud.
     */
    private int viewAngle;
    /**
     * raceTime until which the record message and the record panel's blinking last.
     */
    public long updateCount;
    public byte[] colorBuffer;
    public AnimatedSprite player1;
    public int digitCells;
    public byte[] textData;
    public boolean recordMessageShowing;
    /**
     * Ten digit pictures for the speedometer, built in the one-boolean constructor.
     */
    public Image[] digitImages;
    private float scale;
    private Image sheet;
    private Image spriteImage;
    /**
     * Three floats passed to meshBuilder.configure by the particle constructor.
     */
    private float[] transform;
    /**
     * Frame table of a glyph sheet (count, then six shorts per frame) or, on an emitter, quad
     * vertex coordinates.
     */
    private short[] animKeys;
    /**
     * Speedometer picture on the HUD player; on glyph sheets, drawFrame's cached turned copy of
     * the sheet.
     */
    public Image backdrop;
    /**
     * MIDP transform the cached backdrop was made with.
     */
    private int backdropTurn;
    public MeshBuilder meshBuilder;
    public int[] triangleIndices;
    /**
     * Half edge of a particle quad, used by setVertexQuad when it is given a size of 0.
     */
    public float halfSize;
    public MaterialHolder material;
    /**
     * Mini-map polyline as x, y pairs from loadStage, shifted so the smallest values are 0.
     */
    public int[] pointTable;
    public Particle[] particles;
    public byte[] vertexBytes;
    /**
     * On the sound object, the pace note whose follow-up sound tick still has to play; -1 means
     * none.
     */
    public int pendingSlot;
    /**
     * Wall-clock time of the last particle spawn.
     */
    public long finishTime;
    private Player2 soundPlayer;
    public boolean vibrationSupported;
    private Player2 vibrator;
    /**
     * Mean delay between particle spawns; visibleTime is the largest random change added to it.
     */
    public long baseTime;
    public long visibleTime;
    public int phase;

   /**
    * Centres text in the span 0 to x: the width is subtracted before the shift, so x 240 and a 100
    * px text draw at (240 - 100) >> 1 = 70; returns the next line's y.
    */
   public int drawCentered(Graphics g, int x, int y, byte[] text)
   {
      textWidth = measureText( text );
      drawText( g, x - textWidth >> 1, y, text );
      return y + charWidth;
   }

   /**
    * Centres text on x itself: x 120 and a 100 px text draw at 120 - 50 = 70.
    */
   public int drawCenteredAt(Graphics g, int x, int y, byte[] text)
   {
      textWidth = measureText( text );
      drawText( g, x - ( textWidth >> 1 ), y, text );
      return y + charWidth;
   }

   /**
    * Draws a 0-terminated byte text, skipping the '|' break marker, and leaves its drawn width in
    * textWidth; returns where the next line or column starts.
    */
   public int drawText(Graphics g, int x, int y, byte[] text)
   {
      int xOffset = 0;
      int yOffset = 0;
      textWidth = 0;
      int width;
      // Alignment 1 shifts the start left by half the width and 2 by the full width, so x becomes
      // the centre or the right edge.
      switch( alignment )
      {
      case 1: // 'HORIZONTAL_CENTER'
         xOffset = - (width = measureText( text ) >> 1);
         break;
      case 2: // 'RIGHT'
         xOffset = - ( width = measureText( text ) );
      }
      // The font's transform decides the direction: 270 stacks glyphs downwards, 90 and 180 draw
      // nothing and return 0, anything else draws left to right.
      switch( angleDeg )
      {
      case 90:
      case 180:
         return 0;
      case 270:
         int i = 0;
         while( text[i] != 0 )
         {
            if( text[i] != 124 ) // '|'
               y += drawGlyph( g, x + xOffset, y, text[i] );
            ++i;
         }
         // For vertical text the next column is one line height to the left of x.
         return x - charWidth;
      default:
         // The width variable is reused as the byte index; textWidth grows by each glyph's
         // advance, so the next glyph starts where the last one ended.
         for( width = 0; text[width] != 0; ++width )
            textWidth += ( text[width] != 124 ) ? drawGlyph( g, x + textWidth + xOffset, y + yOffset, text[width]) : 0;
         return y + charWidth;
      }
   }

   /**
    * Redraws the title area and the soft keys over a screen body, for screens that draw both in
    * paintState.
    */
   public void drawScreen(Graphics g)
   {
      drawHeader( g );
      drawFooter( g );
   }

   // Heading, separator and title of the current entry
   private void drawHeader(Graphics g)
   {
      int menuIndex = entries[currentIndex][2];
      int itemDisplayOffset;
      switch( race.phase )
      {
      case 0: // '\0'
         itemDisplayOffset = 32;
         break;
      case 1: // '\001'
         itemDisplayOffset = 33;
         break;
      case 2: // '\002'
         itemDisplayOffset = 34;
         break;
      default:
         itemDisplayOffset = menuIndex;
         menuIndex = -1;
      }
      int ofsSix = uiStyle[5];
      int ofsFive = uiStyle[4];

      int yPos = ofsSix;
      // The heading, drawn with font 1 and underlined by a separator, is skipped for title 0 and
      // for screens 1, 82, 83 and 85.
      if( itemDisplayOffset != 0 && !isActionKey() )
      {
         sprites[1].drawText( g, ofsFive, yPos, ResourceLoader.strings[ itemDisplayOffset ].bytes );
         yPos += charSpacing + uiStyle[5];
         drawSeparator( g, yPos, 0 );
      }
      yPos += 5;
      if( menuIndex != -1 )
         sprites[0].drawText(g, ofsFive, yPos, ResourceLoader.strings[menuIndex].bytes);
   }

   // Soft-key labels of the current entry
   private void drawFooter(Graphics g)
   {
      saveLimit();
      int ofsFive = uiStyle[4];
      AnimatedSprite.activeSlot = 0;
      int dynamicIdx = entries[currentIndex][3];
      if( dynamicIdx != 0 && !AnimatedSprite.hidden )
         sprites[ AnimatedSprite.activeSlot ].drawText( g, ofsFive, getFooterY(), ResourceLoader.strings[ dynamicIdx ].bytes );
      dynamicIdx = entries[currentIndex][5];
      // The right label is right-aligned with margin uiStyle[4]; getPanelY puts it at the bottom
      // in portrait and at the top in landscape.
      if( dynamicIdx != 0 )
         sprites[ AnimatedSprite.activeSlot ].drawText( g, screenWidth - sprites[ AnimatedSprite.activeSlot ].measureText( ResourceLoader.strings[ dynamicIdx ].bytes ) - ofsFive, getPanelY(), ResourceLoader.strings[ dynamicIdx ].bytes );
      restoreLimit();
   }

   // Item list, then the screen body; paintState sets hidden, which drawFooter reads, so the
   // body is drawn before the footer.
   private void drawBody(Graphics g)
   {
      drawItemList( g );
      paintState( g );
   }

   /**
    * Wraps by character count: maxCharsPerLine is maxWidth / baseY, so baseY 7 and width 200 allow
    * 28 bytes per line; returns the y just below the last line.
    */
   public int drawWrapped(Graphics g, int x, int y, byte[] text, byte[] lineBuf, int maxWidth, boolean aligned)
   {
      this.frameCount = 0;
      this.maxLineWidth = 0;
      int len = 0;
      int bi = 0;
      int lineStartByte = 0;
      int totalLen = 0;
      int maxCharsPerLine = maxWidth / baseY;
      while( text[totalLen] != 0 )
      {
         ++totalLen;
         ++bi;
      }
      // Only text longer than one line's byte count is split; otherwise the single-line branch
      // below draws it whole.
      if( bi > maxCharsPerLine )
      {
         int curSy = y;
         while( lineStartByte < bi )
         {
            len = lineStartByte + maxCharsPerLine;
            byte c;
            // break the line at the last space that fits
            for( int bj = lineStartByte; bj < lineStartByte + maxCharsPerLine; ++bj )
            {
               if( bj < bi )
               {
                  c = text[bj];
               }
               else
               {
                  // Positions past the end count as spaces, so a window that reaches the end of
                  // the text takes all the rest as its last line.
                  c = 32;
               }
               if( c == 32 )
                  len = bj;
            }
            // lineBuf must hold maxCharsPerLine bytes plus the ending 0.
            int lineBufIdx = 0;
            for( int bj = lineStartByte; bj < len; ++bj )
            {
               if( bj < bi )
                  lineBuf[lineBufIdx++] = text[bj];
            }
            lineBuf[lineBufIdx] = 0;
            lineStartByte = len;
            // The space at a break is dropped so the next line does not start with it.
            if( lineStartByte < bi && text[lineStartByte] == 32 )
               lineStartByte++;
            // Lines are charWidth + 1 px apart; frameCount is the line number, counted for skipped
            // lines too.
            int lineY = y + ( charWidth + 1 ) * frameCount;
            // Lines outside the textTop..textBottom band are skipped but still counted, so
            // scrolled text keeps its spacing.
            if( lineY >= textTop && ( lineY + charWidth ) < textBottom )
            {
               if( aligned )
                  drawText( g, x, lineY, lineBuf );
               else
                  drawCentered( g, x, lineY, lineBuf );
               if( ( textWidth = measureText( lineBuf ) ) > maxLineWidth )
                  maxLineWidth = textWidth;
            }
            curSy = y + ( charWidth + 1 ) * frameCount;
            ++frameCount;
         }
         // The returned y is the last line's y plus one line height, whether or not that line was
         // inside the clip band.
         return curSy + charWidth;
      }
      // A single line outside the band is not drawn and leaves frameCount at 0 and maxLineWidth at
      // 0.
      if( y >= textTop && ( y + charWidth ) < textBottom )
      {
         if( aligned )
            drawText( g, x, y, text );
         else
            drawCentered( g, x, y, text );
         textWidth = measureText( text );
         maxLineWidth = textWidth;
         frameCount = 1;
      }
      return y + charWidth;
   }

   // Draws text wrapped to maxWidth until maxHeight is filled; '{', '~' and '}' switch the alignment,
   // '|' forces a line break. Returns the index where drawing stopped.
   public int drawFitted(Graphics g, int x, int y, int maxWidth, int maxHeight, byte[] text, byte[] lineBuf, int startIndex)
   {
      // Works with the sheet's real glyph widths, unlike drawWrapped, so lines fill maxWidth by
      // pixels.
      this.frameCount = 0;
      this.maxLineWidth = 0;
      int bi = startIndex;
      int totalLen = startIndex;
      // bi ends as the index of the terminating 0, counted from startIndex.
      while( text[totalLen++] != 0 )
         ++bi;

      // A null buffer is replaced by a 128-byte one, so lines longer than 127 bytes need a caller
      // buffer.
      if ( lineBuf == null )
      {
         lineBuf = new byte[128];
      }

      int lineY = y;
      int bj = startIndex;
      while( bj < bi )
      {
         int lineWidth = 0;
         int chunkLen = 0;
         scan:
         for( int bk = bj; lineWidth < maxWidth; ++bk )
         {
            if ( bk >= bi )
            {
                chunkLen = bk - bj;
                break;
            }
            byte c = text[bk];
            // Alignment marks change the alignment as soon as they are scanned and add no width.
            boolean skipInc = c == '{'
                || c == '}'
                || c == '~';
            switch(c)
            {
               case '{':
                  alignment = 0;
                  break;
               case '}':
                  alignment = 2;
                  break;
               case '~':
                  alignment = 1;
                  break;
               case '|':
                  chunkLen = bk - bj;
                  break scan;
               case ' ':
                  chunkLen = bk - bj;
                  break;
            }
            if (!skipInc) {

               int widthVal = fontPanel.getCharWidth(charIndex(c));
               // A glyph with no width in the sheet counts as half the fixed advance, the same
               // rule as measureText.
               if( widthVal == 0 && animating )
               {
                  widthVal = baseY / 2;
               }
               lineWidth += (widthVal + dirtyCount);
            }
         }
         int lineBufIdx = 0;
         // Markup bytes are left out of the copied line so drawText never sees them.
         for( int bk = bj; bk < bj + chunkLen; ++bk )
            if( ( bk < bi ) && !isSkipChar(text[bk]) )
               lineBuf[lineBufIdx++] = text[bk];

         lineBuf[lineBufIdx] = 0;
         bj += chunkLen;
         // One separator after the line, a space or a markup byte, is consumed.
         if( bj < bi && ( text[bj] == 32 || isSkipChar(text[bj]) ) )
            ++bj;
         // A line is drawn only if its bottom stays above y + maxHeight; the first line that does
         // not fit stops drawing.
         if( lineY + charWidth < y + maxHeight)
         {
            // The anchor is x for left, x + maxWidth / 2 for centre and x + maxWidth for right,
            // and drawText then shifts the text to match; with maxWidth 125 and centre alignment
            // the text centres on x + 62.
            int xOff = x + (
                    alignment != 0
                            ? ( alignment != 1
                                ? maxWidth
                                : ( maxWidth >> 1) )
                            : 0);


            drawText(g, xOff, lineY, lineBuf);
            lineY += charWidth;
         }
         else
            return bj - chunkLen - 1;
      }
      return bj;
   }

   /**
    * Splits text at '|' into paragraphs, wraps each centred on screen with the active font at 230
    * px, stacks them from y, and draws scroll arrows; returns the y below the last paragraph.
    */
   public int drawColumns(Graphics g, byte[] text, int y, int offsetX, int limitY, int marginY)
   {
      int viewWidth = 0;
      int startPos = 0;
      int lineCount = 0;
      // The loop also visits the terminating 0, which ends the last segment.
      for( int i = 0; i == 0 || text[i - 1] != 0; ++i )
         if( ( text[i] == 124 ) || ( text[i] == 0 ) )
         {
            // The '|' that ended the previous segment is copied at the start of the next; drawText
            // skips byte 124, so it is not shown.
            System.arraycopy( text, startPos, lineBuffer, 0, i - startPos );
            lineBuffer[i - startPos] = 0;
            y = sprites[activeSlot].drawWrapped( g, screenWidth, y, lineBuffer, colorBytes, 230, false );
            if( sprites[activeSlot].maxLineWidth > viewWidth )
               viewWidth = sprites[activeSlot].maxLineWidth;
            ++lineCount;
            startPos = i;
         }

      // Afterwards the active font reports the widest line of all paragraphs and the paragraph
      // count, not the last paragraph's values.
      sprites[activeSlot].maxLineWidth = viewWidth;
      sprites[activeSlot].frameCount = lineCount;
      g.setColor( 0xa6ad );
      // Both arrows sit 10 px above the bottom, 5 px right of the centre plus offsetX; each is
      // four lines of growing width.
      int textCenterX = ( screenWidth >> 1 ) + 5 + offsetX;
      int textCenterY = screenHeight - 10;
      // The down arrow shows when the text end plus marginY reaches limitY, meaning more lies
      // below.
      if( y + marginY >= limitY )
      {
         for( int i = 0; i < 4; ++i )
         {
            g.drawLine( textCenterX - 10 + i, ( textCenterY + 4 ) - i, textCenterX - 10 - i, ( textCenterY + 4 ) - i );
         }
         canScrollDown = true;
      }
      else
      {
         canScrollDown = false;
      }
      // The up arrow shows whenever the text is scrolled down.
      if( scrollOffset < 0 )
      {
         for( int i = 0; i < 4; ++i )
         {
            g.drawLine( textCenterX + i, textCenterY + i, textCenterX - i, textCenterY + i );
         }
         canScrollUp = true;
      }
      else
      {
         canScrollUp = false;
      }
      return y;
   }

   // Draws the current menu entry's items according to its layout type
   public void drawItemList(Graphics g)
   {
      // Entry field 8 is the item count and field 9 the layout; each item is three values from
      // field 11: text, action and value.
      int[] entry = entries[currentIndex];
      saveLimit();
      activeSlot = 0;
      // Row pitch is font 0's line height; listY starts below the top margin at menuArea[0].
      int drawHeight = getPanelHeight( 0 );
      int listY = uiStyle[5] + menuArea[0];
      list:
      {
         if( entry[8] != 0 )
         {
            switch( entry[9] )
            {
            case 0:
               break;
            // Shows only the selected item's text, sliding in from the left by its first row's
            // slide-in offset.
            case 1:
               {
                  AnimatedSprite fnt = sprites[activeSlot];
                  int left = uiStyle[4];
                  int ci = itemIndex[0];
                  // At itemIndex 20 the text starts 168 px left of the margin; at 90 it sits on
                  // the margin.
                  int indent = 256 - angleTable[ci];
                  int indexInMenu = entry[11 + ( ( selectedItem ) * 3 )];
                  fnt.drawText( g, left - indent, listY, ResourceLoader.strings[indexInMenu].bytes );
                  break list;
               }
            // Shows the selected item's text as scrollable paragraphs from textTop plus the
            // scroll.
            case 2:
               {
                  int headingY = scrollOffset + textTop;
                  int indexInMenu = entry[11 + ( ( selectedItem ) * 3 )];
                  drawHeading( g, ResourceLoader.strings[indexInMenu].bytes, headingY, 0 );
                  break list;
               }
            case 3:
               listY = menuArea[2];
               // Anchors the list to the bottom: 320 high, 4 items of 20 and menuArea[2] of
               // 30 give a first row at 210. Cases 0 and 3 then draw the highlighted list below.
               listY = screenHeight - entry[8] * drawHeight - listY;
               break;
            // Each row is checked against textTop and the bottom band, and the loop stops once a
            // row is below the screen.
            case 4:
               {
                  // Scrolls strings firstScrollText to lastScrollText inclusive, one pixel up per call.
                  for( int ci = 0; ci < ResourceLoader.lastScrollText - ResourceLoader.firstScrollText + 1; ci++ )
                  {
                     int rowY = 0;
                     rowY += ci * drawHeight;
                     rowY += AnimatedSprite.scrollingListY;
                     if( rowY > textTop && (rowY + sprites[activeSlot].charWidth) < (screenHeight - menuArea[2]) )
                        sprites[activeSlot].drawWrapped( g, screenWidth, rowY, ResourceLoader.strings[ ResourceLoader.firstScrollText + ci ].bytes, colorBytes, 230, false);

                     if( rowY > screenHeight )
                        break;
                  }
                  // With texts 10 to 14 and a row pitch of 8, the list restarts from the bottom
                  // after it has scrolled 8 * 4 = 32 px above the top.
                  AnimatedSprite.scrollingListY -= 1;
                  if( AnimatedSprite.scrollingListY < -( drawHeight * ( ResourceLoader.lastScrollText - ResourceLoader.firstScrollText ) ) )
                     AnimatedSprite.scrollingListY = screenHeight - menuArea[2] - 32;
                  break list;
               }
            default:
               switch( entry[9] )
               {
               // Shows the selected item's text wrapped at y 155 in font 1, with arrows just
               // outside its widest line.
               case 5:
                  {
                     int indexCol = entry[11 + ( selectedItem * 3 )];
                     sprites[1].drawWrapped( g, screenWidth, 155, ResourceLoader.strings[ indexCol ].bytes, colorBytes, 200, false );
                     int lineWidth = sprites[1].maxLineWidth;
                     drawArrows( g, centerX - ( lineWidth >> 1 ), 155, lineWidth );
                     break;
                  }
               // Fixed arrow span: with centerX 120 the span is 150 px wide and starts at 120 - 75
               // = 45.
               case 6:
                  {
                     int startBase = centerX + 30;
                     drawArrows( g, centerX - ( startBase >> 1 ), 155, startBase );
                     break;
                  }
               case 7:
                  {
                     // Screens 41, 52 and 82 get extra touches: a text above the list, a 10 px
                     // lower list, and a black band behind the second item.
                     if( getFrameCount() == 41 )
                        sprites[0].drawWrapped( g, screenWidth, menuArea[0] + uiStyle[5] + lineGap, ResourceLoader.strings[ 0x95 ].bytes, colorBytes, 200, false );
                     // With charSpacing 14 and four items the list is 60 px high, so it starts at
                     // 35 + ((154 - 60) >> 1) = 82.
                     int listHeight = ( charSpacing + 1 ) * entry[8];
                     // Centers the list inside the band starting at menuArea[0] and
                     // menuArea[1] high; the shift applies to the difference.
                     listY = !isActionKey() ? ( menuArea[0] + ( menuArea[1] - listHeight >> 1 ) ) : 80;
                     if( getFrameCount() == 52 )
                        listY += 10;
                     for( int indexInMenu = 0; indexInMenu < entry[8]; ++indexInMenu )
                     {
                        if( getFrameCount() == 82 && indexInMenu == 1 )
                        {
                           g.setColor( 0 );
                           g.fillRect( 0, listY, AnimatedSprite.screenWidth, charSpacing + 2 );
                        }

                        // Every row is centred on screen; the selected one uses font 2, the others
                        // font 1.
                        if( indexInMenu != selectedItem )
                           sprites[1].drawCenteredAt( g, AnimatedSprite.screenWidth >> 1, listY, ResourceLoader.strings[ entry[11 + ( ( indexInMenu ) * 3 )] ].bytes );
                        else
                           sprites[2].drawCenteredAt( g, AnimatedSprite.screenWidth >> 1, listY, ResourceLoader.strings[ entry[11 + ( ( indexInMenu ) * 3 )] ].bytes );
                        listY += charSpacing + 1;
                     }
                     break;
                  }
               // Options list: each item's value field names a channelVolumes index; -1 shows only
               // text, 13 shows text 0x4a plus the value, 0 to 2 a volume bar, and any other index
               // text 0x8d plus the value.
               case 8:
                  {
                     int dispX = screenWidth - 36;
                     int baseY1 = 40;

                     for( int ci = 0; ci < entry[8]; ++ci )
                     {
                        int baseX1 = uiStyle[4];
                        int indexInMenu = entry[13 + ci * 3];
                        // The item at selectedItem is drawn with slot 2 flush left; others use slot
                        // 1 indented 10 px.
                        if( ci != selectedItem )
                        {
                           baseX1 += 10;
                           AnimatedSprite.activeSlot = 1;
                        }
                        else
                           AnimatedSprite.activeSlot = 2;
                        // activeSlot is left at the last row's font when the list ends;
                        // restoreLimit below puts the saved one back.
                        if( indexInMenu == -1 )
                        {
                           sprites[activeSlot].drawText( g, baseX1, baseY1, ResourceLoader.strings[ entry[11 + ( ( ci ) * 3 )] ].bytes );
                        }
                        else if( indexInMenu == 13 )
                        {
                           sprites[activeSlot].drawText( g, baseX1, baseY1, ResourceLoader.strings[ entry[11 + ( ( ci ) * 3 )] ].bytes );
                           sprites[activeSlot].drawText( g, dispX, baseY1, ResourceLoader.strings[ 0x4a + channelVolumes[ indexInMenu] ].bytes );
                        }
                        else if( indexInMenu == 4 )
                        {
                           sprites[activeSlot].drawText(g, baseX1, baseY1, ResourceLoader.strings[ entry[11 + ( ( ci ) * 3 )] ].bytes);
                           baseY1 += charSpacing - 1;
                           sprites[activeSlot].drawText( g, dispX, baseY1, ResourceLoader.strings[ 0x8d + channelVolumes[ indexInMenu] ].bytes );
                        }
                        else if( indexInMenu <= 2 )
                        {
                           // Volume bar: ten empty cells, then filled cells clipped to the level
                           int indexCol = 0;
                           sprites[activeSlot].drawText( g, baseX1, baseY1, ResourceLoader.strings[ entry[11 + ( ( ci ) * 3 )] ].bytes );
                           baseY1 += charSpacing + 1;

                           // Ten cells of 10 px make a 100 px bar, so the clip width equals the
                           // volume: 40 shows four filled cells.
                           int volume = channelVolumes[indexInMenu];
                           Image img = RallyCanvas.loader.getImage( 342648953794985L );
                           int barX = dispX - 80;
                           for( ; indexCol < 10; ++indexCol )
                           {
                              g.setClip( barX + indexCol * 10, baseY1, 10, 10 );
                              // Shifting the strip 10 px left shows its second cell in each slot,
                              // the empty look; the second pass shows the first cell under the
                              // clip.
                              g.drawImage( img, barX + indexCol * 10 - 10, baseY1, 0 );
                           }

                           g.setClip( barX, baseY1, volume * 10 / 10, 10 );
                           for( indexCol = 0; indexCol < 10; ++indexCol )
                              g.drawImage( img, barX + indexCol * 10, baseY1, 0 );
                           g.setClip( 0, 0, AnimatedSprite.screenWidth, AnimatedSprite.screenHeight );
                        }
                        else
                        {
                           sprites[activeSlot].drawText( g, baseX1, baseY1, ResourceLoader.strings[ entry[11 + ( ( ci ) * 3 )] ].bytes );
                           sprites[activeSlot].drawText( g, dispX, baseY1, ResourceLoader.strings[ 0x8d + channelVolumes[ indexInMenu] ].bytes );
                        }

                        baseY1 += charSpacing - 1;
                     }
                     break;
                  }
               // Plain list: the selected row in font 2 at the margin, the rest in font 1 indented
               // 10 px, starting at y 40.
               case 9:
                  {
                     int baseY1 = 40;
                     int indexCol = 0;
                     int dispX = uiStyle[4];
                     while( indexCol < entry[8] )
                     {
                        if( indexCol == selectedItem )
                        {
                           sprites[2].drawText( g, dispX, baseY1, ResourceLoader.strings[ entry[11 + ( ( indexCol ) * 3 )] ].bytes );
                        }
                        else
                        {
                           sprites[1].drawText( g, dispX + 10, baseY1, ResourceLoader.strings[ entry[11 + ( ( indexCol ) * 3 )] ].bytes );
                        }

                        ++indexCol;
                        baseY1 += charSpacing + 1;
                     }
                     break;
                  }
               // Same arrow span as layout 6, placed at y 80.
               case 10:
                  {
                     int startBase = centerX + 30;
                     drawArrows( g, centerX - ( startBase >> 1 ), 80, startBase );
                     break;
                  }
               default:
                  break;
               }
               break list;
            }
            // Layouts 0 and 3 reach this point; the round rectangle follows the selected row's
            // slide-in offset and sits 3 px above the text.
            int rectX = 1 - ( 256 - angleTable[ itemIndex[( selectedItem )] ] );

            g.setColor( 0xaaaa00 );
            g.drawRoundRect( rectX, listY + ( drawHeight * (selectedItem )) - 3, sprites[0].measureText( ResourceLoader.strings[ entry[11 + ( ( selectedItem ) * 3 )] ] ) + 5, ( drawHeight + 3 ), 16, ( drawHeight + 3 ) );
            // Each row is shifted left by its own slide-in offset, so staggered rows enter one
            // after another.
            for( int indexInMenu = 0; indexInMenu < entry[8]; ++indexInMenu )
               sprites[activeSlot].drawText(g,  uiStyle[4] - ( 256 - angleTable[itemIndex[indexInMenu]] ), listY + drawHeight * indexInMenu, ResourceLoader.strings[ entry[11 + ( ( indexInMenu ) * 3 )] ].bytes);
         }
      }
      restoreLimit();
   }

    /**
     * Renders the screen that belongs to the current state entry.
     */
    public void paintState(Graphics g) {
        // Entry field 7 picks the screen body; 0 draws none and leaves the lock state untouched.
        int stateType = entries[currentIndex][7];
        if (stateType != 0) {
            int[] entry = entries[currentIndex];
            hidden = false;
            isPaused = false;
            Race bgState = race;
            saveLimit();
            activeSlot = 0;

            switch (stateType) {
                case 1: {
                    // Logo screen; screens 83 and 85 add text 162 right-aligned near the top.
                    Image img = RallyCanvas.loader.getImage(342329870620344L);
                    g.drawImage(img, centerX - (img.getWidth() >> 1), 22, 0);
                    if (getFrameCount() == 83 || getFrameCount() == 85) {
                        sprites[0].alignment = 2;
                        sprites[0].drawTextId(g, screenWidth - 10, 6, 162);
                        sprites[0].alignment = 0;
                    }
                    break;
                }
                // Left and right keys (keyState 4 and 8) change the selected volume by 10 within 0
                // to 100; channels 1 and 2 exclude each other, so changing one sets the other to
                // 0.
                case 2: {
                    int channel = entry[13 + selectedItem * 3];
                    if (channel == 0 || channel == 1 || channel == 2) {
                        if (RallyCanvas.keyState == 8 && channelVolumes[channel] < 100) {
                            if (channel == 1) {
                                channelVolumes[2] = 0;
                            } else if (channel == 2) {
                                channelVolumes[1] = 0;
                            }

                            channelVolumes[channel] += 10;
                            if (channelVolumes[channel] > 100) {
                                channelVolumes[channel] = 100;
                            }

                            // Channel 0 sets the volume of sound slot 0, so stopping it lets the
                            // next playSound start it again at the new volume.
                            if (channel == 0) {
                                // Only a change to channel 0 calls stopSound(0).
                                sound.stopSound(0);
                            }
                        }

                        if (RallyCanvas.keyState == 4 && channelVolumes[channel] > 0) {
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
                                sound.stopSound(0);
                            }
                        }
                    }
                    break;
                }
                // About screen: text 145 with the application name in place of its first '$', a
                // picture below the text, and a key sequence check.
                case 3: {
                    if (!isLoaded) {
                        byte[] marker = new byte[]{36};
                        ResourceLoader.strings[145].replace(RallyCanvas.appName.toUpperCase().getBytes(), marker);
                        isLoaded = true;
                    }

                    int top = textTop + scrollOffset;
                    if (0 == 0) {
                        Image img = RallyCanvas.loader.getImage(343102500170790L);
                        // The picture's height is the margin, so the down arrow stays until the
                        // picture's bottom is visible too.
                        int imageY = drawColumns(g, ResourceLoader.strings[145].bytes, top, 0, textBottom, img.getHeight());
                        // The clip cuts the image off at height textBottom while it scrolls. The
                        // full-screen clip must be restored afterwards or later draws would be cut
                        // too.
                        g.setClip(0, 0, screenWidth, textBottom);
                        g.drawImage(img, centerX - (img.getWidth() >> 1), imageY, 0);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    } else {
                        drawColumns(g, ResourceLoader.strings[145].bytes, top, 0, textBottom, 0);
                    }

                    // Each pressed key is matched against the stored key sequence
                    if (RallyCanvas.keyState != 0) {
                        // A matched key is consumed by clearing keyState; any other key restarts
                        // the count at 0 without counting itself.
                        if (RallyCanvas.lastKeyCode == bounds[angleDeg]) {
                            ++angleDeg;
                            RallyCanvas.keyState = 0;
                        } else {
                            angleDeg = 0;
                        }
                    }

                    // A full match fades to red, calls the three unlock methods and starts
                    // counting again.
                    if (angleDeg == bounds.length) {
                        RallyCanvas.fadeToColor(8, 16711680);
                        bgState.unlockAll();
                        bgState.unlockExtras();
                        bgState.unlockRewards();
                        angleDeg = 0;
                        flashing = true;
                    }
                    break;
                }
                case 4: {
                    int top = textTop + scrollOffset;
                    drawHeading(g, ResourceLoader.strings[152 + pageIndex].bytes, top, 0);
                    break;
                }
                // Next cup race: cup name, text 139 with race number and race count, the track
                // picture, track name (91 + track) and race kind (35 + kind).
                case 11: {
                    int selected = race.selected;
                    int level = race.round;
                    int value = race.trackOf(selected, level);
                    activeSlot = 1;
                    int y = sprites[activeSlot].drawWrapped(g, screenWidth, 30, ResourceLoader.strings[race.cupNameText(selected)].bytes, colorBytes, 200, false);
                    activeSlot = 0;
                    CString levelText = new CString(ResourceLoader.strings[139].bytes);
                    // Each replace fills the next '$' marker, so the race number must be inserted
                    // before the count.
                    levelText.replace(new String(new StringBuffer().append("").append(level + 1).toString()).getBytes(), byteBuffer);
                    levelText.replace((new String(new StringBuffer().append("").append(race.countOf(selected)).toString())).getBytes(), byteBuffer);
                    drawItem(g, levelText, y);
                    drawOverlay(g, value);
                    activeSlot = 1;
                    drawItem(g, ResourceLoader.strings[91 + value], 155);
                    activeSlot = 0;
                    int nameY = 155 + (charSpacing + 1);
                    drawItem(g, ResourceLoader.strings[35 + race.kindAt(selected, level)], nameY);
                    break;
                }
                // Track screen: the selected item's value is the track, whose lock state hides the
                // screen's left soft key.
                case 20: {
                    int item = getFrameValue(2);
                    drawOverlay(g, item);
                    hidden = bgState.isTrackLocked(item);
                    drawList(g, uiStyle[4], 40, item);
                    break;
                }
                // Car screen: picture and texts of the selected car, the lock state, and in mode 1
                // text 39 when the car is new.
                case 21:
                    drawIcon(g, getFrameValue(2));
                    hidden = bgState.isLocked(getFrameValue(2));
                    if (bgState.mode == 1) {
                        isPaused = bgState.isNewCar(getFrameValue(2));
                        if (isPaused) {
                            sprites[0].drawText(g, uiStyle[4], 45, ResourceLoader.strings[39]);
                        }
                    }
                    break;
                // Cup screen: cup name, text 134 with two values, a row of item + 1 dots and the
                // cup's chest icon.
                case 22: {
                    activeSlot = 1;
                    drawItem(g, ResourceLoader.strings[getFrameValue(0)], 60);
                    int y = 60 + (charSpacing << 1);
                    activeSlot = 0;
                    int item = getFrameValue(2);
                    hidden = race.isCupLocked(item);
                    CString levelText = new CString(ResourceLoader.strings[134].bytes);
                    levelText.replace((new String(new StringBuffer().append("").append(bgState.levelOf(item)).toString())).getBytes(), byteBuffer);
                    levelText.replace((new String(new StringBuffer().append("").append(bgState.costOf(item)).toString())).getBytes(), byteBuffer);
                    drawItem(g, levelText, y);
                    // Level dots, centred as a group
                    Image dot = RallyCanvas.loader.getImage(343164874696633L);
                    int dotY = y + (lineGap << 1);

                    for (int n = 0; n < item + 1; ++n) {
                        // Dots overlap by half a width and the group is centred: with 8 px dots
                        // and item 2 the group is 8 + 2 * 4 = 16 px wide, so dots start at centerX
                        // - 8, - 4 and + 0.
                        g.drawImage(dot, centerX - (dot.getWidth() + item * (dot.getWidth() >> 1) >> 1) + n * (dot.getWidth() >> 1), dotY, 0);
                    }
                    drawChestIcon(g, chestIcons[item]);
                    break;
                }
                // Cup details: one row per race with slot badge, track name, best rank and kind,
                // then points, total and a description naming the prize car.
                case 23: {
                    int item = getFrameValue(2);
                    int slot = 0;
                    int y = 70;
                    activeSlot = 1;
                    sprites[activeSlot].drawWrapped(g, screenWidth, 40, ResourceLoader.strings[getFrameValue(0)].bytes, colorBytes, 200, false);
                    activeSlot = 0;
                    Image slotImage = RallyCanvas.loader.getImage(342845590854393L);
                    // Item slots: filled ones use the second sprite, empty ones the first
                    for (; slot < bgState.countOf(item); ++slot) {
                        g.drawImage(slotImage, 25, y + 4, 0);
                        if (bgState.filledOf(item) > slot) {
                            sprites[2].drawIndexed(g, 29, y + 4, slot + 1, 1);
                        } else {
                            sprites[1].drawIndexed(g, 29, y + 4, slot + 1, 1);
                        }

                        y += 3;
                        sprites[0].drawTextId(g, 40, y, Race.trackNameText(bgState.trackOf(item, slot)));
                        CString valueText = new CString(ResourceLoader.strings[42].bytes);
                        valueText.replace(new String(new StringBuffer().append("").append(bgState.bestRankOf(item, slot)).toString()).getBytes(), byteBuffer);
                        sprites[0].drawText(g, 40 + sprites[0].measureText(ResourceLoader.strings[Race.trackNameText(bgState.trackOf(item, slot))]), y, valueText);
                        int kindY = y + (lineGap - 1);
                        sprites[0].drawText(g, 45, kindY, ResourceLoader.strings[35 + bgState.kindAt(item, slot)].bytes);
                        y = kindY + (lineGap + 1);
                    }

                    CString levelText = new CString(ResourceLoader.strings[134].bytes);
                    levelText.replace((new String(new StringBuffer().append("").append(bgState.pointsOf(item)).toString())).getBytes(), byteBuffer);
                    levelText.replace((new String(new StringBuffer().append("").append(bgState.totalOf(item)).toString())).getBytes(), byteBuffer);
                    sprites[0].drawText(g, 15, 132, levelText);
                    int descY = 132 + lineGap;
                    CString description = new CString(ResourceLoader.strings[bgState.typeOf(item)].bytes);
                    description.replace(ResourceLoader.strings[100 + bgState.prizeCarOf(item)].bytes, byteBuffer);
                    sprites[activeSlot].drawWrapped(g, 15, descY, description.bytes, colorBytes, 200, true);
                    // The bonus icon is drawn only while race.isOwned(item) is false, and that
                    // same value drives the lock banner.
                    hidden = race.isOwned(item);
                    if (!hidden) {
                        drawBonusIcon(g, 143, 107, bgState.styleOf(item));
                    }

                    drawChestIcon(g, cellTable[bgState.variant][item][0]);
                    break;
                }
                // End of a cup: cup name, text 25 with the player's rank, and a medal with two
                // texts when getBonus gives a value above race.threshold.
                case 24: {
                    int selected = race.selected;
                    activeSlot = 1;
                    int y = sprites[activeSlot].drawWrapped(g, screenWidth, 40, ResourceLoader.strings[race.cupNameText(selected)].bytes, colorBytes, 200, false) + 15;
                    activeSlot = 0;
                    CString levelText = new CString(ResourceLoader.strings[25].bytes);
                    levelText.replace(new String(new StringBuffer().append("").append(race.getPlayerRank()).toString()).getBytes(), byteBuffer);
                    int bonusY = sprites[activeSlot].drawWrapped(g, screenWidth, y, levelText.bytes, colorBytes, 200, false) + 5;
                    int bonus = race.getBonus(selected, race.getPlayerRank());
                    if (bonus != -1 && bonus > race.threshold) {
                        drawBonusIcon(g, centerX - 11, bonusY, bonus);
                        CString bonusText = ResourceLoader.strings[77 + bonus];
                        int textY = bonusY + 32;
                        drawItem(g, bonusText, textY);
                        int noteY = textY + lineGap;
                        drawItem(g, ResourceLoader.strings[80], noteY);
                    }
                    break;
                }
                case 25:
                    sprites[0].drawWrapped(g, screenWidth, bottomY - (lineGap << 3), ResourceLoader.strings[62].bytes, colorBytes, 200, false);
                    break;
                case 34:
                    drawOverlay(g, bgState.subPage);
                    sprites[1].drawWrapped(g, screenWidth, screenHeight - (lineGap << 3), ResourceLoader.strings[91 + bgState.subPage].bytes, colorBytes, 200, false);
                    break;
                case 35:
                    drawIcon(g, bgState.extraIndex);
                    break;
                // Difficulty screen with rowCount + 1 dots, laid out like the cup screen's dots.
                case 36: {
                    activeSlot = 1;
                    drawItem(g, ResourceLoader.strings[82 + bgState.rowCount], 60);
                    int y = 60 + (charSpacing << 1);
                    int n = 0;
                    activeSlot = 0;
                    Image dot = RallyCanvas.loader.getImage(343164874696633L);
                    int dotY = y + (lineGap << 1);

                    for (; n < bgState.rowCount + 1; ++n) {
                        g.drawImage(dot, centerX - (dot.getWidth() + bgState.rowCount * (dot.getWidth() >> 1) >> 1) + n * (dot.getWidth() >> 1), dotY, 0);
                    }
                    break;
                }
                // Standings: a header row, then six racers with badge, name and time or points,
                // the player's row marked; outside a cup in layout mode 2 only the first row is
                // drawn, followed by the total time when the race is finished.
                case 40: {
                    int rowHeight = lineGap + 2;
                    int left = uiStyle[4];
                    int gap = screenWidth / 10;
                    int indent = screenWidth / 10;
                    int middle = centerX;
                    activeSlot = 0;
                    Race table = race;
                    drawSeparator(g, 37, 0);
                    sprites[0].drawText(g, indent + left + 5, 41, ResourceLoader.strings[51].bytes);
                    if (race.phase != 1) {
                        sprites[0].drawText(g, indent + gap + middle + gap - 3, 41, ResourceLoader.strings[148].bytes);
                    } else {
                        sprites[0].drawText(g, indent + gap + middle + gap - 3, 41, ResourceLoader.strings[138].bytes);
                    }

                    int y = 40 + (rowHeight + 4);

                    for (int row = 0; row < 6; ++row) {
                        drawSeparator(g, y - 3, 1);
                        // The marker image goes on the row whose racer is race.selectedIndex while
                        // Race.focusIndex points at that row.
                        if (race.slots[row][0] == race.selectedIndex && Race.focusIndex == row) {
                            g.drawImage(RallyCanvas.loader.getImage(280504664468960L), left, y, 0);
                        }

                        if (race.slots[row][0] == race.unlocked && Race.focusIndex != row) {
                            sprites[0].drawText(g, 118, y + 2, ResourceLoader.strings[40]);
                        }

                        // Layout mode 2 draws no place numbers; otherwise the row of race.unlocked
                        // not in focus uses font 2 for its number.
                        if (race.layoutMode != 2) {
                            if (race.slots[row][0] == race.unlocked && Race.focusIndex != row) {
                                sprites[2].drawIndexed(g, left + 5, y, row + 1, 1);
                            } else {
                                sprites[1].drawIndexed(g, left + 5, y, row + 1, 1);
                            }
                        }

                        // In a cup (phase 1) the second column shows points; otherwise a time, or
                        // text 21 for retired racers in layout mode 3, who fill the last rows.
                        if (race.phase == 1) {
                            int value = (int) race.slots[row][1];
                            int x = indent + gap + middle + gap;
                            int digits = 0;
                            int width = 0;
                            int textY = y + 1;
                            AnimatedSprite sprite = sprites[activeSlot];

                            // Digits are collected in reverse, then drawn from the most significant one
                            do {
                                // Example: 1234 fills the scratch with '4', '3', '2', '1', and the
                                // second loop draws them from the end as 1234.
                                digitScratch[digits++] = (byte) ((value % 10) + 48);
                                value /= 10;
                            } while (value != 0);

                            do {
                                --digits;
                                width += sprite.drawGlyph(g, x + width, textY, digitScratch[digits]);
                            } while (digits > 0);

                            sprite.drawWidth = width;
                        } else if (race.layoutMode == 3 && row >= 6 - race.retiredCount) {
                            sprites[0].drawText(g, indent + gap + middle + gap - 3, y + 1, ResourceLoader.strings[21].bytes);
                        } else {
                            drawTime(g, race.slots[row][1], indent + gap + middle + gap - 3, y + 1, 0);
                        }

                        // Names are fitted into 90 px and at most three row heights; each row
                        // takes two row heights plus 2 px.
                        sprites[0].drawFitted(g, indent + left + 5, y, 90, rowHeight * 3, ResourceLoader.strings[100 + (int) table.slots[row][0]].bytes, colorBytes, 0);
                        y += (rowHeight << 1) + 2;
                        if (race.layoutMode == 2 && race.phase != 1) {
                            break;
                        }
                    }

                    drawSeparator(g, y - 3, 0);
                    if (race.layoutMode == 2 && race.phase != 1 && race.finished) {
                        int timeY = y + (rowHeight << 1);
                        sprites[1].drawCenteredAt(g, screenWidth >> 1, timeY, ResourceLoader.strings[126].bytes);
                        drawTime(g, raceStartTime, (screenWidth >> 1) - 17, timeY + (rowHeight << 1), 0);
                    }
                    break;
                }
                case 42: {
                    drawOverlay(g, bgState.resultIndex);
                    int y = sprites[1].drawWrapped(g, screenWidth, 160, ResourceLoader.strings[91 + bgState.resultIndex].bytes, colorBytes, 200, false);
                    sprites[0].drawWrapped(g, screenWidth, y, ResourceLoader.strings[35 + bgState.layoutMode].bytes, colorBytes, 200, false);
                    drawList(g, uiStyle[4], 40, bgState.resultIndex);
                    break;
                }
                case 50:
                    sprites[0].drawCenteredAt(g, centerX, menuArea[0] + uiStyle[5] + lineGap * 3, ResourceLoader.strings[13].bytes);
                    break;
                case 51:
                    sprites[0].drawWrapped(g, screenWidth, menuArea[0] + uiStyle[5] + lineGap, ResourceLoader.strings[149].bytes, colorBytes, 200, false);
                    break;
                case 60:
                    sprites[0].drawWrapped(g, screenWidth, menuArea[0] + uiStyle[5] + lineGap, ResourceLoader.strings[161].bytes, colorBytes, 200, false);
                    break;
                case 61:
                    // Demo screen: in demo mode 2 the left soft key shows text 169 and runs action
                    // -81; otherwise both fields are cleared, then header and soft keys are drawn
                    // over the body.
                    sprites[0].drawText(g, uiStyle[4], 22, ResourceLoader.strings[162].bytes);
                    sprites[0].drawTextId(g, uiStyle[4], 32, 163);
                    if (demoModeFlag == 2) {
                        sprites[1].drawWrapped(g, screenWidth, bottomY - 10, ResourceLoader.strings[168].bytes, colorBytes, 200, false);
                        entry[3] = 169;
                        entry[4] = -81;
                    } else {
                        entry[4] = 0;
                        sprites[0].drawWrapped(g, screenWidth, 50, ResourceLoader.strings[171].bytes, colorBytes, 200, false);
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

            // Any screen that set the lock state gets a banner with text 137 and a mark at the
            // right edge.
            if (hidden) {
                Image banner = RallyCanvas.loader.getImage(342587294067692L);
                g.drawImage(banner, centerX - (banner.getWidth() >> 1), 108, 0);
                activeSlot = 1;
                drawItem(g, ResourceLoader.strings[137], 109);
                Image mark = RallyCanvas.loader.getImage(342716111745224L);
                g.drawImage(mark, screenWidth - mark.getWidth() - 10, 103, 0);
            }

            restoreLimit();
        }
    }

    /**
     * Draws nothing but the menu label until timeToStart drops to 3000 or below. From there, icons 0
     * to 2 count down one per second, and icon 3 shows for the first second of raceTime. Each of
     * these returns early, so the race HUD appears only once raceTime reaches 1000.
     */
    public void paintHud(Graphics g) {
        CString menu = ResourceLoader.strings[9];
        // The menu soft-key label is drawn first and stays on in every phase of the HUD.
        sprites[0].drawText(g, screenWidth - (sprites[0].measureText(menu) + 2), screenHeight - 10, menu);
        if (timeToStart <= 3000) {
            // start countdown
            if (timeToStart > 0L) {
                if (timeToStart > 2000) {
                    drawSelectionIcon(g, 0);
                    return;
                }
                if (timeToStart > 1000) {
                    drawSelectionIcon(g, 1);
                    return;
                }
                drawSelectionIcon(g, 2);
                return;
            }
            if (raceTime < 1000) {
                drawSelectionIcon(g, 3);
                return;
            }
            // The panels and speedometer read the per-race values kept on player1, made by
            // createHudLabels.
            AnimatedSprite player = this.player1;
            long now = raceTime;
            long totalTime = raceTime;
            // Current lap time is measured from this racer's lap offset. While elapsedTime is
            // still ahead, or in result mode, the last completed lap is shown instead.
            long lapTime = raceTime - race.offsets[0];
            long record = recordTime;
            // Time panels stack from y 14 in the order total, lap, record, 22 px apart, with only
            // the enabled ones taking space.
            if (showTotalTime || showRecordTime || showLapTime) {
                int y = 14;
                int height = labelHeight;
                int width = labelWidth;
                if (showTotalTime) {
                    if (mode == 2) {
                        totalTime = race.finalTimes[0];
                    }
                    y = 14 + 22;
                    player.drawPanel(g, hudOffsetX, 14, 16, totalTime, height, width, 15373840, 15373840);
                }
                if (showLapTime) {
                    if (elapsedTime > now || mode == 2) {
                        lapTime = alternateTime;
                    }
                    player.drawPanel(g, hudOffsetX, y, 17, lapTime, height, width, 15421454, 15421454);
                    y += 22;
                }
                if (showRecordTime) {
                    if (record > 0L) {
                        // blinks while the record message is shown
                        if (player.updateCount <= now || (now & 511) >= 256) {
                            player.drawPanel(g, hudOffsetX, y, 18, record, height, width, 15470608, 15470608);
                            if (player.recordMessageShowing) {
                                sprites[1].drawWrapped(g, screenWidth, 136, ResourceLoader.strings[173].bytes,
                                        ui.colorBuffer, 230, false);
                                if (player.updateCount <= now) {
                                    player.recordMessageShowing = false;
                                }
                            }
                        }
                    } else {
                        player.drawPanel(g, hudOffsetX, y, 18, 0L, height, width, 15470608, 15470608);
                    }
                }
            }
            int lap;
            // The lap number is capped at the lap count so it never shows past the last lap after
            // finishing.
            if (race.currentLaps[0] <= race.lapCount) {
                lap = race.currentLaps[0];
            } else {
                lap = race.lapCount;
            }
            int lapCount = race.lapCount;
            int position = Race.playerRank;
            int racers = 6 - race.retiredCount;
            if (showPosition || showLaps) {
                int y = 10;
                int rowHeight = sprites[0].charWidth;
                // Position and lap readouts are right-aligned: their labels end 2 px from the
                // right edge and the numbers start 26 px from it.
                int numberX = RallyCanvas.canvas.getWidth() - 26;
                int rightX = RallyCanvas.canvas.getWidth() - 2;
                if (showPosition) {
                    // In stage 3, being last makes the position flash, toggling every 500 ms of
                    // raceTime. In every other case it stays steadily visible.
                    if (race.layoutMode == 3 && position == racers) {
                        if (raceTime > nextBlinkTime) {
                            if (blinkFrames == false) {
                                blinkFrames = true;
                            } else {
                                blinkFrames = false;
                            }
                            nextBlinkTime = raceTime + 500;
                        }
                    } else {
                        blinkFrames = true;
                    }
                    y = 10 + (rowHeight + 2);
                    sprites[0].drawText(g, rightX - sprites[0].measureText(ResourceLoader.strings[15]), 10, ResourceLoader.strings[15].bytes);
                    if (blinkFrames) {
                        sprites[1].drawIndexed(g, numberX, y, position, 1);
                        int slashX = numberX + 8;
                        // Byte 47 is the ASCII '/' between the value and its total. drawGlyph
                        // returns the advance used to place the total.
                        int afterSlash = slashX + sprites[0].drawGlyph(g, slashX, y, (byte) 47);
                        sprites[0].drawIndexed(g, afterSlash + sprites[1].dirtyCount, y, racers, 1);
                    }
                    y += 25;
                }
                if (showLaps) {
                    int lapX = RallyCanvas.canvas.getWidth() - 26;
                    sprites[0].drawText(g, rightX - sprites[0].measureText(ResourceLoader.strings[14]), y, ResourceLoader.strings[14].bytes);
                    int lapY = y + (rowHeight + 2);
                    // Before the first lap line the lap shows as 1.
                    if (lap < 1) {
                        sprites[1].drawIndexed(g, lapX, lapY, 1, 1);
                    } else {
                        sprites[1].drawIndexed(g, lapX, lapY, lap, 1);
                    }
                    int slashX = lapX + 8;
                    int afterSlash = slashX + sprites[0].drawGlyph(g, slashX, lapY, (byte) 47);
                    sprites[0].drawIndexed(g, afterSlash + sprites[1].dirtyCount, lapY, lapCount, 1);
                }
            }
            // In result mode the picture replaces speedometer, map and pace frame, so the method
            // returns here.
            if (mode == 2) {
                Image picture;
                if (race.failed[0]) {
                    picture = RallyCanvas.loader.getImage(288111596952509L);
                    sprites[1].drawWrapped(g, screenWidth, 136, ResourceLoader.strings[26].bytes, ui.colorBuffer, 230, false);
                } else {
                    picture = RallyCanvas.loader.getImage(resultImageIds[levels]);
                }
                g.drawImage(picture, (RallyCanvas.getCanvasWidth() - picture.getWidth()) / 2,
                        (RallyCanvas.getScreenHeight() - picture.getHeight()) / 2, 0);
                return;
            }
            // Speed is scaled by 2.24 and kept below 1000 so it fits three digits.
            player.viewAngle = (int) (engine.getCar(0).getForwardSpeed() * 2.24F) % 1000;
            if (channelVolumes[13] == 1) {
                // Option 13 multiplies by 412 / 256, about 1.61: 100 becomes 160.
                player.viewAngle = player.viewAngle * 412 >> 8;
            }
            if (isCreated) {
                // speedometer
                int x = player.alignment + -hudOffsetX;
                int y = player.baseY;
                g.drawImage(player.backdrop, x, y, 0);
                int number = player.viewAngle;
                // Example: 128 gives digits 1, 2 and 8.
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
                // The cosine comes from angle + 90 and the sine from angle, both shifted right by
                // 4, giving a 16 px needle from the dial centre at (19, 19).
                g.drawLine(x + 19, y + 19, x + 19 + (angleTable[angle + 90] >> 4), y + 19 + (angleTable[angle] >> 4));
            }
            if (channelVolumes[11] == 1) {
                // draw map
                int lane = 5;
                drawTrack(g, ui.pointTable, -1);
                // Lanes are drawn from 5 down to 0, so the player's dot in lane 0 lands on top.
                for (; lane > -1; lane--) {
                    Car car = engine.getCar(race.lanes[lane].slot);
                    if (car.active) {
                        // World x and z use the same 1/25 scale as loadStage and subtract its
                        // stored minima, ui.baseY and ui.alignment, to meet the map's origin.
                        int mapX = (int) (car.position.x * 0.04F);
                        int mapY = (int) (car.position.z * 0.04F);
                        int x1 = mapX - ui.baseY;
                        int y1 = mapY - ui.alignment;
                        if (autoPlay) {
                            int dotX = mapLeft + x1 - 2 + hudOffsetX;
                            int dotY = mapTop + y1 - 2;
                            g.setColor(0);
                            g.fillRect(dotX, dotY, 5, 5);
                            int savedColor;
                            // The player's lane is blue, lane 1 is red in layout mode 1, and every
                            // other car is grey.
                            if (lane != 0) {
                                if (lane == 1 && race.layoutMode == 1) {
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
            // Level 4 moves the pace frame 15 px to the right.
            if (levels == 4) {
                xDraw = 71 + 15;
            }
            Image sprite;
            int frameOffset;
            // The sprite is a horizontal strip of 32 px frames viewed through a 32x36 clip.
            // dirtyCount selects the frame, while animating always shows the frame at 544 px (frame
            // 17). The still frame disappears 5000 ms after startTime.
            if (!player.animating) {
                if (player.startTime + 5000 <= raceTime) {
                    return;
                }
                g.setClip(xDraw, 30, 32, 36);
                sprite = player.spriteImage;
                frameOffset = player.dirtyCount * 32;
            } else {
                g.setClip(xDraw, 30, 32, 36);
                sprite = player.spriteImage;
                frameOffset = 544;
            }
            g.drawImage(sprite, xDraw - frameOffset, 30, 0);
            g.setClip(0, 0, RallyCanvas.getCanvasWidth(), RallyCanvas.getScreenHeight());
        }
    }

    /**
     * Builds the HUD player object, registers it with the player's car so onEvent gets its events,
     * and renders the three time labels at a common width: the widest of texts 16 to 18 plus 5.
     */
    public void createHudLabels() {
        this.player1 = new AnimatedSprite(false, false, false, false, false);
        AnimatedSprite player = this.player1;
        engine.getCar(race.lanes[0].slot).addObserver(ui.player1);
        player.spriteImage = RallyCanvas.loader.getImage(262600944507918L);
        labelHeight = sprites[0].charWidth - 1;
        labelImages = new Image[3];
        int width = sprites[0].measureText(ResourceLoader.strings[16]);
        if (width < sprites[0].measureText(ResourceLoader.strings[17])) {
            width = sprites[0].measureText(ResourceLoader.strings[17]);
        }
        if (width < sprites[0].measureText(ResourceLoader.strings[18])) {
            width = sprites[0].measureText(ResourceLoader.strings[18]);
        }
        labelWidth = width + 5;
        labelImages[0] = Image.createImage(labelWidth, labelHeight);
        Graphics graphics = labelImages[0].getGraphics();
        drawBar(graphics, 0, 0, labelWidth, labelHeight, 15373840);
        // Text drawn 3 px above the image top so the glyphs sit inside a label one pixel shorter
        // than the font line.
        sprites[0].drawText(graphics, 1, -3, ResourceLoader.strings[16].bytes);
        labelImages[1] = Image.createImage(labelWidth, labelHeight);
        Graphics graphics1 = labelImages[1].getGraphics();
        drawBar(graphics1, 0, 0, labelWidth, labelHeight, 15421454);
        sprites[0].drawText(graphics1, 1, -3, ResourceLoader.strings[17].bytes);
        labelImages[2] = Image.createImage(labelWidth, labelHeight);
        Graphics graphics2 = labelImages[2].getGraphics();
        drawBar(graphics2, 0, 0, labelWidth, labelHeight, 15470608);
        sprites[0].drawText(graphics2, 1, -3, ResourceLoader.strings[18].bytes);
    }

    /**
     * A fixed disclaimer on black, wrapped at 250 px, with an OK soft key at the bottom left.
     */
    public void paintDisclaimer(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        sprites[0]
                .drawWrapped(g, screenWidth, 30,
                new CString("YOU ARE ABOUT TO USE A THIRD PARTY APPLICATION THAT IS NOT OWNED OR DEVELOPED BY NOKIA. NOKIA SHALL HAVE NO LIABILITY FOR ANY ASPECT OF THE APPLICATION WHATSOEVER, INCLUDING WITHOUT LIMITATION ITS PERFORMANCE, INTELLECTUAL PROPERTY RIGHTS OR SUPPORT. BY CONTINUING TO PLAY THE GAME YOU ACKNOWLEDGE THAT YOU HAVE READ AND UNDERSTAND, AND THAT YOU AGREE TO BE BOUND BY THE TERMS ABOVE.").bytes,
                colorBuffer, 250, false);
        sprites[0].drawText(g, 1, screenHeight - 10, new CString("OK").bytes);
    }

    /**
     * Two text lines near the bottom: text 136 with the race progress and its total, then text 135
     * with the given value.
     */
    public void drawProgress(Graphics g, int value) {
        int y = screenHeight - 38;
        int x = uiStyle[4];
        CString progress = new CString(ResourceLoader.strings[136].bytes);
        // The byteBuffer is filled twice in order: progress first, then the total.
        progress.replace(new String(new StringBuffer().append("").append(race.getProgress()).toString()).getBytes(), byteBuffer);
        progress.replace(new String(new StringBuffer().append("").append(race.getProgressTotal()).toString()).getBytes(), byteBuffer);
        sprites[0].drawText(g, x, y, progress);
        int nextY = y + (lineGap + 1);
        CString valueText = new CString(ResourceLoader.strings[135].bytes);
        valueText.replace(new String(new StringBuffer().append("").append(value).toString()).getBytes(), byteBuffer);
        sprites[0].drawText(g, x, nextY, valueText);
    }

    /**
     * Edits shared texts[145] in place. Without the feature, text 146 minus its last byte is
     * inserted at the byteBuffer; with it, the one-byte byteBuffer is deleted. Calling this a
     * second time works on the already-edited text.
     */
    public static void initLayout() {
        lineGap = sprites[0].charWidth;
        charSpacing = sprites[1].charWidth;
        // menuArea gets its three values here, after setup has allocated it as a three-int array;
        // running this before setup would write into the older array.
        menuArea[0] = 35;
        menuArea[1] = 154;
        menuArea[2] = 19;
        if (!featureEnabled) {
            byte[] source = ResourceLoader.strings[146].bytes;
            byte[] trimmed = new byte[source.length - 1];
            System.arraycopy(source, 0, trimmed, 0, trimmed.length);
            ResourceLoader.strings[145].replace(trimmed, byteBuffer);
            return;
        }
        int index = ResourceLoader.strings[145].indexOf(byteBuffer, 0);
        ResourceLoader.strings[145].delete(index, index + 1);
    }

    public static void drawTrack(Graphics g, int[] points, int color) {
        if (autoPlay) {
            int prevX = points[0];
            int prevY = points[1];
            // shadow pass
            g.setColor(12632256);
            for (int p = 2; p < points.length; p += 2) {
                g.drawLine(mapLeft + prevX + hudOffsetX, mapTop + prevY, mapLeft + points[p] + hudOffsetX, mapTop + points[p + 1]);
                prevX = points[p];
                prevY = points[p + 1];
            }
            prevX = points[0];
            prevY = points[1];
            int p = 2;
            g.setColor(color);
            for (; p < points.length; p += 2) {
                g.drawLine(mapLeft + prevX + 1 + hudOffsetX, mapTop + prevY, mapLeft + points[p] + 1 + hudOffsetX, mapTop + points[p + 1]);
                prevX = points[p];
                prevY = points[p + 1];
            }
            int startX = points[0];
            int startY = points[1];
            g.setColor(44308);
            g.fillRect(mapLeft + startX - 2 + hudOffsetX, mapTop + startY - 2, 4, 4);
        }
    }

    /**
     * Three 1 px lines taken from separatorColors[style], which needs at least three entries. Each
     * line is inset by uiStyle[4] on both sides.
     */
    public void drawSeparator(Graphics g, int y, int style) {
        int x = uiStyle[4];
        int[] colors = separatorColors[style];
        for (int line = 0; line < 3; line++) {
            g.setColor(colors[line]);
            g.fillRect(x, y + line, screenWidth - x - x, 1);
        }
    }

    /**
     * Opens the prompt screen 70 through pushState and sets its title; first puts soft-key text 6
     * and the action on the left key, otherwise text 3 on the right key and the action as its back
     * action.
     */
    public void queueAction(boolean first, int text, int value) {
        pushState(70);
        int[] values = entries[currentIndex];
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
     * Screen numbers 0 and up open that screen with title, left-key action and back action;
     * negative values run as actions instead.
     */
    private void scheduleAt(int state, int text, int first, int second) {
        if (state >= 0) {
            pushState(state);
            int[] values = entries[currentIndex];
            values[2] = text;
            values[4] = first;
            values[6] = second;
            return;
        }
        dispatchAction(state);
    }

    /**
     * Screens 10, 11, 20, 21 and 22 are kept as they are; in demo mode every other screen but 21
     * has its third- and second-last codeTable values set to 170 and 14. The timer and key state
     * reset in every case.
     */
    public void changeScreen(int screen) {
        switch (getFrameCount()) {
            case 10:
            case 11:
            case 20:
            case 21:
            case 22:
                break;
            default:
                selectPanel(screen);
                if (demoModeFlag != 0 && screen != 21) {
                    codeTable[currentIndex][codeTable[currentIndex].length - 3] = 170;
                    codeTable[currentIndex][codeTable[currentIndex].length - 2] = 14;
                }
                break;
        }
        startTime = System.currentTimeMillis();
        RallyCanvas.keyState = 0;
    }

    /**
     * Runs a soft-key or item action and cancels the slide, cursor history and pending key.
     */
    private void performAction(int state) {
        if (state >= 0) {
            selectPanel(state);
        } else {
            dispatchAction(state);
        }
        RallyCanvas.keyState = 0;
        lastCursor = -1;
        alphaValue = 0.0F;
        scrollDelta = 0;
    }

    private void showResult() {
        int state;
        // demoModeFlag 1 leads to 83 and 2 to 85; otherwise an upsell mode (fetchState) leads to 82,
        // and none to 1.
        if (demoModeFlag != 1) {
            if (demoModeFlag != 2) {
                if (fetchState > 0) {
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

    /**
     * Only kinds 0 to 2 have a picture; any other kind draws nothing.
     */
    private void drawBonusIcon(Graphics g, int x, int y, int kind) {
        ResourceLoader loader;
        long imageId;
        switch (kind) {
            case 0:
                loader = RallyCanvas.loader;
                imageId = 343035028146407L;
                break;
            case 1:
                imageId = 342970327224762L;
                loader = RallyCanvas.loader;
                break;
            case 2:
                loader = RallyCanvas.loader;
                imageId = 342907764820506L;
                break;
            default:
                return;
        }
        g.drawImage(loader.getImage(imageId), x, y, 0);
    }

    /**
     * label is 16, 17 or 18 for labelImages 0 to 2; the value bar goes one label height plus 1 px
     * below, with its time raised by 3 px.
     */
    private void drawPanel(Graphics g, int x, int y, int label, long time, int height, int width, int edgeColor, int barColor) {
        g.drawImage(labelImages[label - 16], x, y, 0);
        g.setColor(edgeColor);
        g.fillRect(x + width + 1, y, 2, height);
        g.fillRect(x + width + 4, y, 1, height);
        int barY = y + (height + 1);
        drawBar(g, x, barY, width, height, barColor);
        drawTime(g, 1 + x, barY - 3, time);
    }

    /**
     * Fills the bar and two edge strips right of it: 2 px wide at width + 1 and 1 px wide at width
     * + 4.
     */
    public static void drawBar(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.fillRect(x + width + 1, y, 2, height);
        g.fillRect(x + width + 4, y, 1, height);
    }

    // draws the time as mm'ss"hh
    public static void drawTime(Graphics g, int x, int y, long time) {
        int seconds = (int) (time / 1000 % 60);
        int minutes = (int) (time / 60000L % 60);
        // Example: 83456 ms gives 01'23"45, where 39 and 34 are the apostrophe and the double
        // quote; timeText[8] stays 0 and ends the text.
        timeText[0] = (byte) (minutes / 10 % 10 + 48);
        timeText[1] = (byte) (minutes % 10 + 48);
        timeText[2] = 39;
        timeText[3] = (byte) (seconds / 10 % 10 + 48);
        timeText[4] = (byte) (seconds % 10 + 48);
        timeText[5] = 34;
        timeText[6] = (byte) (int) (time / 100 % 10 + 48);
        timeText[7] = (byte) (int) (time / 10 % 10 + 48);
        // Letter spacing 1 is set only for this call and put back to 0 afterwards.
        sprites[0].dirtyCount = 1;
        sprites[0].drawText(g, x, y, timeText);
        sprites[0].dirtyCount = 0;
    }

    // draws the elapsed time as MM:SS.hh
    public static void drawTime(Graphics g, long elapsed, int x, int y, int fontIdx) {
        // Example: 83456 ms gives frames 8345, minutes 1, seconds 83 - 60 = 23 and fraction 45,
        // drawn as 01:23.45; minutes wrap at 100.
        AnimatedSprite f = sprites[fontIdx];
        long frames = elapsed / 10;
        long minutes = frames / 6000;
        long seconds = frames / 100 - minutes * 60;
        long shownMinutes = minutes % 100;
        x += f.drawGlyph(g, x, y, (byte) (shownMinutes / 10 + 48));
        x += f.drawGlyph(g, x, y, (byte) (shownMinutes % 10 + 48));
        x += f.drawGlyph(g, x, y, (byte) 58);
        x += f.drawGlyph(g, x, y, (byte) (seconds / 10 + 48));
        x += f.drawGlyph(g, x, y, (byte) (seconds % 10 + 48));
        x += f.drawGlyph(g, x, y, (byte) 46);
        long frac = frames - seconds * 100 - minutes * 6000;
        f.drawGlyph(g, x + f.drawGlyph(g, x, y, (byte) (frac / 10 + 48)), y, (byte) (frac % 10 + 48));
    }

    /**
     * Passing screenWidth to drawCentered centres the text across the whole screen.
     */
    public static void drawItem(Graphics g, CString text, int pivotY) {
        sprites[activeSlot].drawCentered(g, screenWidth, pivotY, text.bytes);
    }

    /**
     * Bottom loading bar: percent 0 to 100 fills the inner width between the uiStyle[4] margins;
     * text 7 sits right-aligned above it, with a black patch behind it when showBar is set.
     */
    public void drawProgress(Graphics g, int percent, boolean showLabel, boolean showBar) {
        int barX = uiStyle[4];
        int barY = (screenHeight - uiStyle[5]) - 4;
        // The bar keeps the same margin, uiStyle[4], on both sides.
        int barW = (screenWidth - barX) - barX;
        g.setColor(uiStyle[8]);
        g.drawRect(barX - 1, barY - 1, barW + 1, 4);
        g.setColor(10526880);
        g.fillRect(barX, barY, (barW * percent) / 100, 3);
        if (sprites != null && sprites[0] != null && ResourceLoader.strings != null && showLabel) {
            saveLimit();
            activeSlot = 0;
            int labelGap = sprites[activeSlot].measureText(ResourceLoader.strings[7]) + 4;
            if (showBar) {
                g.setColor(0);
                g.fillRect(screenWidth - (labelGap + 1), barY - 9, (labelGap - barX) + 1, 7);
            }
            sprites[activeSlot].drawText(g, screenWidth - labelGap, barY - 12, ResourceLoader.strings[7]);
            restoreLimit();
        }
    }

    /**
     * The lowest and highest set bits of pressed bound the language list. Returns -1 while open, 0
     * on the 512 key, and 1 once a language is picked, storing its index in loader.language.
     */
    public int updateLanguageMenu(Graphics g, int pressed, int released) {
        // The three arrays are indexed by frameIndex, so the soft-key labels follow the
        // highlighted language.
        String[] menuTitle = new String[]{"English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol", "Dutch", "Portuguese"};
        String[] confirmLabels = new String[]{"SELECT", "SELECT.", "SEL.", "AUSW.", "SELEC.", "", ""};
        String[] cancelLabels = new String[]{"EXIT", "QUITTER", "ESCI", "BEENDEN", "SALIR", "", ""};
        // Example: pressed 0b10110 gives first 1 and last 4, so languages 1, 2 and 4 are listed.
        int first = ResourceLoader.lowestSetBit(pressed);
        int last = ResourceLoader.highestSetBit(pressed);
        // Drawing happens only when RallyCanvas.repaintPending is set, and clears it; input is handled on
        // every call.
        if (RallyCanvas.repaintPending) {
            RallyCanvas.repaintPending = false;
            Font font2 = Font.getFont(64, 0, 8);
            int lineHeight = font2.getHeight();
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int boxW = screenWidth - 8;
            // The list block is centred near the vertical middle by shifting up half of last *
            // (lineHeight + 4).
            int boxY = (bottomY - lineHeight) - ((last * (lineHeight + 4)) >> 1);
            g.setFont(font2);
            for (int i = first; i <= last; i++) {
                if (ResourceLoader.isBitSet(pressed, i)) {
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
            g.drawString(confirmLabels[frameIndex], getTopMargin(), getFooterY(), 0);
            g.drawString(cancelLabels[frameIndex], textX(g, cancelLabels[frameIndex]), getPanelY(), 0);
        }
        if (RallyCanvas.keyHeld == 1) {
            switch (released) {
                case 1:
                    RallyCanvas.keyHeld = 0;
                    if (frameIndex > first) {
                        // skip languages that are not available
                        while (!ResourceLoader.isBitSet(pressed, --frameIndex)) {
                        }
                    }
                    break;
                case 2:
                    RallyCanvas.keyHeld = 0;
                    if (frameIndex < last) {
                        while (!ResourceLoader.isBitSet(pressed, ++frameIndex)) {
                        }
                    }
                    break;
            }
        }
        // Key bits 16 and 256 confirm the highlighted language, bit 512 leaves; both clear the key
        // state.
        if ((released & 16) != 16 && (released & 256) != 256) {
            if ((released & 512) == 512) {
                RallyCanvas.keyState = 0;
                RallyCanvas.keyHeld = 0;
                return 0;
            }
            return -1;
        }
        RallyCanvas.keyState = 0;
        RallyCanvas.keyHeld = 0;
        RallyCanvas.loader.language = frameIndex;
        return 1;
    }

    /**
     * Asks whether to enable audio in the highlighted language; returns 50 on confirm (bits 16 or
     * 256), 0 on bit 512 and -1 otherwise, and hides the soft-key labels once
     * RallyCanvas.isAudioSet() is true.
     */
    public int updateAudioPrompt(Graphics g, int pressed) {
        String[] promptText = new String[]{"Enable Audio?", "Activer l'Audio?", "Attiva l'Audio?", "Ton anschalten?", "\u00bfPermitir Sonido?", "", ""};
        String[] confirmLabels = new String[]{"Yes", "Oui", "S\u00ec", "Ja", "S\u00ed", "", ""};
        String[] cancelLabels = new String[]{"No", "Non", "No", "Nein", "No", "", ""};
        if (RallyCanvas.repaintPending) {
            RallyCanvas.repaintPending = false;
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
            if (!RallyCanvas.isAudioSet()) {
                g.setColor(0);
                g.drawString(confirmLabels[frameIndex], getTopMargin(), getFooterY(), 0);
                g.drawString(cancelLabels[frameIndex], textX(g, cancelLabels[frameIndex]), getPanelY(), 0);
            }
        }
        if ((pressed & 16) != 16 && (pressed & 256) != 256) {
            if ((pressed & 512) == 512) {
                RallyCanvas.keyState = 0;
                RallyCanvas.keyHeld = 0;
                return 0;
            }
            return -1;
        }
        RallyCanvas.keyState = 0;
        RallyCanvas.keyHeld = 0;
        return 50;
    }

    /**
     * Cuts one countdown icon out of a strip through a 36 px clip, centred at bottomY - 25; index
     * 2 takes x 65, width 21.
     */
    private void drawSelectionIcon(Graphics g, int index) {
        Image icon = RallyCanvas.loader.getImage(281783542118236L);
        int frameY = bottomY - 25;
        // pairs of source x and width in the icon strip
        int[] sizes = new int[]{0, 31, 31, 34, 65, 21, 86, 77};
        int cellW = sizes[(index << 1) + 1];
        int cellX = centerX - (cellW >> 1);
        g.setClip(cellX, frameY, cellW, 36);
        g.drawImage(icon, cellX - sizes[index << 1], frameY, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        // charWidth holds the last icon shown, so each icon's sound plays once when it first
        // appears.
        if (charWidth != index) {
            switch (index) {
                case 0:
                    sound.playSoundSlot(19);
                    break;
                case 1:
                    sound.playSoundSlot(18);
                    break;
                case 2:
                    sound.playSoundSlot(17);
                    break;
                case 3:
                    sound.playSoundSlot(20);
                    break;
            }
            charWidth = index;
        }
    }

    /**
     * The clip shows one 17 by 19 cell of the arrow strip: enabled left takes strip x 0, enabled
     * right 17, disabled left 34 and disabled right 51.
     */
    private void drawArrows(Graphics g, int left, int top, int width) {
        Image arrow = RallyCanvas.loader.getImage(342394625779990L);
        // the arrow strip holds enabled left/right, then disabled left/right, 17 px each
        int leftX;
        int leftShift;
        // The left arrow is disabled when selectedItem is 0, and the right one from
        // entries[currentIndex][8] - 1 on. Each arrow sits 5 px outside the span from left to left
        // + width.
        if (selectedItem != 0) {
            leftX = left - 17;
            leftShift = 5;
            g.setClip(left - 17 - 5, top, 17, 19);
        } else {
            leftShift = 34;
            leftX = left - 17 - 5;
            g.setClip(left - 17 - 5, top, 17, 19);
        }
        g.drawImage(arrow, leftX - leftShift, top, 0);
        int rightX;
        int rightShift;
        if (selectedItem < entries[currentIndex][8] - 1) {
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

    /**
     * Draws frame frame of the sheet at (x, y) minus the frame's anchor; a negative frame is drawn
     * as frame 0 and frames past the count wrap by modulo.
     */
    public void drawFrame(Graphics g, int x, int y, int frame, int transform) {
        if (this.sheet != null) {
            if (frame < this.frameCount) {
                if (frame < 0) {
                    frame = 0;
                }
            } else {
                frame %= this.frameCount;
            }
            int ptr = 1 + 6 * frame;
            int next = ptr + 1;
            short srcX = this.animKeys[ptr];
            // -2 marks a frame built from up to five other frames, ended by -1
            if (srcX == -2) {
                int part = next;
                // At most five parts, the shorts after the -2 mark, are drawn at the same
                // position.
                while (part < next + 6 - 1) {
                    short subFrame = this.animKeys[part];
                    if (subFrame == -1) {
                        return;
                    }
                    part++;
                    drawFrame(g, x, y, subFrame, 0);
                }
                return;
            }
            // Each record has six shorts: x, y, width and height in the sheet, then the anchor x
            // and y subtracted from the target point.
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
            int turn;
            // turn is the MIDP Sprite transform code; offX and offY give the frame's corner inside
            // the turned sheet, e.g. 180 on a 64 by 32 sheet moves a 10 by 12 frame at (8, 4) to
            // (46, 16).
            switch (transform) {
                case 90:
                    offX = srcY;
                    offY = texW - srcX - srcW;
                    clipW = srcH;
                    clipH = srcW;
                    turn = 6;
                    break;
                case 180:
                    offX = texW - srcX - srcW;
                    offY = texH - srcY - srcH;
                    clipW = srcW;
                    clipH = srcH;
                    turn = 3;
                    break;
                case 270:
                    offX = texH - srcY - srcH;
                    offY = srcX;
                    clipW = srcH;
                    clipH = srcW;
                    turn = 5;
                    break;
                case 8192:
                    offX = texW - srcX - srcW;
                    offY = srcY;
                    clipW = srcW;
                    clipH = srcH;
                    turn = 2;
                    break;
                case 8282:
                    offX = texH - srcY - srcH;
                    offY = texW - srcX - srcW;
                    clipW = srcH;
                    clipH = srcW;
                    turn = 7;
                    break;
                case 8462:
                    offX = srcY;
                    offY = srcX;
                    clipW = srcH;
                    clipH = srcW;
                    turn = 4;
                    break;
                case 16384:
                    offX = srcX;
                    offY = texH - srcY - srcH;
                    clipW = srcW;
                    clipH = srcH;
                    turn = 1;
                    break;
                default:
                    offX = srcX;
                    offY = srcY;
                    clipW = srcW;
                    clipH = srcH;
                    turn = 0;
                    break;
            }
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            // clipRect intersects with the caller's clip, which is restored afterwards so later
            // draws are not cut.
            g.clipRect(dstX, dstY, clipW, clipH);
            Image src;
            // Each transform draws from a copy of the sheet turned as it asks (turn, the MIDP
            // transform), made on first use and again when the transform changes.
            if (turn != 0) {
                if (this.backdrop == null || this.backdropTurn != turn) {
                    this.backdrop = Image.createImage(this.sheet, 0, 0, this.sheet.getWidth(), this.sheet.getHeight(), turn);
                    this.backdropTurn = turn;
                }
                src = this.backdrop;
            } else {
                src = this.sheet;
            }
            // Anchor 20 is TOP | LEFT, so the shifted sheet puts the frame exactly on the clip
            // window.
            g.drawImage(src, dstX - offX, dstY - offY, 20);
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }
    }

    // the low 10 bits of the first entry hold the frame count; the top bits mark a packed format
    public void setFrames(Image tex, short[] data) {
        this.sheet = tex;
        short desc = data[0];
        // A descriptor that fits in 10 bits means an unpacked table, used as given with data[0] as
        // the count.
        if ((desc & 0x3ff) == desc) {
            this.animKeys = data;
            this.frameCount = data[0];
            return;
        }
        this.frameCount = desc & 0x3ff;
        this.animKeys = new short[1 + 6 * this.frameCount];
        // Top bits equal to 2 select the sparse format; bit 11 says frames are packed two bytes
        // per short.
        if (desc >> 12 == 2) {
            boolean paired = ((desc >> 11) & 1) == 1;
            int y = 0;
            int x = 1;
            while (y < this.frameCount) {
                // A -1 entry takes one short and leaves that frame all zero; a -2 compound frame
                // is always read as six shorts.
                if (data[x] != -1) {
                    int dx = 1 + 6 * y;
                    if (paired && data[x] != -2) {
                        // two byte values per short, offsets stored biased by 128
                        this.animKeys[dx] = (short) ((data[x] >> 8) & 0xff);
                        this.animKeys[dx + 1] = (short) (data[x] & 0xff);
                        this.animKeys[dx + 2] = (short) ((data[x + 1] >> 8) & 0xff);
                        this.animKeys[dx + 3] = (short) (data[x + 1] & 0xff);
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

    public AnimatedSprite(int frames, MaterialHolder mat, long primaryKey, long secondaryKey, byte minU, byte minV, byte maxU, byte maxV) {
        this(frames, mat, primaryKey, secondaryKey);
        this.meshBuilder = new AlignedGroup(this, frames * 4);
        this.halfSize = 0.5f;
        this.transform = new float[3];
        this.scale = 1.0f;
        int s = 0;
        // Twelve shorts per particle, xyz for four corners; with scale 1 and half size 0.5 every
        // value casts to 0, so the quads stay collapsed until setVertexQuad places them.
        this.animKeys = new short[this.frameCount * 12];
        int vertex = 0;
        // one quad of four corner vertices per frame
        for (; s < this.frameCount * 12; s += 12) {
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
            // Two particles give 0, 1, 2, 3, 3, 4, 4, 5, 6, 7, 7, 8; each quad's corners follow
            // the order setVertexQuad and setUvRange use.
            this.triangleIndices[i] = vertex;
            this.triangleIndices[i + 1] = vertex + 1;
            this.triangleIndices[i + 2] = vertex + 2;
            this.triangleIndices[i + 3] = vertex + 3;
            this.triangleIndices[i + 4] = vertex + 3;
            this.triangleIndices[i + 5] = vertex + 4;
            vertex += 4;
        }
        // The last index would name vertex frameCount * 4, one past the end, so it is set to 0.
        this.triangleIndices[this.triangleIndices.length - 1] = 0;
        // The last argument is 1/128.
        this.meshBuilder.configure(true, this.transform, this.scale, false, null, 0.0078125f);
        this.meshBuilder.setVertices(this.animKeys, 0, this.frameCount * 4);
        this.meshBuilder.setIndices(this.triangleIndices, new int[]{this.triangleIndices.length});
        // All four bounds at 0 mean the full range 0 to 127 on both axes.
        if (minU == 0 && maxU == 0 && minV == 0 && maxV == 0) {
            maxU = 127;
            maxV = 127;
        }
        this.vertexBytes = new byte[8 * this.frameCount];
        setUvRange(minU, minV, maxU, maxV);
        this.meshBuilder.applyMaterial(this.material);
    }

    private void loadStage(int stage) {
        // The last loaded stage is cached, so asking for the same stage again only sets the autoPlay
        // flag.
        if (dirtyCount != stage) {
            // The stage is cast to byte before indexing, so only stages 0 to 127 map straight onto
            // stageKeys.
            Player2 p = RallyCanvas.loader.getPlayer(stageKeys[(byte) stage]);
            // Example: a stored 480 gives 480 / 6 / 4 = 20 values, ten points; an odd result is
            // made even so every x has a y.
            int count = ResourceLoader.readIntBE(p.data, p.currentIndex + 9) / 6 / 4;
            if (count % 2 != 0) {
                count--;
            }
            int[] pts = new int[count];
            // The first record's values start 13 bytes into the resource data.
            int bs = 13;
            int i = 0;
            // each record holds a coordinate pair 8 bytes apart; records are 48 bytes long
            while (i < count) {
                // Each float is divided by 25, the same 1/25 scale paintHud applies to car
                // positions.
                pts[i] = (int) ResourceLoader.readFloat(p, p.currentIndex + bs) / 25;
                i++;
                bs += 8;
                pts[i] = (int) ResourceLoader.readFloat(p, p.currentIndex + bs) / 25;
                i++;
                bs += 40;
            }
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            for (int k = 0; k < count; k += 2) {
                if (pts[k] < minY) {
                    minY = pts[k];
                }
                if (pts[k + 1] < minX) {
                    minX = pts[k + 1];
                }
            }
            // The even-slot minimum goes into baseY and the odd-slot minimum into alignment;
            // paintHud subtracts them in that pairing.
            baseY = minY;
            alignment = minX;
            for (int k = 0; k < count; k += 2) {
                pts[k] -= baseY;
                pts[k + 1] -= alignment;
            }
            pointTable = pts;
            int[] pb = pointTable;
            // Starting the maxima at 0 works because every point is now non-negative; mapWidth
            // ends as the extent of the even slots and mapHeight as that of the odd slots.
            mapWidth = 0;
            mapHeight = 0;
            for (int k = 0; k < pb.length; k += 2) {
                if (mapWidth < pb[k]) {
                    mapWidth = pb[k];
                }
                if (mapHeight < pb[k + 1]) {
                    mapHeight = pb[k + 1];
                }
            }
            dirtyCount = stage;
        }
        autoPlay = true;
    }

    /**
     * Animated menu background: a two-tone checkerboard of 12 by 10 cells drifting 2 px per frame,
     * overlaid with a pattern image tiled in a diagonal grid drifting 1 px per frame.
     */
    public void paintBackground(Graphics g) {
        // Loops start one cell pair off-screen so the shifted grid still covers the top and left
        // edges.
        for (int y = -20; y < screenHeight; y += 20) {
            for (int x = -24; x < screenWidth; x += 24) {
                g.setColor(0x194D87);
                g.fillRect(x + bgOffsetX, y + bgOffsetY, 12, 10);
                g.setColor(0x1F62A9);
                g.fillRect(x + 12 + bgOffsetX, y + bgOffsetY, 12, 10);
                g.setColor(0x1F62A9);
                g.fillRect(x + bgOffsetX, y + 10 + bgOffsetY, 12, 10);
                g.setColor(0x194D87);
                g.fillRect(x + 12 + bgOffsetX, y + 10 + bgOffsetY, 12, 10);
            }
        }
        Image pattern = RallyCanvas.loader.getImage(342456971793739L);
        if (pattern != null) {
            int pw = pattern.getWidth();
            int ph = pattern.getHeight();
            // Tiles are placed every two tile sizes, with a second copy offset by one tile on both
            // axes.
            for (int y = -ph << 1; y < screenHeight; y += ph << 1) {
                for (int x = -pw << 1; x < screenWidth; x += pw << 1) {
                    g.drawImage(pattern, x + bgShiftX, y + bgShiftY, 0);
                    g.drawImage(pattern, x + pw + bgShiftX, y + ph + bgShiftY, 0);
                }
            }
            bgShiftX++;
            bgShiftX %= pw << 1;
            bgShiftY++;
            bgShiftY %= ph << 1;
        }
        bgOffsetX += 2;
        bgOffsetX %= 24;
        bgOffsetY += 2;
        bgOffsetY %= 20;
    }

    /**
     * Runs a negative action code from a menu item or soft key; codes 0 and up never reach it from
     * performAction or scheduleAt.
     */
    public void dispatchAction(int action) {
        Race bg = race;
        int base = selectedItem;

        switch (action) {
            // Clears the lock state and opens screen 60, the track list for time races.
            case -85:
                hidden = false;
                selectPanel(60);
                break;
            case -81:
                // Opens demoUrl on the platform unless demo mode is 1; gameState 1 is set only if
                // the request does not throw.
                if (demoModeFlag != 1) {
                    try {
                        ((MIDlet) RallyCanvas.app).platformRequest(demoUrl);
                        RallyCanvas.gameState = 1;
                    } catch (Exception ignored) {
                    }
                }
                break;
            case -80:
                // Only upsell mode 2 opens the URL; modes 0 and 1 show screen 80.
                if (fetchState != 2) {
                    selectPanel(80);
                    break;
                }
                try {
                    ((MIDlet) RallyCanvas.app).platformRequest(upSellUrl);
                    RallyCanvas.gameState = 1;
                } catch (Exception ignored) {
                }
                break;
            case -73:
                // Pause and options screens each come in two rows, with and without the vibration
                // item; the sound object's vibration support picks one.
                selectPanel(sound.vibrationSupported ? 20 : 22);
                break;
            case -72:
                selectPanel(sound.vibrationSupported ? 2 : 77);
                break;
            // Leaves a race for the menus, then flushes the store ignoring IO errors, resets the
            // fade counter and resets the race.
            case -71:
                mode = 0;
                RallyCanvas.gameState = 8;
                RallyCanvas.pauseState = 3;
                // In phases 0 and 2 with demo mode set, the phase becomes -1 and panel 86 is
                // shown; otherwise the main menu shows and action -20 makes the same phase change
                // and resets its rows.
                switch (race.phase) {
                    case 0:
                    case 2:
                        bg.resetCursor();
                        if (demoModeFlag != 0) {
                            race.phase = -1;
                            selectPanel(86);
                            break;
                        }
                        selectPanel(1);
                        dispatchAction(-20);
                        break;
                    case 1:
                        selectPanel(46);
                        break;
                }
                try {
                    Race.flushStore();
                } catch (IOException ignored) {
                }
                adjustFadeCounter(true);
                resetGame();
                break;
            case -70:
                // Help topic: the chosen item opens page screen 5, whose title field is set to the
                // topic's text.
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
                // Starts a new game and switches the canvas to state 9.
                bg.startNewGame();
                RallyCanvas.gameState = 9;
                RallyCanvas.pauseState = 3;
                break;
            case -63:
                RallyCanvas.canvas.resetSeed();
                pushState(10);
                break;
            case -62:
                RallyCanvas.gameState = 1;
                break;
            case -61:
                RallyCanvas.gameState = 8;
                RallyCanvas.pauseState = 3;
                // Returns to the screen saved by pushState, then selects it again so its scroll
                // and slide state reset.
                restoreFrame();
                selectPanel(entries[currentIndex][0]);
                break;
            case -60: {
                RallyCanvas.gameState = 9;
                RallyCanvas.pauseState = 3;
                // t is the current clock minus raceTime + raceStartTime; both are advanced by t,
                // and frameTime by the time since changeScreen set startTime.
                long t = System.currentTimeMillis() - (raceTime + raceStartTime);
                raceStartTime = raceStartTime + t;
                raceTime = raceTime + t;
                frameTime = frameTime + (System.currentTimeMillis() - startTime);
                // timeToStart is kept relative to the current clock time.
                timeToStart = frameTime - System.currentTimeMillis();
                initFeatureFlags();
                selectPanel(-20);
                RallyCanvas.transitionFrames = 0;
                break;
            }
            // Actions -58, -40 and -39 each clear one pending notice and recheck with -49.
            case -58:
                bg.pendingItem = -1;
                dispatchAction(-49);
                break;
            case -57: {
                // Resets counters and lists, reloads the store, clears every saved cursor and
                // returns to the options screen.
                bg.resetCounters();
                Race.reloadStore();
                bg.clearLists();
                bg.refreshList();
                for (int i = 0; i < savedSelections.length; i++) {
                    savedSelections[i] = 0;
                }
                dispatchAction(-72);
                break;
            }
            case -55: {
                // Toggles the option channel named by the selected item's value between 0 and 1.
                int idx = getFrameValue(2);
                channelVolumes[idx] = channelVolumes[idx] == 0 ? 1 : 0;
                break;
            }
            case -54:
                channelVolumes[4] = channelVolumes[4] == 0 ? 1 : 0;
                if (channelVolumes[4] == 1) {
                    InputController.pause();
                }
                break;
            case -53:
                // Toggles vibration only where supported, with a 100 ms buzz when it turns on.
                if (sound.vibrationSupported) {
                    channelVolumes[3] = channelVolumes[3] == 0 ? 1 : 0;
                    sound.resumeAll();
                    if (channelVolumes[3] == 1) {
                        sound.vibrate(100);
                    }
                }
                break;
            // Volume cycles by 10 and wraps from 100 to 0; example: 100 becomes 110, then 0.
            // Setting music channel 2 silences channel 1 and -51 does the reverse.
            case -52:
                channelVolumes[1] = 0;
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
                // Restarting the menu music lets it play again at the new volume.
                sound.stopSound(0);
                break;
            case -49:
                // Pending notices are shown one at a time: new cup (76), then new car (75), then
                // new track (78), then the cup screen for the current row.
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
                switch (bg.selectionRow) {
                    case 0: selectPanel(48); break;
                    case 1: selectPanel(49); break;
                    case 2: selectPanel(50); break;
                }
                break;
            case -46:
                bg.phase = 1;
                // The cup row is taken from the item only when the cup is not locked.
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
                    // With items to choose, screen 52 opens; with none, the car choice step -66
                    // runs directly.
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
                // The results' left soft key: a cup goes on through its save prompt, other races
                // end on the main menu.
                if (bg.phase != 1) {
                    dispatchAction(-71);
                    break;
                }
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
                bg.chosenDifficulty = getFrameValue(2);
                dispatchAction(-12);
                break;
            case -33:
                // Actions -33, -32 and -31 act only when bg.canAfford returns false; -32 also puts
                // the cursor on the third item of screen 65.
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
                    selectedItem = 2;
                }
                break;
            case -31:
                if (!bg.canAfford(getFrameValue(2))) {
                    bg.targetSlot = getFrameValue(2);
                    selectPanel(31);
                }
                break;
            case -30:
                // An unlocked track is stored as the target and the race setup screen 64 opens.
                if (!bg.isTrackLocked(getFrameValue(2))) {
                    bg.targetItem = getFrameValue(2);
                    selectPanel(64);
                }
                break;
            case -20:
                bg.phase = -1;
                resetRows();
                break;
            case -14:
                // Starts a single race: resets the choice, loads the map of the target track and
                // runs -13.
                bg.phase = 0;
                bg.resetSelection();
                bg.targetSlot = 0;
                bg.selectedType = 0;
                loadStage(race.targetItem);
                dispatchAction(-13);
                break;
            case -13:
                // Starting a race stops the menu music, loads the level and map, sets the HUD
                // switches, spawns the cars and switches the canvas to state 13.
                if (channelVolumes[0] > 0) {
                    sound.stopSound(0);
                }
                bg.loadLevel();
                // The HUD's map: the point table of the track the race is on.
                loadStage(bg.trackIndex);
                bg.levelLoaded = false;
                initFeatureFlags();
                bg.spawnUnits();
                bg.finishLevel();
                RallyCanvas.gameState = 13;
                break;
            case -12:
                bg.resetSelection();
                // Shows the start prompt 72 with title 65; its left key runs -13 and its back
                // action returns to screen 65, or 31 for -10.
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
                // Main menu modes: -2 single race (phase 0, screen 30), -3 cup (phase 1, next race
                // or cup list), -4 time race (phase 2, screen 60).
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

    /**
     * Reads the screen size, sets the default styles, builds angleTable and sizes the per-row
     * arrays to rowLimit + 1 = 21; the instance it runs on owns the text buffers.
     */
    public void setup(RallyCanvas game, int count, int[][] cellData) {
        screenWidth = RallyCanvas.getCanvasWidth();
        screenHeight = RallyCanvas.getScreenHeight();
        centerX = screenWidth / 2;
        bottomY = screenHeight / 2;
        imageCount = count;
        atlasImages = new Image[imageCount];
        menuArea = new int[imageCount];
        entries = cellData;
        lastCursor = -1;
        scrollDelta = 0;
        alphaValue = 0.0F;
        uiStyle = new int[12];
        uiStyle[0] = 0;
        uiStyle[1] = 0xFFFFFF;
        uiStyle[11] = 0xFFFF00;
        uiStyle[2] = 0xFFFFFF;
        uiStyle[3] = 0xFFFFFF;
        uiStyle[4] = 4;
        uiStyle[5] = 3;
        uiStyle[6] = 20;
        uiStyle[7] = 0;
        uiStyle[8] = 0xFFFFFF;
        uiStyle[9] = 0x80F0;
        uiStyle[10] = 0x505050;
        activeSlot = 0;
        rowLimit = uiStyle[6];
        // build a full-circle table from the quarter-wave table
        for (int i = 0; i < 90; i++) {
            // Example: angleTable[100] is shortTable[80], 252, the cosine of 10 degrees times 256.
            angleTable[i] = shortTable[i];
            angleTable[i + 90] = shortTable[90 - i];
            angleTable[i + 180] = (short) -shortTable[i];
            angleTable[i + 270] = (short) -shortTable[90 - i];
            angleTable[i + 360] = shortTable[i];
        }
        // The extra slot in each per-row array holds the template at index rowLimit.
        colorSlots = new int[rowLimit + 1];
        itemIndex = new int[rowLimit + 1];
        flagBytes = new byte[rowLimit + 1];
        fadeTimers = new byte[rowLimit + 1];
        savedSelections = new int[cellData.length];
        // The extra slot at rowLimit holds the colour that fading rows move back to; it takes
        // uiStyle[1] (white) here, before uiStyle[1] is set to 0 further down.
        colorSlots[uiStyle[6]] = uiStyle[1];
        clearBias();
        selectedItem = 0;
        flagBytes[0] = 1;
        currentIndex = 0;
        colorBytes = new byte[512];
        colorBuffer = new byte[512];
        lineBuffer = new byte[512];
        // The second set of style values replaces the first; only the resting row colour was taken
        // from the first.
        uiStyle[0] = 0xFFFFFF;
        uiStyle[1] = 0;
        uiStyle[2] = 0;
        uiStyle[8] = 0xDDDDDD;
        uiStyle[9] = 0x5555FF;
        uiStyle[3] = 0;
        textTop = 25;
        // Text between y 25 and 16 px above the canvas bottom is drawn; drawWrapped skips lines
        // outside.
        textBottom = game.getCanvasHeight() - 16;
        menuArea = new int[3];
        resetRows();
    }

    /**
     * Handles one update of the menu: scrolling, cursor moves, item and soft-key actions, then
     * steps the slide, highlight and row slide-in animations.
     */
    public void updateMenu(int key) {
        int[] entry = entries[currentIndex];
        if ((entries[currentIndex][1] & 0x4000) == 0 || 0 == 0) {
            if (key == 2 && canScrollDown) {
                scrollOffset -= 4;
            }
            if (key == 1 && canScrollUp) {
                scrollOffset += 4;
            }
            // keyHeld must be 1, so a held key moves the cursor once; it is cleared after
            // handling.
            if (RallyCanvas.keyHeld == 1) {
                int prevKey = 1;
                int nextKey = 2;
                // Entry field 10 sets navigation: 2 uses left and right (keys 4 and 8), 4 disables
                // moving and selecting, anything else uses up and down (1 and 2).
                boolean navigable = entries[currentIndex][10] != 4;
                if (entries[currentIndex][10] == 2) {
                    prevKey = 4;
                    nextKey = 8;
                }
                if (key == prevKey && navigable) {
                    if (selectedItem != 0) {
                        lastCursor = selectedItem;
                        if ((entries[currentIndex][1] & 0x400) != 0) {
                            // While a slide in the same direction runs, further presses are
                            // ignored; reversing keeps the position, so alphaValue 6 becomes 4.
                            if (scrollDelta != -1) {
                                alphaValue = scrollDelta != 1 ? 0.0F : 10.0F - alphaValue;
                                scrollDelta = -1;
                                // The left row starts fading back (2) and the new row pulses (1).
                                flagBytes[selectedItem--] = 2;
                                flagBytes[selectedItem] = 1;
                            }
                        } else {
                            flagBytes[selectedItem--] = 2;
                            flagBytes[selectedItem] = 1;
                        }
                    }
                } else if (key == nextKey && navigable) {
                    if (selectedItem < entries[currentIndex][8] - 1) {
                        lastCursor = selectedItem;
                        if ((entries[currentIndex][1] & 0x400) != 0) {
                            if (scrollDelta != 1) {
                                alphaValue = scrollDelta == -1 ? 10.0F - alphaValue : 0.0F;
                                scrollDelta = 1;
                                flagBytes[selectedItem++] = 2;
                                flagBytes[selectedItem] = 1;
                            }
                        } else {
                            flagBytes[selectedItem++] = 2;
                            flagBytes[selectedItem] = 1;
                        }
                    }
                } else if ((key & 0x10) == 16 && navigable) {
                    if (entry[8] == 0) {
                        if (entry[4] != 0) {
                            performAction(entry[4]);
                        }
                    } else {
                        // Fire runs the selected item's action, or field 4 when the entry has no
                        // items.
                        performAction(entry[12 + selectedItem * 3]);
                    }
                } else if ((key & 0x100) == 256) {
                    // The left soft key runs field 4 when set, else the selected item's action,
                    // and only while its text field 3 is set.
                    if (entry[3] != 0) {
                        if (entry[4] != 0) {
                            performAction(entry[4]);
                        } else {
                            performAction(entry[12 + selectedItem * 3]);
                        }
                    }
                } else if ((key & 0x200) == 512 && entry[5] != 0) {
                    // The right soft key goes back: field 6 of 0 returns to the screen saved by
                    // pushState, any other value runs as an action.
                    if (entry[6] == 0) {
                        restoreFrame();
                        clearBias();
                    } else {
                        performAction(entry[6]);
                    }
                }
                RallyCanvas.keyHeld = 0;
            }
        }
        // The slide ends after five updates: alphaValue goes 2, 4, 6, 8, then reaches 10 and
        // resets.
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
                // The pulse sets red and green to the same level, a yellow tint; level 128 gives
                // 0x808000.
                colorSlots[slot] = (level << 16) + (level << 8) & 0xffff00;
            } else if (flagBytes[slot] == 2) {
                // Fading rows move each channel by 16 per update: white to black takes 16 updates.
                if (colorSlots[slot] != colorSlots[rowLimit]) {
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
        // A row waits out its delay, then its slide-in index rises 5 per update from 20 to 90, 14
        // updates.
        for (int slot = 0; slot < rowLimit; slot++) {
            if (fadeTimers[slot] == 0) {
                if (itemIndex[slot] < 90) {
                    itemIndex[slot] += 5;
                }
            } else {
                fadeTimers[slot]--;
            }
        }
        // Entries with flag 1 repaint on every update; others repaint only when something requests
        // it.
        if ((entries[currentIndex][1] & 1) == 1) {
            RallyCanvas.repaintPending = true;
        }
    }

    /**
     * Draws only when a repaint was requested, then clears the request; a full black fill and the
     * background come first.
     */
    public void paint(Graphics g) {
        if (RallyCanvas.repaintPending) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            paintBackground(g);
            boolean sliding;
            // анимация перехода между экранами
            if (scrollDelta != 0 && (entries[currentIndex][1] & 0x400) != 0) {
                boolean footerFixed;
                // Flag 0x800 keeps the footer fixed so only the body slides.
                if ((entries[currentIndex][1] & 0x800) == 2048) {
                    footerFixed = true;
                } else {
                    footerFixed = false;
                }
                // 5121 is 0x1401, flags 0x1000, 0x400 and 1 set together, which picks the
                // horizontal slide; 9217, 0x2401, picks the vertical one. Any other mix draws
                // nothing this frame.
                if ((entries[currentIndex][1] & 0x1401) != 5121) {
                    if ((entries[currentIndex][1] & 0x2401) == 9217) {
                        // The outgoing body is drawn with the previous screen's selection.
                        // selectedItem is swapped in here and must be restored before the incoming
                        // body is drawn.
                        int savedSelection = selectedItem;
                        selectedItem = lastCursor;
                        g.translate(0, (int) (-scrollDelta * alphaValue * screenHeight / 10.0F));
                        drawBody(g);
                        if (!footerFixed) {
                            drawFooter(g);
                        }
                        selectedItem = savedSelection;
                        g.translate(0, scrollDelta * screenHeight);
                        drawBody(g);
                        if (footerFixed) {
                            // Undoing the vertical translation draws the fixed footer and the
                            // header in place.
                            g.translate(0, -g.getTranslateY());
                        }
                        drawFooter(g);
                        drawHeader(g);
                    }
                } else {
                    drawHeader(g);
                    int savedSelection = selectedItem;
                    selectedItem = lastCursor;
                    // The offsets add up. With scrollDelta 1, alphaValue 5.0 and width 240, the
                    // old body is drawn at -120, and the later shift of +240 puts the new body at
                    // +120.
                    g.translate((int) (-scrollDelta * alphaValue * screenWidth / 10.0F), 0);
                    drawBody(g);
                    if (!footerFixed) {
                        drawFooter(g);
                    }
                    selectedItem = savedSelection;
                    g.translate(scrollDelta * screenWidth, 0);
                    drawBody(g);
                    if (footerFixed) {
                        g.translate(-g.getTranslateX(), 0);
                    }
                    drawFooter(g);
                }
                sliding = true;
                // The translation is reset so later draws, including the next frame, start from 0.
                g.translate(-g.getTranslateX(), -g.getTranslateY());
            } else {
                sliding = false;
            }
            if (!sliding) {
                drawHeader(g);
                drawBody(g);
                drawFooter(g);
            }
            RallyCanvas.repaintPending = false;
        }
    }

    public void selectPanel(int screenId) {
        // The old screen's selection is saved before currentIndex changes. An unknown screenId
        // leaves currentIndex as it was.
        savedSelections[currentIndex] = selectedItem;
        int count = entries.length;
        for (int i = 0; i < count; i++) {
            if (entries[i][0] == screenId) {
                currentIndex = i;
                break;
            }
        }
        int selection;
        // Flag 4 makes the screen always open on its first item.
        if ((entries[currentIndex][1] & 4) == 0) {
            selection = savedSelections[currentIndex];
        } else {
            selection = 0;
        }
        selectedItem = selection;
        scrollOffset = 0;
        canScrollUp = false;
        canScrollDown = false;
        // The scrolling list starts 32 px above the bottom band each time a screen opens.
        scrollingListY = screenHeight - menuArea[2] - 32;
        RallyCanvas.repaintPending = true;
    }

    /**
     * Reads one field of a frame record (2 is width, 3 is height); for a compound frame, height is
     * the span of its parts and other fields come from its first part.
     */
    private int measureSpan(int index, int field) {
        int base = 1 + 6 * index;
        short value = animKeys[base + field];
        // -2 обозначает составной элемент из нескольких частей
        if (animKeys[base] == -2) {
            switch (field) {
                case 3:
                    {
                        // Example: parts with anchor 2 and height 10, and anchor 5 and height 4,
                        // give a span from -5 to 8, so 13.
                        int minX = -measureSpan(animKeys[base + 1], 5);
                        int maxX = measureSpan(animKeys[base + 1], 3) + minX;
                        for (int part = 2; part < 6 && animKeys[base + part] != -1; part++) {
                            int partMin = -measureSpan(animKeys[base + part], 5);
                            int partMax = measureSpan(animKeys[base + part], 3) + partMin;
                            if (partMin < minX) {
                                minX = partMin;
                            }
                            if (maxX < partMax) {
                                maxX = partMax;
                            }
                        }
                        return maxX - minX;
                    }
                default:
                    return measureSpan(animKeys[base + 1], field);
            }
        }
        return value;
    }

    /**
     * HUD player setup: digit pictures are each combined with one common base image, the
     * speedometer sits 2 px from the right and 12 px from the bottom, and the map goes 4 px above
     * the bottom using the current mapHeight.
     */
    public AnimatedSprite(boolean demo) {
            digitImages = new Image[10];
            long[] digits = new long[]{
                    259067520876664L, 259417048010109L, 259753423137400L, 260107911963034L,
                    260470260709894L, 260841279914613L, 261189334101813L, 261543284541958L,
                    261894039504727L, 262246016765578L
            };

        for (int i = 0; i < 10; i++) {
            digitImages[i] = RallyCanvas.loader.combineImages(255198650811202L, digits[i]);
        }

        backdrop = RallyCanvas.loader.getImage(274198056329106L);
        int offsetX = RallyCanvas.getCanvasWidth() - backdrop.getWidth() - 2;
        int offsetY = RallyCanvas.getScreenHeight() - backdrop.getHeight() - 12;

        this.alignment = offsetX;
        this.baseY = offsetY;
        setOffset(2, RallyCanvas.getScreenHeight() - mapHeight - 4);

    }

    /**
     * Type-2 car events carry a pace note number; 0 hides the note, otherwise value - 1 selects
     * the frame and sound and the frame shows for 5000 ms of raceTime. Ignored in result mode.
     */
    public void onEvent(RecordHeader e) {
        if (mode != 2 && e.getType() == 2) {
            dirtyCount = ((ValueEvent) e).value;
            if (dirtyCount != 0) {
                dirtyCount--;
                startTime = raceTime;
                int soundIdx = bonusIndices[dirtyCount];
                if (soundIdx != 0) {
                    sound.playSound(soundIdx, 1);
                    // Notes 2, 3, 6 and 7 queue their follow-up on the sound object, which tick
                    // plays after the first sound.
                    if (dirtyCount == 2 || dirtyCount == 3 || dirtyCount == 6 || dirtyCount == 7) {
                        sound.pendingSlot = dirtyCount;
                        sound.animating = true;
                    }
                }
            } else {
                // -5000 puts the 5000 ms display window in the past, so paintHud draws no frame.
                startTime = -5000L;
            }
        }
    }

    public void updateAnimation(float delta) {
        Node camera = World2.getInstance().camera;
        ((Node) meshBuilder.getRoot()).align(camera);

        if (animating) {
            long now = System.currentTimeMillis();

            // A new particle spawns once the random delay has passed since the last spawn.
            if (now - finishTime > startTime) {
                boolean spawned = false;
                int i = maxLineWidth;
                // The free slot search starts after the last spawned particle and wraps to the
                // start; with no free slot it restarts from 0 next time.
                while (i < frameCount) {
                    if (!particles[i].alive) {
                        spawned = true;
                        spawnAt(i, now);
                        break;
                    }
                    i++;
                }

                if (!spawned) {
                    for (i = 0; i < maxLineWidth; i++) {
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
                particles[i].tick();
            }
        }
    }

    /**
     * Car picture centred on screen with its class text at y 140 and its name fitted centred:
     * width 125 from x 26 gives a centre at 88.
     */
    private void drawIcon(Graphics g, int index) {
        long[] iconIds = new long[]{
                343228401397923L, 343294371273471L, 343360944964130L, 343421399274105L,
                343488195780355L, 343552183554762L, 343616381804360L
        };
        Image icon = RallyCanvas.loader.getImage(iconIds[index]);
        int x = centerX - (icon.getWidth() >> 1);
        int y = bottomY - (icon.getHeight() >> 1);
        g.drawImage(icon, x, y, 0);
        // index must be 0..6 to match iconIds and layoutTable. Field 4 of the row (0..2) picks one of
        // texts 85..87.
        byte[] rowInfo = layoutTable[index];
        int labelY = 140;
        drawItem(g, ResourceLoader.strings[85 + rowInfo[4]], labelY);
        labelY += lineGap << 1;
        // sprites[0] is shared, so the alignment change is undone right after drawing.
        sprites[0].alignment = 1;
        sprites[0].drawFitted(g, 26, labelY, 125, 20, ResourceLoader.strings[100 + index].bytes, colorBytes, 0);
        sprites[0].alignment = 0;
    }


    public int drawText(Graphics g, int x, int y, CString text) {
        return drawText(g, x, y, text.bytes);
    }

    public int drawTextId(Graphics g, int x, int y, int resourceId) {
        return drawText(g, x, y, ResourceLoader.strings[resourceId].bytes);
    }

    /**
     * Writes slotIndex as decimal into the shared scratch buffer, using maxLen as writeDecimal's
     * limit, and draws it.
     */
    public int drawIndexed(Graphics g, int x, int y, int slotIndex, int maxLen) {
        int len = ResourceLoader.writeDecimal(slotIndex, saveBuffer, 0, maxLen);
        saveBuffer[len] = 0; // 'drawBytes' ожидает массив с нулевым символом в конце
        return drawText(g, x, y, saveBuffer);
    }


    public void setUvRange(int minU, int minV, int maxU, int maxV) {
        byte b1 = (byte) minU;
        byte b2 = (byte) minV;
        byte b3 = (byte) maxU;
        byte b4 = (byte) maxV;

        int i = 0;
        // Eight bytes per particle, two per corner, in setVertexQuad's corner order. The first
        // byte follows the x side (minU minus, maxU plus) and the second the y side (minV minus,
        // maxV plus). vertexBytes must hold frameCount * 8 bytes.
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
        meshBuilder.setTexCoords(vertexBytes, 0, frameCount * 4);
    }


    /**
     * Creates one particle per slot through the factory and binds each to this emitter and its
     * index.
     */
    public void fillParticles(int type, RallyCanvas factory, Object bitmap) {
        for (int i = 0; i < frameCount; i++) {
            particles[i] = factory.createParticle(type, bitmap);
            particles[i].initialize(this, i);
        }
    }


    public void setAllActive(boolean b) {
        int i = 0;
        while (i < frameCount) {
            particles[i].setActive(b);
            i++;
        }
    }

    /**
     * Plays a slot once its channel is on and the game is not paused; a slot already playing is
     * left alone, and in result mode only channel-0 sounds start.
     */
    public final void playSound(int index, int loop) {
        if (channelVolumes[channelMap[index]] != 0 && RallyCanvas.pauseState == 0) {
            if (isPlaying(index)) {
                return;
            } else {
                if (mode != 2 || channelMap[index] == 0) {
                    int volume = channelVolumes[channelMap[index]];
                    soundPlayer.setupPlayer(index, volume, loop);
                }
                return;
            }
        }
    }

    /**
     * Adds vibration time only when supported, enabled by channel 3 and not paused.
     */
    public final void vibrate(int duration) {
        if (vibrator != null && channelVolumes[3] != 0) {
            if (RallyCanvas.pauseState == 0) {
                vibrator.addCount(duration);
            }
        }
    }

    /**
     * Screens 1, 82, 83 and 85 have no heading, and their centred list starts at y 80.
     */
    private boolean isActionKey() {
        int code = getFrameCount();
        if (code == 1 || code == 83 || code == 85 || code == 82) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The byte codes of '|', '{', '}' and '~', the markup drawFitted removes.
     */
    private static boolean isSkipChar(byte c) {
        if (c != 124 && c != 123 && c != 125 && c != 126) {
            return false;
        }

        return true;
    }

    /**
     * In portrait this is the footer line; in landscape the right soft key goes to the top margin.
     */
    public int getPanelY() {
        if (screenWidth <= screenHeight) {
            return screenHeight - uiStyle[5] - getPanelHeight(0) - 2;
        } else {
            return uiStyle[5];
        }
    }

    /**
     * Example: height 320, top margin 3 and line height 8 give 320 - 3 - 8 - 2 = 307.
     */
    public int getFooterY() {
        return screenHeight - uiStyle[5] - getPanelHeight(0) - 2;
    }

    /**
     * charWidth -1 makes the next countdown icon play its sound again.
     */
    public void resetGame() {
        race.reset();
        RallyCanvas.gameState = 8;
        charWidth = -1;
    }

    /**
     * Sound object: no pending follow-up sound.
     */
    public AnimatedSprite() {
        pendingSlot = -1;
    }

    /**
     * Font sprites start with animating set, which turns on proportional widths in drawGlyph and
     * measureText.
     */
    public AnimatedSprite(boolean first, boolean second, boolean third, boolean fourth, boolean fifth, boolean sixth) {
        this.animating = true;
    }

    /**
     * HUD player: digits and speedometer from the one-boolean constructor, no pace frame shown.
     */
    public AnimatedSprite(boolean first, boolean second, boolean third, boolean fourth, boolean fifth) {
        this(false);
        this.startTime = -5000L;
        this.animating = false;
    }

    public void resetTimers() {
        this.startTime = -10000L;
        this.animating = false;
        this.finishTime = -65536L;
        this.vibrationSupported = false;
    }

    /**
     * Runs once per frame; a queued follow-up waits one tick for the first sound to start, then
     * plays when that sound is no longer playing. Always returns 0.
     */
    public final int tick() {
        soundPlayer.updateState();
        if (vibrator != null) {
            vibrator.tick();
        }
        if (pendingSlot != -1) {
            if (animating) {
                animating = false;
                soundPlayer.updateState();
            } else if (!isPlaying(bonusIndices[pendingSlot])) {
                playSoundSlot(indexTable[pendingSlot]);
                pendingSlot = -1;
                return 0;
            }
        }
        return 0;
    }

    /**
     * Puts the player into phase 2 and stops any vibration; playMusic lets sounds start again.
     */
    public final void pauseAll() {
        soundPlayer.phase = 2;
        if (vibrator != null) {
            vibrator.stopVibration();
        }
    }

    /**
     * Only stops vibration; sound is resumed through playMusic.
     */
    public final void resumeAll() {
        if (vibrator != null) {
            vibrator.stopVibration();
        }
    }

    /**
     * Must run before playSound, tick and the other sound calls, which use soundPlayer without a
     * null check. vibrator is dropped when unsupported, so its users check for null.
     */
    public final void initSound(int soundCount) {
        soundPlayer = new Player2(false, false);
        soundPlayer.init(soundCount);
        vibrator = new Player2(false, false, false, false);
        vibrator.setDisplay(Display.getDisplay(midlet), 0);
        vibrationSupported = Player2.canVibrate();
        if (!vibrationSupported) {
            vibrator = null;
        }
    }

    public final void stopSound(int index) {
        soundPlayer.stopPlayer(index);
    }

    public final boolean isPlaying(int index) {
        return soundPlayer.isPlaying(index);
    }

    public int measureText(CString text) {
        return measureText(text.bytes);
    }

    /**
     * Line height of the font in slot type.
     */
    public static int getPanelHeight(int type) {
        return sprites[type].charWidth;
    }

    public int getTopMargin() {
        return uiStyle[4];
    }

    /**
     * Drops the shared buffers and fonts; setup and initFonts must run again before anything is
     * drawn.
     */
    public void releaseBuffers() {
        colorBytes = null;
        vertexBytes = null;
        savedSelections = null;
        uiStyle = null;
        colorSlots = null;
        itemIndex = null;
        flagBytes = null;
        fadeTimers = null;

        for (int i = 0; i < imageCount; i++) {
            atlasImages[i] = null;
        }

        menuArea = null;
        sprites = null;
    }

    private static void resetRows() {
        int defaultRow = 0;
        // fadeTimers gets 2, 6, 10 and so on per row. Being a byte, it wraps negative after row 31.
        // colorSlots needs an entry at rowLimit, the template copied into every row.
        byte typeIndex = 2;
        while (defaultRow < rowLimit) {
            colorSlots[defaultRow] = colorSlots[rowLimit];
            flagBytes[defaultRow] = 0;
            itemIndex[defaultRow] = 20;
            fadeTimers[defaultRow] = typeIndex;
            defaultRow++;
            typeIndex += 4;
        }
        // The selected row starts pulsing at once.
        flagBytes[selectedItem] = 1;
    }

    /**
     * Codes below 32 and code 124 map to glyph 0. Codes 32..95 map to 0..63, so 65 gives 33. Other
     * codes are looked up in extraCharCodes and map to 64 + position, so 0xC9 gives 72. A code not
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
        while (k < extraCharCodes.length) {
            if (code == extraCharCodes[k]) {
                break;
            }
            k++;
        }
        if (k < 0) {
            return 64;
        } else
            return 64 + k;
    }

    /**
     * Sums glyph widths from the sheet plus the spacing; a zero width counts as half the fixed
     * advance only when animating is set.
     */
    public int measureText(byte[] bytes) {
        int width = 0;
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

    /**
     * Returns the advance: sheet width plus spacing when animating, else the fixed advance baseY.
     */
    public int drawGlyph(Graphics g, int x, int y, byte c) {
        int idx = charIndex(c);
        fontPanel.drawFrame(g, x, y, idx, angleDeg);
        if (animating) {
            int charWidth = fontPanel.getCharWidth(idx);
            if (charWidth == 0) {
                charWidth = baseY / 2;
            }
            return charWidth + dirtyCount;
        }
        return baseY;
    }

    /**
     * Heading text 57, then one numbered row per byte of Race.textRows[listType], each byte drawn
     * as a glyph 10 px right of its number.
     */
    private static void drawList(Graphics g, int x, int y, int listType) {
        sprites[0].drawTextId(g, x, y, 57);
        y += lineGap + 1;
        int i = 0;
        while (i < Race.textRows[listType].length) {
            sprites[0].drawIndexed(g, x, y, i + 1, 1);
            sprites[0].drawGlyph(g, x + 10, y, Race.textRows[listType][i]);
            i++;
            y += lineGap;
        }
    }

    /**
     * Without reset the counter rises by 10 and stays while it is 0 or below; the first rise above
     * 0 sets it to 0. From -100 that takes ten calls.
     */
    public static void adjustFadeCounter(boolean reset) {
        if (!reset) {
            fadeCounter += 10;
            if (fadeCounter <= 0) {
                return;
            }
        }
        fadeCounter = 0;
    }

    public static void initFeatureFlags() {
        showLaps = true;
        showPosition = true;
        showTotalTime = true;
        showLapTime = true;
        showRecordTime = true;
        autoPlay = true;
        isCreated = true;

        // Each feature stays on unless its channel volume is 0. showPosition is also off in display
        // mode 2.
        if (race.phase == 2 || channelVolumes[7] == 0) {
            showPosition = false;
        }
        if (channelVolumes[6] == 0) {
            showLaps = false;
        }
        if (channelVolumes[7] == 0) {
            showPosition = false;
        }
        if (channelVolumes[12] == 0) {
            isCreated = false;
        }
        if (channelVolumes[8] == 0) {
            showTotalTime = false;
        }
        if (channelVolumes[9] == 0) {
            showLapTime = false;
        }
        if (channelVolumes[10] == 0) {
            showRecordTime = false;
        }
        if (channelVolumes[11] == 0) {
            autoPlay = false;
        }
    }

    public void initFonts() {
        sprites = new AnimatedSprite[3];
        extraCharCodes = new int[]{
                0xa1, 0xb4, 0xbf, 0xc0, 0xc1, 0xc4, 0x152, 0xc8, 0xc9, 0xca, 0xcb, 0xcc, 0xcd, 0xce,
                0xd1, 0xd2, 0xd3, 0xd6, 0xd9, 0xda, 0xdc, 0xd4
        };
        sprites[0] = new AnimatedSprite(false, false, false, false, false, false);
        sprites[0].link(RallyCanvas.loader.getAnimatedSprite(21057994471L), 7, 8, 0);
        sprites[0].dirtyCount = 0;

        sprites[1] = new AnimatedSprite(false, false, false, false, false, false);
        sprites[1].link(RallyCanvas.loader.getAnimatedSprite(6574619291585L), 10, 14, 0);

        sprites[2] = new AnimatedSprite(false, false, false, false, false, false);
        sprites[2].link(RallyCanvas.loader.getAnimatedSprite(15758520667983L), 10, 14, 0);
    }

    /**
     * Reads the application properties; numbers above 2 or unparsable become 0, and a missing URL
     * turns its mode off.
     */
    public static void readAppProperties(MIDlet midlet) {
        String ccd = midlet.getAppProperty("DevCreditDisable");
        if (ccd != null) {
            devCreditDisabled = ccd.toLowerCase().equals("true");
        }

        String buttonState = midlet.getAppProperty("ms-upSell");
        if (buttonState != null) {
            try {
                fetchState = Integer.parseInt(buttonState);
            } catch (NumberFormatException e) {
                fetchState = 0;
            }
            if (fetchState > 2) {
                fetchState = 0;
            }
        }


        upSellUrl = midlet.getAppProperty("ms-upSellUrl");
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
     * The first char is the length and the second the bit depth; chars above the mask become mask
     * - v, so with depth 4 the char 20 gives -5.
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

    /**
     * Writes one quad centred on center into the first twelve animKeys and uploads them as
     * vertices index * 4 to index * 4 + 3; center (10, 5, 2) with size 1 and scale 1 gives corners
     * (9, 4), (11, 4), (9, 6), (11, 6).
     */
    public void setVertexQuad(int index, crlV4 center, float size) {
        if (size == 0.0F) {
            size = halfSize;
        }

        animKeys[0] = (short) ((center.x - size) * scale);
        animKeys[1] = (short) ((center.y - size) * scale);
        animKeys[2] = (short) (center.z * scale);

        animKeys[3] = (short) ((center.x + size) * scale);
        animKeys[4] = (short) ((center.y - size) * scale);
        animKeys[5] = (short) (center.z * scale);

        animKeys[6] = (short) ((center.x - size) * scale);
        animKeys[7] = (short) ((center.y + size) * scale);
        animKeys[8] = (short) (center.z * scale);

        animKeys[9] = (short) ((center.x + size) * scale);
        animKeys[10] = (short) ((center.y + size) * scale);
        animKeys[11] = (short) (center.z * scale);

        meshBuilder.setVertices(animKeys, index * 4, 4);
    }

    /**
     * Collapses a particle's quad to the origin so it draws nothing.
     */
    public void clearQuad(int index) {
        animKeys[0] = 0;
        animKeys[1] = 0;
        animKeys[2] = 0;

        animKeys[3] = 0;
        animKeys[4] = 0;
        animKeys[5] = 0;

        animKeys[6] = 0;
        animKeys[7] = 0;
        animKeys[8] = 0;

        animKeys[9] = 0;
        animKeys[10] = 0;
        animKeys[11] = 0;

        meshBuilder.setVertices(animKeys, index * 4, 4);
    }

    public final void playSoundSlot(int index) {
        playSound(index, 1);
    }

    /**
     * The width field of the glyph's frame record.
     */
    public int getCharWidth(int charCode) {
        return (measureSpan(charCode, 2));
    }

    /**
     * Halves size, so setScale(2) gives quads of edge 2 when setVertexQuad gets size 0.
     */
    public void setScale(float size) {
        halfSize = size / 2.0F;
    }

    public final void stopAllSounds() {
        soundPlayer.stopAll();
    }

    public final int releaseSounds() {
        return soundPlayer.stopAndClear();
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
        // Slots stay null until fillParticles fills them.
        this.particles = new Particle[this.frameCount];

        // Assign material/resource holder for rendering
        holder = materials;
        this.material = holder;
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
        // The cheat sequence is encoded and emptied in this tree: one code that no key sends keeps
        // the cheat locked.
        this.bounds = new int[] {Integer.MIN_VALUE};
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
        // ui object: charWidth -1 lets the first countdown icon play its sound.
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
        this.fontPanel = parent;
        // At most 15 is kept, so drawText and drawFrame take their upright paths for linked fonts.
        this.angleDeg = flags & 0xF;
        this.baseY = newBaseY;
        this.charWidth = newCharWidth;
        this.phase = 0;
    }

    /**
     * Draws text from the given y down to textBottom.
     *
     * @param g Graphics context to draw to
     * @param text Byte array containing the text to draw
     * @param y Y-coordinate of the first line
     * @param offsetX horizontal shift of the scroll arrows
     */
    public void drawHeading(Graphics g, byte[] text, int y, int offsetX) {
        drawColumns(g, text, y, offsetX, textBottom, 0);
    }

    /**
     * Activates a particle and schedules the next spawn with a randomized delay.
     *
     * @param index Index of the particle in the particle array to activate
     * @param time Time at which the particle was activated
     */
    private void spawnAt(int index, long time) {
        // The delay is baseTime plus up to visibleTime either way: base 300 and range 100 give 200
        // to 400 ms.
        this.particles[index].setActive(true);
        this.maxLineWidth = index + 1;
        this.finishTime = time;
        this.startTime = (long) (this.visibleTime
                * (RallyCanvas.random.nextFloat() * 2.0F - 1.0F))
                + this.baseTime;
    }

    /**
     * Loads the given stage, centers the offset and draws the palette in white.
     *
     * @param g Graphics context used for drawing
     * @param layoutBase stage index passed to loadStage
     */
    public void drawSprite(Graphics g, int layoutBase) {
        // Track preview: loads the stage's map, centres it 10 px below the middle and draws it in
        // white.
        loadStage(layoutBase);

        // Center horizontally, and vertically with a 10 pixel shift down
        setOffset(centerX - (mapWidth >> 1), bottomY - (mapHeight >> 1) + 10);
        drawTrack(g, this.pointTable, 16777215);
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
        // Right-aligns a system-font string with margin uiStyle[4].
        return start - uiStyle[4];
    }

    /**
     * Retrieves a specific frame value from the current animation entry.
     *
     * @param column Index of the value within the current credit group.
     * @return The integer value at entries[currentIndex][11 + column + selectedItem * 3].
     */
    public static int getFrameValue(int column) {
        // Column 0 is the item's text, 1 its action and 2 its value.
        return entries[currentIndex][11 + column + selectedItem * 3];
    }

    /**
     * Retrieves the first value of the current animation entry.
     *
     * @return The value stored at entries[currentIndex][0].
     */
    public static int getFrameCount() {
        // Field 0 of a row is its screen id.
        return entries[currentIndex][0];
    }

    /**
     * Saves current context and transitions to a new state.
     *
     * Stores currentIndex and selectedItem into savedIndex/savedItem.
     * Transitions to new state via selectPanel.
     *
     * @param state New state to transition to
     */
    public void pushState(int state) {
        // Keeps one level only; a second push replaces the saved screen.
        savedIndex = currentIndex;
        savedItem = selectedItem;
        this.selectPanel(state);
    }

    /**
     * Set the animation offset values.
     *
     * @param x offset x value
     * @param y offset y value
     */
    public static void setOffset(int x, int y) {
        mapLeft = x;
        mapTop = y;
    }

    /**
     * Sets the timer for alternate animation playback.
     *
     * @param time the time value in milliseconds
     */
    public static void scheduleAlternate(long time) {
        // 1. Store the provided value in alternateTime
        alternateTime = time;

        // 2. Set elapsedTime to 3000 ms after raceTime
        elapsedTime = raceTime + 3000L;
    }

    /**
     * Resets all timing-related variables to their default states.
     */
    public static void reset() {
        // elapsedTime -3000 keeps the lap panel on the live lap time until scheduleAlternate runs.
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
        // Start value for adjustFadeCounter, ten steps below 0.
        fadeCounter = -100;
    }

    /**
     * Restores currentIndex and selectedItem from savedIndex/savedItem.
     */
    private static void restoreFrame() {
        currentIndex = savedIndex;
        selectedItem = savedItem;
    }

    /**
     * Creates a new AnimatedSprite with specified particle count and timing configuration.
     *
     * @param numParticles number of particles to create in the effect
     * @param materials MaterialHolder containing fonts and resource references
     * @param minVisibleTime base delay between particle spawns
     * @param maxVisibleTime maximum random deviation added to the base delay
     * @param minU smallest texture u of each particle's quad
     * @param minV smallest texture v of each particle's quad
     * @param maxU largest texture u of each particle's quad
     * @param maxV largest texture v of each particle's quad
     * @return a new AnimatedSprite instance configured with the given parameters
     */
    public static AnimatedSprite create(int numParticles, MaterialHolder materials, long minVisibleTime, long maxVisibleTime, int minU, int minV, int maxU, int maxV) {
        // UV bounds are cast to byte, so only -128 to 127 keep their values.
        return new AnimatedSprite(numParticles, materials, minVisibleTime, maxVisibleTime, (byte)minU, (byte)minV, (byte)maxU, (byte)maxV);
    }

    /**
     * Delegates loading the next sound to the sound player.
     *
     * @param loader the resource loader passed through
     * @param ids sound ids passed through
     * @param types sound content types passed through
     * @return the sound player's result
     */
    public final int loadSound(ResourceLoader loader, long[] ids, int[] types) {
        return this.soundPlayer.load(loader, ids, types);
    }

    /**
     * Lets the looping sounds that pauseAll stopped start again on the next tick.
     */
    public final void playMusic() {
        soundPlayer.markReady();
    }

    /**
     * Picture of category n (the one text 91 + n names), centred like drawIcon's pictures. Its
     * image keys are in overlayIds, an emptied table.
     */
    private void drawOverlay(Graphics g, int n) {
        // n must be a valid index into overlayIds.
        Image picture = RallyCanvas.loader.getImage(overlayIds[n]);
        g.drawImage(picture, centerX - (picture.getWidth() >> 1), bottomY - (picture.getHeight() >> 1), 0);
    }

    /**
     * Icon by index, centred the same way. Its image keys are in chestIconIds, an emptied table.
     */
    private void drawChestIcon(Graphics g, int icon) {
        Image picture = RallyCanvas.loader.getImage(chestIconIds[icon]);
        g.drawImage(picture, centerX - (picture.getWidth() >> 1), bottomY - (picture.getHeight() >> 1), 0);
    }

    // The encoded tables are emptied in this tree, as RallyCanvas's are.
    static {
        colorKeys = new long[0];
        barColors = new int[0][];
        // '$', the place of a number in a text
        byteBuffer = new byte[] {36};
        // Sound of each pace note (type-2 track event values 1 to 17); 0 plays none, and the
        // placeholder notes have none.
        bonusIndices = new int[17];
        frameTable = new int[0][];
        // 256 * sin(i degrees) for i = 0 … 90
        shortTable = new short[] {0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168, 171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226, 228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254, 255, 255, 255, 256, 256, 256, 256};
        cellFlags = new long[0];
        // Ten entries, enough for stages 0 to 9.
        stageKeys = new long[] {51539607552769L, 51539607552769L, 51539607552769L, 51539607552769L, 51539607552769L, 51539607552769L, 51539607552769L, 51539607552769L, 51539607552769L, 51539607552769L};
        charMap = new byte[0];
        // Sound slot 0, the menu music, follows channel 0; the other sounds follow channel 1.
        channelMap = new int[] {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        // Three cups, one chest icon index each.
        chestIcons = new int[] {0, 1, 2};
        rowTable = new int[0][];
        cellTable = new int[0][][];
        // Style 0 is grey, white and grey; style 1 is three darker greys.
        separatorColors = new int[][] {{0x808080, 0xFFFFFF, 0x808080}, {0x303030, 0x606060, 0x303030}};
        // One row per car: half length, half width, unused, half wheelbase, drag, rolling drag,
        // engine gain, grip, top speed in mph (the drag brings the car to rest at that speed).
        carTable = new float[][] {{2.0F, 1.0F, 0.0F, 1.3F, 3.28F, 10.0F, 0.0016F, 3.0F, 84.0F}, {2.0F, 1.0F, 0.0F, 1.3F, 3.05F, 10.0F, 0.0016F, 3.0F, 87.0F}, {2.0F, 1.0F, 0.0F, 1.3F, 2.84F, 10.0F, 0.0016F, 3.0F, 90.0F}, {2.0F, 1.0F, 0.0F, 1.3F, 2.65F, 10.0F, 0.0016F, 3.0F, 93.0F}, {2.0F, 1.0F, 0.0F, 1.3F, 2.48F, 10.0F, 0.0016F, 3.0F, 96.0F}, {2.0F, 1.0F, 0.0F, 1.3F, 2.33F, 10.0F, 0.0016F, 3.0F, 99.0F}, {2.0F, 1.0F, 0.0F, 1.3F, 2.19F, 10.0F, 0.0016F, 3.0F, 102.0F}};
        resourceIds = new long[0];
        palette = new int[0];
        offsetTable = new short[0];
        spriteIds = new long[0];
        iconIds = new long[0];
        levelValues = new int[0];
        // drawTime's mm'ss"hh and the 0 that ends the text
        timeText = new byte[9];
        xPositions = new int[0];
        yPositions = new int[0];
        stepValues = new int[0];
        // Menu screens: id, flags, title, left soft-key text and action, right soft-key text, back
        // action, screen type, item count, list layout, navigation, then text, action and value
        // per item (an action below 0 runs dispatchAction, any other opens that screen).
        codeTable = new int[][] {
            // main menu
            {1, 1, 0, 4, 0, 0, 0, 1, 7, 7, 0, 32, -2, 0, 33, -3, 0, 34, -4, 0, 8, -72, 0, 10, 3, 0, 11, 4, 0, 12, -62, 0},
            // options, with vibration
            {2, 0, 8, 4, 0, 3, 1, 2, 14, 8, 0, 107, -50, 0, 108, -51, 1, 109, -52, 2, 110, -53, 3, 111, -54, 4, 112, -55, 6, 113, -55, 7, 114, -55, 8, 115, -55, 9, 116, -55, 10, 117, -55, 11, 118, -55, 12, 119, -55, 13, 120, 71, -1},
            // options, without vibration
            {77, 0, 8, 4, 0, 3, 1, 2, 13, 8, 0, 107, -50, 0, 108, -51, 1, 109, -52, 2, 111, -54, 4, 112, -55, 6, 113, -55, 7, 114, -55, 8, 115, -55, 9, 116, -55, 10, 117, -55, 11, 118, -55, 12, 119, -55, 13, 120, 71, -1},
            // reset confirmation
            {71, 1, 121, 6, -57, 3, -72, 0, 0, 0, 0},
            // help topics
            {3, 1, 10, 4, 0, 3, 1, 0, 5, 9, 0, 150, -70, 0, 32, -70, 0, 33, -70, 0, 34, -70, 0, 151, -70, 0},
            // help page (-70 sets its title)
            {5, 1, 150, 0, 0, 3, 3, 4, 0, 0, 4},
            // about
            {4, 1, 11, 19, 7, 3, 1, 3, 0, 0, 0},
            // credits
            {7, 1, 19, 0, 0, 3, 4, 0, 1, 4, 4, 19, 0, 0},
            // track, single race
            {30, 0x1C01, 122, 4, 0, 3, 1, 20, 9, 5, 2, 91, -30, 0, 92, -30, 1, 93, -30, 2, 94, -30, 3, 95, -30, 4, 96, -30, 5, 97, -30, 6, 98, -30, 7, 99, -30, 8},
            // track, time race
            {60, 0x1C01, 122, 4, 0, 3, 1, 20, 9, 5, 2, 91, -30, 0, 92, -30, 1, 93, -30, 2, 94, -30, 3, 95, -30, 4, 96, -30, 5, 97, -30, 6, 98, -30, 7, 99, -30, 8},
            // race setup
            {64, 1, 123, 4, 0, 3, 30, 0, 3, 9, 0, 124, -31, 0, 125, 65, 0, 128, -13, 0},
            // car, single race
            {31, 0x1C01, 124, 4, 0, 3, 64, 21, 7, 5, 2, 100, -35, 0, 101, -35, 1, 102, -35, 2, 103, -35, 3, 104, -35, 4, 105, -35, 5, 106, -35, 6},
            // difficulty
            {65, 1, 125, 4, 0, 3, 64, 0, 3, 9, 0, 82, -34, 0, 83, -34, 1, 84, -34, 2},
            // start prompt (scheduleAt sets the actions)
            {72, 1, 65, 6, 0, 3, 0, 0, 0, 0, 0},
            // prompt (queueAction sets it)
            {70, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            // cup
            {42, 0x1C01, 127, 4, 0, 3, 1, 22, 3, 6, 2, 88, -46, 0, 89, -46, 1, 90, -46, 2},
            // cup 1
            {48, 1, 88, 4, 0, 3, 42, 0, 1, 9, 0, 128, -44, 0},
            // cup 2
            {49, 1, 89, 4, 0, 3, 42, 0, 1, 9, 0, 128, -44, 0},
            // cup 3
            {50, 1, 90, 4, 0, 3, 42, 0, 1, 9, 0, 128, -44, 0},
            // cup under way
            {52, 1, 131, 4, 0, 3, 42, 0, 2, 7, 0, 129, -65, 0, 130, -66, 0},
            // car, championship
            {44, 0x1C01, 124, 4, 0, 3, 42, 21, 7, 5, 2, 100, -45, 0, 101, -45, 1, 102, -45, 2, 103, -45, 3, 104, -45, 4, 105, -45, 5, 106, -45, 6},
            // next cup race
            {46, 1, 132, 128, -13, 3, 44, 11, 0, 0, 0},
            // standings
            {40, 1, 133, 6, -38, 3, 1, 40, 0, 0, 0},
            // a cup's end: the cup, the player's place and its medal
            {51, 1, 127, 6, -49, 0, 0, 24, 0, 0, 0},
            // new cup
            {76, 1, 127, 6, -40, 0, 0, 0, 0, 0, 0},
            // new car
            {75, 1, 124, 6, -39, 0, 0, 35, 0, 0, 0},
            // new track
            {78, 1, 122, 6, -58, 0, 0, 34, 0, 0, 0},
            // pause, with vibration
            {20, 0, 140, 4, 0, 3, -60, 2, 5, 8, 0, 143, -60, -1, 107, -50, 0, 108, -51, 1, 110, -53, 3, 144, -71, -1},
            // pause, without vibration
            {22, 0, 140, 4, 0, 3, -60, 2, 4, 8, 0, 143, -60, -1, 107, -50, 0, 108, -51, 1, 144, -71, -1},
            // paused in the menu
            {21, 1, 140, 6, -61, 0, 0, 0, 0, 0, 0}
        };
        frameTables = new int[0][][];
        // Six entries, one for each value of levels from 0 to 5.
        resultImageIds = new long[] {45526653337860L, 45526653337860L, 45526653337860L, 45526653337860L, 45526653337860L, 45526653337860L};
        resourceKeys = new long[0];
        dataKeys = new long[0];
        counters = new int[0];
        menuItems = new int[0];
        keyTable = new long[0];
        intGrid = new int[0][];
        indexTable = new int[0];
        longKeys = new long[0];
        byteTable = new byte[0];
        intTable = new int[0];
        valueGrid = new int[0][];
        keyList = new long[0];
        modelIds = new long[][] {{51539607552769L, 120259084289281L, 124554051585282L, 128849018881537L, 133143986177538L, 137438953473539L, -4294967293L}, {51539607552769L, 120259084289281L, 124554051585282L, 128849018881537L, 133143986177538L, 137438953473539L, -4294967293L}, {51539607552769L, 120259084289281L, 124554051585282L, 128849018881537L, 133143986177538L, 137438953473539L, -4294967293L}, {51539607552769L, 120259084289281L, 124554051585282L, 128849018881537L, 133143986177538L, 137438953473539L, -4294967293L}, {51539607552769L, 120259084289281L, 124554051585282L, 128849018881537L, 133143986177538L, 137438953473539L, -4294967293L}, {51539607552769L, 120259084289281L, 124554051585282L, 128849018881537L, 133143986177538L, 137438953473539L, -4294967293L}, {51539607552769L, 120259084289281L, 124554051585282L, 128849018881537L, 133143986177538L, 137438953473539L, -4294967293L}, {51539607552769L, 120259084289281L, 124554051585282L, 128849018881537L, 133143986177538L, 137438953473539L, -4294967293L}, {51539607552769L, 120259084289281L, 124554051585282L, 128849018881537L, 133143986177538L, 137438953473539L, -4294967293L}, {51539607552769L, 120259084289281L, 124554051585282L, 128849018881537L, 133143986177538L, 137438953473539L, -4294967293L}};
        trackIds = new long[] {342329870620344L, 342329870620344L, 342329870620344L, 342329870620344L, 342329870620344L};
        // Nine entries, one per track item 0 to 8 of the track screens.
        overlayIds = new long[] {45956150067461L, 45956150067461L, 45956150067461L, 45956150067461L, 45956150067461L, 45956150067461L, 45956150067461L, 45956150067461L, 45956150067461L};
        // The same three image keys drawBonusIcon uses for kinds 0 to 2, in that order.
        chestIconIds = new long[] {343035028146407L, 342970327224762L, 342907764820506L};
    }
}
