package com.ca.arcserve.linuximaging.webservice.DAO;

/**
 * Where the database of the server lives: its type (sqlite, postgresql...), host, port, name and
 * account, as read from the server settings.
 */
public class DBInfo {
	private String dbName;
	private String dbType;
	private String hostAddress;
	private String password;
	private int port;
	private String user;

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public void setHostAddress(String hostAddress) {
		this.hostAddress = hostAddress;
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

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
