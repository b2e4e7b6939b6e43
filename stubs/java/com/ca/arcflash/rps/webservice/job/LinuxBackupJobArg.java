// Stands in for the recovery point server's data: a Linux backup job submitted to it.
package com.ca.arcflash.rps.webservice.job;

public class LinuxBackupJobArg extends LinuxBaseJobArg {
	private int advanceSessionType;
	private String jobName;
	private String policyUUID;

	public int getAdvanceSessionType() {
		return advanceSessionType;
	}

	public void setAdvanceSessionType(int advanceSessionType) {
		this.advanceSessionType = advanceSessionType;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public void setPolicyUUID(String policyUUID) {
		this.policyUUID = policyUUID;
	}
}
