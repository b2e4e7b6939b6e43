// Stands in for the Windows agent's assured recovery service: it keeps, per node, the Linux
// servers added as assured recovery proxies.
package com.ca.arcflash.webservice;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.webservice.data.ar.ArProxyInfo;

import java.util.HashMap;
import java.util.Map;

public class AssuredRecoveryServiceImpl implements IAssuredRecoveryService {
	private final Map<String, Map<String, ArProxyInfo>> proxiesByNode = new HashMap<String, Map<String, ArProxyInfo>>();

	/** Any login key is taken; a missing one is refused. */
	public void validateUserByUUID(String uuid) {
		if (StringUtil.isEmptyOrNull(uuid)) {
			throw new IllegalArgumentException("No login key");
		}
	}

	public synchronized boolean addArProxyToNode(ArProxyInfo proxy, String nodeUUID, String backupPath, boolean add) {
		Map<String, ArProxyInfo> proxies = proxiesByNode.get(nodeUUID);
		if (proxies == null) {
			proxies = new HashMap<String, ArProxyInfo>();
			proxiesByNode.put(nodeUUID, proxies);
		}
		if (add) {
			proxies.put(proxy.getNodeName(), proxy);
		} else {
			proxies.remove(proxy.getNodeName());
		}
		return true;
	}
}
