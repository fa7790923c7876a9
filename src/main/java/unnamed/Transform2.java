package unnamed;

/**
 * Plain holder of float fields with no behavior of its own.
 */
public final class Transform2 {
	public float bx;
	public float by;
	public float bz;
	public float bw;

	public float vx;
	public float vz;
	public float iy;
	public float lz;
	public float sc;

	public float px;
	public float py;
	public float pz;
	public float pw;

	public float pq;
	public float ps;

}
