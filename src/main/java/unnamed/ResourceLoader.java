/*
 * Reads a pack file into one byte buffer, decodes its typed entries into images, byte blobs, M3G
 * scene groups, textures, sprites and materials, and keeps them in a fixed-size key/value slot
 * table. Calls go in order: init() allocates buffers and slots, readChunk() is called until the
 * pack is fully read, start() hands over a key list, and repeated step() calls load one absent
 * entry or run one task each until the state returns to 2. Pack entries may instead name separate
 * resource files, which step() reads through loadFromStream(). Static tempBuffer, pathBuffer and
 * strings are shared by all instances. Helpers for RMS records, per-language texts, big-endian
 * reads, decimal formatting, bit scans and a quad mesh sit alongside.
 */
package unnamed;

import Coral.Math.Float.crlV4;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The inherited state holds 2 when idle and 6 while start()'s key list is being worked through.
 */
public final class ResourceLoader extends World2 {
   private static final short[] BOX_CORNERS = new short[]{-1, 0, -1, -1, 0, 1, 1, 0, -1, 1, 0, 1};
   /**
    * One index list of four vertices, with stripLengths giving its single length, used by
    * createBoxMesh().
    */
   public static final int[] INDICES = new int[]{0, 1, 2, 3};
   public static final int[] stripLengths = new int[]{INDICES.length};
   /**
    * Indexed by language in loadTexts() to build the text file name; index 1, for example, selects
    * cUItext_fr.bin.
    */
   public static final String[] LANGUAGE_CODES = new String[]{"en", "fr", "it", "de", "es", "nl", "pt"};
   private static String PACK_EXT = ".spg";
   private static String RES_PATH = "/res/";
   private static String BIN_EXT = ".bin";
   /**
    * Base name of the pack that readChunk() opens; init() replaces it.
    */
   private static String packName = "M_3D";
   /**
    * Holds the RES_PATH prefix from init() on; step() appends an entry's path after it and trims
    * it back each time.
    */
   private static StringBuffer pathBuffer;
   /**
    * Scratch space sized in init() and dropped by finish(); loadTexts(), stream type 1 and
    * combineImages() write into it, so their data must fit its length.
    */
   private static byte[] tempBuffer;
   /**
    * These four are set by configure(); only textCount and versionTextIndex are read here.
    */
   public static int lastScrollText;
   public static int versionTextIndex;
   public static int textCount;
   public static int firstScrollText;
   public static CString[] strings;
   /**
    * Failed load attempts left for the current key in step(); reset to 3 per absent key.
    */
   private int retryBudget;
   private int slotCount;
   /**
    * Bytes of the pack already in buffer; readChunk() advances it and jumps it to buffer.length at
    * end of stream.
    */
   private int readOffset;
   /**
    * Index into keys of the entry step() handles next.
    */
   private int cursor;
   /**
    * Whole pack image; each resource key's high 32 bits give an entry's offset in it.
    */
   private byte[] buffer;
   /**
    * Percentage of the pack read so far, -1 until the first chunk arrives.
    */
   private int progress;
   private DataInputStream dataStream;
   /**
    * Set to this by init(), so slot calls through it or through this reach the same table.
    */
   private ResourceLoader loader;
   /**
    * Pack stream while readChunk() runs, then reused by step() for files named by path entries,
    * which happens only after finished is set and the pack stream is closed.
    */
   private InputStream inputStream;
   /**
    * Parallel to slotValues; a key of 0 marks a free slot, so key 0 cannot name a resource.
    */
   private int[] slotKeys;
   /**
    * Last resource key processed, or -1 after a task or when nothing precedes the cursor.
    */
   private long lastKey;
   /**
    * Set once readChunk() meets end of stream or a full buffer; step() decodes nothing from the
    * pack before that.
    */
   private boolean finished;
   private Object[] slotValues;
   /**
    * Handlers run by task entries in keys; init() fills slots 0 and 1.
    */
   private GameTask[] tasks;
   public int language;
   /**
    * Load list from start(): a high half of -1 marks a task whose low half indexes tasks;
    * otherwise the high half is the entry's offset in buffer and the low half its slot key. A key
    * of 0 is skipped.
    */
   public long[] keys;

