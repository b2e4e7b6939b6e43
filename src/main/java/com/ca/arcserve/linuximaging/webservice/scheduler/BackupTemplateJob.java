/*
 * Quartz job for a backup template schedule, with two paths. If the job data holds BackupJobUUID,
 * it reruns that single job as a makeup run and then removes its entry from
 * BackupService.missJobContextMap. Otherwise it submits every configuration of the template under
 * one shared batch ID, unless a monthly, weekly or daily schedule for the same template already
 * fired at the same time. A submit that fails because the job is already running records a makeup
 * entry for periodic sessions, and ScheduleService.saveMakeUp persists the map after each change.
 */
package com.ca.arcserve.linuximaging.webservice.scheduler;

import com.ca.arcserve.linuximaging.webservice.DAO.JobQueueDAO;
import com.ca.arcserve.linuximaging.webservice.FlashServiceErrorCode;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.service.BackupService;
import com.ca.arcserve.linuximaging.webservice.service.ScheduleService;
import com.ca.arcserve.linuximaging.webservice.service.ServiceException;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.impl.JobDetailImpl;

public class BackupTemplateJob implements Job {
	
		public static final Logger logger=Logger.getLogger(BackupTemplateJob.class);
		
		@Override
		public void execute(JobExecutionContext context) throws JobExecutionException {
			JobDetail jobDetail = context.getJobDetail();
			logger.debug("begin to execute BackupTemplateJob: "+jobDetail.getJobDataMap().getString("BackupTemplateID"));
			String templateID = jobDetail.getJobDataMap().getString("BackupTemplateID");
			String jobUUID = jobDetail.getJobDataMap().getString("BackupJobUUID");
			int jobType = jobDetail.getJobDataMap().getInt("BackupType");
			int sessionType = 0;
			// SessionType is optional and defaults to 0.
			if(jobDetail.getJobDataMap().containsKey("SessionType"))
				sessionType = jobDetail.getJobDataMap().getInt("SessionType");
			logger.debug("Session type: " + sessionType);
			try {
				JobQueueDAO jq = new JobQueueDAO();
				// A job UUID in the data map selects the makeup path.
				if (jobUUID != null) {
					logger.info("Start to run makeup job for " + jobUUID);
					BackupConfiguration jobScript=jq.getBackupConfigurationByUUID(jobUUID);
					if (jobScript != null) {
						jobScript.setJobType(jobType);
						jobScript.setSessionType(sessionType);
						// needMakeupJob is false, so a makeup run that conflicts again is not
						// recorded again.
						int ret = submitBackup(jobScript, context, false);
						// The entry is removed and the map saved whatever ret is, so a failed
						// makeup run is not retried from the map.
						BackupService.missJobContextMap.remove(jobScript.getUuid());
						ScheduleService.getInstance().saveMakeUp();
						if (ret != 0) {
							logger.error("Failed to start makeup job for node " + jobScript.getTargetServer());
						} else {
							logger.info("Succeed to start makeup job for node " + jobScript.getTargetServer());
						}
					} else {
						logger.warn("Failed to run makeup job because job " + jobUUID + " doesn't exist.");
					}
				} else {
					// All configurations of the template are read once, and the first one stands
					// in for the template in the same-time checks below.
					List<BackupConfiguration> list = jq.getBackupConfigsByTemplateID(templateID);
					if (list.size() <= 0)
						return;

					// The checks cascade by session type: 0 tests monthly, weekly and daily, 1
					// tests monthly and weekly, 2 tests monthly only, and any other value skips
					// them all.
					if (sessionType == 0 || sessionType == 1 || sessionType == 2) {
						if (ScheduleService.getInstance().isMonthlyBackupLaunchedAtSameTime(list.get(0), context.getScheduledFireTime())) {
							logger.info("Monthly backup already triggered no need to run this job. Session type " + sessionType);
							return;
						}
					}
					
					if (sessionType == 0 || sessionType == 1) {
						if (ScheduleService.getInstance().isWeeklyBackupLaunchedAtSameTime(list.get(0), context.getScheduledFireTime())) {
							logger.info("Weekly backup already triggered no need to run this job. Session type " + sessionType);
							return;
						}
					}
					
					if (sessionType == 0) {
						if (ScheduleService.getInstance().isDailyBackupLaunchedAtSameTime(list.get(0), context.getScheduledFireTime())) {
							logger.info("Daily backup already triggered no need to run this job. Session type " + sessionType);
							return;
						}
					}
					
					// Generate a batch UUID for this execution, then all the corresponding scripts in this execution use the same batch UUID.
					String batchId = UUID.randomUUID().toString();	

					for (BackupConfiguration jobScript : list) {
						jobScript.setJobType(jobType);
						jobScript.setSessionType(sessionType);
						jobScript.setBatchId(batchId);
						// true allows a makeup entry to be recorded if this node's job is already
						// running.
						int ret = submitBackup(jobScript, context, true);
						// A result of 1 or 3 stops the remaining configurations; -1 and any other
						// value go on to the next one.
						if (ret == 1 || ret == 3) {
							return;
						}
					}
				}
			} catch (Exception e) {
				logger.error("execute job occur exception: ", e);
			}
		}

