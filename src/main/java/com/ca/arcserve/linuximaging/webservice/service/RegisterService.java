/*
 * Manages how this backup server becomes managed by a remote management server, or is released
 * from one. The relationship is kept in the local D2DServer row and mirrored into ServiceContext.
 * Registration runs validateD2DServer first, checking credentials, whether this server already
 * manages others, whether the manager is reachable and whether leftover jobs or nodes exist. It
 * then rewrites the managed-server fields, optionally clears old job scripts and their schedules,
 * and saves the row before publishing it to ServiceContext and the server environment.
 * Unregistration and release blank those fields and store a freshly encrypted random auth key.
 * registerToUDP splits local nodes and backup jobs into supported and unsupported sets, pushes
 * them through SynchronizeService, and on success records the new manager and re-registers each
 * node by running d2dreg in batches of threads.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcserve.linuximaging.webservice.DAO.ActivityLogDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.D2DServerDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JobHistoryDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JobQueueDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JobScriptDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.TargetMachineDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.bean.D2DServer;
import com.ca.arcserve.linuximaging.webservice.FlashServiceErrorCode;
import com.ca.arcserve.linuximaging.webservice.configuration.ConfigurationService;
import com.ca.arcserve.linuximaging.webservice.data.D2DServerMgrInfo;
import com.ca.arcserve.linuximaging.webservice.data.D2DTime;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.NodeConnectionInfo;
import com.ca.arcserve.linuximaging.webservice.data.ServerCloudInfo;
import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.VersionInfo;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupSchedule;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupTarget;
import com.ca.arcserve.linuximaging.webservice.data.dashboard.D2DServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.register.D2DServerRegistrationInfo;
import com.ca.arcserve.linuximaging.webservice.data.register.D2DServerRegistrationResponse;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncData;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncDataResult;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncDataResultItemForJob;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncDataResultItemForNode;
import com.ca.arcserve.linuximaging.webservice.jni.NativeFacade;
import com.ca.arcserve.linuximaging.webservice.jni.NativeFacadeImpl;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;
import com.ca.arcserve.linuximaging.webservice.util.WebServiceMessages;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.quartz.SchedulerException;

/**
 * Singleton service. Every caller goes through getInstance and shares the three DAO fields of that
 * one instance.
 */
public class RegisterService extends BaseService
{
	private static final Logger logger = Logger.getLogger(RegisterService.class);
	
	public static RegisterService getInstance()
	{
		return instance;
	}
	/**
	 * Created eagerly during class initialization, so getInstance does not return null even though
	 * the field is declared after the method.
	 */
	private static final RegisterService instance = new RegisterService();
	
	private D2DServerDAO serverDAO = new D2DServerDAO();
	
	private JobScriptDAO jsDAO = new JobScriptDAO();
	
	private TargetMachineDAO tmDAO = new TargetMachineDAO();
	
