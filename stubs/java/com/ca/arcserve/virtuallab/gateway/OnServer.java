// Stands in for the virtual lab library's routes on this server towards a lab gateway.
package com.ca.arcserve.virtuallab.gateway;

import com.ca.arcserve.virtuallab.VirtualLab;

public class OnServer {

	/** There is a route to delete only through a lab gateway known at that address. */
	public static boolean delRoute(String gatewayIp, String host) {
		return VirtualLab.findByGatewayIp(gatewayIp) != null;
	}
}
