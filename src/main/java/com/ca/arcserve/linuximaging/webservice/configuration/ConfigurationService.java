/*
 * Coordinates the storage and cleanup of backup, restore and assured-recovery job configurations,
 * target machines, job history and node-discovery settings. It does this by calling DAOs for
 * persistence and sibling services for encryption, scheduling, RPS registration, VM cleanup and
 * backup-location bookkeeping. Most methods create a new DAO for each call, so the only
 * instance-level state is the eagerly built singleton. Save paths encrypt the input, convert it
 * into configuration arrays through BackupService or RestoreService, persist them, and then push
 * the backup location on to BackupLocationManageService. Delete paths undo RPS or proxy
 * registrations and remove scheduler entries once nothing remains under a template. SQLExceptions
 * mostly become ServiceException with Common_DataBaseError, while other failures are logged and
 * reported as -1, 1 or false.
 */
package com.ca.arcserve.linuximaging.webservice.configuration;

import com.ca.arcflash.webservice.data.job.rps.ArRroxyRegArg;
import com.ca.arcserve.linuximaging.util.StringUtil;
import com.ca.arcserve.linuximaging.webservice.DAO.ActivityLogDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JobHistoryDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JobQueueDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JobScriptDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.TargetMachineDAO;
import com.ca.arcserve.linuximaging.webservice.FlashServiceErrorCode;
import com.ca.arcserve.linuximaging.webservice.ILinuximagingService;
import com.ca.arcserve.linuximaging.webservice.data.ARTarget;
import com.ca.arcserve.linuximaging.webservice.data.ARTaskScript;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.BackupScript;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.NodeDiscoverySettings;
import com.ca.arcserve.linuximaging.webservice.data.PagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.PagingResult;
import com.ca.arcserve.linuximaging.webservice.data.RestoreScript;
import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupTarget;
import com.ca.arcserve.linuximaging.webservice.data.filter.JobStatusFilter;
import com.ca.arcserve.linuximaging.webservice.data.filter.TargetMachineFilter;
import com.ca.arcserve.linuximaging.webservice.data.jobhistory.JobFilter;
import com.ca.arcserve.linuximaging.webservice.data.jobhistory.JobPagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.jobhistory.JobPagingResult;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreTarget;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualizationServerType;
import com.ca.arcserve.linuximaging.webservice.service.BackupLocationManageService;
import com.ca.arcserve.linuximaging.webservice.service.BackupService;
import com.ca.arcserve.linuximaging.webservice.service.BaseService;
import com.ca.arcserve.linuximaging.webservice.service.CloudService;
import com.ca.arcserve.linuximaging.webservice.service.CommonService;
import com.ca.arcserve.linuximaging.webservice.service.D2DServerService;
import com.ca.arcserve.linuximaging.webservice.service.EncryptionService;
import com.ca.arcserve.linuximaging.webservice.service.RegisterService;
import com.ca.arcserve.linuximaging.webservice.service.RestoreService;
import com.ca.arcserve.linuximaging.webservice.service.RpsService;
import com.ca.arcserve.linuximaging.webservice.service.ScheduleService;
import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;
import com.ca.arcserve.linuximaging.webservice.service.ServiceException;
import com.ca.arcserve.linuximaging.webservice.service.StandByService;
import com.ca.arcserve.linuximaging.webservice.service.VirtualMachineService;
import com.ca.arcserve.linuximaging.webservice.service.WindowsAgentService;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.quartz.SchedulerException;

public class ConfigurationService extends BaseService {
    /**
     * Built when the class loads; the private constructor below stops any other instance from
     * being made, so every caller shares this one object.
     */
    private static final ConfigurationService instance = new ConfigurationService();

    private ConfigurationService() {
    }

    public static ConfigurationService getInstance() {
        return instance;
    }

    /**
     * The comparator sorts the DAO's list in place by String.compareTo on the name, which is case
     * sensitive, so "Zeta" sorts before "alpha". A target with a null name makes the comparator
     * throw a NullPointerException.
     */
    public List<TargetMachineInfo> getTargetMachineList() {
        TargetMachineDAO targetDAO = new TargetMachineDAO();
        List<TargetMachineInfo> list = targetDAO.getTargetMachineList();
        Collections.sort(list, new Comparator<TargetMachineInfo>() {
            @Override
            public int compare(TargetMachineInfo paramT1, TargetMachineInfo paramT2) {
                return paramT1.getName().compareTo(paramT2.getName());
            }
        });
        return list;
    }

    public TargetMachineInfo getTargetMachineByName(String name) {
        TargetMachineDAO targetDAO = new TargetMachineDAO();
        return targetDAO.getTargetMachineByName(name);
    }

    /**
     * The real password is loaded before encryptTargetMachineInfo runs, so the DAO stores the
     * encrypted form of the real credential. Any SQLException, or subclass of it, is rethrown as a
     * database ServiceException. Every other failure is logged and returned as -1, and 0 means the
     * row was added.
     */
    public int addTargetMachine(TargetMachineInfo target) throws ServiceException {
        try {
            EncryptionService.getInstance().loadRealPassword(target);
            EncryptionService.getInstance().encryptTargetMachineInfo(target);
            TargetMachineDAO targetDAO = new TargetMachineDAO();
            targetDAO.addTargetMachine(target);
            return 0;
        } catch (Exception e) {
            logger.error("addTargetMachine occur exception: ",e);
            if (e instanceof SQLException)
                throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
            else
                return -1;
        }
    }

    /**
     * Only the name of the argument is used: the stored record is re-read by name and that record
     * is what gets deleted. This lets callers such as deleteJobForNodes pass a bare
     * TargetMachineInfo with just its name set. Return codes match addTargetMachine: 0, -1, or a
     * ServiceException for SQL errors.
     */
    public int deleteTargetMachine(TargetMachineInfo target) throws ServiceException {
        try {
            TargetMachineDAO targetDAO = new TargetMachineDAO();
            target = targetDAO.getTargetMachineByName(target.getName());
            targetDAO.deleteTargetMachine(target);
            logger.info("delet target machine: " + target.getName());
            return 0;
        } catch (Exception e) {
            logger.error("deleltTargetMachine occur exception: ",e);
            if (e instanceof SQLException)
                throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
            else
                return -1;
        }
    }