   /**
    * Decodes length bytes at offset in buffer according to type and stores the result under the
    * low 32 bits of key; unknown types store nothing. For types 5 and 12 the M3G Loader receives
    * only the offset, not the length.
    */
   private final void loadFromBuffer(byte type, int offset, int length, long key) throws IOException {
      switch (type) {
         case 1:
            Image image = Image.createImage(this.buffer, offset, length);
            this.loader.storeSlot((int)key, image);
            return;
         case 2:
         case 3:
         case 4:
         case 6:
         case 7:
         case 15:
            // Types 2, 3, 4, 6, 7 and 15 keep the raw bytes, passed to setData with offset and
            // length.
            Player2 blob = new Player2(false, false, false, false, false);
            blob.setData(this.buffer, offset, length);
            this.loader.storeSlot((int)key, blob);
            return;
         case 5:
            Object3D root = null;
            Group group = null;
            // Searches each loaded root for an object with user ID 1; the root holding it is cast
            // to Group and the match detached from it so it can be wrapped alone. With no match,
            // loaded[0] is used and must itself be a Group.
            Object3D[] loaded = Loader.load(this.buffer, offset);

            for (int i = 0; i < loaded.length; i++) {
               root = loaded[i].find(1);
               if (root != null) {
                  group = (Group)loaded[i];
                  break;
               }
            }

            if (root != null && root instanceof Group) {
               group.removeChild((Node)root);
            } else {
               root = loaded[0];
            }

            SceneNode node = new SceneNode((Group)root);
            this.storeSlot((int)key, node);

            for (int i = 0; i < loaded.length; i++) {
               loaded[i] = null;
            }
            break;
         case 8:
            try {
               Image image8 = Image.createImage(this.buffer, offset, length);
               // The format is RGB, so any alpha in the decoded image is dropped.
               Image2D image2d = new Image2D(Image2D.RGB, image8);
               this.storeSlot((int)key, image2d);
               return;
            } catch (Exception e) {
               // A decoding failure stores nothing, so the slot check in step() treats the entry
               // as missing and retries.
               break;
            }
         case 9:
            // Bundle of nested entries: length, key, type byte, payload
            int entryOffset = offset + 4;
            // consumed counts the 4 skipped bytes plus a 9-byte header and payload per child; with
            // length 23 and a single 10-byte child it reaches 4 + 19 and stops.
            int consumed = 4;

            while (consumed < length) {
               int payloadLen = readIntAt(this.buffer, entryOffset);
               consumed += 9 + payloadLen;
               entryOffset += 4;
               long childKey = readIntAt(this.buffer, entryOffset);
               entryOffset += 4;
               byte subtype = this.buffer[entryOffset++];
               // Each child is stored under its own key; nothing is stored under the bundle's key,
               // so step() sees the bundle as loaded only if a child shares that key.
               this.loadFromBuffer(subtype, entryOffset, payloadLen, childKey);
               entryOffset += payloadLen;
            }
            break;
         case 11:
            int mapIndex = 0;
            // Layout: a 4-byte byte count of the frame map, that many bytes of big-endian shorts,
            // then image bytes filling the rest; length 104 with mapSize 20 gives 10 shorts and an
            // 80-byte image.
            int mapSize = readIntAt(this.buffer, offset);
            offset += 4;
            short[] frameMap = new short[mapSize / 2];
            int dataLen = length - 4;

            while (mapIndex < mapSize / 2) {
               frameMap[mapIndex] = readShortAt(this.buffer, offset);
               offset += 2;
               mapIndex++;
            }

            Image frameImage = Image.createImage(this.buffer, offset, dataLen - mapSize);
            AnimatedSprite sprite = new AnimatedSprite(false, false, false, false, false, false, false);
            sprite.setFrames(frameImage, frameMap);
            this.loader.storeSlot((int)key, sprite);
            return;
         case 12:
            // Takes the first loaded root containing user ID 0 as a World whose child 0 is a Mesh,
            // detaches that mesh's first appearance and keeps it in the holder; with no such root
            // the holder gets null.
            Object3D[] objects = Loader.load(this.buffer, offset);
            Appearance appearance = null;
            int objIndex = 0;

            while (objIndex < objects.length) {
               if (objects[objIndex].find(0) == null) {
                  objects[objIndex] = null;
                  objIndex++;
                  continue;
               }

               World bundle = (World)objects[objIndex];
               objects[objIndex] = null;
               Mesh meshNode = (Mesh)bundle.getChild(0);
               appearance = meshNode.getAppearance(0);
               meshNode.setAppearance(0, null);
               break;
            }

            MaterialHolder holder = new MaterialHolder();
            holder.appearance = appearance;
            this.storeSlot((int)key, holder);
            return;
         default:
            break;
      }
   }

