/*
 * An M3G Camera that keeps its own 16-float matrix and its perspective settings. configure stores
 * and applies all four projection values. setFarPlane changes only the far value and reuses the
 * stored rest, so configure should run before it. applyMatrix pushes matrix into the node through
 * a reused Transform and also leaves a copy in matrixBuffer. After release the matrix and
 * Transform are null, so applyMatrix and copyMatrix then fail.
 */
package unnamed;

import Coral.Math.Float.crlV4;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public class PerspectiveCamera extends Camera {
   private Transform transform;
   /**
    * This buffer is static and shared by all instances, so each applyMatrix call overwrites the
    * copy left by any other camera.
    */
   public static float[] matrixBuffer = new float[16];
   private float aspect;
   private float fovy;
   private float nearPlane;
   private float farPlane;

   public void release() {
      this.transform = null;
      this.matrix = null;
   }

   public PerspectiveCamera() {
      new crlV4();
      new crlV4();
      new crlV4();
      new crlV4();
      this.matrix = new float[16];
      this.transform = new Transform();
   }

   public void applyMatrix() {
      // shared copy with the translation part cleared
      System.arraycopy(this.matrix, 0, matrixBuffer, 0, 16);
      // In the row-major layout, entries 3, 7 and 11 end the first three rows.
      matrixBuffer[3] = 0.0F;
      matrixBuffer[7] = 0.0F;
      matrixBuffer[11] = 0.0F;
      this.transform.set(this.matrix);
      this.setTransform(this.transform);
   }

   public final void copyMatrix(float[] target) {
      // target must hold at least 16 floats.
      System.arraycopy(this.matrix, 0, target, 0, 16);
   }

   public final void setFarPlane(float far) {
      this.farPlane = far;
      this.setPerspective(this.fovy, this.aspect, this.nearPlane, this.farPlane);
   }

   public void configure(float aspect, float fovy, float near, float far) {
      this.nearPlane = near;
      this.farPlane = far;
      this.fovy = fovy;
      this.aspect = aspect;
      this.setPerspective(this.fovy, this.aspect, this.nearPlane, this.farPlane);
   }

   public float[] matrix;
}
