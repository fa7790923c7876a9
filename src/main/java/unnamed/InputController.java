/*
 * Turns the key bits in RallyCanvas.keyState into throttle, brake and steering on the static car,
 * once per update call while AnimatedSprite.mode is 1. When AnimatedSprite.channelVolumes[4] is 1,
 * an auto-throttle holds the accelerator down; braking turns it off and schedules a resume 500
 * raceTime units later, which happens only once steering is nearly straight. setCar must be called
 * before update, since update reads and writes car on every pass.
 */
package unnamed;

import Coral.Math.Float.crlV4;

public final class InputController extends AttachedNode {
   /**
    * Static, so all instances share it; pause() and reset() turn it back on.
    */
   private static boolean autoThrottle;
   /**
    * raceTime after which the auto-throttle may switch back on; 0 means no resume is pending.
    */
   private long resumeTime;
   private boolean braking;
   private boolean steerPositive;
   private boolean steerNegative;
   private boolean accelerating;
   public static Car car;

   public static void setCar(Car newCar) {
      car = newCar;
   }

   public static void pause() {
      autoThrottle = true;
   }

   public final void reset() {
      autoThrottle = true;
      this.braking = false;
      this.accelerating = false;
      this.steerNegative = false;
      this.steerPositive = false;
      this.resumeTime = 0L;
   }

   public final void update() {
      if(AnimatedSprite.mode == 1) {
         int flags = RallyCanvas.keyState;
         boolean pressed;
         // Bit 2 is brake; bits 1 or 64 (either one) count as accelerate.
         if((flags & 2) == 2) {
            pressed = true;
         } else {
            pressed = false;
         }

         this.braking = pressed;
         if((flags & 1) != 1 && (flags & 64) != 64) {
            pressed = false;
         } else {
            pressed = true;
         }

         this.accelerating = pressed;
         // Auto-throttle exists only in this mode; in any other mode it is forced off on each
         // update.
         if(AnimatedSprite.channelVolumes[4] == 1) {
            if(this.braking) {
               autoThrottle = false;
               this.accelerating = false;
               // Example: braking at raceTime 3000 gives resumeTime 3500, and a later check also
               // needs abs(steerAngle) below 0.1.
               this.resumeTime = AnimatedSprite.raceTime + 500L;
            } else if(this.accelerating) {
               autoThrottle = true;
            }

            if(autoThrottle) {
               this.accelerating = true;
            }

            if(!autoThrottle && this.resumeTime != 0L && AnimatedSprite.raceTime > this.resumeTime && Math.abs(car.steerAngle) < 0.1F) {
               autoThrottle = true;
               this.accelerating = true;
               this.resumeTime = 0L;
            }
         } else {
            autoThrottle = false;
         }

         if((flags & 4) == 4) {
            pressed = true;
         } else {
            pressed = false;
         }

         this.steerPositive = pressed;
         if((flags & 8) == 8) {
            pressed = true;
         } else {
            pressed = false;
         }

         this.steerNegative = pressed;
         car.throttle = 0.0F;
         car.brake = 0.0F;
         // Brake wins over throttle: with both keys held, brake is 1 and throttle stays 0.
         if(!this.braking) {
            if(this.accelerating) {
               car.throttle = 1.0F;
            }
         } else {
            car.brake = 1.0F;
         }

         // Positive steering wins when both keys are held; with neither key, steerAngle keeps last
         // frame's value and decays below.
         if(!this.steerPositive) {
            if(this.steerNegative) {
               car.steerAngle = -0.15F;
            }
         } else {
            car.steerAngle = 0.15F;
         }

         // Coasting above half speed widens the turn: normalized speed 0.8 multiplies steerAngle
         // by 1.3 and flashes the player's lane.
         if(!autoThrottle && !this.accelerating && !this.braking && car.getNormalizedSpeed() > 0.5F) {
            car.steerAngle *= 1.0F + (car.getNormalizedSpeed() - 0.5F);
            ((PlayerShip)AnimatedSprite.race.lanes[0]).triggerFlash();
         }

         // Sound 1 mirrors the throttle so that it loops exactly while accelerating.
         if(!this.accelerating && !autoThrottle) {
            if(!this.accelerating && !autoThrottle && AnimatedSprite.sound.isPlaying(1)) {
               AnimatedSprite.sound.stopSound(1);
            }
         } else {
            PlayerShip.resetFired();
            if(!AnimatedSprite.sound.isPlaying(1)) {
               AnimatedSprite.sound.playSound(1, -1);
            }
         }

         // Halving on every update makes steering fade once keys are released: 0.15 becomes 0.075,
         // then 0.0375, until zeroIfTiny clears it.
         car.steerAngle *= 0.5F;
         car.steerAngle = crlV4.zeroIfTiny(car.steerAngle);
      }

   }
}
