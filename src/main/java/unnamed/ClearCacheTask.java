package unnamed;

/**
 * run runs the loader's loadTexts instead of the base clear.
 */
public final class ClearCacheTask  extends GameTask {
	public final void run() {
		RallyCanvas.loader.loadTexts();
	}
}
