package unnamed;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

public final class AlignedGroup extends BoxMesh {
	public AlignedGroup(Game game, int index) {
		super(index);
	}

	public final Group getGroup() {
		// Billboards toward the active camera: 148 and 147 are Node.Z_AXIS and Node.Y_AXIS.
		super.getGroup();
		((Node) super.group).setAlignment((Node) null, 148, (Node) null, 147);
		return super.group;
	}
}
