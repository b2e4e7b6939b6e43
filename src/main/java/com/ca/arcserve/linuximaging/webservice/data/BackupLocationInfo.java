/*
 * Describes one backup destination: its location and credentials, free and total size with an
 * alert threshold, job counts against a limit, an S3 CIFS share and a script. Only dataStoreInfo
 * and serverInfo start non-null; every other object field is null and every number 0 or false
 * until set. Setters store the given objects, so a DataStoreInfo or ServerInfo passed in stays
 * shared with the caller.
 */
package com.ca.arcserve.linuximaging.webservice.data;

import com.ca.arcserve.linuximaging.webservice.data.backup.DataStoreInfo;

public class BackupLocationInfo {
	private String backupDestLocation;
	private String backupDestPasswd;
	private String backupDestUser;
	/**
	 * currentJobCount, waitingJobCount and jobLimit are independent ints; nothing here compares a
	 * count with the limit or keeps them in range.
	 */
	private int currentJobCount;
	// empty when a request leaves them out (a local folder): the DAOs read them without a check
	private DataStoreInfo dataStoreInfo = new DataStoreInfo();
	private long freeSize;
	/**
	 * freeSizeAlert, freeSize and totalSize are separate longs; this class does no arithmetic with
	 * them or with freeSizeAlertUnit.
	 */
	private long freeSizeAlert;
	private int freeSizeAlertUnit;
	private int jobLimit;
	private String s3CifsSharePassword;
	private int s3CifsSharePort;
	private String script;
	/**
	 * Starts as a fresh ServerInfo for the same reason as dataStoreInfo, so getServerInfo gives
	 * null only after setServerInfo(null).
	 */
	private ServerInfo serverInfo = new ServerInfo();
	private long totalSize;
	private int type;
	private String uuid;
	private int waitingJobCount;
	/**
	 * enableS3CifsShare is kept apart from the share user, password and port, which are stored
	 * whether or not it is true; the same holds for runScript and script.
	 */
	private boolean enableS3CifsShare;
	private boolean runScript;
	private String s3CifsShareUser;

	public String getBackupDestLocation() {
		return backupDestLocation;
	}

	public void setBackupDestLocation(String backupDestLocation) {
		this.backupDestLocation = backupDestLocation;
	}

	public String getBackupDestPasswd() {
		return backupDestPasswd;
	}

	public void setBackupDestPasswd(String backupDestPasswd) {
		this.backupDestPasswd = backupDestPasswd;
	}

	public String getBackupDestUser() {
		return backupDestUser;
	}

	public void setBackupDestUser(String backupDestUser) {
		this.backupDestUser = backupDestUser;
	}

	public int getCurrentJobCount() {
		return currentJobCount;
	}

	public void setCurrentJobCount(int currentJobCount) {
		this.currentJobCount = currentJobCount;
	}

	public DataStoreInfo getDataStoreInfo() {
		return dataStoreInfo;
	}

	/**
	 * Passing null here brings back the null that the initializer avoids, and a later
	 * getDataStoreInfo then returns it.
	 */
	public void setDataStoreInfo(DataStoreInfo dataStoreInfo) {
		this.dataStoreInfo = dataStoreInfo;
	}

	public long getFreeSize() {
		return freeSize;
	}

	public void setFreeSize(long freeSize) {
		this.freeSize = freeSize;
	}

	public long getFreeSizeAlert() {
		return freeSizeAlert;
	}

	public void setFreeSizeAlert(long freeSizeAlert) {
		this.freeSizeAlert = freeSizeAlert;
	}

	public int getFreeSizeAlertUnit() {
		return freeSizeAlertUnit;
	}

	public void setFreeSizeAlertUnit(int freeSizeAlertUnit) {
		this.freeSizeAlertUnit = freeSizeAlertUnit;
	}

	public int getJobLimit() {
		return jobLimit;
	}

	public void setJobLimit(int jobLimit) {
		this.jobLimit = jobLimit;
	}

	public String getS3CifsSharePassword() {
		return s3CifsSharePassword;
	}

	public void setS3CifsSharePassword(String s3CifsSharePassword) {
		this.s3CifsSharePassword = s3CifsSharePassword;
	}

	public int getS3CifsSharePort() {
		return s3CifsSharePort;
	}

	public void setS3CifsSharePort(int s3CifsSharePort) {
		this.s3CifsSharePort = s3CifsSharePort;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getWaitingJobCount() {
		return waitingJobCount;
	}

	public void setWaitingJobCount(int waitingJobCount) {
		this.waitingJobCount = waitingJobCount;
	}

	public boolean isEnableS3CifsShare() {
		return enableS3CifsShare;
	}

	public void setEnableS3CifsShare(boolean enableS3CifsShare) {
		this.enableS3CifsShare = enableS3CifsShare;
	}

	public boolean isRunScript() {
		return runScript;
	}

	public void setRunScript(boolean runScript) {
		this.runScript = runScript;
	}

	public String getS3CifsShareUser() {
		return s3CifsShareUser;
	}

	public void setS3CifsShareUser(String s3CifsShareUser) {
		this.s3CifsShareUser = s3CifsShareUser;
	}
}
