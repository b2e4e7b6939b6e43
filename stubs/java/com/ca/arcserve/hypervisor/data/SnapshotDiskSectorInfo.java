// Stands in for the VM host library's data: a snapshot disk's sector counts.
package com.ca.arcserve.hypervisor.data;

public class SnapshotDiskSectorInfo {
	private long diskTotalNumSectors;
	private long diskUsedNumSectors;

	public long getDiskTotalNumSectors() {
		return diskTotalNumSectors;
	}

	public void setDiskTotalNumSectors(long diskTotalNumSectors) {
		this.diskTotalNumSectors = diskTotalNumSectors;
	}

	public long getDiskUsedNumSectors() {
		return diskUsedNumSectors;
	}

	public void setDiskUsedNumSectors(long diskUsedNumSectors) {
		this.diskUsedNumSectors = diskUsedNumSectors;
	}
}
