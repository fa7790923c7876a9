package unnamed;

public final class ShortByteRecord extends Event
{
    public short objectId;
    public byte repeatMode;
    
    public final int getEventId() {
        return 4;
    }
    
    public final int getSize() {
        return 3;
    }
    
    /**
     * Reads 3 bytes from offset: a short via SceneLoader.readShort, then one byte at offset + 2. This
     * matches getSize.
     */
    public ShortByteRecord(final byte[] data, final int offset) {
        this.objectId = SceneLoader.readShort(data, offset);
        this.repeatMode = data[offset + 2];
    }
}
