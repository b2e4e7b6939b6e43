/*
 * Reads one backup-info XML file into a RecoveryPoint. getRecoveryPoint checks that the file
 * exists, loads it with the inherited loadXmlFile, and hands the root element to
 * convertNodeToRecoveryPoint. That method maps known child element names onto fields and ignores
 * all others. A missing file gives null, and so does any exception during conversion, which is
 * logged with the file name.
 */
package com.ca.arcserve.linuximaging.webservice.configuration;

import com.ca.arcflash.common.xml.XMLDAO;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BackupInfoXMLDAO extends XMLDAO {
    
    /**
     * Load failures also end up as null: if loadXmlFile yields no document, the dereference inside
     * the try throws, and the exception is caught and logged.
     */
    public RecoveryPoint getRecoveryPoint(String backupInfoXmlFileName) {
        File file = new File(backupInfoXmlFileName);
        if (!file.exists())
            return null;
        Document doc = loadXmlFile (backupInfoXmlFileName);
        RecoveryPoint rp = null;
        try {
            rp = convertNodeToRecoveryPoint (doc.getDocumentElement());
        } catch (Exception e) {
            logger.error(backupInfoXmlFileName, e);
        }
        return rp;
    }
    
    /**
     * Only direct children of the node are examined, with no recursion. A repeated element
     * overwrites the value set by an earlier one.
     */
    protected RecoveryPoint convertNodeToRecoveryPoint (Node node) throws Exception {
        if (node == null)
            return null;
        
        RecoveryPoint result = new RecoveryPoint();
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            if (child.getNodeName().equals("BackupType")) {
                // BackupType has no empty-text guard, so empty or non-numeric text throws and the
                // whole record is discarded by the caller.
                result.setBackupType(Integer.parseInt(child.getTextContent()));
            } else if (child.getNodeName().equals("EncryptAlgo")) {
                String algo = child.getTextContent();
                // Empty EncryptAlgo text leaves the algorithm name at whatever RecoveryPoint
                // starts with.
                if (false == algo.equals("")) {
                    result.setEncryptAlgoName(algo);
                }
            } else if (child.getNodeName().equals("BackupTime")) {
                // The stored number is scaled by 1000 before setTime, so text "1500" becomes
                // 1500000.
                result.setTime(Long.parseLong(child.getTextContent()) * 1000);
            } else if (child.getNodeName().equals("CompressLevel")) {
                String compress = child.getTextContent();
                if (false == compress.equals("")) {
                    result.setCompressLevel(Integer.parseInt(compress));
                }
            } else if (child.getNodeName().equals("BootVolumeExistFlag")) {
                String bootVolExist = child.getTextContent();
                // Empty boot and root volume flag text is skipped rather than parsed, leaving the
                // field unset.
                if (bootVolExist != null && !bootVolExist.isEmpty()) {
                    result.setBootVolumeExistFlag(Integer.parseInt(bootVolExist));
                }
            } else if (child.getNodeName().equals("BootVolumeBackupFlag")) {
                String bootVolBackup = child.getTextContent();
                if (bootVolBackup != null && !bootVolBackup.isEmpty()) {
                    result.setBootVolumeBackupFlag(Integer.parseInt(bootVolBackup));
                }
            } else if (child.getNodeName().equals("RootVolumeBackupFlag")) {
                String rootVolBackup = child.getTextContent();
                if (rootVolBackup != null && !rootVolBackup.isEmpty()) {
                    result.setRootVolumeBackupFlag(Integer.parseInt(rootVolBackup));
                }
            }
        }
        return result;
    }
}
