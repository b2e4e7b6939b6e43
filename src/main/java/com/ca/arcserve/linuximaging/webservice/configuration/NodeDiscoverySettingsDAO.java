/*
 * Stores node discovery settings, a script text and a schedule, as NodeDiscoverySettings.xml
 * inside a folder the caller names. Saving builds a DOM with root NodeDiscoverySettings, holding a
 * Script element and a Schedule element whose enabled, interval and intervalUnit attributes carry
 * the schedule, and writes it with the inherited doc2XmlFile. Loading reads the same element paths
 * back with selectNode and rebuilds the object with a BackupSchedule. A missing file gives null,
 * and any exception while loading or converting is logged and also gives null.
 */
package com.ca.arcserve.linuximaging.webservice.configuration;

import com.ca.arcflash.common.xml.XMLDAO;
import com.ca.arcserve.linuximaging.webservice.data.NodeDiscoverySettings;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupSchedule;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NodeDiscoverySettingsDAO extends XMLDAO {

    private static final String NODE_DISCOVERY_SETTINGS_FILE_NAME = "NodeDiscoverySettings.xml";

    /**
     * The settings and their schedule must be non-null. Any failure while building or writing the
     * document propagates to the caller.
     */
    public void saveNodeDiscoverySettings(NodeDiscoverySettings nodeDiscoverySettings, String filePath) throws Exception{
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.newDocument();

        Element settings = doc.createElement("NodeDiscoverySettings");

        Element script = doc.createElement("Script");
        script.setTextContent(nodeDiscoverySettings.getScript());

        settings.appendChild(script);

        Element schedule = doc.createElement("Schedule");
        // Values are written with String.valueOf so that the loader's parseBoolean and parseInt
        // read them back: interval 30 becomes "30" and then 30 again.
        schedule.setAttribute("enabled", String.valueOf(nodeDiscoverySettings.getSchedule().isEnabled()));
        schedule.setAttribute("interval", String.valueOf(nodeDiscoverySettings.getSchedule().getInterval()));
        schedule.setAttribute("intervalUnit", String.valueOf(nodeDiscoverySettings.getSchedule().getIntervalUnit()));

        settings.appendChild(schedule);

        doc.appendChild(settings);

        String fileName = filePath + File.separator + NODE_DISCOVERY_SETTINGS_FILE_NAME;
        doc2XmlFile(doc, fileName);
    }

    public NodeDiscoverySettings getNodeDiscoverySettings(String filePath) {
        NodeDiscoverySettings nodeDiscoverySettings = null;

        String fileName = filePath + File.separator + NODE_DISCOVERY_SETTINGS_FILE_NAME;

        // An absent file returns null before any parsing is tried.
        if (!(new File(fileName)).exists()) {
            return null;
        }

        try {
            Document doc = loadXmlFile(fileName);
            nodeDiscoverySettings = convertToNodeDiscoverySettings(doc);
        } catch (Exception e) {
            logger.error("Failed to getNodeDiscoverySettings ", e);
        }

        return nodeDiscoverySettings;
    }

    /**
     * Expects both elements and all three schedule attributes. A missing one or a non-numeric
     * interval throws, and getNodeDiscoverySettings turns that into null.
     */
    private NodeDiscoverySettings convertToNodeDiscoverySettings(Document doc) {
        NodeDiscoverySettings nodeDiscoverySettings = new NodeDiscoverySettings();

        // The paths match the element names saveNodeDiscoverySettings writes, so renaming an
        // element must be done in both methods.
        Node scriptNode = selectNode(doc, "NodeDiscoverySettings/Script");
        nodeDiscoverySettings.setScript(scriptNode.getTextContent());

        Node scheduleNode = selectNode(doc, "NodeDiscoverySettings/Schedule");
        BackupSchedule schedule = new BackupSchedule();
        Node enabled = scheduleNode.getAttributes().getNamedItem("enabled");
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other text
        // disables the schedule.
        schedule.setEnabled(Boolean.parseBoolean(enabled.getNodeValue()));

        Node interval = scheduleNode.getAttributes().getNamedItem("interval");
        schedule.setInterval(Integer.parseInt(interval.getNodeValue()));

        Node intervalUnit = scheduleNode.getAttributes().getNamedItem("intervalUnit");
        schedule.setIntervalUnit(Integer.parseInt(intervalUnit.getNodeValue()));

        nodeDiscoverySettings.setSchedule(schedule);

        return nodeDiscoverySettings;
    }

}
