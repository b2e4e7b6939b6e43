/*
 * Carries the credentials of a login request, a user name and password, together with the client's
 * IP address as a String. Values are stored exactly as passed.
 */
package com.ca.arcserve.linuximaging.webservice.data;


public class LoginInfo {
	private String clientIP;
	private String password;
	private String username;

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
