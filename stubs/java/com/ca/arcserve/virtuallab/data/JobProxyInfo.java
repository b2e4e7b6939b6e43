// Stands in for the virtual lab library's data: the server that runs the lab's jobs.
package com.ca.arcserve.virtuallab.data;

public class JobProxyInfo {
	private String proxyName;
	private int proxyPort;
	private String proxyProtocol;
	private String proxyUUID;

	public void setProxyName(String proxyName) {
		this.proxyName = proxyName;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public void setProxyProtocol(String proxyProtocol) {
		this.proxyProtocol = proxyProtocol;
	}

	public void setProxyUUID(String proxyUUID) {
		this.proxyUUID = proxyUUID;
	}
}
