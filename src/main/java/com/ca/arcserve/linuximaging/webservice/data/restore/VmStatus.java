/*
 * Status of one virtual machine, with job id, job UUID and VM name alongside three int codes.
 */
package com.ca.arcserve.linuximaging.webservice.data.restore;


public class VmStatus {
	/**
	 * supportPowerOn is an int rather than a boolean. All three int codes default to 0, which
	 * cannot be told apart from a reported 0.
	 */
	private int supportPowerOn;
	private int vmStatus;
	private int jobId;
	private String jobUUID;
	private int powerStatus;
	private String vmName;

	public int getSupportPowerOn() {
		return supportPowerOn;
	}

	public void setSupportPowerOn(int supportPowerOn) {
		this.supportPowerOn = supportPowerOn;
	}

	public int getVmStatus() {
		return vmStatus;
	}

	public void setVmStatus(int vmStatus) {
		this.vmStatus = vmStatus;
	}

	public int getJobId() {
		return jobId;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	public String getJobUUID() {
		return jobUUID;
	}

	public void setJobUUID(String jobUUID) {
		this.jobUUID = jobUUID;
	}

	public int getPowerStatus() {
		return powerStatus;
	}

	public void setPowerStatus(int powerStatus) {
		this.powerStatus = powerStatus;
	}

	public String getVmName() {
		return vmName;
	}

	public void setVmName(String vmName) {
		this.vmName = vmName;
	}
}
