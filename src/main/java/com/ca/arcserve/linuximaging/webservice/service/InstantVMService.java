/*
 * Manages instant VM jobs: it powers their VMs on and off, reports their status, and keeps one
 * small record file per job. ESX and Hyper-V targets go through a hypervisor from
 * VirtualMachineService; every other server type goes through CloudService. checkJob turns either
 * the native running-job state or the last job-history row into a numeric status code, and the
 * power and status methods act on that code. The shared state is a key=value file per restore job
 * under the data folder. The start path (type 60) writes it, updates its phase, and marks it
 * finished once history is written; the stop path (type 61) overwrites it and deletes it after
 * history succeeds.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.arcserve.cloud.model.compute.CloudInstance;
import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcserve.hypervisor.IHypervisor;
import com.ca.arcserve.hypervisor.data.PowerState;
import com.ca.arcserve.hypervisor.data.VirtualMachineInfo;
import com.ca.arcserve.hypervisor.exception.HypervisorException;
import com.ca.arcserve.linuximaging.webservice.DAO.JobHistoryDAO;
import com.ca.arcserve.linuximaging.webservice.Util;
import com.ca.arcserve.linuximaging.webservice.configuration.ConfigurationService;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualNetworkInfo;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualizationServer;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualizationServerType;
import com.ca.arcserve.linuximaging.webservice.data.restore.VmStatus;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;
import com.ca.arcserve.linuximaging.webservice.util.WebServiceMessages;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class InstantVMService extends BaseService
{
	private static final Logger logger = Logger.getLogger(InstantVMService.class);
	
	/**
	 * The single shared instance. The synchronized methods lock on it, so the file-writing steps
	 * of concurrent start, stop and history calls run one at a time.
	 */
	private static final InstantVMService instance = new InstantVMService();
	
	/**
	 * Relative folder that getVMJobFolder appends to the service data folder, for example "vm/job"
	 * on a Unix-like system.
	 */
	public static final String VM_JOB_FOLDER ="vm"+File.separator+"job";
	
	/**
	 * updateJobFile writes these keys as "key = value" lines and getJobStatusForFile reads them
	 * back, so both must use the same set. A missing jobid, jobtype, startdate or jobphase line
	 * makes Integer.valueOf or Long.valueOf throw NumberFormatException on read.
	 */
	public static final String VM_JOB_FILE_KEY_JOB_TYPE ="jobtype";
	public static final String VM_JOB_FILE_KEY_JOB_UUID ="jobuuid";
	public static final String VM_JOB_FILE_KEY_VM_NAME ="vmname";
	public static final String VM_JOB_FILE_KEY_JOB_NAME ="jobname";
	public static final String VM_JOB_FILE_KEY_JOB_ID ="jobid";
	public static final String VM_JOB_FILE_KEY_JOB_START_DATE ="startdate";
	public static final String VM_JOB_FILE_KEY_JOB_PHASE ="jobphase";
	public static final String VM_JOB_FILE_KEY_SOURCE_MACHINE_UUID ="source_machine_uuid";
	public static final String VM_JOB_FILE_KEY_SOURCE_MACHINE_NAME ="source_machine_name";
	public static final String VM_JOB_FILE_KEY_RPS_HOSTNAME ="rps_hostname";
	public static final String VM_JOB_FILE_KEY_RPS_UUID ="rps_uuid";
	public static final String VM_JOB_FILE_KEY_DATASTORE_NAME ="datastore_name";
	public static final String VM_JOB_FILE_KEY_DATASTORE_UUID ="datastore_uuid";
	public static final String VM_JOB_FILE_KEY_DESTINATION ="destination";
	public static final String VM_JOB_FILE_KEY_BOOT_LATER ="boot_later";
	public static final String VM_JOB_FILE_KEY_FINISHED ="is_finished";
	
	/**
	 * Each file is named with this prefix plus the restore job UUID. getJobFileList matches on the
	 * prefix, and checkIfStartInstantVMJobFinished splits the name on underscores to get the UUID
	 * back.
	 */
	public static final String VM_JOB_FILE_PREFIX ="instant_vm_";
	
	/**
	 * Status codes that checkJob returns and VmStatus stores. checkJob also returns the bare
	 * values 8, 9, 10 and 11, which have no constant here.
	 */
	public static final int IVM_JOB_STOPPED = 0;
	public static final int IVM_JOB_START = 1;
	public static final int IVM_JOB_CREATED = 2;
	public static final int IVM_JOB_RUNNING = 3;
	public static final int IVM_JOB_FAILED = 4;
	public static final int IVM_JOB_INIT = 5;
	public static final int IVM_JOB_READY = 6;
	
	private InstantVMService() {
	}
	
	public static InstantVMService getInstance() {
		return instance;
	}
	
	/**
	 * Gets a status from checkJob and acts on it. For 6 or 10 it decrypts the script, starts the
	 * VM, and sends control code 64 to the native job if the start works. For 8 or 9 with
	 * supportPowerOn equal to 1 it resubmits the whole restore. It returns the checkJob code, not
	 * whether the start succeeded.
	 */
	public int powerOnVM(final String jobUUID)
	{
		RestoreConfiguration restoreJobScript = ConfigurationService.getInstance().getRestoreJobScriptByUUID(jobUUID);
		VmStatus vmStatus = new VmStatus();
		// vmStatus is passed so that checkJob can fill in jobId and supportPowerOn, which the
		// rerun check below reads.
		int ret = checkJob(restoreJobScript, vmStatus);
		if( ret == IVM_JOB_READY || ret == 10) {
			decryptRestoreConfigration(restoreJobScript);
			boolean startRet = powerOnVirtualMachine(restoreJobScript);
			if(startRet) {
				try {
					getNativeFacade().controlJob(jobUUID, 64);
				} catch (Exception e) {
					// A failed control call is only logged; the caller still receives the checkJob
					// code.
					logger.error("Failed to control job.",e);
				}
			}
		}

		// supportPowerOn becomes 1 only in checkJob's history branch, and only when CommonService
		// reports a checkpoint file for this job.
		if((ret == 9 || ret == 8) && vmStatus.getSupportPowerOn() == 1) {
			// last run failed or was cancelled and can be rerun,
			// so run existing instant vm job.
			logger.info("Last instant vm job failed or cancelled and support rerun. So run existing instant vm job.");
			try {
				RestoreService.getInstance().restore(restoreJobScript);
			}
			catch (Exception e) {
				logger.error(e);
			}
		}
		
		return ret;
	}
	
	/**
	 * Any server type other than ESX or Hyper-V is started through CloudService. ESX and Hyper-V
	 * are started through a hypervisor handle. Returns false when the start call reports failure
	 * or throws.
	 */
	private boolean powerOnVirtualMachine(final RestoreConfiguration restoreJobScript)
	{
		boolean ret=false;
		
		if (restoreJobScript.getVmRestoreTarget().getServerInfo().getServerType() != VirtualizationServerType.ESX.getValue().intValue()
				&& restoreJobScript.getVmRestoreTarget().getServerInfo().getServerType() != VirtualizationServerType.HYPERV.getValue().intValue()) {
    		ret = CloudService.getInstance().startVM(restoreJobScript.getVmRestoreTarget().getServerInfo(), restoreJobScript.getVmRestoreTarget().getVmSetting().getVmUUID());
    		
			if (ret) {
				VirtualNetworkInfo networkInfoUsedToConnectToBackupServer = RestoreService.getInstance()
						.getUsedToConnectToBackupServerAdapter(restoreJobScript.getVmRestoreTarget().getVmSetting());
				// with dhcp the IP used to connect to the backup server is only known now, so save it.
				if (networkInfoUsedToConnectToBackupServer.isDHCP()) {
					// The instance is read again to get its first private IP. If the instance
					// comes back null, no IP is saved.
					CloudInstance instance = CloudService.getInstance().getCloudInstance(
							restoreJobScript.getVmRestoreTarget().getServerInfo(),
							restoreJobScript.getVmRestoreTarget().getVmSetting().getVmUUID());
					if (instance != null) {
						RestoreService.getInstance().saveIPToFile(restoreJobScript.getUuid(),
								instance.getPrivateIpAddress().get(0));						
					}
				}
			}
		}else{
			// Exceptions from getting the handle or starting the VM are logged, and ret stays
			// false.
			IHypervisor hypervisor = null;
			try {
				hypervisor = VirtualMachineService.getInstance().getHypervisor(restoreJobScript.getVmRestoreTarget().getServerInfo());
				ret = VirtualMachineService.getInstance().startVM(hypervisor,null,restoreJobScript.getVmRestoreTarget().getVmSetting().getVmUUID());
			}catch(HypervisorException e) {
				logger.error("Failed to powerOnVM.", e);
			}catch(Exception e) {
				logger.error(e);
			}
		}
		
		return ret;
	}
	
	/**
	 * Acts only when checkJob returns 6; any other code is passed back unchanged. A shutdown
	 * through the hypervisor happens only for jobs where isHBBUToVMware is true. For other jobs
	 * stopRet stays true and only the native job receives control code 32. checkJob gets a null
	 * VmStatus here, so no jobId or supportPowerOn is recorded.
	 */
	public int powerOffVM(final String jobUUID)
	{
		RestoreConfiguration restoreJobScript = ConfigurationService.getInstance().getRestoreJobScriptByUUID(jobUUID);
		int ret = checkJob(restoreJobScript, null);
		if( ret == IVM_JOB_READY) {
			boolean stopRet = true;
			// HBBU-VM only powerOff vm in HBBU-VMWare.
			if (isHBBUToVMware(restoreJobScript)) {
				decryptRestoreConfigration(restoreJobScript);
				IHypervisor hypervisor = null;
				try {
					hypervisor = VirtualMachineService.getInstance().getHypervisor(restoreJobScript.getVmRestoreTarget().getServerInfo());
					stopRet = VirtualMachineService.getInstance().shutdownOS(hypervisor,null, restoreJobScript.getVmRestoreTarget().getVmSetting().getVmUUID());
				} 
				catch (HypervisorException e) {
					ret = -3;
					stopRet = false;
					logger.error("Failed to powerOffVM.", e);
				}
			}
			if(stopRet) {
				try {
					getNativeFacade().controlJob(jobUUID, 32);
				} catch (Exception e) {
					logger.error("Failed to CONTROL_JOB_TYPE_POWER_OFF_VM.",e);
				}
			}
			// Returns 0 when the shutdown succeeded or was not needed. If shutdownOS returns false
			// or throws, no control call is made and the result is -3.
			return stopRet ? 0 : -3;
		}
		else
		{
			return ret;
		}

	}
	
	/**
	 * True only when the machine type equals 2 and the target server type is ESX.
	 */
	public boolean isHBBUToVMware(RestoreConfiguration restoreJobScript)
	{
		if (restoreJobScript.getMachineType() == 2 
				&& restoreJobScript.getVmRestoreTarget().getServerInfo().getServerType() == VirtualizationServerType.ESX.getValue().intValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * A null list gives an empty result. Otherwise there is one VmStatus per UUID, in input order,
	 * each resolved separately.
	 */
	public List<VmStatus> getVMStatusList(final List<String> jobUUIDList)
	{
		List<VmStatus> list = new ArrayList<VmStatus>();
		if( jobUUIDList!=null )
		{
			for (String jobUUID : jobUUIDList) {
				list.add(getVMStatus(jobUUID));
			}
		}
		return list;
	}
	
	/**
	 * Starts from the checkJob code and queries the hypervisor or cloud only for other codes. It
	 * skips the query for codes 1, 2 and 3, and for 8 or 9 when supportPowerOn is 0. The query may
	 * overwrite vmStatus, powerStatus, vmName and supportPowerOn.
	 */
	public VmStatus getVMStatus(final String jobUUID)
	{
		VmStatus vmStatus = new VmStatus();
		vmStatus.setJobUUID(jobUUID);
		
		RestoreConfiguration restoreJobScript = ConfigurationService.getInstance().getRestoreJobScriptByUUID(jobUUID);
		// checkJob returns 1 when the script, its target, server info or VM setting is null. Code
		// 1 skips the query branch, so the dereferences below only run on a complete script.
		int ret = checkJob(restoreJobScript, vmStatus);
		vmStatus.setVmStatus(ret);
		if( ret!=IVM_JOB_START && ret!=IVM_JOB_RUNNING &&
				!((ret==8 || ret==9)
						&& vmStatus.getSupportPowerOn()==0 ) && ret!=IVM_JOB_CREATED)
		{
			decryptRestoreConfigration(restoreJobScript);
			// Same split as powerOnVirtualMachine: any type that is neither ESX nor Hyper-V is
			// treated as a cloud target.
			if (restoreJobScript.getVmRestoreTarget().getServerInfo().getServerType() != VirtualizationServerType.ESX.getValue().intValue()
					&& restoreJobScript.getVmRestoreTarget().getServerInfo().getServerType() != VirtualizationServerType.HYPERV.getValue().intValue()) {
				getVmStatusFromCloud(restoreJobScript, vmStatus, ret);
			} else {
				getVmStatusFromHypervisor(restoreJobScript, vmStatus, ret);
			}
		}

		return vmStatus;
	}
	
	/**
	 * Sets status 7 when no hypervisor handle can be obtained and 4 when the VM is not found.
	 * Otherwise it records the VM name, and for job codes 6, 10 and 9 it also records the power
	 * state. Code 10 with a powered-on VM is promoted to 5. HypervisorException error codes map to
	 * status changes below.
	 */
	private void getVmStatusFromHypervisor(final RestoreConfiguration restoreJobScript, VmStatus vmStatus, final int jobStatus)
	{
		IHypervisor hypervisor = null;
		try {
			hypervisor = VirtualMachineService.getInstance().getHypervisor(restoreJobScript.getVmRestoreTarget().getServerInfo());
		} catch (HypervisorException e) {
			// Returns before the final supportPowerOn reset, so a status of 7 leaves
			// supportPowerOn unchanged.
			vmStatus.setVmStatus(7);
			logger.error("Failed to connect hypervisor. ",e);
			return;
		}
		String vmUUID = restoreJobScript.getVmRestoreTarget().getVmSetting().getVmUUID();
		VirtualizationServer server = restoreJobScript.getVmRestoreTarget().getServerInfo();
		try {
			VirtualMachineInfo vmInfo = VirtualMachineService.getInstance().getVMInfo(hypervisor,null, vmUUID);
			if (vmInfo == null) {
				vmStatus.setVmStatus(IVM_JOB_FAILED);
			} else {
				vmStatus.setVmName(vmInfo.getVmName());
				if (jobStatus==IVM_JOB_READY || jobStatus == 10 || jobStatus == 9) {
					int powerStatus = VirtualMachineService.getInstance().getVMStatus(hypervisor,null, vmUUID);
					vmStatus.setPowerStatus(powerStatus);
					if(jobStatus == 10
							&& powerStatus == PowerState.PoweredOn.getValue().intValue()){
						vmStatus.setVmStatus(IVM_JOB_INIT);
					}
				}
			}
		} catch (HypervisorException e) {
			logger.error("Failed to getVmStatusFromHypervisor.",e);
			String errorCode = e.getErrorCode();
			// Host or credential errors drop the cached hypervisor for this server name, so the
			// next call builds a new connection instead of reusing the failed one.
			if("ERROR_INVALID_HOST".equals(errorCode) || "ERROR_INVALID_CREDENTIAL".equals(errorCode)) {
				vmStatus.setVmStatus(7);
				VirtualMachineService.getInstance().removeHypervisorCache(server.getServerName());
			} else if("ERROR_GET_VM_INFO".equals(errorCode)) {
				vmStatus.setVmStatus(IVM_JOB_FAILED);
			} else if ("ERROR_GET_VM_POWER_STATUS".equals(errorCode)) {
				// Only the power state is set to fault; vmStatus keeps the code it had.
				vmStatus.setPowerStatus(PowerState.ErrorFault.getValue());
			} else if ("ERROR_SESSION_INVALID".equals(errorCode)) {
				// retryConnection clears the cached handle and runs this method again with a new
				// connection.
				try {
					retryConnection(restoreJobScript, vmStatus, jobStatus);
				} catch (HypervisorException e1) {
					logger.error("retry connect to hypervisor failed.",e1);
					vmStatus.setVmStatus(7);
				}
			}
		}
		
		// Runs after every path that does not return early, including the retry. Status 4
		// therefore always ends with supportPowerOn at 0.
		if(vmStatus.getVmStatus() ==  IVM_JOB_FAILED) {
			vmStatus.setSupportPowerOn(0);
		}
	}
	
	/**
	 * A missing cloud instance gives status 4 and clears supportPowerOn. Otherwise it records the
	 * instance name, and for job codes 6, 10 and 9 the power state. A power state equal to 1
	 * together with code 10 promotes the status to 5; that 1 is compared as a raw value, not
	 * through a PowerState constant.
	 */
	private void getVmStatusFromCloud(final RestoreConfiguration restoreJobScript, VmStatus vmStatus, final int jobStatus)
	{	
		VirtualizationServer server = restoreJobScript.getVmRestoreTarget().getServerInfo();
		String vmUUID = restoreJobScript.getVmRestoreTarget().getVmSetting().getVmUUID();
		
		CloudInstance instance = CloudService.getInstance().getCloudInstance(server, vmUUID);
		if (instance==null) {
			vmStatus.setVmStatus(IVM_JOB_FAILED);
			vmStatus.setSupportPowerOn(0);
		} else {
			vmStatus.setVmName(instance.getInstanceName());
			if (jobStatus==IVM_JOB_READY || jobStatus == 10
					|| jobStatus == 9) {
				int powerStatus = CloudService.getInstance().getInstancePowerState(server, vmUUID);
				vmStatus.setPowerStatus(powerStatus);
				if(jobStatus == 10
						&& powerStatus == 1){
					
						vmStatus.setVmStatus(IVM_JOB_INIT);
				}
			}
		}
	}
	
	/**
	 * Removing the cache entry first forces getHypervisor in the repeated call to connect again
	 * instead of reusing the stale session.
	 */
	private void retryConnection(final RestoreConfiguration restoreJobScript, VmStatus vmStatus, final int jobStatus) throws HypervisorException
	{
		VirtualizationServer server = restoreJobScript.getVmRestoreTarget().getServerInfo();
		VirtualMachineService.getInstance().removeHypervisorCache(server.getServerName());
		getVmStatusFromHypervisor(restoreJobScript, vmStatus, jobStatus);
	}
	
	/**
	 * Returns 1 for a null script or a missing target, server info or VM setting, without asking
	 * the native layer. Otherwise it delegates, passing the script's boot-later flag.
	 */
	private int checkJob(final RestoreConfiguration restoreJobScript, VmStatus vmStatus)
	{
		if (restoreJobScript == null || restoreJobScript.getVmRestoreTarget() == null
				|| restoreJobScript.getVmRestoreTarget().getServerInfo() == null
				|| restoreJobScript.getVmRestoreTarget().getVmSetting() == null) {
			return IVM_JOB_START;
		}
		else
		{
			return checkJob(restoreJobScript.getUuid(), vmStatus, restoreJobScript.getVmRestoreTarget().isBootLater(), restoreJobScript);
		}
	}
	
	/**
	 * For a running job, the first running record decides. It returns 3 if the script has no VM
	 * UUID yet, 6 for a ready-to-use phase, 10 for phase 65 with boot later or for phase 88, and 5
	 * otherwise or when the list is empty. For a job that is not running, the last history row
	 * decides: no row or an unhandled result gives 2, results 3 or 7 give 8, and result 2 gives 9,
	 * or 11 while migrating. Any exception gives 5.
	 */
	private int checkJob(String jobUuid, VmStatus vmStatus, boolean isBootLater, RestoreConfiguration restoreJobScript)
	{
		try{
			boolean isRunning = getNativeFacade().isJobRunning(jobUuid);
			if(isRunning)
			{
				List<String> uuidList = new ArrayList<String>();
				uuidList.add(jobUuid);
				List<JobStatus> jobList = getNativeFacade().getRunningJobStatusListByUUID(uuidList);
				if( jobList.size()>0 )
				{
					JobStatus job = jobList.get(0);
					int jobId = (int) job.getJobID();
					if (vmStatus != null) {
						vmStatus.setJobId(jobId);
					}
					// The script is null when checkIfStartInstantVMJobFinished calls this, so the
					// VM UUID test is skipped there and only the phase decides.
					if (restoreJobScript != null
							&& StringUtil.isEmptyOrNull(restoreJobScript.getVmRestoreTarget().getVmSetting().getVmUUID())) {
						return IVM_JOB_RUNNING;
					}
					if( JobStatus.isReadyToUse(job.getJobPhase()) )
					{
						// Once the file is marked finished, later calls get -2, so repeated status
						// polling writes the start history only once.
						generateJobHistoryForStartJob(jobUuid, 0, jobId);
						return IVM_JOB_READY;
					}
					else if( job.getJobPhase() == 65  && isBootLater )
					{
						generateJobHistoryForStartJob(jobUuid, 0, jobId);
						return 10;
					}
					else if( job.getJobPhase() == 88 )
					{
						// Unlike phase 65, phase 88 returns 10 without writing start history.
						return 10;
					}
					else
					{
						return IVM_JOB_INIT;
					}
				}
				else
				{
					return IVM_JOB_INIT;
				}
			}
			
			else
			{
				// With no running job, the status comes from the last stored history row for this
				// UUID.
				JobHistoryDAO dao = new JobHistoryDAO();
				JobStatus status = dao.getLastJobHistoryByUuid(jobUuid);
				if(status == null)
				{
					return IVM_JOB_CREATED;
				}
				else
				{
					int jobResult = status.getStatus();
					int jobId = (int) status.getJobID();
					if (vmStatus != null) {
						vmStatus.setJobId(jobId);
						// This is the only place supportPowerOn is set to 1, and only when a
						// VmStatus was supplied.
						if(CommonService.getInstance().checkPointFileExist(jobUuid))
						{
							vmStatus.setSupportPowerOn(1);
						}
					}
					// Both results are treated alike. The -1 passed below becomes history result 3
					// inside generateJobHistoryForStartJob.
					if(jobResult == 3
							|| jobResult == 7)
					{
						// last job failed.
						generateJobHistoryForStartJob(jobUuid, -1, jobId);
						return 8;
					}

					else if(jobResult == 2)
					{
						// last job finished.
						generateJobHistoryForStartJob(jobUuid, 0, jobId);
						if(!RestoreService.getInstance().isMigrating(jobUuid))
						{
							// can rerun.
							return 9;
						}
						else{
							return 11;
						}
					}
					else
					{
						return IVM_JOB_CREATED;
					}
				}
			}
		} catch(ServiceException e) {
			logger.error(e);
		} catch (Throwable e) {
			logger.error(e);
		}
		// Reached only after an exception is caught and logged. Callers then see code 5, the same
		// as a job that is still initialising.
		return IVM_JOB_INIT;
		
		
	}
	
	/**
	 * A decryption failure is only logged; callers go on with the script either way.
	 */
	private void decryptRestoreConfigration(RestoreConfiguration restoreJobScript)
	{
		try {
			restoreJobScript = EncryptionService.getInstance().decryptRestoreConfiguration(restoreJobScript);
		} catch (ServiceException e) {
			logger.error("Failed to decrypt restore configuration", e);
		}
	}
	
	/**
	 * Returns 0 when there is no script or a stop is already recorded. The stop record is written
	 * first, so a concurrent delete sees type 61 and returns at once. Then the job is cancelled,
	 * and if the cancel returns 0 the code waits for it to stop and deletes the configuration. The
	 * final ret sets both the stop activity log and the stop history.
	 */
	public int deleteInstantVMJob(String jobUUID) throws ServiceException
	{			
		logger.info("Delete instant vm job uuid: " + jobUUID);
		int ret;
		RestoreConfiguration config = ConfigurationService.getInstance().getRestoreJobScriptByUUID(jobUUID);
		if (config == null) {
			return 0;
		}
		// generateStopInstantVMJob returns null if a stop job is already recorded,
		// in that case return immediately.
		String uuid = InstantVMService.getInstance().generateStopInstantVMJob(config);
		if (uuid == null) {
			// it is deleting .
			logger.info("Instant vm is deleting " + jobUUID +  " return.");
			return 0;
		}
		ret = CommonService.getInstance().cancelJob(jobUUID);
		
		// The first 120 still-running polls continue the loop. On poll 121 it logs a timeout and
		// deletes the job anyway, so the wait is at most about 121 × 5 s, roughly ten minutes.
		int waitTime=0;
		if (ret == 0) {
			while (true) {
				try {
					// Sleeping before each check gives the cancel time to take effect. An
					// interrupt is logged and the polling continues.
					Thread.sleep(5 * 1000);
				} catch (InterruptedException e) {
					logger.error(e);
				}
				
				boolean isRunning = getNativeFacade().isJobRunning(jobUUID);
				if (isRunning) {
					if (waitTime++ == 120) {
						logger.error("Timeout to wait job canceled.");
					} else {
						continue;
					}
				}
				ret = ConfigurationService.getInstance().deleteJob(jobUUID);
				break;
			}
		}
		// Phase 0 makes getMessage choose the stop messages. A ret of 0 logs the success text and
		// activity type 1; any other value logs the failure text and type 2.
		InstantVMService.getInstance().updateJobPhaseForStopJob(jobUUID, null, 0, ret);
		InstantVMService.getInstance().generateJobHistoryForStopJob(jobUUID, ret);
		return ret;
	}
	
	/**
	 * Writes a new start record for the restore UUID with type 60, phase 5, job ID 0 and the start
	 * time in milliseconds. Any existing file for that UUID is overwritten, which also resets the
	 * finished flag to false.
	 */
	public synchronized void generateStartInstantVMJob(RestoreConfiguration restoreJob)
	{
		JobInfo job = new JobInfo();
		job.setJobType(60);
		job.setJobPhase(5);
		job.setTargetServer(restoreJob.getVmRestoreTarget().getVmSetting().getVmName());
		job.setBootLater(restoreJob.getVmRestoreTarget().isBootLater());
		job.setSourceMachineUUID(restoreJob.getMachineUUID());
		job.setSourceMachineName(restoreJob.getMachineName());
		job.setJobName(restoreJob.getJobName());
		
		// Type 5 locations store the RPS server and data store. For example, server "rps1" and
		// store "ds1" give the location "rps1:ds1". Other types store the destination path and
		// leave the RPS fields null, which the file then holds as the text "null".
		if(restoreJob.getBackupLocationInfo().getType() == 5) {
			job.setRpsHostname(restoreJob.getBackupLocationInfo().getServerInfo().getName());
			job.setRpsUUID(restoreJob.getBackupLocationInfo().getServerInfo().getUuid());
			job.setDatastoreName(restoreJob.getBackupLocationInfo().getDataStoreInfo().getName());
			job.setDatastoreUUID(restoreJob.getBackupLocationInfo().getDataStoreInfo().getUuid());
			// Setting backup location to "rpshostname:datastorename"
			job.setBackupLocation(getDestinationForRps(restoreJob.getBackupLocationInfo().getServerInfo().getName(), restoreJob.getBackupLocationInfo().getDataStoreInfo().getName()));
		} else {
			job.setBackupLocation(restoreJob.getBackupLocationInfo().getBackupDestLocation());
		}
		
		job.setUuid(restoreJob.getUuid());
		job.setJobID(0);
		job.setExecuteTime(new Date().getTime());
		
		updateJobFile(restoreJob.getUuid(), job);
	}
	
	/**
	 * Returns 0 without logging when there is no file or the record is type 61, because a stop has
	 * taken over. Otherwise it adds an activity entry, then stores the phase, type 60 and the
	 * given job ID. Results 0 and -100 log as activity type 1; any other result logs as type 2.
	 */
	public synchronized int updateJobPhaseForStartJob(String restoreVMJobUUID, int jobPhase, int result, int jobId)
	{
		JobInfo status = getJobStatusForFile(getVMJobFolder()+getVMJobFileName(restoreVMJobUUID));
		// If it is deleting or already deleted, no need to update job phase for start job.
		if (status == null || status.getJobType() == 61) {
			logger.info("Instant vm job is deleting. No need to update job phase for start job.");
			return 0;
		}
		
		long date = ServiceUtils.getDateInSecond();
		// For example, phase 2 with result 0 selects the create-VM success message, filled in with
		// the target server name from the file.
		String message = getMessage(jobPhase, result, status.getTargetServer());
		int type = 1;
		if( result==0 || result==-100)
		{
			type = 1;
		}
		else
		{
			type = 2;
		}
		ServiceUtils.addActivityLog(status.getTargetServer(), status.getJobName(), status.getUuid(), jobId, type, date, 
				message,  "", status.getSourceMachineUUID(), 24L);
				
		status.setJobPhase(jobPhase);
		status.setJobType(60);
		status.setJobID(jobId);
		
		return updateJobFile(restoreVMJobUUID, status);
	}
	
	/**
	 * Returns null if the file already holds a type-61 record. Otherwise it builds a stop record
	 * (type 61, phase 0) and passes it to generateJob, which gives it a new UUID and job ID and
	 * overwrites the start record for the same restore UUID. Returns that new stop UUID. Because
	 * the method is synchronized, two concurrent deletes cannot both pass the type-61 check.
	 */
	public synchronized String generateStopInstantVMJob(RestoreConfiguration restoreJob)
	{
		JobInfo status = getJobStatusForFile(getVMJobFolder()+getVMJobFileName(restoreJob.getUuid()));
		if (status != null && status.getJobType() == 60 && !status.isFinished()) {
		}
		if (status != null && status.getJobType() == 61) {
			// it is deleting
			return null;
		}
		
		JobInfo job = new JobInfo();
		job.setJobType(61);
		job.setJobPhase(0);
		job.setTargetServer(restoreJob.getVmRestoreTarget().getVmSetting().getVmName());
		job.setSourceMachineUUID(restoreJob.getMachineUUID());	
		job.setSourceMachineName(restoreJob.getMachineName());
		job.setJobName(restoreJob.getJobName());
		
		if(restoreJob.getBackupLocationInfo().getType() == 5) {
			job.setRpsHostname(restoreJob.getBackupLocationInfo().getServerInfo().getName());
			job.setRpsUUID(restoreJob.getBackupLocationInfo().getServerInfo().getUuid());
			job.setDatastoreName(restoreJob.getBackupLocationInfo().getDataStoreInfo().getName());
			job.setDatastoreUUID(restoreJob.getBackupLocationInfo().getDataStoreInfo().getUuid());
			// Setting backup location to "rpshostname:datastorename"
			job.setBackupLocation(getDestinationForRps(restoreJob.getBackupLocationInfo().getServerInfo().getName(), restoreJob.getBackupLocationInfo().getDataStoreInfo().getName()));
		} else {
			job.setBackupLocation(restoreJob.getBackupLocationInfo().getBackupDestLocation());
		}

		// From here on, the file carries the stop job's UUID and ID, and later activity and
		// history entries use them.
		return generateJob(restoreJob.getUuid(), job);
	}
	
	private String getDestinationForRps(String rpsHostname, String  dataStoreName) {
		return rpsHostname + ":" + dataStoreName;
	}
	
	/**
	 * Logs the phase the same way as the start variant, but with the stored job ID and type 61,
	 * and it is not synchronized. It expects the file to exist; deleteInstantVMJob writes it first
	 * through generateStopInstantVMJob.
	 */
	public int updateJobPhaseForStopJob(String restoreVMJobUUID, String stopJobUUID, int jobPhase, int result)
	{
		JobInfo status = getJobStatusForFile(getVMJobFolder()+getVMJobFileName(restoreVMJobUUID));
		
		long date = ServiceUtils.getDateInSecond();
		String message = getMessage(jobPhase, result, status.getTargetServer());
		int type = 1;
		if( result==0 || result==-100)
		{
			type = 1;
		}
		else
		{
			type = 2;
		}
		ServiceUtils.addActivityLog(status.getTargetServer(), status.getJobName(), status.getUuid(), status.getJobID(), type, date, 
				message,  "", status.getSourceMachineUUID(), 61L);
		
		status.setJobPhase(jobPhase);
		status.setJobType(61);
		
		return updateJobFile(restoreVMJobUUID, status);
	}
	
	/**
	 * Writes one history row for a start record and marks the record finished. Returns -1 with no
	 * file, -2 once already finished, and -3 for a non-start record. Result 0 maps to 1 and
	 * anything else to 3. The stored start time comes from Date.getTime in milliseconds and is
	 * divided by 1000 here.
	 */
	public synchronized int generateJobHistoryForStartJob(String restoreVMJobUUID, int result, int jobId)
	{	
		JobInfo status = getJobStatusForFile(getVMJobFolder()+getVMJobFileName(restoreVMJobUUID));
		if (status == null) {
			return -1;
		}
		if (status.isFinished()) {
			return -2;
		}
		if (status.getJobType() != 60) {
			return -3;
		}
		
		long finishTime = ServiceUtils.getDateInSecond();
		
		result = result == 0?1:3;
		
		int ret = ServiceUtils.addJobHistory(status.getTargetServer(), status.getJobName(), status.getUuid(), 
				jobId, 60, status.getExecuteTime()/1000, finishTime, result, status.getSourceMachineUUID(), status.getRpsHostname(), status.getRpsUUID(), status.getDatastoreName(), status.getDatastoreUUID(), status.getBackupLocation(), status.getSourceMachineName());
		
		// The record is marked finished even when addJobHistory returns a failure code, so no
		// retry happens.
		status.setFinished(true);
		updateJobFile(restoreVMJobUUID, status);

		return ret;
	}
	
	/**
	 * Returns 0 when there is no file. Writes a type-61 history row using the stored stop job ID.
	 * The file is deleted only when that write returns 0; otherwise it stays as type 61, and later
	 * deletes return early.
	 */
	public synchronized int generateJobHistoryForStopJob(String restoreVMJobUUID, int result)
	{	
		JobInfo status = getJobStatusForFile(getVMJobFolder()+getVMJobFileName(restoreVMJobUUID));
		if(status == null)
		{
			return 0;
		}
		
		long finishTime = ServiceUtils.getDateInSecond();
		
		result = result == 0?1:3;
		
		int ret = ServiceUtils.addJobHistory(status.getTargetServer(), status.getJobName(), status.getUuid(), 
				status.getJobID(), 61, status.getExecuteTime()/1000, finishTime, result, status.getSourceMachineUUID(), status.getRpsHostname(), status.getRpsUUID(), status.getDatastoreName(), status.getDatastoreUUID(), status.getBackupLocation(), status.getSourceMachineName());
		if(ret == 0)
		{
			deleteJobFile(restoreVMJobUUID);
		}
		
		return ret;
	}
	
	/**
	 * A null UUID lists every instant VM record; a UUID lists at most its own record. Finished
	 * records are skipped, so a start job that already has history does not appear. A stop record
	 * is never marked finished, so it does appear.
	 */
	public List<JobStatus> getJobStatusList(final String jobUUID)
	{
		List<String> fileList = getJobFileList(jobUUID);
		List<JobStatus> jobList = new ArrayList<JobStatus>();
		for(String fileName: fileList)
		{
			JobInfo jobInfo = getJobStatusForFile(getVMJobFolder()+fileName);
			if (jobInfo != null && jobInfo.isFinished() == false) {
				jobList.add(jobInfo);
			}
		}
		return jobList;
	}
	
	/**
	 * Returns null when the loaded map is empty. Otherwise it builds a JobInfo from the stored
	 * keys.
	 */
	private JobInfo getJobStatusForFile(String filePath)
	{
		Map<String,String> jobMap = CommonUtil.loadFileAsMap(filePath);
		if (jobMap.isEmpty()) {
			return null;
		}
		JobInfo s = new JobInfo();
		s.setTargetServer(jobMap.get(VM_JOB_FILE_KEY_VM_NAME));
		s.setJobName(jobMap.get(VM_JOB_FILE_KEY_JOB_NAME));
		s.setUuid(jobMap.get(VM_JOB_FILE_KEY_JOB_UUID));
		s.setJobID(Integer.valueOf(jobMap.get(VM_JOB_FILE_KEY_JOB_ID)));
		s.setJobType(Integer.valueOf(jobMap.get(VM_JOB_FILE_KEY_JOB_TYPE)));
		s.setExecuteTime(Long.valueOf(jobMap.get(VM_JOB_FILE_KEY_JOB_START_DATE)));
		// Elapsed time is computed at read time as now minus the stored start, both in
		// milliseconds. A job started 90000 ms ago reads as 90000.
		s.setElapsedTime(new Date().getTime()-s.getExecuteTime());
		s.setJobPhase(Integer.valueOf(jobMap.get(VM_JOB_FILE_KEY_JOB_PHASE)));
		s.setSourceMachineUUID(jobMap.get(VM_JOB_FILE_KEY_SOURCE_MACHINE_UUID));
		s.setRpsHostname(jobMap.get(VM_JOB_FILE_KEY_RPS_HOSTNAME));
		s.setRpsUUID(jobMap.get(VM_JOB_FILE_KEY_RPS_UUID));
		s.setDatastoreName(jobMap.get(VM_JOB_FILE_KEY_DATASTORE_NAME));
		s.setDatastoreUUID(jobMap.get(VM_JOB_FILE_KEY_DATASTORE_UUID));
		s.setBackupLocation(jobMap.get(VM_JOB_FILE_KEY_DESTINATION));
		// Boolean.parseBoolean gives false for a missing value or the text "null", so a file
		// without these keys reads as not boot-later and not finished.
		s.setBootLater(Boolean.parseBoolean(jobMap.get(VM_JOB_FILE_KEY_BOOT_LATER)));
		s.setFinished(Boolean.parseBoolean(jobMap.get(VM_JOB_FILE_KEY_FINISHED)));
		s.setSourceMachineName(jobMap.get(VM_JOB_FILE_KEY_SOURCE_MACHINE_NAME));
		return s;
	}
	
	/**
	 * Rewrites the whole file from the JobInfo each time, so every field must already be set on
	 * the object. Creates the folder on first use. Returns -1 on IOException and 0 otherwise.
	 */
	private int updateJobFile(final String restoreVMJobUUID, JobInfo job){
		StringBuffer sb = new StringBuffer();
		sb.append(VM_JOB_FILE_KEY_JOB_UUID+" = "+job.getUuid()+"\n");
		sb.append(VM_JOB_FILE_KEY_JOB_ID+" = "+job.getJobID()+"\n");
		sb.append(VM_JOB_FILE_KEY_JOB_TYPE+" = "+job.getJobType()+"\n");
		sb.append(VM_JOB_FILE_KEY_JOB_START_DATE+" = "+job.getExecuteTime()+"\n");
		sb.append(VM_JOB_FILE_KEY_JOB_PHASE+" = "+job.getJobPhase()+"\n");
		sb.append(VM_JOB_FILE_KEY_VM_NAME+" = "+job.getTargetServer()+"\n");
		sb.append(VM_JOB_FILE_KEY_JOB_NAME+" = "+job.getJobName()+"\n");
		sb.append(VM_JOB_FILE_KEY_SOURCE_MACHINE_UUID+" = "+job.getSourceMachineUUID()+"\n");
		sb.append(VM_JOB_FILE_KEY_RPS_HOSTNAME+" = "+job.getRpsHostname()+"\n");
		sb.append(VM_JOB_FILE_KEY_RPS_UUID+" = "+job.getRpsUUID()+"\n");
		sb.append(VM_JOB_FILE_KEY_DATASTORE_NAME+" = "+job.getDatastoreName()+"\n");
		sb.append(VM_JOB_FILE_KEY_DATASTORE_UUID+" = "+job.getDatastoreUUID()+"\n");
		sb.append(VM_JOB_FILE_KEY_DESTINATION+" = "+job.getBackupLocation()+"\n");
		sb.append(VM_JOB_FILE_KEY_BOOT_LATER+" = "+job.isBootLater()+"\n");
		sb.append(VM_JOB_FILE_KEY_FINISHED+" = "+job.isFinished()+"\n");
		sb.append(VM_JOB_FILE_KEY_SOURCE_MACHINE_NAME+" = "+job.getSourceMachineName()+"\n");
		
		String fileFolder = getVMJobFolder();
		File file = new File(fileFolder);
		if( file.exists() == false )
		{
			file.mkdirs();
		}
		
		try {
			Util.saveFile(fileFolder + getVMJobFileName(restoreVMJobUUID),
					sb.toString());
		} catch (IOException e) {
			logger.error("generateStartInstantVMJob failed.", e);
			return -1;
		}
		return 0;
	}
	
	/**
	 * Gives the record a new random UUID and a new job ID, then logs the first activity entry with
	 * result -100. With phase 0 that selects the plain "stop_instant_vm_job" message. The
	 * updateJobFile result is ignored, and the new UUID is returned in every case.
	 */
	private String generateJob(final String restoreVMJobUUID, JobInfo job)
	{
		String jobuuid = UUID.randomUUID().toString();
		int jobId = ServiceUtils.getNewJobID();
		long date = ServiceUtils.getDateInSecond();
		String message = getMessage(job.getJobPhase(), -100, null);
		int type = 1;
		ServiceUtils.addActivityLog(job.getTargetServer(), job.getJobName(), jobuuid, jobId, type, date, 
				message,  "", job.getSourceMachineUUID(), job.getJobType());
		
		job.setUuid(jobuuid);
		job.setJobID(jobId);
		job.setExecuteTime(new Date().getTime());
		
		updateJobFile(restoreVMJobUUID, job);
		
		return jobuuid;
	}
	
	/**
	 * For phases 1, 2, 3, 5 and 0, result -100 picks the base message, 0 the success message, and
	 * any other value the failure message. Phases 4 and 6 ignore the result, and an unknown phase
	 * gives an empty string. Only phases 2, 3 and 6 insert vmName.
	 */
	private String getMessage(int jobPhase, int result, String vmName)
	{
		String message = "";
		switch(jobPhase)
		{
		case 1:
			if( result==-100)
			{
				message = WebServiceMessages.getResource("start_instant_vm_job_start");
				break;
			}
			else if( result==0 )
			{
				message = WebServiceMessages.getResource("start_instant_vm_job_start_successfully");
				break;
			}
			else
			{
				message = WebServiceMessages.getResource("start_instant_vm_job_start_failed");
				break;
			}
		case 2:
			if( result==-100)
			{
				message = WebServiceMessages.getResource("start_instant_vm_job_create_vm", vmName);
				break;
			}
			else if( result==0 )
			{
				message = WebServiceMessages.getResource("start_instant_vm_job_create_vm_successfully", vmName);
				break;
			}
			else
			{
				message = WebServiceMessages.getResource("start_instant_vm_job_create_vm_failed", vmName);
				break;
			}
		case 3:
			if( result==-100)
			{
				message = WebServiceMessages.getResource("start_instant_vm_job_start_vm", vmName);
				break;
			}
			else if( result==0 )
			{
				message = WebServiceMessages.getResource("start_instant_vm_job_start_vm_successfully", vmName);
				break;
			}
			else
			{
				message = WebServiceMessages.getResource("start_instant_vm_job_start_vm_failed", vmName);
				break;
			}
		case 4:
			message = WebServiceMessages.getResource("start_instant_vm_job_start_failed");
			break;
		case 5:
			if( result==-100)
			{
				message = WebServiceMessages.getResource("start_instant_vm_job_init");
				break;
			}
			else if( result==0 )
			{
				message = WebServiceMessages.getResource("start_instant_vm_job_init_successfully");
				break;
			}
			else
			{
				message = WebServiceMessages.getResource("start_instant_vm_job_init_failed");
				break;
			}
		case 6:
			message = WebServiceMessages.getResource("start_instant_vm_job_ready_to_use", vmName);
			break;
		case 0:
			if( result==-100)
			{
				message = WebServiceMessages.getResource("stop_instant_vm_job");
				break;
			}
			else if( result==0 )
			{
				message = WebServiceMessages.getResource("stop_instant_vm_job_successfully");
				break;
			}
			else
			{
				message = WebServiceMessages.getResource("stop_instant_vm_job_failed");
				break;
			}
		default:
			break;
		};
		
		return message;
	}
	
	/**
	 * With a UUID, only the exact file name matches; with null, any name that has the prefix
	 * matches. listFiles returns null when the folder does not exist, and that gives an empty
	 * list.
	 */
	private List<String> getJobFileList(final String jobUUID)
	{
		File file = new File(getVMJobFolder());
		File[] fileList = file.listFiles(new FilenameFilter(){

			public boolean accept(File dir, String name) {
				if (jobUUID != null) {
					if (name.equals(getVMJobFileName(jobUUID))) {
						return true;
					} else {
						return false;
					}
				}
				if (name.startsWith(VM_JOB_FILE_PREFIX)) {
					return true;
				}
				return false;
			
			}});
		
		List<String> nameList = new ArrayList<String>();
		if(fileList!=null)
		{
			for(File temp:fileList)
			{
				nameList.add(temp.getName());
			}
		}
		return nameList;
	}
	
	/**
	 * A missing file is ignored, and a failed delete is only logged.
	 */
	private void deleteJobFile(final String restoreVMUUID)
	{
		File file = new File(getVMJobFolder() + getVMJobFileName(restoreVMUUID));
		if(file.exists())
		{
			if(!file.delete())
			{
				logger.error("Failed to delete file "+file.getName());
			}
		}
	}
	
	/**
	 * Ends with a separator so that callers can append a file name directly.
	 */
	private String getVMJobFolder()
	{
		return ServiceContext.getInstance().getDataFolder()+File.separator+VM_JOB_FOLDER+File.separator;		
	}
	
	private String getVMJobFileName(final String restoreVMUUID)
	{
		return VM_JOB_FILE_PREFIX+restoreVMUUID;
	}
	
	/**
	 * Runs checkJob for each unfinished start record, with no VmStatus or script. Jobs found
	 * ready, boot-later, failed or finished then get their start history written and their file
	 * marked finished.
	 */
	public void checkIfStartInstantVMJobFinished()
	{
		List<String> jobList = getJobFileList(null);
		if (jobList == null || jobList.size() == 0) {
			return;
		}
		for (String fileName : jobList) {
			JobInfo info = getJobStatusForFile(getVMJobFolder()+fileName);
			if (info != null &&  info.getJobType() == 60 && !info.isFinished()) {
				// "instant_vm_ab12-cd34" splits into "instant", "vm" and "ab12-cd34", so index 2
				// is the UUID. This holds only while the UUID contains no underscore.
				String jobUUID = fileName.split("_")[2];
				checkJob(jobUUID,null, info.isBootLater(), null);
			}
		}
	}
	
    /**
     * A JobStatus extended with the fields the job file stores and no other logic. isFinished is
     * the flag that limits the start history to one write.
     */
    private class JobInfo extends JobStatus
    {
		private static final long serialVersionUID = -1558431327668535873L;
		public String getSourceMachineUUID() {
			return sourceMachineUUID;
		}
		public void setSourceMachineUUID(String sourceMachineUUID) {
			this.sourceMachineUUID = sourceMachineUUID;
		}
		public String getRpsHostname() {
			return rpsHostname;
		}
		public void setRpsHostname(String rpsHostname) {
			this.rpsHostname = rpsHostname;
		}
		public String getRpsUUID() {
			return rpsUUID;
		}
		public void setRpsUUID(String rpsUUID) {
			this.rpsUUID = rpsUUID;
		}
		public String getDatastoreName() {
			return datastoreName;
		}
		public void setDatastoreName(String datastoreName) {
			this.datastoreName = datastoreName;
		}
		public String getDatastoreUUID() {
			return datastoreUUID;
		}
		public void setDatastoreUUID(String datastoreUUID) {
			this.datastoreUUID = datastoreUUID;
		}
		public boolean isBootLater() {
			return bootLater;
		}
		public void setBootLater(boolean bootLater) {
			this.bootLater = bootLater;
		}
		public boolean isFinished() {
			return isFinished;
		}
		public void setFinished(boolean isFinished) {
			this.isFinished = isFinished;
		}
		public String getSourceMachineName() {
			return sourceMachineName;
		}
		public void setSourceMachineName(String sourceMachineName) {
			this.sourceMachineName = sourceMachineName;
		}
		private String sourceMachineUUID;
    	private String sourceMachineName;
    	private String rpsHostname;
    	private String rpsUUID;
    	private String datastoreName;
    	private String datastoreUUID;
    	private boolean bootLater;
    	private boolean isFinished;
    }
}
