package com.ca.arcserve.linuximaging.webservice.data.restore;


/**
 * The kind of server a virtual machine is restored to, as the int VirtualizationServer.serverType.
 * ESX and HYPERV share their values with the source machine sub type of a recovery point
 * (VirtualMachineService.isVMwareToHyperV: 2 is VMware, 5 is Hyper-V). XEN stands for the other
 * hypervisors, which sbin/vmoperator.sh handles with --type=xen.
 */
public enum VirtualizationServerType {
	XEN(1), ESX(2), AWS(3), AWS_CHINA(4), HYPERV(5);

	private final Integer value;

	private VirtualizationServerType(int value) {
		this.value = value;
	}

	public Integer getValue() {
		return value;
	}

	/**
	 * Returns null for an unknown value.
	 */
	public static VirtualizationServerType parse(int value) {
		for (VirtualizationServerType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Reads a name as written by name(), in any case; null when unknown.
	 */
	public static VirtualizationServerType parse(String name) {
		for (VirtualizationServerType type : values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}
}
