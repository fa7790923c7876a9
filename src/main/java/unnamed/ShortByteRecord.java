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
     * Reads 3 bytes from offset n: a short via SceneLoader.readShort, then one byte at n + 2. This
     * matches getSize.
     */
    public ShortByteRecord(final byte[] array, final int n) {
        this.objectId = SceneLoader.readShort(array, n);
        this.repeatMode = array[n + 2];
    }
}
