/*
 * Pairs an array of browse File entries with an array of Folder entries; both arrays are stored as
 * given, so either may be null.
 */
package com.ca.arcserve.linuximaging.webservice.data.browse;


public class FileFolderItem {
	private com.ca.arcserve.linuximaging.webservice.data.browse.File[] files;
	private Folder[] folders;

	public com.ca.arcserve.linuximaging.webservice.data.browse.File[] getFiles() {
		return files;
	}

	public void setFiles(com.ca.arcserve.linuximaging.webservice.data.browse.File[] files) {
		this.files = files;
	}

	public Folder[] getFolders() {
		return folders;
	}

	public void setFolders(Folder[] folders) {
		this.folders = folders;
	}
}
