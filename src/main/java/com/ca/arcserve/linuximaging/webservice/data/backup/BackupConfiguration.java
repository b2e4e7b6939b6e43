/*
 * Collects the settings of a backup job on top of its JobScript superclass. These are the main
 * target and other targets, an ARTarget list, retention, daily and weekly schedules, copy recovery
 * point settings, archive info, before and after scripts for server and target, an exclusion
 * string, a throttle and flags. As a JAXB root element it can be marshalled as an XML document on
 * its own, with properties taken from its public get/set pairs. Nested objects and lists are
 * stored and returned by reference, with no copies or null checks.
 */
package com.ca.arcserve.linuximaging.webservice.data.backup;

import com.ca.arcserve.linuximaging.webservice.data.ARTarget;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.Retention;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class BackupConfiguration extends JobScript {
	/**
	 * target is a single BackupTarget, while otherTargets is a list; nothing here keeps target out
	 * of otherTargets or removes duplicates from either list.
	 */
	private List<ARTarget> arTargets;
	private ArchiveInfo archiveInfo;
	private String batchId;
	private CopyRecoveryPointSettings copyRecoveryPointSettings;
	/**
	 * dailySchedule and weeklySchedule can both be set at once; this class does not choose between
	 * them, and scheduleType is a bare int stored beside them with no link enforced.
	 */
	private DailySchedule dailySchedule;
	private int encryptAlgoType;
	private String excludeFiles;
	private List<BackupTarget> otherTargets;
	private Retention retention;
	private String rpsPolicyUUID;
	private int scheduleType;
	/**
	 * All six script fields are plain strings held as given, so an empty string and null stay
	 * distinct.
	 */
	private String serverScriptAfterJob;
	private String serverScriptBeforeJob;
	private int sessionType;
	private BackupTarget target;
	private String targetScriptAfterJob;
	private String targetScriptAfterSnapshot;
	private String targetScriptBeforeJob;
	private String targetScriptBeforeSnapshot;
	/**
	 * throttle is a single long, while WeeklySchedule carries per-window limits in its throttle
	 * list; both can be set, and this class does not combine them.
	 */
	private long throttle;
	private WeeklySchedule weeklySchedule;
	/**
	 * backupToRps and rpsPolicyUUID are stored independently; setting the flag neither requires
	 * nor checks a policy UUID.
	 */
	private boolean backupToRps;
	/**
	 * disable defaults to false, so isDisable() returns false on a newly built configuration until
	 * setDisable(true) is called.
	 */
	private boolean disable;
	private String serverName;

	public List<ARTarget> getArTargets() {
		return arTargets;
	}

	public void setArTargets(List<ARTarget> arTargets) {
		this.arTargets = arTargets;
	}

	public ArchiveInfo getArchiveInfo() {
		return archiveInfo;
	}

	public void setArchiveInfo(ArchiveInfo archiveInfo) {
		this.archiveInfo = archiveInfo;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public CopyRecoveryPointSettings getCopyRecoveryPointSettings() {
		return copyRecoveryPointSettings;
	}

	public void setCopyRecoveryPointSettings(CopyRecoveryPointSettings copyRecoveryPointSettings) {
		this.copyRecoveryPointSettings = copyRecoveryPointSettings;
	}

	public DailySchedule getDailySchedule() {
		return dailySchedule;
	}

	public void setDailySchedule(DailySchedule dailySchedule) {
		this.dailySchedule = dailySchedule;
	}

	public int getEncryptAlgoType() {
		return encryptAlgoType;
	}

	public void setEncryptAlgoType(int encryptAlgoType) {
		this.encryptAlgoType = encryptAlgoType;
	}

	public String getExcludeFiles() {
		return excludeFiles;
	}

	public void setExcludeFiles(String excludeFiles) {
		this.excludeFiles = excludeFiles;
	}

	public List<BackupTarget> getOtherTargets() {
		return otherTargets;
	}

	public void setOtherTargets(List<BackupTarget> otherTargets) {
		this.otherTargets = otherTargets;
	}

	public Retention getRetention() {
		return retention;
	}

	public void setRetention(Retention retention) {
		this.retention = retention;
	}

	public String getRpsPolicyUUID() {
		return rpsPolicyUUID;
	}

	public void setRpsPolicyUUID(String rpsPolicyUUID) {
		this.rpsPolicyUUID = rpsPolicyUUID;
	}

	public int getScheduleType() {
		return scheduleType;
	}

	public void setScheduleType(int scheduleType) {
		this.scheduleType = scheduleType;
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

	public int getSessionType() {
		return sessionType;
	}

	public void setSessionType(int sessionType) {
		this.sessionType = sessionType;
	}

	public BackupTarget getTarget() {
		return target;
	}

	public void setTarget(BackupTarget target) {
		this.target = target;
	}

	public String getTargetScriptAfterJob() {
		return targetScriptAfterJob;
	}

	public void setTargetScriptAfterJob(String targetScriptAfterJob) {
		this.targetScriptAfterJob = targetScriptAfterJob;
	}

	public String getTargetScriptAfterSnapshot() {
		return targetScriptAfterSnapshot;
	}

	public void setTargetScriptAfterSnapshot(String targetScriptAfterSnapshot) {
		this.targetScriptAfterSnapshot = targetScriptAfterSnapshot;
	}

	public String getTargetScriptBeforeJob() {
		return targetScriptBeforeJob;
	}

	public void setTargetScriptBeforeJob(String targetScriptBeforeJob) {
		this.targetScriptBeforeJob = targetScriptBeforeJob;
	}

	public String getTargetScriptBeforeSnapshot() {
		return targetScriptBeforeSnapshot;
	}

	public void setTargetScriptBeforeSnapshot(String targetScriptBeforeSnapshot) {
		this.targetScriptBeforeSnapshot = targetScriptBeforeSnapshot;
	}

	public long getThrottle() {
		return throttle;
	}

	public void setThrottle(long throttle) {
		this.throttle = throttle;
	}

	public WeeklySchedule getWeeklySchedule() {
		return weeklySchedule;
	}

	public void setWeeklySchedule(WeeklySchedule weeklySchedule) {
		this.weeklySchedule = weeklySchedule;
	}

	public boolean isBackupToRps() {
		return backupToRps;
	}

	public void setBackupToRps(boolean backupToRps) {
		this.backupToRps = backupToRps;
	}

	public boolean isDisable() {
		return disable;
	}

	public void setDisable(boolean disable) {
		this.disable = disable;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
}
