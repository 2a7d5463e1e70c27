package com.lanvatix.wmutil.datamanagement;

import com.lanvatix.wmutil.general.GeneralUtilities;
import com.lanvatix.wmutil.xml.XmlHandler;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.ArrayUtils;
import org.w3c.dom.Node;

import lanvatix.parser.ConfigValueParser;

/**
 * DeepAggregateBy merges the entities after a deep join.
 *
 */
public class DeepAggregateBy implements DataManagement {
    public static final String XML_NODE_AGGREGATE_BY = "AggregateBy";
    public static final String XML_AGGREGATE_BY_ATTRIBUTE_AGGREGATE_BY_KEY = "AggregateByKey";
    public static final String XML_AGGREGATE_BY_ATTRIBUTE_AGGREGATE_FIELDS = "aggregateOnFields";
    public static final String XML_AGGREGATE_BY_LEVEL = "level";
    private static final String KEYWORD_AGGREGATE_PARAMETER_MAX = "MAX";
    private static final String KEYWORD_AGGREGATE_PARAMETER_SUM = "SUM";
    // instance attributes
    private String aggregateByKey;
    private String[] aggregateFields;
    private String level;
    private String lookupPattern;
    private String lookupDirectory;
    private String timezone;
    private Connection connection;

    /**
     * Constructor
     *
     * @param aggregateByNode  Node to construct the aggregateBy, from the configuration file.
     * @param lookupPrefix     Not used
     * @param lookupPattern    Lookup pattern of external functions, also used as the lookup directory
     * @param timezone         Abbreviation of the time zone
     * @throws XPathExpressionException
     */
    public DeepAggregateBy(Node aggregateByNode, String lookupPrefix, String lookupPattern, String timezone)
            throws XPathExpressionException {
        this.lookupPattern = lookupPattern;
        this.lookupDirectory = lookupPattern;
        this.timezone = timezone;
        readConfigFromNode(aggregateByNode);
    }

    /**
     * Constructor
     *
     * @param aggregateByNode Node to construct the aggregateBy, from the configuration file.
     * @throws XPathExpressionException
     */
    public DeepAggregateBy(Node aggregateByNode) throws XPathExpressionException {
        readConfigFromNode(aggregateByNode);
    }

    /**
     * Read the config of aggregate from the node
     *
     * @param aggregateByNode Node to construct the aggregateBy, from the configuration file.
     * @throws XPathExpressionException
     */
    private void readConfigFromNode(Node aggregateByNode) throws XPathExpressionException {

        String aggregateByKey = XmlHandler.getNodeValue(aggregateByNode, "@" + DeepAggregateBy.XML_AGGREGATE_BY_ATTRIBUTE_AGGREGATE_BY_KEY);
        String aggregateFieldsWithComma = XmlHandler.getNodeValue(aggregateByNode, "@" + DeepAggregateBy.XML_AGGREGATE_BY_ATTRIBUTE_AGGREGATE_FIELDS);
        String level = XmlHandler.getNodeValue(aggregateByNode, "@" + DeepAggregateBy.XML_AGGREGATE_BY_LEVEL);

        initializeDeepAggregateBy(aggregateByKey, aggregateFieldsWithComma, level);
    }

    /**
     * Constructor
     *
     * @param aggregateByKey             Field that will be used in deciding this object has the same key of another object.
     * @param aggregateFieldsWithComma   Fields to be aggregated. If the aggregatedByKey of two object is the same the fields in
     *                                   this array will be aggregated and the most top object in the array will be kept.
     * @param level                      Dot separated path of the level to aggregate on
     */
    public DeepAggregateBy(String aggregateByKey, String aggregateFieldsWithComma, String level) {
        initializeDeepAggregateBy(aggregateByKey, aggregateFieldsWithComma, level);
    }

    /**
     * Initialize a new deep aggregate object.
     *
     * @param aggregateByKey             Field that will be used in deciding this object has the same key of another object.
     * @param aggregateFieldsWithComma   Fields to be aggregated. If the aggregatedByKey of two object is the same the fields in
     *                                   this array will be aggregated and the most top object in the array will be kept.
     * @param level                      Dot separated path of the level to aggregate on
     */
    private void initializeDeepAggregateBy(String aggregateByKey, String aggregateFieldsWithComma, String level) {
        this.aggregateByKey = aggregateByKey;
        this.aggregateFields = (aggregateFieldsWithComma != null && !aggregateFieldsWithComma.equals("")) ? aggregateFieldsWithComma.split(",") : new String[0];
        this.level = level;
    }

