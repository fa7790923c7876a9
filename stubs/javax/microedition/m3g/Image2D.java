// Stand-in for the JSR-184 class Image2D (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/**
 * Keeps the format and size; the pixels are not kept, since nothing is drawn.
 */
public class Image2D extends Object3D {
	public static final int RGB = 99;
	public static final int RGBA = 100;

	int format;
	int width, height;

	/**
	 * For the Loader.
	 */
	Image2D(int format, int width, int height) {
		this.format = format;
		this.width = width;
		this.height = height;
	}

	/**
	 * image is an lcdui Image.
	 */
	public Image2D(int format, Object image) {
		this(format, ((Image) image).getWidth(), ((Image) image).getHeight());
	}
}
