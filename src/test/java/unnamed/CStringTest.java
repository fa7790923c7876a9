/*
 * Checks CString's replace, indexOf and delete on short ASCII strings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CStringTest {
	@Test
	public void replaceSubstitutesTheFirstMatch() {
		CString text = new CString("v# (#)");
		// New bytes first, pattern second; the second '#' stays.
		text.replace("1.0".getBytes(), "#".getBytes());
		assertEquals("v1.0 (#)", text.toString());
	}

	@Test
	public void indexOfRestartsAfterAPartialMatch() {
		// The try at index 0 fails on its second byte; the match is at 1.
		assertEquals(1, new CString("aab").indexOf("ab".getBytes(), 0));
		assertEquals(-1, new CString("abc").indexOf("cd".getBytes(), 0));
	}

	@Test
	public void deleteRemovesTheRangeAndStopsAtTheTerminator() {
		CString text = new CString("hello".getBytes(), 0, 5);
		// Indexes 1 and 2 go, so the end is exclusive.
		text.delete(1, 3);
		assertEquals("hlo", text.toString());
	}
}
