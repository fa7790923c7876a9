/*
 * Holds one big-endian 16-bit value read from record data; it reports type 3 and a length of 2.
 */
package unnamed;

public final class ShortAttribute extends RecordHeader {
	public short value;
	
	public ShortAttribute(byte[] data, int offset) {
		value = ResourceLoader.readShortBE(data, offset);
	}
	
	public final int getType() {
		return 3;
	}
	
	public final int getTypeLength() {
		return 2;
	}
}
