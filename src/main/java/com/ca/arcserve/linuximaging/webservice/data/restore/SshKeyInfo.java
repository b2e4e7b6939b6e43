/*
 * Holds a username, a key string and its keyPass as given; this class does not parse or check the
 * key text.
 */
package com.ca.arcserve.linuximaging.webservice.data.restore;


public class SshKeyInfo {
	private String keyPass;
	private String sshKey;
	private String username;

	public String getKeyPass() {
		return keyPass;
	}

	public void setKeyPass(String keyPass) {
		this.keyPass = keyPass;
	}

	public String getSshKey() {
		return sshKey;
	}

	public void setSshKey(String sshKey) {
		this.sshKey = sshKey;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
