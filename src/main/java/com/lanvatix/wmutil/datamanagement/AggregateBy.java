/*
 * Merges objects that agree on a set of key fields, combining their aggregate fields into the
 * first match and dropping the later ones. Both constructors, one reading XML attributes and one
 * taking plain strings, split the comma lists into key fields and aggregate fields. A dotted level
 * such as "orders.lines" makes aggregateBy descend through getters to the child arrays, merge
 * there, and write each merged array back on its parent. Comparators and Aggregators are built by
 * reflection on first use and cached per field string.
 */
package com.lanvatix.wmutil.datamanagement;

import com.lanvatix.wmutil.general.GeneralUtilities;
import com.lanvatix.wmutil.xml.XmlHandler;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.ArrayUtils;
import org.w3c.dom.Node;

public class AggregateBy<E> {
	public static final String XML_NODE_AGGREGATE_BY = "AggregateBy";
	public static final String XML_AGGREGATE_BY_ATTRIBUTE_AGGREGATE_BY_FIELDS = "AggregateByFields";
	public static final String XML_AGGREGATE_BY_ATTRIBUTE_AGGREGATE_FIELDS = "aggregateOnFields";
	public static final String XML_AGGREGATE_BY_LEVEL = "level";
	private String[] aggregateByFields;
	private String[] aggregateFields;
	private String level;
	private Class<E> clazz;
	private HashMap<String, Comparator<E>> comparatorsMap = new HashMap<String, Comparator<E>>();
	private HashMap<String, Aggregator<E>> aggregatorsMap = new HashMap<String, Aggregator<E>>();

	public AggregateBy(Node aggregateByNode, Class<E> clazz) throws XPathExpressionException {
		String aggregateByFieldsWithComma = 
				XmlHandler.getNodeValue(aggregateByNode, "@" + XML_AGGREGATE_BY_ATTRIBUTE_AGGREGATE_BY_FIELDS);
		String aggregateFieldsWithComma = 
				XmlHandler.getNodeValue(aggregateByNode, "@" + XML_AGGREGATE_BY_ATTRIBUTE_AGGREGATE_FIELDS);
		String level = XmlHandler.getNodeValue(aggregateByNode, "@" + XML_AGGREGATE_BY_LEVEL);
		initializeAggregateBy(clazz, aggregateByFieldsWithComma, aggregateFieldsWithComma, level);
	}

	public AggregateBy(Class<E> clazz, String aggregateByFieldsWithComma, String aggregateFieldsWithComma,
			String level) {
		initializeAggregateBy(clazz, aggregateByFieldsWithComma, aggregateFieldsWithComma, level);
	}

	private void initializeAggregateBy(Class<E> clazz, String aggregateByFieldsWithComma, String aggregateFieldsWithComma, String level) {
		this.clazz = clazz;
		// a comma followed by a ')' before any '(' separates the conditions of one field, not two fields
		this.aggregateByFields = aggregateByFieldsWithComma.split(",(?![^(]*\\))");
		// Aggregate fields are split on every comma; an entry may end in a parenthesised separator
		// that Aggregator uses when joining strings.
		this.aggregateFields = aggregateFieldsWithComma.split(",");
		this.level = level;
	}

	public String[] getAggregateByFields() {
		return aggregateByFields;
	}

	public void setAggregateByFields(String[] aggregateByFields) {
		this.aggregateByFields = aggregateByFields;
	}

	public String[] getAggregateFields() {
		return aggregateFields;
	}

	public void setAggregateFields(String[] aggregateFields) {
		this.aggregateFields = aggregateFields;
	}

	public Object[] aggregateBy(Object[] objects) throws Exception {
		String[] levelList;
		// A null or empty level yields a one-entry list, which the two-argument aggregateBy treats
		// as flat, so the given objects themselves are merged.
		if (this.level != null && !this.level.equals("")) {
			levelList = this.level.split("\\.");
		}
		else {
			levelList = new String[1];
			levelList[0] = this.level;
		}
		return aggregateBy(objects, levelList);
	}

