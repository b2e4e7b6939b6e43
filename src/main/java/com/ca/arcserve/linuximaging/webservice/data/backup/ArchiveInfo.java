/*
 * Holds a single path string, ltfsPath, which BackupConfiguration keeps as its archive info.
 */
package com.ca.arcserve.linuximaging.webservice.data.backup;


public class ArchiveInfo {
	private String ltfsPath;

	public String getLtfsPath() {
		return ltfsPath;
	}

	public void setLtfsPath(String ltfsPath) {
		this.ltfsPath = ltfsPath;
	}
}
