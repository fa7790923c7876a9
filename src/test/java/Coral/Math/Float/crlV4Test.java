/*
 * Checks crlV4's atan2 against Math.atan2, normalize on a 3-4-5 vector and on the zero vector, and
 * the order of clamp's arguments.
 */
package Coral.Math.Float;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class crlV4Test {
	@Test
	public void atan2FollowsTheQuadrants() {
		// Pairs are {y, x}: one point per quadrant, then two on the axes.
		double[][] points = { { 1, 2 }, { 2, -1 }, { -1, -2 }, { -2, 1 }, { 0, -3 }, { 3, 0 } };
		for (int i = 0; i < points.length; i++) {
			double y = points[i][0], x = points[i][1];
			assertEquals(Math.atan2(y, x), crlV4.atan2(y, x), 1e-3);
		}
	}

	@Test
	public void normalizeGivesUnitLengthAndKeepsZero() {
		crlV4 v = new crlV4(3f, 0f, 4f);
		v.normalize();
		assertEquals(1f, v.length(), 1e-2f);
		crlV4 zero = new crlV4();
		zero.normalize();
		// Must be exactly 0, which a NaN length would fail.
		assertEquals(0f, zero.length(), 0f);
	}

	@Test
	public void clampTakesTheValueFirst() {
		assertEquals(2f, crlV4.clamp(5f, -2f, 2f), 0f);
		assertEquals(-2f, crlV4.clamp(-5f, -2f, 2f), 0f);
		assertEquals(1f, crlV4.clamp(1f, -2f, 2f), 0f);
	}
}
