/*
 * Contract for tracking jobs by UUID: a job is submitted, its status is later updated, and all
 * tracked statuses can be listed.
 */
package com.ca.arcserve.linuximaging.webservice.job;

import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;

public interface IJobMaintainance {
	public void submitJob(JobScript jobScript) throws JobMaintainaceException;
	
	public void updateJobStatus(JobStatus status) throws JobMaintainaceException;
	
	public JobStatus[] getJobStatusList();
}
