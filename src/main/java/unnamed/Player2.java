/*
 * Bundles several roles in one type, each set up by its own constructor or init: a sound manager
 * whose MMAPI players are built from byte sources and driven by the phase state machine in
 * updateState; a loader and searcher of per-track RecordHeader events; a fixed ring of four-vertex
 * MeshBuilder quads that records trail segments and expires them by raceTime; a growable object
 * list; a keyframe-animated Object3D kept in that list by onEvent; a vibration ticker; and a
 * camera renderer. The fields count, size, phase and currentIndex mean different things in each
 * role. A method therefore relies on the fields set up by the matching constructor or init.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Player2 implements Renderable, MessageListener {
   /**
    * Extra y shift applied after the camera matrix in updateTransform; the static initializer sets
    * it to -0.1 and setOffsetY changes it.
    */
   private static float offsetY;
   private float[] positions;
   private int[] loopCounts;
   public Object3D object3D;
   public SceneNode sceneNode;
   private boolean active;
   private short[] shortBuffer;
   private boolean[] inUse;
   public Player2 parent;
   /**
    * Sound role: updateState state, where 1 runs pending starts, 2 stops all, 3 idles, 4 resumes,
    * 5 releases and 6 recreates. Source role: byte length. Trail role: texture row plus 4.
    * Vibration role: mode 0 or 1.
    */
   public int phase;
   private long[] expiryTimes;
   private static Player2 sharedInstance;
   public MeshBuilder[] builders;
   private int[] volumeLevels;
   private int count;
   /**
    * Per sound slot: 0 released, 1 ready or stopped, 2 started, 3 looping sound paused by phase 2
    * and awaiting resume, 4 stop called but still reported as started.
    */
   private int[] playerStates;
   public PerspectiveCamera camera;
   public byte[] data;
   /**
    * Instances filled by setData; createPlayer reads their data, currentIndex as offset and phase
    * as length.
    */
   private Player2[] sources;
   public int currentIndex;
   private static Player2 defaultInstance;
   private VolumeControl[] volumeControls;
   private RecordHeader[][] trackEvents;
   public MaterialHolder materialHolder;
   private static Display display;
   private Player[] players;
   public long startTime;
   /**
    * Indexed through contentTypeIndices, which load fills from its types array.
    */
   private static final String[] CONTENT_TYPES;
   private Object[] items;
   /**
    * Static, so every camera instance shares it; each camera constructor replaces it.
    */
   public static Transform transform;
   public int size;
   private int[] contentTypeIndices;
   private static final byte[][] TEX_COORDS = new byte[][]{new byte[]{(byte)95, (byte)118, (byte)95, (byte)110, (byte)127, (byte)118, (byte)127, (byte)110}, new byte[]{(byte)96, (byte)127, (byte)96, (byte)119, (byte)127, (byte)127, (byte)127, (byte)119}, new byte[]{(byte)95, (byte)109, (byte)95, (byte)101, (byte)127, (byte)109, (byte)127, (byte)101}};
   public long endTime;

   /**
    * Expects repeated blocks: a 4-byte big-endian track index, a 1-byte event count, then each
    * event as a 4-byte type followed by a body whose size getTypeLength reports. Example: a block
    * at offset 10 reads the track from 10–13, the count at 14, and the first event type from 15–18
    * with its body from 19. An unknown type gets length 0, so only its 4 type bytes are skipped.
    * Tracks with no block stay null.
    */
   public void loadEvents(int trackCount, byte[] buffer, int start, int length) {
      this.trackEvents = new RecordHeader[trackCount][];
      if(length != 0) {
         int offset = start;

         while(offset - start < length) {
            int index = 0;
            int track = ResourceLoader.readIntBE(buffer, offset);
            int countOffset = offset + 4;
            offset = countOffset + 1;
            byte eventCount = buffer[countOffset];
            this.trackEvents[track] = new RecordHeader[eventCount];

            for(; index < eventCount; ++index) {
               int dataOffset = offset + 4;
               RecordHeader event;
               int eventLength;
               switch(ResourceLoader.readIntBE(buffer, offset)) {
               case 1:
                  event = new Status(buffer, dataOffset);
                  this.trackEvents[track][index] = event;
                  eventLength = event.getTypeLength();
                  break;
               case 2:
                  event = new ValueEvent(buffer, dataOffset);
                  this.trackEvents[track][index] = event;
                  eventLength = event.getTypeLength();
                  break;
               case 3:
                  event = new ShortAttribute(buffer, dataOffset);
                  this.trackEvents[track][index] = event;
                  eventLength = event.getTypeLength();
                  break;
               case 4:
                  event = new RecordHeader(buffer, dataOffset);
                  this.trackEvents[track][index] = event;
                  eventLength = event.getTypeLength();
                  break;
               default:
                  eventLength = 0;
               }

               offset = dataOffset + eventLength;
            }
         }
      }

   }

   /**
    * Returns null for a track that no block in loadEvents named.
    */
   public RecordHeader[] getTrackEvents(int track) {
      return this.trackEvents[track];
   }

   /**
    * Called repeatedly; each call handles the current phase once and always returns 0.
    */
   public int updateState() {
      int nextPhase;
      switch(this.phase) {
      case 1:
         if(this.currentIndex != -1) {
            int index = this.currentIndex;
            boolean created;
            // A missing player, or a closed one, must be created before it can start.
            if(this.players[index] != null && this.players[index].getState() != Player.CLOSED) {
               created = true;
            } else {
               created = false;
            }

            if(created) {
               boolean idle = true;

               // A pending start waits while any slot is in state 2; a finished state-2 slot is
               // set to 1 but still blocks this call, so the start happens one call later.
               for(int i = 0; i < this.count && idle; ++i) {
                  if(this.playerStates[i] == 2) {
                     if(!this.isPlaying(i)) {
                        this.playerStates[i] = 1;
                     }

                     idle = false;
                  } else if(this.playerStates[i] == 4 && !this.isPlaying(i)) {
                     idle = false;
                     this.playerStates[i] = 1;
                  }
               }

               if(idle) {
                  int current = this.currentIndex;
                  int result;
                  // A player that is still running keeps the request pending with result -1 and is
                  // marked started.
                  if(!this.isPlaying(current)) {
                     startBlock: {
                        // Rewinds before a restart; if the rewind fails, the request stays pending
                        // and is retried on the next call.
                        if(this.players[current].getMediaTime() != 0L) {
                           try {
                              this.players[current].setMediaTime(0L);
                           } catch (Exception e) {
                              result = -1;
                              break startBlock;
                           }
                        }

                        try {
                           this.volumeControls[current].setMute(false);
                           this.volumeControls[current].setLevel(this.volumeLevels[current]);
                           this.players[current].setLoopCount(this.loopCounts[current]);
                           this.players[current].start();
                           this.playerStates[current] = 2;
                           result = 0;
                        } catch (Exception e) {
                           result = -1;
                        }
                     }
                  } else {
                     this.playerStates[current] = 2;
                     result = -1;
                  }

                  // Only success clears the request; on failure currentIndex stays set for a
                  // retry.
                  if(result == 0) {
                     this.currentIndex = -1;
                  }
               }
            } else {
               this.createPlayer(this.currentIndex);
            }
         }

         return 0;
      case 2:
         // A still-playing sound with loop count 255 is parked in state 3 so phase 4 can restart
         // it; other playing sounds keep the state stopPlayer gave them.
         for(int i = 0; i < this.count; ++i) {
            if(this.playerStates[i] == 2 || this.isPlaying(i)) {
               if(this.isPlaying(i)) {
                  this.stopPlayer(i);
                  if(this.loopCounts[i] != 255) {
                     continue;
                  }

                  this.playerStates[i] = 3;
               } else {
                  this.playerStates[i] = 1;
               }
            }
         }

         nextPhase = 3;
         break;
      case 3:
         return 0;
      case 4:
         if(this.currentIndex == -1) {
            // Every parked slot goes back to 1, and currentIndex ends as the highest parked index,
            // which phase 1 then restarts.
            for(int i = 0; i < this.count; ++i) {
               if(this.playerStates[i] == 3) {
                  this.playerStates[i] = 1;
                  this.currentIndex = i;
               }
            }
         }

         nextPhase = 1;
         break;
      // Phase 5 releases all players, and the next call (phase 6) rebuilds them from their sources
      // before returning to phase 1.
      case 5:
         for(int i = 0; i < this.count; ++i) {
            this.releasePlayer(i);
         }

         nextPhase = 6;
         break;
      case 6:
         for(int i = 0; i < this.count; ++i) {
            this.createPlayer(i);
         }

         nextPhase = 1;
         break;
      default:
         return 0;
      }

      this.phase = nextPhase;
      return 0;
   }

   /**
    * State 4 records a player that still reports STARTED after stop; exceptions from stop are
    * ignored.
    */
   public void stopPlayer(int index) {
      try {
         this.players[index].stop();
         if(this.isPlaying(index)) {
            this.playerStates[index] = 4;
         } else {
            this.playerStates[index] = 1;
         }
      } catch (Exception e) {
         ;
      }

      // Clears a paused-looping mark when stop threw before the state above was set.
      if(this.playerStates[index] == 3) {
         this.playerStates[index] = 1;
      }

      // Cancels a pending start for this slot.
      if(this.currentIndex == index) {
         this.currentIndex = -1;
      }

   }

   public void onTick(long key, int type) {
      this.materialHolder.setMaterial(key, type);
   }

   /**
    * -1 is stored as 255, the value updateState treats as looping. Volume is level/2+5, so level
    * 50 gives 30 and level 0 gives 5. Setting currentIndex queues the start for updateState.
    */
   public void setupPlayer(int index, int level, int loopCount) {
      if(loopCount == -1) {
         loopCount = 255;
      }

      this.loopCounts[index] = loopCount;
      this.volumeLevels[index] = level;
      this.volumeLevels[index] /= 2;
      this.volumeLevels[index] += 5;
      this.currentIndex = index;
   }

   /**
    * Reads the source's bytes from its offset (currentIndex) for its length (phase), then realizes
    * and prefetches so start only has to begin playback. On any failure it drops the pending
    * request and returns -1.
    */
   private int createPlayer(int index) {
      try {
         ByteArrayInputStream stream = new ByteArrayInputStream(this.sources[index].data, this.sources[index].currentIndex, this.sources[index].phase);
         this.players[index] = Manager.createPlayer(stream, CONTENT_TYPES[this.contentTypeIndices[index]]);
         this.players[index].realize();
         this.players[index].prefetch();
         this.volumeControls[index] = (VolumeControl)this.players[index].getControl("VolumeControl");
         this.playerStates[index] = 1;
         stream.close();
         return 0;
      } catch (Exception e) {
         this.currentIndex = -1;
         return -1;
      }
   }

   /**
    * Needs parent, which only the default instance sets. A nonzero repeatMode adds a timed
    * animation of the target whose user id is objectId. Zero adds an endless one and clears active.
    */
   public void onEvent(RecordHeader event) {
      switch(event.getType()) {
      case 4:
         Object3D target = AnimatedSprite.view.find(event.objectId);
         if(event.repeatMode != 0) {
            this.parent.addItem(new Player2(this, target, false));
         } else {
            this.parent.addItem(new Player2(this, target, true));
            event.active = false;
         }
      default:
      }
   }

   /**
    * The finally block empties the slot and sets state 0 even if stopping or closing threw, so
    * createPlayer later builds a fresh player.
    */
   private int releasePlayer(int index) {
      try {
         this.players[index].stop();
         this.players[index].deallocate();
         this.players[index].close();
      } catch (Exception e) {
         return -1;
      } finally {
         this.players[index] = null;
         this.playerStates[index] = 0;
      }

      return 0;
   }

   /**
    * Advances every parent item by one frame, but removes at most one finished item per call, the
    * highest-indexed one. Others stay hidden in the list and are removed on later calls.
    */
   public void removeFinished() {
      int finished = -1;

      for(int i = 0; i < this.parent.size; ++i) {
         if(!((Player2)this.parent.getItem(i)).animateFrame()) {
            finished = i;
         }
      }

      if(finished != -1) {
         Player2 owner = this.parent;
         Object removed = owner.items[finished];

         for(int i = finished + 1; i < owner.size; ++i) {
            owner.items[i - 1] = owner.items[i];
         }

         --owner.size;
         owner.items[owner.size] = null;
      }

   }

   /**
    * Removes only the first item that equals the argument, shifting later items left to keep their
    * order and nulling the freed last slot.
    */
   public boolean removeItem(Object item) {
      int index = 0;

      while(true) {
         if(index >= this.size) {
            index = -1;
            break;
         }

         if(this.items[index].equals(item)) {
            break;
         }

         ++index;
      }

      if(index != -1) {
         for(int i = index + 1; i < this.size; ++i) {
            this.items[i - 1] = this.items[i];
         }

         --this.size;
         this.items[this.size] = null;
         return true;
      }

      return false;
   }

   /**
    * Grows by the step held in currentIndex (from the list constructor): capacity 10 with step 3
    * becomes 13, and a step of 0 still grows by 1.
    */
   public void addItem(Object item) {
      if(this.size >= this.items.length) {
         int newLength = this.items.length + this.currentIndex;
         if(this.items.length == newLength) {
            ++newLength;
         }

         Object[] grown = new Object[newLength];
         System.arraycopy(this.items, 0, grown, 0, this.size);
         this.items = grown;
      }

      this.items[this.size] = item;
      ++this.size;
   }

   /**
    * Each quad joins the previous point pair (entries 0-5) to the new pair (6-11), relative to the
    * track bounds (the vertex bias) and raised 0.1 in y. The first call only primes the pair. While
    * size is -1 (ring full) points are dropped and the next call primes again.
    */
   public void recordPosition(float x1, float y1, float z1, float x2, float y2, float z2) {
      if(this.size != -1) {
         if(this.active) {
            this.positions[0] = this.positions[6];
            this.positions[1] = this.positions[7];
            this.positions[2] = this.positions[8];
            this.positions[3] = this.positions[9];
            this.positions[4] = this.positions[10];
            this.positions[5] = this.positions[11];
         }

         this.positions[6] = x2 - AnimatedSprite.track.bounds[0];
         this.positions[7] = y2 + 0.1F - AnimatedSprite.track.bounds[1];
         this.positions[8] = z2 - AnimatedSprite.track.bounds[2];
         this.positions[9] = x1 - AnimatedSprite.track.bounds[0];
         this.positions[10] = y1 + 0.1F - AnimatedSprite.track.bounds[1];
         this.positions[11] = z1 - AnimatedSprite.track.bounds[2];
         if(this.active) {
            MeshBuilder builder = this.builders[this.size];
            this.inUse[this.size] = true;
            // Each quad is dropped by expireOld 1000 raceTime units after it is written.
            this.expiryTimes[this.size] = AnimatedSprite.raceTime + 1000;
            ++this.size;
            // Wrapping goes back to slot 0 only if that slot has expired; otherwise size becomes
            // -1 (ring full) until expireOld frees a slot.
            if(this.size == this.count) {
               if(this.inUse[0]) {
                  this.size = -1;
               } else {
                  this.size = 0;
               }
            }

            // Quantizes to shorts by track.quantizeScale; with a scale of 64, for example, 2.5
            // becomes 160, and the cast truncates fractions toward zero.
            for(int i = 0; i < 12; ++i) {
               this.shortBuffer[i] = (short)((int)(this.positions[i] * AnimatedSprite.track.quantizeScale));
            }

            builder.setVertices(this.shortBuffer, 0, 4);
            // Removing first keeps the builder from being added to the view twice when its slot is
            // reused.
            AnimatedSprite.view.removeNode(builder);
            AnimatedSprite.view.addNode(builder);
         } else {
            this.active = true;
         }

      } else {
         this.active = false;
      }
   }

   /**
    * Trail ring with count slots, each a four-vertex MeshBuilder sharing ResourceLoader's index
    * and strip data; size is the next slot to write.
    */
   public Player2(int count) {
      this.count = 40;
      this.phase = -1;
      this.count = count;
      this.builders = new MeshBuilder[this.count];
      this.inUse = new boolean[this.count];
      this.expiryTimes = new long[this.count];
      this.shortBuffer = new short[12];
      this.positions = new float[12];

      for(int i = 0; i < this.count; ++i) {
         this.builders[i] = new MeshBuilder(4);
         this.builders[i].setIndices(ResourceLoader.INDICES, ResourceLoader.stripLengths);
         this.inUse[i] = false;
      }

      this.size = 0;
      this.active = false;
   }

   /**
    * Takes every quad out of the view and restarts the ring at slot 0 with no primed point pair.
    */
   public void reset() {
      for(int i = 0; i < this.count; ++i) {
         this.inUse[i] = false;
         AnimatedSprite.view.removeNode(this.builders[i]);
      }

      this.size = 0;
      this.active = false;
      this.phase = -1;
   }

   /**
    * Frees quads whose expiry has passed, for example one written at raceTime 2000 once raceTime
    * exceeds 3000. While the ring is full, the first freed index becomes the next write slot.
    */
   public void expireOld() {
      for(int i = 0; i < this.count; ++i) {
         if(this.inUse[i] && this.expiryTimes[i] < AnimatedSprite.raceTime) {
            this.inUse[i] = false;
            AnimatedSprite.view.removeNode(this.builders[i]);
            this.builders[i].setTranslation(0.0F, 0.0F, 0.0F);
            if(this.size == -1) {
               this.size = i;
            }
         }
      }

   }

   public void updateView() {
      for(int i = 0; i < this.count; ++i) {
         this.builders[i].setView(AnimatedSprite.track.bounds, AnimatedSprite.track.positionScale);
      }

   }

   public void stopAll() {
      for(int i = 0; i < this.count; ++i) {
         this.stopPlayer(i);
      }

   }

   /**
    * Releases every player and forgets its source; count 0 and size 0 let load refill from slot 0,
    * and phase 0 makes updateState do nothing.
    */
   public int stopAndClear() {
      for(int i = 0; i < this.count; ++i) {
         this.releasePlayer(i);
         this.contentTypeIndices[i] = -1;
         this.sources[i] = null;
      }

      this.count = 0;
      this.phase = 0;
      this.size = 0;
      return 0;
   }

   public void clearItems() {
      for(int i = 0; i < this.size; ++i) {
         this.items[i] = null;
      }

      this.size = 0;
   }

   /**
    * Timed items play from elapsed time, where startTime 50 earlier means the first frame is
    * already 50 in. At or after endTime the mesh is posed at its full duration (size), hidden, and
    * false is returned. Looping items use raceTime modulo duration: duration 800 at raceTime 2100
    * poses at 500.
    */
   public boolean animateFrame() {
      if(this.endTime != -1L) {
         if(AnimatedSprite.raceTime >= this.endTime) {
            this.object3D.animate(this.size);
            ((Mesh)this.object3D).setRenderingEnable(false);
            return false;
         }

         this.object3D.animate((int)(AnimatedSprite.raceTime - this.startTime));
      } else {
         this.object3D.animate((int)AnimatedSprite.raceTime % this.size);
      }

      return true;
   }

   /**
    * size holds the duration of animation track 0; the target must be a Mesh. Calling animateFrame
    * poses it at once instead of waiting for the next frame.
    */
   public Player2(Player2 owner, Object3D target, boolean looping) {
      this.size = target.getAnimationTrack(0).getKeyframeSequence().getDuration();
      this.object3D = target;
      ((Mesh)this.object3D).setRenderingEnable(true);
      if(!looping) {
         this.startTime = AnimatedSprite.raceTime - 50L;
         this.endTime = AnimatedSprite.raceTime + this.size;
      } else {
         this.endTime = -1L;
      }

      this.animateFrame();
   }

   /**
    * Phase 1 decrements count on each tick and pulses 500 per tick; the tick that reaches 0 stops
    * vibration if one is active. Phase 0 spends the whole count as one vibration duration and then
    * clears it. addCount adds to count.
    */
   public int tick() {
      if(this.phase == 1) {
         if(this.count > 0) {
            --this.count;
            if(this.active && this.count == 0) {
               this.stopVibration();
            } else {
               this.vibrate(500);
            }
         }
      } else if(this.phase == 0 && this.count > 0) {
         this.vibrate(this.count);
         this.count = 0;
      }

      return 0;
   }

   /**
    * A display that refuses vibrate(0) cannot vibrate. Platforms whose name has one vendor prefix
    * are excluded, except those with one model prefix.
    */
   public static boolean canVibrate() {
      if(display != null && display.vibrate(0)) {
         String platform = System.getProperty("microedition.platform");
         if(!platform.startsWith("Nokia") || platform.startsWith("NokiaN70")) {
            return true;
         }
      }

      return false;
   }

   public void setPhase(int newPhase) {
      for(int i = 0; i < this.count; ++i) {
         // newPhase must be 4, 5 or 6 to select a row of TEX_COORDS.
         this.builders[i].setTexCoords(TEX_COORDS[newPhase - 4], 0, 4);
      }

      this.phase = newPhase;
   }

   public void applyMaterial(MaterialHolder holder) {
      for(int i = 0; i < this.count; ++i) {
         this.builders[i].applyMaterial(holder);
      }

   }

   /**
    * Sets up the three builders starting at currentIndex with the first texture row, then advances
    * currentIndex by 3.
    */
   public void emitTriple() {
      if(this.currentIndex < this.count) {
         this.builders[this.currentIndex].configure(true, AnimatedSprite.track.bounds, AnimatedSprite.track.positionScale, false, null, 0.0078125F);
         this.builders[this.currentIndex].setTexCoords(TEX_COORDS[0], 0, 4);
         this.builders[this.currentIndex + 1].configure(true, AnimatedSprite.track.bounds, AnimatedSprite.track.positionScale, false, null, 0.0078125F);
         this.builders[this.currentIndex + 1].setTexCoords(TEX_COORDS[0], 0, 4);
         this.builders[this.currentIndex + 2].configure(true, AnimatedSprite.track.bounds, AnimatedSprite.track.positionScale, false, null, 0.0078125F);
         this.builders[this.currentIndex + 2].setTexCoords(TEX_COORDS[0], 0, 4);
         this.currentIndex += 3;
      }

   }

   public void updateTransform() {
      // Updates only when the last matrix element is 1; otherwise the camera keeps its previous
      // transform.
      if(PerspectiveCamera.matrixBuffer[15] == 1.0F) {
         transform.set(PerspectiveCamera.matrixBuffer);
         transform.postTranslate(0.0F, offsetY, 0.0F);
         this.camera.setTransform(transform);
      }

   }

   /**
    * Lets updateState resume parked looping sounds, and only after a pause has reached phase 3.
    */
   public void markReady() {
      if(this.phase == 3) {
         this.phase = 4;
      }

   }

   public void setScene(SceneNode scene) {
      this.sceneNode = scene;
      if(this.sceneNode != null) {
         this.sceneNode.applyMaterial(this.materialHolder);
      }

   }

   /**
    * A missing player counts as not playing.
    */
   public boolean isPlaying(int index) {
      return this.players[index] == null || this.players[index].getState() != Player.STARTED?false:true;
   }

   /**
    * Created lazily through the empty constructor, so none of its arrays exist until a role's init
    * or setup runs.
    */
   public static Player2 getShared() {
      if(sharedInstance == null) {
         sharedInstance = new Player2();
      }

      return sharedInstance;
   }

   /**
    * The default instance owns the object list (capacity 10, growth 3) that onEvent adds to and
    * removeFinished prunes.
    */
   public static Player2 getDefault() {
      if(defaultInstance == null) {
         defaultInstance = new Player2(false);
      }

      return defaultInstance;
   }

   public static void setOffsetY(float value) {
      offsetY = value;
   }

   public void stopVibration() {
      try {
         display.vibrate(0);
         this.count = 0;
         this.active = false;
      } catch (Exception e) {
         ;
      }

   }

   /**
    * active records whether a nonzero vibration was requested; tick reads it to decide when to
    * stop.
    */
   private void vibrate(int duration) {
      try {
         display.vibrate(duration);
         if(duration > 0) {
            this.active = true;
         } else {
            this.active = false;
         }
      } catch (Exception e) {
         ;
      }

   }

   private Player2(boolean unused) {
      this.parent = new Player2(10, 3);
   }

   public Object getItem(int index) {
      return this.items[index];
   }

   /**
    * The shared static transform goes to the camera, and sceneNode must have been set with
    * setScene.
    */
   public void render(Graphics3D g3d) {
      g3d.setCamera(this.camera, transform);
      g3d.render(this.sceneNode.getRoot(), null);
   }

   public void addCount(int amount) {
      this.count += amount;
   }

   /**
    * Loads one sound per call into slot size, so it must be called ids.length times with the same
    * arrays, after init. count is set to the full length at once. Slots not yet loaded have no
    * player and read as not playing. Each call clears any pending start and sets phase 1.
    */
   public int load(ResourceLoader pack, long[] ids, int[] types) {
      this.count = ids.length;
      this.contentTypeIndices[this.size] = types[this.size];
      this.sources[this.size] = pack.getSoundSource(ids[this.size]);
      this.createPlayer(this.size);
      this.currentIndex = -1;
      this.phase = 1;
      ++this.size;
      return 0;
   }

   /**
    * Source role: createPlayer reads offset from currentIndex and length from phase.
    */
   public void setData(byte[] buffer, int offset, int length) {
      this.data = buffer;
      this.currentIndex = offset;
      this.phase = length;
   }

   /**
    * Searches tracks below the given one from nearest downward, then tracks above from the last
    * down, skipping the track itself. For track 3 of 6 the order is 2, 1, 0, 5, 4. The first event
    * of the kind in array order wins.
    */
   public RecordHeader findEvent(int kind, int track) {
      for(int i = track - 1; i >= 0; --i) {
         RecordHeader[] events = this.getTrackEvents(i);
         if(events != null) {
            for(int j = 0; j < events.length; ++j) {
               RecordHeader event = events[j];
               if(event != null && event.getType() == kind) {
                  return event;
               }
            }
         }
      }

      for(int i = this.trackEvents.length - 1; i > track; --i) {
         RecordHeader[] events = this.getTrackEvents(i);
         if(events != null) {
            for(int j = 0; j < events.length; ++j) {
               RecordHeader event = events[j];
               if(event != null && event.getType() == kind) {
                  return event;
               }
            }
         }
      }

      return null;
   }

   /**
    * Must run before load or updateState; capacity bounds the sound slots.
    */
   public void init(int capacity) {
      this.players = new Player[capacity];
      this.loopCounts = new int[capacity];
      this.playerStates = new int[capacity];
      this.volumeLevels = new int[capacity];
      this.volumeControls = new VolumeControl[capacity];
      this.contentTypeIndices = new int[capacity];
      this.sources = new Player2[capacity];
      this.count = 0;
      this.currentIndex = -1;
      this.phase = 0;
   }

   /**
    * display is static, so every instance vibrates through the last display set here.
    */
   public void setDisplay(Display newDisplay, int newPhase) {
      display = newDisplay;
      this.phase = newPhase;
   }

   public Player2(int capacity, int growth) {
      this.items = new Object[capacity];
      this.currentIndex = growth;
   }

   public Player2(boolean unused1, boolean unused2, boolean unused3) {
      this(32, 32);
   }

   public void clearTrackEvents() {
      this.trackEvents = null;
   }

   public void onEnd() {
   }

   public void clearParent() {
      this.parent.clearItems();
   }

   public void flush() {
      this.materialHolder.clearTexture();
   }

   private Player2() {
   }

   public Player2(boolean unused1, boolean unused2) {
   }

   public Player2(boolean unused1, boolean unused2, boolean unused3, boolean unused4, boolean unused5) {
   }

   public Player2(boolean unused1, boolean unused2, boolean unused3, boolean unused4) {
   }

   /**
    * Camera role: the material holder's compositing mode turns off depth testing but keeps depth
    * and alpha writes. This constructor also replaces the shared static transform.
    */
   public Player2(float fovy, float aspectRatio, float near, float far) {
      this.materialHolder = new MaterialHolder();
      CompositingMode mode = new CompositingMode();
      mode.setDepthTestEnable(false);
      mode.setDepthWriteEnable(true);
      mode.setAlphaWriteEnable(true);
      this.materialHolder.appearance.setCompositingMode(mode);
      this.camera = new PerspectiveCamera();
      this.camera.setPerspective(fovy, aspectRatio, near, far);
      transform = new Transform();
   }

   static {
      CONTENT_TYPES = new String[]{"audio/amr", "audio/midi", "audio/mpeg", "audio/x-wav", "Nokia tone format"};
      int[] levels = new int[]{0, 12, 25, 50};
      offsetY = -0.1F;
   }
}
