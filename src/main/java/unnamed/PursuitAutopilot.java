/*
 * Drives a car from a three-state machine in apply(). State 0 holds full throttle until
 * getProgress reaches 4. State 1 steers toward a track-path point a few segments ahead and sets
 * speed against car 0's planned level. State 4 steers to an aim point beside the car recorded by
 * findTargets. attach must run before start and apply, because it creates the vectors they write.
 * setSpeedClass caps lookahead and targetSpeed and limits which side state 4 may use. Throttle,
 * brake and steerAngle are written directly onto the Car.
 */
package unnamed;

import Coral.Math.Float.crlV4;

public final class PursuitAutopilot extends ModelBinder {
    /**
     * Most segments past car.segment that computeTargetLevel may aim at; 5000 leaves the level
     * uncapped in practice.
     */
    private int lookaheadLimit;
    private float xAxisY;
    public float lateralDelta;
    private float xAxisX;
    private float xAxisZ;
    public float targetDistance;
    private float currentSpeed;
    private crlV4 projectedPosition;
    public int targetLevel;
    private crlV4 tempVector;
    private float projection;
    /**
     * Upper bound for targetSpeed; Float.MAX_VALUE unless setSpeedClass picks a listed class.
     */
    private float speedLimit;
    public float targetSpeed;
    public int currentLevel;
    public float initialSpeed;
    public float steerInput;
    public int state;
    private byte speedClass;
    /**
     * Reused by findTargets to record the closest candidate: nearestCar, its squared distance in
     * lifeTime, and nearestLateralDelta.
     */
    public Particle nearest;
    public boolean foundTarget;
    public float lateralOffset;
    /**
     * Indexed by Game.world.difficulty together with speedOffsets, so difficulty must be 0 to 2.
     */
    private static final float levelFactors[] = {
        0.02F, 0.0175F, 0.02F
    };
    private static final int speedOffsets[] = {
        20, 13, 10
    };
    public Car car;
    public crlV4 toTarget;

    static {
        float corners[] = {
            1.0f, 1.0f, 1.05f, 1.05f, 1.1f, 5.5f, 1.2f, 1.0f
        };

        float steerFactors[] = {
            0.8f, 0.85f, 0.9f, 0.95f
        };

        float braking[] = {
            0.8f, 0.95f, 1.1f, 1.25f
        };

        float engineForce[] = {
            1.2f, 1.15f, 1.1f, 1.05f
        };
    }

    /**
     * Static, so every instance shares this scratch vector.
     */
    private static crlV4 scratchVector = new crlV4();

    public final void attach(Car car) {
        this.car = car;
        projectedPosition = new crlV4();
        toTarget = new crlV4();
        new crlV4();
        new crlV4();
        new crlV4();
        new crlV4();

        // nearest is created only once, so attaching again keeps its recorded candidate.
        if (nearest == null) {
            nearest = new Particle(this);
        }
    }

    public PursuitAutopilot() {
        lookaheadLimit = 5000;
        speedLimit = 3.4028235E+38f;
        tempVector = new crlV4();
    }

    /**
     * For example, type 13 gives speed 50 and lookahead 3. Types 1 and 2 fall to the default here
     * and only matter for side choice in state 4.
     */
    public final void setSpeedClass(byte type)
    {
        speedClass = type;

        float speed;

        switch (speedClass) {
        case 5:
        case 6:
        case 7:
        case 8:
            speed = 60.0f;
            lookaheadLimit = 4;
            break;
        case 13:
        case 14:
            speed = 50.0f;
            lookaheadLimit = 3;
            break;
        case 16:
        case 17:
            speed = 40.0f;
            lookaheadLimit = 2;
            break;
        default:
            lookaheadLimit = 5000;
            speed = 3.4028235E+38f;
            break;
        }

        speedLimit = speed;
    }

    /**
     * Checks cars 0 to 5 except this one. A car counts only if this car leads it by at least 5
     * progress, relativeSegment is 0 to 5, the lateralPosition difference is within 100 and the distance
     * is under 2500. At segment 0, its gripMargin must also be at least this car's.
     */
    private boolean findTargets()
    {
        Particle p = nearest;
        p.tick();

        foundTarget = false;

        boolean found = false;

        for (int i = 0; i < 6; ++i) {
            if (i != car.index) {
                Car car = Game.cars.get(i);

                if (this.car.getProgress() - car.getProgress() >= 5.0f) {
                    int segment = this.car.relativeSegment(car);

                    if (segment < 0 || segment > 5) {
                        continue;
                    }

                    if (!(segment != 0 || this.car.gripMargin <= car.gripMargin)) {
                        continue;
                    }

                    lateralDelta = this.car.lateralPosition - car.lateralPosition;

                    if (Math.abs(lateralDelta) > 100.0F) {
                        continue;
                    }

                    // Squared distance, so the 2500 limit means a distance under 50.
                    targetDistance = crlV4.distanceSquared(this.car.position, car.position);

                    if (targetDistance < 2500.0f) {
                        float distance = targetDistance;
                        float delta = lateralDelta;

                        // Keeps the candidate only when it is closer than the one already
                        // recorded.
                        if (distance < p.lifeTime) {
                            p.nearestCar = car;
                            p.lifeTime = distance;
                            p.nearestLateralDelta = delta;
                        }

                        found = true;
                        foundTarget = true;
                    }
                }
            }
        }

        return found;
    }

