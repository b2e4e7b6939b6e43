// Stands in for the VM host library's host kinds, numbered as VirtualizationServer.serverType.
package com.ca.arcserve.hypervisor.data;

public enum HypervisorType {
	ESX(2), HYPERV(5);

	private final int value;

	private HypervisorType(int value) {
		this.value = value;
	}

	/** The kind with this server type, or null for a host the library does not drive. */
	public static HypervisorType parse(int serverType) {
		for (HypervisorType type : values()) {
			if (type.value == serverType) {
				return type;
			}
		}
		return null;
	}
}
