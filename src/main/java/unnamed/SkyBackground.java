/*
 * An M3G Background whose render clears the bound Graphics3D with itself; reset does nothing.
 */
package unnamed;

import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

public final class SkyBackground extends Background implements Renderable {
	public final void reset() {
	}

	public final void render(Graphics3D graphics) {
		graphics.clear(this);
	}
}
