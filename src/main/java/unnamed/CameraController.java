/*
 * Builds a view matrix for a camera that follows an attached car, and also offers static geometry
 * tests: a point in a triangle seen from above, a vertical line against a triangle, and two
 * oriented boxes overlapping. initialize allocates the working vectors, attachCar supplies the
 * car's matrix, and each apply call works out an eye point (smoothedPos) and a look point
 * (lookCenter) from that matrix, in either chase or zoomed mode. apply then hands both points,
 * with upVector, to crlM44.lookAt to fill viewMatrix. toggleZoom, resetView and followTarget
 * change only the isZoomed and useFixedTarget flags that apply reads.
 */
package unnamed;

import Coral.Math.Float.crlM44;
import Coral.Math.Float.crlV4;

public class CameraController extends ModelBinder
{
	/**
	 * apply writes the lookAt result here; nothing in this class allocates it, so it must be
	 * assigned before apply.
	 */
	public float[] viewMatrix;
	public crlV4 position;
	public crlV4 lookCenter;
	/**
	 * This is an offset in the car's own axes, with the components swapped: apply scales the car's
	 * x axis by z, its y axis by x and its z axis by y. initialize sets it to (0, 10, 20).
	 */
	private crlV4 cameraPos;
	/**
	 * This uses the same axis mapping as cameraPos, to place lookTarget. Its z also sets the chase
	 * distance, because apply rescales the eye's horizontal offset by -targetPos.z.
	 */
	private crlV4 targetPos;
	private crlV4 upVector;
	/**
	 * This is the eye point given to lookAt; all zeros means unset.
	 */
	private crlV4 smoothedPos;
	private crlV4 lookTarget;
	/**
	 * apply reuses this as scratch space, so its value between calls means nothing.
	 */
	private crlV4 tempVec;
	private crlM44 carMatrix;
	private Car car;
	private boolean isZoomed;
	private boolean useFixedTarget;
	
	/**
	 * These are nine fixed eye positions; apply picks one by Game.state.index when useFixedTarget
	 * is set, so that index must be between 0 and 8.
	 */
	private static final float[][] ANCHORS = {
		{-270f, -2f, -100f},
		{481f, -2f, 366f},
		{-301f, -2f, -52f},
		{-572f, -5f, -63f},
		{-419f, 16f, 363f},
		{-511f, -2f, 181f},
		{632f, -2f, 345f},
		{-515f, -10f, -155f},
		{215f, 12f, 291f}
	};

	public CameraController() {}

	/**
	 * The flag is never read, so this acts as the no-argument constructor.
	 */
	public CameraController(boolean ignored) {
		this();
	}

	// Tests whether the point lies inside the triangle when both are seen from above (XZ plane).
	public static boolean intersectsTriangle(crlV4 p, crlV4 a, crlV4 b, crlV4 c, crlV4 out)
	{
		float edge1x = b.x - a.x;
		float edge1z = b.z - a.z;
		float edge2x = c.x - a.x;
		float edge2z = c.z - a.z;
		// ny is the Y component of edge1 × edge2, and its sign gives the winding as seen from
		// above. Each edge test is multiplied by ny, so either winding works.
		float ny = edge1z * edge2x - edge1x * edge2z;
		float e = -1000f * ny;
		float f = 1000f * ny;
		// denom is 2000·ny, so out becomes (p.x, 0, p.z) whenever ny is nonzero, and p.y never
		// matters.
		float denom = f - e;
		out.x = (p.x * f - p.x * e) / denom;
		out.y = (-1000f * f - 1000f * e) / denom;
		out.z = (p.z * f - p.z * e) / denom;
		// i1 equals ny² when out = b, so i1 ≥ 0 means out is on b's side of edge a–c. i2 checks
		// a's side of c–b and i3 checks c's side of b–a. Zero passes, so edges and corners count
		// as inside. Example: a=(0,0,0), b=(0,0,1), c=(1,0,0), p=(0.2,·,0.2) gives ny=1 and
		// i1=0.2, i2=0.6, i3=0.2, so the result is true.
		float i1 = -(edge2z * ny) * (out.x - a.x) + edge2x * ny * (out.z - a.z);
		if (i1 < 0) return false;
		float i2 = -((b.z - c.z) * ny) * (out.x - c.x) + (b.x - c.x) * ny * (out.z - c.z);
		if (i2 < 0) return false;
		float i3 = -((a.z - b.z) * ny) * (out.x - b.x) + (a.x - b.x) * ny * (out.z - b.z);
		if (i3 < 0) return false;
		else return true;
	}
	
