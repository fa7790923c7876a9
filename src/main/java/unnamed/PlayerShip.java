/*
 * A player vehicle actor that adds steering rotors, two ribbon trails, an exhaust sprite and a
 * spark sprite to SpinningActor. initialize builds the sprites, enter attaches them and finds the
 * rotor nodes, and exit detaches them and drops the rotors. Each update steers the rotors from the
 * lead car, sets the chase-camera offset, records trail quads and ends the spark flash and the
 * pending smoke switch when their times pass. Type-3 events choose the exhaust look and the trail
 * phase. The static fields fired, lastSwitchTime and materials are shared by every instance.
 */
package unnamed;

import javax.microedition.m3g.Node;

public final class PlayerShip extends SpinningActor {
   public Node leftRotor;
   /**
    * Trail quads are recorded in update only while this is true.
    */
   public boolean trailActive = true;
   public static MaterialHolder materials;
   /**
    * Set to the first vehicle passed to update, and later vehicles do not replace it.
    */
   private Car leadCar;
   /**
    * A value of 0 means no flash is running. While it is 0, each update keeps the spark emitter
    * switched off.
    */
   private long flashUntil;
   private float speedFactor;
   public AnimatedSprite exhaust;
   public Player2 trailA;
   public Node rightRotor;
   public boolean blink;
   public Player2 trailB;
   public AnimatedSprite sparkEmitter;
   /**
    * Once true, triggerFlash does nothing until resetFired runs, for every instance.
    */
   private static boolean fired;
   /**
    * Holds the raceTime of the last kind-7 event, or the far-future sentinel when no switch is
    * pending.
    */
   private static long lastSwitchTime;

   public final void show() {
      super.show();
      this.trailA.reset();
      this.trailB.reset();
      this.trailActive = false;
      this.exhaust.animating = false;
      this.exhaust.setAllActive(false);
      this.sparkEmitter.animating = false;
      this.sparkEmitter.setAllActive(false);
      AnimatedSprite.race.smokeEmitter.animating = false;
      this.speedFactor = 0.0F;
      // far-future sentinel: no pending smoke switch
      lastSwitchTime = 9223372036854775306L;
   }

   public final void exit() {
      materials.clearTexture();
      // The sprites exist only after initialize has succeeded, and parentNode is set on enter.
      if(this.exhaust != null && this.parentNode != null) {
         this.parentNode.removeChild(this.exhaust.getSceneNode());
         this.parentNode.removeChild(this.sparkEmitter.getSceneNode());
      }

      this.leftRotor = null;
      this.rightRotor = null;
      super.exit();
   }

   public final void triggerFlash() {
      // The flash needs a normalized speed of at least 0.5. For example, 0.4 is refused and 0.6
      // starts it.
      if(!(this.leadCar.getNormalizedSpeed() < 0.5F) && !fired) {
         // A flash is only timed and sounded when none is already running.
         if(this.flashUntil == 0L) {
            this.flashUntil = AnimatedSprite.raceTime + 1500L;
            AnimatedSprite.sound.playSoundSlot(16);
         }

         this.sparkEmitter.animating = true;
         fired = true;
      }

   }

