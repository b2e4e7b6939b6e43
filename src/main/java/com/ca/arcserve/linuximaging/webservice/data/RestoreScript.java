/*
 * Describes one restore job as a plain bean: what to restore from, through recoveryPoint and
 * backupLocationInfo; where to restore to, through restoreTargetList or vmRestoreTargetList; and
 * how to run it, through machine details, credentials, scripts, start time and flags. Every field
 * is read and written through its getter/setter pair, and the setters store values as given, lists
 * and objects by reference. Unlike JobScript it does not override equals or hashCode, so two
 * restore scripts with the same uuid are still different objects in collections and comparisons.
 */
package com.ca.arcserve.linuximaging.webservice.data;

import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreTarget;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualMachineRestoreTarget;
import java.util.List;

public class RestoreScript {
	private String application;
	/**
	 * attachedRestoreJobType and attachedRestoreJobUUID are independent fields. The type defaults
	 * to 0 and the uuid to null until each is set.
	 */
	private int attachedRestoreJobType;
	private String attachedRestoreJobUUID;
	/**
	 * The same BackupLocationInfo type JobScript carries, held by reference, so changing that
	 * object after setting it changes what this script reports.
	 */
	private BackupLocationInfo backupLocationInfo;
	/**
	 * batchId is a free String, and nothing here ties restore scripts with the same batchId
	 * together.
	 */
	private String batchId;
	private int deleteSign;
	private String excludeTargetDisks;
	private String jobName;
	private int lengthOftime;
	/**
	 * linuxD2DServer and serverInfo are two separate ServerInfo references, and setting one does
	 * not change the other.
	 */
	private ServerInfo linuxD2DServer;
	private String localDevice;
	private String localPath;
	private String machine;
	private String machineName;
	private int machineSubType;
	/**
	 * machineType and machineSubType are separate int codes that read as 0 until set.
	 */
	private int machineType;
	private String machineUUID;
	/**
	 * newUsername and newPassword are stored as given, and neither setter checks that the other
	 * was set.
	 */
	private String newPassword;
	private String newUsername;
	private String nfsShareOption;
	/**
	 * The recovery point whose items list supplies disk names and sizes. getRecoveryPoint returns
	 * the same object that was set, so its vmDisKToString and vmDiskToStringForVerify reflect any
	 * later changes to it.
	 */
	private RecoveryPoint recoveryPoint;
	/**
	 * Both target lists start as null and are independent. A script may carry one, the other or
	 * both, and the setters keep the caller's lists rather than copies.
	 */
	private List<RestoreTarget> restoreTargetList;
	private int restoreType;
	private ServerInfo serverInfo;
	private String serverScriptAfterJob;
	/**
	 * The script fields are plain strings for server and target, before and after the job, plus
	 * targetScriptReadyForUseJob. Empty and null values are both kept as given.
	 */
	private String serverScriptBeforeJob;
	/**
	 * The same D2DTime type as JobScript's start time, stored by reference.
	 */
	private D2DTime startTime;
	private String targetScriptAfterJob;
	private String targetScriptBeforeJob;
	private String targetScriptReadyForUseJob;
	private String templateID;
	private String uuid;
	private List<VirtualMachineRestoreTarget> vmRestoreTargetList;
	/**
	 * The three boolean flags read as false until their setters are called.
	 */
	private boolean enableWakeOnLan;
	private boolean estimateFileSize;
	private boolean needGenerateJobHistory;

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public int getAttachedRestoreJobType() {
		return attachedRestoreJobType;
	}

	public void setAttachedRestoreJobType(int attachedRestoreJobType) {
		this.attachedRestoreJobType = attachedRestoreJobType;
	}

	public String getAttachedRestoreJobUUID() {
		return attachedRestoreJobUUID;
	}

	public void setAttachedRestoreJobUUID(String attachedRestoreJobUUID) {
		this.attachedRestoreJobUUID = attachedRestoreJobUUID;
	}

	public BackupLocationInfo getBackupLocationInfo() {
		return backupLocationInfo;
	}

