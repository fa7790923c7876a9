package unnamed;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host, with rally.jad's
 * properties, and drives it through RallyCanvas's own key handlers.
 */
public final class Emulator {
	private static boolean started;
	/** A device class for MicroEmulator's --device, set before start; null keeps its own device. */
	public static String device;

	public static synchronized RallyCanvas start() {
		if (!started) {
			started = true;
			// Record stores in memory: each test JVM starts with none, and the user's stay untouched.
			Headless.main(device == null ? new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", "rally.jad", "RalreRo.RalreRo_2" }
					: new String[] { "--usesystemclassloader", "--device", device, "--rms", "memory", "--propertiesjad", "rally.jad", "RalreRo.RalreRo_2" });
		}
		waitFor(new Condition() {
			public boolean holds() {
				return RallyCanvas.canvas != null && RallyCanvas.gameState != 0 && RallyCanvas.gameState != 2;
			}
		});
		return RallyCanvas.canvas;
	}

	/** Closes the notice and picks the first language, which opens the audio prompt. */
	public static void toAudioPrompt() {
		start();
		press(-6);
		waitState(4);
		press(-5);
		waitState(3);
	}

	/** Moves the menu cursor to the item, then picks it with fire. */
	public static void select(int item) {
		for (int i = 0; AnimatedSprite.selectedItem != item; i++) {
			assertTrue("item " + item, i < 10);
			press(AnimatedSprite.selectedItem < item ? -2 : -1);
		}
		press(-5);
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(Condition condition) {
		long end = System.currentTimeMillis() + 20000L;
		while (!condition.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20L);
		}
	}

	public static void waitState(final int state) {
		waitFor(new Condition() {
			public boolean holds() {
				return RallyCanvas.gameState == state;
			}
		});
	}

	/** Holds the key for a few frames, so the game loop sees it, then lets it go. */
	public static void press(int keyCode) {
		RallyCanvas.canvas.keyPressed(keyCode);
		sleep(250L);
		RallyCanvas.canvas.keyReleased(keyCode);
		sleep(150L);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
