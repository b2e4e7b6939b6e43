/*
 * Extends TargetMachineInfo with per-backup fields: volumes to exclude, a priority, an exclude
 * flag, a backup location type, a last result and a recovery set count. As a JAXB root element it
 * marshals on its own, and its XML also carries the inherited machine fields.
 */
package com.ca.arcserve.linuximaging.webservice.data.backup;

import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.VolumeInfo;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class BackupTarget extends TargetMachineInfo {
	/**
	 * The list is kept by reference, so a null list and an empty list stay distinct.
	 */
	private List<VolumeInfo> excludeVolumes;
	private int priority;
	private boolean exclude;
	private int backupLocationType;
	private int lastResult;
	/**
	 * recoverySetCount is separate from the inherited recoveryPointCount; each is set on its own,
	 * and neither updates the other.
	 */
	private int recoverySetCount;

	public List<VolumeInfo> getExcludeVolumes() {
		return excludeVolumes;
	}

	public void setExcludeVolumes(List<VolumeInfo> excludeVolumes) {
		this.excludeVolumes = excludeVolumes;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isExclude() {
		return exclude;
	}

	public void setExclude(boolean exclude) {
		this.exclude = exclude;
	}

	public int getBackupLocationType() {
		return backupLocationType;
	}

	public void setBackupLocationType(int backupLocationType) {
		this.backupLocationType = backupLocationType;
	}

	public int getLastResult() {
		return lastResult;
	}

	public void setLastResult(int lastResult) {
		this.lastResult = lastResult;
	}

	public int getRecoverySetCount() {
		return recoverySetCount;
	}

	public void setRecoverySetCount(int recoverySetCount) {
		this.recoverySetCount = recoverySetCount;
	}

}
