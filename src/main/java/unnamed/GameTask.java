package unnamed;

/**
 * Base task clears the sound sprite; subclasses override run with other loader or sprite work.
 */
public class GameTask {
	public void run() {
		AnimatedSprite.sound.releaseSounds();
	}

	public GameTask() {
	}

	public GameTask(final boolean b) {
		this();
	}
}
