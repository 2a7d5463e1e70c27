/*
 * Splits child collections of entity objects into groups keyed by a resolved expression, and
 * multiplies each parent to match. process reads the dotted level path and groupBy walks it from
 * the top. At the last step, groupByFlat resolves the key expression for each child through
 * ConfigValueParser, buckets the children by the resolved string, and turns each bucket into a
 * typed array. Each bucket is attached to its own serialized copy of the parent, so one parent
 * whose children fall into three key groups yields three parents. The parser context map and the
 * optional database connection are instance state shared across these calls.
 */
package com.lanvatix.wmutil.datamanagement;

import com.lanvatix.wmutil.ApplicationConfiguration;
import com.lanvatix.wmutil.general.GeneralUtilities;
import com.lanvatix.wmutil.log.WMLoggers;
import com.lanvatix.wmutil.xml.XmlHandler;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.w3c.dom.Node;

import lanvatix.parser.ConfigValueParser;

public class GroupBy implements DataManagement {

	public static final String XML_NODE_GROUP_BY = "GroupBy";
	public static final String XML_ATTRIBUTE_LEVEL = "level";
	public static final String XML_ATTRIBUTE_KEY = "key";

	static {
		WMLoggers.createLogger(ApplicationConfiguration.LOGGER_NAME);
	}

	private String key;
	private String level;
	private String lookupPattern;
	private String lookupDirectory;
	private String timezone;
	private Connection connection;
	/**
	 * Lives as long as the instance and is never cleared, so entries put by groupBy for the parent
	 * and by groupByFlat for each child stay visible to later key resolutions.
	 */
	private HashMap<String, Object> configValueParserContext = new HashMap<String, Object>();

	public GroupBy(Node groupByNode, String lookupPattern, String lookupDirectory, String timezone)
			throws XPathExpressionException {

		// level must be a dotted path such as Doctor.Number for groupBy to accept it.
		key = XmlHandler.getNodeValue(groupByNode, "@" + XML_ATTRIBUTE_KEY);
		level = XmlHandler.getNodeValue(groupByNode, "@" + XML_ATTRIBUTE_LEVEL);
		initializeGroupBy(lookupPattern, lookupDirectory, timezone);
	}

	public GroupBy(String key, String level, String lookupPattern, String lookupDirectory, String timezone) {

		this.key = key;
		this.level = level;
		initializeGroupBy(lookupPattern, lookupDirectory, timezone);
	}

	private void initializeGroupBy(String lookupPattern, String lookupDirectory, String timezone) {

		this.lookupPattern = lookupPattern;
		this.lookupDirectory = lookupDirectory;
		this.timezone = timezone;
	}

	public ArrayList<Object> groupByFlat(Object[] objects) throws Exception {

		HashMap<String, Object> cvpMap = new HashMap<String, Object>();
		// Uses a fresh context and passes the whole level string as the name the key expression
		// sees each object under, so no parent is available to the expression.
		return groupByFlat(objects, cvpMap, level);
	}

	// Group by will only apply to parent of the bottom-most level
	// Thus, if provided Doctor.Number with key like based on @firstName and @pageInfo
	// the output will be
	// [
	// {firstName: John, pageInfo: 2, Doctor: {Number: []}},
	// {firstName: John, pageInfo: 3, Doctor: {Number: []}}
	// ]
	private ArrayList<Object> groupByFlat(Object[] objects, HashMap<String, Object> cvpMap, String objectKeyword)
			throws Exception {

		if (objects == null) {
			throw new Exception("groupBy was called with null objects.");
		}

		HashMap<String, ArrayList<Object>> groupsMap = new HashMap<String, ArrayList<Object>>();

		//
		// Separate out all entities by substituted key
		//
		for (int i = 0; i < objects.length; i++) {
			// Overwrites the same map entry for each object; the loop index is also passed to the
			// parser, so resolved keys may depend on position.
			cvpMap.put(objectKeyword, objects[i]);
			String resolvedKey = ConfigValueParser.parse(key, cvpMap, i, lookupPattern, lookupDirectory,
					timezone, connection);
			ArrayList<Object> group = groupsMap.get(resolvedKey);
			if (group == null) {
				// A null resolved key is a valid HashMap key and forms its own group.
				groupsMap.put(resolvedKey, new ArrayList<Object>(Arrays.asList(objects[i])));
			}
			else {
				group.add(objects[i]);
			}
		}

		//
		// Aggregate all entities into arrays
		//
		ArrayList<Object> finalGroups = new ArrayList<Object>();
		if (objects.length == 0) {
			return finalGroups;
		}
		// HashMap iteration means group order is not the order in which keys first appeared.
		for (String groupKey : groupsMap.keySet()) {
			// Every group array takes the runtime class of the first input object as its element
			// type, e.g. Number[] when objects[0] is a Number.
			finalGroups.add(GeneralUtilities.arrayListToArray(groupsMap.get(groupKey), objects[0].getClass()));
		}

		return finalGroups;
	}

	// Wrapper method which starts the grouping
	// Only the highest level is returned
	public Object groupBy(Object[] objects) throws Exception {

		// e.g. "Doctor.Number" splits to [Doctor, Number]; a level with no dot is rejected.
		String[] levelList = level.split("\\.");
		if (levelList.length > 1) {
			return groupBy(objects, levelList);
		}
		else {
			throw new Exception("Group by can't be applied to the highest level of the entity.");
		}
	}

	// levelList - [ Doctor, Number ]
	// Result - [ {firstName: John, pageInfo: 2, Doctor: {Number: []}} ]
	public Object groupBy(Object[] objects, String[] levelList) throws Exception {

		if (objects == null) {
			throw new Exception("groupBy: Received a null objects array");
		}

		if (objects.length == 0) {
			// An empty array is returned as is, not copied.
			return objects;
		}

		ArrayList<Object> results = new ArrayList<Object>();
		for (int i = 0; i < objects.length; i++) {
			// Exposes the current parent to key expressions under the first level name.
			configValueParserContext.put(levelList[0], objects[i]);

			// Get the child objects with list of values to groupBy
			Object[] children = (Object[]) GeneralUtilities.getObjectByName(levelList[1], objects[i]);

			if (levelList.length > 2) {
				children = (Object[]) groupBy(children, ArrayUtils.remove(levelList, 0));
				GeneralUtilities.setFieldValueByReflection(objects[i], levelList[1], children);
				results.add(objects[i]);
			}
			else {
				ArrayList<Object> childGroups = groupByFlat(children, configValueParserContext, levelList[1]);
				if (childGroups.isEmpty()) {
					// a parent with no children has no group to be copied for, and is kept as it is
					results.add(objects[i]);
				}

				//
				// Clone the parent object once per group and attach the group to the clone
				//
				for (int j = 0; j < childGroups.size(); j++) {
					// Each group needs its own deep copy of the parent, which must be
					// Serializable; the setter then replaces the child array on that copy only.
					Object clone = SerializationUtils.clone((Serializable) objects[i]);
					GeneralUtilities.setFieldValueByReflection(clone, levelList[1], childGroups.get(j));
					results.add(clone);
				}
			}
		}

		// The result array's element type is the runtime class of the first parent.
		return GeneralUtilities.arrayListToArray(results, objects[0].getClass());
	}

	@Override
	public Object[] process(Object[] objects) throws Exception {

		return (Object[]) groupBy(objects);
	}

	@Override
	public Object[] process(Object[] objects, Connection connection) throws Exception {

		// The connection is held only for this call so that ConfigValueParser can use it, then
		// cleared.
		this.connection = connection;
		Object[] result = process(objects);
		this.connection = null;
		return result;
	}
}
