/*
 * Pairs a server name with a server UUID string; both start null and the setters store whatever is
 * passed, null included.
 */
package com.ca.arcserve.linuximaging.webservice.data;


public class D2DServerMgrInfo {
	private String serverName;
	private String serverUUID;

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getServerUUID() {
		return serverUUID;
	}

	public void setServerUUID(String serverUUID) {
		this.serverUUID = serverUUID;
	}
}
