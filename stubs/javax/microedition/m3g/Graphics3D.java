// Stand-in for the JSR-184 class Graphics3D (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * Draws no geometry. The only output is the background's colour clear, which fills the clip area of
 * the bound lcdui Graphics.
 */
public class Graphics3D {
	private static Graphics3D instance;
	private Graphics target;
	private Camera camera;
	private final Transform cameraTransform = new Transform();

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	/**
	 * The target is an lcdui Graphics. The depth buffer flag and hints change nothing here.
	 */
	public void bindTarget(Object target, boolean depthBuffer, int hints) {
		if (this.target != null) {
			throw new IllegalStateException("a target is already bound");
		}
		this.target = (Graphics) target;
	}

	public void releaseTarget() {
		this.target = null;
	}

	/**
	 * A null transform means the identity.
	 */
	public void setCamera(Camera camera, Transform transform) {
		this.camera = camera;
		this.cameraTransform.setIdentity();
		if (transform != null) {
			this.cameraTransform.set(transform.m);
		}
	}

	/**
	 * No light is ever added here, so there is none to remove.
	 */
	public void resetLights() {
	}

	/**
	 * null clears to black, as M3G does.
	 */
	public void clear(Background background) {
		checkTarget();
		if (background == null) {
			fill(0);
		} else if (background.colorClearEnabled) {
			fill(background.color);
		}
	}

	/**
	 * Clears with the world's background (black without one) and draws nothing else.
	 */
	public void render(World world) {
		checkTarget();
		if (world.activeCamera == null) {
			throw new IllegalStateException("the world has no active camera");
		}
		clear(world.background);
	}

	public void render(Node node, Transform transform) {
		checkTarget();
		if (camera == null) {
			throw new IllegalStateException("no camera set");
		}
	}

	private void checkTarget() {
		if (target == null) {
			throw new IllegalStateException("no target bound");
		}
	}

	private void fill(int color) {
		int old = target.getColor();
		target.setColor(color & 0xFFFFFF);
		target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
		target.setColor(old);
	}
}
