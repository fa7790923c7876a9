package unnamed;

import javax.microedition.m3g.Node;

public final class PlayerShip extends SpinningActor {
   public Node leftRotor;
   public boolean trailActive = true;
   public static MaterialHolder materials;
   private Car leadCar;
   /**
    * 0 means no flash is pending.
    */
   private long flashUntil;
   private float speedFactor;
   public AnimatedSprite exhaust;
   public Player2 trailA;
   public Node rightRotor;
   public boolean blink;
   public Player2 trailB;
   public AnimatedSprite sparkEmitter;
   private static boolean fired;
   private static long lastSwitchTime;

   public final void show() {
      super.show();
      this.trailA.reset();
      this.trailB.reset();
      this.trailActive = false;
      this.exhaust.animating = false;
      this.exhaust.setActive(false);
      this.sparkEmitter.animating = false;
      this.sparkEmitter.setActive(false);
      AnimatedSprite.owner.flash.animating = false;
      this.speedFactor = 0.0F;
      // far-future sentinel: no pending flash switch
      lastSwitchTime = 9223372036854775306L;
   }

   /**
    * Nulls the rotors, so update must not run after exit.
    */
   public final void exit() {
      materials.reset();
      if(this.exhaust != null && this.anchor != null) {
         this.anchor.add(this.exhaust.position);
         this.anchor.add(this.sparkEmitter.position);
      }

      this.leftRotor = null;
      this.rightRotor = null;
      super.exit();
   }

