/*
 * Drives one actor in a race slot. initialize builds its box mesh and material once, attach stores
 * the parent node and a new transform, enter clears any previous state and puts the parent into
 * the view, and exit undoes that; enter needs both initialize and attach first. start adds a scene
 * node that update then randomly raises, lowers or spins. onEvent shows or hides the actor or
 * passes a value to the slot's bot. The spin node, its state, angle and offset are static, so all
 * actors share one spinning object.
 */
package unnamed;

import Coral.Math.Float.crlM44;
import Coral.Math.Float.crlV4;

public class SpinningActor implements MessageListener {
    public MeshBuilder builder;
    public MaterialHolder material;
    public boolean visible = true;
    public boolean initialized;
    public SceneNode parentNode;
    public crlM44 transform;
    public int slot;
    private Player2 children;
    private static float angle;
    private static int spinState;
    private static SceneNode spinNode;
    private boolean started;
    private static crlV4 spinVec;
    
    static {
        SpinningActor.spinVec = new crlV4();
    }
    
    /**
     * Returns true only on the first call; later calls keep the existing mesh and material.
     */
    public boolean initialize() {
        if (!this.initialized) {
            this.builder = ResourceLoader.createBoxMesh(2.6f, 5.0f, (byte)0, (byte)64, (byte)63, (byte)127);
            this.material = new MaterialHolder();
            this.builder.applyMaterial(this.material);
            this.initialized = true;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Must run before enter and setTransform, which both use the transform created here.
     */
    public final void attach(final SceneNode parentNode, final int slot) {
        this.slot = slot;
        this.parentNode = parentNode;
        this.transform = new crlM44();
    }
    
    /**
     * The two-argument constructor sets nothing, so children exists only when built through this
     * constructor.
     */
    public SpinningActor(final boolean b) {
        this(false, false);
        this.children = new Player2(8, 8);
    }
    
    /**
     * Copies matrix into the actor's own transform before handing that to the parent node.
     */
    public final void setTransform(final crlM44 matrix) {
        this.transform.set(matrix);
        this.parentNode.setTransform(this.transform);
    }
    
    public final void setVisible(final boolean visible) {
        this.builder.setEnabled(visible);
    }
    
    /**
     * Goes through the one-argument constructor, so children is created.
     */
    public SpinningActor() {
        this(false);
    }
    
    public final void addChild(final AttachedNode attachedNode) {
        this.children.addItem(attachedNode);
    }
    
    public final void removeChild(final AttachedNode attachedNode) {
        this.children.removeItem(attachedNode);
    }
    
    public SpinningActor(final boolean b, final boolean b2) {
    }
    
    /**
     * size is read once before the loop starts.
     */
    public final void updateChildren() {
        for (int i = 0, size = this.children.size; i < size; ++i) {
            ((AttachedNode)this.children.getItem(i)).update();
        }
    }
    
    public void show() {
        this.setVisible(true);
    }
    
    public final void start() {
        // spinNode is static, so a later start by any actor replaces the node the others move.
        SpinningActor.spinNode = RallyCanvas.loader.getSceneNode(113514746782572L);
        this.parentNode.addChild(SpinningActor.spinNode);
        // State 0 waits for a random trigger in update.
        SpinningActor.spinState = 0;
        this.started = true;
    }
    
    /**
     * In state 0, nextInt(10) > 5 holds for 4 of 10 values, and then a state from 1 to 3 is
     * picked. State 1 raises spinVec.y, 2 lowers it, and 3 rotates. Each finished motion returns
     * to 0.
     */
    public void update(final Car car) {
        if (this.started) {
            switch (SpinningActor.spinState) {
                case 0: {
                    if (RallyCanvas.random.nextInt(10) > 5) {
                        SpinningActor.spinState = 1 + RallyCanvas.random.nextInt(3);
                        return;
                    }
                    break;
                }
                case 1: {
                    // Rises by 12 × deltaTime per call and is clamped at 10, then state 2
                    // brings it back to 0.
                    SpinningActor.spinVec.y += 12.0f * AnimatedSprite.deltaTime;
                    if (SpinningActor.spinVec.y > 10.0f) {
                        SpinningActor.spinVec.y = 10.0f;
                        SpinningActor.spinState = 2;
                    }
                    SpinningActor.spinNode.setTranslation(SpinningActor.spinVec);
                    return;
                }
                case 2: {
                    SpinningActor.spinVec.y -= 12.0f * AnimatedSprite.deltaTime;
                    if (SpinningActor.spinVec.y < 0.0f) {
                        SpinningActor.spinVec.y = 0.0f;
                        SpinningActor.spinState = 0;
                    }
                    SpinningActor.spinNode.setTranslation(SpinningActor.spinVec);
                    return;
                }
                case 3: {
                    // At 120 × deltaTime per call, 1440 is four full turns before the angle resets
                    // to 0.
                    SpinningActor.angle += 120.0f * AnimatedSprite.deltaTime;
                    if (SpinningActor.angle > 1440.0f) {
                        SpinningActor.angle = 0.0f;
                        SpinningActor.spinState = 0;
                    }
                    SpinningActor.spinNode.setOrientation(SpinningActor.angle, 0.0f, 1.0f, 0.0f);
                }
                default: {}
            }
        }
    }
    
    public void enter(final SceneNode parentNode, final int index) {
        // Runs exit first so an actor entered twice leaves its old parent before taking the new
        // one.
        this.exit();
        this.parentNode = parentNode;
        this.parentNode.setEnabled(true);
        this.transform.setIdentity();
        AnimatedSprite.view.addNode(this.parentNode);
        // Uses case 12 of setMaterial, which shares the loaded material's compositing mode, so the
        // alpha threshold set next lands on that shared object.
        this.material.setMaterial(40152077078831L, 12);
        this.material.appearance.getCompositingMode().setAlphaThreshold(0.25f);
        // Only slot 0 adds the box mesh.
        if (this.slot == 0) {
            this.parentNode.addChild(this.builder);
        }
    }
    
    public void exit() {
        // Skipped while parentNode is null, so a second exit does nothing.
        if (this.parentNode != null) {
            this.parentNode.removeChild(this.builder);
            if (this.started) {
                this.parentNode.removeChild(SpinningActor.spinNode);
                // started goes false with it, so update stops touching the cleared node.
                SpinningActor.spinNode = null;
                this.started = false;
            }
            this.material.clearTexture();
            AnimatedSprite.view.removeNode(this.parentNode);
            this.parentNode = null;
        }
    }
    
    /**
     * Type 3 shows the actor and clears wrongWay, and it hides the actor when the value is 7.
     * Types 2 and 1 go to this slot's bot with the value or 0; slot 0 ignores both.
     */
    public void onEvent(final RecordHeader recordHeader) {
        if (recordHeader.getType() != 3) {
            BotBrain botBrain;
            byte brainType;
            if (recordHeader.getType() == 2 && this.slot != 0) {
                final ValueEvent valueEvent = (ValueEvent)recordHeader;
                // The autopilot in this slot is cast to BotBrain, so it must be one for types 1
                // and 2.
                botBrain = (BotBrain)AnimatedSprite.race.autopilots[this.slot];
                brainType = valueEvent.value;
            } else {
                if (recordHeader.getType() != 1 || this.slot == 0) {
                    return;
                }
                botBrain = (BotBrain)AnimatedSprite.race.autopilots[this.slot];
                brainType = 0;
            }
            botBrain.setBrainType(brainType);
            return;
        }
        this.setVisible(true);
        AnimatedSprite.race.wrongWay = false;
        // Type 3 records are cast to ShortAttribute, so they must be that class.
        if (((ShortAttribute)recordHeader).value == 7) {
            this.setVisible(false);
        }
    }
}
