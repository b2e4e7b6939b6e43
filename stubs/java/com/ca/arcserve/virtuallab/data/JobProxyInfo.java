// Stands in for the virtual lab library's data: the server that runs the lab's jobs.
package com.ca.arcserve.virtuallab.data;


public class JobProxyInfo {
	private String proxyName;
	private int proxyPort;
	private String proxyProtocol;
	private String proxyUUID;

	public String getProxyName() {
		return proxyName;
	}

	public void setProxyName(String proxyName) {
		this.proxyName = proxyName;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyProtocol() {
		return proxyProtocol;
	}

	public void setProxyProtocol(String proxyProtocol) {
		this.proxyProtocol = proxyProtocol;
	}

	public String getProxyUUID() {
		return proxyUUID;
	}

	public void setProxyUUID(String proxyUUID) {
		this.proxyUUID = proxyUUID;
	}
}
