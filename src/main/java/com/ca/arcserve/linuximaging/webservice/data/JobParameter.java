/*
 * Holds the parameters that pick a job: its job type code, its uuid and a recovery-set-start flag.
 * Unset fields read as 0, null and false.
 */
package com.ca.arcserve.linuximaging.webservice.data;


public class JobParameter {
	private int jobType;
	private String uuid;
	private boolean recoverySetStart;

	public int getJobType() {
		return jobType;
	}

	public void setJobType(int jobType) {
		this.jobType = jobType;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean isRecoverySetStart() {
		return recoverySetStart;
	}

	public void setRecoverySetStart(boolean recoverySetStart) {
		this.recoverySetStart = recoverySetStart;
	}
}
