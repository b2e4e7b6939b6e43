/*
 * Describes a target machine: name, user and password, operating system, job name, description, an
 * integer machine type, a recovery point count, a UUID and a protected flag. BackupTarget extends
 * it, so every field here also appears on each backup target.
 */
package com.ca.arcserve.linuximaging.webservice.data;


public class TargetMachineInfo {
	private String description;
	private String jobName;
	private int machineType;
	private String name;
	private String operatingSystem;
	private String password;
	private int recoveryPointCount;
	/**
	 * The field is named UUID in capitals; under bean naming, getUUID and setUUID map to a
	 * property named UUID, because its first two letters are capitals.
	 */
	private String UUID;
	private String user;
	/**
	 * The boolean field isProtected is exposed through isProtected() and setProtected, so the bean
	 * property is named protected, not isProtected.
	 */
	private boolean isProtected;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public int getMachineType() {
		return machineType;
	}

	public void setMachineType(int machineType) {
		this.machineType = machineType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getRecoveryPointCount() {
		return recoveryPointCount;
	}

	public void setRecoveryPointCount(int recoveryPointCount) {
		this.recoveryPointCount = recoveryPointCount;
	}

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String UUID) {
		this.UUID = UUID;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public boolean isProtected() {
		return isProtected;
	}

	public void setProtected(boolean isProtected) {
		this.isProtected = isProtected;
	}
}
