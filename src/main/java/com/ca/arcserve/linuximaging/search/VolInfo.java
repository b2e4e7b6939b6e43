/*
 * GuidSearcher.enumAllHost builds one of these from each session status document, copying host,
 * guid, destination and recovery point time.
 */
package com.ca.arcserve.linuximaging.search;

/**
 * One indexed session (recovery point) of a backup host.
 */
public class VolInfo {
	private String host;
	private String guid;
	private String dest;
	private long recoveryPointTime;
	/**
	 * Set by GuidSearcher to true only when the stored status text equals INDEXED; any other
	 * status reads as false.
	 */
	private boolean indexed;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getDest() {
		return dest;
	}

	public void setDest(String dest) {
		this.dest = dest;
	}

	public long getRecoveryPointTime() {
		return recoveryPointTime;
	}

	public void setRecoveryPointTime(long recoveryPointTime) {
		this.recoveryPointTime = recoveryPointTime;
	}

	/**
	 * False while the session is still being indexed.
	 */
	public boolean isIndexed() {
		return indexed;
	}

	public void setIndexed(boolean indexed) {
		this.indexed = indexed;
	}
}
