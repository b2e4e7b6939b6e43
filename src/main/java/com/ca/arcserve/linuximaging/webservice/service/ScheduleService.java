package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcserve.linuximaging.util.CommonUtil;
import com.ca.arcserve.linuximaging.webservice.data.AdHocAssuredRecoveryJobScript;
import com.ca.arcserve.linuximaging.webservice.data.D2DTime;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupSchedule;
import com.ca.arcserve.linuximaging.webservice.data.backup.DailySchedule;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.standby.StandByJobScript;
import com.ca.arcserve.linuximaging.webservice.scheduler.AdvancedScheduleTrigger;
import com.ca.arcserve.linuximaging.webservice.scheduler.BackupJob;
import com.ca.arcserve.linuximaging.webservice.scheduler.ConfilctData;
import com.ca.arcserve.linuximaging.webservice.scheduler.HeartBeatJob;
import com.ca.arcserve.linuximaging.webservice.scheduler.MakeUp;
import com.ca.arcserve.linuximaging.webservice.scheduler.NodeDiscoveryJob;
import com.ca.arcserve.linuximaging.webservice.scheduler.PurgeDBJob;
import com.ca.arcserve.linuximaging.webservice.scheduler.RegistrationJob;
import com.ca.arcserve.linuximaging.webservice.scheduler.RestoreJob;
import com.ca.arcserve.linuximaging.webservice.scheduler.RestoreTemplateJob;
import com.ca.arcserve.linuximaging.webservice.util.ScheduleUtils;
import com.ca.arcserve.linuximaging.webservice.util.ScheduleUtils.PeriodTrigger;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.quartz.simpl.RAMJobStore;
import org.quartz.simpl.SimpleThreadPool;

/**
 * Owns the in-memory quartz scheduler, started on first use, and every "save now, run later"
 * schedule: backup templates, single backups and restores, restore templates, assured recovery,
 * heartbeats, node discovery, database purge, registration upload and makeup backups. Backup
 * template jobs live in BackupJobGroup and carry their template ID in the job data, which is how
 * they are found again. Pending makeup records are kept in MakeUp.xml of the config folder.
 */
public class ScheduleService {
	private static final Logger logger = Logger.getLogger(ScheduleService.class);

	private static final String MAKEUP_FILE = "MakeUp.xml";
	private static final String MAKEUP_JOB_SUFFIX = "$MAKEUP";
	private static final String JOB_GROUP_SYSTEM = "SystemJobGroup";
	private static final String TRIGGER_GROUP_SYSTEM = "SystemTriggerGroup";
	private static final String AD_HOC_AR = "AdHocAR";
	private static final String AD_HOC_AR_SCRIPT = "AdHocARScript";

	private static final long ONE_DAY_MILLISECONDS = 24 * ScheduleUtils.ONE_HOUR_MILLISECONDS;
	/** The node's heartbeat time counts failed checks, so a node is checked once a minute. */
	private static final long HEART_BEAT_INTERVAL = AdvancedScheduleTrigger.ONE_MINUTE_MILLISECONDS;

	private static ScheduleService instance;

	private Scheduler scheduler;

