package unnamed;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

public final class AlignedGroup extends MeshBuilder {
	public AlignedGroup(AnimatedSprite game, int index) {
		super(index);
	}

	public final Group getRoot() {
		// Billboards toward the active camera: 148 and 147 are Node.Z_AXIS and Node.Y_AXIS.
		super.getRoot();
		((Node) super.group).setAlignment((Node) null, 148, (Node) null, 147);
		return super.group;
	}
}
