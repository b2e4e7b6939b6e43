/*
 * Describes a data store: name, uuid, a share path with its username and password, a compression
 * level and a dedup setting, each stored as given.
 */
package com.ca.arcserve.linuximaging.webservice.data.backup;


public class DataStoreInfo {
	private int compressLevel;
	/**
	 * enableDedup is an int, not a boolean, so values other than 0 and 1 are accepted; nothing
	 * here maps or rejects them.
	 */
	private int enableDedup;
	private String name;
	private String sharePath;
	/**
	 * The share password is held and returned as a plain string.
	 */
	private String sharePathPassword;
	private String sharePathUsername;
	private String uuid;

	public int getCompressLevel() {
		return compressLevel;
	}

	public void setCompressLevel(int compressLevel) {
		this.compressLevel = compressLevel;
	}

	public int getEnableDedup() {
		return enableDedup;
	}

	public void setEnableDedup(int enableDedup) {
		this.enableDedup = enableDedup;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSharePath() {
		return sharePath;
	}

	public void setSharePath(String sharePath) {
		this.sharePath = sharePath;
	}

	public String getSharePathPassword() {
		return sharePathPassword;
	}

	public void setSharePathPassword(String sharePathPassword) {
		this.sharePathPassword = sharePathPassword;
	}

	public String getSharePathUsername() {
		return sharePathUsername;
	}

	public void setSharePathUsername(String sharePathUsername) {
		this.sharePathUsername = sharePathUsername;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
