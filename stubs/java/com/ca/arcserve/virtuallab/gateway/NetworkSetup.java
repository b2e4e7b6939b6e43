// Stands in for the virtual lab library's network set-up of a lab gateway.
package com.ca.arcserve.virtuallab.gateway;

import com.ca.arcserve.virtuallab.VirtualLab;

public class NetworkSetup {

	/** Only a lab gateway known at that address can be reconfigured. */
	public static void reconfigMACAddress(String gatewayIp, String fakeMac, String mac) {
		if (VirtualLab.findByGatewayIp(gatewayIp) == null) {
			throw new IllegalStateException("No lab gateway at " + gatewayIp);
		}
	}
}
