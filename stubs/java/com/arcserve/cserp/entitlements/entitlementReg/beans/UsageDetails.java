// Stands in for the entitlement registration library's usage report.
package com.arcserve.cserp.entitlements.entitlementReg.beans;

import java.util.HashMap;
import java.util.List;

public class UsageDetails {
	private List<HashMap<String, String>> agentData;
	private List<HashMap<String, String>> OSData;
	private String physicalServers;
	private String productName;
	private String productVersion;
	private String protectedDataSize;
	private HashMap<String, String> protectionData;
	private String sockets;
	private String virtualServers;

	public void setAgentData(List<HashMap<String, String>> agentData) {
		this.agentData = agentData;
	}

	public void setOSData(List<HashMap<String, String>> OSData) {
		this.OSData = OSData;
	}

	public String getPhysicalServers() {
		return physicalServers;
	}

	public void setPhysicalServers(String physicalServers) {
		this.physicalServers = physicalServers;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public void setProtectedDataSize(String protectedDataSize) {
		this.protectedDataSize = protectedDataSize;
	}

	public void setProtectionData(HashMap<String, String> protectionData) {
		this.protectionData = protectionData;
	}

	public void setSockets(String sockets) {
		this.sockets = sockets;
	}

	public void setVirtualServers(String virtualServers) {
		this.virtualServers = virtualServers;
	}
}
