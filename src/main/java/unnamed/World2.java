/*
 * Keeps a ten-slot sprite array and a Player2 registry of bodies, cameras or other items, with a
 * state field that moves between 0, 1, 2 and 5. init sets up the sprite slots, addGame fills them,
 * and update advances their animation only while state is 2. addBody wraps each actor in a Car,
 * and resolveCollisions updates every Car and then pushes overlapping active pairs apart. The
 * destroy methods release items and drop the registry, so registry calls need initGrid, create or
 * resetBodies first.
 */
package unnamed;

import Coral.Math.Float.crlV4;

public class World2 {
	private int slotCount;
	public static int addedBodyCount;
	public int state;
	private AnimatedSprite[] games;

	public PerspectiveCamera camera;
	private static World2 instance;
	public boolean[] grid;
	private Player2 registry;
	/**
	 * Builds a fresh registry and a size*size grid with every cell set true; always returns 0.
	 */
	public int initGrid(int size, int cellSize)
	{
		this.registry = new Player2(size,cellSize);
		
		this.grid = new boolean[size*size];
		for (int i=0;i < this.grid.length;i++) {
			this.grid[i] = true;
		}
		return 0;
	}
	/**
	 * State is 1 while the registry is built and 2 afterwards.
	 */
	public int create(int triangleCount, int initialCapacity) {
		this.state = 1;
		this.registry = new Player2(triangleCount,initialCapacity);
		this.state = 2;
		return 0;
	}
	/**
	 * Needs a registry; state is 5 while items are cleared and ends at 0.
	 */
	public int shutdown() {
		this.state = 5;
		this.registry.clearItems();
		this.registry = null;
		this.state = 0;
		return 0;
	}
	
   /**
    * The canvas argument is not used; returns -1 only if allocating the ten slots throws, which
    * leaves state unchanged.
    */
   public int init(RallyCanvas canvas)
   {
      try
      {
         this.games = new AnimatedSprite[10];
      }
      catch (Exception ex)
      {
         return -1;
      }

      this.slotCount = 0;

      this.state = 2;

      return 0;
   }

   public int update(float elapsedSeconds)
   {
      // Only the first slotCount sprites advance; any other state returns -1.
      if (this.state == 2)
      {
         for (int i = 0; i < this.slotCount; i++)
            this.games[i].updateAnimation(elapsedSeconds);

         return 0;
      }
      return -1;
   }
   public int addGame(AnimatedSprite game)
   {
      // Capacity is fixed at ten; an eleventh add returns -1 and the sprite is not stored.
      if (this.slotCount != 10)
      {
         this.games[(this.slotCount++)] = game;
         return 0;
      }

      return -1;
   }
	/**
	 * Lazily creates one shared instance through the private constructor.
	 */
	public static World2 getInstance() {
		if (instance == null)
			instance = new World2(false,false,false,false);
		return instance;
	}
	public int resetBodies() {
		this.registry = new Player2(false,false,false);
		return 0;
	}
	public int registerBody(SpinningActor actor) {
		this.registry.addItem(actor);
		return 0;
	}
	public int addSolidBody(SpinningActor actor)
	{
		return addBody(actor, true);
	}

	/**
	 * The Car carries the active flag and is counted in the static addedBodyCount, which all
	 * instances share.
	 */
	public int addBody(SpinningActor actor, boolean active)
	{
		Car car = new Car();
		car.active = active;
		car.initialize(actor);
		this.registry.addItem(car);
		addedBodyCount += 1;
		return 0;
	}

