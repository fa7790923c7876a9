/*
 * Mutable three-component float vector with public x, y and z, plus float and double math helpers.
 * Instance methods change the vector in place. Static methods whose names end in Into write their
 * result into an out vector that the caller supplies, so callers can reuse objects instead of
 * allocating. normalize relies on the bit-level invSqrt, while length uses Math.sqrt. The other
 * statics (clamp, lerp, the NaN and tiny-value checks, and the atan and atan2 approximations) work
 * on plain numbers and touch no vector.
 */
package Coral.Math.Float;

public class crlV4 {
	/**
	 * UP is one shared object with public fields, so calling set, scale or normalize on it changes
	 * it for every user.
	 */
	public static final crlV4 UP = new crlV4(0f, 1f, 0f);
	public float x;
	public float y;
	public float z;

	static {
		new crlV4(0f, 0f, 0f);
	}

	public crlV4() {
	}

	public crlV4(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void set(crlV4 other) {
		this.x = other.x;
		this.y = other.y;
		this.z = other.z;
	}

	public final void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void scale(float scale) {
		x *= scale;
		y *= scale;
		z *= scale;
	}

	public final void addComponents(float x, float y, float z) {
		this.x += x;
		this.y += y;
		this.z += z;
	}

	public final float length() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	// components that would become NaN keep their old value
	public final void normalize() {
		// invSqrt does only one Newton step, so the resulting length is close to 1 but not exact.
		float invLength = invSqrt(x * x + y * y + z * z);
		float width = x * invLength;
		if (!isNaN(width)) {
			x = width;
		}
		float height = y * invLength;
		if (!isNaN(height)) {
			y = height;
		}
		float depth = z * invLength;
		if (!isNaN(depth)) {
			z = depth;
		}
	}

	public final void subtractComponents(float x, float y, float z) {
		this.x -= x;
		this.y -= y;
		this.z -= z;
	}

	public final void addVector(crlV4 other) {
		this.x += other.x;
		this.y += other.y;
		this.z += other.z;
	}

	public final void subtractVector(crlV4 other) {
		this.x -= other.x;
		this.y -= other.y;
		this.z -= other.z;
	}

	public static final void addInto(crlV4 out, crlV4 left, crlV4 right) {
		out.x = left.x + right.x;
		out.y = left.y + right.y;
		out.z = left.z + right.z;
	}

	public static final void differenceInto(crlV4 out, crlV4 left, crlV4 right) {
		out.x = left.x - right.x;
		out.y = left.y - right.y;
		out.z = left.z - right.z;
	}

	/**
	 * Ignores y, so points stacked vertically are at distance 0. Example: (1,5,2) and (4,0,6) give
	 * 9 + 16 = 25.
	 */
	public static float distanceSquaredXZ(crlV4 left, crlV4 right) {
		float width = right.x - left.x;
		float height = right.z - left.z;
		return width * width + height * height;
	}

	public static final float zeroIfNaN(float value) {
		if (!isNaN(value)) {
			return value;
		}
		return 0f;
	}

	// polynomial arctangent approximation
	public static double atan(double value) {
		double absValue = value;
		int octantCorrection = 0;
		int octant = 0;
		int negative = 0;
		if (value < 0.0) {
			absValue = -value;
			negative = 1;
		}
		// Arguments above 1 are replaced by their reciprocal, and the result is later taken from
		// pi/2, since atan(v) = pi/2 - atan(1/v) for v > 0.
		if (absValue > 1.0) {
			absValue = 1.0 / absValue;
			octant = 1;
		}
		// Each pass applies atan(v) = pi/6 + atan((v*sqrt3 - 1)/(v + sqrt3)) until the argument is
		// at most pi/12, and counts the pi/6 steps to add back. Example, atan(1): 1 becomes 0.268,
		// then -0.268; the polynomial gives -0.2618, plus 2 * 0.5236, which is 0.7854.
		while (absValue > 0.2617993877991494) {
			octantCorrection += 1;
			absValue = (absValue * 1.7320508075688772 - 1.0) * (1.0 / (absValue + 1.7320508075688772));
		}
		double absValueSquared = absValue * absValue;
		double approximation = (0.55913709 / (absValueSquared + 1.4087812) + 0.60310579 - absValueSquared * 0.05160454) * absValue;
		while (octantCorrection > 0) {
			octantCorrection -= 1;
			approximation += 0.5235987755982988;
		}
		if (octant != 0) {
			approximation = 1.5707963267948966 - approximation;
		}
		if (negative != 0) {
			return -approximation;
		}
		return approximation;
	}

	/**
	 * Returns 0 at the origin. For x < 0 the angle comes from atan of a positive ratio, mirrored:
	 * (y=1, x=-1) gives pi - pi/4 = 3pi/4, and (y=-1, x=-1) gives -3pi/4.
	 */
	public static double atan2(double y, double x) {
		if (y == 0.0 && x == 0.0) {
			return 0.0;
		}
		if (x > 0.0) {
			return atan(y / x);
		} else if (x < 0.0) {
			if (y < 0.0) {
				return -(3.141592653589793 - atan(y / x));
			} else {
				return 3.141592653589793 - atan(-y / x);
			}
		} else {
			if (y < 0.0) {
				return -1.5707963267948966;
			} else {
				return 1.5707963267948966;
			}
		}
	}

	public static float distanceSquared(crlV4 left, crlV4 right) {
		float width = right.x - left.x;
		float height = right.y - left.y;
		float depth = right.z - left.z;
		return width * width + height * height + depth * depth;
	}

	public static final float dot(crlV4 left, crlV4 right) {
		return left.x * right.x + left.y * right.y + left.z * right.z;
	}

	/**
	 * out must not be the same object as left or right, because out.x is written first and then
	 * read as left.x or right.x when out.y is computed.
	 */
	public static void crossInto(crlV4 out, crlV4 left, crlV4 right) {
		out.x = left.y * right.z - left.z * right.y;
		out.y = left.z * right.x - left.x * right.z;
		out.z = left.x * right.y - left.y * right.x;
	}

	/**
	 * If min exceeds max, the result is max. Example: clamp(5, 0, 3) takes max(5,0) = 5, then
	 * min(5,3) = 3.
	 */
	public static final float clamp(float value, float min, float max) {
		float result = Math.max(value, min);
		return Math.min(result, max);
	}

	public static final boolean isNaN(float value) {
		if (value != value) {
			return true;
		}
		return false;
	}

	/**
	 * Values strictly between -0.000001 and 0.000001 become 0; the bounds themselves are kept.
	 */
	public final void clampTinyComponents() {
		if (x > -0.000001f && x < 0.000001f) {
			x = 0f;
		}
		if (y > -0.000001f && y < 0.000001f) {
			y = 0f;
		}
		if (z > -0.000001f && z < 0.000001f) {
			z = 0f;
		}
	}

	/**
	 * fraction is not clamped: lerp(0.5, 2, 6) is 4, and lerp(2, 2, 6) is 10.
	 */
	public static final float lerp(float fraction, float startValue, float endValue) {
		return startValue + (endValue - startValue) * fraction;
	}

	public final void scaleXY(float scale) {
		x *= scale;
		y *= scale;
		z = 0f;
	}

	/**
	 * Uses an exact square root and has no NaN check. With x and y both 0, the division gives
	 * infinity and both components become NaN.
	 */
	public final void normalizeXY() {
		float length = (float) Math.sqrt(x * x + y * y);
		float invLength = 1f / length;
		x *= invLength;
		y *= invLength;
		z = 0f;
	}

	public static final float zeroIfTiny(float value) {
		if (value < 0.000001f && value > -0.000001f) {
			return 0f;
		}
		return value;
	}

	public static float invSqrt(float x) {
		float xhalf = 0.5f * x;
		int i = Float.floatToIntBits(x); // get bits for floating value
		i = 0x5f375a86 - (i >> 1); // gives initial guess y0
		x = Float.intBitsToFloat(i); // convert bits back to float
		x = x * (1.5f - xhalf * x * x); // Newton step, repeating increases accuracy
		return x;
	}
}