   public final void update(Car vehicle) {
      super.update(vehicle);
      if(this.leadCar == null) {
         this.leadCar = vehicle;
      }

      if(AnimatedSprite.raceTime > this.flashUntil) {
         this.sparkEmitter.animating = false;
         this.sparkEmitter.setAllActive(false);
         this.flashUntil = 0L;
      }

      // Turns the smoke emitter on once 500 has passed since a kind-7 event.
      if(AnimatedSprite.raceTime > lastSwitchTime + 500L) {
         AnimatedSprite.race.smokeEmitter.animating = true;
         AnimatedSprite.race.smokeEmitter.setAllActive(true);
         // Setting the sentinel again makes each kind-7 event turn the smoke on only once.
         lastSwitchTime = 9223372036854775306L;
      }

      // Capped to 55 either way. For example, 0.05 gives 27.5 and 0.2 gives 110, which is
      // capped to 55.
      float angle = this.leadCar.steerAngle * 550.0F;
      if(angle > 55.0F) {
         angle = 55.0F;
      } else if(angle < -55.0F) {
         angle = -55.0F;
      }

      // Both rotors get the same yaw, in degrees, about the y axis.
      this.leftRotor.setOrientation(angle, 0.0F, 1.0F, 0.0F);
      this.rightRotor.setOrientation(angle, 0.0F, 1.0F, 0.0F);

      // The constant switch always runs case 0, and each of its break statements ends the update.
      switch(0) {
      case 0:
         this.speedFactor = vehicle.getNormalizedSpeed() * 0.5F;
         // Sets the chase camera's target offset. At a speed ratio of 1, speedFactor is 0.5 and
         // the z offset is −6 − 4·0.5 = −8.
         AnimatedSprite.race.camera.setTargetOffset(0.0F, 3.0F, -6.0F + -4.0F * this.speedFactor);
         // Old trail points expire on every frame, even when no new quad is recorded.
         this.trailA.expireOld();
         this.trailB.expireOld();
         // New quads are added only while the car moves forward and the trail is active.
         if(vehicle.getForwardSpeed() > 0.0F && this.trailActive) {
            float halfX = this.transform.m00 * 0.1F;
            float halfY = this.transform.m10 * 0.1F;
            float halfZ = this.transform.m20 * 0.1F;
            // Both trail quads share a base point of (m03, m13, m23) minus 1.5·(m02, m12, m22). They
            // sit ±0.885·(m00, m10, m20) from it, and each spans ±0.1 along that axis.
            float baseX = this.transform.m03 - this.transform.m02 * 1.5F;
            float baseY = this.transform.m13 - this.transform.m12 * 1.5F;
            float baseZ = this.transform.m23 - this.transform.m22 * 1.5F;
            float sideX = this.transform.m00 * 0.885F;
            float sideY = this.transform.m10 * 0.885F;
            float sideZ = this.transform.m20 * 0.885F;
            // With an identity transform, trailA spans x from 0.785 to 0.985 and trailB spans x
            // from −0.985 to −0.785, both at z −1.5.
            this.trailA.recordPosition(baseX + sideX - halfX, baseY + sideY - halfY, baseZ + sideZ - halfZ, baseX + sideX + halfX, baseY + sideY + halfY, baseZ + sideZ + halfZ);
            this.trailB.recordPosition(baseX - sideX - halfX, baseY - sideY - halfY, baseZ - sideZ - halfZ, baseX - sideX + halfX, baseY - sideY + halfY, baseZ - sideZ + halfZ);
         }

         boolean toggled;
         if(!this.blink) {
            toggled = true;
         } else {
            toggled = false;
         }

         // blink flips on every update, so it alternates from frame to frame.
         this.blink = toggled;
         // In mode 2 the throttle is cut. A car still moving forward is braked with 5000, and once
         // it has stopped it is reset.
         if(AnimatedSprite.mode == 2) {
            vehicle.throttle = 0.0F;
            if(!(vehicle.getForwardSpeed() > 0.0F)) {
               vehicle.reset();
               break;
            }

            vehicle.brake = 5000.0F;
            return;
         }
         break;
      default:
         break;
      }
   }

   public final void stop() {
      AnimatedSprite.race.camera.resetView();
   }

   /**
    * Re-arms triggerFlash for all ships at once, because fired is static.
    */
   public static void resetFired() {
      fired = false;
   }

