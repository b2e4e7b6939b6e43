// Stands in for the recovery point server's data: a node that backs up to it.
package com.ca.arcflash.webservice.data.restore;

public class BackupD2D {
	private String clientUUID;
	private String fullBackupDestination;
	private String hostname;

	public String getClientUUID() {
		return clientUUID;
	}

	public void setClientUUID(String clientUUID) {
		this.clientUUID = clientUUID;
	}

	public String getFullBackupDestination() {
		return fullBackupDestination;
	}

	public void setFullBackupDestination(String fullBackupDestination) {
		this.fullBackupDestination = fullBackupDestination;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
}
