// Stands in for the VM host library's boot devices.
package com.ca.arcserve.hypervisor.data;

public enum BootDeviceType {
	CD;
}
