/*
 * One virtual network adapter: network name, adapter type, address and DNS strings, plus three
 * flags. It repeats NetworkInfo's fields and adds dns and adapter fields. It is a separate class,
 * not a subclass, so values do not move between the two on their own.
 */
package com.ca.arcserve.linuximaging.webservice.data.restore;


public class VirtualNetworkInfo {
	private String dns;
	private String gateway;
	private String ipAddress;
	private String netmask;
	private String vmAdapterType;
	private String vmNetwork;
	/**
	 * The three flags default to false and are independent; setting keepSourceSetting to true does
	 * not clear the address strings.
	 */
	private boolean connectedToLinuxBackupServer;
	/**
	 * The isDHCP/setDHCP pair gives the bean property name DHCP, because introspection keeps a
	 * name whose first two letters are capitals.
	 */
	private boolean DHCP;
	private boolean keepSourceSetting;

	public String getDns() {
		return dns;
	}

	public void setDns(String dns) {
		this.dns = dns;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getNetmask() {
		return netmask;
	}

	public void setNetmask(String netmask) {
		this.netmask = netmask;
	}

	public String getVmAdapterType() {
		return vmAdapterType;
	}

	public void setVmAdapterType(String vmAdapterType) {
		this.vmAdapterType = vmAdapterType;
	}

	public String getVmNetwork() {
		return vmNetwork;
	}

	public void setVmNetwork(String vmNetwork) {
		this.vmNetwork = vmNetwork;
	}

	public boolean isConnectedToLinuxBackupServer() {
		return connectedToLinuxBackupServer;
	}

	public void setConnectedToLinuxBackupServer(boolean connectedToLinuxBackupServer) {
		this.connectedToLinuxBackupServer = connectedToLinuxBackupServer;
	}

	public boolean isDHCP() {
		return DHCP;
	}

	public void setDHCP(boolean DHCP) {
		this.DHCP = DHCP;
	}

	public boolean isKeepSourceSetting() {
		return keepSourceSetting;
	}

	public void setKeepSourceSetting(boolean keepSourceSetting) {
		this.keepSourceSetting = keepSourceSetting;
	}
}
