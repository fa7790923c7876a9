package unnamed;

import Coral.Math.Float.crlV4;

import javax.microedition.m3g.Node;

/**
 * Each frame in gameState 1, maps key bits to the static car: 2 sets throttleHeld, 1 or 64 sets
 * brakeHeld, 4 steers right, 8 steers left.
 */
public final class PlayerController extends ModelBinder {
	private static boolean autoPilot;
	public static Car car;
	private boolean brakeHeld;
	private boolean throttleHeld;
	private boolean steerLeft;
	private boolean steerRight;
	private long reactivateTime;

	public static void setCar(Car target) {
		car = target;
	}

	public static void requestReset() {
		autoPilot = true;
	}

	public final void reset() {
		autoPilot = true;
		this.brakeHeld = false;
		this.throttleHeld = false;
		this.steerLeft = false;
		this.steerRight = false;
		this.reactivateTime = 0L;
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

			this.throttleHeld = pressed;
			if ((keys & 1) == 1 || (keys & 64) == 64) {
				pressed = true;
			} else {
				pressed = false;
			}

			this.brakeHeld = pressed;
			// With controlFlags[4] == 1, throttle turns autopilot off and brake turns it back on.
			// After throttle it re-engages once elapsedTime passes 500 beyond the last throttle
			// frame and |steerAngle| < 0.1.
			if (Game.controlFlags[4] == 1) {
				if (this.throttleHeld) {
					autoPilot = false;
					this.brakeHeld = false;
					this.reactivateTime = Game.elapsedTime + 500L;
				} else if (this.brakeHeld) {
					autoPilot = true;
				}

				if (autoPilot) {
					this.brakeHeld = true;
				}

				if (!autoPilot && this.reactivateTime != 0L && Game.elapsedTime > this.reactivateTime && java.lang.Math.abs(car.steerAngle) < 0.1F) {
					autoPilot = true;
					this.brakeHeld = true;
					this.reactivateTime = 0L;
				}
			} else {
				autoPilot = false;
			}

			if ((keys & 4) == 4) {
				pressed = true;
			} else {
				pressed = false;
			}

			this.steerRight = pressed;
			if ((keys & 8) == 8) {
				pressed = true;
			} else {
				pressed = false;
			}

			this.steerLeft = pressed;
			car.throttle = 0.0F;
			car.brake = 0.0F;
			// throttleHeld sets car.brake and brakeHeld sets car.throttle. throttleHeld wins when
			// both are held.
			if (!this.throttleHeld) {
				if (this.brakeHeld) {
					car.throttle = 1.0F;
				}
			} else {
				car.brake = 1.0F;
			}

			float steer;
			Car target;
			if (!this.steerRight) {
				if (this.steerLeft) {
					steer = -0.15F;
					target = car;
					target.steerAngle = steer;
				}
			} else {
				steer = 0.15F;
				target = car;
				target.steerAngle = steer;
			}

			// Above half normalized speed with no pedal, steering is scaled up; at 0.8 the factor
			// is 1.3.
			if (!autoPilot && !this.brakeHeld && !this.throttleHeld && car.getNormalizedSpeed() > 0.5F) {
				target = car;
				target.steerAngle *= 1.0F + (car.getNormalizedSpeed() - 0.5F);
				Game.race.view.refresh();
			}

			if (this.brakeHeld || autoPilot) {
				TrackEffectController.resetFlags();
				if (!Game.hud.isActive(1)) {
					Game.hud.activate(1);
				}
			} else if (!this.brakeHeld && !autoPilot && Game.hud.isActive(1)) {
				Game.hud.deactivate(1);
				Game.hud.flush();
				Game.hud.showMessage(RallyCanvas.canvas, RallyCanvas.rootNode, RallyCanvas.frameSeed);
				Game.hud.flush();
			}

			// Halved every frame, so with no key held the angle decays. A held key first resets it
			// to ±0.15.
			car.steerAngle *= 0.5F;
			car.steerAngle = crlV4.V_2(car.steerAngle);
		}
	}
}
