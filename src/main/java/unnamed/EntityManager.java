/*
 * Keeps two collections: a fixed array of up to 10 Game slots, which update advances each frame
 * while state is 2, and a single AudioSceneController list that initWithSize, initGrid or
 * createGroup replace. Depending on setup, that list holds cars, racers or cameras, and the
 * matching walk, update or dispose method casts each entry to that type. resolveCollisions first
 * advances every car, then pushes overlapping active pairs apart, and raises a HUD item when car 0
 * is involved during gameState 1. A single shared manager comes from getInstance.
 */
package unnamed;

import Coral.Math.Float.crlV4;

public class EntityManager {
   /**
    * Is 0 after clearSlots or shutdown and 2 once init or initWithSize finish; 1 and 5 hold only
    * inside initWithSize and shutdown. update runs the slots only at 2.
    */
   public int state;
   /**
    * A fixed 10-entry array made by init; addSlot fills it from index 0, and nextSlot counts the
    * filled entries.
    */
   private Game[] slots;
   private int nextSlot;
   /**
    * The walking methods cast each entry to one type, so the list must hold only that kind when
    * they run.
    */
   private AudioSceneController entities;
   /**
    * Static, so it is shared by all managers: addCar adds one per car and disposeCars sets it back
    * to 0.
    */
   public static int count;
   public boolean[] cellFlags;
   public ProjectionCamera camera;

   public EntityManager() {
   }

   public EntityManager(boolean flag) {
      this();
   }

   public EntityManager(boolean flag, boolean flag2) {
      this();
   }

   public EntityManager(boolean flag, boolean flag2, boolean flag3) {
      this();
   }

   private EntityManager(boolean flag, boolean flag2, boolean flag3, boolean flag4) {
      this();
   }

   public int addCar(Racer racer) {
      // Cars added this way are active, so resolveCollisions tests and pushes them.
      return this.addCar(racer, true);
   }

   public int addRacer(Racer racer) {
      this.entities.add(racer);
      return 0;
   }

   public int addCamera(ProjectionCamera projectionCamera) {
      this.entities.add(projectionCamera);
      return 0;
   }

   /**
    * Returns -1 and does nothing unless state is 2; slots come from init.
    */
   public int update(float frameTime) {
      if (this.state == 2) {
         for(int i = 0; i < this.nextSlot; ++i) {
            this.slots[i].update(frameTime);
         }

         return 0;
      } else {
         return -1;
      }
   }

   private static EntityManager instance;

   public int initWithSize(int initialSize, int growBy) {
      this.state = 1;
      this.entities = new AudioSceneController(initialSize, growBy);
      this.state = 2;
      return 0;
   }

   public int initGrid(int gridSize, int growBy) {
      this.entities = new AudioSceneController(gridSize, growBy);
      // A gridSize of 8 gives 64 flags, all set to true.
      this.cellFlags = new boolean[gridSize * gridSize];

      for(int i = 0; i < this.cellFlags.length; ++i) {
         this.cellFlags[i] = true;
      }

      return 0;
   }

   public int updateRacers() {
      int size = this.entities.itemCount;

      for(int i = 0; i < size; ++i) {
         Racer racer = (Racer)this.entities.get(i);
         if (racer != null && racer.visible) {
            racer.updateChildren();
         }
      }

      return 0;
   }

   public int updateCameras() {
      int size = this.entities.itemCount;

      for(int i = 0; i < size; ++i) {
         ProjectionCamera projectionCamera = (ProjectionCamera)this.entities.get(i);
         if (projectionCamera != null) {
            projectionCamera.updateMatrix();
         }
      }

      return 0;
   }

   public int init(RallyCanvas canvas) {
      try {
         // A thrown Exception returns -1 and leaves state and nextSlot as they were.
         this.slots = new Game[10];
      } catch (Exception e) {
         return -1;
      }

      this.nextSlot = 0;
      this.state = 2;
      return 0;
   }

   /**
    * Afterwards update returns -1 because state is 0; init makes a new array.
    */
   public int clearSlots() {
      for(int i = 0; i < 10; ++i) {
         this.slots[i] = null;
      }

      this.slots = null;
      this.state = 0;
      return 0;
   }

   public int shutdown() {
      this.state = 5;
      this.entities.clearItems();
      this.entities = null;
      this.state = 0;
      return 0;
   }

   public int addSlot(Game slot) {
      // At 10 slots it returns -1 and leaves the array unchanged.
      if (this.nextSlot != 10) {
         this.slots[this.nextSlot++] = slot;
         return 0;
      } else {
         return -1;
      }
   }

