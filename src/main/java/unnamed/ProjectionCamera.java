/*
 * M3G Camera that keeps its perspective settings and a 16-float matrix. setProjection and
 * setFarPlane reapply the perspective from the stored values. updateMatrix loads matrix into a
 * Transform and sets it as the camera's transform. After clear, transform and matrix are null, so
 * updateMatrix and copyMatrixTo can no longer run.
 */
package unnamed;

import Coral.Math.Float.crlV4;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public class ProjectionCamera extends Camera {
	private float nearPlane;
	private float farPlane;
	private float aspect;
	private float fieldOfView;
	private Transform transform;
	public float[] matrix;
        public static float[] sharedMatrix = new float[16];

	public ProjectionCamera() {
		crlV4 position = new crlV4();
		crlV4 target = new crlV4();
		crlV4 x = new crlV4();
		crlV4 y = new crlV4();
		this.matrix = new float[16];
		this.transform = new Transform();
	}

	public void setProjection(float aspect, float fov, float near, float far) {
		this.nearPlane = near;
		this.farPlane = far;
		this.fieldOfView = fov;
		this.aspect = aspect;
		super.setPerspective(this.fieldOfView, this.aspect, this.nearPlane, this.farPlane);
	}

	public void clear() {
		this.transform = null;
		this.matrix = null;
	}
        
        public final void copyMatrixTo(float[] array) {
        System.arraycopy(this.matrix, 0, array, 0, 16);
    }

    /**
     * Keeps the fov, aspect and near plane last passed to setProjection.
     */
    public final void setFarPlane(float far) {
        this.farPlane = far;
        super.setPerspective(this.fieldOfView, this.aspect, this.nearPlane, this.farPlane);
    } 
    
        
     public void updateMatrix() {
        System.arraycopy(this.matrix, 0, ProjectionCamera.sharedMatrix, 0, 16);
        // M3G Transform arrays are row-major, so zeroing elements 3, 7 and 11 removes the
        // translation from the shared copy.
        ProjectionCamera.sharedMatrix[3] = 0.0f;
        ProjectionCamera.sharedMatrix[7] = 0.0f;
        ProjectionCamera.sharedMatrix[11] = 0.0f;
        this.transform.set(matrix);
        super.setTransform(this.transform);
    }
}
