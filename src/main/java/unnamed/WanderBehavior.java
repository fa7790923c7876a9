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
	
	public WanderBehavior(Object target) {
		super();
		velocity = new crlV4();
		new crlV4();
		car = (Car) target;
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
		
		long turnTime = 750;
		
		turnTime += GameUtil.random.nextInt(250);
		
		// Lifetime is 750 to 999 ms, since nextInt(250) yields 0 to 249.
		expireTime = System.currentTimeMillis() + turnTime;
		
		float x, z;
		
		// Values 0-4 fix x at -12 and 5-9 fix x at 12, with z spread over -15..15; 10-29 fix z at
		// 30 with x over -12..12.
		int trailDir = GameUtil.random.nextInt(30);

		if (trailDir < 5) {
			x = -12.0f;
			z = -15.0f + GameUtil.random.nextFloat() * 30.0f;
		} else if (trailDir < 10) {
			z = -15.0f + GameUtil.random.nextFloat() * 30.0f;
			x = 12.0f;
		} else {
			x = -12.0f + GameUtil.random.nextFloat() * 24.0f;
			z = 30.0f;
		}
		
		velocity.set(-1.5f + GameUtil.random.nextFloat() * 3.0f, 0.0f,
				-1.5f + GameUtil.random.nextFloat() * 3.0f);
		float a = 0.0f;
				
		if (0 != 0) {
			a = -30.0f;
		}
		
		super.rotate(x, a, z);
	}
}
