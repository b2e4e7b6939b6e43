/*
 * Quartz job that reads the BackupTemplateID value from its job data, loads that backup
 * configuration through JobQueueDAO and passes it to BackupService.backup.
 */
package com.ca.arcserve.linuximaging.webservice.scheduler;

import com.ca.arcserve.linuximaging.webservice.DAO.JobQueueDAO;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.service.BackupService;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class BackupJob implements Job {
	
		public static final Logger logger=Logger.getLogger(BackupJob.class);
		
		@Override
		public void execute(JobExecutionContext context) throws JobExecutionException {
			JobDetail jobDetail = context.getJobDetail();
			logger.debug("begin to execute job: "+jobDetail.getJobDataMap().getString("BackupTemplateID"));
			String uuid=jobDetail.getJobDataMap().getString("BackupTemplateID");
			JobQueueDAO jq=new JobQueueDAO();
			// The lookup runs outside the try block, so an exception from the DAO reaches Quartz,
			// while failures in backup are only logged.
			BackupConfiguration jobScript=jq.getBackupConfigurationByUUID(uuid);
			try {
				BackupService.getInstance().backup(jobScript);
			} catch (Exception e) {
				logger.error("execute job occur exception: ",e);
			}
		}

}
