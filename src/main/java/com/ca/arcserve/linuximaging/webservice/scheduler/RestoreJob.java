/*
 * Quartz job that runs one stored restore. It reads the RestoreTemplateID value from the job's
 * data map, loads the matching RestoreConfiguration through JobQueueDAO, and passes it to the
 * RestoreService singleton.
 */
package com.ca.arcserve.linuximaging.webservice.scheduler;

import com.ca.arcserve.linuximaging.webservice.DAO.JobQueueDAO;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.service.RestoreService;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class RestoreJob implements Job {
    public static final Logger logger = Logger.getLogger(RestoreJob.class);

    @Override
    public void execute(JobExecutionContext jc) throws JobExecutionException {

        JobDetail jobDetail = jc.getJobDetail();
        logger.debug("begin to execute RestoreJob: " + jobDetail.getJobDataMap().getString("RestoreTemplateID"));
        String uuid = jobDetail.getJobDataMap().getString("RestoreTemplateID");
        JobQueueDAO jq = new JobQueueDAO();
        // The lookup sits outside the try, so an exception here propagates out of execute, while
        // restore failures below are only logged.
        RestoreConfiguration jobScript = jq.getRestoreConfigurationByUUID(uuid);
        try {
            RestoreService.getInstance().restore(jobScript);
        } catch (Exception e) {
            // The error is not rethrown as a JobExecutionException, so the scheduler sees the run
            // as completed.
            logger.error("execute job occur exception: ", e);
        }

    }
}
