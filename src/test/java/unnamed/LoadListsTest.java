package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoadListsTest {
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
		java.lang.reflect.Field startup = RallyCanvas.class.getDeclaredField("spareLongs");
		startup.setAccessible(true);
		assertEquals(2, RallyCanvas.loader.state);
		assertTrue(RallyCanvas.gameState == 4 || RallyCanvas.gameState == 17);
		assertLoaded((long[]) startup.get(null));
	}

	@Test
	public void languageAndTrackListsLoadEveryEntryAndText() {
		ResourceLoader loader = RallyCanvas.loader;
		ResourceLoader.configure(174, 145, 158, 159);
		long[] afterLanguage = (long[]) RallyCanvas.savedValues.clone();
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
		assertTrue(ResourceLoader.strings[145].toString().indexOf(RallyCanvas.appVersion) >= 0);
		runOnGameLoop(AnimatedSprite.modelIds[0]);
		assertLoaded(AnimatedSprite.modelIds[0]);
	}
}
