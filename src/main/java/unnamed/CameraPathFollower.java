/*
 * Places the camera on a fixed offset path around the car. update splits the four path points into
 * two segments of 2500 timer units each, blends an offset within the current segment, rotates it
 * into the car's frame, and looks from there at the car's position. setCar must run before update.
 */
package unnamed;

import Coral.Math.Float.crlM44;
import Coral.Math.Float.crlV4;

public final class CameraPathFollower extends CameraController {
    private static final crlV4[] PATH_POINTS = {
            new crlV4(1.0F, 10.0F, 1.0F),
            new crlV4(0.0F, 1.0F, 7.0F),
            new crlV4(3.0F, 2.0F, 7.0F),
            new crlV4(6.0F, 5.0F, -4.0F)
    };

    private static crlV4 target;
    private static crlM44 carMatrix;
    private static crlV4 eye;

    static {
        eye = new crlV4();
        target = new crlV4();
    }

    public static void setCar(Car car) {
        carMatrix = car.worldMatrix;
    }

    public final void reset() {
    }

    /**
     * Calculates and sets camera position and orientation
     */
    public final void update() {
        // With four points there are two segments; 5000 / 2 is integer division, giving 2500.
        int pathSegments = PATH_POINTS.length / 2;
        float segmentLength = 5000 / pathSegments;
        float progress = Game.cameraTimer / segmentLength;
        int lastSegment = pathSegments - 1;
        int segmentIndex = (int) progress;
        float t = progress - segmentIndex;

        // Later segments use earlier points: segment 0 uses points 2 and 3, segment 1 uses 0 and
        // 1. For example, timer 3000 gives progress 1.2, segment 1, t 0.2 and point index 0. From
        // timer 5000 on, the index is clamped to 0.
        int pointIndex = (lastSegment - segmentIndex) * 2;
        if (pointIndex < 0) {
            pointIndex = 0;
        } else if (pointIndex >= PATH_POINTS.length) {
            pointIndex = PATH_POINTS.length - 1;
        }

        // Interpolate the offset between two path points
        float wx = crlV4.lerp(1.0F - t, PATH_POINTS[pointIndex].x, PATH_POINTS[pointIndex + 1].x);
        float wy = crlV4.lerp(1.0F - t, PATH_POINTS[pointIndex].y, PATH_POINTS[pointIndex + 1].y);
        float wz = crlV4.lerp(1.0F - t, PATH_POINTS[pointIndex].z, PATH_POINTS[pointIndex + 1].z);

        // Look at the car's position, from the offset rotated into the car's frame
        target.set(carMatrix.m03, carMatrix.m13, carMatrix.m23);
        eye.set(target);

        // The upper 3x3 of the car matrix rotates the offset, and m03, m13 and m23 give the car's
        // position.
        eye.x += carMatrix.m00 * wx + carMatrix.m01 * wy + carMatrix.m02 * wz;
        eye.y += carMatrix.m10 * wx + carMatrix.m11 * wy + carMatrix.m12 * wz;
        eye.z += carMatrix.m20 * wx + carMatrix.m21 * wy + carMatrix.m22 * wz;

        crlM44.lookAt(viewMatrix, eye, target, crlV4.UP);
    }
}
