// Stand-in for the JSR-184 class Appearance (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

import java.util.Vector;

/**
 * Two texture units. A duplicate shares the components, in its own texture array.
 */
public class Appearance extends Object3D {
	CompositingMode compositingMode;
	PolygonMode polygonMode;
	Texture2D[] textures = new Texture2D[2];

	public Appearance() {
	}

	void addReferences(Vector refs) {
		super.addReferences(refs);
		refs.addElement(compositingMode);
		refs.addElement(polygonMode);
		for (int i = 0; i < textures.length; i++) {
			refs.addElement(textures[i]);
		}
	}

	void copied() {
		super.copied();
		textures = (Texture2D[]) textures.clone();
	}

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}

	public Texture2D getTexture(int index) {
		return textures[index];
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}

	public CompositingMode getCompositingMode() {
		return compositingMode;
	}

	public void setPolygonMode(PolygonMode polygonMode) {
		this.polygonMode = polygonMode;
	}

	public PolygonMode getPolygonMode() {
		return polygonMode;
	}
}
