// Stands in for the recovery point server's data: the share of a data store.
package com.ca.arcflash.rps.webservice.data.ds;

public class DSCommSetting {
	private String password;
	private String storeSharedName;
	private String user;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getStoreSharedName() {
		return storeSharedName;
	}

	public void setStoreSharedName(String storeSharedName) {
		this.storeSharedName = storeSharedName;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
