package unnamed;

public final class ShortAttribute extends RecordHeader {
	public short value;
	
	public ShortAttribute(byte[] bytes, int offset) {
		value = ResourceLoader.readShortBE(bytes, offset);
	}
	
	/**
	 * Tag 3 with a 2-byte payload, matching the short value.
	 */
	public final int getType() {
		return 3;
	}
	
	public final int getTypeLength() {
		return 2;
	}
}
