package unnamed;

import Coral.Math.Float.crlM44;
import Coral.Math.Float.crlV4;

/**
 * Static scratch vectors and the probe arrays are shared by all cars, so updates must run one at a
 * time.
 */
public final class Car implements Observer {
    public int quadIndex;
    private crlV4 segLeft;
    private crlV4 segRight;
    private crlV4 nextLeft;
    private crlV4 nextRight;
    public int segment;
    public int prevSegment;
    private int lastSegment;
    private float invScale;
    public float forwardSpeed;
    private float turnRadius;
    private float halfTrack;
    private float halfBase;
    public float speedLimit;
    public float steerAngle;
    public float speed;
    private float dragCoef;
    private float rollCoef;
    private float engineGain;
    public float throttle;
    public float brake;
    public float alignment;
    public float gripFactor;
    public float deltaX;
    public float deltaY;
    public float deltaZ;
    public float sideSpeed;
    public float gripMargin;
    private float maxGrip;
    public float matrixA;
    public float matrixI;
    public float matrixZ;
    public float matrixV;
    public float matrixB;
    public float matrixC;
    public boolean hitLeftWall;
    public boolean hitRightWall;
    public crlV4 velocity;
    private crlV4 prevVelocity;
    public crlV4 position;
    public transformHolder transform;
    public crlM44 matrix;
    public short roadIndex;
    public boolean active;
    private crlV4 probePos;
    private crlV4 probeDelta;
    private float[] matrixData;
    public int racerIndex;
    public boolean passedHalf;
    public boolean toggle;
    private AudioSceneController audioQueue;
    private static byte slideTicks;
    public static crlV4 upVector;
    public static int sharedCounter;
    public static crlV4 tmpPos;
    public static crlV4[] probes;
    public static boolean[] probeHits;
    private static Event[] eventBuffer;
    private crlV4 tmpDir;
    private crlV4 force;
    private crlV4 edgeDir;
    private crlV4 drag;
    private static final float[][] gripTable = {
        {0.2185F, 0.1875F, 0.15625F, 0.125F, 0.09375F, 0.0625F, 0.0625F, 0.1875F},
        {0.19675F, 0.16875F, 0.140625F, 0.1125F, 0.084375F, 0.05625F, 0.05625F, 0.16875F},
        {0.175F, 0.15F, 0.125F, 0.1F, 0.075F, 0.05F, 0.05F, 0.15F}
    };

    /**
     * Clamped to 0..1, and values below 1e-6 read as 0.
     */
    public final float getNormalizedSpeed() {
        float v = getForwardSpeed() * invScale;
        if (v > 1.0F) {
            return 1.0F;
        }
        return (v < 1.0E-6F) ? 0.0F : v;
    }

    public final float getForwardSpeed() {
        return (forwardSpeed < 0.0F) ? 0.0F : forwardSpeed;
    }

    public final int getRelativeSegment() {
        // Before the first half-lap, a car in the last 9 segments is still behind the start line
        // and gets a negative value. With 100 segments and segment 95 this gives -5. On lap 2,
        // segment 3 gives 103.
        if (Game.race.laps[racerIndex] == 1 && !passedHalf && segment > Game.track.segmentCount - 10) return segment - Game.track.segmentCount;
        return segment + (Game.race.laps[racerIndex] - 1) * Game.track.segmentCount;
    }

    public Car() {
        active = true;
        passedHalf = true;
        probePos = new crlV4();
        probeDelta = new crlV4();
        tmpDir = new crlV4();
        edgeDir = new crlV4();
    }

    public final void addObserver(Observer o) {
        audioQueue.addObserver(o);
    }

    public final boolean isNear(Car other) {
        int segDist = Math.abs(segment - other.segment);
        // Gap counts across the wrap as well. With 100 segments, 1 and 98 are 97 apart, which is
        // more than 96, so they pass the segment test.
        if ((segDist < 3 || segDist > Game.track.segmentCount - 4) && crlV4.I(position, other.position) < 27.0F) {
            return true;
        }
        return false;
    }

