/*
 * A particle that respawns at a random edge near the origin with a slight horizontal drift and a
 * life of 750 to 999 ms, but only while the car's forward speed is at least 15. tick damps and
 * moves it, then deactivates it after it expires. Below that speed expireTime becomes 0, so the
 * next tick deactivates it.
 */
package unnamed;

import Coral.Math.Float.crlV4;

public final class TimedSpawner extends Particle {
    public static int counter;
    private crlV4 velocity = new crlV4();
    private long expireTime;
    public Car car;

    public TimedSpawner(Object car) {
        new crlV4();
        this.car = (Car) car;
    }

    public final void tick() {
        velocity.scale(0.9F);
        translate(velocity.x, velocity.y, velocity.z);

        if (0 == 0 && System.currentTimeMillis() > expireTime) {
            setActive(false);
        }
    }

    public final void update() {
        if (car.getForwardSpeed() < 15.0F) {
            expireTime = 0;
            return;
        }

        expireTime = System.currentTimeMillis() + 750 + RallyCanvas.random.nextInt(250);
        int spawnMode = RallyCanvas.random.nextInt(30);

        float spawnZ = 0;
        float spawnX = 0;
        // Roll 0 to 4 spawns on the left at x -12, roll 5 to 9 on the right at x 12, and roll 10
        // to 29 along the far edge at z 30, giving odds of 1/6, 1/6 and 2/3.
        if (spawnMode < 5) {
            spawnX = -12;
            spawnZ = -15 + RallyCanvas.random.nextFloat() * 30;
        } else if (spawnMode < 10) {
            spawnX = 12;
            spawnZ = -15 + RallyCanvas.random.nextFloat() * 30;
        } else {
            spawnX = -12 + RallyCanvas.random.nextFloat() * 24;
            spawnZ = 30;
        }

        // Random horizontal drift
        velocity.set(-1.5F + RallyCanvas.random.nextFloat() * 3,
                0,
                -1.5F + RallyCanvas.random.nextFloat() * 3);

        setPosition(spawnX, (0 == 0 ? 0.0F : -30.0F), spawnZ);
    }
}
