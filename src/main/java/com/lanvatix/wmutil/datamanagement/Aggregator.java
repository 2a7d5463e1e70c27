/*
 * Combines one field of a second object into the same field of a first object. The constructor
 * turns a dotted path into one getter per segment plus the leaf's declared field and setter.
 * aggregate walks both objects down those getters, then concatenates arrays, joins strings with a
 * separator, or adds numbers through addNumbers, and writes the result on the first object's leaf
 * owner.
 */
package com.lanvatix.wmutil.datamanagement;

import com.lanvatix.wmutil.general.GeneralUtilities;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.commons.lang3.ArrayUtils;

public class Aggregator<T> {
	private Method[] getMethods;
	private Method setMethod;
	private Field fieldToAggregate;
	private String stringAggregateSeparator = ",";

	public Aggregator(Class<T> clazz, String fieldPath) throws Exception {
		initializeAggregator(clazz, fieldPath);
	}

	private void initializeAggregator(Class<T> clazz, String fieldPath) throws Exception {
		if (fieldPath.contains("(")) {
			// Takes the text between the first "(" and the first ")", e.g. "names(|)" gives
			// separator "|" and path "names".
			stringAggregateSeparator = fieldPath.substring(fieldPath.indexOf("(") + 1, fieldPath.indexOf(")"));
			fieldPath = fieldPath.substring(0, fieldPath.indexOf("("));
		}
		String[] pathToTraverse = fieldPath.split("\\.");
		this.getMethods = new Method[pathToTraverse.length];
		Class<?> ownerClass = clazz;
		for (int i = 0; i < pathToTraverse.length; i++) {
			Method getMethod = ownerClass.getMethod(GeneralUtilities.getGetterMethodNameForField(pathToTraverse[i]));
			this.getMethods[i] = getMethod;
			if (i == pathToTraverse.length - 1) {
				// getDeclaredField looks only in the owner class itself, so the leaf must be
				// declared there rather than inherited; the setter's parameter type must equal the
				// field's type.
				fieldToAggregate = ownerClass.getDeclaredField(pathToTraverse[i]);
				setMethod = ownerClass.getMethod(GeneralUtilities.getSetterMethodNameForField(pathToTraverse[i]),
						fieldToAggregate.getType());
			}
			// The next segment is looked up on this getter's declared return type, not on runtime
			// values.
			ownerClass = getMethod.getReturnType();
		}
	}

	public void aggregate(Object obj1, Object obj2) throws Exception {
		Object childObject1 = obj1;
		Object parentObject = obj1;
		Object childObject2 = obj2;
		for (int i = 0; i < this.getMethods.length; i++) {
			Method method = this.getMethods[i];
			// For "customer.total" the second-to-last getter's result on obj1, its customer,
			// receives the setter call; for a one-segment path the owner stays obj1.
			if (this.getMethods.length > 1 && i == this.getMethods.length - 2) {
				parentObject = method.invoke(childObject1);
			}
			childObject1 = method.invoke(childObject1);
			childObject2 = method.invoke(childObject2);
		}

		if (fieldToAggregate.getType().isArray()) {
			for (int i = 0; i < Array.getLength(childObject2); i++) {
				// Each element of obj2's array is appended, in order, to a new copy of obj1's
				// array.
				childObject1 = ArrayUtils.add((Object[]) childObject1, Array.get(childObject2, i));
			}
			setMethod.invoke(parentObject, childObject1);
		}
		else if (fieldToAggregate.getType().equals(String.class)) {
			// Java string concatenation writes a null value as the text "null".
			childObject1 = childObject1 + this.stringAggregateSeparator + childObject2;
			setMethod.invoke(parentObject, childObject1);
		}
		else if (Number.class.isAssignableFrom(fieldToAggregate.getType()) || GeneralUtilities.isPrimitiveNumber(fieldToAggregate.getType())) {
			Number numberFromFirstObject = (Number)childObject1;
			Number numberFromSecondObject = (Number)childObject2;	
			numberFromFirstObject = addNumbers(numberFromFirstObject, numberFromSecondObject);
			setMethod.invoke(parentObject, numberFromFirstObject);
		}		
		else {
			throw new Exception("Aggregate type '" + fieldToAggregate.getType().toString() + "' is not supported.");
		}
	}

	public Number addNumbers(Number firstNumber, Number secondNumber) {
		// A null operand yields the other operand unchanged; two nulls give null.
		if (firstNumber == null && secondNumber == null) {
			return null;
		}
		else if (firstNumber == null && secondNumber != null) {
			return secondNumber;
		}
		else if (firstNumber != null && secondNumber == null) {
			return firstNumber;
		}		
		else if (firstNumber instanceof Double || secondNumber instanceof Double) {
			return new Double(firstNumber.doubleValue() + secondNumber.doubleValue());
		}
		else if (firstNumber instanceof Float|| secondNumber instanceof Float) {
			return new Float(firstNumber.floatValue() + secondNumber.floatValue());
		}
		else if (firstNumber instanceof Long|| secondNumber instanceof Long) {
			return new Long(firstNumber.longValue() + secondNumber.longValue());
		}
		else if (firstNumber instanceof BigDecimal || secondNumber instanceof BigDecimal) {
			return new BigDecimal(firstNumber.toString()).add(new BigDecimal(secondNumber.toString()));
		}
		else if (firstNumber instanceof BigInteger || secondNumber instanceof BigInteger) {
			return new BigInteger(firstNumber.toString()).add(new BigInteger(secondNumber.toString()));
		}
		else if (firstNumber instanceof Short && secondNumber instanceof Short) {
			// The narrowing cast wraps, so Short 32767 plus Short 1 gives -32768.
			return Short.valueOf((short) (firstNumber.shortValue() + secondNumber.shortValue()));
		}
		else if (firstNumber instanceof Byte && secondNumber instanceof Byte) {
			return Byte.valueOf((byte) (firstNumber.byteValue() + secondNumber.byteValue()));
		}
		else {
			// neither number is a Double, Float, Long, BigDecimal, BigInteger, or two Shorts or Bytes
			return new Integer(firstNumber.intValue() + secondNumber.intValue());
		}
	}
}
