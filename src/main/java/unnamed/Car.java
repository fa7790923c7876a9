/*
 * Simulates one car on a track made of segments. AnimatedSprite.track supplies two edge vertices
 * per segment in edgeVerts, plus a vertex and a normal per segment, and update moves the car
 * across them frame by frame. The expected call order is initialize, configure, reset, then update
 * once per frame; initialize allocates the matrix, position, transform and velocity objects that
 * the others use. update turns throttle and brake into a scalar speed, blends it into velocity
 * through the road-dependent grip, and integrates position and steering; a collision pass then
 * repeats until the car settles inside its segment and is fitted to the road. Events found on
 * entering a segment go to every listener in audioQueue, and this car hears type 3 events itself,
 * which set roadIndex for grip and slide sound.
 */
package unnamed;

import Coral.Math.Float.crlM44;
import Coral.Math.Float.crlV4;

public final class Car implements MessageListener {
    /**
     * Twice segment: the index of the segment's first edge vertex in edgeVerts, set by
     * loadSegment.
     */
    public int quadIndex;
    /**
     * segLeft and segRight are edgeVerts[quadIndex] and [quadIndex + 1]; nextLeft and nextRight
     * are the following pair, or entries 0 and 1 when that pair would pass stripLength.
     */
    private crlV4 segLeft;
    private crlV4 segRight;
    private crlV4 nextLeft;
    private crlV4 nextRight;
    /**
     * Current segment, kept in 0..segmentCount-1 by update's wrap logic; loadSegment must be
     * called after changing it so the edge vertices match.
     */
    public int segment;
    /**
     * Segment behind the current one; update moves back to it when the player drives backwards.
     */
    public int prevSegment;
    /**
     * Segment whose events were last dispatched; -1 makes the first settled pass after initialize
     * or reset dispatch again.
     */
    private int lastSegment;
    /**
     * 1 / (carTable[carType][8] * 0.447), set in configure; turns forwardSpeed into the 0..1 range
     * of getNormalizedSpeed.
     */
    private float invScale;
    /**
     * Length of velocity after the latest update.
     */
    public float forwardSpeed;
    private float turnRadius;
    private float halfTrack;
    private float halfBase;
    public float speedLimit;
    public float steerAngle;
    /**
     * Scalar drive speed from the engine, drag and brake forces; update clamps it at zero and cuts
     * it on wall hits.
     */
    public float speed;
    private float dragCoef;
    private float rollCoef;
    private float engineGain;
    public float throttle;
    public float brake;
    /**
     * Dot of the unit negated drive vector from the previous frame with the segment normal; its
     * absolute value scales speed on a wall hit.
     */
    public float alignment;
    /**
     * Blend factor in 0..1: each frame velocity keeps (1 - gripFactor) of the last velocity and
     * gains speed * gripFactor along the heading.
     */
    public float gripFactor;
    /**
     * Drive vector of the frame, speed * gripFactor along the z axis; the next update reads it
     * negated for alignment.
     */
    public float deltaX;
    public float deltaY;
    public float deltaZ;
    /**
     * Dot of the next edge span (nextRight - nextLeft) with the offset from the segment vertex,
     * clamped to -350..350.
     */
    public float lateralPosition;
    public float gripMargin;
    private float maxGrip;
    /**
     * Cached axes of matrix: column 0 is the x axis, column 2 the z axis; loadMatrixState
     * refreshes them after each change to matrix.
     */
    public float xAxisX;
    public float xAxisZ;
    public float zAxisX;
    public float xAxisY;
    public float zAxisY;
    public float zAxisZ;
    /**
     * Set when the collision pass clamped the car back inside the left or right edge; cleared at
     * the start of each pass, and read by low-speed steering in the next frame.
     */
    public boolean hitLeftWall;
    public boolean hitRightWall;
    public crlV4 velocity;
    private crlV4 prevVelocity;
    public crlV4 position;
    /**
     * Receives the upper 3x4 of matrix through storeToTransform, plus the extents from configure.
     */
    public Transform2 transform;
    public crlM44 matrix;
    /**
     * Column of gripTable used for grip, also choosing the slide sound; set from type 3 events in
     * onEvent and must stay in 0..7.
     */
    public short roadIndex;
    public boolean active;
    /**
     * Scratch vectors for the collision pass, reused each frame.
     */
    private crlV4 probePos;
    private crlV4 probeDelta;
    /**
     * 16-float buffer that rotateMatrix fills and hands to matrix.set; slots 12..15 are written
     * only by loadIdentity.
     */
    private float[] matrixData;
    public int racerIndex;
    /**
     * Set at the half-way segment and cleared when a lap is counted, so crossing segment 0 counts
     * a lap only after the car reached half the track.
     */
    public boolean passedHalf;
    public boolean toggle;
    /**
     * Holds the MessageListener objects that receive segment events; initialize adds this car.
     */
    private Player2 audioQueue;
    /**
     * Frames of hard steering at speed for the player; at 10 a sound plays and it drops to -35, so
     * 45 more such frames pass before the next sound.
     */
    private static byte slideTicks;
    /**
     * Shared by all Car instances as the output of probeRoad and intersectTriangle; holds the road
     * point under the car after a settled pass.
     */
    public static crlV4 upVector;
    /**
     * Static, so shared by all cars; only the player's update changes it, but initialize and reset
     * of any car zero it.
     */
    public static int backwardSteps;
    public static crlV4 tmpPos;
    /**
     * Road points found under the four wheels: indexes 0 and 1 at plus and minus halfTrack along
     * the z axis, 2 and 3 at plus and minus halfBase along the x axis.
     */
    public static crlV4[] probes;
    public static boolean[] probeHits;
    /**
     * One-slot array that lets a single event go through the same dispatch loop as a segment's
     * event list.
     */
    private static RecordHeader[] eventBuffer;
    private crlV4 tmpDir;
    private crlV4 force;
    private crlV4 edgeDir;
    private crlV4 drag;
    /**
     * Rows 1 and 2 are row 0 scaled by 0.9 and 0.8; columns follow roadIndex.
     */
    private static final float[][] gripTable = {
        {0.21875F, 0.1875F, 0.15625F, 0.125F, 0.09375F, 0.0625F, 0.0625F, 0.1875F},
        {0.196875F, 0.16875F, 0.140625F, 0.1125F, 0.084375F, 0.05625F, 0.05625F, 0.16875F},
        {0.175F, 0.15F, 0.125F, 0.1F, 0.075F, 0.05F, 0.05F, 0.15F}
    };

