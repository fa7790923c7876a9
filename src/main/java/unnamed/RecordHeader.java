/*
 * Builds a record header from a byte array: an object id read at the offset, then a repeat-mode
 * byte two positions later.
 */
package unnamed;

public class RecordHeader
{
    public int getType() { return 4; }
    public int getTypeLength() { return 3; }

    public boolean active = true;
    public short objectId;
    public byte repeatMode;

    public RecordHeader()
    {

    }

    public RecordHeader(byte[] data, int offset)
    {
        this();
        objectId = ResourceLoader.readShortBE(data, offset);
        // The id occupies offset and offset+1, so the array needs at least three bytes from
        // offset.
        repeatMode = data[offset + 2];
    }
}
