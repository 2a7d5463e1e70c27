/*
 * Static helpers for JavaBean-style reflection, conversion of lists to typed arrays, date and
 * value scans over object arrays, string joining, file and process I/O, and network interface
 * lookups. The reflection helpers build get and set method names by upper-casing the first letter
 * of a field name and then call the public accessor. getObjectByReflection underlies the string,
 * date and unique-value scans, while setFieldValueByReflection converts string input to the
 * field's type before calling the setter. No method keeps state, so the helpers can be called in
 * any order.
 */
package com.lanvatix.wmutil.general;

import flexjson.JSONDeserializer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

public class GeneralUtilities {

	// This is to access the get methods and set methods of classes using reflection
	//
	public static String getFieldValueAsString(Object object, String fieldName) throws Exception {

		Object fieldValue = getObjectByReflection(object, fieldName);
		// A null getter result stays null instead of becoming the string "null".
		return fieldValue == null ? null : String.valueOf(fieldValue);
	}

	// Returns the value of the get method for a given object and fieldName.
	// Example:-
	// object - class Study which has a field named studyID
	// fieldName - studyID (invokes getStudyID())
	//
	public static Object getObjectByReflection(Object object, String fieldName) throws Exception {

		String methodName = null;
		try {
			// Only a null or empty field name is rewrapped here; a missing getter or a failing
			// invoke propagates as thrown.
			methodName = getGetterMethodNameForField(fieldName);
		} catch (Exception ex) {
			throw new Exception("Error while constructing get method for field " + fieldName);
		}

		Method method = object.getClass().getMethod(methodName);
		return method.invoke(object);
	}

	// Store a value to the designated fieldName using reflection
	// object - class Study which has a field named studyID
	// fieldName - studyID (invokes setStudyID(...))
	//
	public static void setFieldValueByReflection(Object object, String fieldName, Object value) throws Exception {

		// fieldName is not checked, so an empty name throws from charAt.
		String methodName = "set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
		// getDeclaredField sees only fields declared on the object's own class, not on a
		// superclass; the field's type drives both the conversion and which setter overload is
		// looked up.
		Field field = object.getClass().getDeclaredField(fieldName);
		Class<?> clazz = field.getType();

		// String values for non-String fields are converted to the field's type.
		// An empty string is treated as null, so that old values are not overwritten by "".
		if (value != null && value instanceof String && !clazz.getName().equals(String.class.getName())) {

			if ("".equals(value)) {
				value = null;
			}
			else if (clazz.getName().equals(Double.class.getName()) || clazz.getName().equals(double.class.getName())) {
				value = Double.parseDouble((String) value);
			}
			else if (clazz.getName().equals(Long.class.getName()) || clazz.getName().equals(long.class.getName())) {
				// e.g. "42" for a long field becomes Long 42, then setX(long) is found through
				// long.class and invoke unboxes the value.
				value = Long.parseLong((String) value);
			}
			else if (clazz.getName().equals(Boolean.class.getName())
					|| clazz.getName().equals(boolean.class.getName())) {
				value = Boolean.parseBoolean((String) value);
			}
			else if (clazz.getName().equals(Integer.class.getName()) || clazz.getName().equals(int.class.getName())) {
				value = Integer.parseInt((String) value);
			}
			else if (clazz.getName().equals(Float.class.getName()) || clazz.getName().equals(float.class.getName())) {
				value = Float.parseFloat((String) value);
			}
			else {
				// Any other non-String type is parsed as JSON into that type by flexjson.
				value = new JSONDeserializer<Object>().deserialize((String) value, clazz);
			}
		}

		Method method = null;

		// A String can only remain when the field itself is a String, since every other String was
		// converted above.
		if (value instanceof String) {
			method = object.getClass().getMethod(methodName, String.class);
		}
		else {
			method = object.getClass().getMethod(methodName, clazz);
		}

		// A null value, including "" turned into null, skips the call and leaves the field
		// unchanged, but the setter lookup above still runs and throws if the setter is missing.
		if (value != null) {
			method.invoke(object, value);
		}
	}

	public static String returnStackTraceAsString(Throwable t) {

		try {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			sw.flush();
			return sw.toString();
		} catch (Exception e) {
			// If printing the trace fails, that failure's message is returned instead.
			return e.getMessage();
		}
	}

