/*
 * VolSearcher fills this in two ways: a search page sets only host, path and name, split from a
 * file key, while a version listing sets every field, reading size, modified time and recovery
 * point time from stored long fields of a version document.
 */
package com.ca.arcserve.linuximaging.search;

/**
 * One version of a file found by a search: the file, and the session (recovery point) of the
 * backup host it is kept in.
 */
public class FileInfoDetail {
	private String host;
	private String name;
	private String path;
	private String guid;
	private String dest;
	private long size;
	private long modifiedTime;
	private long recoveryPointTime;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getDest() {
		return dest;
	}

	public void setDest(String dest) {
		this.dest = dest;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public long getRecoveryPointTime() {
		return recoveryPointTime;
	}

	public void setRecoveryPointTime(long recoveryPointTime) {
		this.recoveryPointTime = recoveryPointTime;
	}
}
