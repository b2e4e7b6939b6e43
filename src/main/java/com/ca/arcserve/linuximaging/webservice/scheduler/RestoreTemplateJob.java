/*
 * Quartz job that runs every restore configuration stored under a template id taken from the job
 * data map. When the data map marks the run as ad hoc assured recovery, each configuration's
 * missing machine name and machine UUID are filled from its AR target before the restore. The
 * AdHocARScript object from the data map is then passed along with the configuration. Otherwise
 * each configuration goes through the plain restore call.
 */
package com.ca.arcserve.linuximaging.webservice.scheduler;

import com.ca.arcserve.linuximaging.webservice.DAO.JobQueueDAO;
import com.ca.arcserve.linuximaging.webservice.data.ARTarget;
import com.ca.arcserve.linuximaging.webservice.data.AdHocAssuredRecoveryJobScript;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.service.RestoreService;

import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class RestoreTemplateJob implements Job {
    public static final Logger logger = Logger.getLogger(RestoreTemplateJob.class);

    @Override
    public void execute(JobExecutionContext jc) throws JobExecutionException {
        logger.info("Execute restore template job: " + jc);

        JobDetail jobDetail = jc.getJobDetail();
        logger.debug("begin to execute RestoreTemplateJob: " + jobDetail.getJobDataMap().getString("RestoreTemplateID"));
        String templateID = jobDetail.getJobDataMap().getString("RestoreTemplateID");
        // Boolean.valueOf yields true only for "true" in any letter case. A missing key, null or
        // any other text means a normal restore run.
        boolean isAdHocJob = jobDetail.getJobDataMap().containsKey("AdHocAR") ? Boolean.valueOf(jobDetail.getJobDataMap().getString("AdHocAR"))
                : false;
        try {
            JobQueueDAO jq = new JobQueueDAO();
            List<RestoreConfiguration> list = jq.getRestoreConfigsByTemplateID(templateID);

            // Configurations run one after another. An exception from any of them ends the loop,
            // so later configurations in the list are not restored.
            for (RestoreConfiguration jobScript : list) {
                if (isAdHocJob) {
                    AdHocAssuredRecoveryJobScript adHocArScript = (AdHocAssuredRecoveryJobScript) jobDetail.getJobDataMap().get("AdHocARScript");
                    if (jobScript.getMachine() == null) {
                        // The AR target is looked up in arTargetMap by the configuration's target
                        // server and cast to ARTarget. Values already set on the configuration are
                        // kept.
                        jobScript.setMachine(((ARTarget) jobScript.arTargetMap.get(jobScript.getTargetServer())).getMachine());
                    }
                    if (jobScript.getMachineUUID() == null) {
                        jobScript.setMachineUUID(((ARTarget) jobScript.arTargetMap.get(jobScript.getTargetServer())).getNodeUUID());
                    }
                    // The false argument and the ad hoc script are handed to RestoreService
                    // unchanged.
                    RestoreService.getInstance().restore(jobScript, false, adHocArScript);
                } else {
                    RestoreService.getInstance().restore(jobScript);
                }
            }
        } catch (Exception e) {
            logger.error("execute job occur exception: ", e);
        }

    }
}
