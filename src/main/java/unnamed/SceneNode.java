/*
 * Wraps an M3G Group for building and moving parts of a scene graph. applyMaterial passes this
 * node as the visitor to GameWorld.visitNodes, whose visit callback sets mesh appearances for type
 * 0 or mesh scopes for type 1. Both transform setters copy through one static array and Transform
 * shared by all nodes.
 */
package unnamed;

import Coral.Math.Float.crlM44;
import Coral.Math.Float.crlV4;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public class SceneNode {
    public static float[] matrixValues = new float[16];
    public static Transform tmpTransform = new Transform();
    public Group group;

    public void applyMaterial(MaterialHolder mat) {
        applyMaterial(mat, Integer.MAX_VALUE);
    }

    // type 0 applies a material, type 1 sets the mesh scope
    public final boolean visit(Node node, int type, Object param) {
        // Type 1 sets scope 0 when param is present and -1 otherwise, then returns false; type 0
        // returns true.
        if (type != 0) {
            if (type == 1 && node instanceof Mesh) {
                Node mesh = (Mesh) node;
                int scope;
                if (param != null) {
                    scope = 0;
                } else {
                    scope = -1;
                }
                mesh.setScope(scope);
            }
            return false;
        }
        if (node instanceof Mesh) {
            Mesh mesh = (Mesh) node;
            // A null param clears the mesh's first appearance.
            Appearance app = param == null ? null : ((MaterialHolder) param).appearance;
            mesh.setAppearance(0, app);
        }
        return true;
    }

    public Group getRoot() {
        return group;
    }

    public SceneNode(boolean flag) {
        this();
    }

    public SceneNode(Group group) {
        this.group = group;
    }

    public SceneNode() {
        group = new Group();
    }

    public final void applyMaterial(MaterialHolder mat, int scope) {
        GameWorld.visitNodes(this, 0, mat, this, scope);
    }

    public final void addChild(SceneNode child) {
        // Creates the group lazily when it is missing; the other setters need a group to exist.
        if (group == null) {
            group = new Group();
        }
        group.addChild(child.getRoot());
    }

    public final void setOrientation(float x, float y, float z, float angle) {
        group.setOrientation(x, y, z, angle);
    }

    /**
     * Takes 16 values in the row-major order of M3G's Transform.set.
     */
    public final void setTransform(float[] matrix) {
        System.arraycopy(matrix, 0, matrixValues, 0, 16);
        tmpTransform.set(matrixValues);
        group.setTransform(tmpTransform);
    }

    public final void removeChild(SceneNode child) {
        if (group != null) {
            group.removeChild(child.getRoot());
        }
    }

    public final void removeAllChildren() {
        if (group != null) {
            // Removes children from the last index down, so each removal leaves the indexes still
            // to be visited unchanged.
            int i = group.getChildCount() - 1;
            while (i > -1) {
                group.removeChild(group.getChild(i));
                i--;
            }
        }
    }

    public final void setEnabled(boolean enabled) {
        group.setRenderingEnable(enabled);
    }

    public final void setTranslation(crlV4 pos) {
        group.setTranslation(pos.x, pos.y, pos.z);
    }

    public final void setTranslation(float x, float y, float z) {
        group.setTranslation(x, y, z);
    }

    public final void scale(float x, float y, float z) {
        group.scale(x, y, z);
    }

    public final void setTransform(crlM44 mat) {
        mat.copyTo(matrixValues);
        tmpTransform.set(matrixValues);
        group.setTransform(tmpTransform);
    }
}