	// Intersects a vertical line through the point with the triangle's plane and tests whether the hit lies inside the triangle.
	public static boolean intersectsTriangleAlt(crlV4 p, crlV4 a, crlV4 b, crlV4 c, crlV4 out)
	{
		float edge1x = b.x - a.x;
		float edge1y = b.y - a.y;
		float edge1z = b.z - a.z;
		float edge2x = c.x - a.x;
		float edge2y = c.y - a.y;
		float edge2z = c.z - a.z;
		// sn is edge1 × edge2, the triangle's normal.
		float snx = edge1y * edge2z - edge1z * edge2y;
		float sny = edge1z * edge2x - edge2z * edge1x;
		float snz = edge2y * edge1x - edge1y * edge2x;
		float dx = p.x - a.x;
		float dy = p.y - a.y + 1000f;
		float dz = p.z - a.z;
		// e and f are sn·(point − a) at the ends p.y−1000 and p.y+1000, and (bottom·f − top·e)/(f
		// − e) is where that line crosses the plane. f − e equals 2000·sny, so the triangle must
		// not stand vertical. The hit is not limited to that 2000-unit span.
		float e = dx * snx + (dy - 2000f) * sny + dz * snz;
		float f = dx * snx + dy * sny + dz * snz;
		out.x = crlV4.zeroIfTiny((p.x * f - p.x * e) / (f - e));
		out.y = crlV4.zeroIfTiny(((p.y - 1000f) * f - (p.y + 1000f) * e) / (f - e));
		out.z = crlV4.zeroIfTiny((p.z * f - p.z * e) / (f - e));
		// e2 × sn lies in the plane, and i1 equals |sn|² when out = b, so i1 ≥ 0 means out is on
		// b's side of edge a–c. i2 and i3 repeat this for edges c→b and b→a.
		float i1 = (edge2y * snz - edge2z * sny) * (out.x - a.x) + (edge2z * snx - edge2x * snz) * (out.y - a.y) + (edge2x * sny - edge2y * snx) * (out.z - a.z);
		if (i1 < 0) return false;
		float edge3x = b.x - c.x;
		float edge3y = b.y - c.y;
		float edge3z = b.z - c.z;
		float i2 = (edge3y * snz - edge3z * sny) * (out.x - c.x) + (edge3z * snx - edge3x * snz) * (out.y - c.y) + (edge3x * sny - edge3y * snx) * (out.z - c.z);
		if (i2 < 0) return false;
		float edge4x = a.x - b.x;
		float edge4y = a.y - b.y;
		float edge4z = a.z - b.z;
		float i3 = (edge4y * snz - edge4z * sny) * (out.x - b.x) + (edge4z * snx - edge4x * snz) * (out.y - b.y) + (edge4x * sny - edge4y * snx) * (out.z - b.z);
		if (i3 < 0) return false;
		else return true;
	}
	
