/*
 * One activity log record: message text and severity, the job it came from (id, uuid, type), plan,
 * server and target identifiers, product type, version and two timestamps. Every field is set and
 * read on its own and the class checks nothing, so keeping a record consistent is up to whoever
 * fills it.
 */
package com.ca.arcserve.linuximaging.webservice.data.sync;


public class SyncActivityLog {
	/**
	 * jobUuid and jobId are separate: the long id is not derived from the uuid, and either may be
	 * set alone.
	 */
	private String jobUuid;
	private long recordID;
	private long jobId;
	private int jobType;
	/**
	 * The two long times are stored side by side; nothing here derives one from the other or fixes
	 * a unit.
	 */
	private long logLocalTime;
	private long logUtcTime;
	private String messageText;
	private String planId;
	/**
	 * productType and severity are unnamed ints that default to 0.
	 */
	private int productType;
	private String serverUuid;
	private int severity;
	private String targetHost;
	private String targetUUID;
	/**
	 * version is free text, and no format is checked.
	 */
	private String version;

	public String getJobUuid() {
		return jobUuid;
	}

	public void setJobUuid(String jobUuid) {
		this.jobUuid = jobUuid;
	}

	public long getRecordID() {
		return recordID;
	}

	public void setRecordID(long recordID) {
		this.recordID = recordID;
	}

	public long getJobId() {
		return jobId;
	}

	public void setJobId(long jobId) {
		this.jobId = jobId;
	}

	public int getJobType() {
		return jobType;
	}

	public void setJobType(int jobType) {
		this.jobType = jobType;
	}

	public long getLogLocalTime() {
		return logLocalTime;
	}

	public void setLogLocalTime(long logLocalTime) {
		this.logLocalTime = logLocalTime;
	}

	public long getLogUtcTime() {
		return logUtcTime;
	}

	public void setLogUtcTime(long logUtcTime) {
		this.logUtcTime = logUtcTime;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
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

	public String getServerUuid() {
		return serverUuid;
	}

	public void setServerUuid(String serverUuid) {
		this.serverUuid = serverUuid;
	}

	public int getSeverity() {
		return severity;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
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
}
