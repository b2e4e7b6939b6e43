/*
 * Keeps a list of target machines in an XML file and in an in-memory DOM copy of it. The
 * constructor creates the file with an empty TargetMachineList root when it does not exist, then
 * loads it into doc, which every other method reads or edits. Lookups and deletes match the name
 * attribute through XPath, with the name quoted by toXPathLiteral, and each change rewrites the
 * whole file from doc.
 */
package com.ca.arcserve.linuximaging.webservice.configuration;

import com.ca.arcflash.common.xml.XMLDAO;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TargetMachineXMLDAO extends XMLDAO{
	private static final Logger logger = Logger.getLogger(TargetMachineXMLDAO.class);
	private String targetMachineFile = "TargetMachineList.xml";
	private Document doc;

	public TargetMachineXMLDAO(String path){
		this.targetMachineFile = path;
		logger.debug("targetMachineFile is " + targetMachineFile);
		// If creating the file fails, the error is only printed and the load below still runs.
		if (!new File(targetMachineFile).exists()) {
			// create a new file
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				this.doc = db.newDocument();
				Element RootElement = doc.createElement("TargetMachineList");
				doc.appendChild(RootElement);
				doc2XmlFile(doc,targetMachineFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.doc = loadXmlFile(targetMachineFile);
	}

	// Quotes a value as an XPath 1.0 string literal, using concat() when it holds both quote kinds
	private static String toXPathLiteral(String value){
		if(value==null || value.indexOf('\'')<0){
			return "'"+value+"'";
		}
		if(value.indexOf('"')<0){
			return "\""+value+"\"";
		}
		// Example: a'b"c becomes concat('a',"'",'b"c'), splitting at each single quote so that
		// every piece sits in a literal able to hold it; a null value yields the literal 'null'.
		return "concat('"+value.replace("'", "',\"'\",'")+"')";
	}

	public List<TargetMachineInfo> getTargetMachineList(){
		NodeList list = selectNodeList(doc, "TargetMachineList/TargetMachine");
		List<TargetMachineInfo> targets = new ArrayList<TargetMachineInfo>();
		if(list==null){
			return targets;
		}
		for(int i=0; i<list.getLength(); i++){
			Node node = list.item(i);
			try {
				// A node that fails to convert is logged and skipped, so the list can be shorter
				// than the node count.
				targets.add(convertNodeToTargetMachineInfo(node));
			} catch (Exception e) {
				logger.error(i + " | " + node.getAttributes().getNamedItem("name").getNodeValue(), e);
			}
		}
		return targets;
	}
	
	/**
	 * Returns null for a null node; a missing name or isProtected attribute throws a
	 * NullPointerException, which callers catch. Child elements with other names and whitespace
	 * text nodes are ignored, and a repeated child overwrites the earlier value.
	 */
	private TargetMachineInfo convertNodeToTargetMachineInfo(Node node) throws Exception{
		if(node==null){
			return null;
		}
		TargetMachineInfo result = new TargetMachineInfo();
		
		Node name = node.getAttributes().getNamedItem("name");
		result.setName(name.getNodeValue());
		
		Node isProtected = node.getAttributes().getNamedItem("isProtected");
		// parseBoolean yields true only for "true" in any letter case; any other text gives false.
		result.setProtected(Boolean.parseBoolean(isProtected.getNodeValue()));
		
		NodeList childNodes = node.getChildNodes();
		for(int i=0; i<childNodes.getLength(); i++){
			Node child = childNodes.item(i);
			if(child.getNodeName().equals("User")){
				result.setUser(child.getTextContent());
			}else if(child.getNodeName().equals("Password")){
				result.setPassword(child.getTextContent());
			}else if(child.getNodeName().equals("Description")){
				result.setDescription(child.getTextContent());
			}else if(child.getNodeName().equals("OperatingSystem")){
				result.setOperatingSystem(child.getTextContent());
			}else if(child.getNodeName().equals("JobName")){
				result.setJobName(child.getTextContent());
			}
		}

		return result;
	}

	public void addTargetMachine(TargetMachineInfo target) throws Exception{
		// Removing any entry with the same name first makes this an add-or-replace, and a replaced
		// entry moves to the end of the list.
		removeNode(doc, "TargetMachineList/TargetMachine[@name="+toXPathLiteral(target.getName())+"]");
		Element targetE = doc.createElement("TargetMachine");
		targetE.setAttribute("name", target.getName());
		targetE.setAttribute("isProtected", Boolean.toString(target.isProtected()));
		
		Element userE = doc.createElement("User");
		userE.setTextContent(target.getUser());
		targetE.appendChild(userE);
		
		Element passwordE = doc.createElement("Password");
		passwordE.setTextContent(target.getPassword());
		targetE.appendChild(passwordE);
		
		// A null description or operating system is replaced on the caller's own object, so both
		// elements are always written, while JobName is written only when set.
		if(target.getDescription()==null){
			target.setDescription("");
		}
		Element descriptionE = doc.createElement("Description");
		descriptionE.setTextContent(target.getDescription());
		targetE.appendChild(descriptionE);
		
		if(target.getOperatingSystem()==null){
			target.setOperatingSystem("");
		}
		Element operatingSystemE = doc.createElement("OperatingSystem");
		operatingSystemE.setTextContent(target.getOperatingSystem());
		targetE.appendChild(operatingSystemE);
		if (target.getJobName() != null) {
			Element jobNameE = doc.createElement("JobName");
			jobNameE.setTextContent(target.getJobName());
			targetE.appendChild(jobNameE);
		}

		Element root = doc.getDocumentElement();
		root.appendChild(targetE);

		doc2XmlFile(doc,targetMachineFile);
	}

	public void deleteTargetMachine(String [] names) throws Exception{
		for(int i=0; i<names.length; i++){
			 removeNode(doc, "TargetMachineList/TargetMachine[@name="+toXPathLiteral(names[i])+"]");
		}
		// The file is written once, after all removals.
		doc2XmlFile(doc,targetMachineFile);
	}

	/**
	 * Returns null both when no entry has that name and when conversion fails.
	 */
	public TargetMachineInfo getTargetMachineByName(String name){
		Node node = selectNode(doc, "TargetMachineList/TargetMachine[@name="+toXPathLiteral(name)+"]");
		try{
			return convertNodeToTargetMachineInfo(node);
		}catch(Exception e){
			logger.error(name, e);
		}
		return null;
	}

}
