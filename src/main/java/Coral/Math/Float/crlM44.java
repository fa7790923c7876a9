package Coral.Math.Float;

/**
 * Affine 4x4 float matrix in M3G's row-major order: mRC is row R, column C, index 4 * R + C of a
 * float[16]. Columns 0, 1 and 2 hold the X, Y and Z axes, column 3 the position; the last row
 * is always 0, 0, 0, 1.
 */
public class crlM44 {
	public float m00;
	public float m01;
	public float m02;
	public float m03;
	public float m10;
	public float m11;
	public float m12;
	public float m13;
	public float m20;
	public float m21;
	public float m22;
	public float m23;

	public crlM44() {
		setIdentity();
	}

	public final void setIdentity() {
		m00 = m11 = m22 = 1f;
		m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0f;
	}

	public final void set(crlM44 other) {
		m00 = other.m00; m01 = other.m01; m02 = other.m02; m03 = other.m03;
		m10 = other.m10; m11 = other.m11; m12 = other.m12; m13 = other.m13;
		m20 = other.m20; m21 = other.m21; m22 = other.m22; m23 = other.m23;
	}

	/**
	 * Reads the first three rows of a row-major float[16].
	 */
	public final void set(float[] values) {
		m00 = values[0]; m01 = values[1]; m02 = values[2]; m03 = values[3];
		m10 = values[4]; m11 = values[5]; m12 = values[6]; m13 = values[7];
		m20 = values[8]; m21 = values[9]; m22 = values[10]; m23 = values[11];
	}

	public final void copyTo(float[] out) {
		set(this, out);
	}

	/**
	 * Writes the camera-to-world transform of a camera at eye that looks at target: column 2 points
	 * from target to eye, column 0 is up x column 2, column 1 is column 2 x column 0.
	 */
	public static void lookAt(float[] out, crlV4 eye, crlV4 target, crlV4 up) {
		crlV4 back = new crlV4();
		crlV4.differenceInto(back, eye, target);
		back.normalize();
		crlV4 side = new crlV4();
		crlV4.crossInto(side, up, back);
		side.normalize();
		crlV4 realUp = new crlV4();
		crlV4.crossInto(realUp, back, side);
		crlM44 m = new crlM44();
		m.m00 = side.x; m.m10 = side.y; m.m20 = side.z;
		m.m01 = realUp.x; m.m11 = realUp.y; m.m21 = realUp.z;
		m.m02 = back.x; m.m12 = back.y; m.m22 = back.z;
		m.m03 = eye.x; m.m13 = eye.y; m.m23 = eye.z;
		set(m, out);
	}

	private static void set(crlM44 m, float[] out) {
		out[0] = m.m00; out[1] = m.m01; out[2] = m.m02; out[3] = m.m03;
		out[4] = m.m10; out[5] = m.m11; out[6] = m.m12; out[7] = m.m13;
		out[8] = m.m20; out[9] = m.m21; out[10] = m.m22; out[11] = m.m23;
		out[12] = 0f; out[13] = 0f; out[14] = 0f; out[15] = 1f;
	}
}
