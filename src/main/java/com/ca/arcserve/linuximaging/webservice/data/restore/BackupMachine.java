/*
 * Holds summary data for one machine as plain fields. Each field has a getter/setter pair that
 * does no validation, derives nothing and checks nothing across fields. Nothing here ties the
 * counts, the size and the two dates together, so whoever fills them must keep them consistent.
 */
package com.ca.arcserve.linuximaging.webservice.data.restore;

import java.util.Date;

public class BackupMachine {
	/**
	 * Both dates are mutable java.util.Date objects, and the getter and setter hand over the same
	 * object. Changing that object afterwards also changes this record.
	 */
	private Date firstDate;
	private Date lastDate;
	private String machineName;
	private int machineSubType;
	private int machineType;
	private int recoveryPointCount;
	/**
	 * The size is a long, while the three counts are ints.
	 */
	private long recoveryPointSize;
	private int recoverySetCount;
	private String uuid;

	public Date getFirstDate() {
		return firstDate;
	}

	public void setFirstDate(Date firstDate) {
		this.firstDate = firstDate;
	}

	public Date getLastDate() {
		return lastDate;
	}

	public void setLastDate(Date lastDate) {
		this.lastDate = lastDate;
	}

	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	public int getMachineSubType() {
		return machineSubType;
	}

	public void setMachineSubType(int machineSubType) {
		this.machineSubType = machineSubType;
	}

	public int getMachineType() {
		return machineType;
	}

	public void setMachineType(int machineType) {
		this.machineType = machineType;
	}

	public int getRecoveryPointCount() {
		return recoveryPointCount;
	}

	public void setRecoveryPointCount(int recoveryPointCount) {
		this.recoveryPointCount = recoveryPointCount;
	}

	public long getRecoveryPointSize() {
		return recoveryPointSize;
	}

	public void setRecoveryPointSize(long recoveryPointSize) {
		this.recoveryPointSize = recoveryPointSize;
	}

	public int getRecoverySetCount() {
		return recoverySetCount;
	}

	public void setRecoverySetCount(int recoverySetCount) {
		this.recoverySetCount = recoverySetCount;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
