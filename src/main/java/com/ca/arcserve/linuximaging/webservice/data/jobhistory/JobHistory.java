/*
 * Records one job run as flat properties: ids for the job, the record, the session and the
 * machines, location and datastore names, timing, data amounts, throughput, and compression and
 * encryption settings. Every field is a plain value with a getter and setter, and none is derived.
 * Nothing keeps the amounts, times or throughput consistent with each other.
 */
package com.ca.arcserve.linuximaging.webservice.data.jobhistory;


public class JobHistory {
	/**
	 * backupLocation and datastoreName are independent strings, and nothing requires either one to
	 * be set.
	 */
	private String backupLocation;
	private String datastoreName;
	private String datastoreUUID;
	private String encryptAlgoName;
	/**
	 * executeTime and finishTime are longs stored as given; their unit comes from whoever fills
	 * the record, and nothing checks their order.
	 */
	private long executeTime;
	private long finishTime;
	/**
	 * jobID is a long while recordID is an int, so a record id above 2147483647 cannot be held.
	 */
	private long jobID;
	private int jobType;
	/**
	 * processedData, protectedData and writeData are three separate long counters, and none is
	 * computed from another here.
	 */
	private long processedData;
	private long protectedData;
	private int recordID;
	private String rpsHostname;
	private String rpsUUID;
	/**
	 * sessionGUID and the UUID fields are plain strings with no format check.
	 */
	private String sessionGUID;
	/**
	 * sessionOpt, status, jobType and compressLevel are raw ints, and their meanings belong to the
	 * code that sets them.
	 */
	private int sessionOpt;
	private String sourceMachineName;
	private String sourceMachineUUID;
	private int status;
	private String targetName;
	/**
	 * uuid is separate from the source machine, datastore and rps UUIDs, and each has its own
	 * setter.
	 */
	private String uuid;
	private long writeData;
	private int compressLevel;
	private String jobName;
	/**
	 * throughput and writeThroughput are stored rather than derived from the data amounts and
	 * times, so they can disagree with them.
	 */
	private long throughput;
	private long writeThroughput;

	public String getBackupLocation() {
		return backupLocation;
	}

	public void setBackupLocation(String backupLocation) {
		this.backupLocation = backupLocation;
	}

	public String getDatastoreName() {
		return datastoreName;
	}

	public void setDatastoreName(String datastoreName) {
		this.datastoreName = datastoreName;
	}

	public String getDatastoreUUID() {
		return datastoreUUID;
	}

	public void setDatastoreUUID(String datastoreUUID) {
		this.datastoreUUID = datastoreUUID;
	}

	public String getEncryptAlgoName() {
		return encryptAlgoName;
	}

	public void setEncryptAlgoName(String encryptAlgoName) {
		this.encryptAlgoName = encryptAlgoName;
	}

	public long getExecuteTime() {
		return executeTime;
	}

	public void setExecuteTime(long executeTime) {
		this.executeTime = executeTime;
	}

	public long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(long finishTime) {
		this.finishTime = finishTime;
	}

	public long getJobID() {
		return jobID;
	}

	public void setJobID(long jobID) {
		this.jobID = jobID;
	}

	public int getJobType() {
		return jobType;
	}

	public void setJobType(int jobType) {
		this.jobType = jobType;
	}

	public long getProcessedData() {
		return processedData;
	}

	public void setProcessedData(long processedData) {
		this.processedData = processedData;
	}

	public long getProtectedData() {
		return protectedData;
	}

	public void setProtectedData(long protectedData) {
		this.protectedData = protectedData;
	}

	public int getRecordID() {
		return recordID;
	}

	public void setRecordID(int recordID) {
		this.recordID = recordID;
	}

	public String getRpsHostname() {
		return rpsHostname;
	}

	public void setRpsHostname(String rpsHostname) {
		this.rpsHostname = rpsHostname;
	}

	public String getRpsUUID() {
		return rpsUUID;
	}

	public void setRpsUUID(String rpsUUID) {
		this.rpsUUID = rpsUUID;
	}

	public String getSessionGUID() {
		return sessionGUID;
	}

	public void setSessionGUID(String sessionGUID) {
		this.sessionGUID = sessionGUID;
	}

	public int getSessionOpt() {
		return sessionOpt;
	}

	public void setSessionOpt(int sessionOpt) {
		this.sessionOpt = sessionOpt;
	}

	public String getSourceMachineName() {
		return sourceMachineName;
	}

	public void setSourceMachineName(String sourceMachineName) {
		this.sourceMachineName = sourceMachineName;
	}

	public String getSourceMachineUUID() {
		return sourceMachineUUID;
	}

	public void setSourceMachineUUID(String sourceMachineUUID) {
		this.sourceMachineUUID = sourceMachineUUID;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public long getWriteData() {
		return writeData;
	}

	public void setWriteData(long writeData) {
		this.writeData = writeData;
	}

	public int getCompressLevel() {
		return compressLevel;
	}

	public void setCompressLevel(int compressLevel) {
		this.compressLevel = compressLevel;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public long getThroughput() {
		return throughput;
	}

	public void setThroughput(long throughput) {
		this.throughput = throughput;
	}

	public long getWriteThroughput() {
		return writeThroughput;
	}

	public void setWriteThroughput(long writeThroughput) {
		this.writeThroughput = writeThroughput;
	}
}
