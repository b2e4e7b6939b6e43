// Stands in for the VM host library's data: a host under a manager.
package com.ca.arcserve.hypervisor.data;

public class SubHypervisorInfo {
	private String dcName;
	private String name;

	public String getDcName() {
		return dcName;
	}

	public void setDcName(String dcName) {
		this.dcName = dcName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
