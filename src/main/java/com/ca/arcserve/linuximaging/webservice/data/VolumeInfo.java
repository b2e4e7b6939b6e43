/*
 * Pairs a mount point string with a type string; BackupTarget holds a list of these in its
 * excludeVolumes field.
 */
package com.ca.arcserve.linuximaging.webservice.data;


public class VolumeInfo {
	private String mountOn;
	private String type;

	public String getMountOn() {
		return mountOn;
	}

	public void setMountOn(String mountOn) {
		this.mountOn = mountOn;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
