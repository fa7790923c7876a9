// Stand-in for the JSR-184 class TriangleStripArray (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

/**
 * Keeps its own copy of the explicit indices and the strip lengths; nothing changes them after
 * construction, so a duplicate shares them.
 */
public class TriangleStripArray extends IndexBuffer {
	int[] indices;
	int[] stripLengths;

	public TriangleStripArray(int[] indices, int[] stripLengths) {
		this.indices = (int[]) indices.clone();
		this.stripLengths = (int[]) stripLengths.clone();
	}
}
