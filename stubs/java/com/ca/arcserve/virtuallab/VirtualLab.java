// Stands in for the virtual lab library: the lab gateways created on a VM host, kept in memory by name.
package com.ca.arcserve.virtuallab;

import com.ca.arcserve.virtuallab.data.VirtualLabJobConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VirtualLab {
	static final Map<String, VirtualLabJobConfig> labs = new ConcurrentHashMap<String, VirtualLabJobConfig>();

	/** The lab of that name, or null. */
	public VirtualLabJobConfig getVirtualLabJobConfig(String name) {
		return name == null ? null : labs.get(name);
	}

	/** The lab whose gateway has that address, or null. */
	public static VirtualLabJobConfig findByGatewayIp(String ip) {
		for (VirtualLabJobConfig lab : labs.values()) {
			if (lab.getLiveCD_IP() != null && lab.getLiveCD_IP().equals(ip)) {
				return lab;
			}
		}
		return null;
	}
}
