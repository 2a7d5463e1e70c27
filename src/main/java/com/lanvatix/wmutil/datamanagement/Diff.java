package com.lanvatix.wmutil.datamanagement;

import com.lanvatix.wmutil.datamanagement.entities.DiffAction;
import com.lanvatix.wmutil.general.GeneralUtilities;
import com.lanvatix.wmutil.xml.XmlHandler;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.SerializationUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import lanvatix.parser.ConfigValueParser;

/**
 * The diff process compares new objects with old objects by a diff key
 * and applies the configured actions to the existing, added and deleted entities.
 *
 */
public class Diff {

    private static final String KEYWORD_CVP_OLD = "old";

	private static final String KEYWORD_CVP_NEW = "new";

	private static final String KEYWORD_CVP_DEFAULT = "default";
    
    /**
     * The key by which objects are considered to be identical entities
     */
    private String diffKey;

    /**
     * identical entities of the two objects involved in the compare process 
     * this means that when the two objects have an entity with the same diff key so will use this
     */
    private DiffAction[] actionForExisting;

    /**
     * Old entities that are not part of the new object
     */
    private DiffAction[] actionForDeleted;
    
    /**
     * Entities that exists in the new object and are an actual diff
     */
    private DiffAction[] actionForAdded;

    private String deviceId;

    /**
     * The base directory where all the external data are saved
     */
    private String dataDirectory;
    
    /**
     * Create new diff instance by parsing it from the xml and initialize it configuration
     *
     * @param configNode    the xml node describing the diff configurations for the current diff element
     * @param deviceId      the device id
     * @param dataDirectory The base directory where all the external data are saved
     */
	public Diff(Node configNode, String deviceId, String dataDirectory) throws XPathExpressionException {
        // read the diff config
	    this.deviceId = deviceId;
	    this.dataDirectory = dataDirectory;
	    this.diffKey = XmlHandler.getNodeValue(configNode, "DiffKey/@value");
	    
	    NodeList nodeList = XmlHandler.getNodeList(configNode, "Action/Existing/action");
        this.actionForExisting = readActionNodes(nodeList);

        nodeList = XmlHandler.getNodeList(configNode, "Action/Deleted/action");
        this.actionForDeleted = readActionNodes(nodeList);
        
        nodeList = XmlHandler.getNodeList(configNode, "Action/Added/action");
        this.actionForAdded = readActionNodes(nodeList);
	}

    /**
     * Create new Diff instance from its main fields
     *
     * @param diffKey           Maching key for entities between the two objects involved in the comparison
     * @param actionForExisting Action needs to be applied on the old entities with the same diff key
     * @param actionForDeleted  Action needs to be applied on the entities that exists only in the old objects
     * @param actionForAdded    Action needs to be applied on the new added entities that does not exists in the old objects
     */
    public Diff(String diffKey, DiffAction[] actionForExisting,
                DiffAction[] actionForDeleted, DiffAction[] actionForAdded) {
        this.diffKey = diffKey;
        this.actionForExisting = actionForExisting;
        this.actionForDeleted = actionForDeleted;
        this.actionForAdded = actionForAdded;
    }

    /**
     * Read the diff actions list
     *
     * @param nodeList the node list th read parsed in xml
     * @return the parsed list of diff action
     */
    private DiffAction[] readActionNodes(NodeList nodeList) {
    	
		DiffAction[] diffActions = new DiffAction[nodeList.getLength()];
		
		for (int i=0; i < diffActions.length; i++) {
			
			diffActions[i] = new DiffAction();
			diffActions[i].setField(nodeList.item(i).getAttributes().getNamedItem("field").getTextContent());
			diffActions[i].setValue(nodeList.item(i).getAttributes().getNamedItem("value").getTextContent());
		}
		
        return diffActions;
	}

	/**
     * compare the new objects with the old ones and apply the matching actions on each of them
     *
     * @param newObjects                    new objects list ready to be transformed
     * @param oldObjects                    old objects list
     * @return                              Array of the resulting objects
     * @throws Exception
     */
    public Object diff(Object newObjects, Object oldObjects) throws Exception {

    	ArrayList<Object> diffResult = new ArrayList<>();
    	HashMap<String, Object> oldObjectsKeys = new HashMap<>();
    	HashMap<String, Object> cvpContextKey = new HashMap<>();
    	
    	// make a map of the old object using the diff key as a map key
    	for (int i=0; i< Array.getLength(oldObjects); i++) {
    		
    		cvpContextKey.put(KEYWORD_CVP_DEFAULT, Array.get(oldObjects, i));
    		String key = ConfigValueParser.parse(diffKey, cvpContextKey, i, deviceId, dataDirectory);
    		oldObjectsKeys.put(key, Array.get(oldObjects, i));
    	}

    	HashMap<String, Object> cvpContextAction = new HashMap<>();
    	
    	// remove the objects from the old map using the new objects as a key 
    	// then apply the corresponding actions to new objects which are: 
    	//   1. those that exists on the old and new objects and the exisiting action will be applied to it (as the object will be the new one)
    	//   2. Objects that are new and does not exists in the old one
    	for (int i=0; i< Array.getLength(newObjects); i++) {

    		Object currentObject = Array.get(newObjects, i);

    		cvpContextKey.put(KEYWORD_CVP_DEFAULT, Array.get(newObjects, i));
    		cvpContextAction.put(KEYWORD_CVP_NEW, Array.get(newObjects, i));

    		String key = ConfigValueParser.parse(diffKey, cvpContextKey, i, deviceId, dataDirectory);

    		// case 1
    		if (oldObjectsKeys.containsKey(key)) {

    			cvpContextAction.put(KEYWORD_CVP_OLD, oldObjectsKeys.get(key));
    			
    			currentObject = applyActions(SerializationUtils.clone((Serializable) currentObject), actionForExisting, cvpContextAction); // apply the existing action
    			oldObjectsKeys.remove(key);
    		}
    		// case 2
    		else {

    			currentObject = applyActions(SerializationUtils.clone((Serializable) currentObject), actionForAdded, cvpContextAction); // apply the added action
    		}

    		diffResult.add(currentObject);
    	}
    	
    	// the remaining oldObjects does not have an entity mached with a new object so it shall be marked as deleted and apply the deleted action against it
    	for (String key : oldObjectsKeys.keySet()) {
    		
			cvpContextAction.put(KEYWORD_CVP_OLD, oldObjectsKeys.get(key));
			Object currentObject = applyActions(SerializationUtils.clone((Serializable) oldObjectsKeys.get(key)), actionForDeleted, cvpContextAction); // apply the deleted action
			diffResult.add(currentObject);
		}
    	
    	if(diffResult.size() > 0) {
    		
    		return GeneralUtilities.arrayListToArray(diffResult, diffResult.get(0).getClass());
    	}
    	else {
    		
    		return new Object[0];
    	}
    }

    /**
     * Apply the parsed actions on top of the passed object by setting new values on the fields involved in the actions
     * this process is done by modifying the passed object (by reference)
     *
     * @param object        the object to make the actions applied on
     * @param actions       the list of actions needs to be applied
     * @param context       the map containing the different parameters used for the parsing of each action
     * @return              the object passed after having the actions applied on top of it
     * @throws Exception
     */
    private Object applyActions(Object object, DiffAction[] actions, HashMap<String, Object> context) throws Exception {

		for (int i=0; i< actions.length; i++) {

			String value = ConfigValueParser.parse(actions[i].getValue(), context, 0, deviceId, dataDirectory);
			GeneralUtilities.setFieldValueByReflection(object, actions[i].getField(), value);
		}
		
		return object;
	}
}
