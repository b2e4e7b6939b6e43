/*
 * Declares the backup server's SOAP contract, covering nodes, jobs and plans, recovery points and
 * browsing, peer servers, licences, virtual machines, migration and sync monitoring. Because it
 * extends ICentralLicenseService, checkCentralLicense is published here as well. JAX-WS makes each
 * method name an operation name and, with no @WebParam, sends parameters by position, so renaming
 * a parameter is harmless while renaming a method, reordering parameters or changing a type breaks
 * existing clients. An error code handed to AxisFault reaches the client as a SOAPFaultException
 * whose unqualified fault code is that code.
 */
package com.ca.arcserve.linuximaging.webservice;

import com.ca.arcserve.linuximaging.search.ARCserveSearchResult;
import com.ca.arcserve.linuximaging.search.VolInfo;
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
import java.util.Date;
import java.util.List;

import javax.jws.WebService;

/**
 * The SOAP service of the backup server: the operations LinuximagingServiceImpl publishes.
 * Generated from LinuximagingServiceImpl (its @Override methods, and the public ones without it
 * that check the session, which only a SOAP request has); clients reach it through
 * client.BaseWebServiceFactory.
 */
@WebService
public interface ILinuximagingService extends ICentralLicenseService {

	/**
	 * Takes a TargetMachineInfo, the same type that getTargetMachineList, getTargetMachineByName
	 * and getTargetMachinePagingList return.
	 */
	int addTargetMachine(TargetMachineInfo server);

	List<TargetMachineInfo> getTargetMachineList();

	TargetMachineInfo getTargetMachineByName(String name);

	/**
	 * force and firstCall are boxed Boolean, which JAX-WS maps to optional elements, so either may
	 * arrive as null, and unboxing a null one throws NullPointerException; deleteJob and
	 * deleteTargetMachineList take their Booleans the same way.
	 */
	int deleteTargetMachine(TargetMachineInfo server, Boolean force, Boolean firstCall);

	JobStatus[] getJobStatusList();

	/**
	 * Uses the same JobStatus type as getJobStatusList and getRunningJobStatusList, but wrapped in
	 * PagingResult and shaped by a PagingConfig and a JobStatusFilter, which the two array forms
	 * do not take.
	 */
	PagingResult<JobStatus> getJobStatusPagingList(PagingConfig config, JobStatusFilter filter);

	long captureServer(JobScript jobScript);

	/**
	 * Job history has its own JobPagingConfig and JobPagingResult rather than the generic
	 * PagingConfig and PagingResult, as logs do at getLogList, so a change to one pair leaves the
	 * others untouched.
	 */
	JobPagingResult getJobHistoryList(JobPagingConfig config, JobFilter filter);

	/**
	 * jobIDs is a primitive long array, so its elements can never be null, only the array itself.
	 */
	int deleteJobHistory(long[] jobIDs);

	int submitBackupJob(BackupScript script);

	JobStatus[] getRunningJobStatusList();

	long runJob(String uuid, int jobType);

	/**
	 * WSDL operations cannot be overloaded, so each lookup key gets its own method name: runJob
	 * takes uuid, runJobByName takes jobName and runJobByJobnameAndNodename takes both names. A
	 * new variant needs a new name.
	 */
	long runJobByName(String jobName, int jobType);

	int deleteJob(String uuid, Boolean skipRemoveDriver);

	int deleteJobByJobName(String jobName);

	/**
	 * A BackupMachine as XmlDao builds it carries a machine type, a point count, a size, and first
	 * and last point dates, and a type 1 machine has a null name; getBackupMachineList returns the
	 * same type, paged.
	 */
	List<BackupMachine> getMachineList(BackupLocationInfo backupLocation);

	/**
	 * startDate and endDate travel as xs:dateTime, the usual JAXB mapping of java.util.Date, so
	 * what arrives is the instant rather than either side's wall-clock time.
	 */
	List<RecoveryPoint> getRecoveryPointList(BackupLocationInfo backupLocation, String machine, Date startDate, Date endDate);

	/**
	 * A RecoveryPointItem as XmlDao.parseXmlToPointItem fills it holds a disk's name, its size in
	 * bytes and its bus type. That method yields null rather than an empty list when DiskInfo.xml
	 * is missing or unreadable.
	 */
	List<RecoveryPointItem> getDiskInfo(BackupLocationInfo backupLocation, String machine, RecoveryPoint recoveryPoint);

	int submitRestoreJob(RestoreScript script);

	List<TargetMachineInfo> getTargetMachineProtectedState(List<TargetMachineInfo> targetList);

	String[] deleteTargetMachineList(List<TargetMachineInfo> serverList, Boolean skipRemoveDriver, Boolean firstCall);

