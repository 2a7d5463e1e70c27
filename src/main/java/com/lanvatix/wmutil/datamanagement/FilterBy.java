package com.lanvatix.wmutil.datamanagement;

import com.lanvatix.wmutil.ApplicationConfiguration;
import com.lanvatix.wmutil.log.WMLoggers;
import com.lanvatix.wmutil.xml.XmlHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.HashMap;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.ArrayUtils;
import org.w3c.dom.Node;

import lanvatix.parser.ConfigValueParser;

/**
 * FilterBy removes the entities for which the exclude condition evaluates to true.
 *
 */
public class FilterBy implements DataManagement {
    public static final String XML_NODE_FILTER_BY = "FilterBy"; // The textual string of the 'FilterBy' tag.
    public final String XML_FILTER_BY_ATTRIBUTE_EXCLUDE = "exclude"; // The attribute name which should be stored in the 'exclude' field.
    public final String XML_FILTER_BY_ATTRIBUTE_CASCADE = "cascade"; // The attribute name which should be stored in the 'cascade' field.
    public final String XML_FILTER_BY_ATTRIBUTE_LEVEL = "level";

    static {
        WMLoggers.createLogger(ApplicationConfiguration.LOGGER_NAME);
    }

    private String exclude; // This contain the string value for the 'exclude' field, it must be result is Boolean.
    private String lookupPattern;
    private String lookupDirectory;
    private String timezone;
    private Connection connection;
    private String level; // The level on which the child objects are in their parent.
    private boolean cascade = false; // Specify if the removing of all children will make their parent removed or not or 'false' by default

    private HashMap<String, Object> configValueParserContext = new HashMap<String, Object>(1);

    /**
     * FilterBy Constructor.
     *
     * @param filterByNode     Node to construct the filterBy, from the configuration file.
     * @param lookupPattern    Lookup pattern of external functions
     * @param lookupDirectory  Directory of external File or Cache db file
     * @param timezone         Abbreviation of the time zone
     * @throws XPathExpressionException
     */
    public FilterBy(Node filterByNode, String lookupPattern, String lookupDirectory, String timezone) throws XPathExpressionException {
        this.exclude = XmlHandler.getNodeValue(filterByNode, "@" + XML_FILTER_BY_ATTRIBUTE_EXCLUDE);
        this.level = XmlHandler.getNodeValue(filterByNode, "@" + XML_FILTER_BY_ATTRIBUTE_LEVEL);
        String cascadeValue = XmlHandler.getNodeValue(filterByNode, "@" + XML_FILTER_BY_ATTRIBUTE_CASCADE);
        if (cascadeValue != null && !cascadeValue.equals("")) {
            this.cascade = Boolean.parseBoolean(cascadeValue);
        }
        initializeFilterBy(lookupPattern, lookupDirectory, timezone);
    }

    /**
     * FilterBy Constructor
     * @param exclude condition in cvp to exclude object
     * @param lookupPattern  Lookup pattern of external functions
     * @param lookupDirectory  Directory of external File or Cache db file
     * @param timezone  Abbreviation of the time zone
     * @param connection  Not used
     */
    public FilterBy(String exclude, String lookupPattern, String lookupDirectory, String timezone, Connection connection) {
        this.exclude = exclude;
        initializeFilterBy(lookupPattern, lookupDirectory, timezone);
    }

    /**
     * FilterBy Constructor
     * @param exclude condition in cvp to exclude object
     * @param lookupPattern  Lookup pattern of external functions
     * @param lookupDirectory  Directory of external File or Cache db file
     * @param timezone  Abbreviation of the time zone
     * @param connection  Not used
     * @param cascade whether the exclusion of the object cascades
     */
    public FilterBy(String exclude, String lookupPattern, String lookupDirectory, String timezone, Connection connection, String cascade) {
        this.exclude = exclude;
        this.cascade = Boolean.parseBoolean(cascade);
        initializeFilterBy(lookupPattern, lookupDirectory, timezone);
    }

    /**
     * Initialize a new filter by object.
     *
     * @param lookupPattern  Lookup pattern of external functions
     * @param lookupDirectory  Directory of external File or Cache db file
     * @param timezone  Abbreviation of the time zone
     */
    private void initializeFilterBy(String lookupPattern, String lookupDirectory, String timezone) {
        this.lookupPattern = lookupPattern;
        this.lookupDirectory = lookupDirectory;
        this.timezone = timezone;
    }

    /**
     * Removes the passed objects for which the exclude condition is true.
     *
     * @param objects        The objects to be filtered.
     * @param objectsKeyword Keyword to reference to objects in the CVP
     * @return Array of objects after filtering.
     * @throws Exception
     */
    public Object[] filterByFlat(Object[] objects, String objectsKeyword) throws Exception {
        if (objects == null) {
            throw new Exception("filterBy: Received a null objects array");
        }

        for (int i = 0; i < objects.length; i++) {
            this.configValueParserContext.put(objectsKeyword, objects[i]);
            String value = ConfigValueParser.parse(this.exclude, this.configValueParserContext, i, this.lookupPattern, this.lookupDirectory, this.timezone, this.connection);
            if (value.equalsIgnoreCase("true")) {
                WMLoggers.log.debug("Removing element: " + objects[i]);
                objects = ArrayUtils.remove(objects, i);
                i--;
            } // End of if (value.equalsIgnoreCase("true"))
        } // End of For
        return objects;
    }

