// Stands in for the recovery point server's data: a node registered to it.
package com.ca.arcflash.rps.webservice.data.host;

import java.util.List;

public class RegisterNodeInfo {
	private String clientUUID;
	private String nodeName;
	private String backupDestination;
	private String d2dSID;
	private List<String> ipList;
	private boolean linuxNode;
	private String loginUUID;
	private long port;
	private String protocol;

	public String getClientUUID() {
		return clientUUID;
	}

	public void setClientUUID(String clientUUID) {
		this.clientUUID = clientUUID;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getBackupDestination() {
		return backupDestination;
	}

	public void setBackupDestination(String backupDestination) {
		this.backupDestination = backupDestination;
	}

	public void setD2dSID(String d2dSID) {
		this.d2dSID = d2dSID;
	}

	public void setIpList(List<String> ipList) {
		this.ipList = ipList;
	}

	public void setLinuxNode(boolean linuxNode) {
		this.linuxNode = linuxNode;
	}

	public void setLoginUUID(String loginUUID) {
		this.loginUUID = loginUUID;
	}

	public void setPort(long port) {
		this.port = port;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
}
