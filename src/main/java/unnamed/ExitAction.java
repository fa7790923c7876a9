/*
 * A menu action whose run exits the app instead of returning to the menu.
 */
package unnamed;

public final class ExitAction extends Action {
   public final void run() {
      RallyCanvas.canvas.exitApp();
   }
}
