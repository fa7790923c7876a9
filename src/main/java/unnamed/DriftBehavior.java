/*
 * A car-bound particle waits 2000 to 2999 bossTimer units after spawning, then moves each update
 * by a drift proportional to its random spawn values, scaled by the car's speed ratio. It dies
 * when its position leaves ±110 in x or y, or 12000 units after drifting starts.
 */
package unnamed;

import Coral.Math.Float.crlV4;

public final class DriftBehavior extends Particle {
	private crlV4 drift;
	private Car car;
	private crlV4 target;
	private long driftStartTime;
	private long driftEndTime;
	
	public DriftBehavior(Object car) {
		this.car = (Car) car;
		this.drift = new crlV4();
	}
	
	public final void onSpawn() {
		// rotate us in a random direction & set drift
		float randX = -110.0f + GameUtil.random.nextFloat() * 220.0f;
		float randY = -110.0f + GameUtil.random.nextFloat() * 220.0f;
		
		driftStartTime = Game.bossTimer + 2000 + GameUtil.random.nextInt(1000);
		driftEndTime = driftStartTime + 12000;
		
		this.setDuration(2.0f + GameUtil.random.nextFloat() * 6.0f);
		// The drift is 3% of the spawn values; example: randX 100 gives a drift x of 3, which
		// grows 1% per update to about 8.1 after 100 updates.
		this.drift.set(randX * 0.03f, randY * 0.03f, 0.0f);

		super.rotate(randX, randY, 0.0f);
	}
	
	public final void update() {
		if (Game.bossTimer >= driftStartTime) {
			// target refers to the same vector object as position rather than a copy.
			target = super.position;
		
			super.translate(this.drift.x * this.car.getSpeedRatio(),
					this.drift.y * this.car.getSpeedRatio(), 0.0f);
			this.drift.scale(1.01f);
		
			if (this.target.x > 110.0f || this.target.x < -110.0f || this.target.y > 110.0f || this.target.y < -110.0f || Game.bossTimer > driftEndTime) {
				super.setAlive(false);
			}
		}
	}
}
