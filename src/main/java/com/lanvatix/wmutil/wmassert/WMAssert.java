/*
 * Test assertions that throw WMAssertException on a mismatch: XML files compared node by node,
 * directory listings compared as multisets, and text compared with placeholders. For text,
 * assertEquals(String, String) first strips @date(...) and @possibleValues(...) from the expected
 * string and records where each one sat. It then cuts the region at the same offset out of the
 * found string, checking that it parses as that date or matches one of the listed values. What
 * remains of both strings goes to diffStrings, which compares line by line and builds a bracketed
 * excerpt of the first difference.
 */
package com.lanvatix.wmutil.wmassert;

import com.lanvatix.wmutil.general.GeneralUtilities;
import com.lanvatix.wmutil.xml.XmlHandler;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class WMAssert {

	public static void assertXmlEquals(File expectedFile, File foundFile)
			throws WMAssertException {

		boolean equal;
		try {
			XmlHandler expected = new XmlHandler(expectedFile.getAbsolutePath());
			XmlHandler found = new XmlHandler(foundFile.getAbsolutePath());
			expected.removeEmptyNodes();
			found.removeEmptyNodes();
			// isEqualNode compares the two root elements with their whole subtrees, after
			// removeEmptyNodes has run on each document.
			equal = expected.getDocument().getDocumentElement().isEqualNode(found.getDocument().getDocumentElement());
		} catch (Exception ex) {
			throw new WMAssertException("File: " + expectedFile.getAbsolutePath() + " couldn't be compared to file: " + foundFile.getAbsolutePath(), ex);
		}
		if (!equal) {
			throw new WMAssertException("File: " + expectedFile.getAbsolutePath() + " didn't match file: " + foundFile.getAbsolutePath());
		}
	}

	public static void assertDirectoryListing(String[] dir1, String[] dir2)
			throws WMAssertException {
		ArrayList<String> dir1Listing = new ArrayList<String>(Arrays.asList(dir1));
		ArrayList<String> dir2Listing = new ArrayList<String>(Arrays.asList(dir2));
		// The index never advances: each pass removes the head of dir1Listing and one equal entry
		// of dir2Listing. Order is therefore ignored, but duplicates must match in count; e.g. [a,
		// a] against [a] fails on the second a.
		for (int i = 0; i < dir1Listing.size();) {
			if (!dir2Listing.contains(dir1Listing.get(i))) {
				throw new WMAssertException(
						"File with name " + dir1Listing.get(i) + " was expected but not found to be under the resulting directory");
			}
			dir2Listing.remove(dir1Listing.get(i));
			dir1Listing.remove(i);
		}

		if (dir2Listing.size() > 0) {
			throw new WMAssertException(
					"The files " + dir2Listing + " were unexpectedly found under the resulting directory.");
		}

	}

	public static void assertEquals(File expectedFile, File foundFile) throws WMAssertException {

		String expectedString = readFileAsString(expectedFile.getAbsolutePath());
		String foundString = readFileAsString(foundFile.getAbsolutePath());

		try {
			assertEquals(expectedString, foundString);
		} catch (Exception ex) {
			throw new WMAssertException("File: " + expectedFile.getAbsolutePath() + " didn't match file: " + foundFile.getAbsolutePath(), ex);
		}
	}

	public static void assertEquals(String expectedString, String foundString) throws WMAssertException {

		// Placeholders in the expected string, in the format of @date(FORMAT)
		// or @possibleValues(A~B~...)
		ArrayList<Template> templates = new ArrayList<Template>();

		// Find all @date and @possibleValues patterns, left to right

		while (expectedString.contains("@date(") || expectedString.contains("@possibleValues(")) {
			// Each pass handles whichever placeholder comes first and deletes its text. Every
			// recorded start is therefore an offset in the expected string with all earlier
			// placeholders already removed.
			int dateIndex = expectedString.indexOf("@date(");
			int possibleValuesIndex = expectedString.indexOf("@possibleValues(");
			if (dateIndex != -1 && (possibleValuesIndex == -1 || dateIndex < possibleValuesIndex)) {
				int startIndex = dateIndex;
				int endIndex = expectedString.indexOf(")", startIndex);
				String dateFormat = expectedString.substring(startIndex + 6, endIndex);
				DateTemplate dateTemplate = new DateTemplate();
				dateTemplate.setDateFormat(dateFormat);
				dateTemplate.setStartLocation(startIndex);
				// The end assumes each pattern character yields one output character; e.g.
				// yyyyMMddHHmm has 12 characters and matches the 12 in 201803130317.
				dateTemplate.setEndLocation(startIndex + dateFormat.length());
				if (dateTemplate.getDateFormat().contains("'")) {
					// A quoted literal loses its two quote marks in the output.
					dateTemplate.setEndLocation(dateTemplate.getEndLocation() - 2);
				}
				if (dateTemplate.getDateFormat().contains("Z")) {
					// Z prints a five-character offset such as +0200, four more than the single
					// letter.
					dateTemplate.setEndLocation(dateTemplate.getEndLocation() + 4);
				}
				if (dateTemplate.getDateFormat().contains("z")) {
					// The +2 fits a three-letter zone such as EET; e.g. EEE MMM dd HH:mm:ss z yyyy
					// is 26 characters, and plus 2 gives the 28 of Mon Nov 06 17:30:45 EET 2017.
					dateTemplate.setEndLocation(dateTemplate.getEndLocation() + 2);
				}

				templates.add(dateTemplate);
				expectedString = expectedString.substring(0, startIndex) + expectedString.substring(endIndex + 1);
			} else {
				int startIndex = possibleValuesIndex;
				int endIndex = expectedString.indexOf(")", startIndex);
				String possibleValues = expectedString.substring(startIndex + 16, endIndex);
				PossibleValuesTemplate possibleValuesTemplate = new PossibleValuesTemplate();

				possibleValuesTemplate.setPossibleValues(possibleValues.split("~"));
				possibleValuesTemplate.setStartLocation(startIndex);
				// This end is provisional; the second loop replaces it with the length of the
				// value that actually matched.
				possibleValuesTemplate.setEndLocation(startIndex + possibleValues.length());
				templates.add(possibleValuesTemplate);
				expectedString = expectedString.substring(0, startIndex) + expectedString.substring(endIndex + 1);
			}
		}

		// Templates are handled in order, and each matched region is removed from foundString. The
		// found string thus shrinks in step with the stripped expected string, so later start
		// offsets line up.
		for (int i = 0; i < templates.size(); i++) {

			try {
				// Cut each template's region out of the found string

				if (templates.get(i) instanceof DateTemplate) {

					String retrievedDateFormat = ((DateTemplate) templates.get(i)).getDateFormat();

					if (retrievedDateFormat.endsWith("z") || retrievedDateFormat.endsWith("Z")) {
						// A trailing zone letter is dropped. parse reads from the start and
						// ignores text after the parsed date, so the zone part of the cut region
						// is not checked.
						retrievedDateFormat = retrievedDateFormat.substring(0, retrievedDateFormat.length() - 1);
					}

					SimpleDateFormat sdf = new SimpleDateFormat(retrievedDateFormat);
					// Non-lenient parsing rejects out-of-range fields such as month 13, and the
					// resulting ParseException is wrapped below.
					sdf.setLenient(false);
					sdf.parse(foundString.substring(templates.get(i).getStartLocation(), templates.get(i).getEndLocation()));
				} else if (templates.get(i) instanceof PossibleValuesTemplate) {
					PossibleValuesTemplate currentTemplate = (PossibleValuesTemplate) templates.get(i);
					boolean found = false;
					for (int j = 0; j < currentTemplate.getPossibleValues().length; j++) {
						String possibleValue = currentTemplate.getPossibleValues()[j];
						// The first matching value is taken, and later ones replace it only if
						// longer, so the longest match wins; e.g. values A~AB against ABC cut two
						// characters.
						if (foundString.startsWith(possibleValue, currentTemplate.getStartLocation())
								&& (!found || currentTemplate.getStartLocation() + possibleValue.length() > currentTemplate.getEndLocation())) {
							found = true;
							templates.get(i).setEndLocation(currentTemplate.getStartLocation() + possibleValue.length());
						}
					}
					if (!found) {
						throw new Exception("could not find any of the possible values: " + Arrays.toString(currentTemplate.getPossibleValues())
								+ " at index: " + currentTemplate.getStartLocation());
					}

				}
				foundString = foundString.substring(0, templates.get(i).getStartLocation())
						+ foundString.substring(templates.get(i).getEndLocation());
			} catch (Exception ex) {			
				// The message shows the found string as cut so far and the expected string with
				// its placeholders removed.
				throw new WMAssertException(
						"found string is: \n" + foundString + " \n\n" + " while expected String is: \n" + expectedString, ex);
			}
		}

		String[] difference = diffStrings(expectedString, foundString);
		
		if (difference != null) {
			throw new WMAssertException(
					"String comaprision failed. Expected:  " + difference[0] + "  , but found:  " + difference[1] + "  .");
		}
	}

	public static String readFileAsString(String filePath) {

		try {
			return GeneralUtilities.readFileAsString(filePath);
		} catch (IOException ex) {
			String msg = "An error occurred while reading from file: " + filePath;
			System.out.println(msg);
			ex.printStackTrace();
		}

		return null;
	}

	public static String[] diffStrings(String expectedString, String foundString) throws WMAssertException {
		String[] noDiff = {"", ""};
		String[] expectedChunks = expectedString.split("\n");
		String[] foundChunks = foundString.split("\n");

		// The longer line array is shrunk to the shorter one's length so that both are walked
		// together.
		if (expectedChunks.length <= foundChunks.length) {
			foundChunks = resizeToMinLength(foundChunks, expectedChunks.length);
		} else {
			expectedChunks = resizeToMinLength(expectedChunks, foundChunks.length);
		}

		for (int i = 0; i < foundChunks.length; i++) {

			// indexOfDifference returns -1 for identical lines, which are skipped.
			int diffIndex = StringUtils.indexOfDifference(expectedChunks[i], foundChunks[i]);

			if (diffIndex == -1) {
				continue;
			}
			
			// The excerpt pair for the first differing line is returned; null at the end means
			// every line matched.
			String[] diff = compareChunk(expectedChunks[i], foundChunks[i]);

			if (!diff.equals(noDiff)) {
				return diff;
			}
		}
		return null;
	}

	private static String[] resizeToMinLength(String[] chunks, int length) {

		ArrayList<String> array = new ArrayList<String>(Arrays.asList(chunks));

		List<String> sub = array.subList(length-1, array.size());
		// the remaining lines are joined back with their line breaks, so a break that moved still differs
		String reduced = String.join("\n", sub);
		array.subList(length-1, array.size()).clear();
		array.add(reduced);

		return array.toArray(new String[array.size()]);
	}

	private static String[] compareChunk(String expectedString, String foundString) {
		int commonPrefixLength = StringUtils.getCommonPrefix(new String[]{expectedString,foundString}).length();
		// The common suffix is measured as the common prefix of the reversed strings.
		int commonSuffixLength = StringUtils.getCommonPrefix(new String[]{StringUtils.reverse(expectedString),StringUtils.reverse(foundString)}).length();

		return new String[]{
				getDiffSubstring(expectedString,commonPrefixLength,commonSuffixLength,7),
				getDiffSubstring(foundString,commonPrefixLength,commonSuffixLength,7)
		};
	}

	private static String getDiffSubstring(String original, int commonPrefixLength, int commonSuffixLength, int numberOfSurroundingChars) {
		// Up to seven characters of context are kept on each side, with ... marking a cut; e.g.
		// abcXdef against abcYYdef gives abc[X]def and abc[YY]def.
		String prefix = commonPrefixLength < numberOfSurroundingChars ? original.substring(0,commonPrefixLength) :
			"..."+original.substring(commonPrefixLength - numberOfSurroundingChars,commonPrefixLength);
		String suffix = commonSuffixLength < numberOfSurroundingChars ? original.substring(original.length() - commonSuffixLength) :
			original.substring(original.length() - commonSuffixLength, original.length() - commonSuffixLength + numberOfSurroundingChars) + "...";
			if (commonPrefixLength <= original.length() - commonSuffixLength) {
				// escapeJava turns \r, \n and tabs into visible escapes in the message.
				return StringEscapeUtils.escapeJava(prefix +"["+ original.substring(commonPrefixLength, original.length() - commonSuffixLength) + "]" + suffix);
			} else{//Trivial case if rolled over inside the prefix and protected from exceptions
				return StringEscapeUtils.escapeJava("[" + original + "]");
			}

	}

	public static void main(String[] args) throws WMAssertException {
		
		String expected = "MSH|^~\\&|"
				+ "WMELM||"
				+ "||"
				+ "@date(yyyyMMddHHmm)||DFT^P03|"
				+ "16001|"
				+ "P^I|2.3\r\n" 
				+ "EVN|"
				+ "P03|"
				+ "@date(EEE MMM dd HH:mm:ss z yyyy)\r\n" 
				+ "PID|"
				+ "|||"
				+ "22001\r\n" 
				+ "FT1|"
				+ "|||"
				+ "@date(yyyyMMddHHmm)||"
				+ "CHG|"
				+ "130001|"
				+ "Product2|"
				+ "Lot2^^20200520|"
				+ "4|"
				+ "||"
				+ "Departmant2^Room2\r\n";
		
		
		String found = "MSH|^~\\&|"
				+ "WMELM||"
				+ "||"
				+ "201803130317||DFT^P03|"
				+ "16001|"
				+ "P^I|2.3\r\n" 
				+ "EVN|"
				+ "P03|"
				+ "Mon Nov 06 17:30:45 EET 2017\r\n" 
				+ "PID|"
				+ "|||"
				+ "22001\r\n" 
				+ "FT1|"
				+ "|||"
				+ "201803120116||"
				+ "CHG|"
				+ "130001|"
				+ "Product2|"
				+ "Lot2^^20200520|"
				+ "4|"
				+ "||"
				+ "Departmant2^Room2\r\n";
		try {
			assertEquals(expected, found);
			System.out.println("No difference was found.");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
