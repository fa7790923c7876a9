/*
 * Moves a camera around a car along a short path of offset points and keeps it aimed at the car.
 * setCar must run before update, because update reads the static car matrix. The points are used
 * in pairs. timeToStart picks a pair and a fraction of it, the interpolated offset is turned by
 * the car matrix and added to the car's position, and lookAt builds viewMatrix from the result.
 * Every instance shares the static path and scratch vectors.
 */
package unnamed;

import Coral.Math.Float.crlM44;
import Coral.Math.Float.crlV4;

public final class PathFollower extends SpawnCamera {
   private static final crlV4[] PATH;
   private static crlV4 carPosition;
   private static crlM44 carMatrix;
   private static crlV4 cameraPoint;

   public final void refresh() {
   }

   public void setCar(Car car) {
      carMatrix = car.matrix;
   }

   public final void update() {
      // With 4 points there are 2 pairs, so the integer division 5000 / 2 gives 2500 for each
      // pair.
      float segmentTime = 5000 / (PATH.length / 2);
      float progress = AnimatedSprite.timeToStart / segmentTime;
      int lastSegment = PATH.length / 2 - 1;
      int segment = (int)progress;
      float fraction = progress - segment;
      // As progress grows, the pairs are taken from last to first. A progress of 0.4 gives segment
      // 0 and pointIndex 2, and a progress of 1.3 gives segment 1 and pointIndex 0.
      int pointIndex = (lastSegment - segment) * 2;
      if(pointIndex >= 0) {
         if(pointIndex >= PATH.length) {
            pointIndex = PATH.length - 1;
         }
      } else {
         pointIndex = 0;
      }

      float t = 1.0F - fraction;
      float offsetX = crlV4.lerp(t, PATH[pointIndex].x, PATH[pointIndex + 1].x);
      float offsetY = crlV4.lerp(t, PATH[pointIndex].y, PATH[pointIndex + 1].y);
      float offsetZ = crlV4.lerp(t, PATH[pointIndex].z, PATH[pointIndex + 1].z);
      // The car's position comes from the translation column of its matrix.
      carPosition.set(carMatrix.m03, carMatrix.m13, carMatrix.m23);
      cameraPoint.set(carPosition);
      // The offset is multiplied by the transpose of the matrix's 3×3 part before it is added to
      // the car position.
      cameraPoint.x += carMatrix.m00 * offsetX + carMatrix.m10 * offsetY + carMatrix.m20 * offsetZ;
      cameraPoint.y += carMatrix.m01 * offsetX + carMatrix.m11 * offsetY + carMatrix.m21 * offsetZ;
      cameraPoint.z += carMatrix.m02 * offsetX + carMatrix.m12 * offsetY + carMatrix.m22 * offsetZ;
      crlM44.lookAt(this.viewMatrix, cameraPoint, carPosition, crlV4.UP);
   }

   static {
      PATH = new crlV4[]{new crlV4(1.0F, 10.0F, 1.0F), new crlV4(0.0F, 1.0F, 7.0F), new crlV4(3.0F, 2.0F, 7.0F), new crlV4(6.0F, 5.0F, -4.0F)};
      carPosition = new crlV4();
      cameraPoint = new crlV4();
   }
}
