// Stand-in for the JSR-184 class VertexBuffer (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

import java.util.Vector;

/**
 * Holds the arrays with their scale and bias (a null bias is all zeros; a bias array is replaced,
 * never changed). A duplicate shares the arrays and has its own scales and biases.
 */
public class VertexBuffer extends Object3D {
	VertexArray positions, normals, colors;
	float positionScale = 1.0F;
	float[] positionBias;
	VertexArray[] texCoords = new VertexArray[2];
	float[] texCoordScales = new float[2];
	float[][] texCoordBiases = new float[2][];

	public VertexBuffer() {
	}

	void addReferences(Vector refs) {
		super.addReferences(refs);
		refs.addElement(positions);
		refs.addElement(normals);
		refs.addElement(colors);
		for (int i = 0; i < texCoords.length; i++) {
			refs.addElement(texCoords[i]);
		}
	}

	void copied() {
		super.copied();
		texCoords = (VertexArray[]) texCoords.clone();
		texCoordScales = (float[]) texCoordScales.clone();
		texCoordBiases = (float[][]) texCoordBiases.clone();
	}

	public void setPositions(VertexArray positions, float scale, float[] bias) {
		this.positions = positions;
		this.positionScale = scale;
		this.positionBias = bias == null ? null : (float[]) bias.clone();
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
		this.texCoords[index] = texCoords;
		this.texCoordScales[index] = scale;
		this.texCoordBiases[index] = bias == null ? null : (float[]) bias.clone();
	}
}
