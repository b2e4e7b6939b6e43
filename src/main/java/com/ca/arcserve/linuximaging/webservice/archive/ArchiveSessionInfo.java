package com.ca.arcserve.linuximaging.webservice.archive;

/**
 * The latest archived session of a node: its number and time.
 */
public class ArchiveSessionInfo {
	private long latestTime;
	private int sessionNo;

	public long getLatestTime() {
		return latestTime;
	}

	public void setLatestTime(long latestTime) {
		this.latestTime = latestTime;
	}

	public int getSessionNo() {
		return sessionNo;
	}

	public void setSessionNo(int sessionNo) {
		this.sessionNo = sessionNo;
	}
}
