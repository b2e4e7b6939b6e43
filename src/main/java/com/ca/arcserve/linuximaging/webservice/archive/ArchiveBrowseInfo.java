package com.ca.arcserve.linuximaging.webservice.archive;

import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;

/**
 * A recovery point of a node, as browsed for archiving to tape.
 */
public class ArchiveBrowseInfo {
	private String nodeName;
	private RecoveryPoint recoveryPoint;

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public RecoveryPoint getRecoveryPoint() {
		return recoveryPoint;
	}

	public void setRecoveryPoint(RecoveryPoint recoveryPoint) {
		this.recoveryPoint = recoveryPoint;
	}
}
