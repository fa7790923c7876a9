// Stand-in for the JSR-184 class Background (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

/**
 * Only the colour clear is modelled: Graphics3D fills the target with color when it is enabled.
 */
public class Background extends Object3D {
	int color;
	boolean colorClearEnabled = true;

	public Background() {
	}

	/**
	 * 0xAARRGGBB; the default is 0 (transparent black).
	 */
	public void setColor(int ARGB) {
		this.color = ARGB;
	}

	public void setColorClearEnable(boolean enable) {
		this.colorClearEnabled = enable;
	}
}
