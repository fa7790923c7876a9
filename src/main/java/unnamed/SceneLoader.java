/*
 * Builds game resources on demand from a packed data file and keeps them in a fixed table of
 * key-to-object slots, with helpers for the text table, record stores, byte decoding and small
 * geometry. After init sizes the buffers and slots, start hands over a sequence of long entries
 * and each step call walks it: an entry whose high 32 bits are an offset into the pack buffer is
 * decoded into an Image, Game, SceneNode, Image2D or Material unless its key already has a slot,
 * and an entry whose high word is -1 runs the numbered Action. loadChunk fills the pack buffer up
 * to 1,048,576 bytes per call and sets fullyLoaded, without which step builds nothing. Slot stores
 * and lookups go through owner, which init sets to this, and a slot key of 0 marks a free place.
 * getProgress blends the sequence position with the load percentage, and dispose refuses while a
 * sequence runs.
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

public final class SceneLoader extends EntityManager {

    // load state constants
    private static final int STATE_IDLE = 2;
    /**
     * start switches to STATE_READY and step does work only there; passing the last key drops back
     * to STATE_IDLE, which start, dispose and getProgress all test.
     */
    private static final int STATE_READY = 6;

    /**
     * Upper bound on the bytes one loadChunk call reads, so a large pack arrives over several
     * calls.
     */
    private static final int BYTES_PER_FRAME = 1 << 20;
    /**
     * Capacity given to pathBuffer, also used to derive the end index when step deletes an
     * appended path.
     */
    private static final int LINE_LENGTH_BYTES = 128;

    private static String packName = "M_3D";
    private static String resourcePath = "/res/";
    private static String packExtension = ".spg";
    private static String binExtension = ".bin";
    /**
     * Holds resourcePath as a fixed prefix; step appends a path taken from the pack after it,
     * reads the whole string and then deletes from the prefix length onward.
     */
    private static StringBuffer pathBuffer;

    /**
     * Each entry packs two ints: the high 32 bits are either a byte offset into buffer or -1, and
     * the low 32 bits are the slot key or, with -1, an index into actions. An entry of 0 is passed
     * over.
     */
    public long[] keys;
    /**
     * Last entry step built or found; -1 after an action runs or when a redraw steps cursor back
     * to the start.
     */
    private long currentKey = -1;
    /**
     * slotKeys and slotValues are parallel arrays of slotCount places; a key of 0 marks a free
     * place, so a resource stored under key 0 would look free.
     */
    private int slotCount;
    private int[] slotKeys;
    private Object[] slotValues;
    /**
     * Handlers run by step for entries whose high word is -1; init fills indices 0 and 1.
     */
    private Action[] actions;
    /**
     * The whole pack file as read by loadChunk; offsets in keys point into it. Null when init got
     * a size of 0 or less.
     */
    private byte[] buffer;
    private InputStream input;
    private DataInputStream dataInput;
    /**
     * How many bytes of buffer are filled, and where the next read lands.
     */
    private int bytesRead;
    private int loadPercent;
    /**
     * Set only when the stream reports no more data; until then step builds nothing.
     */
    private boolean fullyLoaded;
    /**
     * Failures left for the current entry; step resets it to 3 for each missing entry, allowing
     * four attempts.
     */
    private int retriesLeft;
    /**
     * Index into keys of the entry the next step call handles.
     */
    private int cursor;
    /**
     * Slot table that stores and lookups go through; init sets it to this.
     */
    private SceneLoader owner;
    public int languageIndex = Game.defaultLanguage;

    /**
     * Scratch bytes shared by all instances: loadTexts reads the text file into it and builds its
     * entries from it, streamed type 1 images are staged in it, and combineImages assembles in it.
     */
    private static byte[] sharedBuffer;

    /**
     * Set through setConfig; textCount sizes the table loadTexts builds and versionTextIndex picks
     * the entry that receives the version string.
     */
    public static int textCount;
    public static int versionTextIndex;
    public static int firstScrollText;
    public static int lastScrollText;
    public static TextEntry[] texts;

    /**
     * One triangle strip of four vertices for createBoxMesh; stripLengths holds that single
     * length.
     */
    public static final int[] indices = { 0, 1, 2, 3 };
    public static final int[] stripLengths = { indices.length };

    /**
     * Four (x, y, z) triples: (-1, 0, -1), (-1, 0, 1), (1, 0, -1) and (1, 0, 1).
     */
    private static final short[] boxCorners = { -1, 0, -1, -1, 0, 1, 1, 0,
            -1, 1, 0, 1 };

    /**
     * Indexed by languageIndex to form the text file name, such as cUItext_fr.bin for index 1.
     */
    public static final String[] languageCodes = { "en", "fr", "it", "de", "es",
            "nl", "pt" };

    /**
     * Handles at most one entry that needs work per call: entries whose slot already exists are
     * passed over within the same call, while a build or an action ends the call after cursor
     * advances. Returns -1 only when an entry still has no slot after its retries, leaving cursor
     * on it for the next call; otherwise returns 0, including when not READY.
     */
    public final int step() {
        if (state != STATE_READY) {
            return 0;
        }
        boolean cached;
        do {
            cached = false;
            if (RallyCanvas.needsRedraw) {
                // A pending redraw at the start of a call steps cursor back one place, releases
                // the slot of that earlier entry and points currentKey at the entry before it. It
                // acts only when the entry at cursor is not an action.
                if (cursor > 0 && (int) (keys[cursor] >> 32) != -1) {
                    cursor--;
                    removeSlot(keys[cursor]);
                    long newKey = (cursor > 0) ? keys[cursor - 1] : -1;
                    currentKey = newKey;
                }
                RallyCanvas.needsRedraw = false;
            }
            long currentEntry = keys[cursor];
            if (currentEntry != 0 && (int) (currentEntry >> 32) != -1) {
                int keyId = (int) currentEntry;
                int i = 0;
                boolean found = false;
                while (true) {
                    // Linear search of the owner's slot table for the low 32 bits of the entry.
                    if (i < owner.slotCount) {
                        if (owner.slotKeys[i] == keyId) {
                            found = true;
                            break;
                        }
                        i++;
                    } else {
                        break;
                    }
                }
                if (!found) {
                    retriesLeft = 3;
                    int result = 0;
                    // Attempts repeat until the slot shows up. After the first try and three
                    // retries, step returns -1 with cursor unchanged. Nothing is built while
                    // fullyLoaded is false, so each attempt then counts as a failure.
                    while (result == 0) {
                        try {
                            if (fullyLoaded) {
                                // Entry header in buffer: a 4-byte big-endian chunk size, a 4-byte
                                // key and a 1-byte type, then the chunk. An entry at offset 100
                                // has its data starting at 109.
                                int offset = (int) (currentEntry >> 32);
                                int chunkSize = readInt(buffer, offset);
                                int resKey = readInt(buffer, offset + 4);
                                byte resType = buffer[offset + 8];
                                // Bit 64 of the type is cleared before dispatch, so types 5 and 69
                                // are built the same way.
                                if ((resType & 64) == 64) {
                                    resType = (byte) (resType & ~64);
                                }
                                // high bit set: the entry holds a resource path instead of the data
                                if ((resType & 128) == 128) {
                                    byte innerType = (byte) (resType & 127);
                                    // Path entries carry a 4-byte payload length at offset + 9 and
                                    // then the path characters, so the path is chunkSize - 4 bytes
                                    // long; each byte becomes one char.
                                    int payloadLen = readInt(buffer, offset + 9);
                                    int prefixLen = resourcePath.length();
                                    int idx = 0;
                                    while (idx < chunkSize - 4) {
                                        char c = (char) buffer[offset + 13 + idx];
                                        pathBuffer.append(c);
                                        idx++;
                                    }
                                    String resPath = pathBuffer.toString();
                                    // StringBuffer clamps the end index to the current length, so
                                    // for paths that end before index 128 - prefixLen this leaves
                                    // only resourcePath for the next path entry.
                                    pathBuffer.delete(prefixLen, LINE_LENGTH_BYTES
                                            - prefixLen);
                                    // Type 1 paths are decoded straight to an Image by name; other
                                    // types are streamed from the named resource with the payload
                                    // length from the header, and the stream is closed even when
                                    // building throws.
                                    if (innerType != 1) {
                                        input = getClass().getResourceAsStream(
                                                resPath);
                                        dataInput = new DataInputStream(input);
                                        try {
                                            createResourceFromStream(innerType,
                                                    dataInput, payloadLen, resKey);
                                        } finally {
                                            dataInput.close();
                                        }
                                        input = null;
                                        dataInput = null;
                                    } else {
                                        try {
                                            Image imgTemp = Image
                                                    .createImage(resPath);
                                            owner.putSlot(resKey, imgTemp);
                                        } catch (IOException ignored) {
                                        }
                                    }
                                } else {
                                    // Inline entries pass the chunk's own position and size, so
                                    // createResource reads from buffer directly.
                                    createResource(resType, offset + 9, chunkSize,
                                            resKey);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        // Success is judged by the slot for the entry's low 32 bits, not by resKey
                        // from the header, so the two must match for the entry to count as built.
                        // Exceptions from building are swallowed above and show up here only as a
                        // missing slot.
                        if (owner.findSlot((int) currentEntry) == null) {
                            retriesLeft--;
                            if (retriesLeft < 0) {
                                return -1;
                            }
                        } else {
                            result = 1;
                            currentKey = currentEntry;
                        }
                    }
                } else {
                    // A slot already present costs nothing, so the loop moves on to the next entry
                    // within this call.
                    cached = true;
                    currentKey = currentEntry;
                }
            } else if (currentEntry != 0) {
                long prevKey = currentKey;
                // The low 32 bits index actions; an exception from the handler is swallowed and
                // the entry still counts as done.
                Action handler = actions[(int) currentEntry];
                try {
                    handler.run();
                } catch (Exception ignored) {
                }
                currentKey = -1;
            }
            // On a redraw request the resource just built is released and cursor stepped back,
            // so the increment below lands on the same key and rebuilds it on a later call.
            if (RallyCanvas.needsRedraw) {
                if (cursor >= 0 && (int) (keys[cursor] >> 32) != -1) {
                    removeSlot(keys[cursor]);
                    cursor--;
                    long newKey = (cursor > 0) ? keys[cursor - 1] : -1;
                    currentKey = newKey;
                }
                RallyCanvas.needsRedraw = false;
            }
            // Reaching the end of keys returns to STATE_IDLE, which also stops the loop even after
            // a cached entry.
            cursor++;
            if (cursor == keys.length) {
                state = STATE_IDLE;
            }
        } while (cached && state != STATE_IDLE);
        return 0;
    }

    /**
     * Reads the next part of the pack into buffer, opening resourcePath + packName + packExtension
     * on the first call. A read of -1 or 0 marks the load finished; since toRead is 0 once the
     * buffer is full, the call after filling it ends the load. Does nothing when init gave no
     * buffer, and exceptions are swallowed.
     */
    public final void loadChunk() {
        if (buffer == null) {
            return;
        }
        try {
            if (input == null) {
                String path = resourcePath + packName + packExtension;
                input = getClass().getResourceAsStream(path);
            }
            int remaining = buffer.length - bytesRead;
            int toRead = remaining < BYTES_PER_FRAME ? remaining
                    : BYTES_PER_FRAME;
            int read = input.read(buffer, bytesRead, toRead);
            if (read == -1 || read == 0) {
                loadPercent = 100;
                bytesRead = buffer.length;
                input.close();
                fullyLoaded = true;
                return;
            }
            bytesRead += read;
            // Filled percentage as 10000 / (100 * (length - 1) / bytesRead). Example: length 1001
            // with 500 bytes read gives ratio 200 and loadPercent 50.
            int ratio = 100 * (buffer.length - 1) / bytesRead;
            loadPercent = 10000 / ratio;
            // Stepping cursor back cancels one increment at the end of step, so when this runs
            // from an action the same key is revisited until the stream ends.
            cursor--;
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the text file for languageIndex into sharedBuffer with one read call and splits it
     * into textCount entries. setConfig must have set textCount and versionTextIndex, and init
     * must have allocated sharedBuffer. Read and parse exceptions are swallowed; parsing stops at
     * the first one and leaves later entries null.
     */
    public final void loadTexts() {
        texts = new TextEntry[textCount];
        byte[] data = sharedBuffer;
        int offset = 0;
        String fileName = "cUItext_" + languageCodes[languageIndex] + binExtension;
        try {
            InputStream rawInput = getClass().getResourceAsStream(
                    resourcePath + fileName);
            DataInputStream dataInput = new DataInputStream(rawInput);
            try {
                dataInput.read(data);
            } catch (Exception ignored) {
            }
            dataInput.close();
        } catch (Exception ignored) {
        }
        try {
            int i = 0;
            while (i < textCount) {
                // Each entry is a 2-byte little-endian length followed by that many bytes.
                // Example: bytes 0x05 0x00 at offset 0 give a 5-byte entry at offset 2, and the
                // next length is read at offset 7.
                int len = (data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8);
                short len16 = (short) len;
                offset += 2;
                texts[i] = new TextEntry(sharedBuffer, offset, len16);
                i++;
                offset += len16;
            }
        } catch (Exception ignored) {
        }
        // Byte 35 is ASCII '#'; it is passed with the bytes of RallyCanvas.appVersion to the entry
        // at versionTextIndex.
        byte[] keyBytes = { 35 };
        byte[] valueBytes = RallyCanvas.appVersion.getBytes();
        // This call is outside any try, so a null entry at versionTextIndex throws to the caller.
        texts[versionTextIndex].set(valueBytes, keyBytes);
    }

    /**
     * Frees the first slot whose key equals the low 32 bits, setting its key back to 0 so putSlot
     * can reuse it. Returns 0 for key 0 or when a non-null value was removed, -1 otherwise.
     */
    private int removeSlot(long key) {
        if (key == 0) {
            return 0;
        }
        int keyId = (int) key;
        Object removed = null;
        for (int i = 0; i < owner.slotCount; i++) {
            if (owner.slotKeys[i] == keyId) {
                owner.slotKeys[i] = 0;
                removed = owner.slotValues[i];
                owner.slotValues[i] = null;
                break;
            }
        }
        if (removed == null) {
            return -1;
        }
        return 0;
    }

    /**
     * Stores into the first free place; when every place is taken the value is dropped without
     * notice, and step then sees the key as missing.
     */
    private void putSlot(int keyId, Object value) {
        for (int i = 0; i < slotCount; i++) {
            if (slotKeys[i] == 0) {
                slotKeys[i] = keyId;
                slotValues[i] = value;
                break;
            }
        }
    }

    /**
     * Returns the value of the first place with this key, or null. Asking for key 0 returns
     * whatever a free place holds.
     */
    private Object findSlot(int keyId) {
        for (int i = 0; i < slotCount; i++) {
            if (slotKeys[i] == keyId) {
                return slotValues[i];
            }
        }
        return null;
    }

    /**
     * Index of the highest set bit, found by shifting left until bit 31 is set. Example: 80
     * (binary 1010000) reaches bit 31 after a shift of 25, giving 6. Returns 0 for both 0 and 1,
     * and 31 for any negative value.
     */
    public static final int highestBit(int value) {
        int i = 0;
        while (i < 32) {
            if ((value << i & 0x80000000) != 0) {
                return 31 - i;
            }
            i++;
        }
        return 0;
    }

    /**
     * Index of the lowest set bit, found by shifting right; 80 gives 4. Returns 0 for both 0 and
     * 1.
     */
    public static final int lowestBit(int value) {
        int i = 0;
        while (i < 32) {
            if ((value >> i & 1) != 0) {
                return i;
            }
            i++;
        }
        return 0;
    }

    /**
     * Drops the references held for actions, texts, slots, the path and the pack buffer;
     * sharedBuffer is left for dispose. Later steps and lookups need init to run again.
     */
    public final int clear() {
        for (int i = 0; i < actions.length; i++) {
            actions[i] = null;
        }
        actions = null;
        texts = null;
        owner = null;
        slotKeys = null;
        slotValues = null;
        pathBuffer = null;
        buffer = null;
        return 0;
    }

    /**
     * Must run before start: allocates buffer (none when bufferSize is 0 or less, so nothing can
     * be built from the pack), a slot table of maxSlots places and the static sharedBuffer, sets
     * packName for loadChunk, and leaves the loader idle. Always returns 0.
     */
    public final int init(int bufferSize, int maxSlots, int sharedBufferSize,
            String name) {
        packName = name;
        buffer = bufferSize <= 0 ? null : new byte[bufferSize];
        actions = new Action[4];
        // resizeHandlers refuses sizes under 2, so these two handlers keep their places.
        setAction(1, new Action(false));
        setAction(0, new DefaultAction());
        // resourcePath is inserted once and stays as the prefix that step builds each path on.
        pathBuffer = new StringBuffer(LINE_LENGTH_BYTES);
        pathBuffer.insert(0, resourcePath);
        owner = this;
        slotKeys = new int[maxSlots];
        slotValues = new Object[maxSlots];
        slotCount = maxSlots;
        sharedBuffer = new byte[sharedBufferSize];
        state = STATE_IDLE;
        retriesLeft = 3;
        return 0;
    }

    /**
     * Copies the first min(old, new) handlers into a new array, so shrinking drops the highest
     * indices. A size equal to the current one or below 2 is ignored.
     */
    public final void resizeHandlers(int newSize) {
        if (actions.length == newSize || newSize < 2) {
            return;
        }
        Action[] resized = new Action[newSize];
        int limit;
        if (actions.length <= newSize) {
            limit = actions.length;
            System.arraycopy(actions, 0, resized, 0, limit);
        } else {
            limit = newSize;
            System.arraycopy(actions, 0, resized, 0, limit);
        }
        actions = resized;
    }

    // in-place quicksort of the range lo..hi
    public static final void sortKeys(long[] arr, int lo, int hi) {
        // Sorts arr[lo..hi] ascending as signed longs, so entries are ordered by their high 32
        // bits first and those with high word -1 come before every non-negative offset.
        int right = hi;
        int j = hi + 1;
        // The middle element's value is the pivot; left skips values below it, right skips values
        // above it, and an out-of-place pair is swapped. i and j end as the last index of the
        // lower part and the first of the upper part, the bounds of the two recursive calls.
        long pivot = arr[(lo + hi) / 2];
        int i = lo - 1;
        int left = lo;
        while (i + 1 < j) {
            long leftValue;
            while (true) {
                leftValue = arr[left];
                if (left >= j || leftValue >= pivot) {
                    break;
                }
                i = left;
                left++;
            }
            long rightValue;
            while (true) {
                rightValue = arr[right];
                if (i > right || rightValue <= pivot) {
                    break;
                }
                j = right;
                right--;
            }
            if (left != right) {
                if (left < right && leftValue >= rightValue) {
                    arr[left] = rightValue;
                    arr[right] = leftValue;
                    i = left;
                    j = right;
                    right--;
                    left++;
                }
                continue;
            }
            i = left;
        }
        if (lo < i) {
            sortKeys(arr, lo, i);
        }
        if (j < hi) {
            sortKeys(arr, j, hi);
        }
    }

    /**
     * Writes value as width ASCII digits with leading zeros and returns the index after the last
     * digit. Digits go in lowest first, padding follows, then the span is reversed. Example: 42
     * with width 4 gives 0042; 12345 with width 3 keeps only the low digits, 345. A width of 0
     * still writes one digit.
     */
    public static final int writeDecimal(long value, byte[] buf, int offset,
            int width) {
        int i = offset;
        int limit = offset + width;
        do {
            long rem = value % 10;
            buf[i] = (byte) (48 + rem);
            i++;
            value /= 10;
        } while (i < limit && value > 0);
        while (i < limit) {
            buf[i] = 48;
            i++;
        }
        int lo = offset;
        int hi = i - 1;
        while (hi > lo) {
            byte tmp = buf[hi];
            buf[hi] = buf[lo];
            buf[lo] = tmp;
            lo++;
            hi--;
        }
        return i;
    }

    /**
     * Writes each axis's half range into outExtents[0..2] and returns 16383 divided by the largest
     * absolute coordinate over all three axes, a factor that maps the points into ±16383. Only the
     * first count points are read. Example: x in [-3, 2], y in [-1, 1] and z in [0, 4] give
     * extents 2.5, 1 and 2, largest magnitude 4, and 4095.75.
     */
    public static final float computeBounds(crlV4[] points, int count,
            float[] outExtents) {
        float minX = 1000.0F;
        float maxX = -1000.0F;
        float minY = 1000.0F;
        float maxY = -1000.0F;
        float minZ = 1000.0F;
        float maxZ = -1000.0F;
        int i = 0;
        while (i < count) {
            if (points[i].x < minX) {
                minX = points[i].x;
            }
            if (points[i].x > maxX) {
                maxX = points[i].x;
            }
            if (points[i].y < minY) {
                minY = points[i].y;
            }
            if (points[i].y > maxY) {
                maxY = points[i].y;
            }
            if (points[i].z < minZ) {
                minZ = points[i].z;
            }
            if (points[i].z > maxZ) {
                maxZ = points[i].z;
            }
            i++;
        }
        outExtents[0] = (maxX - minX) / 2.0F;
        outExtents[1] = (maxY - minY) / 2.0F;
        outExtents[2] = (maxZ - minZ) / 2.0F;
        // From here the max values become magnitudes: each takes the larger of its maximum and its
        // negated minimum, then maxY and maxZ carry the running maximum across axes.
        float candidate = -minX;
        if (candidate > maxX) {
            maxX = candidate;
        }
        candidate = -minY;
        if (candidate > maxY) {
            maxY = candidate;
        }
        candidate = -minZ;
        if (candidate > maxZ) {
            maxZ = candidate;
        }
        if (!(maxY > maxX)) {
            maxY = maxX;
        }
        if (!(maxZ > maxY)) {
            maxZ = maxY;
        }
        // Float division, so points all at the origin give Infinity rather than an exception.
        return 16383.0F / maxZ;
    }

    public static final BoxMesh createBoxMesh(float width, float height,
            byte s0, byte t0, byte s1, byte t1) {
        // boxCorners gives four corners (±1, 0, ±1) of a square at y = 0, drawn as one strip
        // through indices and stripLengths. Scaling x and z by half the width and height spans the full
        // width and height.
        BoxMesh mesh = new BoxMesh(4, true, null, 1.0F, false, null,
                0.007874016F);
        mesh.setIndices(indices, stripLengths);
        mesh.setPositions(boxCorners, 0, 4);
        mesh.setScale(width / 2.0F, 1.0F, height / 2.0F);
        // Per-corner coordinate pairs, in corner order: (s1, t1), (s1, t0), (s0,
        // t1), (s0, t0).
        byte[] texCoords = { s1, t1, s1, t0, s0, t1, s0, t0 };
        // Matched against boxCorners, corners at x = -1 take s1 and those at x = 1 take s0, while
        // z = -1 takes t1 and z = 1 takes t0.
        mesh.setTexCoords(texCoords, 0, 4);
        return mesh;
    }

    /**
     * Describes the layout of the text table; loadTexts reads textCount and versionTextIndex, so
     * this must run before it.
     */
    public static void setConfig(int newTextCount, int newVersionTextIndex, int newFirstScrollText, int newLastScrollText) {
        textCount = newTextCount;
        versionTextIndex = newVersionTextIndex;
        firstScrollText = newFirstScrollText;
        lastScrollText = newLastScrollText;
    }

    /**
     * Looks the image up on RallyCanvas.sceneLoader rather than on an instance and wraps it in a
     * new Image2D of the given format on each call; returns null when the key has no slot.
     */
    public static final Image2D getImage2D(long imageId, int format) {
        Image img = RallyCanvas.sceneLoader.getImage(imageId);
        if (img == null) {
            return null;
        }
        return new Image2D(format, img);
    }

    /**
     * Java masks an int shift to five bits, so bit 32 tests the same bit as 0.
     */
    public static final boolean isBitSet(int value, int bit) {
        int mask = 1 << bit;
        boolean set = (value & mask) != 0;
        if (set) {
            return true;
        }
        return false;
    }

    /**
     * Begins a run over sequence, which is kept by reference rather than copied; returns -1 unless
     * the loader is idle, as after init or after a previous run ended.
     */
    public final int start(long[] sequence) {
        if (state == 0 || state != STATE_IDLE) {
            return -1;
        }
        keys = sequence;
        cursor = 0;
        state = STATE_READY;
        return 0;
    }

    /**
     * Refuses with -1 while a sequence is running; otherwise releases the shared scratch buffer
     * that loadTexts, streamed images and combineImages use.
     */
    public final int dispose() {
        if (state == STATE_READY) {
            return -1;
        }
        sharedBuffer = null;
        return 0;
    }

    /**
     * Reports 100 when idle, and 0 when running with cursor still at 0.
     */
    public final int getProgress() {
        if (state == STATE_IDLE) {
            return 100;
        }
        if (state == STATE_READY && keys.length > 0 && cursor > 0) {
            // Keys processed weigh three quarters and loadPercent one quarter. Example: with 11
            // keys and cursor 5, done = 1000 / 5 = 200, part = 50, scaled = 50 / 4 * 3 = 36, and
            // adding 100 / 4 = 25 gives 61. The initial loadPercent of -1 adds 0.
            int totalWork = keys.length - 1;
            int totalPercent = 100 * totalWork;
            int done = totalPercent / cursor;
            int part = 10000 / done;
            int scaled = part / 4 * 3;
            return scaled + loadPercent / 4;
        }
        return 0;
    }

    /**
     * Returns record 1 of an existing store, or null when the store is missing or any record store
     * call fails. Record 1 is the one writeRecord creates, since it rebuilds the store before
     * adding. Throwables of other kinds close the store and are rethrown.
     */
    public static byte[] readRecord(String storeName) {
        RecordStore store = null;
        RecordStore tempStore;
        byte[] data;
        try {
            tempStore = RecordStore.openRecordStore(storeName, false);
            store = tempStore;
            int count = tempStore.getNumRecords();
            int size = tempStore.getRecordSize(1);
            data = tempStore.getRecord(1);
            tempStore.closeRecordStore();
        } catch (RecordStoreNotFoundException ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ignored) {
            }
            return null;
        } catch (RecordStoreFullException ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ignored) {
            }
            return null;
        } catch (RecordStoreException ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ignored) {
            }
            return null;
        } catch (IllegalArgumentException ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ignored) {
            }
            return null;
        } catch (Throwable ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ignored) {
            }
            throw ex;
        }
        // A second close follows the one inside the try; when it fails, the data is still
        // returned.
        try {
            tempStore.closeRecordStore();
            return data;
        } catch (RecordStoreException ex) {
            return data;
        }
    }

    /**
     * Replaces any existing store with a fresh one holding data as its only record, which
     * readRecord then finds as record 1. Returns false on a record store failure; the store is
     * closed even when adding throws.
     */
    public final boolean writeRecord(String storeName, byte[] data) {
        try {
            if (recordStoreExists(storeName)) {
                RecordStore.deleteRecordStore(storeName);
            }
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (RecordStoreException ex) {
            return false;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Opens without creating and closes at once; any failure to open counts as absent.
     */
    public static boolean recordStoreExists(String storeName) {
        try {
            RecordStore.openRecordStore(storeName, false).closeRecordStore();
            return true;
        } catch (RecordStoreNotFoundException ex) {
            return false;
        } catch (RecordStoreException ex) {
            return false;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * A store that does not exist counts as deleted, so true comes back either way; other
     * failures, such as the store still being open, return false.
     */
    public static boolean deleteRecord(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
            return true;
        } catch (RecordStoreNotFoundException ex) {
            return true;
        } catch (RecordStoreException ex) {
            return false;
        }
    }

    public final void clearAction(int index) {
        actions[index] = null;
    }

    public final void setAction(int index, Action action) {
        actions[index] = action;
    }

    /**
     * These getters cast whatever sits in the slot; a missing key gives null and a slot holding
     * another type throws ClassCastException.
     */
    public final SceneNode getSceneNode(long key) {
        return (SceneNode) owner.findSlot((int) key);
    }

    public final Image getImage(long key) {
        return (Image) owner.findSlot((int) key);
    }

    public final Game getShapeFromOwner(long key) {
        return (Game) owner.findSlot((int) key);
    }

    public final Game getGame(long key) {
        return (Game) findSlot((int) key);
    }

    public final Material getMaterial(long key) {
        return (Material) findSlot((int) key);
    }

    public final Image2D getImage2DSlot(long key) {
        return (Image2D) findSlot((int) key);
    }

    /**
     * Copies the cached scene group with duplicate so the result can be placed apart from the
     * cached one; a missing key throws NullPointerException.
     */
    public final SceneNode cloneNode(long key) {
        SceneNode holder = (SceneNode) owner.findSlot((int) key);
        Object3D original = (Object3D) holder.getRoot();
        Group copy = (Group) original.duplicate();
        return new SceneNode(copy);
    }

    public final Game getShapeDirect(long key) {
        return getGame(key);
    }

    /**
     * Walks the list from the end and frees the slot of every entry that is not an action; entries
     * of 0 are ignored by removeSlot.
     */
    public final int releaseKeys(long[] keysToRelease) {
        int i = keysToRelease.length - 1;
        while (i > -1) {
            if ((int) (keysToRelease[i] >> 32) != -1) {
                removeSlot(keysToRelease[i]);
            }
            i--;
        }
        return 0;
    }

    /**
     * Builds one object from buffer[offset..offset + length) and stores it under the key's low 32
     * bits; type 0 and unknown types store nothing. Types 2, 3, 4, 6, 7 and 15 keep the bytes as a
     * Game, 1 decodes an Image, 5 and 12 go through the M3G Loader, 8 makes an Image2D, 9 holds
     * nested entries and 11 pairs a palette with an image.
     */
    private final void createResource(byte type, int offset, int length,
            long key) throws IOException {
        switch (type) {
        case 0:
        default:
            break;
        case 1: {
            Image img = Image.createImage(buffer, offset, length);
            owner.putSlot((int) key, img);
            break;
        }
        case 2:
        case 3:
        case 4:
        case 6:
        case 7:
        case 15: {
            Game blob = new Game();
            blob.load(buffer, offset, length);
            owner.putSlot((int) key, blob);
            break;
        }
        // Loads M3G data at offset and looks for an object with user ID 1 under each root. When
        // found and it is a Group, it is removed from that root, since M3G refuses to add a node
        // that already has a parent; otherwise the first root is used and must itself be a Group.
        case 5: {
            Object3D[] roots = Loader.load(buffer, offset);
            Object3D rootGroup = null;
            Group mainGroup = null;
            int i = 0;
            while (i < roots.length) {
                rootGroup = roots[i].find(1);
                if (rootGroup != null) {
                    mainGroup = (Group) roots[i];
                    break;
                }
                i++;
            }
            if (rootGroup == null || !(rootGroup instanceof Group)) {
                rootGroup = roots[0];
            } else {
                mainGroup.removeChild((Node) rootGroup);
            }
            SceneNode node = new SceneNode((Group) rootGroup);
            putSlot((int) key, node);
            i = 0;
            while (i < roots.length) {
                roots[i] = null;
                i++;
            }
            break;
        }
        case 8:
            try {
                Image img8 = Image.createImage(buffer, offset, length);
                // The format is RGB, so any alpha in the image is dropped.
                Image2D ref = new Image2D(Image2D.RGB, img8);
                putSlot((int) key, ref);
            } catch (Exception ignored) {
            }
            break;
        // Container: the first 4 payload bytes are skipped, then each child has a 4-byte length, a
        // 4-byte key, a 1-byte type and its data, built recursively. pos counts payload bytes
        // including those 9 header bytes; a length of 23 holds one child of 10 bytes, since 4 + 9
        // + 10 = 23. The container's own key gets no slot.
        case 9: {
            int index = offset + 4;
            int totalLength = length;
            int pos = 4;
            while (pos < totalLength) {
                int childLen = readInt(buffer, index);
                index += 4;
                pos += childLen + 9;
                int childKey = readInt(buffer, index);
                index += 4;
                int childType = buffer[index];
                index++;
                createResource((byte) childType, index, childLen, childKey);
                index += childLen;
            }
            break;
        }
        // The first int is the palette's byte count; that many bytes follow as big-endian shorts,
        // and the rest of the chunk is an image. Example: length 104 with a count of 20 gives 10
        // shorts and an 80-byte image.
        case 11: {
            int idx = offset + 4;
            length -= 4;
            int dataLen = readInt(buffer, offset);
            short[] shorts = new short[dataLen / 2];
            int i = 0;
            while (i < shorts.length) {
                shorts[i] = readShortBE(buffer, idx);
                idx += 2;
                i++;
            }
            Image imgPal = Image.createImage(buffer, idx, length - dataLen);
            Game gamePal = new Game(false, false, false, false, false, false,
                    false);
            gamePal.loadPalette(imgPal, shorts);
            owner.putSlot((int) key, gamePal);
            break;
        }
        // Takes the first root whose find(0) returns an object, treats it as a World whose child 0
        // is a Mesh, and moves that mesh's appearance 0 into a new Material. If no root matches,
        // the Material gets a null appearance.
        case 12: {
            Object3D[] list = Loader.load(buffer, offset);
            int i = 0;
            Appearance app = null;
            while (i < list.length) {
                Object3D check = list[i].find(0);
                if (check == null) {
                    list[i] = null;
                } else {
                    World world = (World) list[i];
                    list[i] = null;
                    Mesh mesh = (Mesh) world.getChild(0);
                    app = mesh.getAppearance(0);
                    mesh.setAppearance(0, null);
                    break;
                }
                i++;
            }
            Material mat = new Material();
            mat.appearance = app;
            putSlot((int) key, mat);
            break;
        }
        }
    }

    /**
     * Streamed form of createResource for path entries: each type reads its bytes with readFully,
     * which throws EOFException if the resource is shorter. Type 15 is not handled here, and type
     * 8 expects M3G data with an Image2D as its first object rather than an encoded image.
     */
    private final void createResourceFromStream(byte type,
            DataInputStream stream, int length, long key) throws IOException {
        byte[] bytes = null;
        switch (type) {
        case 0:
        default:
            break;
        // Staged in sharedBuffer, so length must not exceed the size init gave it.
        case 1:
            stream.readFully(sharedBuffer, 0, length);
            Image img = Image.createImage(sharedBuffer, 0, length);
            owner.putSlot((int) key, img);
            break;
        case 2:
        case 3:
        case 4:
        case 6:
        case 7:
            bytes = new byte[length];
            stream.readFully(bytes, 0, length);
            Game blob = new Game();
            blob.load(bytes, 0, length);
            owner.putSlot((int) key, blob);
            break;
        case 5: {
            bytes = new byte[length];
            stream.readFully(bytes, 0, length);
            Object3D[] roots = Loader.load(bytes, 0);
            Object3D rootGroup = null;
            Group mainGroup = null;
            int i = 0;
            while (i < roots.length) {
                rootGroup = roots[i].find(1);
                if (rootGroup != null) {
                    mainGroup = (Group) roots[i];
                    break;
                }
                i++;
            }
            if (rootGroup == null || !(rootGroup instanceof Group)) {
                rootGroup = roots[0];
            } else {
                mainGroup.removeChild((Node) rootGroup);
            }
            SceneNode node = new SceneNode((Group) rootGroup);
            putSlot((int) key, node);
            break;
        }
        case 8:
            bytes = new byte[length];
            stream.readFully(bytes, 0, length);
            Object3D[] imgs = Loader.load(bytes, 0);
            Image2D ref = (Image2D) imgs[0];
            putSlot((int) key, ref);
            break;
        // Reads the 4-byte header, then the children one after another from the same stream; each
        // child must consume exactly its length for the next child header to line up.
        case 9: {
            int consumed = 4;
            byte[] hdr = new byte[4];
            stream.readFully(hdr, 0, 4);
            while (consumed < length) {
                int segLen = stream.readInt();
                consumed += segLen + 9;
                int segKey = stream.readInt();
                byte segType = stream.readByte();
                createResourceFromStream(segType, stream, segLen, segKey);
            }
            break;
        }
        // Reads the palette count, the palette bytes, then length - 4 - count image bytes, in the
        // order they lie in the stream.
        case 11: {
            int palLen = stream.readInt();
            bytes = new byte[palLen];
            stream.readFully(bytes, 0, palLen);
            int imgLen = length - 4 - palLen;
            byte[] imgData = new byte[imgLen];
            stream.readFully(imgData, 0, imgLen);
            Image imgPal = Image.createImage(imgData, 0, imgLen);
            short[] shorts = new short[palLen / 2];
            int i = 0;
            while (i < palLen / 2) {
                shorts[i] = readShortBE(bytes, i * 2);
                i++;
            }
            Game gamePal = new Game(false, false, false, false, false, false,
                    false);
            gamePal.loadPalette(imgPal, shorts);
            owner.putSlot((int) key, gamePal);
            break;
        }
        case 12: {
            bytes = new byte[length];
            stream.readFully(bytes, 0, length);
            Object3D[] list = Loader.load(bytes, 0);
            int i = 0;
            Appearance app = null;
            while (i < list.length) {
                Object3D check = list[i].find(0);
                if (check != null) {
                    World world = (World) list[i];
                    Mesh mesh = (Mesh) world.getChild(0);
                    app = mesh.getAppearance(0);
                    mesh.setAppearance(0, null);
                    break;
                }
                i++;
            }
            Material mat = new Material();
            mat.appearance = app;
            putSlot((int) key, mat);
            break;
        }
        }
    }

    public SceneLoader() {
        loadPercent = -1;
    }

    /**
     * Assembles one image from two Game blobs in sharedBuffer: A and B are copied back to back
     * from index 33, the last 33 bytes of that run are moved to the front, and the first lenA +
     * lenB bytes are decoded.
     */
    public final Image combineImages(long keyA, long keyB) {
        Game gameA = (Game) findSlot((int) keyA);
        System.arraycopy(gameA.data, gameA.offset, sharedBuffer, 33,
                gameA.length);
        int pos = 33 + gameA.length;
        Game gameB = (Game) findSlot((int) keyB);
        System.arraycopy(gameB.data, gameB.offset, sharedBuffer, pos,
                gameB.length);
        // pos becomes lenA + lenB. Example: lenA 100 and lenB 50 place A at 33..132 and B at
        // 133..182; pos is 150, bytes 150..182 move to 0..32, and 150 bytes are decoded.
        pos += gameB.length - 33;
        System.arraycopy(sharedBuffer, pos, sharedBuffer, 0, 33);
        return Image.createImage(sharedBuffer, 0, pos);
    }

    /**
     * Big-endian with unsigned bytes: the byte at offset is the high one, so 0x01 0x02 gives 258.
     */
    public static final short readShortBE(byte[] buf, int offset) {
        int lo = buf[offset + 1] & 0xFF;
        int hi = buf[offset] & 0xFF;
        return (short) (lo + (hi << 8));
    }

    /**
     * Gives the same result as readShortBE, since the short cast drops the sign extension of the
     * high byte.
     */
    public static final short readShort(byte[] buf, int offset) {
        int hi = buf[offset];
        int lo = buf[offset + 1] & 0xFF;
        return (short) ((hi << 8) | lo);
    }

    /**
     * Big-endian 32-bit read, computing the same value as readInt; 00 00 01 00 gives 256.
     */
    public static final int readIntBE(byte[] buf, int offset) {
        int b3 = buf[offset + 3] & 0xFF;
        int b2 = buf[offset + 2] & 0xFF;
        int b1 = buf[offset + 1] & 0xFF;
        int b0 = buf[offset] & 0xFF;
        return b3 + (b2 << 8) + (b1 << 16) + (b0 << 24);
    }

    public static final int readInt(byte[] buf, int offset) {
        int b3 = buf[offset + 3] & 0xFF;
        int b2 = buf[offset + 2] & 0xFF;
        int b1 = buf[offset + 1] & 0xFF;
        int b0 = buf[offset] & 0xFF;
        return b3 + (b2 << 8) + (b1 << 16) + (b0 << 24);
    }

    /**
     * offset indexes game.data from its start; game.offset is not added.
     */
    public static final float readFloatFrom(Game game, int offset) {
        return readFloat(game.data, offset);
    }

    /**
     * Reads four big-endian bytes as IEEE 754 float bits; 3F 80 00 00 gives 1.0.
     */
    public static final float readFloat(byte[] buf, int offset) {
        int bits = readIntBE(buf, offset);
        return Float.intBitsToFloat(bits);
    }
}
