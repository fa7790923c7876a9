// Stand-in for the JSR-184 class IndexBuffer (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
	IndexBuffer() {
	}
}
