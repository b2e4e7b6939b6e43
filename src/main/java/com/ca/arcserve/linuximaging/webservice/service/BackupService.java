/*
 * Turns backup plans into per-node backup configurations, saves and schedules them, and starts,
 * queues and finishes the backup jobs they produce. A plan is validated, saved through
 * ConfigurationService and scheduled through ScheduleService. When a job runs, backup does one of
 * three things: it writes a key = value job script into the job queue folder and submits a
 * d2dbackup command, it hands the job to RpsService, or it leaves the job waiting when the storage
 * location's job limit is reached. When a job finishes, its storage slot is released and the next
 * waiting job for that location starts, or the RPS is notified, or an index job starts; a recorded
 * makeup job is then scheduled. The shared instance runs job starts one at a time under one lock,
 * and the job cache filled at start is read again when the job finishes.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcserve.linuximaging.search.impl.IndexFileThread;
import com.ca.arcserve.linuximaging.webservice.DAO.ActivityLogDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.BackupLocationDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JobQueueDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JobScriptDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.TargetMachineDAO;
import com.ca.arcserve.linuximaging.webservice.FlashServiceErrorCode;
import com.ca.arcserve.linuximaging.webservice.Util;
import com.ca.arcserve.linuximaging.webservice.configuration.ConfigurationService;
import com.ca.arcserve.linuximaging.webservice.configuration.JobScriptXMLDAO;
import com.ca.arcserve.linuximaging.webservice.data.ARTarget;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.BackupScript;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.VolumeInfo;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupSchedule;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupTarget;
import com.ca.arcserve.linuximaging.webservice.data.backup.DailySchedule;
import com.ca.arcserve.linuximaging.webservice.data.backup.ThrottleSchedule;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncJobMonitor;
import com.ca.arcserve.linuximaging.webservice.scheduler.ConfilctData;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;
import com.ca.arcserve.linuximaging.webservice.util.WebServiceMessages;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Its state is the lock, the logger and the static makeup-job map; getNativeFacade is inherited
 * from BaseService.
 */
public class BackupService extends BaseService {
	/**
	 * Guards the whole check-then-submit sequence in the main backup method. Two concurrent starts
	 * of the same job therefore cannot both pass the isJobRunning check. Both also cannot take the
	 * last free slot of a storage location.
	 */
	private Object lock = new Object();
	
	private static final Logger logger = Logger.getLogger(BackupService.class);
	/**
	 * Keyed by job uuid and read by scheduleMakeupJob when that job finishes. This class never
	 * removes entries, so a recorded makeup job is rescheduled on every finish of the same uuid
	 * until the entry is removed.
	 */
	public static Map<String, ConfilctData> missJobContextMap = new ConcurrentHashMap<String, ConfilctData>();
	/**
	 * Created eagerly, so getInstance never returns null and all callers share the one lock.
	 */
	private static final BackupService instance = new BackupService();

	public static BackupService getInstance() {
		return instance;
	}

	/**
	 * Builds one configuration per target, in the order of the script's settings. A null or empty
	 * settings list gives an empty array, never null. For example, a plan with targets A and B
	 * gives two configurations that are identical except for server, credentials, priority and
	 * target.
	 */
	public BackupConfiguration[] convertBackupScript(BackupScript script) {
		List<BackupTarget> list = script.getSettings();

		if ((list == null) || (list.size() == 0)) {
			return new BackupConfiguration[0];
		}

		// The repeat flag is worked out once from the whole script and given to every target's
		// configuration.
		boolean repeat = ServiceUtils.isRepeatJob(script);

		BackupConfiguration[] jobScripts = new BackupConfiguration[list.size()];

		for (int i = 0; i < list.size(); i++) {
			BackupTarget setting = list.get(i);
			jobScripts[i] = getBackupJobScript(script, setting, repeat);
		}

		return jobScripts;
	}

	/**
	 * Builds the shared part of a configuration without any target. Server name, credentials and
	 * priority are left unset.
	 */
	public BackupConfiguration convertBackupConfiguration(BackupScript script) {
		boolean repeat = ServiceUtils.isRepeatJob(script);
		BackupConfiguration result = getBackupJobScript(script, repeat);
		return result;
	}

