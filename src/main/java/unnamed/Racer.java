/*
 * A racer owns a box mesh with its material and a list of ModelBinder children, which
 * updateChildren applies each frame. attach records the root node and index and creates the
 * transform. attachTo then puts the root into Game.sceneRoot, loads the material and adds the box
 * for kart 0 only, and detach undoes this. playIntro adds a shared countdown group, which update
 * animates through a small static state machine. onEvent reacts to road events by toggling the box
 * and forwards input events to the kart's PursuitAutopilot.
 */
package unnamed;

import Coral.Math.Float.crlM44;
import Coral.Math.Float.crlV4;

public class Racer implements Observer {
   public Material node;
   public boolean visible;
   public SceneNode rootNode;
   public int kartIndex;
   /**
    * Static, so one countdown group is shared by all racers; detach on the racer that played the
    * intro clears it.
    */
   private static SceneNode countdownGroup;
   private boolean countdownActive;
   private AudioSceneController children;
   public crlM44 transform;
   /**
    * The animation state is static too, so each racer with an active countdown advances the same
    * step and values.
    */
   private static int countdownStep;
   private static crlV4 bounceVec = new crlV4();
   private static float spinAngle;
   public BoxMesh box;
   public boolean initialized;

   public final void setEnabled(boolean enabled) {
      this.box.setEnabled(enabled);
   }

   public final void addChild(ModelBinder binder) {
      this.children.add(binder);
   }

   public final void removeChild(ModelBinder binder) {
      this.children.remove(binder);
   }

   /**
    * Racer() runs Racer(false, false), which runs Racer(false) to set visible and then makes the
    * 8-entry child list. Racer(boolean) on its own leaves children null.
    */
   public Racer() {
      this(false, false);
   }

   public Racer(boolean flag) {
      this.visible = true;
   }

   /**
    * Builds the box and material once; a repeat call returns false and keeps them. attachTo always
    * uses node, so this call must come before it.
    */
   public boolean initialize() {
      if (!this.initialized) {
         this.box = SceneLoader.createBoxMesh(2.6F, 5.0F, (byte)0, (byte)64, (byte)63, (byte)127);
         this.node = new Material();
         this.box.setMaterial(this.node);
         this.initialized = true;
         return true;
      } else {
         return false;
      }
   }

   public Racer(boolean flag, boolean flag2) {
      this(false);
      this.children = new AudioSceneController(8, 8);
   }

   /**
    * transform exists only after attach, so attach must be called first.
    */
   public final void setTransform(crlM44 matrix) {
      this.transform.set(matrix);
      this.rootNode.setTransform(this.transform);
   }

   /**
    * Called from EntityManager.updateRacers for visible racers; each child applies its own
    * control, such as PlayerController writing car input.
    */
   public final void updateChildren() {
      int size = this.children.itemCount;

      for(int i = 0; i < size; ++i) {
         ((ModelBinder)this.children.get(i)).apply();
      }

   }

   public final void attach(SceneNode root, int index) {
      this.kartIndex = index;
      this.rootNode = root;
      this.transform = new crlM44();
   }

   public final void playIntro() {
      countdownGroup = RallyCanvas.canvas.loadNode(113514746782572L);
      this.rootNode.addChild(countdownGroup);
      countdownStep = 0;
      this.countdownActive = true;
   }

   public void enable() {
      this.setEnabled(true);
   }

   /**
    * Does nothing when not attached. Otherwise it removes the box and any countdown group,
    * releases the material and takes rootNode out of Game.sceneRoot.
    */
   public void detach() {
      if (this.rootNode != null) {
         this.rootNode.removeChild(this.box);
         if (this.countdownActive) {
            this.rootNode.removeChild(countdownGroup);
            countdownGroup = null;
            this.countdownActive = false;
         }

         this.node.release();
         Game.sceneRoot.removeChild(this.rootNode);
         this.rootNode = null;
      }
   }

   /**
    * Detaches first, so the racer's root is added to the scene only once. This needs transform
    * from attach and node from initialize.
    */
   public void attachTo(SceneNode root, int index) {
      this.detach();
      this.rootNode = root;
      this.rootNode.setEnabled(true);
      this.transform.setIdentity();
      Game.sceneRoot.addChild(this.rootNode);
      this.node.load(40152077078831L, 12);
      this.node.appearance.getCompositingMode().setAlphaThreshold(0.25F);
      if (this.kartIndex == 0) {
         this.rootNode.addChild(this.box);
      }
   }

   /**
    * With frameTime 0.05, steps 1 and 2 move 0.6 per update, so the climb takes about 17 updates.
    * Step 3 adds 6 per update and resets after 241 updates, which is four full turns.
    */
   public void update(Car target) {
      if (this.countdownActive) {
         // Step 0 waits and jumps to a random step 1-3 when nextInt(10) > 5 (6..9, 40% per
         // update). Steps 1 and 2 move bounceVec.y up to 10 and back to 0 at 12 × frameTime. Step
         // 3 spins 120 × frameTime until past 1440.
         switch(countdownStep) {
         case 0:
            if (RallyCanvas.random.nextInt(10) > 5) {
               countdownStep = 1 + RallyCanvas.random.nextInt(3);
            }
            break;
         case 1:
            bounceVec.y += 12.0F * Game.frameTime;
            if (bounceVec.y > 10.0F) {
               bounceVec.y = 10.0F;
               countdownStep = 2;
            }

            countdownGroup.setPosition(bounceVec);
            break;
         case 2:
            bounceVec.y -= 12.0F * Game.frameTime;
            if (bounceVec.y < 0.0F) {
               bounceVec.y = 0.0F;
               countdownStep = 0;
            }

            countdownGroup.setPosition(bounceVec);
            break;
         case 3:
            spinAngle += 120.0F * Game.frameTime;
            if (spinAngle > 1440.0F) {
               spinAngle = 0.0F;
               countdownStep = 0;
            }

            countdownGroup.setRotation(spinAngle, 0.0F, 1.0F, 0.0F);
         }
      }

   }

   /**
    * Type 3, a RoadEvent, re-enables the box, clears race.status.wasReset and disables the box
    * again for code 7. Type 2 passes the InputEvent code, and type 1 passes 0, to this kart's
    * PursuitAutopilot. Kart 0 and other types return.
    */
   public void onEvent(Event event) {
      if (event.getType() != 3) {
         PursuitAutopilot autopilot;
         byte code;
         if (event.getType() == 2 && this.kartIndex != 0) {
            InputEvent input = (InputEvent)event;
            autopilot = (PursuitAutopilot)Game.race.autopilots[this.kartIndex];
            code = input.code;
         } else {
            if (event.getType() != 1 || this.kartIndex == 0) {
               return;
            }

            autopilot = (PursuitAutopilot)Game.race.autopilots[this.kartIndex];
            code = 0;
         }

         autopilot.handleInput(code);
      } else {
         this.setEnabled(true);
         Game.race.status.wasReset = false;
         if (((RoadEvent)event).code == 7) {
            this.setEnabled(false);
         }
      }

   }
}
