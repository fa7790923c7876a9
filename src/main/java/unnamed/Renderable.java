package unnamed;

import javax.microedition.m3g.Graphics3D;

/**
 * Something that can be reset and drawn into a bound Graphics3D.
 */
public interface Renderable {
	void reset();

	void render(Graphics3D g);
}
