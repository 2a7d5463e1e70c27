/*
 * Stand-in for lanvatix.parser.ConfigValueParser, the maker's expression parser, which is
 * another library and can't be had here. It resolves @name.field.sub references through public
 * getters and evaluates a single "left == right" or "left != right" comparison. It does no lookup
 * tables and no SQL: the lookup, timezone, connection, device and directory arguments are taken
 * and not used.
 */
package lanvatix.parser;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigValueParser {

	private static final Pattern REFERENCE = Pattern.compile("@(\\w+)((?:\\.\\w+)*)");

	public static String parse(String expression, HashMap<String, Object> context, int index, String lookupPattern,
			String lookupDirectory, String timezone, Connection connection) throws Exception {

		return parse(expression, context);
	}

	public static String parse(String expression, HashMap<String, Object> context, int index, String deviceId,
			String dataDirectory) throws Exception {

		return parse(expression, context);
	}

	private static String parse(String expression, HashMap<String, Object> context) throws Exception {

		Matcher matcher = REFERENCE.matcher(expression);
		StringBuffer substituted = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			String path = matcher.group(2);
			Object value;
			if (context.containsKey(name)) {
				value = context.get(name);
			}
			else {
				// the whole path, name included, is read from the default object
				value = context.get("default");
				path = "." + name + path;
			}
			for (String field : path.split("\\.")) {
				if (value != null && !field.isEmpty()) {
					Method getter = value.getClass().getMethod("get" + Character.toUpperCase(field.charAt(0)) + field.substring(1));
					value = getter.invoke(value);
				}
			}
			matcher.appendReplacement(substituted, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
		}
		matcher.appendTail(substituted);
		String result = substituted.toString();

		for (String operator : new String[] { "==", "!=" }) {
			int at = result.indexOf(operator);
			if (at >= 0) {
				boolean equal = result.substring(0, at).trim().equals(result.substring(at + 2).trim());
				return String.valueOf(operator.equals("==") == equal);
			}
		}
		return result;
	}
}