   /**
    * Reads exactly length bytes from stream per type and builds the same objects as
    * loadFromBuffer(), except that type 8 goes through the M3G Loader and takes its first object
    * as an Image2D, and type 15 is not handled. Type 1 reads into tempBuffer; the other types
    * allocate fresh arrays.
    */
   private final void loadFromStream(byte type, DataInputStream stream, int length, long key) throws IOException {
      switch (type) {
         case 1:
            stream.readFully(tempBuffer, 0, length);
            Image image = Image.createImage(tempBuffer, 0, length);
            this.loader.storeSlot((int)key, image);
            return;
         case 2:
         case 3:
         case 4:
         case 6:
         case 7:
            byte[] payload = new byte[length];
            stream.readFully(payload, 0, length);
            Player2 blob = new Player2(false, false, false, false, false);
            blob.setData(payload, 0, length);
            this.loader.storeSlot((int)key, blob);
            return;
         case 5:
            byte[] sceneBytes = new byte[length];
            stream.readFully(sceneBytes, 0, length);
            Object3D[] loaded = Loader.load(sceneBytes, 0);
            Group group = null;
            Object3D root = null;

            for (int i = 0; i < loaded.length; i++) {
               root = loaded[i].find(1);
               if (root != null) {
                  group = (Group)loaded[i];
                  break;
               }
            }

            if (root != null && root instanceof Group) {
               group.removeChild((Node)root);
            } else {
               root = loaded[0];
            }

            SceneNode node = new SceneNode((Group)root);
            this.storeSlot((int)key, node);
            break;
         case 8:
            byte[] image2dBytes = new byte[length];
            stream.readFully(image2dBytes, 0, length);
            this.storeSlot((int)key, (Image2D)Loader.load(image2dBytes, 0)[0]);
            return;
         case 9:
            // Skips the same 4 bytes as the buffer form; each child then reads its own 9-byte
            // header, so the stream stays aligned only while each child's type consumes exactly
            // its payload, which the default case does not.
            int consumed = 0 + 4;
            stream.readFully(new byte[4], 0, 4);

            while (consumed < length) {
               int payloadLen = stream.readInt();
               long childKey = stream.readInt();
               this.loadFromStream(stream.readByte(), stream, payloadLen, childKey);
               consumed += payloadLen + 9;
            }
            break;
         case 11:
            int mapSize = stream.readInt();
            int imageLen = length - 4 - mapSize;
            byte[] mapBytes = new byte[mapSize];
            stream.readFully(mapBytes, 0, mapSize);
            byte[] spriteBytes = new byte[imageLen];
            stream.readFully(spriteBytes, 0, imageLen);
            Image frameImage = Image.createImage(spriteBytes, 0, imageLen);
            short[] frameMap = new short[mapSize / 2];

            for (int i = 0; i < mapSize / 2; i++) {
               frameMap[i] = readShortAt(mapBytes, i * 2);
            }

            AnimatedSprite sprite = new AnimatedSprite(false, false, false, false, false, false, false);
            sprite.setFrames(frameImage, frameMap);
            this.loader.storeSlot((int)key, sprite);
            return;
         case 12:
            Appearance appearance = null;
            int objIndex = 0;
            byte[] materialBytes = new byte[length];
            stream.readFully(materialBytes, 0, length);
            Object3D[] objects = Loader.load(materialBytes, 0);

            for (; objIndex < objects.length; objIndex++) {
               if (objects[objIndex].find(0) != null) {
                  Mesh meshNode = (Mesh)((World)objects[objIndex]).getChild(0);
                  appearance = meshNode.getAppearance(0);
                  meshNode.setAppearance(0, null);
                  break;
               }
            }

            MaterialHolder holder = new MaterialHolder();
            holder.appearance = appearance;
            this.storeSlot((int)key, holder);
            return;
         default:
            break;
      }
   }

   /**
    * Returns record 1 of the named store, or null when the store is missing, lacks record 1 or
    * fails to open; getRecordSize(1) throws for a missing record, which turns that case into null.
    * An error from the second close in finally is ignored.
    */
   public static byte[] readRecord(String name) {
      RecordStore recordStore = null;

      byte[] record;
      try {
         recordStore = RecordStore.openRecordStore(name, false);
         recordStore.getNumRecords();
         recordStore.getRecordSize(1);
         record = recordStore.getRecord(1);
         recordStore.closeRecordStore();
      } catch (RecordStoreNotFoundException e) {
         return null;
      } catch (RecordStoreFullException | IllegalArgumentException e) {
         return null;
      } catch (RecordStoreException e) {
         return null;
      } finally {
         try {
            if (recordStore != null) {
               recordStore.closeRecordStore();
            }
         } catch (RecordStoreException e) {
         }
      }

      return record;
   }

   /**
    * Scans upward from bit 0; 12 (binary 1100) gives 2. Zero gives 0, the same as 1.
    */
   public static final int lowestSetBit(int value) {
      for (int i = 0; i < 32; i++) {
         if ((value >> i & 1) != 0) {
            return i;
         }
      }

      return 0;
   }

   /**
    * Shifts left until bit 31 is set and returns 31 minus the shift; 12 needs 28 shifts and gives
    * 3. Zero gives 0, the same as 1.
    */
   public static final int highestSetBit(int value) {
      for (int i = 0; i < 32; i++) {
         if ((value << i & -2147483648) != 0) {
            return 31 - i;
         }
      }

      return 0;
   }

   /**
    * Drops tasks, texts, slot tables, the path buffer and the pack buffer; strings and pathBuffer
    * are static, so every instance loses them. Most methods fail afterwards until init(), and
    * loadTexts() for strings, run again.
    */
   public final int release() {
      for (int i = 0; i < this.tasks.length; i++) {
         this.tasks[i] = null;
      }

      this.tasks = null;
      strings = null;
      this.loader = null;
      this.slotKeys = null;
      this.slotValues = null;
      pathBuffer = null;
      this.buffer = null;
      return 0;
   }

