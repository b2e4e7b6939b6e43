/*
 * Holds four job counters as plain ints with getters and setters; nothing ties totalJobs to the
 * sum of the others, and any counter left unset reads 0.
 */
package com.ca.arcserve.linuximaging.webservice.data.dashboard;


public class JobSummary {
	private int failure;
	private int incomplete;
	private int success;
	private int totalJobs;

	public int getFailure() {
		return failure;
	}

	public void setFailure(int failure) {
		this.failure = failure;
	}

	public int getIncomplete() {
		return incomplete;
	}

	public void setIncomplete(int incomplete) {
		this.incomplete = incomplete;
	}

	public int getSuccess() {
		return success;
	}

	public void setSuccess(int success) {
		this.success = success;
	}

	public int getTotalJobs() {
		return totalJobs;
	}

	public void setTotalJobs(int totalJobs) {
		this.totalJobs = totalJobs;
	}
}
