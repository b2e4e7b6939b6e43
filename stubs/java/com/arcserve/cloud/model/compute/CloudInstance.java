// Stands in for the cloud library's data: a virtual machine instance in a cloud.
package com.arcserve.cloud.model.compute;

import java.util.List;

public class CloudInstance {
	private String availabilityZone;
	private List<CloudBlockDeviceMapping> blockMapping;
	private String instanceName;
	private List<String> privateIpAddress;
	private String rootDeviceName;
	private List<String> securityGroups;
	private CloudInstanceState state;

	public String getAvailabilityZone() {
		return availabilityZone;
	}

	public void setAvailabilityZone(String availabilityZone) {
		this.availabilityZone = availabilityZone;
	}

	public List<CloudBlockDeviceMapping> getBlockMapping() {
		return blockMapping;
	}

	public void setBlockMapping(List<CloudBlockDeviceMapping> blockMapping) {
		this.blockMapping = blockMapping;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public List<String> getPrivateIpAddress() {
		return privateIpAddress;
	}

	public void setPrivateIpAddress(List<String> privateIpAddress) {
		this.privateIpAddress = privateIpAddress;
	}

	public String getRootDeviceName() {
		return rootDeviceName;
	}

	public void setRootDeviceName(String rootDeviceName) {
		this.rootDeviceName = rootDeviceName;
	}

	public List<String> getSecurityGroups() {
		return securityGroups;
	}

	public void setSecurityGroups(List<String> securityGroups) {
		this.securityGroups = securityGroups;
	}

	public CloudInstanceState getState() {
		return state;
	}

	public void setState(CloudInstanceState state) {
		this.state = state;
	}
}
