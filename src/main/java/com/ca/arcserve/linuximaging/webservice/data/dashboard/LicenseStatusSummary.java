/*
 * Pairs an int status with a count; both are plain properties that start at 0.
 */
package com.ca.arcserve.linuximaging.webservice.data.dashboard;


public class LicenseStatusSummary {
	private int count;
	private int status;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
