// Stand-in for the JSR-184 class Mesh (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

import java.util.Vector;

/**
 * A duplicate shares the vertex buffer, index buffers and appearances, in its own appearance array.
 */
public class Mesh extends Node {
	VertexBuffer vertices;
	IndexBuffer[] submeshes;
	Appearance[] appearances;

	/**
	 * For the Loader, which fills the fields.
	 */
	Mesh() {
	}

	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
		this.vertices = vertices;
		this.submeshes = new IndexBuffer[] {submesh};
		this.appearances = new Appearance[] {appearance};
	}

	void addReferences(Vector refs) {
		super.addReferences(refs);
		refs.addElement(vertices);
		for (int i = 0; i < submeshes.length; i++) {
			refs.addElement(submeshes[i]);
			refs.addElement(appearances[i]);
		}
	}

	void copied() {
		super.copied();
		appearances = (Appearance[]) appearances.clone();
	}

	public Appearance getAppearance(int index) {
		return appearances[index];
	}

	public void setAppearance(int index, Appearance appearance) {
		appearances[index] = appearance;
	}
}