	// This will convert the ArrayList to a single dimension array.
	// The user needs to send the class of the resultant array to return
	public static Object arrayListToArray(ArrayList<Object> list, Class clazz) {

		// Each element must be an instance of clazz, e.g. three Doctor objects with Doctor.class
		// give a Doctor[3]; the result is typed Object, so callers cast it.
		Object array = Array.newInstance(clazz, list.size());
		for (int i = 0; i < list.size(); i++) {
			Array.set(array, i, list.get(i));
		}

		return array;
	}

	public static Object getObjectByName(String childName, Object object) throws Exception {

		// Follows the same naming rule as getGetterMethodNameForField but without its null or
		// empty check.
		String methodName = "get" + Character.toUpperCase(childName.charAt(0)) + childName.substring(1);
		Method method = object.getClass().getMethod(methodName);
		return method.invoke(object);
	}

	public static String getGetterMethodNameForField(String fieldName) throws Exception {

		if (fieldName == null || fieldName.isEmpty()) {
			throw new Exception("Received a null/empty fieldName");
		}

		return "get" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
	}

	public static String getSetterMethodNameForField(String fieldName) throws Exception {

		if (fieldName == null || fieldName.isEmpty()) {
			throw new Exception("Received a null/empty fieldName");
		}

		return "set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
	}

	// Iterates through an array of Objects and returns max date (milliseconds) for the given field
	// name
	// Returns 0 if objects is null or empty array
	public static long getMaxDateFromMillis(Object[] objects, String fieldName) throws Exception {

		if (objects == null) {
			return 0;
		}

		// Starting at 0 means an empty array returns 0 and only positive times can raise the
		// maximum.
		long maxDateInMillis = 0l;
		for (Object object : objects) {

			long retrievedDateInMillis = 0l;
			// The declared field type, looked up on the object's own class, decides how the value
			// is read: a Calendar gives its millis, and anything else is cast to Long; a null counts
			// as 0.
			Class<?> fieldType = object.getClass().getDeclaredField(fieldName).getType();
			if (fieldType.getName().equals(Calendar.class.getName())) {
				Calendar cal = (Calendar) getObjectByReflection(object, fieldName);
				retrievedDateInMillis = (cal == null ? 0 : cal.getTimeInMillis());
			}
			else {
				Long millis = (Long) getObjectByReflection(object, fieldName);
				retrievedDateInMillis = (millis == null ? 0 : millis);
			}

			if (maxDateInMillis < retrievedDateInMillis) {
				maxDateInMillis = retrievedDateInMillis;
			}
		}

		return maxDateInMillis;
	}

	// Iterates through an array of Objects and returns max date (milliseconds) for the given field
	// name using the given date format
	// Returns 0 if objects is null or empty array
	public static long getMaxDateFromFormattedString(Object[] objects, String fieldName, String format) throws Exception {

		if (objects == null) {
			return 0;
		}

		long maxDateInMillis = 0;
		// One formatter serves the whole scan; a null string counts as 0 and an unparseable one
		// throws ParseException.
		SimpleDateFormat sdf = new SimpleDateFormat(format);

		for (Object object : objects) {
			String formattedDate = (String) getObjectByReflection(object, fieldName);
			long retrievedDateInMillis = (formattedDate == null ? 0 : sdf.parse(formattedDate).getTime());
			if (maxDateInMillis < retrievedDateInMillis) {
				maxDateInMillis = retrievedDateInMillis;
			}
		}

		return maxDateInMillis;
	}

	/**
	 * This method returns unique values in an array based on a specific field
	 * 
	 * @param objects an object array
	 * @param fieldName name of the field in the object for which unique values are required
	 * @return String list of unique values
	 * @throws Exception if any issue with method reflection while retrieving list of values
	 */
	public static String[] getUniqueValues(Object[] objects, String fieldName) throws Exception {

		if (objects == null) {
			return null;
		}
		// Null field values collapse into a single null entry, and HashSet gives no order to the
		// returned array.
		HashSet<String> hashSet = new HashSet<String>();

		for (int i = 0; i < objects.length; i++) {
			// values of any field type are collected as strings
			hashSet.add(getFieldValueAsString(objects[i], fieldName));
		}

		// a typed array is passed so that the result is a String[] rather than an Object[]
		return hashSet.toArray(new String[hashSet.size()]);
	}

	public static String stringJoin(String[] array, String delimiter) {

		if (array == null) {
			return null;
		}
		if (array.length == 0) {
			return "";
		}

		StringBuilder result = new StringBuilder("");
		for (String currString : array) {
			result.append(currString);
			result.append(delimiter);
		}

		// Each element is followed by the delimiter and the last delimiter is cut off, e.g. [a, b]
		// with "," builds "a,b," and keeps "a,b"; null elements append as "null".
		return result.substring(0, result.toString().lastIndexOf(delimiter));
	}

