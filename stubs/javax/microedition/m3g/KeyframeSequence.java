// Stand-in for the JSR-184 class KeyframeSequence (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

/**
 * Reached only through an AnimationTrack, and no object here carries one.
 */
public class KeyframeSequence extends Object3D {
	int duration;

	public int getDuration() {
		return duration;
	}
}
