// Stand-in for the JSR-184 class Object3D (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D implements Cloneable {
	int userID;

	Object3D() {
	}

	/**
	 * Adds the objects this one refers to (what getReferences would return), so find can walk them.
	 */
	void addReferences(Vector refs) {
	}

	/**
	 * Called on a new shallow copy: gives the copy its own copies of the state that M3G does not
	 * share between an object and its duplicate.
	 */
	void copied() {
	}

	/**
	 * Depth first: this object, then everything it refers to, in reference order.
	 */
	public Object3D find(int userID) {
		if (this.userID == userID) {
			return this;
		}
		Vector refs = new Vector();
		addReferences(refs);
		for (int i = 0; i < refs.size(); i++) {
			Object3D ref = (Object3D) refs.elementAt(i);
			Object3D found = ref == null ? null : ref.find(userID);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public final Object3D duplicate() {
		try {
			Object3D copy = (Object3D) clone();
			copy.copied();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new Error(e.toString());
		}
	}

	/**
	 * Nothing here carries animation tracks (the Loader reads no tracks and nothing adds one), so
	 * nothing changes and the result is valid for ever.
	 */
	public int animate(int worldTime) {
		return 0x7FFFFFFF;
	}

	/**
	 * Every object has 0 animation tracks, so every index is out of range.
	 */
	public AnimationTrack getAnimationTrack(int index) {
		throw new IndexOutOfBoundsException("no animation track " + index);
	}
}
