/*
 * Holds the settings of one backup job: a BackupLocationInfo, the BackupTarget list in settings, a
 * schedule type with a start time and daily and weekly schedules, retention, compression,
 * encryption, exclusions, throttle, scripts and identifiers. No setter checks its argument or
 * touches another field, so related fields such as scheduleType and the two schedule objects, or
 * exclude and the two exclude strings, stay in step only if callers set them together. Object
 * fields start null, numbers 0 and flags false.
 */
package com.ca.arcserve.linuximaging.webservice.data;

import com.ca.arcserve.linuximaging.webservice.data.backup.BackupTarget;
import com.ca.arcserve.linuximaging.webservice.data.backup.CopyRecoveryPointSettings;
import com.ca.arcserve.linuximaging.webservice.data.backup.DailySchedule;
import com.ca.arcserve.linuximaging.webservice.data.backup.WeeklySchedule;
import java.util.List;

public class BackupScript {
	/**
	 * The field starts null, though a BackupLocationInfo itself starts with non-null DataStoreInfo
	 * and ServerInfo members; code that reads through getBackupLocationInfo needs this set first.
	 */
	private BackupLocationInfo backupLocationInfo;
	private int compressLevel;
	private CopyRecoveryPointSettings copyRecoveryPointSettings;
	private DailySchedule dailySchedule;
	/**
	 * encryptAlgoName and encryptAlgoType are set separately and nothing here derives one from the
	 * other, so a caller changing the algorithm has to set both.
	 */
	private String encryptAlgoName;
	private int encryptAlgoType;
	private String encryptPasswd;
	private String excludeFiles;
	private String excludeVolumes;
	private int id;
	private String jobName;
	private Retention retention;
	private String rpsPolicyUUID;
	private int scheduleType;
	private String serverName;
	/**
	 * The two server scripts here and the four target scripts below are plain strings, null until
	 * set; nothing in this class runs or checks them.
	 */
	private String serverScriptAfterJob;
	private String serverScriptBeforeJob;
	/**
	 * The list is stored and returned as the same object, so adding or removing a BackupTarget
	 * through getSettings changes this job's targets; it is null until setSettings is called.
	 */
	private List<BackupTarget> settings;
	/**
	 * The D2DTime constructor derives the 12-hour fields from hourOfday, e.g. new D2DTime(14, 30)
	 * gives hour 2, amPM 1 and toString "14:30", and D2DTime.fromString reads that form back;
	 * comparisons with after and before use hourOfday and minute only.
	 */
	private D2DTime startTime;
	private String targetScriptAfterJob;
	private String targetScriptAfterSnapshot;
	private String targetScriptBeforeJob;
	private String targetScriptBeforeSnapshot;
	private String templateID;
	/**
	 * A long that defaults to 0 when never set; this class gives the number no unit or range.
	 */
	private long throttle;
	private String uuid;
	private WeeklySchedule weeklySchedule;
	/**
	 * backupToRps and rpsPolicyUUID are independent: setting the flag neither requires nor clears
	 * the UUID.
	 */
	private boolean backupToRps;
	/**
	 * A boolean that defaults to false, so a BackupScript made with new and never given
	 * setDisable(true) reads as not disabled.
	 */
	private boolean disable;
	private boolean exclude;

	public BackupLocationInfo getBackupLocationInfo() {
		return backupLocationInfo;
	}

	public void setBackupLocationInfo(BackupLocationInfo backupLocationInfo) {
		this.backupLocationInfo = backupLocationInfo;
	}

	public int getCompressLevel() {
		return compressLevel;
	}

	public void setCompressLevel(int compressLevel) {
		this.compressLevel = compressLevel;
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

	public String getEncryptAlgoName() {
		return encryptAlgoName;
	}

	public void setEncryptAlgoName(String encryptAlgoName) {
		this.encryptAlgoName = encryptAlgoName;
	}

	public int getEncryptAlgoType() {
		return encryptAlgoType;
	}

	public void setEncryptAlgoType(int encryptAlgoType) {
		this.encryptAlgoType = encryptAlgoType;
	}

	public String getEncryptPasswd() {
		return encryptPasswd;
	}

	public void setEncryptPasswd(String encryptPasswd) {
		this.encryptPasswd = encryptPasswd;
	}

	public String getExcludeFiles() {
		return excludeFiles;
	}

	public void setExcludeFiles(String excludeFiles) {
		this.excludeFiles = excludeFiles;
	}

	public String getExcludeVolumes() {
		return excludeVolumes;
	}

	public void setExcludeVolumes(String excludeVolumes) {
		this.excludeVolumes = excludeVolumes;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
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

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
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

	public List<BackupTarget> getSettings() {
		return settings;
	}

	public void setSettings(List<BackupTarget> settings) {
		this.settings = settings;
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

	public String getTemplateID() {
		return templateID;
	}

	public void setTemplateID(String templateID) {
		this.templateID = templateID;
	}

	public long getThrottle() {
		return throttle;
	}

	public void setThrottle(long throttle) {
		this.throttle = throttle;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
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

	public boolean isExclude() {
		return exclude;
	}

	public void setExclude(boolean exclude) {
		this.exclude = exclude;
	}
}