    private void computeTargetLevel()
    {
        // Example: segment 10, normalized speed 0.7 and surface 5 give 10+3+1+2 = 16. With
        // lookaheadLimit 4 this is capped to 14, or 13 when getProgress is under 20.
        targetLevel = car.segment + 3;

        if (car.getNormalizedSpeed() > 0.65F) {
            targetLevel++;
        }

        if (car.surface == 5 || car.surface == 6) {
            targetLevel += 2;
        }

        if (car.segment + lookaheadLimit < targetLevel) {
            targetLevel = car.segment + lookaheadLimit;

            if (car.getProgress() < 20.0F) {
                targetLevel--;
            }
        }

        // Vector from the projected point to the chosen point on path 0; its dot product with the
        // car's x axis gives the sideways error.
        toTarget.set(Game.track.pointAt(Game.track.paths[0], targetLevel));

        toTarget.subtractVector(projectedPosition);

        xAxisX = car.xAxisX;
        xAxisY = car.xAxisY;
        xAxisZ = car.xAxisZ;

        projection = toTarget.x * xAxisX +
            toTarget.y * xAxisY +
            toTarget.z * xAxisZ;

        steerInput = crlV4.Code_4(-0.15F, projection * 0.05F * Game.dt, 0.15F);
        // Blends 30% of the old angle with 70% of the new input to smooth steering.
        car.steerAngle = car.steerAngle * 0.3F + steerInput * 0.7F;
    }

