/*
 * Holds the settings for collecting diagnostic information from a node: the node's uuid, a server
 * name with user name and password, an upload destination, and the collectServerlogs flag. Strings
 * stay null and the flag false until set. No field is checked or trimmed here, so callers must
 * validate them.
 */
package com.ca.arcserve.linuximaging.webservice.data;


public class LinuxDiagInfoCollectorConfiguration {
	private String nodeUUID;
	private String password;
	private String serverName;
	private String uploadDestination;
	private String userName;
	private boolean collectServerlogs;

	public String getNodeUUID() {
		return nodeUUID;
	}

	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getUploadDestination() {
		return uploadDestination;
	}

	public void setUploadDestination(String uploadDestination) {
		this.uploadDestination = uploadDestination;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isCollectServerlogs() {
		return collectServerlogs;
	}

	public void setCollectServerlogs(boolean collectServerlogs) {
		this.collectServerlogs = collectServerlogs;
	}
}
