/*
 * One job's outcome inside a SyncDataResult: the job name, an int result and an error code string.
 * Nothing here ties errorCode to itemResult.
 */
package com.ca.arcserve.linuximaging.webservice.data.sync;


public class SyncDataResultItemForJob {
	private String errorCode;
	private int itemResult;
	private String jobName;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public int getItemResult() {
		return itemResult;
	}

	public void setItemResult(int itemResult) {
		this.itemResult = itemResult;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}
}