    /**
     * Forward speed times invScale, clamped to 1 and with values under 1e-6 snapped to 0. With
     * carTable[carType][8] = 100, invScale is 1 / 44.7, so forwardSpeed 22.35 gives 0.5.
     */
    public final float getNormalizedSpeed() {
        float v = getForwardSpeed() * invScale;
        if (v > 1.0F) {
            return 1.0F;
        }
        return (v < 1.0E-6F) ? 0.0F : v;
    }

    /**
     * Negative values read as zero, since the field is public and writable.
     */
    public final float getForwardSpeed() {
        return (forwardSpeed < 0.0F) ? 0.0F : forwardSpeed;
    }

    /**
     * Counts segments across laps. With 200 segments, on lap 1 before passedHalf is set, segment
     * 195 gives -5, so a car still short of the line sorts behind; on lap 2, segment 10 gives 10 +
     * 200 = 210.
     */
    public final int getRelativeSegment() {
        if (AnimatedSprite.race.currentLaps[racerIndex] == 1 && !passedHalf && segment > AnimatedSprite.track.segmentCount - 10) return segment - AnimatedSprite.track.segmentCount;
        return segment + (AnimatedSprite.race.currentLaps[racerIndex] - 1) * AnimatedSprite.track.segmentCount;
    }

    public Car() {
        active = true;
        passedHalf = true;
        probePos = new crlV4();
        probeDelta = new crlV4();
        tmpDir = new crlV4();
        edgeDir = new crlV4();
    }

    public final void addObserver(MessageListener o) {
        audioQueue.addItem(o);
    }

    /**
     * Near means within 2 segments directly or 3 across the wrap (segDist above segmentCount - 4),
     * and a squared XZ distance under 27.
     */
    public final boolean isNear(Car other) {
        int segDist = Math.abs(segment - other.segment);
        if ((segDist < 3 || segDist > AnimatedSprite.track.segmentCount - 4) && crlV4.distanceSquaredXZ(position, other.position) < 27.0F) {
            return true;
        }
        return false;
    }

    /**
     * Signed segment gap from this car to other, wrapped into about half a lap. With 100 segments,
     * this at 95 and other at 3: 3 - 95 = -92, below -50, so 8 is returned.
     */
    public final int segmentDelta(Car other) {
        int delta = other.segment - segment;
        if (delta > AnimatedSprite.track.segmentCount >> 1) return delta - AnimatedSprite.track.segmentCount;
        if (delta < -(AnimatedSprite.track.segmentCount >> 1)) return delta + AnimatedSprite.track.segmentCount;
        return delta;
    }

    /**
     * Copies the translation column of matrix into position.
     */
    private void syncPositionFromMatrix() {
        position.z = matrix.m23;
        position.y = matrix.m13;
        position.x = matrix.m03;
    }

    /**
     * Update calls this after each change to matrix so applyOffset, the slope term and the wheel
     * probes use the current axes.
     */
    private void loadMatrixState() {
        xAxisX = matrix.m00;
        xAxisY = matrix.m10;
        xAxisZ = matrix.m20;
        zAxisX = matrix.m02;
        zAxisY = matrix.m12;
        zAxisZ = matrix.m22;
    }

    /**
     * Copies rotation and translation but not row 3 of m.
     */
    private void storeToTransform(crlM44 m) {
        transform.m00 = m.m00;
        transform.m10 = m.m10;
        transform.m20 = m.m20;
        transform.m01 = m.m01;
        transform.m11 = m.m11;
        transform.m21 = m.m21;
        transform.m02 = m.m02;
        transform.m12 = m.m12;
        transform.m22 = m.m22;
        transform.m03 = m.m03;
        transform.m13 = m.m13;
        transform.m23 = m.m23;
    }

