/*
 * Event record of type 2 holding one byte read from an array at an offset.
 */
package unnamed;

public final class ValueEvent extends RecordHeader {
	public byte value;

	public final int getType() {
		return 2;
	}

	public final int getTypeLength() {
		return 1;
	}

	public ValueEvent(final byte[] data, final int offset) {
		this.value = data[offset];
	}
}
