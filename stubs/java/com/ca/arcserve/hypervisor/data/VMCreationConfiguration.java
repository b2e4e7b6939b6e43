// Stands in for the VM host library's data: a virtual machine to create.
package com.ca.arcserve.hypervisor.data;

import java.util.List;

public class VMCreationConfiguration {
	private List<com.ca.arcserve.hypervisor.data.NetworkInfo> targetNetwork;
	private BootDeviceType bootOption;
	private CDRomInfo cdInfo;
	private int cpuCount;
	private List<DiskInfo> disks;
	private String guest;
	private long memorySize;
	private String name;
	private int resourcePoolId;
	private String targetStorage;
	private boolean UEFI;
	private String vmVersion;

	public List<com.ca.arcserve.hypervisor.data.NetworkInfo> getTargetNetwork() {
		return targetNetwork;
	}

	public void setTargetNetwork(List<com.ca.arcserve.hypervisor.data.NetworkInfo> targetNetwork) {
		this.targetNetwork = targetNetwork;
	}

	public BootDeviceType getBootOption() {
		return bootOption;
	}

	public void setBootOption(BootDeviceType bootOption) {
		this.bootOption = bootOption;
	}

	public CDRomInfo getCdInfo() {
		return cdInfo;
	}

	public void setCdInfo(CDRomInfo cdInfo) {
		this.cdInfo = cdInfo;
	}

	public void setCpuCount(int cpuCount) {
		this.cpuCount = cpuCount;
	}

	public List<DiskInfo> getDisks() {
		return disks;
	}

	public void setDisks(List<DiskInfo> disks) {
		this.disks = disks;
	}

	public void setGuest(String guest) {
		this.guest = guest;
	}

	public void setMemorySize(long memorySize) {
		this.memorySize = memorySize;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setResourcePoolId(int resourcePoolId) {
		this.resourcePoolId = resourcePoolId;
	}

	public void setTargetStorage(String targetStorage) {
		this.targetStorage = targetStorage;
	}

	public void setUEFI(boolean UEFI) {
		this.UEFI = UEFI;
	}

	public void setVmVersion(String vmVersion) {
		this.vmVersion = vmVersion;
	}
}
