/*
 * Drives the local player's kart effects on top of Racer. initialize builds two effects that share
 * the static effectPool. attach adds their nodes to the racer group and finds the two nodes that
 * turn with steering; both must run before enable or update. Road events choose the left effect
 * and the trail sprite type, and startBoost turns the right effect on for a timed period. Each
 * frame, update advances the timers, steering, camera target and trail sprites. The static
 * hasTriggered and boostTime are shared by all instances.
 */
package unnamed;

import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transformable;

public final class TrackEffectController extends Racer {
	public Node leftNode;
	public Node rightNode;
	private Car car;
	private long timerEnd;
	public boolean trailsActive = true;
	public AudioSceneController leftTrail;
	public AudioSceneController rightTrail;
	public Game leftEffect;
	public Game rightEffect;
	private float cameraBlend;
	public boolean flipFlag;
	private static boolean hasTriggered;
	private static long boostTime;
	public static Material effectPool;

	public TrackEffectController() {
		this.leftTrail = new AudioSceneController(15);
		this.rightTrail = new AudioSceneController(15);
	}

	public final void attach(SceneNode node, int index) {
		super.attach(node, index);
		TrackEffectController.effectPool.setParams(40152077078831L, 12);
		this.leftEffect.active = false;
		this.rightEffect.active = false;
		super.racerGroup.addChild(this.leftEffect.node);
		super.racerGroup.addChild(this.rightEffect.node);
		this.trailsActive = false;
		this.leftTrail.updateView();
		this.rightTrail.updateView();
		// find looks up descendants by M3G user ID; update rotates these nodes by the steering
		// angle.
		this.leftNode = (Node) ((Object3D) node.getObject3D()).find(3);
		this.rightNode = (Node) ((Object3D) node.getObject3D()).find(4);
	}

	public final boolean initialize() {
		if (super.initialize()) {
			this.leftTrail.setTrack(RallyCanvas.textTable.lookup(115329633643640L));
			this.rightTrail.setTrack(RallyCanvas.textTable.lookup(115329633643640L));
			// The pool is created once and shared by every instance; detach on any instance clears
			// it.
			if (TrackEffectController.effectPool == null) {
				TrackEffectController.effectPool = new Material();
			}

			this.leftEffect = Game.createEffect(40, TrackEffectController.effectPool, 10, 0L, 66, 64, 125, 127);
			this.leftEffect.bind(1, Game.carModel, Game.carFactory.createCar(super.kartIndex));
			this.leftEffect.node.scale(0.1f, 0.1f, 0.1f);
			this.leftEffect.setSize(15.0f);
			EntityManager.getInstance().add(this.leftEffect);
			this.rightEffect = Game.createEffect(8, TrackEffectController.effectPool, 10, 0L, 96, 0, 127, 31);
			this.rightEffect.bind(3, Game.carModel, Game.carFactory.createCar(super.kartIndex));
			this.rightEffect.node.scale(0.1f, 0.1f, 0.1f);
			this.rightEffect.setSize(5.0f);
			EntityManager.getInstance().add(this.rightEffect);
		}

		return true;
	}

	public final void enable() {
		super.enable();
		this.leftTrail.resetSprites();
		this.rightTrail.resetSprites();
		this.trailsActive = false;
		this.leftEffect.active = false;
		this.leftEffect.setActive(false);
		this.rightEffect.active = false;
		this.rightEffect.setActive(false);
		Game.localRacer.engineEffect.active = false;
		this.cameraBlend = 0.0f;
		// 9223372036854775306 + 500 is just below Long.MAX_VALUE. The check in update therefore
		// neither overflows nor fires until a code-7 road event sets a real time.
		boostTime = 9223372036854775306L;
	}

	public final void resetCamera() {
		Game.localRacer.camera.resetView();
	}

	public final void startBoost() {
		// this.car is set only by update, so startBoost needs at least one update first.
		// hasTriggered allows one boost until resetFlags runs.
		if ((this.car.getNormalizedSpeed() < 0.5f) || TrackEffectController.hasTriggered) {
			return;
		}
		if (this.timerEnd == 0L) {
			// The sound and the end time are set only when no timer is running.
			this.timerEnd = Game.currentTime + 1500;
			Game.soundPlayer.playSound(16);
		}
		this.rightEffect.active = true;
		TrackEffectController.hasTriggered = true;
	}