	int modifyTargetMachineList(List<TargetMachineInfo> machineInfoList);

	LogPagingResult getLogList(LogPagingConfig config, LogFilter filter);

	int cancelJob(String uuid);

	int cancelJobByJobName(String jobName);

	NodeConnectionInfo loginNode(String server, String user, String passwd, boolean forceManage);

	BackupConfiguration getBackupJobScriptByUUID(String uuid);

	BackupConfiguration getBackupJobScriptByJobName(String jobName);

	RestoreConfiguration getRestoreJobScriptByUUID(String uuid);

	/**
	 * ready is a primitive boolean, so unlike the Boolean flags of the delete operations it is a
	 * required element and always holds true or false.
	 */
	int holeJobScheule(JobScript script, boolean ready);

	List<String> getSupportedFSType();

	D2DTime getCurrentD2DTime();

	CatalogItem[] getCatalogItems(BackupLocationInfo sessionLocation, String machine, RecoveryPoint point, String catalogFilePath, long parentID, boolean includeFile, String scriptUUID);

	/**
	 * Takes the same location, machine, point, catalog path and parent ID as getCatalogItems, with
	 * start and size in place of includeFile; both also take the script UUID last.
	 */
	PagedCatalogItem getPagedCatalogItems(BackupLocationInfo sessionLocation, String machine, RecoveryPoint point, String catPath, long parentID, int start, int size, String scriptUUID);

	FileFolderItem getFileFolderWithCredentials(String path, String host, String user, String pwd, String scriptUUID);

	boolean createFolder(String parentPath, String subDir, String host, String user, String password, String scriptUUID);

	void removeMountPoint(String machine, RecoveryPoint point);

	boolean checkRecoveryPointPasswd(BackupLocationInfo backupLocation, String machine, RecoveryPoint point, String scriptUUID);

	List<DataStore> getDataStore(VirtualizationServer server);

	/**
	 * getSearchResult and getNextPage are the only operations that declare a checked exception;
	 * getNextPage takes just a page number, so its parameters name no search of their own.
	 */
	ARCserveSearchResult getSearchResult(String fileName, String path, String machine, int pageSize, int pages, boolean bIncludeSub) throws Exception;

	List<VolInfo> getSearchVolList(String server);

	ARCserveSearchResult getNextPage(int pageNum) throws Exception;

	ARCserveSearchResult getFileVersion(String fileName, String path);

	SearchResult getFileFolderBySearch(BackupLocationInfo sessionLocation, String machine, RecoveryPoint point, String catalogFilePath, long parentID, SearchCondition searchCondition);

	int startSearch(BackupLocationInfo sessionLocation, String machine, RecoveryPoint point, String catalogFilePath, long parentID, SearchCondition searchCondition, String scriptUUID);

	/**
	 * Takes the same arguments as startSearch except scriptUUID; getFileFolderBySearch shares that
	 * same list.
	 */
	int stopSearch(BackupLocationInfo sessionLocation, String machine, RecoveryPoint point, String catalogFilePath, long parentID, SearchCondition searchCondition);

	List<String> getScripts(int type);

	boolean validateBackupLocation(BackupLocationInfo backupLocationInfo);

	PagingResult<TargetMachineInfo> getTargetMachinePagingList(PagingConfig config, TargetMachineFilter filter);

	int addNodeByDiscovery(NodeDiscoverySettings nodeDiscoverySettings);

	Dashboard getDashboardInformation();

	NodeDiscoverySettings getNodeDiscoverySettings();

	JobSummary getJobSummaryInformation(JobSummaryFilter filter);

	String validateUser(String username, String pwd);

	D2DServerRegistrationResponse registerD2DServer(D2DServerRegistrationInfo d2dServerRegistrationInfo);

	int authD2DServer(String serverUUID, String authKey);

	int updateSelfInfoToRemoteD2DServer(D2DServerRegistrationInfo d2dServerRegistrationInfo);

	int updateSelfInfoToCenterD2DServer(D2DServerRegistrationInfo d2dServerRegistrationInfo);

	ServerInfo addD2DServer(ServerInfo serverInfo, boolean isForce);

	ServerInfo modifyD2DServer(ServerInfo serverInfo, boolean isForce);

	int deleteD2DServer(int id, boolean isForce);

	List<ServerInfo> getD2DServerInfoList();

	int unRegisterD2DServer(D2DServerRegistrationInfo d2dServerRegistrationInfo);

	int addBackupLocation(BackupLocationInfo backupLocationInfo);

	int updateBackupLocation(BackupLocationInfo backupLocationInfo);

	int deleteBackupLocation(String uuid);

