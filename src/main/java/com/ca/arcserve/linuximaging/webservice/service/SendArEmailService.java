// Stands in for the mail alert of an assured recovery job: it writes the alert to the activity log; no mail is sent.
package com.ca.arcserve.linuximaging.webservice.service;

import org.apache.log4j.Logger;

import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;
import com.ca.arcserve.linuximaging.webservice.util.WebServiceMessages;

/**
 * The alert of an assured recovery job (type 28) that has alert settings, raised when the job
 * ends. The job's alert settings carry no mail server or recipients, so the alert goes to the
 * activity log of the node, as an error when the job did not finish successfully.
 */
public class SendArEmailService {

	private static final Logger logger = Logger.getLogger(SendArEmailService.class);
	private static final SendArEmailService instance = new SendArEmailService();
	private static final int ASSURED_RECOVERY_JOB = 28;
	private static final int JOB_FINISHED = 1;

	public static SendArEmailService getInstance() {
		return instance;
	}

	public void sendAssuredRecoveryAlert(RestoreConfiguration config, JobStatus jobStatus) {
		if (config == null || config.getJobType() != ASSURED_RECOVERY_JOB || config.getEmailMode() == null) {
			return;
		}
		boolean finished = jobStatus.getStatus() == JOB_FINISHED;
		String message = WebServiceMessages.getResource(finished ? "assuredRecoveryAlertSucceed"
				: "assuredRecoveryAlertFailed", config.getJobName(), config.getTargetServer());
		logger.info(message);
		ServiceUtils.addActivityLog(config.getTargetServer(), config.getJobName(), jobStatus.getUuid(), jobStatus.getJobID(),
				finished ? 1L : 3L, ServiceUtils.getDateInSecond(), message, null);
	}
}
