/*
 * Describes a server connection: id, name, port, protocol, user, password and auth key, uuid, a
 * local flag, a description and an integer server type. Each field is a plain get/set pair with no
 * checks, so any value, including null or a negative port, is kept as given.
 */
package com.ca.arcserve.linuximaging.webservice.data;


public class ServerInfo {
	private String authKey;
	private int id;
	private String name;
	/**
	 * The password is held and returned as a plain string; nothing in this class masks or clears
	 * it.
	 */
	private String password;
	private int port;
	private String protocol;
	private String user;
	private String uuid;
	private boolean local;
	private String description;
	private int serverType;

	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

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

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getServerType() {
		return serverType;
	}

	public void setServerType(int serverType) {
		this.serverType = serverType;
	}
}
