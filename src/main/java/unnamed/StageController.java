package unnamed;

public final class StageController extends GameTask {
	
	/**
	 * Stage 0 begins loading, 1 initializes the world, 2-22 load audio, 23-32 models, 33-42
	 * resources, 43-48 controllers[0..5]; later stages do nothing.
	 */
	public static int stage;
	
	// runs one loading step per call
	public final void execute() {
		if (stage == 0) {
			Game.bestGame.beginLoading();
		} else if (stage == 1) {
			Game.world.initialize();
		} else if (stage < 23) {
			Game.audio.loadNext(GameUtil.audioSource, GameUtil.audioTable, GameUtil.audioState);
		} else if (stage < 33) {
			Game.world.scene.models.loadNext();
		} else if (stage < 43) {
			Game.world.scene.resources.loadNext();
		} else if (stage < 49) {
			Game.world.controllers[stage - 43].create();
		}
		
		stage += 1;
	}
}
