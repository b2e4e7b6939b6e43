/*
 * Bridges the Linux backup web service to the native WSJNI library and to external system
 * commands. Job, recovery point, SSH, browse and encryption calls go straight to WSJNI, and their
 * integer return codes become returned values, logged errors or ServiceException codes. Storage
 * validation mounts the target on a fresh mount point from ServiceUtils, checks write permission
 * while it is mounted, then unmounts and removes the directory. It shares mountSessionLocationEx
 * and executeCommandWithStandardInput, which feeds a password on standard input. VM queries run
 * the vmoperator.sh script from the service home's sbin folder and parse its "key=value" output
 * lines, where a line starting with "EC" carries an error. Browsing and directory creation take a
 * handle that openSSHConnection returns and closeSSHConnection releases.
 */
package com.ca.arcserve.linuximaging.webservice.jni;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcserve.linuximaging.webservice.FlashServiceErrorCode;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.D2DServerMgrInfo;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.NodeConnectionInfo;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.data.browse.FileFolderItem;
import com.ca.arcserve.linuximaging.webservice.data.browse.Folder;
import com.ca.arcserve.linuximaging.webservice.data.restore.DataStore;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualMachineSetting;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualNetworkInfo;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualizationServer;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualizationServerType;
import com.ca.arcserve.linuximaging.webservice.jni.model.JFileInfo;
import com.ca.arcserve.linuximaging.webservice.jni.model.JRWLong;
import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;
import com.ca.arcserve.linuximaging.webservice.service.ServiceException;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;
import com.ca.arcserve.linuximaging.webservice.util.WebServiceMessages;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds no instance state; the only shared field is the static lock, so one instance can serve
 * many requests.
 */
public class NativeFacadeImpl implements NativeFacade {

	private static final Logger logger = Logger
			.getLogger(NativeFacadeImpl.class);

	public static final int VIRTUALIZATION_SERVER_VMWARE = 1;
	public static final int VIRTUALIZATION_SERVER_XEN = 2;
	public static final String SBIN_FOLDER_NAME = "sbin";
	public static final String BIN_FOLDER_NAME = "bin";
	/**
	 * Marks an error line in vmoperator.sh output: the parsers stop reading at the first line that
	 * starts with it and pass the text after its first "=" to ServiceUtils.getErrorCodeFromString.
	 */
	public static final String COMMAND_OUT_ERROR_PREFIX = "EC";
	public static final String VM_OPERATION_COMMAND = "vmoperator.sh";
	public static final String SSH_PORT_SCRIPT = "sshport.sh";
	public static final String EXPORT_ENV = "setenv";
	/**
	 * Matched as substrings of the first line smbclient prints when it exits non-zero; only the
	 * logon-failure match changes which error the mount fallback finally raises.
	 */
	public static final String SMB_CLIENT_ERROR_LOGIN_FAILURE = "NT_STATUS_LOGON_FAILURE";
	public static final String SMB_CLIENT_ERROR_SHARE_NOT_EXIST = "NT_STATUS_BAD_NETWORK_NAME";
	public static final String SMB_CLIENT_ERROR_UNSUCCESSFULL = "NT_STATUS_UNSUCCESSFUL";

	/**
	 * Static, so every instance shares it; in this class only openSSHConnection synchronizes on
	 * it, which serializes native SSH connection setup across threads.
	 */
	public static Object lock = new Object();// for support concurrent requests
												// in one instance.

	@Override
	public List<JobStatus> getRunningJobStatusList() throws Throwable {

		// Filled by the native call; on a non-zero return the list is returned as the native side
		// left it and the error is only logged.
		ArrayList<JobStatus> list = new ArrayList<JobStatus>();
		int ret = WSJNI.getRunningJobStatusList(list);
		if (ret == 0) {
			JobStatus unknowJob = null;
			for (JobStatus status : list) {
				// A status with job ID 0 is remembered and removed after the loop, because
				// removing it during a for-each over an ArrayList would throw
				// ConcurrentModificationException. If several have ID 0, only the last one seen is
				// removed.
				if (status.getJobID() == 0) {
					unknowJob = status;
				}
				// Phase 9 from the native layer is reported to callers as phase 11.
				if (status.getJobPhase() == 9) {
					status.setJobPhase(11);
				}
			}
			if (unknowJob != null) {
				list.remove(unknowJob);
			}

		} else {
			logger.error("WSJNI.getRunningJobStatusList return " + ret);
		}
		return list;

	}

	/**
	 * Returns whatever the native call put in the list even when it fails; a non-zero return is
	 * only logged, so callers cannot tell a failure from an empty location.
	 */
	@Override
	public List<RecoveryPoint> getRecoveryPointList(String backupLocation,
			String machine) throws Throwable {

		List<RecoveryPoint> list = new ArrayList<RecoveryPoint>();
		int ret = WSJNI.getRecoveryPointList(backupLocation, machine, list);
		if (ret != 0) {

			logger.error("WSJNI.getRecoveryPointList return " + ret);
		}

		return list;
	}

	/**
	 * Any non-zero native result becomes an Exception carrying the command text, so a normal
	 * return is always 0.
	 */
	@Override
	public int submitJob(String executeJobCmd) throws Exception {

		logger.debug("cmd: " + executeJobCmd);
		int ret = WSJNI.submitJob(executeJobCmd);
		logger.debug("return : " + ret);
		if (ret != 0) {
			throw new Exception("fail to submit job, cmd:  " + executeJobCmd);
		}
		return ret;

	}

	/**
	 * Delegates with the RPS flag off, so CIFS mounts made through here never get the "nocase"
	 * option.
	 */
	@Override
	public int mountSessionLocation(String backupLocation, String user,
			String pwd, String mountPoint) {
		return mountSessionLocationEx(backupLocation, user, pwd, mountPoint,
				false);
	}

