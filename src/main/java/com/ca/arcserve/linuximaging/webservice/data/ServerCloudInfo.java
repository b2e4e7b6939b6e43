/*
 * Carries a server's cloud details as plain get/set pairs: private and public addresses, instance,
 * network, subnet and security group identifiers, a zone, amiId, and an integer cloud type. Values
 * are kept exactly as given, with no validation.
 */
package com.ca.arcserve.linuximaging.webservice.data;


public class ServerCloudInfo {
	private String privateIP;
	private String amiId;
	private String availablilityZone;
	/**
	 * cloudType is a bare int with no constants here; it defaults to 0 until set, so 0 cannot be
	 * told apart from an unset value.
	 */
	private int cloudType;
	private String instanceId;
	private String instanceType;
	private String networkId;
	private String publicIP;
	private String securityGroup;
	private String subnetId;

	public String getPrivateIP() {
		return privateIP;
	}

	public void setPrivateIP(String privateIP) {
		this.privateIP = privateIP;
	}

	public String getAmiId() {
		return amiId;
	}

	public void setAmiId(String amiId) {
		this.amiId = amiId;
	}

	/**
	 * The accessors keep the field's spelling, so bean-based mappers derive the property name
	 * availablilityZone from them.
	 */
	public String getAvailablilityZone() {
		return availablilityZone;
	}

	public void setAvailablilityZone(String availablilityZone) {
		this.availablilityZone = availablilityZone;
	}

	public int getCloudType() {
		return cloudType;
	}

	public void setCloudType(int cloudType) {
		this.cloudType = cloudType;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getInstanceType() {
		return instanceType;
	}

	public void setInstanceType(String instanceType) {
		this.instanceType = instanceType;
	}

	public String getNetworkId() {
		return networkId;
	}

	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}

	public String getPublicIP() {
		return publicIP;
	}

	public void setPublicIP(String publicIP) {
		this.publicIP = publicIP;
	}

	public String getSecurityGroup() {
		return securityGroup;
	}

	public void setSecurityGroup(String securityGroup) {
		this.securityGroup = securityGroup;
	}

	public String getSubnetId() {
		return subnetId;
	}

	public void setSubnetId(String subnetId) {
		this.subnetId = subnetId;
	}
}
