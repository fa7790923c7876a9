package unnamed;

import Coral.Math.Float.crlV4;

public class Particle {
	private int slot;
	public boolean alive;
	public Game game;
	public crlV4 position;
	public Car car;
	public float lifeTime;
	public float size;

	/**
	 * slot -1 marks "not yet initialized" for initialize.
	 */
	public Particle() {
		this.slot = -1;
		this.position = new crlV4();
		new crlV4(1.0f, 1.0f, 1.0f);
	}

	public void reset() {
		this.car = null;
		this.lifeTime = -1.0f;
		this.size = -1.0f;
	}

	public Particle(PursuitAutopilot autopilot) {
		this.reset();
	}

	public void update() {
	}

	/**
	 * Deactivating returns the slot to game, so initialize must have run.
	 */
	public final void setActive(boolean b) {
		alive = b;
		if (alive == false) {
			game.releaseSlot(slot);
		} else {
			update();
		}
	}

	public final void initialize(Game game, int particleSlot) {
		// Allowed once per particle; a second call throws.
		if ((this.game == null) && (this.slot == -1)) {
			this.game = game;
			this.slot = particleSlot;
		}
		else {
			throw new RuntimeException("initParticle called more than once!");
		}
	}

	/**
	 * Pushes the new position to game on every call. After reset, size is -1 until setSize runs.
	 */
	public final void setPosition(float x, float y, float z) {
		position.set(x, y, z);
		game.placeParticle(slot, position, this.size);
	}

	public final void setSize(float distance) {
		// Stores half the argument; for example, 6 becomes 3.
		this.size = distance / 2.0f;
	}

	public final void translate(float x, float y, float z) {
		position.addComponents(x, y, z);
		game.placeParticle(this.slot, this.position, this.size);
	}
}
