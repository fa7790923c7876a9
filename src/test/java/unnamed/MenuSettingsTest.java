package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Yes in the audio prompt, then options saved by the record store when the game is quit from the
 * main menu.
 */
public class MenuSettingsTest {
	@Test
	public void audioYesAndOptionsKeptAcrossRuns() {
		Emulator.toAudioPrompt();
		Emulator.press(-6);
		// Without saved volumes yes sets music and sound to 50.
		int[] volumes = AnimatedSprite.channelVolumes;
		assertEquals(50, volumes[0]);
		assertEquals(50, volumes[1]);
		Emulator.waitState(8);
		Emulator.select(3);
		Emulator.press(-4);
		assertEquals(60, volumes[0]);
		// The map switch (channel 11), fourth item from the end
		Emulator.select(AnimatedSprite.codeTable[AnimatedSprite.currentIndex][8] - 4);
		assertEquals(0, volumes[11]);
		Emulator.press(-7);
		Emulator.select(6);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return !RallyCanvas.canvas.gameThread.isAlive();
			}
		});
		// What the next run reads at its start
		volumes[0] = 0;
		volumes[11] = 1;
		Race.reloadStore();
		assertEquals(60, volumes[0]);
		assertEquals(0, volumes[11]);
	}
}
