/*
 * Keeps one XML job script per job in a single directory, builds those files from job objects and
 * reads them back. Writing builds a DOM document with a JobScript root: common fields as child
 * elements, a PrePostScript block, optional named Schedule elements and an optional Retention
 * element. Reading loads a file and passes its root through convertNodeToJobScript; backup reads
 * then add scripts, schedules and retention. File names come from job type, UUID and target
 * server, and lookups by UUID or machine match substrings of those names, skipping
 * restore-prefixed files. Updates load a file, edit the first matching element and write it back.
 */
package com.ca.arcserve.linuximaging.webservice.configuration;

import com.ca.arcflash.common.xml.XMLDAO;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.D2DTime;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPointItem;
import com.ca.arcserve.linuximaging.webservice.data.Retention;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupSchedule;
import com.ca.arcserve.linuximaging.webservice.data.browse.CatalogItem;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Inherits loadXmlFile, doc2XmlFile, selectNode, selectNodeList and logger from XMLDAO. Its only
 * state is the directory path, so every method works directly on the files found there.
 */
public class JobScriptXMLDAO extends XMLDAO {

    /**
     * Joins the UUID and target server in backup file names and follows the restore prefix in
     * restore names. For example, UUID u1 and target h1 give u1_h1.xml.
     */
    public static final String  SEPARATOR = "_";

    public static final String  XML_SUFFIX = ".xml";

    /**
     * File names that start with this prefix count as restore scripts, and both the keyword lookup
     * and the machine-name lookup pass over them.
     */
    public static final String  RESTORE_PREFIX = "restore";

    /**
     * Each schedule constant is written as the name attribute of a Schedule element and reused in
     * the XPath predicate that reads it back. The writer and the reader therefore have to use the
     * same three constants.
     */
    public static final String  FULL_SCHEDULE = "fullSchedule";

    public static final String  INCREMENTAL_SCHEDULE = "incrementalSchedule";

    public static final String  RESYNC_SCHEDULE = "resyncSchedule";

    /**
     * Every path this class reads, writes or deletes is built by prefixing this directory. A
     * relative value resolves against the process working directory.
     */
    private String              jobScriptDirectoryPath = "jobscript";

