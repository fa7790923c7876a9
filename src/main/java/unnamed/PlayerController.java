/*
 * Turns the key state into car input once per frame in apply, writing throttle, brake and
 * steerAngle into the static car set by setCar. autoThrottle is static and shared with pause and
 * reset; when controlFlags[4] is 1, it keeps the car accelerating without a key. apply also shows
 * or hides HUD item 1 to match forward driving, and it damps steering at the end of every frame.
 */
package unnamed;

import Coral.Math.Float.crlV4;

import javax.microedition.m3g.Node;

/**
 * Each frame in gameState 1, maps key bits to the static car: 2 sets braking, 1 or 64 sets
 * accelerating, 4 steers positive, 8 steers negative.
 */
public final class PlayerController extends ModelBinder {
	/**
	 * Static, so reset or pause on any instance affects every controller.
	 */
	private static boolean autoThrottle;
	public static Car car;
	private boolean accelerating;
	private boolean braking;
	private boolean steerNegative;
	private boolean steerPositive;
	/**
	 * The time after which autoThrottle may re-engage; 0 means none is pending.
	 */
	private long resumeTime;

	public static void setCar(Car target) {
		car = target;
	}

	public static void pause() {
		autoThrottle = true;
	}

	public final void reset() {
		autoThrottle = true;
		this.accelerating = false;
		this.braking = false;
		this.steerNegative = false;
		this.steerPositive = false;
		this.resumeTime = 0L;
	}

	public final void apply() {
		if (Game.gameState == 1) {
			Node viewNode = Game.race.view.viewNode;
			int keys = RallyCanvas.keyState;
			boolean pressed;
			if ((keys & 2) == 2) {
				pressed = true;
			} else {
				pressed = false;
			}

			this.braking = pressed;
			if ((keys & 1) == 1 || (keys & 64) == 64) {
				pressed = true;
			} else {
				pressed = false;
			}

			this.accelerating = pressed;
			// With controlFlags[4] == 1, braking turns autoThrottle off and accelerating turns it back
			// on. After braking it re-engages once elapsedTime passes 500 beyond the last braking
			// frame and |steerAngle| < 0.1.
			if (Game.controlFlags[4] == 1) {
				if (this.braking) {
					autoThrottle = false;
					this.accelerating = false;
					this.resumeTime = Game.elapsedTime + 500L;
				} else if (this.accelerating) {
					autoThrottle = true;
				}

				if (autoThrottle) {
					this.accelerating = true;
				}

				if (!autoThrottle && this.resumeTime != 0L && Game.elapsedTime > this.resumeTime && java.lang.Math.abs(car.steerAngle) < 0.1F) {
					autoThrottle = true;
					this.accelerating = true;
					this.resumeTime = 0L;
				}
			} else {
				autoThrottle = false;
			}

			if ((keys & 4) == 4) {
				pressed = true;
			} else {
				pressed = false;
			}

			this.steerPositive = pressed;
			if ((keys & 8) == 8) {
				pressed = true;
			} else {
				pressed = false;
			}

			this.steerNegative = pressed;
			// Throttle and brake are cleared every frame, so releasing a key stops the input;
			// steerAngle is not cleared and carries over.
			car.throttle = 0.0F;
			car.brake = 0.0F;
			// braking sets car.brake and accelerating sets car.throttle. braking wins when both are
			// held.
			if (!this.braking) {
				if (this.accelerating) {
					car.throttle = 1.0F;
				}
			} else {
				car.brake = 1.0F;
			}

			if (!this.steerPositive) {
				if (this.steerNegative) {
					car.steerAngle = -0.15F;
				}
			} else {
				car.steerAngle = 0.15F;
			}

			// Coasting above half normalized speed boosts steering: a speed of 0.8 gives a factor
			// of 1.3, so 0.15 becomes 0.195.
			if (!autoThrottle && !this.accelerating && !this.braking && car.getNormalizedSpeed() > 0.5F) {
				car.steerAngle *= 1.0F + (car.getNormalizedSpeed() - 0.5F);
				Game.race.view.refresh();
			}

			// HUD item 1 stays up while driving forward. On release it is taken down and a message
			// is shown between two flushes.
			if (this.accelerating || autoThrottle) {
				TrackEffectController.resetFlags();
				if (!Game.hud.isActive(1)) {
					Game.hud.activate(1);
				}
			} else if (!this.accelerating && !autoThrottle && Game.hud.isActive(1)) {
				Game.hud.deactivate(1);
				Game.hud.flush();
				Game.hud.showMessage(RallyCanvas.canvas, RallyCanvas.rootNode, RallyCanvas.frameSeed);
				Game.hud.flush();
			}

			// Halved every frame, so with no steer key held the angle decays: 0.15 becomes 0.075
			// before V_2.
			car.steerAngle *= 0.5F;
			car.steerAngle = crlV4.V_2(car.steerAngle);
		}
	}
}
