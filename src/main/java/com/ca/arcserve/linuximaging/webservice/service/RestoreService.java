/*
 * Restore, assured-recovery and migration operations for a Linux backup server. The code lists
 * backed-up machines and recovery points from a backup location, turns submitted restore or
 * assured-recovery scripts into stored job configurations, and launches those jobs as key = value
 * job-script files run by d2drestore or d2drestorefile. Most read paths follow one pattern: take a
 * mount point from ServiceUtils.getMountPointPath, mount it through mountBackupLocation, work on
 * the mounted tree, then unmount in a finally block unless the location type is 4, which is never
 * mounted. Jobs start through restore, which serializes submissions on one lock, prepares
 * assured-recovery configurations, writes the script into the job queue folder and caches the
 * configuration for handleRestoreJobFinish. Migration helpers share on-disk state in the job and
 * data folders: a per-job lock file, a per-job .ip file and ssh key files.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.arcserve.cloud.model.compute.CloudBlockDeviceMapping;
import com.arcserve.cloud.model.compute.CloudInstance;
import com.arcserve.cloud.model.compute.CloudInstanceState;
import com.arcserve.cloud.model.compute.CloudSecurityGroupRule;
import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.webservice.data.job.rps.ArRroxyRegArg;
import com.ca.arcflash.webservice.data.restore.BackupD2D;
import com.ca.arcserve.hypervisor.IHypervisor;
import com.ca.arcserve.hypervisor.data.BootDeviceType;
import com.ca.arcserve.hypervisor.data.CDRomInfo;
import com.ca.arcserve.hypervisor.data.CDRom_Type;
import com.ca.arcserve.hypervisor.data.VirtualMachineInfo;
import com.ca.arcserve.hypervisor.exception.HypervisorException;
import com.ca.arcserve.linuximaging.webservice.AxisFault;
import com.ca.arcserve.linuximaging.webservice.DAO.ActivityLogDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.BackupLocationDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JasonDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JobQueueDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JobScriptDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.XmlDao;
import com.ca.arcserve.linuximaging.webservice.DAO.bean.D2DServer;
import com.ca.arcserve.linuximaging.webservice.FlashServiceErrorCode;
import com.ca.arcserve.linuximaging.webservice.ILinuximagingService;
import com.ca.arcserve.linuximaging.webservice.Util;
import com.ca.arcserve.linuximaging.webservice.configuration.BackupInfoXMLDAO;
import com.ca.arcserve.linuximaging.webservice.configuration.ConfigurationService;
import com.ca.arcserve.linuximaging.webservice.configuration.SystemInfoDAO;
import com.ca.arcserve.linuximaging.webservice.data.ARTarget;
import com.ca.arcserve.linuximaging.webservice.data.ARTaskScript;
import com.ca.arcserve.linuximaging.webservice.data.AdHocAssuredRecoveryJobScript;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.D2DTime;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.PagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.PagingResult;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPointItem;
import com.ca.arcserve.linuximaging.webservice.data.RestoreScript;
import com.ca.arcserve.linuximaging.webservice.data.ServerCloudInfo;
import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.VersionInfo;
import com.ca.arcserve.linuximaging.webservice.data.browse.CatalogItem;
import com.ca.arcserve.linuximaging.webservice.data.log.ActivityLog;
import com.ca.arcserve.linuximaging.webservice.data.restore.AdvanceSchedule;
import com.ca.arcserve.linuximaging.webservice.data.restore.BackupMachine;
import com.ca.arcserve.linuximaging.webservice.data.restore.DailyScheduleDetailItem;
import com.ca.arcserve.linuximaging.webservice.data.restore.DataStore;
import com.ca.arcserve.linuximaging.webservice.data.restore.NetworkInfo;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreTarget;
import com.ca.arcserve.linuximaging.webservice.data.restore.ScheduleDetailItem;
import com.ca.arcserve.linuximaging.webservice.data.restore.SshKeyInfo;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualDisk;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualMachineRestoreTarget;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualMachineSetting;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualNetworkInfo;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualizationServer;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualizationServerType;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncJobMonitor;
import com.ca.arcserve.linuximaging.webservice.jni.NativeFacadeImpl;
import com.ca.arcserve.linuximaging.webservice.service.recovery.GwManager;
import com.ca.arcserve.linuximaging.webservice.service.recovery.SubNetwork;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;
import com.ca.arcserve.linuximaging.webservice.util.WebServiceMessages;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Singleton reached through getInstance. Its only instance state is the lock used by restore, so
 * the other members work on their arguments, on files and on other services' singletons.
 */
public class RestoreService extends BaseService {

    /**
     * Guards restore, so the isJobRunning check and the job submission for one configuration
     * cannot interleave with another restore call on this instance.
     */
    private Object lock = new Object();
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(RestoreService.class);
    private final static RestoreService instance = new RestoreService();
    public final static int VIRTUALIZATION_SERVER_VMWARE = 1;
    public final static int VIRTUALIZATION_SERVER_XEN = 2;

    /**
     * Unit suffix appended to each rounded disk size in the vmdisklist job-script line, for
     * example 11GiB.
     */
    public final static String DISK_SIZE_UNIT_GB = "GiB";
    /**
     * Compared against VirtualMachineSetting.getMemoryUnit when writing vmmemory. 1 selects the
     * GiB suffix and any other value selects the MiB suffix.
     */
    public final static int MEMORY_SIZE_UNIT_GB = 1;
    public final static int MEMORY_SIZE_UNIT_MB = 2;
    public final static String MEMORY_SIZE_UNIT_STR_GB = "GiB";
    public final static String MEMORY_SIZE_UNIT_STR_MB = "MiB";

    /**
     * Folder under the data folder where saveIPToFile writes <job uuid>.ip files holding
     * ip=<address>. getIPFromFile reads the ip key (KEY_IP) back and then deletes the file.
     */
    public final static String IP_FOLDER_NAME = "vm" + File.separator + "info";
    public final static String IP_FILE_SUFFIX = ".ip";
    public final static String BIN_FOLDER_NAME = "bin";
    public final static String KEY_IP = "ip";
    public final static String HYPERV_VM_GENERATION_1 = "1";
    public final static String HYPERV_VM_GENERATION_2 = "2";
    /**
     * Name of the per-job lock file in the job folder. prepareForMigration creates it,
     * notifyMigrationFinish removes it, and isMigrating tests whether it exists.
     */
    public final static String JOB_MIGRATION_START_FILE_NAME = "migration.start";
    public final static int DEFAULT_DSS_PORT = 8016;
    /**
     * Connection timeout in milliseconds, 600 * 1000 = 600000. getService receives it when
     * prepareMigration talks to a remote server.
     */
    public final static int TIMEOUT_FOR_MIGRATION = 600 * 1000;// 10min
    public final static String USER_KEY_FILE_NAME = "key.user";
    public final static String SERVER_PRI_KEY_FILE_NAME = "server_pri.key";
    public final static String KEY_PASS_FILE_NAME = "key.pass";

    /**
     * Tag key set to "1" on the original root volume before prepareMigrationOnCloud detaches it.
     */
    public final static String CLOUD_ROOT_VOLUME_TAG_NAME = "root_volume";
    /**
     * Script under <home>/sbin that configureSshKey runs with the arguments add, the migration job
     * UUID and the instant VM job UUID.
     */
    public final static String D2D_CONFIG_CMD = "d2dconfig.sh";
    public final static int CONFIG_SSH_KEY_OPERATION_ADD = 1;
    public final static int CONFIG_SSH_KEY_OPERATION_DELETE = 2;
    /**
     * Fallback for getARRecoveryPointCount when the server config has no usable
     * ar_recovery_point_count value.
     */
    public final static int DEFAULT_AR_RECOVERY_POINT_COUNT = 7;
    public final static String AR_LAUNCHED_TIMES_FILE_NAME = "AR_Launched_Times.reserved";
    public final static String AD_HOC_AR_FLAG = "AdHocAR";
    public final static String AD_HOC_AR_SCRIPT = "AdHocARScript";

    public static RestoreService getInstance() {
        return instance;
    }

    /**
     * Mounts a backup location at mountPoint and returns 0 on success; callers treat any other
     * value as failure. A location string starting with s3: or S3: switches the passed object's
     * type to 6 before the other checks, so the caller sees the changed type. Type 4 returns 0 at
     * once without mounting, which is why every caller skips the unmount for type 4. Type 5 first
     * loads data-store information from RpsService and then mounts with the isRps flag set; other
     * types mount with the flag clear.
     */
    private int mountBackupLocation(BackupLocationInfo backupLocationInfo, String mountPoint) {
        try {
            if (backupLocationInfo.getBackupDestLocation() != null
                    && (backupLocationInfo.getBackupDestLocation().startsWith("s3:")
                    || backupLocationInfo.getBackupDestLocation().startsWith("S3:"))) {
                backupLocationInfo.setType(6);
            }
            if (backupLocationInfo.getType() == 4) {
                return 0;
            } else if (backupLocationInfo.getType() == 6) {
                return this.getNativeFacade().mountAmazonS3(ServiceUtils.getCorrectCifsSharePath(backupLocationInfo.getBackupDestLocation()),
                        backupLocationInfo.getBackupDestUser(), backupLocationInfo.getBackupDestPasswd(), mountPoint, null);
            }
            if (backupLocationInfo.getType() == 5) {

                RpsService.getInstance().loadDataStoreInfoFromRps(backupLocationInfo, false);
            }

            boolean isRps = backupLocationInfo.getType() == 5 ? true : false;
            return this.getNativeFacade().mountSessionLocationEx(
                    ServiceUtils.getCorrectCifsSharePath(backupLocationInfo.getBackupDestLocation()),
                    backupLocationInfo.getBackupDestUser(), backupLocationInfo.getBackupDestPasswd(), mountPoint, isRps);
        } catch (Throwable t) {
            // Any throwable is handed to generateInternalErrorAxisFault. Its result is not thrown
            // here, so control falls through to the -1 return.
            generateInternalErrorAxisFault(t);
        }
        return -1;
    }

    /**
     * Mounts the location, lists machines through the two-argument overload, and unmounts in the
     * finally block for non-type-4 locations even if the listing throws. A failed mount yields an
     * empty list, not null.
     */
    public List<BackupMachine> getMachineList(BackupLocationInfo backupLocation) {
        String newLocation = ServiceUtils.getMountPointPath(backupLocation);
        try {
            int ret = mountBackupLocation(backupLocation, newLocation);
            if (ret == 0) {
                return getMachineList(backupLocation, newLocation);
            } else {
                return new ArrayList<BackupMachine>();
            }
        } finally {

            if (newLocation != null && backupLocation.getType() != 4) {
                umountLocation(newLocation);
            }
        }
    }
    /**
     * Lists machines from an already mounted tree. Machines from getMachines come first, sorted by
     * name. For location types 5 and 2, the tape machines and then the XmlDao.getHBBUMachineList
     * machines are appended in that order, without sorting.
     */
    public List<BackupMachine> getMachineList(BackupLocationInfo backupLocation, String newLocation) {                
        List<BackupMachine> tradition  = getMachines(newLocation);
        if ((backupLocation.getType() == 5) || (backupLocation.getType() == 2)) {
            XmlDao xmlDao = new XmlDao();
            List<BackupMachine> machineList = xmlDao.getHBBUMachineList(newLocation);
            List<BackupMachine> machine = xmlDao.getTapeMachine(newLocation);
            tradition.addAll(machine);
            tradition.addAll(machineList);
        }
        return tradition;
    }

    
    /**
     * Paged variant of the machine listing. Unlike the two-argument overload, it appends only the
     * getHBBUMachineList entries for types 5 and 2, not the tape machines. It returns null when
     * the mount fails or when startIndex is at or past the end of the list.
     */
    public PagingResult<BackupMachine> getMachineList(BackupLocationInfo backupLocation, PagingConfig config) {
        String newLocation = ServiceUtils.getMountPointPath(backupLocation);
        try {
            int ret = mountBackupLocation(backupLocation, newLocation);
            if (ret != 0) {
                return null;
            }
            int totalCount = 0;
            int pageCount = config.getCount();
            int startIndex = config.getStartIndex();
            List<BackupMachine> list = getMachines(newLocation);

            if ((backupLocation.getType() == 5) || (backupLocation.getType() == 2)) {
                XmlDao xmlDao = new XmlDao();
                List<BackupMachine> hbbuMachineList = xmlDao.getHBBUMachineList(newLocation);
                list.addAll(hbbuMachineList);
            }

            if (list == null || list.size() <= startIndex) {
                return null;
            }
            totalCount = list.size();

            // Clamps the page to the end of the list. Example: startIndex 10, count 25 and 30
            // machines give pageCount 20, so items 10 to 29 are returned with totalCount 30.
            if (startIndex + pageCount > totalCount) {
                pageCount = totalCount - startIndex;
            }
            List<BackupMachine> resultList = new ArrayList<BackupMachine>();
            for (int i = startIndex; i < pageCount + startIndex; i++) {
                resultList.add(list.get(i));
            }

            PagingResult<BackupMachine> result = new PagingResult<BackupMachine>();
            result.setData(resultList);
            result.setStartIndex(startIndex);
            result.setTotalCount(totalCount);

            return result;
        } finally {

            if (newLocation != null && backupLocation.getType() != 4) {
                umountLocation(newLocation);
            }
        }
    }

    /**
     * Reads machines with JasonDAO from a local directory and sorts them by machine name, ignoring
     * case. A missing directory and a null DAO result both give an empty list; a missing directory
     * is also logged.
     */
    public List<BackupMachine> getMachines(String location) {
        List<BackupMachine> result = new ArrayList<BackupMachine>();
        if (location != null && new File(location).isDirectory()) {
            JasonDAO machineInfo = new JasonDAO(location);
            result = machineInfo.getMachineList();
            if (result != null) {
                Collections.sort(result, new Comparator<BackupMachine>() {

                    public int compare(BackupMachine file1, BackupMachine file2) {
                        return compareName(file1, file2);
                    }

                    private int compareName(BackupMachine file1, BackupMachine file2) {
                        return file1.getMachineName().compareToIgnoreCase(file2.getMachineName());
                    }
                });
            } else {
                result = new ArrayList<BackupMachine>();
            }
        } else {
            logger.error("File not exist or it isn't dir! " + location);
        }
        return result;
    }

    /**
     * Returns JasonDAO's recovery point list for a directory without sorting or filtering. A
     * missing directory yields an empty list and a log entry.
     */
    public List<RecoveryPoint> getRecoveryPointList(String location) {
        List<RecoveryPoint> rList = new ArrayList<RecoveryPoint>();
        if (location != null && new File(location).isDirectory()) {
            JasonDAO dao = new JasonDAO(location);
            rList = dao.getRecoveryPointList();
            return rList;
        } else {
            logger.error("File not exist or it isn't dir! " + location);
        }
        return rList;
    }

    /**
     * Lists recovery points by reading backupInfo.xml in each sub-folder of the machine folder.
     * Points whose time lies inside startDate..endDate inclusive are kept, or all points when
     * either date is null. A failed mount or a missing machine folder returns an empty list. The
     * result is sorted by name in reverse string order after the location has been unmounted.
     */
    public List<RecoveryPoint> getRecoveryPointList(BackupLocationInfo backupLocation, String machine, Date startDate, Date endDate) {
        List<RecoveryPoint> result = new ArrayList<RecoveryPoint>();
        String newLocation = ServiceUtils.getMountPointPath(backupLocation);
        int ret = mountBackupLocation(backupLocation, newLocation);
        if (ret == 0) {
            try {
                if (newLocation != null && new File(newLocation).isDirectory()) {
                    String machineFolder = newLocation + File.separator + machine;
                    if (!new File(machineFolder).exists()) {
                        return result;
                    }
                    logger.debug("recovery point folder is: " + machineFolder);
                    String[] recoveryPoints = new File(machineFolder).list();
                    List<String> existRecoverySets = RecoverySetService.getInstance().getCurrentRecoverySet(machineFolder);
                    for (int i = 0; i < recoveryPoints.length; i++) {
                        String backupInfoXMLFile = machineFolder + File.separator + recoveryPoints[i] + File.separator + "backupInfo.xml";
                        BackupInfoXMLDAO backupInfoDAO = new BackupInfoXMLDAO();
                        RecoveryPoint point = backupInfoDAO.getRecoveryPoint(backupInfoXMLFile);
                        if (point == null) {
                            logger.error("Failed to get recovery point from file: " + backupInfoXMLFile);
                        } else {
                            if (startDate == null || endDate == null
                                    || (startDate.getTime() <= point.getTime() && point.getTime() <= endDate.getTime())) {
                                // The start flag is set only when the recovery-set service returns
                                // a non-empty list. Otherwise the flag keeps whatever
                                // BackupInfoXMLDAO put on the point.
                                if (existRecoverySets != null && existRecoverySets.size() > 0) {
                                    point.setRecoverySetStartFlag(existRecoverySets.contains(recoveryPoints[i]) ? 1 : 0);
                                }
                                // Disk items come from the VD sub-folder of each recovery point.
                                // An empty or null result leaves the point's items untouched.
                                String diskInfoJasonFile = machineFolder + File.separator + recoveryPoints[i] + File.separator + "VD" + File.separator;
                                JasonDAO diskInfo = new JasonDAO(diskInfoJasonFile);
                                List<RecoveryPointItem> rpItems = diskInfo.GetDiskInfo();
                                if (rpItems != null && rpItems.size() > 0) {
                                    point.setItems(rpItems);
                                }
                                point.setName(recoveryPoints[i]);
                                result.add(point);
                            }
                        }
                    }
                } else {
                    logger.error("File not exist or it isn't dir! " + newLocation);
                }
            } finally {
                if (backupLocation.getType() != 4) {
                    umountLocation(newLocation);
                }
            }
            Collections.sort(result, new Comparator<RecoveryPoint>() {
                @Override
                public int compare(RecoveryPoint point1, RecoveryPoint point2) {
                    return point2.getName().compareTo(point1.getName());
                }
            });
            return result;
        }
        return result;
    }

    /**
     * Mounting wrapper for the five-argument overload. A ServiceException from that overload is
     * logged and the method returns null, which it also returns when the mount fails.
     */
    public List<RecoveryPoint> getRecoveryPointListByDate(BackupLocationInfo backupLocation, String machine, Date startDate, Date endDate) {
        List<RecoveryPoint> result = null;
        String newLocation = ServiceUtils.getMountPointPath(backupLocation);
        int ret = mountBackupLocation(backupLocation, newLocation);
        if (ret == 0) {
            try {
                result = getRecoveryPointListByDate(backupLocation, newLocation, machine, startDate, endDate);
            } catch (ServiceException e) {
                logger.error(e);
            } finally {
                if (backupLocation.getType() != 4) {
                    umountLocation(newLocation);
                }
            }
            return result;
        }
        return result;
    }
    
