package unnamed;

/**
 * Runs AnimatedSprite.initConstants instead of the base clearAll.
 */
public final class ResetTask extends GameTask {
	public final void execute() {
		AnimatedSprite.initConstants();
	}
}
