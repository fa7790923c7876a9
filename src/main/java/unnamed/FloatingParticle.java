package unnamed;

import Coral.Math.Float.crlV4;

public final class FloatingParticle extends Particle {

    // Velocity, damped every tick
    private crlV4 velocity = new crlV4();

    // Time at which the particle expires
    private long expireTime;

    // Car the particle belongs to
    public Car car;

    public FloatingParticle(Object car) {
        new crlV4();
        this.car = (Car) car;
    }

    /**
     * Spawns a new particle beside the car with random motion.
     */
    public final void update() {
        // Skip spawning if car is slow
        if (car.getNormalizedSpeed() < 0.5F) {
            // A zero lifetime makes the next tick deactivate the particle.
            expireTime = 0;
            return;
        }

        // Expires 250 to 349 ms from now.
        expireTime = System.currentTimeMillis() + 250 + RallyCanvas.random.nextInt(100);
        float startX = -4.5F + RallyCanvas.random.nextFloat();
        // Moves the start from the range -4.5..-3.5 to 5.5..6.5, the other side of the car.
        if (car.toggle) {
            startX += 10F;
        }

        // Random upward motion
        velocity.set((-0.5F + RallyCanvas.random.nextFloat()) * 12F,
                (4F + RallyCanvas.random.nextFloat()) * 12F,
                (-0.5F + RallyCanvas.random.nextFloat()) * 12F);

        // Set the start position
        setPosition(startX, 0, 30);
    }

    /**
     * Moves the particle by its damped velocity and deactivates it once its lifetime has passed.
     */
    public final void tick() {
        // Damp the velocity
        velocity.scale(0.9F);

        // Apply motion using frame timing
        translate(velocity.x * AnimatedSprite.deltaTime,
                velocity.y * AnimatedSprite.deltaTime,
                velocity.z * AnimatedSprite.deltaTime);

        // Remove once the lifetime is over
        if (System.currentTimeMillis() > expireTime) {
            setActive(false);
        }
    }
}
