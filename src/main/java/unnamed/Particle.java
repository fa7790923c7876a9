/*
 * Particle drawn as one quad in a slot of an AnimatedSprite. initialize binds the game and slot
 * once. After that, setPosition and translate push the quad with the current half size, and
 * setActive(false) clears it.
 */
package unnamed;

import Coral.Math.Float.crlV4;

public class Particle {
	private int slot;
	public boolean alive;
	public AnimatedSprite game;
	public crlV4 position;
	public Car car;
	public float lifeTime;
	public float size;

	public Particle() {
		this.slot = -1;
		this.position = new crlV4();
		new crlV4(1.0f, 1.0f, 1.0f);
	}

	public void tick() {
		this.car = null;
		this.lifeTime = Float.MAX_VALUE;
		this.size = -1.0f;
	}

	public Particle(BotBrain autopilot) {
		this();
		this.tick();
	}

	public void update() {
	}

	public final void setActive(boolean active) {
		alive = active;
		if (alive == false) {
			game.clearQuad(slot);
		} else {
			update();
		}
	}

	public final void initialize(AnimatedSprite game, int particleSlot) {
		if ((this.game == null) && (this.slot == -1)) {
			this.game = game;
			this.slot = particleSlot;
		}
		else {
			// A second call, or a call on a particle that is already bound, throws instead of
			// rebinding.
			throw new RuntimeException("initParticle called more than once!");
		}
	}

	/**
	 * Pushes the new position to game on every call. After tick, size is -1 until setSize runs.
	 */
	public final void setPosition(float x, float y, float z) {
		position.set(x, y, z);
		game.setVertexQuad(slot, position, this.size);
	}

	public final void setSize(float size) {
		// Stored as half the given size; for example, setSize(4) sends 2 to setVertexQuad.
		this.size = size / 2.0f;
	}

	public final void translate(float x, float y, float z) {
		position.addComponents(x, y, z);
		game.setVertexQuad(this.slot, this.position, this.size);
	}
}
