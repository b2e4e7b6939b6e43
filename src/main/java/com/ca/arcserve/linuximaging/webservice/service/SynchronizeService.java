/*
 * Uploads this server's activity logs and job history, and reports its running jobs, to the
 * managing server over web services; jobs that back up to a recovery point server are also
 * reported to that server. start() launches two daemon threads. One polls running jobs about every
 * 3 seconds and reports them. The other uploads unsynchronized log and history rows in batches of
 * up to 100, waking when sync_interval elapses or when notifyJobHistorySyncThread is called. Rows
 * are read through the DAOs, converted into Sync* beans by numeric mapping tables and sent; after
 * an accepted batch, the DAO's sync flag is set to the last sent record ID. The same singleton
 * also exposes plan status, redeploy, job import, data sync and diagnostic log collection.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcflash.listener.service.event.FlashEvent;
import com.ca.arcflash.listener.service.event.JobEvent;
import com.ca.arcflash.listener.service.event.JobEventArg;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.rps.webservice.job.LinuxJobMonitor;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcserve.linuximaging.util.CommonUtil;
import com.ca.arcserve.linuximaging.util.StringUtil;
import com.ca.arcserve.linuximaging.webservice.DAO.ActivityLogDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JobHistoryDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JobQueueDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.TargetMachineDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.bean.D2DServer;
import com.ca.arcserve.linuximaging.webservice.FlashServiceErrorCode;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.ExportJobResult;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.LinuxDiagInfoCollectorConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.jobhistory.JobHistory;
import com.ca.arcserve.linuximaging.webservice.data.log.ActivityLog;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncActivityLog;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncData;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncDataResult;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncJobHistory;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncJobMonitor;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncRequest;
import com.ca.arcserve.linuximaging.webservice.edge.EdgeWebServiceFactory;
import com.ca.arcserve.linuximaging.webservice.edge.IEdgeService4LinuxD2D;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;
import com.ca.arcserve.linuximaging.webservice.util.WebServiceMessages;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

public class SynchronizeService extends BaseService {
	/**
	 * Wait times in milliseconds for the log and history thread; reportJobMonitor picks the short
	 * one while jobs are running and the long one when none are.
	 */
	public static final int INTERVAL_MAX = 300000; // 5min
	public static final int INTERVAL_MIN = 5000; // 5s
	/**
	 * Batch sizes passed to getNotSynchronizedData, so each upload call sends at most 100 rows of
	 * each kind.
	 */
	public static final int SYNC_LIMIT_LOG = 100;
	public static final int SYNC_LIMIT_HISTORY = 100;
	/**
	 * Stamped on every SyncActivityLog and SyncJobHistory this class builds.
	 */
	public static final int PRODUCT_TYPE = 5;
	// encryption type
	public static long ENCRYPTION_UNKNOWN = 0;
	public static long ENCRYPTION_AES_128BIT = 1;
	public static long ENCRYPTION_AES_192BIT = 2;
	public static long ENCRYPTION_AES_256BIT = 3;
	/**
	 * Levels returned by convertToCompression; local level 2 becomes COMPRESSIONMAX, i.e. 9.
	 */
	public static final int COMPRESSIONNONE = 0;
	public static final int COMPRESSIONSTANDARD = 1;
	public static final int COMPRESSIONMAX = 9;

	/**
	 * Created eagerly during class initialization; the constructor calls CommonService, so that
	 * service must already be usable when this class first loads.
	 */
	private static SynchronizeService service = new SynchronizeService();

	public static SynchronizeService getInstance() {
		return service;
	}

	/**
	 * Only the synchronized startSyncJobHistoryAndActivityLogIfNeed sets and clears this flag;
	 * isAlive exposes it.
	 */
	private boolean alive = false;
	/**
	 * Written by reportJobMonitor on the report thread and read by the sync thread each time it
	 * starts a wait, so a change takes effect after the current wait ends.
	 */
	private long sync_interval = INTERVAL_MAX;
	/**
	 * Monitor the sync thread waits on; notifyJobHistorySyncThread notifies it to end the wait
	 * early.
	 */
	private Object synclock = new Object();

	private SynchronizeService() {
		// The version string is copied onto every converted log and history record.
		version = CommonService.getInstance().getVersion();
	}

	public boolean isAlive() {
		return alive;
	}

	private String version;

	/**
	 * Kept so shutdown can interrupt the threads; they stay null until start has run.
	 */
	private Thread reportJobmonitorThread;
	private Thread synchronzeLogAndJobHistoryThread;

	/**
	 * Synchronized, so the sync thread, the report thread (through reportJobMonitor) and
	 * ReSyncServiceThread never upload at the same time. Nothing runs unless the local server's
	 * job info sync method is 0.
	 */
	public synchronized void startSyncJobHistoryAndActivityLogIfNeed() {
		// alive is true while a sync run is in progress

		if (!needReport()) {
			return;
		}
		alive = true;
		try {
			// Queries the DAOs before opening any connection, so an idle server never contacts the
			// managing server.
			boolean flag = checkIfNeedSync();
			if (flag == false) {
				logger.debug("No data needs to be synchronized.");
				return;
			}

			// Null means this server has no managing server UUID. A failed validation throws
			// ServiceException instead; the catch below logs it.
			IEdgeService4LinuxD2D sync = getLinuxD2DSynchronizer();
			if (sync == null) {
				logger.debug("no sync server. so stop sync");
				return;
			}

			// Each round uploads one batch of each kind, and a kind drops out once its call
			// returns false, either because nothing is left or because the upload failed. Example:
			// 250 pending logs and 30 histories. Round 1 sends 100 logs and 30 histories. Round 2
			// sends 100 logs, and history returns false. Round 3 sends 50 logs, and round 4 ends
			// the loop.
			boolean log = true;
			boolean history = true;
			while (log || history) {
				if (log)
					log = synchronizeActivityLog(sync);
				if (history)
					history = synchronizeJobHistory(sync);
			}
		} catch (Exception e) {
			logger.error("startSyncIfNeed occur exception: ", e);
		} finally {
			// Runs on every exit path, including the early returns above and any exception.
			alive = false;
		}
	}

	/**
	 * check if there is new log or job history record need to be synchronized.
	 */
	private boolean checkIfNeedSync() {
		// The lists are built only to test for emptiness; a pending record of either kind is
		// enough to start a sync.
		ActivityLogDAO dao_log = new ActivityLogDAO();

		List<ActivityLog> logList = dao_log.getNotSynchronizedData(SYNC_LIMIT_LOG);
		if (null != logList && logList.size() > 0)
			return true;

		JobHistoryDAO dao_history = new JobHistoryDAO();
		List<JobHistory> historyList = dao_history.getNotSynchronizedData(SYNC_LIMIT_HISTORY);
		if (null != historyList && historyList.size() > 0)
			return true;

		return false;
	}

	/**
	 * Returns null when the local server has no managing server UUID. Otherwise it builds a client
	 * from the rewritten WSDL and asks the managing server to validate this server's UUID. A
	 * non-zero answer becomes a not-managed error. Connection errors are turned into
	 * ServiceException codes.
	 */
	public IEdgeService4LinuxD2D getLinuxD2DSynchronizer() throws ServiceException {
		D2DServer localServer = D2DServerService.getInstance().getLocalD2DServer();
		try {
			if (StringUtil.isEmptyOrNull(localServer.getManagedServerUUID())) {
				return null;
			}
			logger.debug(localServer.getServerName() + " is managed by server: " + localServer.getManagedServerName());

			String wsdl = getSyncServerWSDL(localServer.getManagedServerWSDL());
			IEdgeService4LinuxD2D client = (IEdgeService4LinuxD2D) EdgeWebServiceFactory.getEdgeService(wsdl,
					IEdgeService4LinuxD2D.class);

			// Zero is the only answer accepted; any other value means the managing server does not
			// recognise this UUID.
			int result = client.validateLinuxD2DByUUID(localServer.getManagedServerUUID());
			if (result != 0) {
				logger.error("failed to validate linux d2d by uuid: " + localServer.getManagedServerUUID());
				ServiceException e = new ServiceException(
						FlashServiceErrorCode.D2D_Server_Management_Not_Manage_By_UDP,
						localServer.getManagedServerName());
				throw e;
			}

			return client;
		} catch (MalformedURLException e) {
			logger.error("Failed to connect to oolong MalformedURLException");
			ServiceException svcException = new ServiceException(
					FlashServiceErrorCode.Sync_Data_UDP_Cannot_Connect);
			throw svcException;
		} catch (SOAPFaultException e) {
			logger.error("Failed to connect to oolong SOAPFaultException");
			ServiceException svcException = new ServiceException(
					FlashServiceErrorCode.D2D_Server_Management_Not_Manage_By_UDP, localServer.getManagedServerName());
			throw svcException;
		} catch (WebServiceException e) {
			logger.error("Failed to connect to oolong WebServiceException");
			ServiceException svcException = new ServiceException(
					FlashServiceErrorCode.Sync_Data_UDP_Cannot_Connect);
			throw svcException;
		}
	}
	
	/**
	 * Credential-based variant used by synchronizeDataToUDP. It validates a user name and password
	 * instead of a stored UUID. A null reply means the credentials were rejected. Any other reply
	 * is the UUID, which is written into the caller's serverInfo as a side effect.
	 */
	public IEdgeService4LinuxD2D getLinuxD2DSynchronizerByUser(ServerInfo serverInfo) throws ServiceException{
		try{
			logger.debug("connect to server: " + serverInfo.getName());
			
			String wsdl = ServiceUtils.getUDPServerWSDL(serverInfo);
			
			IEdgeService4LinuxD2D client = (IEdgeService4LinuxD2D) EdgeWebServiceFactory
					.getEdgeService(wsdl, IEdgeService4LinuxD2D.class);

			String result = client.validateLinuxD2DByUser(
					serverInfo.getUser(), serverInfo.getPassword());
			if (result == null) {
				logger.error("failed to validate linux d2d by user: "
						+ serverInfo.getName());
				ServiceException e = new ServiceException(
						FlashServiceErrorCode.Sync_Data_UDP_Wrong_Credential);
				throw e;
			}
			
			//set the uuid
			serverInfo.setUuid(result);

			return client;
		}catch (MalformedURLException e) {
			logger.error(e);
			ServiceException svcException = new ServiceException(
					FlashServiceErrorCode.Sync_Data_UDP_Cannot_Connect);
			throw svcException;
		} catch (SOAPFaultException e) {
			logger.error("Failed to connection to oolong", e);
			ServiceException svcException = new ServiceException(
					FlashServiceErrorCode.Sync_Data_UDP_Cannot_Connect);
			throw svcException;
		} catch (WebServiceException e) {
			logger.error("Failed to connect to oolong", e);
			ServiceException svcException = new ServiceException(
					FlashServiceErrorCode.Sync_Data_UDP_Cannot_Connect);
			throw svcException;
		}
	}

	// replace edgeservice to edgeservice4d2dlinux
	private String getSyncServerWSDL(String managedServerWSDL) {
		// String.replace substitutes every occurrence, turning the managing server's general
		// endpoint URL into its Linux-specific endpoint.
		return managedServerWSDL.replace("EdgeServiceImpl", "EdgeService4LinuxD2DImpl");
	}

	/**
	 * Returns true only when a non-empty batch was sent and the reply was 0, which tells the
	 * caller's loop to try another batch.
	 */
	public boolean synchronizeActivityLog(IEdgeService4LinuxD2D sync) {
		// we should set synchronized flag to database
		if (sync == null)
			return false;

		logger.debug("start to synchronize activity log.");
		ActivityLogDAO dao = new ActivityLogDAO();

		List<SyncActivityLog> syncLogs = getSyncActivityLogList();
		if (null == syncLogs || syncLogs.size() == 0)
			return false;

		int result = sync.synchronizeActivityLog(syncLogs);

		logger.info("Synchronize " + syncLogs.size() + " activity logs return: " + result);

		if (result == 0) {
			// synchronized successfully. save the sync flag into db.
			dao.setSynchronizeFlag(syncLogs.get(syncLogs.size() - 1).getRecordID());
		} else {
			logger.error("failed to synchronize activity log. result is " + result);
			return false;
		}

		return true;
	}

	/**
	 * Returns null when nothing is pending; otherwise it converts the rows and fills in their plan
	 * IDs through JobQueueDAO.
	 */
	private List<SyncActivityLog> getSyncActivityLogList() {
		ActivityLogDAO dao = new ActivityLogDAO();

		List<ActivityLog> list = dao.getNotSynchronizedData(SYNC_LIMIT_LOG);
		if (null == list || list.size() == 0)
			logger.debug("no activity log need to be synchronized.");
		else {
			List<SyncActivityLog> syncLogs = convertSyncActivityLogList(list);
			JobQueueDAO queue = new JobQueueDAO();
			queue.loadPlanID4Log(syncLogs);
			return syncLogs;
		}

		return null;
	}

	/**
	 * Each record's position is passed on so that convertSyncActivityLog can spread out timestamps
	 * that share the same second.
	 */
	private List<SyncActivityLog> convertSyncActivityLogList(List<ActivityLog> list) {
		if (null == list || list.size() == 0)
			return new ArrayList<SyncActivityLog>();

		List<SyncActivityLog> result = new ArrayList<SyncActivityLog>(list.size());
		TargetMachineDAO dao = new TargetMachineDAO();
		for (int i = 0; i < list.size(); i++) {
			ActivityLog log = list.get(i);
			SyncActivityLog slog = convertSyncActivityLog(log, i, dao);
			result.add(slog);
		}

		return result;
	}

	private SyncActivityLog convertSyncActivityLog(ActivityLog log, int index, TargetMachineDAO dao) {
		if (null == log)
			return null;

		SyncActivityLog result = new SyncActivityLog();
		// The DAO's record ID is narrowed to int for the sync bean.
		result.setRecordID((int) log.getRecordID());
		result.setVersion(version);
		result.setProductType(PRODUCT_TYPE);
		result.setJobId(log.getJobID());
		// Log time is stored in seconds; it is converted to milliseconds plus 10 ms per position
		// in the batch, keeping same-second entries ordered. Example: three logs at 1000 s become
		// 1000000, 1000010 and 1000020 ms. The UTC and local fields get the same value.
		result.setLogUtcTime(log.getTime() * 1000L + index * 10);// no UTC time
		result.setLogLocalTime(log.getTime() * 1000L + index * 10);
		result.setSeverity(convertType2Severity((int)log.getType()));
		// Local type 24 maps to 80, and activity logs send that as 60 instead.
		int jobType = convert2JobType(log.getJobType());
		if (jobType == 80) {
			jobType = 60;
		}
		result.setJobType(jobType);
		result.setServerUuid(ServiceContext.getInstance().getLocalServer().getUuid());
		result.setMessageText(log.getMessage());
		result.setJobUuid(log.getJobUUID());
		// The target UUID defaults to the source machine. For backup jobs it is replaced by the
		// UUID of the target machine looked up by name, when one is found. The host is the target
		// name for backups; for other jobs it is the source name passed through
		// findMachineNameWithoutUUID.
		result.setTargetUUID(log.getSourceMachineUUID());
		if (ServiceUtils.isBackupJob(log.getJobType())) {
			TargetMachineInfo targetMachineInfo = dao.getTargetMachineByName(log.getTargetName());
			if (targetMachineInfo != null) {
				result.setTargetUUID(targetMachineInfo.getUUID());
			}
			result.setTargetHost(log.getTargetName());
		} else {
			result.setTargetHost( CommonUtil.findMachineNameWithoutUUID(log.getSourceMachineName()) );
		}

		return result;
	}

	// maps the local activity log type to the console severity
	private int convertType2Severity(int type) {
		switch (type) {
		case 1:
			return 1;
		case 2:
			return 4;
		case 3:
			return 2;
		default:
			return 1;
		}
	}

	/**
	 * The reply is read as bits. Bit 2 only logs a session report failure; bit 1 decides success.
	 * Example: a reply of 2 logs an error but still advances the mark and returns true. A reply of
	 * 3 returns false and leaves the mark unchanged.
	 */
	public boolean synchronizeJobHistory(IEdgeService4LinuxD2D sync) {
		// we should set synchronized flag to database
		if (sync == null)
			return false;

		logger.debug("start to synchronize job history.");
		JobHistoryDAO dao = new JobHistoryDAO();

		List<SyncJobHistory> syncHistorys = getSyncJobHistoryList();
		if (null == syncHistorys || syncHistorys.size() == 0)
			return false;

		int result = sync.synchronizeJobHistory(syncHistorys);

		logger.info("Synchronize " + syncHistorys.size() + " job historys return: " + result);

		if ((result & 2) != 0)
			logger.error("failed to synchronize Session report. result is " + result);

		if ((result & 1) == 0) {
			// synchronized successfully. save the sync flag into db.
			dao.setSynchronizeFlag(syncHistorys.get(syncHistorys.size() - 1).getRecordID());
		} else {
			logger.error("failed to synchronize activity log. result is " + result);
			return false;
		}

		return true;
	}

	/**
	 * Mirrors getSyncActivityLogList: returns null when nothing is pending, otherwise converted
	 * rows with plan IDs loaded from the job queue.
	 */
	private List<SyncJobHistory> getSyncJobHistoryList() {
		JobHistoryDAO dao = new JobHistoryDAO();

		List<JobHistory> list = dao.getNotSynchronizedData(SYNC_LIMIT_HISTORY);
		if (null == list || list.size() == 0)
			logger.debug("no job history need to be synchronized.");
		else {
			List<SyncJobHistory> syncHistorys = convertSyncJobHistoryList(list);
			JobQueueDAO queue = new JobQueueDAO();
			queue.loadPlanID4History(syncHistorys);
			return syncHistorys;
		}

		return null;
	}

	/**
	 * Rows of local job type 24 are dropped, so the result can be shorter than the input. If every
	 * row is dropped it is empty, and synchronizeJobHistory then sends nothing.
	 */
	private List<SyncJobHistory> convertSyncJobHistoryList(List<JobHistory> list) {
		if (null == list || list.size() == 0)
			return new ArrayList<SyncJobHistory>();

		List<SyncJobHistory> result = new ArrayList<SyncJobHistory>();
		TargetMachineDAO dao = new TargetMachineDAO();
		for (JobHistory status : list) {
			if (status.getJobType() == 24) {
				continue;
			}
			SyncJobHistory slog = convertSyncJobHistory(status, dao);
			result.add(slog);
		}

		return result;
	}

	/**
	 * Times are converted from seconds to milliseconds, with the same value used for local and
	 * UTC. Sizes are converted from KB to bytes. The encrypted flag is 1 whenever an algorithm
	 * name is present. BMR flag, recovery point type, session ID and VM type get fixed defaults.
	 */
	private SyncJobHistory convertSyncJobHistory(JobHistory status, TargetMachineDAO dao) {
		if (null == status)
			return null;

		SyncJobHistory result = new SyncJobHistory();
		result.setRecordID(status.getRecordID());
		result.setVersion(version);
		result.setProductType(PRODUCT_TYPE);
		result.setJobId(status.getJobID());
		result.setJobType(convert2JobType(status.getJobType()));
		result.setJobMethod(convert2JobMethod(status.getJobType()));
		result.setJobStatus(convert2JobStatus(status.getStatus()));
		result.setJobLocalStartDate(status.getExecuteTime() * 1000L);// no UTC
																	// time
		result.setJobUTCStartDate(status.getExecuteTime() * 1000L);// no UTC time
		result.setJobLocalEndDate(status.getFinishTime() * 1000L); // no UTC time
		result.setJobUTCEndDate(status.getFinishTime() * 1000L);// no UTC time
		result.setServerUuid(ServiceContext.getInstance().getLocalServer().getUuid());
		result.setJobUuid(status.getUuid());
		result.setBackupDestination(status.getBackupLocation());

		result.setProtectedDataSize(status.getProtectedData() * 1024L); // from
																		// KB
																		// to
																		// Byte
		result.setRawDataSize(status.getProcessedData() * 1024L);
		// Same KB-to-bytes scaling as above; for example, 2048 KB written is sent as 2097152
		// bytes.
		result.setBackupedDataSize(status.getWriteData() * 1024L);
		result.setSessionEncrypted(StringUtil.isEmptyOrNull(status.getEncryptAlgoName()) ? 0 : 1);
		result.setBmrFlag(0);
		result.setRecoveryPointType(0);
		result.setSessionId(null);
		result.setVmType(-1);
		result.setRpsHostname(status.getRpsHostname());
		result.setRpsUUID(status.getRpsUUID());
		result.setDatastoreName(status.getDatastoreName());
		result.setDatastoreUUID(status.getDatastoreUUID());
		result.setTargetUUID(status.getSourceMachineUUID());
		if (ServiceUtils.isBackupJob(status.getJobType())) {
			TargetMachineInfo targetMachineInfo = dao.getTargetMachineByName(status.getTargetName());
			if (targetMachineInfo != null) {
				result.setTargetUUID(targetMachineInfo.getUUID());
			}
			result.setTargetHost(status.getTargetName());
		} else {
			result.setTargetHost(CommonUtil.findMachineNameWithoutUUID(status.getSourceMachineName()));
		}
		result.setSessionGUID(status.getSessionGUID());
		result.setSessionOpt(covertOptionToString(status.getSessionOpt()));
		return result;
	}

	/**
	 * Codes 1 to 4 map to Add, Update, Delete and DeleteAll; null or any other code gives null.
	 */
	private String covertOptionToString(Integer opt) {
		if (opt == null)
			return null;

		String ret = null;
		switch (opt) {
		case 1:
			ret = "Add";
			break;

		case 2:
			ret = "Update";
			break;

		case 3:
			ret = "Delete";
			break;

		case 4:
			ret = "DeleteAll";
			break;

		default:
			ret = null;
		}

		return ret;
	}

	// maps the local job type to the console job type
	public int convert2JobType(int jobType) {
		switch (jobType) {
		case 1:
		case 3:
		case 4:
		case 5:
			return 0;
		case 2:
		case 22:
		case 23:
			return 1;
		case 21:
		case 26:
			return 42;
		case 24:
			return 80;
		case 27:
			return 27;
		case 28:
			return 28;
		case 60:
			return 60;
		case 61:
			return 61;
		default:
			return 1000;
		}
	}

	/**
	 * Local types 3, 4 and 5 map to methods 0, 1 and 2. Types 1, 2, 21, 22, 23, 24 and 28 map to
	 * 3. Every other type, including 26, 27, 60 and 61, gives -1.
	 */
	private long convert2JobMethod(int jobType) {
		switch (jobType) {
		case 1:
			return 3;
		case 2:
		case 22:
		case 23:
		case 24:
		case 28:
			return 3;
		case 3:
			return 0;
		case 4:
			return 1;
		case 5:
			return 2;
		case 21:
			return 3;
		default:
			return -1;
		}
	}

	// maps the local job status to the console job status
	private long convert2JobStatus(int status) {
		switch (status) {
		case -1:
			return 11;
		case 0:
			return 5;
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 3;
		case 4:
			return 4;
		case 5:
			return 0;
		case 6:
			return 6;
		case 7:
			return 7;
		case 8:
			return 12;
		case 9:
			return 9;
		default:
			return 10000;
		}
	}

	/**
	 * Only the codes 65537, 65538 and 65539 map to an AES constant; 0 and every other code leave
	 * the initial 0.
	 */
	private long convertToEncryption(long encryptionType) {
		long encryption = 0;
		if (encryptionType == 0) {
			encryption = ENCRYPTION_UNKNOWN;
		} else if (encryptionType == 65537L) {
			encryption = ENCRYPTION_AES_128BIT;
		} else if (encryptionType == 65538L) {
			encryption = ENCRYPTION_AES_192BIT;
		} else if (encryptionType == 65539L) {
			encryption = ENCRYPTION_AES_256BIT;
		}
		return encryption;
	}
	
	/**
	 * Matching is exact and case-sensitive. Calling equals on the literals means a null name
	 * simply falls through to ENCRYPTION_UNKNOWN.
	 */
	private long convertToEncryption(String encryptionName) {
		long encryption = 0;
		if ("AES128".equals(encryptionName)) {
			encryption = ENCRYPTION_AES_128BIT;
		} else if ("AES192".equals(encryptionName)) {
			encryption = ENCRYPTION_AES_192BIT;
		} else if ("AES256".equals(encryptionName)) {
			encryption = ENCRYPTION_AES_256BIT;
		} else {
			encryption = ENCRYPTION_UNKNOWN;
		}
		return encryption;
	}

	/**
	 * Local 0, 1 and 2 map to 0, 1 and 9; anything else is treated as no compression.
	 */
	private long convertToCompression(int compression) {
		switch (compression) {
		case 0:
			return COMPRESSIONNONE;
		case 1:
			return COMPRESSIONSTANDARD;
		case 2:
			return COMPRESSIONMAX;
		default:
			return COMPRESSIONNONE;
		}
	}

	/**
	 * Called from the report thread. Whenever running jobs exist, they are pushed to recovery
	 * point servers and to the managing server. On each switch between busy and idle it runs one
	 * full log and history sync on the calling thread, then changes the sync thread's interval.
	 * Example: a job starts while the interval is 300000, so a sync runs now and the interval
	 * becomes 5000.
	 */
	public void reportJobMonitor() {
		List<SyncJobMonitor> monitorList = getSyncJobMonitorList();
		if (monitorList != null && monitorList.size() > 0) {
			reportJobMonitorToRpsIfNeed(monitorList);
			reportJobMonitorToCPM(monitorList);
			//jobs are running: sync history and log once, then switch to interval_min
			if(sync_interval != INTERVAL_MIN) {
				startSyncJobHistoryAndActivityLogIfNeed();
				sync_interval = INTERVAL_MIN;
			}
		} else {
			//no job is running: sync history and log once, then switch back to interval_max
			if(sync_interval != INTERVAL_MAX){
				startSyncJobHistoryAndActivityLogIfNeed();
				sync_interval = INTERVAL_MAX;
			}			
			logger.debug("no job to report to cpm");
		}
	}

	/**
	 * Only sync method 0 pushes data to the managing server; other methods skip both reporting and
	 * uploading.
	 */
	private boolean needReport() {
			return ServiceContext.getInstance().getLocalServer().getJobInfoSyncMethod() == 0;

	}

	/**
	 * Any exception, including the ServiceException from validation, is logged at debug level and
	 * swallowed, so a failed report never stops the report thread.
	 */
	private void reportJobMonitorToCPM(List<SyncJobMonitor> monitorList) {
		if (needReport()) {
			try {
				IEdgeService4LinuxD2D syncService = getLinuxD2DSynchronizer();
				if (syncService == null) {
					logger.debug("Not managed by one cpm or Failed to connect to cpm to report job monitor");
				} else {
					logger.debug("report job monitor to cpm");
					int syncRet = syncService.synchronizeJobMonitor(monitorList);
					if (syncRet != 0) {
						logger.error("Failed to report job monitor to cpm");
					} else {
						logger.debug("report job monitor to cpm successfully");
					}
				}
			} catch (Exception e) {
				logger.debug("Not managed by one cpm or Failed to connect to cpm to report job monitor");
			}
		}

	}

	/**
	 * Only monitors flagged backup-to-RPS are sent. Monitors whose getRpsInfo keys are equal share
	 * one event list, and therefore one connection. Each monitor is wrapped in its own JobEvent
	 * holding a single argument.
	 */
	private void reportJobMonitorToRpsIfNeed(List<SyncJobMonitor> monitorList) {
		Map<ServerInfo, List<JobEvent>> map = new HashMap<ServerInfo, List<JobEvent>>();
		for (SyncJobMonitor monitor : monitorList) {
			if (monitor.isBackupToRps()) {
				List<JobEvent> eventList = map.get(monitor.getRpsInfo());
				if (eventList == null) {
					eventList = new ArrayList<JobEvent>();
					map.put(monitor.getRpsInfo(), eventList);
				}
				FlashJobMonitor m = covertToFlashJobMonitor(monitor);
				JobEventArg arg = new JobEventArg();
				arg.setJobMonitor(m);
				List<JobEventArg> jobArgList = new ArrayList<JobEventArg>();
				jobArgList.add(arg);
				JobEvent jobEvent = new JobEvent(FlashEvent.Source.D2D, monitor.getNodeUUID(), jobArgList);
				eventList.add(jobEvent);
			}
		}

		if (map.keySet().size() > 0) {
			for (ServerInfo serverInfo : map.keySet()) {
				reportJobMonitorToRps(serverInfo, map.get(serverInfo));
			}

		}
	}

	/**
	 * A connection failure is logged and nothing is sent. Otherwise events go one at a time, and a
	 * non-zero reply is logged without stopping the remaining events.
	 */
	private void reportJobMonitorToRps(ServerInfo serverInfo, List<JobEvent> jobEventList) {
		IRPSService4D2D rpsService = null;
		try {
			rpsService = ServiceUtils.getRPSServiceWithCredential(serverInfo, true);
		} catch (ServiceException e1) {
			logger.error("Failed to connect to rps", e1);
		}
		if (rpsService != null) {
			for (JobEvent jobEvent : jobEventList) {
				int ret = rpsService.handleJobEvent(jobEvent);
				if (ret == 0) {
					logger.debug("Succeed to report job monitor to rps " + serverInfo.getName() + " for node "
							+ jobEvent.getServerUuid());
				} else {
					logger.error("failed to report job monitor to rps " + serverInfo.getName() + " for node "
							+ jobEvent.getServerUuid());
				}

			}
		}
	}

	/**
	 * Copies a backup-to-RPS monitor into the recovery point server's monitor bean and then
	 * adjusts the status. It is reached only from reportJobMonitorToRpsIfNeed, for monitors whose
	 * data store convertToSyncJobMonitor has set.
	 */
	private LinuxJobMonitor covertToFlashJobMonitor(SyncJobMonitor jm) {
		LinuxJobMonitor jobMonitor = new LinuxJobMonitor();
		jobMonitor.setJobId(jm.getJobID());
		jobMonitor.setElapsedTime(jm.getElapsedTime());
		jobMonitor.setJobMethod(jm.getJobMethod());
		jobMonitor.setJobPhase(jm.getJobPhase());
		jobMonitor.setJobStatus(jm.getStatus());
		jobMonitor.setJobType(jm.getJobType());
		jobMonitor.setProgress(jm.getProgress());
		jobMonitor.setStartTime(jm.getExecuteTime());
		jobMonitor.setnReadSpeed(jm.getThroughput());
		jobMonitor.setnWriteSpeed(jm.getWriteThroughput());
		jobMonitor.setCurrentProcessDiskName(jm.getVolume());
		jobMonitor.setTransferBytesJob(jm.getProcessedData());
		jobMonitor.setJobUUID(jm.getJobUUID());
		jobMonitor.setPlanUUID(jm.getPlanUUID());
		jobMonitor.setCompressLevel(jm.getCompression());
		jobMonitor.setEncInfoStatus(jm.getEncryption());
		jobMonitor.setDataStoreUUID(jm.getDataStore().getUuid());
		jobMonitor.setRpsPolicyUUID(jm.getRpsPolicyUUID());
		jobMonitor.setAgentNodeName(jm.getNodeName());
		jobMonitor.setD2dUuid(jm.getNodeUUID());

		// set estimated bytes
		long estimateBytesJob = jm.getProgress() == 0 ? 0L : jm.getProcessedData() / jm.getProgress() * 100L * 1000L;
		jobMonitor.setEstimateBytesJob(estimateBytesJob);

		jobMonitor.setRunningOnRPS(jm.isBackupToRps());
		jobMonitor.setTotalSizeRead(jm.getTotalSizeRead());
		jobMonitor.setTotalSizeWritten(jm.getTotalSizeWritten());
		jobMonitor.setUniqueData(jm.getTotalUniqueData());
		jobMonitor.setEnableDedupe(jm.isDedupeEnabled());
		jobMonitor.setD2dServerName(jm.getNodeName());
		// mark the monitor as coming from a Linux node
		jobMonitor.setLinuxNode(true);
		
		//set finished status
		if (jm.getStatus() == 2L
				|| jm.getStatus() == 7L
				|| jm.getStatus() == 3L
				|| jm.getStatus() == 1L) {
			jobMonitor.setFinished(true);
		} else {
			jobMonitor.setFinished(false);
		}
		
		//set status
		switch((int)jm.getStatus()) {
		case 1:
			jobMonitor.setJobStatus(10L);
			break;
		case 2:
			jobMonitor.setJobStatus(2L);
			break;
		case 3:
			jobMonitor.setJobStatus(3L);
			break;
		}

		return jobMonitor;
	}

	/**
	 * Phase 11 becomes 15. Phase 212 becomes 65 for job method 2 and 209 otherwise. Any other
	 * phase is returned as given.
	 */
	private long convert2JobPhase(int jobPhase, int jobMethod) {
		switch (jobPhase) {
		case 11:
			return 15;

		case 212:
			switch (jobMethod) {
			case 2:
				return 65;
			default:
				return 209;
			}

		default:
			return jobPhase;
		}
	}

	public List<String> getLocalIpList() {
		// Fully qualified because the imported CommonUtil is a different class from the same-named
		// one used here.
		return com.ca.arcflash.common.CommonUtil.getLocalMachineIpList();
	}

	public String getLocalHostName() {
		return com.ca.arcflash.common.CommonUtil.getLocalHostName();
	}

	/**
	 * Times are converted from seconds to milliseconds, and job type, method and status go through
	 * the mapping tables. Plan, node and recovery point server details come from the cached job
	 * script, so a cache miss leaves those fields unset. Such a monitor is never routed to a
	 * recovery point server.
	 */
	private SyncJobMonitor convertToSyncJobMonitor(JobStatus jobStatus) {
		SyncJobMonitor monitor = new SyncJobMonitor();
		monitor.setLinuxD2DName(getLocalHostName());
		monitor.setLinuxD2DIp(getLocalIpList());
		monitor.setElapsedTime(jobStatus.getElapsedTime() * 1000L);
		monitor.setExecuteTime(jobStatus.getExecuteTime() * 1000L);
		monitor.setFinishTime(jobStatus.getFinishTime() * 1000L);
		monitor.setJobID(jobStatus.getJobID());
		monitor.setJobPhase(jobStatus.getJobPhase());
		monitor.setJobType(convert2JobType(jobStatus.getJobType()));
		monitor.setJobMethod(convert2JobMethod(jobStatus.getJobType()));
		monitor.setNodeName(jobStatus.getTargetServer());
		monitor.setProcessedData(jobStatus.getProcessedData());
		// Forcing progress to 0 for local job method 1 also makes the estimated bytes 0 in
		// covertToFlashJobMonitor.
		if (jobStatus.getJobMethod() == 1) {
			monitor.setProgress(0);
		} else {
			monitor.setProgress(jobStatus.getProgress());
		}

		monitor.setStatus(convert2JobStatus(jobStatus.getStatus()));
		monitor.setThroughput(jobStatus.getThroughput());
		monitor.setVolume(jobStatus.getVolume());
		monitor.setWriteData(jobStatus.getWriteData());
		monitor.setWriteThroughput(jobStatus.getWriteThroughput());
		monitor.setJobUUID(jobStatus.getUuid());
		monitor.setTotalSizeRead(jobStatus.getTotalSizeRead());
		monitor.setTotalSizeWritten(jobStatus.getTotalSizeWritten());
		monitor.setTotalUniqueData(jobStatus.getTotalUniqueData());
		monitor.setCompression(convertToCompression(jobStatus.getCompressLevel()));
		monitor.setEncryption(convertToEncryption(jobStatus.getEncryptAlgoName()));
		monitor.setLinuxD2Duuid(ServiceContext.getInstance().getLocalServer().getUuid());
		JobScript jobScript = CommonService.getInstance().getJobFromCache(jobStatus.getUuid());
		BackupLocationInfo backupLocationInfo = null;
		if (jobScript != null) {
			if (ServiceUtils.isBackupJob(jobStatus.getJobType())) {
				// The cast assumes that isBackupJob agrees with the script's real class; the
				// restore branch below relies on the same rule for RestoreConfiguration.
				BackupConfiguration js = (BackupConfiguration) jobScript;
				monitor.setPlanUUID(js.getTemplateID());
				monitor.setRpsPolicyUUID(js.getRpsPolicyUUID());
				monitor.setNodeUUID(js.getTarget().getUUID());
				backupLocationInfo = js.getBackupLocationInfo();
			} else if (ServiceUtils.isRestoreJob(jobStatus.getJobType())) {
				RestoreConfiguration js = (RestoreConfiguration) jobScript;
				monitor.setPlanUUID(js.getPlanUUID());
				monitor.setNodeName(CommonUtil.findMachineNameWithoutUUID(js.getMachine()));
				monitor.setNodeUUID(js.getMachineUUID());
				// For these two restore types the monitor also reports whether the job phase is
				// ready to use. If the first related job has type 0, its ID is recorded as the
				// stop job.
				if (jobStatus.getJobType() == 24
						|| jobStatus.getJobType() == 28) {
					monitor.setStartInstantVMFinished(JobStatus.isReadyToUse(jobStatus.getJobPhase()));
					List<JobStatus> instantVMJob = InstantVMService.getInstance().getJobStatusList(jobScript.getUuid());
					if (instantVMJob != null && instantVMJob.size() > 0) {
						JobStatus job = instantVMJob.get(0);
						if (job.getJobType() == 0) {
							monitor.setStopInstantVMJobId(job.getJobID());
						}
					}
				}
				backupLocationInfo = jobScript.getBackupLocationInfo();
			}
		}
		if (backupLocationInfo != null) {
			// Location type 5 marks a backup to a recovery point server. Only then is the data
			// store's dedup setting read, so the data store info must be present for that type.
			if (backupLocationInfo.getType() == 5) {
				monitor.setBackupToRps(true);
				monitor.setDedupeEnabled(backupLocationInfo.getDataStoreInfo().getEnableDedup() != 0);
			} else {
				monitor.setBackupToRps(false);
			}
			monitor.setDataStore(backupLocationInfo.getDataStoreInfo());
			monitor.setRpsInfo(backupLocationInfo.getServerInfo());
		}
		logger.debug("SyncJobMonitor, NodeName: " + monitor.getNodeName() + ", jobtype: " + monitor.getJobType()
				+ ", jobMethod: " + monitor.getJobMethod() + ", jobstatus: " + monitor.getStatus());
		return monitor;
	}

	/**
	 * The loop reports only while the managed server type is 1. An interrupt ends the loop, since
	 * Thread.sleep throws when the interrupt flag is already set. Any other exception is logged
	 * and the loop carries on.
	 */
	public class ReportJobMonitorThread implements Runnable {

		public void run() {
			do {
				try {
					if (ServiceContext.getInstance().getLocalServer().getManagedServerType() == 1) {
						reportJobMonitor();
					}
					Thread.sleep(3 * 1000);

				} catch (InterruptedException e) {
					logger.error("ReportJobMonitorThread InterruptedException.", e);
					break;
				} catch (Exception e) {
					logger.error("report job montior to cpm failed", e);
				}
			} while (true);

		}
	}

	/**
	 * The loop syncs only for managed server type 1 with sync method 0. It then waits up to
	 * sync_interval milliseconds, or until notifyJobHistorySyncThread wakes it. An interrupt ends
	 * the loop.
	 */
	public class SynchronzeLogAndJobHistoryThread implements Runnable {

		public void run() {
			do {
				logger.debug("monitor server to start synchronzie service if needs.");

				if (ServiceContext.getInstance().getLocalServer().getManagedServerType() == 1 && ServiceContext.getInstance().getLocalServer().getJobInfoSyncMethod() == 0) {
					SynchronizeService.getInstance().startSyncJobHistoryAndActivityLogIfNeed();
				}

				try {
					// Object.wait requires holding synclock's monitor, otherwise
					// IllegalMonitorStateException is thrown; notifyJobHistorySyncThread locks the
					// same object.
					synchronized (synclock) {
						synclock.wait(sync_interval);
					}
				} catch (InterruptedException | IllegalMonitorStateException e) {
					logger.error("SynchronzeLogAndJobHistoryThread InterruptedException.", e);
					break;
				}

			} while (true);
		}

	}

	/**
	 * A one-shot thread that runs a single sync and exits.
	 */
	private class ReSyncServiceThread implements Runnable {
		public void run() {
			logger.info("reSync service thread trigger reSync operation.");
			SynchronizeService.getInstance().startSyncJobHistoryAndActivityLogIfNeed();
		}
	}

	/**
	 * Both threads are daemons, so they never keep the JVM alive. Each must be running before
	 * periodic reporting and syncing happen.
	 */
	public void start() {
		logger.info("startThreadToReportJobMonitor");
		reportJobmonitorThread = new Thread(new ReportJobMonitorThread());
		reportJobmonitorThread.setName("ReportJobmonitorThread");
		reportJobmonitorThread.setDaemon(true);
		reportJobmonitorThread.start();
		logger.info("startThreadToReportJobMonitor successfully");

		logger.info("startThreadToSynchronzeLogAndJobHistory");
		synchronzeLogAndJobHistoryThread = new Thread(new SynchronzeLogAndJobHistoryThread());
		synchronzeLogAndJobHistoryThread.setName("SynchronzeLogAndJobHistoryThread");
		synchronzeLogAndJobHistoryThread.setDaemon(true);
		synchronzeLogAndJobHistoryThread.start();
		logger.info("startThreadToSynchronzeLogAndJobHistory successfully");
	}

	/**
	 * Interrupts only; each thread exits at its next sleep or wait, not immediately.
	 */
	public void shutdown() {
		if (reportJobmonitorThread != null) {
			reportJobmonitorThread.interrupt();
		}
		if (synchronzeLogAndJobHistoryThread != null) {
			synchronzeLogAndJobHistoryThread.interrupt();
		}
	}

	/**
	 * Returns 0 once the thread has started and 12 if starting it threw; the sync's own outcome is
	 * not reported to the caller.
	 */
	public int startReSyncServiceThread() {
		try {
			Thread reSync = new Thread(new ReSyncServiceThread());
			reSync.setName("ReSyncServiceThread");
			reSync.setDaemon(true);
			reSync.start();
		} catch (Exception e) {
			logger.error("startReSyncThread occur exception: ", e);

			return 12;
		}

		return 0;
	}

	/**
	 * Returns the managing server's answer, or 0 when the server is unmanaged or any call fails,
	 * so callers cannot tell those cases from a real 0.
	 */
	public int getPlanStatus(int planId, String planUUID, String nodeName) {
		try {
			IEdgeService4LinuxD2D syncService = getLinuxD2DSynchronizer();
			if (syncService == null)
				logger.debug("Not managed by one cpm or Failed to connect to cpm to get plan status");
			else
				return syncService.getPlanStatus(planId, planUUID, nodeName);
		} catch (Exception e) {
			logger.debug("Not managed by one cpm or Failed to connect to cpm to get plan status");
		}
		return 0;
	}

	/**
	 * Same fallback as the other overload: any failure or an unmanaged server yields 0.
	 */
	public int getPlanStatus(String proxyUUID, String d2dUuid, String policyUuid, String policyGlobalUuid,
			String taskUuid) {
		try {
			IEdgeService4LinuxD2D syncService = getLinuxD2DSynchronizer();
			if (syncService == null)
				logger.debug("Not managed by one cpm or Failed to connect to cpm to get plan status");
			else
				return syncService.checkPolicyStatusWithPlanTaskUUID(proxyUUID, d2dUuid, policyUuid, policyGlobalUuid,
						taskUuid);
		} catch (Exception e) {
			logger.debug("Not managed by one cpm or Failed to connect to cpm to get plan status");
		}
		return 0;
	}

	/**
	 * Failures and an unmanaged server are logged at debug level only; the caller is never told.
	 */
	public void redeployLinuxPlan(int planId, List<String> nodeList) {
		try {
			IEdgeService4LinuxD2D syncService = getLinuxD2DSynchronizer();
			if (syncService == null)
				logger.debug(
						"redeployLinuxPlan: Not managed by one cpm or Failed to connect to cpm to get plan status");
			else
				syncService.redeployFailedLinuxPlan(planId, nodeList);
		} catch (Exception e) {
			logger.debug("redeployLinuxPlan: Not managed by one cpm or Failed to connect to cpm to get plan status");
		}
	}

	/**
	 * Moves both sync marks to the current highest record IDs, so only records created afterwards
	 * are uploaded.
	 */
	public void resetSyncFlag() {
		logger.debug("begin to reset sync flag of job history and activity log...");

		JobHistoryDAO history = new JobHistoryDAO();
		int recordID_history = history.getMaxRecordID();
		history.setSynchronizeFlag(recordID_history);
		logger.info("reset sync flag of job history as " + recordID_history);

		ActivityLogDAO log = new ActivityLogDAO();
		int recordID_log = log.getMaxRecordID();
		log.setSynchronizeFlag(recordID_log);
		logger.info("reset sync flag of activity log as " + recordID_log);
	}
	
	/**
	 * A credential or connection problem arrives as a ServiceException from
	 * getLinuxD2DSynchronizerByUser.
	 */
	public SyncDataResult synchronizeDataToUDP(ServerInfo udpServer, SyncData syncData) throws ServiceException{
		IEdgeService4LinuxD2D syncService = getLinuxD2DSynchronizerByUser(udpServer);
		SyncDataResult result = null;
		if(syncService != null) {
			result = syncService.synchronizeData(syncData);
		}
		
		return result;
	}

	/**
	 * An unmanaged server is reported as a cannot-connect error; a validation failure propagates
	 * as thrown.
	 */
	public ExportJobResult importJobsToUDP(List<BackupConfiguration> jobList) throws ServiceException {
		IEdgeService4LinuxD2D syncService = getLinuxD2DSynchronizer();
		if (syncService == null) {
			throw new ServiceException(FlashServiceErrorCode.Sync_Data_UDP_Cannot_Connect);
		}
		D2DServer localServer = ServiceContext.getInstance().getLocalServer();
		return syncService.importLinuxJobs(localServer.getServerName(), jobList);
	}

	/**
	 * Return codes: -1 means the destination failed validation, -2 an unknown node, -3 a failure
	 * to run the collector, and 0 means the collector ran. A non-zero exit code from the collector
	 * is only logged as a warning and still returns 0.
	 */
	public int collectLogs(LinuxDiagInfoCollectorConfiguration collectionConfiguration) throws ServiceException {
		String jobName = WebServiceMessages.getResource("collectDiagnosticInformation");
		BackupLocationInfo info = new BackupLocationInfo();

		info.setType(2);
		info.setBackupDestLocation(collectionConfiguration.getUploadDestination());
		info.setBackupDestUser(collectionConfiguration.getUserName());
		info.setBackupDestPasswd(collectionConfiguration.getPassword());
		// CIFS shares use location type 2; every other destination uses type 4. Only type 2 is
		// unmounted in the finally block.
		if (ServiceUtils.isCifsShare(info.getBackupDestLocation())) {
			info.setType(2);
		} else {
			info.setType(4);
		}

		boolean valid = BackupLocationManageService.getInstance().validateBackupLocationInfo(info);
		if (valid) {
			String nodeName = "";
			String fileName = "";
			String node = collectionConfiguration.getServerName();
			String uuid = "";
			DateFormat format = new SimpleDateFormat("yyyy.MM.dd.hh.mm.ss");
			String dateStr = format.format(new Date());
			// Server logs name the file after the server name and local UUID and leave nodeName
			// empty. Node logs use the stored machine name and the node UUID, with the date string
			// appended in both cases.
			if (collectionConfiguration.isCollectServerlogs()) {
				fileName = collectionConfiguration.getServerName() + "-"
						+ ServiceContext.getInstance().getLocalServer().getUuid() + "-" + dateStr;
				uuid = ServiceContext.getInstance().getLocalServer().getUuid();
			} else {
				String nodeUUID = collectionConfiguration.getNodeUUID();
				TargetMachineInfo machine = new TargetMachineDAO().getTargetMachineByUUID(nodeUUID);
				if (null != machine){
					nodeName = ServiceUtils.getNodeNameWithoutPort(machine.getName());
					node = nodeName;
					uuid = nodeUUID;
				}else{
					String collectLogNodeNotExist = WebServiceMessages.getResource("diagUtilityNodeNotExist");
					ServiceUtils.addActivityLog(node, jobName, "", ServiceUtils.getNewJobID(), 3L,
							ServiceUtils.getDateInSecond(), collectLogNodeNotExist, "", nodeUUID, 0L);
					return -2;
				}
				
				fileName = machine.getName() + "-" + nodeUUID + "-" + dateStr;
			}

			String mountPoint = BackupLocationManageService.getInstance().mountBackupLocation(info);
			try {
				String collectLog = WebServiceMessages.getResource("diagUtilityExecStart");
				ServiceUtils.addActivityLog(node, jobName, "", ServiceUtils.getNewJobID(), 1L,
						ServiceUtils.getDateInSecond(), collectLog, "", uuid, 0L);
				StringBuffer cmd = new StringBuffer();
				cmd.append(ServiceContext.getInstance().getHomePath());
				cmd.append(File.separator);
				cmd.append("sbin");
				cmd.append(File.separator);
				cmd.append("d2dcollectlog");
				// The collector script gets the mount point, file name and node name as separate
				// arguments.
				ProcessBuilder pb = new ProcessBuilder(cmd.toString(), mountPoint, fileName, nodeName);
				// Merges stderr into stdout, closes the child's stdin and drains its output so it
				// cannot block on a full pipe before waitFor returns.
				pb.redirectErrorStream(true);
				Process proc = pb.start();
				proc.getOutputStream().close();
				ServiceUtils.discard(proc.getInputStream());
				int ret = proc.waitFor();
				if (ret != 0) {
					logger.warn("Failed to collect logs ret: " + ret);
				}
				String collectLogSucc = WebServiceMessages.getResource("diagUtilityExecSuccess",
						info.getBackupDestLocation());
				ServiceUtils.addActivityLog(node, jobName, "", ServiceUtils.getNewJobID(), 1L,
						ServiceUtils.getDateInSecond(), collectLogSucc, "", uuid, 0L);
				return 0;
			} catch (IOException e) {
				logger.error("Failed to collect logs.", e);
			} catch (InterruptedException e) {
				logger.error("Failed to collect logs.", e);
			} finally {
				// Runs on every path, including after return 0.
				if (info.getType() == 2) {
					BackupLocationManageService.getInstance().unMountBackupLocation(mountPoint);
				}
			}
			// Reached only after an IOException or InterruptedException.
			String collectLogFail = WebServiceMessages.getResource("diagUtilityExecFail",
					info.getBackupDestLocation());
			ServiceUtils.addActivityLog(node, jobName, "", ServiceUtils.getNewJobID(), 2L,
					ServiceUtils.getDateInSecond(), collectLogFail, "", uuid, 0L);
			return -3;
		}
		return -1;
	}

	/**
	 * Returns null when no jobs are running. Jobs of local type 26 are skipped, so the list can be
	 * empty, which reportJobMonitor treats the same as null.
	 */
	public List<SyncJobMonitor> getSyncJobMonitorList() {
		List<JobStatus> runningJobs = CommonService.getInstance().getRunningJobStatusList();
		if (runningJobs != null && runningJobs.size() > 0) {
			List<SyncJobMonitor> monitorList = new ArrayList<SyncJobMonitor>();
			for (JobStatus status : runningJobs) {
				if (status.getJobType() == 26) {
					continue;
				}
				SyncJobMonitor syncJobMonitor = convertToSyncJobMonitor(status);
				monitorList.add(syncJobMonitor);
			}
			return monitorList;
		}

		return null;
	}

	/**
	 * Pull path driven by the managing server. Once checkManaged passes, the local sync mark is
	 * set to the requested start ID and the next batch is returned. The result is null when not
	 * managed, on a UUID mismatch, or when nothing is pending.
	 */
	public List<SyncJobHistory> getSyncJobHistoryList(SyncRequest syncRequest) {
		if (checkManaged(syncRequest)) {
			logger.debug("getSyncJobHistoryList start: " + syncRequest.getStartRecordId());
			JobHistoryDAO dao = new JobHistoryDAO();
			dao.setSynchronizeFlag(syncRequest.getStartRecordId());
			return getSyncJobHistoryList();
		}
		return null;
	}

	/**
	 * Same pull protocol as the history variant, applied to activity logs.
	 */
	public List<SyncActivityLog> getSyncActivityLogList(SyncRequest syncRequest) {
		if (checkManaged(syncRequest)) {
			logger.debug("getSyncActivityLogList start: " + syncRequest.getStartRecordId());
			ActivityLogDAO dao = new ActivityLogDAO();
			dao.setSynchronizeFlag(syncRequest.getStartRecordId());
			return getSyncActivityLogList();
		}
		return null;
	}

	/**
	 * Rejects a request when this server has no managing server UUID or when the request's console
	 * UUID differs; a null request UUID never matches.
	 */
	private boolean checkManaged(SyncRequest syncRequest) {
		if (ServiceContext.getInstance().getLocalServer().getManagedServerUUID() == null) {
			logger.warn("Not managed by other server.");
			return false;
		}
		if (!ServiceContext.getInstance().getLocalServer().getManagedServerUUID()
				.equals(syncRequest.getConsoleUUID())) {
			logger.warn("Request console uuid is not management console uuid.");
			return false;
		}
		return true;
	}

	/**
	 * notifyAll ends the sync thread's current wait, so it checks the local server settings and
	 * may upload without waiting out the interval.
	 */
	public void notifyJobHistorySyncThread() {
		synchronized (synclock) {
			synclock.notifyAll();
		}
	}

}
