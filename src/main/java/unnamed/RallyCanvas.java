/*
 * Runs a fixed-rate game loop on its own thread. Each frame it turns key events into a bit mask,
 * steps a numbered state machine and draws the screen with an optional full-screen colour fade on
 * top. Key callbacks, the loop and the visibility callbacks share static fields, chiefly
 * gameState, keyState, pauseState and the fade values. The expected order is: construct with the
 * application object, call init, then startGameThread. Startup moves from state 0 to 2 (loading),
 * the optional notice 17, the language menu 4, the audio prompt 3 and world building 15. It then
 * shows splashes 5 and 6 and reaches the menu 8; destroy sends the loop to state 1, which ends it.
 */
package unnamed;

import RalreRo.RalreRo_2;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Serves as both the drawing surface and the body of the game thread; the constructor that takes
 * the application stores this instance in the static canvas field so other classes can reach it.
 */
public final class RallyCanvas extends GameCanvas implements Runnable
{
  /**
   * Milliseconds each splash image stays up, indexed like splashImageIds; each is 2000 ms here.
   */
  private static final long[] splashDurations;
  private static final long[] startupLoadList;
  private static final int[] splashColors;
  private static final long[] splashImageIds;
  public static final long[] gameLoadList;
  public static final int[] soundTypes;
  public static final long[] soundIds;
  /**
   * Counts the black frames drawn on entering the race state; the race view is drawn once this
   * reaches 3.
   */
  public static int transitionFrames;
  private static Graphics screenGraphics;
  /**
   * Pause handshake: pauseGame moves 0 to 1, the loop turns 1 into 2 when it opens a pause or menu
   * screen, and a value of 3 is consumed by the loop, which resumes music and returns it to 0.
   */
  public static int pauseState;
  public static boolean isVisible;
  public static boolean needsRedraw;
  /**
   * Per-frame change to fadeAlpha; positive raises the overlay to opaque, negative lowers it to
   * transparent, and 0 means no fade is running.
   */
  public static int fadeStep;
  /**
   * Current step of the state machine in run; the same value selects both the update branch and
   * the drawing branch of a frame.
   */
  public static int gameState;
  public static int fadeAlpha;
  public static int keyHeld;
  public static long frameDeltaMs;
  /**
   * One row of overlay pixels, sized to the screen width in init and drawn once per screen row.
   */
  public static int[] scanlineBuffer;
  public static boolean dirty;
  public static int screenHeight;
  public static int overlayColor;
  public static boolean repaintPending;
  public static String appVersion;
  public static int keyPressCount;
  public static long frameStartMs;
  public static boolean canvasReady;
  public static int lastKeyCode;
  public static long frameCount;
  public static boolean stopRequested;
  public static int screenWidth;
  public static DirectGraphics directGraphics;
  public static String appName;
  /**
   * Held-key mask: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 star, 64 zero, 128 pound, 256 and
   * 512 for key codes -6 and -7; diagonals combine two direction bits.
   */
  public static int keyState;
  /**
   * Minimum frame length in milliseconds; the loop yields until more than this has passed since
   * the frame began.
   */
  public static long frameIntervalMs;
  public static boolean gameLoaded;
  public static Player2 audioController;
  public static RalreRo_2 app;
  public static RallyCanvas canvas;
  public static Random random;
  public static ResourceLoader loader;
  private long splashStartMs;
  private int imageX;
  private int imageY;
  /**
   * Index of the splash currently shown, or -1 before the first one; it indexes splashDurations
   * and splashColors.
   */
  private int splashIndex;
  private Image currentImage;
  /**
   * Keypad codes in phone order: index 0 to 8 are keys 1 to 9, then star, 0 and pound. The key
   * handlers read directions from this layout: 1, 3, 7 and 9 are diagonals and 5 is fire.
   */
  public int[] keyCodeMap = { KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6,
      KEY_NUM7, KEY_NUM8, KEY_NUM9, KEY_STAR, KEY_NUM0, KEY_POUND };
  public Thread gameThread;
  
  // The character at offset holds the length; the following characters are the values.
  public static int[] stringToIntArray(int offset, String text) {
	  char count = text.charAt(offset);
	  int pos = offset + 1;
	  int[] result = new int[count];
	  int index = 0;
	  while (index < count) {
		  result[index] = text.charAt(pos);
		  index++;
		  pos++;
	  }
	  return result;
  }
  
