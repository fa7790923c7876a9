/*
 * Each call runs one step of a fixed sequence chosen by the shared counter step: menu, race start,
 * 21 renders, 10 pause-menu refreshes, 10 scoreboard refreshes, then stages 0 to 5. After that,
 * calls only increment step.
 */
package unnamed;

public final class GameStepper extends Action {
    public static int step;

    public final void run() {
        if (step == 0) {
            Game.mainMenu.show();
        } else if (step == 1) {
            Game.world.startRace();
        } else if (step < 23) {
            Game.renderer.draw(RallyCanvas.viewX, RallyCanvas.viewY, RallyCanvas.viewZ);
        } else if (step < 33) {
            Game.world.ui.pauseMenu.refresh();
        } else if (step < 43) {
            Game.world.ui.scoreBoard.refresh();
        } else if (step < 49) {
            Game.world.stages[step - 43].run();
        }

        step++;
    }
}