        /**
         * Searches the top level of the mounted location for directories whose name starts with
         * node and returns the name of the last match in listing order. If nothing matches, the
         * mount fails or listing throws, node itself is returned. Example: node "host1" with a
         * directory "host1-abc" returns "host1-abc".
         */
        public String getNodePath(String node, BackupLocationInfo backupLocation) {
        String path = node;
        String newLocation = ServiceUtils.getMountPointPath(backupLocation);
        int ret = mountBackupLocation(backupLocation, newLocation);
        if (ret == 0) {
            try {
                File file = new File(newLocation);
                if (file.exists()) {
                for (File file2 : file.listFiles()) {
                    if (file2.isDirectory() && file2.getName().startsWith(node)) {
                       path = file2.getName();
                    }
                }
            }} catch (Exception e) {
                logger.error(e);
            } finally {
                if (backupLocation.getType() != 4) {
                    umountLocation(newLocation);
                }
            }

    }
    return path;
    
    
}
    /**
     * Lists recovery points under an already mounted location. machineFolder is the machine's
     * sub-folder, or the location root when machine is null or empty; a missing folder returns an
     * empty list. For type 5, the RPS is first asked to generate its backup info DB at the
     * matching path under the destination. Every branch passes its list through
     * sortAndFilterPoint, so results are filtered by date and in reverse name order.
     */
    public List<RecoveryPoint> getRecoveryPointListByDate(BackupLocationInfo backupLocation, String newLocation, String machine, Date startDate, Date endDate) throws ServiceException {
        List<RecoveryPoint> result = null;
        String machineFolder = newLocation, backupdb = backupLocation.getBackupDestLocation();
        if (machine != null && !machine.isEmpty()) {
            machineFolder = newLocation + File.separator + machine;
            backupdb = backupdb + File.separator + machine;
        }
        if (!new File(machineFolder).exists()) {
            logger.debug("machineFolder is not exist which is: " + machineFolder);
            return new ArrayList<RecoveryPoint>();
        }
        logger.debug("recovery point folder is: " + machineFolder);
        if (backupLocation.getType() == 5) {
            IRPSService4D2D rpsService = ServiceUtils.getRPSServiceWithCredential(backupLocation.getServerInfo());
            rpsService.generateBackupInfoDB(backupdb, backupLocation.getBackupDestUser(), backupLocation.getBackupDestPasswd());
        }
        XmlDao xmlDao = new XmlDao();
        if (machine == null) {
            List<RecoveryPoint> rlist = xmlDao.getRecoveryPointList(newLocation, null);
            result = sortAndFilterPoint(rlist, startDate, endDate);
            loadRecoveryPointAssuredRecoveryResult(machineFolder, result);
        } else if (machine.contains("@")) {
            machine = xmlDao.findHbbuPathbyMachine(machine, newLocation);
            String path = newLocation + File.separator + machine;
            List<RecoveryPoint> rlist = xmlDao.getRecoveryPointList(path, machine);
            result = sortAndFilterPoint(rlist, startDate, endDate);
            loadRecoveryPointAssuredRecoveryResult(machineFolder, result);
        } else {
            // Type 5 locations use the XmlDao listing. Other types use the JasonDAO listing and
            // then add, per point, the recovery-set flag, the SystemInfo and PlatformInfo data and
            // the assured-recovery result.
            if (backupLocation.getType() == 5) {
                List<RecoveryPoint> rlist = xmlDao.getRecoveryPointList(machineFolder, null);
                result = sortAndFilterPoint(rlist, startDate, endDate);
                loadRecoveryPointAssuredRecoveryResult(machineFolder, result);
            } else {
                List<String> existRecoverySets = RecoverySetService.getInstance().getCurrentRecoverySet(machineFolder);
                List<RecoveryPoint> all = getRecoveryPointList(machineFolder);
                result = sortAndFilterPoint(all, startDate, endDate);
                for (RecoveryPoint point : result) {
                    if (existRecoverySets != null && existRecoverySets.size() > 0) {
                        point.setRecoverySetStartFlag(existRecoverySets.contains(point.getName()) ? 1 : 0);
                    }
                    loadOsInformation(point, machineFolder);
                    loadCloudInformation(point, machineFolder);
                    xmlDao.loadAssuredRecoveryTestResult(machineFolder + File.separator + point.getName(), point);
                }
            }
        }
        return result;
    }

    /**
     * Fills each point's assured-recovery test result from <machineFolder>/<point name>. Null or
     * empty lists are left alone.
     */
    private void loadRecoveryPointAssuredRecoveryResult(String machineFolder, List<RecoveryPoint> recoveryPoints) {
        if (recoveryPoints != null && recoveryPoints.size() > 0) {
            XmlDao xmlDao = new XmlDao();
            for (RecoveryPoint point : recoveryPoints) {
                xmlDao.loadAssuredRecoveryTestResult(machineFolder + File.separator + point.getName(), point);
            }
        }
    }

    /**
     * Copies fields from the point's SystemInfo file into the point. Each field is set only when
     * present, so values already on the point survive a missing entry. CPU count and memory that
     * fail to parse as integers are logged and skipped. An IOException is logged and leaves any
     * fields not yet copied unset.
     */
    public void loadOsInformation(RecoveryPoint point, String machineFolder) {
        String systemInfoFile = machineFolder + File.separator + point.getName() + File.separator + "SystemInfo";
        try {
            SystemInfoDAO sysinfoDao = new SystemInfoDAO(systemInfoFile);

            if (!StringUtil.isEmptyOrNull(sysinfoDao.getOsType())) {
                point.setOsType(sysinfoDao.getOsType());
            }

            if (!StringUtil.isEmptyOrNull(sysinfoDao.getIsPvm())) {
                point.setIsSrcPVM(sysinfoDao.getIsPvm());
            }

            if (!StringUtil.isEmptyOrNull(sysinfoDao.getArch())) {
                point.setArch(sysinfoDao.getArch());
                logger.debug(String.format("ostype is %s, pvm is %s, arch is %s", point.getOsType(), point.getIsSrcPVM(),
                        point.getArch()));
            }

            if (!StringUtil.isEmptyOrNull(sysinfoDao.getCPUCount())) {
                try {
                    point.setCpuCount(Integer.valueOf(sysinfoDao.getCPUCount()));
                } catch (NumberFormatException nfe) {
                    logger.error(nfe);
                }
            }

            if (!StringUtil.isEmptyOrNull(sysinfoDao.getMemory())) {
                try {
                    point.setMemory(Integer.valueOf(sysinfoDao.getMemory()));
                } catch (NumberFormatException nfe) {
                    logger.error(nfe);
                }
            }
            if (!StringUtil.isEmptyOrNull(sysinfoDao.getUEFI())) {
                point.setUEFI(Boolean.valueOf(sysinfoDao.getUEFI()));
            }
            if (!StringUtil.isEmptyOrNull(sysinfoDao.getHostname())) {
                point.setHostname(sysinfoDao.getHostname());
            }
            if (!StringUtil.isEmptyOrNull(sysinfoDao.getNetworkInfo())) {
                List<NetworkInfo> networkInfoList = new ArrayList<NetworkInfo>();
                for (String network : sysinfoDao.getNetworkInfo().split(":")) {
                    String[] items = network.split(",");
                    NetworkInfo networkInfo = new NetworkInfo();
                    networkInfo.setDHCP("dhcp".equalsIgnoreCase(items[0]));
                    networkInfo.setIpAddress(items[1]);
                    networkInfo.setGateway(items[2]);
                    if (items.length == 5) {
                        networkInfo.setNetmask(items[4]);
                    }
                    networkInfoList.add(networkInfo);
                }
                point.setNetworkInfoList(networkInfoList);
            }
            // Boot disks are a comma-separated list, kept in order. isBootDisk later matches disk
            // names against these entries by substring.
            if (!StringUtil.isEmptyOrNull(sysinfoDao.getBootDisk())) {
                List<String> bootDiskList = new ArrayList<String>();
                String[] bootDisks = sysinfoDao.getBootDisk().split(",");
                for (String diskName : bootDisks) {
                    bootDiskList.add(diskName);
                }
                point.setBootDiskList(bootDiskList);
            }

            // A missing version defaults to 5.0. A present but unparsable version is logged and
            // leaves the point's version unchanged.
            if (!StringUtil.isEmptyOrNull(sysinfoDao.getVersion())) {
                String version = sysinfoDao.getVersion();
                try {
                    point.setVersion(Double.parseDouble(version));
                } catch (NumberFormatException nfe) {
                    logger.error(nfe);
                }
            } else {
                point.setVersion(5.0);
            }
            point.setDriverName(sysinfoDao.getDrvName());

        } catch (IOException e) {
            logger.error(e);
        }
    }

    /**
     * Reads the PlatformInfo key/value file beside SystemInfo. When the file exists and is
     * non-empty, its instance type, security groups and AMI id are attached as a ServerCloudInfo.
     * Keys absent from the file come back as null from Map.get.
     */
    public void loadCloudInformation(RecoveryPoint point, String machineFolder) {
        String platformInfoFile = machineFolder + File.separator + point.getName() + File.separator + "PlatformInfo";
        if (new File(platformInfoFile).exists()) {
            Map<String, String> content = CommonUtil.loadFileAsMap(platformInfoFile);
            if (!content.isEmpty()) {
                ServerCloudInfo cloudInfo = new ServerCloudInfo();
                cloudInfo.setInstanceType(content.get("instance-type"));
                cloudInfo.setSecurityGroup(content.get("security-groups"));
                cloudInfo.setAmiId(content.get("ami-id"));
                point.setCloudInfo(cloudInfo);
            }
        }
    }

    /**
     * Keeps points whose time lies within the optional inclusive bounds and sorts them by name in
     * reverse string order. A null input list gives an empty list, never null. Example: start 100
     * with no end, and times 50 and 150, keeps only the point at 150.
     */
    private List<RecoveryPoint> sortAndFilterPoint(List<RecoveryPoint> pointList, Date startDate, Date endDate) {
        List<RecoveryPoint> result = new ArrayList<RecoveryPoint>();
        if (pointList != null) {
            for (RecoveryPoint point : pointList) {
                // a missing bound leaves that side of the range open
                if ((startDate == null && endDate == null)
                        || (startDate == null && point.getTime() <= endDate.getTime())
                        || (endDate == null && point.getTime() >= startDate.getTime())
                        || (startDate != null && endDate != null
                        && startDate.getTime() <= point.getTime() && point.getTime() <= endDate.getTime())) {
                    result.add(point);
                }
            }

        }
        Collections.sort(result, new Comparator<RecoveryPoint>() {
            @Override
            public int compare(RecoveryPoint point1, RecoveryPoint point2) {
                return point2.getName().compareTo(point1.getName());
            }
        });
        return result;
    }

    /**
     * Mounts the location, delegates to the private getDiskInfo and unmounts. Returns null when
     * the mount fails.
     */
    public List<RecoveryPointItem> getDiskInfo(BackupLocationInfo backupLocation, String machine, RecoveryPoint recoveryPoint) {
        String newLocation = ServiceUtils.getMountPointPath(backupLocation);
        int ret = mountBackupLocation(backupLocation, newLocation);
        if (ret == 0) {
            try {
                return getDiskInfo(newLocation, machine, recoveryPoint);
            } finally {
                if (backupLocation.getType() != 4) {
                    umountLocation(newLocation);
                }
            }
        }

        return null;
    }

    /**
     * HBBU recovery points, those with a non-null hbbu path, are parsed by XmlDao from
     * <location>/<hbbu path>/<name with backslashes turned into "/">. Other points read JasonDAO
     * disk info from the VD folder under the point, placed directly under the location when
     * machine is null. Example: hbbu path "h" and name "a\b" give <location>/h/a/b.
     */
    private List<RecoveryPointItem> getDiskInfo(String newLocation, String machine, RecoveryPoint recoveryPoint) {
        if (recoveryPoint.getHbbuPath() != null) {
            XmlDao xmlDao = new XmlDao();
            String path = newLocation + File.separator + recoveryPoint.getHbbuPath() + File.separator + recoveryPoint.getName().replace("\\", "/");
            List<RecoveryPointItem> rlist = xmlDao.parseXmlToPointItem(path);
            return rlist;
        }
        String diskInfoJasonFile = newLocation;
        if (machine == null) {
            diskInfoJasonFile += File.separator + recoveryPoint.getName() + File.separator + "VD" + File.separator;
        } else {
            diskInfoJasonFile += File.separator + machine + File.separator + recoveryPoint.getName() + File.separator + "VD" + File.separator;
        }
        JasonDAO diskInfo = new JasonDAO(diskInfoJasonFile);
        return diskInfo.GetDiskInfo();
    }

    /**
     * Splits a restore script into one RestoreConfiguration per target. Types 21, 23, 26 and 27
     * read the restore target list, and types 24 and 28 read the VM restore target list. An empty
     * or null target list gives an empty array, and any other type gives null.
     */
    public RestoreConfiguration[] convertRestoreScript(RestoreScript script) {
        if (script.getRestoreType() == 21
                || script.getRestoreType() == 23
                || script.getRestoreType() == 27
                || script.getRestoreType() == 26) {

            List<RestoreTarget> list = script.getRestoreTargetList();
            if (list == null || list.size() == 0) {
                return new RestoreConfiguration[0];
            }
            RestoreConfiguration[] jobScripts = new RestoreConfiguration[list.size()];
            for (int i = 0; i < list.size(); i++) {
                RestoreTarget target = list.get(i);
                jobScripts[i] = getRestoreJobScript(script, target);
            }
            return jobScripts;
        } else if (script.getRestoreType() == 24 || script.getRestoreType() == 28) {
            List<VirtualMachineRestoreTarget> list = script.getVmRestoreTargetList();
            if (list == null || list.size() == 0) {
                return new RestoreConfiguration[0];
            }

            RestoreConfiguration[] jobScripts = new RestoreConfiguration[list.size()];
            for (int i = 0; i < list.size(); i++) {
                VirtualMachineRestoreTarget target = list.get(i);
                jobScripts[i] = getRestoreJobScript(script, target);
            }
            return jobScripts;
        }
        return null;
    }

    /**
     * Builds one configuration per assured-recovery target after encrypting that target. A random
     * template ID is generated first when the script has none, so all the configurations share
     * one. Every target is also put into the first configuration's arTargetMap under its machine
     * name; loadRecoveryPoint and checkPlanStatus later look targets up there by target server.
     */
    public RestoreConfiguration[] convertAssureRecoveryScript(ARTaskScript script) throws ServiceException {
        List<ARTarget> list = script.getArTargetList();
        if (list == null || list.size() == 0) {
            return new RestoreConfiguration[0];
        }
        if (script.getTemplateID() == null) {
            script.setTemplateID(UUID.randomUUID().toString());
        }
        RestoreConfiguration[] jobScripts = new RestoreConfiguration[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ARTarget target = list.get(i);
            EncryptionService.getInstance().encryptARTarget(target);

            jobScripts[i] = getRestoreJobScript(script, target);
            // With targets A and B, jobScripts[0].arTargetMap receives both entries, while
            // jobScripts[1].arTargetMap receives none in this loop.
            jobScripts[0].arTargetMap.put(target.getMachine(), target);
        }

        return jobScripts;
    }

    /**
     * Maps one assured-recovery target to a configuration with job type 28, repeat on, job method
     * 1 and the target machine as target server. The script's shared VM restore target is changed
     * in place to instant with no automatic data restore. The VM setting's name is stored on the
     * target as a prefix, which loadRecoveryPoint later joins to the machine name. Delete sign is
     * 2 when the script has no ad-hoc part and 0 when it has one; restore and loadRecoveryPoint
     * branch on this value.
     */
    private RestoreConfiguration getRestoreJobScript(ARTaskScript script, ARTarget target) {
        RestoreConfiguration result = new RestoreConfiguration();
        result.setId(script.getId());
        result.setPlanGlobalUUID(script.getPlanGobalUUID());
        result.setTaskUUID(script.getTaskUUID());
        result.setUuid(script.getPlanUUID());
        result.setPlanUUID(script.getPlanUUID());
        result.setRepeat(true);
        result.setTemplateID(script.getTemplateID());
        result.setJobType(28);
        result.setJobName(script.getName());
        result.setBackupLocationInfo(script.getBackupLocationInfo());
        result.setTargetServer(target.getMachine());
        result.setTargetServerUser(script.getVmRestoreTarget().getVmSetting().getUserName());
        result.setTargetServerPwd(script.getVmRestoreTarget().getVmSetting().getPassword());
        target.setVmNamePrefix(script.getVmRestoreTarget().getVmSetting().getVmName());
        result.setEncryptPasswd(script.getEncryptPasswd());
        result.setServerScriptAfterJob(script.getServerScriptAfterJob());
        result.setTargetScriptReadyForUseJob(script.getTargetScriptReadyForUseJob());
        script.getVmRestoreTarget().setInstant(true);
        script.getVmRestoreTarget().setAutoRestoreData(false);
        result.setVmRestoreTarget(script.getVmRestoreTarget());
        result.setEmailMode(script.getEmailMode());
        result.setRecoveryPoint(target.getRecoveryPoint());
        result.setServerInfo(null);
        result.setJobMethod(1);
        result.setBatchId(script.getBatchId());
        result.setDeleteSign(script.getAdHocArScript() == null ? 2 : 0);
        result.setAlertType(script.getAlertType());
        result.setAdvancedSchedule(script.getAdvancedSchedule());
        result.setSessionType(script.getSessionType());
        result.setAdHocArJobScript(script.getAdHocArScript());
        if (script.getBackupServerInfo() != null) {
            result.setBackupServerInfo(script.getBackupServerInfo());
            result.setBackupTemplateId(script.getBackupTemplateId());
        }
        return result;
    }

    /**
     * Maps a restore script plus one ordinary restore target to a configuration. The script's UUID
     * is copied only when there is exactly one target; otherwise the configuration's UUID is left
     * unset. For location type 2, the script's destination path is normalized in place by
     * getCorrectCifsSharePath. Job method is 2 with automatic data restore, otherwise 1 with
     * instance BMR, otherwise 0.
     */
    private RestoreConfiguration getRestoreJobScript(RestoreScript script, RestoreTarget target) {
        RestoreConfiguration result = new RestoreConfiguration();
        result.setTemplateID(script.getTemplateID());
        if (script.getRestoreType() == 23 || script.getRestoreType() == 27) {
            result.setTemplate(false);
        }
        if (script.getRestoreTargetList().size() == 1 && script.getUuid() != null) {
            result.setUuid(script.getUuid());
        }
        if (script.getBackupLocationInfo().getType() == 2) {
            script
                    .getBackupLocationInfo()
                    .setBackupDestLocation(
                    ServiceUtils.getCorrectCifsSharePath(script.getBackupLocationInfo().getBackupDestLocation()));
        }
        result.setJobType(script.getRestoreType());
        result.setJobName(script.getJobName().trim());
        result.setBackupLocationInfo(script.getBackupLocationInfo());
        result.setTargetServer(target.getAddress());
        result.setTargetServerUser(target.getUserName());
        result.setTargetServerPwd(target.getPassword());
        result.setCompressLevel(script.getRecoveryPoint().getCompressLevel());
        result.setEncryptAlgoName(script.getRecoveryPoint().getEncryptAlgoName());
        result.setEncryptPasswd(script.getRecoveryPoint().getEncryptionPassword());
        result.setServerScriptAfterJob(script.getServerScriptAfterJob());
        result.setServerScriptBeforeJob(script.getServerScriptBeforeJob());
        result.setTargetScriptAfterJob(script.getTargetScriptAfterJob());
        result.setTargetScriptBeforeJob(script.getTargetScriptBeforeJob());
        result.setTargetScriptReadyForUseJob(script.getTargetScriptReadyForUseJob());
        result.setEstimateFileSize(script.isEstimateFileSize());
        result.setEnableWakeOnLan(script.isEnableWakeOnLan());
        result.setNewUsername(script.getNewUsername());
        result.setNewPassword(script.getNewPassword());
        result.setLocalDevice(script.getLocalDevice());
        result.setLocalPath(script.getLocalPath());
        result.setExcludeTargetDisks(script.getExcludeTargetDisks());
        result.setAttachedRestoreJobUUID(script.getAttachedRestoreJobUUID());
        result.setAttachedRestoreJobType(script.getAttachedRestoreJobType());
        result.setLinuxD2DServer(script.getLinuxD2DServer());
        result.setStartTime(script.getStartTime());
        // For type 23, the recovery point's file paths are made relative to the browse mount
        // point. The recovery point object is shared with the script, so the caller sees the
        // change.
        if (script.getRestoreType() == 23) {
            this.filterMountPointInFilePath(script.getMachine(), script.getRecoveryPoint());
        }
        result.setMachine(script.getMachine());
        result.setMachineName(script.getMachineName());
        result.setMachineType(script.getMachineType());
        result.setMachineSubType(script.getMachineSubType());
        result.setMachineUUID(script.getMachineUUID());
        result.setServerInfo(script.getServerInfo());
        result.setRestoreTarget(target);
        result.setRecoveryPoint(script.getRecoveryPoint());
        if (target.isAutoRestoreData()) {
            result.setJobMethod(2);
        } else {
            if (target.isEnableInstanceBMR()) {
                result.setJobMethod(1);
            } else {
                result.setJobMethod(0);
            }
        }
        result.setNeedGenerateJobHistory(script.isNeedGenerateJobHistory());
        result.setLengthOftime(script.getLengthOftime());
        result.setApplication(script.getApplication());
        result.setNfsShareOption(script.getNfsShareOption());
        return result;
    }

