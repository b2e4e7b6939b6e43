/*
 * Carries the fields of a server registration: its identity (name, URL, UUID, WSDL), the username,
 * password and auth key, the name and port a management server uses for this server, the sync
 * method and server type, the management server's UUID, and two flags. Every field is a plain
 * property with no validation and no defaults beyond Java's.
 */
package com.ca.arcserve.linuximaging.webservice.data.register;


public class D2DServerRegistrationInfo {
	private String authKey;
	/**
	 * The name and port the management server uses are kept apart from serverName and serverURL,
	 * so they can differ from them.
	 */
	private String currentServerNameUsedByManagementServer;
	/**
	 * An int with no range check; 0 is what it reads when unset.
	 */
	private int currentServerPortUsedByManagementServer;
	/**
	 * jobInfoSyncMethod and managedServerType are raw ints with no enum or range check here.
	 */
	private int jobInfoSyncMethod;
	private int managedServerType;
	private String password;
	private String serverName;
	private String serverURL;
	private String serverUUID;
	private String serverWSDL;
	private String username;
	/**
	 * clearExistingData and force both default to false, so a request that leaves them out sets
	 * neither.
	 */
	private boolean clearExistingData;
	private boolean force;
	private String managementServerUUID;

	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	public String getCurrentServerNameUsedByManagementServer() {
		return currentServerNameUsedByManagementServer;
	}

	public void setCurrentServerNameUsedByManagementServer(String currentServerNameUsedByManagementServer) {
		this.currentServerNameUsedByManagementServer = currentServerNameUsedByManagementServer;
	}

	public int getCurrentServerPortUsedByManagementServer() {
		return currentServerPortUsedByManagementServer;
	}

	public void setCurrentServerPortUsedByManagementServer(int currentServerPortUsedByManagementServer) {
		this.currentServerPortUsedByManagementServer = currentServerPortUsedByManagementServer;
	}

	public int getJobInfoSyncMethod() {
		return jobInfoSyncMethod;
	}

	public void setJobInfoSyncMethod(int jobInfoSyncMethod) {
		this.jobInfoSyncMethod = jobInfoSyncMethod;
	}

	public int getManagedServerType() {
		return managedServerType;
	}

	public void setManagedServerType(int managedServerType) {
		this.managedServerType = managedServerType;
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

	public String getServerURL() {
		return serverURL;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	public String getServerUUID() {
		return serverUUID;
	}

	public void setServerUUID(String serverUUID) {
		this.serverUUID = serverUUID;
	}

	public String getServerWSDL() {
		return serverWSDL;
	}

	public void setServerWSDL(String serverWSDL) {
		this.serverWSDL = serverWSDL;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public boolean isClearExistingData() {
		return clearExistingData;
	}

	public void setClearExistingData(boolean clearExistingData) {
		this.clearExistingData = clearExistingData;
	}

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public String getManagementServerUUID() {
		return managementServerUUID;
	}

	public void setManagementServerUUID(String managementServerUUID) {
		this.managementServerUUID = managementServerUUID;
	}
}