    public List<JobScript> getJobScriptList() {
        JobScriptDAO jobScript = new JobScriptDAO();
        List<JobScript> list = jobScript.getJobScriptList();
        return list;
    }

    /**
     * Reads through JobQueueDAO, whereas getJobScriptList reads through JobScriptDAO.
     */
    public JobScript getJobScriptByUUID(String uuid) {
        JobQueueDAO dao = new JobQueueDAO();
        return dao.getJobScriptByUUID(uuid);
    }

    /**
     * get backup configuration
     * 
     * @param uuid
     * @return
     */
    public BackupConfiguration getBackupJobScriptByUUID(String uuid) {
        logger.debug("getBackupJobScriptByUUID start: " + uuid);
        JobQueueDAO dao = new JobQueueDAO();
        // A missing configuration comes back as null; the null check below only guards the debug
        // call to toString, and null still reaches the caller.
        BackupConfiguration config = dao.getBackupConfigurationByUUID(uuid);
        if (config != null) {
            logger.debug("return " + config.toString());
        }
        return config;
    }

    /**
     * get backup configuration
     * 
     * @param jobName
     * @return
     */
    public BackupConfiguration getBackupJobScriptByJobName(String jobName) {
        logger.debug("getBackupJobScriptByJobName start: " + jobName);
        JobQueueDAO dao = new JobQueueDAO();
        // Same lookup pattern as the UUID variant, keyed on the job name instead; null when
        // nothing matches.
        BackupConfiguration config = dao.getBackupConfigurationByJobName(jobName);
        if (config != null) {
            logger.debug("return " + config.toString());
        }
        return config;
    }

    /**
     * get backup configuration
     * 
     * @param nodeName
     * @return
     */
    public BackupConfiguration getBackupJobScriptByNodeName(String nodeName) {
        logger.debug("getBackupJobScriptByNodeName start: " + nodeName);
        JobQueueDAO dao = new JobQueueDAO();
        // Same lookup pattern keyed on the protected node's name; null when nothing matches.
        BackupConfiguration config = dao.getBackupConfigurationByNodeName(nodeName);
        if (config != null) {
            logger.debug("return " + config.toString());
        }
        return config;
    }

    @Deprecated
    public boolean addBackupJobScript(BackupConfiguration script) {
        boolean flag = false;
        try {
            logger.debug("begin to add backup job script. uuid: " + script.getUuid());
            flag = true;
        } catch (Exception e) {
            logger.error("addJobScript occur exception: ", e);
        }
        return flag;
    }

    /**
     * The script is encrypted before conversion, so every BackupConfiguration produced carries
     * encrypted credentials. An empty or null conversion result returns null without touching the
     * database or the backup location.
     */
    public BackupConfiguration saveBackupScript(BackupScript script, List<String> runningList) throws ServiceException {
        EncryptionService.getInstance().encryptBackupScript(script);

        BackupConfiguration[] configs = BackupService.getInstance().convertBackupScript(script);
        if (configs == null || configs.length == 0)
            return null;

        JobScriptDAO dao = new JobScriptDAO();
        BackupConfiguration result = null;
        try {
            JobScript jobScript = null;
            // The existing template row is read before saveOrUpdate runs, so its backup location
            // is still the old one. Reading it afterwards would always see the new location, and
            // the change below could never be detected.
            if (configs[0].getTemplateID() != null)
                jobScript = dao.getJobScriptByTemplateID(configs[0].getTemplateID());
            result = dao.saveOrUpdateBackupConfigs(configs, runningList);

            // When a template moves to another location, the waiting-job count of the old location
            // is refreshed. For example, an old location "A" with a new location UUID of "B" leads
            // to updateWatingJobNumber("A").
            if (jobScript != null)
                if (!jobScript.getBackupLocation().equals(script.getBackupLocationInfo().getUuid())) {
                    dao.updateWatingJobNumber(jobScript.getBackupLocation());
                }
        } catch (SQLException e) {
            throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
        }
        // Runs only after the database save succeeded and sits outside the try, so its
        // ServiceException reaches the caller directly.
        updateBackupLocation(script.getBackupLocationInfo());
        return result;
    }
    
    /**
     * Synchronized on the singleton, so concurrent plan saves run one at a time; saveBackupScript
     * and the other methods are not synchronized. Unlike saveBackupScript, no waiting-job count is
     * refreshed, and the backup location is only pushed when the plan does not back up to an RPS.
     */
    public synchronized BackupConfiguration saveBackupPlan(BackupScript script, List<String> runningList) throws ServiceException {
        EncryptionService.getInstance().encryptBackupScript(script);

        BackupConfiguration[] configs = BackupService.getInstance().convertBackupScript(script);
        if (configs == null || configs.length == 0)
            return null;

        JobScriptDAO dao = new JobScriptDAO();
        BackupConfiguration result = null;
        try {
            result = dao.saveOrUpdateBackupPlan(configs, runningList);
        } catch (SQLException e) {
            throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
        }
        if(!script.isBackupToRps()){
            updateBackupLocation(script.getBackupLocationInfo());
        }
       
        return result;
    }

    /**
     * Only location types 1 and 2 are handed to BackupLocationManageService, after
     * decryptBackupLocationInfo has been called on the info; any other type is ignored. A null
     * info throws a NullPointerException.
     */
    private void updateBackupLocation(BackupLocationInfo info) throws ServiceException {

        int locationType = info.getType();
        if (locationType == 2 || locationType == 1) {
            EncryptionService.getInstance().decryptBackupLocationInfo(info);
            BackupLocationManageService.getInstance().updateBackupLocation(info);
        }
    }

    /**
     * delete scheduled job script
     * 
     * @param script
     * @return
     */
    public boolean deleteJobScript(JobScript script) {
        logger.debug("begin to delete jobscript.");
        boolean flag = false;
        try {
            JobQueueDAO jobQueue = new JobQueueDAO();
            if (ServiceUtils.isBackupJob(script.getJobType())) {
                BackupConfiguration config = getBackupJobScriptByUUID(script.getUuid());
                if (config.isBackupToRps()) {
                    RpsService.getInstance().unRegisterNodeToRps(config);
                }
            }

            jobQueue.deleteJobScriptWithRetry(script);
            // Scheduler entries are shared by a template, so they are removed only when no backup
            // configuration remains under that template; deleting one node of a multi-node job
            // leaves the schedule in place.
            List<BackupConfiguration> list = jobQueue.getBackupConfigsByTemplateID(script.getTemplateID());
            if (list == null || list.size() == 0)
                ScheduleService.getInstance().deleteAllJob(script.getTemplateID(), script.getJobType());
            logger.debug("delete jobscript: " + script.getUuid());
            flag = true;
        } catch (Exception e) {
            logger.error("deleteJobScript occur exception: ", e);
        }
        return flag;
    }