   /**
    * Linear search returning the value of the first matching key, or null; with duplicate keys
    * only the earliest slot is ever seen.
    */
   private Object findSlot(int key) {
      for (int i = 0; i < this.slotCount; i++) {
         if (this.slotKeys[i] == key) {
            return this.slotValues[i];
         }
      }

      return null;
   }

   /**
    * Fills the first slot whose key is 0 without checking for an existing entry under the same
    * key; when no slot is free the value is dropped without error.
    */
   private void storeSlot(int key, Object value) {
      for (int i = 0; i < this.slotCount; i++) {
         if (this.slotKeys[i] == 0) {
            this.slotKeys[i] = key;
            this.slotValues[i] = value;
            return;
         }
      }
   }

   /**
    * Frees the first slot matching the low 32 bits of key; returns -1 when nothing matched or the
    * slot held null, and 0 otherwise, including for key 0.
    */
   private int releaseSlot(long key) {
      if (key != 0L) {
         ResourceLoader owner = this.loader;
         Object removed = null;
         int slotKey = (int)key;

         for (int i = 0; i < owner.slotCount; i++) {
            if (owner.slotKeys[i] == slotKey) {
               owner.slotKeys[i] = 0;
               removed = owner.slotValues[i];
               owner.slotValues[i] = null;
               break;
            }
         }

         if (removed == null) {
            return -1;
         }
      }

      return 0;
   }

   /**
    * Any existing store is deleted first, so data becomes the single record of a fresh store,
    * which RMS numbers 1 and readRecord() reads back.
    */
   public final boolean saveRecord(String name, byte[] data) {
      try {
         if (recordExists(name)) {
            RecordStore.deleteRecordStore(name);
         }

         RecordStore recordStore = RecordStore.openRecordStore(name, true);
         try {
            recordStore.addRecord(data, 0, data.length);
         } finally {
            recordStore.closeRecordStore();
         }
         return true;
      } catch (RecordStoreException | IllegalArgumentException e) {
         return false;
      }
   }

   /**
    * A missing store also counts as success, so true means the store no longer exists.
    */
   public static boolean deleteRecord(String name) {
      try {
         RecordStore.deleteRecordStore(name);
         return true;
      } catch (RecordStoreNotFoundException e) {
         return true;
      } catch (RecordStoreException e) {
         return false;
      }
   }

   /**
    * Opens without creating; any failure to open is reported as absent.
    */
   public static boolean recordExists(String name) {
      try {
         RecordStore rs = RecordStore.openRecordStore(name, false);
         rs.closeRecordStore();
         return true;
      } catch (RecordStoreNotFoundException e) {
         return false;
      } catch (RecordStoreException | IllegalArgumentException e) {
         return false;
      }
   }

   /**
    * Reads up to 1 MiB of the pack per call into buffer at readOffset, opening the pack stream on
    * first use; call it repeatedly until finished is set. Errors are swallowed, and nothing
    * happens when init() got a buffer size of 0 or less.
    */
   public final void readChunk() {
      if (this.buffer != null) {
         try {
            if (this.inputStream == null) {
               this.inputStream = this.getClass()
                  .getResourceAsStream(new StringBuffer().append(RES_PATH).append(packName).append(PACK_EXT).toString());
            }

            int chunkSize = 1048576;
            // Caps the read at the free space; once the buffer is full the size becomes 0, read
            // returns 0 and the next branch marks the load finished.
            if (this.buffer.length - this.readOffset < 1048576) {
               chunkSize = this.buffer.length - this.readOffset;
            }

            int read = this.inputStream.read(this.buffer, this.readOffset, chunkSize);
            // End of stream and a full buffer both end reading, and progress jumps to 100 even if
            // the pack was shorter than the buffer.
            if (read == -1 || read == 0) {
               this.progress = 100;
               this.readOffset = this.buffer.length;
               this.inputStream.close();
               this.finished = true;
               return;
            }

            this.readOffset += read;
            // With a buffer length of 1001 and 500 bytes read, the ratio is 100*1000/500 = 200 and
            // progress becomes 10000/200 = 50.
            int readRatio = 100 * (this.buffer.length - 1) / this.readOffset;
            this.progress = 10000 / readRatio;
            this.cursor--;
         } catch (Exception e) {
         }
      }
   }

