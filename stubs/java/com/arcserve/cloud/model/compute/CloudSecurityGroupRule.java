// Stands in for the cloud library's data: a rule of a cloud security group.
package com.arcserve.cloud.model.compute;

public class CloudSecurityGroupRule {
	private int fromPort;
	private String ip;
	private String protocol;
	private int toPort;

	public void setFromPort(int fromPort) {
		this.fromPort = fromPort;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setToPort(int toPort) {
		this.toPort = toPort;
	}
}
