/*
 * Carries the criteria of a job status query: backup location, job name and target name as
 * strings, and job type, last result and status as ints. The strings start null and jobType starts
 * at 0 with no marker, while lastResult and status start at -1, so a reader can tell those two
 * unset from a real 0.
 */
package com.ca.arcserve.linuximaging.webservice.data.filter;


public class JobStatusFilter {
	private String backupLocation;
	private String jobName;
	private int jobType;
	// left out of a request: any result and status
	private int lastResult = -1;
	private int status = -1;
	private String targetName;

	public String getBackupLocation() {
		return backupLocation;
	}

	public void setBackupLocation(String backupLocation) {
		this.backupLocation = backupLocation;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public int getJobType() {
		return jobType;
	}

	public void setJobType(int jobType) {
		this.jobType = jobType;
	}

	public int getLastResult() {
		return lastResult;
	}

	public void setLastResult(int lastResult) {
		this.lastResult = lastResult;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}
}