   /**
    * Reads the current language's text file into tempBuffer, which must hold the whole file, then
    * splits it into textCount entries. A parse error stops the loop, leaving later entries null.
    */
   public final void loadTexts() {
      strings = new CString[textCount];
      byte[] textBuf = tempBuffer;
      int textOffset = 0;
      String textFile = new StringBuffer().append("cUItext_").append(LANGUAGE_CODES[this.language]).append(BIN_EXT).toString();

      try {
         InputStream textInput = this.getClass().getResourceAsStream(new StringBuffer().append(RES_PATH).append(textFile).toString());
         DataInputStream textStream = new DataInputStream(textInput);

         try {
            // A file shorter than the buffer ends in EOFException, with the bytes already read kept.
            textStream.readFully(textBuf);
         } catch (Exception e) {
         }

         textStream.close();
      } catch (Exception e) {
      }

      try {
         // Each entry: little-endian 16-bit length followed by the text bytes
         for (int i = 0; i < textCount; i++) {
            // For example, bytes 05 00 give a 5-byte string and move textOffset on by 7.
            short len = (short)((tempBuffer[textOffset] & 255) + ((tempBuffer[textOffset + 1] & 255) << 8));
            strings[i] = new CString(tempBuffer, textOffset + 2, len);
            textOffset += 2 + len;
         }
      } catch (Exception e) {
      }

      byte placeholder = 35;
      byte[] version = RallyCanvas.appVersion.getBytes();
      // strings[versionTextIndex] must have been loaded, or this throws.
      strings[versionTextIndex].replace(version, new byte[]{placeholder});
   }

   /**
    * Returns 0 outside state 6. Within one call it passes over keys already in the slot table
    * (result 32768) and stops after loading one absent resource, running one task, or reaching the
    * end of keys, where the state returns to 2. The call returns 32768 if the final key was
    * already present, and -1 if a resource is still missing after four attempts.
    */
   public final int step() {
      if (this.state != 6) {
         return 0;
      } else {
         int result;
         while (true) {
            result = 0;
            // A pending redraw steps the cursor back one and frees the previous resource, so that
            // entry is loaded again on this pass.
            if (RallyCanvas.needsRedraw) {
               if (this.cursor > 0 && (int)(this.keys[this.cursor] >> 32) != -1) {
                  this.cursor--;
                  this.releaseSlot(this.keys[this.cursor]);
                  this.lastKey = this.cursor > 0 ? this.keys[this.cursor - 1] : -1L;
               }

               RallyCanvas.needsRedraw = false;
            }

            long key = this.keys[this.cursor];
            // Task entries, whose high half is -1, and key 0 go to the branch below.
            if (key != 0L && (int)(key >> 32) != -1) {
               ResourceLoader owner = this.loader;
               int slotKey = (int)key;
               boolean present = false;

               // Same search as findSlot(), used only to test presence.
               for (int i = 0; i < owner.slotCount; i++) {
                  if (owner.slotKeys[i] == slotKey) {
                     present = true;
                     break;
                  }
               }

               if (!present) {
                  // Four attempts in all: the budget goes 2, 1, 0, and reaching -1 ends the call;
                  // before finished is set, every attempt stores nothing.
                  this.retryBudget = 3;
                  int loaded = 0;

                  while (loaded == 0) {
                     try {
                        if (this.finished) {
                           // Entry header at the offset: a 4-byte length, a 4-byte key and a type
                           // byte, big-endian.
                           int offset = (int)(key >> 32);
                           int subLen = readIntAt(this.buffer, offset);
                           offset += 4;
                           int subKey = readIntAt(this.buffer, offset);
                           offset += 4;
                           byte subType = this.buffer[offset++];
                           // Bit 64 is cleared here and not used further.
                           boolean isFile = (subType & 64) == 64;
                           if (isFile) {
                              subType = (byte)(subType & ~64);
                           }

                           // High bit set: the entry holds a resource path instead of the data itself
                           boolean isPath = (subType & -128) == -128;
                           if (!isPath) {
                              this.loadFromBuffer(subType, offset, subLen, subKey);
                           } else {
                              subType = (byte)(subType & 127);
                              // A path entry holds a 4-byte file length followed by subLen-4 path
                              // bytes, each appended as one char after the /res/ prefix.
                              int fileLen = readIntAt(this.buffer, offset);
                              offset += 4;
                              int prefixLength = RES_PATH.length();
                              int l = 0;
                              int len = subLen - 4;

                              while (l < len) {
                                 pathBuffer.append((char)this.buffer[offset]);
                                 l++;
                                 offset++;
                              }

                              String pathStr = pathBuffer.toString();
                              // delete(5, 123) trims back to the prefix because StringBuffer
                              // clamps the end to the current length; only paths of up to 118
                              // chars are removed entirely.
                              pathBuffer.delete(prefixLength, 128 - prefixLength);
                              // Type 1 files are decoded straight from the resource path; other
                              // types go through loadFromStream() with the length from the entry.
                              if (subType != 1) {
                                 this.inputStream = this.getClass().getResourceAsStream(pathStr);
                                 this.dataStream = new DataInputStream(this.inputStream);
                                 try {
                                    this.loadFromStream(subType, this.dataStream, fileLen, subKey);
                                 } finally {
                                    this.dataStream.close();
                                 }
                                 this.inputStream = null;
                                 this.dataStream = null;
                              } else {
                                 try {
                                    Image loadImg = Image.createImage(pathStr);
                                    this.loader.storeSlot(subKey, loadImg);
                                 } catch (IOException e) {
                                 }
                              }
                           }
                        }
                     } catch (Exception e) {
                     }

                     // Success is tested with the list key's low half, so the key stored from the
                     // entry header must equal it.
                     if (this.loader.findSlot((int)key) == null) {
                        this.retryBudget--;
                        if (this.retryBudget < 0) {
                           return -1;
                        }
                     } else {
                        this.lastKey = key;
                        loaded = 1;
                     }
                  }
               } else {
                  this.lastKey = key;
                  result = 32768;
               }
            } else {
               // An exception from the task, including a NullPointerException for an empty task
               // slot, is swallowed, and the entry still counts as done.
               if (key != 0L) {
                  GameTask task = this.tasks[(int)key];

                  try {
                     task.run();
                  } catch (Exception e) {
                  }

                  this.lastKey = -1L;
               }
            }

            // After the entry, a redraw frees the current resource and moves the cursor back; the
            // cursor++ below then returns it to the same entry, so that entry is loaded again on
            // the next call.
            if (RallyCanvas.needsRedraw) {
               if (this.cursor >= 0 && (int)(this.keys[this.cursor] >> 32) != -1) {
                  this.releaseSlot(this.keys[this.cursor]);
                  this.cursor--;
                  this.lastKey = this.cursor > 0 ? this.keys[this.cursor - 1] : -1L;
               }

               RallyCanvas.needsRedraw = false;
            }

            this.cursor++;
            if (this.cursor == this.keys.length) {
               this.state = 2;
            }

            // Only already-present keys keep the loop going, so a call that loads or runs
            // something handles just that one entry.
            if (result != 32768 || this.state == 2) {
               break;
            }
         }

         return result;
      }
   }