  public final Particle createParticle(int kind, Object obj) {
	  // Kinds 1 to 3 each build a different particle type around obj; any other kind yields null,
	  // so callers must check the result.
	  switch (kind) {
	  case 1:
		  return new TimedSpawner(obj);
	  case 2:
		  return new DriftTarget(obj);
	  case 3:
		  return new FloatingParticle(obj);
	  default:
		  return null;
	  }
  }

  // The audio prompt (state 3) waits for the player's choice.
  public static boolean isAudioSet() {
    // Returns false only while the audio prompt is waiting, and true in every other state.
    return gameState != 3;
  }

  public final void resetSeed() {
    // Reseeding from the clock makes nextRandom produce a different sequence on each call after
    // startup.
    random.setSeed(System.currentTimeMillis());
  }

  public void sizeChanged(int width, int height) {
    // Updates the cached size that the drawing code and the centring of splash images read.
    screenWidth = width;
    screenHeight = height;
  }

  public RallyCanvas()
  {
    // Passing false to GameCanvas keeps the normal key event callbacks, which this class relies on
    // to build keyState.
    super(false);
    this.gameThread = null;
    stopRequested = false;
    canvasReady = true;
    dirty = true;
    isVisible = false;
    keyState = 0;
    keyPressCount = 0;
    keyHeld = 0;
    lastKeyCode = 0;
    // This interval is replaced by 73 in the constructor that takes the application, so a frame
    // lasts at least 74 ms there.
    frameIntervalMs = 62L;
    gameState = 0;
    repaintPending = true;
    // Full-screen mode is set before init reads getWidth and getHeight, so the cached size covers
    // the whole display.
    setFullScreenMode(true);
  }

  public RallyCanvas(RalreRo_2 segaApp) {
    // Runs the default constructor first, so all shared key and loop state is reset before this
    // instance becomes the static canvas.
    this();
    this.splashStartMs = 0L;
    this.splashIndex = -1;
    app = segaApp;
    canvas = this;
    frameIntervalMs = 73L;
    AnimatedSprite.midlet = app;
  }

  public static void resetFade() {
    fadeStep = 0;
    overlayColor = 0;
    fadeAlpha = 0;
  }

  public static void fadeFromColor(int steps, int color) {
    // The overlay starts fully transparent in the given colour and becomes more opaque by steps
    // each frame until it is opaque, where it stays until resetFade.
    overlayColor = color & 0xFFFFFF;
    fadeAlpha = 0;
    fadeStep = steps;
  }

  public static void fadeToColor(int steps, int color) {
    // The overlay starts opaque and loses steps of alpha per frame. With 32 it reaches 0 after 8
    // frames (255 - 8 × 32 = -1, clamped), and the loop then clears the colour.
    overlayColor = color | 0xFF000000;
    fadeAlpha = 255;
    fadeStep = -steps;
  }

  public final void startGameThread() {
    // Each call starts a new thread running run; init must already have created the random source
    // and loader, because the loop uses loader on its first frame.
    this.gameThread = new Thread(this);
    this.gameThread.start();
  }

  public void keyRepeated(int keyCode) {
    // Key repeats only count up and request a redraw; keyState is left as keyPressed set it.
    keyPressCount += 1;
    if (keyPressCount > Integer.MAX_VALUE) {
      keyPressCount = Integer.MAX_VALUE;
    }
    repaintPending = true;
  }

  public final void init(MIDlet midlet) {
    // Must run before the loop starts, because it sizes scanlineBuffer and creates random and
    // loader, which run and nextRandom use without checks.
    Display.getDisplay(midlet);
    screenWidth = getWidth();
    screenHeight = getHeight();
    scanlineBuffer = new int[screenWidth];
    appName = midlet.getAppProperty(new StringBuffer().append("MIDlet-").append("Name").toString());
    appVersion = midlet.getAppProperty(new StringBuffer().append("MIDlet-").append("Version").toString());
    midlet.getAppProperty(new StringBuffer().append("MIDlet-").append("Vendor").toString());
    // The startup-notice property must be present and numeric, since Integer.parseInt throws
    // otherwise; a value above 0 routes startup through the notice screen (state 17).
    AnimatedSprite.startupNotice = Integer.parseInt(midlet.getAppProperty("Rockpool-DJL"));
    String str = midlet.getAppProperty("Rockpool-CheatCode");
    if (str != null) {
      Integer.parseInt(str);
    }
    random = new Random();
    loader = new ResourceLoader();
  }

