package unnamed;

import Coral.Math.Float.crlV4;

/**
 * Lives from onSpawn until expireTime; update moves it each call and kills it once the clock passes
 * that time.
 */
public final class WanderBehavior extends Particle {
	public static int instanceCount;

	public Car car;
	
	private crlV4 velocity;
	private long expireTime;
	
	public WanderBehavior(Object car) {
		super();
		velocity = new crlV4();
		new crlV4();
		this.car = (Car) car;
	}
	
	public final void update() {
		this.velocity.scale(0.9f);

		super.translate(velocity.x, velocity.y, velocity.z);
		
		if (0 == 0) {
			if (System.currentTimeMillis() > expireTime) {
				super.setAlive(false);
			}
		}
	}
	
	/**
	 * Below speed 15 expireTime stays 0, so the very next update kills the particle.
	 */
	public final void onSpawn() {
		if (car.getSpeed() < 15.0f) {
			expireTime = 0;
			return;
		}
		
		long duration = 750;
		
		duration += GameUtil.random.nextInt(250);
		
		// Lifetime is 750 to 999 ms, since nextInt(250) yields 0 to 249.
		expireTime = System.currentTimeMillis() + duration;
		
		float x, z;
		
		// Values 0-4 fix x at -12 and 5-9 fix x at 12, with z spread over -15..15; 10-29 fix z at
		// 30 with x over -12..12.
		int spawnMode = GameUtil.random.nextInt(30);

		if (spawnMode < 5) {
			x = -12.0f;
			z = -15.0f + GameUtil.random.nextFloat() * 30.0f;
		} else if (spawnMode < 10) {
			z = -15.0f + GameUtil.random.nextFloat() * 30.0f;
			x = 12.0f;
		} else {
			x = -12.0f + GameUtil.random.nextFloat() * 24.0f;
			z = 30.0f;
		}
		
		velocity.set(-1.5f + GameUtil.random.nextFloat() * 3.0f, 0.0f,
				-1.5f + GameUtil.random.nextFloat() * 3.0f);
		float y = 0.0f;
				
		if (0 != 0) {
			y = -30.0f;
		}
		
		super.rotate(x, y, z);
	}
}
