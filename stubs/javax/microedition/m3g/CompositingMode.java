// Stand-in for the JSR-184 class CompositingMode (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

/**
 * Unlike the JSR-184 class, this stub has no blending, colour-write or depth-offset settings and
 * no getters.
 */
public class CompositingMode extends Object3D {
	boolean depthTestEnabled = true;
	boolean depthWriteEnabled = true;
	boolean alphaWriteEnabled = true;
	float alphaThreshold;

	public CompositingMode() {
	}

	public void setDepthTestEnable(boolean enable) {
		this.depthTestEnabled = enable;
	}

	public void setDepthWriteEnable(boolean enable) {
		this.depthWriteEnabled = enable;
	}

	public void setAlphaWriteEnable(boolean enable) {
		this.alphaWriteEnabled = enable;
	}

	public void setAlphaThreshold(float threshold) {
		if (threshold < 0.0F || threshold > 1.0F) {
			throw new IllegalArgumentException("alpha threshold out of [0, 1]");
		}
		this.alphaThreshold = threshold;
	}
}