    /**
     * Configurations whose job is currently running are skipped and left stored, and any skip
     * keeps the schedule alive. For example, with three configurations and one running, two are
     * deleted and unregistered and the schedule stays. RPS unregistration is sent as one batch
     * after the loop, and templateId ends up holding the template of the last deleted
     * configuration.
     */
    public boolean deleteJobScriptByName(String jobName) {
        logger.debug("begin to deleteJobScriptByName.");
        boolean flag = false;
        try {
            JobQueueDAO jq = new JobQueueDAO();
            List<BackupConfiguration> list = jq.getBackupConfigsByJobNameWithoutDetailInfo(jobName);
            String templateId = null;
            boolean allJobDeleted = true;
            List<BackupConfiguration> backupToRpsList = new ArrayList<BackupConfiguration>();
            for (BackupConfiguration jobScript : list) {
                if (!getNativeFacade().isJobRunning(jobScript.getUuid())) {
                    JobQueueDAO jobQueue = new JobQueueDAO();
                    if (jobScript.isBackupToRps()) {
                        backupToRpsList.add(jobScript);
                    }
                    jobQueue.deleteJobScriptWithRetry(jobScript);
                    templateId = jobScript.getTemplateID();
                } else {
                    allJobDeleted = false;
                }
            }
            if (backupToRpsList.size() > 0) {
                RpsService.getInstance().unRegisterNodeListToRps(backupToRpsList);
            }
            if (allJobDeleted) {
                ScheduleService.getInstance().deleteAllJob(templateId, 1);
            }
            logger.debug("deleteJobScriptByName: " + jobName);
            flag = true;
        } catch (Exception e) {
            logger.error("deleteJobScriptByName occur exception: ", e);
        }
        return flag;
    }

    /**
     * get the job status list; successful recovery jobs are deleted in the background
     * 
     * @return
     */
    public List<JobStatus> getJobStatusList() {
        // Besides returning the list, every restore job whose last result is 1 is handed to a
        // background deletion. The returned list still contains those entries, because deletion
        // happens later on other threads.
        JobQueueDAO jobQueue = new JobQueueDAO();
        List<JobStatus> list = jobQueue.getJobStatusList();
        for (JobStatus status : list) {
            //if there is a successful recovery job in the queue. we will delete it

            if ((ServiceUtils.isRestoreJob(status.getJobType())) && (status.getLastResult() == 1)) {
                deleteJobScriptByNewThread(status);
            }
        }
        return list;
    }

    /**
     * The scheduler's next run time is converted from milliseconds to seconds before being stored;
     * for example, 1700000000123 ms becomes 1700000000. The background deletion here excludes job
     * type 28, which the unpaged overload does not exclude.
     */
    public PagingResult<JobStatus> getJobStatusList(PagingConfig config, JobStatusFilter filter) {
        JobQueueDAO jobQueue = new JobQueueDAO();                
        PagingResult<JobStatus> result = jobQueue.getJobStatusList(config, filter);
        if (result != null && result.getData() != null) {
            for (JobStatus status : result.getData()) {

                // populate scheduled next run time
                Date nextRunTime = ScheduleService.getInstance().getNextRunTime(status);
                if (nextRunTime != null)
                    status.setExecuteTime(nextRunTime.getTime() / 1000);
                //if there is a successful recovery job in the queue. we will delete it                
                if ((ServiceUtils.isRestoreJob(status.getJobType())) && (status.getLastResult() == 1) && (status.getJobType() != 28)) {
                    deleteJobScriptByNewThread(status);
                }
            }
        }
        return result;
    }

    /**
     * Starts one new thread per status, and nothing waits on it or reads its result.
     * deleteJobScript logs its own failures and returns false, so errors never reach the caller of
     * getJobStatusList. A JobStatus is passed where deleteJobScript expects a JobScript.
     */
    private void deleteJobScriptByNewThread(final JobStatus status) {
        logger.debug("launch a new thread to delete jobscript: " + status.getUuid());
        Thread thread = new Thread() {
            @Override
            public void run() {
                deleteJobScript(status);
            }
        };
        thread.start();
    }

    /**
     * A null paging config yields null. The filter is turned into an SQL condition string once and
     * reused for both the count query and the page query, so the total and the page describe the
     * same rows.
     */
    public JobPagingResult getJobHistoryList(JobPagingConfig config, JobFilter filter) {
        if (config == null) {
            return null;
        }
        List<JobStatus> history = null;
        JobHistoryDAO jobHistory = new JobHistoryDAO();
        long totalCount = 0;
        long pageCount = config.getCount();
        long startIndex = config.getStartIndex();

        String strSQL = jobHistory.convertJobFilter2SQL(filter);

        try {
            totalCount = jobHistory.getJobHistorySize(strSQL);
            // A count of -1 skips the bounds checks and the requested page size is passed through
            // unchanged. Otherwise an empty history, or a start index at or past the end, returns
            // null.
            if (totalCount != -1) {
                if (totalCount == 0 || startIndex >= totalCount) {
                    return null;
                }
                // Clamps the last page to what is left. For example, a total of 25, start 20 and
                // count 10 gives a pageCount of 5.
                if (startIndex + pageCount > totalCount) {
                    pageCount = totalCount - startIndex;
                }
            }
            history = jobHistory.getJobHistory(strSQL, (int) startIndex, (int) pageCount);
        } catch (Throwable e) {
            logger.error("------ getJobHistory failed." + e.getMessage());
            return null;
        }
        JobPagingResult retval = new JobPagingResult();
        // The long values are narrowed to int for the result object, so counts above
        // Integer.MAX_VALUE would wrap.
        retval.setStartIndex((int)startIndex);
        retval.setTotalCount((int)totalCount);
        retval.setData(history);
        return retval;
    }

    public boolean deleteJobHistory(JobStatus status) throws ServiceException {
        logger.info("delete jobhistory: " + status.getUuid());
        JobHistoryDAO jobHistory = new JobHistoryDAO();
        boolean ret = false;
        try {
            // The DAO's boolean is returned as is; an SQLException becomes a database
            // ServiceException.
            ret = jobHistory.deleteJobHistory(status);
        } catch (SQLException e) {
            throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
        }
        jobHistory.CloseDao();
        return ret;
    }