    public final int segmentDelta(Car other) {
        int delta = other.segment - segment;
        // Result is kept within half a track either way. With 100 segments, this car at 98 and the
        // other at 2 gives 2 - 98 = -96, which becomes +4.
        if (delta > Game.track.segmentCount >> 1) return delta - Game.track.segmentCount;
        if (delta < -(Game.track.segmentCount >> 1)) return delta + Game.track.segmentCount;
        return delta;
    }

    private void syncPositionFromMatrix() {
        position.I = matrix.b;
        position.V = matrix.F;
        position.Code_2 = matrix.Z;
    }

    private void loadMatrixState() {
        matrixA = matrix.Code_2;
        matrixV = matrix.B;
        matrixI = matrix.D;
        matrixZ = matrix.I_2;
        matrixB = matrix.S;
        matrixC = matrix.a;
    }

    private void storeToCamera(crlM44 m) {
        transform.m00 = m.Code_2;
        transform.m10 = m.B;
        transform.m20 = m.D;
        transform.m01 = m.V_2;
        transform.m11 = m.C;
        transform.m21 = m.L;
        transform.m02 = m.I_2;
        transform.m12 = m.S;
        transform.m22 = m.a;
        transform.m03 = m.Z;
        transform.m13 = m.F;
        transform.m23 = m.b;
    }

    public final void onEvent(Event event) {
        if (event.getType() == 3) {
            RoadEvent re = (RoadEvent) event;
            roadIndex = re.roadIndex;
            new java.lang.StringBuffer().append("id ").append(racerIndex).append(" setting road to ").append(roadIndex).toString();
        }
    }

    public final void setOffset(float x, float y, float z) {
        transform.m03 = x;
        transform.m13 = y;
        transform.m23 = z;
    }

    /**
     * Works from the cached matrix fields, so loadMatrixState must be current.
     */
    private void applyOffset(crlM44 m, float offset, float scale) {
        m.Z += crlV4.I(scale * matrixZ + offset * matrixC);
        m.b += crlV4.I(scale * matrixA + offset * matrixI);
    }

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

