/*
 * Drives one computer car: attach binds it to a Car and creates its helper particle, start resets
 * it, and update is called each step to set the car's throttle, brake and steerAngle. update runs
 * a small state machine: state 0 holds full throttle until the car moves, state 1 follows the
 * track's first vertex set while matching speed to car 0, and state 4 steers around a nearby
 * slower car picked by findTarget. Both steering paths aim from projectedPosition toward a point
 * on the path or beside the target car. setBrainType limits lookahead range and top speed, and
 * sets the side used to pass.
 */
package unnamed;

import Coral.Math.Float.crlV4;

public final class BotBrain extends AttachedNode {
	// ----
	private byte brainType;
	public float lateralOffset;
	public int state;
	public int lookahead;
	private float maxSpeed;
	
	/**
	 * Most segments the lookahead point may sit ahead of car.segment; the default 5000 never caps,
	 * since updateSteering adds at most 6.
	 */
	private int rangeLimit;

	/**
	 * Both tables are indexed by AnimatedSprite.race.difficulty, so it must be 0 to 2.
	 */
	private static final float[] turnGains = new float[] {
			0.020f,
			0.0175f,
			0.020f,
		};
	
	/**
	 * Added to the bot's own relative segment before comparing with car 0, so a larger offset
	 * makes the bot judge itself further ahead and aim slower.
	 */
	private static final int[] lookaheadOffsets = new int[] {
			20, 13, 10
		};
	
	// ----
	public Car car;
	/**
	 * Car position plus its unit velocity scaled by a distance; updateSteering measures its target
	 * from here, so this must be set before that call.
	 */
	private crlV4 projectedPosition;
	public crlV4 toTarget;
	
	public boolean hasTarget;
	/**
	 * Reused across findTarget calls: car holds the chosen car, lifeTime its squared distance and
	 * size its lateral difference.
	 */
	public Particle agent;
	public float distanceSq;
	public float deltaX;
	
	private float xAxisZ;
	private float xAxisY;
	private float xAxisX;
	private crlV4 offset;
	
	// ----
	public int pathIndex;
	private float dotProduct;
	private static crlV4 scratch = new crlV4();
	private float currentSpeed;
	public float steering;
	public float targetSpeed;
	
	// target speed ramping
	public float startSpeed;
	
	static {
		float[] speedsA = new float[] {
				1.0f, 1.0f, 1.05f, 1.05f, 1.10f, 5.5f, 1.20f, 1.0f
			};
		float[] speedsB = new float[] {
				0.80f, 0.85f, 0.90f, 0.95f
			};
		float[] speedsC = new float[] {
				0.80f, 0.95f, 1.10f, 1.25f
			};
		float[] speedsD = new float[] {
				1.20f, 1.15f, 1.10f, 1.05f
			};
	}
	
	// ----
	public final void attach(Car car) {
		this.car = car;
		
		this.projectedPosition = new crlV4();
		this.toTarget = new crlV4();
		new crlV4();
		new crlV4();
		new crlV4();
		new crlV4();
	
		// Created only once, so re-attaching keeps the same particle.
		if (this.agent == null) {
			this.agent = new Particle(this);
		}
	}

	public BotBrain() {
		// Same values as setBrainType's default case: no lookahead cap and no speed cap.
		this.rangeLimit = 5000;
		this.maxSpeed = Float.MAX_VALUE;
		this.offset = new crlV4();
	}
	
	// ----
	public final void setBrainType(byte type) {
		this.brainType = type;

		// Types 5 to 8, 13 to 14 and 16 to 17 get a shorter lookahead and a lower top speed; any
		// other value restores the uncapped defaults.
		switch (type) {
			case 5:
			case 6:
			case 7:
			case 8:
				this.rangeLimit = 4;
				this.maxSpeed = 60.0f;
				break;
			case 13:
			case 14:
				this.rangeLimit = 3;
				this.maxSpeed = 50.0f;
				break;
			case 16:
			case 17:
				this.rangeLimit = 2;
				this.maxSpeed = 40.0f;
				break;
			default:
				this.rangeLimit = 5000;
				this.maxSpeed = Float.MAX_VALUE;
				break;
		}
	}
	
