/*
 * MIDlet entry point that shows a VservManager ad before the game and another on quit. Until
 * VservManager.startMainApp is true, startApp builds the ad settings in the shared configHashTable
 * and hands itself to VservManager. Once it is true, startApp starts the game directly.
 * startMainApp creates, shows and starts the RallyCanvas, and quitApp tears it down through
 * destroyApp before showing the end ad. Both paths use the midlet field, which constructorMainApp
 * sets.
 */
package RalreRo;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AnimatedSprite;
import unnamed.RallyCanvas;

public class RalreRo_2 extends MIDlet
{
    private RalreRo_2 midlet;
    private RallyCanvas canvas;
    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    static boolean isStartInstanceRunning;
    static boolean isEndInstanceRunning;
    
    public final void startMainApp() {
        // The null check means repeated startApp calls after a resume start the canvas only once.
        if (this.canvas == null) {
            this.canvas = new RallyCanvas(this.midlet);
            this.canvas.init(this.midlet);
            AnimatedSprite.midlet = this;
            AnimatedSprite.readAppProperties(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.startGameThread();
        }
    }
    
    /**
     * destroyApp runs on every call, but the end ad is set up only the first time, guarded by
     * isEndInstanceRunning.
     */
    public final void quitApp() {
        this.midlet.destroyApp(false);
        RalreRo_2.vservMidlet = this.midlet;
        if (RalreRo_2.isEndInstanceRunning) {
            return;
        }
        RalreRo_2.isEndInstanceRunning = true;
        (RalreRo_2.configHashTable = new Hashtable()).put("staticAdOnlyOnFailure", "false");
        RalreRo_2.configHashTable.put("zoneId", "YOUR_ZONE_ID");
        RalreRo_2.configHashTable.put("viewMandatory", "true");
        RalreRo_2.configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        RalreRo_2.configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        RalreRo_2.configHashTable.put("staticAdPosition", "0");
        RalreRo_2.configHashTable.put("staticAdTemplate", "staticAd_end.txt");
        RalreRo_2.configHashTable.put("showAds", "true");
        new VservManager(RalreRo_2.vservMidlet, RalreRo_2.configHashTable).showAtEnd();
    }
    
    public final void pauseMainApp() {
        this.canvas.pauseGame();
    }
    
    public final void destroyApp(final boolean unconditional) {
        // Before the game starts there is no canvas to destroy.
        if (this.canvas != null) {
            this.canvas.destroy();
        }
    }
    
    public final void pauseApp() {
        // Until VservManager.startMainApp is set the canvas may not exist, so pausing is skipped.
        if (!VservManager.startMainApp) {
            return;
        }
        this.pauseMainApp();
    }
    
    public void constructorMainApp() {
        this.canvas = null;
        this.midlet = this;
    }
    
    protected void startApp() {
        if (VservManager.startMainApp) {
            this.startMainApp();
            return;
        }
        // startApp can be called again while the ad is showing; this flag keeps a second
        // VservManager from being created.
        if (RalreRo_2.isStartInstanceRunning) {
            return;
        }
        RalreRo_2.isStartInstanceRunning = true;
        (RalreRo_2.configHashTable = new Hashtable()).put("staticAdOnlyOnFailure", "false");
        RalreRo_2.configHashTable.put("staticAdTemplate", "staticAd_start.txt");
        RalreRo_2.configHashTable.put("zoneId", "YOUR_ZONE_ID");
        RalreRo_2.configHashTable.put("viewMandatory", "true");
        RalreRo_2.configHashTable.put("staticAdPosition", "0");
        RalreRo_2.configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        RalreRo_2.configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        RalreRo_2.configHashTable.put("showAds", "true");
        new VservManager(this, RalreRo_2.configHashTable).showAtStart();
    }
}
