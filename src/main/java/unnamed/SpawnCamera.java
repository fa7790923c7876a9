/*
 * Builds a look-at view matrix for a camera that follows a car, and also holds static geometry
 * helpers. setCar binds the car's matrix and reset allocates the working vectors, so both must run
 * before update. Each update then derives a look point and an eye from that matrix's columns,
 * eases one of them and writes the result into viewMatrix with crlM44.lookAt. activate and
 * resetView both leave the camera unzoomed and either pin the look point to a fixed per-track
 * position or clear it. The static triangle and box tests use no camera state.
 */
package unnamed;

import Coral.Math.Float.crlM44;
import Coral.Math.Float.crlV4;

public class SpawnCamera extends AttachedNode
{
	/**
	 * Unsmoothed eye point from the unzoomed path; update copies it into eyePos and does not touch
	 * it while zoomed.
	 */
	public crlV4 cameraPos;
    public float[] viewMatrix;
    public crlV4 eyePos;

    /**
     * scratch is reused by each step of update in turn. smoothed is the look point passed to
     * lookAt, and an all-zero smoothed tells update to snap to the target instead of easing.
     */
    private crlV4 eyeOffset, smoothed, targetOffset, scratch, up, target;
    private crlM44 carMatrix;
    private Car car;
    private boolean hasTarget;
    private boolean inZoom;
    
	/**
	 * Rows are x, y, z look points chosen by the race's trackIndex while hasTarget is set. With
	 * nine rows, the index must be 0 to 8.
	 */
	private static final float[][] positions ={
        {-270,-2,-100},
        {481,-2,366},
        {-301,-2,-52},
        {285,-2,475},
        {-419,16,363},
        {-511,-2,181},
        {632,-2,345},
        {-515, -10, -155},
        {215, 12, 291}
    };

    /**
     * eyeOffset exists only after reset, and reset overwrites it with (0, 10, 20), so set offsets
     * after calling reset.
     */
    public void setEyeOffset(float x, float y, float z)
    {
    	eyeOffset.set(x, y, z);
    }

    /**
     * reset leaves this at zero. Its z also fixes how far the eased look point sits from the car
     * horizontally.
     */
    public void setTargetOffset(float x, float y, float z)
    {
    	targetOffset.set(x, y, z);
    }