   /**
    * Must run first: sets packName and allocates the pack buffer (none when bufferSize is 0 or
    * less), the slot table, the shared scratch buffer and four task slots, with ClearCacheTask at
    * 1 and FlushTask at 0. It leaves the loader idle in state 2, ready for start().
    */
   public final int init(int bufferSize, int slotCount, int tempBufferSize, String name) {
      packName = name;
      this.buffer = bufferSize > 0 ? new byte[bufferSize] : null;
      this.tasks = new GameTask[4];
      this.setTask(1, new ClearCacheTask());
      this.setTask(0, new FlushTask());
      pathBuffer = new StringBuffer(128);
      pathBuffer.insert(0, RES_PATH);
      this.loader = this;
      this.slotKeys = new int[slotCount];
      this.slotValues = new Object[slotCount];
      this.slotCount = slotCount;
      tempBuffer = new byte[tempBufferSize];
      this.state = 2;
      this.retryBudget = 3;
      return 0;
   }

   /**
    * Partition sort of array[left..right] inclusive around the middle element: j scans up past
    * values below the pivot and m scans down past values above it, out-of-place pairs are swapped,
    * and left..i and k..right are then sorted recursively.
    */
   public static final void sortKeys(long[] array, int left, int right) {
      int i = left - 1;
      int j = left;
      int k = right + 1;
      long pivot = array[(left + right) / 2];
      int m = right;

      while (i + 1 < k) {
         long low;
         while (true) {
            low = array[j];
            if (j >= k || low >= pivot) {
               break;
            }

            i = j;
            j++;
         }

         long high;
         while (true) {
            high = array[m];
            if (i > m || high <= pivot) {
               break;
            }

            k = m;
            m--;
         }

         if (j != m) {
            if (j < m && low >= high) {
               k = m;
               array[j] = high;
               array[m] = low;
               m--;
               i = j;
               j++;
            }
            continue;
         }

         i = j;
      }

      if (left < i) {
         sortKeys(array, left, i);
      }

      if (k < right) {
         sortKeys(array, k, right);
      }
   }

   /**
    * Writes val as exactly len ASCII digits at offset, zero-padded on the left and keeping only
    * the lowest len digits, and returns offset+len. For example, 42 with len 4 is written as 2,4,
    * padded to 2400 and reversed to 0042; 12345 with len 3 gives 345.
    */
   public static final int writeDecimal(long val, byte[] outBuf, int offset, int len) {
      int lastWritten = offset;
      int lastOffset = offset + len;
      int next;

      while (true) {
         outBuf[lastWritten] = (byte)(48 + (val % 10L));
         val /= 10L;
         next = lastWritten + 1;
         if (next >= lastOffset || val <= 0L) {
            break;
         }

         lastWritten = next;
      }

      for (; next < lastOffset; next++) {
         outBuf[next] = 48;
      }

      // Digits were written least significant first; reverse them in place
      for (int last = next - 1; last > offset; offset++, last--) {
         byte temp = outBuf[last];
         outBuf[last] = outBuf[offset];
         outBuf[offset] = temp;
      }

      return next;
   }

   /**
    * Sets the static text layout values; call this before loadTexts(), which sizes strings by
    * textCount.
    */
   public static void configure(int newTextCount, int newVersionTextIndex, int newFirstScrollText, int newLastScrollText) {
      textCount = newTextCount;
      versionTextIndex = newVersionTextIndex;
      firstScrollText = newFirstScrollText;
      lastScrollText = newLastScrollText;
   }