    public boolean deleteJobHistory(long[] jobIDs) throws ServiceException {
        logger.info("delete jobhistory: " + jobIDs.length);
        JobHistoryDAO jobHistory = new JobHistoryDAO();
        boolean ret = false;
        try {
            ret = jobHistory.deleteJobHistory(jobIDs);
        } catch (SQLException e) {
            throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
        }
        jobHistory.CloseDao();
        // Activity-log deletion is written as the left operand of &&, so it runs even when the
        // history deletion returned false. The method reports true only when both steps succeeded.
        ret = deleteActivityLog(jobIDs) && ret;
        return ret;
    }

    public boolean deleteActivityLog(long[] jobIDs) throws ServiceException {
        logger.info("delete activity log: " + jobIDs.length);
        ActivityLogDAO dao = new ActivityLogDAO();
        boolean ret = false;
        try {
            // Any non-negative row count counts as success, so deleting zero rows still returns
            // true. An SQLException becomes a ServiceException, while any other Throwable is
            // logged and leaves the result false.
            ret = dao.deleteActivityLogByIDs(jobIDs) >= 0;
        } catch (SQLException e) {
            throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
        } catch (Throwable e) {
            logger.error("deleteActivityLog failed", e);
        }
        dao.CloseDao();
        return ret;
    }

    public RestoreConfiguration saveOrUpdateRestoreConfiguration(RestoreConfiguration config) {
        JobScriptDAO jobScript = new JobScriptDAO();
        // Delegates straight to the DAO; unlike saveRestoreScript, no conversion or encryption is
        // applied here.
        return jobScript.saveOrUpdateRestoreConfiguration(config);
    }

    public RestoreConfiguration getRestoreJobScriptByUUID(String uuid) {

        JobQueueDAO dao = new JobQueueDAO();
        RestoreConfiguration config = dao.getRestoreConfigurationByUUID(uuid);
        return config;
    }

    public RestoreConfiguration getRestoreJobScriptByNodeName(String nodeName) {

        JobQueueDAO dao = new JobQueueDAO();
        RestoreConfiguration config = dao.getRestoreConfigurationByNodeName(nodeName);
        return config;
    }

    public RestoreConfiguration getRestoreConfigurationByLocation(String backupLocation, String targetName) {

        JobQueueDAO dao = new JobQueueDAO();
        // Looks up a restore configuration by the pair of backup location and target name; null
        // when there is no match.
        RestoreConfiguration config = dao.getRestoreConfigurationByLocation(backupLocation, targetName);
        return config;
    }

    public boolean updateStartTime(JobScript script) {
        boolean flag = false;
        try {
            logger.debug("begin to update start time of job script to " + script.getStartTime().isReady() + ". uuid: " + script.getUuid());
            logger.info("update start time of job script: " + script.getUuid());
        } catch (Exception e) {
            logger.error(script.toString(), e);
        }
        return flag;
    }

    /**
     * Paging and filtering are done entirely in the DAO, and unlike the unpaged overload no name
     * sort is applied here.
     */
    public PagingResult<TargetMachineInfo> getTargetMachineList(PagingConfig config, TargetMachineFilter filter) {
        TargetMachineDAO targetDAO = new TargetMachineDAO();
        return targetDAO.getTargetMachineList(config, filter);
    }

    /**
     * The settings are written to the configuration folder first, and a save failure returns -1
     * before any scheduling. A schedule is registered whenever one is present, whether or not it
     * is enabled. If scheduling fails, the saved settings stay on disk and the method still
     * returns -1.
     */
    public int addNodeByDiscovery(NodeDiscoverySettings nodeDiscoverySettings) {
        try {
            NodeDiscoverySettingsDAO discoverSettingsDAO = new NodeDiscoverySettingsDAO();
            discoverSettingsDAO.saveNodeDiscoverySettings(nodeDiscoverySettings, ServiceContext.getInstance().getConfigFolder());
        } catch (Exception e) {
            logger.error("saveNodeDiscoverySettings failed", e);
            return -1;
        }

        if (nodeDiscoverySettings.getSchedule() != null) {
            try {
                ScheduleService.getInstance().scheduleNodeDiscovery(nodeDiscoverySettings.getSchedule());
            } catch (SchedulerException e) {
                logger.error("Failed to schdule node discovery job", e);
                return -1;
            }
        }
        return 0;
    }

    /**
     * Re-registers the stored discovery schedule, but only when settings exist and their schedule
     * is present and enabled. Scheduler failures are only logged, so callers cannot tell whether
     * this worked.
     */
    public void scheduleNodeDiscovery() {
        NodeDiscoverySettings nodeDiscoverySettings = getNodeDiscoverySettings();
        if (nodeDiscoverySettings != null && nodeDiscoverySettings.getSchedule() != null
                && nodeDiscoverySettings.getSchedule().isEnabled()) {
            try {
                ScheduleService.getInstance().scheduleNodeDiscovery(nodeDiscoverySettings.getSchedule());
            } catch (SchedulerException e) {
                logger.error("Failed to schdule node discovery job", e);
            }
        }
    }

    public NodeDiscoverySettings getNodeDiscoverySettings() {
        NodeDiscoverySettingsDAO discoverSettingsDAO = new NodeDiscoverySettingsDAO();
        NodeDiscoverySettings nodeDiscoverySettings = discoverSettingsDAO.getNodeDiscoverySettings(ServiceContext.getInstance().getConfigFolder());
        return nodeDiscoverySettings;
    }

    public RestoreConfiguration saveRestoreScript(RestoreScript script) throws ServiceException {

        // Conversion happens first and each resulting configuration is encrypted individually,
        // whereas backup saves encrypt the script before conversion. A null or empty conversion
        // returns null without any database write.
        RestoreConfiguration[] configs = RestoreService.getInstance().convertRestoreScript(script);
        if (configs == null || configs.length == 0)
            return null;
        for (RestoreConfiguration config : configs) {
            EncryptionService.getInstance().encryptRestoreConfiguration(config);
        }
        JobScriptDAO dao = new JobScriptDAO();
        RestoreConfiguration result;
        try {
            // The DAO's retrying save is used; an SQLException still becomes a database
            // ServiceException.
            result = dao.saveOrUpdateRestoreConfigsWithRetry(configs);
        } catch (SQLException e) {
            throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
        }
        updateBackupLocation(script.getBackupLocationInfo());

        return result;
    }

