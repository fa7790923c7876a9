package unnamed;

import javax.microedition.m3g.Graphics3D;

/**
 * Something whose transform can be updated and that can be drawn into a bound Graphics3D.
 */
public interface Renderable {
	void updateTransform();

	void render(Graphics3D g);
}
