// Stand-in for the JSR-184 class World (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

import java.util.Vector;

public class World extends Group {
	Camera activeCamera;
	Background background;

	public World() {
	}

	void addReferences(Vector refs) {
		super.addReferences(refs);
		refs.addElement(activeCamera);
		refs.addElement(background);
	}

	public void setActiveCamera(Camera camera) {
		this.activeCamera = camera;
	}

	public void setBackground(Background background) {
		this.background = background;
	}
}
