// Stand-in for the JSR-184 class Node (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

public abstract class Node extends Transformable {
	public static final int NONE = 144;
	public static final int ORIGIN = 145;
	public static final int X_AXIS = 146;
	public static final int Y_AXIS = 147;
	public static final int Z_AXIS = 148;

	Node parent;
	boolean renderingEnabled = true;
	int scope = -1;
	int zTarget = NONE, yTarget = NONE;
	Node zReference, yReference;

	Node() {
	}

	/**
	 * A duplicate starts without a parent.
	 */
	void copied() {
		super.copied();
		parent = null;
	}

	/**
	 * Writes the transform from this node's space to the space of its topmost ancestor.
	 */
	void toRoot(Transform out) {
		if (parent != null) {
			parent.toRoot(out);
		} else {
			out.setIdentity();
		}
		Transform own = new Transform();
		compose(own);
		out.postMultiply(own);
	}

	public void setRenderingEnable(boolean enable) {
		this.renderingEnabled = enable;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	/**
	 * A null reference stands for the node later passed to align (the camera).
	 */
	public void setAlignment(Node zRef, int zTarget, Node yRef, int yTarget) {
		this.zReference = zRef;
		this.zTarget = zTarget;
		this.yReference = yRef;
		this.yTarget = yTarget;
	}

	/**
	 * Aligns this node, then its descendants. The alignment replaces the orientation: the Z axis
	 * (and Y axis) is turned toward its target, seen in the space of the parent and translation.
	 */
	public final void align(Node reference) {
		if (zTarget != NONE || yTarget != NONE) {
			Transform toParent = new Transform();
			if (parent != null) {
				parent.toRoot(toParent);
				toParent.invert();
			}
			float[] z = target(zTarget, zReference != null ? zReference : reference, toParent);
			float[] y = target(yTarget, yReference != null ? yReference : reference, toParent);
			orientation.setIdentity();
			if (z != null && y != null) {
				normalize(z);
				float d = y[0] * z[0] + y[1] * z[1] + y[2] * z[2];
				y[0] -= d * z[0];
				y[1] -= d * z[1];
				y[2] -= d * z[2];
				normalize(y);
				float[] r = orientation.m;
				// The columns are the new X (= Y x Z), Y and Z axes.
				r[0] = y[1] * z[2] - y[2] * z[1];
				r[4] = y[2] * z[0] - y[0] * z[2];
				r[8] = y[0] * z[1] - y[1] * z[0];
				r[1] = y[0];
				r[5] = y[1];
				r[9] = y[2];
				r[2] = z[0];
				r[6] = z[1];
				r[10] = z[2];
			} else {
				// One axis: the shortest rotation taking it onto its target.
				float[] v = z != null ? z : y;
				float[] a = z != null ? new float[] {0.0F, 0.0F, 1.0F} : new float[] {0.0F, 1.0F, 0.0F};
				normalize(v);
				float cx = a[1] * v[2] - a[2] * v[1], cy = a[2] * v[0] - a[0] * v[2], cz = a[0] * v[1] - a[1] * v[0];
				float dot = a[0] * v[0] + a[1] * v[1] + a[2] * v[2];
				float angle = (float) Math.toDegrees(Math.atan2(Math.sqrt(cx * cx + cy * cy + cz * cz), dot));
				if (cx != 0.0F || cy != 0.0F || cz != 0.0F) {
					orientation.postRotate(angle, cx, cy, cz);
				} else if (dot < 0.0F) {
					orientation.postRotate(180.0F, 1.0F, 0.0F, 0.0F);
				}
			}
		}
		if (this instanceof Group) {
			Group group = (Group) this;
			for (int i = 0; i < group.getChildCount(); i++) {
				group.getChild(i).align(reference);
			}
		}
	}

	/**
	 * The target axis (w = 0) or origin (w = 1, made relative to this node's translation) of ref,
	 * in the parent's space; null for NONE.
	 */
	private float[] target(int target, Node ref, Transform toParent) {
		if (target == NONE) {
			return null;
		}
		float[] v = new float[4];
		if (target == ORIGIN) {
			v[3] = 1.0F;
		} else {
			v[target - X_AXIS] = 1.0F;
		}
		Transform t = new Transform(toParent);
		Transform refToRoot = new Transform();
		ref.toRoot(refToRoot);
		t.postMultiply(refToRoot);
		t.transform(v);
		if (target == ORIGIN) {
			v[0] -= tx;
			v[1] -= ty;
			v[2] -= tz;
		}
		return v;
	}

	private static void normalize(float[] v) {
		float len = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		v[0] /= len;
		v[1] /= len;
		v[2] /= len;
	}
}
