/*
 * Mesh builder whose getRoot also sets the group to turn its Z axis toward the active camera, with
 * Y kept as up.
 */
package unnamed;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

public final class AlignedGroup extends MeshBuilder {
	public AlignedGroup(AnimatedSprite game, int vertexCount) {
		super(vertexCount);
	}

	public final Group getRoot() {
		// Billboards toward the active camera.
		super.getRoot();
		super.group.setAlignment(null, Node.Z_AXIS, null, Node.Y_AXIS);
		return super.group;
	}
}
