/*
 * Pairs an int status with a millisecond timestamp. The one-argument constructor stamps
 * System.currentTimeMillis() by delegating to the two-argument one, and the no-argument
 * constructor leaves both at 0.
 */
package com.ca.arcserve.linuximaging.webservice.data.dashboard;


public class LicenseStatusInfo {
	private int status;
	private long timestamp;

	/**
	 * A status taken now.
	 */
	public LicenseStatusInfo(int status) {
		this(System.currentTimeMillis(), status);
	}

	/**
	 * The timestamp comes first here, ahead of status, which is the reverse of the field order.
	 */
	public LicenseStatusInfo(long timestamp, int status) {
		this.timestamp = timestamp;
		this.status = status;
	}

	public LicenseStatusInfo() {
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
