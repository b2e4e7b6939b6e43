/*
 * Groups a list of FileInfo entries with the backup host, server host, guid and session id they
 * belong to.
 */
package com.ca.arcserve.linuximaging.search;

import java.util.List;

public class FileUnit {
	private String backupHost;
	/**
	 * Starts null, and setFilelist keeps the caller's list itself, so changes made through either
	 * reference are seen by both.
	 */
	private List<FileInfo> filelist;
	private String guid;
	private String serverHost;
	private String sessid;

	public String getBackupHost() {
		return backupHost;
	}

	public void setBackupHost(String backupHost) {
		this.backupHost = backupHost;
	}

	public List<FileInfo> getFilelist() {
		return filelist;
	}

	public void setFilelist(List<FileInfo> filelist) {
		this.filelist = filelist;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getServerHost() {
		return serverHost;
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public String getSessid() {
		return sessid;
	}

	public void setSessid(String sessid) {
		this.sessid = sessid;
	}
}
