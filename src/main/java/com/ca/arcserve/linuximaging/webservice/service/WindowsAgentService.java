/*
 * Registers the local Linux server as an assured-recovery proxy with a remote Windows agent, or
 * removes it, depending on the flag. The request is built from the local server's name, port,
 * protocol and auth key, and sent through the remote service that ServiceUtils returns. The remote
 * result is passed back. Any exception is logged and reported as false.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcflash.webservice.IAssuredRecoveryService;
import com.ca.arcflash.webservice.data.ar.ArProxyInfo;
import com.ca.arcserve.linuximaging.webservice.DAO.bean.D2DServer;
import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;

import org.apache.log4j.Logger;

public class WindowsAgentService {
	private static final Logger logger = Logger.getLogger(WindowsAgentService.class);	
	
	private WindowsAgentService() {}
	
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static final WindowsAgentService instance = new WindowsAgentService();
	
	public static WindowsAgentService getInstance()
	{
		return instance;
	}
	public boolean addArProxyToWindows(ServerInfo serverInfo, String d2dNodeUUID, String backupPath, boolean addOrRemove)
	{
		try
		{
			IAssuredRecoveryService rpsService = ServiceUtils.getWindowsARService(serverInfo.getAuthKey(), serverInfo.getName(), serverInfo.getPort(), serverInfo.getProtocol());
			// The identity sent is the local server, not serverInfo; serverInfo only chooses which
			// remote agent to contact.
			D2DServer d2dServer = ServiceContext.getInstance().getLocalServer();
			ArProxyInfo arProxyNodeInfo = new ArProxyInfo();
			arProxyNodeInfo.setNodeName(d2dServer.getServerName());
			arProxyNodeInfo.setPort(d2dServer.getPort());
			arProxyNodeInfo.setProtocol(d2dServer.getProtocol());
			arProxyNodeInfo.setLoginUUID(d2dServer.getAuthKey());
			arProxyNodeInfo.setLinuxNode(true);
			boolean result =  rpsService.addArProxyToNode(arProxyNodeInfo, d2dNodeUUID, backupPath, addOrRemove);
			if(result)
			{
				logger.info("Succeed to register ar job monitor to windowsagent"	+ serverInfo.getName());
			}
			else
			{
				logger.info("Failed to register ar job monitor to windowsagent"	+ serverInfo.getName());
			}
			return result;

		}
		catch (Exception e)
		{
			// Failures from building the client, looking up the local server or the remote call
			// all become false, so callers cannot tell a refusal from an error.
			logger.error("addArProxyTowindows throws exception", e);
			return false;
		}
	}
	
	
}