    /**
     * This function will accept the objects and use cvp to parse the exclusion key.
     * If the result of cvp is true then it will exclude the object
     * otherwise it will skip it.
     *
     * @param objects The objects to be filtered.
     * @param level   Keyword to reference to objects in the CVP
     * @return A new array of filtered objects.
     * @throws Exception
     */
    public Object[] filterBy(Object[] objects, String level, Connection connection) throws Exception {
        this.connection = connection;
        Object[] result = filterBy(objects, level);
        this.connection = null;
        return result;
    }

    public Object[] filterBy(Object[] objects, String level) throws Exception {
        String[] levelList = level.split("\\.");
        if (levelList.length > 1) {
            return this.filterBy(objects, levelList);
        } // End of if (levelList.length > 1)
        else {
            return this.filterByFlat(objects, level);
        }
    } // End of method filterBy

    public Object[] filterBy(Object[] objects, String[] levelList) throws Exception {

        if (objects == null) {
            throw new Exception("filterBy: Received a null objects array");
        }

        for (int i = 0; i < objects.length; i++) {
            this.configValueParserContext.put(levelList[0], objects[i]);
            // Put the value of the object in the cvp of excluding work item by 'EXCLUDE' attribute
            Object[] children = (Object[]) this.getObjectByName(levelList[1], objects[i]);
            if (levelList.length > 2) {
                children = this.filterBy(children, ArrayUtils.remove(levelList, 0));
            } else {
                for (int j = 0; j < children.length; j++) {
                    this.configValueParserContext.put(levelList[1], children[j]);
                    String ret = ConfigValueParser.parse(this.exclude, this.configValueParserContext, j, this.lookupPattern, this.lookupDirectory, this.timezone, this.connection);
                    if (ret.equalsIgnoreCase("true")) {
                        WMLoggers.log.debug("Removing element: " + children[j]);
                        children = ArrayUtils.remove(children, j);
                        j--;
                    } // End of if (ret.equalsIgnoreCase("true"))
                }
            }
            if (children.length == 0 && this.cascade) {
                objects = ArrayUtils.remove(objects, i);
                i--;
            } else {
                setFieldValueByReflection(objects[i], levelList[1], children);
            }
        } // End of For

        return objects;
    } // End for filterBy

    /**
     * Set the value to the field using java reflection.
     *
     * @param object    Objects to put the value in.
     * @param fieldName Name o the field to add to it.
     * @param value     Value to set.
     * @throws Exception
     */
    public static void setFieldValueByReflection(Object object, String fieldName, Object value) throws Exception {

        String methodName = "set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);

        Field field = object.getClass().getDeclaredField(fieldName);

        Class<?> clazz = field.getType();

        if ((value != null) && (value instanceof String) && (!clazz.getName().equals(String.class.getName())))
            if ("".equals(value))
                value = null;
            else if (clazz.getName().equals(Double.class.getName()) || clazz.getName().equals(double.class.getName()))
                value = Double.parseDouble((String) value);
            else if (clazz.getName().equals(Long.class.getName()) || clazz.getName().equals(long.class.getName()))
                value = Long.parseLong((String) value);
            else if (clazz.getName().equals(Boolean.class.getName()) || clazz.getName().equals(boolean.class.getName()))
                value = Boolean.parseBoolean((String) value);
            else if (clazz.getName().equals(Integer.class.getName()) || clazz.getName().equals(int.class.getName()))
                value = Integer.parseInt((String) value);
            else if (clazz.getName().equals(Float.class.getName()) || clazz.getName().equals(float.class.getName()))
                value = Float.parseFloat((String) value);

        Method method = null;
        if (value instanceof String) {
            method = object.getClass().getMethod(methodName, String.class);
        } else {
            method = object.getClass().getMethod(methodName, clazz);
        }

        method.invoke(object, value);
    }

    /**
     * Get object by name
     *
     * @param childName Name of the property whose getter is invoked.
     * @param object   Object to get from it.
     * @return get the method value of the field.
     * @throws Exception
     */
    private Object getObjectByName(String childName, Object object) throws Exception {
        String methodName = "get" + Character.toUpperCase(childName.charAt(0)) + childName.substring(1);

        Method method = object.getClass().getMethod(methodName);

        return method.invoke(object);
    }

    @Override
    public Object[] process(Object[] entities) throws Exception {
        return this.filterBy(entities, this.level);
    }

    @Override
    public Object[] process(Object[] entities, Connection connection) throws Exception {
        this.connection = connection;
        Object[] result = process(entities);
        this.connection = null;
        return result;
    }

}
