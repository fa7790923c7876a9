package unnamed;

/**
 * execute flushes the loader cache instead of the base clearAll.
 */
public final class FlushTask extends GameTask {
	public final void execute() {
		GameRandom.loader.flushCache();
	}
}
