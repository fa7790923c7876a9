package unnamed;

/**
 * Runs AnimatedSprite.initLayout instead of the base clear.
 */
public final class ResetTask extends GameTask {
	public final void run() {
		AnimatedSprite.initLayout();
	}
}
