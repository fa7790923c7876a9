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

    public DriftTarget(Object obj) {
        car = (Car)(obj);
        velocity = new crlV4();
    }

    public final void update() {
        // x and y are uniform in [-110, 110), the same square that tick() uses to deactivate the
        // entity, so every spawn starts inside it.
        float x = -110.0f + RallyCanvas.random.nextFloat() * 220.0f;
        float y = -110.0f + RallyCanvas.random.nextFloat() * 220.0f;

        // Movement starts 2000 to 2999 ms after this call, and the entity is deactivated 12000 ms
        // after movement starts.
        activateTime = 2000 +  RallyCanvas.random.nextInt(1000) + Game.gameTimeMs;
        expireTime = 12000 + activateTime;
        setLifeTime(2.0f + RallyCanvas.random.nextFloat() * 6.0f);

        velocity.Code(x * 0.03f,
                     y * 0.03f,
                     0.0f);

        reposition(x, y, 0.0f);
    }

    public final void tick() {
        if (Game.gameTimeMs < activateTime) {
            return;
        }

        position = spawnPosition;

        // Each step scales with the car's normalized speed, so at speed zero the entity stays
        // where it is.
        translate(velocity.Code_2 * car.getNormalizedSpeed(),
                  velocity.V * car.getNormalizedSpeed(),
                  0.0f);

        velocity.Code(1.01f);

        if (position.Code_2 > 110.0f ||
             position.Code_2 < -110.0f ||
             position.V > 110.0f ||
             position.V < -110.0f ||
             Game.gameTimeMs > expireTime) {
            setActive(false);
        }
    }
}
