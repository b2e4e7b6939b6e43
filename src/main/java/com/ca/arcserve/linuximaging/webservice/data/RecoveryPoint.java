/*
 * Describes one recovery point of a backed-up machine: its operating system and hardware facts,
 * encryption and compression settings, boot and root volume flags, network and cloud details, a
 * file list and its disks. The disks live in items, a list of RecoveryPointItem that starts empty.
 * Two formatting methods turn that list into text: vmDisKToString as name:size pairs and
 * vmDiskToStringForVerify as sizes rounded up to whole GiB. Both walk items in list order and
 * return an empty string when the list is null or empty.
 */
package com.ca.arcserve.linuximaging.webservice.data;

import com.ca.arcserve.linuximaging.webservice.data.browse.CatalogItem;
import java.util.ArrayList;
import java.util.List;

public class RecoveryPoint {
	private String arch;
	private String assuredRecoveryTestResult;
	private int backupType;
	private int bkAdvSch;
	/**
	 * Unlike items, this list and the other list fields start as null.
	 */
	private List<String> bootDiskList;
	private int bootVolumeBackupFlag;
	private int bootVolumeExistFlag;
	private int compressLevel;
	private String encryptAlgoName;
	/**
	 * encryptionPassword and encryptionPasswordHash are separate fields, and setting one leaves
	 * the other unchanged.
	 */
	private String encryptionPassword;
	private String encryptionPasswordHash;
	private List<CatalogItem> fileList;
	private String hbbuPath;
	private String hostname;
	private int hypervisorType;
	/**
	 * isSrcPVM is a String, not a boolean, so its getter returns whatever text was stored,
	 * possibly null.
	 */
	private String isSrcPVM;
	/**
	 * Starts as an empty ArrayList so getItems on a new object can be iterated and appended to.
	 * setItems can still replace it with null, which the formatting methods guard against.
	 */
	private List<RecoveryPointItem> items = new ArrayList<RecoveryPointItem>();
	private String name;
	private List<com.ca.arcserve.linuximaging.webservice.data.restore.NetworkInfo> networkInfoList;
	private String nvramFileName;
	private String osType;
	private int recoverySetStartFlag;
	private int rootVolumeBackupFlag;
	private long time;
	private String vmVersion;
	private boolean UEFI;
	private boolean windowsOs;
	private ServerCloudInfo cloudInfo;
	private int cpuCount;
	private String driverName;
	private int memory;
	private double version;

	public String getArch() {
		return arch;
	}

	public void setArch(String arch) {
		this.arch = arch;
	}

	public String getAssuredRecoveryTestResult() {
		return assuredRecoveryTestResult;
	}

	public void setAssuredRecoveryTestResult(String assuredRecoveryTestResult) {
		this.assuredRecoveryTestResult = assuredRecoveryTestResult;
	}

	public int getBackupType() {
		return backupType;
	}

	public void setBackupType(int backupType) {
		this.backupType = backupType;
	}

	public int getBkAdvSch() {
		return bkAdvSch;
	}

	public void setBkAdvSch(int bkAdvSch) {
		this.bkAdvSch = bkAdvSch;
	}

	public List<String> getBootDiskList() {
		return bootDiskList;
	}

	public void setBootDiskList(List<String> bootDiskList) {
		this.bootDiskList = bootDiskList;
	}

	public int getBootVolumeBackupFlag() {
		return bootVolumeBackupFlag;
	}

	public void setBootVolumeBackupFlag(int bootVolumeBackupFlag) {
		this.bootVolumeBackupFlag = bootVolumeBackupFlag;
	}

	public int getBootVolumeExistFlag() {
		return bootVolumeExistFlag;
	}

	public void setBootVolumeExistFlag(int bootVolumeExistFlag) {
		this.bootVolumeExistFlag = bootVolumeExistFlag;
	}

	public int getCompressLevel() {
		return compressLevel;
	}

	public void setCompressLevel(int compressLevel) {
		this.compressLevel = compressLevel;
	}

	public String getEncryptAlgoName() {
		return encryptAlgoName;
	}

	public void setEncryptAlgoName(String encryptAlgoName) {
		this.encryptAlgoName = encryptAlgoName;
	}

	public String getEncryptionPassword() {
		return encryptionPassword;
	}

	public void setEncryptionPassword(String encryptionPassword) {
		this.encryptionPassword = encryptionPassword;
	}

	public String getEncryptionPasswordHash() {
		return encryptionPasswordHash;
	}

	public void setEncryptionPasswordHash(String encryptionPasswordHash) {
		this.encryptionPasswordHash = encryptionPasswordHash;
	}

