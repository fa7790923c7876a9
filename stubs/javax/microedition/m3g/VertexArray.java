// Stand-in for the JSR-184 class VertexArray (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

/**
 * values holds vertexCount * componentCount components, vertex after vertex; 1-byte components are
 * kept as their signed byte values. A duplicate gets its own copy of them.
 */
public class VertexArray extends Object3D {
	int vertexCount, componentCount, componentSize;
	short[] values;

	public VertexArray(int numVertices, int numComponents, int componentSize) {
		this.vertexCount = numVertices;
		this.componentCount = numComponents;
		this.componentSize = componentSize;
		this.values = new short[numVertices * numComponents];
	}

	void copied() {
		super.copied();
		values = (short[]) values.clone();
	}

	/**
	 * values holds the components of numVertices vertices, written from firstVertex on.
	 */
	public void set(int firstVertex, int numVertices, short[] values) {
		System.arraycopy(values, 0, this.values, firstVertex * componentCount, numVertices * componentCount);
	}

	public void set(int firstVertex, int numVertices, byte[] values) {
		for (int i = 0; i < numVertices * componentCount; i++) {
			this.values[firstVertex * componentCount + i] = values[i];
		}
	}
}
