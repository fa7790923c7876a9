package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From the start to a race, in one run of the game: notice, language menu, audio prompt, splash
 * and loading, main menu, options, help, about, and the choices before a single race.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@Test
	public void t1_noticeLanguageMenuAndAudioPromptNo() {
		Emulator.start();
		// rally.jad's Rockpool-DJL asks for the notice; the left soft key closes it.
		assertEquals(17, RallyCanvas.gameState);
		Emulator.press(-6);
		Emulator.waitState(4);
		Emulator.press(-2);
		Emulator.press(-2);
		assertEquals(2, AnimatedSprite.frameIndex);
		Emulator.press(-1);
		Emulator.press(-5);
		Emulator.waitState(3);
		assertEquals(1, RallyCanvas.loader.language);
		// No mutes every volume.
		Emulator.press(-7);
		assertTrue(RallyCanvas.gameState != 3);
		assertEquals(0, AnimatedSprite.channelVolumes[0] + AnimatedSprite.channelVolumes[1] + AnimatedSprite.channelVolumes[2]);
	}

	@Test
	public void t2_splashAndLoadingReachTheMainMenu() {
		Set<Integer> seen = new HashSet<Integer>();
		long end = System.currentTimeMillis() + 30000L;
		while (RallyCanvas.gameState != 8) {
			seen.add(RallyCanvas.gameState);
			assertTrue(seen.toString(), System.currentTimeMillis() < end);
			Emulator.sleep(10L);
		}
		assertTrue(seen.toString(), seen.contains(5) && seen.contains(6));
		assertEquals(1, AnimatedSprite.getFrameCount());
		// The loader task ResetTask laid the menus out and filled the first '$' of the about text.
		assertTrue(AnimatedSprite.menuArea[1] > 0);
		String about = ResourceLoader.strings[145].toString();
		assertTrue(about, about.indexOf('$') >= 0 && about.indexOf('$') == about.lastIndexOf('$'));
	}

	@Test
	public void t3_mainMenuMovesThroughItsItems() {
		Emulator.press(-2);
		Emulator.press(-2);
		assertEquals(2, AnimatedSprite.selectedItem);
		Emulator.press(-1);
		assertEquals(1, AnimatedSprite.selectedItem);
		// Nothing above the first item
		Emulator.press(-1);
		Emulator.press(-1);
		assertEquals(0, AnimatedSprite.selectedItem);
	}

	@Test
	public void t4_optionsChangeVolumesAndSwitches() {
		Emulator.select(3);
		int screen = AnimatedSprite.getFrameCount();
		assertTrue(screen == 2 || screen == 77);
		int[] volumes = AnimatedSprite.channelVolumes;
		Emulator.press(-4);
		Emulator.press(-4);
		assertEquals(20, volumes[0]);
		Emulator.press(-3);
		assertEquals(10, volumes[0]);
		// Fire steps the sound volume; channel 2 goes to 0 with it.
		Emulator.press(-2);
		Emulator.press(-5);
		assertEquals(10, volumes[1]);
		// The position switch (channel 7) and the units (channel 13)
		Emulator.select(screen == 2 ? 6 : 5);
		assertEquals(0, volumes[7]);
		Emulator.select(screen == 2 ? 12 : 11);
		assertEquals(1, volumes[13]);
		Emulator.press(-7);
		assertEquals(1, AnimatedSprite.getFrameCount());
	}

	@Test
	public void t5_helpPageAndBack() {
		Emulator.select(4);
		assertEquals(3, AnimatedSprite.getFrameCount());
		Emulator.select(1);
		assertEquals(5, AnimatedSprite.getFrameCount());
		// The page takes the title of the topic picked.
		assertEquals(32, AnimatedSprite.codeTable[AnimatedSprite.currentIndex][2]);
		Emulator.press(-7);
		assertEquals(3, AnimatedSprite.getFrameCount());
		assertEquals(1, AnimatedSprite.selectedItem);
		Emulator.press(-7);
		assertEquals(1, AnimatedSprite.getFrameCount());
	}

	@Test
	public void t6_aboutCreditsAndACheatNoKeyPasses() {
		Emulator.select(5);
		assertEquals(4, AnimatedSprite.getFrameCount());
		// Two keys held and one let go leave lastKeyCode 0 while a key is down.
		RallyCanvas.canvas.keyPressed(-1);
		RallyCanvas.canvas.keyPressed(-3);
		RallyCanvas.canvas.keyReleased(-1);
		Emulator.sleep(300L);
		RallyCanvas.canvas.keyReleased(-3);
		assertTrue(AnimatedSprite.race.isCupLocked(2));
		assertTrue(ResourceLoader.strings[145].toString().indexOf("RALLY") >= 0);
		Emulator.press(-6);
		assertEquals(7, AnimatedSprite.getFrameCount());
		Emulator.press(-7);
		Emulator.press(-7);
		assertEquals(1, AnimatedSprite.getFrameCount());
	}

	@Test
	public void t7_singleRaceChoicesStartTheRace() {
		Emulator.press(-1);
		while (AnimatedSprite.selectedItem > 0) {
			Emulator.press(-1);
		}
		Emulator.select(0);
		assertEquals(30, AnimatedSprite.getFrameCount());
		Race race = AnimatedSprite.race;
		assertEquals(0, race.phase);
		// Track 3 is drawn locked while car 3 is free: the track's own lock keeps it.
		assertTrue(race.isTrackLocked(3) && !race.isLocked(3));
		while (AnimatedSprite.selectedItem < 3) {
			Emulator.press(-4);
		}
		Emulator.press(-5);
		assertEquals(30, AnimatedSprite.getFrameCount());
		while (AnimatedSprite.selectedItem > 1) {
			Emulator.press(-3);
		}
		Emulator.press(-5);
		assertEquals(64, AnimatedSprite.getFrameCount());
		assertEquals(1, race.targetItem);
		Emulator.select(0);
		assertEquals(31, AnimatedSprite.getFrameCount());
		while (AnimatedSprite.selectedItem < 1) {
			Emulator.press(-4);
		}
		Emulator.press(-5);
		assertEquals(72, AnimatedSprite.getFrameCount());
		assertEquals(1, race.selectedType);
		Emulator.press(-6);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return RallyCanvas.gameState == 13 || RallyCanvas.gameState == 26 || RallyCanvas.gameState == 9;
			}
		});
		assertEquals(1, race.trackIndex);
	}
}
