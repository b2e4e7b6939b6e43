package com.ca.arcserve.linuximaging.search.indexer.config;

import java.util.List;

/**
 * Where the file index lives, which backup destinations an index job walks, and the folder each
 * recovery point is mounted on while it is indexed.
 */
public class IndexConfig {
	private List<String> backupDests;
	private String mountDir;
	private String indexDir;

	public List<String> getBackupDests() {
		return backupDests;
	}

	public void setBackupDests(List<String> backupDests) {
		this.backupDests = backupDests;
	}

	public String getMountDir() {
		return mountDir;
	}

	public void setMountDir(String mountDir) {
		this.mountDir = mountDir;
	}

	public String getIndexDir() {
		return indexDir;
	}

	public void setIndexDir(String indexDir) {
		this.indexDir = indexDir;
	}
}