    public RestoreConfiguration saveAssureRecoveryScript(ARTaskScript script) throws ServiceException {
        // Same pattern as saveRestoreScript, but encryption is applied to configs[0] only before
        // the full array is saved as a plan.
        RestoreConfiguration[] configs = RestoreService.getInstance().convertAssureRecoveryScript(script);
        if (configs == null || configs.length == 0)
            return null;

        RestoreConfiguration result;
        EncryptionService.getInstance().encryptRestoreConfiguration(configs[0]);
        
        JobScriptDAO dao = new JobScriptDAO();
        try {
            result = dao.saveOrUpdateRestorePlan(configs);
        } catch (SQLException e) {
            throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
        }

        updateBackupLocation(script.getBackupLocationInfo());

        return result;
    }

    /**
     * Target names are lowercased in place on the caller's script, so the lookup matches names
     * stored in lowercase and later saves keep the normalized form. Any type-1 job script on one
     * of those names that belongs to a different template raises ProtectedTarget. A match under
     * the script's own template is allowed, which is the case when an existing job is edited.
     */
    public void validateBackupScript(BackupScript script) throws ServiceException {
        JobQueueDAO dao = new JobQueueDAO();
        List<String> names = new ArrayList<String>(script.getSettings().size());
        for (BackupTarget target : script.getSettings()) {
            target.setName(target.getName().toLowerCase());
            names.add(target.getName());
        }
        List<JobScript> list = dao.getJobScriptByTargetNames(names, 1);
        for (JobScript job : list) {

            if (!job.getTemplateID().equals(script.getTemplateID())) {
                logger.info(job.getTargetServer() + " is protected by job script: " + job.getJobName());
                throw new ServiceException(FlashServiceErrorCode.Common_Error_ProtectedTarget, job.getTargetServer(), job.getJobName());
            }
        }
        // The name check runs only after every target passed the protection check, so a protected
        // target is reported before a name clash.
        checkIfJobNameUnique(script.getTemplateID(), script.getJobName());
    }

    /**
     * No stored script with this name means the name is free. A new job, with a null or empty
     * template ID, clashing with an existing name throws SameJobName. An existing job may keep its
     * own name. For example, template "T1" saving the name "daily" is accepted if "daily" belongs
     * to "T1" and rejected if it belongs to "T2".
     */
    private void checkIfJobNameUnique(String templateID, String jobName) throws ServiceException {
        JobScriptDAO dao = new JobScriptDAO();
        JobScript script = dao.getJobScriptListByJobName(jobName);
        if (script == null)
            return;
        else {
            if (StringUtil.isEmptyOrNull(templateID)) {
                throw new ServiceException(FlashServiceErrorCode.Common_Error_SameJobName);
            } else {
                if (templateID.equals(script.getTemplateID())) {
                    return;
                } else {
                    throw new ServiceException(FlashServiceErrorCode.Common_Error_SameJobName);
                }
            }
        }
    }

    public void validateRestoreScript(RestoreScript script) throws ServiceException {
        // Restore type 28 skips the job-name uniqueness check.
        if (script.getRestoreType() != 28)
            checkIfJobNameUnique(script.getTemplateID(), script.getJobName());
        // Restore types 23, 24, 27 and 28 skip the target-protection lookup entirely and return
        // here.
        if (script.getRestoreType() == 23 || script.getRestoreType() == 24
            || script.getRestoreType() == 28
            || script.getRestoreType() == 27)
            return;
        JobQueueDAO dao = new JobQueueDAO();
        // Target addresses are used as given, without the lowercasing that backup validation
        // applies. The restore type itself is passed as the job type for the lookup.
        List<String> names = new ArrayList<String>(script.getRestoreTargetList().size());
        for (RestoreTarget target : script.getRestoreTargetList()) {
            names.add(target.getAddress());
        }
        List<JobScript> list = dao.getJobScriptByTargetNames(names, script.getRestoreType());
        for (JobScript job : list) {

            if (!job.getTemplateID().equals(script.getTemplateID())) {
                logger.info(job.getTargetServer() + " is protected by job script: " + job.getJobName());
                throw new ServiceException(FlashServiceErrorCode.Common_Error_ProtectedTarget, job.getTargetServer(), job.getJobName());
            }
        }
    }

    public List<String> addBackupTargetIntoJobScript(List<BackupTarget> list, BackupConfiguration script) throws ServiceException {
        JobQueueDAO dao = new JobQueueDAO();
        List<String> uuidList;
        try {
            // RPS registration happens only after the DAO inserted the targets. Only SQLException
            // is translated, so failures from RpsService propagate as they are.
            uuidList = dao.addBackupTargetIntoJobScript(list, script);
            if (script.isBackupToRps()) {
                RpsService.getInstance().registerNodeToRps(script.getBackupLocationInfo(), list, script.getRpsPolicyUUID(), true);
            }
        } catch (SQLException e) {
            throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
        }
        return uuidList;
    }

    public List<String> addBackupSourceIntoBackupPlan(List<BackupTarget> list, BackupScript script) throws ServiceException {
        JobQueueDAO dao = new JobQueueDAO();
        JobScriptDAO scriptDao = new JobScriptDAO();
        List<String> uuidList;

        try {
            // The plan's stored template is loaded by plan ID as job type 1 and cast to
            // BackupConfiguration. Each new target is encrypted before being inserted under it.
            BackupConfiguration template = (BackupConfiguration) (scriptDao.getJobScriptById(script.getId(), 1, null));
            for (BackupTarget target : list) {
                EncryptionService.getInstance().encryptTargetMachineInfo(target);
            }
            uuidList = dao.addBackupSourceIntoBackupPlan(list, template);

            // The RPS decision is read from the script argument, while the location and policy
            // sent to the RPS come from the stored template.
            if (script.isBackupToRps()) {
                RpsService.getInstance().registerNodeToRps(template.getBackupLocationInfo(), list, template.getRpsPolicyUUID(), true);
            }
        } catch (SQLException e) {
            throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
        }
        return uuidList;
    }
    