    /**
     * VM-target counterpart of the previous mapping. The target server is the target host when
     * set, otherwise the VM name. Job method is 2 with automatic data restore, otherwise 1 for an
     * instant VM, otherwise 0. Type 28 turns repeat on and turns job-history generation off,
     * overriding the value copied from the script earlier.
     */
    private RestoreConfiguration getRestoreJobScript(RestoreScript script, VirtualMachineRestoreTarget target) {
        RestoreConfiguration result = new RestoreConfiguration();
        result.setTemplateID(script.getTemplateID());
        if (script.getVmRestoreTargetList().size() == 1 && script.getUuid() != null) {
            result.setUuid(script.getUuid());
        }
        result.setJobType(script.getRestoreType());
        result.setJobName(script.getJobName());
        result.setBackupLocationInfo(script.getBackupLocationInfo());
        if (target.getTargetHost() != null) {
            result.setTargetServer(target.getTargetHost());
        } else {
            result.setTargetServer(target.getVmSetting().getVmName());
        }
        result.setTargetServerUser(target.getVmSetting().getUserName());
        result.setTargetServerPwd(target.getVmSetting().getPassword());
        result.setCompressLevel(script.getRecoveryPoint().getCompressLevel());
        result.setEncryptAlgoName(script.getRecoveryPoint().getEncryptAlgoName());
        result.setEncryptPasswd(script.getRecoveryPoint().getEncryptionPassword());
        result.setServerScriptAfterJob(script.getServerScriptAfterJob());
        result.setServerScriptBeforeJob(script.getServerScriptBeforeJob());
        result.setTargetScriptAfterJob(script.getTargetScriptAfterJob());
        result.setTargetScriptBeforeJob(script.getTargetScriptBeforeJob());
        result.setTargetScriptReadyForUseJob(script.getTargetScriptReadyForUseJob());
        result.setNewUsername(script.getNewUsername());
        result.setNewPassword(script.getNewPassword());
        result.setStartTime(script.getStartTime());
        if (script.getRestoreType() == 23) {
            this.filterMountPointInFilePath(script.getMachine(), script.getRecoveryPoint());
        }

        result.setMachine(script.getMachine());
        result.setMachineName(script.getMachineName());
        result.setMachineType(script.getMachineType());
        result.setMachineSubType(script.getMachineSubType());
        result.setMachineUUID(script.getMachineUUID());
        result.setVmRestoreTarget(target);
        result.setRecoveryPoint(script.getRecoveryPoint());
        result.setServerInfo(script.getServerInfo());
        result.setNeedGenerateJobHistory(script.isNeedGenerateJobHistory());
        if (target.isAutoRestoreData()) {
            result.setJobMethod(2);
        } else {
            if (target.isInstant()) {
                result.setJobMethod(1);
            } else {
                result.setJobMethod(0);
            }
        }
        if (script.getRestoreType() == 28) {
            result.setRepeat(true);
            result.setNeedGenerateJobHistory(false);
        }
        result.setBatchId(script.getBatchId());
        result.setDeleteSign(script.getDeleteSign());
        return result;
    }

    /**
     * Strips the browse mount-point prefix from each catalog file path that starts with it.
     * Example: mount point "/mnt/rp" and path "/mnt/rp/etc/hosts" give "/etc/hosts"; paths without
     * the prefix stay unchanged.
     */
    private void filterMountPointInFilePath(String machine, RecoveryPoint point) {
        List<CatalogItem> files = point.getFileList();
        if (files != null) {
            String mountPoint = BrowseService.getInstance().getMountPointPath(machine, point);
            for (int i = 0; i < files.size(); i++) {
                CatalogItem file = files.get(i);
                String filePath = file.getPath();
                if (filePath.startsWith(mountPoint)) {
                    file.setPath(filePath.substring(mountPoint.length()));
                }
            }

        }
    }

    /**
     * Submit path for restore scripts. Type 5 locations load data-store info from the RPS, and VM
     * restore types 24 and 28 are checked and completed by loadInformationForRestoreVM. The script
     * is then saved and scheduled, and the saved configuration's UUID is returned; if saving
     * yields null, the method throws.
     */
    public String submitRestoreJob(RestoreScript script) throws Exception {
        if (script.getBackupLocationInfo().getType() == 5) {
            RpsService.getInstance().loadDataStoreInfoFromRps(script.getBackupLocationInfo(), false);
        }

        if (script.getRestoreType() == 24 || script.getRestoreType() == 28) {
            this.loadInformationForRestoreVM(script);
        }
        RestoreConfiguration config = ConfigurationService.getInstance().saveRestoreScript(script);
        if (config != null) {
            ScheduleService.getInstance().scheduleRestoreTemplateJob(config);
        } else {
            throw new Exception("can't save restore script, job name is " + script.getJobName());
        }
        return config.getUuid();
    }

    /**
     * Saves an assured-recovery task, first registering this server as AR proxy where needed. For
     * type 5 tasks without an ad-hoc part, a target lacking a machine path gets one from the RPS
     * registered-node list; that list is fetched once, on first need, and nodes are matched by
     * UUID ignoring case. Every such target is then registered with the RPS. For type 2, targets
     * whose machine path contains "@" are registered with the Windows agent. Returns 0 whenever it
     * returns normally, because a non-zero remote registration result throws.
     */
    public int saveAssureRecoveryTask(ARTaskScript script) throws Exception {
        boolean isAdHocJob = script.getAdHocArScript() != null;

        int ret = 0;
        

        if (script.getBackupLocationInfo().getType() == 5) {
            RpsService.getInstance().loadDataStoreInfoFromRps(script.getBackupLocationInfo(), false, false);

            if (!isAdHocJob) {
                List<BackupD2D> nodeList = null;
                boolean nodeListInit = false;
                for (ARTarget arTarget : script.getArTargetList()) {
                    if (StringUtil.isEmptyOrNull(arTarget.getMachinePath())) {
                        if (!nodeListInit) {
                            IRPSService4D2D rpsService = ServiceUtils.getRPSServiceWithCredential(script.getBackupLocationInfo().getServerInfo(), false);
                            nodeList = rpsService.getRegistedNode4AssuredRecovery(script.getBackupLocationInfo().getDataStoreInfo().getUuid());
                            if (nodeList == null || nodeList.isEmpty()) {
                                throw new Exception("Failed to save assure recovery script: " + script.getName() + ", because register client is empty.");
                            } else {
                                nodeListInit = true;
                            }

                        }

                        boolean hasNodeInfo = false;
                        for (BackupD2D node : nodeList) {
                            if (node.getClientUUID().equalsIgnoreCase(arTarget.getNodeUUID())) {
                                // The machine path is the last backslash-separated part of the
                                // node's full backup destination, as computed by
                                // getHostFolderFromDestinationPath.
                                arTarget.setMachinePath(getHostFolderFromDestinationPath(node.getFullBackupDestination()));
                                arTarget.setMachine(node.getHostname());
                                hasNodeInfo = true;
                                break;
                            }
                        }
                        if (!hasNodeInfo) {
                            throw new Exception("Failed to save assure recovery script: " + script.getName()
                                    + ", because there is no register clent for node: " + arTarget.getNodeUUID());
                        }
                    }
                    ArRroxyRegArg arProxyRegArg = new ArRroxyRegArg();
                    arProxyRegArg.setD2dNodeUUID(arTarget.getNodeUUID());
                    arProxyRegArg.setAddOrRemove(true);
                    arProxyRegArg.setDataStoreUUID(script.getBackupLocationInfo().getDataStoreInfo().getUuid());
                    arProxyRegArg.setTaskUUID(script.getTaskUUID());
                    arProxyRegArg.setHasAdvancedScheduler(hasAdvancedSchedule(script.getAdvancedSchedule()));
                    arProxyRegArg.setIpList(CommonUtil.getLocalMachineIpList());
                    RpsService.getInstance().addArProxyToRPS(script.getBackupLocationInfo().getServerInfo(), arProxyRegArg);
                }
            }
        }
        if (script.getBackupLocationInfo().getType() == 2) {
            for (ARTarget arTarget : script.getArTargetList()) {
                if (arTarget.getMachinePath() != null && arTarget.getMachinePath().contains("@")) {
                    WindowsAgentService.getInstance().addArProxyToWindows(arTarget.getServerInfo(), arTarget.getNodeUUID(), arTarget.getMachine(), true);
                }
            }
        }

        // When the task names a backup server and a template, that server is validated by its auth
        // key and asked to register this server as AR proxy for the task UUID.
        if (script.getBackupServerInfo() != null && !StringUtil.isEmptyOrNull(script.getBackupTemplateId())) {
            logger.info("Register arproxy to backup server " + script.getBackupServerInfo().getName());
            ILinuximagingService service = D2DServerService.getInstance().getILinuximagingService(script.getBackupServerInfo());
            if (service != null) {
                service.validateByKey(script.getBackupServerInfo().getAuthKey());
                ARTarget proxy = new ARTarget();
                proxy.setArTaskUUID(script.getTaskUUID());
                proxy.setServerInfo(RegisterService.getInstance().convertToServerInfo(ServiceContext.getInstance().getLocalServer()));
                ret = service.registerArProxy(proxy, script.getBackupTemplateId());
                if (ret != 0) {
                    logger.error("Failed to register arproxy to backup server with ret = " + ret);
                    throw new Exception("Failed to register arproxy to backup server with ret = " + ret);
                }
            } else {
                logger.error("Failed to register arproxy to backup server because service is null");
                throw new Exception("Failed to register arproxy to backup server because service is null");
            }
        }

        // Ad-hoc tasks run at once with their ad-hoc script. Other tasks delete any existing AR
        // job for the template, and are scheduled again only when they have a non-empty advanced
        // schedule.
        RestoreConfiguration config = ConfigurationService.getInstance().saveAssureRecoveryScript(script);

        if (config != null) {
            if (isAdHocJob) {
                ScheduleService.getInstance().scheduleImmediateAssuredRecoveryJob(config, script.getAdHocArScript());
            } else {
                ScheduleService.getInstance().deleteArJob(config.getTemplateID());

                if (hasAdvancedSchedule(script.getAdvancedSchedule())) {
                    ScheduleService.getInstance().scheduleAdvancedArJob(config);
                }
            }
        } else {
            throw new Exception("can't save assure recovery script, job name is " + script.getName());
        }

        return ret;
    }

    /**
     * Configurations without an advanced schedule can always run. Those with one can run only
     * inside one of its time windows for the current day.
     */
    public boolean canRun(RestoreConfiguration config) {
        if (hasAdvancedSchedule(config.getAdvancedSchedule())) {
            return isInTimeRange(config.getAdvancedSchedule());
        }
        return true;
    }

