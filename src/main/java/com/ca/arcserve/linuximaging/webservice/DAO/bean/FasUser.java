/*
 * Plain bean for one file access service user; every field starts at zero or null, the setters
 * store values unchanged, and isAdmin and status are ints rather than booleans.
 */
package com.ca.arcserve.linuximaging.webservice.DAO.bean;

/**
 * A user of the file access service database (FasDAO).
 */
public class FasUser {
	private String password;
	private int isAdmin;
	private int status;
	private String username;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(int isAdmin) {
		this.isAdmin = isAdmin;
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
}
