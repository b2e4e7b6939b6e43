/*
 * Gathers the settings of one task: the targets in arTargetList, a backup location, the server of
 * the backup, an ad hoc job script, an advanced schedule, a virtual machine restore target,
 * scripts, identifiers and mail settings. The fields are independent: no setter checks its
 * argument or updates another field, so a caller that changes, say, the backup location has to
 * keep the other fields consistent itself. Object fields start null and int fields start at 0, so
 * a caller reading a script that was never filled in must expect both.
 */
package com.ca.arcserve.linuximaging.webservice.data;

import com.ca.arcserve.linuximaging.webservice.data.restore.AdvanceSchedule;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualMachineRestoreTarget;
import java.util.List;

public class ARTaskScript {
	private AdHocAssuredRecoveryJobScript adHocArScript;
	private AdvanceSchedule advancedSchedule;
	/**
	 * alertType and sessionType are plain ints with no range check here; any value passes through.
	 */
	private int alertType;
	/**
	 * The list is stored and returned as the same object, so adding an ARTarget through
	 * getArTargetList changes this script; while the field is null, that getter returns null and
	 * there is nothing to add to.
	 */
	private List<ARTarget> arTargetList;
	/**
	 * Unlike this field, which starts null, a BackupLocationInfo made with new already holds a
	 * ServerInfo and a DataStoreInfo, so after setBackupLocationInfo those two can be read without
	 * a null check unless they were set to null.
	 */
	private BackupLocationInfo backupLocationInfo;
	private ServerInfo backupServerInfo;
	private String backupTemplateId;
	private String batchId;
	private EmailModel emailMode;
	private String encryptPasswd;
	/**
	 * Reads 0 both when no id was set and when 0 was set, since the int has no unset state.
	 */
	private int id;
	private String name;
	private String planGobalUUID;
	private String planUUID;
	private String serverScriptAfterJob;
	private int sessionType;
	private String targetScriptReadyForUseJob;
	private String taskUUID;
	private String templateID;
	private VirtualMachineRestoreTarget vmRestoreTarget;

	public AdHocAssuredRecoveryJobScript getAdHocArScript() {
		return adHocArScript;
	}

	public void setAdHocArScript(AdHocAssuredRecoveryJobScript adHocArScript) {
		this.adHocArScript = adHocArScript;
	}

	public AdvanceSchedule getAdvancedSchedule() {
		return advancedSchedule;
	}

	public void setAdvancedSchedule(AdvanceSchedule advancedSchedule) {
		this.advancedSchedule = advancedSchedule;
	}

	public int getAlertType() {
		return alertType;
	}

	public void setAlertType(int alertType) {
		this.alertType = alertType;
	}

	public List<ARTarget> getArTargetList() {
		return arTargetList;
	}

	public void setArTargetList(List<ARTarget> arTargetList) {
		this.arTargetList = arTargetList;
	}

	public BackupLocationInfo getBackupLocationInfo() {
		return backupLocationInfo;
	}

	public void setBackupLocationInfo(BackupLocationInfo backupLocationInfo) {
		this.backupLocationInfo = backupLocationInfo;
	}

	public ServerInfo getBackupServerInfo() {
		return backupServerInfo;
	}

	public void setBackupServerInfo(ServerInfo backupServerInfo) {
		this.backupServerInfo = backupServerInfo;
	}

	public String getBackupTemplateId() {
		return backupTemplateId;
	}

	public void setBackupTemplateId(String backupTemplateId) {
		this.backupTemplateId = backupTemplateId;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public EmailModel getEmailMode() {
		return emailMode;
	}

	public void setEmailMode(EmailModel emailMode) {
		this.emailMode = emailMode;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPlanGobalUUID() {
		return planGobalUUID;
	}

	public void setPlanGobalUUID(String planGobalUUID) {
		this.planGobalUUID = planGobalUUID;
	}

	public String getPlanUUID() {
		return planUUID;
	}

	public void setPlanUUID(String planUUID) {
		this.planUUID = planUUID;
	}

	public String getServerScriptAfterJob() {
		return serverScriptAfterJob;
	}

	public void setServerScriptAfterJob(String serverScriptAfterJob) {
		this.serverScriptAfterJob = serverScriptAfterJob;
	}

	public int getSessionType() {
		return sessionType;
	}

	public void setSessionType(int sessionType) {
		this.sessionType = sessionType;
	}

	public String getTargetScriptReadyForUseJob() {
		return targetScriptReadyForUseJob;
	}

	public void setTargetScriptReadyForUseJob(String targetScriptReadyForUseJob) {
		this.targetScriptReadyForUseJob = targetScriptReadyForUseJob;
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

	public VirtualMachineRestoreTarget getVmRestoreTarget() {
		return vmRestoreTarget;
	}

	public void setVmRestoreTarget(VirtualMachineRestoreTarget vmRestoreTarget) {
		this.vmRestoreTarget = vmRestoreTarget;
	}
}
