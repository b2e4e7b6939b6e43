/*
 * Plain bean that moves one account between the DAO layer and its callers; each getter returns its
 * field as last set, and no setter checks or converts its input, so a new bean holds zero and
 * null.
 */
package com.ca.arcserve.linuximaging.webservice.DAO.bean;

/**
 * A user of the server in the Account table, with its login failures and lock status.
 */
public class Account {
	private long lastLoginTime;
	/**
	 * Kept as an int, zero on a fresh bean until setLoginFailureTime is called.
	 */
	private int loginFailureTime;
	private String loginIP;
	/**
	 * Stored exactly as handed in; the bean does no hashing or encoding of it.
	 */
	private String password;
	private int status;
	private String username;
	private int id;

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public int getLoginFailureTime() {
		return loginFailureTime;
	}

	public void setLoginFailureTime(int loginFailureTime) {
		this.loginFailureTime = loginFailureTime;
	}

	public String getLoginIP() {
		return loginIP;
	}

	public void setLoginIP(String loginIP) {
		this.loginIP = loginIP;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
