package com.ca.arcserve.linuximaging.webservice;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.rps.webservice.job.LinuxBackupJobArg;
import com.ca.arcflash.rps.webservice.job.LinuxBaseJobArg;
import com.ca.arcserve.linuximaging.search.ARCserveSearchResult;
import com.ca.arcserve.linuximaging.search.VolInfo;
import com.ca.arcserve.linuximaging.webservice.DAO.TargetMachineDAO;
import com.ca.arcserve.linuximaging.webservice.configuration.ConfigurationService;
import com.ca.arcserve.linuximaging.webservice.data.ARTarget;
import com.ca.arcserve.linuximaging.webservice.data.ARTaskScript;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.BackupScript;
import com.ca.arcserve.linuximaging.webservice.data.D2DTime;
import com.ca.arcserve.linuximaging.webservice.data.ExportJobResult;
import com.ca.arcserve.linuximaging.webservice.data.JobParameter;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.LinuxDiagInfoCollectorConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.LoginInfo;
import com.ca.arcserve.linuximaging.webservice.data.NodeBackupInfo;
import com.ca.arcserve.linuximaging.webservice.data.NodeConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.NodeConnectionInfo;
import com.ca.arcserve.linuximaging.webservice.data.NodeDiscoverySettings;
import com.ca.arcserve.linuximaging.webservice.data.PagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.PagingResult;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPointItem;
import com.ca.arcserve.linuximaging.webservice.data.Registration;
import com.ca.arcserve.linuximaging.webservice.data.RestoreScript;
import com.ca.arcserve.linuximaging.webservice.data.ServerCapability;
import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.VersionInfo;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupTarget;
import com.ca.arcserve.linuximaging.webservice.data.backup.DataStoreInfo;
import com.ca.arcserve.linuximaging.webservice.data.browse.CatalogItem;
import com.ca.arcserve.linuximaging.webservice.data.browse.FileFolderItem;
import com.ca.arcserve.linuximaging.webservice.data.browse.PagedCatalogItem;
import com.ca.arcserve.linuximaging.webservice.data.browse.SearchCondition;
import com.ca.arcserve.linuximaging.webservice.data.browse.SearchResult;
import com.ca.arcserve.linuximaging.webservice.data.dashboard.D2DServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.dashboard.Dashboard;
import com.ca.arcserve.linuximaging.webservice.data.dashboard.JobSummary;
import com.ca.arcserve.linuximaging.webservice.data.filter.JobStatusFilter;
import com.ca.arcserve.linuximaging.webservice.data.filter.JobSummaryFilter;
import com.ca.arcserve.linuximaging.webservice.data.filter.TargetMachineFilter;
import com.ca.arcserve.linuximaging.webservice.data.jobhistory.JobFilter;
import com.ca.arcserve.linuximaging.webservice.data.jobhistory.JobPagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.jobhistory.JobPagingResult;
import com.ca.arcserve.linuximaging.webservice.data.license.LicenseResult;
import com.ca.arcserve.linuximaging.webservice.data.license.LicenseStatusInformation;
import com.ca.arcserve.linuximaging.webservice.data.license.LicensedMachine;
import com.ca.arcserve.linuximaging.webservice.data.log.ActivityLog;
import com.ca.arcserve.linuximaging.webservice.data.log.LogFilter;
import com.ca.arcserve.linuximaging.webservice.data.log.LogPagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.log.LogPagingResult;
import com.ca.arcserve.linuximaging.webservice.data.register.D2DServerRegistrationInfo;
import com.ca.arcserve.linuximaging.webservice.data.register.D2DServerRegistrationResponse;
import com.ca.arcserve.linuximaging.webservice.data.restore.BackupMachine;
import com.ca.arcserve.linuximaging.webservice.data.restore.DataStore;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreTarget;
import com.ca.arcserve.linuximaging.webservice.data.restore.SshKeyInfo;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualMachineSetting;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualizationServer;
import com.ca.arcserve.linuximaging.webservice.data.restore.VmStatus;
import com.ca.arcserve.linuximaging.webservice.data.standby.PhysicalStandByJobScript;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncActivityLog;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncJobHistory;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncJobMonitor;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncRequest;
import com.ca.arcserve.linuximaging.webservice.jni.NativeFacadeImpl;
import com.ca.arcserve.linuximaging.webservice.service.ActivityLogService;
import com.ca.arcserve.linuximaging.webservice.service.BackupLocationManageService;
import com.ca.arcserve.linuximaging.webservice.service.BackupService;
import com.ca.arcserve.linuximaging.webservice.service.BaseService;
import com.ca.arcserve.linuximaging.webservice.service.BrowseService;
import com.ca.arcserve.linuximaging.webservice.service.CommonService;
import com.ca.arcserve.linuximaging.webservice.service.D2DServerService;
import com.ca.arcserve.linuximaging.webservice.service.EncryptionService;
import com.ca.arcserve.linuximaging.webservice.service.InstantVMService;
import com.ca.arcserve.linuximaging.webservice.service.LicenseServerService;
import com.ca.arcserve.linuximaging.webservice.service.RegisterService;
import com.ca.arcserve.linuximaging.webservice.service.RegistrationService;
import com.ca.arcserve.linuximaging.webservice.service.RestoreService;
import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;
import com.ca.arcserve.linuximaging.webservice.service.ServiceException;
import com.ca.arcserve.linuximaging.webservice.service.StandByService;
import com.ca.arcserve.linuximaging.webservice.service.SynchronizeService;
import com.ca.arcserve.linuximaging.webservice.util.JobUtils;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;
import com.ca.arcserve.linuximaging.webservice.util.WebServiceMessages;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;

/**
 * The container publishes this class against ILinuximagingService and injects context. Apart from
 * context and session, every field is a static constant, so per-client state is kept only in the
 * HTTP session.
 */
@WebService(endpointInterface = "com.ca.arcserve.linuximaging.webservice.ILinuximagingService")
public class LinuximagingServiceImpl implements ILinuximagingService {
    
    /**
     * Injected by the JAX-WS runtime. getSession and getHttpServletRequest read the servlet
     * request from its message context under the standard "javax.xml.ws.servlet.request" property
     * on each call.
     */
    @Resource
    private WebServiceContext context;
    /**
     * Output is logged under the BaseService logger category, not under this class's own name.
     */
    private static final Logger logger = Logger.getLogger(BaseService.class);
    /**
     * When non-null, getSession returns this object directly and skips the lookup on the current
     * request. It is volatile so that a value written on one request thread is visible to the
     * others.
     */
    private volatile HttpSession session = null;
    
    /**
     * Session attribute key for the signed-in user name. validateUser and login write it after a
     * successful check, and checkSession accepts a session that has either this attribute or the
     * UUID attribute.
     */
    private static final String STRING_SESSION_USERNAME = "com.ca.arcserve.linuximaging.webservice.LinuximagingServiceImpl.UserName";
    /**
     * Session attribute key for the key that validateByKey accepted. It is written only when
     * CommonService.validateByKey returns 0.
     */
    private static final String STRING_SESSION_UUID = "com.ca.arcserve.linuximaging.webservice.LinuximagingServiceImpl.UUID";
    
    
     /**
      * Resolves the caller's HTTP session: the cached field first, then the session of the servlet
      * request in the message context. It returns null when there is no context or when the
      * request property is missing or is not an HttpServletRequest.
      */
     public HttpSession getSession() {
        if (session != null) {
            return session;
        }

        if (context != null) {
            Object requestProperty = context.getMessageContext().get("javax.xml.ws.servlet.request");
            if (requestProperty != null && requestProperty instanceof HttpServletRequest) {
                HttpServletRequest request = (HttpServletRequest) requestProperty;
                // Passing true creates a session on a client's first call. That new session has
                // neither attribute, so checkSession rejects it until one of the validation
                // methods has filled it in.
                return request.getSession(true);
            } else {
                return null;
            }
        }

        return null;
    }
    
    /**
     * Reads the same message-context property as getSession but returns the raw request without
     * touching the session. validateUser uses it to read the client's remote address.
     */
    private HttpServletRequest getHttpServletRequest() {
        Object requestProperty = context.getMessageContext().get("javax.xml.ws.servlet.request");
        if (requestProperty != null && requestProperty instanceof HttpServletRequest) {
            HttpServletRequest request = (HttpServletRequest) requestProperty;
            return request;
        } else {
            return null;
        }
    }
    
    
    /**
     * Gate called at the start of most operations. It fails with Common_ServiceSessionTimeout only
     * when both the user-name and UUID attributes are absent, so a session authenticated by either
     * route passes. The fault is thrown, so the operation body never runs.
     */
    private void checkSession(){
        HttpSession session = getSession();
        if(session.getAttribute(STRING_SESSION_USERNAME) == null &&
                session.getAttribute(STRING_SESSION_UUID) == null){
            throw convertServiceException2AxisFault(
                    new ServiceException(FlashServiceErrorCode.Common_ServiceSessionTimeout)); 
        }
    }
    
    /**
     * Logs the error code and the message with its stack trace, then returns a SOAPFaultException
     * built from the message and code. It does not throw, so callers write "throw
     * convertServiceException2AxisFault(e)" and the compiler sees that the branch ends there.
     */
    protected SOAPFaultException convertServiceException2AxisFault(ServiceException serviceException) {
        logger.error(serviceException.getErrorCode());
        logger.error(serviceException.getMessage(), serviceException);
        return AxisFault.fromAxisFault(serviceException.getMessage(), serviceException.getErrorCode());
    }
    
    /**
     * Registers a node only when no node with the same name is stored. For an existing name it
     * returns 1 without changing anything; otherwise it returns ConfigurationService's result, and
     * a ServiceException becomes a fault.
     */
    @Override
    public int addTargetMachine(TargetMachineInfo server) {
        checkSession();
        TargetMachineInfo existMachine = ConfigurationService.getInstance().getTargetMachineByName(server.getName());
        if (existMachine == null) {
            try {
                return ConfigurationService.getInstance().addTargetMachine(server);
            } catch (ServiceException e) {
                throw convertServiceException2AxisFault(e);
            }
        } else {
            return 1;
        }
    }
    
    @Override
    public List<TargetMachineInfo> getTargetMachineList() {
        checkSession();
        List<TargetMachineInfo> list = ConfigurationService.getInstance().getTargetMachineList();
        // Each node is passed through filterTargetMachineInfo before the list is returned. The
        // list is changed in place, so the caller receives the filtered objects.
        for (TargetMachineInfo target : list) {
            EncryptionService.getInstance().filterTargetMachineInfo(target);
        }
        return list;
    }
    
    @Override
    public TargetMachineInfo getTargetMachineByName(String name) {
        checkSession();
        // A name with no stored node gives null, which is handed to filterTargetMachineInfo and
        // then returned as is.
        TargetMachineInfo target = ConfigurationService.getInstance().getTargetMachineByName(name);
        EncryptionService.getInstance().filterTargetMachineInfo(target);
        return target;
    }
    