		/**
		 * @return the result code of the backup service, or -1 if the backup could not be submitted
		 * */
		private int submitBackup(BackupConfiguration jobScript, JobExecutionContext context, boolean needMakeupJob) {
			// Stays -1 when backup throws, so callers cannot tell a thrown failure from a -1
			// result.
			int ret = -1;
			try {
				ret = BackupService.getInstance().backup(jobScript);
			} catch (ServiceException e) {
				logger.error("trigger job which backup node " + jobScript.getTargetServer() + " occur exception: " + e.getMessage());
				// A makeup entry is recorded only when all three hold: the caller allows it, the
				// error is Common_JobIsRunning, and the session type is periodic.
				if (needMakeupJob 
					&& e.getErrorCode().equals(FlashServiceErrorCode.Common_JobIsRunning) 
					&& isPeriodJob(jobScript.getSessionType())) {
					makeupPeriodJob(jobScript, context);
				}
			} catch (Exception e) {
				logger.error("trigger job which backup node " + jobScript.getTargetServer() + " occur exception: ", e);
			}

			return ret;
		}

		/**
		 * Session types 1, 2 and 4 count as periodic; 0, 3 and any other value do not.
		 */
		private boolean isPeriodJob(int sessionType) {
			if (sessionType == 1
				|| sessionType == 2
				|| sessionType == 4) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Keeps at most one missed run per job UUID in BackupService.missJobContextMap, keyed by
		 * the job UUID.
		 */
		private void makeupPeriodJob(BackupConfiguration jobScript, JobExecutionContext currentJob) {
			logger.info("Start to record makeup job for node: " + jobScript.getTargetServer());
			ConfilctData missJob = BackupService.missJobContextMap.get(jobScript.getUuid());
			// The first conflict for a job copies the job settings, the scheduled fire time in
			// milliseconds, the trigger priority and the Quartz job name.
			if (missJob == null) {
				missJob = new ConfilctData();
				missJob.setJobType(jobScript.getJobType());
				missJob.setSessionType(jobScript.getSessionType());
				missJob.setTemplateID(jobScript.getTemplateID());
				missJob.setJobUUID(jobScript.getUuid());
				missJob.setFireTime(currentJob.getScheduledFireTime().getTime());
				missJob.setPriority(currentJob.getTrigger().getPriority());
				missJob.setSchedulerJobName(((JobDetailImpl)currentJob.getJobDetail()).getName());
				BackupService.missJobContextMap.put(jobScript.getUuid(), missJob);
			} else {
				Date missJobDate = new Date(missJob.getFireTime());
				Date currentJobDate = currentJob.getScheduledFireTime();
				// A later conflict replaces the entry only if it was scheduled strictly later and
				// its priority is at least the stored one. For example, with priority 5 stored for
				// 10:00, a firing at 11:00 with priority 5 replaces it, but one with priority 4
				// does not. templateID and jobUUID are kept.
				if (currentJobDate.after(missJobDate)) {
					int missJobPriority = missJob.getPriority();
					int currentJobPriority = currentJob.getTrigger().getPriority();
					if (currentJobPriority >= missJobPriority)
					{
						logger.info("High priority one found:" + currentJobPriority + ", replace exist missed priority:" + missJobPriority);
						missJob.setJobType(jobScript.getJobType());
						missJob.setSessionType(jobScript.getSessionType());
						missJob.setFireTime(currentJob.getScheduledFireTime().getTime());
						missJob.setPriority(currentJob.getTrigger().getPriority());
						missJob.setSchedulerJobName(((JobDetailImpl)currentJob.getJobDetail()).getName());
						BackupService.missJobContextMap.put(jobScript.getUuid(), missJob);
					}
				}
			}
			
			// Saves even when nothing changed.
			ScheduleService.getInstance().saveMakeUp();
			logger.info("Succeed to record makeup job for node: " + jobScript.getTargetServer());
		}
}
