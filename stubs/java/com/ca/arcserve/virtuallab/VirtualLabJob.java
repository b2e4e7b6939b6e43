// Stands in for the virtual lab library's job that creates, configures and deletes a lab gateway
// (a live CD machine on a VM host). Labs are kept by VirtualLab; commands are taken by a gateway
// only when the lab has its address.
package com.ca.arcserve.virtuallab;

import com.ca.arcserve.virtuallab.common.CommonUtil;
import com.ca.arcserve.virtuallab.data.VirtualLabJobConfig;

import org.apache.log4j.Logger;

public class VirtualLabJob {
	private static final Logger logger = Logger.getLogger(VirtualLabJob.class);

	public VirtualLabJob(boolean debug) {
	}

	/** Keeps the lab as the library stores it: with the encrypted hypervisor password. */
	public int create(VirtualLabJobConfig config) {
		config.setHypervisorPassword(config.getHypervisorPasswordEncrypt());
		VirtualLab.labs.put(config.getName(), config);
		return 0;
	}

	/** 0 when a lab gateway has that address and takes the command, else 1. */
	public int config(String gatewayIp, String command) {
		if (VirtualLab.findByGatewayIp(gatewayIp) == null) {
			return 1;
		}
		logger.info("Gateway " + gatewayIp + " runs: " + command);
		return 0;
	}

	public void delete(VirtualLabJobConfig config) {
		VirtualLab.labs.remove(config.getName());
	}

	/** The lab kept under that lab file (CommonUtil.getLabFile of its name), or null. */
	public VirtualLabJobConfig getVirtualLabConfig(String labFile) {
		String prefix = CommonUtil.getLabFile("");
		prefix = prefix.substring(0, prefix.length() - ".lab".length());
		if (labFile == null || !labFile.startsWith(prefix) || !labFile.endsWith(".lab")) {
			return null;
		}
		return VirtualLab.labs.get(labFile.substring(prefix.length(), labFile.length() - ".lab".length()));
	}
}
