/*
 * Draws frames through the single Graphics3D. getInstance builds one renderer with a
 * color-clearing background. render binds the target, clears it, lets the scene prepare itself and
 * then renders it, and release clears the camera and lights.
 */
package unnamed;

import Coral.Math.Float.crlM44;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

public final class Renderer {
	private static Renderer instance;
	private Graphics3D graphics3D;
	private static boolean depthBufferEnabled;
	public ClearBackground background;

	static {
		depthBufferEnabled = true;
		new crlM44();
	}

	private Renderer() {
		this.background = new ClearBackground();
		this.background.setColorClearEnable(true);
		this.graphics3D = Graphics3D.getInstance();
	}

	public final void release() {
		this.graphics3D.setCamera(null, null);
		this.graphics3D.resetLights();
		this.graphics3D = null;
	}

	public final void setBackgroundColor(int color) {
		this.background.setColor(color);
	}

	public static Renderer getInstance() {
		if (instance == null) {
			instance = new Renderer();
		}

		return instance;
	}

	public final void render(Graphics graphics, GameWorld scene) {
		// Binding happens before the try; finally releases the target even if clearing or
		// rendering throws, and such exceptions are dropped.
		this.graphics3D.bindTarget(graphics, depthBufferEnabled, 0);

		try {
			this.graphics3D.clear(this.background);
			scene.render(this.graphics3D);
			this.graphics3D.render(scene);
		} catch (Exception e) {
		} finally {
			this.graphics3D.releaseTarget();
		}

	}
}
