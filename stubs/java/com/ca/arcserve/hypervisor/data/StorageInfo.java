// Stands in for the VM host library's data: a datastore or storage path.
package com.ca.arcserve.hypervisor.data;

public class StorageInfo {
	private String device;
	private long freeSize;
	private String name;
	private int type;
	private boolean accessiable;

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public long getFreeSize() {
		return freeSize;
	}

	public void setFreeSize(long freeSize) {
		this.freeSize = freeSize;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isAccessiable() {
		return accessiable;
	}

	public void setAccessiable(boolean accessiable) {
		this.accessiable = accessiable;
	}
}
