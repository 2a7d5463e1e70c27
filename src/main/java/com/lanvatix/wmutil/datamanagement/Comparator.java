/*
 * Decides whether two objects match on one field reached by a dotted getter path. Any segment may
 * carry parenthesised conditions, parsed while the getters are resolved, that switch
 * comparator-wide settings: NULLS_NOT_EQUAL makes two nulls differ, and DATEFORMAT(pattern) makes
 * Date and Calendar values compare by their formatted text. equals walks both objects down the
 * getters and compares the leaf values as strings.
 */
package com.lanvatix.wmutil.datamanagement;

import com.lanvatix.wmutil.general.GeneralUtilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Comparator<T> {
	public static final String CONDITION_NULLS_NOT_EQUAL = "NULLS_NOT_EQUAL";
	public static final String CONDITION_DATE_FORMAT = "DATEFORMAT";
	public static final String SEPARATOR_CONDITIONS = ",";
	private Method[] getMethods;
	private SimpleDateFormat sdf = null;
	private boolean nullsAreEqual = true;

	public Comparator(Class<T> clazz, String fieldPath) throws Exception {
		initializeComparator(clazz, fieldPath);
	}

	private void initializeComparator(Class<T> clazz, String fieldPath) throws Exception {
		String[] pathToTraverse = fieldPath.split("\\.");
		this.getMethods = new Method[pathToTraverse.length];
		Class<?> ownerClass = clazz;
		for (int i = 0; i < pathToTraverse.length; i++) {
			// Conditions are stripped before the getter name is built, and their settings apply to
			// the whole comparator whichever segment carries them.
			Method method =
					ownerClass.getMethod(GeneralUtilities.getGetterMethodNameForField(parseConditionsAndGetFieldName(pathToTraverse[i])));
			this.getMethods[i] = method;
			ownerClass = method.getReturnType();
		}
	}

	public boolean isNullsAreEqual() {
		return nullsAreEqual;
	}

	public String parseConditionsAndGetFieldName(String field) throws Exception {
		if (field.contains("(")) {
			// lastIndexOf keeps nested parentheses, so
			// "date(DATEFORMAT(yyyy-MM-dd),NULLS_NOT_EQUAL)" yields
			// "DATEFORMAT(yyyy-MM-dd),NULLS_NOT_EQUAL".
			String conditionsAsString = field.substring(field.indexOf("(") + 1, field.lastIndexOf(")"));

			// conditions can be multivalued, separated by commas
			// e.g. (DATEFORMAT(yyyy-MM-dd),NULLS_NOT_EQUAL)
			String[] conditions = conditionsAsString.split(SEPARATOR_CONDITIONS);
			for (String condition : conditions) {
				// Condition names match case-insensitively; any other name, e.g. "UPPER", throws
				// below.
				if (condition.equalsIgnoreCase(CONDITION_NULLS_NOT_EQUAL)) {
					this.nullsAreEqual = false;
				}
				else if (condition.toUpperCase().startsWith(CONDITION_DATE_FORMAT)) {
					// conditions are not implemented to handle the case when the condition applies
					// to an object inside an array e.g.
					// parent.children(DATEFORMAT(yyyy-MM-dd)).childField
					String dateFormat =
							condition.substring(condition.indexOf("(") + 1, condition.lastIndexOf(")"));
					this.sdf = new SimpleDateFormat(dateFormat);
				}
				else {
					throw new Exception("Field " + field + " contains condition " + condition +
							" which is not supported");
				}
			}

			// field from which the condition was parsed from
			field = field.substring(0, field.indexOf("("));
		}
		return field;
	}

	public boolean equals(Object obj1, Object obj2) throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		Object childObject1 = obj1;
		Object childObject2 = obj2;
		for (Method method : this.getMethods) {
			// a null part of the path compares as a null value
			childObject1 = childObject1 == null ? null : method.invoke(childObject1);
			childObject2 = childObject2 == null ? null : method.invoke(childObject2);
		}

		// if condition was specified for field comparision use it to interpret the scalar data.
		if (this.sdf == null && (childObject1 instanceof Calendar || childObject1 instanceof Date)) {
			// Without a pattern, dates must be equal objects; with "yyyy-MM-dd", two Date values
			// on the same day at different times format to the same text and match.
			return childObject1.equals(childObject2);
		}
		else if (childObject1 instanceof Calendar) {
			// Only the first value's type picks the formatting branch; the second value is cast to
			// that same type.
			childObject1 = sdf.format(((Calendar) childObject1).getTime());
			childObject2 = childObject2 == null ? null : sdf.format(((Calendar) childObject2).getTime());
		}
		else if (childObject1 instanceof Date) {
			childObject1 = sdf.format((Date) childObject1);
			childObject2 = childObject2 == null ? null : sdf.format((Date) childObject2);
		}

		// Perform comparision
		if (childObject1 == null && childObject2 == null) {
			if (this.nullsAreEqual) {
				return true;
			}
		}
		else if (String.valueOf(childObject1).equals(String.valueOf(childObject2))) {
			return true;
		}
		// Two nulls with NULLS_NOT_EQUAL set fall through to here.
		return false;
	}
}
