// Stand-in for the JSR-184 class Transformable (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

/**
 * The composite transform is T R S M: translation, orientation, scale and the general matrix.
 */
public abstract class Transformable extends Object3D {
	float tx, ty, tz;
	float sx = 1.0F, sy = 1.0F, sz = 1.0F;
	Transform orientation = new Transform();
	Transform matrix = new Transform();

	Transformable() {
	}

	void copied() {
		super.copied();
		orientation = new Transform(orientation);
		matrix = new Transform(matrix);
	}

	/**
	 * Writes T R S M into out.
	 */
	void compose(Transform out) {
		out.setIdentity();
		out.postTranslate(tx, ty, tz);
		out.postMultiply(orientation);
		out.postScale(sx, sy, sz);
		out.postMultiply(matrix);
	}

	public void setTranslation(float tx, float ty, float tz) {
		this.tx = tx;
		this.ty = ty;
		this.tz = tz;
	}

	public void setOrientation(float angle, float ax, float ay, float az) {
		orientation.setIdentity();
		orientation.postRotate(angle, ax, ay, az);
	}

	public void scale(float sx, float sy, float sz) {
		this.sx *= sx;
		this.sy *= sy;
		this.sz *= sz;
	}

	/**
	 * null sets the identity.
	 */
	public void setTransform(Transform transform) {
		if (transform == null) {
			matrix.setIdentity();
		} else {
			matrix.set(transform.m);
		}
	}
}