    public String getAggregateByKey() {
        return aggregateByKey;
    }

    public void setAggregateByKey(String aggregateByKey) {
        this.aggregateByKey = aggregateByKey;
    }

    public String[] getAggregateFields() {
        return aggregateFields;
    }

    public void setAggregateFields(String[] aggregateFields) {
        this.aggregateFields = aggregateFields;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    /**
     * Aggregates similar objects into one object. If a combination of objects have same value in the aggregate by key, one of them kept and others discarded.
     *
     * @param objects        list of objects to aggregate
     * @return Combination of the objects with the mentioned key.
     * @throws Exception
     */
    public Object[] aggregateBy(Object[] objects) throws Exception {
        String[] levelList;
        if (level != null && !level.equals(""))
            levelList = level.split("\\.");
        else
            levelList = new String[]{level};
        return aggregateBy(objects, levelList);
    }

    public Object[] aggregateBy(Object[] objects, String[] levelList) throws Exception {
        if (levelList == null || levelList.length < 2) {
            return this.aggregateByFlat(objects);
        }

        for (int i = 0; i < objects.length; i++) {
            Object[] children = (Object[]) this.getObjectByName(levelList[1], objects[i]);

            if (levelList.length == 2) {
                children = aggregateByFlat(children);
            } else {
                children = aggregateBy(children, ArrayUtils.remove(levelList, 0));
            }

            GeneralUtilities.setFieldValueByReflection(objects[i], levelList[1], children);
        }

        return objects;
    }

    private Object getObjectByName(String childName, Object object) throws Exception {
        String methodName = "get" + Character.toUpperCase(childName.charAt(0)) + childName.substring(1);

        Method method = object.getClass().getMethod(methodName);

        return method.invoke(object);
    }

    /**
     * Aggregates similar objects into one object. If a combination of objects have same value in the aggregate by key, one of them kept and others discarded.
     *
     * @param objects        list of objects to aggregate
     * @return Combination of the objects with the mentioned key.
     * @throws Exception
     */
    private Object[] aggregateByFlat(Object[] objects) throws Exception {
        if (objects == null)
            return null;

        HashMap<String, Object> sourceMap = new HashMap<String, Object>();
        HashMap<String, Object> destinationMap = new HashMap<String, Object>();
        // Loop on all the instances that should be examined for the key duplication

        for (int i = 0; i < objects.length - 1; i++) {
            sourceMap.put("default", objects[i]);
            String sourceKey = ConfigValueParser.parse(this.aggregateByKey, sourceMap, i, lookupPattern, lookupDirectory, timezone, connection);
            // Loop on all the instances after the i'th instance
            for (int j = i + 1; j < objects.length; j++) {
                // Once two objects have the same key.
                destinationMap.put("default", objects[j]);
                String destinationKey = ConfigValueParser.parse(this.aggregateByKey, destinationMap, i, lookupPattern, lookupDirectory, timezone, connection);
                if (destinationKey.equalsIgnoreCase(sourceKey)) {
                    for (int l = 0; l < aggregateFields.length; l++) {
                        objects[i] = this.aggregate(objects[i], objects[j], aggregateFields[l]);
                    }
                    // Remove j'th object from the object array.
                    objects = ArrayUtils.remove(objects, j);
                    j--;
                } // End of if (sourceKey equals destinationKey)
            }
        } // End of For

        return objects;
    } // End of aggregateByFlat

    /**
     * Aggregates input childObject2 to childObject1.
     *
     * @param childObject1                  First object.
     * @param childObject2                  Second object.
     * @param fieldToAggregateName   name of the field to be aggregate
     * @return Combination of the first and second objects.
     * @throws Exception
     */
    public Object aggregate(Object childObject1, Object childObject2, String fieldToAggregateName) throws Exception {
        String aggregateParameter = ",";
        // if there is a parameter for aggregating like SUM or MAX
        if (fieldToAggregateName.contains("(")) {
            aggregateParameter = fieldToAggregateName.substring(fieldToAggregateName.indexOf("(") + 1, fieldToAggregateName.indexOf(")"));
            fieldToAggregateName = fieldToAggregateName.substring(0, fieldToAggregateName.indexOf("("));
        }
        Object objectToAggregate1 = this.getObjectByName(fieldToAggregateName, childObject1);
        Object objectToAggregate2 = this.getObjectByName(fieldToAggregateName, childObject2);

        Field fieldToAggregate = childObject1.getClass().getDeclaredField(fieldToAggregateName);

        // If the field to be aggregated is an array the childObject2 will be added to childObject1.
        if (fieldToAggregate.getType().isArray()) {
            if (aggregateParameter.equals(KEYWORD_AGGREGATE_PARAMETER_MAX) || aggregateParameter.equals(KEYWORD_AGGREGATE_PARAMETER_SUM)) {
                throw new Exception("Invalid configurations, aggregate parameter keyword " + aggregateParameter + " can't be used with field " + fieldToAggregateName + " which is an array");
            }

            if (objectToAggregate2 != null) {
                for (int i = 0; i < Array.getLength(objectToAggregate2); i++) {
                    objectToAggregate1 = ArrayUtils.add((Object[]) objectToAggregate1, Array.get(objectToAggregate2, i));
                }
            }
        }// If field is string the strings will be concatinated to each other.
        else if (fieldToAggregate.getType().getName().equals(String.class.getName())) {
            if (aggregateParameter.equals(KEYWORD_AGGREGATE_PARAMETER_MAX)) {
                throw new Exception("Invalid configurations, aggregate parameter keyword " + aggregateParameter + " can't be used on field " + fieldToAggregateName + " which is of type String");
            }
            if (aggregateParameter.equals(KEYWORD_AGGREGATE_PARAMETER_SUM)) {
                Integer firstInt = readAsInt((String) objectToAggregate1);
                Integer secondInt = readAsInt((String) objectToAggregate2);
                objectToAggregate1 = firstInt + secondInt + "";
            } else {
                objectToAggregate1 = (objectToAggregate1 == null ? "" : objectToAggregate1)
                        + aggregateParameter
                        + (objectToAggregate2 == null ? "" : objectToAggregate2);
            }
        } // End of else if (fieldToAggregate.getType().getName().equals(String.class.getName()))
        else if (Number.class.isAssignableFrom(fieldToAggregate.getType())
                || GeneralUtilities.isPrimitiveNumber(fieldToAggregate.getType())) {
            Number numberFromFirstObject = (Number) objectToAggregate1;
            Number numberFromSecondObject = (Number) objectToAggregate2;
            if (aggregateParameter.equals(KEYWORD_AGGREGATE_PARAMETER_MAX))
                numberFromFirstObject = maxNumbers(numberFromFirstObject, numberFromSecondObject);
            else
                numberFromFirstObject = addNumbers(numberFromFirstObject, numberFromSecondObject);
            objectToAggregate1 = numberFromFirstObject;
        }// End of else if is number
        else if (fieldToAggregate.getType().getName().equals(Date.class.getName())) {
            if (aggregateParameter.equals(KEYWORD_AGGREGATE_PARAMETER_MAX))
                objectToAggregate1 = getMaxDate((Date) objectToAggregate1, (Date) objectToAggregate2);
            else
                throw new Exception("Invalid configurations, unable to use aggregate parameter: " + aggregateParameter + " with field " + fieldToAggregateName + " which is of type Date.");
        }// End of else if field is Date
        else if (fieldToAggregate.getType().getName().equals(Calendar.class.getName())) {
            if (aggregateParameter.equals(KEYWORD_AGGREGATE_PARAMETER_MAX))
                objectToAggregate1 = getMaxCalendar((Calendar) objectToAggregate1, (Calendar) objectToAggregate2);
            else
                throw new Exception("Invalid configurations, unable to use aggregate parameter: " + aggregateParameter + " with field " + fieldToAggregateName + " which is of type Calendar.");
        }// End of else if field is Calendar
        else
            throw new Exception("Aggregate type '" + fieldToAggregate.getType().toString() + "' is not supported.");

        GeneralUtilities.setFieldValueByReflection(childObject1, fieldToAggregateName, objectToAggregate1);

        return childObject1;
    }

    /**
     * Read an integer from a string
     *
     * @param objectToAggregate integer as string
     * @return string converted to integer, zero if string is null or empty
     */
    private Integer readAsInt(String objectToAggregate) {
        if (objectToAggregate == null || objectToAggregate.equals(""))
            return 0;
        return Integer.parseInt(objectToAggregate);
    }

    /**
     * Get the maximum of two Calendars
     *
     * @param cal1  first objects
     * @param cal2  second objects
     * @return Maximum of the calendars, the non-null one if only one is null, null if both are null
     */
    private Calendar getMaxCalendar(Calendar cal1, Calendar cal2) {
        if (cal1 == null && cal2 == null)
            return null;
        if (cal1 == null && cal2 != null)
            return cal2;
        else if (cal1 != null && cal2 == null)
            return cal1;
        return cal1.after(cal2) ? cal1 : cal2;
    }

    /**
     * Get the maximum of two dates
     *
     * @param date1  first objects
     * @param date2  second objects
     * @return Maximum of dates, the non-null one if only one is null, null if both are null
     */
    private Date getMaxDate(Date date1, Date date2) {
        if (date1 == null && date2 == null)
            return null;
        if (date1 == null && date2 != null)
            return date2;
        else if (date1 != null && date2 == null)
            return date1;
        return date1.after(date2) ? date1 : date2;
    }

    /**
     * Add two numbers
     *
     * @param a  first number
     * @param b  second number
     * @return The addition between two numbers
     */
    public Number addNumbers(Number a, Number b) {
        if (a == null && b == null)
            return null;
        else if (a == null && b != null)
            return b;
        else if (a != null && b == null)
            return a;
        if (a instanceof Double || b instanceof Double)
            return new Double(a.doubleValue() + b.doubleValue());
        if (a instanceof Float || b instanceof Float)
            return new Float(a.floatValue() + b.floatValue());
        if (a instanceof Long || b instanceof Long)
            return new Long(a.longValue() + b.longValue());
        if (a instanceof BigDecimal || b instanceof BigDecimal)
            return new BigDecimal(a.toString()).add(new BigDecimal(b.toString()));
        if (a instanceof BigInteger || b instanceof BigInteger)
            return new BigInteger(a.toString()).add(new BigInteger(b.toString()));
        if (a instanceof Short && b instanceof Short)
            return Short.valueOf((short) (a.shortValue() + b.shortValue()));
        if (a instanceof Byte && b instanceof Byte)
            return Byte.valueOf((byte) (a.byteValue() + b.byteValue()));
        else
            return new Integer(a.intValue() + b.intValue());
    }

    /**
     * Get the maximum of two numbers
     *
     * @param a  first number
     * @param b  second number
     * @return Maximum of two numbers
     */
    public Number maxNumbers(Number a, Number b) {
        if (a == null && b == null)
            return null;
        else if (a == null && b != null)
            return b;
        else if (a != null && b == null)
            return a;
        if (a instanceof Double || b instanceof Double)
            return new Double((a.doubleValue() > b.doubleValue()) ? a.doubleValue() : b
                    .doubleValue());
        if (a instanceof Float || b instanceof Float)
            return new Float((a.floatValue() > b.floatValue()) ? a.floatValue() : b.floatValue());
        if (a instanceof Long || b instanceof Long)
            return new Long(
                    (a.longValue() > b.longValue()) ? a.longValue() : b.longValue());
        if (a instanceof BigDecimal || b instanceof BigDecimal)
            return new BigDecimal(a.toString()).max(new BigDecimal(b.toString()));
        if (a instanceof BigInteger || b instanceof BigInteger)
            return new BigInteger(a.toString()).max(new BigInteger(b.toString()));
        if ((a instanceof Short && b instanceof Short) || (a instanceof Byte && b instanceof Byte))
            return (a.intValue() > b.intValue()) ? a : b;
        else
            return new Integer((a.intValue() > b.intValue()) ? a.intValue() : b.intValue());
    }

    @Override
    public Object[] process(Object[] entities) throws Exception {
        return this.aggregateBy(entities);
    }

    @Override
    public Object[] process(Object[] entities, Connection connection) throws Exception {
        this.connection = connection;
        Object[] result = process(entities);
        this.connection = null;
        return result;
    }

}
