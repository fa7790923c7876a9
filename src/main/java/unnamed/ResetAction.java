/*
 * A menu action whose run resets the race held by AnimatedSprite.
 */
package unnamed;

public final class ResetAction extends Action {
	public final void run() {
		AnimatedSprite.race.reset();
	}

}
