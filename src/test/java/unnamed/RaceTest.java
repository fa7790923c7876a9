package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Coral.Math.Float.crlV4;

/**
 * One single race of one lap, chosen in the main menu with the first track and car (so racer i
 * drives car i), driven on the keys from its countdown to its results; then a cup won, and the
 * standings of the next cup run after a single race.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
	private static Car player() {
		return AnimatedSprite.engine.getCar(0);
	}

	/** Holds or lets go a key, through RallyCanvas's own handlers. */
	private static void key(int code, boolean down) {
		if (down) {
			RallyCanvas.canvas.keyPressed(code);
		} else {
			RallyCanvas.canvas.keyReleased(code);
		}
	}

	private static void hold(int code, long ms) {
		key(code, true);
		Emulator.sleep(ms);
		key(code, false);
	}

	/** From the start through the menus to the end of the countdown. */
	private static void startRace() {
		Emulator.toAudioPrompt();
		Emulator.press(-7);
		Emulator.waitState(8);
		AnimatedSprite.race.lapCount = 1;
		// Single race, first track, then the first car, then go.
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.press(-6);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return AnimatedSprite.mode == 1;
			}
		});
	}

	/**
	 * Drives the player's car towards the centre line two segments ahead, at most at topSpeed,
	 * until the condition holds.
	 */
	private static void drive(float topSpeed, Emulator.Condition until) {
		long end = System.currentTimeMillis() + 90000L;
		while (!until.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Car car = player();
			crlV4 aim = AnimatedSprite.track.vertices[(car.segment + 2) % AnimatedSprite.track.segmentCount];
			float side = (aim.x - car.position.x) * car.matrix.m00 + (aim.z - car.position.z) * car.matrix.m20;
			key(-1, car.getForwardSpeed() < topSpeed);
			key(-3, side > 1.0F);
			key(-4, side < -1.0F);
			Emulator.sleep(30L);
		}
		key(-1, false);
		key(-3, false);
		key(-4, false);
	}

	@Test
	public void a_playerCarAnswersThrottleSteeringAndAutoAccelerate() {
		startRace();
		Car car = player();
		float x = car.position.x;
		float z = car.position.z;
		float forwardX = car.matrix.m02;
		float forwardZ = car.matrix.m22;
		hold(-1, 1500L);
		assertTrue(car.getForwardSpeed() > 5.0F);
		assertTrue((car.position.x - x) * forwardX + (car.position.z - z) * forwardZ > 5.0F);
		// Left turns the nose towards the car's left side (its x axis), right away from it.
		float leftX = car.matrix.m00;
		float leftZ = car.matrix.m20;
		key(-1, true);
		hold(-3, 400L);
		assertTrue(car.matrix.m02 * leftX + car.matrix.m22 * leftZ > 0.05F);
		leftX = car.matrix.m00;
		leftZ = car.matrix.m20;
		hold(-4, 400L);
		key(-1, false);
		assertTrue(car.matrix.m02 * leftX + car.matrix.m22 * leftZ < -0.05F);
		// With the auto-accelerate option the car drives on with no key once accelerated; the
		// brake stops that.
		AnimatedSprite.channelVolumes[4] = 1;
		hold(-1, 200L);
		Emulator.sleep(300L);
		assertEquals(1.0F, car.throttle, 0.0F);
		RallyCanvas.canvas.keyPressed(-2);
		Emulator.sleep(300L);
		assertEquals(0.0F, car.throttle, 0.0F);
		assertEquals(1.0F, car.brake, 0.0F);
		RallyCanvas.canvas.keyReleased(-2);
		AnimatedSprite.channelVolumes[4] = 0;
	}

	@Test
	public void ab_botPassingACarSteersTowardsTheSideItPassesOn() {
		// A bot ten behind the player's car, heading along the road with the road's side axis as
		// its own x axis; it passes 5 along that axis from the player's car, so it turns towards +x.
		Car slow = player();
		crlV4 normal = AnimatedSprite.track.normals[slow.segment];
		crlV4 side = new crlV4(normal.z, normal.y, -normal.x);
		crlV4 ahead = new crlV4(side.z, 0.0F, -side.x);
		Car car = new Car();
		car.position = new crlV4(slow.position.x - ahead.x * 10.0F, slow.position.y, slow.position.z - ahead.z * 10.0F);
		car.velocity = ahead;
		car.xAxisX = side.x;
		car.xAxisY = side.y;
		car.xAxisZ = side.z;
		BotBrain bot = new BotBrain();
		bot.attach(car);
		bot.state = 4;
		bot.hasTarget = true;
		bot.agent.car = slow;
		bot.agent.size = 1.0F;
		bot.update();
		assertTrue(String.valueOf(car.steerAngle), car.steerAngle > 0.0F);
	}

	@Test
	public void b_aiCarsCompleteLaps() {
		final Race race = AnimatedSprite.race;
		// The player keeps to a slow pace, so the autopilots finish their lap first.
		drive(18.0F, new Emulator.Condition() {
			public boolean holds() {
				for (int i = 1; i < 6; i++) {
					if (race.currentLaps[i] < 2) {
						return false;
					}
				}
				return true;
			}
		});
		assertFalse(race.finished);
	}

	@Test
	public void c_raceRunToItsEndGivesResultsInFinishingOrder() {
		drive(100.0F, new Emulator.Condition() {
			public boolean holds() {
				return AnimatedSprite.mode == 2;
			}
		});
		Emulator.waitState(14);
		Emulator.waitState(8);
		Race race = AnimatedSprite.race;
		assertTrue(race.finalTimes[0] > 0L);
		assertEquals(0L, race.slots[Race.focusIndex][0]);
		long last = 0L;
		for (int row = 0; row < 6; row++) {
			int car = (int) race.slots[row][0];
			long time = race.slots[row][1];
			assertEquals(race.finalTimes[car], time);
			// Finished cars first, in the order of their times; 0 for a car still running.
			assertTrue(time == 0L || time >= last && last != -1L);
			last = time == 0L ? -1L : time;
		}
		// The results table shows in the menu, and the race is out of the scene.
		assertEquals(40, AnimatedSprite.getFrameCount());
		assertNull(race.lanes[0].parentNode);
		assertEquals(-1, AnimatedSprite.track.segmentCount);
		// A single race's results go back to the main menu.
		Emulator.press(-6);
		assertEquals(1, AnimatedSprite.getFrameCount());
		assertEquals(-1, race.phase);
	}

	/** Presses OK on the panel shown and checks the panel it leads to. */
	private static void ok(int next) {
		Emulator.press(-6);
		assertEquals(next, AnimatedSprite.getFrameCount());
	}

	/** Starts the race with OK and wins it alone, to its results. */
	private static void winRace() {
		Emulator.press(-6);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return AnimatedSprite.mode == 1;
			}
		});
		// The others drop out at the start, as an elimination's last racer does.
		for (int i = 1; i < 6; i++) {
			AnimatedSprite.engine.getCar(i).active = false;
		}
		drive(100.0F, new Emulator.Condition() {
			public boolean holds() {
				return AnimatedSprite.mode == 2;
			}
		});
		Emulator.waitState(8);
		assertEquals(40, AnimatedSprite.getFrameCount());
	}

	@Test
	public void d_wonCupEndsOnItsPageWithWhatItUnlocked() {
		final Race race = AnimatedSprite.race;
		// Races that end at the first crossing of the line.
		race.lapCount = 0;
		Emulator.select(1);
		assertEquals(42, AnimatedSprite.getFrameCount());
		ok(48);
		ok(44);
		ok(46);
		for (int round = 0; round < 3; round++) {
			assertEquals(round, race.round);
			winRace();
			assertEquals(0, Race.focusIndex);
			// The save prompt, then the next race's page, or after the last race the cup's end.
			ok(70);
			ok(70);
			ok(round < 2 ? 46 : 51);
		}
		ok(76);
		ok(75);
		assertEquals(4, race.extraIndex);
		ok(78);
		assertEquals(3, race.subPage);
		ok(48);
		assertFalse(race.isLocked(4) || race.isTrackLocked(3) || race.isCupLocked(1));
		// Its start begins the cup again rather than a fourth race.
		ok(44);
		assertEquals(0, race.round);
	}

	@Test
	public void e_standingsShowTheCupsPointsAfterASingleRace() {
		Race race = AnimatedSprite.race;
		// The cup's first race, left with BACK; then a single race.
		ok(46);
		winRace();
		Emulator.press(-7);
		assertEquals(1, AnimatedSprite.getFrameCount());
		Emulator.select(0);
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.press(-5);
		winRace();
		ok(1);
		Emulator.select(1);
		assertEquals(40, AnimatedSprite.getFrameCount());
		assertEquals(10L, race.slots[Race.focusIndex][1]);
		ok(70);
		ok(70);
		ok(46);
		assertEquals(1, race.round);
	}
}