    private final void loadSegment() {
        try {
            // Each segment has two quads. The last segment joins to quads 0 and 1 to close the
            // loop.
            quadIndex = segment << 1;
            segLeft = Game.track.quads[quadIndex];
            segRight = Game.track.quads[quadIndex + 1];
            if (quadIndex + 2 >= Game.track.quadCount) {
                nextLeft = Game.track.quads[0];
                nextRight = Game.track.quads[1];
            } else {
                nextLeft = Game.track.quads[quadIndex + 2];
                nextRight = Game.track.quads[quadIndex + 3];
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            new java.lang.StringBuffer().append("quadpoints - mSegIDx2 = ").append(quadIndex).toString();
            if (Game.track.quads != null) {
                new java.lang.StringBuffer().append("trackquads len = ").append(Game.track.quads.length).toString();
            }
            // Rethrown after the message is built, so callers still see the exception.
            throw e;
        }
    }

    // Searches the segments around startSeg, alternating forward and backward, for the quad under pos.
    private static boolean probeRoad(crlV4 pos, int startSeg, crlV4 out) {
        boolean hit = false;
        int seg = startSeg;
        int step = 1;
        int maxSteps = 5;

        while (!hit && step < maxSteps) {
            int base = seg << 1;
            crlV4 a = Game.track.quads[base];
            crlV4 b = Game.track.quads[base + 1];
            crlV4 c, d;
            if (base + 2 < Game.track.quadCount) {
                c = Game.track.quads[base + 2];
                d = Game.track.quads[base + 3];
            } else {
                c = Game.track.quads[0];
                d = Game.track.quads[1];
            }
            if (Geometry.hitsQuad(pos, a, b, c, out) || Geometry.hitsQuad(pos, c, b, d, out)) {
                hit = true;
            } else {
                hit = false;
            }
            seg += step;
            // Step goes 1, -2, 3, -4, so with maxSteps 5 the segments tried are startSeg, +1, -1
            // and +2, four in all. The first hit ends the search.
            step = (step <= 0) ? (-step + 1) : (-(step + 1));
            // Only the next index is wrapped, so startSeg itself must already lie in
            // 0..segmentCount-1.
            if (seg < 0) {
                seg += Game.track.segmentCount;
            } else if (seg >= Game.track.segmentCount) {
                seg -= Game.track.segmentCount;
            }
        }
        return hit;
    }

    /**
     * Mixes the pairs (Code_2, I_2), (B, S) and (D, a) by angle. The V_2/C/L and Z/F/b entries are
     * copied unchanged. matrixData[12..15] are never written here and keep what loadIdentity put
     * there.
     */
    private void rotateMatrix(crlM44 m, float angle) {
        float sin = (float)Math.sin(angle);
        float cos = (float)Math.cos(angle);
        matrixData[0] = m.Code_2 * cos + m.I_2 * -sin;
        matrixData[1] = m.V_2;
        matrixData[2] = m.Code_2 * sin + m.I_2 * cos;
        matrixData[3] = m.Z;
        matrixData[4] = m.B * cos + m.S * -sin;
        matrixData[5] = m.C;
        matrixData[6] = m.B * sin + m.S * cos;
        matrixData[7] = m.F;
        matrixData[8] = m.D * cos + m.a * -sin;
        matrixData[9] = m.L;
        matrixData[10] = m.D * sin + m.a * cos;
        matrixData[11] = m.b;
        matrix.Code(matrixData);
    }

    /**
     * degrees is converted to radians before the rotation. position is read back from the matrix
     * afterwards.
     */
    public final void setPose(crlV4 pos, float degrees) {
        matrix.Code();
        float x = pos.Code_2;
        float y = pos.V;
        float z = pos.I;
        matrix.Z = x;
        matrix.F = y;
        matrix.b = z;
        position.Code_2 = x;
        position.V = y;
        position.I = z;
        rotateMatrix(matrix, (float)Math.toRadians(degrees));
        syncPositionFromMatrix();
        loadMatrixState();
        setOffset(position.Code_2, position.V, position.I);
        storeToCamera(matrix);
    }

    /**
     * Drops references, so update or reset after this will throw.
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
     * Must run before configure, reset or update, which all use the objects created here.
     */
    public final void initialize(Racer r) {
        racerIndex = r.kartIndex;
        matrix = new crlM44();
        matrixData = new float[16];
        position = new crlV4();
        transform = new transformHolder();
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
        loadIdentity(matrixData);
        crlM44 src = r.matrix;
        matrix.Code(src);
        syncPositionFromMatrix();
        // Every car registers itself with its own audio queue, so it receives road events.
        audioQueue = new AudioSceneController(3, 1);
        roadIndex = 0;
        sharedCounter = 0;
        addObserver(this);
    }

    public final void configure(int carType) {
        // Drag, grip, gain and rolling values come from the row of Game.race.carIndex for every
        // car. Dimensions and the limit come from carType.
        dragCoef = Game.carTable[Game.race.carIndex][4];
        maxGrip = Game.carTable[Game.race.carIndex][7];
        engineGain = Game.carTable[Game.race.carIndex][6];
        rollCoef = Game.carTable[Game.race.carIndex][5];
        speedLimit = Game.carTable[carType][8];
        halfTrack = Game.carTable[carType][0];
        halfBase = Game.carTable[carType][1];
        turnRadius = Game.carTable[carType][3];
        // Non-player cars get each of four coefficients scaled by a random 0.95 to 1.25. Each
        // takes exactly five draws. Their speed limit is set to 1000.
        if (racerIndex != 0) {
            maxGrip *= 0.95F + GameCanvas.random.nextFloat() * 0.3F;
            dragCoef *= 0.95F + GameCanvas.random.nextFloat() * 0.3F;
            engineGain *= 0.95F + GameCanvas.random.nextFloat() * 0.3F;
            rollCoef *= 0.95F + GameCanvas.random.nextFloat() * 0.3F;
            GameCanvas.random.nextFloat();
            speedLimit = 1000.0F;
        }
        float w = halfBase * 1.2F;
        float h = halfTrack * 1.2F;
        transform.extentX = w;
        transform.extentY = 0.0F;
        transform.extentZ = h;
        // Uses the table limit for carType even when speedLimit was raised above, so normalized
        // speed keeps the type's scale. Requires initialize first, because transform is written
        // here.
        invScale = 1.0F / (Game.carTable[carType][8] * 0.447F);
    }

    /**
     * Requires initialize first. Also zeroes the static counters that all cars share.
     */
    public final void reset() {
        steerAngle = 0.0F;
        throttle = 0.0F;
        brake = 0.0F;
        forwardSpeed = 0.0F;
        lastSegment = -1;
        velocity.Code(0.0F, 0.0F, 0.0F);
        prevVelocity.Code(0.0F, 0.0F, 0.0F);
        speed = 0.0F;
        force.Code(0.0F, 0.0F, 0.0F);
        drag.Code(0.0F, 0.0F, 0.0F);
        // Starts at the last segment. If no segment contains position, segment drops below 0 and
        // loadSegment throws.
        segment = Game.track.segmentCount - 1;
        passedHalf = true;
        roadIndex = 0;
        sharedCounter = 0;
        slideTicks = 0;
        loadIdentity(matrixData);
        storeToCamera(matrix);
        boolean check = false;
        // Walk back from the last segment until the car lies on one.
        while (!check) {
            loadSegment();
            check = Geometry.intersectsTriangle(position, segLeft, segRight, nextLeft, upVector);
            if (!check) {
                check = Geometry.intersectsTriangle(position, nextLeft, segRight, nextRight, upVector);
            }
            if (!check) {
                segment--;
            }
        }
    }

    public final void update(float deltaTime) {
        if (!active) {
            return;
        }
        toggle = !toggle;
        loadMatrixState();
        float engineForce = throttle * 5000.0F;
        // Interpolates from column 0 at standstill to the roadIndex column at full normalized
        // speed. Only row 0 is read, and roadIndex must be 0..7. For roadIndex 3 at half speed:
        // 0.2185 + (0.125 - 0.2185) * 0.5 = 0.17175, before maxGrip is applied.
        float k = gripTable[0][roadIndex] - gripTable[0][0];
        gripFactor = gripTable[0][0] + k * getNormalizedSpeed();
        gripFactor *= maxGrip;
        gripFactor = crlV4.Code_4(0.0F, gripFactor, 1.0F);
        tmpDir.Code(-deltaX, -deltaY, -deltaZ);
        tmpDir.Code();
        alignment = crlV4.Code(tmpDir, Game.track.segDirs[segment]);
        if (racerIndex == 0) {
            // slideTicks is static, but only the player changes it. Setting it to -35 after a
            // sound means a further 45 sliding updates pass before the next one.
            if (Math.abs(steerAngle) > 0.05F && getNormalizedSpeed() > 0.5F) {
                slideTicks++;
                if (slideTicks >= 10) {
                    // Effect 14 plays on roadIndex 4 to 7 and 15 on the others.
                    int effectId = (roadIndex == 4 || roadIndex == 5 || roadIndex == 6 || roadIndex == 7) ? 14 : 15;
                    Game.instance.playEffect(effectId);
                    slideTicks = -35;
                }
            } else {
                slideTicks = 0;
            }
        }
        float extraForce = 0.0F;
        float netForce = engineForce + (-dragCoef * speed * Math.abs(speed)) + (-rollCoef * speed) + extraForce;
        float accel = netForce * engineGain;
        float brakeForce = brake * 33.3F;
        // With no pedal input, speed only decays by 0.1% per update.
        if (throttle == 0.0F && brake == 0.0F) {
            speed *= 0.999F;
        } else {
            speed += (accel - brakeForce) * Game.timeStep;
        }
        speed *= (1.0F - matrixB * Game.timeStep * 0.15F);
        if (speed < 0.0F) speed = 0.0F;
        // Above the limit, speed drops 5% per update instead of being cut to the limit.
        if (getForwardSpeed() > speedLimit) speed *= 0.95F;
        float drive = speed * gripFactor;
        deltaX = drive * matrixZ;
        deltaY = drive * matrixB;
        deltaZ = drive * matrixC;
        prevVelocity.Code(velocity);
        velocity.Code(force);
        velocity.Code(1.0F - gripFactor);
        velocity.Code_2 += deltaX;
        velocity.V += deltaY;
        velocity.I += deltaZ;
        velocity.I();
        force.Code(velocity);
        float t = 1.0F;
        // Uses the average of the old and new velocity over deltaTime.
        position.Code_2 += t * (0.5F * velocity.Code_2 + 0.5F * prevVelocity.Code_2) * deltaTime;
        position.V += t * (0.5F * velocity.V + 0.5F * prevVelocity.V) * deltaTime;
        position.I += t * (0.5F * velocity.I + 0.5F * prevVelocity.I) * deltaTime;
        forwardSpeed = velocity.Code_2();
        if (steerAngle != 0.0F) {
            // Rotate around the turning pivot: shift to it, rotate, shift back.
            float span = turnRadius + turnRadius;
            float pivot = span / (float)Math.tan(steerAngle);
            float back = -span;
            applyOffset(matrix, pivot, back);
            // Below 5 the car turns only at a wall. Between 5 and 20 the turn is scaled by twice
            // the normalized speed. From 20 up the full angle is used.
            if (forwardSpeed < 5.0F) {
                // Wall flags here still hold the previous update's result, because they are
                // cleared only further down.
                if ((steerAngle < 0.0F && hitLeftWall) || hitRightWall) {
                    rotateMatrix(matrix, steerAngle);
                }
            } else {
                if (forwardSpeed < 20.0F) {
                    rotateMatrix(matrix, steerAngle * 2.0F * getNormalizedSpeed());
                } else {
                    rotateMatrix(matrix, steerAngle);
                }
            }
            // Cached axes are reloaded so the shift back uses the rotated matrix.
            loadMatrixState();
            applyOffset(matrix, -pivot, -back);
        }
        forwardSpeed = velocity.Code_2();
        // Keeps the scalar speed from running more than 2 ahead of the actual velocity, for
        // example after wall contact.
        if (speed > forwardSpeed + 2.0F) {
            speed = forwardSpeed;
        }
        matrix.Z = position.Code_2;
        matrix.F = position.V;
        matrix.b = position.I;
        loadMatrixState();
        int polyBreak = 0;
        hitRightWall = false;
        hitLeftWall = false;
        // Repeats until the car is inside the current segment and off both edges. Advancing a
        // segment, stepping back, or pushing the car off a wall all set polyBreak to 0, so the new
        // state is checked again.
        do {
            probePos.Code(position);
            probePos.I(Game.track.segCenters[segment]);
            float along = crlV4.Code(Game.track.segDirs[segment], probePos);
            float limit = 22.0F;
            if (Game.race.trackType == 5) limit = 27.0F;
            // gripMargin is limit minus the projection, kept within 0..limit. The limit is 22, or
            // 27 on trackType 5.
            gripMargin = crlV4.Code_4(0.0F, limit - along, limit);
            probeDelta.Code(nextRight);
            probeDelta.I(nextLeft);
            sideSpeed = crlV4.Code_4(-350.0F, crlV4.Code(probeDelta, probePos), 350.0F);
            // A non-positive projection on the current segment's direction moves on to the next
            // segment.
            if (!(along <= 0.0F)) {
                probePos.Code(position);
                float behind;
                if (segment <= 0) {
                    probePos.I(Game.track.segCenters[Game.track.segmentCount - 1]);
                    behind = crlV4.Code(Game.track.segDirs[Game.track.segmentCount - 1], probePos);
                } else {
                    probePos.I(Game.track.segCenters[segment - 1]);
                    behind = crlV4.Code(Game.track.segDirs[segment - 1], probePos);
                }
                // Only the player is moved backwards. Other cars keep their segment.
                if (racerIndex == 0 && behind > 0.0F) {
                    // Player is driving backwards.
                    segment = prevSegment;
                    prevSegment--;
                    if (prevSegment < 0) prevSegment = Game.track.segmentCount - 1;
                    loadSegment();
                    sharedCounter++;
                    // Counts backward steps. At 4 to 9 the finished flag is set. At 10 a message
                    // is shown and the car is put back at the segment centre, facing along the
                    // negated segment direction. Each forward step takes one off the counter, and
                    // the flag clears only once the counter is back at 0.
                    if (sharedCounter > 3) {
                        if (sharedCounter >= 10) {
                            GameCanvas.showMessage(16, 0xFFFFFF);
                            sharedCounter = 0;
                            Game.canvas.screen.clearScreen();
                            prevSegment = segment - 1;
                            if (prevSegment < 0) prevSegment = Game.track.segmentCount - 1;
                            position.Code(Game.track.segCenters[segment]);
                            // 57.2957763671875 is degrees per radian, since setPose takes degrees.
                            setPose(position, (float)(crlV4.Code(-Game.track.segDirs[segment].Code_2, -Game.track.segDirs[segment].I) * 57.2957763671875));
                            steerAngle = 0.0F;
                            velocity.Code(0.0F, 0.0F, 0.0F);
                            prevVelocity.Code(0.0F, 0.0F, 0.0F);
                            speed = 0.0F;
                            force.Code(0.0F, 0.0F, 0.0F);
                            drag.Code(0.0F, 0.0F, 0.0F);
                        } else {
                            Game.canvas.screen.finished = true;
                        }
                    }
                    polyBreak = 0;
                } else {
                    probeDelta.Code(segLeft);
                    probeDelta.I(nextLeft);
                    // Turn the edge direction by 90 degrees in the XZ plane.
                    probeDelta.V = -probeDelta.Code_2;
                    probeDelta.Code_2 = probeDelta.I;
                    probeDelta.I = probeDelta.V;
                    probeDelta.V = 0.0F;
                    probeDelta.Code();
                    probePos.Code(position);
                    probePos.I(segLeft);
                    float leftSide = crlV4.Code(probeDelta, probePos);
                    if (leftSide < 0.0F) {
                        edgeDir.Code(nextLeft);
                        edgeDir.I(segLeft);
                        edgeDir.Code();
                        float edgePos = crlV4.Code(probePos, edgeDir);
                        // Puts the car back on the edge line, 0.001 inside it along the edge
                        // normal, so the next pass does not find it outside again.
                        position.Code_2 = segLeft.Code_2 + edgeDir.Code_2 * edgePos + probeDelta.Code_2 * 0.001F;
                        position.V = segLeft.V + edgeDir.V * edgePos + probeDelta.V * 0.001F;
                        position.I = segLeft.I + edgeDir.I * edgePos + probeDelta.I * 0.001F;
                        // Speed is cut by how well the heading matches the track direction.
                        speed = crlV4.I(speed * Math.abs(alignment));
                        if (speed < 0.0F) speed = 0.0F;
                        hitLeftWall = true;
                        matrix.Z = position.Code_2;
                        matrix.F = position.V;
                        matrix.b = position.I;
                        setOffset(position.Code_2, position.V, position.I);
                        polyBreak = 0;
                    } else {
                        probePos.Code(position);
                        probePos.I(segRight);
                        probeDelta.Code(nextRight);
                        probeDelta.I(segRight);
                        probeDelta.Code();
                        probeDelta.V = -probeDelta.Code_2;
                        probeDelta.Code_2 = probeDelta.I;
                        probeDelta.I = probeDelta.V;
                        probeDelta.V = 0.0F;
                        float rightSide = crlV4.Code(probeDelta, probePos);
                        if (rightSide < 0.0F) {
                            edgeDir.Code(nextRight);
                            edgeDir.I(segRight);
                            edgeDir.Code();
                            float edgePos = crlV4.Code(probePos, edgeDir);
                            position.Code_2 = segRight.Code_2 + edgeDir.Code_2 * edgePos + probeDelta.Code_2 * 0.001F;
                            position.V = segRight.V + edgeDir.V * edgePos + probeDelta.V * 0.001F;
                            position.I = segRight.I + edgeDir.I * edgePos + probeDelta.I * 0.001F;
                            speed = crlV4.I(speed * Math.abs(alignment));
                            if (speed < 0.0F) speed = 0.0F;
                            hitRightWall = true;
                            matrix.Z = position.Code_2;
                            matrix.F = position.V;
                            matrix.b = position.I;
                            polyBreak = 0;
                            setOffset(position.Code_2, position.V, position.I);
                        } else {
                            // Events fire once per segment entry, not on every update.
                            if (lastSegment != segment) {
                                lastSegment = segment;
                                int segNum = lastSegment;
                                Event[] items = null;
                                // With the flag set, the player gets only this segment's type-3
                                // item, and only when its roadIndex differs from the current one.
                                if (racerIndex == 0 && Game.canvas.screen.finished) {
                                    eventBuffer[0] = AudioSceneController.getInstance().findItem(3, segNum);
                                    if (((RoadEvent)eventBuffer[0]).roadIndex != roadIndex) {
                                        items = eventBuffer;
                                    }
                                } else {
                                    items = AudioSceneController.getInstance().findItems(segNum);
                                }
                                if (items != null) {
                                    // Every item goes to every observer, and this car is one of
                                    // them (added in initialize). A type-3 item can therefore
                                    // change roadIndex here.
                                    for (int obsIdx = 0; obsIdx < audioQueue.observerCount; obsIdx++) {
                                        Observer obs = (Observer)audioQueue.getObserver(obsIdx);
                                        for (int itemIdx = 0; itemIdx < items.length; itemIdx++) {
                                            if (items[itemIdx].enabled) {
                                                obs.onEvent(items[itemIdx]);
                                            }
                                        }
                                    }
                                }
                            }
                            // upVector is used as scratch output. The road point under the centre
                            // then replaces position.
                            probeRoad(position, segment, upVector);
                            position.Code(upVector);
                            matrix.Z = position.Code_2;
                            matrix.F = position.V;
                            matrix.b = position.I;
                            // Sample the road at the four wheel positions.
                            tmpPos.Code(matrixZ, matrixB, matrixC);
                            tmpPos.Code(halfTrack);
                            tmpPos.V(upVector);
                            probeHits[0] = probeRoad(tmpPos, segment, probes[0]);
                            tmpPos.Code(matrixZ, matrixB, matrixC);
                            tmpPos.Code(-halfTrack);
                            tmpPos.V(upVector);
                            probeHits[1] = probeRoad(tmpPos, segment, probes[1]);
                            tmpPos.Code(matrixA, matrixV, matrixI);
                            tmpPos.Code(halfBase);
                            tmpPos.V(upVector);
                            probeHits[2] = probeRoad(tmpPos, segment, probes[2]);
                            tmpPos.Code(matrixA, matrixV, matrixI);
                            tmpPos.Code(-halfBase);
                            tmpPos.V(upVector);
                            probeHits[3] = probeRoad(tmpPos, segment, probes[3]);
                            if (probeHits[0]) {
                                tmpPos.Code(probes[0]);
                                if (probeHits[1]) {
                                    tmpPos.I(probes[1]);
                                    // With both side probes on the road, position becomes their
                                    // midpoint, probes[1] + 0.5 * (probes[0] - probes[1]). If only
                                    // one hits, the centre sample stands in for the other. If
                                    // neither hits, that axis keeps its last value.
                                    position.Code(probes[1].Code_2 + tmpPos.Code_2 * 0.5F,
                                                  probes[1].V + tmpPos.V * 0.5F,
                                                  probes[1].I + tmpPos.I * 0.5F);
                                    matrix.Z = position.Code_2;
                                    matrix.F = position.V;
                                    matrix.b = position.I;
                                } else {
                                    tmpPos.I(upVector);
                                }
                                tmpPos.Code();
                                matrix.I_2 = tmpPos.Code_2;
                                matrix.S = tmpPos.V;
                                matrix.a = tmpPos.I;
                            } else if (probeHits[1]) {
                                tmpPos.Code(upVector);
                                tmpPos.I(probes[1]);
                                tmpPos.Code();
                                matrix.I_2 = tmpPos.Code_2;
                                matrix.S = tmpPos.V;
                                matrix.a = tmpPos.I;
                            }
                            if (probeHits[2]) {
                                tmpPos.Code(probes[2]);
                                if (probeHits[3]) {
                                    tmpPos.I(probes[3]);
                                } else {
                                    tmpPos.I(upVector);
                                }
                                tmpPos.Code();
                                matrix.Code_2 = crlV4.I(tmpPos.Code_2);
                                matrix.B = crlV4.I(tmpPos.V);
                                matrix.D = crlV4.I(tmpPos.I);
                            } else if (probeHits[3]) {
                                tmpPos.Code(upVector);
                                tmpPos.I(probes[3]);
                                tmpPos.Code();
                                matrix.Code_2 = crlV4.I(tmpPos.Code_2);
                                matrix.B = crlV4.I(tmpPos.V);
                                matrix.D = crlV4.I(tmpPos.I);
                            }
                            // Up axis as the cross product of the other two axes.
                            matrix.V_2 = -(matrix.B * matrix.a - matrix.D * matrix.S);
                            matrix.C = -(matrix.D * matrix.I_2 - matrix.Code_2 * matrix.a);
                            matrix.L = -(matrix.Code_2 * matrix.S - matrix.B * matrix.I_2);
                            polyBreak = 1;
                        }
                    }
                }
            } else {
                prevSegment = segment;
                segment++;
                if (segment == Game.track.segmentCount) {
                    segment = 0;
                    // A lap counts only if the car reached the middle segment since the last wrap.
                    // Rocking back and forth over the line therefore adds nothing.
                    if (passedHalf) {
                        passedHalf = false;
                        Game.race.onLap(racerIndex);
                    }
                } else if (segment == Game.track.segmentCount >> 1) {
                    passedHalf = true;
                }
                loadSegment();
                if (racerIndex == 0) {
                    if (sharedCounter > 0) {
                        sharedCounter--;
                    } else {
                        Game.canvas.screen.finished = false;
                    }
                }
                polyBreak = 0;
            }
        } while (polyBreak == 0);
        storeToCamera(matrix);
        loadMatrixState();
        syncPositionFromMatrix();
    }

    static {
        upVector = new crlV4();
        tmpPos = new crlV4();
        probes = new crlV4[] { new crlV4(), new crlV4(), new crlV4(), new crlV4() };
        probeHits = new boolean[] { false, false, false, false };
        // Single reused slot for the filtered player event.
        eventBuffer = new Event[1];
    }
}