	/**
	 * Backup locations come back paged from getBackupLocationList and unpaged from
	 * getAllBackupLocation, while deleteBackupLocation takes only a UUID string.
	 */
	PagingResult<BackupLocationInfo> getBackupLocationList(PagingConfig config);

	List<BackupLocationInfo> getAllBackupLocation();

	int validateByKey(String key);

	List<JobScript> getJobScriptList();

	int addBackupTargetIntoJobScript(List<BackupTarget> list, JobScript script);

	VersionInfo getVersionInfo();

	ServerCapability getServerCapability();

	List<LicenseStatusInformation> getComponentStatusList();

	int addLicenseKey(String key);

	LicenseStatusInformation unBindLicenses(String componentid, List<LicensedMachine> machines);

	int releaseLicensedMachine(String authKey, LicensedMachine machine);

	/**
	 * componentid is the same String parameter that unBindLicenses takes.
	 */
	PagingResult<LicensedMachine> getLicensedMachinePagingList(PagingConfig config, String componentid);

	PagingResult<BackupMachine> getBackupMachineList(BackupLocationInfo backupLocation, PagingConfig config);

	int addRestoreTargetIntoBMRJob(String templateName, RestoreTarget target, boolean runNow);

	List<VirtualMachineSetting> getVmList(VirtualizationServer vmServer, String nameFilter, String uuid, String t1UUID);

	List<VirtualizationServer> getVmTie1List(VirtualizationServer vmServer);

	/**
	 * isSrcPVM, osType and diskList all travel as plain strings, so the WSDL checks none of their
	 * formats; the caller and the implementation must agree on them.
	 */
	void verifyVirtualMachine(VirtualizationServer vmServer, VirtualMachineSetting vmSetting, String isSrcPVM, String osType, String diskList);

	int runJobByJobnameAndNodename(String jobName, String nodeName, int jobType);

	int runJobByPlanIdAndNodename(int planId, String nodeName, int jobType);

	int savePlan(BackupScript script);

	int saveAssureRecoveryTask(ARTaskScript script);

	int deletePlan(int planId);

	int deleteJobForNodes(int planId, String[] nodes);

	/**
	 * Returns an int array rather than a single status, and takes the nodes as an array of
	 * TargetMachineInfo alongside the registration info.
	 */
	int[] unRegisterNodeInfo(D2DServerRegistrationInfo d2dServerRegistrationInfo, TargetMachineInfo[] nodes);

	/**
	 * Shares server (here nodeName), user, passwd and forceManage with loginNode, and adds the
	 * registration info and writeRegFile; both booleans are primitive and so required.
	 */
	NodeConnectionInfo validateNode(D2DServerRegistrationInfo d2dServerRegistrationInfo, String nodeName, String user,
			String passwd, boolean forceManage, boolean writeRegFile);

	int resyncD2DServer2Edge(String edgeUuid);

	BackupConfiguration getBackupJobScriptByNodeName(String nodeName);

	D2DServerInfo getD2DServerInfo();

	/**
	 * Takes the same List<BackupTarget> as addBackupTargetIntoJobScript, but with a BackupScript
	 * where that operation takes a JobScript.
	 */
	int addSourceNodesToBackupPlan(List<BackupTarget> list, BackupScript script);

	boolean isManagedByOtherServer(String uuid);

	void validateRegistrationInfo(D2DServerRegistrationInfo d2dServerRegistrationInfo);

	int releaseD2DRegistrationInfo();

	int enablePlan(int planId, String uuid , boolean isEnable);

	ExportJobResult exportJobs(String[] jobList, String filePath);

	/**
	 * exportJobs and importJobs both answer with ExportJobResult, and both name their file by a
	 * path string rather than carrying its contents in the message.
	 */
	ExportJobResult importJobs(String filePath);

	List<NodeBackupInfo> getNodeBackupInfo(List<String> nodeList);

	int submitPhysicalStandbyJob(PhysicalStandByJobScript job);

	PhysicalStandByJobScript getPhysicalStandbyJob(String jobUUID);

	long runJobForRps(String jobArg);

	List<DataStoreInfo> findRpsDataStoreByServerInfo(ServerInfo serverInfo);

	int startMigrateData(String sourceHost, String uuid);

	RestoreConfiguration getRestoreJobScriptByNodeName(String nodeName);

	boolean validateRpsServer(ServerInfo serverInfo);

	List<RestoreConfiguration> getRestoreJobList(ServerInfo serverInfo, String uuid);

	RestoreConfiguration getRestoreConfigurationByUUID(ServerInfo serverInfo, String jobUUID, String sourceJobUUID);

	int rebootVirtualMachineForMigration(String jobUUID);

