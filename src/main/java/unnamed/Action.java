package unnamed;

/**
 * Base menu action. Unless overridden, execute returns to the menu.
 */
public class Action {
	public void execute() {
		RallyCanvas.canvas.returnToMenu();
	}

	public Action() {
	}

	public Action(boolean flag) {
		this();
	}
}
