package unnamed;

/**
 * Menu action that starts the game through Game.start.
 */
public final class StartAction extends Action {
	public final void execute() {
		Game.start();
	}

}
