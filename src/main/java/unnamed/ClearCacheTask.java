package unnamed;

/**
 * execute runs the loader's loadBundles instead of the base clearAll.
 */
public final class ClearCacheTask  extends GameTask {
	public final void execute() {
		GameRandom.loader.loadBundles();
	}
}