    /**
     * Updates the camera position and its viewMatrix.
     */
    public void update()
    {
    	// The unzoomed path eases the look point and places the eye rigidly. The zoomed path fixes
    	// the look point and eases only the eye's height.
    	if (!inZoom)
    	{
	        // calculate the eye point
	        cameraPos.set(carMatrix.m03, carMatrix.m13, carMatrix.m23);
	        // Columns 0, 1 and 2 of carMatrix act as the car's local axes and column 3 as its
	        // origin. With the default eyeOffset (0, 10, 20), the eye is origin + 20*col2 +
	        // 10*col1.
	        scratch.set(carMatrix.m02, carMatrix.m12, carMatrix.m22);
	        scratch.scale(eyeOffset.z);
	        cameraPos.addVector(scratch);
	        scratch.set(carMatrix.m00, carMatrix.m10, carMatrix.m20);
	        scratch.scale(eyeOffset.x);
	        cameraPos.addVector(scratch);
	        scratch.set(carMatrix.m01, carMatrix.m11, carMatrix.m21);
	        scratch.scale(eyeOffset.y);
	        cameraPos.addVector(scratch);
	        
	        // calculate the target point
	        target.set(carMatrix.m03, carMatrix.m13, carMatrix.m23);
	        scratch.set(carMatrix.m02, carMatrix.m12, carMatrix.m22);
	        scratch.scale(targetOffset.z);
	        target.addVector(scratch);
	        scratch.set(carMatrix.m00, carMatrix.m10, carMatrix.m20);
	        scratch.scale(targetOffset.x);
	        target.addVector(scratch);
	        scratch.set(carMatrix.m01, carMatrix.m11, carMatrix.m21);
	        scratch.scale(targetOffset.y);
	        target.addVector(scratch);
	        
	        // lerp the target point, really we just want to lerp the height
	        if (smoothed.x == 0 && smoothed.y == 0 && smoothed.z == 0)
	            smoothed.set(target);
	        else
	        {
	            // use different amounts for x-z and y
	            final float blendXZ = .35f;
	            final float blendY = .8f;
	            // Height gets its own weight so vertical motion can be eased differently from
	            // horizontal motion.
	            smoothed.x = crlV4.lerp(blendXZ, smoothed.x, target.x);
	            smoothed.y = crlV4.lerp(blendY, smoothed.y, target.y);
	            smoothed.z = crlV4.lerp(blendXZ, smoothed.z, target.z);

	            // set smoothed target at same distance from car as unsmoothed target
	            scratch.set(smoothed.x - carMatrix.m03, smoothed.z - carMatrix.m23, 0);
	            scratch.normalizeXY();
	            // The horizontal distance becomes |targetOffset.z|. For example, with z = -5 the
	            // look point lies 5 units from the car origin, in the direction of the eased
	            // point, and keeps its eased height.
	            scratch.scaleXY(-targetOffset.z);
	            smoothed.x = carMatrix.m03 + scratch.x;
	            smoothed.z = carMatrix.m23 + scratch.y;
	        }
	        // update the camera eye
	        eyePos.set(cameraPos);
    	}
    	else
    	{
    		// in zoom
	        // calculate the target point
	        smoothed.set(carMatrix.m03, carMatrix.m13 + 1.75f, carMatrix.m23);
	        // While zoomed, the look-at point is 1.75 above the car origin and 2.5 along column 2 of
	        // carMatrix. The eye sits 10 further along that column, and only its height is eased
	        // toward smoothed.y + m12 * 20.
	        smoothed.addComponents(carMatrix.m02 * 2.5f, 0, carMatrix.m22 * 2.5f);
	        
	        // calculate the eye point
	        eyePos.x = smoothed.x + carMatrix.m02 * 10.0f;
	        eyePos.z = smoothed.z + carMatrix.m22 * 10.0f;
	        eyePos.y = crlV4.lerp(0.35f, eyePos.y, smoothed.y + carMatrix.m12 * 20.0f);
    	}

        // calculate the up vector
        if (false)
        {
            if (up.x > -0.000001f && up.x < 0.000001f)
                up.x = 0;
            if (up.z > -0.000001f && up.z < 0.000001f)
                up.z = 0;
            up.x *= 0.8f;
            up.z *= 0.8f;
            float angle = car.getNormalizedSpeed() * 1 * car.steerAngle;
            if (angle > -0.000001f && angle < 0.000001f)
                angle = 0;
            if (inZoom)
            	angle = -angle;
            up.x += -carMatrix.m22 * angle;
            up.z += carMatrix.m02 * angle;
        }

        // shake camera
        if (false)
        {
            // add a random factor
            smoothed.addComponents(
                RallyCanvas.random.nextFloat() / 10.0f,
                RallyCanvas.random.nextFloat() / 4.0f,
                RallyCanvas.random.nextFloat() / 10.0f);
        }
        
        // This runs after all easing, so the fixed point also becomes the starting value that the
        // next frame's lerp eases from. lookAt receives smoothed before eyePos.
        if (hasTarget)
        {
        	int index = (AnimatedSprite.race.trackIndex);
        	smoothed.set(positions[index][0], positions[index][1], positions[index][2]);
        }

        // update the view matrix
        crlM44.lookAt(viewMatrix, smoothed, eyePos, up);
    }

    public void toggleZoom()
    {
    	// Flipping, rather than setting, is why activate and resetView set inZoom to true first:
    	// the toggle then lands on unzoomed.
    	inZoom = !inZoom;
    	
    	// Player2 gets -0.25 when unzoomed and -0.15 when zoomed.
    	Player2.setOffsetY(!inZoom ? -0.25f : -0.15f);
    }

