// Stands in for the Windows agent's assured recovery service; AssuredRecoveryServiceImpl stands in for the agent.
package com.ca.arcflash.webservice;

import com.ca.arcflash.webservice.data.ar.ArProxyInfo;

public interface IAssuredRecoveryService {

	boolean addArProxyToNode(ArProxyInfo proxy, String nodeUUID, String backupPath, boolean add);

	void validateUserByUUID(String uuid);
}