	// Separating axis test for two oriented boxes.
	public static boolean overlaps(Transform2 t1, Transform2 t2)
    { 
    	// The formulas need each box's three axes to be unit length and perpendicular. Each extent
    	// acts as a half-size, meaning the reach from pos along that axis.
    	float t1A0x = t1.axis0X;
    	float t1A0y = t1.axis0Y;
    	float t1A0z = t1.axis0Z;
    	float t1A1x = t1.axis1X;
    	float t1A1y = t1.axis1Y;
    	float t1A1z = t1.axis1Z;
    	float t1A2x = t1.axis2X;
    	float t1A2y = t1.axis2Y;
    	float t1A2z = t1.axis2Z;
    	
    	float t2A0x = t2.axis0X;
    	float t2A0y = t2.axis0Y;
    	float t2A0z = t2.axis0Z;
    	float t2A1x = t2.axis1X;
    	float t2A1y = t2.axis1Y;
    	float t2A1z = t2.axis1Z;
    	float t2A2x = t2.axis2X;
    	float t2A2y = t2.axis2Y;
    	float t2A2z = t2.axis2Z;
        float t1X = t1.extentX;
        float t1Y = t1.extentY;
        float t1Z = t1.extentZ;

	    float t2X = t2.extentX;
        float t2Y = t2.extentY;
        float t2Z = t2.extentZ;

        // dij is t1's axis i dotted with t2's axis j, which is the rotation between the two
        // frames.
        float d00 = t1A0x * t2A0x + t1A0y * t2A0y + t1A0z * t2A0z;
        float d01 = t1A0x * t2A1x + t1A0y * t2A1y + t1A0z * t2A1z;
        float d02 = t1A0x * t2A2x + t1A0y * t2A2y + t1A0z * t2A2z;

        float d10 = t1A1x * t2A0x + t1A1y * t2A0y + t1A1z * t2A0z;
        float d11 = t1A1x * t2A1x + t1A1y * t2A1y + t1A1z * t2A1z;
        float d12 = t1A1x * t2A2x + t1A1y * t2A2y + t1A1z * t2A2z;

        float d20 = t1A2x * t2A0x + t1A2y * t2A0y + t1A2z * t2A0z;
        float d21 = t1A2x * t2A1x + t1A2y * t2A1y + t1A2z * t2A1z;
        float d22 = t1A2x * t2A2x + t1A2y * t2A2y + t1A2z * t2A2z;

        // absolute rotation terms, padded with a small epsilon
        float abs00 = Math.abs(d00) + 0.1f;
        float abs01 = Math.abs(d01) + 0.1f;
        float abs02 = Math.abs(d02) + 0.1f;
        float abs10 = Math.abs(d10) + 0.1f;
        float abs11 = Math.abs(d11) + 0.1f;
        float abs12 = Math.abs(d12) + 0.1f;
        float abs20 = Math.abs(d20) + 0.1f;
        float abs21 = Math.abs(d21) + 0.1f;
        float abs22 = Math.abs(d22) + 0.1f;

        // dt is the offset between the box centres, expressed in t1's frame.
        float dt0 = (t2.posX - t1.posX) * t1A0x + (t2.posY - t1.posY) * t1A0y + (t2.posZ - t1.posZ) * t1A0z;
        float dt1 = (t2.posX - t1.posX) * t1A1x + (t2.posY - t1.posY) * t1A1y + (t2.posZ - t1.posZ) * t1A1z;
        float dt2 = (t2.posX - t1.posX) * t1A2x + (t2.posY - t1.posY) * t1A2y + (t2.posZ - t1.posZ) * t1A2z;
        
        // These tests use t1's axes as separating axes.
        if (Math.abs(dt0) > t1X + t2X * abs00 + t2Y * abs01 + t2Z * abs02) return false;
        if (Math.abs(dt1) > t1Y + t2X * abs10 + t2Y * abs11 + t2Z * abs12) return false;
        if (Math.abs(dt2) > t1Z + t2X * abs20 + t2Y * abs21 + t2Z * abs22) return false;
        
        // These tests use t2's axes as separating axes.
        if (Math.abs(dt0 * d00 + dt1 * d10 + dt2 * d20) > t1X * abs00 + t1Y * abs10 + t1Z * abs20 + t2X) return false;
        if (Math.abs(dt0 * d01 + dt1 * d11 + dt2 * d21) > t1X * abs01 + t1Y * abs11 + t1Z * abs21 + t2Y) return false;
        if (Math.abs(dt0 * d02 + dt1 * d12 + dt2 * d22) > t1X * abs02 + t1Y * abs12 + t1Z * abs22 + t2Z) return false;

        // These nine tests use the cross products of t1's axis i with t2's axis j.
        if (Math.abs(dt2 * d10 - dt1 * d20) > t1Y * abs20 + t1Z * abs10 + t2Y * abs02 + t2Z * abs01) return false;
        if (Math.abs(dt2 * d11 - dt1 * d21) > t1Y * abs21 + t1Z * abs11 + t2X * abs02 + t2Z * abs00) return false;
        if (Math.abs(dt2 * d12 - dt1 * d22) > t1Y * abs22 + t1Z * abs12 + t2X * abs01 + t2Y * abs00) return false;
        
        if (Math.abs(dt0 * d20 - dt2 * d00) > t1X * abs20 + t1Z * abs00 + t2Y * abs12 + t2Z * abs11) return false;
        if (Math.abs(dt0 * d21 - dt2 * d01) > t1X * abs21 + t1Z * abs01 + t2X * abs12 + t2Z * abs10) return false;
        if (Math.abs(dt0 * d22 - dt2 * d02) > t1X * abs22 + t1Z * abs02 + t2X * abs11 + t2Y * abs10) return false;

        if (Math.abs(dt1 * d00 - dt0 * d10) > t1X * abs10 + t1Y * abs00 + t2Y * abs22 + t2Z * abs21) return false;
        if (Math.abs(dt1 * d01 - dt0 * d11) > t1X * abs11 + t1Y * abs01 + t2X * abs22 + t2Z * abs20) return false;
        if (Math.abs(dt1 * d02 - dt0 * d12) > t1X * abs12 + t1Y * abs02 + t2X * abs21 + t2Y * abs20) return false;

        return true;
    }
	
