/*
 * Places a particle at a random point in a 220-by-220 square around the origin and, after a random
 * delay, drifts it outward from the origin at a rate scaled by the car's normalized speed.
 * update() sets the position, size, velocity and timing, and tick() then moves the particle and
 * deactivates it each frame, so update must run before the first tick.
 */
package unnamed;

import Coral.Math.Float.crlV4;

public final class DriftTarget extends Particle {
    /** Velocity of this entity. */
    private crlV4 velocity;

    /** Placement coordinates. */
    private crlV4 position;

    /** Game time at which the entity starts moving. */
    private long activateTime;

    /** Game time after which the entity is deactivated. */
    private long expireTime;

    /** Car whose speed scales the movement. */
    private Car car;

    public DriftTarget(Object car) {
        this.car = (Car)(car);
        velocity = new crlV4();
    }

    public final void update() {
        float x = -110.0f + RallyCanvas.random.nextFloat() * 220.0f;
        float y = -110.0f + RallyCanvas.random.nextFloat() * 220.0f;

        // Movement starts 2000 to 2999 time units after the current race time. For example,
        // raceTime 5000 and nextInt 400 give 7400, and expireTime becomes 19400.
        activateTime = 2000 +  RallyCanvas.random.nextInt(1000) + AnimatedSprite.raceTime;
        expireTime = 12000 + activateTime;
        setSize(2.0f + RallyCanvas.random.nextFloat() * 6.0f);

        // Velocity is 3% of the spawn offset, so it points away from the origin.
        velocity.set(x * 0.03f,
                     y * 0.03f,
                     0.0f);

        setPosition(x, y, 0.0f);
    }

    public final void tick() {
        if (AnimatedSprite.raceTime < activateTime) {
            return;
        }

        position = super.position;

        translate(velocity.x * car.getNormalizedSpeed(),
                  velocity.y * car.getNormalizedSpeed(),
                  0.0f);

        // Speed grows 1% per moving tick, so the drift accelerates.
        velocity.scale(1.01f);

        if (position.x > 110.0f ||
             position.x < -110.0f ||
             position.y > 110.0f ||
             position.y < -110.0f ||
             AnimatedSprite.raceTime > expireTime) {
            setActive(false);
        }
    }
}
