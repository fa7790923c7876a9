// Stand-in for the JSR-184 class Camera (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

public class Camera extends Node {
	float fovy, aspectRatio, near, far;

	public Camera() {
	}

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		if (fovy <= 0.0F || fovy >= 180.0F || aspectRatio <= 0.0F || near <= 0.0F || far <= 0.0F) {
			throw new IllegalArgumentException("bad perspective");
		}
		this.fovy = fovy;
		this.aspectRatio = aspectRatio;
		this.near = near;
		this.far = far;
	}
}
