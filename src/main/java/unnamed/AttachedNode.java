/*
 * When enabled, each update looks up the car in the actor's slot from the shared engine, puts that
 * car's matrix on the actor and then lets the actor update from the same car; a disabled node does
 * nothing.
 */
package unnamed;

import Coral.Math.Float.crlM44;

public class AttachedNode {
   private Car car;
   public boolean enabled;
   public SpinningActor actor;
   private crlM44 transform;

   public void update() {
      if(this.enabled) {
         this.car = AnimatedSprite.engine.getCar(this.actor.slot);
         this.transform = this.car.matrix;
         this.actor.setTransform(this.transform);
         this.actor.update(this.car);
      }

   }

   public void refresh() {
   }

   public AttachedNode() {
   }

   /**
    * Sets enabled from the argument.
    */
   public AttachedNode(boolean enabled) {
      this();
      this.enabled = enabled;
   }
}
