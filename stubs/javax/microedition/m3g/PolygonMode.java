// Stand-in for the JSR-184 class PolygonMode (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
	boolean perspectiveCorrectionEnabled;

	public PolygonMode() {
	}

	public void setPerspectiveCorrectionEnable(boolean enable) {
		this.perspectiveCorrectionEnabled = enable;
	}
}
