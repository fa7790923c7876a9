package unnamed;

/**
 * run reads the next chunk of the pack into the loader instead of the base clear.
 */
public final class FlushTask extends GameTask {
	public final void run() {
		RallyCanvas.loader.readChunk();
	}
}
