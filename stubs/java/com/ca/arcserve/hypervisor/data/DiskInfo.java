// Stands in for the VM host library's data: a virtual machine's disk (size in GB).
package com.ca.arcserve.hypervisor.data;

public class DiskInfo {
	private String diskController;
	private String diskFile;
	private long size;
	private String storage;
	private boolean useExistingFile;

	public String getDiskController() {
		return diskController;
	}

	public void setDiskController(String diskController) {
		this.diskController = diskController;
	}

	public void setDiskFile(String diskFile) {
		this.diskFile = diskFile;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getStorage() {
		return storage;
	}

	public void setStorage(String storage) {
		this.storage = storage;
	}

	public void setUseExistingFile(boolean useExistingFile) {
		this.useExistingFile = useExistingFile;
	}
}
