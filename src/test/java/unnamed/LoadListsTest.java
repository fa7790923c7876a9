/*
 * Runs the game in the emulator, keeps the resource pack segarally.spg in memory, and checks that
 * ResourceLoader lists load each entry: the startup list, the language and track lists with their
 * texts, the first model list, and a list with a repeated key on a loader stepped by hand. A key's
 * top 32 bits give the entry's offset in the pack, and get reads the type byte 8 past that offset
 * to pick the getter. The last two tests call event parsing and bounds scaling directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import Coral.Math.Float.crlV4;

public class LoadListsTest {
	/**
	 * Sized to the pack exactly; readFully fails if the resource is shorter.
	 */
	private static byte[] pack = new byte[80019];

	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.start();
		DataInputStream in = new DataInputStream(LoadListsTest.class.getResourceAsStream("/res/segarally.spg"));
		in.readFully(pack);
		in.close();
	}

	/** Asks the getter that the entry's type in the pack goes with. */
	private static Object get(long key) {
		ResourceLoader loader = RallyCanvas.loader;
		// The low six bits choose the getter; any type but 1, 5, 11 and 12 goes to getPlayer.
		switch (pack[(int) (key >>> 32) + 8] & 0x3F) {
		case 1:
			return loader.getImage(key);
		case 5:
			return loader.getSceneNode(key);
		case 11:
			return loader.getAnimatedSprite(key);
		case 12:
			return loader.getMaterial(key);
		default:
			return loader.getPlayer(key);
		}
	}

	private static void assertLoaded(long[] keys) {
		for (int i = 0; i < keys.length; i++) {
			// Zero keys and keys whose top word is -1 hold no entry: -4294967292L has top word -1
			// and low word 4.
			if (keys[i] >> 32 != -1L && keys[i] != 0L) {
				assertNotNull("entry " + i + " at " + (keys[i] >>> 32), get(keys[i]));
			}
		}
	}

	/** The game loop steps the loader once a frame, as it does for the game's own lists. */
	private static void runOnGameLoop(long[] keys) {
		RallyCanvas.loader.start(keys);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return RallyCanvas.loader.state == 2;
			}
		});
	}

	@Test
	public void startupListLoadsAndTheLanguageMenuShows() throws Exception {
		// The startup list is private, so it is read by reflection.
		java.lang.reflect.Field startup = RallyCanvas.class.getDeclaredField("startupLoadList");
		startup.setAccessible(true);
		assertEquals(2, RallyCanvas.loader.state);
		assertTrue(RallyCanvas.gameState == 4 || RallyCanvas.gameState == 17);
		assertLoaded((long[]) startup.get(null));
	}

	@Test
	public void languageAndTrackListsLoadEveryEntryAndText() {
		ResourceLoader loader = RallyCanvas.loader;
		ResourceLoader.configure(174, 145, 158, 159);
		// A copy, so the game's own list stays as it is.
		long[] afterLanguage = (long[]) RallyCanvas.gameLoadList.clone();
		// Slot 1 takes the track list of the language picked.
		afterLanguage[1] = AnimatedSprite.trackIds[loader.language];
		for (int i = 0; i < afterLanguage.length; i++) {
			// StageController's steps (task 4) belong to the race set-up, not to this list's data.
			if (afterLanguage[i] == -4294967292L) {
				afterLanguage[i] = 0L;
			}
		}
		runOnGameLoop(afterLanguage);
		assertLoaded(afterLanguage);
		for (int i = 0; i < 174; i++) {
			assertNotNull("text " + i, ResourceLoader.strings[i]);
		}
		// Text 145 must carry the app version.
		assertTrue(ResourceLoader.strings[145].toString().indexOf(RallyCanvas.appVersion) >= 0);
		runOnGameLoop(AnimatedSprite.modelIds[0]);
		assertLoaded(AnimatedSprite.modelIds[0]);
	}

	@Test
	public void aListEndingOnALoadedKeyEndsThere() {
		final ResourceLoader loader = new ResourceLoader();
		loader.init(pack.length, 8, 28644, "segarally");
		// Task 0 reads the pack, as FlushTask does for the game's loader.
		loader.setTask(0, new GameTask() {
			public void run() {
				loader.readChunk();
			}
		});
		long key = AnimatedSprite.stageKeys[0];
		// A key with top word -1 opens the list, then the same key twice; the repeat finds it
		// loaded and the list ends there.
		loader.start(new long[] { -4294967296L, key, key });
		// Stepped here with no timeout, since this loader is not run by the game loop.
		while (loader.state != 2) {
			loader.step();
		}
		assertNotNull(loader.getPlayer(key));
	}

	@Test
	public void trackEventsOfAnUnknownKindAreSkipped() {
		// Segment 0 holds an event of kind 7, which the loader leaves out, then a kind-3 event.
		byte[] record = { 0, 0, 0, 0, 2, 0, 0, 0, 7, 0, 0, 0, 3, 0, 5 };
		Player2 events = new Player2(false, false, false);
		events.loadEvents(2, record, 0, record.length);
		// The kind-7 event before it must not hide the kind-3 event's value of 5.
		assertEquals(5, ((ShortAttribute) events.findEvent(3, 1)).value);
	}

	@Test
	public void trackBoundsTakeInPointsThatOnlyDecrease() {
		float[] halfExtents = new float[3];
		// The half extents end at the later point's 1s, while the scale, 16383 / 3 ≈ 5461, follows
		// the first point's 3s.
		float scale = ResourceLoader.computeScale(new crlV4[] { new crlV4(3.0F, 3.0F, 3.0F), new crlV4(1.0F, 1.0F, 1.0F) }, 2, halfExtents);
		assertArrayEquals(new float[] { 1.0F, 1.0F, 1.0F }, halfExtents, 0.0F);
		assertEquals(16383.0F / 3.0F, scale, 0.01F);
	}
}