    /**
     * Drops a vertical line through line0 onto the triangle's x-z footprint and returns true if it
     * falls inside or on an edge. Only x and z of the vertices are read.
     */
    public static boolean intersectTriangle(
        crlV4 line0,
        crlV4 p0,
        crlV4 p1,
        crlV4 p2,
        crlV4 result)
    {
        // edges of the triangle in the x-z plane
        float edge1X = p1.x - p0.x;
        float edge1Z = p1.z - p0.z;
        float edge2X = p2.x - p0.x;
        float edge2Z = p2.z - p0.z;
        float normalY = edge1Z * edge2X - edge1X * edge2Z;

        // intersect a vertical line through line0 with the plane
        float distTop = -1000.0f * normalY;
        float distBottom = 1000.0f * normalY;
        float denom = distBottom - distTop;
        // distTop equals -distBottom, so the numerator for y cancels: result is always (line0.x,
        // 0, line0.z). When normalY is zero, denom is zero and the components become NaN.
        result.x = (line0.x * distBottom - line0.x * distTop) / denom;
        result.y = (-1000.0f * distBottom - 1000.0f * distTop) / denom;
        result.z = (line0.z * distBottom - line0.z * distTop) / denom;
        
        // check if the point in within the triangle
        if (!(-(edge2Z * normalY) * (result.x - p0.x) + edge2X * normalY * (result.z - p0.z) < 0.0f))
        {
            // Each side value is multiplied by normalY, so the test works for either winding. For
            // edge p0 to p2, vertex p1 itself scores normalY squared, so the interior side is
            // never negative.
            float side2X = (p1.x - p2.x) * normalY;
            if (!(-((p1.z - p2.z) * normalY) * (result.x - p2.x) + side2X * (result.z - p2.z) < 0.0f))
            {
                float side3X = (p0.x - p1.x) * normalY;
                if (!(-((p0.z - p1.z) * normalY) * (result.x - p1.x) + side3X * (result.z - p1.z) < 0.0f))
                    return true;
            }
        }
        // Reached as soon as any one edge test puts the point outside.
        return false;
    }

    /**
     * Same test as intersectTriangle, but against the real 3D plane, so result.y is the triangle's
     * height under line0.
     */
    public static boolean intersectTriangleClamped(
        crlV4 line0,
        crlV4 p0,
        crlV4 p1,
        crlV4 p2,
        crlV4 result)
    {
        // calculate the normal of the plane
        float edge1X = p1.x - p0.x;
        float edge1Y = p1.y - p0.y;
        float edge1Z = p1.z - p0.z;
        float edge2X = p2.x - p0.x;
        float edge2Y = p2.y - p0.y;
        // The components of edge1 x edge2 are computed out of order; x, y and z are all present.
        float normalZ = edge2Y * edge1X - edge1Y * edge2X;
        float edge2Z = p2.z - p0.z;
        float normalY = edge1Z * edge2X - edge2Z * edge1X;
        float normalX = edge1Y * edge2Z - edge1Z * edge2Y;

        // signed distances of both ends of a vertical line through line0
        float toLineX = line0.x - p0.x;
        float toLineY = line0.y - p0.y + 1000.0f;
        float toLineZ = line0.z - p0.z;
        // Signed plane distances (scaled by the normal's length) of the points 1000 above and 1000
        // below line0.
        float distTop = toLineX * normalX + toLineY * normalY + toLineZ * normalZ;
        float distBottom = toLineX * normalX + (toLineY - 2000.0f) * normalY + toLineZ * normalZ;
        // denom works out to 2000*normalY. Example: p0 (0,5,0), p1 (1,5,0), p2 (0,5,1) and line0
        // (0.2,50,0.2) give normal (0,-1,0), distTop -1045, distBottom 955, denom -2000 and
        // result.y 5.
        float denom = distTop - distBottom;
        result.x = crlV4.zeroIfTiny((line0.x * distTop - line0.x * distBottom) / denom);
        result.y = crlV4.zeroIfTiny(((line0.y - 1000.0f) * distTop - (line0.y + 1000.0f) * distBottom) / denom);
        result.z = crlV4.zeroIfTiny((line0.z * distTop - line0.z * distBottom) / denom);
        
        // check if the point in within the triangle
        if (!((edge2Y * normalZ - edge2Z * normalY) * (result.x - p0.x) + (edge2Z * normalX - edge2X * normalZ) * (result.y - p0.y)
                + (edge2X * normalY - edge2Y * normalX) * (result.z - p0.z) < 0.0f))
        {
            // Each edge is crossed with the normal to get an in-plane inward test. For the first
            // edge, p1 scores the squared length of the normal, so either winding works.
            float side2X = p1.x - p2.x;
            float side2Y = p1.y - p2.y;
            float side2Z = p1.z - p2.z;
            if (!((side2Y * normalZ - side2Z * normalY) * (result.x - p2.x) + (side2Z * normalX - side2X * normalZ) * (result.y - p2.y)
                    + (side2X * normalY - side2Y * normalX) * (result.z - p2.z) < 0.0f))
            {
                float side3X = p0.x - p1.x;
                float side3Y = p0.y - p1.y;
                float side3Z = p0.z - p1.z;
                if (!((side3Y * normalZ - side3Z * normalY) * (result.x - p1.x) + (side3Z * normalX - side3X * normalZ) * (result.y - p1.y)
                        + (side3X * normalY - side3Y * normalX) * (result.z - p1.z) < 0.0f))
                    return true;
            }
        }
        return false;
    }

