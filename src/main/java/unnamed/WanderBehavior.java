package unnamed;

import Coral.Math.Float.crlV4;

/**
 * Lives from onSpawn until turnCount; update moves it each call and kills it once the clock passes
 * that time.
 */
public final class WanderBehavior extends Particle {
	public static int instanceCount;

	public Car car;
	
	private crlV4 rotation;
	private long turnCount;
	
	public WanderBehavior(Object target) {
		super();
		rotation = new crlV4();
		new crlV4();
		car = (Car) target;
	}
	
	public final void update() {
		this.rotation.scale(0.9f);

		super.translate(rotation.x, rotation.y, rotation.z);
		
		if (0 == 0) {
			if (System.currentTimeMillis() > turnCount) {
				super.setAlive(false);
			}
		}
	}
	
	/**
	 * Below speed 15 turnCount stays 0, so the very next update kills the particle.
	 */
	public final void onSpawn() {
		if (car.getSpeed() < 15.0f) {
			turnCount = 0;
			return;
		}
		
		long turnTime = 750;
		
		turnTime += GameUtil.random.nextInt(250);
		
		// Lifetime is 750 to 999 ms, since nextInt(250) yields 0 to 249.
		turnCount = System.currentTimeMillis() + turnTime;
		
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
		
		rotation.set(-1.5f + GameUtil.random.nextFloat() * 3.0f, 0.0f,
				-1.5f + GameUtil.random.nextFloat() * 3.0f);
		float a = 0.0f;
				
		if (0 != 0) {
			a = -30.0f;
		}
		
		super.rotate(x, a, z);
	}
}