	public void toggleZoom()
	{
		isZoomed = !isZoomed;
		// The volume is −0.15 when zoomed and −0.25 otherwise.
		AudioSceneController.setVolume(isZoomed ? -0.15f : -0.25f);
	}
	
	public void resetView()
	{
		// initialize must run first. Clearing smoothedPos makes the next chase frame snap to its
		// target. Setting isZoomed before toggleZoom always leaves the camera unzoomed.
		smoothedPos.set(0, 0, 0);
		useFixedTarget = false;
		isZoomed = true;
		toggleZoom();
	}
	
	public void followTarget()
	{
		useFixedTarget = true;
		isZoomed = true;
		// Like resetView, this ends unzoomed, but it keeps smoothedPos.
		toggleZoom();
	}
	
	public void reset()
	{
		// After this, initialize and attachCar must run again before apply, resetView or either
		// setter.
		car = null;
		carMatrix = null;
		targetPos = smoothedPos = tempVec = cameraPos = lookCenter = upVector = null;
	}
	
	public void initialize() {
		lookCenter = new crlV4();
		cameraPos = new crlV4(0.0f, 10.0f, 20.0f);
		smoothedPos = new crlV4();
		lookTarget = new crlV4();
		position = new crlV4();
		targetPos = new crlV4();
		tempVec = new crlV4();
		upVector = new crlV4(0.0f, 1.0f, 0.0f);
		// resetView needs smoothedPos, so it runs after the allocations.
		resetView();
	}

	public void setCameraPos(float x, float y, float z) {
		this.cameraPos.set(x, y, z);
	}

	public void setTarget(float x, float y, float z) {
		this.targetPos.set(x, y, z);
	}