	/**
	 * @param objects
	 *            The current set of objects to be aggregated.
	 * @param levelList
	 *            the List of levels from high level to low level.
	 * @throws Exception
	 */
	public Object[] aggregateBy(Object[] objects, String[] levelList) throws Exception {
		// With fewer than two levels there is nothing to descend into; levelList[0] names the
		// current objects and levelList[1] their child property.
		if (objects == null || levelList == null || levelList.length < 2) {
			return aggregateByFlat(objects);
		}
		for (int i = 0; i < objects.length; i++) {
			Object[] children = (Object[]) getObjectByName(levelList[1], objects[i]);
			if (levelList.length == 2) {
				children = aggregateByFlat(children);
			}
			else {
				// Dropping the first level makes the child property the new current level, e.g.
				// ["a","b","c"] becomes ["b","c"] for the children.
				children = aggregateBy(children, ArrayUtils.remove(levelList, 0));
			}
			// The merged array is a new array, so it has to be stored back through the parent's
			// field.
			GeneralUtilities.setFieldValueByReflection(objects[i], levelList[1], children);
		}
		return objects;
	}

	private Object getObjectByName(String childName, Object object) throws Exception {
		// Builds a JavaBean getter name, e.g. "lines" becomes getLines; the getter must be public
		// and take no arguments.
		String methodName = "get" + Character.toUpperCase(childName.charAt(0)) + childName.substring(1);
		Method method = object.getClass().getMethod(methodName);
		return method.invoke(object);
	}

	/**
	 * @param objects
	 *            The objects to be aggregated. All objects passed to it must be of same type.
	 * @return Aggregated set of objects.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private Object[] aggregateByFlat(Object[] objects) throws Exception {
		if (objects == null) {
			return null;
		}
		// Each pair is compared field by field; the first mismatch breaks out, and a full match
		// merges objects[j] into objects[i] and removes objects[j].
		for (int i = 0; i < objects.length - 1; i++) {
			for (int j = i + 1; j < objects.length; j++) {
				for (int k = 0; k < this.aggregateByFields.length; k++) {
					Comparator<E> comparator = getComparator(this.aggregateByFields[k]);
					if (!comparator.equals(objects[i], objects[j])) {
						break;
					}
					else if (k == this.aggregateByFields.length - 1) {
						for (int l = 0; l < this.aggregateFields.length; l++) {
							Aggregator<E> aggregator = getAggregator(this.aggregateFields[l]);
							aggregator.aggregate(objects[i], objects[j]);
						}
						objects = ArrayUtils.remove(objects, j);
						// ArrayUtils.remove returns a shorter array, so j steps back to examine
						// the element that shifted into slot j; e.g. [A1,B,A2] with A1 matching A2
						// merges A2 into A1 and leaves [A1,B], keeping first-occurrence order.
						j--;
					}
				}
			}
		}
		return objects;
	}

	private Comparator<E> getComparator(String field) throws Exception {
		// Keyed by the raw field string, so the same field with different conditions gets its own
		// Comparator.
		Comparator<E> comparator = this.comparatorsMap.get(field);
		if (comparator == null) {
			comparator = new Comparator<E>(this.clazz, field);
			this.comparatorsMap.put(field, comparator);
		}
		return comparator;
	}

	private Aggregator<E> getAggregator(String field) throws Exception {
		Aggregator<E> aggregator = this.aggregatorsMap.get(field);
		if (aggregator == null) {
			aggregator = new Aggregator<E>(this.clazz, field);
			this.aggregatorsMap.put(field, aggregator);
		}
		return aggregator;
	}

	@Override
	public String toString() {
		return "AggregateBy [aggregateByFields=" + Arrays.toString(aggregateByFields) + ", aggregateFields=" +
				Arrays.toString(aggregateFields) + ", clazz=" + clazz + ", comparatorsMap=" + comparatorsMap +
				", aggregatorsMap=" + aggregatorsMap + "]";
	}

}
