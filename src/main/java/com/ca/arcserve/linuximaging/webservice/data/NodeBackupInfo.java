/*
 * Reports backup figures for one node: its name, its backup destination and three sizes held as
 * long, dataSize, rawDataSize and restoreableSize. Using long lets sizes pass Integer.MAX_VALUE
 * without overflow. Unset sizes read as 0 and unset strings as null.
 */
package com.ca.arcserve.linuximaging.webservice.data;


public class NodeBackupInfo {
	private long dataSize;
	private long rawDataSize;
	private long restoreableSize;
	private String backupDestination;
	private String nodeName;

	public long getDataSize() {
		return dataSize;
	}

	public void setDataSize(long dataSize) {
		this.dataSize = dataSize;
	}

	public long getRawDataSize() {
		return rawDataSize;
	}

	public void setRawDataSize(long rawDataSize) {
		this.rawDataSize = rawDataSize;
	}

	public long getRestoreableSize() {
		return restoreableSize;
	}

	public void setRestoreableSize(long restoreableSize) {
		this.restoreableSize = restoreableSize;
	}

	public String getBackupDestination() {
		return backupDestination;
	}

	public void setBackupDestination(String backupDestination) {
		this.backupDestination = backupDestination;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
}