	/**
	 * attachCar must have run first, because both modes read carMatrix.
	 */
	public void apply() {
		
		if (!this.isZoomed) {
			
			// In chase mode, position and lookTarget are the car position plus axis offsets taken
			// from cameraPos and targetPos.
			this.position.set(this.carMatrix.posX, this.carMatrix.posY, this.carMatrix.posZ);
			this.tempVec.set(this.carMatrix.xAxisX, this.carMatrix.xAxisY, this.carMatrix.xAxisZ);
			this.tempVec.scale(this.cameraPos.z);
			this.position.addVector(this.tempVec);
			this.tempVec.set(this.carMatrix.yAxisX, this.carMatrix.yAxisY, this.carMatrix.yAxisZ);
			this.tempVec.scale(this.cameraPos.x);
			this.position.addVector(this.tempVec);
			this.tempVec.set(this.carMatrix.zAxisX, this.carMatrix.zAxisY, this.carMatrix.zAxisZ);
			this.tempVec.scale(this.cameraPos.y);
			this.position.addVector(this.tempVec);
			
			this.lookTarget.set(this.carMatrix.posX, this.carMatrix.posY, this.carMatrix.posZ);
			this.tempVec.set(this.carMatrix.xAxisX, this.carMatrix.xAxisY, this.carMatrix.xAxisZ);
			this.tempVec.scale(this.targetPos.z);
			this.lookTarget.addVector(this.tempVec);
			this.tempVec.set(this.carMatrix.yAxisX, this.carMatrix.yAxisY, this.carMatrix.yAxisZ);
			this.tempVec.scale(this.targetPos.x);
			this.lookTarget.addVector(this.tempVec);
			this.tempVec.set(this.carMatrix.zAxisX, this.carMatrix.zAxisY, this.carMatrix.zAxisZ);
			this.tempVec.scale(this.targetPos.y);
			this.lookTarget.addVector(this.tempVec);
			
			// Horizontal and vertical motion use separate blend factors, which crlV4.lerp applies
			// per component.
			float blendXZ = 0.35f;
			float blendY = 0.80f;
			
			// An all-zero smoothed position means unset, because resetView clears it. The first frame
			// then snaps to the target instead of sliding in from the origin.
			if (this.smoothedPos.x == 0f && this.smoothedPos.y == 0f && this.smoothedPos.z == 0f) {
				this.smoothedPos.set(this.lookTarget);	
			}
			else {
				
				this.smoothedPos.x = crlV4.lerp(blendXZ, this.smoothedPos.x, this.lookTarget.x);
				this.smoothedPos.y = crlV4.lerp(blendY, this.smoothedPos.y, this.lookTarget.y);
				this.smoothedPos.z = crlV4.lerp(blendXZ, this.smoothedPos.z, this.lookTarget.z);
				// The horizontal offset of the eye from the car is held in tempVec's x and y.
				// Rescaling it by -targetPos.z keeps the eye's bearing around the car but fixes
				// its distance. For example, if targetPos.z is −6 and normalizeXY yields unit
				// length, the eye ends 6 units away. Y keeps its smoothed value.
				this.tempVec.set(this.smoothedPos.x - this.carMatrix.posX, this.smoothedPos.z - this.carMatrix.posZ, 0f);
				this.tempVec.normalizeXY();
				this.tempVec.scaleXY(-this.targetPos.z);
				this.smoothedPos.x = this.carMatrix.posX + this.tempVec.x;
				this.smoothedPos.z = this.carMatrix.posZ + this.tempVec.y;
			}
			
			this.lookCenter.set(this.position);
		}
		else  {
			
			// In zoomed mode, the eye sits 1.75 above the car and 2.5 along its x axis in XZ.
			// lookCenter lies 10 units further along that axis. Its Y is blended toward a point 20
			// units along the axis, which eases pitch changes.
			this.smoothedPos.set(this.carMatrix.posX, this.carMatrix.posY + 1.75f, this.carMatrix.posZ);
			this.smoothedPos.addComponents(this.carMatrix.xAxisX * 2.5f, 0, this.carMatrix.xAxisZ * 2.5f);
			this.lookCenter.x = this.smoothedPos.x + this.carMatrix.xAxisX * 10f;
			this.lookCenter.z = this.smoothedPos.z + this.carMatrix.xAxisZ * 10f;
			
		    float targetY = this.smoothedPos.y + this.carMatrix.xAxisY * 20f;
		    
		    float blendY = 0.35f;
		    
		    this.lookCenter.y = crlV4.lerp(blendY, this.lookCenter.y, targetY);
		    
		}
		
		boolean enableCarTilt = false;
		
		if (enableCarTilt) {
			
			if (this.upVector.x > -0.000001f && this.upVector.x < 0.000001f)
		    	this.upVector.x = 0f;
		    
		    if (this.upVector.z > -0.000001f && this.upVector.z < 0.000001f)
		    	this.upVector.z = 0f;
		    
		    this.upVector.x *= 0.8f;
		    this.upVector.z *= 0.8f;
		    float speedRatio = car.getNormalizedSpeed();
		    float angle = car.steerAngle * speedRatio * 1f;
		    
		    if (angle > -0.000001f && angle < 0.000001f)
		    	angle = 0;
		    
		    if (this.isZoomed)
		    	angle = -angle;
		    
		    this.upVector.x += -this.carMatrix.xAxisZ * angle;
		    this.upVector.z += this.carMatrix.xAxisX * angle;
		    
		}
		
		boolean enableCamShake = false;
		
		if (enableCamShake) {
			
			float camShakeX = RallyCanvas.random.nextFloat() / 10f;
			float camShakeY = RallyCanvas.random.nextFloat() / 4f;
			float camShakeZ = RallyCanvas.random.nextFloat() / 10f;
			
			this.smoothedPos.addComponents(camShakeX, camShakeY, camShakeZ);
					
		}
		
		// This overrides either mode's eye with an ANCHORS row while keeping lookCenter.
		if (this.useFixedTarget) {
			
			this.smoothedPos.set(CameraController.ANCHORS[Game.state.index][0], CameraController.ANCHORS[Game.state.index][1], CameraController.ANCHORS[Game.state.index][2]);
			
		}
		
		// This must come last so it sees any anchor override.
		crlM44.lookAt(this.viewMatrix, this.smoothedPos, this.lookCenter, this.upVector);
	}

	public void attachCar(Car car) {
		this.car = car;
		// This keeps the car's matrix object itself rather than a copy, so each apply reads the
		// car's current pose.
		this.carMatrix = car.matrix;
	}

}
