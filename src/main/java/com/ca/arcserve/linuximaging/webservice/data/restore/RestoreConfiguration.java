/*
 * Gathers the settings of one restore job into a single JAXB-bindable object that extends
 * JobScript. These include the RecoveryPoint, a physical RestoreTarget or a
 * VirtualMachineRestoreTarget, several server records, before/after scripts, schedule and mail
 * settings. Every field apart from arTargetMap has its own getter/setter pair that does no
 * validation. Callers choose which fields to fill, and nothing here rejects a field that does not
 * fit the job.
 */
package com.ca.arcserve.linuximaging.webservice.data.restore;

import com.ca.arcserve.linuximaging.webservice.data.ARTarget;
import com.ca.arcserve.linuximaging.webservice.data.AdHocAssuredRecoveryJobScript;
import com.ca.arcserve.linuximaging.webservice.data.EmailModel;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestoreConfiguration extends JobScript {
	/**
	 * This is the only public field and the only one created eagerly. It starts as an empty
	 * HashMap, so callers can put entries without a null check. It has no getter or setter, so any
	 * code may also replace or clear it directly. Keys are Strings mapped to ARTarget values, and
	 * a second put with the same key overwrites the first.
	 */
	public Map<String, ARTarget> arTargetMap = new HashMap<String, ARTarget>();
	/**
	 * adHocArJobScript and advancedSchedule are references that stay null until a setter fills
	 * them; no defaults are built.
	 */
	private AdHocAssuredRecoveryJobScript adHocArJobScript;
	private AdvanceSchedule advancedSchedule;
	private String application;
	private String attachedRestoreJobUUID;
	/**
	 * The three ServerInfo fields (backupServerInfo, linuxD2DServer, serverInfo) are independent;
	 * setting one does not fill the others.
	 */
	private ServerInfo backupServerInfo;
	private String backupTemplateId;
	private String batchId;
	/**
	 * Like the other int fields here, this defaults to 0 and is stored without a range check, so a
	 * 0 read back cannot tell an unset value from an explicit 0.
	 */
	private int deleteSign;
	/**
	 * The field is typed EmailModel, but its accessors are getEmailMode/setEmailMode, so emailMode
	 * is the property name a bean-based binder sees.
	 */
	private EmailModel emailMode;
	private String excludeTargetDisks;
	private int lengthOftime;
	private ServerInfo linuxD2DServer;
	private String localPath;
	/**
	 * machine, machineName and machineUUID are three separate strings, and none is derived from
	 * another.
	 */
	private String machine;
	private String machineName;
	private int machineSubType;
	private int machineType;
	private String machineUUID;
	/**
	 * newUsername and newPassword are stored exactly as passed; this class does not transform
	 * them.
	 */
	private String newPassword;
	private String newUsername;
	private String nfsShareOption;
	/**
	 * Stored by reference and null until set. The single restoreTarget field is separate, and this
	 * class does not add it to this list.
	 */
	private List<RestoreTarget> otherTargets;
	private String planGlobalUUID;
	private RecoveryPoint recoveryPoint;
	private RestoreTarget restoreTarget;
	private ServerInfo serverInfo;
	/**
	 * Five script strings, two for the server and three for the target, each null until set and
	 * independent of the others.
	 */
	private String serverScriptAfterJob;
	private String serverScriptBeforeJob;
	/**
	 * sessionType is a long, unlike the int type fields, and defaults to 0.
	 */
	private long sessionType;
	private String targetScriptAfterJob;
	private String targetScriptBeforeJob;
	private String targetScriptReadyForUseJob;
	/**
	 * vmRestoreTarget and restoreTarget can both be set at once; nothing here makes them
	 * exclusive.
	 */
	private VirtualMachineRestoreTarget vmRestoreTarget;
	/**
	 * The boolean flags all default to false, both for new instances and when JAXB unmarshals a
	 * document that lacks the element.
	 */
	private boolean enableWakeOnLan;
	private boolean estimateFileSize;
	private boolean needGenerateJobHistory;
	private int alertType;
	/**
	 * attachedRestoreJobType is an int kept apart from attachedRestoreJobUUID; setting one leaves
	 * the other as it was.
	 */
	private int attachedRestoreJobType;
	private String localDevice;
	private boolean supportMigration;

	public AdHocAssuredRecoveryJobScript getAdHocArJobScript() {
		return adHocArJobScript;
	}

	public void setAdHocArJobScript(AdHocAssuredRecoveryJobScript adHocArJobScript) {
		this.adHocArJobScript = adHocArJobScript;
	}

	public AdvanceSchedule getAdvancedSchedule() {
		return advancedSchedule;
	}

	public void setAdvancedSchedule(AdvanceSchedule advancedSchedule) {
		this.advancedSchedule = advancedSchedule;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getAttachedRestoreJobUUID() {
		return attachedRestoreJobUUID;
	}

	public void setAttachedRestoreJobUUID(String attachedRestoreJobUUID) {
		this.attachedRestoreJobUUID = attachedRestoreJobUUID;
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

	public int getDeleteSign() {
		return deleteSign;
	}

	public void setDeleteSign(int deleteSign) {
		this.deleteSign = deleteSign;
	}

	public EmailModel getEmailMode() {
		return emailMode;
	}

	public void setEmailMode(EmailModel emailMode) {
		this.emailMode = emailMode;
	}

	public String getExcludeTargetDisks() {
		return excludeTargetDisks;
	}

	public void setExcludeTargetDisks(String excludeTargetDisks) {
		this.excludeTargetDisks = excludeTargetDisks;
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

	/**
	 * Returns the stored list, not a copy, so adding a target through it changes this
	 * configuration.
	 */
	public List<RestoreTarget> getOtherTargets() {
		return otherTargets;
	}

	public void setOtherTargets(List<RestoreTarget> otherTargets) {
		this.otherTargets = otherTargets;
	}

	public String getPlanGlobalUUID() {
		return planGlobalUUID;
	}

	public void setPlanGlobalUUID(String planGlobalUUID) {
		this.planGlobalUUID = planGlobalUUID;
	}

	public RecoveryPoint getRecoveryPoint() {
		return recoveryPoint;
	}

	/**
	 * Keeps the passed RecoveryPoint itself, so later changes to that object show up here.
	 */
	public void setRecoveryPoint(RecoveryPoint recoveryPoint) {
		this.recoveryPoint = recoveryPoint;
	}

	public RestoreTarget getRestoreTarget() {
		return restoreTarget;
	}

	public void setRestoreTarget(RestoreTarget restoreTarget) {
		this.restoreTarget = restoreTarget;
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

	public long getSessionType() {
		return sessionType;
	}

	public void setSessionType(long sessionType) {
		this.sessionType = sessionType;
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

	public VirtualMachineRestoreTarget getVmRestoreTarget() {
		return vmRestoreTarget;
	}

	public void setVmRestoreTarget(VirtualMachineRestoreTarget vmRestoreTarget) {
		this.vmRestoreTarget = vmRestoreTarget;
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

	public int getAlertType() {
		return alertType;
	}

	public void setAlertType(int alertType) {
		this.alertType = alertType;
	}

	public int getAttachedRestoreJobType() {
		return attachedRestoreJobType;
	}

	public void setAttachedRestoreJobType(int attachedRestoreJobType) {
		this.attachedRestoreJobType = attachedRestoreJobType;
	}

	public String getLocalDevice() {
		return localDevice;
	}

	public void setLocalDevice(String localDevice) {
		this.localDevice = localDevice;
	}

	public boolean isSupportMigration() {
		return supportMigration;
	}

	public void setSupportMigration(boolean supportMigration) {
		this.supportMigration = supportMigration;
	}

}