   public final void triggerFlash() {
      // Needs the lead car at a speed ratio of at least 0.5. fired is static and shared by all
      // ships, and only resetFired clears it.
      if(!(this.leadCar.getSpeedRatio() < 0.5F) && !fired) {
         // Set only when 0, so triggering again does not extend a running flash.
         if(this.flashUntil == 0L) {
            this.flashUntil = AnimatedSprite.bossTimer + 1500L;
            AnimatedSprite.sounds.playSlot(16);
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

      // When flashUntil is 0 this runs every frame, which keeps the spark emitter off.
      if(AnimatedSprite.bossTimer > this.flashUntil) {
         this.sparkEmitter.animating = false;
         this.sparkEmitter.setActive(false);
         this.flashUntil = 0L;
      }

      // Turns the flash on once 500 has passed since a kind-7 event.
      if(AnimatedSprite.bossTimer > lastSwitchTime + 500L) {
         AnimatedSprite.owner.flash.animating = true;
         AnimatedSprite.owner.flash.setActive(true);
         lastSwitchTime = 9223372036854775306L;
      }

      // Only the upper side is capped. For example, 0.05 gives 27.5 and 0.2 gives 110, which is
      // capped to 55.
      float angle = this.leadCar.steerAngle * 550.0F;
      if(angle > 55.0F) {
         angle = 55.0F;
      }

      this.leftRotor.setOrientation(angle, 0.0F, 1.0F, 0.0F);
      this.rightRotor.setOrientation(angle, 0.0F, 1.0F, 0.0F);

      // Always takes case 0; a break ends update.
      switch(0) {
      case 0:
         this.speedFactor = vehicle.getSpeedRatio() * 0.5F;
         // Adds to the position rather than setting it. At a speed ratio of 1, speedFactor is 0.5
         // and the z step is −6 − 4·0.5 = −8.
         AnimatedSprite.owner.position.add(0.0F, 3.0F, -6.0F + -4.0F * this.speedFactor);
         this.trailA.expireOld();
         this.trailB.expireOld();
         if(vehicle.getThrottle() > 0.0F && this.trailActive) {
            float halfX = this.car.Code_2 * 0.1F;
            float halfY = this.car.B * 0.1F;
            float halfZ = this.car.D * 0.1F;
            // Both trail quads share a base point of (Z, F, b) minus 1.5·(I_2, S, a). They sit
            // ±0.885·(Code_2, B, D) from it, and each spans ±0.1 along that axis.
            float baseX = this.car.Z - this.car.I_2 * 1.5F;
            float baseY = this.car.F - this.car.S * 1.5F;
            float baseZ = this.car.b - this.car.a * 1.5F;
            float sideX = this.car.Code_2 * 0.885F;
            float sideY = this.car.B * 0.885F;
            float sideZ = this.car.D * 0.885F;
            this.trailA.setQuad(baseX + sideX - halfX, baseY + sideY - halfY, baseZ + sideZ - halfZ, baseX + sideX + halfX, baseY + sideY + halfY, baseZ + sideZ + halfZ);
            this.trailB.setQuad(baseX - sideX - halfX, baseY - sideY - halfY, baseZ - sideZ - halfZ, baseX - sideX + halfX, baseY - sideY + halfY, baseZ - sideZ + halfZ);
         }

         boolean toggled;
         // blink flips on every update.
         if(!this.blink) {
            toggled = true;
         } else {
            toggled = false;
         }

         this.blink = toggled;
         // Mode 2 cuts the engine and brakes while throttle stays positive. Once throttle reaches
         // 0 the vehicle is reset instead.
         if(AnimatedSprite.mode == 2) {
            vehicle.engineInput = 0.0F;
            if(!(vehicle.getThrottle() > 0.0F)) {
               vehicle.reset();
               break;
            }

            vehicle.brakeInput = 5000.0F;
            return;
         }
         break;
      default:
         break;
      }
   }

   public final void stop() {
      AnimatedSprite.owner.position.clampNearZero();
   }

   public static void resetFired() {
      fired = false;
   }

   public final void attach(SceneNode node, int index) {
      super.attach(node, index);
      materials.play(40152077078831L, 12);
      this.exhaust.animating = false;
      this.sparkEmitter.animating = false;
      this.anchor.set(this.exhaust.position);
      this.anchor.set(this.sparkEmitter.position);
      this.trailActive = false;
      this.trailA.updateBlend();
      this.trailB.updateBlend();
      // update relies on these ids 3 and 4 lookups finding both rotor nodes.
      this.leftRotor = (Node)node.getGroup().find(3);
      this.rightRotor = (Node)node.getGroup().find(4);
   }

   /**
    * Any type-3 record first turns off the exhaust, the trail and the flash, and its header must
    * be a ShortAttribute. Kind 4 only restores the trail; 5 and 6 also set the exhaust region.
    * Kind 7 hides the ship, starts the flash timer and leaves the trail and phase unchanged.
    */
   public final void onEvent(RecordHeader header) {
      super.onEvent(header);
      if(header.getType() == 3) {
         this.exhaust.animating = false;
         this.trailActive = false;
         AnimatedSprite.owner.flash.animating = false;
         short kind = ((ShortAttribute)header).kind;
         if(kind >= 4 && kind <= 7) {
            if(kind != 4) {
               this.exhaust.animating = true;
               int turns = WanderBehavior.turnCount;
               this.exhaust.setIntensity(15.0F);
               switch(kind) {
               case 5:
                  this.exhaust.setRegion(66, 64, 125, 127);
                  break;
               case 6:
                  this.exhaust.setRegion(0, 16, 63, 63);
                  break;
               case 7:
                  this.exhaust.setRegion(0, 16, 63, 63);
                  this.exhaust.setIntensity(25.0F);
                  this.exhaust.animating = true;
                  lastSwitchTime = AnimatedSprite.bossTimer;
                  AnimatedSprite.sounds.playSlot(4);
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
    * Always returns true. The sprites are created only when super.start() succeeds.
    */
   public final boolean start() {
      if(super.start()) {
         this.trailA.set(GameRandom.table.lookup(115329633643640L));
         this.trailB.set(GameRandom.table.lookup(115329633643640L));
         // Static, so the material holder is created once and shared by every ship.
         if(materials == null) {
            materials = new MaterialHolder();
         }

         this.exhaust = AnimatedSprite.create(40, materials, 10, 0L, 66, 64, 125, 127);
         this.exhaust.bind(1, AnimatedSprite.defaultEffect, AnimatedSprite.engine.createCar(this.slot));
         this.exhaust.position.add(0.1F, 0.1F, 0.1F);
         this.exhaust.setIntensity(15.0F);
         World2.current().addSprite(this.exhaust);
         this.sparkEmitter = AnimatedSprite.create(8, materials, 10, 0L, 96, 0, 127, 31);
         this.sparkEmitter.bind(3, AnimatedSprite.defaultEffect, AnimatedSprite.engine.createCar(this.slot));
         this.sparkEmitter.position.add(0.1F, 0.1F, 0.1F);
         this.sparkEmitter.setIntensity(5.0F);
         World2.current().addSprite(this.sparkEmitter);
      }

      return true;
   }

   public PlayerShip() {
      this.trailA = new Player2(15);
      this.trailB = new Player2(15);
   }
}
