/*
 * Reads finished-job records kept as one XML file per job in a directory, named uuid_jobID.xml,
 * and turns each into a JobStatus. The constructor fixes the directory and creates it if absent.
 * Listing, lookup by file name and lookup of the newest file for a uuid all load through the
 * inherited loadXmlFile and share convertNodeToJobStatus. Deletion rebuilds the file name from a
 * status's uuid and job ID. Files that fail to convert are logged and either skipped from lists or
 * returned as null.
 */
package com.ca.arcserve.linuximaging.webservice.configuration;

import com.ca.arcflash.common.xml.XMLDAO;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The class used to glue the backup job status & job history.
 * Every recovery point is the job history.
 */
public class JobHistoryXMLDAO extends XMLDAO {
    /**
     * These constants join into names such as "abc_42.xml" for uuid "abc" and job ID 42.
     */
    public static final String SEPARATOR = "_";
    public static final String XML_SUFFIX = ".xml";
    /**
     * The only constructor always replaces this default with the given path.
     */
    private String jobHistoryDirectoryPath = "jobhistory";

    public JobHistoryXMLDAO(String path) {
        jobHistoryDirectoryPath = path;

        File directory = new File(jobHistoryDirectoryPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * Returns every entry name in the directory, XML or not. File.list gives null when the path is
     * not a readable directory.
     */
    public String[] getJobStatusNames() {
        return new File(jobHistoryDirectoryPath).list();
    }

    public List<JobStatus> getJobHistoryList() {
        String[] names = getJobStatusNames();
        List<JobStatus> list = new ArrayList<JobStatus>(names.length);

        for (int i = 0; i < names.length; i++) {
            // Each name is resolved against the history directory, so the names must be bare file
            // names as returned by getJobStatusNames.
            Document doc = loadXmlFile(jobHistoryDirectoryPath + File.separator + names[i]);
            try {
                // A file whose load or conversion throws is logged and left out, so the result can
                // be shorter than the directory listing.
                list.add(convertNodeToJobStatus(doc.getDocumentElement()));
            } catch (Exception e) {
                logger.error(jobHistoryDirectoryPath + File.separator + names[i], e);
            }
        }

        return list;
    }

    private JobStatus convertNodeToJobStatus(Node node) throws Exception {
        if (node == null)
            return null;

        JobStatus result = new JobStatus();
        // The Name, UUID and JobID attributes are required: a missing one makes getNamedItem
        // return null and conversion fails. JobID must also parse as a long.
        Node name = node.getAttributes().getNamedItem("Name");
        result.setJobName(name.getNodeValue());
        Node uuid = node.getAttributes().getNamedItem("UUID");
        result.setUuid(uuid.getNodeValue());
        Node id = node.getAttributes().getNamedItem("JobID");
        result.setJobID(Long.parseLong(id.getNodeValue()));

        // Destination location, user and password are gathered in a separate BackupLocationInfo
        // that is attached after the loop.
        BackupLocationInfo backupLocationInfo = new BackupLocationInfo();
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            if (child.getNodeName().equals("JobType")) {
                result.setJobType(Integer.parseInt(child.getTextContent()));
            } else if (child.getNodeName().equals("TargetServer")) {
                result.setTargetServer (child.getTextContent());
            } else if (child.getNodeName().equals("Status")) {
                result.setStatus (Integer.parseInt(child.getTextContent()));
            } else if (child.getNodeName().equals("JobPhase")) {
                result.setJobPhase (Integer.parseInt(child.getTextContent()));
            } else if (child.getNodeName().equals("ExecuteTime")) {
                result.setExecuteTime(Long.parseLong(child.getTextContent()));
            } else if (child.getNodeName().equals("FinishTime")) {
                result.setFinishTime(Long.parseLong(child.getTextContent()));
            } else if (child.getNodeName().equals("ProcessedData")) {
                result.setProcessedData(Long.parseLong(child.getTextContent()));
            } else if (child.getNodeName().equals("Throughput")) {
                result.setThroughput(Long.parseLong(child.getTextContent()));
            } else if (child.getNodeName().equals("LastResult")) {
                result.setLastResult(Integer.parseInt(child.getTextContent()));
            } else if (child.getNodeName().equals("DestinationLocation")) {
                backupLocationInfo.setBackupDestLocation(child.getTextContent());
            } else if (child.getNodeName().equals("DestinationUser")) {
                backupLocationInfo.setBackupDestUser(child.getTextContent());
            } else if (child.getNodeName().equals("DestinationPassword")) {
                backupLocationInfo.setBackupDestPasswd(child.getTextContent());
            } else if (child.getNodeName().equals("CompressLevel")) {
                result.setCompressLevel(Integer.parseInt(child.getTextContent()));
            } else if (child.getNodeName().equals("EncryptionAlgoName")) {
                result.setEncryptAlgoName(child.getTextContent());
            } else if (child.getNodeName().equals("EncryptionKey")) {
                result.setEncryptPasswd(child.getTextContent());
            } else if (child.getNodeName().equals("CleanIncompleteSession")) {
                result.setCleanIncompleteSession(child.getTextContent());
            } else if (child.getNodeName().equals("IncludeVolumes")) {
                // IncludeVolumes and ExcludeVolumes share one filter field, so whichever appears
                // later in the file decides both the filter text and the exclude flag.
                result.setVolumesFilter(child.getTextContent());
                result.setExclude(false);
            } else if (child.getNodeName().equals("ExcludeVolumes")) {
                result.setVolumesFilter(child.getTextContent());
                result.setExclude(true);
            } else if (child.getNodeName().equals("LogFile")) {
                result.setLogFile(child.getTextContent());
            } else if (child.getNodeName().equals("LogLevel")) {
                result.setLogLevel(Integer.parseInt(child.getTextContent()));
            }
        }
        // Elapsed time is set only when a finish time was read: execute 1000 and finish 4000 give
        // 3000. A record with no FinishTime keeps the default.
        if (result.getFinishTime() != 0) {
            result.setElapsedTime(result.getFinishTime() - result.getExecuteTime());
        }
        result.setBackupLocationInfo(backupLocationInfo);
        // Progress is fixed at 100 for every history record, whatever its Status value.
        result.setProgress(100);
        return result;
    }

    /**
     * Get the job history according to given job name
     */
    public JobStatus getJobHistoryByName(String name) {
        // The name is taken relative to the history directory, for example "abc_42.xml".
        Document doc = loadXmlFile(jobHistoryDirectoryPath + File.separator + name);
        JobStatus script = null;
        try {
            script = convertNodeToJobStatus(doc.getDocumentElement());
        } catch (Exception e) {
            logger.error(jobHistoryDirectoryPath + File.separator + name, e);
        }
        return script;
    }

    /**
     * Get latest job history by its uuid
     */
    public JobStatus getLatestJobHistoryByUuid(String uuid) {
        // Selection is by name prefix, so uuid "ab" also matches "abc_1.xml". Among the matches,
        // the newest modification time wins, not the highest job ID.
        File[] files = new File(jobHistoryDirectoryPath).listFiles();
        File latestFile = null;
        for (File file : files) {
            if (file.getName().startsWith(uuid)) {
                if (latestFile == null) {
                    latestFile = file;
                } else {
                    latestFile = selectLatestFile(latestFile, file);
                }
            }
        }

        // No file starting with the uuid means no history, and the method returns null without
        // loading anything.
        if (latestFile == null) {
            return null;
        }

        Document doc = loadXmlFile(latestFile.getAbsolutePath());
        JobStatus status = null;
        try {
            status = convertNodeToJobStatus(doc.getDocumentElement());
        } catch (Exception e) {
            logger.error(latestFile.getAbsolutePath(), e);
        }
        return status;
    }

    private File selectLatestFile(File latestFile, File file) {
        // The comparison is strict, so on equal modification times the file found first is kept.
        if (file.lastModified() > latestFile.lastModified()) {
            return file;
        } else {
            return latestFile;
        }
    }

    /**
     * deleteJobHistory depends on this matching the stored name: uuid "abc" and job ID 42 give
     * <dir>/abc_42.xml.
     */
    private String getFileName(JobStatus status) {
        return jobHistoryDirectoryPath + File.separator
                + status.getUuid() + SEPARATOR
                + status.getJobID() + XML_SUFFIX;
    }

    public boolean deleteJobHistory(JobStatus status) throws Exception {
        String fileName = getFileName(status);
        logger.debug("delete file: " + fileName);

        File file = new File(fileName);

        // Returns false when the file does not exist or could not be removed.
        return file.delete();
    }
}
