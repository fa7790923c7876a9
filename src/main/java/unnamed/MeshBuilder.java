package unnamed;

import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Textured quads as a SceneNode: one Mesh of triangle strips under the node's group. The vertex
 * buffer exists from the start, so configure (which gives it its position and texture coordinate
 * arrays) and setIndices (which builds the mesh around it) may come in either order. The mesh has
 * no appearance until a material is applied.
 */
public class MeshBuilder extends SceneNode {
    private VertexBuffer vertexBuffer;
    private VertexArray positions;
    private VertexArray texCoords;
    private int vertexCount;

    /**
     * Until configure says otherwise, positions are 16-bit and texture coordinates 8-bit at 1/128,
     * as Player2's trail ring uses them.
     */
    public MeshBuilder(int vertexCount) {
        this.vertexCount = vertexCount;
        this.vertexBuffer = new VertexBuffer();
        configure(true, null, 1.0F, false, null, 0.0078125F);
    }

    public MeshBuilder(int vertexCount, boolean shortPositions, float[] positionBias, float positionScale, boolean shortTexCoords, float[] texCoordBias, float texCoordScale) {
        this(vertexCount);
        configure(shortPositions, positionBias, positionScale, shortTexCoords, texCoordBias, texCoordScale);
    }

    /**
     * Positions have 3 components and texture coordinates 2; a true flag makes that array's
     * components 16-bit (filled from shorts), false 8-bit (filled from bytes). A texture scale of
     * 1/127 maps byte 127 to 1.0.
     */
    public final void configure(boolean shortPositions, float[] positionBias, float positionScale, boolean shortTexCoords, float[] texCoordBias, float texCoordScale) {
        this.positions = new VertexArray(this.vertexCount, 3, shortPositions ? 2 : 1);
        this.texCoords = new VertexArray(this.vertexCount, 2, shortTexCoords ? 2 : 1);
        this.vertexBuffer.setPositions(this.positions, positionScale, positionBias);
        this.vertexBuffer.setTexCoords(0, this.texCoords, texCoordScale, texCoordBias);
    }

    /**
     * Moves the frame the stored positions are relative to, without touching the vertices.
     */
    public final void setView(float[] positionBias, float positionScale) {
        this.vertexBuffer.setPositions(this.positions, positionScale, positionBias);
    }

    public final void setIndices(int[] indices, int[] stripLengths) {
        this.group.addChild(new Mesh(this.vertexBuffer, new TriangleStripArray(indices, stripLengths), null));
    }

    /**
     * values holds x, y, z for count vertices, written from vertex firstVertex on.
     */
    public final void setVertices(short[] values, int firstVertex, int count) {
        this.positions.set(firstVertex, count, values);
    }

    /**
     * values holds s, t for count vertices, written from vertex firstVertex on.
     */
    public final void setTexCoords(byte[] values, int firstVertex, int count) {
        this.texCoords.set(firstVertex, count, values);
    }
}