	public List<CatalogItem> getFileList() {
		return fileList;
	}

	public void setFileList(List<CatalogItem> fileList) {
		this.fileList = fileList;
	}

	public String getHbbuPath() {
		return hbbuPath;
	}

	public void setHbbuPath(String hbbuPath) {
		this.hbbuPath = hbbuPath;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getHypervisorType() {
		return hypervisorType;
	}

	public void setHypervisorType(int hypervisorType) {
		this.hypervisorType = hypervisorType;
	}

	public String getIsSrcPVM() {
		return isSrcPVM;
	}

	public void setIsSrcPVM(String isSrcPVM) {
		this.isSrcPVM = isSrcPVM;
	}

	/**
	 * Returns the live list, not a copy, so items added through it show up in the disk strings.
	 */
	public List<RecoveryPointItem> getItems() {
		return items;
	}

	public void setItems(List<RecoveryPointItem> items) {
		this.items = items;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<com.ca.arcserve.linuximaging.webservice.data.restore.NetworkInfo> getNetworkInfoList() {
		return networkInfoList;
	}

	public void setNetworkInfoList(List<com.ca.arcserve.linuximaging.webservice.data.restore.NetworkInfo> networkInfoList) {
		this.networkInfoList = networkInfoList;
	}

	public String getNvramFileName() {
		return nvramFileName;
	}

	public void setNvramFileName(String nvramFileName) {
		this.nvramFileName = nvramFileName;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public int getRecoverySetStartFlag() {
		return recoverySetStartFlag;
	}

	public void setRecoverySetStartFlag(int recoverySetStartFlag) {
		this.recoverySetStartFlag = recoverySetStartFlag;
	}

	public int getRootVolumeBackupFlag() {
		return rootVolumeBackupFlag;
	}

	public void setRootVolumeBackupFlag(int rootVolumeBackupFlag) {
		this.rootVolumeBackupFlag = rootVolumeBackupFlag;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getVmVersion() {
		return vmVersion;
	}

	public void setVmVersion(String vmVersion) {
		this.vmVersion = vmVersion;
	}

	public boolean isUEFI() {
		return UEFI;
	}

	public void setUEFI(boolean UEFI) {
		this.UEFI = UEFI;
	}

	public boolean isWindowsOs() {
		return windowsOs;
	}

	public void setWindowsOs(boolean windowsOs) {
		this.windowsOs = windowsOs;
	}

	public ServerCloudInfo getCloudInfo() {
		return cloudInfo;
	}

	public void setCloudInfo(ServerCloudInfo cloudInfo) {
		this.cloudInfo = cloudInfo;
	}

	public int getCpuCount() {
		return cpuCount;
	}

	public void setCpuCount(int cpuCount) {
		this.cpuCount = cpuCount;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public int getMemory() {
		return memory;
	}

	public void setMemory(int memory) {
		this.memory = memory;
	}

	public double getVersion() {
		return version;
	}

	public void setVersion(double version) {
		this.version = version;
	}

	/**
	 * The disks of the recovery point for a job script's diskinfo line: "name:bytes" entries
	 * joined by ";".
	 */
	public String vmDisKToString() {
		StringBuilder sb = new StringBuilder();
		// Guards against a null list set through setItems. The loop then never runs and the result
		// is the empty string.
		if (items != null) {
			for (RecoveryPointItem item : items) {
				// The separator goes before every entry but the first. Once an entry has been
				// written the builder is never empty again, because the size always adds at least
				// one digit.
				if (sb.length() > 0) {
					sb.append(';');
				}
				// For disks named sda of 1024 and sdb of 2048 the result is sda:1024;sdb:2048. A
				// null name is written as the text null.
				sb.append(item.getName()).append(':').append(item.getSize());
			}
		}
		return sb.toString();
	}

	/**
	 * The disk sizes for sbin/vmoperator.sh verify --disklist, in the form of the restore job's
	 * vmdisklist: whole GiB rounded up, joined by ",".
	 */
	public String vmDiskToStringForVerify() {
		StringBuilder sb = new StringBuilder();
		if (items != null) {
			for (RecoveryPointItem item : items) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				// Dividing by a double constant avoids integer division, which would drop the
				// fraction before rounding up. For example, 1073741824 gives 1.0 and 1GiB,
				// 1073741825 gives just over 1.0 and 2GiB, 524288000 gives about 0.49 and 1GiB,
				// and 0 gives 0GiB. Two such disks join as 1GiB,2GiB.
				sb.append((long) Math.ceil(item.getSize() / (1024d * 1024d * 1024d))).append("GiB");
			}
		}
		return sb.toString();
	}
}