	/**
	 * Scans car indices 0 to 5 for a car this one could run into: it must be at least 5 slower, 0
	 * to 5 segments ahead by segmentDelta, within 100 laterally and under 50 units away (2500
	 * squared). At slot 0, a car with a lower gripMargin is skipped. Returns true if any car
	 * qualifies; a later match replaces the stored one only when it is closer than agent.lifeTime.
	 */
	private boolean findTarget() {
		boolean result = false;
		this.agent.tick();
		this.hasTarget = false;
		
		for (int i = 0; i < 6; i += 1) {
			if (i != this.car.racerIndex) {
				Car other = AnimatedSprite.engine.getCar(i);
				if (!(this.car.getForwardSpeed() - other.getForwardSpeed() < 5.0f)) {
					int slot = this.car.segmentDelta(other);
					
					if (slot >= 0 && slot <= 5 && (slot != 0 || !(this.car.gripMargin > other.gripMargin))) {
						deltaX = this.car.lateralPosition - other.lateralPosition;
						
						if (!(Math.abs(deltaX) > 100.0f)) {
							distanceSq = crlV4.distanceSquared(this.car.position, other.position);
							
							if (distanceSq < 2500.0f) {
								result = true;
								hasTarget = true;
								
								if (distanceSq < agent.lifeTime) {
									agent.car = other;
									agent.lifeTime = distanceSq;
									agent.size = deltaX;
								}
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	private void resetInput() {
		this.car.throttle = 1;
		this.car.brake = 0;
	}
	
	/**
	 * Must follow attach, since it uses car and the vectors made there; it puts the bot back in
	 * state 0 with the target speed at the car's speedLimit.
	 */
	public final void start() {
		pathIndex = 1;
		startSpeed = car.speedLimit;
		targetSpeed = startSpeed;
		
		state = 0;
		
		projectedPosition.set(0.0f, 0.0f, 0.0f);
		toTarget.set(0.0f, 0.0f, 0.0f);
		
		RallyCanvas.random.nextFloat();
	}
	
	/**
	 * Example: at segment 10, moving fast on road 5, lookahead becomes 16; with rangeLimit 2 it is
	 * cut to 12, and to 11 below forward speed 20.
	 */
	private void updateSteering() {
		// find the lookahead point on the current path
		this.lookahead = this.car.segment + 3;
		
		if (this.car.getNormalizedSpeed() > 0.65f) {
			this.lookahead += 1;
		}
		
		if (this.car.roadIndex == 5 || this.car.roadIndex == 6) {
			this.lookahead += 2;
		}
		
		if (this.car.segment + this.rangeLimit < this.lookahead) {
			this.lookahead = this.car.segment + this.rangeLimit;
			
			if (this.car.getForwardSpeed() < 20.0f) {
				this.lookahead -= 1;
			}
		}
		
		// determine point to steer towards
		toTarget.set(AnimatedSprite.track.wrap(AnimatedSprite.track.vertexSets[0], this.lookahead));
		// The path point relative to projectedPosition; its dot product with the car's x axis
		// measures how far the point lies to the side.
		toTarget.subtractVector(projectedPosition);
		
		// set rotation to face the target diff
		xAxisX = this.car.xAxisX;
		xAxisY = this.car.xAxisY;
		xAxisZ = this.car.xAxisZ;
		
		dotProduct = (toTarget.x * xAxisX) + (toTarget.y * xAxisY) + (toTarget.z * xAxisZ);
		
		// Example: a dot of 20 at deltaTime 1 gives 1.0, which is clamped to 0.15; from steerAngle
		// 0 the blend below gives 0.105, so the steering eases toward the target.
		steering = crlV4.clamp(dotProduct * 0.050f * AnimatedSprite.deltaTime, -0.15f, 0.15f);
		
		this.car.steerAngle = (this.car.steerAngle * 0.3f) + (steering * 0.7f);
	}
	
	public final void update() {
		currentSpeed = this.car.getForwardSpeed();

		// Mode 0 returns before any input change or the final clamps; only currentSpeed is
		// refreshed.
		if (AnimatedSprite.mode == 0) {
			return;
		}
		
		switch (state) {
		    case 0: // stopped
		    	this.resetInput();

		    	// Speed 4 is the threshold in both directions: state 1 falls back here below it.
		    	if (currentSpeed >= 4.0f) {
		    		state = 1;
		    	}
		    
		    	break;
		    case 1: // start cruising normally
		    	// A slower car close ahead switches the bot to passing from the next update.
		    	if (findTarget()) {
		    		state = 4;
		    		break;
		    	}

		    	// advance to the car's current path node
		    	pathIndex = car.segment;
		    
		    	toTarget.set(this.car.position);
		    	toTarget.subtractVector(AnimatedSprite.track.vertexSets[0][pathIndex]);
		    
		    	lateralOffset = toTarget.length();

		    	// Projects ahead along the heading by as much as the car's distance from its
		    	// current path node.
		    	projectedPosition.set(this.car.velocity);

		    	projectedPosition.normalize();

		    	projectedPosition.scale(lateralOffset);

		    	crlV4.addInto(projectedPosition, this.car.position, projectedPosition);
		    	
		    	// find the lookahead point on the current path
		    	this.updateSteering();
		    	
		    	if (true) {
			    	if (true) {
			    		// find difference between cars
			    		int distance1 = AnimatedSprite.engine.getCar(0).getRelativeSegment();
			    		// Example at difficulty 0: with car 0 at 50 and this car at 40, distance2
			    		// is 60 and ratio is 1 - 10 × 0.02 = 0.8, so the bot aims for 80% of car
			    		// 0's speedLimit. If distance2 is below distance1, ratio becomes 10 and
			    		// only maxSpeed limits the result.
			    		int distance2 = this.car.getRelativeSegment();
			    		distance2 += lookaheadOffsets[AnimatedSprite.race.difficulty];
			    		float ratio = 1.0f + ((distance1 - distance2) *
			    				BotBrain.turnGains[AnimatedSprite.race.difficulty]);
			    		
			    		this.targetSpeed = AnimatedSprite.engine.getCar(0).speedLimit * ratio;
			    		
			    		if (distance2 < distance1) {
			    			ratio = 10.0f;
			    			this.targetSpeed = AnimatedSprite.engine.getCar(0).speedLimit * ratio;
			    		}
			    		
			    		// The floor of 20 always applies; the cap is maxSpeed, which is at least
			    		// 40 for every brain type.
			    		if (this.targetSpeed < 20.0f) {
			    			this.targetSpeed = 20.0f;
			    		} else if (this.targetSpeed > this.maxSpeed) {
			    			this.targetSpeed = this.maxSpeed;
			    		}
			    		
			    		float diff = this.targetSpeed - currentSpeed;
			    		
			    		// A dead band of 1 unit: above it the car brakes fully, below it the car
			    		// throttles fully, and inside it only the brake is released, so the
			    		// previous throttle stays.
			    		if (diff < -1.0f) {
			    			this.car.throttle = 0.0f;
			    			this.car.brake = 1.0f;
			    		} else if (diff > 1.0f && true) {
			    			this.car.brake = 0.0f;
			    			resetInput();
			    		} else {
			    			this.car.brake = 0.0f;
			    		}
			    	} else {
			    		// brake to slow down
				    	this.car.brake = 0.100f;
				    	this.car.throttle = 1.0f;
			    	}
		    	}
		    	
		    	// if we stopped, try again
		    	if (currentSpeed < 4.0f) {
		    		state = 0;
		    	}
		    	
		    	break;
		    case 4: // trailing an agent
		    	// steer around the agent while it is in range
		    	if (this.hasTarget && agent.car != null) {
		    		// Starts with both sides open.
		    		boolean passLeft = true;
		    		boolean preferLeft = false;
		    		boolean passRight = true;
		    		
			    	// Side follows the sign of agent.size; a target beyond ±250 lateral closes
			    	// one side, and brain types then close a side outright.
			    	if (agent.size < 0.0f) {
			    		preferLeft = true;
			    	}
			    	
			    	if (agent.car.lateralPosition < -250.0f) {
			    		passLeft = false;
			    		preferLeft = false;
			    	} else if (agent.car.lateralPosition > 250.0f) {
			    		passRight = false;
			    		preferLeft = true;
			    	}

		    		switch (brainType) {
		    			case 1:
		    			case 5:
		    			case 13:
		    			case 16:
		    				passLeft = false;
		    				break;
		    			case 2:
		    			case 6:
		    			case 14:
		    			case 17:
		    				passRight = false;
		    				break;
		    		}
		    		
		    		// when both sides are free, keep only the preferred one
		    		if (passLeft && passRight) {
		    			if (!preferLeft) {
		    				passLeft = false;
		    			} else {
		    				passRight = false;
		    			}
		    		}
		    		
		    		if (passLeft || passRight) {
		    			if (!passRight) {
		    				// steer to the left of the agent
			    			offset.set(agent.car.position);
				    		crlV4 rotation = AnimatedSprite.track.normals[agent.car.segment];
				    		// (z, y, -x) turns the track normal a quarter turn about the y axis,
				    		// giving a sideways direction; the aim point is 5 units to that side
				    		// of the target car.
				    		scratch.set(rotation.z, rotation.y, -rotation.x);
				    		offset.subtractComponents(scratch.x * 5.0f, scratch.y * 5.0f,
				    				scratch.z * 5.0f);
		    			} else {
		    				// steer to the right of the agent
			    			offset.set(agent.car.position);
				    		crlV4 rotation = AnimatedSprite.track.normals[agent.car.segment];
				    		scratch.set(rotation.z, rotation.y, -rotation.x);
				    		offset.addComponents(scratch.x * 5.0f, scratch.y * 5.0f,
				    				scratch.z * 5.0f);
						}
		    		
			    		toTarget.set(this.car.position);
				    	toTarget.subtractVector(offset);
				    
				    	lateralOffset = toTarget.length();
				    	projectedPosition.set(this.car.velocity);
				    	projectedPosition.normalize();
				    	projectedPosition.scale(lateralOffset);
				    	projectedPosition.addVector(this.car.position);
				    	
				    	offset.subtractVector(projectedPosition);
				    	
				    	// set rotation to face the target diff
				    	xAxisX = this.car.xAxisX;
				    	xAxisY = this.car.xAxisY;
				    	xAxisZ = this.car.xAxisZ;
				    	
				    	dotProduct = (offset.x * xAxisX) + (offset.y * xAxisY) +
				    			(offset.z * xAxisZ);
				    	
				    	// Same steering as updateSteering, but with three times the gain: 0.15
				    	// instead of 0.05.
				    	steering = crlV4.clamp(dotProduct * 0.150f * AnimatedSprite.deltaTime, -0.15f, 0.15f);
						
						this.car.steerAngle = (this.car.steerAngle * 0.3f)
								+ (steering * 0.7f);
		    		} else {
		    			// no side is free, follow the path instead
		    			this.updateSteering();
		    		}
		    	}
		    	
		    	// Re-scanned on every update, refreshing hasTarget and agent; when no car is left
		    	// in range, the bot returns to cruising.
		    	if (!findTarget()) {
		    		state = 1;
		    	}
		    	
		        break;
		}
		
		// Applied after every state, so the car only sees throttle and brake in 0 to 1 and
		// steering in -1 to 1.
		this.car.throttle = crlV4.clamp(this.car.throttle, 0.0f,
				1.0f);
		this.car.brake = crlV4.clamp(this.car.brake, 0.0f,
				1.0f);
		
		this.car.steerAngle = crlV4.clamp(this.car.steerAngle, -1.0f, 1.0f);
	}
}
