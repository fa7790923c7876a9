package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Renders bitmap-font text and the menu screens
public final class AnimatedSprite implements MessageListener
{
   public static final long[] colorKeys;
   public static final int[][] barColors;
   public static final byte[] byteBuffer;
   public static final int[] bonusIndices;
   public static final int[][] frameTable;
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
   private static boolean isPaused;
   private static boolean hidden;
   // Scroll offset of the scrolling text list
   private static int frameCounter2;
   private static int lineGap;
   private static int charSpacing;
   // Lower clip bound for wrapped text
   public static int bonusPoints;
   public static int[] coinPositions;
   public static boolean active;
   // Menu entries: each [.., title, footer, .., panel, .., .., item count, layout type, .., items...]
   public static int[][] entries;
   public static boolean dirty;
   // Upper clip bound for wrapped text
   public static int cellSize;
   public static int[] itemIndex;
   // Set when the "more below" arrow was drawn
   public static boolean areaCleared;
   public static short[] angleTable;
   public static int creditCount;
   /** Currently selected menu index */
   public static int currentIndex;
   public static int[] margins;
   public static int cursorX;
   // Set when the "more above" arrow was drawn
   public static boolean dragging;
   public static int[] channelVolumes;
   public static int centerX;
   public static int screenHeight;
   public static int screenWidth;
   // Active sprite slot used for drawing
   public static int activeSlot;
   public static MIDlet midlet;
   public static Background2 background;
   // Sprite instances loaded from sprite sheet
   public static AnimatedSprite[] sprites;
   private int angleDeg;
   private int[] offsets;
   private AnimatedSprite fontPanel;
   private Image spriteSheet;
   // Line height
   public int charWidth;
   public int baseY;
   public int dirtyCount;
   // Text alignment: 0=left, 1=center, 2=right
   public int alignment;
   // Max line width from last wrapped draw; line count from last draw
   public int maxLineWidth;
   public boolean animating;
   public int frameCount;
   public byte[] colorBytes;
   // Accumulated text width from drawText
   public int textWidth;
   public byte[] lineBuffer;

   public int drawCentered(Graphics g, int x, int y, byte[] text)
   {
      textWidth = measureText( text );
      // Shift binds looser than minus, so this is (x - textWidth) >> 1, which centers within a
      // span 0..x rather than on x; with x=240 and width 100 the text starts at 70. drawWrapped
      // passes screenWidth here for that reason.
      drawText( g, x - textWidth >> 1, y, text );
      return y + charWidth;
   }

   public int drawCenteredAt(Graphics g, int x, int y, byte[] text)
   {
      textWidth = measureText( text );
      // Centers on the point x: x=120, width 100 starts at 70, the same spot drawCentered gives
      // for a span of 240.
      drawText( g, x - ( textWidth >> 1 ), y, text );
      return y + charWidth;
   }

   public int drawText(Graphics g, int x, int y, byte[] text)
   {
      int xOffset = 0;
      int yOffset = 0;
      textWidth = 0;
      int width;
      switch( alignment )
      {
      case 1: // 'HORIZONTAL_CENTER'
         xOffset = - (width = measureText( text ) >> 1);
         break;
      case 2: // 'RIGHT'
         xOffset = - ( width = measureText( text ) );
      }
      switch( angleDeg )
      {
      // These angles draw nothing and return 0.
      case 90:
      case 180:
         return 0;
      // Vertical text: y advances by each character's width and the result is the next column to
      // the left.
      case 270:
         int i = 0;
         // text must contain a 0 byte; reading has no other end.
         while( text[i] != 0 )
         {
            // '|' is a line-break marker and is never drawn.
            if( text[i] != 124 ) // '|'
               y += drawChar( g, x + xOffset, y, text[i] );
            ++i;
         }
         return x - charWidth;
      default:
         for( width = 0; text[width] != 0; ++width )
            textWidth += ( text[width] != 124 ) ? drawChar( g, x + textWidth + xOffset, y + yOffset, text[width]) : 0;
         return y + charWidth;
      }
   }

