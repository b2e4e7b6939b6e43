// Stands in for the cloud library's data: a disk attached to a cloud instance.
package com.arcserve.cloud.model.compute;

public class CloudBlockDeviceMapping {
	private String deviceName;
	private String name;
	private String snapshotId;
	private String volumeId;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSnapshotId() {
		return snapshotId;
	}

	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	public String getVolumeId() {
		return volumeId;
	}

	public void setVolumeId(String volumeId) {
		this.volumeId = volumeId;
	}
}
