/*
 * Holds one activity log entry: job ids and type, the source machine, target, message, error code,
 * record id, type, server name and time. Two fields get defaults at construction: serverName from
 * ServiceContext's local machine name, and time as the current epoch seconds. A writer sets these
 * only to override them, and every other field starts null or 0.
 */
package com.ca.arcserve.linuximaging.webservice.data.log;

import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;

public class ActivityLog {
	private String errorCode;
	private long jobID;
	private String jobName;
	private int jobType;
	private String jobUUID;
	private String message;
	private long recordID;
	// a row written on this server, now, unless the writer says otherwise
	private String serverName = ServiceContext.getInstance().getLocalMachineName();
	private String sourceMachineName;
	private String sourceMachineUUID;
	private String targetName;
	/**
	 * Integer division drops the fraction, so 12345 ms gives 12 seconds; this unit differs from
	 * the milliseconds in LicenseStatusInfo.
	 */
	private long time = System.currentTimeMillis() / 1000;
	/**
	 * A long, although Severity.getValue() returns an int.
	 */
	private long type;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public long getJobID() {
		return jobID;
	}

	public void setJobID(long jobID) {
		this.jobID = jobID;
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

	public String getJobUUID() {
		return jobUUID;
	}

	public void setJobUUID(String jobUUID) {
		this.jobUUID = jobUUID;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getRecordID() {
		return recordID;
	}

	public void setRecordID(long recordID) {
		this.recordID = recordID;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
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

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getType() {
		return type;
	}

	public void setType(long type) {
		this.type = type;
	}
}