   /**
    * Builds a new Image2D in the given format from the image stored under key in
    * RallyCanvas.loader, or returns null when that image isn't loaded.
    */
   public static final Image2D loadImage2D(long key, int format) {
      Image image = RallyCanvas.loader.getImage(key);
      return image != null ? new Image2D(format, image) : null;
   }

   public static final boolean isBitSet(int value, int index) {
      return (value & 1 << index) == 0 ? false : true;
   }

   /**
    * While loading, blends list progress (three quarters) with pack read progress (one quarter):
    * 11 keys at cursor 5 give 50, and with progress 100 the result is 12*3 + 25 = 61. Returns 0
    * until the cursor moves and 100 when idle.
    */
   public final int getProgress() {
      if (this.state == 2) {
         return 100;
      } else {
         if (this.state == 6 && this.keys.length > 0 && this.cursor > 0) {
            int j = 100 * (this.keys.length - 1) / this.cursor;
            int k = 10000 / j;
            return k / 4 * 3 + this.progress / 4;
         }

         return 0;
      }
   }

   /**
    * Refused with -1 while a load runs. Afterwards tempBuffer is gone, so stream type 1,
    * loadTexts() and combineImages() can no longer run.
    */
   public final int finish() {
      if (this.state != 6) {
         tempBuffer = null;
         return 0;
      } else {
         return -1;
      }
   }

   /**
    * Accepted only in state 2, i.e. after init() or a completed run, and returns -1 otherwise. The
    * keyList array is kept, not copied.
    */
   public final int start(long[] keyList) {
      if (this.state != 0 && this.state == 2) {
         this.keys = keyList;
         this.cursor = 0;
         this.state = 6;
         return 0;
      } else {
         return -1;
      }
   }

   /**
    * Grows or shrinks tasks, keeping existing handlers up to the new size; sizes below 2 are
    * ignored, so slots 0 and 1 from init() remain.
    */
   public final void resizeHandlers(int size) {
      if (this.tasks.length != size && size >= 2) {
         GameTask[] h = new GameTask[size];
         if (this.tasks.length <= size) {
            System.arraycopy(this.tasks, 0, h, 0, this.tasks.length);
         } else {
            System.arraycopy(this.tasks, 0, h, 0, size);
         }

         this.tasks = h;
      }
   }

   /**
    * Bounds the first count vertices, stores half the extent per axis in outExtents, and
    * returns the factor mapping the largest absolute coordinate to 16383. For example, a largest
    * coordinate of 2.0 gives 8191.5.
    */
   public static final float computeScale(crlV4[] vertices, int count, float[] outExtents) {
      // A vertex replaces a starting bound only when it passes it, so coordinates are taken to lie
      // between -1000 and 1000.
      float minX = 1000.0F;
      float minY = 1000.0F;
      float minZ = 1000.0F;
      float maxX = -1000.0F;
      float maxY = -1000.0F;
      float maxZ = -1000.0F;

      for (int i = 0; i < count; i++) {
         if (vertices[i].x < minX) {
            minX = vertices[i].x;
         }

         if (vertices[i].x > maxX) {
            maxX = vertices[i].x;
         }

         if (vertices[i].y < minY) {
            minY = vertices[i].y;
         }

         if (vertices[i].y > maxY) {
            maxY = vertices[i].y;
         }

         if (vertices[i].z < minZ) {
            minZ = vertices[i].z;
         }

         if (vertices[i].z > maxZ) {
            maxZ = vertices[i].z;
         }
      }

      outExtents[0] = maxX - minX;
      outExtents[0] /= 2.0F;
      outExtents[1] = maxY - minY;
      outExtents[1] /= 2.0F;
      outExtents[2] = maxZ - minZ;
      outExtents[2] /= 2.0F;
      // Folds each axis to its largest absolute value, then keeps the largest of the three in
      // maxX; if that is 0, the float division gives Infinity.
      if (-minX > maxX) {
         maxX = -minX;
      }

      if (-minY > maxY) {
         maxY = -minY;
      }

      if (-minZ > maxZ) {
         maxZ = -minZ;
      }

      if (maxY > maxX) {
         maxX = maxY;
      }

      if (maxZ > maxX) {
         maxX = maxZ;
      }

      return 16383.0F / maxX;
   }

   /**
    * Each getter returns the slot value for the key's low 32 bits cast to the expected type: null
    * when absent, ClassCastException when the slot holds another kind.
    */
   public final Image2D getImage2D(long key) {
      return (Image2D)this.findSlot((int)key);
   }

   public final MaterialHolder getMaterial(long key) {
      return (MaterialHolder)this.findSlot((int)key);
   }

   public final Player2 getPlayer(long key) {
      return (Player2)this.findSlot((int)key);
   }

   public final Image getImage(long key) {
      return (Image)this.loader.findSlot((int)key);
   }

   public final SceneNode getSceneNode(long key) {
      return (SceneNode)this.loader.findSlot((int)key);
   }

   public final AnimatedSprite getAnimatedSprite(long key) {
      return (AnimatedSprite)this.loader.findSlot((int)key);
   }

