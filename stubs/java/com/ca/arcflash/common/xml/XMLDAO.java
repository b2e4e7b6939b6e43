// Stands in for the agent's XML file helper, the superclass of the configuration *XMLDAO classes:
// DOM files read and written whole, nodes found by XPath 1.0.
package com.ca.arcflash.common.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLDAO {
	protected Logger logger = Logger.getLogger(getClass());

	/** The parsed file, or null when it is missing or not well-formed. */
	public Document loadXmlFile(String fileName) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
		} catch (Exception e) {
			logger.error("Failed to load " + fileName, e);
			return null;
		}
	}

	/** Writes the whole document in UTF-8 beside the file, then moves it over the file: a failed write leaves the file as it was. */
	public void doc2XmlFile(Document doc, String fileName) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		File written = new File(fileName + ".tmp");
		try (OutputStream out = new FileOutputStream(written)) {
			transformer.transform(new DOMSource(doc), new StreamResult(out));
		} catch (Exception e) {
			written.delete();
			throw e;
		}
		Files.move(written.toPath(), new File(fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The first node the path selects from context, or null. */
	public Node selectNode(Node context, String xpath) {
		return (Node) evaluate(context, xpath, true);
	}

	/** Every node the path selects from context in document order, or null on a bad path. */
	public NodeList selectNodeList(Node context, String xpath) {
		return (NodeList) evaluate(context, xpath, false);
	}

	/** Detaches every node the path selects from context. */
	public void removeNode(Node context, String xpath) {
		NodeList nodes = selectNodeList(context, xpath);
		for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			node.getParentNode().removeChild(node);
		}
	}

	private Object evaluate(Node context, String xpath, boolean single) {
		try {
			return XPathFactory.newInstance().newXPath().evaluate(xpath, context, single ? XPathConstants.NODE : XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			logger.error("Bad XPath " + xpath, e);
			return null;
		}
	}
}