   public void drawScreen(Graphics g)
   {
      int menuIndex = entries[currentIndex][2];
      saveLimit();
      int itemDisplayOffset;
      // Phases 0 to 2 put a fixed heading above the entry's title; any other phase shows the title
      // alone as the heading and skips the second line.
      switch( background.phase )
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
      int ofsSix = margins[5];
      int ofsFive = margins[4];

      int yPos = ofsSix;
      // Index 0 means no heading.
      if( itemDisplayOffset != 0 && !isActionKey() )
      {
         sprites[1].drawText( g, ofsFive, yPos, ResourceLoader.strings[ itemDisplayOffset ].text );
         yPos += charSpacing + margins[5];
         drawLabel( g, yPos, 0 );
      }
      yPos += 5;
      if( menuIndex != -1 )
         sprites[0].drawText(g, ofsFive, yPos, ResourceLoader.strings[menuIndex].text);
      AnimatedSprite.activeSlot = 0;
      int dynamicIdx = entries[currentIndex][3];
      // String index 0 means no footer; the same holds for the panel text below.
      if( dynamicIdx != 0 && !AnimatedSprite.hidden )
         sprites[ AnimatedSprite.activeSlot ].drawText( g, ofsFive, getFooterY(), ResourceLoader.strings[ dynamicIdx ].text );
      dynamicIdx = entries[currentIndex][5];
      if( dynamicIdx != 0 )
         sprites[ AnimatedSprite.activeSlot ].drawText( g, screenWidth - sprites[ AnimatedSprite.activeSlot ].measureText( ResourceLoader.strings[ dynamicIdx ].text ) - ofsFive, getPanelY(), ResourceLoader.strings[ dynamicIdx ].text );
      restoreLimit();
   }

