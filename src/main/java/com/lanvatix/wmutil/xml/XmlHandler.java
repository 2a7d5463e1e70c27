package com.lanvatix.wmutil.xml;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * this is a wrapper for xml inputs that allows easier and more efficient use of xml files with xpaths.
 */

public class XmlHandler {
    private static XPath xPath;
    public Document doc;
    private String xmlFilePath;
    private int maxParsingRetries = 5;

    static {
        XPathFactory factory = XPathFactory.newInstance();
        xPath = factory.newXPath();
    }

    /**
     * Constructor for XmlHandler
     * @param xmlFilePath 	Path of the xml file to parse.
     * @throws Exception
     */
    public XmlHandler(String xmlFilePath) throws Exception{
        this.xmlFilePath = xmlFilePath;
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setIgnoringElementContentWhitespace(true);
        try {
            // Do not resolve external entities while parsing.
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            doc = parse(builder);
        }
        catch(Exception e) {
            throw new Exception("Could not initialize XMLHandler with path " + xmlFilePath, e);
        }
    }

    private Document parse(DocumentBuilder builder) throws SAXException, IOException {
        return parse(builder, 0);
    }

    private Document parse(DocumentBuilder builder, int attemptNumber) throws SAXException, IOException {
        try {
            return builder.parse(xmlFilePath);
        } catch (SAXException | IOException e) {
            if(attemptNumber < maxParsingRetries) {
                System.out.println("attempt " + attemptNumber);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    // an interrupt ends the retries and is kept for the caller
                    Thread.currentThread().interrupt();
                    throw e;
                }

                return parse(builder, attemptNumber + 1);
            }
            throw e;
        }
    }

    /**
     * Method to check if the node is valid.
     * Helps filter the white space nodes out.
     * @param node
     * @return  true if node is an element node, false otherwise.
     */
    public static boolean isValidNode(Node node) {

        if (node.getNodeType() == Element.ELEMENT_NODE && !node.getNodeName().equals("#text")) {
            return true;
        }

        return false;
    }

    /**
     * Method to check and remove empty nodes from the XML document.
     * @throws XPathExpressionException
     */
    public void removeEmptyNodes() throws XPathExpressionException  {
        XPathFactory xpathFactory = XPathFactory.newInstance();
        // XPath to find empty text nodes.
        XPathExpression xpathExp = xpathFactory.newXPath().compile(
                "//text()[normalize-space(.) = '']");
        NodeList emptyTextNodes = (NodeList)
                xpathExp.evaluate(this.doc, XPathConstants.NODESET);
        // Remove each empty text node from document.
        for (int i = 0; i < emptyTextNodes.getLength(); i++) {
            Node emptyTextNode = emptyTextNodes.item(i);
            emptyTextNode.getParentNode().removeChild(emptyTextNode);
        }
    }

    /**
     * 	Create a handler wrapping an existing document.
     * @param doc	 		Document to wrap.
     */
    public XmlHandler(Document doc) {
        XPathFactory factory = XPathFactory.newInstance();
        xPath = factory.newXPath();
        this.doc = doc;

    }


    /**
     * 	Create a new xml (Document) based on an existing node.
     * @param node	 		The root node of the document created from.
     * @return  The new document, or null if it could not be created.
     */
    public static Document initializeHandler(Node node) {
        Document doc=null;
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            doc = docBuilder.newDocument();
            Node nodeCopy = node.cloneNode(true);

            nodeCopy = doc.adoptNode(nodeCopy);
            doc.appendChild(nodeCopy);

            doc.getDocumentElement().normalize();

        } catch (Throwable t) {
            t.printStackTrace();
            doc = null;
        }
        return doc;
    }

    /**
     * Method to rename an xml node.
     * @param node 	  	   Node to be renamed.
     * @param newNodeName  Name to assign to the node.
     */
    public void renameNode(Node node, String newNodeName) {
        Element element = (Element) node;
        doc.renameNode(element, element.getNamespaceURI(), newNodeName);
    }

    /**
     * Method to get the value of a setting of a xml file using XPath.
     * @param xpathQuery   XPath expression.
     * @return  Value of the setting.
     * @throws Exception
     */
    public String getSetting(String xpathQuery) throws Exception {
        Node node = null;
        try {
            node = (Node) xPath.evaluate(xpathQuery, doc, XPathConstants.NODE);
            if(node==null)
                throw new Exception();
            if(node.getNodeType() == Node.ATTRIBUTE_NODE)
                return node.getNodeValue();
            return node.getTextContent();
        } catch (Exception e) {
            throw new Exception("Failed to get setting from " + doc.getDocumentURI() + " using XPath expression: " + xpathQuery, e);
        }
    }

    /**
     * Method to get a list of setting values from the XML document using XPath.
     * @param xpathQuery   XPath expression.
     * @return  array with requested settings.
     */
    public String[] getSettingList(String xpathQuery) {
        List<String> resultList = new ArrayList<String>();
        try {
            XPathFactory factory = XPathFactory.newInstance();
            XPath xPath = factory.newXPath();

            NodeList settingsList = (NodeList) xPath.evaluate(xpathQuery, doc, XPathConstants.NODESET);

            for(int i=0; i<settingsList.getLength(); i++) {
                String result = settingsList.item(i).getTextContent();
                resultList.add(result);
            }
        } catch (XPathExpressionException e1) {
            e1.printStackTrace();
        }
        return resultList.toArray(new String[0]);
    }

    /**
     * Method to add an attribute to a node
     * @param node        	Node to add the attribute to.
     * @param attName     	Name of the attribute to add.
     * @param val 	      	Value of the attribute to add.
     */
    public static void addAttribute(Node node, String attName, String val) {
        NamedNodeMap attributes = node.getAttributes();
        Node attNode = node.getOwnerDocument().createAttribute(attName);
        attNode.setNodeValue(val);
        attributes.setNamedItem(attNode);
    }
    /**
     * Method to set the value of an attribute of a node
     * @param node        	Node to set the attribute to.
     * @param attributeName Name of the attribute to change.
     * @param attributeValue The new value.
     */
    public static void setAttributeValue(Node node, String attributeName, String attributeValue) {
        Element element = (Element) node;
        if (element.hasAttribute(attributeName)) {
            element.setAttribute(attributeName, attributeValue);
        }
    }

    /**
     * Method to set the value of an attribute of a node that was found
     * by XPath query.
     * @param xpathQuery Xpath to search for the node.
     * @param attributeName Name of the attribute to change.
     * @param attributeValue The new value.
     * @throws XPathExpressionException
     */
    public void setAttributeValue(String xpathQuery, String attributeName, String attributeValue) throws XPathExpressionException {
        Node node = getNode(xpathQuery);
        XmlHandler.setAttributeValue(node, attributeName, attributeValue);
    }
    /**
     *  Method to get a node by its name.
     * @param nodeList	  List of nodes to look for
     * @param nodeName	  Name of the node
     * @return  Node to return or null if it does not exist.
     */
    public static Node getNodeByName(NodeList nodeList, String nodeName) {

        for (int i=0; i<nodeList.getLength(); i++) {

            Node currentNode = nodeList.item(i);
            if (currentNode.getNodeType()==Node.ELEMENT_NODE && currentNode.getNodeName().equals(nodeName)) {
                return currentNode;
            }
        }

        return null;
    }


    /**
     * Method to get the value of attribute from node by its name.
     * @param nodeList	  List of nodes to look inside.
     * @param nodeName	  Name of the node.
     * @param attributeName Name of the attribute to get the value of.
     * @return	Attribute value to return
     */
    public static String getNodeAttributeByName(NodeList nodeList, String nodeName, String attributeName) {
        Node node = getNodeByName(nodeList, nodeName);

        return node.getAttributes().getNamedItem(attributeName).getNodeValue();
    }

    public static void removeChildren(Node node){
        while(node.hasChildNodes())
            node.removeChild(node.getFirstChild());
    }
    /**
     * 	Method to get a list of nodes matching an XPath expression.
     * @param xpathQuery XPath expression.
     * @return  A list of nodes.
     * @throws XPathExpressionException
     */
    public NodeList getNodeList(String xpathQuery) throws XPathExpressionException {
        return (NodeList) xPath.evaluate(xpathQuery, doc, XPathConstants.NODESET);
    }

    public Node getNode(String xpathQuery) throws XPathExpressionException {
        return getNodeList(xpathQuery).item(0);
    }

    /**
     * 	Method to get an XML Element matching an XPath expression.
     * @param xpathQuery XPath expression.
     * @return  Element corresponding to the XPath expression.
     * @throws XPathExpressionException
     */
    public Element getElement(String xpathQuery) throws XPathExpressionException {
        return (Element) xPath.evaluate(xpathQuery, doc, XPathConstants.NODE);
    }

    /**
     * 	Method to get a node matching an XPath expression and a parent node.
     * @param node 	   The parent node.
     * @param xpathQuery XPath expression.
     * @return     The node matching the XPath expression.
     * @throws XPathExpressionException
     */
    public static Node getNode(Node node,String xpathQuery) throws XPathExpressionException {
        return (Node) xPath.evaluate(xpathQuery, node, XPathConstants.NODE);
    }

    /**
     * 	Method to get a list of nodes matching an XPath expression and a parent node.
     * @param node 	   The parent node.
     * @param xpathQuery XPath expression.
     * @return     The nodes matching the XPath expression.
     * @throws XPathExpressionException
     */
    public static NodeList getNodeList(Node node, String xpathQuery) throws XPathExpressionException {
        return (NodeList) xPath.evaluate(xpathQuery, node, XPathConstants.NODESET);
    }

    /**
     * 	Method to get a node value matching an XPath expression and a parent node.
     * @param node 	   The parent node.
     * @param xpathQuery XPath expression.
     * @return    The value of the node matching the XPath expression.
     * @throws XPathExpressionException
     */
    public static String getNodeValue(Node node, String xpathQuery) throws XPathExpressionException {
        return (String) xPath.evaluate(xpathQuery, node, XPathConstants.STRING);
    }


    public static String getNodeValue(NodeList nodeList, String xpathQuery) throws XPathExpressionException {
        return (String) xPath.evaluate(xpathQuery, nodeList, XPathConstants.STRING);
    }


    /**
     * 	Method to get the value of a specific node attribute
     * @param  node		   Node to get the attribute value from.
     * @param  attributeName	   The attribute name.
     * @return     The value of the attribute.
     */
    public static String getNodeAttributeValue(Node node, String attributeName) {

        return (node.getAttributes().getNamedItem(attributeName).getNodeValue());
    }

    /**
     * 	Checks node existence
     * @param  path		   xPath pointing node
     * @param  rootNode	   node to evaluate the path from
     * @param  index	   index of the node
     * @return     true if exists/false if not
     * @throws XPathExpressionException
     * @throws NumberFormatException
     *
     */
    public static boolean isExistingNode(String path, Node rootNode, int index) throws NumberFormatException, XPathExpressionException {
        Integer count = Integer.parseInt(xPath.evaluate("count("+path+")", rootNode));

        if (count -1 >= index) {
            return true;

        }
        else {

            return false;

        }
    }

    /**
     * 	Method to get the desired node from the XML Root Node.
     * 	Checks for the use in case that the XPath point to the node,
     * 	instead of all the nodes of the kind.
     * @param  xpathQuery  XPath expression.
     * @param  root		   XML Document Root Node.
     * @param  position	   Desired position always 0...n-1
     * @return     The node at the given position, or null if there is none.
     * @throws Exception   if the XPath expression cannot be evaluated.
     *
     */
    public static Node getNode(String xpathQuery,Node root, int position) throws Exception {
        Node node = null;
        try {
            //clean out the last slash if exist.
            if(xpathQuery.charAt(xpathQuery.length()-1)=='/')
            { xpathQuery = xpathQuery.substring(0, xpathQuery.lastIndexOf("/")); }
            NodeList nodes = (NodeList) xPath.evaluate(xpathQuery, root, XPathConstants.NODESET);
            node = nodes.item(position);
        } catch (XPathExpressionException e1) {
            throw new Exception("Failed to get Node: " + xpathQuery, e1);
        }

        return node;

    }


    /**
     * Method to save changes in the XML file.
     * @throws Exception
     */
    public void flush() throws Exception {
        flush(xmlFilePath);
    }

    public void flush(String filePath) throws Exception {
        OutputStream out = null;
        byte[] outputBuffer;
        try {
            /* Get javax transform ready to transform DOM to String */
            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = transfac.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(this.doc);
            /* Transform DOM to String */
            trans.transform(source, result);
            String xmlString = sw.toString();
            // the bytes are written in the UTF-8 that the declaration names
            outputBuffer = xmlString.getBytes(StandardCharsets.UTF_8);
            out = new FileOutputStream(filePath);
            for(int i=0; i<outputBuffer.length; i++)
                out.write(outputBuffer[i]);
            out.flush();
        } catch (Exception ex) {
            throw new Exception("Failed to save changes to XML file: " + filePath, ex);
        } finally {
            outputBuffer = null;
            if(out != null) {
                out.close();
            }
        }
    }



    /**
     * Method to print an XML document to a stream.
     *
     * @param doc     The XML document to print.
     * @param xmlVersion The version string to use.
     * @param encoding The encoding to use.
     * @param prettyPrintXml Whether to indent the output.
     * @param out     The output stream to output to.
     */
    public static void printDocument(Document doc, String xmlVersion, String encoding,boolean prettyPrintXml,
                                     OutputStream out) throws IOException, TransformerException {
        System.out.println("setting the version to: " + xmlVersion);
        doc.setXmlVersion(xmlVersion);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        if(prettyPrintXml) {
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        }
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        OutputStreamWriter writer = new OutputStreamWriter(out, encoding);
        StreamResult streamResult = new StreamResult(writer);
        try {
            transformer.transform(new DOMSource(doc), streamResult);
            writer.flush();
        } finally {
            writer.close();
        }
    }
    public Document getDocument(){
        return doc;
    }

}
