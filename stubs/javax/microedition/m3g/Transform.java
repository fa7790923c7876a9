// Stand-in for the JSR-184 class Transform (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

/**
 * A 4x4 matrix, row major as in M3G: m[4 * row + col].
 */
public class Transform {
	final float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	Transform(Transform transform) {
		set(transform.m);
	}

	public void set(float[] matrix) {
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void postTranslate(float tx, float ty, float tz) {
		for (int r = 0; r < 16; r += 4) {
			m[r + 3] += m[r] * tx + m[r + 1] * ty + m[r + 2] * tz;
		}
	}

	/**
	 * Package-private here, as are postScale, postRotate, postMultiply, invert, transform and the
	 * copy constructor; in M3G they are public.
	 */
	void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = i % 5 == 0 ? 1.0F : 0.0F;
		}
	}

	void postScale(float sx, float sy, float sz) {
		for (int r = 0; r < 16; r += 4) {
			m[r] *= sx;
			m[r + 1] *= sy;
			m[r + 2] *= sz;
		}
	}

	/**
	 * Rotation by angle degrees about the axis (ax, ay, az); a zero angle leaves the matrix as it is.
	 */
	void postRotate(float angle, float ax, float ay, float az) {
		if (angle == 0.0F) {
			return;
		}
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		if (len == 0.0F) {
			throw new IllegalArgumentException("zero rotation axis");
		}
		ax /= len;
		ay /= len;
		az /= len;
		double rad = Math.toRadians(angle);
		float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1.0F - c;
		Transform r = new Transform();
		r.m[0] = t * ax * ax + c;
		r.m[1] = t * ax * ay - s * az;
		r.m[2] = t * ax * az + s * ay;
		r.m[4] = t * ax * ay + s * az;
		r.m[5] = t * ay * ay + c;
		r.m[6] = t * ay * az - s * ax;
		r.m[8] = t * ax * az - s * ay;
		r.m[9] = t * ay * az + s * ax;
		r.m[10] = t * az * az + c;
		postMultiply(r);
	}

	/**
	 * this = this * transform.
	 */
	void postMultiply(Transform transform) {
		float[] a = new float[16];
		System.arraycopy(m, 0, a, 0, 16);
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				float sum = 0.0F;
				for (int k = 0; k < 4; k++) {
					sum += a[4 * r + k] * transform.m[4 * k + c];
				}
				m[4 * r + c] = sum;
			}
		}
	}

	/**
	 * Gauss-Jordan elimination with partial pivoting.
	 */
	void invert() {
		float[] a = new float[16];
		System.arraycopy(m, 0, a, 0, 16);
		setIdentity();
		for (int c = 0; c < 4; c++) {
			int p = c;
			for (int r = c + 1; r < 4; r++) {
				if (Math.abs(a[4 * r + c]) > Math.abs(a[4 * p + c])) {
					p = r;
				}
			}
			if (a[4 * p + c] == 0.0F) {
				throw new ArithmeticException("singular transform");
			}
			for (int k = 0; k < 4; k++) {
				float t = a[4 * c + k]; a[4 * c + k] = a[4 * p + k]; a[4 * p + k] = t;
				t = m[4 * c + k]; m[4 * c + k] = m[4 * p + k]; m[4 * p + k] = t;
			}
			float d = a[4 * c + c];
			for (int k = 0; k < 4; k++) {
				a[4 * c + k] /= d;
				m[4 * c + k] /= d;
			}
			for (int r = 0; r < 4; r++) {
				float f = a[4 * r + c];
				if (r != c && f != 0.0F) {
					for (int k = 0; k < 4; k++) {
						a[4 * r + k] -= f * a[4 * c + k];
						m[4 * r + k] -= f * m[4 * c + k];
					}
				}
			}
		}
	}

	/**
	 * v = this * v for one 4-component column vector.
	 */
	void transform(float[] v) {
		// Only the first four floats are transformed; M3G's transform(float[]) transforms each
		// group of four in the array.
		float[] a = {v[0], v[1], v[2], v[3]};
		for (int r = 0; r < 4; r++) {
			v[r] = m[4 * r] * a[0] + m[4 * r + 1] * a[1] + m[4 * r + 2] * a[2] + m[4 * r + 3] * a[3];
		}
	}
}
