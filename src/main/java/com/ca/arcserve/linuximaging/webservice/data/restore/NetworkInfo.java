/*
 * Plain holder for one interface's gateway, address and netmask strings plus a DHCP flag; none of
 * them is parsed or checked here.
 */
package com.ca.arcserve.linuximaging.webservice.data.restore;


public class NetworkInfo {
	private String gateway;
	private String ipAddress;
	private String netmask;
	/**
	 * Defaults to false, and the address strings are kept even when it is true.
	 */
	private boolean DHCP;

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

	public boolean isDHCP() {
		return DHCP;
	}

	public void setDHCP(boolean DHCP) {
		this.DHCP = DHCP;
	}
}