	String getIPForMigration(String jobUUID);

	RecoveryPoint getRecoveryPointFromSession(BackupLocationInfo backupLocation, RecoveryPoint recoveryPoint, String machine);

	/**
	 * powerOnVM, powerOffVM, rebootVirtualMachineForMigration and getIPForMigration all key the
	 * virtual machine by a job UUID, not by a machine name.
	 */
	int powerOnVM(String jobUUID);

	int powerOffVM(String jobUUID);

	List<VmStatus> getVMStatus(List<String> jobUUIDList);

	/**
	 * Takes the same RestoreScript as submitRestoreJob and submitAssuredRecoveryJob, and like the
	 * latter returns a String where submitRestoreJob returns an int.
	 */
	String submitInstantVMJob(RestoreScript script);

	String submitAssuredRecoveryJob(RestoreScript script);

	boolean iscompletedMountRP(BackupLocationInfo sessionLocation, String machine, RecoveryPoint point, String scriptUUID);

	int controlAutoRestoreData(String uuid, int type);

	int deleteInstantVMJob(String jobUUID);

	List<JobStatus> getInstantVMJobList(String jobUUID);

	int collectLogs(LinuxDiagInfoCollectorConfiguration collectionConfiguration);

	int cancelJobForRps(String uuid, int reason);

	String getIpFromSvrnetworkaddr(String uuid);

	/**
	 * registerEntitlementDetails, validateRegistrationDetails and cancelRegistration each take the
	 * whole Registration and return a String, while getRegistrationDetails takes no argument and
	 * returns a Registration.
	 */
	String registerEntitlementDetails(Registration registration);

	String validateRegistrationDetails(Registration registration);

	String cancelRegistration(Registration registration);

	Registration getRegistrationDetails();

	String getNotifications();

	String prepareMigration(String instantBmrOrVMJobUUID);

	void notifyMigrationFinish(String instantBmrOrVMJobUUID);

	boolean validateSharePointUserName(String userName, String uuid);

	String login(LoginInfo loginInfo);

	String launchRpsArJob(String rpsServerName, String dataStoreId, String nodeName, String jobUUID);

	int launchHbbuArJob(String destSharePath);

	List<SyncJobMonitor> getSyncJobMonitorList();

	/**
	 * getSyncJobHistoryList and getSyncActivityLogList share one SyncRequest type, while
	 * getSyncJobMonitor looks up a single monitor by job UUID.
	 */
	List<SyncJobHistory> getSyncJobHistoryList(SyncRequest syncRequest);

	List<SyncActivityLog> getSyncActivityLogList(SyncRequest syncRequest);

	int querySshKeyInfoForCloudServer(ServerInfo serverInfo, String uuid);

	int uploadSshKeyForCloudServer(ServerInfo serverInfo, SshKeyInfo keyInfo);

	int deleteARTask(int planId);

	/**
	 * Where deleteJobForNodes takes a String array of nodes, this takes a List<String> plus
	 * taskUUID; both map to a repeated string element on the wire.
	 */
	int deleteARJobForNodes(int planId, String taskUUID, List<String> nodes);

	int runArJobWithDate(int planId, String taskUUID, Date date);

	/**
	 * operation is a bare int, and migrationJobUUID and ivmJobUUID are separate strings; nothing
	 * in the contract names the allowed operation values.
	 */
	String configureSshKey(String migrationJobUUID, String ivmJobUUID, SshKeyInfo keyInfo, int operation);

	/**
	 * Takes the same server, data store and node strings as launchRpsArJob, without its job UUID;
	 * prepareArJob4Remote takes a task UUID and a node name instead.
	 */
	void prepareArJob(String rpsServerName, String dataStoreId, String nodeName);

	SyncJobMonitor getSyncJobMonitor(String jobUUID);

	int configureNodeInfo(List<NodeConfiguration> nodeConfigurations);

	List<LicensedMachine> queryLicense();

	/**
	 * ml and rl use the LicensedMachine and LicenseResult types that checkCentralLicense takes and
	 * returns, and queryLicense returns the LicensedMachine list type of ml.
	 */
	void updateLicenseResult(List<LicensedMachine> ml, List<LicenseResult> rl);

	long runJobWithParameter(JobParameter parameter);

	int launchAdHocAssuredRecoveryJob(ARTaskScript script);

	void prepareArJob4Remote(String taskUUID, String nodeName);

	/**
	 * registerArProxy and unRegisterArProxy take the same ARTarget and backupTemplateId pair.
	 */
	int registerArProxy(ARTarget proxy, String backupTemplateId);

	int unRegisterArProxy(ARTarget proxy, String backupTemplateId);
}
