// Stands in for the VM host library's data: a network adapter.
package com.ca.arcserve.hypervisor.data;

public class NetworkInfo {
	private String macAddress;
	private String networkName;
	private String adapterType;

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getNetworkName() {
		return networkName;
	}

	public void setNetworkName(String networkName) {
		this.networkName = networkName;
	}

	public void setAdapterType(String adapterType) {
		this.adapterType = adapterType;
	}
}
