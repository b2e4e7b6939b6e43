/*
 * Describes one job as a JAXB-bindable bean: each private field is read and written through a
 * getter/setter pair, and @XmlRootElement lets an instance be marshalled as a root XML element.
 * Identity rests on uuid alone, because equals and hashCode compare only that field, so two
 * scripts with different names or settings but the same uuid count as one job. JobStatus extends
 * this class and inherits the same equality, which lets a status be matched against the script it
 * was built from.
 */
package com.ca.arcserve.linuximaging.webservice.data;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class JobScript {
	private String backupLocation;
	private BackupLocationInfo backupLocationInfo;
	private String cleanIncompleteSession;
	private int compressLevel;
	private String encryptAlgoName;
	private String encryptPasswd;
	private int id;
	private int jobMethod;
	private String jobName;
	private int jobType;
	private String logFile;
	private int logLevel;
	private String planUUID;
	private int priority;
	/**
	 * Kept by reference: the setter stores the given object, so a JobStatus built from this script
	 * shares it.
	 */
	private D2DTime startTime;
	private String targetServer;
	private String targetServerPwd;
	private String targetServerUser;
	private String taskUUID;
	private String templateID;
	/**
	 * The only field equals and hashCode read. While an instance sits in a HashSet or is a HashMap
	 * key, changing it moves the hash and the entry can no longer be found.
	 */
	private String uuid;
	private String volumesFilter;
	private boolean exclude;
	private boolean repeat;
	private boolean template;

	public String getBackupLocation() {
		return backupLocation;
	}

	public void setBackupLocation(String backupLocation) {
		this.backupLocation = backupLocation;
	}

	public BackupLocationInfo getBackupLocationInfo() {
		return backupLocationInfo;
	}

	public void setBackupLocationInfo(BackupLocationInfo backupLocationInfo) {
		this.backupLocationInfo = backupLocationInfo;
	}

	public String getCleanIncompleteSession() {
		return cleanIncompleteSession;
	}

	public void setCleanIncompleteSession(String cleanIncompleteSession) {
		this.cleanIncompleteSession = cleanIncompleteSession;
	}

	public int getCompressLevel() {
		return compressLevel;
	}

	public void setCompressLevel(int compressLevel) {
		this.compressLevel = compressLevel;
	}

	public String getEncryptAlgoName() {
		return encryptAlgoName;
	}

	public void setEncryptAlgoName(String encryptAlgoName) {
		this.encryptAlgoName = encryptAlgoName;
	}

	public String getEncryptPasswd() {
		return encryptPasswd;
	}

	public void setEncryptPasswd(String encryptPasswd) {
		this.encryptPasswd = encryptPasswd;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getJobMethod() {
		return jobMethod;
	}

	public void setJobMethod(int jobMethod) {
		this.jobMethod = jobMethod;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public int getJobType() {
		return jobType;
	}

	public void setJobType(int jobType) {
		this.jobType = jobType;
	}

	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	public String getPlanUUID() {
		return planUUID;
	}

	public void setPlanUUID(String planUUID) {
		this.planUUID = planUUID;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public D2DTime getStartTime() {
		return startTime;
	}

	public void setStartTime(D2DTime startTime) {
		this.startTime = startTime;
	}

	public String getTargetServer() {
		return targetServer;
	}

	public void setTargetServer(String targetServer) {
		this.targetServer = targetServer;
	}

	public String getTargetServerPwd() {
		return targetServerPwd;
	}

	public void setTargetServerPwd(String targetServerPwd) {
		this.targetServerPwd = targetServerPwd;
	}

	public String getTargetServerUser() {
		return targetServerUser;
	}

	public void setTargetServerUser(String targetServerUser) {
		this.targetServerUser = targetServerUser;
	}

	public String getTaskUUID() {
		return taskUUID;
	}

	public void setTaskUUID(String taskUUID) {
		this.taskUUID = taskUUID;
	}

	public String getTemplateID() {
		return templateID;
	}

	public void setTemplateID(String templateID) {
		this.templateID = templateID;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getVolumesFilter() {
		return volumesFilter;
	}

	public void setVolumesFilter(String volumesFilter) {
		this.volumesFilter = volumesFilter;
	}

	public boolean isExclude() {
		return exclude;
	}

	public void setExclude(boolean exclude) {
		this.exclude = exclude;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}

	/**
	 * One job is one uuid: a stored queue entry, the script being saved and the status a running
	 * job reports are equal when they name the same job. Without a uuid, only the object itself.
	 */
	@Override
	public boolean equals(Object other) {
		// The identity check comes first, so an instance without a uuid still equals itself.
		if (this == other) {
			return true;
		}
		// instanceof is false for null, so equals(null) is false. It is true for any subclass, so
		// a JobStatus with uuid "job1" equals a JobScript with uuid "job1", and each sees the
		// other as equal because JobStatus does not override this method.
		return uuid != null && other instanceof JobScript && uuid.equals(((JobScript) other).uuid);
	}

	@Override
	public int hashCode() {
		// Matches equals case by case: with a uuid, equal scripts share uuid.hashCode(); without
		// one, only the object itself is equal, so its identity hash is used.
		return uuid == null ? System.identityHashCode(this) : uuid.hashCode();
	}
}
