package unnamed;

/**
 * Menu action that starts the race through Race.start.
 */
public final class StartAction extends Action {
	public final void run() {
		AnimatedSprite.race.start();
	}

}