    /**
     * True only when at least one day entry has a non-null, non-empty list of schedule items. A
     * null schedule or a null or empty day list gives false.
     */
    public boolean hasAdvancedSchedule(AdvanceSchedule advancedSchedule) {
        if (advancedSchedule == null) {
            return false;
        }
        List<DailyScheduleDetailItem> scheduleList = advancedSchedule.getDailyScheduleDetailItems();
        if (scheduleList == null || scheduleList.isEmpty()) {
            return false;
        } else {
            for (DailyScheduleDetailItem schedule : scheduleList) {
                if (schedule.getScheduleDetailItems() != null && !schedule.getScheduleDetailItems().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares the current day from Calendar.DAY_OF_WEEK, where Sunday is 1, with each daily
     * entry, then tests the current hour:minute against each window with both ends inclusive.
     * Example: a 09:00 to 17:00 window on today's entry accepts 09:00, 12:30 and 17:00 but not
     * 17:01. It is reached through canRun only after hasAdvancedSchedule is true, so the day list
     * is non-null.
     */
    private boolean isInTimeRange(AdvanceSchedule advancedSchedule) {
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_WEEK);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);

        List<DailyScheduleDetailItem> dailySchedules = advancedSchedule.getDailyScheduleDetailItems();
        for (DailyScheduleDetailItem dailySchedule : dailySchedules) {
            if (day == dailySchedule.getDayOfWeek()) {
                List<ScheduleDetailItem> scheduleDetailItems = dailySchedule.getScheduleDetailItems();
                for (ScheduleDetailItem schedule : scheduleDetailItems) {
                    D2DTime dayTime = new D2DTime(hour, minute);
                    if (dayTime.timeEquals(schedule.getStartTime()) ||
                            dayTime.timeEquals(schedule.getEndTime()) ||
                            (dayTime.after(schedule.getStartTime()) && dayTime.before(schedule.getEndTime()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the last backslash-separated component after dropping one trailing backslash.
     * Example: \\srv\share\node1\ gives node1. A path with no backslash is returned whole.
     */
    private String getHostFolderFromDestinationPath(String destination) {
        if (destination.endsWith("\\")) {
            destination = destination.substring(0, destination.length() - 1);
        }

        return destination.substring(destination.lastIndexOf("\\") + 1, destination.length());
    }

    /**
     * Checks, in order: a non-null script, an installed restore utility, at least one target, a
     * valid backup location for types other than 5, and the VM restore target's server and
     * settings through VirtualMachineService.validate. The first failing check throws.
     */
    public void validateAssureRecoveryTask(ARTaskScript script) throws ServiceException {
        if (script == null) {
            logger.error("ARTaskScript is null! ");
            throw new ServiceException(FlashServiceErrorCode.Common_NullParameter);
        }
        if (!ServiceUtils.isRestoreUtilInstalled()) {
            logger.error("Restore util is not installed");
            throw new ServiceException(FlashServiceErrorCode.RESTORE_RESTORE_UTILITY_NOT_INSTALLED);
        }

        logger.debug("submit ARTaskScript script: " + script.getName());
        if (script.getArTargetList() == null || script.getArTargetList().size() == 0) {
            logger.error("ArTargetList is null! ");
            throw new ServiceException(FlashServiceErrorCode.Common_NullParameter);
        }
        if (script.getBackupLocationInfo().getType() != 5) {
            boolean validate = BackupLocationManageService.getInstance().validateBackupLocationInfo(script.getBackupLocationInfo());
            if (!validate) {
                logger.error("fail to validate BackupLocation!");
                throw new ServiceException(FlashServiceErrorCode.Browser_PathNotFound);
            }
        }
        VirtualMachineService.getInstance().validate(script.getVmRestoreTarget().getServerInfo(), script.getVmRestoreTarget().getVmSetting());
    }

    /**
     * Completes a VM restore script before it is saved. It requires a named recovery point, mounts
     * the location to resolve the machine and the full recovery point, then verifies the first VM
     * target and builds its disk list. If the mount fails, the machine and recovery-point checks
     * are skipped without error and the script's own values are used.
     */
    private void loadInformationForRestoreVM(RestoreScript script) throws ServiceException {
        if (script.getRecoveryPoint() == null || StringUtil.isEmptyOrNull(script.getRecoveryPoint().getName())) {
            throw new ServiceException(FlashServiceErrorCode.Common_NullParameter, "recovery point");
        }
        BackupLocationInfo backupLocation = script.getBackupLocationInfo();
        String newLocation = ServiceUtils.getMountPointPath(backupLocation);
        try {
            int ret = mountBackupLocation(backupLocation, newLocation);
            if (ret == 0) {
                //check machine
                checkMachine(script, newLocation);
                //check recoveryPoint
                checkRecoveryPoint(script, newLocation);
            }
        } finally {
            if (newLocation != null && backupLocation.getType() != 4) {
                umountLocation(newLocation);
            }
        }

        // Only the first VM restore target is verified and given a disk list.
        if (script.getVmRestoreTargetList() != null && script.getVmRestoreTargetList().size() > 0) {
            VirtualMachineRestoreTarget target = (VirtualMachineRestoreTarget) script.getVmRestoreTargetList().get(0);
            VirtualMachineSetting vmSetting = ((VirtualMachineRestoreTarget) script.getVmRestoreTargetList().get(0)).getVmSetting();
            //verify vm
            verifyVM(target, script.getRecoveryPoint());
            // AWS and AWS China targets are validated by CloudService. Other servers go through
            // the VMware-to-Hyper-V check or the general supported-VM check, with "machine type is
            // 2" passed as a flag.
            VirtualizationServer server = target.getServerInfo();
            if (server.getServerType() == VirtualizationServerType.AWS.getValue()
                    || server.getServerType() == VirtualizationServerType.AWS_CHINA.getValue()) {
                CloudService.getInstance().validateVM(server, vmSetting, script.getRecoveryPoint(), script.getMachineType() == 2);
            } else {
                if (VirtualMachineService.getInstance().isVMwareToHyperV(server, script.getMachineSubType())) {
                    VirtualMachineService.getInstance().checkVMwareToHyperv(server, script.getRecoveryPoint());
                } else {
                    VirtualMachineService.getInstance().checkSupportedVM(server, script.getRecoveryPoint(), script.getMachineType() == 2);
                }
            }

            // Creates one virtual disk per recovery point item, using the item's size and the
            // setting's data store. When the setting has a default volume type, it overrides each
            // item's bus type.
            List<VirtualDisk> diskList = new ArrayList<VirtualDisk>();
            for (RecoveryPointItem item : script.getRecoveryPoint().getItems()) {
                VirtualDisk disk = new VirtualDisk();
                disk.setSize(item.getSize());
                DataStore ds = new DataStore();
                ds.setName(vmSetting.getDsName());
                disk.setStorage(ds);
                if (vmSetting.getDefaultVolumeType() != null) {
                    disk.setDiskType(vmSetting.getDefaultVolumeType());
                } else {
                    disk.setDiskType(item.getBusType());  //set by default
                }

                disk.setBoot(isBootDisk(script.getRecoveryPoint().getBootDiskList(), item.getName()));
                diskList.add(disk);
            }
            vmSetting.setDiskList(diskList);
            // An empty host name in the setting falls back to the recovery point's host name.
            if (StringUtil.isEmptyOrNull(vmSetting.getNetwork_hostName())) {
                vmSetting.setNetwork_hostName(script.getRecoveryPoint().getHostname());
            }
        }
    }

    /**
     * Finds the backup machine for the script in the mounted location and rewrites the script's
     * machine fields from it. The first machine of type 1 is taken at once, regardless of its
     * name. Otherwise a machine matches when its name, or the name extracted by findMachineName,
     * equals the script's machine ignoring case. Type 1 clears the script's machine, so later path
     * building uses the location root; other types store the backup machine's full name.
     */
    private void checkMachine(RestoreScript script, String newLocation) throws ServiceException {
        List<BackupMachine> machineList = getMachineList(script.getBackupLocationInfo(), newLocation);
        if (machineList == null || machineList.size() == 0) {
            throw new ServiceException(FlashServiceErrorCode.RESTORE_MACHINE_NOT_FOUND, script.getMachine());
        }
        BackupMachine backupMachine = null;
        for (BackupMachine machine : machineList) {
            if (machine.getMachineType() == 1) {
                backupMachine = machine;
                break;
            } else if (machine.getMachineName().equalsIgnoreCase(script.getMachine())
                    || com.ca.arcserve.linuximaging.util.CommonUtil.findMachineName(machine.getMachineName()).equalsIgnoreCase(script.getMachine())) {
                backupMachine = machine;
                break;
            }
        }
        if (backupMachine == null) {
            throw new ServiceException(FlashServiceErrorCode.RESTORE_MACHINE_NOT_FOUND, script.getMachine());
        } else if (backupMachine.getMachineType() == 1) {
            // Type 1, and type 2 on a type 2 location, need an RPS server; getRpsServer supplies
            // one when the script has none.
            if (script.getServerInfo() == null) {
                getRpsServer(script);
            }
            script.setMachine(null);
        } else if (backupMachine.getMachineType() == 2) {
            // For type 2, the first VM target's hypervisor type is compared with the machine's sub
            // type. A mismatch is only logged, and AWS targets skip the comparison.
            int hypervisorType = ((VirtualMachineRestoreTarget) script.getVmRestoreTargetList().get(0)).getServerInfo().getServerType();
            if (hypervisorType != VirtualizationServerType.AWS.getValue() && hypervisorType != VirtualizationServerType.AWS_CHINA.getValue()) {
                if (hypervisorType != backupMachine.getMachineSubType()) {
                    logger.info("Different hypervisor type ivm.");
                }
            }
            if (script.getBackupLocationInfo().getType() == 2 && script.getServerInfo() == null) {
                getRpsServer(script);
            }
            script.setMachine(backupMachine.getMachineName());
        } else {
            script.setMachine(backupMachine.getMachineName());
        }

        script.setMachineUUID(backupMachine.getUuid());
        String machineName = com.ca.arcserve.linuximaging.util.CommonUtil.findMachineName(backupMachine.getMachineName());
        script.setMachineName(machineName);

        script.setMachineType(backupMachine.getMachineType());
        script.setMachineSubType(backupMachine.getMachineSubType());
    }

    /**
     * Takes the server info of the first configured backup location of type 5. Throws
     * machine-not-found when no locations exist, and RPS-not-exist when none has type 5.
     */
    private void getRpsServer(RestoreScript script) throws ServiceException {
        List<BackupLocationInfo> list = BackupLocationManageService.getInstance().getAllBackupLocation();
        if (list == null || list.size() == 0) {
            throw new ServiceException(FlashServiceErrorCode.RESTORE_MACHINE_NOT_FOUND, script.getMachine());
        }

        ServerInfo serverInfo = null;
        for (BackupLocationInfo info : list) {
            if (info.getType() == 5) {
                serverInfo = info.getServerInfo();
                break;
            }
        }
        if (serverInfo == null) {
            throw new ServiceException(FlashServiceErrorCode.RESTORE_RPS_NOT_EXIST);
        }
        script.setServerInfo(serverInfo);
    }

    /**
     * Replaces the script's recovery point with the full one read from the session. A listed name
     * matches when its part after the first "/" (or the whole name if it has no "/") equals the
     * requested name ignoring case, or when the whole name contains the requested name. Example:
     * listed "node@h/rp1" matches requested "rp1". The caller's encryption password is copied onto
     * the loaded point so it survives the replacement.
     */
    private void checkRecoveryPoint(RestoreScript script, String newLocation) throws ServiceException {
        List<RecoveryPoint> rpList = getRecoveryPointListByDate(script.getBackupLocationInfo(), newLocation, script.getMachine(), null, null);
        if (rpList == null || rpList.size() == 0) {
            throw new ServiceException(FlashServiceErrorCode.RESTORE_RECOVERYPOINT_NOT_FOUND, script.getRecoveryPoint().getName());
        }
        RecoveryPoint temp = script.getRecoveryPoint();
        boolean isExist = false;
        for (RecoveryPoint rp : rpList) {
            String rpFullName = rp.getName();
            String rpName = rp.getName();
            if (rpFullName.contains("/")) {
                rpName = rpName.split("/")[1];
            }
            if (rpName.equalsIgnoreCase(temp.getName()) || rpFullName.contains(temp.getName())) {
                rp = getRecoveryPointFromSession(script.getBackupLocationInfo(), newLocation, rp, script.getMachine());
                rp.setEncryptionPassword(temp.getEncryptionPassword());
                script.setRecoveryPoint(rp);
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            throw new ServiceException(FlashServiceErrorCode.RESTORE_RECOVERYPOINT_NOT_FOUND, script.getRecoveryPoint().getName());
        }
    }

    /**
     * Substring test: a disk named "/dev/sda" counts as a boot disk when the list holds "sda". A
     * null or empty list, or a null name, gives false.
     */
    private boolean isBootDisk(List<String> bootDiskList, String diskName) {
        if (bootDiskList == null || bootDiskList.size() == 0 || diskName == null) {
            return false;
        }
        for (String disk : bootDiskList) {
            if (diskName.contains(disk)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a server and a setting, a server name for every type except AWS and AWS China, and
     * a user name for every type. It then dispatches by server type: AWS types to CloudService,
     * ESX and Hyper-V to VirtualMachineService.validate, and any other type to native
     * verification. Native verification also needs a VM UUID and receives the source PVM flag, the
     * OS type and the disk string.
     */
    public void verifyVM(VirtualizationServer vmServer, VirtualMachineSetting vmSetting, String isSrcPVM, String osType, String diskList) throws ServiceException {
        if (vmServer == null || vmSetting == null) {
            throw new ServiceException(FlashServiceErrorCode.Common_NullParameter);
        } else if (vmServer.getServerType() != VirtualizationServerType.AWS.getValue()
                && vmServer.getServerType() != VirtualizationServerType.AWS_CHINA.getValue()
                && vmServer.getServerName() == null) {
            throw new ServiceException(FlashServiceErrorCode.Common_NullParameter);
        } else if (vmServer.getUserName() == null) {
            throw new ServiceException(FlashServiceErrorCode.Common_NullParameter);
        }
        if (vmServer.getServerType() == VirtualizationServerType.AWS.getValue()
                || vmServer.getServerType() == VirtualizationServerType.AWS_CHINA.getValue()) {
            CloudService.getInstance().verifyVirtualMachine(vmServer, vmSetting);
        } else if (vmServer.getServerType() == VirtualizationServerType.ESX.getValue()
                || vmServer.getServerType() == VirtualizationServerType.HYPERV.getValue()) {
            VirtualMachineService.getInstance().validate(vmServer, vmSetting);
        } else {
            if (vmSetting.getVmUUID() == null) {
                throw new ServiceException(FlashServiceErrorCode.Common_NullParameter);
            }
            NativeFacadeImpl nativeFacadeImpl = new NativeFacadeImpl();
            nativeFacadeImpl.verifyVirtualMachine(vmServer, vmSetting, isSrcPVM, osType, diskList);

        }

    }

    /**
     * For a virtual-lab target, the lab's virtualization server is looked up and stored on the
     * target before verification, so the target keeps that server afterwards.
     */
    public void verifyVM(VirtualMachineRestoreTarget target, RecoveryPoint rp) throws ServiceException {

        if (target.isRunningInVirtualLab()) {
            VirtualizationServer vmServer = VirtualMachineService.getInstance().getVirtualizationServerFromVirtualLab(target.getVirtualLabName());
            target.setServerInfo(vmServer);
        }
        this.verifyVM(target.getServerInfo(), target.getVmSetting(), rp.getIsSrcPVM(),
                rp.getOsType(), rp.vmDiskToStringForVerify());
    }

    /**
     * Saves or updates an existing configuration and schedules it. addRestoreTargetIntoBMRJob uses
     * it after cloning a BMR template.
     */
    private void submitRestoreJob(RestoreConfiguration restoreJobScript) throws Exception {
        RestoreConfiguration config = ConfigurationService.getInstance().saveOrUpdateRestoreConfiguration(restoreJobScript);
        if (config != null) {
            ScheduleService.getInstance().scheduleRestoreTemplateJob(config);
        } else {
            throw new Exception("can't save restore job script: " + restoreJobScript.getJobName());
        }
    }

    /**
     * Local run with no RPS flag and no ad-hoc script.
     */
    public void restore(RestoreConfiguration restoreJobScript) throws Exception {
        restore(restoreJobScript, false, null);
    }

    /**
     * Runs the job when errorCode is 0. Otherwise no job runs; if ServiceUtils returns a message
     * for the RPS error code, an activity log entry of type 2 is written with job ID 0 and the
     * current time in seconds.
     */
    public void restore(RestoreConfiguration restoreJobScript, boolean isForRps, long errorCode) throws Exception {
        if (errorCode == 0) {
            this.restore(restoreJobScript, isForRps, null);
        } else {
            String message = ServiceUtils.getErrorMessageForRpsErrorCode(restoreJobScript.getJobName(), restoreJobScript.getMachine(),
                    errorCode);
            if (message != null) {
                ServiceUtils.addActivityLog(restoreJobScript.getMachine(),
                        restoreJobScript.getJobName(),
                        restoreJobScript.getUuid(),
                        0L,
                        2L,
                        ServiceUtils.getDateInSecond(),
                        message,
                        null,
                        restoreJobScript.getMachineUUID(),
                        restoreJobScript.getJobType());
            }
        }
    }

    /**
     * Runs a restore configuration. Under the lock, it rejects a UUID whose job is already running
     * and forwards type 5 locations to the RPS unless isForRps is set; launchRpsArJob sets that
     * flag, so RPS-initiated runs execute here. Job type 28 first checks plan status (for delete
     * sign 2) and loads its recovery point; any non-zero result ends the call without running. The
     * job script is then written, types 23 and 27 run d2drestorefile and all other types run
     * d2drestore, and the configuration is cached under its UUID for handleRestoreJobFinish.
     */
    public void restore(RestoreConfiguration restoreJobScript, boolean isForRps, AdHocAssuredRecoveryJobScript adHocArScript) throws Exception {
        logger.debug("submit restore job: " + restoreJobScript.toString());
        synchronized (lock) {
            if (getNativeFacade().isJobRunning(restoreJobScript.getUuid())) {
                throw new ServiceException(FlashServiceErrorCode.Common_JobIsRunning);
            }
            if (this.isRestoreForRps(restoreJobScript) && !isForRps) {
                RpsService.getInstance().submitRestoreJobToRps(restoreJobScript);
            } else {
                if (restoreJobScript.getJobType() == 28) {
                    int status = 0;
                    if (restoreJobScript.getDeleteSign() == 2) {
                        status = checkPlanStatus(restoreJobScript);
                    }

                    if (status != 0) {
                        return;
                    } else {
                        int result = loadRecoveryPoint(restoreJobScript, adHocArScript);
                        if (result != 0) {
                            // Result -1 means no usable recovery point and simply returns. Result
                            // 1 comes from a Windows recovery point, so an activity entry is
                            // logged and the node's AR proxy registration is removed from the
                            // Windows agent.
                            if (result != -1) {
                                unregistrationWindowsNode(restoreJobScript);
                            }
                            return;
                        }

                    }

                }
                String txtFile = saveRestoreJobScriptToJobQueue(restoreJobScript);
                if (restoreJobScript.getJobType() == 23 || restoreJobScript.getJobType() == 27) {
                    this.restoreFile(txtFile);
                } else {
                    this.restoreBMR(txtFile);
                }
                CommonService.getInstance().addJobCache(restoreJobScript.getUuid(), restoreJobScript);

            }
        }
    }

    /**
     * Logs a type 3 activity entry for the target server. It then unregisters this proxy from the
     * Windows agent for the target's node, using the decrypted server info of the arTargetMap
     * entry. A ServiceException is only logged.
     */
    private void unregistrationWindowsNode(RestoreConfiguration restoreJobScript) {
        ActivityLog actLog = new ActivityLog();
        actLog.setMessage(WebServiceMessages.getResource("notSupportWindows", restoreJobScript.getTargetServer()));
        actLog.setTargetName(restoreJobScript.getTargetServer());
        actLog.setJobName(restoreJobScript.getJobName());
        actLog.setJobID(0L);
        actLog.setType(3L);
        ActivityLogService.getInstance().InsertActivityLog(actLog);
        ARTarget arTarget = restoreJobScript.arTargetMap.get(restoreJobScript.getTargetServer());
        try {
            WindowsAgentService.getInstance().addArProxyToWindows(EncryptionService.getInstance().decryptServerInfo(arTarget.getServerInfo()), arTarget.getNodeUUID(), arTarget.getMachine(), false);
        } catch (ServiceException e) {
            logger.error("Failed to unregistrationWindowsNode.", e);
        }
    }

    /**
     * Applies only to servers that ServiceUtils.isManagedByOolong accepts; it asks
     * SynchronizeService for the plan status of the target's node. Status 1 deletes the AR task,
     * logs and returns 1. Status 3 logs the plan change and returns 3. Any other status, and any
     * server that is not accepted, returns 0, which lets restore continue.
     */
    public int checkPlanStatus(RestoreConfiguration jobScript) {
        D2DServer d2dServer = D2DServerService.getInstance().getLocalD2DServer();
        if (ServiceUtils.isManagedByOolong(d2dServer)) {
            String d2dUUID = jobScript.arTargetMap.get(jobScript.getTargetServer()).getNodeUUID();
            String proxyUUID = D2DServerService.getInstance().getLocalD2DServer().getUuid();
            int planStatus = SynchronizeService.getInstance().getPlanStatus(proxyUUID, d2dUUID, jobScript.getPlanUUID(), jobScript.getPlanGlobalUUID(), jobScript.getTaskUUID());
            if (planStatus == 1) {
                logger.info("plan doesn't exist :" + jobScript.getJobName());
                ConfigurationService.getInstance().deleteARTask(jobScript.getId());
                addActivilog(3L, ServiceUtils.getDateInSecond(), "",
                        WebServiceMessages.getResource("planNotExistInUDP", jobScript.getJobName()), "");
                return 1;
            } else if (planStatus == 3) {
                logger.info("plan is changed :" + jobScript.getJobName());
                addActivilog(2L, ServiceUtils.getDateInSecond(), "",
                        WebServiceMessages.getResource("planChangedInUDP", jobScript.getTargetServer(), jobScript.getJobName()), "");
                return 3;
            }
        }
        return 0;
    }

    /**
     * Writes an activity log row as the local machine. Any throwable, including a database
     * failure, is logged and swallowed, so callers never fail because of logging.
     */
    private void addActivilog(long longType, long longTime, String machineName, String strMessage, String strErrorCode) {
        try {
            ActivityLogDAO activityLogDAO = new ActivityLogDAO();
            activityLogDAO.insertData(ServiceContext.getInstance().getLocalMachineName(), machineName,
                    WebServiceMessages.getResource("server"), "", 0L, longType, longTime,
                    strMessage, strErrorCode);
        } catch (Throwable t) {
            logger.error("Failed to write log to DB");
        }
    }

    /**
     *
     * @param restoreJobScript
     * @return -1: no recoverypoint; 1:windows; 0:linux
     * @throws ServiceException
     */
    private int loadRecoveryPoint(RestoreConfiguration restoreJobScript, AdHocAssuredRecoveryJobScript adHocArScript) throws ServiceException {
        // An ad-hoc run is recognized by a non-null ad-hoc script. The configuration is decrypted
        // in place first; the later updateRestoreConfiguration call encrypts it again before
        // storing.
        boolean isAdHocJob = adHocArScript != null;
        EncryptionService.getInstance().decryptRestoreConfiguration(restoreJobScript);
        VirtualMachineRestoreTarget virtualTarget = restoreJobScript.getVmRestoreTarget();

        // Prepare for virtual lab network setting
        VirtualNetworkInfo gatewayNetwork = virtualTarget.getGateway().getNetworkList().get(0);
        String key = null;
        if (gatewayNetwork.isDHCP()) {
            key = virtualTarget.getServerInfo().getServerName();
        } else {
            key = virtualTarget.getServerInfo().getServerName() + gatewayNetwork.getIpAddress();
        }
        SubNetwork subNetwork = GwManager.getSubNetwork(key);
        VirtualMachineSetting vmSetting = virtualTarget.getVmSetting();

        // The first VM network is always moved onto the lab subnet, with a static address leased
        // for this job UUID and the subnet gateway used as DNS. A second network, when present, is
        // the original adapter, whose source settings may be restored below.
        VirtualNetworkInfo target = vmSetting.getNetworkList().get(0);
        target.setIpAddress(subNetwork.getSubNetIp(restoreJobScript.getUuid()));
        target.setGateway(subNetwork.getGw());
        target.setNetmask(subNetwork.getNetMask());
        target.setDns(subNetwork.getGw());
        target.setDHCP(false);
        target.setVmNetwork(subNetwork.getNetworkName());

        VirtualNetworkInfo originalNetwork = null;
        if (vmSetting.getNetworkList().size() > 1) {
            originalNetwork = vmSetting.getNetworkList().get(1);
        }

        virtualTarget.setVirtualLabName(subNetwork.getName());

        // With delete sign 0 and no ad-hoc script, the recovery point already in the configuration
        // is kept. Only the machine type and the kept source network settings are refreshed, then
        // the configuration is stored and 0 is returned.
        if (restoreJobScript.getDeleteSign() == 0 && restoreJobScript.getAdHocArJobScript() == null) {
            RecoveryPoint rp = restoreJobScript.getRecoveryPoint();
            if (rp.getHbbuPath() != null) {

                restoreJobScript.setMachineType(2);

            }
            //Set source network settings

            if (originalNetwork != null && originalNetwork.isKeepSourceSetting() && rp.getNetworkInfoList() != null && rp.getNetworkInfoList().size() > 0) {
                originalNetwork.setDHCP(rp.getNetworkInfoList().get(0).isDHCP());
                originalNetwork.setGateway(rp.getNetworkInfoList().get(0).getGateway());
                originalNetwork.setIpAddress(rp.getNetworkInfoList().get(0).getIpAddress());
                originalNetwork.setNetmask(rp.getNetworkInfoList().get(0).getNetmask());
                vmSetting.setNetwork_hostName(rp.getHostname());
            }

            getInstance().updateRestoreConfiguration(restoreJobScript);
            return 0;
        }

        // Scheduled and ad-hoc runs take the machine path, name and node UUID from the arTargetMap
        // entry for the target server. The VM name becomes prefix plus machine name; for example
        // "ar-" and "web1" give "ar-web1".
        if (restoreJobScript.getDeleteSign() == 2 || restoreJobScript.getAdHocArJobScript() != null) {
            ARTarget arTarget = restoreJobScript.arTargetMap.get(restoreJobScript.getTargetServer());
            restoreJobScript.setMachine(arTarget.getMachinePath());
            restoreJobScript.setMachineName(arTarget.getMachine());
            restoreJobScript.setMachineUUID(arTarget.getNodeUUID());
            vmSetting.setVmName(arTarget.getVmNamePrefix() + arTarget.getMachine());
        }
        try {
            BackupLocationInfo locationInfo = restoreJobScript.getBackupLocationInfo();
            Date start = null;
            Date end = null;
            // Only ad-hoc runs limit the listing to their date range; scheduled runs list every
            // point, in reverse name order.
            if (isAdHocJob) {
                start = adHocArScript.getStartDate();
                end = adHocArScript.getEndDate();
            }

            List<RecoveryPoint> pointList = this.getRecoveryPointListByDate(locationInfo, restoreJobScript.getMachine(), start, end);
            if (pointList == null || pointList.isEmpty()) {
                logger.warn("Don't get any recovery points of node " + restoreJobScript.getMachineName());
                return -1;
            } else {
                RecoveryPoint rp = null;
                // An ad-hoc run with a specific session picks the first listed point whose name
                // contains the session number; every other run picks by session type.
                if (isAdHocJob && adHocArScript.isSpecificSessionSelected()) {
                    for (RecoveryPoint r : pointList) {
                        if (r.getName().contains(adHocArScript.getSessionNum())) {
                            rp = r;
                            break;
                        }
                    }
                } else {
                    rp = getRecoveryPointBySessionType(restoreJobScript, pointList);
                }

                if (rp == null) {
                    logger.warn("Don't get the recovery point of node which is satisfied condition: "
                            + Long.toBinaryString(restoreJobScript.getSessionType()));
                    return -1;
                } else {
                    RecoveryPoint point = getRecoveryPointFromSession(restoreJobScript.getBackupLocationInfo(), rp, restoreJobScript.getMachine());
                    // For a Windows recovery point, the job's AR cache entry and its leased subnet
                    // IP are released and 1 is returned, so restore can unregister the node.
                    if (point.isWindowsOs()) {
                        CommonService.getInstance().removeArJobCache(restoreJobScript.getUuid());
                        subNetwork.releaseIp(restoreJobScript.getUuid());
                        return 1;
                    }
                    if (point.getHbbuPath() != null) {
                        restoreJobScript.setMachineType(2);
                        restoreJobScript.setMachineSubType(point.getHypervisorType());
                    }
                    // Compression and encryption settings of the chosen point replace those from
                    // the template, so the job script matches the session being restored.
                    restoreJobScript.setCompressLevel(point.getCompressLevel());
                    restoreJobScript.setEncryptAlgoName(point.getEncryptAlgoName());
                    restoreJobScript.setRecoveryPoint(point);
                    //Set source network settings
                    if (originalNetwork != null
                            && originalNetwork.isKeepSourceSetting()
                            && point.getNetworkInfoList() != null
                            && point.getNetworkInfoList().size() > 0) {
                        originalNetwork.setDHCP(point.getNetworkInfoList().get(0).isDHCP());
                        originalNetwork.setGateway(point.getNetworkInfoList().get(0).getGateway());
                        originalNetwork.setIpAddress(point.getNetworkInfoList().get(0).getIpAddress());
                        originalNetwork.setNetmask(point.getNetworkInfoList().get(0).getNetmask());
                        vmSetting.setNetwork_hostName(point.getHostname());
                    }
                    List<VirtualDisk> diskList = new ArrayList<VirtualDisk>();
                    for (RecoveryPointItem item : point.getItems()) {
                        VirtualDisk disk = new VirtualDisk();
                        disk.setSize(item.getSize());
                        DataStore ds = new DataStore();
                        ds.setName(vmSetting.getDsName());
                        disk.setStorage(ds);
                        if (vmSetting.getDefaultVolumeType() != null) {
                            disk.setDiskType(vmSetting.getDefaultVolumeType());
                        } else {
                            disk.setDiskType(item.getBusType());  //set by default
                        }

                        disk.setBoot(isBootDisk(point.getBootDiskList(), item.getName()));
                        diskList.add(disk);
                    }
                    // After the update, the stored configuration is read back and that copy is
                    // placed in the AR job cache.
                    vmSetting.setDiskList(diskList);
                    getInstance().updateRestoreConfiguration(restoreJobScript);

                    RestoreConfiguration arConfig = ConfigurationService.getInstance().getRestoreJobScriptByUUID(restoreJobScript.getUuid());
                    CommonService.getInstance().addArJobCache(restoreJobScript.getUuid(), arConfig);
                    return 0;
                }
            }
        } catch (Exception e) {
            // Any exception while choosing or loading the point, including a ServiceException, is
            // reported as machine-not-found for the machine name.
            logger.error("ar job geting recovery point throws  exception");
            throw new ServiceException(FlashServiceErrorCode.RESTORE_MACHINE_NOT_FOUND, restoreJobScript.getMachineName());
        }
    }

    /**
     * Session type 0 takes the first point in the list. Any other value is a bit mask: the first
     * point whose advanced-schedule bits share a bit with it, and that has no assured-recovery
     * test result yet, is chosen; otherwise null. Example: type 0b0110 matches a point with bits
     * 0b0100 but not one with 0b0001.
     */
    private RecoveryPoint getRecoveryPointBySessionType(RestoreConfiguration config, List<RecoveryPoint> points) {

        long backupType = config.getSessionType();
        if (0 == backupType) {
            return points.get(0);
        }

        RecoveryPoint recoveryPoint = null;
        for (RecoveryPoint point : points) {
            if (0 != point.getBkAdvSch()) {
                if ((backupType & point.getBkAdvSch()) != 0) {
                    if (point.getAssuredRecoveryTestResult() == null) {
                        recoveryPoint = point;
                        break;
                    }
                }
            }
        }

        return recoveryPoint;
    }

    /**
     * Reads ar_recovery_point_count from the server config. A missing config or value, or a
     * non-integer value, keeps the default of 7.
     */
    private int getARRecoveryPointCount() {
        int count = DEFAULT_AR_RECOVERY_POINT_COUNT;
        Map<String, String> serverCfg = ServiceUtils.getServerConfig();
        if (serverCfg != null) {
            String countStr = serverCfg.get("ar_recovery_point_count");
            if (countStr != null) {
                try {
                    count = Integer.valueOf(countStr);
                } catch (Exception e) {
                    logger.error("Failed to get ar recovery point.", e);
                }
            }
        }

        return count;
    }

    /**
     * Returns the launch count stored under the configuration UUID in the shared AR running cache,
     * or 0 when there is none.
     */
    private int getARLaunchedTimes(RestoreConfiguration config) {
        Map<String, Integer> arRunningCache = CommonService.getInstance().getArRunningCache();
        if (arRunningCache.get(config.getUuid()) == null) {
            return 0;
        }
        return arRunningCache.get(config.getUuid());
    }

    /**
     * Overwrites the launch count stored under the configuration UUID in the shared cache.
     */
    public void updateARLaunchedTimes(RestoreConfiguration config, int count) {
        Map<String, Integer> arRunningCache = CommonService.getInstance().getArRunningCache();
        arRunningCache.put(config.getUuid(), count);
    }

    private boolean isRestoreForRps(RestoreConfiguration restoreJobScript) {
        if (restoreJobScript.getBackupLocationInfo().getType() == 5) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs d2drestore on the written job script through CommonService.submitJob.
     */
    private void restoreBMR(String txtFile) throws Exception {
        String restoreCmd = "d2drestore --jobscript " + txtFile;
        CommonService.getInstance().submitJob(restoreCmd);
    }

    /**
     * Runs d2drestorefile on the written job script through CommonService.submitJob.
     */
    private void restoreFile(String txtFile) throws Exception {
        String restoreCmd = "d2drestorefile --jobscript " + txtFile;
        CommonService.getInstance().submitJob(restoreCmd);
    }

    /**
     * Serializes the configuration as "key = value" lines into <job queue folder>/<uuid>.js and
     * returns that path. The session-location block depends on the location type. The
     * recovery-point line depends on whether the point is HBBU and whether a machine is set. One
     * block is added per job-type group: 21 and 26, 23, or 24 and 28. Script hooks, source machine
     * fields and the managed-by-console value close the file; writeIpToJS may later add a
     * sourcehost key to it.
     */
    private String saveRestoreJobScriptToJobQueue(RestoreConfiguration script) throws Exception {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("jobname = " + script.getJobName()).append("\n");
        sbuf.append("uuid = " + script.getUuid()).append("\n");
        sbuf.append("serveruuid = " + ServiceContext.getInstance().getLocalServer().getUuid()).append("\n");
        int jobType = script.getJobType();
        sbuf.append("debug = " + (VirtualMachineService.getInstance().isInstantVMDebugMode() ? "1" : 0)).append("\n");
        sbuf.append("jobtype = " + jobType).append("\n");
        sbuf.append("targethost = " + script.getTargetServer()).append("\n");
        // Type 27 writes the target user and password as share credentials, along with the
        // application and length-of-time settings. All other types write them as target
        // credentials.
        if (script.getJobType() == 27) {
            sbuf.append("application = " + script.getApplication()).append("\n");
            sbuf.append("lengthOftime = " + script.getLengthOftime()).append("\n");
            sbuf.append("shareUser = " + script.getTargetServerUser()).append("\n");
            sbuf.append("sharePasswd = " + script.getTargetServerPwd()).append("\n");
            if (script.getNfsShareOption() != null) {
                sbuf.append("nfsshareoption = " + script.getNfsShareOption()).append("\n");
            }
        } else {
            sbuf.append("targetuser = " + script.getTargetServerUser()).append("\n");
            sbuf.append("targetpasswd = " + script.getTargetServerPwd()).append("\n");
        }
        sbuf.append("sessionlocationtype = " + script.getBackupLocationInfo().getType()).append("\n");
        // Type 5 appends the RPS block from getRpsString. Type 2 with an HBBU point or no machine
        // uses session format 1, with session type 2 for HBBU and 1 otherwise. Every other case
        // uses session type 0, with the local path when one is set, otherwise the normalized
        // destination plus any non-empty credentials.
        if (script.getBackupLocationInfo().getType() == 5) {
            String rpsString = getRpsString(script);
            if (rpsString != null) {
                sbuf.append(rpsString);
            }
        } else if (script.getBackupLocationInfo().getType() == 2
                && (script.getRecoveryPoint().getHbbuPath() != null || script.getMachine() == null)) {
            sbuf.append("sessionformat = 1").append("\n");
            sbuf.append("sessionlocation = " + ServiceUtils.getCorrectCifsSharePath(script.getBackupLocationInfo().getBackupDestLocation())).append("\n");
            sbuf.append("sessionlocationusername = " + script.getBackupLocationInfo().getBackupDestUser()).append("\n");
            sbuf.append("sessionlocationpasswd = " + script.getBackupLocationInfo().getBackupDestPasswd()).append("\n");
            if (script.getRecoveryPoint().getHbbuPath() != null) {
                sbuf.append("sessiontype = 2").append("\n");//hbbu
            } else {
                sbuf.append("sessiontype = 1").append("\n");//tape
            }
        } else {
            sbuf.append("sessiontype = 0").append("\n");
            if (!StringUtil.isEmptyOrNull(script.getLocalPath())) {
                sbuf.append("sessionlocation = " + script.getLocalPath()).append("\n");
            } else {
                sbuf.append("sessionlocation = "
                        + ServiceUtils.getCorrectCifsSharePath(script.getBackupLocationInfo().getBackupDestLocation())).append("\n");
                if (!StringUtil.isEmptyOrNull(script.getBackupLocationInfo().getBackupDestUser())) {
                    sbuf.append("sessionlocationusername = " + script.getBackupLocationInfo().getBackupDestUser()).append("\n");
                }
                if (!StringUtil.isEmptyOrNull(script.getBackupLocationInfo().getBackupDestPasswd())) {
                    sbuf.append("sessionlocationpasswd = " + script.getBackupLocationInfo().getBackupDestPasswd()).append("\n");
                }

            }
        }
        // HBBU points add disk info, OS type, optional encryption hash and algorithm, compression
        // and hypervisor type, and their recovery point path is <hbbu path>/<name>. Other points
        // use the bare name when machine is null, or <machine>/<name>.
        if (script.getRecoveryPoint().getHbbuPath() != null) {//windows hbbu 
            sbuf.append("diskinfo =" + script.getRecoveryPoint().vmDisKToString()).append("\n");
            sbuf.append("systemversion  = " + script.getRecoveryPoint().getOsType()).append("\n");
            if (script.getRecoveryPoint().getEncryptionPasswordHash() != null) {
                sbuf.append("encryptpwdhash  = " + script.getRecoveryPoint().getEncryptionPasswordHash()).append("\n");
            }
            if (script.getRecoveryPoint().getEncryptAlgoName() != null) {
                sbuf.append("encrypttype = " + script.getRecoveryPoint().getEncryptAlgoName()).append("\n");
            }

            sbuf.append("compresslevel = " + script.getRecoveryPoint().getCompressLevel()).append("\n");
            sbuf.append("recoverypoint = " + script.getRecoveryPoint().getHbbuPath() + File.separator + script.getRecoveryPoint().getName()).append("\n");
            sbuf.append("sourcemachinehypervisortype =" + script.getMachineSubType()).append("\n");
        } else if (script.getMachine() == null) {
            sbuf.append("recoverypoint = " + script.getRecoveryPoint().getName()).append("\n");
        } else {
            sbuf.append("recoverypoint = " + script.getMachine() + File.separator + script.getRecoveryPoint().getName()).append("\n");
        }
        sbuf.append("compression = " + script.getCompressLevel()).append("\n");
        if (script.getEncryptAlgoName() != null && !script.getEncryptAlgoName().isEmpty()) {
            sbuf.append("encryptalgo = " + script.getEncryptAlgoName()).append("\n");
        }
        if (!StringUtil.isEmptyOrNull(script.getEncryptPasswd())) {
            sbuf.append("encryptpasswd = " + script.getEncryptPasswd()).append("\n");
        }
        D2DServer server = ServiceContext.getInstance().getLocalServer();
        // Default server URL built from the local server's protocol, resolved IP and local port;
        // type 28 replaces it further down.
        String serverURL = server.getProtocol() + "://"
                + ServiceUtils.getIpFromHostname(server.getServerName())
                + ":" + ServiceUtils.getLocalServerPort(server.getPort());
        // Types 21 and 26 record whether the restore goes onto the existing system, with its
        // original credentials when it does. Only type 26 writes keepsourcesetting.
        if (script.getJobType() == 21 || script.getJobType() == 26) {
            RestoreTarget target = script.getRestoreTarget();
            if (target.isRestoreToExistingOs()) {
                sbuf.append("restoretoexistsystem = 1").append("\n");
                sbuf.append("targetoriginaluser = ").append(target.getOriginalOsUsername()).append("\n");
                sbuf.append("targetoriginalpasswd = ").append(target.getOriginalOsPassword()).append("\n");
            } else {
                sbuf.append("restoretoexistsystem = 0").append("\n");
            }
            if (script.getJobType() == 26) {
                if (target.isKeepSourceSetting()) {
                    sbuf.append("keepsourcesetting = yes").append("\n");
                } else {
                    sbuf.append("keepsourcesetting = no").append("\n");
                }
            }
            if (target.isUseMac()) {
                sbuf.append("targettype = mac").append("\n");
            }
            // Job method is 2 with automatic data restore, 1 for instance BMR without it, and 0
            // without instance BMR. A dss_port value from the server config is written only when
            // it parses as an integer.
            if (target.isEnableInstanceBMR()) {
                if (target.isAutoRestoreData()) {
                    sbuf.append("jobmethod = ").append(2).append("\n");

                } else {
                    sbuf.append("jobmethod = ").append(1).append("\n");
                }
                String dss_port = ServiceUtils.getServerConfig().get("dss_port");
                if (dss_port != null) {
                    try {
                        sbuf.append("dssport = " + Integer.valueOf(dss_port) + "\n");
                    } catch (Exception e) {
                        logger.error("Failed to get dss port from server.cfg", e);
                    }
                }
            } else {
                sbuf.append("jobmethod = ").append(0).append("\n");
            }
            sbuf.append("serverurl = " + serverURL).append("\n");
            if (script.getRestoreTarget().isReboot()) {
                sbuf.append("reboot = yes").append("\n");
            } else {
                sbuf.append("reboot = no").append("\n");
            }
            // Network lines are written only when source settings are not kept; static addressing
            // adds the IP, netmask and gateway.
            if (!target.isKeepSourceSetting()) {
                if (target.getNetwork_hostName() != null && !target.getNetwork_hostName().isEmpty()) {
                    sbuf.append("hostname = " + target.getNetwork_hostName()).append("\n");
                }
                sbuf.append("confignic = " + target.getConfignic()).append("\n");
                if (target.isNetwork_isDHCP()) {
                    sbuf.append("autodhcp = yes").append("\n");
                } else {
                    sbuf.append("autodhcp = no").append("\n");
                    sbuf.append("ipaddr = " + target.getNetwork_ipAddress()).append("\n");
                    sbuf.append("netmask = " + target.getNetwork_subnetMask()).append("\n");
                    sbuf.append("gateway = " + target.getNetwork_gateway()).append("\n");
                }
            }
            sbuf.append("wakeonlan = " + (script.isEnableWakeOnLan() ? "1" : "0")).append("\n");
            if (!StringUtil.isEmptyOrNull(script.getNewUsername())) {
                sbuf.append("resetforuser = " + script.getNewUsername()).append("\n");
            }
            if (!StringUtil.isEmptyOrNull(script.getNewPassword())) {
                sbuf.append("newpassword = " + script.getNewPassword()).append("\n");
            }
            // Excluded disks arrive newline-separated and are written colon-separated. Example:
            // "sda\nsdb" becomes "excludetargetdisks = sda:sdb".
            if (!StringUtil.isEmptyOrNull(script.getExcludeTargetDisks())) {
                String[] disks = script.getExcludeTargetDisks().split("\n");
                StringBuffer diskStr = new StringBuffer();
                for (String disk : disks) {
                    diskStr.append(disk + ":");
                }
                sbuf.append("excludetargetdisks = " + diskStr.substring(0, diskStr.length() - 1)).append("\n");
            }
            sbuf.append("uefi = ").append(script.getRecoveryPoint().isUEFI() ? 1 : 0).append("\n");
            // With an attached source job, a source server URL is built from protocol, IP and
            // port. A local source takes the address recorded in the source job's server network
            // file, falling back to the local server name. A remote source is asked for the
            // address; when it reports "true" as the second element, cloud server credentials are
            // written with the password encrypted. The remote server's name is the fallback
            // address.
            if (!StringUtil.isEmptyOrNull(script.getAttachedRestoreJobUUID())) {
                sbuf.append("sourcejobuuid = " + script.getAttachedRestoreJobUUID()).append("\n");
                String sourceServerName = "";
                String sourceServerProtocol = "";
                String sourceServerPort = "";
                if (script.getLinuxD2DServer().isLocal()) {
                    sourceServerName = getIpFromSvrnetworkaddr(script.getAttachedRestoreJobUUID());
                    if (sourceServerName == null) {
                        sourceServerName = server.getServerName();
                    }
                    sourceServerProtocol = server.getProtocol();
                    sourceServerPort = String.valueOf(ServiceUtils.getLocalServerPort(server.getPort()));
                } else {
                    List<String> result = CommonService.getInstance().getIpFromSvrnetworkaddr(script.getLinuxD2DServer(), script.getAttachedRestoreJobUUID());
                    if (result != null) {
                        sourceServerName = result.get(0);
                        boolean fromCloud = result.get(1).equals("true");
                        if (fromCloud) {
                            sbuf.append("fromcloud = " + (fromCloud ? "yes" : "no")).append("\n");
                            sbuf.append("cloudserver = " + script.getLinuxD2DServer().getName()).append("\n");
                            sbuf.append("cloudserveruser = " + script.getLinuxD2DServer().getUser()).append("\n");
                            sbuf.append("cloudserverpasswd = " + getNativeFacade().encrypt(script.getLinuxD2DServer().getPassword())).append(
                                    "\n");
                        }
                    }
                    if (sourceServerName == null) {
                        sourceServerName = script.getLinuxD2DServer().getName();
                    }
                    sourceServerProtocol = script.getLinuxD2DServer().getProtocol();
                    sourceServerPort = String.valueOf(script.getLinuxD2DServer().getPort());
                }
                String sourceServerIp = CommonUtil.getIpFromHostname(sourceServerName);
                String sourceServerUrl = sourceServerProtocol + "://" + sourceServerIp + ":" + sourceServerPort;
                sbuf.append("sourceserverurl = " + sourceServerUrl).append("\n");
            }

        } else if (script.getJobType() == 23) {
            // Type 23 writes the target directory and options only when the point has files, and
            // one restorefile line per file. estimateoption and stripoption are inverted:
            // estimating file size writes 0, and creating the root directory writes 0.
            List<CatalogItem> filelist = script.getRecoveryPoint().getFileList();
            if (filelist != null && filelist.size() > 0) {
                sbuf.append("restoretargetdir = " + script.getRestoreTarget().getDestination()).append("\n");
                sbuf.append("restoretooriginal = " + (script.getRestoreTarget().isRestoreToOriginal() ? 1 : 0)).append("\n");
                sbuf.append("fileoption = " + script.getRestoreTarget().getFileOption()).append("\n");
                sbuf.append("estimateoption = " + (script.isEstimateFileSize() ? 0 : 1)).append("\n");
                sbuf.append("stripoption = " + (script.getRestoreTarget().isCreateRootDir() ? 0 : 1)).append("\n");
                for (CatalogItem file : filelist) {
                    sbuf.append("restorefile = " + file.getPath()).append("\n");
                }
            }
        } else if (script.getJobType() == 24 || script.getJobType() == 28) {
            VirtualMachineRestoreTarget vmTarget = script.getVmRestoreTarget();
            sbuf.append("iplocation = ").append(vmTarget.getIpLocation()).append("\n");
            // ESX, Hyper-V and both AWS types use restore VM method 2; every other server type
            // uses 1.
            if (vmTarget.getServerInfo().getServerType() == VirtualizationServerType.ESX.getValue()
                    || vmTarget.getServerInfo().getServerType() == VirtualizationServerType.HYPERV.getValue()
                    || vmTarget.getServerInfo().getServerType() == VirtualizationServerType.AWS.getValue()
                    || vmTarget.getServerInfo().getServerType() == VirtualizationServerType.AWS_CHINA.getValue()) {
                sbuf.append("restorevmmethod = 2").append("\n");
            } else {
                sbuf.append("restorevmmethod = 1").append("\n");
            }
            if (vmTarget.isInstant()) {
                if (vmTarget.isAutoRestoreData()) {
                    sbuf.append("jobmethod = ").append(2).append("\n");
                } else {
                    sbuf.append("jobmethod = ").append(1).append("\n");
                }
                String dss_port = ServiceUtils.getServerConfig().get("dss_port");
                if (dss_port != null) {
                    try {
                        sbuf.append("dssport = " + Integer.valueOf(dss_port) + "\n");
                    } catch (Exception e) {
                        logger.error("Failed to get dss port from server.cfg", e);
                    }
                }
            } else {
                sbuf.append("jobmethod = ").append(0).append("\n");
            }
            // Type 28 builds its URL with getLocalServerIpFromHostname and the raw configured
            // port, not the values used for the default URL.
            if (script.getJobType() == 28) {
                serverURL =  server.getProtocol() + "://"
                + CommonUtil.getLocalServerIpFromHostname(server.getServerName())
                + ":" + server.getPort();
            }
            sbuf.append("serverurl = " + serverURL).append("\n");
            if (vmTarget.getVmSetting().isReboot()) {
                sbuf.append("reboot = yes").append("\n");
            } else {
                sbuf.append("reboot = no").append("\n");
            }
            if (vmTarget.getVmSetting().getNetwork_hostName() != null
                    && !vmTarget.getVmSetting().getNetwork_hostName().isEmpty()) {
                sbuf.append("hostname = " + vmTarget.getVmSetting().getNetwork_hostName()).append("\n");
            }
            // Type 28 adds the job and ready-to-use timeouts and the delete sign, plus usevpn = 1
            // when ServiceUtils detects a NAT environment.
            if (script.getJobType() == 28) {
                sbuf.append("failjobtimeout = " + vmTarget.getVmSetting().getTimeOut()).append("\n");
                sbuf.append("rtotimeout = " + vmTarget.getVmSetting().getRunScriptReadyToUseTimeout()).append("\n");
                sbuf.append("deletesign = " + script.getDeleteSign()).append("\n");
                if (ServiceUtils.isNatEnvironment()) {
                    sbuf.append("usevpn = 1").append("\n");
                }
            }

            if (script.getBatchId() != null && !script.getBatchId().isEmpty()) {
                sbuf.append("batchid = " + script.getBatchId()).append("\n");
            }
            sbuf.append("vmname = " + vmTarget.getVmSetting().getVmName()).append("\n");
            sbuf.append("vmuuid = " + vmTarget.getVmSetting().getVmUUID()).append("\n");
            String memoryUnit = vmTarget.getVmSetting().getMemoryUnit() == MEMORY_SIZE_UNIT_GB ? MEMORY_SIZE_UNIT_STR_GB : MEMORY_SIZE_UNIT_STR_MB;
            sbuf.append("vmmemory = " + vmTarget.getVmSetting().getMemory() + memoryUnit).append("\n");
            sbuf.append("vmsruuid = " + vmTarget.getVmSetting().getDsId()).append("\n");
            sbuf.append("vmsrname = " + vmTarget.getVmSetting().getDsName()).append("\n");
            if (script.getVmRestoreTarget().getVmSetting().getDiskList() != null) {
                StringBuffer diskBuffer = new StringBuffer();
                for (VirtualDisk item : script.getVmRestoreTarget().getVmSetting().getDiskList()) {
                    // Disk sizes in bytes are rounded up to whole GiB. Example: 11274289152 bytes
                    // (10.5 GiB) becomes "11GiB", and several sizes are joined by commas, such as
                    // "11GiB,20GiB".
                    int diskSize = (int) Math.ceil(item.getSize() / (1024d * 1024d * 1024d));
                    diskBuffer.append(diskSize + DISK_SIZE_UNIT_GB + ",");
                }
                if (diskBuffer.length() > 0) {
                    sbuf.append("vmdisklist = " + diskBuffer.substring(0, diskBuffer.length() - 1)).append("\n");
                }
            }
            if (vmTarget.getServerInfo() != null) {
                sbuf.append("vmservertype = " + VirtualizationServerType.parse(vmTarget.getServerInfo().getServerType()).toString().toLowerCase()).append("\n");
                sbuf.append("vmserverhost = " + vmTarget.getServerInfo().getServerName()).append("\n");
                sbuf.append("vmserveruser = " + vmTarget.getServerInfo().getUserName()).append("\n");
                sbuf.append("vmserverpasswd = " + vmTarget.getServerInfo().getPassword()).append("\n");
                sbuf.append("vmserverport = " + vmTarget.getServerInfo().getPort()).append("\n");
                sbuf.append("vmserverprotocol = " + vmTarget.getServerInfo().getProtocol()).append("\n");
            }
            if (!StringUtil.isEmptyOrNull(script.getNewUsername())) {
                sbuf.append("resetforuser = " + script.getNewUsername()).append("\n");
            }
            if (!StringUtil.isEmptyOrNull(script.getNewPassword())) {
                sbuf.append("newpassword = " + script.getNewPassword()).append("\n");
            }
            sbuf.append("confignic = " + vmTarget.getVmSetting().getConfignic()).append("\n");
            List<VirtualNetworkInfo> networkList = vmTarget.getVmSetting().getNetworkList();
            VirtualNetworkInfo virtualNetwork = networkList.get(0);
            if (vmTarget.getServerInfo().getServerType() == VirtualizationServerType.AWS.getValue()
                    || vmTarget.getServerInfo().getServerType() == VirtualizationServerType.AWS_CHINA.getValue()) {
                sbuf.append("autodhcp = yes").append("\n");
            } else {
                if (virtualNetwork.isDHCP()) {
                    sbuf.append("autodhcp = yes").append("\n");
                } else {
                    sbuf.append("autodhcp = no").append("\n");
                    sbuf.append("ipaddr = " + virtualNetwork.getIpAddress()).append("\n");
                    if (!StringUtil.isEmptyOrNull(virtualNetwork.getNetmask())) {
                        sbuf.append("netmask = " + virtualNetwork.getNetmask()).append("\n");
                    } else {
                        sbuf.append("netmask = " + "255.255.255.0").append("\n");
                    }
                    if (!StringUtil.isEmptyOrNull(virtualNetwork.getGateway())) {
                        sbuf.append("gateway = " + virtualNetwork.getGateway()).append("\n");
                    }
                    if (!StringUtil.isEmptyOrNull(virtualNetwork.getDns())) {
                        sbuf.append("dns = " + virtualNetwork.getDns()).append("\n");
                    }
                }
            }

            if (networkList.size() > 1) {
                StringBuffer extnetworkconf = new StringBuffer();
                for (int i = 1; i < networkList.size(); i++) {
                    VirtualNetworkInfo network = networkList.get(i);
                    if (network.isDHCP()) {
                        extnetworkconf.append("yes");
                    } else {
                        extnetworkconf.append("no")
                                .append(",").append(network.getIpAddress())
                                .append(",").append(network.getNetmask())
                                .append(",").append(StringUtil.isEmptyOrNull(network.getGateway()) ? "" : network.getGateway())
                                .append(",").append(StringUtil.isEmptyOrNull(network.getDns()) ? "" : network.getDns());
                    }
                    extnetworkconf.append("|");
                }
                sbuf.append("extnetworkconf = ").append(extnetworkconf.substring(0, extnetworkconf.length() - 1)).append("\n");
            }
            // The static IP of the adapter used to reach the backup server is saved to the per-job
            // .ip file, where getIPForMigration can later read it. A DHCP adapter saves nothing.
            VirtualNetworkInfo networkInfoUsedToConnectToBackupServer = getUsedToConnectToBackupServerAdapter(vmTarget.getVmSetting());
            if (!networkInfoUsedToConnectToBackupServer.isDHCP()) {
                saveIPToFile(script.getUuid(), networkInfoUsedToConnectToBackupServer.getIpAddress());
            }
            sbuf.append("vmcfgnic = unknown").append("\n");
            sbuf.append("vmsrcpvm = " + script.getRecoveryPoint().getIsSrcPVM()).append("\n");
            sbuf.append("vmostype = " + script.getRecoveryPoint().getOsType()).append("\n");
            sbuf.append("arch = " + script.getRecoveryPoint().getArch()).append("\n");
            if (!StringUtil.isEmptyOrNull(vmTarget.getVmSetting().getVmForceStop())) {
                sbuf.append("force = ").append(vmTarget.getVmSetting().getVmForceStop()).append("\n");
            }
            if (!StringUtil.isEmptyOrNull(virtualNetwork.getVmNetwork())) {
                sbuf.append("vmnetwork = ").append(virtualNetwork.getVmNetwork()).append("\n");
            }

            sbuf.append("uefi = ").append(script.getRecoveryPoint().isUEFI() ? 1 : 0)
                    .append("\n");
            sbuf.append("bootlater = ").append(vmTarget.isBootLater() ? "yes" : "no")
                    .append("\n");
            // When job history is requested, the instant VM start record is generated before the
            // script file is written.
            if (script.isNeedGenerateJobHistory()) {
                InstantVMService.getInstance().generateStartInstantVMJob(script);
            }

            if (vmTarget.getServerInfo().getServerType() != VirtualizationServerType.HYPERV.getValue()) {//add changesetting=1 except in hyper-v environment.
                sbuf.append("changesetting = 1").append("\n");
            }
        }
        if (script.getServerScriptBeforeJob() != null) {
            sbuf.append("serverprejobscripts = " + script.getServerScriptBeforeJob()).append("\n");
        }
        if (script.getServerScriptAfterJob() != null) {
            sbuf.append("serverpostjobscripts = " + script.getServerScriptAfterJob()).append("\n");
        }
        if (script.getTargetScriptBeforeJob() != null) {
            sbuf.append("prejobscripts = " + script.getTargetScriptBeforeJob()).append("\n");
        }
        if (script.getTargetScriptAfterJob() != null) {
            sbuf.append("postjobscripts = " + script.getTargetScriptAfterJob()).append("\n");
        }
        if (script.getTargetScriptReadyForUseJob() != null) {
            sbuf.append("systemavailablescripts = " + script.getTargetScriptReadyForUseJob()).append("\n");
        }
        if (script.getMachine() != null) {
            sbuf.append("sourcemachinename = ").append(script.getMachine()).append("\n");
        }
        if (script.getMachineUUID() != null) {
            sbuf.append("sourcemachineuuid = ").append(script.getMachineUUID()).append("\n");
        }
        sbuf.append("managedbyconsole = " + ServiceContext.getInstance().getLocalServer().getManagedServerType()).append("\n");
        String content = sbuf.toString();
        String path = ServiceContext.getInstance().getJobQueueFolder() + File.separator + script.getUuid() + ".js";
        Util.saveFile(path, content);
        logger.debug("saveRestoreJobScriptToJobQueue: " + path);
        return path;
    }

    private boolean isCloudIVM(VirtualMachineRestoreTarget vmTarget) {
        if (vmTarget.getServerInfo().getServerType() == VirtualizationServerType.AWS.getValue()
                || vmTarget.getServerInfo().getServerType() == VirtualizationServerType.AWS_CHINA.getValue()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the RPS lines of the job script: server name, protocol and service port, the fixed
     * RPS port 9898, credentials, optional RPS and data-store UUIDs and name, data-store share
     * settings, the session location, and session type 2 for HBBU points or 1 otherwise. For
     * location type 2 with an HBBU point or no machine, the configuration's server info is first
     * copied into the location and the share path normalized in place.
     */
    private String getRpsString(RestoreConfiguration script) {
        if (script.getBackupLocationInfo().getType() == 2
                && (script.getRecoveryPoint().getHbbuPath() != null || script.getMachine() == null)) {
            script.getBackupLocationInfo().setServerInfo(script.getServerInfo());
            script.getBackupLocationInfo().getDataStoreInfo().setSharePath(ServiceUtils.getCorrectWindowsPath(script.getBackupLocationInfo().getDataStoreInfo().getSharePath()));
        }
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("rpsserver = " + script.getBackupLocationInfo().getServerInfo().getName()).append("\n");
        sbuf.append("rpsprotocol = " + script.getBackupLocationInfo().getServerInfo().getProtocol()).append("\n");
        sbuf.append("rpsserviceport = " + script.getBackupLocationInfo().getServerInfo().getPort()).append("\n");
        sbuf.append("rpsport = 9898 ").append("\n");
        sbuf.append("rpsuser = " + script.getBackupLocationInfo().getServerInfo().getUser()).append("\n");
        sbuf.append("rpspasswd = " + script.getBackupLocationInfo().getServerInfo().getPassword()).append("\n");
        if (script.getBackupLocationInfo().getServerInfo().getUuid() != null) {
            sbuf.append("rpsuuid = " + script.getBackupLocationInfo().getServerInfo().getUuid()).append("\n");
        }

        if (script.getBackupLocationInfo().getDataStoreInfo().getUuid() != null) {
            sbuf.append("dsuuid = " + script.getBackupLocationInfo().getDataStoreInfo().getUuid()).append("\n");
        }
        if (script.getBackupLocationInfo().getDataStoreInfo().getName() != null) {
            sbuf.append("dsname = " + script.getBackupLocationInfo().getDataStoreInfo().getName()).append("\n");
        }
        sbuf.append("dssharepath = " + script.getBackupLocationInfo().getDataStoreInfo().getSharePath()).append("\n");
        sbuf.append("dssharepathusername = " + script.getBackupLocationInfo().getDataStoreInfo().getSharePathUsername()).append("\n");
        sbuf.append("dssharepathpassword = " + script.getBackupLocationInfo().getDataStoreInfo().getSharePathPassword()).append("\n");
        sbuf.append("dsenablededup= " + script.getBackupLocationInfo().getDataStoreInfo().getEnableDedup()).append("\n");
        sbuf.append("sessionlocation = " + ServiceUtils.getCorrectCifsSharePath(script.getBackupLocationInfo().getBackupDestLocation())).append("\n");
        sbuf.append("sessionlocationusername = " + script.getBackupLocationInfo().getBackupDestUser()).append("\n");
        sbuf.append("sessionlocationpasswd = " + script.getBackupLocationInfo().getBackupDestPasswd()).append("\n");
        if (script.getRecoveryPoint().getHbbuPath() != null) {
            sbuf.append("sessiontype = 2").append("\n");
        } else {
            sbuf.append("sessiontype = 1").append("\n");
        }
        return sbuf.toString();
    }

    /**
     * Mounts the location and checks that the recovery point folder exists, throwing when the
     * mount fails or the folder is missing. It returns true when the point has neither an
     * encryption algorithm nor a password hash. Otherwise native code checks the supplied
     * password, against the session folder for ordinary points or against the stored hash for HBBU
     * points. The location is unmounted in every case for non-type-4 locations.
     */
    public boolean checkRecoveryPointPasswd(BackupLocationInfo backupLocation, String machine, RecoveryPoint point) throws ServiceException {
        String newLocation = ServiceUtils.getMountPointPath(backupLocation);
        try {
            int ret = mountBackupLocation(backupLocation, newLocation);
            logger.debug("newLocation=" + newLocation);
            if (ret != 0) {
                throw new ServiceException(FlashServiceErrorCode.Common_CantConnectSessionLocation);
            }
            String recoveryPointFolder = newLocation;
            if (machine == null) {
                recoveryPointFolder += File.separator + point.getName();
            } else {
                recoveryPointFolder += File.separator + machine + File.separator + point.getName();
            }

            if (!new File(recoveryPointFolder).exists()) {
                throw new ServiceException(FlashServiceErrorCode.Common_Error_Session_NO_Exist);
            }
            if (point == null) {
                return true;
            }
            if ((point.getEncryptAlgoName() == null || point.getEncryptAlgoName().isEmpty())
                    && (point.getEncryptionPasswordHash() == null || point.getEncryptionPasswordHash().isEmpty())) {
                return true;
            }
            if (point.getHbbuPath() == null) {
                String sessionPath = null;
                if (machine == null) {
                    sessionPath = newLocation + File.separator + point.getName();
                } else {
                    sessionPath = newLocation + File.separator + machine + File.separator + point.getName();
                }
                return this.getNativeFacade().checkRecoveryPointPasswd(sessionPath, point.getEncryptionPassword(), false);
            } else {
                return this.getNativeFacade().checkRecoveryPointPasswd(point.getEncryptionPasswordHash(), point.getEncryptionPassword(),
                        true);
            }
        } finally {
            if (newLocation != null && !newLocation.isEmpty()
                    && backupLocation.getType() != 4) {
                umountLocation(newLocation);
            }
        }
    }

    /**
     * Force-lazy unmount (umount -fl) through native command execution. The mount directory is
     * deleted only when the command returns 0, and every failure is logged, not thrown.
     */
    public void umountLocation(String location) {
        String umount = "umount -fl " + location;
        try {
            int ret = getNativeFacade().executeCommand(umount, true);
            if (0 == ret) {
                boolean flag = new File(location).delete();
                if (!flag) {
                    logger.error("failed to delete temp directory: " + location);
                }
            } else {
                logger.error("failed to umount: " + location);
            }
        } catch (Exception e) {
            logger.error("failed to umount: " + location);
            logger.error(e);
        }
    }

    public List<DataStore> getDataStore(VirtualizationServer server) throws ServiceException {
        try {
            return getNativeFacade().getDataStores(server);
        } catch (ServiceException e) {
            throw e;
        }
    }

    /**
     * Creates the IP folder if needed and writes "ip=<ip>" to <uuid>.ip. Returns 0, or -1 when the
     * write throws an IOException.
     */
    public int saveIPToFile(String uuid, String ip) {
        String path = getIPFileFolder();
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        String fileName = path + File.separator + uuid + IP_FILE_SUFFIX;
        try {
            Util.saveFile(fileName, "ip=" + ip);
            return 0;
        } catch (IOException e) {
            logger.error(e);
        }
        return -1;
    }

    public String getIPFileFolder() {
        return ServiceContext.getInstance().getDataFolder() + File.separator + IP_FOLDER_NAME;
    }

    /**
     * Check order: a non-null script, an installed restore utility, target counts, the backup
     * location, the recovery point password, then ConfigurationService's own checks. Types 24 and
     * 28 need at least one VM target; types 21, 23 and 27 need exactly one restore target. The
     * password check mounts and unmounts the location.
     */
    public void validateRestoreScript(RestoreScript script) throws ServiceException {
        if (script == null) {
            logger.error("RestoreScript is null! ");
            throw new ServiceException(FlashServiceErrorCode.Common_NullParameter);
        }
        if (!ServiceUtils.isRestoreUtilInstalled()) {
            logger.error("Restore util is not installed");
            throw new ServiceException(FlashServiceErrorCode.RESTORE_RESTORE_UTILITY_NOT_INSTALLED);
        }

        logger.debug("submit restore script: " + script.getJobName());
        if ((script.getRestoreType() == 24 || script.getRestoreType() == 28)
                && script.getVmRestoreTargetList().size() == 0) {
            logger.error("VmRestoreTargetList is null! ");
            throw new ServiceException(FlashServiceErrorCode.Common_NullParameter);

        }
        if (script.getRestoreType() == 23 || script.getRestoreType() == 21
                || script.getRestoreType() == 27) {
            if (script.getRestoreTargetList().size() == 0) {
                logger.error("RestoreTargetList is null! ");
                throw new ServiceException(FlashServiceErrorCode.Common_NullParameter);
            }

            if (script.getRestoreTargetList().size() > 1) {
                logger.error("The size of RestoreTargetList exceeds 1! ");
                throw new ServiceException(FlashServiceErrorCode.Common_NullParameter);
            }
        }
        boolean validate = BackupLocationManageService.getInstance().validateBackupLocationInfo(script.getBackupLocationInfo());
        if (!validate) {
            logger.error("fail to validate BackupLocation!");
            throw new ServiceException(FlashServiceErrorCode.Browser_PathNotFound);
        }
        boolean check = checkRecoveryPointPasswd(script.getBackupLocationInfo(), script.getMachine(), script.getRecoveryPoint());
        if (!check) {
            logger.error("fail to check RecoveryPointPasswd!");
            throw new ServiceException(FlashServiceErrorCode.Common_InvalidPassword);
        }
        ConfigurationService.getInstance().validateRestoreScript(script);
    }

    /**
     * An address containing ":" is treated as a MAC address and sets useMac; any other address is
     * treated as an IP address. Either form throws when invalid. A non-empty host name must pass
     * Linux host-name validation before ConfigurationService runs its own checks.
     */
    public RestoreTarget validateRestoreTarget(RestoreTarget target) throws ServiceException {
        String address = target.getAddress();
        if (address.contains(":")) {
            target.setUseMac(true);
            if (!ServiceUtils.validateMacAddress(address)) {
                throw AxisFault.fromAxisFault("Provide a valid MAC or IP address.", FlashServiceErrorCode.Common_ErrorOccursInService);
            }
        } else {
            target.setUseMac(false);
            if (!ServiceUtils.validateIPAddress(address)) {
                throw AxisFault.fromAxisFault("Provide a valid MAC or IP address.", FlashServiceErrorCode.Common_ErrorOccursInService);
            }
        }
        if (!StringUtil.isEmptyOrNull(target.getNetwork_hostName()) && !ServiceUtils.validateLinuxHostName(target.getNetwork_hostName())) {
            throw AxisFault.fromAxisFault("Provide a valid host name.", FlashServiceErrorCode.Common_ErrorOccursInService);
        }
        ConfigurationService.getInstance().validateRestoreTarget(target);
        return target;
    }

    /**
     * Clones a stored type 21 template for a new target. The target is encrypted, the template ID
     * and UUID are cleared before saving, and the start time's run-now flag is set. The job is
     * named "BMR - " plus the lower-cased host name, so the target must carry a host name.
     */
    public void addRestoreTargetIntoBMRJob(String templateName, RestoreTarget target, boolean runNow) throws Exception {
        RestoreConfiguration jobScript = ConfigurationService.getInstance().getRestoreJobScriptByJobName(templateName);
        if (jobScript.getJobType() != 21) {
            logger.error(templateName + "'s type is not RESTORE_BMR! ");
            throw new ServiceException(FlashServiceErrorCode.Common_NullParameter);

        }

        EncryptionService.getInstance().encryptRestoreTarget(target);

        jobScript.setTemplateID(null);
        jobScript.setUuid(null);
        jobScript.setTargetServer(target.getAddress());
        jobScript.setTargetServerUser(target.getUserName());
        jobScript.setTargetServerPwd(target.getPassword());
        jobScript.setRestoreTarget(target);
        jobScript.getStartTime().setRunNow(runNow);
        jobScript.setJobName("BMR - " + target.getNetwork_hostName().toLowerCase());
        submitRestoreJob(jobScript);

    }

    /**
     * Loads the named configuration from the job queue and runs it locally through restore.
     */
    public void runJobByName(String jobName, String nodeName) throws Exception {
        RestoreConfiguration jobScript = new JobQueueDAO().getRestoreConfigurationByJobName(jobName);
        restore(jobScript);
    }

    /**
     * Loads a configuration by UUID and passes it through
     * EncryptionService.filterRestoreConfiguration before returning it.
     */
    public RestoreConfiguration getRestoreConfiguration(String jobUUID) throws ServiceException {
        RestoreConfiguration config = ConfigurationService.getInstance().getRestoreJobScriptByUUID(jobUUID);
        EncryptionService.getInstance().filterRestoreConfiguration(config);
        return config;
    }

    public RestoreConfiguration getRestoreConfigurationByLocation(String backupLocation, String targetName) throws ServiceException {
        RestoreConfiguration config = ConfigurationService.getInstance().getRestoreConfigurationByLocation(backupLocation, targetName);
        return config;
    }

    /**
     * Fetches a restore configuration from this server or from another one. With no server info
     * but a source UUID, the server and the job UUID come from the decrypted source configuration.
     * A remote server is reached with validated credentials and asked for the job as a local one.
     * When the password is a single newline and a source UUID is given, the source configuration's
     * stored password is used instead.
     */
    public RestoreConfiguration getRestoreConfigurationByUUID(ServerInfo serverInfo, String jobUUID, String sourceUUID) throws ServiceException {
        if (serverInfo == null && sourceUUID != null) {
            RestoreConfiguration config = ConfigurationService.getInstance().getRestoreJobScriptByUUID(sourceUUID);
            EncryptionService.getInstance().decryptRestoreConfiguration(config);
            serverInfo = config.getLinuxD2DServer();
            jobUUID = config.getAttachedRestoreJobUUID();
        }
        if (serverInfo.isLocal()) {
            return getRestoreConfiguration(jobUUID);
        } else {
            if (sourceUUID != null && "\n".equals(serverInfo.getPassword())) {
                RestoreConfiguration config = ConfigurationService.getInstance().getRestoreJobScriptByUUID(sourceUUID);
                EncryptionService.getInstance().decryptRestoreConfiguration(config);
                serverInfo.setPassword(config.getLinuxD2DServer().getPassword());
            }
            ILinuximagingService service = D2DServerService.getInstance().getILinuximagingService(serverInfo);
            if (service == null) {
                throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Cannot_Connect);
            }
            String key = service.validateUser(serverInfo.getUser(), serverInfo.getPassword());
            if (key == null) {
                throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Wrong_Credential);
            }
            ServerInfo server = new ServerInfo();
            server.setLocal(true);
            return service.getRestoreConfigurationByUUID(server, jobUUID, null);
        }
    }

    /**
     * Encrypts the configuration in place and stores it. An encryption failure is logged, and the
     * configuration is then stored as it stands.
     */
    public void updateRestoreConfiguration(RestoreConfiguration config) {
        try {
            EncryptionService.getInstance().encryptRestoreConfiguration(config);
        } catch (ServiceException e) {
            logger.error("Failed to encrypt restore configuration", e);
        }
        JobScriptDAO dao = new JobScriptDAO();
        dao.updateJobScript(config);
    }

    /**
     * Records the source host in the job script when one is given, then sends control code 2 to
     * the job. Any throwable is rethrown as generateInternalErrorAxisFault's result.
     */
    public int startMigrateData(String sourceHost, String uuid) throws ServiceException {
        try {
            if (!StringUtil.isEmptyOrNull(sourceHost)) {
                writeIpToJS(uuid, sourceHost);
            }
            return getNativeFacade().controlJob(uuid, 2);
        } catch (Throwable e) {
            throw generateInternalErrorAxisFault(e);
        }
    }

    /**
     * Reads the job's .js file as a map, sets sourcehost, and writes the whole map back to the
     * same file.
     */
    private void writeIpToJS(String uuid, String ip) {
        String jsFile = ServiceContext.getInstance().getJobQueueFolder() + File.separator + uuid + ".js";
        Map<String, String> js = CommonUtil.loadFileAsMap(jsFile);
        js.put("sourcehost", ip);
        ServiceUtils.writeMapToFile(js, jsFile);
    }

    /**
     * Source side of a migration. For type 24, the VM is rebooted into the live CD; its address
     * comes from the cloud instance for AWS types, or from polling the .ip file otherwise; then
     * the migration lock file is created and the address returned. A failed reboot returns null.
     * Other types cancel the job, create the lock file when the cancel succeeds, and return null.
     * A missing UUID or configuration throws, and a decryption failure returns null.
     */
    public String prepareForMigration(String instantBmrOrVMJobUUID) throws ServiceException {
        if (StringUtil.isEmptyOrNull(instantBmrOrVMJobUUID)) {
            throw new ServiceException(FlashServiceErrorCode.Common_NullParameter);
        }
        RestoreConfiguration config = ConfigurationService.getInstance().getRestoreJobScriptByUUID(instantBmrOrVMJobUUID);
        if (config == null) {
            throw new ServiceException(FlashServiceErrorCode.RESTORE_MIGRATION_SOURCE_JOB_NOT_EXIST);
        }
        try {
            config = EncryptionService.getInstance().decryptRestoreConfiguration(config);
        } catch (ServiceException e) {
            logger.error("Failed to decrypt restore configuration", e);
            return null;
        }
        if (config.getJobType() == 24) {
            int ret = rebootVirtualMachineForMigration(config);
            String sourceHost = null;
            if (ret == 0) {
                VirtualizationServerType serverType = VirtualizationServerType.parse(config.getVmRestoreTarget().getServerInfo().getServerType());
                if (VirtualizationServerType.AWS == serverType || VirtualizationServerType.AWS_CHINA == serverType) {
                    sourceHost = getIPOnCloud(config);
                } else {
                    sourceHost = this.getIPForMigration(instantBmrOrVMJobUUID);
                }
                if (sourceHost == null) {
                    throw new ServiceException(FlashServiceErrorCode.RESTORE_MIGRATION_CAN_NOT_GET_IP);
                }
                logger.info("Get vm ip " + sourceHost);
                this.addLockFileForMigration(instantBmrOrVMJobUUID);
            } else {
                logger.error("Failed to prepare migration. ret = " + ret);
            }
            return sourceHost;

        } else {
            int ret = CommonService.getInstance().cancelJob(instantBmrOrVMJobUUID);
            if (ret != 0) {
                logger.error("Failed to cancel instant bmr job " + instantBmrOrVMJobUUID);
            } else {
                this.addLockFileForMigration(instantBmrOrVMJobUUID);
            }
            return null;
        }
    }

    /**
     * Creates the migration lock file under the job's folder when it is not already there.
     */
    private boolean addLockFileForMigration(String instantBmrOrVMJobUUID) {
        File file = new File(ServiceContext.getInstance().getJobFolder() + File.separator + instantBmrOrVMJobUUID + File.separator + JOB_MIGRATION_START_FILE_NAME);
        if (!file.exists()) {
            try {
                return file.createNewFile();
            } catch (IOException e) {
                logger.error("Failed to create lockFile for migration.", e);
                return true;
            }
        }
        return true;
    }

    public void notifyMigrationFinish(String instantBmrOrVMJobUUID) {
        removeLockFileForMigration(instantBmrOrVMJobUUID);
    }

    /**
     * For a local attached source job, its lock file is removed directly. A remote source is told
     * through its service, and connection errors are only logged.
     */
    public void notifyMigration(RestoreConfiguration restoreJobScript) {
        if (restoreJobScript.getLinuxD2DServer().isLocal()) {
            notifyMigrationFinish(restoreJobScript.getAttachedRestoreJobUUID());
        } else {
            try {
                ILinuximagingService service = this.getService(restoreJobScript,
                        com.ca.arcserve.linuximaging.util.CommonUtil.TIME_OUT_VALUE);
                service.notifyMigrationFinish(restoreJobScript.getAttachedRestoreJobUUID());
            } catch (ServiceException e) {
                logger.error("Failed to notifyMigration", e);
            }
        }

    }

    /**
     * Deletes the migration lock file if present; true when it was absent or deleted.
     */
    private boolean removeLockFileForMigration(String instantBmrOrVMJobUUID) {
        File file = new File(ServiceContext.getInstance().getJobFolder() + File.separator + instantBmrOrVMJobUUID + File.separator + JOB_MIGRATION_START_FILE_NAME);
        if (file.exists()) {
            return file.delete();
        }
        return true;
    }

    /**
     * A job counts as migrating exactly while its lock file exists.
     */
    public boolean isMigrating(String instantBmrOrVMJobUUID) {
        File file = new File(ServiceContext.getInstance().getJobFolder() + File.separator + instantBmrOrVMJobUUID + File.separator + JOB_MIGRATION_START_FILE_NAME);
        return file.exists();
    }

    /**
     * Target side of a migration. A local source is prepared directly; a remote one over a
     * connection with the 10-minute timeout. For a remote server in the cloud, this job's public
     * key file, when present, is installed there first, and the returned user is saved to
     * <uuid>.user in this job's folder. A non-empty source host is then recorded in the job
     * script.
     */
    public void prepareMigration(String uuid) throws ServiceException {
        RestoreConfiguration restoreJobScript = ConfigurationService.getInstance().getRestoreJobScriptByUUID(uuid);
        String sourceHost = null;
        if (restoreJobScript.getLinuxD2DServer().isLocal()) {
            sourceHost = this.prepareForMigration(restoreJobScript.getAttachedRestoreJobUUID());
        } else {
            EncryptionService.getInstance().decryptRestoreConfiguration(restoreJobScript);
            ILinuximagingService service = this.getService(restoreJobScript, TIMEOUT_FOR_MIGRATION);
            VersionInfo versionInfo = service.getVersionInfo();
            if (versionInfo.isInCloud()) {
                SshKeyInfo keyInfo = getSshKey(uuid);
                if (keyInfo != null) {
                    String user = service.configureSshKey(uuid, restoreJobScript.getAttachedRestoreJobUUID(), keyInfo, CONFIG_SSH_KEY_OPERATION_ADD);
                    if (user != null) {
                        String userFile = ServiceContext.getInstance().getJobFolder() + File.separator + uuid + File.separator + uuid + ".user";
                        try {
                            Util.saveFile(userFile, user);
                        } catch (IOException e) {
                            logger.error("Failed to write user file for job " + uuid);
                        }
                    } else {
                        logger.error("Failed to get ssh user.");
                    }
                }
            }
            sourceHost = service.prepareMigration(restoreJobScript.getAttachedRestoreJobUUID());
        }
        if (!StringUtil.isEmptyOrNull(sourceHost)) {
            writeIpToJS(uuid, sourceHost);
        }
    }

    /**
     * Reads <job folder>/<uuid>/<uuid>.pub as the ssh key. A missing or unreadable file, or a null
     * read, yields null.
     */
    private SshKeyInfo getSshKey(String jobUUID) {
        String keyFile = ServiceContext.getInstance().getJobFolder() + File.separator + jobUUID + File.separator + jobUUID + ".pub";
        if (new File(keyFile).exists()) {
            try {
                String key = CommonUtil.readFileAsString(keyFile);
                if (key == null) {
                    return null;
                }
                SshKeyInfo keyInfo = new SshKeyInfo();
                keyInfo.setSshKey(key);
                return keyInfo;
            } catch (Exception e) {
                logger.error("Failed to get ssh key.", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Stores the key as <migration UUID>.pub in the instant VM job's folder, creating the folder
     * when needed, and runs d2dconfig.sh add with both UUIDs. On exit code 0 it returns the
     * contents of <migration UUID>.user from that folder; otherwise it returns null. Any exception
     * also returns null.
     */
    public String configureSshKey(String migrationJobUUID, String ivmJobUUID, SshKeyInfo keyInfo, int operation) {
        String configCmd = ServiceContext.getInstance().getHomePath() + File.separator + "sbin" + File.separator + D2D_CONFIG_CMD;
        String[] cmd = new String[4];
        cmd[0] = configCmd;
        cmd[1] = "add";
        cmd[2] = migrationJobUUID;
        cmd[3] = ivmJobUUID;
        try {
            String jobFolder = ServiceContext.getInstance().getJobFolder() + File.separator + ivmJobUUID;
            if (!new File(jobFolder).exists()) {
                if (!new File(jobFolder).mkdirs()) {
                    logger.error("Failed to create folder " + jobFolder);
                }
            }
            String keyFile = jobFolder + File.separator + migrationJobUUID + ".pub";
            Util.saveFile(keyFile, keyInfo.getSshKey());
            int ret = getNativeFacade().executeCommand(cmd, true);
            if (ret != 0) {
                logger.error("Failed to add ssh key ret " + ret);
                return null;
            } else {
                String userFile = jobFolder + File.separator + migrationJobUUID + ".user";
                String user = CommonUtil.readFileAsString(userFile);
                return user;
            }
        } catch (Exception e) {
            logger.error("Failed to configure ssh key for migration.", e);
            return null;
        }

    }

    /**
     * Connects to the configuration's Linux server with the given timeout and validates its stored
     * user. Throws separate codes for no connection and for bad credentials.
     */
    private ILinuximagingService getService(RestoreConfiguration restoreJobScript, int timeout) throws ServiceException {
        ILinuximagingService service = D2DServerService.getInstance().getILinuximagingService(restoreJobScript.getLinuxD2DServer().getProtocol(),
                restoreJobScript.getLinuxD2DServer().getName(), restoreJobScript.getLinuxD2DServer().getPort(), timeout);
        if (service == null) {
            throw new ServiceException(FlashServiceErrorCode.RESTORE_MIGRATION_CAN_NOT_CONNECT_REMOTE_SERVER);
        }
        String key = service.validateUser(restoreJobScript.getLinuxD2DServer().getUser(), restoreJobScript.getLinuxD2DServer().getPassword());
        if (key == null) {
            throw new ServiceException(FlashServiceErrorCode.RESTORE_MIGRATION_INVALID_CREDENTIAL_REMOTE_SERVER);
        }
        return service;
    }

    /**
     * Sends control code 4 to a running job, waits for the job to finish, then prepares the VM on
     * the cloud or on the hypervisor. Returns 0 on success and -1 otherwise.
     */
    public int rebootVirtualMachineForMigration(RestoreConfiguration config) throws ServiceException {
        String jobUUID = config.getUuid();
        if (getNativeFacade().isJobRunning(jobUUID)) {
            try {
                getNativeFacade().controlJob(jobUUID, 4);
            } catch (Exception e) {
                logger.error("Failed to cancel job.", e);
            }
        }
        CommonService.getInstance().waitForJobFinished(jobUUID);

        VirtualizationServerType serverType = VirtualizationServerType.parse(config.getVmRestoreTarget().getServerInfo().getServerType());
        int ret = 0;
        if (VirtualizationServerType.AWS == serverType || VirtualizationServerType.AWS_CHINA == serverType) {
            ret = prepareMigrationOnCloud(config);
        } else {
            ret = prepareMigrationOnHypervisor(config);
        }
        return ret;

    }

    /**
     * Requires the VM to exist, then stops it, switches its boot device to CD, mounts this job's
     * live CD ISO from the VM's data store, and starts it. Each step overwrites ret, so only
     * startVM's result decides between 0 and -1. Hypervisor errors become VM_REBOOT_FAILED, or
     * RESTORE_VM_INVALID_HYPERVISOR for ERROR_INVALID_HOST.
     */
    private int prepareMigrationOnHypervisor(RestoreConfiguration config) throws ServiceException {
        IHypervisor hypervisor = null;
        try {
            try {
                hypervisor = VirtualMachineService.getInstance().getHypervisor(config.getVmRestoreTarget().getServerInfo());
                boolean ret = false;
                ret = checkIfVMExist(hypervisor, config.getVmRestoreTarget().getVmSetting().getVmUUID());
                if (!ret) {
                    throw new ServiceException(FlashServiceErrorCode.RESTORE_MIGRATION_VM_NOT_EXIST);
                }

                ret = VirtualMachineService.getInstance().stopVM(hypervisor, config.getVmRestoreTarget().getServerInfo(), config.getVmRestoreTarget()
                        .getVmSetting().getVmUUID());
                ret = VirtualMachineService.getInstance().changeBootOrder(hypervisor, config.getVmRestoreTarget().getServerInfo(), config.getVmRestoreTarget().getVmSetting()
                        .getVmUUID(), BootDeviceType.CD);
                CDRomInfo cdRom = new CDRomInfo();
                cdRom.setFilename(VirtualMachineService.getInstance().getLiveCDName(config.getUuid()));
                cdRom.setStorage(config.getVmRestoreTarget().getVmSetting().getDsName());
                cdRom.setType(CDRom_Type.ISO);
                ret = VirtualMachineService.getInstance().changeCDRom(hypervisor, config.getVmRestoreTarget().getServerInfo(),
                        config.getVmRestoreTarget().getVmSetting().getVmUUID(), cdRom);
                ret = VirtualMachineService.getInstance().startVM(hypervisor, config.getVmRestoreTarget().getServerInfo(),
                        config.getVmRestoreTarget().getVmSetting().getVmUUID());
                return ret ? 0 : -1;// restart vm

            } catch (HypervisorException e) {
                logger.error("Failed to restart vm", e);
                if ("ERROR_INVALID_HOST".equals(e.getErrorCode())) {
                    throw new ServiceException(FlashServiceErrorCode.RESTORE_VM_INVALID_HYPERVISOR);
                }
                throw new ServiceException(FlashServiceErrorCode.VM_REBOOT_FAILED);
            }
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * A null VM info and any HypervisorException both count as the VM not existing.
     */
    private boolean checkIfVMExist(IHypervisor hypervisor, String vmUUID) {
        VirtualMachineInfo vmInfo;
        try {
            vmInfo = hypervisor.getVirtualMachineInfo(vmUUID);
            return vmInfo != null;
        } catch (HypervisorException e) {
            logger.error("Failed to get vm info.", e);
            return false;
        }
    }

    /**
     * Boots a cloud instance from a live CD volume. The root volume counts as a live CD when its
     * snapshot ID equals the server's live CD snapshot and its name equals this VM's live CD
     * volume name; the instance is then only started, and only if stopped. Otherwise the instance
     * is stopped if needed, and the original root volume is tagged and detached. A new live CD
     * volume is created in the instance's availability zone and attached at the root device name,
     * and the original volume is reattached with no device name. Only the final start decides the
     * result.
     */
    private int prepareMigrationOnCloud(RestoreConfiguration config) throws ServiceException {
        VirtualMachineRestoreTarget target = config.getVmRestoreTarget();
        VirtualizationServer server = target.getServerInfo();
        String vmId = config.getVmRestoreTarget().getVmSetting().getVmUUID();
        CloudInstance cloudInstance = CloudService.getInstance().getCloudInstance(server, vmId);
        logger.info("Start to prepare migration on cloud.");
        if (cloudInstance != null) {
            boolean ret = false;
            String rootDeviceName = cloudInstance.getRootDeviceName();
            String rootDeviceId = null;
            boolean rootDeviceIsLiveCD = false;
            String liveCDSnapshotId = CloudService.getInstance().getLiveCDSnapshotId(server);
            for (CloudBlockDeviceMapping blockDevice : cloudInstance.getBlockMapping()) {
                if (blockDevice.getDeviceName().equalsIgnoreCase(rootDeviceName)) {
                    rootDeviceId = blockDevice.getVolumeId();
                    if (liveCDSnapshotId.equals(blockDevice.getSnapshotId())
                            && CloudService.getInstance().getLiveCDVolumeName(vmId).equals(blockDevice.getName())) {
                        rootDeviceIsLiveCD = true;
                    }
                    break;
                }
            }
            logger.info("Instance current state : " + cloudInstance.getState());
            if (rootDeviceIsLiveCD) {
                logger.info("The root device is already live cd, no need to create new live cd volume.");
                if (cloudInstance.getState() == CloudInstanceState.Stopped) {
                    logger.info("instance is stopped. Start it");
                    ret = CloudService.getInstance().startVM(server, vmId);
                } else {
                    ret = true;
                }
            } else {
                logger.info("Current instance root device name is " + rootDeviceName + " root device id is " + rootDeviceId);
                if (cloudInstance.getState() != CloudInstanceState.Stopped) {
                    logger.info("Instance is not stopped. Stop it.");
                    ret = CloudService.getInstance().stopVM(server, vmId);
                } else {
                    logger.info("Instance is stopped. No need to stop it.");
                }

                ret = CloudService.getInstance().createTag(server, rootDeviceId, CLOUD_ROOT_VOLUME_TAG_NAME, "1");
                ret = CloudService.getInstance().detachVolume(server, vmId, rootDeviceId, rootDeviceName);
                logger.info("Detach original root device finished. ret = " + ret);
                String liveCDVolumeId = CloudService.getInstance().createLiveCDDisk(server, vmId, cloudInstance.getAvailabilityZone());
                logger.info("Newly created live cd volume id is " + liveCDVolumeId);
                ret = CloudService.getInstance().attachVolume(server, vmId, liveCDVolumeId, rootDeviceName);
                logger.info("Attach live cd volume finished. ret = " + ret);
                ret = CloudService.getInstance().attachVolume(server, vmId, rootDeviceId, null);
                logger.info("Attach original root volume finished. ret = " + ret);

                if (cloudInstance.getSecurityGroups() != null) {
                    CloudSecurityGroupRule rule = new CloudSecurityGroupRule();
                    rule.setFromPort(8016);
                    rule.setToPort(8016);
                    rule.setProtocol("tcp");
                    rule.setIp("0.0.0.0/0");
                    String sgName = CloudService.getInstance().getSgName(vmId);
                    ret = CloudService.getInstance().addSecurityPolicyRule(server, sgName, rule);
                    logger.info("Add rule to security group " + sgName);
                }
                ret = CloudService.getInstance().startVM(server, vmId);
                logger.info("start vm ret " + ret);
            }

            logger.info("finish prepare migration on cloud. ret " + ret);
            return ret ? 0 : -1;
        } else {
            logger.error("The instance does not exist. instance id " + vmId);
            throw new ServiceException(FlashServiceErrorCode.RESTORE_MIGRATION_VM_NOT_EXIST);
        }
    }

    /**
     * Polls the .ip file once per second until an address appears or 120 seconds have passed, and
     * returns null on timeout. An interrupt is logged and polling continues.
     */
    public String getIPForMigration(String jobUUID) {
        String ip = null;
        long start = System.currentTimeMillis();
        while (true) {
            long current = System.currentTimeMillis();
            long time = current - start;
            ip = getIPFromFile(jobUUID);
            if (ip != null || time >= (120 * 1000)) {
                break;
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    logger.error(e);
                }
            }
        }

        return ip;
    }

    /**
     * Returns the ip key of <uuid>.ip and deletes the file after a non-empty read, so each written
     * address is read once. A missing folder, a missing file or an empty map returns null.
     */
    private String getIPFromFile(String jobUUID) {
        String ipFolder = getIPFileFolder();
        File file = new File(ipFolder);
        if (!file.exists()) {
            return null;
        }

        String fileName = ipFolder + File.separator + jobUUID + IP_FILE_SUFFIX;
        file = new File(fileName);
        if (!file.exists()) {
            return null;
        }
        Map<String, String> fileMap = CommonUtil.loadFileAsMap(fileName);
        if (fileMap.size() > 0) {
            file.delete();
            return fileMap.get(KEY_IP);
        }

        return null;
    }

    /**
     * Returns the first private IP address of the job's cloud instance.
     */
    private String getIPOnCloud(RestoreConfiguration config) {
        CloudInstance instance = CloudService.getInstance().getCloudInstance(config.getVmRestoreTarget().getServerInfo(),
                config.getVmRestoreTarget().getVmSetting().getVmUUID());
        return instance.getPrivateIpAddress().get(0);
    }

    /**
     * Mounting wrapper for the session reader. Throws cant-connect when the mount fails and
     * unmounts afterwards for non-type-4 locations.
     */
    public RecoveryPoint getRecoveryPointFromSession(BackupLocationInfo backupLocation, RecoveryPoint recoveryPoint, String machine)
            throws ServiceException {
        String newLocation = ServiceUtils.getMountPointPath(backupLocation);
        int ret = mountBackupLocation(backupLocation, newLocation);
        if (ret != 0) {
            throw new ServiceException(FlashServiceErrorCode.Common_CantConnectSessionLocation);
        }
        try {
            return getRecoveryPointFromSession(backupLocation, newLocation, recoveryPoint, machine);
        } finally {
            if (backupLocation.getType() != 4) {
                umountLocation(newLocation);
            }
        }
    }

    /**
     * Loads full details of one recovery point from an already mounted location; a missing machine
     * folder throws. A machine name with "@" is resolved to its HBBU folder and read through
     * XmlDao. Other points are read through JasonDAO and throw when no data comes back; disk
     * items, OS data, cloud data and the assured-recovery result are then added. Both paths keep
     * the caller's point name.
     */
    public RecoveryPoint getRecoveryPointFromSession(BackupLocationInfo backupLocation, String newLocation, RecoveryPoint recoveryPoint, String machine)
            throws ServiceException {
        String machineFolder = newLocation;
        String recoveryPointFolder = newLocation;
        if (machine == null) {
            recoveryPointFolder += File.separator + recoveryPoint.getName();
        } else {
            machineFolder += File.separator + machine;
            recoveryPointFolder += File.separator + machine + File.separator + recoveryPoint.getName();
        }
        if (!new File(machineFolder).exists()) {
            throw new ServiceException(FlashServiceErrorCode.Common_SomeOfFold_HaveBeenMissed);
        }
        XmlDao xmlDao = new XmlDao();
        if (machine != null && machine.contains("@")) {
            machine = xmlDao.findHbbuPathbyMachine(machine, newLocation);
            RecoveryPoint rp = xmlDao.getRecoveryPointFromSessionForHBBU(recoveryPointFolder, machine);
            rp.setName(recoveryPoint.getName());
            return rp;
        } else {
            logger.debug("recovery point folder is: " + recoveryPointFolder);
            JasonDAO dao = new JasonDAO(recoveryPointFolder);
            RecoveryPoint rp = dao.getRecoveryPointFromSession();
            if (rp == null) {
                throw new ServiceException(FlashServiceErrorCode.Common_RecoveryInfo_IsNot_available);
            } else {
                rp.setName(recoveryPoint.getName());
                rp.setItems(getDiskInfo(newLocation, machine, recoveryPoint));
                loadOsInformation(rp, machineFolder);
                loadCloudInformation(rp, machineFolder);
                xmlDao.loadAssuredRecoveryTestResult(machineFolder + File.separator + rp.getName(), rp);
                return rp;
            }
        }
    }

    /**
     * For a known job, rejects ESX-to-ESX jobs without auto recovery. It then sends control code
     * 16 when type is 0, and 8 for any other type.
     */
    public int controlAutoRestoreData(String uuid, int type) throws ServiceException {
        RestoreConfiguration restoreJobScript = ConfigurationService.getInstance().getRestoreJobScriptByUUID(uuid);
        if (restoreJobScript != null) {
            boolean esxToEsxWithoutAutoRecovery = VirtualMachineService.getInstance().isEsxToEsxWithoutAutoRecovery(restoreJobScript);
            if (esxToEsxWithoutAutoRecovery) {
                throw new ServiceException(FlashServiceErrorCode.RESTORE_AUTO_RECOVERY_NOT_SUPPORT);
            }
        }
        int controlType = (type == 0 ? 16 : 8);
        try {
            return getNativeFacade().controlJob(uuid, controlType);
        } catch (Exception e) {
            throw generateInternalErrorAxisFault(e);
        }
    }

    /**
     * For restore job types, takes the configuration cached by restore and sends the
     * assured-recovery alert. Type 5 locations also notify the RPS, and job type 26 tells its
     * migration source to release its lock. A cache entry must exist for the job's UUID.
     */
    public void handleRestoreJobFinish(JobStatus jobStatus) {
        if (ServiceUtils.isRestoreJob(jobStatus.getJobType())) {
            RestoreConfiguration restoreConfig = (RestoreConfiguration) CommonService.getInstance().getJobFromCache(jobStatus.getUuid());
            SendArEmailService.getInstance().sendAssuredRecoveryAlert(restoreConfig, jobStatus);
            BackupLocationInfo location = restoreConfig.getBackupLocationInfo();
            if (location.getType() == 5) {
                SyncJobMonitor jobMonitor = new SyncJobMonitor();
                jobMonitor.setJobID(jobStatus.getJobID());
                jobMonitor.setNodeName(restoreConfig.getMachine());
                jobMonitor.setJobUUID(jobStatus.getUuid());
                jobMonitor.setDataStore(location.getDataStoreInfo());
                jobMonitor.setNodeUUID(restoreConfig.getMachineUUID());
                jobMonitor.setJobType(jobStatus.getJobType());
                try {
                    RpsService.getInstance().notifyRPSJobFinish(location, jobMonitor);
                } catch (ServiceException e) {
                    logger.error("Failed to notify rps server restore job finish.", e);
                }
            }
            if (jobStatus.getJobType() == 26) {
                notifyMigration(restoreConfig);
            }
        }
    }

    /**
     * Reads the address recorded in the job's server network file through JasonDAO.
     */
    public String getIpFromSvrnetworkaddr(String uuid) {
        JasonDAO machineInfo = new JasonDAO(ServiceUtils.getSvrNetworkAddrPath(uuid));
        return machineInfo.getIpFromSvrnetworkaddr();
    }

    /**
     * Returns the first adapter flagged as connected to the backup server, or the first adapter
     * when none is flagged. The network list must be non-empty.
     */
    public VirtualNetworkInfo getUsedToConnectToBackupServerAdapter(VirtualMachineSetting vmSetting) {
        List<VirtualNetworkInfo> networkList = vmSetting.getNetworkList();
        VirtualNetworkInfo virtualNetwork = networkList.get(0);
        for (VirtualNetworkInfo network : networkList) {
            if (network.isConnectedToLinuxBackupServer()) {
                virtualNetwork = network;
                break;
            }
        }
        return virtualNetwork;
    }

    /**
     * After an AR job with a non-zero session type finishes, its launch count is set to 1 if
     * unset, and a background thread waits 10 seconds before deciding whether to run it again.
     * Example with the default count of 7: counts 1 to 6 each trigger another run that raises the
     * count. At count 7 the chain stops and the count is reset to 0, so a chain has at most seven
     * runs.
     */
    public void runAssuredRecoveryJob(JobStatus jobStatus) {
        RestoreConfiguration config = ConfigurationService.getInstance().getRestoreJobScriptByUUID(jobStatus.getUuid());
        if (config != null) {
            if (config.getSessionType() != 0) {
                if (getARLaunchedTimes(config) == 0) {
                    getInstance().updateARLaunchedTimes(config, 1);
                }

                logger.info("Try to submit another assured recovery job after one is finshed.");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(10 * 1000);

                            if (checkArJob(config)) {
                                logger.info("Launch another ar.");
                                getInstance().updateARLaunchedTimes(config, getARLaunchedTimes(config) + 1);
                                restore(config);
                            } else {
                                logger.info("No need to launch another ar.");
                                getInstance().updateARLaunchedTimes(config, 0);
                            }

                        } catch (InterruptedException e) {
                            logger.warn("Assured recovery job runner was interrupted: ", e);
                        } catch (Exception e) {
                            logger.error("Failed to launch ar job again.", e);
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Another run is allowed only inside the schedule window and while the launch count is below
     * getARRecoveryPointCount.
     */
    private boolean checkArJob(RestoreConfiguration restore) {
        if (!canRun(restore)) {
            logger.info("Current job is not in time range of configuration, skip it.");
            return false;
        }
        int arRecoveryPointCount = getARRecoveryPointCount();
        int arLaunchedTimes = getARLaunchedTimes(restore);
        return arLaunchedTimes < arRecoveryPointCount;

    }

    /**
     * Runs the configuration only inside its schedule window. Any exception from restore is
     * logged.
     */
    public void prepareArJob(RestoreConfiguration restore) {
        try {
            if (!canRun(restore)) {
                logger.info("Current job is not in time range of configuration, skip it.");
                return;
            }
            restore(restore);
        } catch (Exception e) {
            logger.error("Failed to prepare assured recovery job", e);
        }
    }

    /**
     * Resolves the configuration from the backup location of the data-store UUID and the node name
     * with its UUID part removed, then runs it through prepareArJob. A missing location or
     * configuration is only logged.
     */
    public void prepareArJob(String rpsServerName, String dataStoreId, String nodeName) {
        String machine = com.ca.arcserve.linuximaging.util.CommonUtil.findMachineNameWithoutUUID(nodeName);
        BackupLocationDAO dao = new BackupLocationDAO();
        try {
            BackupLocationInfo info = dao.getBackupLocationByDSUUID(dataStoreId);
            if (info == null) {
                logger.info("run rps ar job location is null" + dataStoreId);
                return;
            }

            RestoreConfiguration restore = getRestoreConfigurationByLocation(info.getUuid(), machine);
            if (restore == null) {
                logger.info("run rps ar job restore is null" + info.getUuid() + machine);
                return;
            }
            this.prepareArJob(restore);
        } catch (Exception e) {
            logger.error("Failed to prepare assured recovery job", e);
        }
    }

    /**
     * Synchronized on this instance. Without a job UUID, the configuration is found by data store
     * and node; with one, it is loaded from the job queue. It runs with isForRps set and its own
     * ad-hoc script, and its UUID is returned. Returns null when nothing is found or any exception
     * occurs.
     */
    public synchronized String launchRpsArJob(String rpsServerName, String dataStoreId, String nodeName, String jobUUID) {
        String machine = com.ca.arcserve.linuximaging.util.CommonUtil.findMachineNameWithoutUUID(nodeName);
        try {
            RestoreConfiguration restore = null;
            BackupLocationDAO dao = new BackupLocationDAO();
            if (StringUtil.isEmptyOrNull(jobUUID)) {
                BackupLocationInfo info = dao.getBackupLocationByDSUUID(dataStoreId);
                if (info == null) {
                    logger.info("run rps ar job location is null" + dataStoreId);
                    return null;
                }
                restore = this.getRestoreConfigurationByLocation(info.getUuid(), machine);
            } else {
                restore = new JobQueueDAO().getRestoreConfigurationByUUID(jobUUID);
            }

            if (restore != null) {
                logger.info("run rps ar job" + restore.getUuid());
                this.restore(restore, true, restore.getAdHocArJobScript());
                return restore.getUuid();
            } else {
                logger.info(String.format("run rps ar job restore is null: [server=%s, datastore=%s, node=%s, template=%s]",
                        rpsServerName, dataStoreId, nodeName, jobUUID));
            }
        } catch (Exception e) {
            logger.error("Failed to launchRpsArJob", e);
        }
        return null;
    }

    /**
     * Splits the corrected share path at the last "/" and the last "@". Example:
     * "//srv/share/node1@h" gives location "//srv/share" and node "node1". Local paths are used as
     * the lookup key directly; others use the location's UUID. Returns 0 once the lookup completes
     * and 1 on any exception.
     */
    public int launchHbbuArJob(String destSharePath) {
        BackupLocationDAO dao = new BackupLocationDAO();
        try {
            destSharePath = ServiceUtils.getCorrectCifsSharePath(destSharePath);
            String path = destSharePath.substring(0, destSharePath.lastIndexOf("/"));
            String nodeName = destSharePath.substring(destSharePath.lastIndexOf("/") + 1, destSharePath.lastIndexOf("@"));
            BackupLocationInfo location = dao.getBackupLocationInfoByLocation(path);
            RestoreConfiguration restore = getRestoreConfigurationByLocation(ServiceUtils.isLocal(path) ? path : location.getUuid(), nodeName);
            if (restore != null) {
                this.prepareArJob(restore);
            }
            return 0;
        } catch (Exception e) {
            logger.error("Failed to launchRpsArJob", e);
        }
        return 1;
    }

    /**
     * Returns 0 when the server is not in the cloud or its stored key connects, 1 when the user or
     * private key file is missing or unreadable, and 2 when the ssh connection fails. Cloud status
     * comes from the local context, or from a remote server's version info. The remote password is
     * resolved as in getRestoreConfigurationByUUID.
     */
    public int querySshKeyInfoForCloudServer(ServerInfo serverInfo, String uuid) throws ServiceException {
        boolean isServerInCloud = false;
        if (serverInfo.isLocal()) {
            isServerInCloud = ServiceContext.getInstance().isInCloud();
        } else {
            if (uuid != null && "\n".equals(serverInfo.getPassword())) {
                RestoreConfiguration config = ConfigurationService.getInstance().getRestoreJobScriptByUUID(uuid);
                EncryptionService.getInstance().decryptRestoreConfiguration(config);
                serverInfo.setPassword(config.getLinuxD2DServer().getPassword());
            }
            ILinuximagingService service = D2DServerService.getInstance().getILinuximagingService(serverInfo);
            if (service == null) {
                throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Cannot_Connect);
            }
            String key = service.validateUser(serverInfo.getUser(), serverInfo.getPassword());
            if (key == null) {
                throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Wrong_Credential);
            }
            VersionInfo version = service.getVersionInfo();
            isServerInCloud = version.isInCloud();
        }

        if (isServerInCloud) {
            String keyUserFileName = new StringBuilder().
                    append(ServiceContext.getInstance().getConfigFolder()).append(File.separator).
                    append(serverInfo.getName()).append("-").append(USER_KEY_FILE_NAME).toString();
            File keyUserFile = new File(keyUserFileName);
            String keyFileName = new StringBuilder().
                    append(ServiceContext.getInstance().getConfigFolder()).append(File.separator).
                    append(serverInfo.getName()).append("-").append(SERVER_PRI_KEY_FILE_NAME).toString();
            File serverPriFile = new File(keyFileName);
            String keyPassFileName = new StringBuilder().
                    append(ServiceContext.getInstance().getConfigFolder()).append(File.separator).
                    append(serverInfo.getName()).append("-").append(KEY_PASS_FILE_NAME).toString();
            File keyPassFile = new File(keyPassFileName);
            if (!keyUserFile.exists() || !serverPriFile.exists()) {
                return 1;
            } else {
                String user;
                try {
                    user = CommonUtil.readFileAsString(keyUserFileName);
                } catch (Exception e) {
                    logger.error("Failed to read key user file.", e);
                    return 1;
                }
                String keyPass = null;
                if (keyPassFile.exists()) {
                    try {
                        keyPass = CommonUtil.readFileAsString(keyPassFileName);
                        keyPass = this.getNativeFacade().decrypt(keyPass);
                    } catch (Exception e) {
                        logger.error("Failed to read key pass file.", e);
                        return 1;
                    }
                }
                int ret = checkSshKey(serverInfo.getName(), user, keyFileName, keyPass);
                if (ret != 0) {
                    return 2;
                }
            }
        }
        return 0;
    }

    /**
     * Sets StrictHostKeyChecking to "no" through JSch's static config, loads the key, and opens
     * and closes an ssh session on port 22. Returns 0 on success and -1 on a JSchException.
     */
    private int checkSshKey(String targetServer, String user, String keyFile, String keyPass) {
        JSch.setConfig("StrictHostKeyChecking", "no");
        JSch jsch = new JSch();
        try {
            if (StringUtil.isEmptyOrNull(keyPass)) {
                jsch.addIdentity(keyFile);
            } else {
                jsch.addIdentity(keyFile, "passphrase");
            }
            Session session = jsch.getSession(user, targetServer, 22);
            UserInfo userInfo = new GetUserInfo(keyPass);
            session.setUserInfo(userInfo);
            session.connect();
            session.disconnect();
            return 0;
        } catch (JSchException e) {
            logger.error("Failed to check ssh key.", e);
            return -1;
        }
    }

    /**
     * Saves the private key first and checks it by connecting; on failure the key file is deleted
     * and 2 is returned. Otherwise the user is saved, along with the encrypted passphrase when it
     * is non-empty, and 0 is returned. Save errors are only logged.
     */
    public int uploadSshKeyForCloudServer(ServerInfo serverInfo, SshKeyInfo keyInfo) throws ServiceException {

        String userKeyFile = new StringBuilder().
                append(ServiceContext.getInstance().getConfigFolder()).append(File.separator).
                append(serverInfo.getName()).append("-").append(USER_KEY_FILE_NAME).toString();
        String serverPriFile = new StringBuilder().
                append(ServiceContext.getInstance().getConfigFolder()).append(File.separator).
                append(serverInfo.getName()).append("-").append(SERVER_PRI_KEY_FILE_NAME).toString();
        String keyPassFile = new StringBuilder().
                append(ServiceContext.getInstance().getConfigFolder()).append(File.separator).
                append(serverInfo.getName()).append("-").append(KEY_PASS_FILE_NAME).toString();
        try {
            Util.saveFile(serverPriFile, keyInfo.getSshKey());
        } catch (IOException e) {
            logger.error("Failed to save server pri key file." + e);
        }
        int ret = checkSshKey(serverInfo.getName(), keyInfo.getUsername(), serverPriFile, keyInfo.getKeyPass());
        if (ret != 0) {
            File file = new File(serverPriFile);
            if (!file.delete()) {
                logger.error("Failed to delete key file.");
            }
            return 2;
        }
        try {
            Util.saveFile(userKeyFile, keyInfo.getUsername());
        } catch (IOException e) {
            logger.error("Failed to save user key file." + e);
        }
        if (!StringUtil.isEmptyOrNull(keyInfo.getKeyPass())) {
            String keyPass = this.getNativeFacade().encrypt(keyInfo.getKeyPass());
            try {
                Util.saveFile(keyPassFile, keyPass);
            } catch (IOException e) {
                logger.error("Failed to save key pass file." + e);
            }
        }
        return 0;
    }

    /**
     * Validates the remote backup server by its auth key, then asks it to prepare the AR job for
     * the task UUID and node. A null service or a ServiceException is only logged.
     */
    public void notifyRemoteToPrepareArJob(ARTarget remote, String nodeName) {
        logger.info(String.format("Notify remote server[%s] to prepare ar job of node[%s] taskUUID[%s]",
                remote.getServerInfo().getName(), nodeName, remote.getArTaskUUID()));
        try {
            ILinuximagingService service = D2DServerService.getInstance().getILinuximagingService(remote.getServerInfo());
            if (service != null) {
                service.validateByKey(remote.getServerInfo().getAuthKey());
                service.prepareArJob4Remote(remote.getArTaskUUID(), nodeName);
            } else {
                logger.warn("Backup Server service is null");
            }
        } catch (ServiceException e) {
            logger.warn("Failed to notify remote server to prepare Ar job");
        }
    }

    /**
     * JSch UserInfo that supplies only the stored passphrase, returns a null password and answers
     * yes to every prompt, so host-key questions during checkSshKey are accepted.
     */
    private class GetUserInfo implements UserInfo {

        private String passphrase;

        public GetUserInfo(String passphrase) {
            this.passphrase = passphrase;
        }

        @Override
        public String getPassphrase() {
            return passphrase;
        }

        @Override
        public String getPassword() {
            return null;
        }

        @Override
        public boolean promptPassphrase(String message) {
            return true;
        }

        @Override
        public boolean promptPassword(String message) {
            return true;
        }

        @Override
        public boolean promptYesNo(String message) {
            return true;
        }

        @Override
        public void showMessage(String message) {

        }

    }

}
