// Stands in for the VM host library's data: a disk of a snapshot.
package com.ca.arcserve.hypervisor.data;

public class SnapshotDiskInfo {
	private String changeID;
	private String deviceKey;
	private String diskURL;

	public String getChangeID() {
		return changeID;
	}

	public void setChangeID(String changeID) {
		this.changeID = changeID;
	}

	public String getDeviceKey() {
		return deviceKey;
	}

	public void setDeviceKey(String deviceKey) {
		this.deviceKey = deviceKey;
	}

	public String getDiskURL() {
		return diskURL;
	}

	public void setDiskURL(String diskURL) {
		this.diskURL = diskURL;
	}
}
