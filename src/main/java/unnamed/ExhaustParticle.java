/*
 * Moves one exhaust puff tied to a car. onSpawn picks its lifetime, start point and velocity, and
 * each later reset call shrinks that velocity and moves the puff until its time runs out.
 */
package unnamed;

import Coral.Math.Float.crlV4;

public final class ExhaustParticle extends Particle {
   public Car trackedCar;
   private long expireTime;
   private crlV4 velocity = new crlV4();

   public final void reset() {
      // The velocity loses 10% on each call before it is applied, and the step is scaled by the
      // shared balanceFactor.
      this.velocity.scale(0.9F);
      this.translate(this.velocity.x * AnimatedSprite.balanceFactor, this.velocity.y * AnimatedSprite.balanceFactor, this.velocity.z * AnimatedSprite.balanceFactor);
      if(System.currentTimeMillis() > this.expireTime) {
         this.setActive(false);
      }

   }

   public final void onSpawn() {
      if(this.trackedCar.getSpeedRatio() < 0.5F) {
         // An expiry of zero makes the next reset deactivate the puff at once, and it keeps its
         // old position and velocity.
         this.expireTime = 0L;
      } else {
         this.expireTime = System.currentTimeMillis() + 250L + (long)GameRandom.random.nextInt(100);
         float startX = -4.5F + GameRandom.random.nextFloat();
         if(this.trackedCar.reversed) {
            startX += 10.0F;
         }

         // Each component is scaled by 12, so x and z fall in [−6, 6) and y falls in [48, 60). The
         // puff therefore always starts moving upward.
         this.velocity.set((-0.5F + GameRandom.random.nextFloat()) * 12.0F, (4.0F + GameRandom.random.nextFloat()) * 12.0F, (-0.5F + GameRandom.random.nextFloat()) * 12.0F);
         this.setPosition(startX, 0.0F, 30.0F);
      }
   }

   public ExhaustParticle(Object car) {
      new crlV4();
      this.trackedCar = (Car)car;
   }
}
