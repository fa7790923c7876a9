package unnamed;

/**
 * Base task clears the sprite; subclasses override execute with other loader or sprite work.
 */
public class GameTask {
	public void execute() {
		AnimatedSprite.sprite.clearAll();
	}

	public GameTask() {
	}

	public GameTask(final boolean b) {
		this();
	}
}
