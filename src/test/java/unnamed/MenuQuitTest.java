package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

import RalreRo.RalreRo_2;

/**
 * Quitting from the language menu ends the MIDlet. MicroEmulator's headless host then starts its
 * launcher instead of calling System.exit, so the test JVM lives on.
 */
public class MenuQuitTest {
	@Test
	public void rightSoftKeyInTheLanguageMenuEndsTheMidlet() {
		Emulator.start();
		Emulator.press(-6);
		Emulator.waitState(4);
		Emulator.press(-7);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return !(MIDletBridge.getCurrentMIDlet() instanceof RalreRo_2);
			}
		});
		assertEquals(1, RallyCanvas.gameState);
		assertFalse(RallyCanvas.canvas.gameThread.isAlive());
	}
}