   public int disposeCameras() {
      int size = this.entities.itemCount;

      for(int i = 0; i < size; ++i) {
         ProjectionCamera projectionCamera = (ProjectionCamera)this.entities.get(i);
         if (projectionCamera != null) {
            projectionCamera.dispose();
         }
      }

      this.entities.clearItems();
      this.entities = null;
      return 0;
   }

   /**
    * Built lazily through the private four-flag constructor.
    */
   public static EntityManager getInstance() {
      if (instance == null) {
         instance = new EntityManager(false, false, false, false);
      }

      return instance;
   }

   public int createGroup() {
      this.entities = new AudioSceneController(false, false, false);
      return 0;
   }

   public int addCar(Racer racer, boolean active) {
      Car car = new Car();
      car.active = active;
      car.setRacer(racer);
      this.entities.add(car);
      ++count;
      return 0;
   }

   /**
    * The index follows add order; index 0 is the car whose collisions can raise the HUD item.
    */
   public Car getCar(int index) {
      return (Car)this.entities.get(index);
   }

   public int disposeCars() {
      int size = this.entities.itemCount;

      for(int i = 0; i < size; ++i) {
         Car car = (Car)this.entities.get(i);
         if (car != null) {
            car.dispose();
         }
      }

      this.entities.clearItems();
      count = 0;
      this.entities = null;
      return 0;
   }

   public int resolveCollisions() {
      // All cars advance one frame before any pair is tested, so overlaps use this frame's
      // positions.
      float frameTime = Game.frameTime;
      int size = this.entities.itemCount;

      int first;
      Car car;
      for(first = 0; first < size; ++first) {
         car = (Car)this.entities.get(first);
         if (car != null) {
            car.update(frameTime);
         }
      }

      size = this.entities.itemCount;

      // Both orders of each pair are visited, so a pair still touching after one push is handled
      // again with roles swapped. Inactive cars are neither tested nor pushed.
      for(first = 0; first < size; ++first) {
         Car carA = (Car)this.entities.get(first);
         if (carA.active) {
            for(int second = 0; second < size; ++second) {
               if (first != second) {
                  Car carB = (Car)this.entities.get(second);
                  if (carB.active && carA.collidesWith(carB) && CameraController.overlaps(carA.bounds, carB.bounds)) {
                     // Fires only for pairs with car 0, only in gameState 1, and only while
                     // neither HUD item 2 nor 3 is shown. nextInt(10) > 5 picks item 3 for 6..9
                     // (40%), otherwise item 2.
                     if ((first == 0 || second == 0) && Game.gameState == 1 && !Game.hud.isActive(2) && !Game.hud.isActive(3)) {
                        int hudItem = 2;
                        if (RallyCanvas.random.nextInt(10) > 5) {
                           hudItem = 3;
                        }

                        Game.hud.activate(hudItem);
                        Game.hud.setTimer(100);
                     }

                     // The offset from B to A in the XZ plane; identical positions get (0.01,
                     // 0.01) so the length below is not zero.
                     float dx = carA.position.x - carB.position.x;
                     float dz = carA.position.z - carB.position.z;
                     if (dx == 0.0F && dz == 0.0F) {
                        dx = 0.01F;
                        dz = 0.01F;
                     }

                     // Example: dx 3, dz 4 gives invSqrt(25) = 0.2, so each push moves by (0.6,
                     // 0.8), a unit step.
                     float scale = crlV4.invSqrt(dx * dx + dz * dz);
                     float normZ = dz * scale;
                     float normX = dx * scale;
                     float pushZ;
                     // the raw offset is used when either normalized component is near zero
                     if (!crlV4.isNaN(normX)) {
                        if (crlV4.isNaN(normZ)) {
                           pushZ = dz;
                        } else {
                           dx = normX;
                           pushZ = normZ;
                        }
                     } else {
                        pushZ = dz;
                     }

                     // Pushes until the bounds stop overlapping. Car B moves when A hitLeftWall
                     // and B has the higher lateralPosition; otherwise A moves. The loop only ends if
                     // each push changes the bounds.
                     do {
                        float newX;
                        Car moved;
                        if (carA.hitLeftWall && carB.lateralPosition > carA.lateralPosition) {
                           carB.position.x -= dx;
                           carB.position.z -= pushZ;
                           newX = carB.position.x;
                           moved = carB;
                        } else {
                           carA.position.x += dx;
                           carA.position.z += pushZ;
                           newX = carA.position.x;
                           moved = carA;
                        }

                        // Hands the pushed coordinates back to the moved car through setPosition.
                        moved.setPosition(newX, moved.position.y, moved.position.z);
                     } while(CameraController.overlaps(carA.bounds, carB.bounds));
                  }
               }
            }
         }
      }

      return 0;
   }
}
