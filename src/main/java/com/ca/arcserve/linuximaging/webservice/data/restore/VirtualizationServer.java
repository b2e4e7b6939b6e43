/*
 * Connection details for one virtualization server: name, port, protocol, login, type, sub server
 * with its DC name, and uuid. Each is stored as given.
 */
package com.ca.arcserve.linuximaging.webservice.data.restore;


public class VirtualizationServer {
	private String password;
	/**
	 * port and protocol default to 0 and are not range-checked.
	 */
	private int port;
	private int protocol;
	private String serverName;
	/**
	 * Holds the int value of a VirtualizationServerType, for example 2 for ESX or 5 for HYPERV.
	 * VirtualizationServerType.parse(int) turns it back into the enum and returns null for any
	 * other number, including the default 0.
	 */
	private int serverType;
	private String subServer;
	private String subServerDcName;
	private String userName;
	private String serverUUID;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getServerType() {
		return serverType;
	}

	public void setServerType(int serverType) {
		this.serverType = serverType;
	}

	public String getSubServer() {
		return subServer;
	}

	public void setSubServer(String subServer) {
		this.subServer = subServer;
	}

	public String getSubServerDcName() {
		return subServerDcName;
	}

	public void setSubServerDcName(String subServerDcName) {
		this.subServerDcName = subServerDcName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getServerUUID() {
		return serverUUID;
	}

	public void setServerUUID(String serverUUID) {
		this.serverUUID = serverUUID;
	}
}