	/**
	 * Builds and runs a mount command, mount.cifs for a CIFS share and plain mount otherwise, and
	 * returns its exit code, 0 on success. The mount point is created first; the mkdirs result is
	 * ignored, so an existing directory is fine. Options from the D2D_MOUNTOPTION environment
	 * variable are appended in both branches.
	 */
	@Override
	public int mountSessionLocationEx(String backupLocation, String user,
			String pwd, String mountPoint, boolean isRps) {
		logger.debug("backupLocation is " + backupLocation);
		new File(mountPoint).mkdirs();
		int result = 0;
		String mountOption = System.getenv("D2D_MOUNTOPTION");

		if (ServiceUtils.isCifsShare(backupLocation)) {
			// Example: user "bob" with no domain part, no D2D_MOUNTOPTION and no RPS flag gives
			// "username=bob,domain=."; the domain defaults to "." when getDomainNameFromUsername
			// returns null.
			String domain = StringUtil.getDomainNameFromUsername(user);
			String username = StringUtil.getUsername(user);
			String option = "username=" + username;
			if (domain == null)
				domain = ".";
			option += ",domain=" + domain;
			if (!com.ca.arcserve.linuximaging.util.StringUtil.isEmptyOrNull(mountOption)) {
				option += "," + mountOption;
			}
			if (isRps) {
				option += ",nocase";
			}
			// The fifth slot starts null and the loop below fills it with each option string in
			// turn.
			String[] cmdArray = new String[] { "mount.cifs",
					ServiceUtils.getCorrectCifsSharePath(backupLocation),
					mountPoint, "-o", null };
			List<String> options = new ArrayList<String>();
			options.add(option);
			// When the kernel check allows it, a second attempt adds ",vers=2.1" to the same
			// options. The loop stops at the first attempt that exits 0, so when both fail, result
			// holds the last attempt's code. The password goes to mount.cifs on standard input
			// rather than into the options.
			if (needRetryWithVersion2()) {
				options.add(option + ",vers=2.1");
			}
			for (String o : options) {
				logger.debug(o);
				cmdArray[4] = o;
				result = executeCommandWithStandardInput(cmdArray, pwd);
				if (result == 0) {
					break;
				}
			}

		} else {
			String option = "timeo=50,retry=0";
			if (!com.ca.arcserve.linuximaging.util.StringUtil.isEmptyOrNull(mountOption)) {
				option += "," + mountOption;
			}
			String[] cmdArray = new String[] { "mount", backupLocation,
					mountPoint, "-o", option };
			try {
				// Any exception from starting or waiting on mount becomes -1, and that failure is
				// logged twice.
				result = executeCommand(cmdArray, true);
			} catch (Exception e) {
				result = -1;
				logger.error("fail to mount sessionLocation: " + backupLocation
						+ " to " + mountPoint);
			}
			if (result != 0) {
				logger.error("fail to mount sessionLocation: " + backupLocation
						+ " to " + mountPoint);
			}
		}
		logger.debug("mountLocation for backupLocation is " + mountPoint);
		return result;
	}

