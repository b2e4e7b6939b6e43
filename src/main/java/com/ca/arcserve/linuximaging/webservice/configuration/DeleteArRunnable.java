/*
 * Background task that deletes the job configuration for one uuid once that uuid no longer appears
 * among the running jobs. It checks up to five times and sleeps five minutes after each check that
 * finds the job still running. If the job is still running at the fifth check, it returns after
 * that last sleep without deleting.
 */
package com.ca.arcserve.linuximaging.webservice.configuration;

import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.service.CommonService;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

class DeleteArRunnable implements Runnable {
    private String uuid;
    private static final Logger logger = Logger.getLogger(DeleteArRunnable.class);

    public DeleteArRunnable(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public void run() {

        // The checks fall at 0, 5, 10, 15 and 20 minutes, so the task can run for about 25 minutes
        // in total.
        for (int i = 0; i < 5; i++) {
            // The running list is fetched again on each pass, so a job that ends between checks is
            // seen at the next one.
            List<JobStatus> jobList = CommonService.getInstance().getRunningJobStatusList();
            List<String> jobIdList = new ArrayList<String>();
            for (JobStatus jobStatus : jobList) {
                jobIdList.add(jobStatus.getUuid());
            }

            if (jobIdList.contains(uuid) == false) {
                ConfigurationService.getInstance().deleteJob(uuid);
                break;
            }
            try {
                Thread.sleep(5*60*1000);
            } catch (InterruptedException e) {
                logger.error("delete ar job for uuid", e);
            }
        }
    }
}
