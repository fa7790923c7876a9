/*
 * Renders by clearing the Graphics3D with itself as background; transform updates do nothing.
 */
package unnamed;

import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

public final class ClearBackground extends Background implements Renderable {
	public final void render(Graphics3D g) {
		g.clear(this);
	}

	public final void updateTransform() {
	}
}