	/**
	 * Decides from the kernel version in ServiceContext whether a CIFS mount is retried with
	 * vers=2.1. "3.10.0-123" gives version "3.10.0", major 3 and minor 10, so true; "2.6.32-431"
	 * gives major 2, so false; "3.2.0" gives false. A null or empty version returns true, and so
	 * does one that fails to parse, such as "3" with no minor part, which throws
	 * ArrayIndexOutOfBoundsException inside the try.
	 */
	private boolean needRetryWithVersion2() {
		String kernalVersion = ServiceContext.getInstance().getKernalVersion();
		if (com.ca.arcserve.linuximaging.util.StringUtil.isEmptyOrNull(kernalVersion)) {
			return true;
		}

		try {
			String version = kernalVersion.split("-")[0];

			int major = Integer.valueOf(version.split("\\.")[0]);
			int minor = Integer.valueOf(version.split("\\.")[1]);
			if (major < 3) {
				return false;
			} else if (major == 3) {
				if (minor >= 7) {
					return true;
				}
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			logger.error("Failed to check kernal version.", e);
			return true;
		}
	}

	/**
	 * Throws on any non-zero native result, so a successful return is always 0.
	 */
	@Override
	public int cancelJob(String uuid) throws Exception {
		logger.debug("uuid:" + uuid);
		int ret = WSJNI.cancelJob(uuid);
		logger.debug("return :" + ret);
		if (ret != 0) {
			throw new Exception("fail to cancel job, uuid:  " + uuid);
		}
		return ret;
	}

	/**
	 * Returns null when the native call fails; otherwise returns the filled NodeConnectionInfo,
	 * which may still carry error codes.
	 */
	@Override
	public NodeConnectionInfo connectNode(String server, String user,
			String passwd, int optionType, D2DServerMgrInfo mgrServerInfo) {
		logger.debug("server:" + server);
		if (mgrServerInfo != null) {
			logger.debug("managed by server:" + mgrServerInfo.getServerName());
		}
		NodeConnectionInfo info = new NodeConnectionInfo();
		int ret = WSJNI.connectNode(server, user, passwd, 0, optionType,
				mgrServerInfo, info);
		if (ret != 0) {
			logger.error("WSJNI.connectNode return " + ret);
			return null;
		}

		// For error code 20 with bit 1 or bit 8 set in the extended code, the "skip_client_check"
		// server setting can clear those bits, matched case-insensitively: "nfs" clears bit 1 and
		// "cifs" clears bit 8. Example: extended code 9 with "NFS,CIFS" gives 9 & ~1 = 8, then 8 &
		// ~8 = 0, so error code 1 is reset to 0. With only "nfs" the result is 8 and error 20
		// stays. Any other bit keeps the error.
		if (info.getErrCode1() == 20) {
			int errorExt = info.getErrCode2();
			if ((errorExt & 1) != 0
					|| (errorExt & 8) != 0) {
				logger.debug("no nfs or cifs: " + errorExt);
				Map<String, String> scfg = ServiceUtils.getServerConfig();
				if (scfg != null) {
					String skip = scfg.get("skip_client_check");
					if (skip != null) {
						skip = skip.toLowerCase();
						if (skip.contains("nfs")) {
							errorExt = errorExt
									& (~1);
							logger.debug("skip checking nfs: " + errorExt);
						}

						if (skip.contains("cifs")) {
							errorExt = errorExt
									& (~8);
							logger.debug("skip checking cifs: " + errorExt);
						}
						info.setErrCode2(errorExt);
						if (errorExt == 0) {
							info.setErrCode1(0);
							logger.debug("clear error code.");
						}
						logger.debug("Extended error code: " + errorExt);
					}
				}
			}
		}
		return info;
	}

	/**
	 * Returns the native result unchanged; a non-zero result is only logged.
	 */
	@Override
	public int executeSystemCmd(String cmd) {
		logger.debug("cmd: " + cmd);
		int ret = WSJNI.executeSystemCmd(cmd);
		if (ret != 0) {
			logger.error("execute command line failed: " + cmd + " ret:" + ret);
		}
		return ret;
	}

	/**
	 * With block true, waits and returns the exit code, letting IOException or
	 * InterruptedException propagate. With block false, returns 0 as soon as the process starts
	 * and -2 if it cannot be started, and never waits. The String form of Runtime.exec splits the
	 * command on whitespace, so no argument can contain a space.
	 */
	@Override
	public int executeCommand(String cmd, boolean block) throws Exception {

		logger.debug("excute cmd: " + cmd);
		logger.debug("block: " + block);
		if (block) {
			Process proc = Runtime.getRuntime().exec(cmd);
			int result = proc.waitFor();
			if (result != 0) {
				logger.error("execute  block command " + cmd + ", return : "
						+ result);
			}
			return result;
		} else {
			try {

				Process proc = Runtime.getRuntime().exec(cmd);
				if (proc == null) {
					logger.error("fail to execute unblock command : " + cmd);
					return -1;
				} else {
					logger.debug("success to execute unblock command : " + cmd);
					return 0;
				}
			} catch (IOException e) {

				logger.error("fail to execute unblock command " + cmd, e);
				return -2;
			}

		}
	}

	/**
	 * Same contract as the String overload, but each array element is one argument, so values
	 * containing spaces stay intact.
	 */
	@Override
	public int executeCommand(String[] cmd, boolean block) throws Exception {

		logger.debug("excute cmd: " + cmd);
		logger.debug("block: " + block);
		if (block) {
			Process proc = Runtime.getRuntime().exec(cmd);
			int result = proc.waitFor();
			if (result != 0) {
				logger.error("execute  block command " + cmd + ", return : "
						+ result);
			}
			return result;
		} else {
			try {

				Process proc = Runtime.getRuntime().exec(cmd);
				if (proc == null) {
					logger.error("fail to execute unblock command : " + cmd);
					return -1;
				} else {
					logger.debug("success to execute unblock command : " + cmd);
					return 0;
				}
			} catch (IOException e) {

				logger.error("fail to execute unblock command " + cmd, e);
				return -2;
			}

		}
	}

	/**
	 * Lists at most 200 files and 200 folders. When a list comes back with exactly 200 entries,
	 * the last one is overwritten with a localized "max" message and an empty path, so callers see
	 * 199 real items plus a marker. A directory holding exactly 200 entries is marked the same
	 * way.
	 */
	@Override
	public FileFolderItem getFileFolderItem(long targetHandle, String path) throws ServiceException {
		int max = 200;
		FileFolderItem browseFileFolderItem = browseFileFolderItemEx(targetHandle, path, max);
		if (browseFileFolderItem.getFolders().length == max) {
			browseFileFolderItem.getFolders()[max - 1]
					.setName(WebServiceMessages.getResource("MaxFolderDescription"));
			browseFileFolderItem.getFolders()[max - 1].setPath("");
			logger.debug(WebServiceMessages.getResource("MaxFolderDescription"));
		}

		if (browseFileFolderItem.getFiles().length == max) {
			browseFileFolderItem.getFiles()[max - 1]
					.setName(WebServiceMessages.getResource("MaxFileDescription"));
			browseFileFolderItem.getFiles()[max - 1].setPath("");
			logger.debug(WebServiceMessages.getResource("MaxFileDescription"));
		}

		return browseFileFolderItem;
	}

	/**
	 * Makes both native listings before checking either result, so when both fail, the file
	 * listing's code decides the exception. Code 5 maps to access denied, 0x103 to no content, and
	 * any other non-zero code to the general folder failure.
	 */
	public FileFolderItem browseFileFolderItemEx(long targetHandle, String path, int maxCount) throws ServiceException {
		ArrayList<JFileInfo> JFileList = new ArrayList<JFileInfo>();
		ArrayList<JFileInfo> JFolderList = new ArrayList<JFileInfo>();
		// file type 2 lists files, 1 lists folders
		int dwRet_file = WSJNI.BrowseFileFolderItemEx(targetHandle, path,
				2, maxCount, JFileList);
		int dwRet_folder = WSJNI.BrowseFileFolderItemEx(targetHandle, path,
				1, maxCount, JFolderList);

		logger.debug("dwRet_file:" + dwRet_file);
		logger.debug("dwRet_folder:" + dwRet_folder);
		logger.debug("maxCount:" + maxCount);

		if (dwRet_file != 0) {
			String msg = WSJNI.AFGetErrorMsg(dwRet_file);
			logger.error(msg);
			if (dwRet_file == 5) {
				throw new ServiceException(FlashServiceErrorCode.Browser_GetFolderFailed_Acess_Denied);
			}
			if (dwRet_file == 0x103) {
				throw new ServiceException(FlashServiceErrorCode.Browser_GetFolder_No_Content);
			}
			throw new ServiceException(FlashServiceErrorCode.Browser_GetFolderFailed);
		}

		if (dwRet_folder != 0) {
			String msg = WSJNI.AFGetErrorMsg(dwRet_folder);
			logger.error(msg);
			if (dwRet_folder == 5) {
				throw new ServiceException(FlashServiceErrorCode.Browser_GetFolderFailed_Acess_Denied);
			}
			if (dwRet_folder == 0x103) {
				throw new ServiceException(FlashServiceErrorCode.Browser_GetFolder_No_Content);
			}
			throw new ServiceException(FlashServiceErrorCode.Browser_GetFolderFailed);
		}

		List<Folder> folderList = new LinkedList<Folder>();
		List<com.ca.arcserve.linuximaging.webservice.data.browse.File> fileList = new LinkedList<com.ca.arcserve.linuximaging.webservice.data.browse.File>();
		for (JFileInfo finfo : JFileList) {
			com.ca.arcserve.linuximaging.webservice.data.browse.File fileItem = new com.ca.arcserve.linuximaging.webservice.data.browse.File();
			fileItem.setPath(getAbsolutePath(path, finfo));
			// Shift binds tighter than |, so the high half is shifted left by 32 before it is
			// combined with the low half.
			fileItem.setSize(finfo.getNFileSizeLow()
					| (finfo.getNFileSizeHigh()) << 32);
			// Native times are in seconds; multiplying by 1000L gives the milliseconds Date
			// expects, in long arithmetic, so 1,000,000 s becomes 1,000,000,000 ms.
			fileItem.setLastUpdateDate(new Date(finfo.getLastWriteDateTime()
					* 1000L));
			fileItem.setCreationDate(new Date(finfo.getCreationDateTime() * 1000L));
			fileItem.setName(finfo.getStrName());
			fileList.add(fileItem);
		}

		for (JFileInfo finfo : JFolderList) {
			Folder folder = new Folder();
			folder.setName(finfo.getStrName());
			folder.setLastUpdateDate(new Date(finfo.getLastWriteDateTime()
					* 1000L));
			folder.setCreationDate(new Date(finfo.getCreationDateTime() * 1000L));
			folder.setPath(getAbsolutePath(path, finfo));
			folderList.add(folder);
		}

		FileFolderItem result = new FileFolderItem();
		result.setFiles(fileList
				.toArray(new com.ca.arcserve.linuximaging.webservice.data.browse.File[0]));
		result.setFolders(folderList.toArray(new Folder[0]));
		return result;
	}

	/**
	 * Joins the browsed path and the entry name with exactly one separator: "/home" and "a" give
	 * "/home/a", while "/" and "a" give "/a".
	 */
	private String getAbsolutePath(String path, JFileInfo finfo) {

		if (path.endsWith(File.separator)) {
			return path + finfo.getStrName();
		} else {
			return path + File.separator + finfo.getStrName();
		}
	}

	/**
	 * Returns the native connection handle that the browse and createDir calls take;
	 * closeSSHConnection releases it. Native results -2 and -3 map to the two connection-refused
	 * errors, and every other non-zero result to the wrong-credential error.
	 */
	@Override
	public long openSSHConnection(String host, String user, String password,
			int type) throws ServiceException {
		logger.debug("openSSHConnection() - start");
		logger.debug("host: " + host);
		logger.debug("user: " + user);
		// The native open runs under the static lock, so concurrent requests on any instance open
		// their connections one at a time.
		synchronized (lock) {
			final JRWLong targetHandle = new JRWLong();
			int ret = WSJNI.openSSHConnection(host, user, password,
					targetHandle, type);
			logger.debug("result:" + ret);
			if (ret != 0) {
				if (ret == -2) {
					throw new ServiceException(FlashServiceErrorCode.SSH_CONNECTION_REFUSE);
				}else if(ret == -3){
					throw new ServiceException(FlashServiceErrorCode.SSH_CONNECTION_REFUSE_SSH_KEY);
				}else{
					throw new ServiceException(FlashServiceErrorCode.Login_WrongCredential);
				}
				
			}
			return targetHandle.getValue();
		}

	}

	@Override
	public void closeSSHConnection(long targetHandle) throws ServiceException {
		logger.debug("closeSSHConnection(): " + targetHandle);
		int ret = WSJNI.closeSSHConnection(targetHandle);
		logger.debug("result:" + ret);
		if (ret != 0) {
			throw new ServiceException(FlashServiceErrorCode.Common_ErrorOccursInService);
		}

	}

	/**
	 * Joins parent and subDir with one separator without checking for a trailing one, so "/data/"
	 * and "new" give "/data//new".
	 */
	@Override
	public void createDir(long targetHandle, String parentPath, String subDir,
			String user, String password) throws ServiceException {
		logger.debug("createDir() - start");
		logger.debug("parenPath: " + parentPath);
		logger.debug("subDir: " + subDir);
		int result = WSJNI.createDirectory(targetHandle, parentPath
				+ File.separator + subDir, user, password);
		logger.debug("result:" + result);
		if (result != 0) {
			String msg = WSJNI.AFGetErrorMsg(result);
			logger.error("error message:" + msg);
			throw new ServiceException(FlashServiceErrorCode.Browser_CreateFolderFailed);
		}
		logger.debug("createDir() - end");
	}

	/**
	 * Only 0 and 1 are valid native answers; a negative value or one above 1 raises the common
	 * service error.
	 */
	@Override
	public boolean isJobRunning(String uuid) throws ServiceException {

		int ret = WSJNI.IsJobRunning(uuid);
		logger.debug("result:" + ret);
		if (ret < 0) {
			throw new ServiceException(
					FlashServiceErrorCode.Common_ErrorOccursInService);
		}

		if (ret == 0) {
			return false;
		} else if (ret == 1) {
			return true;
		} else {
			throw new ServiceException(
					FlashServiceErrorCode.Common_ErrorOccursInService);
		}
	}

	/**
	 * Only a native result of 0 means the password is accepted; every other result, errors
	 * included, gives false.
	 */
	@Override
	public boolean checkRecoveryPointPasswd(String recoveryPoint,
			String password, boolean isHbbu) {

		int ret = WSJNI.CheckRecoveryPointPasswd(recoveryPoint, password,
				isHbbu);
		logger.debug("result:" + ret);
		if (ret == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Passes the native result back unchanged; failures are not turned into exceptions.
	 */
	@Override
	public int removeD2DClientDriver(final String host, final String user,
			final String passwd, final int port) throws ServiceException {
		final int rc = WSJNI.removeD2DClientDriver(host, user, passwd, port);
		logger.debug("remove d2d client driver result: " + rc);
		return rc;
	}

	/**
	 * Runs vmoperator.sh list_sr against the server and returns one DataStore per "id=name" output
	 * line. The password is written to the script's standard input, which is then closed so the
	 * script sees end of input. After logging, returns null when the process cannot be started or
	 * read, or when the wait is interrupted.
	 */
	@Override
	public List<DataStore> getDataStores(VirtualizationServer server) throws ServiceException {
		List<String> command = new ArrayList<String>();
		command.add(ServiceContext.getInstance().getHomePath() + File.separator + SBIN_FOLDER_NAME + File.separator
				+ VM_OPERATION_COMMAND);
		command.add("list_sr");
		command.add("--vmtype=" + server.getServerType());
		command.add("--host=" + server.getServerName());
		command.add("--user=" + server.getUserName());
		Process p;
		try {
			p = Runtime.getRuntime().exec(command.toArray(new String[0]));
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					p.getOutputStream()));
			bw.write(server.getPassword());
			bw.newLine();
			bw.close();

			List<DataStore> dsList = new ArrayList<DataStore>();
			InputStream in = p.getInputStream();
			InputStreamReader inr = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(inr);
			String line = "";
			boolean error = false;
			String errorMessage = "";
			// Each data line must contain "=", or index 1 does not exist and the split throws; a
			// name containing "=" keeps only the part before its second "=". Reading stops at the
			// first "EC" line, so data stores read before it are dropped when the error is thrown.
			while ((line = br.readLine()) != null) {
				if (line.startsWith(COMMAND_OUT_ERROR_PREFIX)) {
					error = true;
					errorMessage = line;
					break;
				}
				String[] dsArray = line.split("=");
				DataStore ds = new DataStore();
				ds.setId(dsArray[0]);
				ds.setName(dsArray[1]);
				dsList.add(ds);
			}
			// Output is read before waitFor, so the script is not left blocked writing to a full
			// pipe while this thread waits.
			p.waitFor();
			if (!error) {
				return dsList;
			} else {
				// The error text is the part between the first and second "=" of the EC line, and
				// ServiceUtils maps it to the error code that is thrown.
				String errorStr = errorMessage.split("=")[1];
				logger.error(errorStr);
				String errorCode = ServiceUtils.getErrorCodeFromString(errorStr);
				throw new ServiceException(errorCode);
			}
		} catch (IOException e) {
			logger.error(e);	
		} catch (InterruptedException e) {
			logger.error(e);
		}
		return null;
	}

	/**
	 * True only when the environment variable skip_validate_backup_storage_on_server is exactly
	 * "true", case-sensitive; if it is unset or holds any other value, validation runs.
	 */
	private boolean skipValidateBackupStorage() {
		String skip_validate_backup_storage = System.getenv("skip_validate_backup_storage_on_server");
		logger.debug("skip_validate_backup_storage_on_server ********** " + skip_validate_backup_storage);
		boolean skipValidate = false;
		if (skip_validate_backup_storage != null) {
			skipValidate = skip_validate_backup_storage.equals("true");
		}

		return skipValidate;
	}

	/**
	 * Probes the share with smbclient, then confirms it with a real mount through
	 * useMountValidateCifs. The mount is skipped only when validation is turned off, when
	 * smbclient fails without printing anything, or when the wait is interrupted. Even a
	 * successful smbclient run goes on to the mount, since only the mount checks write permission.
	 */
	@Override
	public boolean validateCifs(BackupLocationInfo backupLocationInfo) throws ServiceException {

		if (skipValidateBackupStorage()) {
			return true;
		}

		// Each backslash in the location becomes a forward slash, so "\\server\share" becomes
		// "//server/share"; the password is fed on standard input.
		String[] cmdArray = new String[] { "smbclient",
				backupLocationInfo.getBackupDestLocation().replaceAll("\\\\", "/"), "-U",
				backupLocationInfo.getBackupDestUser(), "-c", "\"exit\"" };
		logger.debug("use smbclient validateCifs start: command is "
				+ cmdArray);
		Process p;
		try {
			p = Runtime.getRuntime().exec(cmdArray);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					p.getOutputStream()));
			bw.append(backupLocationInfo.getBackupDestPasswd());
			bw.newLine();
			bw.close();
			int ret = p.waitFor();
			if (ret == 0) {
				return useMountValidateCifs(backupLocationInfo);
			} else {
				InputStream in = p.getInputStream();
				InputStreamReader inr = new InputStreamReader(in);
				BufferedReader br = new BufferedReader(inr);
				String line = "";
				if ((line = br.readLine()) == null) {
					return false;
				}

				// On logon failure the mount is still tried. If the mount then reports the share
				// as missing, that error is replaced with the wrong-credential error, since
				// smbclient's output already pointed at the credentials.
				if (line.contains(SMB_CLIENT_ERROR_LOGIN_FAILURE)) {
					logger.error("use smbclient validateCifs error:wrong credential");
					try {
						return useMountValidateCifs(backupLocationInfo);
					} catch (ServiceException e) {
						if (e.getErrorCode().equals(
								FlashServiceErrorCode.Browser_Cifs_Share_Not_Exist)) {
							throw new ServiceException(
									FlashServiceErrorCode.Browser_Cifs_Share_Wrong_Credential);
						}
						throw e;
					}
				} else if (line.contains(SMB_CLIENT_ERROR_SHARE_NOT_EXIST)) {
					logger.error("use smbclient validateCifs error:Share not exist");
					return useMountValidateCifs(backupLocationInfo);
				} else if (line.contains(SMB_CLIENT_ERROR_UNSUCCESSFULL)) {
					logger.error("use smbclient  validateCifs error:"
							+ SMB_CLIENT_ERROR_UNSUCCESSFULL);
					return useMountValidateCifs(backupLocationInfo);
				} else {
					logger.error("use smbclient  validateCifs error:" + line);
					return useMountValidateCifs(backupLocationInfo);
				}
			}
		} catch (IOException e) {
			// An IOException, such as when smbclient cannot be started, falls back to mount-based
			// validation.
			logger.error("use smbclient validateCifs use smbclient failed use mount instead:",
					e);
			return useMountValidateCifs(backupLocationInfo);
		} catch (InterruptedException e) {
			logger.error("use smbclient validateCifs error:", e);
			return false;
		}
	}

	/**
	 * Mounts the CIFS location on a fresh mount point, checks write permission while it is
	 * mounted, unmounts and removes the directory, and returns true or throws. Mount result -2,
	 * meaning mount.cifs could not be started, becomes the client-not-installed error. Any other
	 * failure becomes share-not-exist, with a separate code on a live CD.
	 */
	private boolean useMountValidateCifs(BackupLocationInfo backupLocationInfo)
			throws ServiceException {
		logger.debug("validateCifs use mount :"
				+ backupLocationInfo.getBackupDestLocation());
		String mountPoint = ServiceUtils.getMountPointPath();

		// location type 5 is an RPS server
		boolean isRps = backupLocationInfo.getType() == 5;
		int ret = mountSessionLocationEx(
				backupLocationInfo.getBackupDestLocation(),
				backupLocationInfo.getBackupDestUser(),
				backupLocationInfo.getBackupDestPasswd(), mountPoint, isRps);
		if (ret != 0) {
			if (new File(mountPoint).exists()) {
				new File(mountPoint).delete();
			}
			if (ret == -2) {
				throw new ServiceException(
						FlashServiceErrorCode.Browser_Cifs_Client_Not_Installed);
			} else {
				if (ServiceContext.getInstance().isLiveCD()) {
					throw new ServiceException(
							FlashServiceErrorCode.Browser_Cifs_Share_Not_Exist_LIVE_CD);
				} else {
					throw new ServiceException(
							FlashServiceErrorCode.Browser_Cifs_Share_Not_Exist);
				}
			}

		} else {
			try {
				// Write permission can only be checked while the share is mounted, so the check
				// comes before the forced lazy umount; the missing-permission error is thrown only
				// after unmounting.
				boolean hasWritePermission = ServiceUtils
						.checkWritePermission(mountPoint);
				ret = executeCommand("umount -fl " + mountPoint, true);
				if (ret != 0) {
					logger.error("Failed to umount mountpoint" + mountPoint);
				}
				if (!hasWritePermission) {
					logger.debug("no write permisssion");
					throw new ServiceException(
							FlashServiceErrorCode.Browser_No_Write_Permission);
				}

			} catch (ServiceException e) {
				new File(mountPoint).delete();
				throw e;
			} catch (Exception e) {
				logger.error("failed to umount" + mountPoint, e);
			}
			new File(mountPoint).delete();
		}

		return true;
	}
	
	/**
	 * Mounts S3 with the extra option "test_s3_credential". mountAmazonS3 already throws for the
	 * exit codes it maps, so false comes back only for other non-zero codes. On success the mount
	 * point directory is removed.
	 */
	@Override
	public boolean validateAmazonS3(BackupLocationInfo backupLocationInfo)
			throws ServiceException {
		logger.debug("validateAmazonS3 use mount :"
				+ backupLocationInfo.getBackupDestLocation());
		String mountPoint = ServiceUtils.getMountPointPath();
		int ret = mountAmazonS3(backupLocationInfo.getBackupDestLocation(), 
				backupLocationInfo.getBackupDestUser(),
				backupLocationInfo.getBackupDestPasswd(), mountPoint , "test_s3_credential");
		if (ret != 0) {
			return false;
			
		} else {
			new File(mountPoint).delete();
		}

		return true;
	}

	/**
	 * Mounts the export with "soft,timeo=50,retry=0", checks write permission, then unmounts and
	 * removes the mount point. Returns true or throws, and returns false when the mount point
	 * cannot be created or the wait is interrupted.
	 */
	@Override
	public boolean validateNfs(BackupLocationInfo backupLocationInfo)
			throws ServiceException {
		if (skipValidateBackupStorage()) {
			return true;
		}

		String mountPoint = ServiceUtils.getMountPointPath();
		File file = new File(mountPoint);
		// mkdirs also returns false when the directory already exists, so a leftover mount point
		// makes validation return false.
		if (!file.mkdirs()) {
			return false;
		}

		String[] cmdArray = new String[] { "mount",
				backupLocationInfo.getBackupDestLocation(), mountPoint, "-o",
				"soft,timeo=50,retry=0" };
		logger.debug("validateNfs start: command is " + cmdArray);
		Process p;
		try {
			p = Runtime.getRuntime().exec(cmdArray);

			int ret = p.waitFor();
			if (ret != 0) {
				file.delete();
				logger.debug("validate nfs return " + ret);
				// Exit code 32 from mount triggers a check for mount.nfs with which. If which
				// fails, or cannot be run so that ret stays 32, the NFS-client-not-installed error
				// is thrown; otherwise the path-not-found error follows.
				if (ret == 32) {
					try {
						ret = executeCommand("which mount.nfs", true);
					} catch (Exception e) {
						logger.error("Failed to run command which mount.nfs", e);
					}

					if (ret != 0) {
						throw new ServiceException(
								FlashServiceErrorCode.Browser_Nfs_Client_Not_Installed);
					}
				}
				logger.error("fail to validate BackupLocation!");
				throw new ServiceException(
						FlashServiceErrorCode.Browser_PathNotFound);
			} else {
				boolean hasWritePermission = ServiceUtils
						.checkWritePermission(mountPoint);
				String umountCmd = "umount -fl " + mountPoint;
				logger.debug("validateNfs umount: " + umountCmd);
				p = Runtime.getRuntime().exec(umountCmd);
				ret = p.waitFor();

				// The directory is removed only after a successful umount, so a directory that is
				// still mounted is left in place.
				if (ret != 0) {
					logger.debug("validateNfs umount failed ret: " + ret);
				} else {
					file.delete();
				}
				if (!hasWritePermission) {
					logger.debug("no write permisssion");
					throw new ServiceException(
							FlashServiceErrorCode.Browser_No_Write_Permission);
				}
				return true;
			}
		} catch (IOException e) {
			logger.error("validateNfs error:", e);
			throw new ServiceException(
					FlashServiceErrorCode.Browser_Mount_Not_Installed);
		} catch (InterruptedException e) {
			logger.error("validateNfs error:", e);
			return false;
		}
	}

	/**
	 * Starts the command, writes the password and a newline to its standard input, and closes it
	 * so the command sees end of input, then returns the exit code. Returns -1 if interrupted and
	 * -2 on IOException, for example when the program cannot be started; useMountValidateCifs
	 * relies on -2 to report a missing CIFS client.
	 */
	@Override
	public int executeCommandWithStandardInput(String[] cmdArray, String password) {

		logger.debug("executeCommandWithStandardInput start:" + cmdArray);
		Process p;
		try {
			p = Runtime.getRuntime().exec(cmdArray);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					p.getOutputStream()));
			bw.append(password);
			bw.newLine();
			bw.close();

			int ret = p.waitFor();

			return ret;
		} catch (InterruptedException e) {
			logger.error("executeCommandWithStandardInput error:", e);
			return -1;
		} catch (IOException e) {
			logger.error("executeCommandWithStandardInput IOException:", e);
			return -2;
		}
	}

	/**
	 * Null and empty input are returned as they are without calling native code; a null native
	 * result means failure and raises the encryption error.
	 */
	@Override
	public String encrypt(String rawString) throws ServiceException {
		logger.debug("encryptString start!");
		if (rawString == null) {
			return null;
		}

		if (rawString.isEmpty()) {
			return "";
		}
		String output = WSJNI.encryptString(rawString);
		if (output == null) {
			logger.error("encryptString: failed to encrypt string.");
			throw new ServiceException(FlashServiceErrorCode.Common_EncryptionError);
		}
		return output;
	}

	/**
	 * Mirrors encrypt: null gives null, empty gives empty, and a null native result raises the
	 * encryption error.
	 */
	@Override
	public String decrypt(String encString) throws ServiceException {
		logger.debug("decryptString start!");
		if (encString == null) {
			return null;
		}

		if (encString.isEmpty()) {
			return "";
		}
		String output = WSJNI.decryptString(encString);
		if (output == null) {
			logger.error("decryptString: failed to decrypt string.");
			throw new ServiceException(FlashServiceErrorCode.Common_EncryptionError);
		}
		return output;
	}

	/**
	 * Runs vmoperator.sh list and returns one VirtualMachineSetting per "uuid=name" line. A given
	 * uuid takes precedence, and nameFilter is then ignored; the filter is wrapped in single
	 * quotes. The password is written only when it is set. Returns null after logging on an I/O
	 * error or interruption.
	 */
	@Override
	public List<VirtualMachineSetting> getVmList(VirtualizationServer server, String nameFilter, String uuid, String t1UUID) throws ServiceException {
		List<String> command = new ArrayList<String>();
		command.add(ServiceContext.getInstance().getHomePath() + File.separator + SBIN_FOLDER_NAME + File.separator
				+ VM_OPERATION_COMMAND);
		command.add("list");
		// The server type is parsed as an integer, turned into a VirtualizationServerType, and
		// passed by its lowercase name.
		command.add("--type=" + VirtualizationServerType.parse(Integer.valueOf(server.getServerType())).toString().toLowerCase());
		command.add("--server=" + server.getServerName());
		command.add("--user=" + server.getUserName());

		if (uuid != null) {
			command.add("--uuid=" + uuid);
		} else if (nameFilter != null) {
			command.add("--namefilter='" + nameFilter + "'");
		}
		
		if (t1UUID != null) {
			command.add("--t1_uuid=" + t1UUID);
		}

		Process p;
		try {
			logger.debug("exec cmd: " + command.toString());
			p = Runtime.getRuntime().exec(command.toArray(new String[0]));
			if (server.getPassword() != null) {
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
				bw.write(server.getPassword());
				bw.newLine();
				bw.close();
			}
			List<VirtualMachineSetting> vmList = new ArrayList<VirtualMachineSetting>();
			InputStream in = p.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line = "";
			boolean error = false;
			String errorMessage = "";
			while ((line = br.readLine()) != null) {
				logger.info("cmd's result: " + line);
				if (line.startsWith(COMMAND_OUT_ERROR_PREFIX)) {
					error = true;
					errorMessage = line;
					logger.info(errorMessage);
					break;
				}

				// An empty output line ends the call with VM_INEXIST and discards any VMs already
				// read.
				if (line.equals("")) {
					throw new ServiceException(FlashServiceErrorCode.VM_INEXIST);
				}

				String[] vmArray = line.split("=");
				VirtualMachineSetting vm = new VirtualMachineSetting();
				vm.setVmUUID(vmArray[0]);
				vm.setVmName(vmArray[1]);
				vmList.add(vm);
			}
			p.waitFor();
			if (!error) {
				logger.info("vmlist size is " + vmList.size());
				return vmList;
			} else {
				String errorStr = errorMessage.split("=")[1];
				logger.error(errorStr);
				String errorCode = ServiceUtils.getErrorCodeFromString(errorStr);
				throw new ServiceException(errorCode);
			}
		} catch (IOException e) {
			logger.error(e);	
		} catch (InterruptedException e) {
			logger.error(e);
		}
		return null;
	}
	
	/**
	 * Same flow as getVmList, using the list_t1 action with no filters; each "uuid=name" line
	 * becomes a VirtualizationServer with only its UUID and name set.
	 */
	@Override
	public List<VirtualizationServer> getVmTie1List(VirtualizationServer server) throws ServiceException {
		List<String> command = new ArrayList<String>();
		command.add(ServiceContext.getInstance().getHomePath()
				+ File.separator + SBIN_FOLDER_NAME + File.separator + VM_OPERATION_COMMAND);
		command.add("list_t1");
		command.add("--type=" + VirtualizationServerType.parse(Integer.valueOf(server.getServerType())).toString().toLowerCase());
		command.add("--server=" + server.getServerName());
		command.add("--user=" + server.getUserName());
		
		Process p;
		try {
			logger.info("exec cmd: " + command.toString());
			p = Runtime.getRuntime().exec(command.toArray(new String[0]));
			if (server.getPassword() != null) {
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
				bw.write(server.getPassword());
				bw.newLine();
				bw.close();
			}

			List<VirtualizationServer> vsList = new ArrayList<VirtualizationServer>();
			InputStream in = p.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line = "";
			boolean error = false;
			String errorMessage = "";
			while ((line = br.readLine()) != null) {
				logger.info("cmd's result: " + line);
				if (line.startsWith(COMMAND_OUT_ERROR_PREFIX)) {
					error = true;
					errorMessage = line;
					logger.info(errorMessage);
					break;
				}

				String[] vmArray = line.split("=");
				VirtualizationServer vs = new VirtualizationServer();
				vs.setServerUUID(vmArray[0]);
				vs.setServerName(vmArray[1]);
				vsList.add(vs);
			}
			p.waitFor();
			if (!error) {
				logger.info("vslist size is " + vsList.size());
				return vsList;
			} else {
				String errorStr = errorMessage.split("=")[1];
				logger.error(errorStr);
				String errorCode = ServiceUtils.getErrorCodeFromString(errorStr);
				throw new ServiceException(errorCode);
			}
		} catch (IOException e) {
			logger.error(e);	
		} catch (InterruptedException e) {
			logger.error(e);
		}
		return null;
	}
	
	/**
	 * Runs vmoperator.sh verify for one VM. It throws the mapped ServiceException only when a
	 * failed run prints a line starting with "EC". A non-zero exit without such a line, an I/O
	 * error or an interruption is logged at most, and the method returns normally.
	 */
	@Override
	public void verifyVirtualMachine(VirtualizationServer vmServer, VirtualMachineSetting vmSetting, 
			String isSrcPVM, String osType, String diskList) throws ServiceException {
		List<String> command = new ArrayList<String>();
		command.add(ServiceContext.getInstance().getHomePath() + File.separator + SBIN_FOLDER_NAME + File.separator
				+ VM_OPERATION_COMMAND);
		command.add("verify");
		command.add("--type=" + VirtualizationServerType.parse(Integer.valueOf(vmServer.getServerType())).toString().toLowerCase());
		command.add("--server=" + vmServer.getServerName());
		command.add("--user=" + vmServer.getUserName());
		command.add("--uuid=" + vmSetting.getVmUUID());
		
		// Only the exact strings "true" and "false" add --srcpvm; any other value is left out.
		if (!com.ca.arcserve.linuximaging.util.StringUtil.isEmptyOrNull(isSrcPVM)) {
			if (isSrcPVM.equals("true")) {
				command.add("--srcpvm=yes");
			} else if (isSrcPVM.equals("false")) {
				command.add("--srcpvm=no");
			} 
		}
		
		if (!com.ca.arcserve.linuximaging.util.StringUtil.isEmptyOrNull(osType) && !osType.equals("unknown")) {
			command.add("--ostype=" + osType);
		}
		
		if (!com.ca.arcserve.linuximaging.util.StringUtil.isEmptyOrNull(diskList)) {
			command.add("--disklist=" + diskList);
		}
		
		if (!com.ca.arcserve.linuximaging.util.StringUtil.isEmptyOrNull(vmSetting.getVmForceStop())) {
			command.add("--force=" + vmSetting.getVmForceStop());
		}

		// Reads the first entry of the VM's network list, so the list must hold at least one
		// VirtualNetworkInfo or get(0) throws.
		if (!com.ca.arcserve.linuximaging.util.StringUtil.isEmptyOrNull(((VirtualNetworkInfo) vmSetting.getNetworkList().get(0)).getVmNetwork())) {
			command.add("--network='" + ((VirtualNetworkInfo) vmSetting.getNetworkList().get(0)).getVmNetwork() + "'");
		}
		
		Process p;
		try {
			logger.info("exec cmd: " + command.toString());
			p = Runtime.getRuntime().exec(command.toArray(new String[0]));
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					p.getOutputStream()));
			bw.write(vmServer.getPassword());
			bw.newLine();
			bw.close();

			p.waitFor();
			// exitValue is safe to call here because waitFor has already returned.
			if (p.exitValue() == 0) {
				logger.info("the vm verify is passed");
				return;
			} else {
				InputStream in = p.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String line = "";
				boolean error = false;
				String errorMessage = "";
				// Only the first line starting with "EC" matters; all other output lines are
				// skipped.
				while ((line = br.readLine()) != null) {
					if (line.startsWith(COMMAND_OUT_ERROR_PREFIX)) {
						error = true;
						errorMessage = line;
						logger.info(errorMessage);
						break;
					}
				}
				if (!error) {
					return;
				} else {
					String errorStr = errorMessage.split("=")[1];
					logger.error(errorStr);
					String errorCode = ServiceUtils.getErrorCodeFromString(errorStr);
					throw new ServiceException(errorCode);
				}
			}
		} catch (IOException e) {
			logger.error(e);	
		} catch (InterruptedException e) {
			logger.error(e);
		}
		
		return;
	}

	/**
	 * Runs sshport.sh and parses its output as the port. Returns 0 when the script exits non-zero,
	 * prints nothing numeric, or cannot be run. Each non-empty line that parses as an integer
	 * overwrites the port, so the last such line wins; output is read only after the script exits.
	 */
	@Override
	public int getSSHPort() {
		int port = 0;
		try {

			String cmd = ServiceContext.getInstance().getHomePath()
					+ File.separator + SBIN_FOLDER_NAME + File.separator
					+ SSH_PORT_SCRIPT;
			Process p = Runtime.getRuntime().exec(cmd);
			int ret = p.waitFor();
			if (ret == 0) {
				InputStream in = p.getInputStream();
				InputStreamReader inr = new InputStreamReader(in);
				BufferedReader br = new BufferedReader(inr);
				String line = "";
				while ((line = br.readLine()) != null) {
					if (!line.equals("")) {
						try {
							port = Integer.valueOf(line);
							logger.debug("ssh port :" + port);
						} catch (Exception e) {
							logger.error("Failed to get ssh port :" + line, e);
						}
					}
				}
			} else {
				logger.error("Failed to run ssh port script ret:" + ret);
			}

		} catch (IOException e) {
			logger.error("Failed to get ssh port ::", e);

		} catch (InterruptedException e) {
			logger.error("Failed to get ssh port ::", e);
		}
		return port;
	}

	/**
	 * Runs the command and, when output is given, appends each stdout line plus "\n" to it, then
	 * returns the exit code. A null or empty cmd returns 0 without running anything, and any
	 * exception returns -1.
	 */
	@Override
	public int executeCommandWithStandardOutput(String cmd, StringBuffer output) {
		if (cmd == null || cmd.isEmpty()) {
			return 0;
		}

		BufferedReader br = null;
		try {
			logger.info("cmd: " + cmd);
			Process proc = Runtime.getRuntime().exec(cmd);

			if (output != null) {
				br = new BufferedReader(new InputStreamReader(
						proc.getInputStream()));
				String line = null;
				// Polls every 100 ms, up to 300 times or about 30 s, for the first output bytes.
				// If none arrive, the counter ends at -1 and the output is not read, but the
				// method still waits for the process to exit.
				int timeout = 300;// 30s
				while (proc.getInputStream().available() <= 0 && timeout-- > 0) {
					Thread.sleep(100);// sleep 100ms
				}
				logger.info("timeout: " + timeout);
				if (timeout > 0) {
					while ((line = br.readLine()) != null) {
						output.append(line);
						output.append('\n');

					}
					logger.info("output:" + output.toString());
				}

			}
			int result = proc.waitFor();
			return result;
		} catch (Exception e) {
			logger.error(e);
			return -1;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Filters out a job ID 0 entry the same way getRunningJobStatusList does, but without the
	 * phase rewrite, for jobs matching the given UUIDs.
	 */
	@Override
	public List<JobStatus> getRunningJobStatusListByUUID(List<String> uuidList) throws Throwable {

		ArrayList<JobStatus> list = new ArrayList<JobStatus>();
		int ret = WSJNI.getRunningJobStatusListByUUID(list, uuidList);
		if (ret == 0) {
			JobStatus unknowJob = null;
			for (JobStatus status : list) {
				if (status.getJobID() == 0) {
					unknowJob = status;
				}
			}
			if (unknowJob != null) {
				list.remove(unknowJob);
			}

		} else {
			logger.error("WSJNI.getRunningJobStatusListByUUID return " + ret);
		}
		return list;

	}

	/**
	 * The type value is passed to the native layer unchanged; any non-zero result becomes an
	 * Exception naming the UUID and type.
	 */
	@Override
	public int controlJob(String uuid, int type) throws Exception {
		logger.debug("control job uuid:" + uuid);
		int ret = WSJNI.controlJob(uuid, type);
		logger.debug("return :" + ret);
		if (ret != 0) {
			throw new Exception("fail to control job, uuid:  " + uuid
					+ " type " + type);
		}
		return ret;
	}
	
	@Override
	public String capkiDecryptString(String encString) throws ServiceException {
		logger.debug("capkiDecryptString start!");
		if (encString == null) {
			return null;
		}

		if (encString.isEmpty()) {
			return "";
		}
		// Every "\r\n" pair is removed before the native call; a lone "\r" or "\n" stays.
		String output = WSJNI.capkiDecryptString(encString.replaceAll("\r\n",""));
		if (output == null) {
			logger.error("capkiDecryptString: failed to capkiDecrypt string.");
			throw new ServiceException(
					FlashServiceErrorCode.Common_EncryptionError);
		}
		return output;
	}
	
	/**
	 * Same null, empty and failure handling as encrypt, using the native capki routine.
	 */
	@Override
	public String capkiEncryptString(String rawString) throws ServiceException {
		logger.debug("capkiEncryptString start!");
		if (rawString == null) {
			return null;
		}

		if (rawString.isEmpty()) {
			return "";
		}
		String output = WSJNI.capkiEncryptString(rawString);
		if (output == null) {
			logger.error("capkiEncryptString: failed to capkiEncrypt string.");
			throw new ServiceException(
					FlashServiceErrorCode.Common_EncryptionError);
		}
		return output;
	}

	/**
	 * Mounts S3 through mount.s3 with options "username=<accessId>" plus the optional extra
	 * option, passing the access key on standard input. The location goes through the same path
	 * correction used for CIFS shares. Returns 0 on success.
	 */
	@Override
	public int mountAmazonS3(String backupLocation, String accessId,
			String accessKey, String mountPoint, String option) throws ServiceException {
		logger.debug("backupLocation is " + backupLocation);
		new File(mountPoint).mkdirs();
		int result = 0;

		String opt = "username=" + accessId;
		if (option != null) {
			opt += "," + option;
		}

		String[] cmdArray = new String[] { "mount.s3",
				ServiceUtils.getCorrectCifsSharePath(backupLocation),
				mountPoint, "-o", opt };
		logger.debug(cmdArray);
		result = executeCommandWithStandardInput(cmdArray, accessKey);

		// On failure the mount point directory is removed, and exit codes 105, 113, 199, 1 and 127
		// raise specific ServiceExceptions. Any other non-zero code, including -1 or -2 from
		// executeCommandWithStandardInput, is returned to the caller.
		if (result != 0) {
			if (new File(mountPoint).exists()) {
				new File(mountPoint).delete();
			}
			
			logger.error("Failed to mount amazon s3. ret " + result);
			
			if(result == 105){
				throw new ServiceException(FlashServiceErrorCode.Backup_Location_Management_CANNOT_CONNECT_S3);
			}else if(result == 113){
				throw new ServiceException(FlashServiceErrorCode.Backup_Location_Management_WRONG_S3_CREDENTIAL);
			}else if(result == 199){
				throw new ServiceException(FlashServiceErrorCode.Backup_Location_Management_SAMBA_NOT_INSTALL);
			}else if(result == 1 || result == 127) {
				throw new ServiceException(FlashServiceErrorCode.Common_Error_Function_Not_Supported);
			}
		}
		logger.debug("mountLocation for backupLocation is " + mountPoint);
		return result;
	}
}
