/*
 * One disk of a virtual machine: a type string, a long size, a DataStore location and a boot flag.
 */
package com.ca.arcserve.linuximaging.webservice.data.restore;


public class VirtualDisk {
	private String diskType;
	private long size;
	/**
	 * Holds the DataStore by reference, and it may be null.
	 */
	private DataStore storage;
	/**
	 * Nothing here ensures that only one disk in a list is marked as boot.
	 */
	private boolean boot;

	public String getDiskType() {
		return diskType;
	}

	public void setDiskType(String diskType) {
		this.diskType = diskType;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public DataStore getStorage() {
		return storage;
	}

	public void setStorage(DataStore storage) {
		this.storage = storage;
	}

	public boolean isBoot() {
		return boot;
	}

	public void setBoot(boolean boot) {
		this.boot = boot;
	}
}