	public final void handleEvent(Event event) {
		super.handleEvent(event);
		if (event.getEventId() == 3) {
			this.leftEffect.active = false;
			this.trailsActive = false;
			Game.localRacer.engineEffect.active = false;
			final short code;
			// Only codes 4 to 7 go further. Any other code leaves the left effect, trails and
			// engine effect switched off by the lines above.
			if (((code = ((RoadEvent) event).eventCode) >= 4) && (code <= 7)) {
				if (code != 4) {
					this.leftEffect.active = true;
					final int spawnCount = TimedSpawner.spawnCount;
					this.leftEffect.setSize(15.0f);
					switch (code) {
						case 5: {
							this.leftEffect.setColor(66, 64, 125, 127);
							break;
						}
						case 6:
							this.leftEffect.setColor(0, 16, 63, 63);
							break;
						// Code 7 shows a larger effect and records boostTime, so update turns the
						// engine effect back on 500 later. It also disables this controller, and
						// trails stay off.
						case 7: {
							this.leftEffect.setColor(0, 16, 63, 63);
							this.leftEffect.setSize(25.0f);
							this.leftEffect.active = true;
							TrackEffectController.boostTime = Game.currentTime;
							Game.soundPlayer.playSound(4);
							this.setEnabled(false);
							break;
						}
					}
				}
				if ((code != this.leftTrail.size) && (code != 7)) {
					this.leftTrail.setSpriteType(code);
					this.rightTrail.setSpriteType(code);
				}
				if (code != 7) {
					this.trailsActive = true;
				}
			}
		}
	}

	public final void update(Car car) {
		super.update(car);
		if (this.car == null) {
			this.car = car;
		}
		// With no boost, timerEnd is 0, so this runs every frame and keeps the right effect off.
		// After startBoost, the effect stays on until currentTime passes timerEnd.
		if (Game.currentTime > this.timerEnd) {
			this.rightEffect.active = false;
			this.rightEffect.setActive(false);
			this.timerEnd = 0L;
		}
		if (Game.currentTime > TrackEffectController.boostTime + 500) {
			Game.localRacer.engineEffect.active = true;
			Game.localRacer.engineEffect.setActive(true);
			TrackEffectController.boostTime = 9223372036854775306L;
		}
		float angle;
		// Example: 0.05 * 550 = 27.5. Both sides are capped at 55.
		if ((angle = this.car.steerAngle * 550.0f) > 55.0f) {
			angle = 55.0f;
		} else if (angle < -55.0f) {
			angle = -55.0f;
		}
		((Transformable) this.leftNode).setOrientation(angle, 0.0f, 1.0f, 0.0f);
		((Transformable) this.rightNode).setOrientation(angle, 0.0f, 1.0f, 0.0f);
		switch (0) {
			case 0: {
				// Example: normalized speed 1 gives a blend of 0.5 and a camera target z of -6 - 2
				// = -8; at rest, z is -6.
				this.cameraBlend = car.getNormalizedSpeed() * 0.5f;
				Game.localRacer.camera.setTarget(0.0f, 3.0f, -6.0f + -4.0f * this.cameraBlend);
				this.leftTrail.expireSprites();
				this.rightTrail.expireSprites();
				if (car.getSpeed() > 0.0f && this.trailsActive) {
					float dirX = this.state.forwardX * 0.1f;
					float dirY = this.state.forwardY * 0.1f;
					float dirZ = this.state.forwardZ * 0.1f;
					// Trail segments start 1.5 velocity steps behind the position, sit at plus and
					// minus 0.885 times the forward vector from that point, and each spans 0.1
					// forward lengths either way.
					float startX = this.state.posX - this.state.velX * 1.5f;
					float startY = this.state.posY - this.state.velY * 1.5f;
					float startZ = this.state.posZ - this.state.velZ * 1.5f;
					float leftOffsetX = this.state.forwardX * 0.885f;
					float leftOffsetY = this.state.forwardY * 0.885f;
					float leftOffsetZ = this.state.forwardZ * 0.885f;
					this.leftTrail.addSprite(startX + leftOffsetX - dirX, startY + leftOffsetY - dirY, startZ + leftOffsetZ - dirZ, startX + leftOffsetX + dirX, startY + leftOffsetY + dirY, startZ + leftOffsetZ + dirZ);
					this.rightTrail.addSprite(startX - leftOffsetX - dirX, startY - leftOffsetY - dirY, startZ - leftOffsetZ - dirZ, startX - leftOffsetX + dirX, startY - leftOffsetY + dirY, startZ - leftOffsetZ + dirZ);
				}

				boolean flipped;
				if (!this.flipFlag) {
					flipped = true;
				} else {
					flipped = false;
				}
				this.flipFlag = flipped;

				// once the race is over the car is braked to a stop
				if (Game.raceState == 2) {
					car.throttle = 0.0f;
					// While the car is still moving, the brake is held at 5000 and the method
					// returns. Once speed is not above 0, applyStopBrake runs.
					if (!(car.getSpeed() > 0.0f)) {
						car.applyStopBrake();
						break;
					}
					car.brake = 5000.0f;
					return;
				}
				break;
			}
		}
	}

	public final void detach() {
		TrackEffectController.effectPool.clear();
		// The effects exist only if initialize succeeded, so their nodes are removed only when
		// both they and the group exist.
		if (this.leftEffect != null && super.racerGroup != null) {
			super.racerGroup.removeChild(this.leftEffect.node);
			super.racerGroup.removeChild(this.rightEffect.node);
		}

		this.leftNode = null;
		this.rightNode = null;
		super.detach();
	}

	/**
	 * Re-arms startBoost for every instance, since hasTriggered is static.
	 */
	public static void resetFlags() {
		TrackEffectController.hasTriggered = false;
	}
}