   /**
    * Copies the stored group with M3G duplicate, which includes its descendants, and wraps the
    * copy in a new SceneNode, leaving the stored one untouched; throws NullPointerException when
    * nothing is stored under key.
    */
   public final SceneNode cloneNode(long key) {
      Group res = (Group)((SceneNode)this.loader.findSlot((int)key)).getRoot().duplicate();
      return new SceneNode(res);
   }

   /**
    * Joins two stored blobs: each contributes phase bytes from currentIndex, placed after a
    * 33-byte gap in tempBuffer, then the last 33 bytes of the joined run fill the gap and the
    * first phase1+phase2 bytes are decoded. With phases 100 and 50, data fills 33..182, bytes
    * 150..182 move to 0..32, and 150 bytes are decoded.
    */
   public final Image combineImages(long keyA, long keyB) {
      Player2 p1 = (Player2)this.findSlot((int)keyA);
      System.arraycopy(p1.data, p1.currentIndex, tempBuffer, 33, p1.phase);
      int destPos = 33 + p1.phase;
      Player2 p2 = (Player2)this.findSlot((int)keyB);
      System.arraycopy(p2.data, p2.currentIndex, tempBuffer, destPos, p2.phase);
      destPos += p2.phase - 33;
      System.arraycopy(tempBuffer, destPos, tempBuffer, 0, 33);
      return Image.createImage(tempBuffer, 0, destPos);
   }

   /**
    * Frees each resource key from last to first, skipping task entries, and always returns 0.
    */
   public final int releaseAll(long[] keysToRelease) {
      for (int i = keysToRelease.length - 1; i > -1; i--) {
         if ((int)(keysToRelease[i] >> 32) != -1) {
            this.releaseSlot(keysToRelease[i]);
         }
      }

      return 0;
   }

   public final Player2 getSoundSource(long key) {
      return this.getPlayer(key);
   }

   /**
    * Big-endian: bytes 01 02 give 258, as readShortBE also does.
    */
   public static final short readShortAt(byte[] array, int idx) {
      return (short)((array[++idx] & 255) + ((array[idx - 1] & 255) << 8));
   }

   public static final short readShortBE(byte[] array, int idx) {
      return (short)(array[idx++] << 8 | array[idx] & 255);
   }

   /**
    * Big-endian, the same as readIntAt: bytes 00 00 01 00 give 256.
    */
   public static final int readIntBE(byte[] array, int idx) {
      return (array[idx + 3] & 255) + ((array[idx + 3 - 1] & 255) << 8) + ((array[idx + 3 - 2] & 255) << 16) + ((array[idx + 3 - 3] & 255) << 24);
   }

   public static final int readIntAt(byte[] v, int ofs) {
      return (v[ofs + 3] & 255) + ((v[ofs + 3 - 1] & 255) << 8) + ((v[ofs + 3 - 2] & 255) << 16) + ((v[ofs + 3 - 3] & 255) << 24);
   }

   /**
    * offset indexes source.data directly, not relative to currentIndex.
    */
   public static final float readFloat(Player2 source, int offset) {
      return readFloatBE(source.data, offset);
   }

   /**
    * Reinterprets four big-endian bytes as an IEEE 754 float.
    */
   public static final float readFloatBE(byte[] bytes, int offset) {
      return Float.intBitsToFloat(readIntBE(bytes, offset));
   }

   /**
    * Builds a flat four-vertex quad whose corners from BOX_CORNERS all lie at y=0, with width
    * along X and depth along Z.
    */
   public static final MeshBuilder createBoxMesh(float width, float depth, byte s0, byte t0, byte s1, byte t1) {
      MeshBuilder mb = new MeshBuilder(4, true, null, 1.0F, false, null, 0.007874016F);
      mb.setIndices(INDICES, stripLengths);
      // BOX_CORNERS supplies four corners at (±1, 0, ±1), spanning 2 units on X and Z, which
      // is why width and depth are halved.
      mb.setVertices(BOX_CORNERS, 0, 4);
      mb.scale(width / 2.0F, 1.0F, depth / 2.0F);
      // In BOX_CORNERS order, corners at x=-1 get s1 and those at x=+1 get s0, while z=-1 gets t1
      // and z=+1 gets t0.
      byte[] texCoords = new byte[]{s1, t1, s1, t0, s0, t1, s0, t0};
      mb.setTexCoords(texCoords, 0, 4);
      return mb;
   }

   /**
    * index must be below tasks.length, which is 4 after init() unless resizeHandlers() changed it.
    */
   public final void clearTask(int index) {
      this.tasks[index] = null;
   }

   public final void setTask(int index, GameTask task) {
      this.tasks[index] = task;
   }

   /**
    * lastKey and progress start at -1, meaning nothing processed and nothing read; init() must
    * still run before use.
    */
   public ResourceLoader() {
      this.lastKey = -1L;
      this.progress = -1;
      this.language = AnimatedSprite.DEFAULT_LANGUAGE;
   }
}
