/*
 * Tests the static helpers of GeneralUtilities: setting and reading bean fields by reflection from
 * text, scanning arrays of beans for unique values and maximum times, joining and searching
 * strings, file round trips, network lookups and running a command. Record is the bean under test,
 * with a primitive long, a Calendar, a String and a nested Phone, so each conversion path gets
 * used. Two tests depend on the host: one expects a loopback interface named lo, and the command
 * test replaces System.out while it runs.
 */
package com.lanvatix.wmutil.general;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvatix.wmutil.datamanagement.Entities.Phone;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GeneralUtilitiesTest {

	/**
	 * The no-argument constructor and setters let the reflection helpers fill a Record from text.
	 */
	public static class Record {
		private long id;
		private Calendar created;
		private String stamp;
		private Phone phone;

		public Record() {
		}

		public Record(long id, long createdMillis, String stamp) {
			this.id = id;
			this.created = Calendar.getInstance();
			// setTimeInMillis fixes the instant whatever the default zone, so getMaxDateFromMillis
			// sees exactly the given millis.
			this.created.setTimeInMillis(createdMillis);
			this.stamp = stamp;
		}

		public long getId() { return id; }
		public void setId(long id) { this.id = id; }
		public Calendar getCreated() { return created; }
		public void setCreated(Calendar created) { this.created = created; }
		public String getStamp() { return stamp; }
		public void setStamp(String stamp) { this.stamp = stamp; }
		public Phone getPhone() { return phone; }
		public void setPhone(Phone phone) { this.phone = phone; }
	}

	@TempDir
	Path folder;

	@Test
	public void setsFieldsFromTextAndReadsThemBack() throws Exception {
		Record record = new Record();
		GeneralUtilities.setFieldValueByReflection(record, "id", "42");
		// An empty string must leave the id at 42, not reset it.
		GeneralUtilities.setFieldValueByReflection(record, "id", "");
		// A JSON object string is turned into a Phone for the nested field.
		GeneralUtilities.setFieldValueByReflection(record, "phone", "{\"type\":\"home\",\"value\":\"555\"}");

		assertEquals(42, record.getId());
		assertEquals("555", record.getPhone().getValue());
		assertEquals("42", GeneralUtilities.getFieldValueAsString(record, "id"));
		// A null field reads back as null, not as the text null.
		assertNull(GeneralUtilities.getFieldValueAsString(record, "stamp"));
	}

	@Test
	public void scansArraysOfObjects() throws Exception {
		Record[] records = { new Record(1, 5000, "2024-01-02"), new Record(2, 9000, "2024-03-01"), new Record(1, 7000, null) };

		// The result is a Record[] rather than Object[], so the element class is taken from the
		// second argument.
		Object array = GeneralUtilities.arrayListToArray(new ArrayList<Object>(Arrays.asList(records)), Record.class);
		assertTrue(array instanceof Record[]);
		// Ids 1, 2 and 1 give two unique values in no fixed order, hence the sort.
		String[] unique = GeneralUtilities.getUniqueValues(records, "id");
		Arrays.sort(unique);
		assertArrayEquals(new String[] { "1", "2" }, unique);
		// For a Calendar field the maximum of 5000, 9000 and 7000 ms is 9000; for a plain long
		// field the value itself counts, so ids 1, 2 and 1 give 2.
		assertEquals(9000, GeneralUtilities.getMaxDateFromMillis(records, "created"));
		assertEquals(2, GeneralUtilities.getMaxDateFromMillis(records, "id"));
		// Stamps are parsed with yyyy-MM-dd, and the third record's null stamp must not break the
		// scan; java.sql.Date.valueOf gives the matching midnight instant in the default zone.
		assertEquals(java.sql.Date.valueOf("2024-03-01").getTime(),
				GeneralUtilities.getMaxDateFromFormattedString(records, "stamp", "yyyy-MM-dd"));
	}

	@Test
	public void joinsAndSearches() {
		assertEquals("a,b", GeneralUtilities.stringJoin(new String[] { "a", "b" }, ","));
		assertEquals("a - b", GeneralUtilities.stringJoin(List.of("a", "b"), " - "));
		assertEquals("", GeneralUtilities.stringJoin(new String[0], ","));
		// contains matches a null element against a null target instead of throwing.
		assertTrue(GeneralUtilities.contains(new String[] { "a", null }, null));
		assertFalse(GeneralUtilities.contains(new String[] { "a" }, "b"));
	}

	@Test
	public void readsAndWritesFilesAndAsksTheSystem() throws Exception {
		String path = folder.resolve("text.txt").toString();
		GeneralUtilities.writeStringToFile("line one\nline two", path);
		assertEquals("line one\nline two", GeneralUtilities.readFileAsString(path));

		// Assumes an interface named lo that carries the IPv4 loopback address.
		assertEquals("127.0.0.1", GeneralUtilities.getIPV4Address("lo"));
		assertThrows(Exception.class, () -> GeneralUtilities.getIPV4Address("no-such-interface"));
		String mac = GeneralUtilities.getMacAddress();
		// Either no address is found, giving an empty string, or the address has 17 characters:
		// six two-digit hex groups and five separators.
		assertTrue(mac.isEmpty() || mac.length() == 17, mac);
	}

	@Test
	public void runsAWindowsCommandAndEchoesItsOutput() throws Exception {
		PrintStream standardOut = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The command's output is captured by swapping System.out; the finally block restores it
		// even when the command fails.
		System.setOut(new PrintStream(output));
		try {
			GeneralUtilities.executeWindowsCommand("echo hi");
		} finally {
			System.setOut(standardOut);
		}
		// The command's output is echoed line by line, so echo hi ends with the platform line
		// separator.
		assertEquals("hi" + System.lineSeparator(), output.toString());
	}
}
