/*
 * Checks crlM44's lookAt, read back through set, and that copyTo writes out the first three rows
 * that set took in.
 */
package Coral.Math.Float;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class crlM44Test {
	@Test
	public void lookAtPutsTheCameraAtTheEyeFacingTheTarget() {
		float[] out = new float[16];
		crlM44.lookAt(out, new crlV4(0f, 0f, 10f), new crlV4(0f, 0f, 0f), crlV4.UP);
		crlM44 m = new crlM44();
		m.set(out);
		// An M3G camera looks down its -Z axis, so column 2 points from the target back to the eye.
		assertEquals(1f, m.m22, 1e-2f);
		assertEquals(1f, m.m00, 1e-2f);
		assertEquals(1f, m.m11, 1e-2f);
		// The eye's z of 10 lands exactly in the translation entry m23.
		assertEquals(10f, m.m23, 0f);
		assertEquals(1f, out[15], 0f);
	}

	@Test
	public void copyToWritesTheRowsSetRead() {
		float[] values = new float[16];
		for (int i = 0; i < 12; i++) {
			values[i] = i + 1;
		}
		crlM44 m = new crlM44();
		m.set(values);
		assertEquals(4f, m.m03, 0f);
		// Entries are row-major: m20 is index 2*4+0 = 8, which holds 9.
		assertEquals(9f, m.m20, 0f);
		float[] out = new float[16];
		m.copyTo(out);
		for (int i = 0; i < 12; i++) {
			assertEquals(values[i], out[i], 0f);
		}
		// values[15] is 0, yet out[15] must come out as 1.
		assertEquals(1f, out[15], 0f);
	}
}