	/**
	 * Synchronized so that two registration requests cannot interleave reading and rewriting the
	 * single local server row. Returns null when the local row cannot be read or when the save
	 * reports a nonzero result. A response is built only after the row has been stored.
	 */
	public synchronized D2DServerRegistrationResponse registerD2DServer(D2DServerRegistrationInfo d2dServerRegistrationInfo)
	    throws ServiceException
    {
		validateD2DServer(d2dServerRegistrationInfo);
		
		D2DServerRegistrationResponse response = null;
		
		D2DServer localServer = getLocalD2DServer();
		
		if(localServer != null)
		{
			// A new auth key is made only when the caller is not already this server's manager, so
			// a manager that re-registers keeps its key. Both flags must be computed before
			// setLocalServerInfo, because that call overwrites the managed UUID these checks
			// compare against.
			boolean needGenerateNewKey = !checkIfInputServerIsManagementServer(localServer,d2dServerRegistrationInfo);
			boolean needClearOldData = checkIfNeedClearOldData(localServer, d2dServerRegistrationInfo);
			setLocalServerInfo(localServer,d2dServerRegistrationInfo,needGenerateNewKey);
			int updateRet = -1;
			if(needClearOldData)
			{
				// On this path the DAO call that deletes old data also saves the updated server
				// row, so no separate update is made.
				updateRet = clearOldDataAndUpdateD2DServer(d2dServerRegistrationInfo,localServer);
				if(updateRet != 0)
				{
					throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Clear_Exist_Data_Failed);
				}
			}else
			{
				try
                {
	                updateRet = serverDAO.update(localServer);
                }
                catch (SQLException e)
                {
                	throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
                }
			}
			// A zero return from either path is the only success.
			if(updateRet == 0)
			{
				ServiceContext.getInstance().setLocalServer(localServer);
				response = new D2DServerRegistrationResponse();
				response.setD2dServerUUID(localServer.getUuid());
				response.setD2dServerAuthKey(localServer.getAuthKey());
				ServiceUtils.setServerEnv(localServer);
				// The NAT address and port from the manager are stored only when both are present.
				// A port of 0 counts as absent.
				if(ServiceUtils.isNatEnvironment()&&!StringUtil.isEmptyOrNull(d2dServerRegistrationInfo.getCurrentServerNameUsedByManagementServer())
				    &&d2dServerRegistrationInfo.getCurrentServerPortUsedByManagementServer()!=0)
				{
					Map<String,String> map = ServiceUtils.getServerConfig();
					map.put("nat_ip", d2dServerRegistrationInfo.getCurrentServerNameUsedByManagementServer());
					map.put("nat_port", String.valueOf(d2dServerRegistrationInfo.getCurrentServerPortUsedByManagementServer()));
					ServiceUtils.updateServerConfig(map);
				}
				
				// The current maximum record IDs are returned to the caller as the starting points
				// for job history and activity log records.
				JobHistoryDAO historyDAO = new JobHistoryDAO();
				response.setJobHistoryStartId(historyDAO.getMaxRecordID());
				
				ActivityLogDAO logDAO = new ActivityLogDAO();
				response.setActivityLogStartId(logDAO.getMaxRecordID());
            }else
            	logger.error("Failed to update server info");
		}		
	    return response;
    }
	
	/**
	 * Branches on the stored managed UUID. When it is null or empty, the caller needs valid local
	 * credentials, no other servers may be listed, the manager must be reachable and old data must
	 * not block. When the caller already manages this server, credentials are needed only if the
	 * auth key differs. When another server manages it, credentials and the force flag are both
	 * required. If the local row cannot be read, nothing is checked and the method returns
	 * normally.
	 */
	public void validateD2DServer(D2DServerRegistrationInfo d2dServerRegistrationInfo)
	    throws ServiceException
    {
		D2DServer localServer = getLocalD2DServer();
		if(localServer != null)
		{
			if(localServer.getManagedServerUUID() == null || localServer.getManagedServerUUID().equals(""))
	    	{					
				if(validateUser(d2dServerRegistrationInfo) == null)
				{
					logger.error("Register d2dserver Failed to validate user");
					throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Wrong_Credential);
				}  			    	
		    	
		    	List<D2DServer> serverList = serverDAO.getD2DServerList();
				// One row is allowed. More than one row is treated as this server already managing
				// other servers.
				if(serverList.size()>1){
					logger.error("Register d2d server failed: has managed other servers");
					throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Has_Managed_Others);
				}
		    	
		    	// Reachability is checked before old data, so an unreachable manager is reported
		    	// even when the old-data check would also fail.
		    	checkIfCanConnectToUDP(d2dServerRegistrationInfo);
		    	
		    	checkOldData(d2dServerRegistrationInfo);
	    	}
			else if(localServer.getManagedServerUUID().equals(d2dServerRegistrationInfo.getServerUUID()))
			{
				// Already managed by the requesting server; credentials are needed unless it presents the current auth key.
				String authKey = d2dServerRegistrationInfo.getAuthKey();
				if(authKey == null || !authKey.equals(localServer.getAuthKey()))
				{
					if(validateUser(d2dServerRegistrationInfo) == null)
					{
						logger.error("Register d2dserver Failed to validate user");
						throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Wrong_Credential);
					}
				}
			}
			else
			{
				if(validateUser(d2dServerRegistrationInfo) == null)
				{
					logger.error("Register d2dserver Failed to validate user");
					throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Wrong_Credential);
				}
				// Credentials are checked before the force flag, so a wrong password is reported
				// ahead of the takeover refusal.
				if(!d2dServerRegistrationInfo.isForce())
				{				 
					logger.error("This server is managed by other server");
		    		throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Managed_By_Others);  						
				}
				checkOldData(d2dServerRegistrationInfo);
			}
		}
    }

	/**
	 * Applies only when the managed server type is 1. Then any existing job script or target
	 * machine blocks registration unless the request asks to clear existing data.
	 */
	private void checkOldData(D2DServerRegistrationInfo d2dServerRegistrationInfo)
	    throws ServiceException
    {
	    if(d2dServerRegistrationInfo.getManagedServerType() == 1)
    	{
    		if(existOldData())
    		{
    			if(!d2dServerRegistrationInfo.isClearExistingData())
            	{      				
            		logger.error("register d2d server failed: old data exist");
            		throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Has_Exist_Data);            		
            	}
    		}
    	}
    }

	/**
	 * The WSDL is probed only for managed server type 1 with job info sync method 0. A null client
	 * from getCentralService_Edge fails the check, and the server name is put into the error.
	 */
	private void checkIfCanConnectToUDP(D2DServerRegistrationInfo d2dServerRegistrationInfo)
	    throws ServiceException
    {
	    if(d2dServerRegistrationInfo.getManagedServerType() == 1 && d2dServerRegistrationInfo.getJobInfoSyncMethod() == 0)
	    {
	    	if(ServiceUtils.getCentralService_Edge(d2dServerRegistrationInfo.getServerWSDL()) == null)
	    	{
	    		throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Can_Not_Connect_To_UDP,d2dServerRegistrationInfo.getServerName());
	    	}
	    }
    }

	
	/**
	 * True only when the type is 1, the caller is not the current manager and old jobs or nodes
	 * exist. In the validated flow, validateD2DServer has already rejected old data that lacks the
	 * clear flag, so true here means clearing was requested.
	 */
	private boolean checkIfNeedClearOldData(D2DServer localServer, D2DServerRegistrationInfo d2dServerRegistrationInfo)
    {
		boolean ret = false;
		if(d2dServerRegistrationInfo.getManagedServerType() == 1)
		{
			if(!checkIfInputServerIsManagementServer(localServer,d2dServerRegistrationInfo))
	    	{
	    		if(existOldData())
        		{
        			ret = true;
        		}
	    	}
		}
	    return ret;
    }

	/**
	 * True only when a non-empty managed UUID is stored and equals the caller's UUID. An unmanaged
	 * server never matches, even when the caller's UUID is empty.
	 */
	private boolean checkIfInputServerIsManagementServer(D2DServer localServer, D2DServerRegistrationInfo d2dServerRegistrationInfo)
    {
		if(localServer.getManagedServerUUID() != null && !localServer.getManagedServerUUID().equals(""))
		{
			if(localServer.getManagedServerUUID().equals(d2dServerRegistrationInfo.getServerUUID()))
			{
				return true;
			}
		}
	    return false;
    }

	/**
	 * Copies the caller's identity into the row without saving it. When a server URL is supplied,
	 * the managed server name is taken from the host in that URL instead of the given name. An
	 * encryption failure is rethrown as an unchecked IllegalStateException, which escapes
	 * registerD2DServer.
	 */
	private void setLocalServerInfo(D2DServer localServer, D2DServerRegistrationInfo d2dServerRegistrationInfo, boolean needGenerateNewKey)
    {
		try
        {
			String managedServerUUID = d2dServerRegistrationInfo.getServerUUID();
			String managedServerWSDL = d2dServerRegistrationInfo.getServerWSDL();
			String managedServerName = d2dServerRegistrationInfo.getServerName();
			String managedServerURL = d2dServerRegistrationInfo.getServerURL();
			if(managedServerURL != null)
				managedServerName = ServiceUtils.getHostnameFromWSDL(managedServerURL);
			localServer.setManagedServerName(managedServerName);
			localServer.setManagedServerUUID(managedServerUUID);
			localServer.setManagedServerWSDL(managedServerWSDL);
			localServer.setManagedServerURL(managedServerURL);
			localServer.setManagedServerType(d2dServerRegistrationInfo.getManagedServerType());
			localServer.setJobInfoSyncMethod(d2dServerRegistrationInfo.getJobInfoSyncMethod());
			if(needGenerateNewKey)
			{
				// The plain key is a random UUID string. Only its encrypted form is stored on the
				// row and returned in the registration response.
				String authKey = UUID.randomUUID().toString();
	        	String encryptAuthKey = getNativeFacade().encrypt(authKey);						        	
	        	localServer.setAuthKey(encryptAuthKey);
			}
        }
        catch (ServiceException e)
        {
        	logger.error("Failed to encrypt auth key", e);
        	throw new IllegalStateException("Failed to encrypt auth key", e);
        }			
    }

	/**
	 * A null result means the username and password were rejected. The callers here test only for
	 * null.
	 */
	private String validateUser(D2DServerRegistrationInfo d2dServerRegistrationInfo)
	    throws ServiceException
	{
		String username = d2dServerRegistrationInfo.getUsername();
		String password = d2dServerRegistrationInfo.getPassword();
		return CommonService.getInstance().validateLocalUser(username, password);
	}
	
	/**
	 * Any job script counts as old data; target machines are looked up only when there are no job
	 * scripts. A null list and an empty list are both treated as no data.
	 */
	public boolean existOldData()
	{
		boolean existOldData = false;
		List<JobScript> jsList = jsDAO.getJobScriptList();
		if(jsList == null || jsList.size() == 0)
		{
			List<TargetMachineInfo> tmList = tmDAO.getTargetMachineList();
			if(tmList != null && tmList.size() > 0)
			{
				existOldData = true;
			}
		}
		else
			existOldData = true;		
		return existOldData;
	}
	
	/**
	 * The job script list is read before the delete so that their schedules can still be removed
	 * afterwards. Schedules are removed and resetSyncFlag is called only when the DAO returns 0. A
	 * scheduler failure for one job is logged and the loop continues, so the returned code
	 * reflects only the database step.
	 */
	private int clearOldDataAndUpdateD2DServer(D2DServerRegistrationInfo d2dServerRegistrationInfo, D2DServer localServer)
	{
		List<JobScript> jsList = jsDAO.getJobScriptList();
		int ret = jsDAO.deleteOldDataAndUpdateD2DServer(localServer);
		if(ret == 0)
		{
			if(jsList != null && jsList.size() > 0)
			{
				for(JobScript js : jsList)
				{
					try
                    {
	                    ScheduleService.getInstance().deleteAllJob(js.getTemplateID(), js.getJobType());
                    }
                    catch (SchedulerException e)
                    {
                    	logger.error("Failed to delete schedule job for : "+js.getJobName(),e);
                    }
				}
			}
			SynchronizeService.getInstance().resetSyncFlag();
		}
		return ret;
	}
	
	/**
	 * Both the managed UUID and the auth key must match the stored values; otherwise the server is
	 * reported as managed by others. The managed fields are set to null here, while
	 * releaseD2DServer uses empty strings, and the checks in this class accept either. A
	 * ServiceException propagates; any other exception is logged and turned into -1.
	 */
	public int unRegisterD2DServer(D2DServerRegistrationInfo d2dServerRegistrationInfo)
	    throws ServiceException
    {
		try {
			D2DServer localServer = serverDAO.getLocalD2DServer();
			int ret = -1;
			if(!localServer.getManagedServerUUID().equals(d2dServerRegistrationInfo.getServerUUID())||
					!localServer.getAuthKey().equals(d2dServerRegistrationInfo.getAuthKey()))
			{
				throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Managed_By_Others);	  				
			}
			localServer.setManagedServerName(null);
			localServer.setManagedServerUUID(null);
			localServer.setManagedServerWSDL(null);
			localServer.setManagedServerURL(null);
			localServer.setJobInfoSyncMethod(0);
			localServer.setManagedServerType(0);
        	
			// A new random key replaces the old one, so the former manager's copy no longer
			// matches.
			String authKey = UUID.randomUUID().toString();
        	String encryptAuthKey = getNativeFacade().encrypt(authKey);						        	
            localServer.setAuthKey(encryptAuthKey);
            try
            {
	            ret = serverDAO.update(localServer);
            }
            catch (SQLException e)
            {
	            throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
            }
            if(ret != 0)
            {
            	logger.error("Failed to unregister d2dserver");
            }else
            {           	
            	// The key is first set on the existing context object, and then the context is
            	// replaced with the saved row, which already carries the same key.
            	ServiceContext.getInstance().getLocalServer().setAuthKey(encryptAuthKey);
            	ServiceUtils.setServerEnv(localServer);
            	ServiceContext.getInstance().setLocalServer(localServer);
            	
            	// NAT settings recorded at registration are dropped once this server is no longer
            	// managed.
            	if(ServiceUtils.isNatEnvironment())
				{
					Map<String,String> map = ServiceUtils.getServerConfig();
					map.remove("nat_ip");
					map.remove("nat_port");
					ServiceUtils.updateServerConfig(map);					
				}	            
            }		
            
            return ret;
		}
		catch (ServiceException e) {
			throw e;
		}
		catch (Exception e) {
			logger.error("failed unRegisterD2DServer ",e);
			return -1;
		}
    }

	public int authD2DServer(String serverUUID, String authKey)
    {
	    return 0;
    }

	
	/**
	 * If the caller's auth key matches the stored key, only the UUID, name and WSDL are replaced;
	 * the type and the key stay as they are. Without a match, the update goes ahead only with the
	 * force flag, and it then also adopts the caller's managed server type and auth key. In both
	 * branches ServiceContext is updated before the database write.
	 */
	public int updateSelfInfoToRemoteD2DServer(D2DServerRegistrationInfo d2dServerRegistrationInfo) throws ServiceException 
	{
		D2DServer localServer = getLocalD2DServer();
		String serverUUID = d2dServerRegistrationInfo.getServerUUID();
		String serverName = d2dServerRegistrationInfo.getServerName();
		String serverWSDL = d2dServerRegistrationInfo.getServerWSDL();
		boolean isForce = d2dServerRegistrationInfo.isForce();
		try
        {
	        String authKey = d2dServerRegistrationInfo.getAuthKey();
	        if(authKey.equals(localServer.getAuthKey()))
	        {
	        	localServer.setManagedServerUUID(serverUUID);	        	
	        	localServer.setManagedServerName(serverName);
	        	localServer.setManagedServerWSDL(serverWSDL);
	        	ServiceContext.getInstance().setLocalServer(localServer);
	        	return serverDAO.update(localServer);
	        }
	        if(!isForce)
	        {
	        	throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Managed_By_Others);   		
	        }else
	        {
	        	localServer.setManagedServerName(serverName);	        	
	        	localServer.setManagedServerWSDL(serverWSDL);
	        	localServer.setManagedServerUUID(serverUUID);
	        	localServer.setManagedServerType(d2dServerRegistrationInfo.getManagedServerType());
	        	localServer.setAuthKey(authKey);
        		ServiceContext.getInstance().setLocalServer(localServer);
	        	return serverDAO.update(localServer);
	        }
        }
        catch (SQLException e)
        {
	        throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
        }
	}

	/**
	 * Looks up a server row by the caller's auth key. No match means the caller is not managed
	 * here. The protocol and port are parsed from the supplied WSDL and saved together with the
	 * new name and UUID.
	 */
	public int updateSelfInfoToCenterD2DServer(D2DServerRegistrationInfo d2dServerRegistrationInfo)
	    throws ServiceException
    {
		String serverUUID = d2dServerRegistrationInfo.getServerUUID();
		String serverName = d2dServerRegistrationInfo.getServerName();
		String serverWSDL = d2dServerRegistrationInfo.getServerWSDL();	
		String authKey = d2dServerRegistrationInfo.getAuthKey();
		
		try
        {
			D2DServer server = serverDAO.findD2DServerByKey(authKey);
			if(server == null)
			{
				throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Not_Managed_By_Me,serverName);
			}				
			else
			{
				String protocol = ServiceUtils.getProtocolFromWSDL(serverWSDL);    			
				int port = ServiceUtils.getPortFromWSDL(serverWSDL);
				server.setProtocol(protocol);
				server.setPort(port);
				server.setServerName(serverName);    				
				server.setUuid(serverUUID);
				
				logger.info("updateSelfInfoToCenterD2DServer");
				return serverDAO.update(server);
			}
        }
        catch (SQLException e)
        {
	        throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
        }
    }

	/**
	 * Catches every exception and returns null. registerD2DServer and validateD2DServer skip their
	 * work when they get null.
	 */
	private D2DServer getLocalD2DServer()
    {
		try
        {
	        return serverDAO.getLocalD2DServer();
        }
        catch (Exception e)
        {
	        logger.error("Failed to get local d2d server",e);
	        return null;
        }
    }
	
	/**
	 * Uses the same more-than-one-row rule as validateD2DServer.
	 */
	private boolean isManageOtherServer()
	{
		return serverDAO.getD2DServerList().size() > 1;
	}
	
	/**
	 * True only when a managed UUID is set and differs from the given one. An unmanaged server
	 * returns false for any uuid.
	 */
	public boolean isManagedByOtherServer(String uuid)
	throws Exception
	{
		D2DServer localServer = serverDAO.getLocalD2DServer();
		if(!StringUtil.isEmptyOrNull(localServer.getManagedServerUUID()))
		{
			if(!uuid.equals(localServer.getManagedServerUUID()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns 0 when no manager is recorded and 0 after a successful release. Returns -1 when
	 * resetting the row fails or when any exception is thrown. When isManagedByOolong holds, the
	 * local row is reset first; then backup jobs that go to an RPS are deleted, and every node is
	 * re-registered to this server itself.
	 */
	public int releaseD2DServer()
    {
		try
		{
			D2DServer localServer = serverDAO.getLocalD2DServer();
			if(localServer.getManagedServerUUID() == null || localServer.getManagedServerUUID().equals(""))
			{
				return 0;
			}
			if(ServiceUtils.isManagedByOolong(localServer))
			{
				if(updateLocalD2DServer(localServer) != 0)
				{
					return -1;
				}
				deleteJobBackupToRPS();
				TargetMachineDAO dao = new TargetMachineDAO();
				List<TargetMachineInfo> machineList = dao.getTargetMachineList();
				D2DServerMgrInfo mgrServerInfo = new D2DServerMgrInfo();
				mgrServerInfo.setServerName(localServer.getServerName());
				mgrServerInfo.setServerUUID(localServer.getUuid());
				// Passing this server's own name and UUID points the nodes back at this server.
				// The tool's output is not printed, because printErrorLog is false.
				updateManagementInfoInNode(machineList,mgrServerInfo,false);
				
				if(ServiceUtils.isNatEnvironment())
				{
					Map<String,String> map = ServiceUtils.getServerConfig();
					map.remove("nat_ip");
					map.remove("nat_port");
					ServiceUtils.updateServerConfig(map);					
				}				
			}
			else
			{
				if(updateLocalD2DServer(localServer) != 0)
				{
					return -1;
				}
			}		
		}
		catch (Exception e)
		{
			logger.error("Failed to releaseD2DServer",e);
			return -1;
		}
		return 0;
    }

	
	/**
	 * Empty strings, not null, mark the server as unmanaged. Returns -1 without saving if
	 * encryption fails, and -1 if the database update throws. ServiceContext and the environment
	 * are updated only after the save.
	 */
	private int updateLocalD2DServer(D2DServer localServer)
    {
		localServer.setManagedServerName("");
		localServer.setManagedServerType(0);
		localServer.setManagedServerUUID("");
		localServer.setManagedServerWSDL("");
		localServer.setManagedServerURL("");
		localServer.setJobInfoSyncMethod(0);
		NativeFacade nativeFacade = new NativeFacadeImpl();
		
		try
		{
			String authKey = nativeFacade.encrypt(UUID.randomUUID().toString());
			localServer.setAuthKey(authKey);
		}
		catch (ServiceException e)
		{
			logger.error("Failed to encrypt key",e);
			return -1;
		}
		try
		{
			serverDAO.update(localServer);
		}
		catch (SQLException e)
		{
			logger.error("Failed to update d2d server");
			return -1;
		}
		ServiceContext.getInstance().setLocalServer(localServer);
		ServiceUtils.setServerEnv(localServer);
		return 0;
    }

	/**
	 * Matching jobs are collected first and deleted in a separate pass, so no deletion happens
	 * while the fetched list is being iterated. A failed delete is logged and the remaining jobs
	 * are still processed.
	 */
	private void deleteJobBackupToRPS()
	{
		List<JobScript> jobList = ConfigurationService.getInstance().getJobScriptList();
		if(jobList != null)
		{
			List<JobScript> jobListBackupToRPS = new ArrayList<JobScript>();
			for(JobScript jobScript : jobList)
			{
				if(ServiceUtils.isBackupJob(jobScript.getJobType()))
				{
					// The cast relies on every job whose type passes isBackupJob being a
					// BackupConfiguration.
					BackupConfiguration backupConfiguration = (BackupConfiguration)jobScript;
					if(backupConfiguration.isBackupToRps())
					{
						jobListBackupToRPS.add(jobScript);
					}
				}
			}
			
			for(JobScript jobScript : jobListBackupToRPS)
			{
				boolean ret = ConfigurationService.getInstance().deleteJobScriptByName(jobScript.getJobName());
				if(ret)
				{
					logger.info("delete job which backup to rps successfully. Job Name: " + jobScript.getJobName());
				}else
				{
					logger.error("Failed to delete job which backup to rps. Job Name: " + jobScript.getJobName());
				}
					
			}
		}
	}
	
	/**
	 * Processes nodes in batches of 50. It starts one thread per node and waits on a latch until
	 * the whole batch finishes before starting the next. Example: 120 nodes give ceil(120/50) = 3
	 * batches, covering 0-50, 50-100 and 100-120. An interrupted wait is logged, and the next
	 * batch starts anyway.
	 */
	private void updateManagementInfoInNode(List<TargetMachineInfo> machineList,D2DServerMgrInfo mgrServerInfo, boolean printErrorLog) {
		if (machineList != null && machineList.size() > 0) 
		{
			logger.info("update management info start");
			int totalSize = machineList.size();
			int count = 50;
			for (int i = 0; i < Math.ceil((double) totalSize / count); i++) 
			{
				// The end index is capped at totalSize, so the last, partial batch stays inside
				// the list. In the 120-node example the third batch ends at 120, not 150.
				List<TargetMachineInfo> updateList = machineList
				.subList(
						i * count,
						i * count
						+ count > totalSize ? totalSize
						: i * count + count);
				// The latch count equals the batch size, and each thread counts down exactly once.
				CountDownLatch threadSignal = new CountDownLatch(
						updateList.size());
				for (TargetMachineInfo machine : updateList) 
				{
					logger.info("updateManagementInfoInNode "+machine.getName());
					Thread thread = new UpdateManagementInfoThread(threadSignal,machine,mgrServerInfo,printErrorLog);
					thread.start();
				}
				try
				{
					threadSignal.await();
				}
				catch (InterruptedException e)
				{
					logger.error(e);
				}
			}
			logger.info("update management info finish");
		}
	}
	
	/**
	 * Runs d2dreg for one node with the manager's name and UUID, then signals the shared latch.
	 */
	public class UpdateManagementInfoThread extends Thread
	{
		private TargetMachineInfo node;
		private CountDownLatch threadsSignal;
		private boolean printErrorLog;
		private D2DServerMgrInfo mgrServerInfo;
		public UpdateManagementInfoThread(CountDownLatch threadSignal,TargetMachineInfo node,D2DServerMgrInfo mgrServerInfo,boolean printErrorLog)
		{
			this.threadsSignal = threadSignal;
			this.node = node;
			this.printErrorLog = printErrorLog;
			this.mgrServerInfo = mgrServerInfo;
		}
		
		public void run() 
		{
			try 
			{
				// The command is one string, which Runtime.exec splits on whitespace into the
				// program and its arguments.
				Process p = Runtime
						.getRuntime()
						.exec(ServiceContext.getInstance().getHomePath()
								+ File.separator + "bin" + File.separator
								+ "d2dreg --updateRegInfoForNode=" + node.getName()+" --servername="+mgrServerInfo.getServerName()+" --serveruuid="+mgrServerInfo.getServerUUID());
				// Closing stdin tells the child process that no input will come.
				p.getOutputStream().close();
				final InputStream errorStream = p.getErrorStream();
				// The error stream is drained on its own thread while stdout is read here, so
				// neither pipe can fill up and stall the child process.
				Thread errorDrainer = new Thread()
				{
					public void run()
					{
						try
						{
							ServiceUtils.discard(errorStream);
						}
						catch (IOException e)
						{
							logger.debug("Failed to read error stream", e);
						}
					}
				};
				errorDrainer.start();
				List<String> lines = new ArrayList<String>();
				BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				try
				{
					String line = null;
					while((line = reader.readLine()) != null)
					{
						lines.add(line);
					}
				}
				finally
				{
					reader.close();
				}
				// waitFor runs after stdout reaches end of stream. Joining the drainer ensures the
				// error stream is fully consumed before the result is used.
				int ret = p.waitFor();
				errorDrainer.join();
				logger.debug("UpdateManagementInfoThread return "+ret);
				// Captured stdout goes to the console only when the caller asked for error output
				// and the tool exited with a nonzero code.
				if(printErrorLog && ret != 0)
				{
					if(reader != null)
					{
						
						for(String output : lines)
						{
							System.out.println(output);
						}
					}
				}
				threadsSignal.countDown();
			} 
			catch (Throwable e) 
			{
				// Catching Throwable and counting down here, as well as on the success path, keeps
				// updateManagementInfoInNode from waiting forever on a failed node.
				logger.error("Failed to update management info for node:"+node.getName(),e);
				threadsSignal.countDown();
			}
		}
	}
	
	/**
	 * Maps the first connection error code to a localized message and prints it together with the
	 * node name. A code of 0, or any code not listed, prints nothing.
	 */
	@SuppressWarnings("unused")
	private void printErrorLog(NodeConnectionInfo connectionInfo, String nodename)
	{
		if(connectionInfo.getErrCode1()!=0)
		{
			int errorCode = connectionInfo.getErrCode1();
			String mesg = "";
			switch(errorCode)
			{
			  case(1):
			  case(3):
			  case(9):
				  mesg = WebServiceMessages.getResource("failedToConnectNodeWrongNetwork");
			      break;
			  case(2):
				  mesg = WebServiceMessages.getResource("failedToConnectNodeWrongCrentails");
			      break;
			  case(22):
				  mesg = WebServiceMessages.getResource("failedToConnectNodeWrongSSHKey");
				  break;
			  case(40):
				  mesg = WebServiceMessages.getResource("failedToConnectNodeNotRootUser");
				  break;
			  case(41):
				  mesg = WebServiceMessages.getResource("failedToConnectNodeInvalidRootPasswd");
				  break;
			  case(42):
				  mesg = WebServiceMessages.getResource("failedToConnectNodePwdExpired");
				  break;
			  case(100):
				  mesg = WebServiceMessages.getResource("failedToConnectNodeUndefinedReason");
				  break;
			  default:
				  break;
			}
			
			if(!mesg.equals(""))
			{
				System.out.println(WebServiceMessages.getResource("failedToUpdateRegInfoForNode",nodename,mesg));
			}
		}
	}
	
	/**
	 * Refuses if any manager name is already recorded; the error depends on whether the managed
	 * server type is 0. It also refuses if this server manages others. Result codes 0 and 2 from
	 * synchronizeDataToUDP count as success, and any other non-null result throws. A null result
	 * is returned without updating the local row.
	 */
	public SyncDataResult registerToUDP(ServerInfo udpInfo) throws ServiceException
    {
		SyncData syncData = new SyncData();
		
		D2DServer localServer = getLocalD2DServer();
		if(!StringUtil.isEmptyOrNull(localServer.getManagedServerName()))
		{
			if(localServer.getManagedServerType() == 0)
    		{
				throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Managed_By_Others);
    		}
    		else 
    		{
    			throw new ServiceException(FlashServiceErrorCode.Sync_Data_UDP_Managed_By_Other_UDP);
    		}	
		}		
		
		if(isManageOtherServer())
		{
			throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Has_Managed_Others);
		}
		
		ServerCloudInfo serverCloudInfo = CommonService.getInstance().getServerCloudInfo();
        // When cloud info is available, the private IP is sent as this server's name.
        if (serverCloudInfo != null)
        	localServer.setServerName(serverCloudInfo.getPrivateIP());
        
        final D2DServerInfo d2dServerInfo = CommonService.getInstance().getD2DServerInfoModel();
        final ServerInfo backupServer = this.convertToServerInfo(localServer);
        backupServer.setDescription(d2dServerInfo.getOsVersion());
        syncData.setBackupServer(backupServer);
		VersionInfo versionInfo = CommonService.getInstance().getVersionInfo();
		syncData.setVersionInfo(versionInfo);
		
		TargetMachineDAO tmDAO = new TargetMachineDAO();
		List<BackupTarget> nodeList = tmDAO.getTargetMachineListWithExcludeVolumeInfo();
		List<TargetMachineInfo> syncNodeList = null;
		List<TargetMachineInfo> nonDefaultSSHPortNodeList = null;
		List<TargetMachineInfo> excludeVolumeNodeList = null;
		List<TargetMachineInfo> nonRootNodeList = null;
		JobScriptDAO jsDAO = new JobScriptDAO();
		List<BackupConfiguration> jobList = null;
		List<BackupConfiguration> syncList = null;
		List<BackupConfiguration> jsListNotSupport = null;
		if(nodeList != null && nodeList.size() > 0)
		{
			// Passwords are decrypted in place before filtering, so the nodes in syncData carry
			// decrypted passwords. A failed decryption leaves null.
			decryptPasswordForNodeList(nodeList);
			syncNodeList = new ArrayList<TargetMachineInfo>();			
			nonRootNodeList = new ArrayList<TargetMachineInfo>();
			nonDefaultSSHPortNodeList = new ArrayList<TargetMachineInfo>();
			excludeVolumeNodeList = new ArrayList<TargetMachineInfo>();
			filterNodeList(nodeList,syncNodeList,nonRootNodeList, nonDefaultSSHPortNodeList, excludeVolumeNodeList);
			// A node whose user contains a tab, or whose name contains a colon, stops the
			// registration before anything is sent.
			if(nonRootNodeList.size() > 0)
			{
				throw new ServiceException(FlashServiceErrorCode.Sync_Data_Node_Not_Support_Non_Root);
			}
			if(nonDefaultSSHPortNodeList.size() > 0)
			{
				throw new ServiceException(FlashServiceErrorCode.Sync_Data_Node_Not_Support_Non_Default_SSH_Port);
			}
			syncData.setNodeList(syncNodeList);
			// Jobs are read only when at least one node exists. With no nodes, syncData carries
			// neither nodes nor jobs.
			List<JobScript> jsList = jsDAO.getBackupJobScriptList();
			if(jsList != null && jsList.size() > 0)
			{
				JobQueueDAO jqDAO = new JobQueueDAO();
				jobList = jqDAO.getBackupConfigurationList(jsList);
				syncList = new ArrayList<BackupConfiguration>();
				jsListNotSupport = new ArrayList<BackupConfiguration>();
				filterJobList(jobList,syncList,jsListNotSupport);	
				if(syncList.size() > 0)
				{
					// Exclude-volume nodes stay in the synced node list but are removed from each
					// synced job's other targets.
					filterExcludeVolumeNodeForJob(syncList,excludeVolumeNodeList);
					decryptPasswordForJobList(syncList);
					syncData.setJobList(syncList);
				}
			}					
		}
		SyncDataResult syncResult = SynchronizeService.getInstance().synchronizeDataToUDP(udpInfo,syncData);		
		if(syncResult != null)
		{
			int result = syncResult.getResult();
			if(result == 0 || result == 2)
			{
				localServer.setManagedServerName(udpInfo.getName());
				localServer.setManagedServerUUID(udpInfo.getUuid());				
				localServer.setManagedServerType(1);
				localServer.setManagedServerWSDL(ServiceUtils.getUDPServerWSDL(udpInfo));
				String managedServerUrl = syncResult.getManagedServerUrl();
				localServer.setManagedServerURL(managedServerUrl);
				// When the returned URL is present, its host overrides the UDP name set just
				// above.
				if(managedServerUrl != null)
					localServer.setManagedServerName(ServiceUtils.getHostnameFromWSDL(managedServerUrl));
				
				//Add sync result for unsupported nodes
				this.addSyncDataResultForNode(nonRootNodeList, FlashServiceErrorCode.Sync_Data_Node_Not_Support_Non_Root, syncResult,1);
				this.addSyncDataResultForNode(nonDefaultSSHPortNodeList, FlashServiceErrorCode.Sync_Data_Node_Not_Support_Non_Default_SSH_Port, syncResult,1);
				// Exclude-volume nodes get item result 2 rather than 1, because they were still
				// included in the node list that was sent.
				this.addSyncDataResultForNode(excludeVolumeNodeList, FlashServiceErrorCode.Sync_Data_Node_Not_Support_Exclude_Volume, syncResult,2);
				
				//Add sync result for job 
				if(jsListNotSupport != null && jsListNotSupport.size() > 0)
				{
					// Each unsupported job gets an item with result 1. The items are appended to
					// any job items the result already holds.
					List<SyncDataResultItemForJob> resultItemForNotSupport = new ArrayList<SyncDataResultItemForJob>();
					for(BackupConfiguration bc : jsListNotSupport)
					{
						SyncDataResultItemForJob itemForJob = new SyncDataResultItemForJob();
						itemForJob.setErrorCode(FlashServiceErrorCode.Sync_Data_Policy_Not_SUPPORT_In_UDP);
						itemForJob.setItemResult(1);
						itemForJob.setJobName(bc.getJobName());
						resultItemForNotSupport.add(itemForJob);
					}
					if(syncResult.getSyncDataResultItemsForJob() == null)
					{
						syncResult.setSyncDataResultItemsForJob(resultItemForNotSupport);
					}else
					{
						syncResult.getSyncDataResultItemsForJob().addAll(resultItemForNotSupport);
					}
				}
				
				// ServiceContext and the environment are updated before the nodes are
				// re-registered and the data is written.
				ServiceContext.getInstance().setLocalServer(localServer);
				ServiceUtils.setServerEnv(localServer);
				SynchronizeService.getInstance().resetSyncFlag();
				
				D2DServerMgrInfo mgrServerInfo = new D2DServerMgrInfo();
				mgrServerInfo.setServerName(udpInfo.getName());
				mgrServerInfo.setServerUUID(udpInfo.getUuid());
				// Unlike releaseD2DServer, d2dreg output is printed here when the tool fails for a
				// node.
				updateManagementInfoInNode(syncNodeList,mgrServerInfo,true);
				// Saves the new manager and the sync outcome for jobs and nodes in one DAO call,
				// after the nodes have been updated.
				tmDAO.updateDataAfterSync(localServer, syncList, jsListNotSupport,nodeList,nonRootNodeList,nonDefaultSSHPortNodeList, excludeVolumeNodeList);				
			}
			else
			{
				throw new ServiceException(FlashServiceErrorCode.Sync_Data_Server_Exist_In_UDP);
			}
		}
	    return syncResult;
    }
	
	/**
	 * Does nothing for a null or empty list. Otherwise it adds one item per node and creates the
	 * node item list if the result has none.
	 */
	private void addSyncDataResultForNode(List<TargetMachineInfo> nodeList,String errorCode,SyncDataResult syncResult,int result)
	{
		if(nodeList != null && nodeList.size() > 0)
		{
			List<SyncDataResultItemForNode> resultItem = new ArrayList<SyncDataResultItemForNode>();
			for(TargetMachineInfo tm : nodeList)
			{
				SyncDataResultItemForNode itemForNode = new SyncDataResultItemForNode();
				itemForNode.setErrorCode(errorCode);
				itemForNode.setItemResult(result);
				itemForNode.setNodeName(tm.getName());
				resultItem.add(itemForNode);
			}
			
			if(syncResult.getSyncDataResultItemsForNode() == null)
			{
				syncResult.setSyncDataResultItemsForNode(resultItem);
			}else
			{
				syncResult.getSyncDataResultItemsForNode().addAll(resultItem);
			}			
		}		
	}
	
	/**
	 * Only jobs with schedule type 5 are synced; all others go to the unsupported list. Synced
	 * jobs are changed in place: weekly start times are rounded, end times are rounded only for
	 * enabled schedules, and location type 6 is rewritten to 2.
	 */
	private void filterJobList(List<BackupConfiguration> allList,List<BackupConfiguration> syncList, List<BackupConfiguration> notSupportList)
	{
		for(BackupConfiguration js : allList)
		{
			if(js.getScheduleType() == 5)
			{
 				if(js.getWeeklySchedule() != null && js.getWeeklySchedule().getScheduleList() != null)
 				{
 					for(BackupSchedule bSchedule : js.getWeeklySchedule().getScheduleList())
 					{    						
 						changeD2DTime(bSchedule.getStartTime());
	    				if(bSchedule.isEnabled())
	    				{
	    					changeD2DTime(bSchedule.getEndTime());
	    				}
 					}
 				}
				if(js.getBackupLocationInfo().getType() == 6)
				{
					js.getBackupLocationInfo().setType(2);
				}
				syncList.add(js);
			}
			else
			{
				notSupportList.add(js);
			}
		}
	}
	
	private void filterExcludeVolumeNodeForJob(List<BackupConfiguration> syncList,List<TargetMachineInfo> excludeVolumeNodeList)
	{
		if(excludeVolumeNodeList.size() == 0)
		{
			return;
		}
		for(BackupConfiguration bc : syncList)
		{
			List<BackupTarget> btList = new ArrayList<BackupTarget>();
			for(BackupTarget bt : bc.getOtherTargets())
			{
				if(!isExcludeVolume(bt,excludeVolumeNodeList))
				{
					btList.add(bt);
				}
			}
			bc.setOtherTargets(btList);
		}
	}
	
	private boolean isExcludeVolume(BackupTarget bt,List<TargetMachineInfo> excludeVolumeNodeList)
	{
		for(TargetMachineInfo tm : excludeVolumeNodeList)
		{
			if(tm.getName().equalsIgnoreCase(bt.getName()))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Rounds the minute down to a multiple of 15 and leaves exact multiples alone. For example, 7
	 * becomes 0, 22 becomes 15, 44 becomes 30, 50 becomes 45, and 15, 30 and 45 stay as they are.
	 */
	private void changeD2DTime(D2DTime time)
	{
		int minute = time.getMinute();
		if(minute > 0 && minute < 15)
		{
			minute = 0;
		}else if(minute > 15 && minute < 30)
		{
			minute = 15;
		}else if(minute > 30 && minute < 45)
		{
			minute = 30;
		}else if(minute > 45)
		{
			minute = 45;
		}
		time.setMinute(minute);
	}
	
	/**
	 * A user containing a tab sends the node to notSupportList. Otherwise, a colon in the name
	 * sends it to nonDefaultSSHPortNodeList. All remaining nodes are synced, and those with
	 * exclude volumes are also added to excludeVolumeNodeList. A node in either of the first two
	 * lists is never synced.
	 */
	private void filterNodeList(List<BackupTarget> allList,List<TargetMachineInfo> syncList, List<TargetMachineInfo> notSupportList,
			List<TargetMachineInfo> nonDefaultSSHPortNodeList, List<TargetMachineInfo> excludeVolumeNodeList)
	{
		for(BackupTarget tm : allList)
		{
			if(!tm.getUser().contains("\t"))
			{
				if(tm.getName().contains(":"))
				{
					nonDefaultSSHPortNodeList.add(tm);
				}
				else
				{
					if(tm.getExcludeVolumes() != null && tm.getExcludeVolumes().size() > 0)
					{
						excludeVolumeNodeList.add(tm);
						syncList.add(tm);
					}
					else
					{
						syncList.add(tm);
					}					
				}
			}
			else
			{
				notSupportList.add(tm);
			}
		}
	}
	
	/**
	 * Overwrites each password with its decrypted form, or with null if decryption fails.
	 */
	private void decryptPasswordForNodeList(List<BackupTarget> nodeList)
	{
		for(TargetMachineInfo info : nodeList)
		{
			info.setPassword(this.getDecryptStr(info.getPassword()));
		}
	}
	
	/**
	 * Only non-empty passwords are decrypted, so empty values pass through unchanged.
	 */
	private void decryptPasswordForJobList(List<BackupConfiguration> jobList)
	{
		for(BackupConfiguration bc : jobList)
		{
			if(!StringUtil.isEmptyOrNull(bc.getBackupLocationInfo().getBackupDestPasswd()))
			{
				bc.getBackupLocationInfo().setBackupDestPasswd(getDecryptStr(bc.getBackupLocationInfo().getBackupDestPasswd()));
			}
			
			if(!StringUtil.isEmptyOrNull(bc.getEncryptPasswd()))
			{
				bc.setEncryptPasswd(this.getDecryptStr(bc.getEncryptPasswd()));
			}
		}
	}
	
	/**
	 * Returns null on failure instead of throwing, and logs the exception at info level.
	 */
	private String getDecryptStr(String str)
	{
		try
        {
	        return getNativeFacade().decrypt(str);
        }
        catch (ServiceException e)
        {
        	logger.info("decrypt string failed:"+e);
        	return null;
        }
	}
	
	/**
	 * Copies the id, name, port, protocol, local flag, auth key and UUID into a new ServerInfo.
	 * registerToUDP uses it to describe this server in the sync data.
	 */
	public ServerInfo convertToServerInfo(D2DServer server)
	{
		ServerInfo serverInfo = new ServerInfo();
		serverInfo.setId(server.getId());
		serverInfo.setName(server.getServerName());
		serverInfo.setPort(server.getPort());
		serverInfo.setProtocol(server.getProtocol());
		serverInfo.setLocal(server.isLocal());
		serverInfo.setAuthKey(server.getAuthKey());
		serverInfo.setUuid(server.getUuid());
		return serverInfo;
	}
}
