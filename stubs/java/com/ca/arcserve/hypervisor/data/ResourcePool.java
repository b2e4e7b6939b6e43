// Stands in for the VM host library's data: a resource pool.
package com.ca.arcserve.hypervisor.data;

public class ResourcePool {
	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
