// Stands in for the VM host library's data: an NFS datastore to add.
package com.ca.arcserve.hypervisor.data;

public class NasDatastoreInfo {
	private int accessMode;
	private String dataStoreName;
	private String remoteHost;
	private String remotePath;
	private int type;

	public void setAccessMode(int accessMode) {
		this.accessMode = accessMode;
	}

	public String getDataStoreName() {
		return dataStoreName;
	}

	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	public void setType(int type) {
		this.type = type;
	}
}
