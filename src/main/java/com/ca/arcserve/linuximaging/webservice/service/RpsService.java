/*
 * Connects this Linux backup server to a recovery point server (RPS) through the IRPSService4D2D
 * endpoint that ServiceUtils builds from the server's credentials. Several public methods first
 * resolve a datastore by UUID or display name, check its running state, and copy its share path,
 * credentials and compression level into the caller's BackupLocationInfo, which they change in
 * place. Other methods register or unregister Linux nodes with an RPS policy, submit backup and
 * restore jobs, report finished jobs as job events, fetch a policy's encryption password and
 * register an AR proxy. The shared instance holds no mutable state; local endpoint details such as
 * port, protocol and auth key come from ServiceContext's local server.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.listener.service.event.FlashEvent;
import com.ca.arcflash.listener.service.event.JobEvent;
import com.ca.arcflash.listener.service.event.JobEventArg;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.rps.webservice.job.LinuxBackupJobArg;
import com.ca.arcflash.rps.webservice.job.LinuxBaseJobArg;
import com.ca.arcflash.rps.webservice.job.LinuxJobMonitor;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.job.rps.ArRroxyRegArg;
import com.ca.arcserve.linuximaging.webservice.DAO.bean.D2DServer;
import com.ca.arcserve.linuximaging.webservice.FlashServiceErrorCode;
import com.ca.arcserve.linuximaging.webservice.data.ARTarget;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupTarget;
import com.ca.arcserve.linuximaging.webservice.data.backup.DataStoreInfo;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncJobMonitor;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;
import com.ca.arcserve.linuximaging.webservice.util.WebServiceMessages;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RpsService
{
    private static final Logger logger = Logger.getLogger(RpsService.class);

    /**
     * Created eagerly when the class loads; with the private constructor this is the only instance
     * getInstance hands out.
     */
    private static final RpsService instance = new RpsService();

    private RpsService()
    {
    }

    public static RpsService getInstance()
    {
        return instance;
    }

    /**
     * Resolves the datastore, fills locationInfo with its share path and credentials, then
     * registers each source node with the policy rpsPolicyUUID. A null sourceNodeList stops after
     * the datastore step, so nothing is registered. An empty list still calls the RPS, with an
     * empty node list. A non-zero result from RegisterD2DListToPolicy becomes
     * Common_Error_Register_To_Rps_Failed. Datastore lookup failures surface as
     * Common_Error_DataStore_Not_Exist.
     */
    public void registerNodeToRps(
            BackupLocationInfo locationInfo,
            List<BackupTarget> sourceNodeList,
            String rpsPolicyUUID,
            boolean needDecrypt) throws ServiceException
    {
        IRPSService4D2D rpsService = ServiceUtils.getRPSServiceWithCredential(locationInfo.getServerInfo(), needDecrypt);
        DataStoreSettingInfo ds = this.getDataStoreSettingFromRps(rpsService, locationInfo.getDataStoreInfo());

        if (ds == null)
        {
            throw new ServiceException(FlashServiceErrorCode.Common_Error_DataStore_Not_Exist, locationInfo.getDataStoreInfo().getName());
        }

        // Must run before the loop, because the backup destination built below reads the share
        // path this call writes into the datastore info.
        setDataStoreInfoToBackupLocation(locationInfo, ds);

        if (null != sourceNodeList)
        {
            List<RegisterNodeInfo> nodeList = new ArrayList<RegisterNodeInfo>();
            StringBuffer sb = new StringBuffer();
            for (BackupTarget bt : sourceNodeList)
            {
                RegisterNodeInfo nodeInfo = new RegisterNodeInfo();
                // Any port suffix is dropped from the target name. When the target has no UUID,
                // the bare name doubles as the client id, the same fallback
                // unRegisterNodeListToRps applies when it removes nodes.
                String nodeName = ServiceUtils.getNodeNameWithoutPort(bt.getName());
                nodeInfo.setNodeName(nodeName);
                nodeInfo.setClientUUID(bt.getUUID() == null ? nodeName : bt.getUUID());

                // Port, protocol, login key and SID all describe this local server, not the source
                // node, so every node in the list carries the same values. The protocol gets a
                // trailing colon, so for example http becomes http:.
                nodeInfo.setPort(new Long(ServiceContext.getInstance().getLocalServer().getPort()));
                nodeInfo.setProtocol(ServiceContext.getInstance().getLocalServer().getProtocol() + ":");
                nodeInfo.setLoginUUID(ServiceContext.getInstance().getLocalServer().getAuthKey());
                nodeInfo.setD2dSID(ServiceContext.getInstance().getLocalServer().getUuid());
                // Destination is the share path, a backslash, the node name and the client id in
                // brackets. For example, share "\\rps01\ds1", node "web01" and UUID "abc" give
                // "\\rps01\ds1\web01[abc]".
                nodeInfo.setBackupDestination(locationInfo.getDataStoreInfo().getSharePath() + "\\" + nodeName + "[" + nodeInfo.getClientUUID()
                        + "]");
                nodeInfo.setLinuxNode(true);

                // The IP list is that of this machine and is repeated unchanged for each node.
                nodeInfo.setIpList(CommonUtil.getLocalMachineIpList());

                nodeList.add(nodeInfo);
                // Builds a debug trace of name,uuid; pairs. For example, web01 with UUID abc and
                // web02 without one give web01,abc;web02,web02;.
                sb.append(nodeInfo.getNodeName()).append(",").append(nodeInfo.getClientUUID()).append(";");
            }

            logger.debug("registerNodeToRps nodeList: " + sb.toString());

            // All nodes go to the RPS in one call, and any non-zero status is treated as failure.
            int ret = (int) rpsService.RegisterD2DListToPolicy(nodeList, rpsPolicyUUID);
            if (ret != 0)
            {
                throw new ServiceException(FlashServiceErrorCode.Common_Error_Register_To_Rps_Failed);
            }
        }
    }

    // Load datastore from RPS by uuid or name and set the important info into the backup
    // location
    public void loadDataStoreInfoFromRps(BackupLocationInfo locationInfo, boolean needDecrypt) throws ServiceException
    {
        // Delegates with the status check turned on. A blocked or stopped datastore then raises an
        // exception, while a restore-only datastore is accepted.
        loadDataStoreInfoFromRps(locationInfo, needDecrypt, true);
    }

    // Load datastore from RPS by uuid or name and set the important info into the backup
    // location
    public void loadDataStoreInfoFromRps(BackupLocationInfo locationInfo, boolean needDecrypt, boolean needCheckDataStoreStatus)
            throws ServiceException
    {

        IRPSService4D2D rpsService = ServiceUtils.getRPSServiceWithCredential(locationInfo.getServerInfo(), needDecrypt);

        // The lookup comes before the status check because, when only the name is known, it writes
        // the resolved UUID back into the datastore info, and the status check queries by that
        // UUID.
        DataStoreSettingInfo ds = getDataStoreSettingFromRps(rpsService, locationInfo.getDataStoreInfo());
        if (needCheckDataStoreStatus)
        {
            checkRpsDatastoreStatusForRestore(rpsService, locationInfo.getDataStoreInfo());
        }
        // Reached only if the lookup and the optional check did not throw. A rejected datastore
        // therefore leaves the share path and credentials in locationInfo unchanged, though a name
        // lookup may already have set its UUID.
        setDataStoreInfoToBackupLocation(locationInfo, ds);
    }

    /**
     * Works like the loading path above but applies the backup check, which also refuses a
     * restore-only datastore.
     */
    public void loadDataStoreInfoFromRpsForBackup(BackupLocationInfo locationInfo, boolean needDecrypt) throws ServiceException
    {
        IRPSService4D2D rpsService = ServiceUtils.getRPSServiceWithCredential(locationInfo.getServerInfo(), needDecrypt);
        DataStoreSettingInfo ds = getDataStoreSettingFromRps(rpsService, locationInfo.getDataStoreInfo());
        checkRpsDatastoreStatusForBackup(rpsService, locationInfo.getDataStoreInfo());
        setDataStoreInfoToBackupLocation(locationInfo, ds);
    }

    /**
     * Finds the datastore setting first by UUID and then, if that found nothing, by
     * case-insensitive display name among all datastores the RPS returns for a null id. A name
     * match writes the datastore's internal name back into ds as its UUID, so callers see ds
     * changed. Exceptions from the RPS and a final miss all surface as
     * Common_Error_DataStore_Not_Exist, so the method never returns null.
     */
    private DataStoreSettingInfo getDataStoreSettingFromRps(IRPSService4D2D rpsService, DataStoreInfo ds) throws ServiceException
    {
        DataStoreSettingInfo dataStoreSettingInfo = null;
        if (!StringUtil.isEmptyOrNull(ds.getUuid()))
        {
            try
            {
                DataStoreSettingInfo[] dsInfo = rpsService.getDataStoreInstance(ds.getUuid());
                if (dsInfo != null && dsInfo.length > 0)
                {
                    // Only the first entry is used when the RPS returns several for one UUID.
                    dataStoreSettingInfo = dsInfo[0];
                }
            }
            catch (Exception e)
            {
                logger.error("Failed to get datastore by uuid:" + ds.getName() + ":" + ds.getSharePath() + ":" + ds.getUuid() , e);
                throw new ServiceException(FlashServiceErrorCode.Common_Error_DataStore_Not_Exist, ds.getName());
            }
        }

        // Also reached when the UUID lookup returned null or an empty array, so a UUID the RPS no
        // longer knows can still be matched by name.
        if (dataStoreSettingInfo == null && !StringUtil.isEmptyOrNull(ds.getName()))
        {
            try
            {
                DataStoreSettingInfo[] dsInfo = rpsService.getDataStoreInstance(null);
                if (dsInfo != null)
                {
                    for (DataStoreSettingInfo dsSetting : dsInfo)
                    {
                        // The first match wins. Names that differ only in case, such as DS1 and
                        // ds1, count as the same datastore.
                        if (dsSetting.getDisplayName().equalsIgnoreCase(ds.getName()))
                        {
                            dataStoreSettingInfo = dsSetting;
                            ds.setUuid(dsSetting.getDatastore_name());
                            break;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                logger.error("Failed to get datastore by name:" + ds.getName() + ":" + ds.getSharePath() + ":" + ds.getUuid() , e);
                throw new ServiceException(FlashServiceErrorCode.Common_Error_DataStore_Not_Exist, ds.getName());
            }
        }
        if (dataStoreSettingInfo == null)
        {
            logger.error("Failed to find datastore by uuid or name. uuid: " + ds.getUuid() + " name: " + ds.getName());
            throw new ServiceException(FlashServiceErrorCode.Common_Error_DataStore_Not_Exist, ds.getName());
        }
        return dataStoreSettingInfo;
    }

    /**
     * Copies UUID, display name, share path and dedup flag from the RPS setting, then chooses
     * share credentials and compression level. It mirrors the final share path and credentials
     * into the location's backup destination fields. The share path set first may be replaced by
     * the UNC form below before anything reads it.
     */
    private void setDataStoreInfoToBackupLocation(BackupLocationInfo locationInfo, DataStoreSettingInfo ds) throws ServiceException
    {
        locationInfo.getDataStoreInfo().setUuid(ds.getDatastore_name());
        locationInfo.getDataStoreInfo().setName(ds.getDisplayName());
        locationInfo.getDataStoreInfo().setSharePath(ds.getDSCommSetting().getStoreSharedName());
        locationInfo.getDataStoreInfo().setEnableDedup((int) ds.getEnableGDD());

        // With no share user on the datastore, the share is accessed with the RPS server's own
        // user and password from locationInfo. Otherwise the datastore's user is used, and its
        // password is decrypted from the stored Windows-encrypted form.
        if (StringUtil.isEmptyOrNull(ds.getDSCommSetting().getUser()))
        {
            String sharePathName = ds.getDSCommSetting().getStoreSharedName();
            // convert to unc path unless running in cloud
            if (!ServiceContext.getInstance().isInCloud())
            {
                // Rebuilds the path as \\server\lastSegment. Share name D:\data\ds1 on server
                // rps01 gives \\rps01\ds1. A name with no backslash has lastIndexOf -1, so the
                // whole name is kept as the segment.
                locationInfo.getDataStoreInfo().setSharePath("\\\\" + locationInfo.getServerInfo().getName() + "\\" + sharePathName.substring(sharePathName.lastIndexOf("\\") + 1, sharePathName.length()));
            }
            locationInfo.getDataStoreInfo().setSharePathUsername(locationInfo.getServerInfo().getUser());
            locationInfo.getDataStoreInfo().setSharePathPassword(locationInfo.getServerInfo().getPassword());
        }
        else
        {
            locationInfo.getDataStoreInfo().setSharePathUsername(ds.getDSCommSetting().getUser());
            String rawString = EncryptionService.getInstance().decryptWindowsString(ds.getDSCommSetting().getPassword());
            locationInfo.getDataStoreInfo().setSharePathPassword(rawString);
        }

        // Set compression level and the backup destination
        switch ((int)ds.getEnableCompression())
        // 0 is no compression, 1 is compression enabled with the method below
        {
            case 0:
                locationInfo.getDataStoreInfo().setCompressLevel(0);
                locationInfo.setBackupDestLocation(locationInfo.getDataStoreInfo().getSharePath());
                locationInfo.setBackupDestUser(locationInfo.getDataStoreInfo().getSharePathUsername());
                locationInfo.setBackupDestPasswd(locationInfo.getDataStoreInfo().getSharePathPassword());
                break;
            case 1:
                // Compression method 1 maps to level 1 and method 9 to level 2. For example,
                // enableCompression 1 with method 9 stores compress level 2.
                switch (ds.getCompressionMethod())
                {
                    case 1:
                        locationInfo.getDataStoreInfo().setCompressLevel(1); // standard
                        // compression
                        locationInfo.setBackupDestLocation(locationInfo.getDataStoreInfo().getSharePath());
                        locationInfo.setBackupDestUser(locationInfo.getDataStoreInfo().getSharePathUsername());
                        locationInfo.setBackupDestPasswd(locationInfo.getDataStoreInfo().getSharePathPassword());
                        break;
                    case 9:
                        locationInfo.getDataStoreInfo().setCompressLevel(2); // max
                        // compression
                        locationInfo.setBackupDestLocation(locationInfo.getDataStoreInfo().getSharePath());
                        locationInfo.setBackupDestUser(locationInfo.getDataStoreInfo().getSharePathUsername());
                        locationInfo.setBackupDestPasswd(locationInfo.getDataStoreInfo().getSharePathPassword());
                        break;
                    // Any other method, and any enableCompression value besides 0 and 1 in the
                    // outer default, leaves the compress level as it was and only sets the
                    // destination fields.
                    default:
                    {
                        locationInfo.setBackupDestLocation(locationInfo.getDataStoreInfo().getSharePath());
                        locationInfo.setBackupDestUser(locationInfo.getDataStoreInfo().getSharePathUsername());
                        locationInfo.setBackupDestPasswd(locationInfo.getDataStoreInfo().getSharePathPassword());
                        break;
                    }
                }
                break;
            default:
            {
                locationInfo.setBackupDestLocation(locationInfo.getDataStoreInfo().getSharePath());
                locationInfo.setBackupDestUser(locationInfo.getDataStoreInfo().getSharePathUsername());
                locationInfo.setBackupDestPasswd(locationInfo.getDataStoreInfo().getSharePathPassword());
                break;
            }
        }
    }

    /**
     * Checks the RPS connection and datastore state, then submits one Linux backup job argument.
     * It describes the job, its policy and datastore, and the local server endpoint. A failed
     * check is written to the activity log under the target's UUID before the exception is
     * rethrown. The RPS submission result is returned to the caller as an int.
     */
    public int submitBackupToRps(BackupConfiguration jobScript) throws ServiceException
    {
        IRPSService4D2D rpsService = null;
        try
        {
            rpsService = this.checkRPSAndDatastoreStatus(jobScript);
        }
        catch (ServiceException e)
        {
            addActivityLog(jobScript, jobScript.getTarget().getUUID(), e);
            throw e;
        }

        List<LinuxBackupJobArg> jobList = new ArrayList<LinuxBackupJobArg>();
        LinuxBackupJobArg jobArg = new LinuxBackupJobArg();
        DataStoreInfo dataStoreInfo = jobScript.getBackupLocationInfo().getDataStoreInfo();

        jobArg.setJobuuid(jobScript.getUuid());
        jobArg.setPolicyUUID(jobScript.getRpsPolicyUUID());
        jobArg.setJobName(jobScript.getJobName());
        jobArg.setDataStoreName(dataStoreInfo.getName());
        // Name and UUID are read after the check because the datastore lookup inside it may have
        // just filled in the UUID.
        jobArg.setDataStoreUUID(dataStoreInfo.getUuid());
        jobArg.setJobType(jobScript.getJobType());
        jobArg.setAdvanceSessionType(jobScript.getSessionType());
        // The local server's host name is converted to an IP address before it is sent, together
        // with the port, protocol and auth key of the same local endpoint.
        jobArg.setLocalD2DName(ServiceUtils.getIpFromHostname(ServiceContext.getInstance().getLocalServer().getServerName()));
        jobArg.setLocalD2DPort(ServiceUtils.getLocalServerPort(ServiceContext.getInstance().getLocalServer().getPort()));
        jobArg.setLocalD2DProtocol(ServiceContext.getInstance().getLocalServer().getProtocol());

        jobArg.setD2dLoginUUID(ServiceContext.getInstance().getLocalServer().getAuthKey());
        jobArg.setD2dServerName(jobScript.getTargetServer());
        jobArg.setD2dServerUUID(jobScript.getTarget().getUUID());

        jobArg.setIpList(CommonUtil.getLocalMachineIpList());

        jobList.add(jobArg);
        // The list always holds exactly this one job argument.
        int ret = (int) rpsService.rpsSubmitLinuxBackupJob(jobList);
        return ret;
    }

    /**
     * Passes true as the credential flag, resolves the datastore (throwing if it cannot be found),
     * and applies the backup rule when ServiceUtils classes the job type as backup and the restore
     * rule for every other type. The caller reuses the returned service for the submission itself.
     */
    private IRPSService4D2D checkRPSAndDatastoreStatus(JobScript jobScript) throws ServiceException
    {
        IRPSService4D2D rpsService = ServiceUtils.getRPSServiceWithCredential(jobScript.getBackupLocationInfo().getServerInfo(),
                true);

        this.getDataStoreSettingFromRps(rpsService, jobScript.getBackupLocationInfo().getDataStoreInfo());

        if (ServiceUtils.isBackupJob(jobScript.getJobType()))
        {
            checkRpsDatastoreStatusForBackup(rpsService, jobScript.getBackupLocationInfo().getDataStoreInfo());
        }
        else
        {
            // check restore
            checkRpsDatastoreStatusForRestore(rpsService, jobScript.getBackupLocationInfo().getDataStoreInfo());
        }
        return rpsService;
    }

    /**
     * Turns six known connection and datastore error codes into a localized activity-log message.
     * It names the target server and the RPS, and for datastore errors also the datastore. Any
     * other error code writes no log entry. The entry is stamped with the current time in seconds
     * and the given node UUID.
     */
    private void addActivityLog(JobScript jobScript, String nodeUUID, ServiceException e)
    {
        String errorCode = e.getErrorCode();
        String message = null;

        if (FlashServiceErrorCode.Common_Error_Can_Not_Connect_To_Rps_Wrong_Credential.equals(errorCode))
        {
            message = WebServiceMessages.getResource("submitJobFailedWhenRPSCredentialWrong", jobScript.getTargetServer(),
                    jobScript.getBackupLocationInfo().getServerInfo().getName());
        }
        else if (FlashServiceErrorCode.Common_Error_Can_Not_Connect_To_Rps.equals(errorCode))
        {
            message = WebServiceMessages.getResource("submitJobFailedWhenRPSNotReachable", jobScript.getTargetServer(),
                    jobScript.getBackupLocationInfo().getServerInfo().getName());
        }
        else if (FlashServiceErrorCode.Common_Error_DataStore_Not_Exist.equals(errorCode))
        {
            message = WebServiceMessages.getResource("submitJobFailedWhenDatastoreNotExist", jobScript.getTargetServer(),
                    jobScript.getBackupLocationInfo().getDataStoreInfo().getName(), jobScript.getBackupLocationInfo().getServerInfo()
                            .getName());

        }
        else if (FlashServiceErrorCode.Common_Error_DataStore_In_Restore_Mode.equals(errorCode))
        {
            message = WebServiceMessages.getResource("submitJobFailedWhenDatastoreRestoreMode", jobScript.getTargetServer(),
                    jobScript.getBackupLocationInfo().getDataStoreInfo().getName(), jobScript.getBackupLocationInfo().getServerInfo()
                            .getName());

        }
        else if (FlashServiceErrorCode.Common_Error_DataStore_Error.equals(errorCode))
        {
            message = WebServiceMessages.getResource("submitJobFailedWhenDatastoreError", jobScript.getTargetServer(),
                    jobScript.getBackupLocationInfo().getDataStoreInfo().getName(), jobScript.getBackupLocationInfo().getServerInfo()
                            .getName());

        }
        else if (FlashServiceErrorCode.Common_Error_DataStore_Not_Running.equals(errorCode))
        {
            message = WebServiceMessages.getResource("submitJobFailedWhenDatastoreStopped", jobScript.getTargetServer(),
                    jobScript.getBackupLocationInfo().getDataStoreInfo().getName(), jobScript.getBackupLocationInfo().getServerInfo()
                            .getName());
        }

        if (message != null)
        {
            ServiceUtils.addActivityLog(jobScript.getTargetServer(), jobScript.getJobName(), jobScript.getUuid(), 0L, 2L,
                    ServiceUtils.getDateInSecond(), message, null, nodeUUID, jobScript.getJobType());
        }
    }

    /**
     * Backup needs a running datastore. Restore-only raises In_Restore_Mode, block-all raises
     * DataStore_Error, and any other non-running state raises Not_Running. Only the first status
     * element is examined, and an empty array or a null first element lets the job through.
     */
    private void checkRpsDatastoreStatusForBackup(IRPSService4D2D rpsService, DataStoreInfo datastoreInfo) throws ServiceException
    {
        DataStoreStatusListElem[] dsStatus = rpsService.getDataStoreStatus(datastoreInfo.getUuid());
        if (dsStatus.length > 0)
        {
            DataStoreStatusListElem status = dsStatus[0];

            if (status != null)
            {
                if (status.getDataStoreStatus().getOverallStatus() == DataStoreRunningState.ABNORMAL_RESTORE_ONLY.getValue())
                {
                    throw new ServiceException(FlashServiceErrorCode.Common_Error_DataStore_In_Restore_Mode,
                            datastoreInfo.getName());
                }
                else if (status.getDataStoreStatus().getOverallStatus() == DataStoreRunningState.ABNORMAL_BLOCK_ALL.getValue())
                {
                    throw new ServiceException(FlashServiceErrorCode.Common_Error_DataStore_Error, datastoreInfo.getName());
                }
                else if (status.getDataStoreStatus().getOverallStatus() != DataStoreRunningState.RUNNING.getValue())
                {
                    throw new ServiceException(FlashServiceErrorCode.Common_Error_DataStore_Not_Running, datastoreInfo.getName());
                }
            }
        }

    }

    /**
     * Restore accepts a restore-only datastore. That test must come before the not-running test,
     * or the state would be rejected as not running. Block-all still raises DataStore_Error, other
     * non-running states raise Not_Running, and an empty or null status passes.
     */
    private void checkRpsDatastoreStatusForRestore(IRPSService4D2D rpsService, DataStoreInfo datastoreInfo) throws ServiceException
    {
        DataStoreStatusListElem[] dsStatus = rpsService.getDataStoreStatus(datastoreInfo.getUuid());

        if (dsStatus.length > 0)
        {
            DataStoreStatusListElem status = dsStatus[0];

            if (status != null)
            {
                if (status.getDataStoreStatus().getOverallStatus() == DataStoreRunningState.ABNORMAL_BLOCK_ALL.getValue())
                {
                    throw new ServiceException(FlashServiceErrorCode.Common_Error_DataStore_Error, datastoreInfo.getName());
                }
                else if (status.getDataStoreStatus().getOverallStatus() == DataStoreRunningState.ABNORMAL_RESTORE_ONLY.getValue())
                {
                    return;
                }
                else if (status.getDataStoreStatus().getOverallStatus() != DataStoreRunningState.RUNNING.getValue())
                {
                    throw new ServiceException(FlashServiceErrorCode.Common_Error_DataStore_Not_Running, datastoreInfo.getName());
                }
            }
        }
    }

    /**
     * Unregisters every node in scriptList from the RPS of the first script's location, so the
     * list must be non-empty and all entries must share that RPS. A ServiceException is not
     * thrown: it returns -1, while a non-zero RPS result is logged and returned as is.
     */
    public int unRegisterNodeListToRps(List<BackupConfiguration> scriptList)
    {
        int ret = 0;
        try
        {

            IRPSService4D2D rpsService = ServiceUtils.getRPSServiceWithCredential(scriptList.get(0).getBackupLocationInfo()
                    .getServerInfo(), true);

            if (rpsService != null)
            {
                List<RegisterNodeInfo> nodeList = new ArrayList<RegisterNodeInfo>();

                StringBuffer sb = new StringBuffer();
                for (BackupConfiguration script : scriptList)
                {
                    RegisterNodeInfo nodeInfo = new RegisterNodeInfo();

                    String nodeName = ServiceUtils.getNodeNameWithoutPort(script.getTargetServer());
                    nodeInfo.setNodeName(nodeName);
                    // Uses the same port stripping and UUID fallback as registration, so a node
                    // registered without a UUID is removed under its bare name.
                    nodeInfo.setClientUUID(script.getTarget().getUUID() == null ? nodeName : script.getTarget().getUUID());
                    nodeList.add(nodeInfo);

                    sb.append(nodeInfo.getNodeName()).append(",").append(nodeInfo.getClientUUID()).append(";");
                }

                logger.debug("unRegisterNodeListToRps nodeList: " + sb.toString());

                ret = (int) rpsService.UnRegisterD2DListFromRPS(nodeList);
                if (ret != 0)
                {
                    logger.error("Failed to unRegisterNodeListToRps return " + ret);
                }
            }
        }
        catch (ServiceException e)
        {
            ret = -1;
            logger.error("Failed to unRegisterNodeListToRps", e);
        }
        return ret;
    }

    /**
     * Wraps the single job in a one-element list, so it returns the same codes as the list
     * version: 0 for success, -1 when the service cannot be obtained, otherwise the RPS result.
     */
    public int unRegisterNodeToRps(BackupConfiguration job)
    {
        List<BackupConfiguration> jobList = new ArrayList<BackupConfiguration>();
        jobList.add(job);
        return unRegisterNodeListToRps(jobList);
    }

    /**
     * Builds a finished-job monitor from the synced job status and sends it to the RPS as one job
     * event with the D2D source. The node id falls back to the node name when no UUID is known,
     * and the same id fills the monitor and the event. A non-zero reply from handleJobEvent is
     * only logged, never thrown.
     */
    public void notifyRPSJobFinish(BackupLocationInfo backupLocationInfo, SyncJobMonitor jobStatus) throws ServiceException
    {
        IRPSService4D2D rpsService = ServiceUtils.getRPSServiceWithCredential(backupLocationInfo.getServerInfo(), true);
        String nodeUUID = jobStatus.getNodeUUID() == null ? jobStatus.getNodeName() : jobStatus.getNodeUUID();
        
        LinuxJobMonitor jobMonitor = new LinuxJobMonitor();
        jobMonitor.setAgentNodeName(ServiceUtils.getNodeNameWithoutPort(jobStatus.getNodeName()));
        jobMonitor.setD2dUuid(nodeUUID);
        jobMonitor.setJobId(jobStatus.getJobID());
        jobMonitor.setPlanUUID(jobStatus.getPlanUUID());
        jobMonitor.setJobUUID(jobStatus.getJobUUID());
        jobMonitor.setRpsPolicyUUID(jobStatus.getRpsPolicyUUID());
        jobMonitor.setDataStoreUUID(jobStatus.getDataStore().getUuid());
        jobMonitor.setFinished(true);
        // SynchronizeService translates the synced job's type into the type the monitor uses.
        jobMonitor.setJobType(SynchronizeService.getInstance().convert2JobType(jobStatus.getJobType()));
        jobMonitor.setJobStatus(jobStatus.getStatus());

        JobEventArg arg = new JobEventArg();
        arg.setJobMonitor(jobMonitor);
        
        List<JobEventArg> argList = new ArrayList<JobEventArg>();
        argList.add(arg);
        JobEvent jobEvent = new JobEvent(FlashEvent.Source.D2D, nodeUUID, argList);
        if (rpsService != null)
        {
            int ret = rpsService.handleJobEvent(jobEvent);
            if (ret == 0)
            {
                logger.debug("Succeed to report job monitor to rps");
            }
            else
            {
                logger.error("Failed to report job monitor to rps");
            }
        }
    }

    /**
     * Returns the encryption password of the job's RPS policy, or null when the RPS returns no
     * policy for that UUID.
     */
    public String getDatastorePwdFromRps(BackupConfiguration jobScript) throws ServiceException
    {
        IRPSService4D2D rpsService = ServiceUtils.getRPSServiceWithCredential(jobScript.getBackupLocationInfo().getServerInfo(),
                true);
        final RpsPolicy4D2D policy = rpsService.getRPSPolicy4D2D(jobScript.getRpsPolicyUUID(), true);

        if (policy == null)
        {
            return null;
        }

        // The policy holds the password in Windows-encrypted form. It is decrypted and then
        // re-encrypted with the local encryption service, so the caller receives it encrypted.
        String rawString = EncryptionService.getInstance().decryptWindowsString(policy.getEncryptionPassword());
        return EncryptionService.getInstance().encryptString(rawString);
    }

    /**
     * Runs the same checks as a backup submission and logs failures against the machine UUID
     * before rethrowing. The status rule is again chosen by job type. Unlike backup, no policy
     * UUID or job name is set, and the job goes to the RPS as one base job argument rather than a
     * list.
     */
    public int submitRestoreJobToRps(RestoreConfiguration restoreJobScript) throws ServiceException
    {
        IRPSService4D2D rpsService = null;
        try
        {
            rpsService = this.checkRPSAndDatastoreStatus(restoreJobScript);
        }
        catch (ServiceException e)
        {
            addActivityLog(restoreJobScript, restoreJobScript.getMachineUUID(), e);
            throw e;
        }

        LinuxBaseJobArg jobArg = new LinuxBaseJobArg();
        DataStoreInfo dataStoreInfo = restoreJobScript.getBackupLocationInfo().getDataStoreInfo();
        jobArg.setJobuuid(restoreJobScript.getUuid());
        jobArg.setDataStoreName(dataStoreInfo.getName());
        jobArg.setDataStoreUUID(dataStoreInfo.getUuid());
        jobArg.setJobType(restoreJobScript.getJobType());
        jobArg.setLocalD2DName(ServiceUtils.getIpFromHostname(ServiceContext.getInstance().getLocalServer().getServerName()));
        jobArg.setLocalD2DPort(ServiceUtils.getLocalServerPort(ServiceContext.getInstance().getLocalServer().getPort()));
        jobArg.setLocalD2DProtocol(ServiceContext.getInstance().getLocalServer().getProtocol());
        jobArg.setD2dLoginUUID(ServiceContext.getInstance().getLocalServer().getAuthKey());

        // report the target server's node name and uuid instead of the machine's
        if (restoreJobScript.getDeleteSign() == 2)
        {
            // The target server must have an entry in arTargetMap that is an ARTarget. Its node
            // UUID is sent with the target server name.
            String uuid = ((ARTarget) restoreJobScript.arTargetMap.get(restoreJobScript.getTargetServer())).getNodeUUID();
            jobArg.setD2dServerName(restoreJobScript.getTargetServer());
            jobArg.setD2dServerUUID(uuid);
        }
        else
        {
            jobArg.setD2dServerName(restoreJobScript.getMachine());
            jobArg.setD2dServerUUID(restoreJobScript.getMachineUUID());
        }

        jobArg.setIpList(CommonUtil.getLocalMachineIpList());

        // The RPS submission result is returned to the caller as an int.
        return (int) rpsService.rpsSubmitLinuxBaseJob(jobArg);
    }

    /**
     * Registers this local server as an AR proxy with the RPS described by serverInfo, passing
     * false as the credential flag where the job paths pass true. Returns the RPS result. Any
     * exception, including failure to get the service, is logged and reported as false.
     */
    public boolean addArProxyToRPS(ServerInfo serverInfo, ArRroxyRegArg arProxyRegArg)
    {
        try
        {
            IRPSService4D2D rpsService = ServiceUtils.getRPSServiceWithCredential(serverInfo, false);
            D2DServer d2dServer = ServiceContext.getInstance().getLocalServer();
            // The local server record is converted into the node info the RPS registers as the
            // proxy.
            RegisterNodeInfo arProxyNodeInfo = ServiceUtils.convertToRegisterNodeInfo(d2dServer);

            boolean result = rpsService.addArProxyToRPS(arProxyNodeInfo, arProxyRegArg);
           
            if (result)
            {
                logger.info("Succeed to register ar job monitor to rps" +serverInfo.getName());
            }
            else
            {
                logger.info("Failed to register ar job monitor to rps" +serverInfo.getName());
            }

            return result;
        }
        catch (Exception e)
        {
            logger.error("addArProxyToRPS throws exception", e);
            return false;
        }
      
    }
}
