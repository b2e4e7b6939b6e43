/*
 * Specification of one virtual machine: CPU and memory, disks, networks, datastore, resource pool,
 * guest credentials and timeouts. The lists of VirtualDisk and VirtualNetworkInfo are held by
 * reference and are null until set. Every accessor only stores or returns its field.
 */
package com.ca.arcserve.linuximaging.webservice.data.restore;

import java.util.List;

public class VirtualMachineSetting {
	/**
	 * Uses the same int name as RestoreTarget.confignic; defaults to 0 and is unchecked.
	 */
	private int confignic;
	private int cpuCount;
	private String defaultVolumeType;
	/**
	 * getDiskList and getNetworkList return the stored lists, so adding a disk through getDiskList
	 * changes this setting; duplicates are not filtered.
	 */
	private List<VirtualDisk> diskList;
	/**
	 * dsId and dsName name a datastore as two strings, separate from the DataStore object inside
	 * each VirtualDisk.
	 */
	private String dsId;
	private String dsName;
	/**
	 * memory holds only a number and its unit lives in memoryUnit. This class converts nothing, so
	 * both must be set together.
	 */
	private int memory;
	private int memoryUnit;
	private List<VirtualNetworkInfo> networkList;
	private String network_hostName;
	private String password;
	/**
	 * resourcePoolId is an int and resourcePoolName a string; both are kept, and neither is looked
	 * up from the other.
	 */
	private int resourcePoolId;
	private String resourcePoolName;
	/**
	 * Both timeout ints default to 0; no unit or lower bound is enforced here.
	 */
	private int runScriptReadyToUseTimeout;
	private int timeOut;
	private String userName;
	/**
	 * vmForceStop is a String, not a boolean, so whatever text it carries is passed through
	 * unchanged.
	 */
	private String vmForceStop;
	private String vmName;
	private String vmUUID;
	private boolean reboot;

	public int getConfignic() {
		return confignic;
	}

	public void setConfignic(int confignic) {
		this.confignic = confignic;
	}

	public int getCpuCount() {
		return cpuCount;
	}

	public void setCpuCount(int cpuCount) {
		this.cpuCount = cpuCount;
	}

	public String getDefaultVolumeType() {
		return defaultVolumeType;
	}

	public void setDefaultVolumeType(String defaultVolumeType) {
		this.defaultVolumeType = defaultVolumeType;
	}

	public List<VirtualDisk> getDiskList() {
		return diskList;
	}

	public void setDiskList(List<VirtualDisk> diskList) {
		this.diskList = diskList;
	}

	public String getDsId() {
		return dsId;
	}

	public void setDsId(String dsId) {
		this.dsId = dsId;
	}

	public String getDsName() {
		return dsName;
	}

	public void setDsName(String dsName) {
		this.dsName = dsName;
	}

	public int getMemory() {
		return memory;
	}

	public void setMemory(int memory) {
		this.memory = memory;
	}

	public int getMemoryUnit() {
		return memoryUnit;
	}

	public void setMemoryUnit(int memoryUnit) {
		this.memoryUnit = memoryUnit;
	}

	public List<VirtualNetworkInfo> getNetworkList() {
		return networkList;
	}

	public void setNetworkList(List<VirtualNetworkInfo> networkList) {
		this.networkList = networkList;
	}

	public String getNetwork_hostName() {
		return network_hostName;
	}

	public void setNetwork_hostName(String network_hostName) {
		this.network_hostName = network_hostName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getResourcePoolId() {
		return resourcePoolId;
	}

	public void setResourcePoolId(int resourcePoolId) {
		this.resourcePoolId = resourcePoolId;
	}

	public String getResourcePoolName() {
		return resourcePoolName;
	}

	public void setResourcePoolName(String resourcePoolName) {
		this.resourcePoolName = resourcePoolName;
	}

	public int getRunScriptReadyToUseTimeout() {
		return runScriptReadyToUseTimeout;
	}

	public void setRunScriptReadyToUseTimeout(int runScriptReadyToUseTimeout) {
		this.runScriptReadyToUseTimeout = runScriptReadyToUseTimeout;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getVmForceStop() {
		return vmForceStop;
	}

	public void setVmForceStop(String vmForceStop) {
		this.vmForceStop = vmForceStop;
	}

	public String getVmName() {
		return vmName;
	}

	public void setVmName(String vmName) {
		this.vmName = vmName;
	}

	public String getVmUUID() {
		return vmUUID;
	}

	public void setVmUUID(String vmUUID) {
		this.vmUUID = vmUUID;
	}

	public boolean isReboot() {
		return reboot;
	}

	public void setReboot(boolean reboot) {
		this.reboot = reboot;
	}
}
