/*
 * Declares the operations the web service relies on: job status, submission and control, mounting
 * and validating backup locations, connecting nodes, SSH sessions and remote directories, local
 * command execution, string encryption and virtualization queries. The int constants are
 * single-bit flags meant to be OR-ed together into option or control arguments. Failure is
 * declared as a thrown Throwable, Exception or ServiceException, while several mount and command
 * methods return an int and declare no exception.
 */
package com.ca.arcserve.linuximaging.webservice.jni;

import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.D2DServerMgrInfo;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.NodeConnectionInfo;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.data.browse.FileFolderItem;
import com.ca.arcserve.linuximaging.webservice.data.restore.DataStore;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualMachineSetting;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualizationServer;
import com.ca.arcserve.linuximaging.webservice.service.ServiceException;

import java.util.List;

public interface NativeFacade {

	/**
	 * Connection flags combine by bitwise OR; for example, BASIC_INFO | VOLUME_INFO gives 0x1 |
	 * 0x4 = 0x5. The values run from 0x1 to 0x10.
	 */
	public static final int CONNECT_NODE_BASIC_INFO = 0x0001;
	public static final int CONNECT_NODE_MODULE_INFO = 0x0001 << 1;
	public static final int CONNECT_NODE_VOLUME_INFO = 0x0001 << 2;
	public static final int CONNECT_NODE_FORCE_MANAGE = 0x0001 << 3; //Whether manage this node if there is already managed by someone else
	public static final int CONNECT_NODE_CHECK_ONLY = 0x0001 << 4; //Connect only, don't save to managed node list

	/**
	 * The no-validation option is 0, meaning no bit set, and the validation flag is bit 1 (0x2),
	 * not bit 0.
	 */
	public static final int OPEN_SSH_WITHOUT_VALIDATE_LOCAL_USER = 0x0000;
	public static final int OPEN_SSH_VALIDATE_LOCAL_USER = 0x0001 << 1;

	/**
	 * Job control types occupy bits 0 through 6, from 0x1 up to 0x40, so each type has its own
	 * bit.
	 */
	public static final int CONTROL_JOB_TYPE_CANCEL = 0x00000001;
	public static final int CONTROL_JOB_TYPE_START_MIGRATE = 0x00000001 << 1;
	public static final int CONTROL_JOB_TYPE_CANCEL_NOT_DELETE_VM = 0x00000001 << 2;
	public static final int CONTROL_JOB_TYPE_START_AUTO_RESTORE = 0x00000001 << 3;
	public static final int CONTROL_JOB_TYPE_PAUSE_AUTO_RESTORE = 0x00000001 << 4;
	public static final int CONTROL_JOB_TYPE_POWER_OFF_VM =  0x00000001 << 5;
	public static final int CONTROL_JOB_TYPE_POWER_ON_VM = 0x00000001 << 6;
	
	List<JobStatus> getRunningJobStatusList() throws Throwable;
	List<JobStatus> getRunningJobStatusListByUUID(List<String> uuids) throws Throwable;
	List<RecoveryPoint> getRecoveryPointList(String location, String password) throws Throwable;
	
    /**
     * Unlike the Ex variant below, this takes no useKey flag; both return an int and declare no
     * checked exception.
     */
    int mountSessionLocation(String serverPath, String loginUsername, 
							 String loginPassword, String desFolder);

    int mountSessionLocationEx(String serverPath, String loginUsername, 
							 String loginPassword, String desFolder, boolean useKey);

	int mountAmazonS3(String accesskey, String secretkey, String bucket, String prefix, String region)
			throws ServiceException;

    NodeConnectionInfo connectNode(String nodeIp, String loginUsername, String loginPassword, int port, D2DServerMgrInfo mgrInfo) throws Throwable;
	
    int submitJob(String jobScriptPath) throws Throwable;
    int executeSystemCmd(String cmd);
    int cancelJob(String jobId) throws Throwable;

	/**
	 * The command comes either as one string or as a pre-split argument array, each with a nohup
	 * flag.
	 */
	int executeCommand(String cmdString, boolean nohup) throws Exception;
	int executeCommand(String[] cmdString, boolean nohup) throws Exception;
	int executeCommandWithStandardInput(String[] cmdString, String stdinContent);
	/**
	 * Takes a caller-owned StringBuffer beside the int result, the signature's only channel for
	 * returning text output.
	 */
	int executeCommandWithStandardOutput(String cmdString, StringBuffer stdOutContent); 
    
	FileFolderItem getFileFolderItem(long sessionHandle, String path) throws ServiceException;
	
	/**
	 * The returned long is the session handle that closeSSHConnection and createDir take, so open
	 * must come first, and close should follow the last use of that handle.
	 */
	long openSSHConnection(String hostName, String log_user, String password, int options) throws ServiceException;
	void closeSSHConnection(long sshSessionHandle) throws ServiceException;
	void createDir(long sshSessionHandle, String filePath, String owner, String group, String mode) throws ServiceException;
	
	boolean isJobRunning(String nodeId) throws ServiceException;

    boolean checkRecoveryPointPasswd(String a_destination, String a_decryptionKey, boolean a_useKey);
    
    int removeD2DClientDriver(String hostName, String loginUsername, String loginPassword, int port) throws ServiceException;
    
    List<DataStore> getDataStores(VirtualizationServer virtualizationServer) throws ServiceException;
    boolean validateCifs(BackupLocationInfo locationInfo) throws ServiceException;
    boolean validateAmazonS3(BackupLocationInfo locationInfo) throws ServiceException;
    boolean validateNfs(BackupLocationInfo locationInfo) throws ServiceException;
    String encrypt(String text) throws ServiceException;
    String decrypt(String text) throws ServiceException;
    
    String capkiDecryptString(String textToDecrypt) throws ServiceException;
    String capkiEncryptString(String textToEncrypt) throws ServiceException;
    
    List<VirtualMachineSetting> getVmList(
            VirtualizationServer virtualizationServer,
            String username, String password, String path)
            throws ServiceException;
    
    List<VirtualizationServer> getVmTie1List(VirtualizationServer virtualizationServer) throws ServiceException;
    
    void verifyVirtualMachine(
            VirtualizationServer virtualizationServer,
            VirtualMachineSetting vmSettings,
            String restoreSessionId,
            String recoveryPointId,
            String driverName)
            throws ServiceException;
    
    int getSSHPort();
    
    /**
     * controlType takes the CONTROL_JOB_TYPE bit values declared above.
     */
    int controlJob(String jobid, int controlType) throws Exception;
}
