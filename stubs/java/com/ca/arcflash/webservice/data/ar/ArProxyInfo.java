// Stands in for the Windows agent's data: a server added as an assured recovery proxy.
package com.ca.arcflash.webservice.data.ar;

public class ArProxyInfo {
	private boolean linuxNode;
	private String loginUUID;
	private String nodeName;
	private int port;
	private String protocol;

	public void setLinuxNode(boolean linuxNode) {
		this.linuxNode = linuxNode;
	}

	public void setLoginUUID(String loginUUID) {
		this.loginUUID = loginUUID;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
}
