// Stands in for the VM host library's data: a host's defaults for a guest system.
package com.ca.arcserve.hypervisor.data;

public class VirtualMachineDefaultSetting {
	private String guestOsID;
	private String ideController;
	private String networkAdapterType;
	private String nvmeController;
	private String scsiController;
	private String supportedMaxVmVersion;

	public String getGuestOsID() {
		return guestOsID;
	}

	public void setGuestOsID(String guestOsID) {
		this.guestOsID = guestOsID;
	}

	public String getIdeController() {
		return ideController;
	}

	public void setIdeController(String ideController) {
		this.ideController = ideController;
	}

	public String getNetworkAdapterType() {
		return networkAdapterType;
	}

	public void setNetworkAdapterType(String networkAdapterType) {
		this.networkAdapterType = networkAdapterType;
	}

	public String getNvmeController() {
		return nvmeController;
	}

	public String getScsiController() {
		return scsiController;
	}

	public void setScsiController(String scsiController) {
		this.scsiController = scsiController;
	}

	public String getSupportedMaxVmVersion() {
		return supportedMaxVmVersion;
	}

	public void setSupportedMaxVmVersion(String supportedMaxVmVersion) {
		this.supportedMaxVmVersion = supportedMaxVmVersion;
	}
}
