package com.lanvatix.wmutil.datamanagement;

import com.lanvatix.wmutil.ApplicationConfiguration;
import com.lanvatix.wmutil.general.GeneralUtilities;
import com.lanvatix.wmutil.log.WMLoggers;
import com.lanvatix.wmutil.xml.XmlHandler;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import lanvatix.parser.ConfigValueParser;

/**
 * Replaces each object that meets the configured condition with a number of clones, setting the field values
 * configured under ClonedObject1, ClonedObject2, ... on the respective clone.
 */

public class CloneBy implements DataManagement {
	public static final String XML_NODE_CLONE_BY = "CloneBy";
	public static final String XML_ATTRIBUTE_CONDITION = "condition";
	public static final String XML_ATTRIBUTE_NUMBEROFCLONES = "NumberOfClones";
	public static final String XML_ATTRIBUTE_LEVEL = "level";
	private String condition;
	private String level;
	private int numberOfClones;
	private ArrayList<HashMap<String, String>> objectFields = new ArrayList<>();
	private String lookupPattern;
	private String lookupDirectory;
	private String timezone;
	private Connection connection;
	private HashMap<String, Object> configValueParserContext = new HashMap<>();

	static {
		WMLoggers.createLogger(ApplicationConfiguration.LOGGER_NAME);
	}

	public CloneBy(Node cloneByNode, String lookupPattern, String lookupDirectory, String timezone)
			throws XPathExpressionException {
		this.condition = XmlHandler.getNodeValue(cloneByNode, "@" + XML_ATTRIBUTE_CONDITION);
		this.level = XmlHandler.getNodeValue(cloneByNode, "@" + XML_ATTRIBUTE_LEVEL);
		String numberOfClonesString = XmlHandler.getNodeValue(cloneByNode, "@" + XML_ATTRIBUTE_NUMBEROFCLONES);
		if (numberOfClonesString == null || numberOfClonesString.equals("")) {
			this.numberOfClones = 2; // default value for number of clones
		}
		else {
			this.numberOfClones = Integer.parseInt(numberOfClonesString);
		}
		this.lookupPattern = lookupPattern;
		this.lookupDirectory = lookupDirectory;
		this.timezone = timezone;
		for (int i = 0; i < this.numberOfClones; i++) {

			HashMap<String, String> objectFieldsMap = new HashMap<>();
			NodeList objectFieldsNodes = XmlHandler.getNodeList(cloneByNode, "ClonedObject" + (i + 1) + "/Field");

			if (objectFieldsNodes != null) {
				for (int j = 0; j < objectFieldsNodes.getLength(); j++) {
					String fieldName = objectFieldsNodes.item(j).getAttributes().getNamedItem("name").getTextContent();
					String fieldValue = objectFieldsNodes.item(j).getAttributes().getNamedItem("value").getTextContent();
					objectFieldsMap.put(fieldName, fieldValue);
				}
			}
			// objectFields holds the field names and the values to set on them for each clone defined in cloneBy
			this.objectFields.add(objectFieldsMap);
		}
	}

	/**
	 * Clones each object that meets the condition, using the configured level as the object keyword.
	 * 
	 * @param objects
	 * @return Object[] holding the clones and the objects that were not cloned
	 */
	private Object[] cloneByFlat(Object[] objects) throws Exception {
		HashMap<String, Object> cvpMap = new HashMap<>();
		return cloneByFlat(objects, cvpMap, this.level);
	}

	/**
	 * Builds an ArrayList with the clones of each object that meets the condition (or the object itself otherwise)
	 * and converts it to an array of the objects' type.
	 * 
	 * @param objects
	 * @return Object[] holding the clones and the objects that were not cloned
	 */
	private Object[] cloneByFlat(Object[] objects, HashMap<String, Object> cvpMap, String objectKeyword)
			throws Exception {
		if (objects == null) {
			throw new Exception("clone was called with null objects.");
		}

		ArrayList<Object> results = new ArrayList<>();
		ArrayList<Object> clonesList;
		for (int i = 0; i < objects.length; i++) {

			cvpMap.put(objectKeyword, objects[i]);

			// Determine whether the required conditions to perform the clone are met
			String resolvedCondition = ConfigValueParser.parse(this.condition, cvpMap, i, this.lookupPattern,
					this.lookupDirectory, this.timezone, this.connection);
			if (resolvedCondition.equalsIgnoreCase("true")) {
				// keep a track of the number of new clones
				clonesList = new ArrayList<>();
				// create clones
				for (int c = 0; c < this.numberOfClones; c++) {
					clonesList.add(SerializationUtils.clone((Serializable) objects[i]));
				}
				// set the field values of the clones
				for (int j = 0; j < this.numberOfClones; j++) {
					HashMap<String, String> objectFieldValuesMap = this.objectFields.get(j);

					for (String fieldName : objectFieldValuesMap.keySet()) {
						String resolvedValue = ConfigValueParser.parse(objectFieldValuesMap.get(fieldName), cvpMap, i,
								this.lookupPattern, this.lookupDirectory, this.timezone, this.connection);

						GeneralUtilities.setFieldValueByReflection(clonesList.get(j), fieldName, resolvedValue);

					}
				}
				results.addAll(clonesList);
			}
			else {
				// Just pass the object on if not cloned.
				results.add(objects[i]);
			}
		}
		if (objects.length == 0) {
			return objects;
		}
		else {
			return (Object[]) GeneralUtilities.arrayListToArray(results, objects[0].getClass());
		}
	}

	public Object cloneBy(Object[] objects) throws Exception {
		String[] levelList = this.level.split("\\.");
		if (levelList.length > 1) {
			return cloneBy(objects, levelList);
		}
		else {
			return cloneByFlat(objects);
		}
	}

	/**
	 * @param objects
	 *            Group down to the first level in levelList and call cloneByFlat on that level.
	 * @param levelList
	 *            List of levels from highest to lowest.
	 * @return Constructed object array.
	 * @throws Exception
	 */
	public Object cloneBy(Object[] objects, String[] levelList) throws Exception {
		if (objects == null) {
			throw new Exception("groupBy: Received a null objects array");
		}
		else if (objects.length == 0) {
			return objects;
		}

		for (int i = 0; i < objects.length; i++) {

			this.configValueParserContext.put(levelList[0], objects[i]);

			Object[] children = (Object[]) GeneralUtilities.getObjectByName(levelList[1], objects[i]);
			if (levelList.length > 2) {
				children = (Object[]) cloneBy(children, ArrayUtils.remove(levelList, 0));
			}
			else {
				children = cloneByFlat(children, this.configValueParserContext, levelList[1]);
			}
			GeneralUtilities.setFieldValueByReflection(objects[i], levelList[1], children);
		}
		return objects;
	}

	@Override
	public Object[] process(Object[] objects) throws Exception {
		return (Object[]) cloneBy(objects);
	}

	@Override
	public Object[] process(Object[] objects, Connection connection) throws Exception {
		this.connection = connection;
		Object[] result = process(objects);
		this.connection = null;
		return result;
	}
}