    public final void apply()
    {
        // currentSpeed is the getProgress value, which also drives the state thresholds.
        currentSpeed = car.getProgress();

        // In phase 0 nothing is written, and the final bounds at the end are skipped too.
        if (Game.phase == 0) {
            return;
        }

        switch (state) {
        case 0:
            resetControls();

            if (currentSpeed >= 4.0F) {
                state = 1;
            }

            break;

        case 1:
            if (findTargets()) {
                state = 4;
            } else {
                // Just follow middle line.
                currentLevel = car.segment;

                crlV4 vec = toTarget;
                vec.set(car.position);
                // The distance from the car to the path point of its own segment sets how far
                // ahead the projected point lies.
                vec.subtractVector(Game.track.paths[0][currentLevel]);

                // Store the offset for the current segment lane 0.
                lateralOffset = vec.length();

                // Heading of the car scaled to the lateral offset, combined
                // with the car position.
                projectedPosition.set(car.velocity);
                projectedPosition.normalize();
                projectedPosition.scale(lateralOffset);
                crlV4.addInto(projectedPosition, car.position, projectedPosition);

                // Update the target level used for steering.
                computeTargetLevel();

                boolean valid = true;

                if (!valid) {
                    car.brake = 0.1f; // Slow down slightly.
                    car.throttle = 1.0f;
                } else {
                    // Speed matching example at difficulty 0: otherPlan 30 and planned level 12
                    // give ourPlan 32. delta is -2 and boost 0.96, so targetSpeed is 0.96 times
                    // car 0's speedLimit. When ourPlan is below otherPlan, boost becomes 10.
                    int otherPlan = Game.cars.get(0).getPlannedLevel();
                    int ourPlan = car.getPlannedLevel() + speedOffsets[Game.world.difficulty];
                    float delta = (float)(otherPlan - ourPlan);
                    float boost = delta * levelFactors[Game.world.difficulty] + 1.0f;

                    targetSpeed = Game.cars.get(0).speedLimit * boost;

                    if (ourPlan < otherPlan) {
                        boost = 10.0f;
                    }

                    targetSpeed = Game.cars.get(0).speedLimit * boost;

                    // targetSpeed has a floor of 20 and is then capped by the class speedLimit.
                    if (targetSpeed < 20.0f) {
                        targetSpeed = 20.0f;
                    } else {
                        if (targetSpeed > this.speedLimit) {
                            targetSpeed = this.speedLimit;
                        }
                    }

                    float diff = targetSpeed - currentSpeed;

                    // More than 1 above target means full brake. More than 1 below means full
                    // throttle. Within 1, only the brake is released and the throttle is left as
                    // it was.
                    if (diff < -1.0f) {
                        // Overdoing it, cut back on the gas.
                        car.throttle = 0.0f;
                        car.brake = 1.0f;
                    }

                    else if (diff > 1.0f && valid) { // Miles away from speed?
                        // Gas.
                        car.brake = 0.0f;
                        resetControls();
                    } else {
                        // Close to the target speed, release the brake.
                        car.brake = 0;
                    }
                }

                if (currentSpeed < 4.0f) {
                    // Became stuck, pop back to state 0, which resets.
                    state = 0;
                }
            }

            break;

        case 4:
            // do-while(false) lets each break skip the remaining steering and still reach the
            // findTargets recheck below.
            do {
                if (!foundTarget || nearest.nearestCar == null) {
                    break;
                }

                Particle p = nearest;

                boolean overtakeRight = true;

                boolean overtakeLeft = true;

                boolean steerRight = false;

                // nearestLateralDelta is this car's lateralPosition minus the target's, so a negative value
                // picks the right side.
                if (p.nearestLateralDelta < 0.0f) {
                    steerRight = true;
                }

                // A target beyond ±250 lateralPosition closes the side it is on.
                if (p.nearestCar.lateralPosition < -250.0f) {
                    overtakeRight = false;
                    steerRight = false;
                } else if (p.nearestCar.lateralPosition > 250.0f) {
                    overtakeLeft = false;
                    steerRight = true;
                }

                // Classes 1, 5, 13 and 16 forbid the right side; classes 2, 6, 14 and 17 forbid
                // the left.
                switch (speedClass) {
                case 1: // '\001'
                case 5: // '\005'
                case 13: // '\r'
                case 16: // '\020'
                    overtakeRight = false;
                    break;

                case 2: // '\002'
                case 6: // '\006'
                case 14: // '\016'
                case 17: // '\021'
                    overtakeLeft = false;
                    break;

                default:
                    break;
                }

                // When both sides remain open, steerRight picks one.
                if (overtakeRight && overtakeLeft) {
                    if (steerRight) {
                        overtakeLeft = false;
                    } else {
                        overtakeRight = false;
                    }
                }

                if (!overtakeLeft) {
                    if (!overtakeRight) {
                        // No side allowed, just follow the path.
                        computeTargetLevel();
                        break;
                    }

                    // Only the right side is open: the aim point is the target's position minus 5
                    // times the perpendicular of its segment normal. The else branch adds it
                    // instead.
                    tempVector.set(p.nearestCar.position);

                    crlV4 vec = Game.track.normals[p.nearestCar.segment];
                    // (z, y, -x) turns the normal 90 degrees about the y axis, giving a sideways
                    // direction across the track.
                    scratchVector.set(vec.z, vec.y, -vec.x);
                    tempVector.subtractComponents(scratchVector.x * 5.0f,
                        scratchVector.y * 5.0f,
                        scratchVector.z * 5.0f);
                } else {
                    tempVector.set(p.nearestCar.position);

                    crlV4 vec = Game.track.normals[p.nearestCar.segment];
                    scratchVector.set(vec.z, vec.y, -vec.x);
                    tempVector.addComponents(scratchVector.x * 5.0f,
                        scratchVector.y * 5.0f,
                        scratchVector.z * 5.0f);
                }

                // Same projected-point construction as in state 1, measured against the aim point;
                // tempVector ends as aim minus projected point.
                toTarget.set(car.position);
                toTarget.subtractVector(tempVector);
                lateralOffset = toTarget.length();
                projectedPosition.set(car.velocity);
                projectedPosition.normalize();
                projectedPosition.scale(lateralOffset);
                projectedPosition.addVector(car.position);
                tempVector.subtractVector(projectedPosition);
                xAxisX = car.xAxisX;
                xAxisY = car.xAxisY;
                xAxisZ = car.xAxisZ;

                projection = tempVector.x * xAxisX +
                    tempVector.y * xAxisY +
                    tempVector.z * xAxisZ;

                // Gain 0.15 is three times the path-following gain, so the turn toward the
                // overtaking point is sharper.
                steerInput = crlV4.Code_4(-0.15f, projection * 0.15f * Game.dt, 0.15f);
                car.steerAngle = car.steerAngle * 0.3f + steerInput * 0.7f;
            } while (false);

            // Scans again each frame and drops back to state 1 once no car qualifies.
            if (!findTargets()) {
                state = 1;
            }

            break;

        default:
            break;
        }

        // Code_4 bounds throttle and brake to 0 and 1, and steerAngle to -1 and 1.
        car.throttle = crlV4.Code_4(0.0f, car.throttle, 1.0f);
        car.brake = crlV4.Code_4(0.0f, car.brake, 1.0f);
        car.steerAngle = crlV4.Code_4(-1.0f, car.steerAngle, 1.0f);
    }

    private void resetControls() {
        car.throttle = 1.0f;
        car.brake = 0.0f;
    }

    /**
     * projectedPosition and toTarget are created in attach, so attach must run before this.
     */
    public final void start() {
        currentLevel = 1;
        // targetSpeed starts at the car's own speedLimit.
        initialSpeed = car.speedLimit;
        targetSpeed = initialSpeed;

        state = 0;
        projectedPosition.set(0.0f, 0.0f, 0.0f);
        toTarget.set(0.0f, 0.0f, 0.0f);

        // The value is discarded, but the call advances the shared RallyCanvas.random sequence.
        RallyCanvas.random.nextFloat();
    }
}
