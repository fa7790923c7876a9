/*
 * A record header reporting fixed type 1 and type length 2.
 */
package unnamed;

public final class Status extends RecordHeader {
	public Status(byte[] data, int offset) {
	}

	public final int getType() {
		return 1;
	}

	public final int getTypeLength() {
		return 2;
	}
}
