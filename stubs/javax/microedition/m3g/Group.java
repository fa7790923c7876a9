// Stand-in for the JSR-184 class Group (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
	Vector children = new Vector();

	public Group() {
	}

	void addReferences(Vector refs) {
		super.addReferences(refs);
		for (int i = 0; i < children.size(); i++) {
			refs.addElement(children.elementAt(i));
		}
	}

	/**
	 * A duplicated group holds duplicates of its children.
	 */
	void copied() {
		super.copied();
		Vector originals = children;
		children = new Vector();
		for (int i = 0; i < originals.size(); i++) {
			addChild((Node) ((Node) originals.elementAt(i)).duplicate());
		}
	}

	/**
	 * Rejects a World, a node that already has a parent, and this group or any of its ancestors.
	 */
	public void addChild(Node child) {
		if (child == null) {
			throw new NullPointerException();
		}
		for (Node n = this; n != null; n = n.parent) {
			if (n == child) {
				throw new IllegalArgumentException("child is this group or an ancestor");
			}
		}
		if (child instanceof World || child.parent != null) {
			throw new IllegalArgumentException("child is a World or already has a parent");
		}
		children.addElement(child);
		child.parent = this;
	}

	/**
	 * null or a node that is not a child is ignored.
	 */
	public void removeChild(Node child) {
		if (child != null && children.removeElement(child)) {
			child.parent = null;
		}
	}

	public Node getChild(int index) {
		return (Node) children.elementAt(index);
	}

	public int getChildCount() {
		return children.size();
	}
}
