package unnamed;

/**
 * Base menu action. Unless overridden, run returns to the menu.
 */
public class Action extends GameTask {
	public void run() {
		RallyCanvas.canvas.returnToMenu();
	}

	public Action() {
	}

	public Action(boolean flag) {
		this();
	}
}
