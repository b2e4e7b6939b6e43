/*
 * Mutable data holder for one server entry: its own address details (name, port, protocol, uuid,
 * local flag) plus the identity, endpoints and key of the server that manages it. It has only
 * getters and setters, with no validation or defaults beyond Java's zero, false and null.
 */
package com.ca.arcserve.linuximaging.webservice.DAO.bean;

public class D2DServer {
	/**
	 * Numeric identifier; nothing in this class assigns it, so it stays 0 until setId is called.
	 */
	private int id;
	private String serverName;
	private int port;
	private String protocol; // http, https
	private String uuid;
	/**
	 * The boolean accessors are named isLocal and setLocal, so bean tools see the property as
	 * "local".
	 */
	private boolean isLocal;

	/**
	 * The managedServer* fields describe the managing server, separate from the serverName, port
	 * and protocol of this entry.
	 */
	private String managedServerUUID;
	private String managedServerName;
	private String managedServerWSDL;
	private String managedServerURL;
	/**
	 * Held exactly as passed to setAuthKey, with no encoding or check.
	 */
	private String authKey;
	/**
	 * An integer code whose meaning is defined by callers; this class only stores it.
	 */
	private int managedServerType;
	/**
	 * An integer code set and read by callers; no values are checked here.
	 */
	private int jobInfoSyncMethod;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	public boolean isLocal() {
		return isLocal;
	}

	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	public String getManagedServerUUID() {
		return managedServerUUID;
	}

	public void setManagedServerUUID(String managedServerUUID) {
		this.managedServerUUID = managedServerUUID;
	}

	public String getManagedServerName() {
		return managedServerName;
	}

	public void setManagedServerName(String managedServerName) {
		this.managedServerName = managedServerName;
	}

	public String getManagedServerWSDL() {
		return managedServerWSDL;
	}

	public void setManagedServerWSDL(String managedServerWSDL) {
		this.managedServerWSDL = managedServerWSDL;
	}

	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getManagedServerType() {
		return managedServerType;
	}

	public void setManagedServerType(int managedServerType) {
		this.managedServerType = managedServerType;
	}

	public String getManagedServerURL() {
		return managedServerURL;
	}

	public void setManagedServerURL(String managedServerURL) {
		this.managedServerURL = managedServerURL;
	}

	public int getJobInfoSyncMethod() {
		return jobInfoSyncMethod;
	}

	public void setJobInfoSyncMethod(int jobInfoSyncMethod) {
		this.jobInfoSyncMethod = jobInfoSyncMethod;
	}

}
