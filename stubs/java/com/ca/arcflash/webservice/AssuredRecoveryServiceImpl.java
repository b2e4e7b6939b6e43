// Stands in for the Windows agent's assured recovery service: its login key is "uuid" in
// <home>/configfiles/stub-agent.properties, read at each call; it keeps, per node, the Linux
// servers added as assured recovery proxies.
package com.ca.arcflash.webservice;

import com.ca.arcflash.common.StubSettings;
import com.ca.arcflash.webservice.data.ar.ArProxyInfo;

import java.util.HashMap;
import java.util.Map;

public class AssuredRecoveryServiceImpl implements IAssuredRecoveryService {
	private final Map<String, Map<String, ArProxyInfo>> proxiesByNode = new HashMap<String, Map<String, ArProxyInfo>>();

	/** Only the agent's own login key is taken. */
	public void validateUserByUUID(String uuid) {
		String own = StubSettings.settings("stub-agent.properties").get("uuid");
		if (uuid == null || !uuid.equals(own)) {
			throw new IllegalArgumentException("Unknown login key");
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
