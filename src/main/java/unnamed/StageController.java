package unnamed;

public final class StageController extends GameTask {
	
	/**
	 * Stage 0 builds the HUD labels, 1 initializes the race, 2-22 load audio, 23-32 models, 33-42
	 * resources, 43-48 controllers 0..5; later stages do nothing.
	 */
	public static int stage;
	
	// runs one loading step per call
	public final void run() {
		if (stage == 0) {
			AnimatedSprite.ui.createHudLabels();
		} else if (stage == 1) {
			AnimatedSprite.race.initialize();
		} else if (stage < 23) {
			AnimatedSprite.sound.loadSound(RallyCanvas.loader, RallyCanvas.soundIds, RallyCanvas.soundTypes);
		} else if (stage < 33) {
			AnimatedSprite.race.loadNextModel();
		} else if (stage < 43) {
			// Race.loadStep loads the track's resources itself.
		} else if (stage < 49) {
			AnimatedSprite.race.createController(stage - 43);
		}
		
		stage += 1;
	}
}