    public RestoreConfiguration getRestoreJobScriptByJobName(String jobName) {

        JobQueueDAO dao = new JobQueueDAO();
        RestoreConfiguration config = dao.getRestoreConfigurationByJobName(jobName);
        return config;
    }

    public RestoreConfiguration getArJobScript(String taskUUID, String nodeName) {
        JobQueueDAO dao = new JobQueueDAO();
        // Fetches the per-node restore configuration that an assured-recovery task keyed by
        // taskUUID holds for nodeName.
        RestoreConfiguration config = dao.getRestoreConfiguration4NodeByTaskUUID(taskUUID, nodeName);
        return config;
    }

    public BackupConfiguration getBackupTemplateByJobName(String jobName) {
        JobScriptDAO dao = new JobScriptDAO();
        // The cast throws a ClassCastException if the script stored under this name is not a
        // BackupConfiguration.
        return (BackupConfiguration) dao.getJobScriptListByJobName(jobName);
    }

    public void validateRestoreTarget(RestoreTarget target) throws ServiceException {
        // Passing a null template ID makes any existing job named "BMR - " plus the lowercased
        // host name a clash.
        checkIfJobNameUnique(null, "BMR - " + target.getNetwork_hostName().toLowerCase());
        JobQueueDAO dao = new JobQueueDAO();
        List<String> names = new ArrayList<String>();
        names.add(target.getAddress());
        List<JobScript> list = dao.getJobScriptByTargetNames(names, 21);
        // The loop throws on its first element, so any job script of type 21 already on this
        // address rejects the target.
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            JobScript job = (JobScript) iterator.next();
            logger.info(job.getTargetServer() + " is protected by job script: " + job.getJobName());
            throw new ServiceException(FlashServiceErrorCode.Common_Error_ProtectedTarget, job.getTargetServer(), job.getJobName());
        }

    }

    /**
     * Unlike validateBackupScript, there is no template exemption: any existing type-1 job script
     * on one of these lowercased names rejects the whole list.
     */
    public void validateBackupTarget(List<BackupTarget> targets) throws ServiceException {
        JobQueueDAO dao = new JobQueueDAO();
        List<String> names = new ArrayList<String>(targets.size());
        for (BackupTarget target : targets) {
            target.setName(target.getName().toLowerCase());
            names.add(target.getName());
        }
        List<JobScript> list = dao.getJobScriptByTargetNames(names, 1);
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            JobScript job = (JobScript) iterator.next();
            logger.info(job.getTargetServer() + " is protected by job script: " + job.getJobName());
            throw new ServiceException(FlashServiceErrorCode.Common_Error_ProtectedTarget, job.getTargetServer(), job.getJobName());

        }
    }
    /**
     * Does no database lookup; each target is only lowercased in place and flagged as protected.
     */
    public void validateBackupTargetForPlan(List<BackupTarget> targets) throws ServiceException {
        List<String> names = new ArrayList<String>(targets.size());
        for (BackupTarget target : targets) {
            target.setName(target.getName().toLowerCase());
            target.setProtected(true);
            names.add(target.getName());
        }
    }

    /**
     * A null script, null settings or an empty settings list leave nothing to change.
     */
    public void transferHostnameToLowerCase(BackupScript script) {
        if (script == null) {
            return;
        }
        if (script.getSettings() != null) {
            if (script.getSettings().size() > 0) {
                for (BackupTarget target : script.getSettings()) {
                    target.setName(target.getName().toLowerCase());
                }
            }
        }
    }

    /**
     * Each configuration of the plan is deleted together with its target machine. isBackupToRps
     * ends up holding the flag of the last configuration, and when it is set the whole list is
     * unregistered from the RPS. Returns 0 when every step completed and 1 after any exception,
     * which is logged.
     */
    public int deletePlan(int planId) {
        logger.debug("begin to deletePlan:" + planId);
        boolean allJobDeleted = true;
        try {
            JobQueueDAO jq = new JobQueueDAO();
            List<BackupConfiguration> list = jq.getBackupConfigsByIDWithoutDetailInfo(planId);
            String templateId = null;
            boolean isBackupToRps = false;
            for (BackupConfiguration jobScript : list) {
                isBackupToRps = jobScript.isBackupToRps();
                jq.deleteJobScriptAndTargetMachine(jobScript);
                templateId = jobScript.getTemplateID();
            }
            if(isBackupToRps){
                RpsService.getInstance().unRegisterNodeListToRps(list);
            }
            ScheduleService.getInstance().deleteAllJob(templateId, 1);
            logger.debug("deletePlan: " + planId);
        } catch (Exception e) {
            allJobDeleted = false;
            logger.error("deletePlan occur exception: ", e);
        }
        return allJobDeleted ? 0 : 1;
    }

    public int deleteJobForNodes(int planId, String[] nodes) {
        int ret = 0;
        try {
            JobQueueDAO jq = new JobQueueDAO();
            List<BackupConfiguration> backupToRpsList = new ArrayList<BackupConfiguration>();
            // A node with no configuration in this plan only has its target-machine record
            // removed; a failure there is reported through deleteTargetMachine's own return value,
            // which is not checked here.
            for (String node : nodes) {
                List<BackupConfiguration> list = jq.getBackupConfigsByIDAndNodename(planId, node, true);
                if (list == null || list.size() == 0) {
                    TargetMachineInfo tm = new TargetMachineInfo();
                    tm.setName(node);
                    deleteTargetMachine(tm);
                } else {
                    String jobUUID = list.get(0).getUuid();
                    // A running backup is cancelled and waited for before its script is deleted,
                    // so the deletion does not race the job. Only the first configuration returned
                    // for the node is used.
                    if (getNativeFacade().isJobRunning(jobUUID)) {
                        logger.info("Backup job is running for node " + node + " cancel it.");
                        CommonService.getInstance().cancelJob(jobUUID);
                        CommonService.getInstance().waitForJobFinished(jobUUID);
                    }
                    jq.deleteJobScriptAndTargetMachine(list.get(0));
                    if(list.get(0).isBackupToRps()){
                        backupToRpsList.add(list.get(0));
                    }
                }
            }
            // ret takes the RPS return code when any node needs unregistering, stays 0 otherwise,
            // and becomes -1 on any exception.
            if(backupToRpsList.size() > 0){
                ret = RpsService.getInstance().unRegisterNodeListToRps(backupToRpsList);
            }
        } catch (Exception e) {
            ret = -1;
            logger.error("deleteJobForNodes occur exception: ", e);
        }
        return ret;
    }

    public int deleteARJobForNodes(int planId, String taskUUID, List<String> nodes) {
        logger.debug("begin to deleteARTask:" + planId + "Nodes" + nodes.toString());
        boolean allJobDeleted = true;
        try {
            JobScriptDAO js = new JobScriptDAO();
            List<JobScript> jobScripts = js.getJobScriptById(planId, 28);
            JobScript res = null;
            // Picks the type-28 script whose task UUID matches; a null taskUUID never matches, so
            // nothing is deleted and 0 is returned.
            for(JobScript jobScript:jobScripts){
                if(taskUUID != null && taskUUID.equals(jobScript.getTaskUUID())){
                    res = jobScript;
                    break;
                }
            }
            if (res != null) {
                JobQueueDAO jq = new JobQueueDAO();
                List<JobScript> list = jq.getJobQueueByTemplateID(res.getTemplateID());

                // The backup location is decrypted and its datastore details are loaded from the
                // RPS once, before the loop, because every location-type-5 removal below sends to
                // that server.
                BackupLocationInfo backupLocation  = EncryptionService.getInstance().decryptBackupLocationInfo(res.getBackupLocationInfo());
                RpsService.getInstance().loadDataStoreInfoFromRps(backupLocation, false, false);
                boolean isForAllNodes = true;
                for (JobScript job : list) {
                    ARTarget arTarget = (ARTarget) ((RestoreConfiguration) res).arTargetMap.get(job.getTargetServer());
                    // Nodes are matched by the node UUID of the ARTarget mapped from each queued
                    // job's target server; jobs for unselected nodes are kept and mark the
                    // deletion as partial.
                    if (nodes.contains(arTarget.getNodeUUID())) {
                        RestoreConfiguration script = ConfigurationService.getInstance().getRestoreJobScriptByUUID(job.getUuid());
                        if (script.getBackupLocationInfo().getType() == 5) {
                            // setAddOrRemove(false) makes this call to addArProxyToRPS a removal
                            // of the proxy registration for this node, datastore and task.
                            ArRroxyRegArg arProxyRegArg = new ArRroxyRegArg();
                            arProxyRegArg.setD2dNodeUUID(arTarget.getNodeUUID());
                            arProxyRegArg.setAddOrRemove(false);
                            arProxyRegArg.setDataStoreUUID(script.getBackupLocationInfo().getDataStoreInfo().getUuid());
                            arProxyRegArg.setTaskUUID(script.getTaskUUID());
                            arProxyRegArg.setHasAdvancedScheduler(false);
                            RpsService.getInstance().addArProxyToRPS(backupLocation.getServerInfo(), arProxyRegArg);
                        }
                        // For location type 5, a machine path containing "@" also has its proxy
                        // removed on the Windows agent, using decrypted server credentials.
                        if (script.getBackupLocationInfo().getType() == 5 && arTarget.getMachinePath().contains("@")) {
                            WindowsAgentService.getInstance().addArProxyToWindows(
                                    EncryptionService.getInstance().decryptServerInfo(arTarget.getServerInfo()),
                                    arTarget.getNodeUUID(), arTarget.getMachine(), false);
                        }
                        Thread my = new Thread(new DeleteArRunnable(job.getUuid()));
                        my.start();
                    } else {
                        isForAllNodes = false;
                    }
                    // Both AR caches are cleared for every queued job of the task, including jobs
                    // whose nodes were not selected.
                    CommonService.getInstance().getArRunningCache().remove(job.getUuid());
                    CommonService.getInstance().removeArJobCache(job.getUuid());
                }
                // Only when every queued job was selected are the task's schedule removed and this
                // server unregistered as an AR proxy from the backup server. That server is
                // reached with its decrypted info and validated by its auth key first.
                if (isForAllNodes) {
                    ScheduleService.getInstance().deleteArJob(res.getTemplateID());
                    RestoreConfiguration restoreConfig = (RestoreConfiguration) res;
                    if (restoreConfig.getBackupServerInfo() != null) {
                        ServerInfo backupServer = EncryptionService.getInstance().decryptServerInfo(restoreConfig.getBackupServerInfo());
                        ILinuximagingService service = D2DServerService.getInstance().getILinuximagingService(backupServer);
                        if (service != null) {
                            service.validateByKey(backupServer.getAuthKey());
                            ARTarget proxy=new ARTarget();
                            proxy.setArTaskUUID(restoreConfig.getTaskUUID());
                            proxy.setServerInfo(RegisterService.getInstance().convertToServerInfo(ServiceContext.getInstance().getLocalServer()));
                            service.unRegisterArProxy(proxy, restoreConfig.getBackupTemplateId());
                        }
                    }
                }
            }
            logger.debug("deleteARTask: " + planId);

        } catch (Exception e) {
            allJobDeleted = false;
            logger.error("deleteARTask occur exception: ", e);
        }
        return allJobDeleted ? 0 : 1;
    }


    public int deleteARTask(int planId, String taskUUID) {
        logger.debug("begin to deleteARTask:" + planId);
        boolean allJobDeleted = true;
        try {
            JobScriptDAO js = new JobScriptDAO();
            // This overload only starts background deletion of the queued jobs. It neither removes
            // proxy registrations nor touches the schedule, and it returns 0 even though those
            // threads may fail later.
            JobScript res = js.getJobScriptById(planId, 28, taskUUID);
            if (res != null) {
                JobQueueDAO jq = new JobQueueDAO();
                List<JobScript> list = jq.getJobQueueByTemplateID(res.getTemplateID());
                for (JobScript job : list) {
                    Thread my = new Thread(new DeleteArRunnable(job.getUuid()));
                    my.start();
                }
            }
            logger.debug("deleteARTask: " + planId);

        } catch (Exception e) {
            allJobDeleted = false;
            logger.error("deleteARTask occur exception: ", e);
        }
        return allJobDeleted ? 0 : 1;
    }

    public int deleteARTask(int planId) {
        logger.debug("begin to deleteARTask:" + planId);
        boolean allJobDeleted = true;
        try {
            JobScriptDAO js = new JobScriptDAO();
            // Every type-28 script of the plan is processed. An exception while unregistering one
            // script stops the loop, leaving later scripts and their queued jobs in place, and the
            // method returns 1.
            List<JobScript> resList = js.getJobScriptById(planId, 28);
            for (JobScript res : resList) {
                RestoreConfiguration restoreConfig = (RestoreConfiguration) res;
                if (restoreConfig.getBackupServerInfo() != null) {
                    ServerInfo backupServer = EncryptionService.getInstance().decryptServerInfo(restoreConfig.getBackupServerInfo());
                    ILinuximagingService service = D2DServerService.getInstance().getILinuximagingService(backupServer);
                    if (service != null) {
                        // The backup server is validated with its auth key before this server's
                        // proxy is unregistered for the task's backup template.
                        service.validateByKey(backupServer.getAuthKey());
                        ARTarget proxy=new ARTarget();
                        proxy.setArTaskUUID(restoreConfig.getTaskUUID());
                        proxy.setServerInfo(RegisterService.getInstance().convertToServerInfo(ServiceContext.getInstance().getLocalServer()));
                        service.unRegisterArProxy(proxy, restoreConfig.getBackupTemplateId());
                    }
                }
                JobQueueDAO jq = new JobQueueDAO();
                List<JobScript> list = jq.getJobQueueByTemplateID(res.getTemplateID());
                for (JobScript job : list) {
                    Thread my = new Thread(new DeleteArRunnable(job.getUuid()));
                    my.start();
                }
            }
            logger.debug("deleteARTask: " + planId);

            } catch (Exception e) {
                allJobDeleted = false;
                logger.error("deleteARTask occur exception: ", e);
            }
        return allJobDeleted ? 0 : 1;
    }
    

    public int deleteJob(String uuid) {
        logger.info("call deleteJob(): " + uuid);
        // A missing script returns -1 at once. Standby jobs are delegated entirely to
        // StandByService, whose result is returned without the cleanup below.
        JobScript script = getInstance().getJobScriptByUUID(uuid);
        if (script == null) {
            logger.error("there is no jobscript " + uuid);
            return -1;
        }
        logger.debug("begin to delete jobscript: " + script.toString());

        if (ServiceUtils.isStandbyJob(script.getJobType())) {
            return StandByService.getInstance().deleteStandbyJob(uuid);
        } else if (script.getJobType() == 24 || script.getJobType() == 28) {
            RestoreConfiguration config = getRestoreJobScriptByUUID(uuid);
            try {
                // If decryption throws, config keeps the value read above and VM cleanup continues
                // with it.
                config = EncryptionService.getInstance().decryptRestoreConfiguration(config);
            } catch (ServiceException e1) {
                logger.error(e1);
            }
            VirtualizationServerType serverType = VirtualizationServerType.parse(config.getVmRestoreTarget().getServerInfo().getServerType());
            if (serverType == VirtualizationServerType.AWS || serverType == VirtualizationServerType.AWS_CHINA) {
                CloudService.getInstance().deleteVMForJob(config);
            } else {
                VirtualMachineService.getInstance().deleteVMForJob(config);
            }
            CommonService.getInstance().getArRunningCache().remove(script.getUuid());
            CommonService.getInstance().removeArJobCache(script.getUuid());

        }
        // The result of deleting the script decides the return value: 0 on success, -1 otherwise,
        // whatever happened during VM cleanup.
        boolean ret = getInstance().deleteJobScript(script);
        if (ret) {
            if (ServiceUtils.isRestoreJob(script.getJobType())) {

                try {
                    // For restore jobs the job's working folder, named after its UUID, is removed
                    // through a shell command. A failure is only logged and does not change the
                    // result.
                    getNativeFacade().executeCommand("rm -rf " + ServiceContext.getInstance().getJobFolder() + File.separator + script.getUuid(), false);
                } catch (Exception e) {
                    logger.error("delete folder failed", e);
                }
                // The IP file is "<uuid>.ip" in RestoreService's IP-file folder; for a UUID "abc"
                // that is "abc.ip" there. A missing file is not an error.
                String ipFile = RestoreService.getInstance().getIPFileFolder() + File.separator + uuid + ".ip";
                File file = new File(ipFile);
                if (file.exists()) {
                    if (!file.delete()) {
                        logger.error("Failed to delete ip file. " + ipFile);
                    } else {
                        logger.info("Delete ip file. " + ipFile);
                    }
                }
            }
            return 0;
        }

        logger.error("deleteJob failed: " + ret);
        return -1;
    }

    /**
     * Only a template of job type 1 accepts a proxy; any other type returns -1 without writing.
     * The proxy is appended without a duplicate check, a proxy list is created when there is none
     * yet, and the whole configuration is written back.
     */
    public int registerArProxyToBackupConfiguration(ARTarget proxy, String templateId) {
        JobScriptDAO dao = new JobScriptDAO();
        JobScript js = dao.getJobScriptByTemplateID(templateId);
        if (js.getJobType() == 1) {
            BackupConfiguration backupConfig = (BackupConfiguration) js;
            List<ARTarget> existProxies = backupConfig.getArTargets();
            if (existProxies != null) {
                existProxies.add(proxy);
            } else {
                List<ARTarget> list=new ArrayList<ARTarget>();
                list.add(proxy);
                backupConfig.setArTargets(list);
            }
            dao.updateBackupConfiguration(backupConfig);
        } else {
            return -1;
        }
        return 0;
    }
    
    /**
     * Removes every proxy with a matching task UUID, not just the first, using iterator.remove so
     * the list can change during the loop. Returns 1 without writing when nothing matched, -1 for
     * templates that are not type 1, and 0 after saving.
     */
    public int unRegisterArProxyFromBackupConfiguration(ARTarget proxy, String templateId) {
        JobScriptDAO dao = new JobScriptDAO();
        JobScript js = dao.getJobScriptByTemplateID(templateId);
        if (js.getJobType() == 1) {
            BackupConfiguration backupConfig = (BackupConfiguration) js;
            List<ARTarget> existProxies = backupConfig.getArTargets();
            boolean hasFound = false;
            if (existProxies != null) {
                for (Iterator iterator = existProxies.iterator(); iterator.hasNext();) {
                    ARTarget existProxy = (ARTarget) iterator.next();
                    if (existProxy.getArTaskUUID().equals(proxy.getArTaskUUID())) {
                        iterator.remove();
                        hasFound = true;
                    }
                }
            }
            if(!hasFound){
                return 1;
            }
            dao.updateBackupConfiguration(backupConfig);
        } else {
            return -1;
        }
        return 0;
    }

}