  public void keyReleased(int keyCode) {
    // Each branch clears exactly the bits keyPressed set for the same key. For example releasing
    // key 1 clears up and left with 65530, that is all bits but 1 and 4.
    lastKeyCode = keyCode;

    // clear the key's bits from the pressed-key mask
    if ((lastKeyCode != this.keyCodeMap[4]) && (lastKeyCode != -5))
    {
      if (lastKeyCode == this.keyCodeMap[9]) {
        keyState &= 65503;
      } else {
        if (lastKeyCode == this.keyCodeMap[10]) {
          keyState &= 65471;
        } else {
          if (lastKeyCode == this.keyCodeMap[11]) {
            keyState &= 65407;
          } else {
            if ((lastKeyCode == this.keyCodeMap[1]) || (lastKeyCode == -1)) {
              keyState &= 65534;
            } else {
              if ((lastKeyCode == this.keyCodeMap[7]) || (lastKeyCode == -2)) {
                keyState &= 65533;
              } else {
                if ((lastKeyCode == this.keyCodeMap[3]) || (lastKeyCode == -3)) {
                  keyState &= 65531;
                } else {
                  if ((lastKeyCode != this.keyCodeMap[5]) && (lastKeyCode != -4))
                  {
                    if (lastKeyCode == this.keyCodeMap[0]) {
                      keyState &= 65530;
                    } else {
                      if (lastKeyCode == this.keyCodeMap[2]) {
                        keyState &= 65526;
                      } else {
                        if (lastKeyCode == this.keyCodeMap[6]) {
                          keyState &= 65529;
                        } else {
                          if (lastKeyCode == this.keyCodeMap[8]) {
                            keyState &= 65525;
                          } else {
                            if (lastKeyCode == -6)
                              keyState &= 65279;
                            else if (lastKeyCode == -7)
                              keyState &= 65023;
                          }
                        }
                      }
                    }
                  } else keyState &= 65527;
                }
              }
            }
          }
        }
      }
    }
    else keyState &= 65519;

    // Once no key is held, the press count and the held flag are cleared, so repeat counting
    // starts fresh on the next press.
    lastKeyCode = 0;
    if (keyState == 0) {
      keyHeld = 0;
      keyPressCount = 0;
    }
    repaintPending = true;
  }