	public void setBackupLocationInfo(BackupLocationInfo backupLocationInfo) {
		this.backupLocationInfo = backupLocationInfo;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public int getDeleteSign() {
		return deleteSign;
	}

	public void setDeleteSign(int deleteSign) {
		this.deleteSign = deleteSign;
	}

	public String getExcludeTargetDisks() {
		return excludeTargetDisks;
	}

	public void setExcludeTargetDisks(String excludeTargetDisks) {
		this.excludeTargetDisks = excludeTargetDisks;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public int getLengthOftime() {
		return lengthOftime;
	}

	public void setLengthOftime(int lengthOftime) {
		this.lengthOftime = lengthOftime;
	}

	public ServerInfo getLinuxD2DServer() {
		return linuxD2DServer;
	}

	public void setLinuxD2DServer(ServerInfo linuxD2DServer) {
		this.linuxD2DServer = linuxD2DServer;
	}

	public String getLocalDevice() {
		return localDevice;
	}

	public void setLocalDevice(String localDevice) {
		this.localDevice = localDevice;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getMachine() {
		return machine;
	}

	public void setMachine(String machine) {
		this.machine = machine;
	}

	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	public int getMachineSubType() {
		return machineSubType;
	}

	public void setMachineSubType(int machineSubType) {
		this.machineSubType = machineSubType;
	}

	public int getMachineType() {
		return machineType;
	}

	public void setMachineType(int machineType) {
		this.machineType = machineType;
	}

	public String getMachineUUID() {
		return machineUUID;
	}

	public void setMachineUUID(String machineUUID) {
		this.machineUUID = machineUUID;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public String getNewUsername() {
		return newUsername;
	}

	public void setNewUsername(String newUsername) {
		this.newUsername = newUsername;
	}

	public String getNfsShareOption() {
		return nfsShareOption;
	}

	public void setNfsShareOption(String nfsShareOption) {
		this.nfsShareOption = nfsShareOption;
	}

	public RecoveryPoint getRecoveryPoint() {
		return recoveryPoint;
	}

	public void setRecoveryPoint(RecoveryPoint recoveryPoint) {
		this.recoveryPoint = recoveryPoint;
	}

	public List<RestoreTarget> getRestoreTargetList() {
		return restoreTargetList;
	}

	public void setRestoreTargetList(List<RestoreTarget> restoreTargetList) {
		this.restoreTargetList = restoreTargetList;
	}

	public int getRestoreType() {
		return restoreType;
	}

	public void setRestoreType(int restoreType) {
		this.restoreType = restoreType;
	}

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	public String getServerScriptAfterJob() {
		return serverScriptAfterJob;
	}

	public void setServerScriptAfterJob(String serverScriptAfterJob) {
		this.serverScriptAfterJob = serverScriptAfterJob;
	}

	public String getServerScriptBeforeJob() {
		return serverScriptBeforeJob;
	}

	public void setServerScriptBeforeJob(String serverScriptBeforeJob) {
		this.serverScriptBeforeJob = serverScriptBeforeJob;
	}

	public D2DTime getStartTime() {
		return startTime;
	}

	public void setStartTime(D2DTime startTime) {
		this.startTime = startTime;
	}

	public String getTargetScriptAfterJob() {
		return targetScriptAfterJob;
	}

	public void setTargetScriptAfterJob(String targetScriptAfterJob) {
		this.targetScriptAfterJob = targetScriptAfterJob;
	}

	public String getTargetScriptBeforeJob() {
		return targetScriptBeforeJob;
	}

	public void setTargetScriptBeforeJob(String targetScriptBeforeJob) {
		this.targetScriptBeforeJob = targetScriptBeforeJob;
	}

	public String getTargetScriptReadyForUseJob() {
		return targetScriptReadyForUseJob;
	}

	public void setTargetScriptReadyForUseJob(String targetScriptReadyForUseJob) {
		this.targetScriptReadyForUseJob = targetScriptReadyForUseJob;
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

	public List<VirtualMachineRestoreTarget> getVmRestoreTargetList() {
		return vmRestoreTargetList;
	}

	public void setVmRestoreTargetList(List<VirtualMachineRestoreTarget> vmRestoreTargetList) {
		this.vmRestoreTargetList = vmRestoreTargetList;
	}

	public boolean isEnableWakeOnLan() {
		return enableWakeOnLan;
	}

	public void setEnableWakeOnLan(boolean enableWakeOnLan) {
		this.enableWakeOnLan = enableWakeOnLan;
	}

	public boolean isEstimateFileSize() {
		return estimateFileSize;
	}

	public void setEstimateFileSize(boolean estimateFileSize) {
		this.estimateFileSize = estimateFileSize;
	}

	public boolean isNeedGenerateJobHistory() {
		return needGenerateJobHistory;
	}

	public void setNeedGenerateJobHistory(boolean needGenerateJobHistory) {
		this.needGenerateJobHistory = needGenerateJobHistory;
	}
}