	public int registerCamera(PerspectiveCamera c) {
		this.registry.addItem(c);
		return 0;
	}
	public Car getCar(int i) {
		return (Car)this.registry.getItem(i);
	}
	/**
	 * The first pass advances every non-null Car by the shared frame delta. The second pass
	 * rereads the size and checks each ordered pair of active cars, so an overlapping pair can be
	 * handled from both sides.
	 */
	public int resolveCollisions() {
		float deltaTime = AnimatedSprite.deltaTime;
		int bodyCount = this.registry.size;
		for (int i=0;i < bodyCount;i++)
		{
			Car b = (Car)this.registry.getItem(i);
			if (b != null) {
				b.update(deltaTime);
			}
		}

		bodyCount = this.registry.size;
		for (int i=0;i < bodyCount;i++) {
			Car a = (Car)this.registry.getItem(i);
			if (a.active) {
				for (int j=0;j < bodyCount;j++) {
					if (i != j) {
						Car b = (Car)this.registry.getItem(j);
						if (b.active) {
							if ((a.isNear(b)==true) && (SpawnCamera.overlaps(a.transform, b.transform) == true))
							{
								// A pair that includes index 0 plays a sound only in mode 1 and
								// only if neither slot 2 nor slot 3 is playing; nextInt(10) values
								// 6 to 9 pick slot 3, and all others pick slot 2.
								if (((i == 0) || (j == 0)) && (AnimatedSprite.mode == 1)) {
									if (!AnimatedSprite.sound.isPlaying(2)) {
										if (!AnimatedSprite.sound.isPlaying(3)) {
											int song = 2;
											if (RallyCanvas.random.nextInt(10) > 5)
												song = 3;
											AnimatedSprite.sound.playSoundSlot(song);
											AnimatedSprite.sound.vibrate(100);
										}
									}
								}
								float dx = 0.0F;
								float dz = 0.0F;

								dx = a.position.x - b.position.x;
								dz = a.position.z - b.position.z;

								// Coincident centres would give zero length, so a small diagonal
								// offset keeps the direction defined.
								if ((dx == 0.0F) && (dz == 0.0F)) {
									dz = 0.01F;
									dx = 0.01F;
								}
								// The push is the offset scaled to unit length: an offset of (3, 4)
								// gives distance 5 and a push of (0.6, 0.8).
								float scale = crlV4.invSqrt(dx * dx + dz * dz);

								float pushZ = dz * scale;
								float pushX = dx * scale;

								// If either normalized component is NaN, both raw offsets are
								// used; otherwise both become the unit vector.
								if (!crlV4.isNaN(pushX)) {
									if (crlV4.isNaN(pushZ))
										pushX = dx;
									else {
										dz = pushZ;
									}
								}
								else
									pushX = dx;

								// push one of the bodies away until they no longer overlap
								do
								{
									float px = 0.0F;
									float py = 0.0F;
									// When a has hit the left wall and b lies further right
									// laterally, b is pushed back along the offset; otherwise a is
									// pushed away. Each iteration adds one more push.
									if ((a.hitLeftWall) && (b.lateralPosition > a.lateralPosition)) {
										b.position.x -= pushX;
										b.position.z -= dz;
										px = b.position.x;
										py = b.position.y;
										b.setOffset(px, py, b.position.z);
									} else {
										a.position.x += pushX;
										a.position.z += dz;
										px = a.position.x;
										py = a.position.y;
										a.setOffset(px, py, a.position.z);
									}
								}
								while (
										SpawnCamera.overlaps(a.transform, b.transform));
							}
						}
					}
				}
			}
		}
		return 0;
	}
	public int stepBodies() {
		int bodyCount = this.registry.size;
		for (int i=0;i < bodyCount;i++) {
			SpinningActor car = (SpinningActor)this.registry.getItem(i);
			// Child nodes are refreshed only for visible actors.
			if ((car != null) && (car.visible)) {
				car.updateChildren();
			}
		}
		return 0;
	}

	public int updateHandlers() {
		int cameraCount = this.registry.size;
		for (int i=0;i < cameraCount; i++) {
			PerspectiveCamera camera = (PerspectiveCamera)this.registry.getItem(i);
			if (camera != null) {
				camera.applyMatrix();
			}
		}
		return 0;
	}
	/**
	 * Releases each camera, then empties and drops the registry, which must be rebuilt before
	 * reuse.
	 */
	public int destroyHandlers() {
		int cameraCount = this.registry.size;
		for (int i=0;i < cameraCount;i++) {
			PerspectiveCamera camera = (PerspectiveCamera)this.registry.getItem(i);
			if (camera != null) {
				camera.release();
			}
		}
		this.registry.clearItems();
		this.registry = null;
		return 0;
	}
	public int destroyBodies() {
		int bodyCount = this.registry.size;
		for (int i=0;i < bodyCount;i++) {
			Car body = (Car)this.registry.getItem(i);
			if (body != null) {
				body.release();
			}
		}
		this.registry.clearItems();
		// The static count is reset along with the registry.
		addedBodyCount = 0;
		this.registry = null;
		return 0;
	}

   /**
    * Clears all ten slots and then the array; state 0 makes update return -1 until init runs
    * again.
    */
   public int releaseParticles()
   {
      for (int i = 0; i < 10; i++)
      this.games[i]=null;
      this.games = null;

      this.state = 0;

      return 0;
   }

	public World2() {
	}

	/**
	 * The boolean constructors delegate to the empty one and ignore their arguments.
	 */
	public World2(boolean first) {
		this();
	}

	public World2(boolean first, boolean second) {
		this();
	}

	public World2(boolean first, boolean second, boolean third) {
		this();
	}

	private World2(boolean first, boolean second, boolean third, boolean fourth) {
		this();
	}
}
