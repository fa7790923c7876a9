/*
 * Camera that runs a list of CameraControllers before each transform update. addController points
 * each controller's viewMatrix at this camera's matrix array, so what the controller's apply
 * writes there is what updateMatrix loads.
 */
package unnamed;

public final class SceneCamera extends ProjectionCamera {
	private AudioSceneController controllers;

	public final void setProjection(float aspect, float fov, float near, float far) {
		// The controller list is created here, so addController needs setProjection to run first,
		// and a second call drops the earlier controllers.
		super.setProjection(aspect, fov, near, far);
		this.controllers = new AudioSceneController(false, false, false);
	}

	public final void addController(CameraController camera) {
		this.controllers.addItem(camera);
		camera.viewMatrix = super.matrix;
	}

	public final void reset() {
		this.controllers.clearItems();
	}

	public final void clear() {
		for (int i = 0; i < this.controllers.size; ++i) {
			((CameraController) this.controllers.getItem(i)).reset();
		}

		this.controllers.clearItems();
		this.controllers = null;
		super.clear();
	}

	public final void updateMatrix() {
		for (int i = 0; i < this.controllers.size; ++i) {
			((CameraController) this.controllers.getItem(i)).apply();
		}

		super.updateMatrix();
	}
}
