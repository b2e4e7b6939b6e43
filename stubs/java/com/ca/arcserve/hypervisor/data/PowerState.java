// Stands in for the VM host library's power states of a virtual machine.
package com.ca.arcserve.hypervisor.data;

public enum PowerState {
	PoweredOff(0), PoweredOn(1), ErrorFault(2);

	private final Integer value;

	private PowerState(int value) {
		this.value = value;
	}

	public Integer getValue() {
		return value;
	}
}
