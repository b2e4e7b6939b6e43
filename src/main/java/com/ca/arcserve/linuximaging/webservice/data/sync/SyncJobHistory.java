/*
 * One job history record in the list passed to IEdgeService4LinuxD2D.synchronizeJobHistory. Each
 * field has a getter and setter that store and return it unchanged, with no checks, conversions or
 * defaults beyond Java's zero and null. Because the list is a parameter of that SOAP interface,
 * JAX-WS maps these accessor pairs to XML elements. Renaming one therefore changes what the
 * console receives.
 */
package com.ca.arcserve.linuximaging.webservice.data.sync;


public class SyncJobHistory {
	private int jobType;
	private String jobUuid;
	/**
	 * An int, while jobId is a long; nothing here links the two.
	 */
	private int recordID;
	private String backupDestination;
	/**
	 * The three sizes are independent longs the caller sets; the class neither sums them nor
	 * checks that one bounds another.
	 */
	private long backupedDataSize;
	private int bmrFlag;
	private String datastoreName;
	private String datastoreUUID;
	private long jobId;
	/**
	 * Local and UTC start and end times are four separate fields. Nothing here derives one from
	 * another or checks that a start comes before its end.
	 */
	private long jobLocalEndDate;
	private long jobLocalStartDate;
	/**
	 * jobMethod and jobStatus are kept as long while jobType and productType are int, so only
	 * these two can hold values past the int range.
	 */
	private long jobMethod;
	private long jobStatus;
	private long jobUTCEndDate;
	private long jobUTCStartDate;
	private String planId;
	private int productType;
	private long protectedDataSize;
	private long rawDataSize;
	private int recoveryPointType;
	private String rpsHostname;
	private String rpsUUID;
	private String serverUuid;
	/**
	 * An int rather than a boolean, so any value may be stored; nothing here limits it to two.
	 */
	private int sessionEncrypted;
	private String sessionGUID;
	/**
	 * The only boxed number in the class, so it can be null where the other numeric fields read 0.
	 * Unboxing a null from getSessionId into a long throws NullPointerException.
	 */
	private Long sessionId;
	private String sessionOpt;
	private String targetHost;
	private String targetUUID;
	private String version;
	private int vmType;

	public int getJobType() {
		return jobType;
	}

	public void setJobType(int jobType) {
		this.jobType = jobType;
	}

	public String getJobUuid() {
		return jobUuid;
	}

	public void setJobUuid(String jobUuid) {
		this.jobUuid = jobUuid;
	}

	public int getRecordID() {
		return recordID;
	}

	public void setRecordID(int recordID) {
		this.recordID = recordID;
	}

	public String getBackupDestination() {
		return backupDestination;
	}

	public void setBackupDestination(String backupDestination) {
		this.backupDestination = backupDestination;
	}

	public long getBackupedDataSize() {
		return backupedDataSize;
	}

	public void setBackupedDataSize(long backupedDataSize) {
		this.backupedDataSize = backupedDataSize;
	}

	public int getBmrFlag() {
		return bmrFlag;
	}

	public void setBmrFlag(int bmrFlag) {
		this.bmrFlag = bmrFlag;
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

	public long getJobId() {
		return jobId;
	}

	public void setJobId(long jobId) {
		this.jobId = jobId;
	}

	public long getJobLocalEndDate() {
		return jobLocalEndDate;
	}

	public void setJobLocalEndDate(long jobLocalEndDate) {
		this.jobLocalEndDate = jobLocalEndDate;
	}

	public long getJobLocalStartDate() {
		return jobLocalStartDate;
	}

	public void setJobLocalStartDate(long jobLocalStartDate) {
		this.jobLocalStartDate = jobLocalStartDate;
	}

	public long getJobMethod() {
		return jobMethod;
	}

	public void setJobMethod(long jobMethod) {
		this.jobMethod = jobMethod;
	}

	public long getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(long jobStatus) {
		this.jobStatus = jobStatus;
	}

	public long getJobUTCEndDate() {
		return jobUTCEndDate;
	}

	public void setJobUTCEndDate(long jobUTCEndDate) {
		this.jobUTCEndDate = jobUTCEndDate;
	}

	public long getJobUTCStartDate() {
		return jobUTCStartDate;
	}

	public void setJobUTCStartDate(long jobUTCStartDate) {
		this.jobUTCStartDate = jobUTCStartDate;
	}

	public String getPlanId() {
		return planId;
	}

	public void setPlanId(String planId) {
		this.planId = planId;
	}

	public int getProductType() {
		return productType;
	}

	public void setProductType(int productType) {
		this.productType = productType;
	}

	public long getProtectedDataSize() {
		return protectedDataSize;
	}

	public void setProtectedDataSize(long protectedDataSize) {
		this.protectedDataSize = protectedDataSize;
	}

	public long getRawDataSize() {
		return rawDataSize;
	}

	public void setRawDataSize(long rawDataSize) {
		this.rawDataSize = rawDataSize;
	}

	public int getRecoveryPointType() {
		return recoveryPointType;
	}

	public void setRecoveryPointType(int recoveryPointType) {
		this.recoveryPointType = recoveryPointType;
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

	public String getServerUuid() {
		return serverUuid;
	}

	public void setServerUuid(String serverUuid) {
		this.serverUuid = serverUuid;
	}

	public int getSessionEncrypted() {
		return sessionEncrypted;
	}

	public void setSessionEncrypted(int sessionEncrypted) {
		this.sessionEncrypted = sessionEncrypted;
	}

	public String getSessionGUID() {
		return sessionGUID;
	}

	public void setSessionGUID(String sessionGUID) {
		this.sessionGUID = sessionGUID;
	}

	public Long getSessionId() {
		return sessionId;
	}

	/**
	 * Accepts null, which is then carried as is.
	 */
	public void setSessionId(Long sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionOpt() {
		return sessionOpt;
	}

	public void setSessionOpt(String sessionOpt) {
		this.sessionOpt = sessionOpt;
	}

	public String getTargetHost() {
		return targetHost;
	}

	public void setTargetHost(String targetHost) {
		this.targetHost = targetHost;
	}

	public String getTargetUUID() {
		return targetUUID;
	}

	public void setTargetUUID(String targetUUID) {
		this.targetUUID = targetUUID;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Like bmrFlag and recoveryPointType, a bare int with no named constants here, so sender and
	 * console must agree on the codes.
	 */
	public int getVmType() {
		return vmType;
	}

	public void setVmType(int vmType) {
		this.vmType = vmType;
	}
}
