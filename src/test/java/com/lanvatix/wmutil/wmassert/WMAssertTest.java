/*
 * Exercises WMAssert's comparisons of text, files, directory listings and XML, each expected to
 * pass silently on a match and throw WMAssertException otherwise. In text, @date(pattern) stands
 * for a real date in that format and @possibleValues(A~B) for one of the listed words. Inputs are
 * written as files into a JUnit temporary folder. Mismatch messages are checked for both absolute
 * paths, or for a bracketed marker around the differing characters.
 */
package com.lanvatix.wmutil.wmassert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class WMAssertTest {

	@TempDir
	Path folder;

	/**
	 * Files.writeString replaces any existing file of that name, so the XML loop below can reuse
	 * "other.xml".
	 */
	private File file(String name, String text) throws Exception {
		return Files.writeString(folder.resolve(name), text).toFile();
	}

	@Test
	public void comparesTextWithPlaceholders() throws Exception {
		String expected = "At @date(yyyyMMddHHmm) by @possibleValues(A~BB) end";
		WMAssert.assertEquals(expected, "At 202401021530 by BB end");
		assertThrows(WMAssertException.class, () -> WMAssert.assertEquals(expected, "At 202401021530 by C end"));
		// Month 99 and day 99 fit the digit layout of yyyy-MM-dd but are not a valid date, so the
		// placeholder is expected to check the value, not only its shape.
		assertThrows(WMAssertException.class, () -> WMAssert.assertEquals("on @date(yyyy-MM-dd)", "on 2024-99-99"));
		WMAssert.assertEquals("at @date(yyyy-MM-dd HH:mmZ)!", "at 2024-03-05 14:07+0200!");
		WMAssert.assertEquals("@possibleValues(ON~OFF) since @date(yyyyMMdd)", "OFF since 20240305");
		// ON is a prefix of ONLINE, and here and on the next line the two orders of the
		// alternatives are each expected to match the whole word.
		WMAssert.assertEquals("state=@possibleValues(OFFLINE~ON)", "state=ON");
		WMAssert.assertEquals("@possibleValues(ONLINE~ON) now", "ONLINE now");
		// The same letters laid out as one line instead of three must fail, so line breaks are not
		// treated like spaces.
		assertThrows(WMAssertException.class, () -> WMAssert.assertEquals("a\nb\nc", "a b c d e"));
		assertThrows(WMAssertException.class, () -> WMAssert.assertEquals("a\nbc", "a\nb\nc"));

		// Both texts share "total 1", so only the differing digit is bracketed: 1[0] in the
		// expected text and 1[2] in the found text.
		WMAssertException difference = assertThrows(WMAssertException.class, () -> WMAssert.assertEquals("total 10 units", "total 12 units"));
		assertTrue(difference.getMessage().contains("total 1[0] units") && difference.getMessage().contains("total 1[2] units"),
				difference.getMessage());
	}

	@Test
	public void comparesFiles() throws Exception {
		File expected = file("expected.txt", "a\nb");
		File found = file("found.txt", "a\nc");
		WMAssert.assertEquals(expected, file("same.txt", "a\nb"));
		WMAssertException mismatch = assertThrows(WMAssertException.class, () -> WMAssert.assertEquals(expected, found));
		assertTrue(mismatch.getMessage().contains(expected.getAbsolutePath()) && mismatch.getMessage().contains(found.getAbsolutePath()));
	}

	@Test
	public void comparesDirectoryListings() throws Exception {
		// Listing order is ignored, while a missing entry or an extra one on the next two lines is
		// a failure.
		WMAssert.assertDirectoryListing(new String[] { "a", "b" }, new String[] { "b", "a" });
		assertThrows(WMAssertException.class, () -> WMAssert.assertDirectoryListing(new String[] { "a", "b" }, new String[] { "a" }));
		assertThrows(WMAssertException.class, () -> WMAssert.assertDirectoryListing(new String[] { "a" }, new String[] { "a", "c" }));
	}

	@Test
	public void comparesXmlFilesIgnoringWhitespaceBetweenElements() throws Exception {
		File expected = file("expected.xml", "<order id=\"1\">\n  <item>pen</item>\n</order>");
		// Only whitespace between elements differs, which is expected to be ignored.
		WMAssert.assertXmlEquals(expected, file("found.xml", "<order id=\"1\"><item>pen</item></order>"));

		// Each case changes one thing: the element name, the attribute value or the text content.
		for (String other : new String[] { "<order id=\"1\"><line>pen</line></order>", "<order id=\"2\"><item>pen</item></order>",
				"<order id=\"1\"><item>ink</item></order>" }) {
			File found = file("other.xml", other);
			WMAssertException mismatch = assertThrows(WMAssertException.class, () -> WMAssert.assertXmlEquals(expected, found));
			assertTrue(mismatch.getMessage().contains(expected.getAbsolutePath()) && mismatch.getMessage().contains(found.getAbsolutePath()));
		}
	}

	@Test
	public void mainFindsNoDifference() throws Exception {
		// System.out is swapped for a buffer to capture what main prints, and is restored in
		// finally so a failure cannot leave later tests writing into it.
		PrintStream standardOut = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		System.setOut(new PrintStream(output));
		try {
			WMAssert.main(new String[0]);
		} finally {
			System.setOut(standardOut);
		}
		assertEquals("No difference was found." + System.lineSeparator(), output.toString());
	}
}
