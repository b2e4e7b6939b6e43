// Stands in for the VM host library's entry point: every host kind is driven by the one stand-in
// host, HypervisorImpl.
package com.ca.arcserve.hypervisor;

import com.ca.arcserve.hypervisor.data.HypervisorType;

public class HypervisorManager {

	public static IHypervisor getHypervisor(HypervisorType type) {
		return new HypervisorImpl();
	}
}