    public SpawnCamera()
    {
    }

    public SpawnCamera(boolean flag)
    {
        this();
    }

    /**
     * Separating axis test for two oriented boxes.
     */
    public static boolean overlaps(Transform2 a, Transform2 b)
    {
        // Each M row is one of a's axes (a column of a), and m does the same for b.
        final float M00 = a.m00;
        final float M01 = a.m10;
        final float M02 = a.m20;
        final float M10 = a.m01;
        final float M11 = a.m11;
        final float M12 = a.m21;
        final float M20 = a.m02;
        final float M21 = a.m12;
        final float M22 = a.m22;
        final float m00 = b.m00;
        final float m01 = b.m10;
        final float m02 = b.m20;
        final float m10 = b.m01;
        final float m11 = b.m11;
        final float m12 = b.m21;
        final float m20 = b.m02;
        final float m21 = b.m12;
        final float m22 = b.m22;

        // T_ij is the dot product of a's axis i with b's axis j.
        final float T00 = M00 * m00 + M01 * m01 + M02 * m02;
        final float aX = a.extentX;
        final float aY = a.extentY;
        final float aZ = a.extentZ;
        final float bX = b.extentX;
        final float bY = b.extentY;
        final float bZ = b.extentZ;
        final float dx = b.m03 - a.m03;
        final float dy = b.m13 - a.m13;
        final float T01 = M00 * m10 + M01 * m11 + M02 * m12;
        final float T02 = M00 * m20 + M01 * m21 + M02 * m22;
        final float dz = b.m23 - a.m23;

        // translation expressed along a's axes
        final float t2 = dx * M20 + dy * M21 + dz * M22;
        final float t0 = dx * M00 + dy * M01 + dz * M02;
        final float t1 = dx * M10 + dy * M11 + dz * M12;

        // Adding 0.1 widens every projection. For two aligned boxes with extents 1, abs00 is 1.1
        // and abs01 and abs02 are 0.1, so x separation needs |t0| > 2.3 rather than 2.
        final float abs00 = Math.abs(T00) + 1e-1f;
        final float abs01 = Math.abs(T01) + 1e-1f;
        final float abs02 = Math.abs(T02) + 1e-1f;
        if (Math.abs(t0) > aX + bX * abs00 + bY * abs01 + bZ * abs02) return false;

        final float T12 = M10 * m20 + M11 * m21 + M12 * m22;
        final float T11 = M10 * m10 + M11 * m11 + M12 * m12;
        final float T10 = M10 * m00 + M11 * m01 + M12 * m02;
        final float abs10 = Math.abs(T10) + 1e-1f;
        final float abs11 = Math.abs(T11) + 1e-1f;
        final float abs12 = Math.abs(T12) + 1e-1f;
        if (Math.abs(t1) > aY + bX * abs10 + bY * abs11 + bZ * abs12) return false;

        final float T20 = M20 * m00 + M21 * m01 + M22 * m02;
        final float T22 = M20 * m20 + M21 * m21 + M22 * m22;
        final float T21 = M20 * m10 + M21 * m11 + M22 * m12;
        final float abs20 = Math.abs(T20) + 1e-1f;
        final float abs21 = Math.abs(T21) + 1e-1f;
        final float abs22 = Math.abs(T22) + 1e-1f;
        if (Math.abs(t2) > aZ + bX * abs20 + bY * abs21 + bZ * abs22) return false;

        // axes of b
        if (Math.abs(t0 * T00 + t1 * T10 + t2 * T20) > aX * abs00 + aY * abs10 + aZ * abs20 + bX) return false;
        // These three tests use b's axes: t projected onto b's axis j is the sum of t_i * T_ij.
        if (Math.abs(t0 * T01 + t1 * T11 + t2 * T21) > aX * abs01 + aY * abs11 + aZ * abs21 + bY) return false;
        if (Math.abs(t0 * T02 + t1 * T12 + t2 * T22) > aX * abs02 + aY * abs12 + aZ * abs22 + bZ) return false;

        // cross products of the axes
        if (Math.abs(t2 * T10 - t1 * T20) > aY * abs20 + aZ * abs10 + bY * abs02 + bZ * abs01) return false;
        // These nine tests and the one before them use the axes a_i x b_j. Each side is built from
        // the T terms that project both boxes onto that axis.
        if (Math.abs(t2 * T11 - t1 * T21) > aY * abs21 + aZ * abs11 + bX * abs02 + bZ * abs00) return false;
        if (Math.abs(t2 * T12 - t1 * T22) > aY * abs22 + aZ * abs12 + bX * abs01 + bY * abs00) return false;
        if (Math.abs(t0 * T20 - t2 * T00) > aX * abs20 + aZ * abs00 + bY * abs12 + bZ * abs11) return false;
        if (Math.abs(t0 * T21 - t2 * T01) > aX * abs21 + aZ * abs01 + bX * abs12 + bZ * abs10) return false;
        if (Math.abs(t0 * T22 - t2 * T02) > aX * abs22 + aZ * abs02 + bX * abs11 + bY * abs10) return false;
        if (Math.abs(t1 * T00 - t0 * T10) > aX * abs10 + aY * abs00 + bY * abs22 + bZ * abs21) return false;
        if (Math.abs(t1 * T01 - t0 * T11) > aX * abs11 + aY * abs01 + bX * abs22 + bZ * abs20) return false;
        if (Math.abs(t1 * T02 - t0 * T12) > aX * abs12 + aY * abs02 + bX * abs21 + bY * abs20) return false;

        // True only after all fifteen axes fail to separate, and the 0.1 margin makes this lean
        // toward overlap.
        return true;
    }

