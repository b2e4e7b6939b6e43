// Stands in for the cloud library's data: a rule of a cloud security group.
package com.arcserve.cloud.model.compute;


public class CloudSecurityGroupRule {
	private int fromPort;
	private String ip;
	private String protocol;
	private int toPort;

	public int getFromPort() {
		return fromPort;
	}

	public void setFromPort(int fromPort) {
		this.fromPort = fromPort;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public int getToPort() {
		return toPort;
	}

	public void setToPort(int toPort) {
		this.toPort = toPort;
	}
}