    /**
     * A type 3 event is a ShortAttribute whose value becomes the new roadIndex; other types are
     * ignored.
     */
    public final void onEvent(RecordHeader event) {
        if (event.getType() == 3) {
            ShortAttribute attribute = (ShortAttribute) event;
            roadIndex = attribute.value;
            new java.lang.StringBuffer().append("id ").append(racerIndex).append(" setting road to ").append(roadIndex).toString();
        }
    }

    /**
     * Writes only the translation of transform; matrix is left as is.
     */
    public final void setOffset(float x, float y, float z) {
        transform.m03 = x;
        transform.m13 = y;
        transform.m23 = z;
    }

    /**
     * Moves the translation in X and Z only: x by scale * zAxisX + offset * zAxisZ, z by scale *
     * xAxisX + offset * xAxisZ, each passed through crlV4.zeroIfNaN. m13 is not changed.
     */
    private void applyOffset(crlM44 m, float offset, float scale) {
        m.m03 += crlV4.zeroIfNaN(scale * zAxisX + offset * zAxisZ);
        m.m23 += crlV4.zeroIfNaN(scale * xAxisX + offset * xAxisZ);
    }

    /**
     * Diagonal entries 0, 5, 10 and 15 are 1, so the result is the identity in row- or
     * column-major order.
     */
    private static final void loadIdentity(float[] m) {
        m[0] = 1.0F;
        m[1] = 0.0F;
        m[2] = 0.0F;
        m[3] = 0.0F;
        m[4] = 0.0F;
        m[5] = 1.0F;
        m[6] = 0.0F;
        m[7] = 0.0F;
        m[8] = 0.0F;
        m[9] = 0.0F;
        m[10] = 1.0F;
        m[11] = 0.0F;
        m[12] = 0.0F;
        m[13] = 0.0F;
        m[14] = 0.0F;
        m[15] = 1.0F;
    }

