/*
 * Service singleton that the web layer calls for job status, job cancellation, node connection,
 * login checks, dashboard and version data, cloud detection and cleanup of jobs left behind after
 * a crash. Most calls go to the native facade inherited from BaseService, and their results are
 * merged with DAO records and ConfigurationService data, or used to correct them. Three
 * synchronized maps keyed by job UUID hold state shared with other services, which fill and read
 * them through the add, get and remove methods. loadJobCache refills the job map from the jobs the
 * native layer reports as running. The static license command is rewritten on each getInstance
 * call when the ARCSHCOMP environment variable is set.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcserve.linuximaging.search.impl.IndexJob;
import com.ca.arcserve.linuximaging.webservice.DAO.AccountDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.BackupLocationDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JobHistoryDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JobQueueDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JobScriptDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.TargetMachineDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.TomcatAuthorizationDao;
import com.ca.arcserve.linuximaging.webservice.DAO.bean.Account;
import com.ca.arcserve.linuximaging.webservice.AxisFault;
import com.ca.arcserve.linuximaging.webservice.FlashServiceErrorCode;
import com.ca.arcserve.linuximaging.webservice.ILinuximagingService;
import com.ca.arcserve.linuximaging.webservice.Util;
import com.ca.arcserve.linuximaging.webservice.configuration.ConfigurationService;
import com.ca.arcserve.linuximaging.webservice.configuration.FileSystemFilterDAO;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.D2DServerMgrInfo;
import com.ca.arcserve.linuximaging.webservice.data.D2DTime;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.NodeBackupInfo;
import com.ca.arcserve.linuximaging.webservice.data.NodeConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.NodeConnectionInfo;
import com.ca.arcserve.linuximaging.webservice.data.PagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.PagingResult;
import com.ca.arcserve.linuximaging.webservice.data.ServerCloudInfo;
import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.VersionInfo;
import com.ca.arcserve.linuximaging.webservice.data.VolumeInfo;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.dashboard.D2DServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.dashboard.Dashboard;
import com.ca.arcserve.linuximaging.webservice.data.dashboard.JobSummary;
import com.ca.arcserve.linuximaging.webservice.data.dashboard.LicenseStatusSummary;
import com.ca.arcserve.linuximaging.webservice.data.dashboard.ResourceUsage;
import com.ca.arcserve.linuximaging.webservice.data.dashboard.TargetSummary;
import com.ca.arcserve.linuximaging.webservice.data.filter.JobStatusFilter;
import com.ca.arcserve.linuximaging.webservice.data.filter.JobSummaryFilter;
import com.ca.arcserve.linuximaging.webservice.data.license.LicenseStatusInformation;
import com.ca.arcserve.linuximaging.webservice.data.register.D2DServerRegistrationInfo;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreTarget;
import com.ca.arcserve.linuximaging.webservice.servlet.CPUMonitor;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;
import com.ca.arcserve.linuximaging.webservice.util.WebServiceMessages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

import org.quartz.SchedulerException;

public class CommonService extends BaseService {

	/**
	 * Mutable on purpose: getInstance replaces it with a path under ARCSHCOMP when that variable
	 * is non-empty, and checkIfLicenseCanWork runs whatever value it holds at that moment.
	 */
	public static String CMD_CHECK_LICENSE_APP = "/opt/Arcserve/d2dserver/lic/liclog -?";
	
	public static final String JOBSCRIPT_SUFFIX = ".js";

	
	public static final String PREPOST_SCRIPTS_FOLDER = "prepost";
	public static final String DISCOVERY_SCRIPTS_FOLDER = "discovery";
	public static final String ALERT_SCRIPTS_FOLDER = "alert";
	public static final String SHARE_SCRIPTS_FOLDER = "sharerp";
	public static final String USR_FOLDER = "usr";
	/**
	 * Keys accepted by getScriptFolderByType; type 1 is the usr folder itself and types 2 to 5 are
	 * its named subfolders, so any other value makes getScripts return null.
	 */
	public static final int SCRIPT_TYPE_COMMON = 1;
	public static final int SCRIPT_TYPE_PREPOST = 2;
	public static final int SCRIPT_TYPE_DISCOVERY = 3;
	public static final int SCRIPT_TYPE_ALERT = 4;
	public static final int SCRIPT_TYPE_SHARE = 5;
	
	/**
	 * Reason codes accepted by cancelJobForRps; getReasonMessage maps each to its own message, and
	 * any other value gives an empty message, so no activity log is written.
	 */
	public static final int RPS_CANCEL_JOB_REASON_DS_STOPPED = 3;
	public static final int RPS_CANCEL_JOB_REASON_DS_DELETED = 1;
	public static final int RPS_CANCEL_JOB_REASON_DS_MODIFIED = 2;
	
	/**
	 * getScripts leaves out files whose text after the last dot equals this, ignoring case.
	 */
	public static final String FILTER_OUT_FILE_SUFFIX = "dep";
	/**
	 * Marker file looked for in the job folder's per-UUID subfolder; if it exists, a restore job
	 * is flagged as supporting migration.
	 */
	public static final String JOB_CHECK_POINT_FILE_NAME = "checkpoint";
	/**
	 * Base URLs for instance metadata; getURLOutput swaps their host for the cloud_metadata_host
	 * server setting when that is set.
	 */
	public static final String AWS_METADATA_URL = "http://169.254.169.254/latest/meta-data";
	public static final String MICROSOFT_AZURE_METADATA_URL = "http://169.254.169.254/metadata/instance";
	public static final String MICROSOFT_AZURE_METADATA_URL_SUFFIX = "?api-version=2017-03-01&format=text";
	/**
	 * When this many or fewer attempts remain before lockout, a failed customized login reports
	 * the remaining count instead of a plain wrong-credential error.
	 */
	public static final int LOGIN_SHOW_WARNING_TIME = 3;
	
	public static final String NODE_FOLDER = "node";
	/**
	 * Written under the data folder as node/<node UUID>/ by saveNodeConfiguration, with one
	 * encrypted password per line.
	 */
	public static final String SESSION_PASSWORD_FILE = "session_pd";
	/**
	 * 300000 ms; with the 2 second sleep in waitForJobFinished this gives about 150 polls before
	 * it gives up.
	 */
	public static final int TIMEOUT_FOR_WAIT_JOB_COMPLETE = 5 * 60 * 1000; //5 minutes
	
	
	/**
	 * Created eagerly when the class loads, so every caller shares the three cache maps below.
	 */
	private static final CommonService instance = new CommonService();

	/**
	 * The environment is read again on every call, so the static license command follows the
	 * current ARCSHCOMP value; for example ARCSHCOMP=/x gives "/x/lic/liclog -?".
	 */
	public static CommonService getInstance() {
		String licHome = System.getenv("ARCSHCOMP");
		if(licHome != null && !licHome.isEmpty()){
			CMD_CHECK_LICENSE_APP = licHome + "/lic/liclog -?";
		}
		return instance;
	}

	/**
	 * Job scripts keyed by job UUID, filled by loadJobCache and addJobCache and read by
	 * cancelJobForRps; each put, get and remove is synchronized on the map, but iterating it needs
	 * an explicit lock on the map.
	 */
	private Map<String, JobScript> jobCache = Collections
			.synchronizedMap(new HashMap<String, JobScript>());
					
	/** Cache of active recovery jobs */
	private Map<String, JobScript> arJobCache = Collections
			.synchronizedMap(new HashMap<String, JobScript>());

	/** Tracks source servers running an active recovery job */
	private Map<String, Integer> arRunningCache = Collections
			.synchronizedMap(new HashMap<String, Integer>());
	
	
	
	/**
	 * Asks the native layer for every running job and returns the list sorted by job ID; any
	 * failure, Error included, is turned into an AxisFault that carries only the internal-error
	 * code.
	 */
	public List<JobStatus> getRunningJobStatusList() {

		List<JobStatus> list = null;
		try {
			list = getNativeFacade().getRunningJobStatusList();
		} catch (Throwable e) {
			throw AxisFault.fromAxisFault(generateInternalErrorAxisFault(e).getErrorCode());
		}
		// Ascending by job ID, for example IDs 7, 3, 5 come back as 3, 5, 7; comparing the values
		// directly avoids the overflow that subtracting long IDs could cause.
		Collections.sort(list, new Comparator<JobStatus>() {

			@Override
			public int compare(JobStatus arg0, JobStatus arg1) {
				if (arg0.getJobID() < arg1.getJobID())
					return -1;
				else if (arg0.getJobID() == arg1.getJobID())
					return 0;
				else
					return 1;
			}

		});
		return list;
	}

	/**
	 * Same as the overload without arguments, but the native query is limited to the given job
	 * UUIDs.
	 */
	public List<JobStatus> getRunningJobStatusList(List<String> uuidList) {
		List<JobStatus> list = null;
		try {
			list = getNativeFacade().getRunningJobStatusListByUUID(uuidList);
		} catch (Throwable e) {
			throw AxisFault.fromAxisFault(generateInternalErrorAxisFault(e).getErrorCode());
		}
		Collections.sort(list, new Comparator<JobStatus>() {

			@Override
			public int compare(JobStatus arg0, JobStatus arg1) {
				if (arg0.getJobID() < arg1.getJobID())
					return -1;
				else if (arg0.getJobID() == arg1.getJobID())
					return 0;
				else
					return 1;
			}

		});
		return list;
	}

	/**
	 * Running jobs come first, sorted by ID, followed by stored job entries that are not already
	 * in that list.
	 */
	public JobStatus[] getJobStatusList() {
		// Get running job status.

		List<JobStatus> runlist = getRunningJobStatusList();

		// get backup job status that is not queued.
		// since queued job status will be retrieved in above calls.
		List<JobStatus> scriptlist = ConfigurationService.getInstance()
				.getJobStatusList();

		// Duplicates are decided by JobStatus.equals; when an entry is present in both sources,
		// the live running entry is the one kept.
		for (JobStatus status : scriptlist) {
			if (!runlist.contains(status))
				runlist.add(status);
		}

		// Converting to an array of the list's size keeps the order: running jobs first, then the
		// ones from storage.
		return runlist.toArray(new JobStatus[0]);
	}

	/**
	 * A local server returns its own restore job scripts, enriched with live data; a remote one is
	 * reached over the web service after checking credentials, and its own local list is returned.
	 */
	public List<RestoreConfiguration> getRestoreJobList(ServerInfo serverInfo, String uuid)
		throws ServiceException{
		if (serverInfo.isLocal()) {
			JobScriptDAO dao = new JobScriptDAO();
			List<RestoreConfiguration> restoreJobList = dao
					.getRestoreJobScriptList();
			
			if (restoreJobList != null) {
				List<String> uuidList = getRestoreJobUUIDList(restoreJobList);
				List<JobStatus> runlist = new ArrayList<JobStatus>();
				// The native query is skipped when there are no restore jobs, and runlist then
				// stays empty, so no job method gets set.
				if(uuidList.size() > 0)
					runlist = getRunningJobStatusList(uuidList);
				for (RestoreConfiguration con : restoreJobList) {
					// Each configuration gets its migration flag from the checkpoint file and its
					// job method from a running job with the same UUID, and is then passed through
					// the encryption filter before it is returned.
					con.setSupportMigration(checkPointFileExist(con.getUuid()));
					setJobMethod(con, runlist);
					EncryptionService.getInstance().filterRestoreConfiguration(con);
				}
			}
			return restoreJobList;
		}
		else {
			// When a UUID is given and the password is a single newline, the password is replaced
			// by the one stored in that restore job's decrypted remote-server entry.
			if(uuid != null && "\n".equals(serverInfo.getPassword())) {
				RestoreConfiguration config = ConfigurationService.getInstance().
						getRestoreJobScriptByUUID(uuid);
				EncryptionService.getInstance().decryptRestoreConfiguration(config);
				serverInfo.setPassword(config.getLinuxD2DServer().getPassword());
			}
			ILinuximagingService service = D2DServerService.getInstance().getILinuximagingService(serverInfo);
			
			if (service == null) {
				throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Cannot_Connect);
			} 

			// A null key means the remote server rejected the credentials, which is reported apart
			// from a connection failure.
			String key = service.validateUser(serverInfo.getUser(),
					serverInfo.getPassword());
			
			if (key == null) {
				throw new ServiceException(FlashServiceErrorCode.D2D_Server_Management_Wrong_Credential);
			}
			
			// The remote call gets a ServerInfo marked local, so the remote server answers from
			// its own job scripts and does not forward the request again.
			ServerInfo server = new ServerInfo();
			server.setLocal(true);
			return service.getRestoreJobList(server, null);
		}
	}
	
	/**
	 * Builds <job folder>/<uuid>/checkpoint and reports only whether it exists; its content is not
	 * read.
	 */
	public boolean checkPointFileExist(String uuid){
		File file = new File(ServiceContext.getInstance().getJobFolder() + File.separator + uuid + 
				File.separator + JOB_CHECK_POINT_FILE_NAME);
		return file.exists();
	}
	
	/**
	 * Copies the job method of the first running job whose UUID matches exactly (case matters
	 * here, unlike in getRunningJobStatus); without a match the method is left as it was.
	 */
	private void setJobMethod(RestoreConfiguration restore, List<JobStatus> runningList) {
		for (JobStatus jobStatus : runningList) {
			if (jobStatus.getUuid().equals(restore.getUuid())) {
				restore.setJobMethod(jobStatus.getJobMethod());
				break;
			}
		}
	}
	
	/**
	 * Returns false when another type-27 restore job, not the one with the given UUID, already
	 * uses this user name, and true otherwise, including when there are no job scripts.
	 */
	public boolean validateSharePointUserName(String userName, String uuid)
			throws ServiceException {
		JobScriptDAO dao = new JobScriptDAO();
		List<RestoreConfiguration> restoreJobList = dao
				.getRestoreJobScriptList();
		if (restoreJobList != null) {
			for (RestoreConfiguration restoreConfiguration : restoreJobList) {
				if (restoreConfiguration.getJobType() != 27)
					continue;
				// Skipping the job's own UUID lets a job keep its current user name when it is
				// edited.
				if (restoreConfiguration.getUuid().equals(uuid))
					continue;
				RestoreTarget restoreTarget = restoreConfiguration.getRestoreTarget();
				EncryptionService.getInstance().decryptRestoreTarget(restoreTarget);
				if (userName.equals(restoreTarget.getUserName())) {								
				    return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Paged form: one page of stored job entries is fetched, and the entries whose status is 5 are
	 * swapped for their live running status where the native layer has one.
	 */
	public PagingResult<JobStatus> getJobStatusList(PagingConfig config,
			JobStatusFilter filter) {

		List<JobStatus> resultlist = new ArrayList<JobStatus>();
		List<JobStatus> runlist = new ArrayList<JobStatus>();
		PagingResult<JobStatus> result = ConfigurationService.getInstance()
				.getJobStatusList(config, filter);
		// A missing page or missing data yields null, not an empty result.
		if (result == null || result.getData() == null) {
			return null;
		}
		
		List<JobStatus> scriptlist = result.getData();
		List<String> runningList = getRunningJob(scriptlist);
		
		// With no entry at status 5 the native layer is not queried, and every stored entry is
		// returned as it is.
		if(runningList.size() > 0)
			runlist = getRunningJobStatusList(runningList);

		for (JobStatus script : scriptlist) {
			JobStatus status = getRunningJobStatus(runlist, script);
			if (status == null) {
				resultlist.add(script);
			} else {
				// The live status lacks the stored backup location, so it is copied over before
				// the live entry takes the stored entry's place.
				status.setBackupLocationInfo(script.getBackupLocationInfo());
				resultlist.add(status);
			}
		}
		result.setData(resultlist);
		return result;
	}
	
	/**
	 * Collects the UUIDs of entries whose status code equals 5; only these are looked up in the
	 * native layer.
	 */
	private List<String> getRunningJob(List<JobStatus> scriptlist){
		List<String> runningList = new ArrayList<String>();
		for (JobStatus script : scriptlist) {
			if(script.getStatus() == 5)
				runningList.add(script.getUuid());
		}
		return runningList;
	}
	
	/**
	 * Collects the UUIDs of all given restore configurations, whatever their state, for a single
	 * native query.
	 */
	private List<String> getRestoreJobUUIDList(List<RestoreConfiguration> scriptlist){
		List<String> runningList = new ArrayList<String>();
		for (RestoreConfiguration script : scriptlist) {
			runningList.add(script.getUuid());
		}
		return runningList;
	}

	/**
	 * Matches UUIDs ignoring case and copies the stored target server onto the live entry it
	 * returns; null means the job has no live status.
	 */
	private JobStatus getRunningJobStatus(List<JobStatus> runlist,
			JobStatus script) {
		for (JobStatus status : runlist) {
			if (status.getUuid().equalsIgnoreCase(script.getUuid())) {
				status.setTargetServer(script.getTargetServer());
				return status;
			}
		}
		return null;
	}

	public int cancelJob(String uuid) throws ServiceException {
		try {
			// Returns the native result code; exceptions are wrapped as an internal-error fault.
			return getNativeFacade().cancelJob(uuid);
		} catch (Throwable e) {
			throw generateInternalErrorAxisFault(e);
		}
	}
	
	/**
	 * Polls every 2 seconds and returns 0 once the job is no longer running; returns -1 after the
	 * timeout or if the running check throws.
	 */
	public int waitForJobFinished(String jobUUID) {
		long start = System.currentTimeMillis();
		int ret = -1;
		while(true) {
			long current = System.currentTimeMillis();
			long time = current - start;
			try {
				// The running check comes before the timeout check, so a job that ends exactly at
				// the time limit still yields 0.
				if (!getNativeFacade().isJobRunning(jobUUID)) {
					ret = 0; 
					break;
				} else if(time >= TIMEOUT_FOR_WAIT_JOB_COMPLETE) {
					logger.error("Waiting for job finished timeout." + TIMEOUT_FOR_WAIT_JOB_COMPLETE);
					break;
				}
			} catch (ServiceException e) {
				logger.error("Check job running failed.", e);
				ret = -1;
				break;
			}
			
			try {
				// An interrupted sleep is only logged and the loop goes on; Thread.sleep clears
				// the interrupt flag when it throws.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				logger.error(e);
			}
		}
		return ret;
	}
	
	/**
	 * Cancels every running job stored under this name; failures for one job are logged and the
	 * rest go on, and the result is always 0.
	 */
	public int cancelJobByName(String jobName) {
		JobQueueDAO jq = new JobQueueDAO();
		List<BackupConfiguration> list = jq.getBackupConfigsByJobNameWithoutDetailInfo(jobName);
		for (BackupConfiguration jobScript : list) {
			try {
				if(getNativeFacade().isJobRunning(jobScript.getUuid())) {
					getNativeFacade().cancelJob(jobScript.getUuid());
				}
			} catch (Throwable e){
				logger.error("cancelJobByName " + jobName + " " + jobScript.getUuid());
			}
		}
		return 0;
	}
	
	/**
	 * Writes an activity log entry explaining why a data store change cancelled the job, and then
	 * cancels it.
	 */
	public int cancelJobForRps(String uuid, int reason) throws ServiceException {
		List<String> uuidList = new ArrayList<String>();
		uuidList.add(uuid);
		List<JobStatus> jobList = getRunningJobStatusList(uuidList);
		if (jobList != null && jobList.size() > 0) {
			JobStatus status = jobList.get(0);
			long jobId = status.getJobID();
			// The log entry is written only for a live job with a positive ID; the cancel below
			// runs in every case.
			if (jobId > 0) {
                // A cached backup job script is cast to BackupConfiguration to get its location;
                // for a restore job the base JobScript getter is used.
                JobScript jobScript = CommonService.getInstance().getJobFromCache(uuid);
                BackupLocationInfo backupLocationInfo = null;
                if (jobScript != null) {
                    if (ServiceUtils.isBackupJob(status.getJobType())){
                        BackupConfiguration js = (BackupConfiguration)jobScript;
                        backupLocationInfo = js.getBackupLocationInfo();
                    }else if(ServiceUtils.isRestoreJob(status.getJobType())) {
                        backupLocationInfo = jobScript.getBackupLocationInfo();
                    }
                }
                // Empty names are used when no cached script or location is found, so the message
                // is still built.
                String dsName = "";
                String rpsName = "";
                if (backupLocationInfo != null) {
                    dsName = backupLocationInfo.getDataStoreInfo().getName();
                    rpsName = backupLocationInfo.getServerInfo().getName();
                }
				String message = getReasonMessage(reason, status.getJobName(), rpsName, dsName);
				// An empty message means the reason matched none of the three constants, so no log
				// entry is written.
				if (!message.equals("")) {
					ServiceUtils.addActivityLog(status.getTargetServer(), 
							status.getJobName(), status.getUuid(), jobId,
							3L, ServiceUtils.getDateInSecond(), 
							message,  "");
				}
			}
		}
		// Runs even when no running job was found, so the native result decides the return value.
		return cancelJob(uuid);
	}
	
	/**
	 * Builds the localized message from job name, data store name and server name in that order;
	 * unknown reasons give an empty string.
	 */
	private String getReasonMessage(int reason, String jobName, String rpsName, String dsName) {
		String message = "";
		switch(reason) {
		case RPS_CANCEL_JOB_REASON_DS_DELETED:
			message = WebServiceMessages.getResource("jobCanceledWhenDatastoreDeleted", 
					jobName, dsName, rpsName);
			break;
		case RPS_CANCEL_JOB_REASON_DS_MODIFIED:
			message = WebServiceMessages.getResource("jobCanceledWhenDatastoreModified", 
					jobName, dsName, rpsName);
			break;
		case RPS_CANCEL_JOB_REASON_DS_STOPPED:
			message = WebServiceMessages.getResource("jobCanceledWhenDatastoreStoped", 
					jobName, dsName, rpsName);
			break;
		}
		return message;
	}

	/**
	 * Connects to a node through the native layer and removes volumes that the file-system filter
	 * marks for exclusion.
	 */
	public NodeConnectionInfo connectNode(String server, String user,
			String passwd, boolean forceManage) throws ServiceException {

		NodeConnectionInfo connInfo;	
		
		try {
			int optionType = 0;
			
			if (forceManage) {
				// force connect option
				optionType |= 8;
			}
			connInfo = getNativeFacade().connectNode(server, user, passwd, optionType, null);
			
			if (connInfo != null) {
					
				List<VolumeInfo> volumes = connInfo.getVolumes();
				if (connInfo != null && volumes != null && volumes.size() > 0) {
					FileSystemFilterDAO fsFilter = new FileSystemFilterDAO();
					fsFilter.getFilterList();
					List<VolumeInfo> filteredVolumes = new ArrayList<VolumeInfo>();
					for (int i = 0; i < volumes.size(); i++) {
						if (!fsFilter.needFiltered(volumes.get(i))){
							filteredVolumes.add(volumes.get(i));
						}
					}
					// The volume list is replaced only when at least one volume was removed;
					// otherwise the original list object is kept.
					if (filteredVolumes.size() < volumes.size())
						connInfo.setVolumes(filteredVolumes);
				}
			}
		} catch (Throwable e) {
			throw generateInternalErrorAxisFault(e);
		}
		return connInfo;
	}

	/**
	 * Connects a node on behalf of a managing server.
	 * If the node is already registered to the same server (matched by
	 * UUID or name), the registration error code is cleared.
	 * 
	 * @param d2dServerRegistrationInfo
	 * @param nodename
	 * @param user
	 * @param passwd
	 * @param forceManage
	 * @param writeRegFile
	 * @return
	 * @throws ServiceException
	 */
	public NodeConnectionInfo connectNodeWithEdgeInfo(D2DServerRegistrationInfo d2dServerRegistrationInfo, String nodename,
			String user, String passwd, boolean forceManage, boolean writeRegFile)
			throws ServiceException {
		// A null registration yields null without any native call.
		if (d2dServerRegistrationInfo == null) {
			return null;
		}

		int optionType = 0;
		
		if (forceManage) {
			// force connect option
			optionType |= 8;
		}
		
		if (!writeRegFile) {
			// do not write the registration file
			optionType |= 0x10;
		}

		try {
			D2DServerMgrInfo mgrServerInfo = new D2DServerMgrInfo();
			mgrServerInfo.setServerName(d2dServerRegistrationInfo.getServerName());
			mgrServerInfo.setServerUUID(d2dServerRegistrationInfo.getServerUUID());
			
			NodeConnectionInfo connectionInfo = getNativeFacade().connectNode(
					nodename, user, 
					passwd, optionType, mgrServerInfo);
			
			// Errors are wrapped as internal-error faults, including a null connection result from
			// the native layer.
			int errorCode1 = connectionInfo.getErrCode1();
			
			// 30: node already registered to another server
			if (connectionInfo.getErrCode1() == 30) {
				// Code 30 is cleared only when the registered server matches ours by exact UUID or
				// by name ignoring case; 30 is 0x1E, so 30 & ~0x1E gives 0.
				if (d2dServerRegistrationInfo.getServerUUID().equals(connectionInfo.getD2dServer().getServerUUID())
						|| d2dServerRegistrationInfo.getServerName().equalsIgnoreCase(
								connectionInfo.getD2dServer().getServerName())) {
					// mask the error code by clearing bits 1 to 4.
					errorCode1 &= ~0x1E;
				}
			}
			
			connectionInfo.setErrCode1(errorCode1);
			
			return connectionInfo;
		} catch (Throwable e) {
			throw generateInternalErrorAxisFault(e);
		}
	}

	public void submitJob(String executeJobCmd) throws Exception {
		try {
			// The second argument is false here, unlike the license check which passes true.
			int ret = getNativeFacade().executeCommand(executeJobCmd, false);
			if (ret != 0) {
				// This exception is caught by the catch below as well, so a non-zero exit code
				// also reaches the caller as an internal-error fault.
				throw new Exception("fail to submit job, cmd:  " + executeJobCmd);
			}
		} catch(Throwable e) {
			throw generateInternalErrorAxisFault(e);
		}
	}
	
	/**
	 * Turns a D2DTime into a Date in the default time zone with seconds and milliseconds at zero;
	 * null, run-now, or a year of 1900 or less gives the current time.
	 */
	public Date convertD2DTime(D2DTime time) {
		if(time == null || time.isRunNow()) {
			return new Date();
		}
		if(time.getYear() > 1900) {
			Calendar cal = Calendar.getInstance();
			// Month is passed to Calendar unchanged, so it is zero-based, matching what getD2DTime
			// stores; hourOfday, not hour, supplies the 24-hour value.
			cal.set(time.getYear(), time.getMonth(), time.getDay(), time.getHourOfday(), time.getMinute(), 0);
			cal.set(Calendar.MILLISECOND, 0);
			return new Date(cal.getTimeInMillis());
		}
		return new Date();
	}
	
	public boolean isTimeInDSTBeginInterval(int year, int month, int date, int hour, int minute)
	{
		// Calendar is lenient by default, so a wall time that falls in the forward DST gap
		// normalizes forward; for example, if clocks jump from 02:00 to 03:00, 02:30 and 03:30
		// both resolve to the same instant, and true is returned.
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, date, hour, minute, 0);
		
		// Same time one hour later; equal millis means the hour is skipped by DST
		Calendar cal2 = Calendar.getInstance();
		cal2.set(year, month, date, hour + 1, minute , 0);
		
		if(cal.getTimeInMillis() == cal2.getTimeInMillis()) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * @param script
	 * @param ready
	 */
	public int holdJobSchedule(JobScript script, boolean ready) {
		// The ready flag is stored first; -1 is returned if that update fails, and the scheduler
		// is then left alone.
		script.getStartTime().setReady(ready);
		boolean flag = ConfigurationService.getInstance().updateStartTime(script);
		if(!flag)
			return -1;
		
		// Holding removes the scheduled trigger and returns 0; a scheduler failure falls through
		// to -2.
		if(!ready) {
				try {
					ScheduleService.getInstance().deleteJob(script);
					return 0;
				} catch (SchedulerException e) {
					logger.error("can't hold job: " + script.toString(), e);
				}
		}
		else {
			// schedule job again
			if(script.getJobType() == 1) {
				// Job type 1 is reloaded by UUID as a backup configuration before rescheduling;
				// types 21, 22 and 23 are reloaded as restore configurations, and any other type
				// returns -100 without scheduling.
				BackupConfiguration backupJob = 
					ConfigurationService.getInstance().getBackupJobScriptByUUID(script.getUuid());
				try {
					ScheduleService.getInstance().scheduleSingleBackupJob(backupJob);
					return 0;
				} catch (SchedulerException e) {
					logger.error("can't resume job: " + script.toString(), e);
				}
			}
			else if(script.getJobType() == 21 ||
				    script.getJobType() == 23 || 
				    script.getJobType() == 22) {
				RestoreConfiguration restoreJob = 
					ConfigurationService.getInstance().getRestoreJobScriptByUUID(script.getUuid());
				try {
					ScheduleService.getInstance().scheduleRestoreJob(restoreJob);
					return 0;
				} catch (SchedulerException e) {
					logger.error("can't resume job: " + script.toString(), e);
				}
			}
			else {
				// should not go here.
				return -100;
			}
		}
		
		// Reached only when a scheduler call threw.
		return -2;
	}

    public List<String> getSupportedFSType() {
    	
    	return new FileSystemFilterDAO().getSupportFSList();
    }
    
	/**
	 * Month is zero-based as in Calendar, hour is on the 12-hour clock and hourOfday on the
	 * 24-hour clock; for example 14:05 gives hour 2 and hourOfday 14, and amPM is always -1.
	 */
	public D2DTime getCurrentD2DTime() {
		Calendar calendar = Calendar.getInstance();
		
		D2DTime time = new D2DTime();
		time.setYear(calendar.get(Calendar.YEAR));
		time.setMonth(calendar.get(Calendar.MONTH));
		time.setDay(calendar.get(Calendar.DAY_OF_MONTH));
		time.setHour(calendar.get(Calendar.HOUR));
		time.setMinute(calendar.get(Calendar.MINUTE));
		time.setHourOfday(calendar.get(Calendar.HOUR_OF_DAY));
		time.setAmPM(-1);
		return time;
	}

    
	/**
	 * Same field mapping as getCurrentD2DTime but for the given date; convertD2DTime reads back
	 * only year, month, day, hourOfday and minute.
	 */
	public D2DTime getD2DTime(Date dt) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dt);
		
		D2DTime time = new D2DTime();
		time.setYear(calendar.get(Calendar.YEAR));
		time.setMonth(calendar.get(Calendar.MONTH));
		time.setDay(calendar.get(Calendar.DAY_OF_MONTH));
		time.setHour(calendar.get(Calendar.HOUR));
		time.setMinute(calendar.get(Calendar.MINUTE));
		time.setHourOfday(calendar.get(Calendar.HOUR_OF_DAY));
		time.setAmPM(-1);
		return time;
	}

	/**
	 * Removes the client driver from a linux node.
	 * @param server
	 * @return
	 */
	public int removeD2DClientDriver(TargetMachineInfo server) {
		// Returns -1 for a null server and -2 when the native call throws ServiceException;
		// otherwise the native result is returned as it is.
		if(server == null) {
			return -1;
		}
		try {
			return getNativeFacade().removeD2DClientDriver(server.getName(),
					server.getUser(), server.getPassword(), 0);
		} catch (ServiceException e) {
			logger.error("removeD2DClientDriver exception: " + e.getMessage());
			return -2;
		}
	}
		
	public void submitIndexJob(JobScript script) {
		IndexJob job = new IndexJob(getNativeFacade());
		job.submit(script);
	}
	
	/**
	 * Returns null for an unknown type and an empty list when the folder is missing; otherwise the
	 * names of plain files only, minus those with the filtered extension.
	 */
	public List<String> getScripts(int type){
		String scriptFolder = getScriptFolderByType(type);
		if(scriptFolder == null){
			return null;
		}else{
			File file = new File(scriptFolder);
			List<String> scriptList = new ArrayList<String>();
			if(!file.exists()){
				return scriptList;
			}
			File scripts[] = file.listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					// Only the text after the last dot counts: "a.DEP" is excluded, "a.dep.sh" and
					// a name with no dot are kept.
					int pos = name.lastIndexOf(".");
					if(pos == -1){
						return true;
					}
					
					if(FILTER_OUT_FILE_SUFFIX.equalsIgnoreCase(name.substring(pos + 1, name.length()))){
						return false;
					}
					
					return true;
				}
			});
			for(File script : scripts){
				if(script.isDirectory()){
					continue;
				}else{
					scriptList.add(script.getName());
				}
			}
			return scriptList;
		}
	}
	
	/**
	 * Every folder is resolved against the current usr folder on each call, so a change there
	 * takes effect at once.
	 */
	public String getScriptFolderByType(int type){
		if(type == SCRIPT_TYPE_COMMON){
			return ServiceContext.getInstance().getUsrFolder();
		}else if(type == SCRIPT_TYPE_PREPOST){
			return ServiceContext.getInstance().getUsrFolder() + File.separator + PREPOST_SCRIPTS_FOLDER;
		}else if(type == SCRIPT_TYPE_DISCOVERY){
			return ServiceContext.getInstance().getUsrFolder() + File.separator + DISCOVERY_SCRIPTS_FOLDER;
		}else if(type == SCRIPT_TYPE_ALERT){
			return ServiceContext.getInstance().getUsrFolder() + File.separator + ALERT_SCRIPTS_FOLDER;
		}else if(type == SCRIPT_TYPE_SHARE){
			return ServiceContext.getInstance().getUsrFolder() + File.separator + SHARE_SCRIPTS_FOLDER;
		}
		else{
			return null;
		}
	}
	
	/**
	 * Only the OS version is taken from the server-info command; null when that command fails.
	 */
	public D2DServerInfo getD2DServerInfoModel(){
		HashMap<String, String> map = getD2DServerInfo();
		if(map != null){
			D2DServerInfo info = new D2DServerInfo();
			info.setOsVersion(map.get("os_version"));
			return info;
		}else{
			return null;
		}
	}
	
	/**
	 * The server and resource sections are filled only when the server-info command succeeds;
	 * backup storages, node summary and job summary are always queried.
	 */
	public Dashboard getDashboardInformation(){
		Dashboard dashboard = new Dashboard();
		HashMap<String, String> map = getD2DServerInfo();
		if(map != null){
			D2DServerInfo info = new D2DServerInfo();
			info.setOsVersion(map.get("os_version"));
			try{
				// Uptime is parsed as a float and then truncated, for example "1234.9" becomes
				// 1234; a parse failure here also skips the restore_utility value that comes after
				// it.
				float uptime = Float.parseFloat(map.get("up_time"));
				info.setUpTime((long)uptime);
				
				int intalled = Integer.parseInt(map.get("restore_utility"));
				info.setRestoreUtility(intalled == 1);
			}catch(NumberFormatException e1){
				logger.error(e1);
			}
			// Querying the license status here also updates the license flag in ServiceContext as
			// a side effect.
			info.setRunningJobs(getRunningJobStatusList().size());
			info.setLicense(getCurrentLicenseStatus());
			dashboard.setServerInformation(info);
			
			ResourceUsage usage = new ResourceUsage();
			// All usage values share one try block, so the first unparsable value leaves it and
			// every later field unset.
			try{
				usage.setCpuUsage(CPUMonitor.getCpuUsage());
				logger.debug("exact cpu_usage = " + usage.getCpuUsage());
				usage.setPhysicalMemoryFree(Long.parseLong(map.get("memory_free")));
				usage.setPhysicalMemoryTotal(Long.parseLong(map.get("memory_total")));
				usage.setSwapSizeFree(Long.parseLong(map.get("swap_free")));
				usage.setSwapSizeTotal(Long.parseLong(map.get("swap_total")));
				usage.setInstallationVolumeFree(Long.parseLong(map.get("installation_volume_free")));
				usage.setInstallationVolumeTotal(Long.parseLong(map.get("installation_volume_total")));
			}catch(NumberFormatException e){
				logger.error(e);
			}
			
			dashboard.setResourceUsage(usage);
		}
		BackupLocationDAO locationDAO = new BackupLocationDAO();
		List<BackupLocationInfo> list = locationDAO.getBackupLocationInfoList();
		if(list != null && list.size() > 0)
			dashboard.setBackupStorages(list.toArray(new BackupLocationInfo[0]));
		else
			logger.info("There is no backup resource.");
		
		TargetMachineDAO targetDAO = new TargetMachineDAO();
		TargetSummary targetSummary = targetDAO.getTargetSummaryInfo();
		dashboard.setNodeSummary(targetSummary);
		
		JobHistoryDAO jobDAO = new JobHistoryDAO();
		JobSummary jobSummary = jobDAO.getJobSummaryInfo();
		dashboard.setJobSummary(jobSummary);
		
		return dashboard;
	}
	
	/**
	 * With no management server the license command is run to decide whether licensing works; a
	 * managed server is always treated as working, and when it does not work the summary status is
	 * 7.
	 */
	private LicenseStatusSummary getCurrentLicenseStatus(){
		
		if(D2DServerService.getInstance().getManagementServer() == null)
			ServiceContext.getInstance().setLicenseCanWork(getInstance().checkIfLicenseCanWork());
		else
			ServiceContext.getInstance().setLicenseCanWork(true);
		
		LicenseStatusSummary result = new LicenseStatusSummary();
		
		if(ServiceContext.getInstance().isLicenseCanWork()){
			result = filterLicenseStatusFromDB();
		}else{
			result.setStatus(7);
		}
		return result;
	}
	
	/**
	 * Folds per-status counts into one summary by priority: failure (codes 0, 1, 6, summed) over
	 * expired (4) over trial (3) over will-expire (5) over valid (everything else, summed).
	 */
	private LicenseStatusSummary filterLicenseStatusFromDB(){
		TargetMachineDAO dao = new TargetMachineDAO();
		List<LicenseStatusSummary> list = dao.queryLicenseStatus();
		LicenseStatusSummary failure = new LicenseStatusSummary();
		LicenseStatusSummary expired = new LicenseStatusSummary();
		LicenseStatusSummary trial = new LicenseStatusSummary();
		LicenseStatusSummary willExpired = new LicenseStatusSummary();
		LicenseStatusSummary valid = new LicenseStatusSummary();
		
		for(LicenseStatusSummary status : list){
			if(status.getStatus() == 0
					|| status.getStatus() == 1
					|| status.getStatus() == 6){
				failure.setStatus(1);
				failure.setCount(failure.getCount() + status.getCount());
			}else if(status.getStatus() == 4){
				expired.setStatus(4);
				// For codes 4, 3 and 5 the count is overwritten, not added, so if the same code
				// comes back in several rows the last one wins.
				expired.setCount(status.getCount());
			}else if(status.getStatus() == 3){
				trial.setStatus(3);
				trial.setCount(status.getCount());
			}else if(status.getStatus() == 5){
				willExpired.setStatus(5);
				willExpired.setCount(status.getCount());
			}else{
				valid.setStatus(2);
				valid.setCount(valid.getCount() + status.getCount());
			}
		}
		
		// Example: rows {2: 10, 6: 1} give failure with count 1, because any failing node outranks
		// the valid ones.
		if (failure.getCount() > 0) {
            return failure;
        }
        if (expired.getCount() > 0) {
            return expired;
        }
        if (trial.getCount() > 0) {
            return trial;
        }
        if (willExpired.getCount() > 0) {
            return willExpired;
        }
        return valid;
	}
	
	/**
	 * Runs <home>/sbin/getd2dserverinfo -a, waits for it to exit, then parses its standard output
	 * into key/value pairs; a non-zero exit or any exception gives null.
	 */
	public HashMap<String, String> getD2DServerInfo(){
		BufferedReader br = null;
		try{
			String command = ServiceContext.getInstance().getHomePath() + "/sbin/getd2dserverinfo -a";
			logger.debug("cmd: " + command);
			
			Process proc = Runtime.getRuntime().exec(command);
			int result = proc.waitFor();
			
			if(result == 0){
				HashMap<String, String> map = new HashMap<String, String>();
				br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				String line = null;
				while((line = br.readLine()) != null){
					parseLine(line, map);
				}
				return map;
			}else{
				logger.error("fail to getd2dserverinfo");
				return null;
			}
			
		}catch(Exception e){
			logger.error(e);
			return null;
		}finally{
			if(br != null){
				try{
					br.close();
				}catch(Exception e){}
			}
		}
	}
	
	/**
	 * Splits on "=" and keeps only lines with exactly two parts, trimmed; "a = b" stores a→b,
	 * while "a=b=c" and "a=" are logged and dropped.
	 */
	private void parseLine(String line, HashMap<String, String> map){
		String[] temp = line.split("=");
		if(temp.length != 2){
			logger.error("can't parse: " + line);
		}else{
			logger.debug(line);
			map.put(temp[0].trim(), temp[1].trim());
		}
	}

	public JobSummary getJobSummaryInformation(JobSummaryFilter filter){
		JobHistoryDAO jobDAO = new JobHistoryDAO();
		JobSummary jobSummary = jobDAO.getJobSummaryInfo(filter);
		return jobSummary;
	}
	
	/**
	 * Users other than root (compared ignoring case) must appear in allow_login_users; the
	 * credentials are then proven by opening and closing an SSH session, and the local auth key is
	 * returned.
	 */
	public String validateUser(String machine, String username, String pwd) throws ServiceException {
		if(!"root".equalsIgnoreCase(username)) {
			Map<String, String> serverCfg = ServiceUtils.getServerConfig();
			String allowUserList = serverCfg.get("allow_login_users");
			if(StringUtil.isEmptyOrNull(allowUserList)) {
				throw new ServiceException(FlashServiceErrorCode.Login_Not_Allow_User);
			}
			// The list is separated by single spaces and matched exactly with case, so "alice bob"
			// admits alice and bob but not Alice.
			String[] userArray = allowUserList.split(" ");
			boolean allow = false;
			for(String user : userArray) {
				if(user.equals(username)) {
					allow = true;
					break;
				}
			}
			if(!allow) {
				throw new ServiceException(FlashServiceErrorCode.Login_Not_Allow_User);
			}
		}
		
		try{
			// Only a successful open matters; the handle is closed at once and the session is not
			// used.
			long handle = getNativeFacade().openSSHConnection(machine, username, pwd, 2);
			getNativeFacade().closeSSHConnection(handle);
			return ServiceContext.getInstance().getLocalServer().getAuthKey();
		}catch(ServiceException e){
			logger.error("Failed to validate user", e);
			throw e;
		}
	}
	
	public String validateLocalUser(String username, String password) throws ServiceException{
		return validateLocalUser(username, password, null);
	}
	
	/**
	 * FAS login is tried first and returns the key on 0; on failure it falls through to customized
	 * accounts if they are enabled, and otherwise to SSH on the loopback address.
	 */
	public String validateLocalUser(String username, String password, String accessIp) throws ServiceException{
		// Try to use FAS login.
		if (ServiceContext.getInstance().isFasInstalled()) {
			int ret = FasService.getService().validateFasUser(username, password);
			if (ret == 0) {
				return ServiceContext.getInstance().getLocalServer().getAuthKey();
			} else {
				logger.error("Failed to validate fas user " + username + " ret " + ret);
			}
		}
		// Try to use customized user.
		if (isLoginWithCustomizedUser()) {
			return loginWithCustomizedUser(username, password, accessIp);
		}

		int sshPort = getNativeFacade().getSSHPort();
		StringBuffer machine = new StringBuffer("127.0.0.1");
		if(sshPort != 0){
			machine.append(":"+sshPort);
		}

		return validateUser(machine.toString(), username, password);
	}

	/**
	 * Enabled only when ui_login_use_udp_user equals "true", ignoring case; a missing key means
	 * false.
	 */
	private boolean isLoginWithCustomizedUser() {
		boolean ret = false;
		Map<String, String> cfg = ServiceUtils.getServerConfig();

		String use_customized_user = cfg.get("ui_login_use_udp_user");

		if (use_customized_user != null
				&& use_customized_user.equalsIgnoreCase("true")) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Checks a stored account: missing or locked accounts are rejected, the stored password is
	 * decrypted and compared exactly, and a mismatch counts as a failure that can lock the
	 * account.
	 */
	private String loginWithCustomizedUser(String username, String password,
			String accessIP) throws ServiceException {
		AccountDAO dao = new AccountDAO();
		try {
			Account account = dao.findAccountByUsername(username);
			if (account == null) {
				throw new ServiceException(
						FlashServiceErrorCode.Login_User_Not_Exist);
			}

			// Status 1 is rejected as locked before the password is checked.
			if (account.getStatus() == 1) {
				throw new ServiceException(
						FlashServiceErrorCode.Login_User_Locked);
			}
			account.setLoginIP(accessIP);
			String realPwd = getNativeFacade().decrypt(account.getPassword());
			if (!realPwd.equals(password)) {

				dao.increseFailureTime(account);

				int lock_user_time = getLockUserTime();

				// Lock user after failure over {lock_user_time} times
				if (account.getLoginFailureTime() == (lock_user_time - 1)) {
					dao.lockUser(account);
					throw new ServiceException(
							FlashServiceErrorCode.Login_User_Locked, username);
				}

				// With a limit of 5, a count of 3 leaves 1 and gives the warning with 1; a count
				// of 0 leaves 4, which is above 3, so the plain wrong-credential error is used.
				int remainTime = lock_user_time
						- account.getLoginFailureTime() - 1;

				// If Login_WrongCredential_Failure_Time show warning for failure time
				if (remainTime <= LOGIN_SHOW_WARNING_TIME) {
					throw new ServiceException(
							FlashServiceErrorCode.Login_WrongCredential_Failure_Time,
							remainTime);
				} else {
					throw new ServiceException(
							FlashServiceErrorCode.Login_WrongCredential);
				}
			}

			// On success the login time is recorded and the failure count reset before the key is
			// returned.
			account.setLastLoginTime(ServiceUtils.getDateInSecond());
			dao.resetFailureTime(account);

			return ServiceContext.getInstance().getLocalServer().getAuthKey();
		} catch (SQLException e) {
			logger.error("Failed to get account.", e);
			throw new ServiceException(
					FlashServiceErrorCode.Common_DataBaseError);
		}

	}

	/**
	 * Reads login_failure_time_to_lock_user with a floor of 3: "10" gives 10, "1" gives 3, and a
	 * missing or non-numeric value keeps the default of 5.
	 */
	private int getLockUserTime() {
		int lockUserTime = 5; // default value, lock user after try 5 times.

		Map<String, String> cfg = ServiceUtils.getServerConfig();

		String cfg_lock_user_time = cfg
				.get("login_failure_time_to_lock_user");

		if (cfg_lock_user_time != null) {

			try {
				lockUserTime = Integer.valueOf(cfg_lock_user_time);
				if (lockUserTime < 3) {
					lockUserTime = 3;
				}
			} catch (Exception e) {
				logger.error(
						"Failed to get lock user time from cfg. use default value",
						e);
			}
		}

		return lockUserTime;
	}

	/**
	 * Returns 0 when the key equals the local server's auth key exactly, and -1 otherwise,
	 * including for null.
	 */
	public int validateByKey(String key){
		String localKey = ServiceContext.getInstance().getLocalServer().getAuthKey();
		if(localKey.equals(key)){
			return 0;
		}
		return -1;
	}

	/**
	 * A failed check reports the job as running, so callers do not treat a job in an unknown state
	 * as finished.
	 */
	public boolean isJobRunning(String uuid) {
		try {
			return getNativeFacade().isJobRunning(uuid);
		} catch (ServiceException e) {
			logger.error("can't check if job[" + uuid + "] is running", e);
			return true;
		}
	}
	
	public VersionInfo getVersionInfo(){
		// The offset is taken for the current instant, so it includes any DST shift now in effect.
		TimeZone tz = Calendar.getInstance().getTimeZone();
		
		VersionInfo versionInfo = new VersionInfo();
		versionInfo.setLiveCD(ServiceContext.getInstance().isLiveCD());
		versionInfo.setSupportWakeOnLan(isSupportWakeOnLan());
		versionInfo.setLocale(ServiceContext.getInstance().getLocale());
		versionInfo.setLicensed(isLicensed());
		versionInfo.setVersion(getVersion());
		versionInfo.setBuildNumber(getBuildNumber());
        versionInfo.setTimeZoneOffset(tz.getOffset(System.currentTimeMillis()));
		versionInfo.setManagedServer(D2DServerService.getInstance().getManagementServer());
		versionInfo.setLiveCDIsoExist(isLiveCDIsoExist());
		versionInfo.setEnableExcludeFile(ServiceContext.getInstance().isEnableExcludeFile());
		Map<String, String> scfg = ServiceUtils.getServerConfig();
		// Without a server config, the defaults are: default user shown, user root, and a 60
		// minute logout time.
		if(scfg != null) {
			// enable non root user
			String enableNonRoot = scfg.get("enable_non_root_user");
			if(enableNonRoot != null) {
				versionInfo.setEnableNonRootUser(Boolean.parseBoolean(enableNonRoot));
			}else {
				versionInfo.setEnableNonRootUser(false);
			}
			// show default user when login
			String isShowDefaultUser = scfg.get("show_default_user_when_login");
			boolean isShow = true;
			if(isShowDefaultUser != null) {
				isShow = Boolean.parseBoolean(isShowDefaultUser);
			}
			versionInfo.setShowDefaultUserWhenLogin(isShow);
			// Default user: with customized login, the first account's name or ""; otherwise the
			// first entry of allow_login_users, or root when that list is empty.
			if(isShow) {
				String loginWithCustomizedUser = scfg.get("ui_login_use_udp_user");
				if (loginWithCustomizedUser != null
						&& loginWithCustomizedUser.equalsIgnoreCase("true")) {

					AccountDAO dao = new AccountDAO();

					List<Account> accountList = dao.getAccountList();

					if (accountList != null && accountList.size() > 0) {
						versionInfo.setDefaultUser(accountList.get(0)
								.getUsername());
					} else {
						versionInfo.setDefaultUser("");
					}

				} else {
					String allowUserList = scfg.get("allow_login_users");
					if(!StringUtil.isEmptyOrNull(allowUserList)) {
						String[] userArray = allowUserList.split(" ");
						versionInfo.setDefaultUser(userArray[0]);
					}else {
						versionInfo.setDefaultUser("root");
					}
				}
			}else {
				versionInfo.setDefaultUser("");
			}
			
			
			//time out
			String uiTimeout = scfg.get( "ui_timeout" );
            // Default 60 with an upper bound of 60 and no lower bound: "90" gives 60, "15" gives
            // 15, and an unparsable value keeps 60.
            int timeout = 60;
            if( uiTimeout != null ) {
                try{
                    timeout = Integer.valueOf( uiTimeout );
                } catch( Exception e ) {
                    logger.error( "get ui timout error", e );
                }
            }
            timeout	= (timeout > 60) ? 60 : timeout; // max value is 60.
            versionInfo.setUiLogoutTime( timeout );
		}else {
			versionInfo.setShowDefaultUserWhenLogin(true);
			versionInfo.setDefaultUser("root");
			versionInfo.setUiLogoutTime( 60 );
		}
		
		
		versionInfo.setServerCapability(ServiceUtils.getServerCapability());
		// Cloud fields are copied from ServiceContext, so they are filled only after setCloudInfo
		// has run.
		getCloudInfo(versionInfo);
		versionInfo.setUDPArchiveInstalled(ServiceContext.getInstance().isFasInstalled());
		return versionInfo;
	}
	
	/**
	 * Stores detected cloud details in ServiceContext; if nothing is detected, the in-cloud flag
	 * is left as it was, not cleared.
	 */
	public void setCloudInfo() {
		logger.info("set cloud info start.");
		ServerCloudInfo serverCloudInfo = getServerCloudInfo();
		if (serverCloudInfo != null) {
			ServiceContext.getInstance().setInCloud(true);
			ServiceContext.getInstance().setServerCloudInfo(serverCloudInfo);
		}
		logger.info("set cloud info finish.");
	}
	
	/**
	 * AWS is probed first, and Azure only when that returns null; each probe waits at most about a
	 * second to connect and a second to read.
	 */
	public ServerCloudInfo getServerCloudInfo() {
		ServerCloudInfo serverCloudInfo = getAWSCloudInfo();
		
		if (serverCloudInfo == null) {
			serverCloudInfo = getAzureCloudInfo();
		}
		return serverCloudInfo;
	}
					
	private ServerCloudInfo getAWSCloudInfo() {
		ServerCloudInfo serverCloudInfo = null;
		String cloudType = getURLOutput(AWS_METADATA_URL + "/services/partition", null);
		// A partition containing "aws" gives type 1, and exactly "aws-cn" gives type 2; later
		// lookups that fail leave null fields.
		if (cloudType != null && cloudType.contains("aws")) {
			logger.info("This server is in aws cloud");
			serverCloudInfo = new ServerCloudInfo();
			serverCloudInfo.setCloudType(1);
			if (cloudType.equals("aws-cn")) {
				logger.info("This server is in aws china cloud");
				serverCloudInfo.setCloudType(2);
			}
			String instanceId = getURLOutput(AWS_METADATA_URL + "/instance-id", null);
			logger.info("Cloud instance id is " + instanceId);
			serverCloudInfo.setInstanceId(instanceId);
			String privateIP = getURLOutput(AWS_METADATA_URL + "/local-ipv4", null);
			logger.info("Cloud private ip is " + privateIP);
			serverCloudInfo.setPrivateIP(privateIP);
			String publicIP = getURLOutput(AWS_METADATA_URL + "/public-ipv4", null);
			logger.info("Cloud public ip is " + publicIP);
			serverCloudInfo.setPublicIP(publicIP);
			String zone = getURLOutput(AWS_METADATA_URL + "/placement/availability-zone", null);
			logger.info("Zone is " + zone);
			serverCloudInfo.setAvailablilityZone(zone);
			String mac = getURLOutput(AWS_METADATA_URL + "/mac", null);
			// The MAC address from the previous call forms part of the path; if that call failed,
			// the path holds the text "null" and the lookup fails as well.
			String networkId = getURLOutput(AWS_METADATA_URL + "/network/interfaces/macs/" + mac + "/vpc-id", null);
			logger.info("Network id is " + networkId);
			serverCloudInfo.setNetworkId(networkId);
			String subnetId = getURLOutput(AWS_METADATA_URL + "/network/interfaces/macs/" + mac + "/subnet-id", null);
			logger.info("Subnet id is " + subnetId);
			serverCloudInfo.setSubnetId(subnetId);
		}
		return serverCloudInfo;
	}
	
	private ServerCloudInfo getAzureCloudInfo() {
		ServerCloudInfo serverCloudInfo = null;
		Map<String, String> header = new HashMap<String, String>();
		header.put("Metadata", "true");
		String cloudType = getURLOutput(MICROSOFT_AZURE_METADATA_URL + MICROSOFT_AZURE_METADATA_URL_SUFFIX, header);
		// Any non-null reply counts as Azure, even an empty body, since getURLOutput returns ""
		// when nothing is read.
		if (cloudType != null) {
			logger.info("This server is in azure cloud");
			serverCloudInfo = new ServerCloudInfo();
			serverCloudInfo.setCloudType(3);
			String instanceId = getURLOutput(MICROSOFT_AZURE_METADATA_URL + "/compute/vmId" + MICROSOFT_AZURE_METADATA_URL_SUFFIX, header);
			logger.info("Cloud instance id is " + instanceId);
			serverCloudInfo.setInstanceId(instanceId);
			String privateIP = getURLOutput(MICROSOFT_AZURE_METADATA_URL + "/network/interface/0/ipv4/ipaddress/0/ipaddress" + MICROSOFT_AZURE_METADATA_URL_SUFFIX, header);
			logger.info("Cloud private ip is " + privateIP);
			serverCloudInfo.setPrivateIP(privateIP);
			String publicIP = getURLOutput(MICROSOFT_AZURE_METADATA_URL + "/network/interface/0/ipv4/ipaddress/0/publicip" + MICROSOFT_AZURE_METADATA_URL_SUFFIX, header);
			logger.info("Cloud public ip is " + publicIP);
			serverCloudInfo.setPublicIP(publicIP);
			String region = getURLOutput(MICROSOFT_AZURE_METADATA_URL + "/compute/location" + MICROSOFT_AZURE_METADATA_URL_SUFFIX, header);
			logger.info("Cloud region is " + region);
			serverCloudInfo.setAvailablilityZone(region);
			// Network ID is set to an empty string, since no network lookup is made for Azure.
			serverCloudInfo.setNetworkId("");
		}
		return serverCloudInfo;
	}
	
	private void getCloudInfo(VersionInfo versionInfo) {
		versionInfo.setInCloud(ServiceContext.getInstance().isInCloud());
		versionInfo.setServerCloudInfo(ServiceContext.getInstance().getServerCloudInfo());

	}

	/**
	 * Fetches a URL with 1 second connect and read timeouts and joins the response lines without
	 * separators ("a\nb" becomes "ab"); any exception gives null.
	 */
	private String getURLOutput(String urlStr, Map<String, String> header) {
		URLConnection conn = null;
		BufferedReader in = null;
		String result = "";
		try {
			String metadataHost = ServiceUtils.getServerConfig().get("cloud_metadata_host");
			if (metadataHost != null && !metadataHost.trim().isEmpty()) {
				// Replaces the link-local host in the URL with the configured metadata host,
				// trimmed.
				urlStr = urlStr.replace("169.254.169.254", metadataHost.trim());
			}
			URL url = new URL(urlStr);
			conn = url.openConnection();
			conn.setConnectTimeout(1000);
			conn.setReadTimeout(1000);
			// Headers must be set before connect(); Azure passes Metadata: true and AWS passes no
			// headers.
			if (header != null) {
				for (String key : header.keySet()) {
					conn.setRequestProperty(key, header.get(key));
				}
			}
			conn.connect();
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				result += line;
			}
			logger.debug("getURLOutput " + result);
			return result;
		} catch (Exception e) {
			logger.error("Failed to getURLOutput.", e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
	}
	
	/**
	 * Wake-on-LAN counts as supported when usr/wake/d2dwakeonlan.sh exists.
	 */
	private boolean isSupportWakeOnLan(){
		String wakeOnLanScript = ServiceContext.getInstance().getUsrFolder() + File.separator + 
										"wake" + File.separator + "d2dwakeonlan.sh";
		File file = new File(wakeOnLanScript);
		if(file.exists()){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Only checks that the ISO file exists under <home>/packages.
	 */
	private boolean isLiveCDIsoExist() {
		String filePath = ServiceContext.getInstance().getHomePath() + File.separator + "packages" + File.separator + "UDP_Agent_Linux-LiveCD.iso";
		File file = new File(filePath);
		if(file.exists()){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Active recovery job scripts, keyed by job UUID and kept apart from jobCache.
	 */
	public void addArJobCache(String jobUUID, JobScript script) {
		
		arJobCache.put(jobUUID, script);
	}

	public void removeArJobCache(String jobUUID) {
		arJobCache.remove(jobUUID);
	}

	public JobScript getArJobFromCache(String jobUUID) {
		
		return arJobCache.get(jobUUID);
	}
	
	/**
	 * Returns the live synchronized map, not a copy; callers change it directly and must lock on
	 * it while iterating.
	 */
	public Map<String, Integer> getArRunningCache() {
		
		return arRunningCache;
	}
	
	/**
	 * Licensed when any component reports a total license count above zero; a null or empty list
	 * means not licensed.
	 */
	private boolean isLicensed() {
		List<LicenseStatusInformation> list = 
				LicenseServerService.getInstance().getComponentStatusList();
		if(list == null || list.size() == 0) {
			return false;
		}
		for(LicenseStatusInformation license : list) {
			if(license.getTotalLicenseCount() > 0) {
				return true;
			}
		}
		return false;
	}
	
	public String getVersion() {
		return "6.5";
	}
	
	/**
	 * Reads the first line of RELVERSION and removes "(build " and ")", so "A (build B)" becomes
	 * "A B"; a missing file or an empty first line gives "".
	 */
	public String getBuildNumber() {
        String versionFile = ServiceContext.getInstance().getHomePath() + File.separator + "RELVERSION";
        Scanner scanner = null;
        String version = "";
        
        try{
        	scanner = new Scanner(new File(versionFile));
        	if(scanner.hasNextLine()) {
        		version = scanner.nextLine();
        		version = version.replace("(build ", "");
        		version = version.replace(")", "");
        	}
        } catch(FileNotFoundException e){
        	logger.info(versionFile + " is not exist!");
            return version;
        } finally {
        	if (scanner != null) {
        		scanner.close();
        	}
        }
        return version;
    }
	
	
	/**
	 * Checks every job the native layer reports as running.
	 */
	public void clearCrashJobIfNeed() {
 		List<JobStatus> list = getRunningJobStatusList();
		for (JobStatus status : list) {
			clearCrashJobIfNeed(status);
		}
	}
	

	/**
	 * A job counts as crashed when its .lck file can be locked (so no other process holds it) and
	 * its shared-memory file still exists; its leftovers are then deleted, the queue entry marked
	 * failed and a history row written.
	 */
	public void clearCrashJobIfNeed(JobStatus status) {
		String uuid = status.getUuid();
 		String lckFilePath = ServiceContext.getInstance().getJobQueueFolder() + File.separator + uuid + ".lck";
		File lckfile = new File(lckFilePath);
		boolean deleteLckFile = false;
		if (lckfile.exists()) {
			FileChannel channel = null;
			FileLock lock = null;
			try {
				// Opened in append mode so the existing lock file is not truncated; tryLock
				// returns null, and nothing is done, when another process holds the lock.
				channel = new FileOutputStream(lckfile, true).getChannel();
				lock = channel.tryLock();
				if (lock != null) {
					logger.debug("Checking if job " + uuid + " is crashed.");
					String CAD2Duuid = "/dev/shm/ARCD2D" + uuid;
					String semCAD2Duuid = "/dev/shm/sem.ARCD2D" + uuid;
		
					File file = new File(CAD2Duuid);
					
					if (file.exists()) {
						logger.error(uuid + " is crashed.");
						
						deleteFile(CAD2Duuid);
						deleteFile(semCAD2Duuid);
						deleteLckFile = true;
						
						String jqFile = ServiceContext.getInstance().getJobQueueFolder() + File.separator + uuid + ".js";
						deleteFile(jqFile);
						
						logger.info("Marking JobStatus as failed in Job Queue for job: " + status.getJobID());
						JobQueueDAO dao = new JobQueueDAO();
						dao.markJobStautsAsFailed(uuid);
						
						logger.info("Generating job history for job: " + status.getJobID());
						// Status 3 is stored in the history row written for the crashed job.
						status.setStatus(3);
						logger.debug(status.toString());
						JobHistoryDAO historyDAO = new JobHistoryDAO();
						historyDAO.insertJobHistory(status);
					}
					
					//Check Backup location
					BackupService.getInstance().reviseCurrentJobCount(status);
				}
			} catch (IOException e) {
				logger.error("clearCrashJobIfNeed", e);
			} catch (Exception e) {
				logger.error("clearCrashJobIfNeed", e);
			} finally {
				if (lock != null) {
					try {

						lock.release();
					} catch (IOException e) {
						logger.error("clearCrashJobIfNeed", e);
					}

				}
				if (channel != null)
					try {
						channel.close();
					} catch (IOException e) {
						logger.error("clearCrashJobIfNeed", e);
					}
			}
			// The lock file is deleted only after the lock is released and the channel closed.
			if (deleteLckFile) {
				deleteFile(lckFilePath);
			}
		}
	}
	
	/**
	 * Checks only the running job with the given UUID and clears it if it has crashed.
	 * @param uuid
	 */
	public void clearCrashJobIfNeed(String uuid) {
		// Does nothing when the native layer reports no running job with this UUID.
		List<String> uuidList = new ArrayList<String>();
		uuidList.add(uuid);
		List<JobStatus> jobList = getRunningJobStatusList(uuidList);
		if (jobList != null && jobList.size() > 0) {
			JobStatus jobStatus = jobList.get(0);
			clearCrashJobIfNeed(jobStatus);
		}
	}

	
	/**
	 * If the database records active jobs but no job is actually running,
	 * reset the records to ready.
	 */
	public void clearActiveJobIfNeed() {
		// Database records are reset only when some job is marked active but the native layer
		// reports no running job at all; a single running job skips the reset.
		JobQueueDAO dao = new JobQueueDAO();
		List<JobStatus> activeJobList = dao.getActiveJobList();
		if (activeJobList != null && activeJobList.size() > 0) {
		    List<JobStatus> list = getRunningJobStatusList();
		    if ((list == null) || (list.size() == 0)) {
		    	logger.info("db record says some jobs are running but actually no backup job running. update db record to ready");
		    	// -1 signals failure; any other value is the number of records changed.
		    	int ret = dao.updateJobStatus();
		    	if (ret != -1) {
		    		logger.info("change active to ready successfully record conut:" + ret);
		    	} else {
		    		logger.error("failed change active to ready");
		    	}
		    }
		}
	}
	
	/**
	 * Every job the database lists as active but that is not among the running UUIDs has its
	 * location job count corrected through BackupService.
	 */
	public void reviseCurrentJobCount() {
        JobQueueDAO dao = new JobQueueDAO();
        List<JobStatus> activeJobList = dao.getActiveJobList();
        
        List<JobStatus> runningJobList = getRunningJobStatusList();
        List<String> runningJobIdList = new ArrayList<String>();
        for (JobStatus jobStatus : runningJobList) {
            runningJobIdList.add(jobStatus.getUuid());
        }
        
        for (JobStatus jobStatus : activeJobList) {
            if (!runningJobIdList.contains(jobStatus.getUuid())) {
                BackupService.getInstance().reviseCurrentJobCount(jobStatus);
            }
        }
	}
	
	/**Update current job count for all
	 * Step 1: Get all running jobs and find related locations
	 * Step 2: Update current job count for location
	 */
	public void updateCurrentJobCount() {
	    // Counts running backup jobs per destination, for example two jobs to /a and one to /b
	    // give {/a: 2, /b: 1}, and writes each count only for location types 1, 2 and 6.
	    List<JobStatus> runningJobList = getRunningJobStatusList();
	    if (runningJobList != null && runningJobList.size() > 0) {
	        Map<String, Integer> locationRunningMap = new HashMap<String, Integer>();
	        for (JobStatus jobStatus : runningJobList) {
	            // only update current job count for backup job
	            if (ServiceUtils.isBackupJob(jobStatus.getJobType()) && jobStatus.getBackupLocationInfo() != null) {
	                int currentCount = 0;
	                if (locationRunningMap.get(jobStatus.getBackupLocationInfo().getBackupDestLocation()) != null) {
	                    currentCount = locationRunningMap.get(jobStatus.getBackupLocationInfo().getBackupDestLocation());
	                }
	                locationRunningMap.put(jobStatus.getBackupLocationInfo().getBackupDestLocation(), currentCount + 1);
	            }
	        }
	        // When no backup job with a location is counted, every location is reset to 0;
	        // otherwise locations missing from the map keep their stored count.
	        if (!locationRunningMap.isEmpty()) {
	            BackupLocationDAO dao = new BackupLocationDAO();
	            for (String location : locationRunningMap.keySet()) {
	                try {
	                    BackupLocationInfo backupLocation = dao.getBackupLocationInfoByLocation(location);
	                    if (backupLocation != null) {
	                        // only these location types rely on the job count
	                        if (backupLocation.getType() == 2
	                                || backupLocation.getType() == 1
	                                || backupLocation.getType() == 6) {
	                            logger.info("Update current job count to " + locationRunningMap.get(location) + " for " + location);
	                            dao.updateCurrentJobCountByUUID(locationRunningMap.get(location), backupLocation.getUuid());
	                        }
	                    } else {
	                        logger.info("Can't find location " + location);
	                    }
	                } catch (SQLException e) {
	                    logger.error("Failed to get location.", e);
	                }
	            }
	        } else {
	            // No backup is running, it is better to update all location info as idle
	            updateCurrentJobCountForAll();
	        }
	    } else {
	        // No backup is running, it is better to update all location info as idle
	        updateCurrentJobCountForAll();
	    }
	}
	
	/**
	 * Update all the database item of backup location as idle
	 */
	private void updateCurrentJobCountForAll() {
	    logger.info("updateCurrentJobCountForAll to 0.");
	    BackupLocationDAO dao = new BackupLocationDAO();
	    try {
	        dao.updateCurrentJobCount(0);
	    } catch (SQLException e) {
	        logger.error("Failed to updateCurrentJobCountForAll.", e);
	    }
	}

	/**
	 * Logs success or failure and never throws; a missing file just logs failure.
	 */
	private void deleteFile(String path) {
		File file = new File(path);
		boolean flag = file.delete();
		if (flag == true) {
			logger.info("Success to delete file: " + path);
		} else {
			logger.info("Fail to delete file: " + path);
		}
	}

	/**
	 * Live CD always passes; exit code 126 or an IOException means the license cannot work, while
	 * any other exception is treated as working.
	 */
	public boolean checkIfLicenseCanWork() {
		if(ServiceContext.getInstance().isLiveCD())
			return true;
		
		try{
			int result = getNativeFacade().executeCommand(CMD_CHECK_LICENSE_APP, true);
			if(result != 126) {
				return true;
			}else{
			  return false;
			}
			
		}catch(IOException e){
			logger.error(e);
			return false;
		}catch(Exception e){
			logger.error(e);
			return true;
		}
	}

	/**
	 * An empty UUID looks the plan up by ID with type 1, otherwise by template ID; after storing
	 * the disabled flag, the plan is scheduled or all its triggers removed, and -1 means not found
	 * or the update failed.
	 */
	public int enablePlan(int planId, String uuid, boolean isEnable) {
		JobScriptDAO dao = new JobScriptDAO();
		BackupConfiguration js = null;
		if(StringUtil.isEmptyOrNull(uuid)) {
			js = (BackupConfiguration) dao.getJobScriptById(planId, 1, null);
		}else {
			js = (BackupConfiguration) dao.getJobScriptByTemplateID(uuid);
		}
		if (js == null) {
			return -1;
		}
		
		js.setDisable(!isEnable);
		js = dao.updateBackupConfiguration(js);
		if(js != null) {
			if (isEnable) {
				ScheduleService.getInstance().scheduleBackupJob(js);
			} else {
				// A scheduler error while disabling is only logged, and 0 is still returned
				// because the flag was already stored.
				try {
					ScheduleService.getInstance().deleteAllJob(js.getTemplateID(), js.getJobType());
				} catch (SchedulerException e) {
					logger.error("failed to disable plan ", e);
				}
			}
			return 0;
		}
		return -1;
	}
	
	/**
	 * The node's license file under data/.lic is deleted whatever the driver removal returned; the
	 * driver removal result is the return value.
	 */
	public int unRegisterLinuxNode(TargetMachineInfo server) {
		int ret = CommonService.getInstance().removeD2DClientDriver(server);
		File licFile = new File(ServiceUtils.PATH_D2D_SERVER_HOME + "/data/.lic/" + 
				server.getName());
		if(licFile.exists())
			licFile.delete();
		return ret;
	}
	
	public List<NodeBackupInfo> getNodeBackupInfo(List<String> nodeList) {
		
		// Backup info is built for every stored target machine through JobHistoryDAO.
		TargetMachineDAO tmDAO = new TargetMachineDAO();
		List<TargetMachineInfo> tmList = tmDAO.getTargetMachineList();
		
		return new JobHistoryDAO().getNodeBackupInfo(tmList);
	}
	
	/**
	 * Plain put into the synchronized map; an existing entry for the UUID is replaced.
	 */
	public void addJobCache(String jobUUID, JobScript script) {
		
		jobCache.put(jobUUID, script);
	}

	public void removeJobCache(String jobUUID) {
		jobCache.remove(jobUUID);
	}

	public JobScript getJobFromCache(String jobUUID) {
		
		return jobCache.get(jobUUID);
	}
	
	/**
	 * Only backup and restore jobs are cached, each loaded by UUID from the job queue; other
	 * running job types are skipped.
	 */
	public void loadJobCache() {
		List<JobStatus> list = getRunningJobStatusList();
		if (list.size() > 0) {
			JobQueueDAO jq = new JobQueueDAO();
			for (JobStatus status: list) {
				if (ServiceUtils.isBackupJob(status.getJobType())) {
					BackupConfiguration jobScript = jq.getBackupConfigurationByUUID(status.getUuid());
					addJobCache(status.getUuid(), jobScript);
				} else if (ServiceUtils.isRestoreJob(status.getJobType())) {
					RestoreConfiguration jobScript = jq.getRestoreConfigurationByUUID(status.getUuid());
					addJobCache(status.getUuid(), jobScript);
				}
			}
		}
	}

	/**
	 * Returns a two-item list, the IP for the instant UUID and the remote in-cloud flag as "true"
	 * or "false", or null if the connection, credentials or any call fails.
	 */
	public List<String> getIpFromSvrnetworkaddr(ServerInfo remoteMachine, String instantUuid) {
		try {
			// Credentials pass through decryptServerInfo before they are used to connect and
			// validate.
			EncryptionService.getInstance().decryptServerInfo(remoteMachine);
			ILinuximagingService service = D2DServerService.getInstance().getILinuximagingService(remoteMachine);
			if (service == null) {
				logger.warn("getIpFromSvrnetworkaddr cant get connection:" + remoteMachine.getName());
				return null;
			}
			String key = service.validateUser(remoteMachine.getUser(),
					remoteMachine.getPassword());
			if (key == null) {
				logger.warn("getIpFromSvrnetworkaddr cant get crendentials:" + remoteMachine.getName());
				return null;
			}
			List<String> result = new ArrayList<String>();
			String ip = service.getIpFromSvrnetworkaddr(instantUuid);
			result.add(ip);
			VersionInfo versionInfo = service.getVersionInfo();
			result.add(String.valueOf(versionInfo.isInCloud()));
			return result;
		} catch (Exception e) {
			logger.warn("getIpFromSvrnetworkaddr " + e.getMessage());
		}
		return null;
	}
	
	public void addTomcatCredential(String userName, String password, String role) throws SQLException {
		TomcatAuthorizationDao tomcat = new TomcatAuthorizationDao();
		// The password is passed through Util.encryptSha1 before being stored with the role.
		String pass = Util.encryptSha1(password);
		tomcat.addUserAndRole(userName, pass, role);
	}

	public void deleteTomcatCredential(String userName) throws SQLException {
		TomcatAuthorizationDao tomcat = new TomcatAuthorizationDao();
		tomcat.deleteUserAndRole(userName);
	}
	
	/**
	 * Save node session passwords to file
	 * @param configurations
	 * @return
	 */
	public int configureNodeInfo(List<NodeConfiguration> configurations) {
		// Returns 0 when there is nothing to do and also when single nodes fail to save; -1 only
		// when the node folder cannot be created, and since mkdir is used, the data folder must
		// already exist.
		if (configurations == null || configurations.size() == 0) {
			logger.info("Nothing need to be configured");
			return 0;
		}
		String dataNodeFolder = ServiceContext.getInstance().getDataFolder() + File.separator + CommonService.NODE_FOLDER;
		if (!new File(dataNodeFolder).exists()) {
			if (!new File(dataNodeFolder).mkdir()) {
				logger.error("Failed to create folder " + dataNodeFolder);
				return -1;
			}
		}
		for (NodeConfiguration configuration : configurations) {
			if (configuration != null) {
				int ret = saveNodeConfiguration(configuration);
				if (ret != 0) {
					logger.error("Failed to save node configuration for " + configuration.getNodeUUID());
				}
			}
		}
		return 0;
	}
	
	/**
	 * Save node session passwords to node's session file.
	 * If node's session password list is null or empty, will delete node's session password file.
	 * 
	 * @param configuration
	 * @return 0: successful; -1: Internal error.
	 */
	private int saveNodeConfiguration(NodeConfiguration configuration) {
		// A blank node UUID is skipped with 0; otherwise the session password file is rewritten,
		// or, with no passwords, deleted together with the node's folder.
		int ret = 0;
		if (StringUtil.isEmptyOrNull(configuration.getNodeUUID())) {
			return ret;
		}
		String dataNodeFolder = ServiceContext.getInstance().getDataFolder() + File.separator + CommonService.NODE_FOLDER;
		String nodeUUIDFolder = dataNodeFolder + File.separator + configuration.getNodeUUID();
		if (!new File(nodeUUIDFolder).exists()) {
			if (!new File(nodeUUIDFolder).mkdir()) {
				logger.error("Failed to create folder " + dataNodeFolder);
				return -1;
			}
		}
		if (configuration.getSessionPasswords() != null && 
				configuration.getSessionPasswords().size() > 0) {
			StringBuffer sb = new StringBuffer();
			// Empty passwords are skipped, and one that fails to encrypt sets -1 while the rest
			// are still written, one per line.
			for (String pwd: configuration.getSessionPasswords()) {
				if (!StringUtil.isEmptyOrNull(pwd)) {
					try {
						sb.append(getNativeFacade().encrypt(pwd)).append("\n");
					} catch (ServiceException e) {
						logger.error("Failed to encrypt string.");
						ret = -1;
					}
				}
			}
			// If no password was written, the file is left untouched, so any previous content
			// stays.
			if (sb.length() > 0) {
				String fileName = nodeUUIDFolder + File.separator + SESSION_PASSWORD_FILE;
				try {
					Util.saveFile(fileName, sb.toString());
				} catch (IOException e) {
					logger.error("Failed to save file " + fileName, e);
					ret = -1;
				}
			}
		} else {
			String fileName = nodeUUIDFolder + File.separator + SESSION_PASSWORD_FILE;
			logger.info("No configuration is passed. Delete session pwd file " + fileName);
			if(!new File(fileName).delete()) {
				logger.error("Failed to delete file " + fileName);
			}
			logger.info("Try to delete node uuid folder " + nodeUUIDFolder);
			// File.delete removes only an empty directory, so this succeeds only once the session
			// file is gone and nothing else remains in the folder.
			if(!new File(nodeUUIDFolder).delete()) {
				logger.error("Failed to delete folder " + nodeUUIDFolder);
			}
		}
		return ret;
	}
	
}
