package unnamed;

public class RecordHeader
{
    public int getType() { return 4; }
    public int getTypeLength() { return 3; }

    public boolean flag = true;
    public short length;
    public byte type;

    public RecordHeader()
    {

    }

    public RecordHeader(byte[] data, int offset)
    {
        this();
        length = ResourceLoader.readShortBE(data, offset);
        // Reads data[offset + 2], so data must be at least offset + 3 bytes long.
        type = data[offset + 2];
    }
}