   public final void enter(SceneNode node, int index) {
      super.enter(node, index);
      // Sets the material on the shared holder, which initialize creates.
      materials.setMaterial(40152077078831L, 12);
      this.exhaust.animating = false;
      this.sparkEmitter.animating = false;
      // Both sprites start idle and are hung under the parent node so they move with the scene.
      this.parentNode.addChild(this.exhaust.getSceneNode());
      this.parentNode.addChild(this.sparkEmitter.getSceneNode());
      this.trailActive = false;
      this.trailA.updateView();
      this.trailB.updateView();
      // The rotors are looked up by ids 3 and 4 from the root of the entered node, and update
      // needs them to be non-null.
      this.leftRotor = (Node)node.getRoot().find(3);
      this.rightRotor = (Node)node.getRoot().find(4);
   }

   /**
    * Any type-3 record first turns off the exhaust, the trail and the smoke, and its header must
    * be a ShortAttribute. Kind 4 only restores the trail; 5 and 6 also set the exhaust region.
    * Kind 7 hides the ship, starts the smoke timer and leaves the trail and phase unchanged.
    */
   public final void onEvent(RecordHeader header) {
      super.onEvent(header);
      if(header.getType() == 3) {
         this.exhaust.animating = false;
         this.trailActive = false;
         AnimatedSprite.race.smokeEmitter.animating = false;
         short kind = ((ShortAttribute)header).value;
         if(kind >= 4 && kind <= 7) {
            if(kind != 4) {
               this.exhaust.animating = true;
               this.exhaust.setScale(15.0F);
               switch(kind) {
               case 5:
                  this.exhaust.setUvRange(66, 64, 125, 127);
                  break;
               case 6:
                  this.exhaust.setUvRange(0, 16, 63, 63);
                  break;
               case 7:
                  this.exhaust.setUvRange(0, 16, 63, 63);
                  this.exhaust.setScale(25.0F);
                  this.exhaust.animating = true;
                  // Records the time so that update turns the smoke back on 500 later.
                  lastSwitchTime = AnimatedSprite.raceTime;
                  AnimatedSprite.sound.playSoundSlot(4);
                  this.setVisible(false);
               }
            }

            if(kind != this.trailA.phase && kind != 7) {
               this.trailA.setPhase(kind);
               this.trailB.setPhase(kind);
            }

            if(kind != 7) {
               this.trailActive = true;
            }
         }
      }

   }

   /**
    * Always returns true. The sprites are created only when super.initialize() succeeds.
    */
   public final boolean initialize() {
      if(super.initialize()) {
         // Both trails get the same loaded material.
         this.trailA.applyMaterial(RallyCanvas.loader.getMaterial(115329633643640L));
         this.trailB.applyMaterial(RallyCanvas.loader.getMaterial(115329633643640L));
         // The holder is created once and then shared by every ship.
         if(materials == null) {
            materials = new MaterialHolder();
         }

         this.exhaust = AnimatedSprite.create(40, materials, 10, 0L, 66, 64, 125, 127);
         // The particles are bound to the car in this actor's slot.
         this.exhaust.fillParticles(1, RallyCanvas.canvas, AnimatedSprite.engine.getCar(this.slot));
         // The sprite node is scaled down to a tenth, and the sprite scale of 15 then applies
         // within it.
         this.exhaust.getSceneNode().scale(0.1F, 0.1F, 0.1F);
         this.exhaust.setScale(15.0F);
         World2.getInstance().addGame(this.exhaust);
         // The spark sprite uses its own UV rectangle and a smaller scale of 5.
         this.sparkEmitter = AnimatedSprite.create(8, materials, 10, 0L, 96, 0, 127, 31);
         this.sparkEmitter.fillParticles(3, RallyCanvas.canvas, AnimatedSprite.engine.getCar(this.slot));
         this.sparkEmitter.getSceneNode().scale(0.1F, 0.1F, 0.1F);
         this.sparkEmitter.setScale(5.0F);
         World2.getInstance().addGame(this.sparkEmitter);
      }

      return true;
   }

   public PlayerShip() {
      // The trails are built here, so show, enter and initialize can use them.
      this.trailA = new Player2(15);
      this.trailB = new Player2(15);
   }
}
