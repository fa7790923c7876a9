/*
 * Keeps text as a byte array with one extra trailing byte that stays zero, so toString reads only
 * up to the first zero byte. indexOf finds a byte pattern, and replace and delete rebuild the
 * array around a match or a range.
 */
package unnamed;

public final class CString {
	public byte[] bytes;
	
	public CString(String source) {
		byte[] bytes = source.getBytes();
		int length = bytes.length;
		
		this.bytes = new byte[length + 1];
		System.arraycopy(bytes, 0, this.bytes, 0, length);
	}
	
	public CString(byte[] bytes, int offset, int length) {
		this.bytes = new byte[length + 1];
		System.arraycopy(bytes, offset, this.bytes, 0, length);
	}
	
	public CString(byte[] bytes) {
		int i;
		// Copies only up to the first zero byte, or the whole array if there is none.
		for (i = 0; i < bytes.length && bytes[i] != 0; i += 1);
		this.bytes = new byte[i + 1];
		System.arraycopy(bytes, 0, this.bytes, 0, i);
	}
	
	/**
	 * Needs a non-empty pattern, since its first byte is read at once. Example: searching for "ab"
	 * in "aab" fails at index 1, backs up so the scan resumes at index 1, and returns 1.
	 */
	public final int indexOf(byte[] bytes, int offset) {
		int correct = 0;
		
		for (; offset < this.bytes.length; offset += 1) {
			if (this.bytes[offset] == bytes[correct]) {
				correct += 1;
				
				if (correct >= bytes.length) {
					break;
				}
			} else {
				// restart the match one byte after where it began
				offset -= correct;
				correct = 0;
			}
		}
		
		// offset stops on the match's last byte, so subtracting the pattern length minus one gives
		// the match's start.
		return (offset < this.bytes.length) ? (offset - (bytes.length - 1)) : -1;
	}
	
	/**
	 * Only the first match is replaced; the replacement comes before the pattern in the arguments.
	 */
	public final void replace(byte[] replacement, byte[] find) {
		int i = this.indexOf(find, 0);
		
		if (i != -1) {
			byte[] newByteData = new byte[this.bytes.length - find.length + replacement.length];
			
			// copy bytes before find
			System.arraycopy(this.bytes, 0, newByteData, 0, i);
			
			// copy replacement string
			System.arraycopy(replacement, 0, newByteData, i, replacement.length);
			
			// copy bytes after replacement string
			System.arraycopy(this.bytes, i + find.length, newByteData, i + replacement.length, newByteData.length - (i + replacement.length));
			
			this.bytes = newByteData;
		}
	}
	
	public final void delete(int start, int end) {
		// Removes the bytes from start up to but not including end; the trailing zero moves with
		// the tail.
		byte[] newByteData = new byte[this.bytes.length - (end - start)];
		
		// copy bytes before 'start'
		System.arraycopy(this.bytes, 0, newByteData, 0, start);
		
		// copy bytes from 'end'
		System.arraycopy(this.bytes, end, newByteData, start, this.bytes.length - end);
		
		this.bytes = newByteData;
	}
	
	public final String toString() {
		int strLen = 0;
		
		for (int i = 0; i < this.bytes.length && this.bytes[i] != 0; i += 1) {
			strLen += 1;
		}

		char[] str = new char[strLen];
		
		for (int i = 0; i < str.length; i += 1) {
			// Each byte becomes a char from 0 to 255, with no charset decoding.
			str[i] = (char) (this.bytes[i] & 0xFF);
		}
		
		return new String(str);
	}
}
