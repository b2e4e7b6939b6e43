// Stands in for the VM host library's data: a virtual machine's CD-ROM.
package com.ca.arcserve.hypervisor.data;

public class CDRomInfo {
	private String filename;
	private String storage;
	private CDRom_Type type;

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setStorage(String storage) {
		this.storage = storage;
	}

	public void setType(CDRom_Type type) {
		this.type = type;
	}
}
