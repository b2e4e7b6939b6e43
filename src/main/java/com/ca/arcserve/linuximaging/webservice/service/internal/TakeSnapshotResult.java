/*
 * Plain value object that carries a snapshot's id together with the list of per-disk snapshot
 * details, filled through setters and read back through getters.
 */
package com.ca.arcserve.linuximaging.webservice.service.internal;

import com.ca.arcserve.hypervisor.data.SnapshotDiskInfo;

import java.util.List;

public class TakeSnapshotResult {
    private String snapshotId;
    private List<SnapshotDiskInfo> diskInfo;

    public String getSnapshotId() {
        return snapshotId;
    }

    public void setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
    }

    public List<SnapshotDiskInfo> getDiskInfo() {
        return diskInfo;
    }

    public void setDiskInfo(List<SnapshotDiskInfo> diskInfo) {
        this.diskInfo = diskInfo;
    }
}
