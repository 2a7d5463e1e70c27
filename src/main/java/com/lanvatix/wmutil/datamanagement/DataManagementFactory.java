package com.lanvatix.wmutil.datamanagement;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class DataManagementFactory {
	/**
	 * @param dataManagementNode
	 *            XML node containing data management elements
	 * @param lookupPattern
	 *            Pattern to lookup the Lookup Table
	 * @param lookupDirectory
	 *            Directory where the lookup tables are located
	 * @param timezone
	 *            Timezone the message was generated
	 * @return A DataManagement consisting of an instantiated data management process
	 * @throws XPathExpressionException
	 */
	public static DataManagement getDataManagement(Node dataManagementNode, String lookupPattern,
			String lookupDirectory, String timezone)
			throws XPathExpressionException {
		if (dataManagementNode.getNodeName().equals(CloneBy.XML_NODE_CLONE_BY)) {
			return new CloneBy(dataManagementNode, lookupPattern, lookupDirectory, timezone);
		}
		else if (dataManagementNode.getNodeName().equals(DeepAggregateBy.XML_NODE_AGGREGATE_BY)) {
			return new DeepAggregateBy(dataManagementNode, lookupPattern, lookupDirectory, timezone);
		}
		else if (dataManagementNode.getNodeName().equals(FilterBy.XML_NODE_FILTER_BY)) {
			return new FilterBy(dataManagementNode, lookupPattern, lookupDirectory, timezone);
		}
		else if (dataManagementNode.getNodeName().equals(GroupBy.XML_NODE_GROUP_BY)) {
			return new GroupBy(dataManagementNode, lookupPattern, lookupDirectory, timezone);
		}
		else {
			throw new IllegalArgumentException("Unrecognized Node Name: " + dataManagementNode.getNodeName());
		}
	}

}
