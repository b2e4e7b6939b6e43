// Stands in for the VM host library's CD-ROM kinds.
package com.ca.arcserve.hypervisor.data;

public enum CDRom_Type {
	ISO, OTHER;
}
