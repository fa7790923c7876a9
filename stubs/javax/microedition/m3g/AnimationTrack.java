// Stand-in for the JSR-184 class AnimationTrack (the M3G renderer is not rebuilt).
package javax.microedition.m3g;

/**
 * Only its type and getKeyframeSequence are used: no object here carries a track
 * (Object3D.getAnimationTrack has none to return).
 */
public class AnimationTrack extends Object3D {
	KeyframeSequence sequence;

	public KeyframeSequence getKeyframeSequence() {
		return sequence;
	}
}