	private ScheduleService() {
		Properties props = new Properties();
		props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "LinuxImagingScheduler");
		props.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, SimpleThreadPool.class.getName());
		props.setProperty("org.quartz.threadPool.threadCount", "5");
		props.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, RAMJobStore.class.getName());
		// Saved start times have whole minutes, so a job saved for the current minute must still run.
		props.setProperty("org.quartz.jobStore.misfireThreshold", "60000");
		try {
			scheduler = new StdSchedulerFactory(props).getScheduler();
			scheduler.start();
		} catch (SchedulerException e) {
			logger.error("Failed to start the scheduler", e);
		}
	}

	public static synchronized ScheduleService getInstance() {
		if (instance == null) {
			instance = new ScheduleService();
		}
		return instance;
	}

	public Scheduler getScheduler() {
		return scheduler;
	}

	public void shutdown() {
		synchronized (ScheduleService.class) {
			if (instance == this) {
				instance = null;
			}
		}
		try {
			if (scheduler != null && !scheduler.isShutdown()) {
				scheduler.shutdown();
			}
		} catch (SchedulerException e) {
			logger.error("Failed to shut down the scheduler", e);
		}
	}

	/**
	 * Replaces the template's schedules (pending makeup jobs stay) by those of its schedule type:
	 * once at the start time, daily full/resync/incremental periods, or the weekly items. Run now
	 * and manual plans get none. Errors are logged only.
	 */
	public void scheduleBackupJob(BackupConfiguration config) {
		try {
			for (JobDetail job : getJobs(BaseService.JOB_GROUP_BACKUP_NAME, BaseService.BACKUP_TEMPLATE_ID, config.getTemplateID())) {
				if (!job.getJobDataMap().containsKey(BaseService.BACKUP_JOB_UUID)) {
					scheduler.deleteJob(job.getKey());
				}
			}
			switch (config.getScheduleType()) {
			case BaseService.SCHEDULE_TYPE_ONCE:
				String jobID = config.getTemplateID() + BaseService.JOB_NAME_BACKUP_NOW_SUFFIX;
				JobDetailImpl job = newBackupJobDetail(config.getJobType(), jobID, config.getTemplateID(), BaseService.SESSION_TYPE_COMMON);
				scheduleOnce(job, BaseService.BACKUP_TRIGGER_NAME + jobID, BaseService.TRIGGER_GROUP_BACKUP_NAME, config.getStartTime());
				break;
			case BaseService.SCHEDULE_TYPE_REPEAT_DAILY:
				scheduleDailyBackup(config);
				break;
			case BaseService.SCHEDULE_TYPE_REPEAT_WEEKLY:
				scheduleWeeklyBackup(config);
				break;
			default:
				logger.debug("Schedule type " + config.getScheduleType() + " of template " + config.getTemplateID() + " needs no schedule");
			}
		} catch (Exception e) {
			logger.error("Failed to schedule backup template " + config.getTemplateID(), e);
		}
	}

	private void scheduleDailyBackup(BackupConfiguration config) throws SchedulerException {
		DailySchedule daily = config.getDailySchedule();
		if (daily == null) {
			return;
		}
		Date start = CommonService.getInstance().convertD2DTime(config.getStartTime());
		Trigger full = scheduleDailyItem(config, 0, daily.getFullSchedule(), 3, ScheduleUtils.SCHEDULE_FULLBACKUP_PRIORITY, start);
		Trigger resync = scheduleDailyItem(config, 1, daily.getResyncSchedule(), 5, ScheduleUtils.SCHEDULE_RESYNC_PRIORITY, start, full);
		scheduleDailyItem(config, 2, daily.getIncrementalSchedule(), 4, ScheduleUtils.SCHEDULE_INCREMENTAL_PRIORITY, start, full, resync);
	}

	private Trigger scheduleDailyItem(BackupConfiguration config, int index, BackupSchedule item, int jobType, int priority, Date start,
			Trigger... higherTriggers) throws SchedulerException {
		if (item == null || !item.isEnabled() || item.getInterval() <= 0) {
			return null;
		}
		String jobID = ScheduleUtils.generateJobID(index, item, config.getTemplateID());
		JobDetailImpl job = newBackupJobDetail(jobType, jobID, config.getTemplateID(), BaseService.SESSION_TYPE_COMMON);
		PeriodTrigger trigger = ScheduleUtils.getPeriodTrigger(jobType, start, jobID, getPeriodCronExpression(start, item), priority, higherTriggers);
		if (trigger == null) {
			return null;
		}
		scheduler.scheduleJob(job, trigger);
		return trigger;
	}

	/**
	 * Minutes below an hour repeat within each hour and hours within each day, both counted from
	 * the start time; longer minute intervals count in whole hours (cron has no other step), and
	 * an interval of a day or more runs once a day at the start time.
	 */
	private String getPeriodCronExpression(Date start, BackupSchedule item) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(start);
		int minute = cal.get(Calendar.MINUTE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int interval = item.getInterval();
		if (item.getIntervalUnit() == ScheduleUtils.BACKUP_INTERVAL_UNIT_MINUTES) {
			if (interval < 60) {
				return "0 " + (minute % interval) + "/" + interval + " * * * ?";
			}
			interval = interval / 60;
		}
		if (interval < 24) {
			return "0 " + minute + " " + (hour % interval) + "/" + interval + " * * ?";
		}
		return "0 " + minute + " " + hour + " * * ?";
	}

	/**
	 * Each item fires on the day of week held in its start time's day (1 Sunday to 7 Saturday, any
	 * other value every day). Items are scheduled full first, then resync, then incremental, and
	 * each yields to the times of the items of a higher priority.
	 */
	private void scheduleWeeklyBackup(BackupConfiguration config) throws SchedulerException, ParseException {
		if (config.getWeeklySchedule() == null || config.getWeeklySchedule().getScheduleList() == null) {
			return;
		}
		List<BackupSchedule> items = config.getWeeklySchedule().getScheduleList();
		Date start = CommonService.getInstance().convertD2DTime(config.getStartTime());
		List<Trigger> scheduled = new ArrayList<Trigger>();
		for (int jobType : new int[] { 3, 5, 4 }) {
			List<Trigger> higherTriggers = new ArrayList<Trigger>(scheduled);
			for (int index = 0; index < items.size(); index++) {
				BackupSchedule item = items.get(index);
				if (item == null || item.getJobType() != jobType || item.getStartTime() == null) {
					continue;
				}
				int day = item.getStartTime().getDay();
				String jobID = ScheduleUtils.generateJobID(index, item, config.getTemplateID());
				JobDetailImpl job = newBackupJobDetail(jobType, jobID, config.getTemplateID(), BaseService.SESSION_TYPE_COMMON);
				AdvancedScheduleTrigger trigger = ScheduleUtils.newAdvancedTrigger(jobType, start, jobID, item,
						day >= Calendar.SUNDAY && day <= Calendar.SATURDAY ? day : 0, higherTriggers.toArray(new Trigger[0]));
				ScheduleUtils.scheduleJob(item, jobID, scheduler, job, trigger);
				scheduled.add(trigger);
			}
		}
	}

	private JobDetailImpl newBackupJobDetail(int jobType, String jobID, String templateID, int sessionType) {
		JobDetailImpl job = ScheduleUtils.newJobDetail(jobType, jobID);
		job.getJobDataMap().put(BaseService.BACKUP_TEMPLATE_ID, templateID);
		job.getJobDataMap().put(BaseService.BACKUP_TYPE, jobType);
		job.getJobDataMap().put(BaseService.SESSION_TYPE_ID, sessionType);
		return job;
	}

	/** One backup of the configuration at its start time (BackupJob reads the UUID as template ID). */
	public void scheduleSingleBackupJob(BackupConfiguration config) throws SchedulerException {
		JobDetailImpl job = newJobDetail(config.getUuid(), BaseService.JOB_GROUP_BACKUP_NAME, BackupJob.class, BaseService.BACKUP_TEMPLATE_ID,
				config.getUuid());
		scheduleOnce(job, BaseService.BACKUP_TRIGGER_NAME + config.getUuid(), BaseService.TRIGGER_GROUP_BACKUP_NAME, config.getStartTime());
	}

	public void scheduleRestoreJob(RestoreConfiguration config) throws SchedulerException {
		JobDetailImpl job = newJobDetail(config.getUuid(), BaseService.JOB_GROUP_RESTORE_NAME, RestoreJob.class, BaseService.RESTORE_TEMPLATE_ID,
				config.getUuid());
		scheduleOnce(job, BaseService.TRIGGER_NAME_RESTORE + config.getUuid(), BaseService.TRIGGER_GROUP_RESTORE_NAME, config.getStartTime());
	}

	public void scheduleRestoreTemplateJob(RestoreConfiguration config) throws SchedulerException {
		JobDetailImpl job = newJobDetail(config.getTemplateID(), BaseService.JOB_GROUP_RESTORE_NAME, RestoreTemplateJob.class,
				BaseService.RESTORE_TEMPLATE_ID, config.getTemplateID());
		scheduleOnce(job, BaseService.TRIGGER_NAME_RESTORE + config.getTemplateID(), BaseService.TRIGGER_GROUP_RESTORE_NAME, config.getStartTime());
	}

	/**
	 * Replaces the template's advanced schedule: one trigger per distinct window, firing at the
	 * window's start on each of its days (within the window RestoreService.canRun lets runs start).
	 */
	public void scheduleAdvancedArJob(RestoreConfiguration config) throws SchedulerException {
		JobDetailImpl job = newJobDetail(BaseService.JOB_NAME_AR + config.getTemplateID(), BaseService.JOB_GROUP_AR, RestoreTemplateJob.class,
				BaseService.RESTORE_TEMPLATE_ID, config.getTemplateID());
		Map<String, Set<Integer>> windows = ScheduleUtils.mergeScheduleDtailItem(config.getAdvancedSchedule().getDailyScheduleDetailItems());
		Set<Trigger> triggers = new HashSet<Trigger>();
		for (Map.Entry<String, Set<Integer>> window : windows.entrySet()) {
			StringBuilder days = new StringBuilder();
			for (Integer day : window.getValue()) {
				days.append(days.length() > 0 ? "," : "").append(day);
			}
			D2DTime start = ScheduleUtils.getStartTime(window.getKey());
			int hour = start.getHourOfday();
			int minute = start.getMinute();
			try {
				CronTriggerImpl trigger = new CronTriggerImpl();
				trigger.setName(BaseService.TRIGGER_NAME_AR + config.getTemplateID() + "_" + triggers.size());
				trigger.setGroup(BaseService.TRIGGER_GROUP_AR);
				trigger.setCronExpression("0 " + minute + " " + hour + " ? * " + days);
				trigger.setMisfireInstruction(CronTriggerImpl.MISFIRE_INSTRUCTION_DO_NOTHING);
				triggers.add(trigger);
			} catch (ParseException e) {
				throw new SchedulerException("Invalid assured recovery window " + window.getKey(), e);
			}
		}
		scheduler.deleteJob(job.getKey());
		if (!triggers.isEmpty()) {
			scheduler.scheduleJob(job, triggers, false);
		}
	}

	public void scheduleImmediateAssuredRecoveryJob(RestoreConfiguration config, AdHocAssuredRecoveryJobScript adHocScript) throws SchedulerException {
		JobDetailImpl job = newJobDetail(BaseService.JOB_NAME_AR + config.getTemplateID() + BaseService.JOB_NAME_BACKUP_NOW_SUFFIX,
				BaseService.JOB_GROUP_AR, RestoreTemplateJob.class, BaseService.RESTORE_TEMPLATE_ID, config.getTemplateID());
		job.getJobDataMap().put(AD_HOC_AR, "true");
		job.getJobDataMap().put(AD_HOC_AR_SCRIPT, adHocScript);
		scheduleNow(job, BaseService.TRIGGER_NAME_AR + job.getName(), BaseService.TRIGGER_GROUP_AR, Trigger.DEFAULT_PRIORITY);
	}

	/** Checks the template's nodes once a minute until the heartbeat job is deleted. */
	public void scheduleHeartBeatJob(StandByJobScript jobScript) throws SchedulerException {
		if (jobScript == null) {
			return;
		}
		JobDetailImpl job = newJobDetail(BaseService.JOB_NAME_HEART_BEAT + jobScript.getTemplateID(), BaseService.JOB_GROUP_HEART_BEAT,
				HeartBeatJob.class, BaseService.HEART_BEAT_TEMPLATE_ID, jobScript.getTemplateID());
		scheduleRepeat(job, BaseService.TRIGGER_NAME_HEART_BEAT + jobScript.getTemplateID(), BaseService.JOB_GROUP_HEART_BEAT, new Date(), HEART_BEAT_INTERVAL);
	}

	/** A disabled schedule, or one without an interval, only removes the current one. */
	public void scheduleNodeDiscovery(BackupSchedule schedule) throws SchedulerException {
		JobDetailImpl job = newJobDetail(BaseService.JOB_NAME_NODE_DISCOVERY, JOB_GROUP_SYSTEM, NodeDiscoveryJob.class, null, null);
		scheduler.deleteJob(job.getKey());
		if (schedule == null || !schedule.isEnabled() || schedule.getInterval() <= 0) {
			return;
		}
		long unit = schedule.getIntervalUnit() == ScheduleUtils.BACKUP_INTERVAL_UNIT_MINUTES ? AdvancedScheduleTrigger.ONE_MINUTE_MILLISECONDS : ScheduleUtils.ONE_HOUR_MILLISECONDS;
		long interval = schedule.getInterval() * unit;
		scheduleRepeat(job, BaseService.TRIGGER_NAME_NODE_DISCOVERY, TRIGGER_GROUP_SYSTEM, new Date(System.currentTimeMillis() + interval), interval);
	}

	/** Purges now and then once a day. */
	public void schedulePurgeDB() throws SchedulerException {
		JobDetailImpl job = newJobDetail(BaseService.JOB_NAME_PURGE_DB, JOB_GROUP_SYSTEM, PurgeDBJob.class, null, null);
		scheduleRepeat(job, BaseService.TRIGGER_NAME_PURGE_DB, TRIGGER_GROUP_SYSTEM, new Date(), ONE_DAY_MILLISECONDS);
	}

	/**
	 * Uploads at uploadTime and every frequency days after it; a time already past moves on to the
	 * next one. A frequency of 0 or less stops the uploads.
	 */
	public void scheduleRegistrationJob(Date uploadTime, int frequency) throws SchedulerException {
		JobDetailImpl job = newJobDetail(BaseService.JOB_NAME_REGISTRATION, JOB_GROUP_SYSTEM, RegistrationJob.class, null, null);
		scheduler.deleteJob(job.getKey());
		if (frequency <= 0) {
			logger.info("Registration upload is not scheduled, frequency " + frequency);
			return;
		}
		scheduleRepeat(job, BaseService.JOB_NAME_REGISTRATION + "Trigger", TRIGGER_GROUP_SYSTEM, uploadTime, frequency * ONE_DAY_MILLISECONDS);
	}

	/** Runs the recorded missed backup of one node now, as a makeup run of BackupTemplateJob. */
	public void scheduleMissedScheduleJob(ConfilctData missJob) {
		try {
			String jobID = missJob.getJobUUID() + MAKEUP_JOB_SUFFIX;
			JobDetailImpl job = newBackupJobDetail(missJob.getJobType(), jobID, missJob.getTemplateID(), missJob.getSessionType());
			job.getJobDataMap().put(BaseService.BACKUP_JOB_UUID, missJob.getJobUUID());
			scheduleNow(job, BaseService.BACKUP_TRIGGER_NAME + jobID, BaseService.TRIGGER_GROUP_BACKUP_NAME, missJob.getPriority());
		} catch (SchedulerException e) {
			logger.error("Failed to schedule makeup job for " + missJob.getJobUUID(), e);
		}
	}

	/** Reloads the makeup records saved before the last stop and runs each of them now. */
	public void handleMissedPeriodJob() {
		File file = getMakeUpFile();
		if (!file.exists()) {
			return;
		}
		MakeUp makeUp;
		try {
			makeUp = CommonUtil.unmarshal(CommonUtil.readFileAsString(file.getPath()), MakeUp.class);
		} catch (JAXBException | IOException e) {
			logger.error("Failed to read makeup jobs from " + file, e);
			return;
		}
		BackupService.missJobContextMap.putAll(makeUp.getConflictNodeAndFlag());
		for (ConfilctData missJob : makeUp.getConflictNodeAndFlag().values()) {
			logger.info("Schedule missed job of " + missJob.getJobUUID() + " recorded before the last stop");
			scheduleMissedScheduleJob(missJob);
		}
	}

	public synchronized void saveMakeUp() {
		MakeUp makeUp = new MakeUp();
		makeUp.setConflictNodeAndFlag(new HashMap<String, ConfilctData>(BackupService.missJobContextMap));
		try {
			CommonUtil.saveStringToFile(CommonUtil.marshal(makeUp), getMakeUpFile().getPath());
		} catch (JAXBException | IOException e) {
			logger.error("Failed to save makeup jobs to " + getMakeUpFile(), e);
		}
	}

	private File getMakeUpFile() {
		return new File(ServiceContext.getInstance().getConfigFolder(), MAKEUP_FILE);
	}

	/** Removes every schedule of the template: backup ones for a backup type, else restore and assured recovery ones. */
	public void deleteAllJob(String templateID, int jobType) throws SchedulerException {
		if (ServiceUtils.isBackupJob(jobType)) {
			scheduler.deleteJobs(getJobKeys(BaseService.JOB_GROUP_BACKUP_NAME, BaseService.BACKUP_TEMPLATE_ID, templateID));
		} else {
			scheduler.deleteJobs(getJobKeys(BaseService.JOB_GROUP_RESTORE_NAME, BaseService.RESTORE_TEMPLATE_ID, templateID));
			deleteArJob(templateID);
		}
	}

	public void deleteArJob(String templateID) throws SchedulerException {
		scheduler.deleteJobs(getJobKeys(BaseService.JOB_GROUP_AR, BaseService.RESTORE_TEMPLATE_ID, templateID));
	}

	public void deleteHeartBeatJob(String templateID) throws SchedulerException {
		scheduler.deleteJob(new JobKey(BaseService.JOB_NAME_HEART_BEAT + templateID, BaseService.JOB_GROUP_HEART_BEAT));
	}

	/** Removes the single job of the script, as put by scheduleSingleBackupJob or scheduleRestoreJob. */
	public void deleteJob(JobScript script) throws SchedulerException {
		String group = ServiceUtils.isBackupJob(script.getJobType()) ? BaseService.JOB_GROUP_BACKUP_NAME : BaseService.JOB_GROUP_RESTORE_NAME;
		scheduler.deleteJob(new JobKey(script.getUuid(), group));
	}

	/**
	 * The earliest next run of the jobs of the status's template or of its own UUID; null when
	 * none is scheduled.
	 */
	public Date getNextRunTime(JobStatus status) {
		Date next = null;
		try {
			List<JobKey> keys = new ArrayList<JobKey>();
			if (ServiceUtils.isBackupJob(status.getJobType())) {
				keys.addAll(getJobKeys(BaseService.JOB_GROUP_BACKUP_NAME, BaseService.BACKUP_TEMPLATE_ID, status.getTemplateID(), status.getUuid()));
			} else {
				keys.addAll(getJobKeys(BaseService.JOB_GROUP_RESTORE_NAME, BaseService.RESTORE_TEMPLATE_ID, status.getTemplateID(), status.getUuid()));
				keys.addAll(getJobKeys(BaseService.JOB_GROUP_AR, BaseService.RESTORE_TEMPLATE_ID, status.getTemplateID(), status.getUuid()));
			}
			for (JobKey key : keys) {
				for (Trigger trigger : scheduler.getTriggersOfJob(key)) {
					Date time = trigger instanceof PeriodTrigger ? ((PeriodTrigger) trigger).getNextEventTime() : trigger.getNextFireTime();
					if (time != null && (next == null || time.before(next))) {
						next = time;
					}
				}
			}
		} catch (SchedulerException e) {
			logger.error("Failed to get next run time of " + status.getUuid(), e);
		}
		return next;
	}

	/** True when a full backup of the template fires on that day of the current month. */
	public boolean isScheduledFullJob(BackupConfiguration config, int dayOfMonth) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		Date dayStart = day.getTime();
		day.add(Calendar.DATE, 1);
		try {
			for (JobDetail job : getJobs(BaseService.JOB_GROUP_BACKUP_NAME, BaseService.BACKUP_TEMPLATE_ID, config.getTemplateID())) {
				JobDataMap data = job.getJobDataMap();
				if (!data.containsKey(BaseService.BACKUP_TYPE) || data.getInt(BaseService.BACKUP_TYPE) != 3) {
					continue;
				}
				for (Trigger trigger : scheduler.getTriggersOfJob(job.getKey())) {
					Date time = trigger.getFireTimeAfter(new Date(dayStart.getTime() - 1));
					if (time != null && time.before(day.getTime())) {
						return true;
					}
				}
			}
		} catch (SchedulerException e) {
			logger.error("Failed to check full schedule of template " + config.getTemplateID(), e);
		}
		return false;
	}

	public boolean isDailyBackupLaunchedAtSameTime(BackupConfiguration config, Date fireTime) {
		return isLaunchedAtSameTime(config, fireTime, BaseService.SESSION_TYPE_DAILY);
	}

	public boolean isWeeklyBackupLaunchedAtSameTime(BackupConfiguration config, Date fireTime) {
		return isLaunchedAtSameTime(config, fireTime, BaseService.SESSION_TYPE_WEEKLY);
	}

	public boolean isMonthlyBackupLaunchedAtSameTime(BackupConfiguration config, Date fireTime) {
		return isLaunchedAtSameTime(config, fireTime, BaseService.SESSION_TYPE_MONTHLY);
	}

	/** True when a schedule of the template with that session type fires exactly at fireTime. */
	private boolean isLaunchedAtSameTime(BackupConfiguration config, Date fireTime, int sessionType) {
		try {
			for (JobDetail job : getJobs(BaseService.JOB_GROUP_BACKUP_NAME, BaseService.BACKUP_TEMPLATE_ID, config.getTemplateID())) {
				JobDataMap data = job.getJobDataMap();
				if (!data.containsKey(BaseService.SESSION_TYPE_ID) || data.getInt(BaseService.SESSION_TYPE_ID) != sessionType) {
					continue;
				}
				for (Trigger trigger : scheduler.getTriggersOfJob(job.getKey())) {
					Date time = trigger.getFireTimeAfter(new Date(fireTime.getTime() - 1));
					if (time != null && time.getTime() == fireTime.getTime()) {
						return true;
					}
				}
			}
		} catch (SchedulerException e) {
			logger.error("Failed to check session type " + sessionType + " of template " + config.getTemplateID(), e);
		}
		return false;
	}

	/** Jobs of the group whose job data holds one of the ids under dataKey. */
	private List<JobDetail> getJobs(String group, String dataKey, String... ids) throws SchedulerException {
		List<JobDetail> result = new ArrayList<JobDetail>();
		for (JobKey key : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(group))) {
			JobDetail job = scheduler.getJobDetail(key);
			Object value = job != null ? job.getJobDataMap().get(dataKey) : null;
			for (String id : ids) {
				if (value != null && value.equals(id)) {
					result.add(job);
					break;
				}
			}
		}
		return result;
	}

	/** The keys of getJobs. */
	private List<JobKey> getJobKeys(String group, String dataKey, String... ids) throws SchedulerException {
		List<JobKey> keys = new ArrayList<JobKey>();
		for (JobDetail job : getJobs(group, dataKey, ids)) {
			keys.add(job.getKey());
		}
		return keys;
	}

	private JobDetailImpl newJobDetail(String name, String group, Class<? extends Job> jobClass, String dataKey, String id) {
		JobDetailImpl job = new JobDetailImpl(name, group, jobClass);
		if (dataKey != null) {
			job.getJobDataMap().put(dataKey, id);
		}
		return job;
	}

	/**
	 * Replaces the job by one run at the saved start time (now when it says run now). A time more
	 * than the misfire threshold in the past, as for a job already run before a restart, is not run.
	 */
	private void scheduleOnce(JobDetailImpl job, String triggerName, String triggerGroup, D2DTime startTime)
			throws SchedulerException {
		SimpleTriggerImpl trigger = new SimpleTriggerImpl(triggerName, triggerGroup, CommonService.getInstance().convertD2DTime(startTime));
		trigger.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT);
		scheduler.deleteJob(job.getKey());
		scheduler.scheduleJob(job, trigger);
	}

	private void scheduleNow(JobDetailImpl job, String triggerName, String triggerGroup, int priority) throws SchedulerException {
		SimpleTriggerImpl trigger = new SimpleTriggerImpl(triggerName, triggerGroup, new Date());
		trigger.setPriority(priority);
		scheduler.deleteJob(job.getKey());
		scheduler.scheduleJob(job, trigger);
	}

	private void scheduleRepeat(JobDetailImpl job, String triggerName, String triggerGroup, Date start, long interval) throws SchedulerException {
		SimpleTriggerImpl trigger = new SimpleTriggerImpl(triggerName, triggerGroup, start, null, SimpleTrigger.REPEAT_INDEFINITELY, interval);
		trigger.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT);
		scheduler.deleteJob(job.getKey());
		scheduler.scheduleJob(job, trigger);
	}
}
