package unnamed;

import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

/**
 * The background's colour clear is off, so rendering here never clears the frame. render draws
 * through renderable, not World rendering.
 */
public final class GameWorld extends World {
    public Renderable renderable;
    
    public GameWorld() {
        this.renderable = new ClearBackground();
        final Background background = new Background();
        background.setColorClearEnable(false);
        this.setBackground(background);
    }
    
    public final void render(final Graphics3D graphics3D) {
        this.renderable.updateTransform();
        this.renderable.render(graphics3D);
    }
    
    public final void setCamera(final PerspectiveCamera perspectiveCamera) {
        this.setActiveCamera(perspectiveCamera);
    }
    
    /**
     * depth is the current depth and maxDepth the limit. Deeper nodes are skipped and count as success.
     * Only non-Group nodes reach visit, and a false from visit stops the whole walk.
     */
    private static boolean visitNode(final SceneNode visitor, final int type, final Object param, final Node node, final int maxDepth, final int depth) {
        if (depth > maxDepth) {
            return true;
        }
        if (!(node instanceof Group)) {
            return visitor.visit(node, type, param);
        }
        final Group group = (Group)node;
        for (int i = 0; i < group.getChildCount(); ++i) {
            if (!visitNode(visitor, type, param, group.getChild(i), maxDepth, depth + 1)) {
                return false;
            }
        }
        return true;
    }

	/**
	 * The walk starts at depth 0 from root's node.
	 */
	public static boolean visitNodes(final SceneNode visitor, final int type, final Object param, final SceneNode root, final int maxDepth) {
		return visitNode(visitor, type, param, root.getRoot(), maxDepth, 0);
	}
    
    /**
     * M3G's addChild rejects a node that already has a parent, so remove it first.
     */
    public final void addNode(final SceneNode sceneNode) {
        this.addChild(sceneNode.getRoot());
    }
    
    public final void removeNode(final SceneNode sceneNode) {
        this.removeChild(sceneNode.getRoot());
    }
}