    /**
     * Creates the whole directory chain when it is missing. If creation fails, later listFiles
     * calls return null, which the lookup methods treat as having no scripts.
     */
    public JobScriptXMLDAO(String jobScriptDirectoryPath) {
        this.jobScriptDirectoryPath = jobScriptDirectoryPath;
        File dir = new File(this.jobScriptDirectoryPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Returns every entry in the directory, with no filter on extension or entry type, ordered
     * from oldest to newest modification time. Returns null when the directory cannot be listed.
     */
    public List<File> getJobScriptFiles() {
        File dir = new File(this.jobScriptDirectoryPath);
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        List<File> fileCollection = new ArrayList<File>(files.length);
        for (File file : files) {
            fileCollection.add(file);
        }
        // Sorts in ascending lastModified order. For times 300, 100 and 200 the order becomes 100,
        // 200, 300. Collections.sort is stable, so files with equal timestamps keep the order
        // listFiles gave them.
        Collections.sort(fileCollection, new Comparator<File>() {

            @Override
            public int compare(File o1, File o2) {
                if (o1.lastModified() < o2.lastModified()) {
                    return -1;
                } else if (o1.lastModified() == o2.lastModified()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        return fileCollection;
    }

    /**
     * Gives bare file names, not paths, in the same oldest-first order. A caller that stops at the
     * first match therefore gets the oldest matching script.
     */
    public String[] getJobScriptNames() {
        List<File> files = this.getJobScriptFiles();
        String[] fileNames = new String[files.size()];
        for (int i = 0; i < files.size(); i++) {
            fileNames[i] = files.get(i).getName();
        }
        return fileNames;
    }

    /**
     * Parses each file into a plain JobScript. Any exception during conversion is logged with the
     * file path and that file is skipped, so the list can be shorter than the number of files.
     */
    public List<JobScript> getJobScriptList() {
        List<File> jobscriptFileList = getJobScriptFiles();
        List<JobScript> jobScripts = new ArrayList<JobScript>(jobscriptFileList.size());
        for (int i = 0; i < jobscriptFileList.size(); i++) {
            Document jobscriptDoc = loadXmlFile(jobscriptFileList.get(i).getAbsolutePath());
            try {
                JobScript jobScript = new JobScript();
                // A null document from loadXmlFile fails here, inside the try, so it is logged and
                // skipped like any other bad file.
                convertNodeToJobScript(jobscriptDoc.getDocumentElement(), jobScript);
                jobScripts.add(jobScript);
            } catch (Exception e) {
                logger.error(jobscriptFileList.get(i).getAbsolutePath(), e);
            }
        }
        return jobScripts;
    }

    /**
     * The Name and UUID attributes must be present: a missing one makes getNamedItem return null
     * and the next getNodeValue throw. Children are matched by exact element name, and others,
     * such as Schedule, Retention, PrePostScript and whitespace text nodes, are ignored. A
     * repeated element overwrites the earlier value.
     */
    private void convertNodeToJobScript(Node jobScriptNode, JobScript jobscript) throws Exception {
        Node jobNameNode = jobScriptNode.getAttributes().getNamedItem("Name");
        jobscript.setJobName(jobNameNode.getNodeValue());
        Node uuidNode = jobScriptNode.getAttributes().getNamedItem("UUID");
        jobscript.setUuid(uuidNode.getNodeValue());
        // Destination fields are collected in a new BackupLocationInfo and set after the loop. The
        // script's location info is replaced even when the file has no destination elements.
        BackupLocationInfo locationInfo = new BackupLocationInfo();
        NodeList children = jobScriptNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);
            if (childNode.getNodeName().equals("JobType")) {
                // Integer.parseInt throws NumberFormatException on empty or non-numeric text,
                // which ends the whole conversion. Fields set before that point stay on the
                // object.
                jobscript.setJobType(Integer.parseInt(childNode.getTextContent()));
            } else if (childNode.getNodeName().equals("TargetServer")) {
                jobscript.setTargetServer(childNode.getTextContent());
            } else if (childNode.getNodeName().equals("TargetServerUser")) {
                jobscript.setTargetServerUser(childNode.getTextContent());
            } else if (childNode.getNodeName().equals("TargetServerPwd")) {
                jobscript.setTargetServerPwd(childNode.getTextContent());
            } else if (childNode.getNodeName().equals("DestinationLocation")) {
                locationInfo.setBackupDestLocation(childNode.getTextContent());
            } else if (childNode.getNodeName().equals("DestinationUser")) {
                locationInfo.setBackupDestUser(childNode.getTextContent());
            } else if (childNode.getNodeName().equals("DestinationPassword")) {
                locationInfo.setBackupDestPasswd(childNode.getTextContent());
            } else if (childNode.getNodeName().equals("CompressLevel")) {
                jobscript.setCompressLevel(Integer.parseInt(childNode.getTextContent()));
            } else if (childNode.getNodeName().equals("EncryptionAlgoName")) {
                jobscript.setEncryptAlgoName(childNode.getTextContent());
            } else if (childNode.getNodeName().equals("EncryptionKey")) {
                jobscript.setEncryptPasswd(childNode.getTextContent());
            } else if (childNode.getNodeName().equals("CleanIncompleteSession")) {
                jobscript.setCleanIncompleteSession(childNode.getTextContent());
            } else if (childNode.getNodeName().equals("IncludeVolumes")) {
                jobscript.setVolumesFilter(childNode.getTextContent());
                jobscript.setExclude(false);
            } else if (childNode.getNodeName().equals("ExcludeVolumes")) {
                jobscript.setVolumesFilter(childNode.getTextContent());
                jobscript.setExclude(true);
            } else if (childNode.getNodeName().equals("LogFile")) {
                jobscript.setLogFile(childNode.getTextContent());
            } else if (childNode.getNodeName().equals("LogLevel")) {
                jobscript.setLogLevel(Integer.parseInt(childNode.getTextContent()));
            } else if (childNode.getNodeName().equals("StartTime")) {
                jobscript.setStartTime(convertNodeToD2DTime(childNode));
            } else if (childNode.getNodeName().equals("isExclude")) {
                jobscript.setExclude(Boolean.valueOf(childNode.getTextContent()));
            }
        }
        jobscript.setBackupLocationInfo(locationInfo);
    }

    /**
     * The element text holds the ready flag. If a runNow attribute is present, whatever its value,
     * run-now is set and no calendar attributes are read. Otherwise all seven calendar attributes
     * are required: a missing one throws NullPointerException and a non-numeric one throws
     * NumberFormatException.
     */
    private D2DTime convertNodeToD2DTime(Node startTimeNode) {
        if (startTimeNode == null) {
            return null;
        }
        D2DTime startTime = new D2DTime();
        // parseBoolean gives false for empty text or any text other than "true" in any case.
        startTime.setReady(Boolean.parseBoolean(startTimeNode.getTextContent()));
        Node isRunNow = startTimeNode.getAttributes().getNamedItem("runNow");
        if (isRunNow != null) {
            startTime.setRunNow(true);
        } else {
            Node year = startTimeNode.getAttributes().getNamedItem("year");
            startTime.setYear(Integer.parseInt(year.getNodeValue()));
            Node month = startTimeNode.getAttributes().getNamedItem("month");
            startTime.setMonth(Integer.parseInt(month.getNodeValue()));
            Node day = startTimeNode.getAttributes().getNamedItem("day");
            startTime.setDay(Integer.parseInt(day.getNodeValue()));
            Node hour = startTimeNode.getAttributes().getNamedItem("hour");
            startTime.setHour(Integer.parseInt(hour.getNodeValue()));
            Node minute = startTimeNode.getAttributes().getNamedItem("minute");
            startTime.setMinute(Integer.parseInt(minute.getNodeValue()));
            Node hourOfday = startTimeNode.getAttributes().getNamedItem("hourOfday");
            startTime.setHourOfday(Integer.parseInt(hourOfday.getNodeValue()));
            Node amPM = startTimeNode.getAttributes().getNamedItem("amPM");
            startTime.setAmPM(Integer.parseInt(amPM.getNodeValue()));
        }
        return startTime;
    }

    /**
     * Works like getJobScriptList but produces JobStatus entries and returns an empty list instead
     * of null when the directory cannot be listed. Files whose document comes back null are logged
     * and skipped.
     */
    public List<JobStatus> getExJobScriptList() {
        List<File> jobscriptFileList = getJobScriptFiles();
        if (jobscriptFileList == null) {
            return new ArrayList<JobStatus>();
        }
        List<JobStatus> jobScripts = new ArrayList<JobStatus>(jobscriptFileList.size());
        for (int i = 0; i < jobscriptFileList.size(); i++) {
            Document jobscriptDoc = loadXmlFile(jobscriptFileList.get(i).getAbsolutePath());
            if (jobscriptDoc == null) {
                logger.error("failed to load xml from " + jobscriptFileList.get(i).getAbsolutePath());
                continue;
            }
            // convertNodeToJobStatus catches conversion errors itself, so a malformed script still
            // adds a partly filled entry rather than being dropped.
            jobScripts.add(convertNodeToJobStatus(jobscriptDoc.getDocumentElement()));
        }
        return jobScripts;
    }

    /**
     * Job ID and status are preset to -1 before parsing. Because the repeat check runs before the
     * field conversion, the repeat flag is set even when convertNodeToJobScript later throws
     * partway.
     */
    private JobStatus convertNodeToJobStatus(Node jobScriptNode) {
        if (jobScriptNode == null) {
            return null;
        }
        JobStatus jobscript = new JobStatus();
        jobscript.setJobID(-1L);
        jobscript.setStatus(-1);
        this.checkIsRepeat(jobScriptNode, jobscript);
        try {
            convertNodeToJobScript(jobScriptNode, jobscript);
        } catch (Exception e) {
            logger.error(e);
        }

        return jobscript;
    }

    /**
     * The XPath is evaluated relative to the root element, so it looks only at Schedule children
     * of JobScript. XPath string equality is exact, so enabled="True" does not match. When nothing
     * matches, the flag keeps whatever value it already had.
     */
    private void checkIsRepeat(Node jobScriptNode, JobStatus jobscript) {
        Node scheduleNode = selectNode(jobScriptNode, "Schedule[@enabled='true']");
        if (scheduleNode != null) {
            jobscript.setRepeat(true);
        }
    }


    /**
     * Searches the same way as the machine lookup. A UUID matches because backup file names begin
     * with it, but any other file name that contains the same text also matches.
     */
    public BackupConfiguration getBackupJobScriptByUUID(String uuid) {
        return getBackupJobScriptByKeyWords(uuid);
    }

    public BackupConfiguration getBackupJobScriptByTargetMachine(String targetMachine) {
        return getBackupJobScriptByKeyWords(targetMachine);
    }

    /**
     * Takes the first non-restore file whose name contains keyWords, in raw listFiles order rather
     * than the time-sorted order. The match is a substring test, so host1 also matches a file for
     * host10. A null keyWords throws from String.contains.
     */
    public BackupConfiguration getBackupJobScriptByKeyWords(String keyWords) {
        File dir = new File(this.jobScriptDirectoryPath);
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        String jobscriptFileName = null;
        for (File file : files) {
            if (!file.getName().startsWith(RESTORE_PREFIX) && file.getName().contains(keyWords)) {
                jobscriptFileName = file.getAbsolutePath();
                break;
            }
        }
        if (jobscriptFileName != null) {
            return getBackupJobScriptByFileName(jobscriptFileName);
        }
        return null;
    }

    /**
     * Returns null instead of throwing on any failure, whether loading, a missing required
     * attribute or bad numeric text. Callers therefore cannot tell a missing file from a malformed
     * one.
     */
    public BackupConfiguration getBackupJobScriptByFileName(String jobscriptFileName) {
        BackupConfiguration jobScript = null;
        try {
            // A null document makes the conversion below throw inside this try, so it ends in the
            // null return as well.
            Document jobscriptDoc = loadXmlFile(jobscriptFileName);
            jobScript = new BackupConfiguration();
            convertNodeToBackupJobScript(jobscriptDoc, jobScript);
        } catch (Exception e) {
            logger.error(jobscriptFileName, e);
            jobScript = null;
        }
        return jobScript;
    }

    /**
     * Reads the common fields first, then the pre/post scripts, the three named schedules and
     * retention. getDailySchedule must return a non-null object. A schedule absent from the file
     * leaves that slot as the new BackupConfiguration had it.
     */
    private void convertNodeToBackupJobScript(Document jobscriptDoc, BackupConfiguration backupJobscript) throws Exception {

        convertNodeToJobScript(jobscriptDoc.getDocumentElement(), backupJobscript);
        this.convertPrepostNodeToJobScript(jobscriptDoc, backupJobscript);

        // Evaluated from the document node, so it matches only when the root element is named
        // JobScript, which is how convertJobScriptToElement writes it.
        Node fullSchedule = selectNode(jobscriptDoc, "JobScript/Schedule[@name='" + FULL_SCHEDULE + "']");
        if (fullSchedule != null) {
            backupJobscript.getDailySchedule().setFullSchedule(convertNodeToSchedule(fullSchedule));   
        }
        Node incSchedule = selectNode(jobscriptDoc, "JobScript/Schedule[@name='" + INCREMENTAL_SCHEDULE + "']");
        if (incSchedule != null) {
            backupJobscript.getDailySchedule().setIncrementalSchedule(convertNodeToSchedule(incSchedule));

        }
        Node resync = selectNode(jobscriptDoc, "JobScript/Schedule[@name='" + RESYNC_SCHEDULE + "']");
        if (resync != null) {
            backupJobscript.getDailySchedule().setResyncSchedule(convertNodeToSchedule(resync));
        }
        this.convertRetentionNodeToJobScript(jobscriptDoc, backupJobscript);
    }

    /**
     * When a Retention element exists, all four attributes are required. A missing one throws
     * NullPointerException out to getBackupJobScriptByFileName, which returns null. isUseWeekly
     * goes through Boolean.valueOf, so any text other than "true" becomes false.
     */
    private void convertRetentionNodeToJobScript(Document jobscriptDoc, BackupConfiguration backupJobscript) {
        Node retentionNode = selectNode(jobscriptDoc, "JobScript/Retention");
        if (retentionNode != null) {
            Retention retention = new Retention();
            Node integerContext = retentionNode.getAttributes().getNamedItem("recoverySetCount");
            retention.setBackupSetCount(Integer.valueOf(integerContext.getNodeValue()));
            integerContext = retentionNode.getAttributes().getNamedItem("dayOfWeek");
            retention.setDayOfWeek(Integer.valueOf(integerContext.getNodeValue()));
            integerContext = retentionNode.getAttributes().getNamedItem("dayOfMonth");
            retention.setDayOfMonth(Integer.valueOf(integerContext.getNodeValue()));
            integerContext = retentionNode.getAttributes().getNamedItem("isUseWeekly");
            retention.setUseWeekly(Boolean.valueOf(integerContext.getNodeValue()));
            backupJobscript.setRetention(retention);
        }
    }

    /**
     * Reads the same three attributes the shared writer below emits. All of them are required, and
     * a missing one throws NullPointerException to the caller.
     */
    private BackupSchedule convertNodeToSchedule(Node scheduleNode) {
        BackupSchedule schedule = new BackupSchedule();
        Node itemNode = scheduleNode.getAttributes().getNamedItem("enabled");
        schedule.setEnabled(Boolean.parseBoolean(itemNode.getNodeValue()));
        itemNode = scheduleNode.getAttributes().getNamedItem("interval");
        schedule.setInterval(Integer.parseInt(itemNode.getNodeValue()));
        itemNode = scheduleNode.getAttributes().getNamedItem("intervalUnit");
        schedule.setIntervalUnit(Integer.parseInt(itemNode.getNodeValue()));
        return schedule;
    }

    public String getBackupJobScriptFileNameByMachineName(String machineNodeName) {
        // The empty-string guard matters because String.contains("") is true for every name, so
        // otherwise the first non-restore file would match.
        if (machineNodeName == null || machineNodeName.isEmpty()) {
            return null;
        }
        String[] filenames = this.getJobScriptNames();
        // Iterates oldest-first, so when several backup scripts contain the machine name the
        // oldest one is returned. The result is a bare name, and callers must prefix the directory
        // themselves.
        for (String filename : filenames) {
            if (!filename.startsWith(RESTORE_PREFIX) && filename.contains(machineNodeName)) {
                return filename;
            }
        }
        return null;
    }

    /**
     * Returns true with no write when there is nothing to update. The file is located through
     * getFileName, so the job type, UUID and target server must match the values used when the
     * file was created. Only the text of the first StartTime, the ready flag, is rewritten; its
     * calendar attributes are left as stored.
     */
    public boolean updateStartTime(JobScript jobscript) throws Exception {
        if (jobscript == null || jobscript.getStartTime() == null) {
            return true;
        }
        String fileName = getFileName(jobscript);
        Document doc = this.loadXmlFile(fileName);
        if (doc == null) {
            logger.error("failed to load xml from " + fileName);
            return false;
        }
        NodeList timeNodes = doc.getElementsByTagName("StartTime");
        Node timeNode = timeNodes.item(0);
        timeNode.setTextContent(String.valueOf(jobscript.getStartTime().isReady()));
        doc2XmlFile(doc, fileName);
        return true;
    }

    /**
     * Returns true without writing for a null target or name. The script is found by machine name,
     * so the oldest backup script containing that name is the one edited. Each false return is
     * logged with the node name.
     */
    public boolean updateBackupJobScriptUserAccount(TargetMachineInfo targetMachine) throws Exception {
        if (targetMachine == null || targetMachine.getName() == null) {
            return true;
        }
        String jobscriptFileName = getBackupJobScriptFileNameByMachineName(targetMachine.getName());
        String fileName = this.jobScriptDirectoryPath + File.separator + jobscriptFileName;
        if (jobscriptFileName == null) {
            logger.error("updateJobScriptUserAccount failed to get file name for node: " + targetMachine.getName());
            return false;
        }

        Document doc = this.loadXmlFile(fileName);
        if (doc == null) {
            logger.error("updateJobScriptUserAccount failed to local jobscript for node: " + targetMachine.getName());
            return false;
        }
        NodeList userNodes = doc.getElementsByTagName("TargetServerUser");
        if (userNodes == null || userNodes.getLength() == 0) {
            logger.error("updateJobScriptUserAccount failed to get user info for node: " + targetMachine.getName());
            return false;
        }
        NodeList pwdNodes = doc.getElementsByTagName("TargetServerPwd");
        if (pwdNodes == null || pwdNodes.getLength() == 0) {
            logger.error("updateJobScriptUserAccount failed to get passwd info for node: " + targetMachine.getName());
            return false;
        }
        Node userNode = userNodes.item(0);
        String oldUser = userNode.getTextContent();
        String newUser = targetMachine.getUser();
        // The user name is compared ignoring case, so a change only in letter case, for example
        // Root to root, is not written. The password is compared exactly.
        if (!this.stringEquialIgnoreCase(oldUser, newUser)) {
            userNode.setTextContent(newUser);
        }
        Node pwdNode = pwdNodes.item(0);
        String oldPwd = pwdNode.getTextContent();
        String newPwd = targetMachine.getPassword();
        if (!this.stringEquial(oldPwd, newPwd)) {
            pwdNode.setTextContent(newPwd);
        }

        // the new document is written in full before the old job script is replaced
        File file = new File(fileName);
        this.doc2XmlFile(doc, fileName + ".new");
        // File.delete and renameTo report failure through their boolean results, not exceptions.
        // Only the rename result is returned, so a false means the updated content may exist only
        // in the .new file.
        file.delete();
        return new File(fileName + ".new").renameTo(file);
    }

    /**
     * Equality that handles null: two nulls are equal, and one null against a value is not. This
     * gives the same results as Objects.equals.
     */
    private boolean stringEquial(String str1, String str2) {
        if (str1 == null && str2 == null) {
            return true;
        }
        if (str1 != null && str2 != null && str1.equals(str2)) {
            return true;
        }
        return false;
    }

    /**
     * Same rules as stringEquial, but non-null values are compared with equalsIgnoreCase.
     */
    private boolean stringEquialIgnoreCase(String str1, String str2) {
        if (str1 == null && str2 == null) {
            return true;
        }
        if (str1 != null && str2 != null && str1.equalsIgnoreCase(str2)) {
            return true;
        }
        return false;
    }


    /**
     * Builds a fresh document and overwrites any existing file at the derived path. A
     * PrePostScript element is always appended, even when empty. Each non-null schedule is
     * appended with its name constant so the reader's XPath can find it. getDailySchedule must not
     * be null.
     */
    public void addBackupJobScript(BackupConfiguration jobscript) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.newDocument();
        Element jobscriptE = convertJobScriptToElement(jobscript, doc);

        Element preJobscriptE = convertPrePostScriptToElement(jobscript, doc);
        jobscriptE.appendChild(preJobscriptE);

        if (jobscript.getDailySchedule().getFullSchedule() != null) {
            Element fullScheduleE = convertScheduleToElement(jobscript.getDailySchedule().getFullSchedule(), doc);
            fullScheduleE.setAttribute("name", FULL_SCHEDULE);
            jobscriptE.appendChild(fullScheduleE);
        }
        if (jobscript.getDailySchedule().getIncrementalSchedule() != null) {
            Element incrementalScheduleE = convertScheduleToElement(jobscript.getDailySchedule().getIncrementalSchedule(), doc);
            incrementalScheduleE.setAttribute("name", INCREMENTAL_SCHEDULE);
            jobscriptE.appendChild(incrementalScheduleE);
        }

        if (jobscript.getDailySchedule().getResyncSchedule() != null) {
            Element resyncScheduleE = convertScheduleToElement(jobscript.getDailySchedule().getResyncSchedule(), doc);
            resyncScheduleE.setAttribute("name", RESYNC_SCHEDULE);
            jobscriptE.appendChild(resyncScheduleE);
        }

        if (jobscript.getRetention() != null) {
            jobscriptE.appendChild(convertRetentionToElement(jobscript.getRetention(), doc));
        }
        // The root is attached to the document only after all its children are built. A DOM
        // document accepts a single document element.
        doc.appendChild(jobscriptE);
        String fileName = this.getFileName(jobscript);
        doc2XmlFile(doc, fileName);
    }

    /**
     * Shared by all three schedules despite the parameter name. The caller adds the name attribute
     * afterwards.
     */
    private Element convertScheduleToElement(BackupSchedule fullSchedule, Document doc) {
        Element fullScheduleE = doc.createElement("Schedule");
        fullScheduleE.setAttribute("enabled", String.valueOf(fullSchedule.isEnabled()));
        fullScheduleE.setAttribute("interval", String.valueOf(fullSchedule.getInterval()));
        fullScheduleE.setAttribute("intervalUnit", String.valueOf(fullSchedule.getIntervalUnit()));
        return fullScheduleE;
    }

    /**
     * The attribute order has no effect on reading, because the reader looks up each attribute by
     * name.
     */
    private Element convertRetentionToElement(Retention retention, Document doc) {
        Element Retention = doc.createElement("Retention");
        Retention.setAttribute("recoverySetCount", String.valueOf(retention.getBackupSetCount()));
        Retention.setAttribute("isUseWeekly", String.valueOf(retention.isUseWeekly()));
        Retention.setAttribute("dayOfWeek", String.valueOf(retention.getDayOfWeek()));
        Retention.setAttribute("dayOfMonth", String.valueOf(retention.getDayOfMonth()));
        return Retention;
    }

    /**
     * Name and UUID become attributes and the remaining fields become child elements. Under the
     * DOM standard, setTextContent(null) leaves an element empty, so a null string field reads
     * back as an empty string, not null. getBackupLocationInfo must return a non-null object.
     */
    private Element convertJobScriptToElement(JobScript jobscript, Document doc) {
        Element jobScriptE = doc.createElement("JobScript");
        jobScriptE.setAttribute("Name", jobscript.getJobName());
        jobScriptE.setAttribute("UUID", jobscript.getUuid());

        Element jobType = doc.createElement("JobType");
        jobType.setTextContent(Integer.toString(jobscript.getJobType()));
        jobScriptE.appendChild(jobType);

        Element destinationLocation = doc.createElement("DestinationLocation");
        destinationLocation.setTextContent(jobscript.getBackupLocationInfo().getBackupDestLocation());
        jobScriptE.appendChild(destinationLocation);

        Element destinationLocationUser = doc.createElement("DestinationUser");
        destinationLocationUser.setTextContent(jobscript.getBackupLocationInfo().getBackupDestUser());
        jobScriptE.appendChild(destinationLocationUser);
        Element destinationLocationPsd = doc.createElement("DestinationPassword");
        destinationLocationPsd.setTextContent(jobscript.getBackupLocationInfo().getBackupDestPasswd());
        jobScriptE.appendChild(destinationLocationPsd);

        Element targetServer = doc.createElement("TargetServer");
        targetServer.setTextContent(jobscript.getTargetServer());
        jobScriptE.appendChild(targetServer);

        Element targetServerUser = doc.createElement("TargetServerUser");
        targetServerUser.setTextContent(jobscript.getTargetServerUser());
        jobScriptE.appendChild(targetServerUser);

        Element targetServerPwd = doc.createElement("TargetServerPwd");
        targetServerPwd.setTextContent(jobscript.getTargetServerPwd());
        jobScriptE.appendChild(targetServerPwd);

        Element compressLevel = doc.createElement("CompressLevel");
        compressLevel.setTextContent(Integer.toString(jobscript.getCompressLevel()));
        jobScriptE.appendChild(compressLevel);

        Element encryptionAlgoName = doc.createElement("EncryptionAlgoName");
        encryptionAlgoName.setTextContent(jobscript.getEncryptAlgoName());
        jobScriptE.appendChild(encryptionAlgoName);

        Element encryptionKey = doc.createElement("EncryptionKey");
        encryptionKey.setTextContent(jobscript.getEncryptPasswd());
        jobScriptE.appendChild(encryptionKey);

        Element cleanIncompleteSession = doc.createElement("CleanIncompleteSession");
        cleanIncompleteSession.setTextContent(jobscript.getCleanIncompleteSession());
        jobScriptE.appendChild(cleanIncompleteSession);


        // Only one volume element is written, and its name carries the exclude flag that the
        // reader restores.
        if (jobscript.isExclude()) {
            Element excludeVolumes = doc.createElement("ExcludeVolumes");
            excludeVolumes.setTextContent(jobscript.getVolumesFilter());
            jobScriptE.appendChild(excludeVolumes);
        } else {
            Element includeVolumes = doc.createElement("IncludeVolumes");
            includeVolumes.setTextContent(jobscript.getVolumesFilter());
            jobScriptE.appendChild(includeVolumes);
        }

        Element logFile = doc.createElement("LogFile");
        logFile.setTextContent(jobscript.getLogFile());
        jobScriptE.appendChild(logFile);

        Element logLevel = doc.createElement("LogLevel");
        logLevel.setTextContent(Integer.toString(jobscript.getLogLevel()));
        jobScriptE.appendChild(logLevel);

        // StartTime is left out entirely when null. The run-now form writes only runNow="true"
        // plus the ready text, which matches the reader, since it checks only whether that
        // attribute is present.
        if (jobscript.getStartTime() != null) {
            if (jobscript.getStartTime().isRunNow()) {
                Element startTime = doc.createElement("StartTime");
                startTime.setAttribute("runNow", "true");
                startTime.setTextContent(Boolean.toString(jobscript.getStartTime().isReady()));
                jobScriptE.appendChild(startTime);
            } else {
                Element startTime = doc.createElement("StartTime");
                startTime.setAttribute("year", Integer.toString(jobscript.getStartTime().getYear()));
                startTime.setAttribute("month", Integer.toString(jobscript.getStartTime().getMonth()));
                startTime.setAttribute("day", Integer.toString(jobscript.getStartTime().getDay()));
                startTime.setAttribute("hour", Integer.toString(jobscript.getStartTime().getHour()));
                startTime.setAttribute("minute", Integer.toString(jobscript.getStartTime().getMinute()));
                startTime.setAttribute("hourOfday", Integer.toString(jobscript.getStartTime().getHourOfday()));
                startTime.setAttribute("amPM", Integer.toString(jobscript.getStartTime().getAmPM()));
                startTime.setTextContent(Boolean.toString(jobscript.getStartTime().isReady()));
                jobScriptE.appendChild(startTime);
            }
        }

        return jobScriptE;
    }

    /**
     * For example, with UUID u1 and target h1, job type 1 gives dir/u1_h1.xml and job type 21
     * gives dir/restore_u1.xml. A null target server is concatenated as the text null. The path is
     * checked before it is returned, so every read, write and delete that uses it stays within the
     * directory.
     */
    private String getFileName(JobScript jobscript) {
        String fileName = null;
        // restore job types are stored as "restore_<uuid>.xml", all others as "<uuid>_<target>.xml"
        if (jobscript.getJobType() == 2 || jobscript.getJobType() == 21 || jobscript.getJobType() == 23
                || jobscript.getJobType() == 22 || jobscript.getJobType() == 24 || jobscript.getJobType() == 28
                || jobscript.getJobType() == 27) {
            fileName = this.jobScriptDirectoryPath + File.separator + RESTORE_PREFIX + SEPARATOR + jobscript.getUuid() + XML_SUFFIX;
        } else {
            fileName = this.jobScriptDirectoryPath + File.separator + jobscript.getUuid() + SEPARATOR + jobscript.getTargetServer() + XML_SUFFIX;
        }
        // With target ../x the path becomes dir/u1_../x.xml. Its canonical parent is the
        // subdirectory u1_.., not dir, so the check throws IllegalArgumentException.
        checkInJobScriptDirectory(fileName);
        return fileName;
    }

    /**
     * Compares canonical forms, which resolve .. segments and symbolic links, so the file's direct
     * parent must be the script directory itself. An IOException during resolution is also
     * reported as IllegalArgumentException.
     */
    private void checkInJobScriptDirectory(String fileName) {
        try {
            File baseDir = new File(this.jobScriptDirectoryPath).getCanonicalFile();
            File parent = new File(fileName).getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(baseDir)) {
                throw new IllegalArgumentException("Invalid job script file name: " + fileName);
            }
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Invalid job script file name: " + fileName, e);
        }
    }
    /**
     * File.delete returns false instead of throwing when the file is missing, so deleting an
     * absent script passes silently. An invalid name still throws from getFileName.
     */
    public void deleteJobScript(JobScript jobscript) throws Exception {
        String fileName = this.getFileName(jobscript);
        File file = new File(fileName);
        file.delete();
    }

    /**
     * An empty UUID gives null. With no target server it falls back to the substring UUID search.
     * Otherwise it loads the exact derived path, which for restore job types is the restore_ file
     * parsed as a backup configuration.
     */
    public BackupConfiguration getEntireBackupJobScript(JobScript jobscript) {
        if (jobscript.getUuid() == null || jobscript.getUuid().isEmpty()) {
            return null;
        }
        if (jobscript.getTargetServer() == null || jobscript.getTargetServer().isEmpty()) {
            return this.getBackupJobScriptByUUID(jobscript.getUuid());
        }
        return getBackupJobScriptByFileName(getFileName(jobscript));
    }

    /**
     * Writes the recovery point with machine, name, type and time attributes. The three volume
     * flags are added only for job types 21, 24 and 28. Item children carry a size attribute; File
     * children carry type, size and, when a date is set, the date as epoch milliseconds.
     */
    private Element convertRecoveryPointToElement(RestoreConfiguration jobscript, Document doc) {
        Element recoveryPoint = doc.createElement("RecoveryPoint");
        recoveryPoint.setAttribute("machine", jobscript.getMachine());
        recoveryPoint.setAttribute("name", jobscript.getRecoveryPoint().getName());
        recoveryPoint.setAttribute("type", String.valueOf(jobscript.getRecoveryPoint().getBackupType()));
        recoveryPoint.setAttribute("time", String.valueOf(jobscript.getRecoveryPoint().getTime()));
        if (jobscript.getJobType() == 21
                ||  jobscript.getJobType() == 24
                ||  jobscript.getJobType() == 28) {
            recoveryPoint.setAttribute("bootVolumeExist", String.valueOf(jobscript.getRecoveryPoint().getBootVolumeExistFlag()));
            recoveryPoint.setAttribute("bootVolumeBackup", String.valueOf(jobscript.getRecoveryPoint().getBootVolumeBackupFlag()));
            recoveryPoint.setAttribute("rootVolumeBackup", String.valueOf(jobscript.getRecoveryPoint().getRootVolumeBackupFlag()));
        }
        List<RecoveryPointItem> itemList = jobscript.getRecoveryPoint().getItems();
        // An empty or null item list simply adds no Item children. The reader accepts a
        // RecoveryPoint with none.
        if (itemList != null && itemList.size() > 0) {
            for (RecoveryPointItem item : itemList) {
                Element itemE = doc.createElement("Item");
                itemE.setAttribute("size", String.valueOf(item.getSize()));
                itemE.setTextContent(item.getName());
                recoveryPoint.appendChild(itemE);
            }
        }
        List<CatalogItem> fileList = jobscript.getRecoveryPoint().getFileList();

        if (fileList != null && fileList.size() > 0) {
            for (CatalogItem file : fileList) {
                Element fileE = doc.createElement("File");
                fileE.setTextContent(file.getPath());
                fileE.setAttribute("type", String.valueOf(file.getType()));
                fileE.setAttribute("size", String.valueOf(file.getSize()));
                if (file.getDate() != null) {
                    fileE.setAttribute("date", String.valueOf(file.getDate().getTime()));
                }
                recoveryPoint.appendChild(fileE);
            }
        }
        return recoveryPoint;
    }

    /**
     * Writes only the four job-level scripts that are non-null, so the reader leaves the matching
     * fields unset. The PrePostScript element is returned even when it has no children.
     */
    private Element convertPrePostScriptToElement(RestoreConfiguration jobscript, Document doc) {
        Element preJobscriptE = doc.createElement("PrePostScript");
        if (jobscript.getServerScriptAfterJob() != null) {
            Element serverScriptAfterJob = doc.createElement("ServerScriptAfterJob");
            serverScriptAfterJob.setTextContent(jobscript.getServerScriptAfterJob());
            preJobscriptE.appendChild(serverScriptAfterJob);
        }
        if (jobscript.getServerScriptBeforeJob() != null) {
            Element serverScriptBeforeJob = doc.createElement("ServerScriptBeforeJob");
            serverScriptBeforeJob.setTextContent(jobscript.getServerScriptBeforeJob());
            preJobscriptE.appendChild(serverScriptBeforeJob);
        }
        if (jobscript.getTargetScriptAfterJob() != null) {
            Element targetScriptAfterJob = doc.createElement("TargetScriptAfterJob");
            targetScriptAfterJob.setTextContent(jobscript.getTargetScriptAfterJob());
            preJobscriptE.appendChild(targetScriptAfterJob);
        }
        if (jobscript.getTargetScriptBeforeJob() != null) {
            Element targetScriptBeforeJob = doc.createElement("TargetScriptBeforeJob");
            targetScriptBeforeJob.setTextContent(jobscript.getTargetScriptBeforeJob());
            preJobscriptE.appendChild(targetScriptBeforeJob);
        }
        return preJobscriptE;
    }

    /**
     * Same as the restore form plus the two snapshot scripts. This gives six optional children,
     * matching the backup reader below.
     */
    private Element convertPrePostScriptToElement(BackupConfiguration jobscript, Document doc) {
        Element preJobscriptE = doc.createElement("PrePostScript");
        if (jobscript.getServerScriptAfterJob() != null) {
            Element serverScriptAfterJob = doc.createElement("ServerScriptAfterJob");
            serverScriptAfterJob.setTextContent(jobscript.getServerScriptAfterJob());
            preJobscriptE.appendChild(serverScriptAfterJob);
        }
        if (jobscript.getServerScriptBeforeJob() != null) {
            Element serverScriptBeforeJob = doc.createElement("ServerScriptBeforeJob");
            serverScriptBeforeJob.setTextContent(jobscript.getServerScriptBeforeJob());
            preJobscriptE.appendChild(serverScriptBeforeJob);
        }
        if (jobscript.getTargetScriptAfterJob() != null) {
            Element targetScriptAfterJob = doc.createElement("TargetScriptAfterJob");
            targetScriptAfterJob.setTextContent(jobscript.getTargetScriptAfterJob());
            preJobscriptE.appendChild(targetScriptAfterJob);
        }
        if (jobscript.getTargetScriptBeforeJob() != null) {
            Element targetScriptBeforeJob = doc.createElement("TargetScriptBeforeJob");
            targetScriptBeforeJob.setTextContent(jobscript.getTargetScriptBeforeJob());
            preJobscriptE.appendChild(targetScriptBeforeJob);
        }
        if (jobscript.getTargetScriptAfterSnapshot() != null) {
            Element targetScriptAfterSnapshot = doc.createElement("TargetScriptAfterSnapshot");
            targetScriptAfterSnapshot.setTextContent(jobscript.getTargetScriptAfterSnapshot());
            preJobscriptE.appendChild(targetScriptAfterSnapshot);
        }
        if (jobscript.getTargetScriptBeforeSnapshot() != null) {
            Element targetScriptBeforeSnapshot = doc.createElement("TargetScriptBeforeSnapshot");
            targetScriptBeforeSnapshot.setTextContent(jobscript.getTargetScriptBeforeSnapshot());
            preJobscriptE.appendChild(targetScriptBeforeSnapshot);
        }
        return preJobscriptE;
    }

    /**
     * Requires machine, name, type and time on a present RecoveryPoint. The volume flags and File
     * attributes are optional, but each Item needs a size. Compression and encryption values are
     * copied from jobScript whether or not the element exists, so they reflect the file only if
     * the common fields were read first.
     */
    private RecoveryPoint convertNodeToRecoveryPoint(Document jobscriptDoc, RestoreConfiguration jobScript) {

        RecoveryPoint recoveryPoint = new RecoveryPoint();
        Node recoveryPointNode = selectNode(jobscriptDoc, "JobScript/RecoveryPoint");
        if (recoveryPointNode != null) {
            Node machine = recoveryPointNode.getAttributes().getNamedItem("machine");
            jobScript.setMachine(machine.getNodeValue());
            Node name = recoveryPointNode.getAttributes().getNamedItem("name");
            recoveryPoint.setName(name.getNodeValue());
            Node type = recoveryPointNode.getAttributes().getNamedItem("type");
            recoveryPoint.setBackupType(Integer.parseInt(type.getNodeValue()));
            Node time = recoveryPointNode.getAttributes().getNamedItem("time");
            recoveryPoint.setTime(Long.parseLong(time.getNodeValue()));
            Node bootVolumeExist = recoveryPointNode.getAttributes().getNamedItem("bootVolumeExist");
            if (bootVolumeExist != null) {
                recoveryPoint.setBootVolumeExistFlag(Integer.parseInt(bootVolumeExist.getNodeValue()));
            }
            Node bootVolumeBackup = recoveryPointNode.getAttributes().getNamedItem("bootVolumeBackup");
            if (bootVolumeBackup != null) {
                recoveryPoint.setBootVolumeBackupFlag(Integer.parseInt(bootVolumeBackup.getNodeValue()));
            }
            Node rootVolumeBackup = recoveryPointNode.getAttributes().getNamedItem("rootVolumeBackup");
            if (rootVolumeBackup != null) {
                recoveryPoint.setRootVolumeBackupFlag(Integer.parseInt(rootVolumeBackup.getNodeValue()));
            }
            NodeList recoveryPointItemList = selectNodeList(recoveryPointNode, "Item");
            if (recoveryPointItemList != null && recoveryPointItemList.getLength() > 0) {
                for (int i = 0; i < recoveryPointItemList.getLength(); i++) {
                    Node itemN = recoveryPointItemList.item(i);
                    RecoveryPointItem item = new RecoveryPointItem();
                    item.setName(itemN.getTextContent());
                    Node itemSize = itemN.getAttributes().getNamedItem("size");
                    item.setSize(Long.parseLong(itemSize.getNodeValue()));
                    recoveryPoint.getItems().add(item);
                }
            }
            NodeList fileList = selectNodeList(recoveryPointNode, "File");
            if (fileList != null && fileList.getLength() > 0) {
                List<CatalogItem> files = new ArrayList<CatalogItem>(fileList.getLength());
                for (int i = 0; i < fileList.getLength(); i++) {
                    Node fileN = fileList.item(i);
                    CatalogItem file = new CatalogItem();
                    // Name and path both take the full element text, because the writer stores
                    // only the path.
                    file.setName(fileN.getTextContent());
                    file.setPath(fileN.getTextContent());
                    Node fileType = fileN.getAttributes().getNamedItem("type");
                    Node fileSize = fileN.getAttributes().getNamedItem("size");
                    Node fileDate = fileN.getAttributes().getNamedItem("date");
                    if (fileDate != null) {
                        // The date attribute is read back as epoch milliseconds, the same form the
                        // writer stored with getTime.
                        file.setDate(new Date(Long.parseLong(fileDate.getNodeValue())));
                    }
                    if (fileType != null) {
                        file.setType(Integer.parseInt(fileType.getNodeValue()));
                    }
                    if (fileSize != null) {
                        file.setSize(Long.parseLong(fileSize.getNodeValue()));
                    }
                    files.add(file);
                }
                recoveryPoint.setFileList(files);
            }
        }
        recoveryPoint.setCompressLevel(jobScript.getCompressLevel());
        recoveryPoint.setEncryptionPassword(jobScript.getEncryptPasswd());
        recoveryPoint.setEncryptAlgoName(jobScript.getEncryptAlgoName());
        return recoveryPoint;
    }

    /**
     * Looks up the four job-level scripts. Missing elements leave the matching fields unchanged.
     * Checking the PrePostScript parent first avoids the child lookups when the block is absent.
     */
    private void convertPrepostNodeToJobScript(Document jobscriptDoc, RestoreConfiguration jobscript) {
        Node preJobscriptE = selectNode(jobscriptDoc, "JobScript/PrePostScript");

        if (preJobscriptE != null) {
            Node serverScriptAfterJob = selectNode(jobscriptDoc, "JobScript/PrePostScript/ServerScriptAfterJob");
            if (serverScriptAfterJob != null) {
                jobscript.setServerScriptAfterJob(serverScriptAfterJob.getTextContent());
            }
            Node serverScriptBeforeJob = selectNode(jobscriptDoc, "JobScript/PrePostScript/ServerScriptBeforeJob");
            if (serverScriptBeforeJob != null) {
                jobscript.setServerScriptBeforeJob(serverScriptBeforeJob.getTextContent());
            }
            Node targetScriptAfterJob = selectNode(jobscriptDoc, "JobScript/PrePostScript/TargetScriptAfterJob");
            if (targetScriptAfterJob != null) {
                jobscript.setTargetScriptAfterJob(targetScriptAfterJob.getTextContent());
            }
            Node targetScriptBeforeJob = selectNode(jobscriptDoc, "JobScript/PrePostScript/TargetScriptBeforeJob");
            if (targetScriptBeforeJob != null) {
                jobscript.setTargetScriptBeforeJob(targetScriptBeforeJob.getTextContent());
            }
        }
    }

    /**
     * Backup form of the reader: the same four job-level scripts plus the two snapshot scripts.
     * Each is optional, mirroring the backup writer above.
     */
    private void convertPrepostNodeToJobScript(Document jobscriptDoc, BackupConfiguration jobscript) {
        Node preJobscriptE = selectNode(jobscriptDoc, "JobScript/PrePostScript");
        if (preJobscriptE != null) {
            Node serverScriptAfterJob = selectNode(jobscriptDoc, "JobScript/PrePostScript/ServerScriptAfterJob");
            if (serverScriptAfterJob != null) {
                jobscript.setServerScriptAfterJob(serverScriptAfterJob.getTextContent());
            }
            Node serverScriptBeforeJob = selectNode(jobscriptDoc, "JobScript/PrePostScript/ServerScriptBeforeJob");
            if (serverScriptBeforeJob != null) {
                jobscript.setServerScriptBeforeJob(serverScriptBeforeJob.getTextContent());
            }
            Node targetScriptAfterJob = selectNode(jobscriptDoc, "JobScript/PrePostScript/TargetScriptAfterJob");
            if (targetScriptAfterJob != null) {
                jobscript.setTargetScriptAfterJob(targetScriptAfterJob.getTextContent());
            }
            Node targetScriptBeforeJob = selectNode(jobscriptDoc, "JobScript/PrePostScript/TargetScriptBeforeJob");
            if (targetScriptBeforeJob != null) {
                jobscript.setTargetScriptBeforeJob(targetScriptBeforeJob.getTextContent());
            }
            Node targetScriptAfterSnapshot = selectNode(jobscriptDoc, "JobScript/PrePostScript/TargetScriptAfterSnapshot");
            if (targetScriptAfterSnapshot != null) {
                jobscript.setTargetScriptAfterSnapshot(targetScriptAfterSnapshot.getTextContent());
            }
            Node targetScriptBeforeSnapshot = selectNode(jobscriptDoc, "JobScript/PrePostScript/TargetScriptBeforeSnapshot");
            if (targetScriptBeforeSnapshot != null) {
                jobscript.setTargetScriptBeforeSnapshot(targetScriptBeforeSnapshot.getTextContent());
            }
        }
    }
}