	public static String stringJoin(List<String> list, String delimiter) {

		if (list == null) {
			return null;
		}
		if (list.isEmpty()) {
			return "";
		}

		StringBuilder result = new StringBuilder("");
		for (String currString : list) {
			result.append(currString);
			result.append(delimiter);
		}

		// Uses the same trailing-delimiter trim as the array version.
		return result.substring(0, result.toString().lastIndexOf(delimiter));
	}

	public static <T> boolean contains(final T[] array, final T v) {

		for (final T e : array) {
			// Matches by identity or by equals, so a null v finds a null element.
			if (e == v || v != null && v.equals(e))
				return true;
		}

		return false;
	}

	public static <T> boolean isPrimitiveNumber(Class<T> clazz) {

		// Only these four primitives count; boxed types, byte and short return false.
		return clazz == int.class || clazz == long.class || clazz == float.class || clazz == double.class;
	}

	public static String getMacAddress() throws Exception {

		String macAddress = "";
		try {
			Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
			while (nifs.hasMoreElements()) {
				NetworkInterface nif = nifs.nextElement();
				if (!nif.isLoopback() && !nif.isVirtual()) {
					byte[] mac = nif.getHardwareAddress();
					if (mac != null) {
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < mac.length; i++) {
							// Each byte is printed as two uppercase hex digits with colons
							// between, so a six-byte address is 6 × 2 + 5 = 17 characters.
							sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? ":" : ""));
						}
						// Only 17-character results, i.e. six-byte addresses, are kept; when
						// several interfaces qualify the last one enumerated wins, and "" is
						// returned if none does.
						if (sb.toString().length() == 17) {
							macAddress = sb.toString();
							System.out.println(macAddress + " | " + nif.getName() + " | " + nif.getDisplayName() + " | "
									+ nif.isUp());
						}
					}
				}
			}
		} catch (Exception e) {
			throw new Exception("Error while fetching mac address", e);
		}

		return macAddress;
	}

	/**
	 * Read a file into a String
	 * 
	 * @param filePath - the file to be read.
	 * @return - String representation of the file being read
	 * @throws IOException - if the file cannot be found or there is a problem while reading
	 *             the file
	 */
	public static String readFileAsString(String filePath) throws IOException {

		// The buffer is sized from the file length, and the bytes are decoded with the platform
		// default charset.
		byte[] buffer = new byte[(int) new File(filePath).length()];
		try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(filePath))) {
			bufferedInputStream.read(buffer);
		}

		return new String(buffer);
	}

	/**
	 * Writes String to a file. CAUTION: If the file exists, it will be over written.
	 * @param text - the text which needs to be written to a file
	 * @param filePath - the file in which the text will be written
	 * @return - boolean [writing succeeded => true]
	 * @throws IOException
	 */
	public static boolean writeStringToFile(String text, String filePath) throws IOException {

		// FileWriter truncates an existing file and writes with the platform default charset.
		try (BufferedWriter out = new BufferedWriter(new FileWriter(filePath))) {
			out.write(text);
		}
		return true;
	}

	public static void executeWindowsCommand(String command) throws Exception {

		String line = "";
		Runtime runTime = Runtime.getRuntime();
		// cmd.exe /C runs the command string and then exits; its standard output is echoed line by
		// line to System.out.
		String[] cmd = { "cmd.exe", "/C", command, "2>&1" };
		Process process = runTime.exec(cmd);
		// Returns once the output stream ends; the exit status is never read.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			while ((line = br.readLine()) != null) {
				System.out.println(line);
			}
		}
	}

	// On windows, the interface could be Local Area Connection 2 or any such name
	// On linux, the interface could be eth0 or others
	public static String getIPV4Address(String interfaceName) throws Exception {

		Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
		// Takes the first non-IPv6 address of the interface whose name matches exactly, in the
		// order the platform enumerates them.
		for (NetworkInterface netint : Collections.list(nets)) {
			if (netint.getName().equals(interfaceName)) {
				Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
				for (InetAddress inetAddress : Collections.list(inetAddresses)) {
					if (!(inetAddress instanceof Inet6Address)) {
						return inetAddress.getHostAddress();
					}
				}
			}
		}

		throw new Exception("Failed to retrieve IPV4 address for interface " + interfaceName);
	}
}
