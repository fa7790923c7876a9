/*
 * Combines several roles, each selected by which constructor builds the instance. One role plays
 * sound tracks through an MMAPI Player fed from byte slices of loaded shapes. Others are a
 * growable object list, a pool of box meshes laid as a trail behind pairs of points, an event
 * table parsed from bytes, a keyframe-animation wrapper around an Object3D, and a
 * camera-and-material renderer. Playback works as a polled state machine: setTrack records a
 * request, and repeated playTrack calls open, prefetch and then start a player. Fields are reused
 * across roles: count is the list length, the playback state or the texture preset id, and
 * pendingTrack is also the list growth step.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class AudioSceneController implements Observer, PlayerListener, Renderable {
    /**
     * Indexed by a track's entry in soundIndices when playTrack creates its player; an index
     * outside 0 to 4 throws inside the try there and drops the request.
     */
    private static final String[] MIME_TYPES = {
            "audio/amr",
            "audio/midi",
            "audio/mpeg",
            "audio/x-wav",
            "Nokia tone format"
    };

    /**
     * Rows of texture-coordinate bytes for BoxMesh.setTexCoords: queueThreeSounds uses row 0, and
     * setCount uses row id - 4, so ids 4 to 6 are the accepted values.
     */
    private static final byte[][] PRESET_BYTES = {
            {95, 118, 95, 110, 127, 118, 127, 110},
            {96, 127, 96, 119, 127, 127, 127, 119},
            {95, 109, 95, 101, 127, 109, 127, 101}
    };

    /**
     * Lazily created by getInstance through the two-boolean constructor, so it comes with an empty
     * parent list.
     */
    private static AudioSceneController instance;
    private static AudioSceneController sharedInstance;
    /**
     * Added along the camera's own vertical axis after reset copies the camera matrix.
     */
    private static float yOffset = -0.1F;
    /**
     * Shared by every instance; the perspective constructor creates it, and render and reset need
     * it, so such an instance must exist before they run.
     */
    public static Transform transform;

    static {
        int[] volumeLevels = {0, 25, 50, 100};
    }

    /**
     * In playback, the level given to VolumeControl; in the box pool, the slot for the next trail
     * segment, or -1 when every slot is in use.
     */
    private int volumeLevel;
    /**
     * Track waiting to be opened or started, or -1 for none; in list instances it holds the growth
     * step instead.
     */
    private int pendingTrack;
    /**
     * Track whose player is open, or -1; queueThreeSounds also uses it as the index of the next
     * box to set up.
     */
    private int currentTrack;
    /**
     * Number of loaded sounds, or the size of the box pool.
     */
    private int trackCount;
    /**
     * Handed to Player.setLoopCount; -1 loops forever and makes a resume re-queue the current
     * track.
     */
    private int loopCount;
    /**
     * Two point pairs relative to the viewer, three floats each: 0 to 5 hold the previous pair and
     * 6 to 11 the newest, together four quad vertices.
     */
    private float[] positionBuffer;
    private int[] soundIndices;
    private short[] shortBuffer;
    /**
     * Per slot, the Game.time after which expireSprites detaches that box.
     */
    private long[] expireTimes;
    private Game[] sounds;
    private VolumeControl volumeControl;
    private Player player;
    /**
     * Whether a previous point pair exists, which a quad needs before it can be formed.
     */
    private boolean hasPrevious;
    private Event[][] events;
    private boolean[] activeFlags;
    /**
     * Backing array of the list; only the first count entries are in use.
     */
    private Object[] items;
    public long animStartTime;
    /**
     * List that onEvent fills with animation wrappers and that removeFinishedItem prunes.
     */
    public AudioSceneController parent;
    public int animLength;
    public BoxMesh[] boxes;
    public int count;
    /**
     * Game.time at which a timed animation ends, or -1 for a looping one.
     */
    public long endTime;
    public ProjectionCamera camera;
    public Object3D object3D;
    public SceneNode sceneNode;
    public Material material;

    public static AudioSceneController getInstance() {
        if (instance == null) {
            instance = new AudioSceneController(false, false);
        }
        return instance;
    }

    public static AudioSceneController getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new AudioSceneController();
        }
        return sharedInstance;
    }

    /**
     * True only for the open track while its player is STARTED; a realized or prefetched player
     * that has not started counts as not playing.
     */
    public boolean isPlaying(int trackIndex) {
        return trackIndex == currentTrack
                && player != null
                && player.getState() == Player.STARTED;
    }

    /**
     * Null for any type index that loadEvents did not fill.
     */
    public final Event[] getEvents(int typeIndex) {
        return events[typeIndex];
    }

    public Object getItem(int index) {
        return items[index];
    }

    /**
     * Needs camera and transform from the perspective constructor and a node from setSceneNode.
     */
    public void render(Graphics3D g) {
        g.setCamera(camera, transform);
        g.render(sceneNode.getRoot(), (Transform) null);
    }

    public void update(long deltaMs, int pass) {
        material.update(deltaMs, pass);
    }

    /**
     * Player events are ignored; playback progress is found only by polling in playTrack.
     */
    public void playerUpdate(Player source, String event, Object data) {
    }

    /**
     * Builds a list with capacity 32 and growth step 32; the flags do not change the result.
     */
    public AudioSceneController(boolean useCamera, boolean enabled, boolean flipY) {
        this(32, 32);
    }

    /**
     * Gives this instance an empty parent list of capacity 10 growing by 3, while its own items
     * stay null.
     */
    private AudioSceneController(boolean useMaterial, boolean enabled) {
        parent = new AudioSceneController(10, 3);
    }

    public AudioSceneController(int itemCapacity, int increment) {
        items = new Object[itemCapacity];
        // the pending-track field doubles as the growth step of the item list
        pendingTrack = increment;
    }

    public AudioSceneController(boolean flag) {
    }

    private AudioSceneController() {
    }

    public static void setYOffset(float offset) {
        yOffset = offset;
    }

    /**
     * Sizes the sound slots for up to count tracks and marks no track open or pending; loadSounds
     * and loadFirstSound need these arrays.
     */
    public void init(int count) {
        soundIndices = new int[count];
        sounds = new Game[count];
        this.trackCount = 0;
        currentTrack = -1;
        pendingTrack = -1;
        this.count = 0;
    }

    /**
     * Reads records, each a 4-byte big-endian type index, a one-byte event count, then that many
     * events, each a 4-byte big-endian kind followed by a body whose size getSize reports. For
     * example, at offset 0 with type index 2 and count 1, the kind sits at 5, the body is parsed
     * at 9, and the next record starts at 9 plus that size. The count byte is signed, so values
     * above 127 give a negative array size and throw.
     */
    public final void loadEvents(int eventCount, byte[] data, int offset, int length) {
        events = new Event[eventCount][];
        // With zero length every type index stays null.
        if (length == 0) return;
        int pos = offset;
        while (pos - offset < length) {
            int typeIndex = SceneLoader.readIntBE(data, pos);
            pos += 4;
            byte count = data[pos++];
            events[typeIndex] = new Event[count];
            for (int i = 0; i < count; i++) {
                int parseAt = pos + 4;
                Event ev;
                int advance;
                switch (SceneLoader.readIntBE(data, pos)) {
                    case 1:
                        ev = new Event(data, parseAt);
                        events[typeIndex][i] = ev;
                        advance = ev.getSize();
                        break;
                    case 2:
                        ev = new TypeTwoEvent(data, parseAt);
                        events[typeIndex][i] = ev;
                        advance = ev.getSize();
                        break;
                    case 3:
                        ev = new TypeThreeEvent(data, parseAt);
                        events[typeIndex][i] = ev;
                        advance = ev.getSize();
                        break;
                    case 4:
                        ev = new ShortByteRecord(data, parseAt);
                        events[typeIndex][i] = ev;
                        advance = ev.getSize();
                        break;
                    // An unknown kind leaves a null slot and skips only its 4-byte kind word.
                    default:
                        advance = 0;
                }
                pos = parseAt + advance;
            }
        }
    }

    /**
     * Searches type indexes below maxIndex downward, then from the top down to just above
     * maxIndex, never maxIndex itself; the first event of the wanted type wins. With five indexes
     * and maxIndex 2 the order is 1, 0, 4, 3.
     */
    public final Event findEvent(int code, int maxIndex) {
        for (int i = maxIndex - 1; i >= 0; i--) {
            Event[] evs = getEvents(i);
            if (evs != null) {
                for (int j = 0; j < evs.length; j++) {
                    if (evs[j] != null && evs[j].getType() == code) return evs[j];
                }
            }
        }
        for (int i = events.length - 1; i > maxIndex; i--) {
            Event[] evs = getEvents(i);
            if (evs != null) {
                for (int j = 0; j < evs.length; j++) {
                    if (evs[j] != null && evs[j].getType() == code) return evs[j];
                }
            }
        }
        return null;
    }

    /**
     * Every item in the parent list must be an animation wrapper; isAnimating advances each one's
     * frame as it is checked. Only the last finished item is removed per call, so other finished
     * items go on later calls.
     */
    public void removeFinishedItem() {
        int lastFinished = -1;
        for (int i = 0; i < parent.count; i++) {
            if (!((AudioSceneController) parent.getItem(i)).isAnimating()) {
                lastFinished = i;
            }
        }
        if (lastFinished != -1) {
            AudioSceneController p = parent;
            Object removed = p.items[lastFinished];
            for (int i = lastFinished + 1; i < p.count; i++) {
                p.items[i - 1] = p.items[i];
            }
            p.count--;
            p.items[p.count] = null;
        }
    }

    /**
     * Matches the first entry by equals, then shifts later entries left and clears the freed end
     * slot.
     */
    public boolean removeItem(Object obj) {
        int idx = -1;
        for (int i = 0; i < count; i++) {
            if (items[i].equals(obj)) {
                idx = i;
                break;
            }
        }
        if (idx != -1) {
            for (int i = idx + 1; i < count; i++) {
                items[i - 1] = items[i];
            }
            count--;
            items[count] = null;
            return true;
        }
        return false;
    }

    /**
     * Grows by the step in pendingTrack, or by one when the step is zero, so a full array always
     * gets larger: length 10 with step 3 becomes 13, and with step 0 it becomes 11.
     */
    public void addItem(Object obj) {
        if (count >= items.length) {
            int oldLen = items.length;
            int newLen = oldLen + pendingTrack;
            if (oldLen == newLen) newLen++;
            Object[] arr = new Object[newLen];
            System.arraycopy(items, 0, arr, 0, count);
            items = arr;
        }
        items[count] = obj;
        count++;
    }

    /**
     * Fills only slot animLength and then advances it, so repeated calls load tracks one at a
     * time; trackCount is still set to the full id count.
     */
    public int loadFirstSound(SceneLoader res, long[] shapeIds, int[] soundIndexArray) {
        trackCount = shapeIds.length;
        soundIndices[animLength] = soundIndexArray[animLength];
        sounds[animLength] = res.getShapeDirect(shapeIds[animLength]);
        pendingTrack = -1;
        count = 1;
        animLength++;
        return 0;
    }

    /**
     * Releases any previous player and clears the old slots before refilling; count 1 puts
     * playTrack into its ready state. shapeIds may not be longer than the size given to init.
     */
    public int loadSounds(SceneLoader res, long[] shapeIds, int[] soundIndexArray) {
        if (trackCount != 0) clearSounds();
        trackCount = shapeIds.length;
        for (int i = 0; i < trackCount; i++) {
            soundIndices[i] = soundIndexArray[i];
            sounds[i] = res.getShapeDirect(shapeIds[i]);
        }
        pendingTrack = -1;
        count = 1;
        return 0;
    }

    /**
     * Count 0 makes playTrack do nothing until sounds are loaded again.
     */
    public int clearSounds() {
        releasePlayer();
        for (int i = 0; i < trackCount; i++) {
            soundIndices[i] = -1;
            sounds[i] = null;
        }
        trackCount = 0;
        count = 0;
        return 0;
    }

    public void clearItems() {
        for (int i = 0; i < count; i++) {
            items[i] = null;
        }
        count = 0;
    }

    public void updateView() {
        for (int i = 0; i < trackCount; i++) {
            boxes[i].update(Game.viewer.position, Game.viewer.rotation);
        }
    }

    /**
     * Detaches boxes whose one-second life is over; if the pool was full, the first freed slot
     * becomes the next slot to fill.
     */
    public void expireSprites() {
        for (int i = 0; i < trackCount; i++) {
            if (activeFlags[i]) {
                if (expireTimes[i] < Game.time) {
                    activeFlags[i] = false;
                    Game.world.detach(boxes[i]);
                    boxes[i].setTranslation(0.0F, 0.0F, 0.0F);
                    if (volumeLevel == -1) volumeLevel = i;
                }
            }
        }
    }

    /**
     * Detaches every box and restarts the trail at slot 0 with no previous point pair.
     */
    public void resetSprites() {
        for (int i = 0; i < trackCount; i++) {
            activeFlags[i] = false;
            Game.world.detach(boxes[i]);
        }
        volumeLevel = 0;
        hasPrevious = false;
        count = -1;
    }

    /**
     * Box-pool constructor: each box gets four vertices, starts at the loader's default pose, and
     * is inactive.
     */
    public AudioSceneController(int poolSize) {
        trackCount = 40;
        count = -1;
        trackCount = poolSize;
        boxes = new BoxMesh[trackCount];
        activeFlags = new boolean[trackCount];
        expireTimes = new long[trackCount];
        shortBuffer = new short[12];
        positionBuffer = new float[12];
        for (int i = 0; i < trackCount; i++) {
            boxes[i] = new BoxMesh(4);
            boxes[i].update(SceneLoader.defaultPosition, SceneLoader.defaultRotation);
            activeFlags[i] = false;
        }
        volumeLevel = 0;
        hasPrevious = false;
    }

    /**
     * Stops, but does not close, the player when the finished track is the open one, so a later
     * start can reuse it.
     */
    public void onTrackDone(int trackIndex) {
        if (trackIndex == currentTrack) {
            stopPlayer();
            currentTrack = -1;
            loopCount = 0;
        }
        if (pendingTrack == trackIndex) {
            pendingTrack = -1;
        }
    }

    /**
     * Only kind-4 events act: the named world object gets an animation wrapper in the parent list.
     * Repeat mode 0 makes a looping wrapper and deactivates the event so it fires once; other
     * modes make a timed wrapper and leave the event active.
     */
    public void onEvent(Event ev) {
        if (ev.getType() != 4) return;
        ShortByteRecord sev = (ShortByteRecord) ev;
        Object3D obj = ((Object3D) Game.world).find(sev.objectId);
        if (sev.repeatMode == 0) {
            parent.addItem(new AudioSceneController(this, obj, true));
            ev.active = false;
        } else {
            parent.addItem(new AudioSceneController(this, obj, false));
        }
    }

    /**
     * Only records the request; playTrack opens and starts the player on later calls.
     */
    public void setTrack(int trackIndex, int volume, int loop) {
        if (loop == -1) loop = -1;
        loopCount = loop;
        volumeLevel = volume;
        pendingTrack = trackIndex;
    }

    public void stopPending() {
        if (currentTrack != -1) {
            onTrackDone(currentTrack);
        }
        pendingTrack = -1;
    }

    /**
     * Moves state 3, stopped by playTrack, to 4 so the next playTrack resumes.
     */
    public void markPending() {
        if (count == 3) {
            count = 4;
        }
    }

    /**
     * Copies the camera matrix only when its last element is 1.0; otherwise the camera keeps its
     * previous transform. postTranslate applies yOffset in the camera's local frame.
     */
    public void reset() {
        if (ProjectionCamera.cameraMatrix[15] == 1.0F) {
            transform.set(ProjectionCamera.cameraMatrix);
            transform.postTranslate(0.0F, yOffset, 0.0F);
            ((Transformable) camera).setTransform(transform);
        }
    }

    /**
     * Sets up three boxes from index currentTrack and advances it by 3; the guard checks only the
     * first index, so currentTrack + 2 must also be below trackCount.
     */
    public void queueThreeSounds() {
        if (currentTrack < trackCount) {
            boxes[currentTrack].initGeometry(true, Game.viewer.position, Game.viewer.rotation, false, null, 0.0078125F);
            boxes[currentTrack].setTexCoords(PRESET_BYTES[0], 0, 4);
            boxes[currentTrack + 1].initGeometry(true, Game.viewer.position, Game.viewer.rotation, false, null, 0.0078125F);
            boxes[currentTrack + 1].setTexCoords(PRESET_BYTES[0], 0, 4);
            boxes[currentTrack + 2].initGeometry(true, Game.viewer.position, Game.viewer.rotation, false, null, 0.0078125F);
            boxes[currentTrack + 2].setTexCoords(PRESET_BYTES[0], 0, 4);
            currentTrack += 3;
        }
    }

    /**
     * Ids 4, 5 and 6 select rows 0, 1 and 2 for every box, and the id is kept in count.
     */
    public void setCount(int id) {
        for (int i = 0; i < trackCount; i++) {
            boxes[i].setTexCoords(PRESET_BYTES[id - 4], 0, 4);
        }
        count = id;
    }

    public void setMaterial(Material mat) {
        for (int i = 0; i < trackCount; i++) {
            boxes[i].setMaterial(mat);
        }
    }

    /**
     * Pushes this instance's material onto the meshes of the new node.
     */
    public void setSceneNode(SceneNode node) {
        sceneNode = node;
        if (sceneNode != null) {
            sceneNode.applyMaterial(material);
        }
    }

    // count holds the playback state here
    public int playTrack() {
        // States: 1 means ready, 2 stops and moves to 3, 4 resumes to 1, and 5 releases the
        // player. Starting a new track takes two calls: one creates, realizes and prefetches a
        // player and sets currentTrack, and the next sets volume and loop count and starts it. If
        // a different track is pending while a player is open, that call only releases the player.
        switch (count) {
            case 1:
                // Waits while the open track is still playing.
                if (pendingTrack != -1 && !isPlaying(currentTrack)) {
                    if (pendingTrack != currentTrack) {
                        boolean playerOpen = false;
                        if (player != null && player.getState() != Player.CLOSED) {
                            playerOpen = true;
                        }
                        if (!playerOpen) {
                            int idx = pendingTrack;
                            try {
                                ByteArrayInputStream stream = new ByteArrayInputStream(sounds[idx].data,
                                        sounds[idx].offset, sounds[idx].length);
                                player = Manager.createPlayer(stream, MIME_TYPES[soundIndices[idx]]);
                                player.realize();
                                player.addPlayerListener(this);
                                player.prefetch();
                                volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                                stream.close();
                                currentTrack = pendingTrack;
                                return 0;
                            } catch (Exception ex) {
                                pendingTrack = -1;
                                currentTrack = -1;
                                break;
                            }
                        }
                        releasePlayer();
                        return 0;
                    }
                    boolean ok;
                    if (isPlaying(currentTrack)) {
                        ok = false;
                    } else {
                        // Any exception here leaves the track pending, so the next call tries to
                        // start it again.
                        try {
                            volumeControl.setLevel(volumeLevel);
                            player.setLoopCount(loopCount);
                            player.start();
                            ok = true;
                        } catch (Exception ex) {
                            ok = false;
                        }
                    }
                    if (ok) {
                        pendingTrack = -1;
                        return 0;
                    }
                }
                break;
            case 2:
                stopPlayer();
                count = 3;
                return 0;
            case 4:
                // Re-queues an endlessly looping track so that resuming restarts it.
                if (loopCount == -1 && pendingTrack == -1) {
                    pendingTrack = currentTrack;
                }
                count = 1;
                return 0;
            case 5:
                releasePlayer();
                return 0;
            default:
                break;
        }
        return 0;
    }

    /**
     * A timed animation plays from animStartTime; once Game.time reaches endTime it poses frame
     * animLength, hides the mesh and returns false. A looping one uses Game.time modulo
     * animLength: with length 400 and time 1030 it shows frame 230.
     */
    public boolean isAnimating() {
        int frame;
        if (endTime != -1) {
            if (Game.time >= endTime) {
                object3D.animate(animLength);
                ((Mesh) object3D).setRenderingEnable(false);
                return false;
            }
            frame = (int) (Game.time - animStartTime);
        } else {
            frame = (int) Game.time % animLength;
        }
        object3D.animate(frame);
        return true;
    }

    public final void clearEvents() {
        events = null;
    }

    public void release() {
        material.reset();
    }

    public void clearItemsForBase() {
        parent.clearItems();
    }

    /**
     * Returns -1 on any failure, including when no player exists.
     */
    private int stopPlayer() {
        try {
            player.stop();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Stops, frees and closes the player; if any step throws, the rest are skipped and -1 is
     * returned.
     */
    private int releasePlayer() {
        try {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
            currentTrack = -1;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Renderer constructor: the material draws with depth testing off but depth and alpha writes
     * on, and a new shared transform replaces the previous one.
     */
    public AudioSceneController(float fovY, float aspectRatio, float near, float far) {
        material = new Material();
        CompositingMode cm = new CompositingMode();
        cm.setDepthTestEnable(false);
        cm.setDepthWriteEnable(true);
        cm.setAlphaWriteEnable(true);
        material.appearance.setCompositingMode(cm);
        camera = new ProjectionCamera();
        ((Camera) camera).setPerspective(fovY, aspectRatio, near, far);
        transform = new Transform();
    }

    /**
     * The length is the duration of the first animation track's keyframe sequence. A timed start
     * lies 50 ms in the past, so the first pose is frame 50; the closing isAnimating call poses
     * that first frame.
     */
    public AudioSceneController(AudioSceneController parentRef, Object3D target, boolean loop) {
        this.animLength = target.getAnimationTrack(0).getKeyframeSequence().getDuration();
        this.object3D = target;
        ((Mesh) object3D).setRenderingEnable(true);
        long end;
        if (loop != true) {
            this.animStartTime = Game.time - 50;
            end = Game.time + (long) animLength;
        } else {
            end = -1;
        }
        this.endTime = end;
        isAnimating();
    }

    /**
     * Each call adds a point pair, p2 then p1, relative to the viewer and raised by 0.1. Once a
     * previous pair exists, the old and new pairs form a four-vertex quad in slot volumeLevel,
     * which stays shown for 1000 ms. When no slot is free, hasPrevious is cleared so the trail
     * restarts once a slot frees.
     */
    public void updateBoxes(float p1x, float p1y, float p1z, float p2x, float p2y, float p2z) {
        if (volumeLevel != -1) {
            if (hasPrevious) {
                positionBuffer[0] = positionBuffer[6];
                positionBuffer[1] = positionBuffer[7];
                positionBuffer[2] = positionBuffer[8];
                positionBuffer[3] = positionBuffer[9];
                positionBuffer[4] = positionBuffer[10];
                positionBuffer[5] = positionBuffer[11];
            }
            positionBuffer[6] = p2x - Game.viewer.position[0];
            positionBuffer[7] = p2y + 0.1F - Game.viewer.position[1];
            positionBuffer[8] = p2z - Game.viewer.position[2];
            positionBuffer[9] = p1x - Game.viewer.position[0];
            positionBuffer[10] = p1y + 0.1F - Game.viewer.position[1];
            positionBuffer[11] = p1z - Game.viewer.position[2];
            if (hasPrevious) {
                BoxMesh box = boxes[volumeLevel];
                activeFlags[volumeLevel] = true;
                expireTimes[volumeLevel] = Game.time + 1000;
                // Wraps at the pool end: with 40 slots, slot 39 is followed by 0 if slot 0 is
                // free, otherwise by -1.
                volumeLevel = ++volumeLevel == trackCount ? (activeFlags[0] ? -1 : 0) : volumeLevel;
                for (int i = 0; i < 12; i++) {
                    // Converts to short coordinates by vertexScale; a scaled value beyond the
                    // short range wraps around.
                    shortBuffer[i] = (short) (positionBuffer[i] * Game.viewer.vertexScale);
                }
                box.setVertices(shortBuffer, 0, 4);
                // Detaching first keeps the box from being attached twice when a slot is reused.
                Game.world.detach(box);
                Game.world.attach(box);
            } else {
                hasPrevious = true;
            }
        } else {
            hasPrevious = false;
        }
    }
}
