/*
 * Describes a restore to a virtual machine: the VirtualizationServer to connect to, the target
 * host, two VirtualMachineSetting records and four flags. It is reached through
 * RestoreConfiguration.vmRestoreTarget, and its accessors only store and return fields.
 */
package com.ca.arcserve.linuximaging.webservice.data.restore;


public class VirtualMachineRestoreTarget {
	/**
	 * gateway is typed VirtualMachineSetting, not a string or NetworkInfo, so it carries a full
	 * setting of its own, independent of vmSetting.
	 */
	private VirtualMachineSetting gateway;
	private String ipLocation;
	private VirtualizationServer serverInfo;
	private String targetHost;
	private String virtualLabName;
	private VirtualMachineSetting vmSetting;
	private boolean autoRestoreData;
	private boolean bootLater;
	/**
	 * The four flags are unrelated booleans that default to false. Nothing here stops instant and
	 * bootLater from being set together, or runningInVirtualLab from being set without a
	 * virtualLabName.
	 */
	private boolean instant;
	private boolean runningInVirtualLab;

	public VirtualMachineSetting getGateway() {
		return gateway;
	}

	public void setGateway(VirtualMachineSetting gateway) {
		this.gateway = gateway;
	}

	public String getIpLocation() {
		return ipLocation;
	}

	public void setIpLocation(String ipLocation) {
		this.ipLocation = ipLocation;
	}

	/**
	 * This serverInfo is a VirtualizationServer, unlike RestoreConfiguration.serverInfo, which is
	 * a ServerInfo.
	 */
	public VirtualizationServer getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(VirtualizationServer serverInfo) {
		this.serverInfo = serverInfo;
	}

	public String getTargetHost() {
		return targetHost;
	}

	public void setTargetHost(String targetHost) {
		this.targetHost = targetHost;
	}

	public String getVirtualLabName() {
		return virtualLabName;
	}

	public void setVirtualLabName(String virtualLabName) {
		this.virtualLabName = virtualLabName;
	}

	public VirtualMachineSetting getVmSetting() {
		return vmSetting;
	}

	public void setVmSetting(VirtualMachineSetting vmSetting) {
		this.vmSetting = vmSetting;
	}

	public boolean isAutoRestoreData() {
		return autoRestoreData;
	}

	public void setAutoRestoreData(boolean autoRestoreData) {
		this.autoRestoreData = autoRestoreData;
	}

	public boolean isBootLater() {
		return bootLater;
	}

	public void setBootLater(boolean bootLater) {
		this.bootLater = bootLater;
	}

	public boolean isInstant() {
		return instant;
	}

	public void setInstant(boolean instant) {
		this.instant = instant;
	}

	public boolean isRunningInVirtualLab() {
		return runningInVirtualLab;
	}

	public void setRunningInVirtualLab(boolean runningInVirtualLab) {
		this.runningInVirtualLab = runningInVirtualLab;
	}
}