    /**
     * Requires segment >= 0; the last segment pairs with edge vertices 0 and 1 so the strip closes
     * into a loop. An out-of-range segment rethrows the array exception.
     */
    private final void loadSegment() {
        try {
            quadIndex = segment << 1;
            segLeft = AnimatedSprite.track.edgeVerts[quadIndex];
            segRight = AnimatedSprite.track.edgeVerts[quadIndex + 1];
            if (quadIndex + 2 >= AnimatedSprite.track.stripLength) {
                nextLeft = AnimatedSprite.track.edgeVerts[0];
                nextRight = AnimatedSprite.track.edgeVerts[1];
            } else {
                nextLeft = AnimatedSprite.track.edgeVerts[quadIndex + 2];
                nextRight = AnimatedSprite.track.edgeVerts[quadIndex + 3];
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            new java.lang.StringBuffer().append("quadpoints - mSegIDx2 = ").append(quadIndex).toString();
            if (AnimatedSprite.track.edgeVerts != null) {
                new java.lang.StringBuffer().append("trackquads len = ").append(AnimatedSprite.track.edgeVerts.length).toString();
            }
            throw e;
        }
    }

    // Searches the segments around startSeg, alternating forward and backward, for the quad under pos.
    private static boolean probeRoad(crlV4 pos, int startSeg, crlV4 out) {
        // Tries startSeg, startSeg + 1, startSeg - 1 and startSeg + 2, wrapping each into the
        // segment range, and stops at the first hit; out keeps the result of the last triangle
        // tested.
        boolean hit = false;
        int seg = startSeg;
        int step = 1;
        int maxSteps = 5;

        while (!hit && step < maxSteps) {
            int base = seg << 1;
            crlV4 a = AnimatedSprite.track.edgeVerts[base];
            crlV4 b = AnimatedSprite.track.edgeVerts[base + 1];
            crlV4 c, d;
            if (base + 2 < AnimatedSprite.track.stripLength) {
                c = AnimatedSprite.track.edgeVerts[base + 2];
                d = AnimatedSprite.track.edgeVerts[base + 3];
            } else {
                c = AnimatedSprite.track.edgeVerts[0];
                d = AnimatedSprite.track.edgeVerts[1];
            }
            // The triangles (a, b, c) and (c, b, d) together cover the quad between this pair of
            // edge vertices and the next.
            if (SpawnCamera.intersectTriangleClamped(pos, a, b, c, out) || SpawnCamera.intersectTriangleClamped(pos, c, b, d, out)) {
                hit = true;
            } else {
                hit = false;
            }
            seg += step;
            // Step goes 1, -2, 3, -4, 5; the loop ends once it reaches 5, after four tries.
            step = (step <= 0) ? (-step + 1) : (-(step + 1));
            if (seg < 0) {
                seg += AnimatedSprite.track.segmentCount;
            } else if (seg >= AnimatedSprite.track.segmentCount) {
                seg -= AnimatedSprite.track.segmentCount;
            }
        }
        return hit;
    }

    /**
     * Mixes the pairs (m00, m02), (m10, m12) and (m20, m22) by angle. The m01/m11/m21 and
     * m03/m13/m23 entries are copied unchanged. matrixData[12..15] are never written here and
     * keep what loadIdentity put there.
     */
    private void rotateMatrix(crlM44 m, float angle) {
        float sin = (float)Math.sin(angle);
        float cos = (float)Math.cos(angle);
        matrixData[0] = m.m00 * cos + m.m02 * -sin;
        matrixData[1] = m.m01;
        matrixData[2] = m.m00 * sin + m.m02 * cos;
        matrixData[3] = m.m03;
        matrixData[4] = m.m10 * cos + m.m12 * -sin;
        matrixData[5] = m.m11;
        matrixData[6] = m.m10 * sin + m.m12 * cos;
        matrixData[7] = m.m13;
        matrixData[8] = m.m20 * cos + m.m22 * -sin;
        matrixData[9] = m.m21;
        matrixData[10] = m.m20 * sin + m.m22 * cos;
        matrixData[11] = m.m23;
        // Equal to multiplying m on the right by a rotation about the local y axis, so the car
        // turns about its own up axis; the result goes into matrix whatever m is.
        matrix.set(matrixData);
    }

    /**
     * pos is read into locals first, so passing position itself, as update does, works.
     */
    public final void setPose(crlV4 pos, float degrees) {
        matrix.setIdentity();
        float x = pos.x;
        float y = pos.y;
        float z = pos.z;
        matrix.m03 = x;
        matrix.m13 = y;
        matrix.m23 = z;
        position.x = x;
        position.y = y;
        position.z = z;
        // On the identity, 90 degrees gives the x axis column (0, 0, -1) and the z axis column (1,
        // 0, 0).
        rotateMatrix(matrix, (float)Math.toRadians(degrees));
        syncPositionFromMatrix();
        loadMatrixState();
        setOffset(position.x, position.y, position.z);
        storeToTransform(matrix);
    }

    /**
     * Drops the per-car objects; initialize must run again before update, setPose or reset.
     */
    public final void release() {
        nextRight = null;
        nextLeft = null;
        segRight = null;
        segLeft = null;
        drag = null;
        velocity = null;
        transform = null;
        position = null;
        matrixData = null;
        matrix = null;
        audioQueue = null;
    }

    /**
     * Must run before configure, reset and update. The edge vertex values set here are overwritten
     * by the first loadSegment.
     */
    public final void initialize(SpinningActor actor) {
        racerIndex = actor.slot;
        matrix = new crlM44();
        matrixData = new float[16];
        position = new crlV4();
        transform = new Transform2();
        velocity = new crlV4();
        prevVelocity = new crlV4();
        drag = new crlV4();
        force = new crlV4();
        segLeft = new crlV4(-1.0F, 1.0F, 2.0F);
        segRight = new crlV4(-1.0F, 1.0F, -1.0F);
        nextLeft = new crlV4(2.0F, 1.0F, -1.0F);
        nextRight = new crlV4(-1.0F, 1.0F, -1.0F);
        lastSegment = -1;
        steerAngle = 0.0F;
        throttle = 0.0F;
        brake = 0.0F;
        forwardSpeed = 0.0F;
        // Slots 12..15 of matrixData must hold the identity row before rotateMatrix first uses the
        // buffer.
        loadIdentity(matrixData);
        matrix.set(actor.transform);
        syncPositionFromMatrix();
        audioQueue = new Player2(3, 1);
        roadIndex = 0;
        backwardSteps = 0;
        // Registering itself lets the car receive its own type 3 events and update roadIndex.
        addObserver(this);
    }

    public final void configure(int carType) {
        // Drag, grip, gain and rolling values come from the row of AnimatedSprite.race.selectedType
        // for every car. Dimensions and the limit come from carType.
        dragCoef = AnimatedSprite.carTable[AnimatedSprite.race.selectedType][4];
        maxGrip = AnimatedSprite.carTable[AnimatedSprite.race.selectedType][7];
        engineGain = AnimatedSprite.carTable[AnimatedSprite.race.selectedType][6];
        rollCoef = AnimatedSprite.carTable[AnimatedSprite.race.selectedType][5];
        speedLimit = AnimatedSprite.carTable[carType][8];
        halfTrack = AnimatedSprite.carTable[carType][0];
        halfBase = AnimatedSprite.carTable[carType][1];
        turnRadius = AnimatedSprite.carTable[carType][3];
        // Cars other than racer 0 get grip, drag, gain and rolling values each multiplied by a
        // factor in 0.95..1.25, and a speed limit of 1000.
        if (racerIndex != 0) {
            maxGrip *= 0.95F + RallyCanvas.random.nextFloat() * 0.3F;
            dragCoef *= 0.95F + RallyCanvas.random.nextFloat() * 0.3F;
            engineGain *= 0.95F + RallyCanvas.random.nextFloat() * 0.3F;
            rollCoef *= 0.95F + RallyCanvas.random.nextFloat() * 0.3F;
            RallyCanvas.random.nextFloat();
            speedLimit = 1000.0F;
        }
        // Extents are 1.2 times the half base and half track; extentY is zero.
        transform.extentX = halfBase * 1.2F;
        transform.extentY = 0.0F;
        transform.extentZ = halfTrack * 1.2F;
        // Uses carType's column 8 even where speedLimit was replaced above; with column 8 = 50,
        // invScale = 1 / 22.35.
        invScale = 1.0F / (AnimatedSprite.carTable[carType][8] * 0.447F);
    }

    /**
     * Zeroes all motion state, puts segment on the last segment, and walks back until position
     * lies in a segment's quad. If no segment matches, segment drops below zero and loadSegment
     * throws.
     */
    public final void reset() {
        steerAngle = 0.0F;
        throttle = 0.0F;
        brake = 0.0F;
        forwardSpeed = 0.0F;
        lastSegment = -1;
        velocity.set(0.0F, 0.0F, 0.0F);
        prevVelocity.set(0.0F, 0.0F, 0.0F);
        speed = 0.0F;
        force.set(0.0F, 0.0F, 0.0F);
        drag.set(0.0F, 0.0F, 0.0F);
        segment = AnimatedSprite.track.segmentCount - 1;
        passedHalf = true;
        roadIndex = 0;
        backwardSteps = 0;
        slideTicks = 0;
        loadIdentity(matrixData);
        storeToTransform(matrix);
        boolean check = false;
        // Walk back from the last segment until the car lies on one.
        while (!check) {
            loadSegment();
            // upVector receives the intersection point; only whether it hit matters here.
            check = SpawnCamera.intersectTriangle(position, segLeft, segRight, nextLeft, upVector);
            if (!check) {
                check = SpawnCamera.intersectTriangle(position, nextLeft, segRight, nextRight, upVector);
            }
            if (!check) {
                segment--;
            }
        }
    }

    /**
     * deltaTime moves position, while speed changes use AnimatedSprite.deltaTime.
     */
    public final void update(float deltaTime) {
        if (!active) {
            return;
        }
        // Flips once per active frame.
        toggle = !toggle;
        loadMatrixState();
        float engineForce = throttle * 5000.0F;
        // Interpolates from column 0 at standstill to the roadIndex column at full normalized
        // speed. Only row 0 is read, and roadIndex must be 0..7. For roadIndex 3 at half speed:
        // 0.21875 + (0.125 - 0.21875) * 0.5 = 0.171875, before maxGrip is applied.
        float k = gripTable[0][roadIndex] - gripTable[0][0];
        gripFactor = gripTable[0][0] + k * getNormalizedSpeed();
        gripFactor *= maxGrip;
        gripFactor = crlV4.clamp(gripFactor, 0.0F, 1.0F);
        // Uses the drive deltas of the previous frame, so alignment lags the heading by one frame.
        tmpDir.set(-deltaX, -deltaY, -deltaZ);
        tmpDir.normalize();
        alignment = crlV4.dot(tmpDir, AnimatedSprite.track.normals[segment]);
        // Player only: steering past 0.05 at over half normalized speed for 10 frames plays a
        // slide sound.
        if (racerIndex == 0) {
            if (Math.abs(steerAngle) > 0.05F && getNormalizedSpeed() > 0.5F) {
                slideTicks++;
                if (slideTicks >= 10) {
                    // roadIndex 4 to 7 use sound slot 14; the others use slot 15.
                    int effectId = (roadIndex == 4 || roadIndex == 5 || roadIndex == 6 || roadIndex == 7) ? 14 : 15;
                    AnimatedSprite.sound.playSoundSlot(effectId);
                    slideTicks = -35;
                }
            } else {
                slideTicks = 0;
            }
        }
        float extraForce = 0.0F;
        // Engine force minus quadratic drag minus rolling drag. With throttle 1, speed 10,
        // dragCoef 0.5 and rollCoef 2: 5000 - 50 - 20 = 4930, then scaled by engineGain.
        float netForce = engineForce + (-dragCoef * speed * Math.abs(speed)) + (-rollCoef * speed) + extraForce;
        float accel = netForce * engineGain;
        float brakeForce = brake * 33.3F;
        // Coasting removes 0.1% of speed per call, whatever the time step.
        if (throttle == 0.0F && brake == 0.0F) {
            speed *= 0.999F;
        } else {
            speed += (accel - brakeForce) * AnimatedSprite.deltaTime;
        }
        // Climbing (zAxisY > 0) slows the car and descending speeds it up; zAxisY 0.2 at a time
        // step of 0.05 multiplies speed by 0.9985.
        speed *= (1.0F - zAxisY * AnimatedSprite.deltaTime * 0.15F);
        if (speed < 0.0F) speed = 0.0F;
        // Over the limit, speed loses 5% per frame instead of being clamped.
        if (getForwardSpeed() > speedLimit) speed *= 0.95F;
        float drive = speed * gripFactor;
        deltaX = drive * zAxisX;
        deltaY = drive * zAxisY;
        deltaZ = drive * zAxisZ;
        // force holds last frame's velocity. With gripFactor 0.2, velocity becomes 0.8 of the old
        // velocity plus 0.2 * speed along the heading, so at constant speed it settles at speed
        // along the heading.
        prevVelocity.set(velocity);
        velocity.set(force);
        velocity.scale(1.0F - gripFactor);
        velocity.x += deltaX;
        velocity.y += deltaY;
        velocity.z += deltaZ;
        velocity.clampTinyComponents();
        force.set(velocity);
        float t = 1.0F;
        // Trapezoid step: the average of the previous and new velocity times deltaTime.
        position.x += t * (0.5F * velocity.x + 0.5F * prevVelocity.x) * deltaTime;
        position.y += t * (0.5F * velocity.y + 0.5F * prevVelocity.y) * deltaTime;
        position.z += t * (0.5F * velocity.z + 0.5F * prevVelocity.z) * deltaTime;
        forwardSpeed = velocity.length();
        if (steerAngle != 0.0F) {
            // Rotate around the turning pivot: shift to it, rotate, shift back.
            float span = turnRadius + turnRadius;
            // pivot = 2 * turnRadius / tan(steerAngle); turnRadius 1 and steerAngle 0.1 give about
            // 19.93, with back = -2.
            float pivot = span / (float)Math.tan(steerAngle);
            float back = -span;
            applyOffset(matrix, pivot, back);
            // Below 5, the car turns only when steering toward a wall it hit last frame; from 5 to
            // 20 the angle is scaled by twice the normalized speed, and at 20 or more it is used
            // whole.
            if (forwardSpeed < 5.0F) {
                if ((steerAngle < 0.0F && hitLeftWall) || (steerAngle > 0.0F && hitRightWall)) {
                    rotateMatrix(matrix, steerAngle);
                }
            } else {
                if (forwardSpeed < 20.0F) {
                    rotateMatrix(matrix, steerAngle * 2.0F * getNormalizedSpeed());
                } else {
                    rotateMatrix(matrix, steerAngle);
                }
            }
            loadMatrixState();
            applyOffset(matrix, -pivot, -back);
        }
        // Keeps speed within 2 of the real velocity, for example after a wall hit slowed velocity.
        forwardSpeed = velocity.length();
        if (speed > forwardSpeed + 2.0F) {
            speed = forwardSpeed;
        }
        // The integrated position goes into the translation column before the collision pass.
        matrix.m03 = position.x;
        matrix.m13 = position.y;
        matrix.m23 = position.z;
        loadMatrixState();
        // The pass repeats while polyBreak is 0, after each segment advance, backward step or wall
        // clamp, and ends once the car sits inside the current segment and has been fitted to the
        // road.
        int polyBreak = 0;
        hitRightWall = false;
        hitLeftWall = false;
        do {
            probePos.set(position);
            // along is the projection of the offset from the segment vertex onto the segment
            // normal; a value of 0 or less moves the car to the next segment.
            probePos.subtractVector(AnimatedSprite.track.vertices[segment]);
            float along = crlV4.dot(AnimatedSprite.track.normals[segment], probePos);
            float limit = 22.0F;
            if (AnimatedSprite.race.trackIndex == 5) limit = 27.0F;
            // gripMargin is limit minus the projection, kept within 0..limit. The limit is 22, or
            // 27 on track 5.
            gripMargin = crlV4.clamp(limit - along, 0.0F, limit);
            probeDelta.set(nextRight);
            probeDelta.subtractVector(nextLeft);
            // lateralPosition is kept within -350..350.
            lateralPosition = crlV4.clamp(crlV4.dot(probeDelta, probePos), -350.0F, 350.0F);
            if (!(along <= 0.0F)) {
                probePos.set(position);
                float behind;
                // Segment 0 checks against the boundary of the last segment.
                if (segment <= 0) {
                    probePos.subtractVector(AnimatedSprite.track.vertices[AnimatedSprite.track.segmentCount - 1]);
                    behind = crlV4.dot(AnimatedSprite.track.normals[AnimatedSprite.track.segmentCount - 1], probePos);
                } else {
                    probePos.subtractVector(AnimatedSprite.track.vertices[segment - 1]);
                    behind = crlV4.dot(AnimatedSprite.track.normals[segment - 1], probePos);
                }
                // Only the player steps back; a positive projection on the previous segment's
                // normal means it has crossed back over that boundary.
                if (racerIndex == 0 && behind > 0.0F) {
                    // Player is driving backwards.
                    segment = prevSegment;
                    prevSegment--;
                    if (prevSegment < 0) prevSegment = AnimatedSprite.track.segmentCount - 1;
                    loadSegment();
                    backwardSteps++;
                    // Counts backward steps. At 4 to 9 the wrong-way flag is set. At 10 a white
                    // flash fades out and the car is put back at the segment centre, facing along the
                    // negated segment direction. Each forward step takes one off the counter, and
                    // the flag clears only once the counter is back at 0.
                    if (backwardSteps > 3) {
                        if (backwardSteps >= 10) {
                            RallyCanvas.fadeToColor(16, 0xFFFFFF);
                            backwardSteps = 0;
                            AnimatedSprite.race.wrongWay = false;
                            prevSegment = segment - 1;
                            if (prevSegment < 0) prevSegment = AnimatedSprite.track.segmentCount - 1;
                            position.set(AnimatedSprite.track.vertices[segment]);
                            // Heading in degrees from atan2 of the negated normal;
                            // 57.2957763671875 turns radians into degrees.
                            setPose(position, (float)(crlV4.atan2(-AnimatedSprite.track.normals[segment].x, -AnimatedSprite.track.normals[segment].z) * 57.2957763671875));
                            steerAngle = 0.0F;
                            velocity.set(0.0F, 0.0F, 0.0F);
                            prevVelocity.set(0.0F, 0.0F, 0.0F);
                            speed = 0.0F;
                            force.set(0.0F, 0.0F, 0.0F);
                            drag.set(0.0F, 0.0F, 0.0F);
                        } else {
                            AnimatedSprite.race.wrongWay = true;
                        }
                    }
                    // Reruns the pass with the segment stepped back.
                    polyBreak = 0;
                } else {
                    probeDelta.set(segLeft);
                    probeDelta.subtractVector(nextLeft);
                    // Turn the edge direction by 90 degrees in the XZ plane.
                    probeDelta.y = -probeDelta.x;
                    probeDelta.x = probeDelta.z;
                    probeDelta.z = probeDelta.y;
                    probeDelta.y = 0.0F;
                    probeDelta.normalize();
                    probePos.set(position);
                    probePos.subtractVector(segLeft);
                    float leftSide = crlV4.dot(probeDelta, probePos);
                    // A negative value means the car is outside the left edge: it is moved to its
                    // projection on the edge line, 0.001 inside along the edge normal.
                    if (leftSide < 0.0F) {
                        edgeDir.set(nextLeft);
                        edgeDir.subtractVector(segLeft);
                        edgeDir.normalize();
                        float edgePos = crlV4.dot(probePos, edgeDir);
                        position.x = segLeft.x + edgeDir.x * edgePos + probeDelta.x * 0.001F;
                        position.y = segLeft.y + edgeDir.y * edgePos + probeDelta.y * 0.001F;
                        position.z = segLeft.z + edgeDir.z * edgePos + probeDelta.z * 0.001F;
                        // Speed keeps the fraction |alignment|; alignment 0.3 keeps 30%.
                        speed = crlV4.zeroIfNaN(speed * Math.abs(alignment));
                        if (speed < 0.0F) speed = 0.0F;
                        hitLeftWall = true;
                        matrix.m03 = position.x;
                        matrix.m13 = position.y;
                        matrix.m23 = position.z;
                        // Reruns the pass from the clamped position.
                        setOffset(position.x, position.y, position.z);
                        polyBreak = 0;
                    } else {
                        // Same test for the right edge, with the edge normalized before it is
                        // turned.
                        probePos.set(position);
                        probePos.subtractVector(segRight);
                        probeDelta.set(nextRight);
                        probeDelta.subtractVector(segRight);
                        probeDelta.normalize();
                        probeDelta.y = -probeDelta.x;
                        probeDelta.x = probeDelta.z;
                        probeDelta.z = probeDelta.y;
                        probeDelta.y = 0.0F;
                        float rightSide = crlV4.dot(probeDelta, probePos);
                        if (rightSide < 0.0F) {
                            edgeDir.set(nextRight);
                            edgeDir.subtractVector(segRight);
                            edgeDir.normalize();
                            float edgePos = crlV4.dot(probePos, edgeDir);
                            position.x = segRight.x + edgeDir.x * edgePos + probeDelta.x * 0.001F;
                            position.y = segRight.y + edgeDir.y * edgePos + probeDelta.y * 0.001F;
                            position.z = segRight.z + edgeDir.z * edgePos + probeDelta.z * 0.001F;
                            speed = crlV4.zeroIfNaN(speed * Math.abs(alignment));
                            if (speed < 0.0F) speed = 0.0F;
                            hitRightWall = true;
                            matrix.m03 = position.x;
                            matrix.m13 = position.y;
                            matrix.m23 = position.z;
                            polyBreak = 0;
                            setOffset(position.x, position.y, position.z);
                        } else {
                            // Events are dispatched once per entry into a segment, on the first
                            // pass that finds the car inside it.
                            if (lastSegment != segment) {
                                lastSegment = segment;
                                int segNum = lastSegment;
                                RecordHeader[] items = null;
                                // While the player drives the wrong way, only the segment's type 3
                                // event is sent, and only if its value differs from the current
                                // roadIndex.
                                if (racerIndex == 0 && AnimatedSprite.race.wrongWay) {
                                    eventBuffer[0] = Player2.getDefault().findEvent(3, segNum);
                                    if (((ShortAttribute)eventBuffer[0]).value != roadIndex) {
                                        items = eventBuffer;
                                    }
                                } else {
                                    items = Player2.getDefault().getTrackEvents(segNum);
                                }
                                if (items != null) {
                                    // Every listener gets every non-null active item, listeners in
                                    // the outer loop.
                                    for (int obsIdx = 0; obsIdx < audioQueue.size; obsIdx++) {
                                        MessageListener obs = (MessageListener)audioQueue.getItem(obsIdx);
                                        for (int itemIdx = 0; itemIdx < items.length; itemIdx++) {
                                            if (items[itemIdx] != null && items[itemIdx].active) {
                                                obs.onEvent(items[itemIdx]);
                                            }
                                        }
                                    }
                                }
                            }
                            // Snaps position onto the road surface; the hit flag is not checked,
                            // so upVector keeps the last tested result.
                            probeRoad(position, segment, upVector);
                            position.set(upVector);
                            matrix.m03 = position.x;
                            matrix.m13 = position.y;
                            matrix.m23 = position.z;
                            // Sample the road at the four wheel positions.
                            tmpPos.set(zAxisX, zAxisY, zAxisZ);
                            tmpPos.scale(halfTrack);
                            tmpPos.addVector(upVector);
                            probeHits[0] = probeRoad(tmpPos, segment, probes[0]);
                            tmpPos.set(zAxisX, zAxisY, zAxisZ);
                            tmpPos.scale(-halfTrack);
                            tmpPos.addVector(upVector);
                            probeHits[1] = probeRoad(tmpPos, segment, probes[1]);
                            tmpPos.set(xAxisX, xAxisY, xAxisZ);
                            tmpPos.scale(halfBase);
                            tmpPos.addVector(upVector);
                            probeHits[2] = probeRoad(tmpPos, segment, probes[2]);
                            tmpPos.set(xAxisX, xAxisY, xAxisZ);
                            tmpPos.scale(-halfBase);
                            tmpPos.addVector(upVector);
                            probeHits[3] = probeRoad(tmpPos, segment, probes[3]);
                            // With both z-side wheels on the road, the z axis points from wheel 1
                            // to wheel 0 and the car sits at their midpoint, e.g. wheels at x 2
                            // and 4 put it at x 3. With one hit, the axis runs between that wheel
                            // and the centre point.
                            if (probeHits[0]) {
                                tmpPos.set(probes[0]);
                                if (probeHits[1]) {
                                    tmpPos.subtractVector(probes[1]);
                                    position.set(probes[1].x + tmpPos.x * 0.5F,
                                                 probes[1].y + tmpPos.y * 0.5F,
                                                 probes[1].z + tmpPos.z * 0.5F);
                                    matrix.m03 = position.x;
                                    matrix.m13 = position.y;
                                    matrix.m23 = position.z;
                                } else {
                                    tmpPos.subtractVector(upVector);
                                }
                                tmpPos.normalize();
                                matrix.m02 = tmpPos.x;
                                matrix.m12 = tmpPos.y;
                                matrix.m22 = tmpPos.z;
                            } else if (probeHits[1]) {
                                tmpPos.set(upVector);
                                tmpPos.subtractVector(probes[1]);
                                tmpPos.normalize();
                                matrix.m02 = tmpPos.x;
                                matrix.m12 = tmpPos.y;
                                matrix.m22 = tmpPos.z;
                            }
                            // The x axis comes the same way from wheels 2 and 3, without moving
                            // the car.
                            if (probeHits[2]) {
                                tmpPos.set(probes[2]);
                                if (probeHits[3]) {
                                    tmpPos.subtractVector(probes[3]);
                                } else {
                                    tmpPos.subtractVector(upVector);
                                }
                                tmpPos.normalize();
                                matrix.m00 = crlV4.zeroIfNaN(tmpPos.x);
                                matrix.m10 = crlV4.zeroIfNaN(tmpPos.y);
                                matrix.m20 = crlV4.zeroIfNaN(tmpPos.z);
                            } else if (probeHits[3]) {
                                tmpPos.set(upVector);
                                tmpPos.subtractVector(probes[3]);
                                tmpPos.normalize();
                                matrix.m00 = crlV4.zeroIfNaN(tmpPos.x);
                                matrix.m10 = crlV4.zeroIfNaN(tmpPos.y);
                                matrix.m20 = crlV4.zeroIfNaN(tmpPos.z);
                            }
                            // Up axis as the cross product of the other two axes.
                            matrix.m01 = -(matrix.m10 * matrix.m22 - matrix.m20 * matrix.m12);
                            matrix.m11 = -(matrix.m20 * matrix.m02 - matrix.m00 * matrix.m22);
                            matrix.m21 = -(matrix.m00 * matrix.m12 - matrix.m10 * matrix.m02);
                            // Settled: ends the collision pass.
                            polyBreak = 1;
                        }
                    }
                }
            } else {
                // A projection of 0 or less moves the car forward to the next segment.
                prevSegment = segment;
                segment++;
                if (segment == AnimatedSprite.track.segmentCount) {
                    segment = 0;
                    // Counts a lap only once the half-way segment was reached.
                    if (passedHalf) {
                        passedHalf = false;
                        AnimatedSprite.race.onLap(racerIndex);
                    }
                } else if (segment == AnimatedSprite.track.segmentCount >> 1) {
                    passedHalf = true;
                }
                loadSegment();
                // A forward step takes one off the player's backward count before the wrong-way
                // flag can clear.
                if (racerIndex == 0) {
                    if (backwardSteps > 0) {
                        backwardSteps--;
                    } else {
                        AnimatedSprite.race.wrongWay = false;
                    }
                }
                polyBreak = 0;
            }
        } while (polyBreak == 0);
        // Publishes matrix to transform and refreshes the cached axes and position from it.
        storeToTransform(matrix);
        loadMatrixState();
        syncPositionFromMatrix();
    }

    static {
        // Static scratch objects shared by all cars.
        upVector = new crlV4();
        tmpPos = new crlV4();
        probes = new crlV4[] { new crlV4(), new crlV4(), new crlV4(), new crlV4() };
        probeHits = new boolean[] { false, false, false, false };
        eventBuffer = new RecordHeader[1];
    }
}
