package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDevice;

import RalreRo.RalreRo_2;

/**
 * Sound, vibration, pause, resume, back to the menu and quitting, in one run of the game on a
 * device that can vibrate. The sound players are MicroEmulator's MMAPI players that Player2 makes;
 * without a sound device they never reach their end, so a started player stays started until the
 * game stops it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	/** MicroEmulator's device with a vibrator that keeps the durations asked for. */
	public static class Device extends J2SEDevice {
		static final List<Integer> vibrations = new Vector<Integer>();

		public boolean vibrate(int duration) {
			vibrations.add(duration);
			return true;
		}
	}

	private static final int SLOTS = RallyCanvas.soundIds.length;

	private static boolean anyPlaying() {
		for (int i = 0; i < SLOTS; i++) {
			if (AnimatedSprite.sound.isPlaying(i)) {
				return true;
			}
		}
		return false;
	}

	private static void waitPlaying(final int slot, final boolean playing) {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return (slot < 0 ? anyPlaying() : AnimatedSprite.sound.isPlaying(slot)) == playing;
			}
		});
	}

	private static Object field(Class<?> type, Object owner, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void t1_menuMusicPlaysWhileItsVolumeIsAboveZero() throws Exception {
		Emulator.device = Device.class.getName();
		Emulator.toAudioPrompt();
		Emulator.press(-5);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return RallyCanvas.gameState == 8;
			}
		});
		// The load made one MMAPI player per sound: MicroEmulator plays the placeholder's type.
		Player2 bank = (Player2) field(AnimatedSprite.class, AnimatedSprite.sound, "soundPlayer");
		Object[] players = (Object[]) field(Player2.class, bank, "players");
		for (int i = 0; i < SLOTS; i++) {
			assertNotNull("sound " + i, players[i]);
		}
		waitPlaying(0, true);
		// Options: the music volume down to 0 stops the music, one step up starts it again.
		Emulator.select(3);
		assertEquals(2, AnimatedSprite.getFrameCount());
		for (int i = 0; i < 5; i++) {
			Emulator.press(-3);
		}
		assertEquals(0, AnimatedSprite.channelVolumes[0]);
		waitPlaying(0, false);
		Emulator.press(-4);
		waitPlaying(0, true);
	}

	@Test
	public void t2_vibrationOnlyWhileItsOptionIsOn() {
		Device.vibrations.clear();
		Emulator.select(3);
		assertEquals(0, AnimatedSprite.channelVolumes[3]);
		Emulator.press(-5);
		assertEquals(1, AnimatedSprite.channelVolumes[3]);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Device.vibrations.contains(100);
			}
		});
		// Switching it off only stopped the vibrator.
		assertEquals(0, (int) Device.vibrations.get(0));
		Emulator.press(-7);
		assertEquals(1, AnimatedSprite.getFrameCount());
	}

	@Test
	public void t3_pauseStopsTheRaceAndItsSoundsAndKeepsItsClock() {
		Emulator.select(0);
		Emulator.press(-5);
		Emulator.select(2);
		Emulator.waitState(9);
		// A countdown sound starts; the right soft key pauses with the vibration pause menu.
		waitPlaying(-1, true);
		Emulator.press(-7);
		Emulator.waitState(10);
		assertEquals(20, AnimatedSprite.getFrameCount());
		assertFalse(anyPlaying());
		long clock = AnimatedSprite.raceTime;
		Emulator.sleep(1500L);
		assertEquals(clock, AnimatedSprite.raceTime);
		// The right soft key resumes: the pause is not counted and the sounds go on.
		Emulator.press(-7);
		Emulator.waitState(9);
		assertTrue(AnimatedSprite.raceTime - clock < 1000L);
		waitPlaying(-1, true);
	}

	@Test
	public void t4_hideNotifyPausesTheRaceUntilItIsResumed() {
		RallyCanvas.canvas.hideNotify();
		Emulator.waitState(10);
		assertEquals(2, RallyCanvas.pauseState);
		assertFalse(anyPlaying());
		RallyCanvas.canvas.showNotify();
		Emulator.sleep(500L);
		assertEquals(10, RallyCanvas.gameState);
	}

	@Test
	public void t5_backToTheMenuReleasesTheRace() {
		Emulator.select(4);
		Emulator.waitState(8);
		assertEquals(1, AnimatedSprite.getFrameCount());
		assertNull(AnimatedSprite.race.lanes[0].parentNode);
		assertEquals(-1, AnimatedSprite.track.segmentCount);
		waitPlaying(0, true);
	}

	@Test
	public void t6_quitFromTheMainMenuEndsTheMidlet() {
		Emulator.select(6);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return !(MIDletBridge.getCurrentMIDlet() instanceof RalreRo_2);
			}
		});
		assertEquals(1, RallyCanvas.gameState);
		assertFalse(RallyCanvas.canvas.gameThread.isAlive());
	}
}