  public void keyPressed(int keyCode) {
    lastKeyCode = keyCode;

    try {
    	// The result is discarded, and any exception from an unmapped code is swallowed, so the
    	// call has no effect on keyState.
    	getGameAction(keyCode);
    } catch (Exception e) {
    }

    // set the key's bits; diagonals replace the opposite direction bits
    if ((lastKeyCode != this.keyCodeMap[4]) && (lastKeyCode != -5))
    {
      if (lastKeyCode == this.keyCodeMap[9]) {
        keyState |= 32;
      } else {
        if (lastKeyCode == this.keyCodeMap[10]) {
          keyState |= 64;
        } else {
          if (lastKeyCode == this.keyCodeMap[11]) {
            keyState |= 128;
          } else {
            // Pressing a direction first clears the opposite one, so up and down, or left and
            // right, are never set together; for example up clears 2 with 65533, then sets 1.
            if ((lastKeyCode == this.keyCodeMap[1]) || (lastKeyCode == -1))
            {
              keyState &= 65533;
              keyState |= 1;
            } else {
              if ((lastKeyCode == this.keyCodeMap[7]) || (lastKeyCode == -2))
              {
                keyState &= 65534;
                keyState |= 2;
              } else {
                if ((lastKeyCode == this.keyCodeMap[3]) || (lastKeyCode == -3))
                {
                  keyState &= 65527;
                  keyState |= 4;
                } else {
                  if ((lastKeyCode == this.keyCodeMap[5]) || (lastKeyCode == -4))
                  {
                    keyState &= 65531;
                    keyState |= 8;
                  } else {
                    if (lastKeyCode == this.keyCodeMap[0])
                    {
                      // A diagonal clears both opposite directions before setting its pair. Key 1
                      // masks with 65525 (clearing down 2 and right 8) and then sets 5 (up plus
                      // left).
                      keyState &= 65525;
                      keyState |= 5;
                    } else {
                      if (lastKeyCode == this.keyCodeMap[2])
                      {
                        keyState &= 65529;
                        keyState |= 9;
                      } else {
                        if (lastKeyCode == this.keyCodeMap[6])
                        {
                          keyState &= 65526;
                          keyState |= 6;
                        } else {
                          if (lastKeyCode == this.keyCodeMap[8])
                          {
                            keyState &= 65530;
                            keyState |= 10;
                          } else {
                            if (lastKeyCode == -6) {
                              keyState |= 256;
                            } else if (lastKeyCode == -7)
                              keyState |= 512;
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    else keyState |= 16;

    keyPressCount += 1;
    if (keyPressCount > Integer.MAX_VALUE) {
      keyPressCount = Integer.MAX_VALUE;
    }
    // keyHeld and keyPressCount are cleared only by keyReleased when the whole mask reaches 0.
    keyHeld = 1;
    repaintPending = true;
  }

  public final void destroy() {
    // State 1 doubles as a guard, so a second call does nothing; it also tells the loop to stop,
    // and clearing canvasReady stops any further drawing.
    if (gameState != 1) {
      gameState = 1;
      canvasReady = false;
      this.gameThread = null;
      // Shared objects are released and nulled in a fixed order: sound, UI, loader tasks and race
      // first, then the in-game objects only if state 15 built them.
      if (AnimatedSprite.sound != null) {
        AnimatedSprite.sound.releaseSounds();
        AnimatedSprite.sound = null;
      }
      AnimatedSprite.ui.releaseBuffers();
      AnimatedSprite.ui = null;
      loader.clearTask(1);
      loader.clearTask(0);
      AnimatedSprite.race.release();
      AnimatedSprite.race = null;
      // The race is already null here, so when the loop then handles state 1 it skips the race
      // quit and only sets stopRequested.
      if (gameLoaded) {
        AnimatedSprite.world.releaseParticles();
        AnimatedSprite.world = null;

        AnimatedSprite.engine.destroyBodies();
        AnimatedSprite.engine = null;

        AnimatedSprite.effects.shutdown();
        AnimatedSprite.effects = null;

        AnimatedSprite.hud.destroyHandlers();
        AnimatedSprite.hud = null;

        AnimatedSprite.view = null;

        AnimatedSprite.rasterizer.release();
        AnimatedSprite.rasterizer = null;

        audioController = null;
        gameLoaded = false;
      }
      if (loader != null) {
        loader.release();
      }
      loader = null;
    }
  }

  public static final int getScreenHeight() {
    return screenHeight;
  }

  public static final int getCanvasWidth() {
    return screenWidth;
  }

  /**
   * Unlike getScreenHeight, which returns the cached value, this asks the canvas for its current
   * height.
   */
  public final int getCanvasHeight() {
    return getHeight();
  }

  public final void hideNotify() {
    // Once stopping has begun, a hide event is ignored; otherwise play pauses and held keys are
    // dropped so none stays stuck while hidden.
    if (!stopRequested) {
      needsRedraw = true;
      pauseGame();
      isVisible = false;
      repaintPending = true;
      dirty = true;
      keyState = 0;
    }
  }

  public final void showNotify() {
    if (!isVisible) {
      needsRedraw = true;
      isVisible = true;
      // The cached Graphics objects are dropped so the loop fetches fresh ones on its next drawn
      // frame.
      screenGraphics = null;
      directGraphics = null;
    }
    repaintPending = true;
    dirty = true;
    keyState = 0;
  }

  public final void run() {
    // An exception thrown anywhere in a frame is caught here and the frame loop simply starts
    // again; only stopRequested leads to quitApp and return.
    while (true) {
      try {
        while (true) {
          frameStartMs = System.currentTimeMillis();
          frameCount += 1L;
          if (stopRequested) {
            break;
          }
          if (loader != null) {
            loader.step();
          }
          // The first frame uses 0.09 s; later frames use the measured time clamped to 0.04 to
          // 0.25 s. A 74 ms frame gives 0.074, while a 400 ms stall is capped at 0.25.
          float delta = 0.09F;
          if (frameDeltaMs != 0L) {
            delta = (float)frameDeltaMs / 1000.0F;
            if (delta < 0.04F)
              delta = 0.04F;
            else if (delta > 0.25F) {
              delta = 0.25F;
            }
          }
          AnimatedSprite.deltaTime = delta;
          if (AnimatedSprite.sound != null)
          {
            if (pauseState == 3) {
              pauseState = 0;
              if (AnimatedSprite.channelVolumes[1] > 0) {
                AnimatedSprite.sound.playMusic();
              }
            }
            AnimatedSprite.sound.tick();
          }
          switch (gameState)
          {
          case 0:
            // State 0 only moves to state 2, so the heavy startup work runs on the next pass of
            // the loop.
            gameState = 2;
            break;
          case 1:
            if (AnimatedSprite.race != null) {
              AnimatedSprite.race.quit();
            }
            stopRequested = true;
            break;
          case 2:
            // Startup builds the loader tasks, race, UI and sound objects, then spins on
            // loader.step until the loader reports state 2. No frame is drawn until that load
            // completes.
            loader.init(80019, 128, 28644, "segarally");
            loader.resizeHandlers(6);
            loader.setTask(2, new ResetAction());
            loader.setTask(3, new StartAction());
            loader.setTask(4, new StageController());
            loader.setTask(5, new ResetTask());

            AnimatedSprite.race = new Race();
            AnimatedSprite.race.init();

            AnimatedSprite.ui = new AnimatedSprite(false, false, false, false);
            AnimatedSprite.ui.setup(this, 3, AnimatedSprite.codeTable);

            AnimatedSprite.sound = new AnimatedSprite();
            AnimatedSprite.sound.initSound(soundIds.length);
            loader.start(startupLoadList);
            while (loader.state != 2)
            {
              loader.step();
            }
            AnimatedSprite.ui.initFonts();

            canvasReady = true;

            // The opaque white overlay set here fades out over the notice or language screen that
            // follows.
            gameState = AnimatedSprite.startupNotice > 0 ? 17 : 4;
            fadeToColor(32, 16777215);

            break;
          case 5:
            if (loader.state != 2) {
              // Waits while the current splash is within its duration, or when no splash is left
              // to show. Otherwise it tries the next image and advances only if the loader already
              // has it.
              if (this.splashIndex != -1 && System.currentTimeMillis() <= this.splashStartMs + splashDurations[this.splashIndex] || this.splashIndex + 1 >= splashImageIds.length) {
                break;
              }
              this.currentImage = loader.getImage(splashImageIds[this.splashIndex + 1]);
              if (this.currentImage != null) {
                this.splashIndex++;
                // With devCreditDisabled, reaching splash 1 or 2 skips one further entry. Starting
                // from index 0 the next step lands on 2 and loads image 2 instead of 1.
                if (AnimatedSprite.devCreditDisabled && (this.splashIndex == 1 || this.splashIndex == 2)) {
                  this.splashIndex++;
                  this.currentImage = loader.getImage(splashImageIds[this.splashIndex]);
                  if (this.currentImage == null) {
                    break;
                  }
                }
                this.imageX = ((screenWidth - this.currentImage.getWidth()) / 2);
                this.imageY = ((screenHeight - this.currentImage.getHeight()) / 2);
                this.splashStartMs = System.currentTimeMillis();
              }
              break;
            }
            // Once loading is done, state 6 lets the remaining splashes play out at their full
            // durations.
            gameState = 6;
            break;
          case 6:
            if (this.splashIndex != -1 && System.currentTimeMillis() <= this.splashStartMs + splashDurations[this.splashIndex]) {
              break;
            }
            if (this.splashIndex + 1 != splashImageIds.length) {
              this.currentImage = loader.getImage(splashImageIds[this.splashIndex + 1]);
              if (this.currentImage != null) {
                this.splashIndex++;
                this.imageX = ((screenWidth - this.currentImage.getWidth()) / 2);
                this.imageY = ((screenHeight - this.currentImage.getHeight()) / 2);
                this.splashStartMs = System.currentTimeMillis();
              }
              break;
            }
            // After the last splash has had its time, the splash images are released and the
            // loader is finished before entering the menu.
            loader.releaseAll(splashImageIds);
            loader.finish();
            this.currentImage = null;
            gameState = 8;
            break;
          case 8:
            // A pause raised while in the menu moves the loop to state 11 and opens screen 21;
            // pauseState 2 marks the pause as handled.
            if (pauseState == 1) {
              pauseState = 2;
              gameState = 11;
              AnimatedSprite.ui.changeScreen(21);
            }
            // With a sound volume of exactly 0 sound 0 is stopped, and with a positive volume it
            // is started unless paused. A negative volume leaves it as it is.
            if (AnimatedSprite.channelVolumes[0] <= 0) {
              if (AnimatedSprite.channelVolumes[0] == 0) {
                AnimatedSprite.sound.stopSound(0);
              }
              AnimatedSprite.ui.updateMenu(keyState);
              break;
            }
            if (pauseState == 0) {
              AnimatedSprite.sound.playSound(0, -1);
            }
            AnimatedSprite.ui.updateMenu(keyState);
            break;
          case 9:
            if (pauseState != 1) {
              // Bit 0x200 comes from key code -7. It opens the pause menu only when no fade is
              // running, and screen 20 or 22 is chosen by vibration support.
              if ((keyState & 0x200) == 512 && !isFading()) {
                pauseGame();
                gameState = 10;
                int menu;
                if (AnimatedSprite.sound.vibrationSupported) {
                  menu = 20;
                } else {
                  menu = 22;
                }
                AnimatedSprite.ui.changeScreen(menu);
              }
              // The update for this frame still runs in the same order: world, collisions,
              // effects, HUD, then race.
              AnimatedSprite.world.update(AnimatedSprite.deltaTime);
              AnimatedSprite.engine.resolveCollisions();
              AnimatedSprite.effects.stepBodies();
              AnimatedSprite.hud.updateHandlers();
              AnimatedSprite.race.update();
              break;
            }
            // A pause from hideNotify is turned into the pause menu on the loop thread.
            gameState = 10;
            pauseState = 2;
            int menu;
            if (AnimatedSprite.sound.vibrationSupported) {
              menu = 20;
            } else {
              menu = 22;
            }
            AnimatedSprite.ui.changeScreen(menu);
            break;
          case 10:
          case 11:
            AnimatedSprite.ui.updateMenu(keyState);
            break;
          case 13:
            if (loader.state == 2) {
              gameState = 26;
            }
            break;
          case 14:
            if (loader.state == 2) {
              gameState = 8;
              fadeToColor(16, 16777215);
            }
            break;
          case 15:
            // The in-game objects are built only after the current fade ends. Game loading then
            // starts with gameLoadList, whose entry 1 the language menu set.
            if (!isFading()) {
              resetFade();
              AnimatedSprite.rasterizer = Renderer.getInstance();
              AnimatedSprite.view = new GameWorld();
              AnimatedSprite.hud = new World2(false, false, false);
              AnimatedSprite.hud.resetBodies();
              AnimatedSprite.effects = new World2(false, false);
              AnimatedSprite.effects.create(32, 16);
              AnimatedSprite.engine = new World2(false);
              AnimatedSprite.engine.initGrid(13, 32);
              AnimatedSprite.world = World2.getInstance();
              AnimatedSprite.world.init(this);
              AnimatedSprite.race.load();
              AnimatedSprite.engine.getCar(AnimatedSprite.race.lanes[0].slot).addObserver(Player2.getDefault());
              // The second argument is the screen aspect ratio as a float, for example 240 / 320 =
              // 0.75.
              audioController = new Player2(90.0F, (float) screenWidth / screenHeight, 0.1F, 20.0F);
              gameLoaded = true;
              loader.start(gameLoadList);
              repaintPending = true;
              gameState = 5;
            }
            break;
          case 17:
            // The notice stays up until bit 0x100 (key code -6) is held; keyState is then cleared
            // so that press does not carry into the language menu.
            if ((keyState & 0x100) == 256) {
              gameState = 4;
              keyState = 0;
            }
            break;
          case 26:
            // Each frame runs one race loading step until progress reaches 100, then enters the
            // race with the black-frame counter reset.
            if (AnimatedSprite.race.getLoadProgress() >= 100) {
              gameState = 9;
              transitionFrames = 0;
              AnimatedSprite.race.loading = false;
              break;
            }
            AnimatedSprite.race.loadStep();
            break;
          default:
            break;
          }
          // Drawing is skipped while canvasReady is false. That covers the span from destroy until
          // the loop stops.
          if (canvasReady) {
            if (screenGraphics == null) {
              screenGraphics = getGraphics();
            }
            if (directGraphics == null) {
              directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
            }
            if (dirty) {
              // dirty is cleared while drawing and set back to true afterwards, so each frame the
              // loop completes is drawn.
              dirty = false;
              Graphics graphics = screenGraphics;
              switch (gameState) {
              case 3:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // A negative choice means the prompt is still open. Choice 0 mutes all three
                // channels, and any other choice sets channels 0 and 1 to 50 only if all three
                // were 0.
                int choice = AnimatedSprite.ui.updateAudioPrompt(graphics, keyState);
                if (choice >= 0) {
                  if (choice != 0) {
                    if (AnimatedSprite.channelVolumes[0] == 0 && AnimatedSprite.channelVolumes[1] == 0 && AnimatedSprite.channelVolumes[2] == 0) {
                      AnimatedSprite.channelVolumes[0] = 50;
                      AnimatedSprite.channelVolumes[1] = 50;
                    }
                  } else {
                    AnimatedSprite.channelVolumes[1] = 0;
                    AnimatedSprite.channelVolumes[0] = 0;
                    AnimatedSprite.channelVolumes[2] = 0;
                  }
                  gameState = 15;
                  graphics.setColor(-1);
                  // The white fill uses a fixed 240 by 320 area rather than the cached screen
                  // size.
                  graphics.fillRect(0, 0, 240, 320);
                }
                break;
              case 4:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Result 0 leaves through state 1 and result 1 moves on to the audio prompt; any
                // other result keeps the menu open.
                switch (AnimatedSprite.ui.updateLanguageMenu(graphics, 31, keyState)) {
                case 0:
                  gameState = 1;
                  break;
                case 1:
                  ResourceLoader.configure(174, 145, 158, 159);
                  gameState = 3;
                  repaintPending = true;
                  gameLoadList[1] = AnimatedSprite.trackIds[loader.language];
                  break;
                default:
                  break;
                }
                break;
              case 5:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawBackdrop(graphics);
                // The last argument is true only while the first two splashes, index -1 to 1, are
                // on screen.
                AnimatedSprite.ui.drawProgress(graphics, loader.getProgress(), true, this.splashIndex < 2);
                break;
              case 6:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawBackdrop(graphics);
                break;
              case 8:
              case 10:
              case 11:
                AnimatedSprite.ui.paint(graphics);
                break;
              case 9:
                // a few black frames before the race view is drawn
                if (transitionFrames >= 3) {
                  AnimatedSprite.rasterizer.render(graphics, AnimatedSprite.view);
                  AnimatedSprite.ui.paintHud(graphics);
                  break;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                transitionFrames++;
                break;
              case 13:
                // State 13 shows half the loader progress and state 26 shows 50 plus half the race
                // progress, so both form one bar from 0 to 100. A race progress of 60 shows 80.
                AnimatedSprite.ui.drawProgress(graphics, loader.getProgress() / 2);
                break;
              case 14:
                AnimatedSprite.ui.drawProgress(graphics, loader.getProgress());
                break;
              case 17:
                AnimatedSprite.ui.paintDisclaimer(graphics);
                break;
              case 26:
                int progress = 50 + (int) (AnimatedSprite.race.getLoadProgress() * 0.5F);
                AnimatedSprite.ui.drawProgress(graphics, progress);
                break;
              default:
                break;
              }
              Graphics overlayGraphics = screenGraphics;
              // Alpha moves by fadeStep each drawn frame and is clamped to 0 to 255, ending the
              // fade. Only the fade toward transparent also clears the overlay colour.
              if (fadeStep != 0) {
                if (fadeStep > 0) {
                  fadeAlpha += fadeStep;
                  if (fadeAlpha >= 255) {
                    fadeAlpha = 255;
                    fadeStep = 0;
                  }
                } else {
                  fadeAlpha += fadeStep;
                  if (fadeAlpha <= 0) {
                    fadeAlpha = 0;
                    fadeStep = 0;
                    overlayColor = 0;
                  }
                }
                repaintPending = true;
              }
              // The colour is rebuilt with the current alpha in the top byte; a fully transparent
              // black overlay is 0 and skips the drawing below.
              overlayColor = overlayColor & 0xFFFFFF | fadeAlpha << 24;
              if (overlayColor != 0) {
                for (int x = 0; x < screenWidth; x++) {
                  scanlineBuffer[x] = overlayColor;
                }
                for (int y = 0; y < screenHeight; y++) {
                  // Each row is drawn with alpha processing on, so the overlay blends over the
                  // frame instead of replacing it.
                  overlayGraphics.drawRGB(scanlineBuffer, 0, 0, 0, y, screenWidth, 1, true);
                }
              }
              dirty = true;
            }
            flushGraphics();
          }
          // The loop yields until more than frameIntervalMs has passed; the measured length then
          // feeds the next frame's time step.
          do {
            Thread.yield();
          } while (System.currentTimeMillis() - frameStartMs <= frameIntervalMs);
          frameDeltaMs = System.currentTimeMillis() - frameStartMs;
        }
        app.quitApp();
        return;
      } catch (Exception e) {
      }
    }
  }

  private void drawBackdrop(Graphics graphics) {
    // The image is centred again on every draw, so a size change is picked up. The background
    // colour comes from the current splash index.
    if (this.currentImage != null) {
      graphics.setColor(splashColors[this.splashIndex]);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      this.imageX = ((screenWidth - this.currentImage.getWidth()) / 2);
      this.imageY = ((screenHeight - this.currentImage.getHeight()) / 2);
      graphics.drawImage(this.currentImage, this.imageX, this.imageY, 0);
    }
  }

  public static boolean isFading() {
    if (fadeStep != 0) {
      return true;
    }
    return false;
  }

  public static int nextRandom(int bound) {
    return random.nextInt(bound);
  }

  public final void returnToMenu() {
    // Only changes the state; the menu update runs on the game thread's next frame.
    gameState = 8;
  }

  public final void exitApp() {
    gameState = 1;
  }

  public final void pauseGame() {
    resetFade();
    // Only the first call from an unpaused state acts. Sounds are stopped and paused, then after a
    // 250 ms sleep one sound tick runs; on the game thread this stalls that frame.
    if (pauseState == 0) {
      pauseState = 1;
      if (AnimatedSprite.sound != null) {
        AnimatedSprite.sound.stopAllSounds();
        AnimatedSprite.sound.pauseAll();
        AnimatedSprite.sound.stopAllSounds();
        try {
          Thread.sleep(250L);
        } catch (InterruptedException e) {
        }
        AnimatedSprite.sound.tick();
      }
    }
  }

static
  {
    soundIds = new long[] {47244640256513L, 47244640256513L, 47244640256513L, 47244640256513L, 47244640256513L, 47244640256513L, 47244640256513L, 47244640256513L, 47244640256513L, 47244640256513L, 47244640256513L, 47244640256513L, 47244640256513L, 47244640256513L, 47244640256513L, 47244640256513L, 47244640256513L, 47244640256513L, 47244640256513L, 47244640256513L, 47244640256513L};
    soundTypes = new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    startupLoadList = new long[] {-4294967296L, 21057994471L, 6574619291585L, 15758520667983L};
    // Entry 1 of this list is overwritten in the language menu before state 15 passes the list to
    // the loader.
    gameLoadList = new long[] {-4294967295L, 342329870620344L, -4294967291L, 42949672960257L, 43808666419458L, 44667659878659L, 262600944507918L, 274198056329106L, 280504664468960L, 281783542118236L, 288111596952509L, 342394625779990L, 342456971793739L, 342587294067692L, 342648953794985L, 342716111745224L, 342845590854393L, 342907764820506L, 342970327224762L, 343035028146407L, 343102500170790L, 343164874696633L, 343228401397923L, 343294371273471L, 343360944964130L, 343421399274105L, 343488195780355L, 343552183554762L, 343616381804360L, 255198650811202L, 259067520876664L, 259417048010109L, 259753423137400L, 260107911963034L, 260470260709894L, 260841279914613L, 261189334101813L, 261543284541958L, 261894039504727L, 262246016765578L, 45526653337860L, 45956150067461L, 46385646797062L, 47244640256513L, 51539607552769L, 113514746782572L, 40152077078831L, 115329633643640L, 55834574849025L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L, -4294967292L};
    splashImageIds = new long[] {42949672960257L, 43808666419458L, 44667659878659L};
    splashColors = new int[] {16777215, 16777215, 16777215};
    // Each splash shows for 2000 ms on a white (0xFFFFFF) background.
    splashDurations = new long[] {2000L, 2000L, 2000L};
  }
}