    /**
     * Deletes one node, first removing the driver from the node itself. It returns -100 when a job
     * is running against a protected node, returns the driver-removal code when that fails and
     * force is false, and otherwise returns ConfigurationService's delete result.
     * deleteTargetMachineList interprets these codes.
     */
    @Override
    public int deleteTargetMachine(TargetMachineInfo server, Boolean force, Boolean firstCall) {
        checkSession();
        logger.debug("begin to delete target machine " + server.getName());

        // Running jobs are checked only for nodes marked protected. A job counts as blocking when
        // its target server string equals the node name exactly.
        if (server.isProtected()) {
            List<JobStatus> runlist = CommonService.getInstance().getRunningJobStatusList();
            for (JobStatus status : runlist) {
                if (server.getName().equals(status.getTargetServer())) {
                    logger.info(status.getJobName() + " is running. Can't delete target machinie "
                            + server.getName());
                    return -100;
                }
            }
        }

        int rc = -1;
        // A null firstCall counts as true. When it is false the driver-removal step is skipped and
        // rc stays -1, and the "!canRemoved" clause further down then still allows the license
        // cleanup after a successful delete.
        boolean canRemoved = (firstCall == null) ? true
                : (boolean) firstCall;
        if (canRemoved) {
            try {
                // The stored password is restored before removal because removeD2DClientDriver
                // needs the node's real credentials.
                EncryptionService.getInstance().loadRealPassword(server);
                rc = CommonService.getInstance().removeD2DClientDriver(server);
            } catch (ServiceException e) {
                if (!force) {
                    throw convertServiceException2AxisFault(e);
                }
            }

            // Example: rc=2 with force false returns 2 and keeps the record. rc=2 with force true
            // writes a type-3 activity log with code 15000 and carries on to delete the record,
            // but the license cleanup is skipped because rc is non-zero and canRemoved is true.
            if (rc != 0 && !force) {
                logger.error("remove d2d driver return: " + rc);
                return rc;
            } else if (rc != 0 && force) {
                ActivityLog actLog = new ActivityLog();
                actLog.setErrorCode(Integer.toString(15000));
                actLog.setMessage(WebServiceMessages.getResource("nodeDeleteFailed",
                        ServiceContext.getInstance().getProductName(), server.getName()));
                actLog.setTargetName(server.getName());
                actLog.setJobName(WebServiceMessages.getResource("nodeDelete"));
                actLog.setType(3);
                ActivityLogService.getInstance().InsertActivityLog(actLog);
            }
        }

        try {
            int ret = ConfigurationService.getInstance().deleteTargetMachine(server);
            // License cleanup and the success log happen only when the record was deleted (ret 0)
            // and either the driver was removed (rc 0) or removal was never tried (firstCall
            // false).
            if (ret == 0 && (rc == 0 || !canRemoved)) {
                // The node's license marker is a file named after the node under the server home's
                // data/.lic folder. It is deleted if present, and then the license held for the
                // node name is released.
                File licFile = new File(ServiceUtils.PATH_D2D_SERVER_HOME + "/data/.lic/" + server.getName());
                if (licFile.exists()) {
                    licFile.delete();
                }
                ServiceUtils.releaseLicense(server.getName());
                // A success entry (code 10000, type 1) goes into the activity log, separate from
                // the failure entry written in the forced branch.
                ActivityLog actLog = new ActivityLog();
                actLog.setErrorCode(Integer.toString(10000));
                actLog.setMessage(WebServiceMessages.getResource("nodeDeleteSuccess", server.getName()));
                actLog.setTargetName(server.getName());
                actLog.setJobName(WebServiceMessages.getResource("nodeDelete"));
                actLog.setType(1);
                ActivityLogService.getInstance().InsertActivityLog(actLog);
            }
            return ret;
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
    }

    @Override
    public JobStatus[] getJobStatusList() {
        checkSession();
        return CommonService.getInstance().getJobStatusList();
    }

    @Override
    public PagingResult<JobStatus> getJobStatusPagingList(PagingConfig config, JobStatusFilter filter) {
        checkSession();
        return CommonService.getInstance().getJobStatusList(config, filter);
    }

    @Override
    public long captureServer(JobScript jobScript) {
        return 0;
    }

    @Override
    public JobPagingResult getJobHistoryList(JobPagingConfig config, JobFilter filter) {
        checkSession();
        return ConfigurationService.getInstance().getJobHistoryList(config, filter);
    }

    /**
     * Steps run in a fixed order: host names are lowercased, real passwords are loaded, the script
     * is validated, and then it is submitted. Validation therefore sees the normalized names and
     * real credentials. Any non-service exception becomes a generic fault and its message is only
     * logged.
     */
    @Override
    public int submitBackupJob(BackupScript script) {
        checkSession();
        logger.info("submit backup job: " + (script == null ? " " : script.getJobName()));
        try {
            ConfigurationService.getInstance().transferHostnameToLowerCase(script);
            EncryptionService.getInstance().loadRealPassword(script);
            BackupService.getInstance().validateBackupScript(script);
            return BackupService.getInstance().submitBackupJob(script);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("submitBackupJob occur exception: " + e);
            throw AxisFault.fromAxisFault("submitBackupJob occur exception!",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    
    /**
     * Returns the running jobs with RPS details added. For each status the cached job script
     * supplies the backup location, and that location's type decides the backupToRps and dedupe
     * flags.
     */
    @Override
    public JobStatus[] getRunningJobStatusList() {
        checkSession();
        
        List<JobStatus> runlist = CommonService.getInstance().getRunningJobStatusList();
        
        for (JobStatus jobStatus : runlist) {
            // The script comes from CommonService's cache, keyed by the status UUID. When it is
            // missing, backupLocationInfo stays null and the RPS flags are left as CommonService
            // set them.
            JobScript jobScript = CommonService.getInstance().getJobFromCache(jobStatus.getUuid());
            BackupLocationInfo backupLocationInfo = null;
            if (jobScript != null) {
                if (ServiceUtils.isBackupJob(jobStatus.getJobType())) {
                    // Backup job types are read through BackupConfiguration.getBackupLocationInfo,
                    // and restore types through the base JobScript accessor. Other job types leave
                    // the location null.
                    BackupConfiguration js = (BackupConfiguration) jobScript;
                    backupLocationInfo = js.getBackupLocationInfo();
                } else if (ServiceUtils.isRestoreJob(jobStatus.getJobType())) {
                    backupLocationInfo = jobScript.getBackupLocationInfo();
                }
            }

            if (null != backupLocationInfo) {
                // Location type 5 marks a backup to an RPS data store. The dedupe flag is true for
                // any non-zero enableDedup, so 1 gives true and 0 gives false.
                if (backupLocationInfo.getType() == 5) {
                    jobStatus.setBackupToRps(true);
                    jobStatus.setDedupeEnabled(backupLocationInfo.getDataStoreInfo().getEnableDedup() != 0);
                } else {
                    jobStatus.setBackupToRps(false);
                }
            }

            // For jobs whose method is 1, the progress in the returned status is forced to 0.
            if(jobStatus.getJobMethod() == 1){
                jobStatus.setProgress(0);
            }
        }
        return runlist.toArray(new JobStatus[0]);
    }
    
    /**
     * Re-runs a stored job by UUID. For backup types it loads the stored configuration, overrides
     * its job type with the one requested and starts it. For restore types it restores the stored
     * configuration. A ServiceException becomes a fault; any other Throwable becomes a generic
     * fault.
     */
    @Override
    public long runJob(String uuid, int jobType) {
        checkSession();
        try {
            logger.info("rerun the job : " + uuid + " |jobType: " + jobType);
            if(ServiceUtils.isBackupJob(jobType))
            {
                BackupConfiguration backupJobScript = ConfigurationService.getInstance().getBackupJobScriptByUUID(uuid);
                // A missing backup script gives 0, the same value the restore path and unknown job
                // types return.
                if (backupJobScript == null) {
                    logger.info("job doesn't exist uuid:" + uuid);
                    return 0;
                }
                // The stored script's job type is replaced so that the run uses the type the
                // caller asked for rather than the saved one.
                backupJobScript.setJobType(jobType);
                // The second argument is false here, while runJobForRps passes true together with
                // the RPS error code.
                return BackupService.getInstance().backup(backupJobScript, false);
            }else if(ServiceUtils.isRestoreJob(jobType))
            {
                RestoreConfiguration restoreJobScript = ConfigurationService.getInstance().getRestoreJobScriptByUUID(uuid);
                // The restore call's outcome is not passed back; once it returns without throwing,
                // the method returns 0.
                RestoreService.getInstance().restore(restoreJobScript);
            }
            return 0;
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            throw AxisFault.fromAxisFault("Unhandled exception in web service",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }

    }
    
    /**
     * Re-runs by job name. Backup types go through runWithSameJobName. Restore types call
     * runJobByName with a null node name, whereas runJobByJobnameAndNodename passes a specific
     * node. It returns 0 unless a fault is thrown.
     */
    @Override
    public long runJobByName(String jobName,int jobType) {
        checkSession();
        try {
            logger.debug("rerun the job : " + jobName+ " jobType:" + jobType);
            if(ServiceUtils.isBackupJob(jobType))
            {
                BackupService.getInstance().runWithSameJobName(jobName, jobType);
            }else if(ServiceUtils.isRestoreJob(jobType))
            {
                RestoreService.getInstance().runJobByName(jobName, null);
            }
            return 0;
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            throw AxisFault.fromAxisFault("Unhandled exception in web service",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }

    // skipRemoveDriver is not used
    @Override
    public int deleteJob(String uuid, Boolean skipRemoveDriver) {
        checkSession();
        return ConfigurationService.getInstance().deleteJob(uuid);
    }

    /**
     * Turns ConfigurationService's boolean into 0 for success and -1 for failure, and logs the
     * failure.
     */
    @Override
    public int deleteJobByJobName(String jobName) {
        checkSession();
        logger.info("call deleteJobByJobName(): " + jobName);
        boolean ret = ConfigurationService.getInstance().deleteJobScriptByName(jobName);
        if (ret) {
            return 0;
        }
        logger.error("deleteJobByJobName failed: " + ret);
        return -1;
    }
    
    /**
     * A null array returns -1 before any service call. Otherwise 0 means ConfigurationService
     * reported success, -1 means it did not, and a ServiceException becomes a fault.
     */
    public int deleteJobHistory(long[] jobIDs) {
        checkSession();
        if (jobIDs == null) {
            logger.error("jobIDs is null!");
            return -1;
        }
        boolean ret = false;
        try {
            ret = ConfigurationService.getInstance().deleteJobHistory(jobIDs);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
        if (ret) {
            return 0;
        }
        return -1;
    }
    
    /**
     * Lists the machines backed up to a location. The real password is loaded first so that
     * validation can reach the destination. An invalid location gives an empty list, while
     * getBackupMachineList returns null in the same case.
     */
    @Override
    public List<BackupMachine> getMachineList(BackupLocationInfo backupLocation) {
        checkSession();
        try {
            EncryptionService.getInstance().loadRealPassword(backupLocation);
            boolean ret = BackupLocationManageService.getInstance().validateBackupLocationInfo(backupLocation);
            if (ret) {
                return RestoreService.getInstance().getMachineList(backupLocation);
            }
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("validate backupLocation failed: " + e);
            throw AxisFault.fromAxisFault("validate backupLocation failed",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
        return new ArrayList<BackupMachine>();
    }
    
    /**
     * The location's stored password is restored before the recovery points between startDate and
     * endDate are looked up for the machine.
     */
    @Override
    public List<RecoveryPoint> getRecoveryPointList(BackupLocationInfo backupLocation, String machine, Date startDate,
            Date endDate) {
        checkSession();
        try {
            EncryptionService.getInstance().loadRealPassword(backupLocation);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
        return RestoreService.getInstance().getRecoveryPointListByDate(backupLocation, machine, startDate, endDate);
    }

    @Override
    public List<RecoveryPointItem> getDiskInfo(BackupLocationInfo backupLocation, String machine, RecoveryPoint recoveryPoint) {
        checkSession();
        try {
            EncryptionService.getInstance().loadRealPassword(backupLocation);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
        return RestoreService.getInstance().getDiskInfo(backupLocation, machine, recoveryPoint);
    }
    
    /**
     * The server-info password is restored before the script's own password, then the script is
     * validated and submitted. This method returns 0 whatever submitRestoreJob returns, whereas
     * submitInstantVMJob passes that value back to the caller.
     */
    @Override
    public int submitRestoreJob(RestoreScript script) {
        checkSession();
        logger.debug("Start to submit restoreJob");
        try {
            EncryptionService.getInstance().loadRealPassword(script.getServerInfo());
            EncryptionService.getInstance().loadRealPassword(script);
            RestoreService.getInstance().validateRestoreScript(script);
            RestoreService.getInstance().submitRestoreJob(script);

            // For restore type 23, the recovery point mounted under this HTTP session's id during
            // browsing is released once the job has been submitted.
            if (script.getRestoreType() == 23) {
                BrowseService.getInstance().removeMountPoint(script, getSession().getId());
            }
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("submitRestoreJob occur exception: " + e);
            throw AxisFault.fromAxisFault("submitRestoreJob occur exception",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
        logger.debug("Finished to submit restoreJob");
        return 0;
    }

    /**
     * Fills in the protection state and job name of the caller's own objects from the stored
     * records, then returns the same list. Names with no stored record are marked unprotected. A
     * null or empty list is returned unchanged.
     */
    @Override
    public List<TargetMachineInfo> getTargetMachineProtectedState(List<TargetMachineInfo> targetList) {
        checkSession();
        if (targetList != null && targetList.size() > 0) {
            for (TargetMachineInfo info : targetList) {
                TargetMachineInfo server = ConfigurationService.getInstance().getTargetMachineByName(info.getName());
                if (server != null) {
                    info.setProtected(server.isProtected());
                    info.setJobName(server.getJobName());
                } else {
                    info.setProtected(false);
                }
            }
        }
        return targetList;
    }

    /**
     * Deletes several nodes and reports the outcome as four comma-separated strings: succeeded
     * names, names blocked by running jobs, failed names, and the failure codes in matching order.
     * A null or empty input returns null.
     */
    @Override
    public String[] deleteTargetMachineList(List<TargetMachineInfo> serverList, Boolean skipRemoveDriver,
            Boolean firstCall) {
        checkSession();
        if (serverList == null || serverList.size() == 0) {
            return null;
        }
        int ret = 0;
        String[] result = new String[4];
        StringBuffer success = new StringBuffer();
        StringBuffer protect = new StringBuffer();
        StringBuffer fail = new StringBuffer();
        StringBuffer failRet = new StringBuffer();

        // skipRemoveDriver is passed on as deleteTargetMachine's force argument. A fault thrown
        // for one node propagates and stops the remaining deletions.
        for (TargetMachineInfo target : serverList) {
            ret = deleteTargetMachine(target, skipRemoveDriver, firstCall);
            // 0 means deleted, -100 means a running job blocked a protected node, and any other
            // code is recorded as a failure along with that code.
            if (ret == 0) {
                success.append(target.getName()).append(", ");
            } else if (ret == -100) {
                protect.append(target.getName()).append(", ");
            } else {
                fail.append(target.getName()).append(", ");
                failRet.append(ret).append(", ");
            }
        }

        // Each buffer ends with ", ", which substring removes. Example: "a, b, " becomes "a, b".
        // An empty buffer becomes null rather than an empty string.
        result[0] = success.length() == 0 ? null : success.substring(0, success.length() - 2);
        result[1] = protect.length() == 0 ? null : protect.substring(0, protect.length() - 2);
        result[2] = fail.length() == 0 ? null : fail.substring(0, fail.length() - 2);
        result[3] = failRet.length() == 0 ? null : failRet.substring(0, failRet.length() - 2);

        logger.info("delete target machine return [success: " + result[0] + " | protect: " + result[1] + " | fail: "
                + result[2] + "]");
        return result;
    }

    @Override
    public LogPagingResult getLogList(LogPagingConfig config, LogFilter filter) {
        checkSession();
        LogPagingResult ret = ActivityLogService.getInstance().getLogList(config, filter);
        return ret;
    }

    /**
     * Registers every node in the list that has a user name, together with its password.
     */
    public int modifyTargetMachineList(List<TargetMachineInfo> machineInfoList) {
        checkSession();
        int result = 0;
        if (machineInfoList == null || machineInfoList.size() == 0) {
            return 0;
        }

        // Nodes without a user name are skipped and add nothing to the total.
        for (TargetMachineInfo node : machineInfoList) {
            try {
            	String user = node.getUser();
            	if (user == null)
            		continue;
                // processPassword may return a different password for the node. The node's
                // password is replaced only when the result is non-null and differs from the
                // current value.
                String validPasswd = ServiceUtils.processPassword(node.getName(), user, node.getPassword());
 
                if ((validPasswd != null) && (!validPasswd.equals(node.getPassword()))) {
                    node.setPassword(validPasswd);
                }
                // The return value is the sum of addTargetMachine's results over the nodes that
                // were processed. A ServiceException on any node becomes a fault, so the nodes
                // after it are not processed.
                result += ConfigurationService.getInstance().addTargetMachine(node);
            } catch (ServiceException e) {
                throw convertServiceException2AxisFault(e);
            }
        }
        return result;
    }
    
    @Override
    public int cancelJob(String uuid) {
        checkSession();
        try {
            return CommonService.getInstance().cancelJob(uuid);
        } catch (Exception e) {
            logger.error("cancelJob occurs exception: " + e);
            return -1;
        }
    }

    @Override
    public int cancelJobByJobName(String jobName) {
        checkSession();
        try {
            return CommonService.getInstance().cancelJobByName(jobName);
        } catch (Exception e) {
            logger.error("cancelJob occurs exception: " + e);
            return -1;
        }
    }

    /**
     * The password goes through processPassword before connecting. A ServiceException is logged
     * and gives null instead of a fault, so callers must check for null.
     */
    @Override
    public NodeConnectionInfo loginNode(String server, String user, String passwd, boolean forceManage) {
        checkSession();
        try {
            String validPasswd = ServiceUtils.processPassword(server, user, passwd);
            return CommonService.getInstance().connectNode(server, user, validPasswd, forceManage);
        } catch (ServiceException e) {
            logger.error(e);
            return null;
        }
    }
    
    /**
     * A null or empty UUID gives null without a lookup. A found configuration goes through
     * filterBackupConfiguration before it is returned, and a ServiceException from the filter
     * becomes a fault.
     */
    @Override
    public BackupConfiguration getBackupJobScriptByUUID(String uuid) {
        checkSession();
        if (uuid == null || uuid.isEmpty()) {
            return null;
        }
        BackupConfiguration config = ConfigurationService.getInstance().getBackupJobScriptByUUID(uuid);
        try {
            EncryptionService.getInstance().filterBackupConfiguration(config);
            return config;
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
    }

    @Override
    public BackupConfiguration getBackupJobScriptByJobName(String jobName) {
        checkSession();
        if (jobName == null || jobName.isEmpty()) {
            return null;
        }
        BackupConfiguration config = ConfigurationService.getInstance().getBackupJobScriptByJobName(jobName);
        try {
            EncryptionService.getInstance().filterBackupConfiguration(config);
            return config;
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
    }
    
    @Override
    public RestoreConfiguration getRestoreJobScriptByUUID(String uuid) {
        checkSession();
        if (uuid == null || uuid.isEmpty()) {
            return null;
        }
        try {
            return RestoreService.getInstance().getRestoreConfiguration(uuid);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
    }

    /**
     * A null script, or one without a start time, returns 0 without calling CommonService.
     */
    @Deprecated
    @Override
    public int holeJobScheule(JobScript script, boolean ready) {
        checkSession();
        if (script == null || script.getStartTime() == null) {
            return 0;
        }
        return CommonService.getInstance().holdJobSchedule(script, ready);
    }

    /**
     * Get the supported file system type
     */
    @Override
    public List<String> getSupportedFSType() {
        checkSession();
        return CommonService.getInstance().getSupportedFSType();
    }

    @Override
    public D2DTime getCurrentD2DTime() {
        checkSession();
        return CommonService.getInstance().getCurrentD2DTime();
    }
    
    /**
     * Browses a catalog level of a recovery point. Credentials are loaded through
     * loadMountRpPassword, which handles location type 2 specially. getPagedCatalogItems instead
     * loads the location and point passwords directly.
     */
    @Override
    public CatalogItem[] getCatalogItems(BackupLocationInfo sessionLocation, String machine, RecoveryPoint point, String catalogFilePath, long parentID, boolean includeFile, String scriptUUID) {
        checkSession();
        try {
            loadMountRpPassword(sessionLocation, machine, point, scriptUUID);
            // The HTTP session id identifies this client's mount to BrowseService, so it must be
            // the same session that later calls removeMountPoint.
            String sessionID = getSession().getId();
            return BrowseService.getInstance().getCatalogItems(sessionID, sessionLocation, machine, point, catalogFilePath, parentID, includeFile);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
    }
    
    /**
     * Returns one page of a catalog level, starting at start with at most size items, after
     * loading the location password and the recovery point password tied to scriptUUID.
     */
    @Override
    public PagedCatalogItem getPagedCatalogItems(BackupLocationInfo sessionLocation, String machine, RecoveryPoint point,
            String catPath, long parentID, int start, int size, String scriptUUID) {
        checkSession();
        try {
            EncryptionService.getInstance().loadRealPassword(sessionLocation);
            EncryptionService.getInstance().loadRealPassword(scriptUUID, point);
            String sessionID = getSession().getId();
            return BrowseService.getInstance().getPagedCatalogItems(sessionID, sessionLocation, machine, point, catPath,
                    parentID, start, size);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            throw AxisFault.fromAxisFault("Unhandled exception in web service",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    /**
     * The caller's password is replaced with the one EncryptionService resolves for scriptUUID
     * before the remote path is listed under this HTTP session's id.
     */
    @Override
    public FileFolderItem getFileFolderWithCredentials(String path, String host, String user, String pwd, String scriptUUID) {
        checkSession();
        try {
            EncryptionService.getInstance().loadRealPassword(pwd, scriptUUID);
            pwd = EncryptionService.getInstance().loadRealPassword(pwd, scriptUUID);
            String sessionID = getSession().getId();
            return BrowseService.getInstance().getFileFolder(sessionID, path, host, user, pwd);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            throw AxisFault.fromAxisFault("Unhandled exception in web service",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    /**
     * Resolves the real password for scriptUUID, then creates subDir under parentPath on the
     * remote host through BrowseService, tagged with the session id.
     */
    @Override
    public boolean createFolder(String parentPath, String subDir, String host, String user, String password, String scriptUUID) {
        checkSession();
        try {
            password = EncryptionService.getInstance().loadRealPassword(password, scriptUUID);
            String sessionID = getSession().getId();
            return BrowseService.getInstance().createFolder(sessionID, parentPath, subDir, host, user, password);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            throw AxisFault.fromAxisFault("Unhandled exception in web service",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    /**
     * Releases the mount this HTTP session holds for the machine and recovery point. point must be
     * non-null because its name is read for the log.
     */
    @Override
    public void removeMountPoint(String machine, RecoveryPoint point) {
        checkSession();
        logger.info("remove Mount point: " + machine + " | " + point.getName() + " | " + getSession().getId());
        BrowseService.getInstance().removeMountPoint(machine, point, getSession().getId());
    }

    /**
     * Both the location password and the recovery point password tied to scriptUUID are loaded
     * before RestoreService checks the point's password.
     */
    @Override
    public boolean checkRecoveryPointPasswd(BackupLocationInfo backupLocation, String machine, RecoveryPoint point, String scriptUUID) {
        checkSession();
        try {
            EncryptionService.getInstance().loadRealPassword(backupLocation);
            EncryptionService.getInstance().loadRealPassword(scriptUUID, point);
            return RestoreService.getInstance().checkRecoveryPointPasswd(backupLocation, machine, point);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
    }
    
    @Override
    public List<DataStore> getDataStore(VirtualizationServer server) {
        checkSession();
        try {
            return RestoreService.getInstance().getDataStore(server);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            throw AxisFault.fromAxisFault("Unhandled exception in web service",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    /**
     * Each search call builds a new RestoreServiceImpl bound to the current HTTP session. Nothing
     * is kept in the helper between getSearchResult and getNextPage, so any paging state has to
     * live in that session.
     */
    @Override
    public ARCserveSearchResult getSearchResult(String fileName, String path, String machine, int pageSize,
            int pages, boolean bIncludeSub) throws Exception {
        checkSession();
        IRestoreService restoreService = new RestoreServiceImpl(getSession());
        return restoreService.getSearchResult(fileName, path, machine, pageSize, pages, bIncludeSub);
    }

    @Override
    public List<VolInfo> getSearchVolList(String server) {
        checkSession();
        IRestoreService restoreService = new RestoreServiceImpl(getSession());
        return restoreService.getSearchVolList(server);
    }

    @Override
    public ARCserveSearchResult getNextPage(int pageNum) throws Exception {
        checkSession();
        IRestoreService restoreService = new RestoreServiceImpl(getSession());
        return restoreService.getNextPage(pageNum);
    }

    @Override
    public ARCserveSearchResult getFileVersion(String fileName, String path) {
        checkSession();
        return null;
    }
    
    /**
     * Only the location password is loaded here. startSearch also loads the recovery point
     * password through scriptUUID.
     */
    @Override
    public SearchResult getFileFolderBySearch(BackupLocationInfo sessionLocation, String machine, RecoveryPoint point, String catalogFilePath, long parentID,
            SearchCondition searchCondition) {
        checkSession();
        try {
            EncryptionService.getInstance().loadRealPassword(sessionLocation);
            String sessionID = getSession().getId();
            return BrowseService.getInstance().getFileFolderBySearch(sessionID, sessionLocation, machine, point, catalogFilePath, parentID, searchCondition);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
    }
    
    /**
     * Starts an asynchronous catalog search keyed by this HTTP session's id. stopSearch later
     * identifies the search by the same session id and parameters.
     */
    @Override
    public int startSearch(BackupLocationInfo sessionLocation, String machine, RecoveryPoint point, String catalogFilePath, long parentID,
            SearchCondition searchCondition, String scriptUUID) {
        checkSession();
        try {
            EncryptionService.getInstance().loadRealPassword(sessionLocation);
            EncryptionService.getInstance().loadRealPassword(scriptUUID, point);
            String sessionID = getSession().getId();
            return BrowseService.getInstance().startSearch(sessionID, sessionLocation, machine, point, catalogFilePath,
                    parentID, searchCondition);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
    }
    
    @Override
    public int stopSearch(BackupLocationInfo sessionLocation, String machine, RecoveryPoint point, String catalogFilePath, long parentID,
            SearchCondition searchCondition) {
        checkSession();
        try {
            EncryptionService.getInstance().loadRealPassword(sessionLocation);
            String sessionID = getSession().getId();
            return BrowseService.getInstance().stopSearch(sessionID, sessionLocation, machine, point, catalogFilePath, parentID, searchCondition);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
    }
    
    /**
     * Get the backup/restore scripts of the given type.
     */
    @Override
    public List<String> getScripts(int type) {
        checkSession();
        return CommonService.getInstance().getScripts(type);
    }
    
    @Override
    public boolean validateBackupLocation(BackupLocationInfo backupLocationInfo) {
        checkSession();
        try {
            return BackupLocationManageService.getInstance().validateBackupLocationInfo(backupLocationInfo);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("validateBackupLocation occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    /**
     * Returns a page of nodes and filters each entry's credentials before returning. An empty or
     * null page is returned unchanged.
     */
    @Override
    public PagingResult<TargetMachineInfo> getTargetMachinePagingList(PagingConfig config, TargetMachineFilter filter) {
        checkSession();
        PagingResult<TargetMachineInfo> result = ConfigurationService.getInstance().getTargetMachineList(config, filter);
        if (result != null && result.getData() != null && result.getData().size() > 0) {
            List<TargetMachineInfo> list = result.getData();
            for (TargetMachineInfo target : list) {
                EncryptionService.getInstance().filterTargetMachineInfo(target);
            }
        }
        return result;
    }
    
    @Override
    public int addNodeByDiscovery(NodeDiscoverySettings nodeDiscoverySettings) {
        checkSession();
        return ConfigurationService.getInstance().addNodeByDiscovery(nodeDiscoverySettings);
    }

    @Override
    public Dashboard getDashboardInformation() {
        checkSession();
        return CommonService.getInstance().getDashboardInformation();
    }

    @Override
    public NodeDiscoverySettings getNodeDiscoverySettings() {
        checkSession();
        return ConfigurationService.getInstance().getNodeDiscoverySettings();
    }
    
    @Override
    public JobSummary getJobSummaryInformation(JobSummaryFilter filter) {
        checkSession();
        return CommonService.getInstance().getJobSummaryInformation(filter);
    }
    
    /**
     * Has no checkSession because it is what authenticates a session. The client's remote address
     * is passed along with the credentials, and on success the user name is stored in the session
     * so later checkSession calls pass.
     */
    @Override
    public String validateUser(String username, String pwd) {
        try {
            // A missing remote address only logs a warning; validation still runs with a null
            // address.
            String accessIP = getHttpServletRequest().getRemoteAddr();
            if (accessIP == null) {
                logger.warn("Can not get remote ip.");
            }
            String uuid = CommonService.getInstance().validateLocalUser(username, pwd, accessIP);
            // A non-null UUID means the user was accepted. A null UUID is returned to the caller
            // without changing the session.
            if (uuid != null) {
                getSession().setAttribute(STRING_SESSION_USERNAME, username);
            }
            return uuid;
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("validateUser occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    @Override
    public D2DServerRegistrationResponse registerD2DServer(D2DServerRegistrationInfo d2dServerRegistrationInfo) {
        checkSession();
        try {
            return RegisterService.getInstance().registerD2DServer(d2dServerRegistrationInfo);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("registerD2DServer occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    @Override
    public int authD2DServer(String serverUUID, String authKey) {
        checkSession();
        return RegisterService.getInstance().authD2DServer(serverUUID, authKey);
    }
    
    @Override
    public int updateSelfInfoToRemoteD2DServer(D2DServerRegistrationInfo d2dServerRegistrationInfo) {
        checkSession();
        try {
            return RegisterService.getInstance().updateSelfInfoToRemoteD2DServer(d2dServerRegistrationInfo);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("addD2DServer occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    /**
     * Has no checkSession, unlike updateSelfInfoToRemoteD2DServer, so it can be called without a
     * signed-in session.
     */
    @Override
    public int updateSelfInfoToCenterD2DServer(D2DServerRegistrationInfo d2dServerRegistrationInfo) {
        try {
            return RegisterService.getInstance().updateSelfInfoToCenterD2DServer(d2dServerRegistrationInfo);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("addD2DServer occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    @Override
    public ServerInfo addD2DServer(ServerInfo serverInfo, boolean isForce) {
        checkSession();
        try {
            return D2DServerService.getInstance().addD2DServer(serverInfo, isForce);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("addD2DServer occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    @Override
    public ServerInfo modifyD2DServer(ServerInfo serverInfo, boolean isForce) {
        checkSession();
        try {
            return D2DServerService.getInstance().modifyD2DServer(serverInfo, isForce);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("deleteD2DServer occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    /**
     * Delegates to D2DServerService.deteleD2DServer, which is spelled that way in that service.
     */
    @Override
    public int deleteD2DServer(int id, boolean isForce) {
        checkSession();
        try {
            return D2DServerService.getInstance().deteleD2DServer(id, isForce);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("deleteD2DServer occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    @Override
    public List<ServerInfo> getD2DServerInfoList() {
        checkSession();
        return D2DServerService.getInstance().getD2DServerList();
    }
    
    @Override
    public int unRegisterD2DServer(D2DServerRegistrationInfo d2dServerRegistrationInfo) {
        checkSession();
        try {
            return RegisterService.getInstance().unRegisterD2DServer(d2dServerRegistrationInfo);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("unRegisterD2DServer occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    @Override
    public int addBackupLocation(BackupLocationInfo backupLocationInfo) {
        checkSession();
        try {
            return BackupLocationManageService.getInstance().addBackupLocation(backupLocationInfo);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("addBackupLocation occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    /**
     * The real password is restored and the location validated before it is stored. A failed
     * validation returns -1 without an update.
     */
    @Override
    public int updateBackupLocation(BackupLocationInfo backupLocationInfo) {
        checkSession();
        try {
            EncryptionService.getInstance().loadRealPassword(backupLocationInfo);
            boolean isValid = BackupLocationManageService.getInstance().validateBackupLocationInfo(backupLocationInfo);
            if (!isValid) {
                return -1;
            }
            return BackupLocationManageService.getInstance().updateBackupLocation(backupLocationInfo);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("updateBackupLocationInfo occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    @Override
    public int deleteBackupLocation(String uuid) {
        checkSession();
        try {
            return BackupLocationManageService.getInstance().deleteBackupLocation(uuid);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("deleteBackupLocationInfo occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    /**
     * Each stored location on the page goes through filterBackupLocationInfo before the page is
     * returned.
     */
    @Override
    public PagingResult<BackupLocationInfo> getBackupLocationList(PagingConfig config) {
        checkSession();
        try {
            PagingResult<BackupLocationInfo> result = BackupLocationManageService.getInstance().getBackupLocationInfoList(config);
            if (result != null && result.getData() != null && result.getData().size() > 0) {
                List<BackupLocationInfo> list = result.getData();
                for (BackupLocationInfo info : list) {
                    EncryptionService.getInstance().filterBackupLocationInfo(info);
                }
            }
            return result;
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
    }
    
    @Override
    public List<BackupLocationInfo> getAllBackupLocation() {
        checkSession();
        try {
            List<BackupLocationInfo> list = BackupLocationManageService.getInstance().getAllBackupLocation();
            if (list != null && list.size() > 0) {
                for (BackupLocationInfo info : list) {
                    EncryptionService.getInstance().filterBackupLocationInfo(info);
                }
            }
            return list;
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
    }
    
    /**
     * Has no checkSession because it authenticates the session: a result of 0 stores the key under
     * the UUID attribute, which checkSession accepts from then on. Other results are returned
     * without changing the session.
     */
    @Override
    public int validateByKey(String key) {
        int ret = CommonService.getInstance().validateByKey(key);
        if (ret == 0) {
            getSession().setAttribute(STRING_SESSION_UUID, key);
        }
        return ret;
    }
    
    /**
     * Filters each script in place. A ServiceException on any script stops the loop and becomes a
     * fault, so no partial list is returned.
     */
    @Override
    public List<JobScript> getJobScriptList() {
        checkSession();
        List<JobScript> list = ConfigurationService.getInstance().getJobScriptList();
        try {
            for (JobScript script : list) {
                EncryptionService.getInstance().filterJobScript(script);
            }
            return list;
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
    }

    /**
     * Adds nodes to an existing backup job. The script must have job type 1 and the node list must
     * be non-empty, otherwise Common_NullParameter is raised. The template is looked up by the
     * script's job name, and the new per-node job UUIDs come back from ConfigurationService.
     */
    @Override
    public int addBackupTargetIntoJobScript(List<BackupTarget> list, JobScript script) {
        checkSession();
        try {
            if ((script == null) || (script.getJobType() != 1)
                    || (list == null || list.size() == 0)) {
                throw new ServiceException(FlashServiceErrorCode.Common_NullParameter);
            }
            BackupService.getInstance().validateBackupTarget(list);
            BackupConfiguration template = ConfigurationService.getInstance().getBackupTemplateByJobName(
                    script.getJobName());

            List<String> uuids = ConfigurationService.getInstance().addBackupTargetIntoJobScript(list, template);

            // When the template's schedule type is 1, every newly created job is loaded and backed
            // up at once. Other schedule types only store the jobs.
            if (template != null && template.getScheduleType() == 1) {
                for (String uuid : uuids) {
                    BackupConfiguration backupJobScript = ConfigurationService.getInstance()
                            .getBackupJobScriptByUUID(uuid);

                    BackupService.getInstance().backup(backupJobScript);
                }
            }

            return 0;
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            throw AxisFault.fromAxisFault("Unhandled exception in web service",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }

    }
    
    /**
     * Version and capability queries skip checkSession, so they work before sign-in.
     */
    @Override
    public VersionInfo getVersionInfo() {
        return CommonService.getInstance().getVersionInfo();
    }
    
    @Override
    public ServerCapability getServerCapability() {
        return ServiceUtils.getServerCapability();
    }
    
    @Override
    public List<LicenseStatusInformation> getComponentStatusList() {
        checkSession();
        return LicenseServerService.getInstance().getComponentStatusList();
    }
    
    @Override
    public int addLicenseKey(String key) {
        checkSession();
        try {
            return LicenseServerService.getInstance().addLicenseKey(key);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("addLicenseKey occur exception: " + e);
            throw AxisFault.fromAxisFault(FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    /**
     * A null component id or machine list is logged and gives null without calling the license
     * service.
     */
    @Override
    public LicenseStatusInformation unBindLicenses(String componentid, List<LicensedMachine> machines) {
        checkSession();
        if (componentid == null || machines == null) {
            logger.error("parameter is null.");
            return null;
        }
        try {
            return LicenseServerService.getInstance().unBindLicenses(componentid, machines);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("unBindLicenses occur exception: " + e);
            throw AxisFault.fromAxisFault(FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }

    /**
     * Authenticates by a server auth key instead of the HTTP session. It returns -2 for a rejected
     * key and -1 when the machine or its host name or server is missing; otherwise it returns
     * LicenseServerService's result.
     */
    @Override
    public int releaseLicensedMachine(String authKey, LicensedMachine machine) {
        logger.debug("releaseLicensedMachine start. machine info: " + machine);
        int ret = D2DServerService.getInstance().validateD2DServerByKey(authKey);
        if (ret != 0) {
            logger.error("Invalid user credentials.");
            return -2;
        }
        if (machine == null || machine.getHostname() == null || machine.getD2dserver() == null) {
            logger.error("parameter is invalid.");
            return -1;
        }
        return LicenseServerService.getInstance().releaseLicensedMachine(machine);
    }

    /**
     * Authenticates by auth key rather than by session. A rejected key gives a Full_Install result
     * with ERROR status instead of a fault. Other failures become faults.
     */
    public LicenseResult checkCentralLicense(String authKey, LicensedMachine node) {
        try {
            logger.debug("checkLicenseStatus start. node info: " + node);
            int ret = D2DServerService.getInstance().validateD2DServerByKey(authKey);
            if (ret != 0) {
                logger.error("Invalid user credentials.");
                return new LicenseResult(LicenseResult.LicenseComponent.Full_Install, LicenseResult.LicenseStatus.ERROR);
            }
            LicenseResult result = LicenseServerService.getInstance().checkCentralLicense(node);
            logger.debug("return " + result);
            return result;
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("checkLicenseStatus occur exception: " + e);
            throw AxisFault.fromAxisFault(FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    @Override
    public PagingResult<LicensedMachine> getLicensedMachinePagingList(PagingConfig config, String componentid) {
        checkSession();
        return LicenseServerService.getInstance().getLicensedMachineList(config, componentid);
    }

    /**
     * Paged form of getMachineList. An invalid location returns null instead of an empty page.
     */
    @Override
    public PagingResult<BackupMachine> getBackupMachineList(BackupLocationInfo backupLocation, PagingConfig config) {
        checkSession();
        try {
            EncryptionService.getInstance().loadRealPassword(backupLocation);
            boolean ret = BackupLocationManageService.getInstance().validateBackupLocationInfo(backupLocation);
            if (!ret)
                return null;
            return RestoreService.getInstance().getMachineList(backupLocation, config);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            // The log line reads the location's server info and data store info, so those must be
            // set for the log call itself to succeed.
            logger.error("getBackupMachineList exception:" + backupLocation.getBackupDestLocation() + ":"
                    + backupLocation.getServerInfo().getName() + ":" + backupLocation.getDataStoreInfo().getName(), e);
            throw AxisFault.fromAxisFault("getBackupMachineList exception",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }

    /**
     * Adds a bare-metal restore target to the named template. The template name and the target's
     * address and host name are required. The target is validated with the caller's values, then
     * its credentials are overwritten before it is stored, and runNow is passed on.
     */
    @Override
    public int addRestoreTargetIntoBMRJob(String templateName, RestoreTarget target, boolean runNow) {
        checkSession();
        try {
            if (templateName == null || target == null || StringUtil.isEmptyOrNull(target.getAddress())
                    || StringUtil.isEmptyOrNull(target.getNetwork_hostName())) {
                throw new ServiceException(FlashServiceErrorCode.Common_NullParameter);
            }

            RestoreService.getInstance().validateRestoreTarget(target);
            // The credentials are set after validation, so validateRestoreTarget sees what the
            // caller sent, while the stored target always uses the root user name.
            target.setUserName("root");
            target.setPassword("<PASSWORD>");

            RestoreService.getInstance().addRestoreTargetIntoBMRJob(templateName, target, runNow);

            return 0;
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (SOAPFaultException e) {
            throw e;
        } catch (Exception e) {
            logger.error("addRestoreTargetIntoBMRJob occur exception: " + e);
            throw AxisFault.fromAxisFault("addRestoreTargetIntoBMRJob occur exception",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }

    /**
     * Connects to a node on behalf of a registered server. Before connecting it reads the node's
     * stored record, and after connecting it uses the returned node UUID to fill that record's
     * UUID if it had none. ServiceException and SQLException are logged and give null.
     */
    public NodeConnectionInfo validateNode(D2DServerRegistrationInfo d2dServerRegistrationInfo, String nodeName,
            String user, String passwd, boolean forceManage,boolean writeRegFile)
    {
        checkSession();
        try
        {
            String validPasswd = ServiceUtils.processPassword(nodeName, user, passwd);
            TargetMachineDAO targetMachineDao = new TargetMachineDAO();
            TargetMachineInfo targetMachineInfo = targetMachineDao.getTargetMachineByName(nodeName);
            
            NodeConnectionInfo nodeConnectionInfo = CommonService.getInstance().connectNodeWithEdgeInfo(d2dServerRegistrationInfo, nodeName, user, validPasswd, forceManage,writeRegFile);
            // Only a stored record with a null or empty UUID is updated; existing UUIDs are never
            // overwritten, and nodes with no record are not added.
            if(targetMachineInfo != null && (targetMachineInfo.getUUID() == null || targetMachineInfo.getUUID().isEmpty()))
            {
                targetMachineDao.updateTargetMachineUUID(nodeName, nodeConnectionInfo.getNodeUUID());
            }
            return nodeConnectionInfo;
        } catch (ServiceException e)
        {
            logger.error(e);
            return null;
        } catch (SQLException e) {
            logger.error(e);
            return null;
        }
    }
    
    /**
     * The server name and user name are required before the native layer is called; a missing one
     * raises Common_NullParameter as a fault. A new NativeFacadeImpl is created for each call.
     */
    public List<VirtualMachineSetting> getVmList(VirtualizationServer vmServer,String nameFilter, String uuid,String t1UUID) {
        checkSession();
        try {
            if(vmServer == null || vmServer.getServerName() == null || vmServer.getUserName() == null )
            {
                throw new ServiceException(FlashServiceErrorCode.Common_NullParameter);
            }
            NativeFacadeImpl nativeFacadeImpl = new NativeFacadeImpl();
            return nativeFacadeImpl.getVmList(vmServer, nameFilter, uuid, t1UUID);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
    }
    
    /**
     * Same checks as getVmList; the native layer then returns the list of servers for vmServer.
     */
    public List<VirtualizationServer> getVmTie1List(VirtualizationServer vmServer) {
        checkSession();
        try {
             if(vmServer == null || vmServer.getServerName() == null || vmServer.getUserName() == null )
             {
                 throw new ServiceException(FlashServiceErrorCode.Common_NullParameter);
             }
            NativeFacadeImpl nativeFacadeImpl = new NativeFacadeImpl();
            return nativeFacadeImpl.getVmTie1List(vmServer);
             
        } catch (ServiceException e)
        {
            throw convertServiceException2AxisFault(e);
        }
    }
    
    @Override
    public void verifyVirtualMachine(VirtualizationServer vmServer, VirtualMachineSetting vmSetting,
        String isSrcPVM,String osType, String diskList)
    {
    	checkSession();
    	try{
	        RestoreService.getInstance().verifyVM(vmServer, vmSetting, isSrcPVM,osType,diskList);
    	} catch(ServiceException e)
		{
			throw convertServiceException2AxisFault(e);
		}
    }
    
    /**
     * Re-runs a job for a single node. Backup types call BackupService.runJob with the name and
     * node, and restore types call runJobByName with the node. It returns 0 unless a fault is
     * thrown.
     */
    @Override
    public int runJobByJobnameAndNodename(String jobName, String nodeName,int jobType) {
        checkSession();
        try {
            logger.debug("rerun the job : " + jobName + "nodeName:"+nodeName + " jobType:" + jobType);
            if(ServiceUtils.isBackupJob(jobType))
            {
                BackupService.getInstance().runJob(jobName, nodeName, jobType);
            }else if(ServiceUtils.isRestoreJob(jobType))
            {
                RestoreService.getInstance().runJobByName(jobName, nodeName);
            }
        return 0;
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            throw AxisFault.fromAxisFault("Unhandled exception in web service",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }

    }
    
    /**
     * Only backup job types act on the plan id; for other types nothing runs and 0 is still
     * returned.
     */
    @Override
    public int runJobByPlanIdAndNodename(int planId, String nodeName,int jobType) {
        checkSession();
        try {
            logger.debug("rerun the job : " + planId + " nodeName:" + nodeName + " jobType:" + jobType);
            if(ServiceUtils.isBackupJob(jobType))
            {
                BackupService.getInstance().runJob(planId, nodeName, jobType);
            }
        return 0;
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            throw AxisFault.fromAxisFault("Unhandled exception in web service",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }

    }

    
    /**
     * The plan is validated before it is saved. savePlan's return value is passed back, and
     * non-service exceptions become a generic fault.
     */
    @Override
    public int savePlan(BackupScript script) {
        checkSession();
        logger.info("savePlan: " + (script == null ? " " : script.getJobName()));
        try {
            BackupService.getInstance().validateBackupPlan(script);
            return BackupService.getInstance().savePlan(script);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("savePlan occur exception: " + e);
            throw AxisFault.fromAxisFault("savePlan occur exception!",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    @Override
    public int saveAssureRecoveryTask(ARTaskScript script)
    {
        checkSession();
        logger.info("saveAssureRecoveryTask: " + (script == null ? " " : script.getName()));
        try
        {
            RestoreService.getInstance().validateAssureRecoveryTask(script);
            return RestoreService.getInstance().saveAssureRecoveryTask(script);
        } catch (ServiceException e)
        {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e)
        {
            logger.error("saveAssureRecoveryTask occur exception: " + e);
            throw AxisFault.fromAxisFault("saveAssureRecoveryTask occur exception!",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }

    @Override
    public int deletePlan(int planId) {
        checkSession();
        return ConfigurationService.getInstance().deletePlan(planId);
    }
    
    @Override
    public int deleteJobForNodes(int planId, String[] nodes)
    {
        checkSession();
        return ConfigurationService.getInstance().deleteJobForNodes(planId, nodes);
    }
    
    /**
     * Unregisters each node separately, and the results array lines up with nodes by index. A null
     * nodes array gives a one-element array holding 0.
     */
    @Override
    public int[] unRegisterNodeInfo(D2DServerRegistrationInfo d2dServerRegistrationInfo, TargetMachineInfo[] nodes)
    {
        checkSession();
        if(nodes != null){
            int ret[] = new int[nodes.length];
            for(int i=0;i<nodes.length;i++)
            {
                ret[i] = CommonService.getInstance().unRegisterLinuxNode(nodes[i]);
            }
            return ret;
        }
       
        return new int[1];
    }
    
    /**
     * Starts a resync requested by the managing server and has no checkSession. It returns 999
     * when this server has no managing server UUID or a different one, 11 when a sync thread is
     * already running, and otherwise the thread start result.
     */
    @Override
    public int resyncD2DServer2Edge(String edgeUuid) {
        logger.info("D2DResync2Edge is triggered by edge: " + edgeUuid);

        int result = 1;
        String mspServerUUID = D2DServerService.getInstance().getLocalD2DServer().getManagedServerUUID();

        if (StringUtil.isEmptyOrNull(mspServerUUID)) {
            result = 999;
        } else if (!mspServerUUID.equals(edgeUuid)) {
            result = 999;
        } else if (SynchronizeService.getInstance().isAlive()) {
            result = 11;
        } else {
            result = SynchronizeService.getInstance().startReSyncServiceThread();
        }
        logger.info("D2DResync2Edge return: " + result);
        return result;
    }

    @Override
    public BackupConfiguration getBackupJobScriptByNodeName(String nodeName)
    {
        // A null or empty node name gives null. A found configuration goes through
        // filterBackupConfiguration before it is returned.
        checkSession();
        if (nodeName == null || nodeName.isEmpty()) {
            return null;
        }
        BackupConfiguration config = ConfigurationService.getInstance().getBackupJobScriptByNodeName(nodeName);
        try {
            EncryptionService.getInstance().filterBackupConfiguration(config);
            return config;
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
    }
    
    @Override
    public D2DServerInfo getD2DServerInfo(){
       checkSession();
       return CommonService.getInstance().getD2DServerInfoModel();
    }
    
    /**
     * Adds source nodes to a plan. A null script or a null or empty list returns 0 without doing
     * anything, whereas addBackupTargetIntoJobScript raises Common_NullParameter in that case. The
     * nodes are validated before they are added.
     */
    @Override
    public int addSourceNodesToBackupPlan(List<BackupTarget> list, BackupScript script)
    {
        checkSession();
        try
        {
            if (script == null || list == null || list.size() == 0)
            {
                return 0;
            }
            ConfigurationService.getInstance().validateBackupTargetForPlan(list);
            ConfigurationService.getInstance().addBackupSourceIntoBackupPlan(list, script);
            return 0;
        } catch (ServiceException e)
        {
            throw convertServiceException2AxisFault(e);
        } catch (Throwable e)
        {
            logger.error(e.getMessage(), e);
            throw AxisFault.fromAxisFault("Unhandled exception in web service",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    /**
     * Has no checkSession. A ServiceException becomes a fault carrying its own code; other
     * exceptions become the generic service error.
     */
    @Override
    public boolean isManagedByOtherServer(String uuid){
        try {
            return RegisterService.getInstance().isManagedByOtherServer(uuid);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("isManagedByOtherServer occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    @Override
    public void validateRegistrationInfo(D2DServerRegistrationInfo d2dServerRegistrationInfo){
        checkSession();
        try {
            RegisterService.getInstance().validateD2DServer(d2dServerRegistrationInfo);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("validateRegistrationInfo occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    @Override
    public int releaseD2DRegistrationInfo(){
        checkSession();
        return RegisterService.getInstance().releaseD2DServer();
    }
    
    @Override
    public int enablePlan(int planId, String uuid ,boolean isEnable)
    {
        checkSession();
        return CommonService.getInstance().enablePlan(planId,uuid,isEnable);
    }
    
    /**
     * Writes the listed jobs to filePath through JobUtils and returns its result. importJobs reads
     * such a file back.
     */
    @Override
    public ExportJobResult exportJobs(String[] jobList, String filePath)
    {
        checkSession();
        try
        {
            return JobUtils.exportJobs(jobList, filePath);
        } catch (ServiceException e)
        {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e)
        {
            logger.error("exportJobs occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
        
    }
    
    @Override
    public ExportJobResult importJobs(String filePath)
    {
        checkSession();
        try {
            return JobUtils.importJobs(filePath);
        } catch (ServiceException e)
        {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e)
        {
            logger.error("importJobs occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    @Override
    public List<NodeBackupInfo> getNodeBackupInfo(List<String> nodeList)
    {
        checkSession();
        return CommonService.getInstance().getNodeBackupInfo(nodeList);
    }
    
    /**
     * StandByService submits the standby job and its result is returned. Non-service exceptions
     * become the generic localized fault.
     */
    @Override
    public int submitPhysicalStandbyJob(PhysicalStandByJobScript job)
    {
        checkSession();
        try
        {
            return StandByService.getInstance().submitStandbyJob(job);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("submitPhysicalStandbyJob occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    @Override
    public PhysicalStandByJobScript getPhysicalStandbyJob(String jobUUID)
    {
        checkSession();
        try
        {
            return StandByService.getInstance().getPhysicalStandByJobScript(jobUUID);
        } catch (ServiceException e) 
        {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) 
        {
            logger.error("getPhysicalStandbyJob occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }

    /**
     * Re-runs a job on request from an RPS. jobArg is unmarshalled into LinuxBaseJobArg for the
     * job type, UUID and error code, and a null result returns -1. Backup types unmarshal the same
     * string a second time as LinuxBackupJobArg to read the advanced session type.
     */
    @Override
    public long runJobForRps(String jobArg) {
        checkSession();
        try {
            LinuxBaseJobArg jobArgForRps = (LinuxBaseJobArg)CommonUtil.unmarshal(jobArg, LinuxBaseJobArg.class);
            if(jobArgForRps == null) {
                return -1;
            }
            // The job type read from the argument is narrowed to int before being compared against
            // the backup and restore type sets.
            int jobType = (int)jobArgForRps.getJobType();
            String uuid = jobArgForRps.getJobuuid();
            long errorCode = jobArgForRps.getErrorCode();
            logger.info("rerun the job for rps: jobuuid " + uuid + " jobtype " + jobType + " errorCode " + errorCode);
            if(ServiceUtils.isBackupJob(jobType))
            {
                BackupConfiguration backupJobScript = ConfigurationService.getInstance().getBackupJobScriptByUUID(uuid);
                if (backupJobScript == null) {
                    logger.info("job doesn't exist uuid:" + uuid);
                    // A missing backup script returns 0, as in runJob.
                    return 0;
                }
                LinuxBackupJobArg jobArgForBackup = (LinuxBackupJobArg)CommonUtil.unmarshal(jobArg, LinuxBackupJobArg.class);
                int advanceSessionType = jobArgForBackup.getAdvanceSessionType();
                backupJobScript.setJobType(jobType);
                // The RPS-supplied session type overrides the stored one for this run, and the
                // backup call gets true plus the RPS error code instead of runJob's false.
                backupJobScript.setSessionType(advanceSessionType);
                return BackupService.getInstance().backup(backupJobScript, true, errorCode);
            }else if(ServiceUtils.isRestoreJob(jobType))
            {
                RestoreConfiguration restoreJobScript = ConfigurationService.getInstance().getRestoreJobScriptByUUID(uuid);
                // The restore path also passes true and the RPS error code, and the method then
                // returns 0.
                RestoreService.getInstance().restore(restoreJobScript, true, errorCode);
            }
            return 0;
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            throw AxisFault.fromAxisFault("Unhandled exception in web service",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    /**
     * Lists the data stores of an RPS server. The real password is loaded, a service client is
     * built with those credentials, and each data store status is mapped into a DataStoreInfo.
     */
    @Override
    public List<DataStoreInfo> findRpsDataStoreByServerInfo(ServerInfo serverInfo) {
        checkSession();
        List< DataStoreInfo > dataStoreList = new ArrayList<DataStoreInfo>();
        
        try {
            EncryptionService.getInstance().loadRealPassword(serverInfo);
            
            IRPSService4D2D rpsService = ServiceUtils.getRPSServiceWithCredential(serverInfo);
            
            // null is passed as the argument, and the call's result is used as the full set of
            // data stores.
            DataStoreStatusListElem[] dsStatus = rpsService.getDataStoreStatus(null);
            
            for(DataStoreStatusListElem dataStore : dsStatus) {
                DataStoreInfo dataStoreInfo = new DataStoreInfo();
                
                // The display name becomes the visible name and the internal datastore_name
                // becomes the UUID, which other calls use to identify the store.
                dataStoreInfo.setName(dataStore.getDataStoreSetting().getDisplayName());           
                dataStoreInfo.setUuid(dataStore.getDataStoreSetting().getDatastore_name());   
                
                dataStoreInfo.setSharePath(dataStore.getDataStoreSetting().getDSCommSetting().getStoreSharedName());
                dataStoreInfo.setSharePathUsername(dataStore.getDataStoreSetting().getDSCommSetting().getUser());            
                // A share password is decrypted only when the RPS returns one; otherwise the
                // DataStoreInfo password stays unset.
                if(dataStore.getDataStoreSetting().getDSCommSetting().getPassword()!=null) {
                    dataStoreInfo.setSharePathPassword(EncryptionService.getInstance().decryptWindowsString(dataStore.getDataStoreSetting().getDSCommSetting().getPassword()));
                }
                // The enableGDD value is cast to int and stored as enableDedup, which
                // getRunningJobStatusList later treats as on whenever it is non-zero.
                dataStoreInfo.setEnableDedup((int) dataStore.getDataStoreSetting().getEnableGDD());
                
                dataStoreList.add(dataStoreInfo);
            }
            
            return dataStoreList;
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            throw AxisFault.fromAxisFault("Unhandled exception in web service",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }    
    
    @Override
    public int startMigrateData(String sourceHost, String uuid) {
        checkSession();
        try {
            return RestoreService.getInstance().startMigrateData(sourceHost, uuid);
        } catch (Exception e) {
            logger.error("startMigrateData occurs exception: " + e);
            return -1;
        }
    }
    
    @Override
    public RestoreConfiguration getRestoreJobScriptByNodeName(String nodeName)
    {
       checkSession();
       if (nodeName == null || nodeName.isEmpty()) {
           return null;
       }
       RestoreConfiguration config = ConfigurationService.getInstance().getRestoreJobScriptByNodeName(nodeName);
       try {
           EncryptionService.getInstance().filterRestoreConfiguration(config);
           return config;
       } catch (ServiceException e) {
           throw convertServiceException2AxisFault(e);
       }
    }
    
    /**
     * A null serverInfo gives false. The result is true exactly when a credentialed RPS client
     * could be built; a ServiceException from credential loading or client creation becomes a
     * fault instead of false.
     */
    @Override
    public boolean validateRpsServer(ServerInfo serverInfo) {
        checkSession();
        try {
            if(serverInfo == null) {
                return false;
            }            
            if(serverInfo.getUuid()!=null) {
                // When a UUID is given, the password is taken from the stored restore job with
                // that UUID, through its server info. Without a UUID, serverInfo's own stored
                // password is restored.
                RestoreConfiguration config = ConfigurationService.getInstance().getRestoreJobScriptByUUID(serverInfo.getUuid());
                EncryptionService.getInstance().loadRealPassword(serverInfo, config.getServerInfo());
                IRPSService4D2D rpsService = ServiceUtils.getRPSServiceWithCredential(serverInfo);
                if(rpsService!=null) {
                    return true;
                } else {
                    return false;
                }
            } else {
                EncryptionService.getInstance().loadRealPassword(serverInfo);
                IRPSService4D2D rpsService = ServiceUtils.getRPSServiceWithCredential(serverInfo);
                if(rpsService == null) {
                    return false;
                }
                return true;
            } 
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
    }
    
    @Override
    public List<RestoreConfiguration> getRestoreJobList(ServerInfo serverInfo, String uuid) {
        checkSession();
        try {
            return CommonService.getInstance().getRestoreJobList(serverInfo, uuid);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
    }
    
    @Override
    public RestoreConfiguration getRestoreConfigurationByUUID(ServerInfo serverInfo, String jobUUID, String sourceJobUUID) {
        checkSession();
        try {
            return RestoreService.getInstance().getRestoreConfigurationByUUID(serverInfo, jobUUID, sourceJobUUID);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
    }
    
    /**
     * Loads the stored restore configuration, lets EncryptionService decrypt it, and passes the
     * result to RestoreService for the reboot.
     */
    @Override
    public int rebootVirtualMachineForMigration(String jobUUID) {
        checkSession();
        try {
           return RestoreService.getInstance().rebootVirtualMachineForMigration(EncryptionService.getInstance()
                   .decryptRestoreConfiguration(ConfigurationService.getInstance().getRestoreJobScriptByUUID(jobUUID)));
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
    }
    
    @Override
    public String getIPForMigration(String jobUUID) {
        checkSession();
        return RestoreService.getInstance().getIPForMigration(jobUUID);
    }
    
    /**
     * The location's real password is restored before RestoreService fills in the recovery point
     * from the session.
     */
    @Override
    public RecoveryPoint getRecoveryPointFromSession(BackupLocationInfo backupLocation, RecoveryPoint recoveryPoint, String machine) {
        checkSession();
        try {
            EncryptionService.getInstance().loadRealPassword(backupLocation);
            return RestoreService.getInstance().getRecoveryPointFromSession(backupLocation, recoveryPoint, machine);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
    }
    
    /**
     * Any exception, with no special mapping for a ServiceException, is logged and becomes the
     * generic fault. powerOffVM and getVMStatus follow the same pattern.
     */
    @Override
    public int powerOnVM(String jobUUID) {
        checkSession();
        try {
            return InstantVMService.getInstance().powerOnVM(jobUUID);
        }  catch (Exception e) {
            logger.error("powerOnVM occur exception: " + e);
            throw AxisFault.fromAxisFault("powerOnVM occur exception",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }

    @Override
    public int powerOffVM(String jobUUID) {
        checkSession();
        try {
            return InstantVMService.getInstance().powerOffVM(jobUUID);
        }  catch (Exception e) {
            logger.error("powerOffVM occur exception: " + e);
            throw AxisFault.fromAxisFault("powerOffVM occur exception",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    @Override
    public List<VmStatus> getVMStatus(List<String> jobUUIDList) {
        checkSession();
        try {
            return InstantVMService.getInstance().getVMStatusList(jobUUIDList);
        }  catch (Exception e) {
            logger.error("getVMStatus occur exception: " + e);
            throw AxisFault.fromAxisFault("getVMStatus occur exception",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    /**
     * Shares the restore path's password loading, validation and submission, but returns the
     * string submitRestoreJob produces. It does not load the server-info password first as
     * submitRestoreJob does.
     */
    @Override
    public String submitInstantVMJob(RestoreScript script) {
        checkSession();
        try {
            EncryptionService.getInstance().loadRealPassword(script);
            RestoreService.getInstance().validateRestoreScript(script);
            return RestoreService.getInstance().submitRestoreJob(script);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("submitInstantVMJob occur exception: " + e);
            throw AxisFault.fromAxisFault("submitInstantVMJob occur exception",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    /**
     * Same flow as submitInstantVMJob, used for assured-recovery jobs.
     */
    @Override
    public String submitAssuredRecoveryJob(RestoreScript script) {
        checkSession();
        try {
            EncryptionService.getInstance().loadRealPassword(script);
            RestoreService.getInstance().validateRestoreScript(script);
            return RestoreService.getInstance().submitRestoreJob(script);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("submitAssuredRecoveryJob occur exception: " + e);
            throw AxisFault.fromAxisFault("submitAssuredRecoveryJob occur exception",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }    
    }
    
    /**
     * Asks BrowseService to mount the recovery point for this HTTP session and then checks whether
     * the returned mount point has finished mounting. Credentials are loaded the same way as in
     * getCatalogItems.
     */
    @Override
    public boolean iscompletedMountRP(BackupLocationInfo sessionLocation, String machine, RecoveryPoint point, String scriptUUID) {
        checkSession();
        try {
            loadMountRpPassword(sessionLocation, machine, point, scriptUUID);
            String sessionID = getSession().getId();
            String mountPoint = BrowseService.getInstance().mountRecoveryPoint(sessionID, sessionLocation, machine, point);
            return BrowseService.getInstance().isCompletedMountRP(mountPoint);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        }
    }
    
    /**
     * Restores the passwords needed to mount a recovery point. For location type 2, with either a
     * host-based path on the point or no machine name, the location's server info is handled
     * separately from the rest of the location. In every case the point's password tied to
     * scriptUUID is loaded last.
     */
    private void loadMountRpPassword(BackupLocationInfo sessionLocation, String machine, RecoveryPoint point, String scriptUUID)
            throws ServiceException {
        if ((2 == sessionLocation.getType()) && (point.getHbbuPath() != null || machine == null)) {
            ServerInfo serverInfo = sessionLocation.getServerInfo();
            // When the server info carries a UUID, its password is taken from the stored restore
            // job with that UUID. Without a UUID the server info's password is left as the caller
            // sent it.
            if (serverInfo.getUuid() != null) {
                RestoreConfiguration config = ConfigurationService.getInstance().getRestoreJobScriptByUUID(
                        serverInfo.getUuid());
                EncryptionService.getInstance().loadRealPassword(serverInfo, config.getServerInfo());
            }
            // An empty ServerInfo is attached while loadRealPassword runs on the location, so that
            // call leaves the caller's server info alone. The original server info is attached
            // again afterwards.
            sessionLocation.setServerInfo(new ServerInfo());
            EncryptionService.getInstance().loadRealPassword(sessionLocation);
            sessionLocation.setServerInfo(serverInfo);
        } else {
            EncryptionService.getInstance().loadRealPassword(sessionLocation);
        }
        EncryptionService.getInstance().loadRealPassword(scriptUUID, point);
    }

    /**
     * A ServiceException is logged and then becomes a fault with its own code; anything else
     * becomes the generic fault.
     */
    @Override
    public int controlAutoRestoreData(String uuid, int type) {
        checkSession();
        try {
            return RestoreService.getInstance().controlAutoRestoreData(uuid, type);
        }catch (ServiceException e) {
            logger.error("controlAutoRestoreData occurs exception: " + e);
            throw  convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("controlAutoRestoreData occur exception: " + e);
            throw AxisFault.fromAxisFault("controlAutoRestoreData occur exception",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    /**
     * Like controlAutoRestoreData, a ServiceException is logged and mapped to a fault with its own
     * code before the generic catch is reached.
     */
    @Override
    public int deleteInstantVMJob(String jobUUID) {
        checkSession();
        try
        {
            return InstantVMService.getInstance().deleteInstantVMJob(jobUUID);
        } catch (ServiceException e)
        {
            logger.error("deleteInstantVMJob occurs exception: " + e);
            throw convertServiceException2AxisFault(e);
        } catch (Exception e)
        {
            logger.error("deleteInstantVMJob occur exception: " + e);
            throw AxisFault.fromAxisFault("deleteInstantVMJob occur exception",
                  FlashServiceErrorCode.Common_ErrorOccursInService);
        }        
    }
    
    @Override
    public List<JobStatus> getInstantVMJobList(String jobUUID) {
        checkSession();
        return InstantVMService.getInstance().getJobStatusList(jobUUID);
    }
    

    /**
     * SynchronizeService gathers the diagnostic logs described by the configuration and its result
     * code is returned.
     */
    @Override
    public int collectLogs(LinuxDiagInfoCollectorConfiguration collectionConfiguration) {
        checkSession();
        try
        {
            return SynchronizeService.getInstance().collectLogs(collectionConfiguration);
        } catch (ServiceException e)
        {
            throw convertServiceException2AxisFault(e);
        }
    }
    
    /**
     * Any exception from the cancel call is logged and reported as -1 instead of a fault.
     */
    @Override
    public int cancelJobForRps(String uuid, int reason) {
        checkSession();
        try {
            return CommonService.getInstance().cancelJobForRps(uuid,reason);
        } catch (Exception e) {
            logger.error("cancelJob occurs exception: " + e);
            return -1;
        }
    }

    /**
     * Any exception from the lookup is logged and gives null.
     */
    @Override
    public String getIpFromSvrnetworkaddr(String uuid) {
        checkSession();
        try {
            return RestoreService.getInstance().getIpFromSvrnetworkaddr(uuid);
        } catch (Exception e) {
            logger.error("getIpFromSvrnetworkaddr occurs exception: " + e);
            return null;
        }
    }

    /**
     * Every exception is swallowed and reported as null, and the same holds for the other
     * registration calls below. A null return can therefore mean either a failure or a null from
     * RegistrationService.
     */
    @Override
    public String registerEntitlementDetails(Registration registration){
        checkSession();
        try
        {
            String responseCode = RegistrationService.getInstance().registerEntitlementDetails(registration);
            return responseCode;
        }
        catch(Exception e)
        {
            logger.error("Entitlement Register failed, Service Error" + this.getClass().getName() + " " + e.getMessage());
            return null;
        }
    }

    @Override
    public String validateRegistrationDetails(Registration registration){
        checkSession();
        try
        {
            String response = RegistrationService.getInstance().validateRegistrationDetails(registration);
            return response;
        }
        catch(Exception e)
        {
            logger.error("Exception in validateRegistrationDetails ");
            return null;
        }
    }
    
    @Override
    public String cancelRegistration(Registration registration){
        checkSession();
        try
        {
            String responseCode = RegistrationService.getInstance().cancelRegistration(registration);
            return responseCode;
        }
        catch(Exception e)
        {
            logger.error("Entitlement Register failed, Service Error" + this.getClass().getName() + " " + e.getMessage());
            return null;
        }
    }

    @Override
    public Registration getRegistrationDetails(){
        checkSession();
        try
        {
            Registration result = RegistrationService.getInstance().getRegistrationDetails();
            return result;
        }
        catch(Exception e)
        {
            logger.error("Exception in getRegistrationDetails");
            return null;
        }
    }

    @Override
    public String getNotifications(){
        checkSession();
        try
        {
            String result = RegistrationService.getInstance().getNotifications();
            return result;
        }
        catch(Exception e)
        {
            logger.info("Exception in getNotifications");
            return null;
        }
    }

    /**
     * The preparation result string from RestoreService is returned. Only a ServiceException is
     * mapped to a fault here.
     */
    @Override
    public String prepareMigration(String instantBmrOrVMJobUUID) {
        checkSession();
        try {
            return RestoreService.getInstance().prepareForMigration(instantBmrOrVMJobUUID);
        } catch (ServiceException e)
        {
            throw convertServiceException2AxisFault(e);
        }
    }

    /**
     * Notifies that the migration of the given job has finished.
     * @param instantBmrOrVMJobUUID
     */
    @Override
    public void notifyMigrationFinish(String instantBmrOrVMJobUUID) {
        // Any exception, including a ServiceException, becomes the generic fault.
        checkSession();
        try {
            RestoreService.getInstance().notifyMigrationFinish(instantBmrOrVMJobUUID);
        }catch (Exception e) {
            logger.error("notifyMigrationFinish occur exception: " + e);
            throw AxisFault.fromAxisFault("notifyMigrationFinish occur exception",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }

    /**
     * Whether the user name is acceptable is decided by CommonService; a ServiceException becomes
     * a fault.
     */
    @Override
    public boolean validateSharePointUserName(String userName, String uuid){
        checkSession();
        try
        {
            return CommonService.getInstance().validateSharePointUserName(userName,uuid);
        } catch (ServiceException e)
        {
            throw convertServiceException2AxisFault(e);
        }
    }
    
    /**
     * Has no checkSession because it signs the caller in. Unlike validateUser, it takes the client
     * IP from loginInfo instead of the request, and on success it stores the user name in the
     * session so checkSession passes.
     */
    @Override
    public String login(LoginInfo loginInfo) {
        try {
            String uuid = CommonService.getInstance().validateLocalUser(loginInfo.getUsername(), loginInfo.getPassword(), loginInfo.getClientIP());
            if (uuid != null) {
                getSession().setAttribute(STRING_SESSION_USERNAME, loginInfo.getUsername());
            }
            return uuid;
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("validateUser occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    /**
     * RestoreService's result is passed back without exception mapping; launchHbbuArJob below does
     * the same.
     */
    @Override
    public String launchRpsArJob(String rpsServerName, String dataStoreId, String nodeName, String jobUUID) {
        checkSession();
        return RestoreService.getInstance().launchRpsArJob(rpsServerName, dataStoreId, nodeName, jobUUID);
    }
    
    @Override
    public int launchHbbuArJob(String destSharePath) {
        checkSession();
        return RestoreService.getInstance().launchHbbuArJob(destSharePath);
    }
    
    /**
     * Any exception while reading the monitors becomes the generic localized fault.
     */
    @Override
    public List<SyncJobMonitor> getSyncJobMonitorList() {
        checkSession();
        try {
            return SynchronizeService.getInstance().getSyncJobMonitorList();
        } catch (Exception e) {
            logger.error("getSyncJobMonitorList occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }

    @Override
    public List<SyncJobHistory> getSyncJobHistoryList(SyncRequest syncRequest) {
        checkSession();
        try {
            return SynchronizeService.getInstance().getSyncJobHistoryList(syncRequest);
        } catch (Exception e) {
            logger.error("getSyncJobHistoryList occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }

    @Override
    public List<SyncActivityLog> getSyncActivityLogList(SyncRequest syncRequest) {
        checkSession();
        try {
            return SynchronizeService.getInstance().getSyncActivityLogList(syncRequest);
        } catch (Exception e) {
            logger.error("getSyncActivityLogList occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }

    /**
     * Deletes an assured-recovery task by plan id and returns ConfigurationService's code.
     */
    public int deleteARTask(int planId)
    {
        checkSession();
        return ConfigurationService.getInstance().deleteARTask(planId);
    }

    /**
     * Queries the cloud server's SSH key information for uuid. A ServiceException keeps its own
     * code in the fault, and other exceptions become the generic error.
     */
    @Override
    public int querySshKeyInfoForCloudServer(ServerInfo serverInfo, String uuid) {
        checkSession();
        try {
            return RestoreService.getInstance().querySshKeyInfoForCloudServer(serverInfo, uuid);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("querySshKeyInfoForCloudServer occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }

    @Override
    public int uploadSshKeyForCloudServer(ServerInfo serverInfo, SshKeyInfo keyInfo) {
        checkSession();
        try {
            return RestoreService.getInstance().uploadSshKeyForCloudServer(serverInfo, keyInfo);
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e) {
            logger.error("uploadSshKeyForCloudServer occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }

    @Override
    public int deleteARJobForNodes(int planId, String taskUUID, List<String> nodes)
    {
        checkSession();
        return ConfigurationService.getInstance().deleteARJobForNodes(planId, taskUUID, nodes);
    }

    /**
     * The arguments are not read and the method returns 0.
     */
    @Override
    public int runArJobWithDate(int planId, String taskUUID, Date date) {
        return 0;
    }

    /**
     * Any exception from configuring the key, whichever operation code is passed, becomes the
     * generic localized fault.
     */
    @Override
    public String configureSshKey(String migrationJobUUID, String ivmJobUUID, SshKeyInfo keyInfo, int operation) {
        checkSession();
        try {
            return RestoreService.getInstance().configureSshKey(migrationJobUUID, ivmJobUUID, keyInfo, operation);
        } catch (Exception e) {
            logger.error("configureSshKey occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }

    /**
     * Prepares an assured-recovery job from RPS, data store and node names. prepareArJob4Remote
     * prepares one from a stored task instead.
     */
    @Override
    public void prepareArJob(String rpsServerName, String dataStoreId, String nodeName) {
        checkSession();
        try {
            RestoreService.getInstance().prepareArJob(rpsServerName, dataStoreId, nodeName);
        } catch (Exception e) {
            logger.error("prepareArJob occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        } 
    }

    /**
     * A null or empty UUID gives null. Otherwise the full monitor list is scanned for the first
     * entry whose job UUID matches, and null is returned when none does.
     */
    @Override
    public SyncJobMonitor getSyncJobMonitor(String jobUUID) {
        checkSession();
        try {
            if(StringUtil.isEmptyOrNull(jobUUID)) {
                return null; 
            }
            List<SyncJobMonitor> jobMonitors = SynchronizeService.getInstance().getSyncJobMonitorList();
            if(jobMonitors != null) {
                for(SyncJobMonitor jobMonitor: jobMonitors) {
                    if(jobUUID.equals(jobMonitor.getJobUUID())) {
                        return jobMonitor;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            logger.error("getSyncJobMonitor occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        } 
    }

    /**
     * Any exception while applying the node settings becomes the generic localized fault.
     */
    @Override
    public int configureNodeInfo(List<NodeConfiguration> nodeConfigurations) {
        checkSession();
        try {
            return CommonService.getInstance().configureNodeInfo(nodeConfigurations);
        } catch (Exception e) {
            logger.error("configureNodeInfo occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    
    @Override
    public List<LicensedMachine> queryLicense() {
        checkSession();
        return LicenseServerService.getInstance().getLicenseMachine();
    }
    
    /**
     * The machine list and result list are passed to putLicenseResult together as two lists.
     */
    @Override
    public void updateLicenseResult(List<LicensedMachine> ml, List<LicenseResult> rl) {
        checkSession();
        LicenseServerService.getInstance().putLicenseResult(ml, rl);
    }
    
    
    /**
     * Same flow as runJob, but the UUID and job type come from the parameter object, and backup
     * runs also receive its recovery-set-start flag. A missing backup script returns 0.
     */
    @Override
    public long runJobWithParameter(JobParameter parameter){
        checkSession();
        try {
            String uuid = parameter.getUuid();
            int jobType = parameter.getJobType();
            logger.info("rerun the with parameter : " + uuid + " |jobType: " + jobType);
            if (ServiceUtils.isBackupJob(jobType)) {
                BackupConfiguration backupJobScript = ConfigurationService.getInstance().getBackupJobScriptByUUID(uuid);
                if (backupJobScript == null) {
                    logger.info("job doesn't exist uuid:" + uuid);
                    return 0;
                }
                backupJobScript.setJobType(jobType);
                return BackupService.getInstance().backup(backupJobScript, false, parameter.isRecoverySetStart());
            } else if (ServiceUtils.isRestoreJob(jobType)) {
                RestoreConfiguration restoreJobScript = ConfigurationService.getInstance()
                        .getRestoreJobScriptByUUID(uuid);
                RestoreService.getInstance().restore(restoreJobScript);
            }
            return 0;
        } catch (ServiceException e) {
            throw convertServiceException2AxisFault(e);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            throw AxisFault.fromAxisFault("Unhandled exception in web service",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }

    }
    /**
     * Launches an assured-recovery task that is not tied to a schedule. The task is validated and
     * saved in the same way as saveAssureRecoveryTask, and the save result is returned.
     */
    @Override
    public int launchAdHocAssuredRecoveryJob(ARTaskScript script){
        checkSession();
        logger.info("launchAdHocAssuredRecoveryJob: " + (script == null ? " " : script.getName()));
        try
        {
            // A new random task UUID is assigned before validation, so each ad-hoc launch is saved
            // as a separate task instead of replacing an earlier one. script must be non-null
            // here.
            script.setTaskUUID(UUID.randomUUID().toString());
            RestoreService.getInstance().validateAssureRecoveryTask(script);
            return RestoreService.getInstance().saveAssureRecoveryTask(script);
        } catch (ServiceException e)
        {
            throw convertServiceException2AxisFault(e);
        } catch (Exception e)
        {
            logger.error("launchAdHocAssuredRecoveryJob occur exception: " + e);
            throw AxisFault.fromAxisFault("launchAdHocAssuredRecoveryJob occur exception!",
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }

    @Override
    public void prepareArJob4Remote(String taskUUID, String nodeName){
        checkSession();
        try {
            // The stored job configuration for the task and node is loaded first and then handed
            // to RestoreService.prepareArJob. Any exception becomes the generic fault.
            RestoreConfiguration config = ConfigurationService.getInstance().getArJobScript(taskUUID, nodeName);
            RestoreService.getInstance().prepareArJob(config);
        } catch (Exception e) {
            logger.error("prepareArJob4Remote occur exception: " + e);
            throw AxisFault.fromAxisFault(WebServiceMessages.getResource("Common_ErrorOccursInService"),
                    FlashServiceErrorCode.Common_ErrorOccursInService);
        }
    }
    /**
     * Attaches the proxy to the backup template with the given id and returns
     * ConfigurationService's code. unRegisterArProxy detaches it.
     */
    @Override
    public int registerArProxy(ARTarget proxy, String backupTemplateId){
        checkSession();
        return ConfigurationService.getInstance().registerArProxyToBackupConfiguration(proxy, backupTemplateId);
    }
    @Override
    public int unRegisterArProxy(ARTarget proxy, String backupTemplateId){
        checkSession();
        return ConfigurationService.getInstance().unRegisterArProxyFromBackupConfiguration(proxy, backupTemplateId);
    }

}