    /**
     * Releases the references held by this camera.
     */
    public void refresh()
    {
        // Afterwards update and the offset setters fail on null, until reset and setCar are called
        // again.
        carMatrix = null;
        eyePos = null;
        eyeOffset = scratch = smoothed = targetOffset = up =  null;
        car = null;
    }

    // update the camera to follow the given car's body
    public void setCar(Car car)
    {
        // The matrix is kept by reference, so each update reads the car's current transform from
        // it.
        this.car = car;
        carMatrix = car.matrix;
    }

    public void activate()
    {
    	// Pins the look point to the track's fixed entry in positions and ends unzoomed with
    	// Player2 at -0.25.
    	hasTarget = true;
    	inZoom = true;
    	toggleZoom();
    }

    public void resetView()
    {
        // The zero vector makes the next unzoomed update snap smoothed to the target instead of
        // easing toward it.
        smoothed.set(0, 0, 0);
        hasTarget = false;
        inZoom = true;
        toggleZoom();
    }

    public void reset()
    {
        // Fresh vectors discard any earlier offsets. up starts as world y, and resetView then
        // clears the target and leaves the camera unzoomed.
        eyePos = new crlV4();
        eyeOffset = new crlV4(0, 10, 20);
        smoothed = new crlV4();
        target = new crlV4();
        cameraPos = new crlV4();
        targetOffset = new crlV4();
        scratch = new crlV4();
        up = new crlV4(0, 1, 0);
        resetView();
    }
}
