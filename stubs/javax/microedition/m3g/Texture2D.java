// Stand-in for the JSR-184 class Texture2D (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

import java.util.Vector;

public class Texture2D extends Transformable {
	public static final int FUNC_MODULATE = 227;

	Image2D image;
	int blending = FUNC_MODULATE;

	/**
	 * For the Loader, which fills the fields.
	 */
	Texture2D() {
	}

	/**
	 * As in M3G, the image's sides must be powers of two.
	 */
	public Texture2D(Image2D image) {
		if ((image.width & (image.width - 1)) != 0 || (image.height & (image.height - 1)) != 0) {
			throw new IllegalArgumentException("image sides are not powers of two");
		}
		this.image = image;
	}

	void addReferences(Vector refs) {
		super.addReferences(refs);
		refs.addElement(image);
	}

	public void setBlending(int func) {
		this.blending = func;
	}
}
