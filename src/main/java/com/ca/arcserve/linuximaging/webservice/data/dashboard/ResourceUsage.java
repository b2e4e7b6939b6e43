/*
 * Holds a resource snapshot: CPU usage as a float, and free and total pairs for the installation
 * volume, physical memory and swap, each a long. Values are stored exactly as set, with no unit
 * conversion and no check that free stays at or below total, and any figure left unset reads 0.
 */
package com.ca.arcserve.linuximaging.webservice.data.dashboard;


public class ResourceUsage {
	/**
	 * Float, unlike the long counters below; its scale is whatever the setter is given.
	 */
	private float cpuUsage;
	/**
	 * The three free and total pairs are independent and nothing here computes used space, so a
	 * reader derives it, for example total 100 minus free 40 gives 60.
	 */
	private long installationVolumeFree;
	private long installationVolumeTotal;
	private long physicalMemoryFree;
	private long physicalMemoryTotal;
	private long swapSizeFree;
	private long swapSizeTotal;

	public float getCpuUsage() {
		return cpuUsage;
	}

	public void setCpuUsage(float cpuUsage) {
		this.cpuUsage = cpuUsage;
	}

	public long getInstallationVolumeFree() {
		return installationVolumeFree;
	}

	public void setInstallationVolumeFree(long installationVolumeFree) {
		this.installationVolumeFree = installationVolumeFree;
	}

	public long getInstallationVolumeTotal() {
		return installationVolumeTotal;
	}

	public void setInstallationVolumeTotal(long installationVolumeTotal) {
		this.installationVolumeTotal = installationVolumeTotal;
	}

	public long getPhysicalMemoryFree() {
		return physicalMemoryFree;
	}

	public void setPhysicalMemoryFree(long physicalMemoryFree) {
		this.physicalMemoryFree = physicalMemoryFree;
	}

	public long getPhysicalMemoryTotal() {
		return physicalMemoryTotal;
	}

	public void setPhysicalMemoryTotal(long physicalMemoryTotal) {
		this.physicalMemoryTotal = physicalMemoryTotal;
	}

	public long getSwapSizeFree() {
		return swapSizeFree;
	}

	public void setSwapSizeFree(long swapSizeFree) {
		this.swapSizeFree = swapSizeFree;
	}

	public long getSwapSizeTotal() {
		return swapSizeTotal;
	}

	public void setSwapSizeTotal(long swapSizeTotal) {
		this.swapSizeTotal = swapSizeTotal;
	}
}
