package unnamed;

/**
 * Plain holder of an oriented box: the axes in m00 … m22, the position in m03, m13, m23 and the
 * extents along the axes. No behavior of its own.
 */
public final class Transform2 {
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

	public float extentX;
	public float extentY;
	public float extentZ;

}