	/**
	 * The comparison trims both sides, so " /home " matches "/home". A null or empty array, or a
	 * null string, gives false without scanning.
	 */
	private boolean contains(String[] source, String str) {
		if ((source == null) || (source.length == 0) || (str == null)) {
			return false;
		}

		for (int i = 0; i < source.length; i++) {
			if (source[i].trim().equals(str.trim())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Combines the common fields with one target's details. setTargetInfo also changes the given
	 * target object itself.
	 */
	private BackupConfiguration getBackupJobScript(BackupScript script,
			BackupTarget target, boolean repeat) {
		BackupConfiguration result = getBackupJobScript(script, repeat);
		setTargetInfo(result, target, script);
		return result;
	}

	/**
	 * Changes the caller's BackupTarget as well as the configuration. The target is marked
	 * protected and takes the trimmed job name of the script, so the same target object is
	 * attached to the configuration with these values.
	 */
	private void setTargetInfo(BackupConfiguration bc, BackupTarget target,
			BackupScript script) {
		bc.setTargetServer(target.getName());
		bc.setTargetServerUser(target.getUser());
		bc.setTargetServerPwd(target.getPassword());

		target.setProtected(true);
		target.setJobName(script.getJobName().trim());
		bc.setPriority(target.getPriority());
		bc.setTarget(target);
	}

	/**
	 * Copies the plan-level settings into a new template configuration with job type 1. It also
	 * changes the script itself: a type 2 location gets its path corrected in place, and an RPS
	 * script gets its compression level replaced by the data store's. The job name must be
	 * non-null because it is trimmed. An RPS script must carry a location with data store info.
	 */
	private BackupConfiguration getBackupJobScript(BackupScript script,
			boolean repeat) {
		BackupConfiguration result = new BackupConfiguration();
		result.setTemplate(true);
		result.setRepeat(repeat);

		result.setId(script.getId());
		result.setTemplateID(script.getTemplateID());
		result.setJobType(1);
		result.setJobName(script.getJobName().trim());

		// The corrected CIFS path is written back into the script's own location object, so the
		// script and the configuration share the corrected value.
		if (script.getBackupLocationInfo() != null
				&& script.getBackupLocationInfo().getType() == 2) {
			script.getBackupLocationInfo().setBackupDestLocation(
					ServiceUtils.getCorrectCifsSharePath(script.getBackupLocationInfo()
							.getBackupDestLocation()));
		}
		result.setBackupLocationInfo(script.getBackupLocationInfo());

		// For RPS backups the data store's compression level overrides whatever the plan set. The
		// next line then copies that overridden value.
		if (script.isBackupToRps()) {
			script.setCompressLevel(script.getBackupLocationInfo()
					.getDataStoreInfo().getCompressLevel());
		}
		
		result.setCompressLevel(script.getCompressLevel());
		result.setEncryptAlgoName(script.getEncryptAlgoName());
		result.setEncryptAlgoType(script.getEncryptAlgoType());
		result.setEncryptPasswd(script.getEncryptPasswd());

		result.setExclude(script.isExclude());
		result.setVolumesFilter(script.getExcludeVolumes());
		result.setExcludeFiles(script.getExcludeFiles());

		result.setThrottle(script.getThrottle());
		result.setStartTime(script.getStartTime());
		result.setScheduleType(script.getScheduleType());
		result.setDailySchedule(script.getDailySchedule());
		result.setWeeklySchedule(script.getWeeklySchedule());
		result.setRetention(script.getRetention());

		result.setServerScriptAfterJob(script.getServerScriptAfterJob());
		result.setServerScriptBeforeJob(script.getServerScriptBeforeJob());
		result.setTargetScriptAfterJob(script.getTargetScriptAfterJob());
		result.setTargetScriptBeforeJob(script.getTargetScriptBeforeJob());
		result.setTargetScriptBeforeSnapshot(script
				.getTargetScriptBeforeSnapshot());
		result.setTargetScriptAfterSnapshot(script
				.getTargetScriptAfterSnapshot());

		result.setDisable(script.isDisable());
		result.setBackupToRps(script.isBackupToRps());
		result.setRpsPolicyUUID(script.getRpsPolicyUUID());
		result.setCopyRecoveryPointSettings(script
				.getCopyRecoveryPointSettings());

		result.setServerName(script.getServerName());

		return result;
	}

	/**
	 * Registers the nodes with the RPS before saving, then saves and schedules. The return value
	 * reports whether saving put any names into runningList: 1 if it did, otherwise 0. An empty
	 * target list returns 0 before anything is registered or saved.
	 */
	public int submitBackupJob(BackupScript script) throws Exception {
		List<String> runningList = new ArrayList<String>();
		List<BackupTarget> list = script.getSettings();

		if ((list == null) || (list.size() == 0)) {
			return 0;
		}

		if (script.isBackupToRps()) {
			RpsService.getInstance().registerNodeToRps(
					script.getBackupLocationInfo(), script.getSettings(),
					script.getRpsPolicyUUID(), false);
		}

		// saveBackupScript fills runningList as a side effect; that list alone decides the return
		// value.
		BackupConfiguration config = ConfigurationService.getInstance().saveBackupScript(script, runningList);

		if (config == null) {
			throw new Exception("can't save backup script, template name is "
					+ script.getJobName());
		}
		ScheduleService.getInstance().scheduleBackupJob(config);

		if (runningList.size() > 0)
			return 1;
		else
			return 0;
	}
	
	/**
	 * Saves a plan and takes over its nodes from any other plan. First every target is grouped
	 * under the job name its machine record currently holds, and those nodes are removed from each
	 * other job. Then the plan is saved, the old schedules are deleted and new ones are scheduled
	 * unless the plan is disabled. Returns 1 when saving reported running jobs, else 0. Throws
	 * when nothing was saved.
	 */
	public int savePlan(BackupScript script) throws Exception {
		
		JobScriptDAO dao = new JobScriptDAO();
		Map<String, List<String>> jobNameAndNode = new HashMap<String, List<String>>();
		
		TargetMachineDAO targetMachineDao = new TargetMachineDAO();
		// Targets with no machine record are skipped; they belong to no job yet and need no
		// removal. For example, targets A and B both recorded under job "J1" give the map entry J1
		// -> [A, B].
		for (BackupTarget backupTarget : script.getSettings()) {
			
			TargetMachineInfo targetMachineInfo = targetMachineDao.getTargetMachineByName(backupTarget.getName());
			if (targetMachineInfo == null) {
				continue;
			}
			if (jobNameAndNode.get(targetMachineInfo.getJobName()) == null) {
				List<String> nodeName = new ArrayList<String>();
				nodeName.add(backupTarget.getName());
				jobNameAndNode.put(targetMachineInfo.getJobName(), nodeName);
				continue;
			}
			jobNameAndNode.get(targetMachineInfo.getJobName()).add(
					backupTarget.getName());
		}
		
		for (String jobName : jobNameAndNode.keySet()) {
			JobScript jobScript = dao.getJobScriptListByJobName(jobName);
			if (jobScript == null) {
				continue;
			}
			// The plan being saved keeps its own nodes. Only other jobs lose them, so resaving a
			// plan with the same nodes removes nothing. For example, if J1 has id 7 and this
			// script has id 9, then deleteJobForNodes(7, [A, B]) runs.
			if (script.getId() == jobScript.getId()) {
				continue;
			}
			List<String> nodes = jobNameAndNode.get(jobName);
			String[] strings = new String[nodes.size()];
			ConfigurationService.getInstance().deleteJobForNodes(
					jobScript.getId(), nodes.toArray(strings));
		}
		
		List<String> runningList = new ArrayList<String>();
		if (script.isBackupToRps()) {
			RpsService.getInstance().registerNodeToRps(
					script.getBackupLocationInfo(), script.getSettings(),
					script.getRpsPolicyUUID(), false);
		}
		
		// Read before saving so the previous template ID is still known. It is used to delete the
		// old plan's schedules after the save.
		JobScript oldJob = dao.getJobScriptById(script.getId(), 1, null);
		
		BackupConfiguration config = ConfigurationService.getInstance().saveBackupPlan(script, runningList);
		if (config == null) {
			throw new Exception("can't save plan, plan name is "
					+ script.getJobName());
		}	
		
		// Old schedules are removed even when the new plan is disabled. A disabled plan then ends
		// with no schedule at all.
		if (oldJob != null) {
			ScheduleService.getInstance().deleteAllJob(oldJob.getTemplateID(),
					config.getJobType());
		}
		
		if (config.isDisable() == false) {
			ScheduleService.getInstance().scheduleBackupJob(config);
		}
		
		if (runningList.size() > 0)
			return 1;
		else
			return 0;
	}

	/**
	 * Saves a single ready-made configuration and schedules it only if the save succeeded.
	 * Otherwise it throws with the configuration's uuid.
	 */
	@Deprecated
	public void submitBackupJob(BackupConfiguration script) throws Exception {
		boolean success = ConfigurationService.getInstance()
				.addBackupJobScript(script);
		if (success) {
			ScheduleService.getInstance().scheduleBackupJob(script);
		} else {
			throw new Exception("can't save restore job script: "
					+ script.getUuid());
		}
	}

	/**
	 * Entry point that checks for a paused plan. A disabled plan is rejected with
	 * Common_Error_Job_Disable when the server is managed.
	 */
	public int backup(BackupConfiguration jobScript) throws Exception {
		return backup(jobScript, false, true, false);
	}

	/**
	 * Skips the paused-plan check. isForRps true means the job is already coming through the RPS
	 * path, so it is run locally instead of being handed over again.
	 */
	public int backup(BackupConfiguration jobScript, boolean isForRps)
			throws Exception {
		return backup(jobScript, isForRps, false, false);
	}
	
	public int backup(BackupConfiguration jobScript, boolean isForRps, boolean recoverySetStart)
			throws Exception {
		return backup(jobScript, isForRps, false, recoverySetStart);
	}

	/**
	 * An RPS error code of zero runs the job normally. Any other code skips the run: it only
	 * records an activity log entry, when a message exists for that code, and returns 0.
	 */
	public int backup(BackupConfiguration jobScript, boolean isForRps,
			long errorCode) throws Exception {
		if (errorCode == 0L) {
			return backup(jobScript, isForRps, false, false);
		}
		String message = ServiceUtils.getErrorMessageForRpsErrorCode(
				jobScript.getJobName(), jobScript.getTargetServer(), errorCode);
		if (message != null) {
			ServiceUtils.addActivityLog(jobScript.getTargetServer(),
					jobScript.getJobName(), jobScript.getUuid(), 0L,
					2L,
					ServiceUtils.getDateInSecond(), message, null, jobScript
							.getTarget().getUUID(), jobScript.getJobType());
		}
		return 0;
	}

	/**
	 * Returns the plan status that decided the outcome. 0 means the job was submitted or handed to
	 * the RPS. 1, 2 or 3 come from checkPlanStatus, and the job does not run. 4 means the storage
	 * location is full and the job waits in the queue. Plan status is checked only when the local
	 * server is managed; otherwise it stays 0.
	 */
	public int backup(BackupConfiguration jobScript, boolean isForRps,
			boolean needCheckPlanPaused, boolean manualRecoverySetStart) throws Exception {
		logger.debug("submit backup job: " + jobScript.toString());
		synchronized (lock) {
			int planStauts = 0;
			String txtFile;
			JobQueueDAO jobQueueDao;
			String backupCmd;
			if (ServiceUtils.isManagedByOolong(D2DServerService
					.getInstance().getLocalD2DServer())) {
				planStauts = checkPlanStatus(jobScript);
				// Status 3 redeploys the plan, but the method still returns 3 without running this
				// job.
				if (planStauts == 3) {
					redeployLinuxPlan(jobScript);
				}
				if (planStauts == 0) {
					// Only reached for status 0. A disabled plan blocks the run only when the
					// caller asked for the pause check, so schedule-driven calls through the
					// two-argument overload still run.
					if (jobScript.isDisable() && needCheckPlanPaused) {
						throw new ServiceException(
								FlashServiceErrorCode.Common_Error_Job_Disable);
					}
				}
			}
			
			if (planStauts == 0) {	
				if (getNativeFacade().isJobRunning(jobScript.getUuid())) {
					throw new ServiceException(
							FlashServiceErrorCode.Common_JobIsRunning);
				}

				// A plan that backs up to an RPS is passed to RpsService the first time. The RPS
				// path calls back with isForRps true and lands in the next branch. Jobs on that
				// path skip the local storage limit check.
				if (jobScript.isBackupToRps() && !isForRps) {
					RpsService.getInstance().submitBackupToRps(jobScript);
				} else if (isForRps || checkBackupStorageLimit(jobScript.getBackupLocationInfo())) {
					
					CommonService.getInstance().clearCrashJobIfNeed(jobScript.getUuid());
					
					// The location is decrypted only while the current data store info is loaded
					// from the RPS, then encrypted again. The cached and stored object therefore
					// never keeps plain credentials after this block.
					if(jobScript.isBackupToRps()){
						EncryptionService.getInstance().decryptBackupLocationInfo(jobScript.getBackupLocationInfo());
						RpsService.getInstance().loadDataStoreInfoFromRpsForBackup(
								jobScript.getBackupLocationInfo(), false);
						EncryptionService.getInstance().encryptBackupLocationInfo(jobScript.getBackupLocationInfo());		
					}
					// The job script must be written before the command is submitted, because the
					// command points at the file path.
					txtFile = saveBackupJobScriptToJobQueue(jobScript, manualRecoverySetStart);

					backupCmd = "d2dbackup --jobscript "
							+ txtFile;
					CommonService.getInstance().submitJob(backupCmd);
					// This cache entry is what handleBackupJobFinish, notifyRPSJobFinish and
					// runAssureRecoveryJob read back by uuid when the job ends.
					CommonService.getInstance().addJobCache(
							jobScript.getUuid(), jobScript);

					BackupLocationManageService.getInstance()
							.updateBackupStorageJobCountByUUID(jobScript.getBackupLocationInfo());
				} else {
					// Queues the job only when no waiting entry exists for this uuid yet, so
					// repeated starts of a blocked job leave a single waiting entry.
					jobQueueDao = new JobQueueDAO();
					JobStatus jobStaus = jobQueueDao
							.getWaitingInJobQueueJobByUUID(jobScript.getUuid());

					if (jobStaus == null) {
						jobQueueDao.updateJobStatus(10, jobScript);
					}

					planStauts = 4;
				}
			}
			
			return planStauts;
		}
	}
	
	/**
	 * True means the job may start now. Type 3 locations and locations with no stored record are
	 * never limited. A lookup failure also returns true, so the job runs rather than waiting
	 * forever. As a side effect the stored current and waiting counts are copied into the caller's
	 * object.
	 */
	private boolean checkBackupStorageLimit(BackupLocationInfo locationInfo) {
		if(locationInfo.getType() == 3){
			return true;
		}
		BackupLocationDAO dao = new BackupLocationDAO();
		try {
			BackupLocationInfo info = dao.getBackupLocationInfoById(locationInfo.getUuid());
			// A local path that is no stored backup storage (an imported job's) has no limit.
			if (info == null) {
				return true;
			}
			locationInfo.setCurrentJobCount(info.getCurrentJobCount());
			locationInfo.setWaitingJobCount(info.getWaitingJobCount());
			// A limit of 0 means unlimited. The limit comes from the caller's object, but the
			// running count comes from the stored record. For example, limit 2 with 2 running
			// gives false, so the job is queued; limit 2 with 1 running gives true.
			return locationInfo.getJobLimit() == 0 || locationInfo.getJobLimit() > info.getCurrentJobCount();
		} catch (SQLException e) {
			logger.error("Failed to get getBackupLocationInfoById", e);
			return true;
		}

	}

	/**
	 * Asks SynchronizeService how the plan stands for this node and acts on each nonzero answer
	 * before returning it. Status 1 deletes the local plan, status 2 removes only this node from
	 * the plan, and status 3 just logs. Each case writes an activity log entry. The plan must be
	 * found by its template ID, because its id and name are read without a null check.
	 */
	public int checkPlanStatus(BackupConfiguration jobScript) { 
		String templateID = jobScript.getTemplateID();
		JobScriptDAO jsDao = new JobScriptDAO();
		JobScript script = jsDao.getJobScriptByTemplateID(templateID);
		
		int planStatus = SynchronizeService.getInstance().getPlanStatus(script.getId(), templateID, jobScript.getTargetServer());

		if (planStatus == 1) {
			logger.info("plan doesn't exist :" + script.getJobName());
			ConfigurationService.getInstance().deletePlan(script.getId());
			addActivilog(3L,
					ServiceUtils.getDateInSecond(), "", WebServiceMessages
							.getResource("planNotExistInUDP",
									script.getJobName()), "");
			return 1;
		} else if (planStatus == 2) {
			logger.info("plan exist :" + script.getJobName()
					+ " but not protect node :" + jobScript.getTargetServer());
			String[] nodes = new String[1];
			nodes[0] = jobScript.getTargetServer();
			ConfigurationService.getInstance().deleteJobForNodes(
					script.getId(), nodes);
			addActivilog(3L,
					ServiceUtils.getDateInSecond(), jobScript.getTargetServer(),
					WebServiceMessages.getResource("nodeIsNotProtectedByPlan",
							jobScript.getTargetServer(), script.getJobName()),
					"");
			return 2;
		} else if (planStatus == 3) {
			logger.info("plan is changed :" + script.getJobName());
			addActivilog(2L,
					ServiceUtils.getDateInSecond(), "", WebServiceMessages
							.getResource("planChangedInUDP",
									jobScript.getTargetServer(),
									script.getJobName()), "");
			return 3;
		}
		return 0;
	}

	/**
	 * Redeploys the plan found by template ID. An empty node list is passed.
	 */
	public void redeployLinuxPlan(BackupConfiguration jobScript) {
		String templateID = jobScript.getTemplateID();
		JobScriptDAO jsDao = new JobScriptDAO();
		JobScript script = jsDao.getJobScriptByTemplateID(templateID);

		List<String> node = new ArrayList<String>();
		SynchronizeService.getInstance().redeployLinuxPlan(script.getId(),
				node);
	}

	/**
	 * Any failure, even an Error, is logged and swallowed. A plan-status log entry that cannot be
	 * written never stops the status check or the job start.
	 */
	private void addActivilog(long longType, long longTime,
			String machineName, String strMessage, String strErrorCode) {
		try {
			ActivityLogDAO activityLogDAO = new ActivityLogDAO();
			activityLogDAO.insertData(
					ServiceContext.getInstance().getLocalMachineName(),
					machineName, WebServiceMessages.getResource("server"), "", 0L,
					longType, longTime, strMessage, strErrorCode);
		} catch (Throwable e) {
			logger.error("Failed to write log to DB");
		}
	}

	/**
	 * Writes one key = value per line and saves it as <uuid>.js in the job queue folder, replacing
	 * any earlier script for the same job. It returns the path. Every string value passes through
	 * lineValue so it stays on one line. It also changes jobScript through mergeExcludeVolumes.
	 * Which keys appear depends on the location type, the encryption settings, retention, scripts
	 * and copy settings.
	 */
	private String saveBackupJobScriptToJobQueue(
			BackupConfiguration jobScript, boolean manualRecoverySetStart) throws Exception {
		StringBuffer sbuf = new StringBuffer();
		
		sbuf.append(
				"managedbyconsole = "
						+ ServiceContext.getInstance().getLocalServer()
								.getManagedServerType()).append("\n");

		sbuf.append("jobname = " + lineValue(jobScript.getJobName())).append("\n");
		sbuf.append("jobtype = " + jobScript.getJobType()).append("\n");
		sbuf.append("uuid = " + lineValue(jobScript.getUuid())).append("\n");
		sbuf.append("targethost = " + lineValue(jobScript.getTarget().getName()))
				.append("\n");
		sbuf.append(
				"serveruuid = "
						+ ServiceContext.getInstance().getLocalServer()
								.getUuid()).append("\n");

		if (jobScript.getTarget().getUUID() != null) {
			sbuf.append("targetuuid = " + lineValue(jobScript.getTarget().getUUID())).append("\n");
		}

		// A null user or password is written as an empty value rather than the text "null" that
		// lineValue would produce.
		if (jobScript.getTarget().getUser() == null) {
			sbuf.append("targetuser = ").append("\n");
		} else {
			sbuf.append("targetuser = " + lineValue(jobScript.getTarget().getUser()))
					.append("\n");
		}

		if (jobScript.getTarget().getPassword() == null) {
			sbuf.append("targetpasswd = ").append("\n");
		} else {
			sbuf.append("targetpasswd = " + lineValue(jobScript.getTarget().getPassword()))
					.append("\n");
		}

		sbuf.append("advancesessiontype = " + jobScript.getSessionType())
				.append("\n");
		sbuf.append("sessionlocationtype = "
				+ jobScript.getBackupLocationInfo().getType()).append("\n");
		
		// Type 5 locations get the RPS server fields and the data store fields. The session
		// location then comes from the data store's share path, not from the location's
		// destination. Throttling is written only for this type, and only when the weekly schedule
		// produces a throttle string.
		if(jobScript.getBackupLocationInfo().getType() == 5){
			if(jobScript.getWeeklySchedule() != null && jobScript.getWeeklySchedule().throttleListToString() != null){
				sbuf.append(
						"throttling = "
								+ jobScript.getWeeklySchedule().throttleListToString()).append(
						"\n");
			}
			
			sbuf.append("rpsserver = "
					+ lineValue(jobScript.getBackupLocationInfo().getServerInfo()
							.getName())).append("\n");
			sbuf.append("rpsprotocol = "
					+ lineValue(jobScript.getBackupLocationInfo().getServerInfo()
							.getProtocol())).append("\n");
			sbuf.append("rpsserviceport = "
					+ lineValue(jobScript.getBackupLocationInfo().getServerInfo()
							.getPort())).append("\n");
			sbuf.append("rpsuser = "
					+ lineValue(jobScript.getBackupLocationInfo().getServerInfo()
							.getUser())).append("\n");
			sbuf.append("rpspasswd = "
					+ lineValue(jobScript.getBackupLocationInfo().getServerInfo()
							.getPassword())).append("\n");
			sbuf.append("rpsuuid = "
					+ lineValue(jobScript.getBackupLocationInfo().getServerInfo()
							.getUuid())).append("\n");

			sbuf.append("dsuuid = "
					+ lineValue(jobScript.getBackupLocationInfo().getDataStoreInfo()
							.getUuid())).append("\n");
			sbuf.append("dsname = "
					+ lineValue(jobScript.getBackupLocationInfo().getDataStoreInfo()
							.getName())).append("\n");
			sbuf.append("dsenablededup = "
					+ lineValue(jobScript.getBackupLocationInfo().getDataStoreInfo()
							.getEnableDedup())).append("\n");
			sbuf.append("dssharepath = "
					+ lineValue(jobScript.getBackupLocationInfo().getDataStoreInfo()
							.getSharePath())).append("\n");

			sbuf.append("dssharepathusername = "
					+ lineValue(jobScript.getBackupLocationInfo().getDataStoreInfo()
							.getSharePathUsername())).append("\n");
			sbuf.append("dssharepathpassword = "
					+ lineValue(jobScript.getBackupLocationInfo().getDataStoreInfo()
							.getSharePathPassword())).append("\n");

			sbuf.append("sessionlocation = "
					+ lineValue(ServiceUtils.getCorrectCifsSharePath(jobScript
							.getBackupLocationInfo().getDataStoreInfo()
							.getSharePath()))).append("\n");
			sbuf.append("sessionlocationusername = "
					+ lineValue(jobScript.getBackupLocationInfo().getDataStoreInfo()
							.getSharePathUsername())).append("\n");
			sbuf.append("sessionlocationpasswd = "
					+ lineValue(jobScript.getBackupLocationInfo().getDataStoreInfo()
							.getSharePathPassword())).append("\n");

			// The data store password is fetched from the RPS at write time and added only when it
			// is non-empty.
			String datastorePwd = RpsService.getInstance()
					.getDatastorePwdFromRps(jobScript);
			if (!StringUtil.isEmptyOrNull(datastorePwd)) {
				sbuf.append("datastorepasswd = " + lineValue(datastorePwd)).append("\n");
			}

		} else {
			sbuf.append("sessionlocation = "
					+ lineValue(ServiceUtils.getCorrectCifsSharePath(jobScript.getBackupLocationInfo()
							.getBackupDestLocation()))).append("\n");
			// For other types the destination credentials are written only when non-empty. A local
			// path therefore produces no username or password lines.
			if (!StringUtil.isEmptyOrNull(jobScript.getBackupLocationInfo()
					.getBackupDestUser())) {
				sbuf.append(
						"sessionlocationusername = "
								+ lineValue(jobScript.getBackupLocationInfo()
										.getBackupDestUser())).append("\n");
			}

			if (!StringUtil.isEmptyOrNull(jobScript.getBackupLocationInfo()
					.getBackupDestPasswd())) {
				sbuf.append(
						"sessionlocationpasswd = "
								+ lineValue(jobScript.getBackupLocationInfo()
										.getBackupDestPasswd())).append("\n");
			}
		}

		// A type 5 job always names AES256 when an encryption password is set, whatever algorithm
		// the plan holds. Other types write the plan's algorithm name only when the algorithm type
		// is nonzero.
		if (jobScript.getBackupLocationInfo().getType() == 5) {
			if (!StringUtil.isEmptyOrNull(jobScript.getEncryptPasswd())) {
				sbuf.append("encryptalgo = AES256").append("\n");
				sbuf.append("encryptpasswd = " + lineValue(jobScript.getEncryptPasswd())).append("\n");
			}
		} else if (jobScript.getEncryptAlgoType() != 0) {
			sbuf.append("encryptalgo = " + lineValue(jobScript.getEncryptAlgoName()))
					.append("\n");
			sbuf.append("encryptpasswd = " + lineValue(jobScript.getEncryptPasswd())).append("\n");
		}
		sbuf.append("compression = " + jobScript.getCompressLevel()).append("\n");
		sbuf.append("throughputlimit = " + jobScript.getThrottle()).append("\n");

		if ((jobScript.getCleanIncompleteSession() != null)
				&& (!jobScript.getCleanIncompleteSession().isEmpty())) {
			sbuf.append(
					"cleanincompletesession = "
							+ lineValue(jobScript.getCleanIncompleteSession())).append("\n");
		}

		if ((jobScript.getBatchId() != null)
				&& (!jobScript.getBatchId().isEmpty())) {
			sbuf.append("batchid = "
					+ lineValue(jobScript.getBatchId())).append("\n");
		}


		// Must run before the filter is written. A target's own exclude list replaces the
		// plan-wide filter and can flip include into exclude.
		mergeExcludeVolumes(jobScript);

		if ((jobScript.getVolumesFilter() != null)
				&& (!jobScript.getVolumesFilter().isEmpty())) {
			if (jobScript.isExclude()) {
				sbuf.append(
						"excludevolumes = " + lineValue(jobScript.getVolumesFilter())).append("\n");
			} else {
				sbuf.append(
						"includevolumes = " + lineValue(jobScript.getVolumesFilter())).append("\n");
			}

		}
		if ((jobScript.getExcludeFiles() != null)
				&& (!jobScript.getExcludeFiles().isEmpty())) {
			sbuf.append("excludefiles = " + lineValue(jobScript.getExcludeFiles())).append("\n");
		}

		// Without a retention setting no recovery set keys are written at all.
		if (jobScript.getRetention() != null) {
			sbuf.append("recoverysetcount = "
					+ jobScript.getRetention().getBackupSetCount()).append("\n");
			// process recovery set
			if (!manualRecoverySetStart) {
				// For scheduled runs the start flag is worked out for the current date.
				// existfullschedulejob tells whether a full backup is scheduled on today's day of
				// the month; a disabled plan always reports 0.
				boolean isRecoverySetStartFlag = RecoverySetService
						.getInstance().isBackupSetStartDay(jobScript,
								Calendar.getInstance());
				sbuf.append("recoverysetstartflag = "
						+ (isRecoverySetStartFlag ? 1 : 0)).append("\n");

				boolean isFullScheduleExit = ScheduleService.getInstance()
						.isScheduledFullJob(jobScript,
								Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

				if (jobScript.isDisable()) {
					sbuf.append("existfullschedulejob = 0").append("\n");
				} else {
					sbuf.append("existfullschedulejob = "
							+ (isFullScheduleExit ? 1 : 0)).append("\n");
				}
			} else {
				//When backup now, need to change recovery set every time
				sbuf.append(
						"recoverysetstartflag = 1").append("\n");
				
				sbuf.append("existfullschedulejob = 0").append("\n");
			}
		}
		
		// A null script is left out, but an empty one still produces the key with an empty value.
		if (jobScript.getServerScriptBeforeJob() != null) {
			sbuf.append("serverprejobscripts = "
					+ lineValue(jobScript.getServerScriptBeforeJob())).append("\n");
		}
		if (jobScript.getServerScriptAfterJob() != null) {
			sbuf.append("serverpostjobscripts = "
					+ lineValue(jobScript.getServerScriptAfterJob())).append("\n");
		}
		if (jobScript.getTargetScriptBeforeJob() != null) {
			sbuf.append("prejobscripts = "
					+ lineValue(jobScript.getTargetScriptBeforeJob())).append("\n");
		}
		if (jobScript.getTargetScriptAfterJob() != null) {
			sbuf.append("postjobscripts = "
					+ lineValue(jobScript.getTargetScriptAfterJob())).append("\n");
		}
		if (jobScript.getTargetScriptBeforeSnapshot() != null) {
			sbuf.append("presnapshotscripts = "
					+ lineValue(jobScript.getTargetScriptBeforeSnapshot())).append("\n");
		}
		if (jobScript.getTargetScriptAfterSnapshot() != null) {
			sbuf.append("postsnapshotscripts = "
					+ lineValue(jobScript.getTargetScriptAfterSnapshot())).append("\n");
		}

		// The enable flag is always written as 0 or 1 when settings exist. The remaining copy keys
		// appear only when copying is enabled. The destination credentials are written only for a
		// CIFS share path.
		if (jobScript.getCopyRecoveryPointSettings() != null) {
			sbuf.append("enablecopyrecoverypoint = "
					+ (jobScript.getCopyRecoveryPointSettings().isEnableCopyRecoveryPoint() ? 1	: 0)).append("\n");
			if (jobScript.getCopyRecoveryPointSettings()
					.isEnableCopyRecoveryPoint()) {
				sbuf.append(
						"cpencryptionalgorithm = "
								+ lineValue(jobScript.getCopyRecoveryPointSettings()
										.getEncryptionAlgorithm())).append("\n");
				sbuf.append(
						"cpencryptionkey = "
								+ lineValue(jobScript.getCopyRecoveryPointSettings()
										.getEncryptionKey())).append("\n");
				sbuf.append(
						"cpexportinterval = "
								+ jobScript.getCopyRecoveryPointSettings()
										.getExportInterval()).append("\n");
				sbuf.append(
						"cpkeeprecoverypoints = "
								+ jobScript.getCopyRecoveryPointSettings()
										.getKeepRecoveryPoints()).append("\n");
				sbuf.append(
						"cpcompressionLevel = "
								+ jobScript.getCopyRecoveryPointSettings()
										.getCompressionLevel()).append("\n");
				sbuf.append(
						"cpdestination = "
								+ lineValue(ServiceUtils
										.getCorrectCifsSharePath(jobScript
												.getCopyRecoveryPointSettings()
												.getDestination()
												.getBackupDestLocation()))).append("\n");
				
				if (ServiceUtils.isCifsShare(jobScript.getCopyRecoveryPointSettings()
						.getDestination().getBackupDestLocation())) {
					sbuf.append("cpdestinationusername = " + lineValue(jobScript
							.getCopyRecoveryPointSettings().getDestination()
							.getBackupDestUser())).append("\n");
					sbuf.append("cpdestinationpassword = " + lineValue(jobScript
							.getCopyRecoveryPointSettings().getDestination()
							.getBackupDestPasswd())).append("\n");
				}
			}
		}
		sbuf.append("servertimezone = " + getServerTimezone()).append("\n");
		String content = sbuf.toString();
		String path = ServiceContext.getInstance().getJobQueueFolder()
				+ File.separator + jobScript.getUuid() + ".js";
		Util.saveFile(path, content);
		logger.debug("saveBackupJobScriptToJobQueue: " + path);
		// mask passwords and keys before logging the job script
		logger.debug(content.replaceAll("(?m)^(\\w*(?:passwd|password|key) = ).*$", "$1******"));
		return path;
	}

	/**
	 * A null value becomes "null". Carriage returns and line feeds are removed, so one value can
	 * never start another key line. For example, "a\nb" is written as "ab".
	 */
	private String lineValue(Object value) {
		return String.valueOf(value).replaceAll("[\\r\\n]", "");
	}

	/**
	 * Whole hours of the current offset, including daylight saving. Integer division truncates
	 * toward zero: +5:30 (19,800,000 ms) gives 5, and -3:30 gives -3.
	 */
	private int getServerTimezone() {
		TimeZone tz = Calendar.getInstance().getTimeZone();
		return (tz.getOffset(System.currentTimeMillis()) / 1000 / 60 / 60);
	}

	/**
	 * Normalises the plan-wide filter by trimming each colon-separated volume, so " /a : /b "
	 * becomes "/a:/b". When the target has its own exclude volumes, their trimmed mount points
	 * replace that filter, and the target's exclude flag replaces the plan's. With no filter and
	 * no target volumes, the filter is set to an empty string.
	 */
	private void mergeExcludeVolumes(BackupConfiguration jobScript) {
		String commonExclude = "";
		String[] commonExcludeArray = null;
		if (jobScript.getVolumesFilter() != null) {
			commonExclude = new String(jobScript.getVolumesFilter().trim());
			commonExcludeArray = commonExclude.split(":");
			StringBuffer buffer = new StringBuffer();
			for (String vol : commonExcludeArray) {
				vol = vol.trim();
				if (buffer.length() > 0) {
					buffer.append(":");
				}
				buffer.append(vol);
			}
			commonExclude = buffer.toString();
		}

		List<VolumeInfo> excludeVolumes = jobScript.getTarget()
				.getExcludeVolumes();

		if ((excludeVolumes != null) && (excludeVolumes.size() > 0)) {
			jobScript.setExclude(jobScript.getTarget().isExclude());

			String excludes = new String();
			for (VolumeInfo volume : excludeVolumes) {
				if (!excludes.isEmpty()) {
					excludes = excludes + ":";
				}
				excludes = excludes + volume.getMountOn().trim();
			}
			jobScript.setVolumesFilter(excludes);
		} else {
			jobScript.setVolumesFilter(commonExclude);
		}
	}

	/**
	 * Rejects a null script or one with no targets, the script's settings list must not be null,
	 * and a non-RPS location that fails validation. ConfigurationService then runs its own checks.
	 */
	public void validateBackupScript(BackupScript script)
			throws ServiceException {

		if ((script == null) || (script.getSettings().size() == 0)) {
			logger.error("BackupScript is null! ");
			throw new ServiceException(
					FlashServiceErrorCode.Common_NullParameter);
		}
		if (!script.isBackupToRps()) {
			boolean validate = BackupLocationManageService.getInstance()
					.validateBackupLocationInfo(script.getBackupLocationInfo());
			if (!validate) {
				logger.error("fail to validate BackupLocation!");
				throw new ServiceException(
						FlashServiceErrorCode.Browser_PathNotFound);
			}
		}

		ConfigurationService.getInstance().validateBackupScript(script);
	}

	/**
	 * Unlike validateBackupScript, this does not check for a null script or empty targets. It also
	 * validates the copy destination when copying is enabled. The last step changes the script's
	 * schedule end times.
	 */
	public void validateBackupPlan(BackupScript script)
			throws ServiceException {

		boolean validate;
		if (!script.isBackupToRps()) {	
			validate = BackupLocationManageService.getInstance()
					.validateBackupLocationInfo(script.getBackupLocationInfo());
			if (!validate) {
				logger.error("fail to validate BackupLocation!");
				throw new ServiceException(
						FlashServiceErrorCode.Browser_PathNotFound);
			}
		}

		if (script.getCopyRecoveryPointSettings() != null
				&& script.getCopyRecoveryPointSettings()
						.isEnableCopyRecoveryPoint()) {
			validate = BackupLocationManageService
					.getInstance()
					.validateBackupLocationInfo(
							script.getCopyRecoveryPointSettings()
									.getDestination());
			if (!validate) {
				logger.error("fail to validate copy recovery point destination!");
				throw new ServiceException(
						FlashServiceErrorCode.Browser_PathNotFound);
			}
		}
		convertEndTime(script);
		
	}
	
	/**
	 * An end time of 0:00 is rewritten as 11:59 PM: hour of day 23, hour 11, am/pm 1. The window
	 * then ends at the last minute of the same day instead of at its start. Disabled backup
	 * schedules are skipped, but every throttle schedule is adjusted. The weekly schedule must not
	 * be null.
	 */
	private void convertEndTime(BackupScript script) {
		List<BackupSchedule> scheduleList = script.getWeeklySchedule()
				.getScheduleList();

		if (scheduleList != null) {
			for (BackupSchedule schedule : scheduleList) {

				if (schedule.isEnabled() == false) {
					continue;
				}
				if (schedule.getEndTime() != null
						&& schedule.getEndTime().getHour() == 0
						&& schedule.getEndTime().getMinute() == 0) {

					schedule.getEndTime().setAmPM(1);
					schedule.getEndTime().setHourOfday(23);
					schedule.getEndTime().setHour(11);
					schedule.getEndTime().setMinute(59);
					logger.debug("backup scheduler end time is 12 am change it to 23:59.");
				}
			}
		}

		List<ThrottleSchedule> throttleScheduleList = script
				.getWeeklySchedule().getThrottleScheduleList();
		if (throttleScheduleList != null) {
			for (ThrottleSchedule schedule : throttleScheduleList) {
				if (schedule.getEndTime() != null
						&& schedule.getEndTime().getHour() == 0
						&& schedule.getEndTime().getMinute() == 0) {

					schedule.getEndTime().setAmPM(1);
					schedule.getEndTime().setHourOfday(23);
					schedule.getEndTime().setHour(11);
					schedule.getEndTime().setMinute(59);
					logger.debug("throttle scheduler end time is 12 am change it to 23:59.");
				}
			}
		}
	}

	public void validateBackupTarget(List<BackupTarget> list)
			throws ServiceException {
		ConfigurationService.getInstance().validateBackupTarget(list);
	}

	/**
	 * Runs every configuration sharing this job name as one batch. A node whose job is already
	 * running is skipped instead of stopping the batch.
	 */
	public void runWithSameJobName(String jobName, int jobType)
			throws Exception {
		JobQueueDAO jq = new JobQueueDAO();
		List<BackupConfiguration> list = jq
				.getBackupConfigsByJobName(jobName);
		runJobWithJobscript(list, jobType, true);
	}

	/**
	 * Any failure stops the batch, including a job that is already running.
	 */
	public void runJob(String jobName, String nodeName, int jobType)
			throws Exception {
		JobQueueDAO jq = new JobQueueDAO();
		List<BackupConfiguration> list = jq.getBackupConfigsByJobNameAndNodeName(
				jobName, nodeName);
		runJobWithJobscript(list, jobType, false);
	}

	/**
	 * An empty result throws Common_Error_No_Plan_For_Node with the node name, instead of silently
	 * running nothing.
	 */
	public void runJob(int planId, String nodeName, int jobType)
			throws Exception {
		JobQueueDAO jq = new JobQueueDAO();
		List<BackupConfiguration> list = jq.getBackupConfigsByIDAndNodename(
				planId, nodeName, true);

		if ((list != null) && (list.size() != 0)) {
			runJobWithJobscript(list, jobType, false);
		} else {
			throw new ServiceException(
					FlashServiceErrorCode.Common_Error_No_Plan_For_Node,
					nodeName);
		}
	}

	/**
	 * Each job gets the given type and the shared batch id, then runs through backup without the
	 * paused-plan check, so disabled plans still run here. On an exception, jobs after the failing
	 * one are not started, while jobs already submitted keep running.
	 */
	private void runJobWithJobscript(List<BackupConfiguration> jobList,
			int jobType, boolean ingoreJobRunningExcpetion)
			throws Exception {

		// all the jobs which is run as this function, will have same batchid
		String batchId = UUID.randomUUID().toString();
		
		for (BackupConfiguration jobScript : jobList) {
			jobScript.setJobType(jobType);
			jobScript.setBatchId(batchId);
			try {
				getInstance().backup(jobScript, false);
			} catch (Exception e) {
				logger.debug("run job for node " + jobScript.getTargetServer()
						+ " occur exception: ", e);
				if (ingoreJobRunningExcpetion
						&& e instanceof ServiceException
						&& FlashServiceErrorCode.Common_JobIsRunning
								.equals(((ServiceException) e).getErrorCode())) {
					continue;
				} else {
					throw e;
				}
			}
		}
	}

	/**
	 * Matches on target server name only, so any running job for that node counts. A null name
	 * always gives false.
	 */
	public boolean isJobRunning(String nodeName) {
		List<JobStatus> runlist = CommonService.getInstance()
				.getRunningJobStatusList();
		for (JobStatus status : runlist) {
			if ((nodeName != null) && (nodeName.equals(status.getTargetServer()))) {
				logger.debug(status.getJobName()
						+ " is running. Can't run job for " + nodeName);
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts only the first waiting configuration for this location. Each finished job frees one
	 * slot and so starts at most one waiting job. A failed start is logged, not rethrown.
	 */
	private void startBackupJobInWaitingQueue(String uuid) {
		JobQueueDAO jq = new JobQueueDAO();
		List<BackupConfiguration> list = jq
				.getWaitingBackupConfigsByUUID(uuid);
		if ((list != null) && (list.size() > 0)) {
			try {
				getInstance().backup(list.get(0), false);
			} catch (Exception e) {
				logger.error("Failed to run backup job", e);
			}
		}
	}

	/**
	 * Builds the finish report from the configuration cached at start, so it relies on that cache
	 * entry still being present. Job status 1 is reported as status 10; other statuses leave the
	 * monitor's default. Only ServiceException is caught here.
	 */
	private void notifyRPSJobFinish(JobStatus jobStatus) {
		try {
			BackupConfiguration backupConfiguration = (BackupConfiguration) CommonService
					.getInstance().getJobFromCache(jobStatus.getUuid());
			SyncJobMonitor jobMonitor = new SyncJobMonitor();
			jobMonitor.setJobID(jobStatus.getJobID());
			jobMonitor.setNodeName(jobStatus.getTargetServer());
			jobMonitor.setJobUUID(jobStatus.getUuid());
			jobMonitor.setRpsPolicyUUID(backupConfiguration.getRpsPolicyUUID());
			jobMonitor.setPlanUUID(backupConfiguration.getTemplateID());
			jobMonitor.setDataStore(backupConfiguration.getBackupLocationInfo()
					.getDataStoreInfo());
			jobMonitor.setNodeUUID(backupConfiguration.getTarget().getUUID());
			jobMonitor.setJobType(jobStatus.getJobType());

			if (jobStatus.getStatus() == 1) {
				jobMonitor.setStatus(10L);
			}

			RpsService.getInstance().notifyRPSJobFinish(
					backupConfiguration.getBackupLocationInfo(), jobMonitor);
		} catch (ServiceException e) {
			logger.error("Failed to notify rps job finish ", e);
		}
	}

	/**
	 * Does nothing when no makeup job is recorded for this uuid. The entry is left in the map
	 * afterwards.
	 */
	private void scheduleMakeupJob(String uuid) {
		ConfilctData missJob = missJobContextMap.get(uuid);
		if (missJob != null) {
			logger.info("Start to schedule makeup job for " + uuid);
			ScheduleService.getInstance().scheduleMissedScheduleJob(missJob);
			logger.info("Finish schedule makeup job for " + uuid);
		}
	}
	

	/**
	 * First asks each remote assured-recovery server to prepare, skipping this server and skipping
	 * type 5 locations. Then, for types 1, 2 and 6, it runs the restore configured for this
	 * location and node if it can run. Any failure, including a missing script or cache entry, is
	 * logged and ends the method quietly.
	 */
	public void runAssureRecoveryJob(JobStatus jobStatus) {
	    try {
	        BackupConfiguration backupJobScript = ConfigurationService.getInstance().getBackupJobScriptByUUID(
	                jobStatus.getUuid());
	        List<ARTarget> arTargets = backupJobScript.getArTargets();
	        if (arTargets != null) {
	            for (ARTarget arTarget : arTargets) {
	                if (ServiceContext.getInstance().getLocalServer().getUuid().equals(arTarget.getServerInfo().getUuid())) {
	                    continue;
	                }

	                if (backupJobScript.getBackupLocationInfo().getType() != 5) {
	                    RestoreService.getInstance().notifyRemoteToPrepareArJob(arTarget,
	                            jobStatus.getTargetServer());
	                }
	            }
	        }

	        //kick alternate node assure recovery job
	        BackupLocationInfo backupLocation = CommonService
	                .getInstance().getJobFromCache(jobStatus.getUuid())
	                .getBackupLocationInfo();
	        if ((backupLocation.getType() == 2)
	                || (backupLocation.getType() == 1)
	                || (backupLocation.getType() == 6)) {
	            RestoreConfiguration restor = RestoreService.getInstance().getRestoreConfigurationByLocation(
	                    backupLocation.getUuid(), jobStatus.getTargetServer());
	            if (restor != null && RestoreService.getInstance().canRun(restor)) {
	                RestoreService.getInstance().restore(restor);
	            }
	        }
	    } catch (Exception e) {
	        logger.error("failed to run assure recovery job after backup job");
	    }
	}

	/**
	 * The location is taken from the job cache when its uuid differs from the stored script's, so
	 * the slot released is the one the running job took. A nonzero count result skips starting a
	 * waiting job. Type 5 notifies the RPS instead. After a successful backup to a folder of this
	 * server (type 4) the index job indexes its recovery points for search, reading the destination
	 * from its job script. Makeup jobs are scheduled for every location type.
	 */
	public int handleBackupJobFinish(JobStatus jobStatus) {
		int ret = 0;
		// Non-backup jobs return 0 and touch nothing.
		if (ServiceUtils.isBackupJob(jobStatus.getJobType())) {
			BackupConfiguration backupJobScript = ConfigurationService
					.getInstance().getBackupJobScriptByUUID(
							jobStatus.getUuid());
			
			BackupLocationInfo originalL = CommonService.getInstance()
					.getJobFromCache(jobStatus.getUuid()).getBackupLocationInfo();
			if (backupJobScript != null) {
				BackupLocationInfo bl = backupJobScript
						.getBackupLocationInfo();
				
				// Objects.equals treats two null uuids as equal. A null cached location keeps the
				// stored one, so the cached location is used only when it exists and differs.
				if(originalL != null && !Objects.equals(originalL.getUuid(), bl.getUuid())){
					bl = originalL;
				}
				if (bl != null) {
					if ((bl.getType() == 2)
							|| (bl.getType() == 1)
							|| (bl.getType() == 6)) {	
						// A nonzero result means the count update did not succeed, and no waiting
						// job is started from it.
						ret = BackupLocationManageService
								.getInstance()
								.updateBackupStorageJobCountByUUID(false,
										bl.getUuid());
						if (ret == 0) {
							startBackupJobInWaitingQueue(bl.getUuid());
						}
					} else if (bl.getType() == 5) {
						getInstance().notifyRPSJobFinish(jobStatus);
					} else if (bl.getType() == BackupLocationManageService.BACKLOCATION_TYPE_SERVER_LOCAL && jobStatus.getStatus() == 1) {
						BackupConfiguration indexJob = new BackupConfiguration();
						// Every index job uses the same fixed uuid, so each one replaces the
						// previous index job script.
						indexJob.setUuid(IndexFileThread.jobUUID);
						indexJob.setJobName(backupJobScript.getJobName());
						indexJob.setTargetServer(ServiceContext.getInstance().getLocalMachineName());
						indexJob.setBackupLocationInfo(bl);
						indexJob.setDailySchedule(new DailySchedule());
						try {
							new JobScriptXMLDAO(ServiceContext.getInstance().getJobScriptFolder()).addBackupJobScript(indexJob);
							CommonService.getInstance().submitIndexJob(indexJob);
						} catch (Exception e) {
							logger.error("Failed to index the recovery points of job " + jobStatus.getUuid(), e);
						}
					}

					scheduleMakeupJob(jobStatus.getUuid());
				}
			}
		}
		return ret;
	}

	/**
	 * A narrower version of handleBackupJobFinish. It uses only the stored script's location,
	 * handles only types 1 and 2, and only releases the slot and starts a waiting job. There is no
	 * RPS notification, index job or makeup scheduling, and it returns the count update's result.
	 */
	public int reviseCurrentJobCount(JobStatus jobStatus) {
		int ret = 0;
		if (ServiceUtils.isBackupJob(jobStatus.getJobType())) {
			BackupConfiguration backupJobScript = ConfigurationService
					.getInstance().getBackupJobScriptByUUID(
							jobStatus.getUuid());
			if (backupJobScript != null) {
				BackupLocationInfo bl = backupJobScript
						.getBackupLocationInfo();
				if ((bl != null)
						&& ((bl.getType() == 2)
								|| (bl.getType() == 1))) {
					ret = BackupLocationManageService.getInstance()
							.updateBackupStorageJobCountByUUID(false,
									bl.getUuid());
					if (ret == 0) {
						startBackupJobInWaitingQueue(bl.getUuid());
					}
				}
			}
		}
		return ret;
	}
}