   public int drawWrapped(Graphics g, int x, int y, byte[] text, byte[] lineBuf, int maxWidth, boolean aligned)
   {
      this.frameCount = 0;
      this.maxLineWidth = 0;
      int len = 0;
      int bi = 0;
      int lineStartByte = 0;
      int totalLen = 0;
      // Line length is estimated in characters, using baseY as a per-character width: maxWidth 230
      // and baseY 8 give 28 characters per line.
      int maxCharsPerLine = maxWidth / baseY;
      while( text[totalLen] != 0 )
      {
         ++totalLen;
         ++bi;
      }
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
                  c = 32;
               }
               if( c == 32 )
                  len = bj;
            }
            int lineBufIdx = 0;
            for( int bj = lineStartByte; bj < len; ++bj )
            {
               if( bj < bi )
                  lineBuf[lineBufIdx++] = text[bj];
            }
            // lineBuf must hold maxCharsPerLine+1 bytes, including the terminator.
            lineBuf[lineBufIdx] = 0;
            lineStartByte = len;
            // Drops the single space at the break so the next line does not start with it.
            if( lineStartByte < bi && text[lineStartByte] == 32 )
               lineStartByte++;
            // Line pitch is charWidth+1: with charWidth 12 the third line (frameCount 2) sits at
            // y+26.
            int lineY = y + ( charWidth + 1 ) * frameCount;
            // Lines outside the cellSize..bonusPoints band are skipped but still counted, so
            // scrolled text keeps its spacing.
            if( lineY >= cellSize && ( lineY + charWidth ) < bonusPoints )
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
         // Returns the y just below the last line, visible or not.
         return curSy + charWidth;
      }
      // When the single line is outside the band, frameCount and maxLineWidth stay 0.
      if( y >= cellSize && ( y + charWidth ) < bonusPoints )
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
      this.frameCount = 0;
      this.maxLineWidth = 0;
      int bi = startIndex;
      int totalLen = startIndex;
      // Leaves bi on the terminator's index.
      while( text[totalLen++] != 0 )
         ++bi;

      if ( lineBuf == null )
      {
         // Without a caller buffer a 128-byte one is used, so a fitted line holds at most 127
         // bytes.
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

               int widthVal = fontPanel.glyphWidth(toGlyphIndex(c));
               // Zero-width glyphs still advance by half of baseY when animating; dirtyCount is
               // added after every character as spacing.
               if( widthVal == 0 && animating )
               {
                  widthVal = baseY / 2;
               }
               lineWidth += (widthVal + dirtyCount);
            }
         }
         int lineBufIdx = 0;
         for( int bk = bj; bk < bj + chunkLen; ++bk )
            if( ( bk < bi ) && !isSkipChar(text[bk]) )
               lineBuf[lineBufIdx++] = text[bk];

         lineBuf[lineBufIdx] = 0;
         bj += chunkLen;
         // Skips the one separator at the break point.
         if( bj < bi && ( text[bj] == 32 || isSkipChar(text[bj]) ) )
            ++bj;
         if( lineY + charWidth < y + maxHeight)
         {
            // Left adds 0, center half of maxWidth, right all of it; drawText then shifts back by
            // half or all of the measured width, so the line sits within x..x+maxWidth.
            int xOff = x + (
                    alignment != 0
                            ? ( alignment != 1
                                ? maxWidth
                                : ( maxWidth >> 1) )
                            : 0);


            drawText(g, xOff, lineY, lineBuf);
            // Pitch here is charWidth, one pixel tighter than drawWrapped.
            lineY += charWidth;
         }
         else
            return bj - chunkLen - 1;
      }
      return bj;
   }

   public int drawColumns(Graphics g, byte[] text, int y, int offsetX, int limitY, int marginY)
   {
      int viewWidth = 0;
      int startPos = 0;
      int lineCount = 0;
      for( int i = 0; text[i] != 0; ++i )
         if( ( text[i] == 124 ) || ( text[i] == 0 ) )
         {
            System.arraycopy( text, startPos, lineBuffer, 0, i - startPos );
            lineBuffer[i - startPos] = 0;
            y = sprites[activeSlot].drawWrapped( g, screenWidth, y, lineBuffer, colorBytes, 230, false );
            if( sprites[activeSlot].maxLineWidth > viewWidth )
               viewWidth = sprites[activeSlot].maxLineWidth;
            ++lineCount;
            // startPos stays on the '|', so every later segment begins with it; drawText does not
            // draw that byte.
            startPos = i;
         }

      // The widest segment and the segment count are left on the active sprite for the caller.
      sprites[activeSlot].maxLineWidth = viewWidth;
      sprites[activeSlot].frameCount = lineCount;
      g.setColor( 0xa6ad );
      int textCenterX = ( screenWidth >> 1 ) + 5 + offsetX;
      int textCenterY = screenHeight - 10;
      if( y + marginY >= limitY )
      {
         for( int i = 0; i < 4; ++i )
         {
            // The row width grows as y goes up, so this triangle points down.
            g.drawLine( textCenterX - 10 + i, ( textCenterY + 4 ) - i, textCenterX - 10 - i, ( textCenterY + 4 ) - i );
         }
         areaCleared = true;
      }
      else
      {
         areaCleared = false;
      }
      if( cursorX < 0 )
      {
         for( int i = 0; i < 4; ++i )
         {
            // The row width grows as y goes down, so this triangle points up.
            g.drawLine( textCenterX + i, textCenterY + i, textCenterX - i, textCenterY + i );
         }
         dragging = true;
      }
      else
      {
         dragging = false;
      }
      return y;
   }

   // Draws the current menu entry's items according to its layout type
   public void drawItemList(Graphics g)
   {
      int[] entry = entries[currentIndex];
      saveLimit();
      // activeSlot is shared by all sprites; case 8 leaves it at 1 or 2 afterwards.
      activeSlot = 0;
      int drawHeight = getPanelHeight( 0 );
      int baseX = margins[5] + coinPositions[0];
      // Every branch leaves through break list instead of return, so restoreLimit below always
      // runs after saveLimit.
      list:
      {
         // Item count 0 draws nothing.
         if( entry[8] != 0 )
         {
            switch( entry[9] )
            {
            case 0:
               break;
            case 1:
               {
                  AnimatedSprite fnt = sprites[activeSlot];
                  int left = margins[4];
                  int ci = itemIndex[0];
                  // 256 means the item is fully in place; a table value of 200 draws it 56 px left
                  // of the margin.
                  int indent = 256 - angleTable[ci];
                  int indexInMenu = entry[11 + ( ( creditCount ) * 3 )];
                  fnt.drawText( g, left - indent, baseX, ResourceLoader.strings[indexInMenu].text );
                  break list;
               }
            case 2:
               {
                  int initdirection = cursorX + cellSize;
                  int indexInMenu = entry[11 + ( ( creditCount ) * 3 )];
                  drawHeading( g, ResourceLoader.strings[indexInMenu].text, initdirection, 0 );
                  break list;
               }
            case 3:
               baseX = coinPositions[2];
               // Anchors the list to the bottom: 320 high, 4 items of 20 and coinPositions[2] of
               // 30 give a first row at 210. Cases 0 and 3 then draw the highlighted list below.
               baseX = screenHeight - entry[8] * drawHeight - baseX;
               break;
            case 4:
               {
                  // Scrolls strings flagsA to flagsB inclusive, one pixel up per call.
                  for( int ci = 0; ci < ResourceLoader.flagsB - ResourceLoader.flagsA + 1; ci++ )
                  {
                     int indexInMenu = 0;
                     indexInMenu += ci * drawHeight;
                     indexInMenu += AnimatedSprite.frameCounter2;
                     if( indexInMenu > cellSize && (indexInMenu + sprites[activeSlot].charWidth) < (screenHeight - coinPositions[2]) )
                        sprites[activeSlot].drawWrapped( g, screenWidth, indexInMenu, ResourceLoader.strings[ ResourceLoader.flagsA + ci ].text, colorBytes, 230, false);

                     // Rows below the screen end the loop early.
                     if( indexInMenu > screenHeight )
                        break;
                  }
                  AnimatedSprite.frameCounter2 -= 1;
                  // Once the list has moved its whole height above its start, it restarts near the
                  // bottom: 10 strings of height 20 restart after -180.
                  if( AnimatedSprite.frameCounter2 < -( drawHeight * ( ResourceLoader.flagsB - ResourceLoader.flagsA ) ) )
                     AnimatedSprite.frameCounter2 = screenHeight - coinPositions[2] - 32;
                  break list;
               }
            default:
               switch( entry[9] )
               {
               case 5:
                  {
                     int indexCol = entry[11 + ( creditCount * 3 )];
                     sprites[1].drawWrapped( g, screenWidth, 155, ResourceLoader.strings[ indexCol ].text, colorBytes, 200, false );
                     int lineWidth = sprites[1].maxLineWidth;
                     drawArrows( g, centerX - ( lineWidth >> 1 ), 155, lineWidth );
                     break;
                  }
               case 6:
                  {
                     int startBase = centerX + 30;
                     drawArrows( g, centerX - ( startBase >> 1 ), 155, startBase );
                     break;
                  }
               case 7:
                  {
                     if( getFrameCount() == 41 )
                        sprites[0].drawWrapped( g, screenWidth, coinPositions[0] + margins[5] + lineGap, ResourceLoader.strings[ 0x95 ].text, colorBytes, 200, false );
                     int listHeight = ( charSpacing + 1 ) * entry[8];
                     // Centers the list inside the band starting at coinPositions[0] and
                     // coinPositions[1] high; the shift applies to the difference.
                     baseX = !isActionKey() ? ( coinPositions[0] + ( coinPositions[1] - listHeight >> 1 ) ) : 80;
                     if( getFrameCount() == 52 )
                        baseX += 10;
                     for( int indexInMenu = 0; indexInMenu < entry[8]; ++indexInMenu )
                     {
                        if( getFrameCount() == 82 && indexInMenu == 1 )
                        {
                           // Blanks the row behind the second item before drawing it.
                           g.setColor( 0 );
                           g.fillRect( 0, baseX, AnimatedSprite.screenWidth, charSpacing + 2 );
                        }

                        if( indexInMenu != creditCount )
                           sprites[1].drawCenteredAt( g, AnimatedSprite.screenWidth >> 1, baseX, ResourceLoader.strings[ entry[11 + ( ( indexInMenu ) * 3 )] ].text );
                        else
                           sprites[2].drawCenteredAt( g, AnimatedSprite.screenWidth >> 1, baseX, ResourceLoader.strings[ entry[11 + ( ( indexInMenu ) * 3 )] ].text );
                        baseX += charSpacing + 1;
                     }
                     break;
                  }
               case 8:
                  {
                     int dispX = screenWidth - 36;
                     int baseY1 = 40;

                     for( int ci = 0; ci < entry[8]; ++ci )
                     {
                        int baseX1 = margins[4];
                        // The third field of each item selects the setting shown on the right; -1
                        // means a label only.
                        int indexInMenu = entry[13 + ci * 3];
                        // The item at creditCount is drawn with slot 2 flush left; others use slot
                        // 1 indented 10 px.
                        if( ci != creditCount )
                        {
                           baseX1 += 10;
                           AnimatedSprite.activeSlot = 1;
                        }
                        else
                           AnimatedSprite.activeSlot = 2;
                        if( indexInMenu == -1 )
                        {
                           sprites[activeSlot].drawText( g, baseX1, baseY1, ResourceLoader.strings[ entry[11 + ( ( ci ) * 3 )] ].text );
                        }
                        else if( indexInMenu == 13 )
                        {
                           sprites[activeSlot].drawText( g, baseX1, baseY1, ResourceLoader.strings[ entry[11 + ( ( ci ) * 3 )] ].text );
                           // The setting's value picks a string counted from the base index.
                           sprites[activeSlot].drawText( g, dispX, baseY1, ResourceLoader.strings[ 0x4a + channelVolumes[ indexInMenu] ].text );
                        }
                        else if( indexInMenu == 4 )
                        {
                           sprites[activeSlot].drawText(g, baseX1, baseY1, ResourceLoader.strings[ entry[11 + ( ( ci ) * 3 )] ].text);
                           baseY1 += charSpacing - 1;
                           sprites[activeSlot].drawText( g, dispX, baseY1, ResourceLoader.strings[ 0x8d + channelVolumes[ indexInMenu] ].text );
                        }
                        else if( indexInMenu <= 2 )
                        {
                           // Volume bar: ten empty cells, then filled cells clipped to the level
                           int indexCol = 0;
                           sprites[activeSlot].drawText( g, baseX1, baseY1, ResourceLoader.strings[ entry[11 + ( ( ci ) * 3 )] ].text );
                           baseY1 += charSpacing + 1;

                           int volume = channelVolumes[indexInMenu];
                           Image img = GameRandom.loader.getImage( 342648953794985L );
                           int barX = dispX - 80;
                           // Each 10x10 cell is clipped and the image drawn 10 px to the left, so
                           // every cell shows the image's second 10-px column.
                           for( ; indexCol < 10; ++indexCol )
                           {
                              g.setClip( barX + indexCol * 10, baseY1, 10, 10 );
                              g.drawImage( img, barX + indexCol * 10 - 10, baseY1, 0 );
                           }

                           // The fill width in pixels equals volume, so 100 fills all ten cells
                           // and 55 fills five and a half.
                           g.setClip( barX, baseY1, volume * 10 / 10, 10 );
                           for( indexCol = 0; indexCol < 10; ++indexCol )
                              g.drawImage( img, barX + indexCol * 10, baseY1, 0 );
                           // The clip must go back to the full screen before the next row or later
                           // text is cut off.
                           g.setClip( 0, 0, AnimatedSprite.screenWidth, AnimatedSprite.screenHeight );
                        }
                        else
                        {
                           sprites[activeSlot].drawText( g, baseX1, baseY1, ResourceLoader.strings[ entry[11 + ( ( ci ) * 3 )] ].text );
                           sprites[activeSlot].drawText( g, dispX, baseY1, ResourceLoader.strings[ 0x8d + channelVolumes[ indexInMenu] ].text );
                        }

                        baseY1 += charSpacing - 1;
                     }
                     break;
                  }
               case 9:
                  {
                     int baseY1 = 40;
                     int indexCol = 0;
                     int dispX = margins[4];
                     while( indexCol < entry[8] )
                     {
                        if( indexCol == creditCount )
                        {
                           sprites[2].drawText( g, dispX, baseY1, ResourceLoader.strings[ entry[11 + ( ( indexCol ) * 3 )] ].text );
                        }
                        else
                        {
                           sprites[1].drawText( g, dispX + 10, baseY1, ResourceLoader.strings[ entry[11 + ( ( indexCol ) * 3 )] ].text );
                        }

                        ++indexCol;
                        baseY1 += charSpacing + 1;
                     }
                     break;
                  }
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
            // The highlight frame follows the selected item's slide-in offset.
            int rectX = 1 - ( 256 - angleTable[ itemIndex[( creditCount )] ] );

            g.setColor( 0xaaaa00 );
            // Arc height equals the box height, so both ends are fully rounded.
            g.drawRoundRect( rectX, baseX + ( drawHeight * (creditCount )) - 3, sprites[0].measureString( ResourceLoader.strings[ entry[11 + ( ( creditCount ) * 3 )] ] ) + 5, ( drawHeight + 3 ), 16, ( drawHeight + 3 ) );
            for( int indexInMenu = 0; indexInMenu < entry[8]; ++indexInMenu )
               sprites[activeSlot].drawText(g,  margins[4] - ( 256 - angleTable[itemIndex[indexInMenu]] ), baseX + drawHeight * indexInMenu, ResourceLoader.strings[ entry[11 + ( ( indexInMenu ) * 3 )] ].text);
         }
      }
      restoreLimit();
   }
}
