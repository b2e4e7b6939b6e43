/*
 * Provides static helpers shared across the Linux imaging web service: size, date and path
 * formatting, job-type and share-type checks, WSDL parsing, and input validation. It also connects
 * to remote RPS, Edge, assured-recovery and Linux central services, validating credentials or
 * UUIDs before returning a proxy. For licensing, a node's managed-server type decides whether a
 * check goes to the local license service or to a remote central one, and failures are recorded in
 * the activity log. Job IDs come from a counter file under the data folder, guarded by both the
 * class monitor and an exclusive file lock so concurrent callers never receive the same number.
 * Server settings live in server.cfg, read by getServerConfig and rewritten by updateServerConfig.
 */
package com.ca.arcserve.linuximaging.webservice.util;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.webservice.RPSWebServiceFactory;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.webservice.IAssuredRecoveryService;
import com.ca.arcflash.webservice.WebServiceClientProxy;
import com.ca.arcflash.webservice.WebServiceFactory;
import com.ca.arcserve.linuximaging.webservice.DAO.ActivityLogDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JobHistoryDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.bean.D2DServer;
import com.ca.arcserve.linuximaging.webservice.FlashServiceErrorCode;
import com.ca.arcserve.linuximaging.webservice.ICentralLicenseService;
import com.ca.arcserve.linuximaging.webservice.ILinuximagingService;
import com.ca.arcserve.linuximaging.webservice.Util;
import com.ca.arcserve.linuximaging.webservice.client.BaseWebServiceClientProxy;
import com.ca.arcserve.linuximaging.webservice.client.BaseWebServiceFactory;
import com.ca.arcserve.linuximaging.webservice.configuration.ConfigurationService;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.BackupScript;
import com.ca.arcserve.linuximaging.webservice.data.ServerCapability;
import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.license.LicenseResult;
import com.ca.arcserve.linuximaging.webservice.data.license.LicensedMachine;
import com.ca.arcserve.linuximaging.webservice.edge.EdgeWebServiceFactory;
import com.ca.arcserve.linuximaging.webservice.edge.IEdgeService4LinuxD2D;
import com.ca.arcserve.linuximaging.webservice.jni.WSJNI;
import com.ca.arcserve.linuximaging.webservice.service.BackupService;
import com.ca.arcserve.linuximaging.webservice.service.D2DServerService;
import com.ca.arcserve.linuximaging.webservice.service.EncryptionService;
import com.ca.arcserve.linuximaging.webservice.service.LicenseServerService;
import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;
import com.ca.arcserve.linuximaging.webservice.service.ServiceException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;

public class ServiceUtils {
    public static String PATH_D2D_SERVER_HOME = CommonUtil.PATH_D2D_SERVER_HOME;
    /**
     * Shared by bytes2String; the pattern always yields two decimals, for example 1.5 becomes
     * "1.50".
     */
    private static DecimalFormat format = new DecimalFormat("#.00");
    /**
     * Fixed pattern consulted by the hour and minute helpers below. With "h" and "mm" and no "H",
     * "k", "K" or "hh", it makes is24Hours false, minHour 1, maxHour 12, isMinutePrefix true and
     * isHourPrefix false.
     */
    private static String dateTimeFormat = "M/d/yyyy h:mm:ss a";
    /**
     * Raw error strings matched case-insensitively by getErrorCodeFromString and translated into
     * FlashServiceErrorCode values.
     */
    public static final String Browse_DataStore_Error_Host_Not_Reachable = "INVALID_HOST";
    public static final String Browse_DataStore_Error_Invalid_Credential = "INVALID_USER";
    public static final String VM_OPER_INVALID_CREDENTIAL = "ERROR_INVALID_CREDENTIAL";
    public static final String VM_OPER_INVALID_HOST = "ERROR_INVALID_HOST";
    public static final String VM_OPER_FAIL = "ERROR_OP_FAIL";
    public static final String VM_INEXIST = "ERROR_VM_INEXIST_DUP";
    public static final String VM_RUNNING = "ERROR_VM_RUNNING";
    public static final String VM_LOW_MEM = "ERROR_MEM_LOW";
    public static final String VM_PVM_NOT_MATCH = "ERROR_PVM_NOT_MATCH";
    public static final String VM_ERROR_TOO_MANY_DISK = "ERROR_TOO_MANY_DISK";
    /**
     * The trailing space is part of the constant, so equalsIgnoreCase in getErrorCodeFromString
     * matches a message only if it carries that same space.
     */
    public static final String VM_ERROR_LACK_NIC = "ERROR_LACK_NIC ";
    public static final String VM_ERROR_NO_SR = "ERROR_NO_SR";
    public static final String VM_FAILED_ATTACH_NET = "ERROR_ATTACH_NET";
    public static final String VM_ERROR_INVALID_NFS = "ERROR_INVALID_NFS";
    public static final String VM_INVALID_PARAMETER = "ERROR_INVALID_PARAMETER";
    /**
     * Prefixes and separator used by isCifsShare, isNfsShare and isLocal to classify a backup
     * destination string.
     */
    public static final String SMB_REGEX = "//";
    public static final String SMB_REGEX_1 = "\\";
    public static final String NFS_SHARE_REGEX = ":/";
    public static final String RESTORE_UTIL_DIR = "bootimage";
    public static final String MAC_SEPARATOR = ":";
    public static final String IP_SEPARATOR_REGEX = "[.]";
    public static final String NODE_LIST_FILE = "CAD2DNodeList.lst";
    public static final String NODE_LIST_FILE_SUBSTITUTE = "UDPLinuxNodeList.lst";
    public static final String RECOVERY_POINT_LIST_FILE = "RecoveryList.lst";
    public static final String SVR_NET_WORKADDR = "svrnetworkaddr.json";
    public static final String RECOVERY_POINT_SESSION_FILE = "RecoveryInfo";
    public static final String SYSTEM_INFO_FILE = "SystemInfo";
    public static final String PLATFORM_INFO_FILE = "PlatformInfo";
    public static final String PURGE_DB_KEY = "job_history_activity_log_keep_day";
    public static final String PURGE_D2D_LOG_KEY = "d2d_log_keep_day";
    public static final String ALLLOW_LOGIN_USERS = "allow_login_users";
    public static final String SHOW_DEFAULT_USER_WHEN_LOGIN = "show_default_user_when_login";
    public static final String ENABLE_NON_ROOT_USER = "enable_non_root_user";
    public static final String UI_LOGIN_USE_CUSTOMIZED_USER = "ui_login_use_udp_user";
    public static final String UI_LOGIN_USER_PASSWORD_MIN_LENGTH = "ui_login_user_password_min_length";
    public static final String LOGIN_FAILURE_TIME_TO_LOCK_USER = "login_failure_time_to_lock_user";
    public static final String UI_TIMEOUT = "ui_timeout";
    public static final String SKIP_GETTING_ACTIVITY_LOG_COUNT = "skip_getting_activity_log_count";
    public static final String SKIP_GETTING_JOB_HISTORY_COUNT = "skip_getting_job_history_count";
    public static final int UI_TIMEOUT_DEFAULT_VALUE = 60;
    public static final String DEFAULT_USER = "root";
    public static final String D2D_MANAGE_RECOVERYSET_LOCAL = "manage_recoveryset_local";
    public static final String SKIP_CHECKING_CLIENT_MODULES = "skip_client_check";
    public static final String NAT_ENVIRONMENT = "nat_enable";
    public static final String NAT_ENVIRONMENT_IP = "nat_ip";
    public static final String NAT_ENVIRONMENT_PORT = "nat_port";
    public static final String SUPPORT_BMR_TO_EXISTING_OS = "support_bmr_to_existing_os";
    public static final String JOB_ID_FILE_NAME = ".jobid";
    public static final String COLLECT_LOG_SCRIPT = "d2dcollectlog";
    public static final String AR_RECOVERY_POINT_COUNT = "ar_recovery_point_count";
    /**
     * Passed by getRPSServiceWithCredential to checkNet, which uses it as both the connect and
     * read timeout in milliseconds, so 60 seconds each.
     */
    public static final int TIME_OUT_VALUE = 60000;
    public static final int DEFAULT_LOGIN_FAILURE_TIME_TO_LOCK_USER = 5;
    public static final int DEFAULT_UI_LOGIN_USER_PASSWORD_MIN_LENGTH = 8;
    public static final int HANDLE_DST_TYPE_US = 1;
    public static final int HANDLE_DST_TYPE_QUARTZ = 2;
    public static final int ENABLE_EXCLUDE_FILE = 1;
    public static final int DISABLE_EXCLUDE_FILE = 0;
    public static final String MOUNTPOINT_PREFIX = "ws_";
    
    public static final String EC_ERROR_MIGRATION_CAN_NOT_CONNECT_REMOTE_SERVER ="ERROR_MIGRATION_CAN_NOT_CONNECT_REMOTE_SERVER";
    public static final String EC_ERROR_MIGRATION_INVALID_CREDENTIAL_REMOTE_SERVER ="ERROR_MIGRATION_INVALID_CREDENTIAL_REMOTE_SERVER";
    public static final String EC_ERROR_MIGRATION_SOURCE_JOB_NOT_EXIST ="ERROR_MIGRATION_SOURCE_JOB_NOT_EXIST";
    public static final String EC_ERROR_MIGRATION_INVALID_HYPERVISOR ="ERROR_MIGRATION_INVALID_HYPERVISOR";
    public static final String EC_ERROR_MIGRATION_REBOOT_FAILED ="ERROR_MIGRATION_REBOOT_FAILED";
    public static final String EC_ERROR_MIGRATION_VM_NOT_EXIST ="ERROR_MIGRATION_VM_NOT_EXIST";
    public static final String EC_ERROR_MIGRATION ="ERROR_MIGRATION";	
	
    public static final String SERVER_URL_PROPERTIES_KEY_FOR_HYPERV = "com.arcserve.hyperv.d2dserverurl";
    public static final String CLOUD_CFG_PATH_KEY = "cloud_cfg_path";
    
    /**
     * Error code returned by the RPS when a job can not run because a purge job is running
     */
    public static final long FAILED_TO_RUN_JOB_ON_RPS_ERROR_CODE_PURGE_JOB_RUNNING = -998L; 

    private static Logger logger = Logger.getLogger(ServiceUtils.class);
	
    /**
     * Picks the largest unit whose bound the value stays under and formats with two decimals. 1536
     * gives "1.50KB". Values just under a boundary can round up to "1024.00", which the startsWith
     * checks turn into the next unit: 1048575 bytes is 1023.999 KB, formatted "1024.00", so "1MB"
     * is returned. The GB branch has no such check.
     */
    public static String bytes2String(long bytes){
		if(bytes < 1024){
			return bytes+"bytes";
		}else if(bytes < 1024*1024){
			String kb = format.format((double)bytes/1024);
			if(kb.startsWith("1024")){
				return "1MB";
			}
			return kb+"KB";
		}else if(bytes < 1024*1024*1024){
			String mb = format.format((double)bytes/(1024*1024));
			if(mb.startsWith("1024")){
				return "1GB";
			}
			return mb+"MB";
		}else {
			return format.format((double)bytes/(1024*1024*1024))+"GB";
		}
	}

	/**
	 * Closes quietly: a null resource is ignored and any Throwable from close is swallowed, so
	 * this can be used in finally blocks without masking the original exception.
	 */
	public static void closeResource(Closeable resource){
		try{
			if(resource != null){
				resource.close();
			}
		}catch(Throwable t){}
	}
	
	/**
	 * Reads the stream to its end, dropping what it holds, and closes it, so a process whose output
	 * nobody needs never blocks on a full pipe.
	 */
	public static void discard(InputStream in) throws IOException {
		try {
			byte[] buf = new byte[4096];
			while (in.read(buf) != -1) {
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Returns the JVM default zone's offset from UTC in milliseconds at the given instant, so
	 * daylight saving for that date is included. In a UTC+8 zone the result is 28800000. A null
	 * date yields 0.
	 */
	public static long getServerTimeZoneOffsetByDate(Date date) {
		if (date == null) {
			return 0;
		}
		TimeZone tz = Calendar.getInstance().getTimeZone();
		int offset = tz.getOffset(date.getTime());
		return offset;
	}
	
	/**
	 * True when the pattern uses a 24-hour field, H for 0 to 23 or k for 1 to 24, as
	 * SimpleDateFormat defines them.
	 */
	public static boolean is24Hours(){
		String fmt = dateTimeFormat;
		if(fmt.indexOf('H') <= -1 && fmt.indexOf('k') <= -1){
			return false;
		}else {
			return true;
		}
	}
	
	/**
	 * Lowest hour value the pattern can show: 0 when it uses a zero-based field, H or K, otherwise
	 * 1 for h or k.
	 */
	public static int minHour(){
		String fmt = dateTimeFormat;
		if(fmt.indexOf('H') <= -1 && fmt.indexOf('K') <= -1){
			return 1;
		}else {
			return 0;
		}
	}
	
	/**
	 * Highest hour value: H gives 23 and k gives 24 in 24-hour patterns; h gives 12 and K gives 11
	 * otherwise. With the fixed pattern this returns 12.
	 */
	public static int maxHour(){
		String fmt = dateTimeFormat;
		if(is24Hours()){
			if(fmt.indexOf('H') > -1){
				return 23;
			}else {
				return 24;
			}
		}else {
			if(fmt.indexOf('h') > -1){
				return 12;
			}else {
				return 11;
			}
		}
	}
	
	public static boolean isMinutePrefix(){
        String fmt = dateTimeFormat;
        if (fmt.indexOf("mm") > -1) {
            return true;
        }
        else {
            return false;
        }
    }

	/**
	 * True when any hour field is written with two letters, which tells callers that hours are
	 * zero-padded to two digits.
	 */
	public static boolean isHourPrefix(){
		String fmt = dateTimeFormat;
		if(fmt.indexOf("HH") > -1 || fmt.indexOf("hh") > -1
			|| fmt.indexOf("KK") > -1 || fmt.indexOf("kk") > -1){
			return true;
		}else {
			return false;
		}
	}
	
	
	/**
	 * Left-pads with zeros to at least digit characters, so prefixZero(7, 2) returns "07" and
	 * prefixZero(123, 2) returns "123" unchanged.
	 */
	public static String prefixZero(int val,int digit){
		String str = Integer.toString(val);
		int pre = digit-str.length();
		for(int i=0;i<pre;i++){
			str='0'+str;
		}
		return str;
	}
	
	/**
	 * Maps a raw message to a FlashServiceErrorCode by case-insensitive comparison with the
	 * constants above and returns "" when nothing matches. The constants differ from each other,
	 * so at most one branch assigns, even though later ones are separate ifs. VM_INVALID_PARAMETER
	 * maps to the generic VM_OPER_FAIL code.
	 */
	public static String getErrorCodeFromString(String message){

		String errorCode = "";

		if (Browse_DataStore_Error_Host_Not_Reachable.equalsIgnoreCase(message)) {
			errorCode = FlashServiceErrorCode.Browser_DataStore_Host_Not_Reachable;
		}
		else if (Browse_DataStore_Error_Invalid_Credential.equalsIgnoreCase(message)) {
			errorCode = FlashServiceErrorCode.Browser_DataStore_Invalid_Credential;
		}
		else if (VM_OPER_INVALID_CREDENTIAL.equalsIgnoreCase(message)) {
			errorCode = FlashServiceErrorCode.VM_OPER_INVALID_CREDENTIAL;
		}
		else if (VM_OPER_INVALID_HOST.equalsIgnoreCase(message)) {
			errorCode = FlashServiceErrorCode.VM_OPER_INVALID_HOST;
		}
		if (VM_OPER_FAIL.equalsIgnoreCase(message)) {
			errorCode = FlashServiceErrorCode.VM_OPER_FAIL;
		}
		if (VM_INEXIST.equalsIgnoreCase(message)) {
			errorCode = FlashServiceErrorCode.VM_INEXIST;
		}
		if (VM_RUNNING.equalsIgnoreCase(message)) {
			errorCode = FlashServiceErrorCode.VM_RUNNING;
		}
		if (VM_LOW_MEM.equalsIgnoreCase(message)) {
			errorCode = FlashServiceErrorCode.VM_LOW_MEM;
		}
		if (VM_PVM_NOT_MATCH.equalsIgnoreCase(message)) {
			errorCode = FlashServiceErrorCode.VM_PVM_NOT_MATCH;
		}
		if (VM_ERROR_TOO_MANY_DISK.equalsIgnoreCase(message)) {
			errorCode = FlashServiceErrorCode.VM_ERROR_TOO_MANY_DISK;
		}
		if (VM_ERROR_LACK_NIC.equalsIgnoreCase(message)) {
			errorCode = FlashServiceErrorCode.VM_ERROR_LACK_NIC;
		}
		if (VM_ERROR_NO_SR.equalsIgnoreCase(message)) {
			errorCode = FlashServiceErrorCode.VM_ERROR_NO_SR;
		}
		if (VM_ERROR_INVALID_NFS.equalsIgnoreCase(message)) {
			errorCode = FlashServiceErrorCode.VM_ERROR_INVALID_NFS;
		}
		if (VM_FAILED_ATTACH_NET.equalsIgnoreCase(message)) {
			errorCode = FlashServiceErrorCode.VM_FAILED_ATTACH_NET;
		}
		if (VM_INVALID_PARAMETER.equalsIgnoreCase(message)) {
			errorCode = FlashServiceErrorCode.VM_OPER_FAIL;
		}
		return errorCode;
	}
	
	/**
	 * replaceAll takes a regex, so the pattern matches one backslash and each backslash becomes a
	 * forward slash before the result is trimmed. For example, "\\srv\share " becomes
	 * "//srv/share".
	 */
	public static String getCorrectCifsSharePath(String destination) {
        if (destination == null) return null;
        return destination.replaceAll("\\\\","/").trim();
    }
    
    /**
     * Inverse of getCorrectCifsSharePath: in the replacement string the escaped pair stands for
     * one literal backslash, so "//srv/share" becomes "\\srv\share".
     */
    public static String getCorrectWindowsPath(String destination) {
        if (destination == null) return null;
        return destination.replaceAll("/", "\\\\").trim();
    }
    

    /**
     * A destination is CIFS when it starts with "//" or a backslash; dest must not be null.
     */
    public static boolean isCifsShare(String dest) {
        return dest.startsWith(SMB_REGEX) || dest.startsWith(SMB_REGEX_1);
    }
    
    /**
     * Any ":/" marks an NFS export such as "host:/export"; a CIFS path normally has no colon, so
     * isLocal checks CIFS first and then NFS.
     */
    public static boolean isNfsShare(String dest) {
        return dest.contains(NFS_SHARE_REGEX);
    }
    
    /**
     * Builds a fresh, unique mount directory path under the service temp folder by adding the
     * "ws_" prefix and a random UUID. Only the path string is built; nothing is created on disk.
     */
    public static String getMountPointPath() {
        return ServiceContext.getInstance().getTempFolder() + File.separator + MOUNTPOINT_PREFIX + UUID.randomUUID();
    }
    
    /**
     * A location of type 4 uses its own backup destination as the mount path. Every other type
     * gets a new random path, as in the no-argument overload.
     */
    public static String getMountPointPath(BackupLocationInfo locationInfo) {
        if (locationInfo.getType() == 4) {
            return locationInfo.getBackupDestLocation();
        }
        return ServiceContext.getInstance().getTempFolder() + File.separator + MOUNTPOINT_PREFIX + UUID.randomUUID();
    }
    
    public static String format(Locale locale, String format, Object... args) {
        return new Formatter(locale).format(format, args).toString();
    }

    /**
     * Only type codes 1, 3, 4 and 5 count as backup jobs.
     */
    public static boolean isBackupJob(int jobType){
        
        if(jobType==1 
                || jobType==3
                || jobType==4
                || jobType==5){
            return true;
        }
        
        return false;
    }
    
    /**
     * Only the listed codes, 2 and the 21 to 28 values shown, count as restore jobs; 25 is not
     * among them.
     */
    public static boolean isRestoreJob(int jobType){
        
        if(jobType==2
                || jobType==21
                || jobType==23
                || jobType==22
				|| jobType==24
				|| jobType==28
				|| jobType==26
				|| jobType==27) {
            return true;
        }
        
        return false;
    }
    
    public static boolean isStandbyJob(int jobType) {
        if(jobType == 40 || jobType == 41) {
            return true;
        }
        
        return false;
    }
    	
    public static boolean isRepeatJob(BackupConfiguration backup){
        return isRepeatJob(backup.getScheduleType());
    }
    
    public static boolean isRepeatJob(BackupScript backup){
        return isRepeatJob(backup.getScheduleType());
    }
    
    /**
     * Schedule types 4 and 5 count as repeating. The overloads pass their config's schedule type
     * here, so the rule lives in one place.
     */
    public static boolean isRepeatJob(int scheduleType){
        if(scheduleType==4
                || scheduleType==5){
            return true;
        }
        
        return false;
    }
    
    public static int getServicePort() {
        return CommonUtil.getServicePort();
    }
    
    public static String getServiceProtocol() {
        return CommonUtil.getServiceProtocol();
    }
    
    public static String getWSDL(String protocol, String host, int port) {
        if (!protocol.endsWith(":")) {
            protocol += ":";
        }
        return protocol + "//" + host + ":" + port + "/WebServiceImpl/services/LinuximagingServiceImpl?wsdl";
    }
    
    public static String getUDPServerWSDL(ServerInfo serverInfo) {
        String wsdlURL = serverInfo.getProtocol() + "://" + serverInfo.getName() + ":" + serverInfo.getPort() + "/gateway/services/EdgeService4LinuxD2DImpl?wsdl";
        return wsdlURL;
    }
    
    /**
     * Probes reachability by opening a plain URL connection with the given timeout before any SOAP
     * proxy is built. Every failure, including a timeout, is rethrown as the unchecked
     * WebServiceException, and getRPSServiceWithCredential catches it to report an RPS connect
     * error.
     */
    protected static void checkNet(String wsdlLocation, int timeOut) throws SOAPFaultException {
        URLConnection conn = null;
        try {
            URL url = new URL(wsdlLocation);
            conn = url.openConnection();
            conn.setConnectTimeout(timeOut);
            conn.setReadTimeout(timeOut);
            conn.connect();
        } catch (Exception e) {
            throw new WebServiceException(e.getMessage(), e);
        }
    }
    
    /**
     * Probes the RPS WSDL first, then builds the proxy. Any failure there becomes
     * Common_Error_Can_Not_Connect_To_Rps. Next, the domain is split from the user name on "/" or
     * a backslash, so "DOM\admin" gives domain "DOM" and user "admin" and a plain name leaves the
     * domain null. A null UUID or any exception from validateUser is reported as
     * Login_WrongCredential.
     */
    public static IRPSService4D2D getRPSServiceWithCredential(ServerInfo serverInfo) throws ServiceException {
        IRPSService4D2D rpsService = null;
        try {
        	checkNet(getRPSServiceWSDL(serverInfo),TIME_OUT_VALUE);
            rpsService = RPSWebServiceFactory.getRPSService4D2D(getRPSServiceWSDL(serverInfo), IRPSService4D2D.class);	
        } catch (Exception e) {
            logger.error("Failed to connect to rps.", e);
            throw new ServiceException(FlashServiceErrorCode.Common_Error_Can_Not_Connect_To_Rps);
        }
        String domain = null;
        String username = null;
        if (serverInfo.getUser().contains("/")) {
            domain = serverInfo.getUser().split("/")[0];
            username = serverInfo.getUser().split("/")[1];
        } else if (serverInfo.getUser().contains("\\")) {
            domain = serverInfo.getUser().split("\\\\")[0];
            username = serverInfo.getUser().split("\\\\")[1];
        }
        else {
            username = serverInfo.getUser();
        }
        try {
            String uuid = rpsService.validateUser(username, serverInfo.getPassword(), domain);
            if (uuid == null) {
                throw new ServiceException(FlashServiceErrorCode.Login_WrongCredential);
            }
        } catch (Exception e) {
            throw new ServiceException(FlashServiceErrorCode.Login_WrongCredential);
        }
        return rpsService;
    }
    
    /**
     * Builds the assured-recovery proxy and checks authUUID against it. On any exception it logs
     * and returns null rather than throwing, so callers must handle a null result.
     */
    public static IAssuredRecoveryService getWindowsARService(String authUUID,String hostName,int port,String protocol) throws ServiceException{
		try { 
			String serviceKey="IAssuredRecoveryService";
			WebServiceClientProxy proxy = WebServiceFactory.getAssuredRecoveryService(protocol, hostName, port, serviceKey);
			proxy.getAssuredRecoveryService().validateUserByUUID(authUUID);
			
			return proxy.getAssuredRecoveryService();
		} catch (Exception e1) {
			logger.error("GetAssuredRecoveryService: validateUser Exception: "+e1.getMessage());
		}
		return null;    	
    }
    
    public static String getProtocolFromWSDL(String wsdl) {
        if (StringUtil.isEmptyOrNull(wsdl)) {
             return "";
        }
        String[] strs = wsdl.split(":");
        return strs[0];
    }
    
    public static int getPortFromWSDL(String wsdl) {
        if (StringUtil.isEmptyOrNull(wsdl)) {
             return 8014;
        }
        String[] strs = wsdl.split(":");
        String str = strs[2].split("/")[0];
        if (str != null) {
            return Integer.valueOf(str);
        } else {
            return 8014;
        }
    }
    
    /**
     * The second colon-separated piece is "//host", and removing the slashes leaves "host". Null
     * is returned for an empty or null WSDL.
     */
    public static String getHostnameFromWSDL(String wsdl) {
        if (StringUtil.isEmptyOrNull(wsdl)) {
            return null;
        }
        String[] strs = wsdl.split(":");
        return strs[1].replace("//", "");
    }
    
    public static long getDateInSecond(){
		return new Date().getTime()/1000;
	}
    
    /**
     * Presence of the bootimage directory under the server home is taken as the install check.
     */
    public static boolean isRestoreUtilInstalled() {
        if(new File(PATH_D2D_SERVER_HOME + File.separator + RESTORE_UTIL_DIR).exists()) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Runs two shell pipelines over the process command names. grep exits with 0 only when it
     * finds a match, so this returns true only when both a tftpd and a bootpd process are present.
     * Any failure to run the commands logs and returns false.
     */
    public static boolean isRestoreUtilRunning() {
        try {
            String[] cmd = {"/bin/sh","-c","ps -eo comm= | grep tftpd"};
            Process proc = Runtime.getRuntime().exec(cmd);
            int result = proc.waitFor();
            if(result != 0) {
                return false;
            }
            String[] cmd2 = {"/bin/sh","-c","ps -eo comm= | grep bootpd"};
            proc = Runtime.getRuntime().exec(cmd2);
            result = proc.waitFor();
            if(result == 0) {
                return true;
            }
            else{
                return false;
            }
            
        }
        catch(Exception e) {
            logger.error(e);
            return false;
        }
    }
    
    /**
     * Reads a file path from the D2DSVR_PUBKEY environment variable and checks that the file
     * exists. The variable has to be set, because new File(null) throws NullPointerException.
     */
    public static boolean isAddedPublicKey() {
        if(new File(System.getenv("D2DSVR_PUBKEY")).exists()) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public static boolean isEnableBackupWhenManagedByUDP() {
        return "true".equalsIgnoreCase(System.getenv("ENABLE_BACKUP_WHEN_MANAGED_BY_UDP"));
    }

    /**
     * Collects each check as a string "true"/"false" under fixed keys for the UI.
     * SupportBMRToExistingOs is copied from server.cfg only when that key is present there, so
     * clients must treat its absence as unset.
     */
    public static ServerCapability getServerCapability() {
        Map<String, String> capability = new HashMap<String, String>();
        
        boolean restoreUtil = isRestoreUtilInstalled();
        capability.put("RestoreUtilInstalled", Boolean.toString(restoreUtil));
        
        restoreUtil = isRestoreUtilRunning();
        capability.put("RestoreUtilRunning", Boolean.toString(restoreUtil));
        
        restoreUtil = isAddedPublicKey();
        capability.put("D2DSVR_PUBKEY", Boolean.toString(restoreUtil));
        
        capability.put("ENABLE_BACKUP_WHEN_MANAGED_BY_UDP", Boolean.toString(isEnableBackupWhenManagedByUDP()));
        
        Map<String, String> serverCfg = getServerConfig();
        if (serverCfg != null && serverCfg.get(SUPPORT_BMR_TO_EXISTING_OS) != null) {
	    	capability.put("SupportBMRToExistingOs", serverCfg.get(SUPPORT_BMR_TO_EXISTING_OS));  
        }
        
        ServerCapability sc = new ServerCapability();
        sc.setCapability(capability);
        return sc;
    }
    /**
     * Anything that is neither a CIFS nor an NFS path counts as a local folder.
     */
    public static boolean isLocal(String dest) {
        if (isCifsShare(dest)) {
            return false;
        } 
        if (isNfsShare(dest)) {
            return false;
        }
        
        return true;
    }
    
    //judge whether folder is writable
    public static boolean checkWritePermission(String folder){
        File file = new File(folder);
        return file.canWrite();
    }
    
    /**
     * Accepts 2 to 24 characters: the first a letter, the last a letter or digit, and letters,
     * digits or hyphens between. So "a" and "web-" are rejected, while "web-01" passes.
     */
    public static boolean validateLinuxHostName(String value){
        String regex = "^[A-Za-z][A-Za-z0-9-]{0,22}[A-Za-z0-9]$";
        return value.matches(regex);
    }
    
    /**
     * Requires exactly six colon-separated pairs of hex digits, such as "00:1A:2b:3C:4d:5E".
     * Dashes or other separators are rejected.
     */
    public static boolean validateMacAddress(String value){
        String regex = "^[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}$";
        return value.matches(regex);
    }
    
    public static boolean validateIPAddress(String value){
        if(value == null || value.isEmpty()){
            return false;
        }
    	String[] temp = value.split(IP_SEPARATOR_REGEX);
        if(temp.length != 4){
            return false;
        }
        for(String str : temp){
            int num = -1;
            try{
                num = Integer.parseInt(str);
            }catch(NumberFormatException e){
                return false;
            }
            if(num < 0 || num > 255){
                return false;
            }
        }
        return true;
    }
    
    /**
     * Loads server.cfg from the config folder as key/value pairs. updateServerConfig writes the
     * same path.
     */
    public static Map<String, String> getServerConfig(){
        String fileName = ServiceContext.getInstance().getConfigFolder() + File.separator + "server.cfg";
        return CommonUtil.loadFileAsMap(fileName);
    }

	/**
	 * Turns what the UI sent into the password string to store, using the saved target entry when
	 * the UI sent a placeholder. Here a tab in user marks the non-root case, and a saved password
	 * may hold two parts split by its first newline. Null server or user, or a ServiceException
	 * from the lookup, gives null. When no saved target exists, the submitted value is returned,
	 * with null turned into "".
	 */
	public static String processPassword(String server, String user,String passwd)
	{
		String validPasswd = null;
		if (server == null || user == null) 
			return validPasswd;

		validPasswd = passwd;
		if (validPasswd == null) 
			validPasswd = "";

		try {

			String nonRootPwdPrefix = "\n\n";
			// A lone newline means "keep the saved password". Callers without a tab in the user
			// name get only the part before the first newline of the saved value, so saved
			// "p1\nu1" yields "p1". Non-root callers get the whole saved value.
			if ("\n".equals(passwd)) {
				// 1.for root: using the decrypted saved password
				// 2.for non-root, keep the same action as root when password is nothing. (saved password will be used.)

				TargetMachineInfo target = ConfigurationService.getInstance()
						.getTargetMachineByName(server);
				if (target != null) {
					EncryptionService.getInstance().decryptTargetMachineInfo(target);
					validPasswd = target.getPassword();
					if (!user.contains("\t")) {
						if (validPasswd.contains("\n"))
							validPasswd = validPasswd.substring(0, validPasswd
									.indexOf('\n'));
					}

				}
			} else if (user.contains("\t") && (passwd.startsWith(nonRootPwdPrefix) || !passwd.contains("\n"))) {
				// for the non-root user: merge the changed row with the decrypted saved password

				TargetMachineInfo target = ConfigurationService.getInstance()
						.getTargetMachineByName(server);
				if (target != null) {
					EncryptionService.getInstance().decryptTargetMachineInfo(target);
					String oldPasswd = target.getPassword();
		            
		            // Example: saved "p1\nu1" and input "\n\nu2" give "p1\nu2". A saved value with
		            // no newline just gets "\n" and the new name appended.
		            if (passwd.startsWith(nonRootPwdPrefix)) {  //change user name
		            	String userName = passwd.substring(nonRootPwdPrefix.length());
		                int pos = oldPasswd.indexOf('\n');
		                if (pos != -1) {
		                	validPasswd = oldPasswd.substring(0, pos) + "\n" + userName;
		                } else {
		                	validPasswd = oldPasswd + "\n" + userName;
		                }
		            } else {//change password
						int pos = oldPasswd.indexOf('\n');
						if (pos != -1) {
							validPasswd = passwd + oldPasswd.substring(pos);
						}
		            }
				}
			}

		} catch (ServiceException se) {
			logger.error(se);
			return null;
		}

		return validPasswd;

	}

	/**
	 * Exports the server name and UUID into the process environment through native setenv with
	 * overwrite set, so child processes see them. A server managed under type 1 exports its
	 * managing server's name and UUID instead. Failures are only logged.
	 */
	public static void setServerEnv(D2DServer server){
		try{			
			String serverName = server.getServerName();
			String serverUUID = server.getUuid();
			if (isManagedByOolong(server)) {
				serverName = server.getManagedServerName();
				serverUUID = server.getManagedServerUUID();
			}

			logger.info("setServerEnv server:" + serverName);
			WSJNI.setenv("D2D_SERVER_NAME", serverName, 1);
			WSJNI.setenv("D2D_SERVER_UUID", serverUUID, 1);

		}catch(Exception e){
			logger.error("failed to set server env");
		}	
	}
	
	/**
	 * True only when a managing server name is set and its type is 1;
	 * checkLicenseFromCentralServer and setServerEnv branch on the same type value.
	 */
	public static boolean isManagedByOolong(D2DServer server){
    	if(! StringUtil.isEmptyOrNull(server.getManagedServerName())
                && server.getManagedServerType() == 1){
    		return true;
    	}
		return false;
	}
	
	/**
	 * Same test as isManagedByOolong but for managing-server type 0, the case that
	 * getCentralService_Linux and releaseLicense serve.
	 */
	public static boolean isManagedByD2DServer(D2DServer server){
	    if(! StringUtil.isEmptyOrNull(server.getManagedServerName())
                && server.getManagedServerType() == 0){
	        return true;
	    }
		return false;
	}
	/**
	 * A server with no managing server name is its own central server, whatever its type field
	 * holds.
	 */
	public static boolean isCentralServer(D2DServer server){
	    if(StringUtil.isEmptyOrNull(server.getManagedServerName())){
			return true;
	    }
		return false;
	}
	/**
	 * Rewrites the endpoint name in the given Edge WSDL to the Linux-specific one before building
	 * the proxy. Any failure is logged and null is returned.
	 */
	public static IEdgeService4LinuxD2D getCentralService_Edge(String edge_wsdl){
		try{
			
			String wsdl = edge_wsdl.replace("EdgeServiceImpl", "EdgeService4LinuxD2DImpl");
			IEdgeService4LinuxD2D service = EdgeWebServiceFactory.getEdgeService(wsdl, IEdgeService4LinuxD2D.class);
			return service;
		}catch(Exception e){
			logger.error(e);
		}
		return null;
	}
	
	/**
	 * Targets the managing server by name, with protocol and port parsed from its stored WSDL
	 * through the helpers above. Any failure is logged and null is returned, so callers must check
	 * for null.
	 */
	public static ILinuximagingService getCentralService_Linux(D2DServer server){
		try{					
			ServerInfo serverInfo = new ServerInfo();
    		serverInfo.setName(server.getManagedServerName());
            serverInfo.setProtocol(getProtocolFromWSDL(server.getManagedServerWSDL()));
            serverInfo.setPort(getPortFromWSDL(server.getManagedServerWSDL()));

        	BaseWebServiceClientProxy proxy = new BaseWebServiceFactory().getLinuxImagingWebService(
        			serverInfo.getProtocol(),
        			serverInfo.getName(), 
        			serverInfo.getPort());
        	
        	return (ILinuximagingService)(ILinuximagingService)proxy.getService();
		}catch(Exception e){
			logger.error(e);
		}
		return null;
	}

	/**
	 * Unlike the credential variants, this authenticates with the stored auth key, decrypted
	 * through the native facade when asked. Proxy creation failure and a non-zero
	 * validateUserByUUID result both raise Common_Error_Can_Not_Connect_To_Rps.
	 */
	public static IRPSService4D2D getRPSServiceWithUUID(ServerInfo serverInfo, boolean needDecryptUUID) throws ServiceException {

        IRPSService4D2D rpsService = null;
        try {
            rpsService = RPSWebServiceFactory.getRPSService4D2D(
                    getRPSServiceWSDL(serverInfo), IRPSService4D2D.class);
        } catch (Exception e) {
            logger.error("Failed to connect to rps.", e);
            throw new ServiceException(
                    FlashServiceErrorCode.Common_Error_Can_Not_Connect_To_Rps);
        }
        
        String rpsUUID = serverInfo.getAuthKey();
        if (needDecryptUUID) {
        	rpsUUID = BackupService.getInstance().getNativeFacade().decrypt(rpsUUID);
        }
       
        int ret = rpsService.validateUserByUUID(rpsUUID);
        if (ret == 0) {
            return rpsService;
        } else {
            throw new ServiceException(
                    FlashServiceErrorCode.Common_Error_Can_Not_Connect_To_Rps);
        }
    }

	/**
	 * The wrong-credential ServiceException is thrown inside the try, so the catch below turns it,
	 * like every other failure, into Common_Error_Can_Not_Connect_To_Rps. Unlike the
	 * single-argument overload, it does not probe the network first, and it splits domain from
	 * user through StringUtil.
	 */
	public static IRPSService4D2D getRPSServiceWithCredential(ServerInfo serverInfo, boolean needDecrypt) throws ServiceException {
		IRPSService4D2D rpsService = null;
		try {
			rpsService = RPSWebServiceFactory.getRPSService4D2D(getRPSServiceWSDL(serverInfo), IRPSService4D2D.class);
			String rpsPwd = serverInfo.getPassword();
			if (needDecrypt) {
				rpsPwd = BackupService.getInstance().getNativeFacade().decrypt(rpsPwd);
			}
            String rpsUser = StringUtil.getUsername(serverInfo.getUser());
            String rpsDomain = StringUtil.getDomainNameFromUsername(serverInfo.getUser());
            
            String rpsUUID = rpsService.validateUser(rpsUser, rpsPwd, rpsDomain);
            if (rpsUUID == null) {
                throw new ServiceException(FlashServiceErrorCode.Common_Error_Can_Not_Connect_To_Rps_Wrong_Credential);
            }
        } catch (Exception e) {
            logger.error("Failed to connect to rps.", e);
            throw new ServiceException(FlashServiceErrorCode.Common_Error_Can_Not_Connect_To_Rps);
        }
		return rpsService;
	}
	
	private static String getRPSServiceWSDL(ServerInfo serverInfo) {
        String wsdlURL = serverInfo.getProtocol() + "://" + serverInfo.getName() + ":" + serverInfo.getPort() + 
        		"/RPSWebServiceImpl/services/RPSService4D2DImpl?wsdl";
        return wsdlURL;
    }

	/**
	 * Starts from ERROR and fills in a result by route. For managing type 1, either the local
	 * license service is used (when DAISY_TESTING is "1" or the local server syncs job info by
	 * method 1) or the Edge service is used. For type 0 the Linux central service is used with the
	 * server's auth key. When no remote service is available, or the call times out, the status
	 * becomes ERROR_NETWORK and a server activity log entry is added.
	 */
	public static LicenseResult checkLicenseFromCentralServer(D2DServer server, LicensedMachine node){
		LicenseResult result = new LicenseResult(LicenseResult.LicenseComponent.Full_Install,LicenseResult.LicenseStatus.ERROR);

		if(server == null || StringUtil.isEmptyOrNull(server.getManagedServerName()) 
				|| StringUtil.isEmptyOrNull(server.getManagedServerWSDL())){
			
			logger.error("input param d2dserver is null.");
			return result;
		}
		Object o = null;
		String authKey = null;
		
		if(server.getManagedServerType() == 1){ // udp manager

			authKey  = server.getManagedServerUUID();

        	if((System.getenv("DAISY_TESTING") !=null && System.getenv("DAISY_TESTING").equals("1")) ||
        			ServiceContext.getInstance().getLocalServer().getJobInfoSyncMethod() == 1){
        		
        		node.setD2dserveruuid(authKey);
        		LicenseServerService.getInstance().putLicenseMachine(node);
				// A non-null local result returns at once. A null one falls through with no remote
				// service set, so the caller gets ERROR_NETWORK and a logged entry.
				LicenseResult rs = LicenseServerService.getInstance().getLicenseResult(node);
				if(rs != null)
					return rs;
        		
        	}else{
        		o = getCentralService_Edge(server.getManagedServerWSDL());
        	}
		}else if(server.getManagedServerType() == 0){ // d2dserver manager

			o = getCentralService_Linux(server);
			authKey = server.getAuthKey();
		}
		
		if(o != null){
			try{
				// Both the Edge and Linux proxies are used through ICentralLicenseService, so each
				// must implement it or the cast throws.
				result = ((ICentralLicenseService)o).checkCentralLicense(authKey,node);
			} catch (WebServiceException e){
				// Only a socket timeout is mapped to ERROR_NETWORK and logged. Other web service
				// failures leave the default ERROR status.
				if (e.getCause() instanceof SocketTimeoutException){
					result.setStatus(LicenseResult.LicenseStatus.ERROR_NETWORK);
					
					String msg = WebServiceMessages.getResource(
							"failedToConnectLicenseServer", server.getManagedServerName());
					
					ServiceUtils.addActivilog(2L, ServiceUtils.getDateInSecond(),
							msg,"");
				}
			}
		}else{
			result.setStatus(LicenseResult.LicenseStatus.ERROR_NETWORK);
			
			String msg = WebServiceMessages.getResource(
					"failedToConnectLicenseServer", server.getManagedServerName());
			
			ServiceUtils.addActivilog(2L, ServiceUtils.getDateInSecond(),
					msg,"");
		}			
		return result;
	}
	
	/**
	 * The license is freed where it was granted: locally on a central server, or on the type 0
	 * managing server using the local auth key. For any other type nothing is called, and the
	 * logged result stays -3.
	 */
	public static void releaseLicense(String hostname){
		
		D2DServer localServer = D2DServerService.getInstance().getLocalD2DServer();
		LicensedMachine machine = new LicensedMachine();
		machine.setHostname(hostname);
		machine.setD2dserver(localServer.getServerName());
		logger.info("release licensed machine: "+machine.toString());
		int result = -3;
		
		if(isCentralServer(localServer)){
			result = LicenseServerService.getInstance().releaseLicensedMachine(machine);
		}else if(localServer.getManagedServerType() == 0){
			ILinuximagingService client = getCentralService_Linux(localServer);
			result = client.releaseLicensedMachine(localServer.getAuthKey(), machine);
		}
		logger.info("release licensed machine return: "+result);
	}

    /**
     * Writes a server-level entry whose job name is the localized "server" string, with job ID 0
     * and empty target and UUID. Any failure is logged and swallowed so that logging can never
     * break the caller.
     */
    public static void addActivilog(long longType, long longTime, String strMessage,String strErrorCode) {
		try {

			String jobName = WebServiceMessages.getResource("server");
			ActivityLogDAO dao = new ActivityLogDAO();

			dao.insertData(ServiceContext.getInstance().getLocalMachineName(),"", jobName, "", 0L, longType, longTime, strMessage,
					strErrorCode);
		} catch (Throwable e1) {
			logger.error("Failed to write log to DB");
		}
	}
    /**
     * Convenience overload that leaves the source machine UUID null and the job type 0.
     */
    public static int addActivityLog(String targetName, String jobName, String jobUUID, long jobID,
            long jobType, long date, String message, String errorCode) {
        return addActivityLog(targetName, jobName, jobUUID, jobID, jobType, date, message, errorCode, null, 0L);
    }

    /**
     * Convenience overload that passes null for every RPS, datastore, destination and
     * source-machine field.
     */
    public static int addJobHistory(String targetName, String jobName, String jobUUID, long jobID,
            long jobType, long startTime, long finishTime, int status) {
        return addJobHistory(targetName, jobName, jobUUID, jobID, jobType, startTime, finishTime,
                status, null,null,null,null,null,null,null);
    }

    /**
     * Returns the DAO's insert result, or -1 if anything is thrown.
     */
    public static int addActivityLog(String targetName, String jobName, String jobUUID, long jobID,
            long type, long date, String message, String errorCode, String sourceMachineUUID,
            long jobType) {
        ActivityLogDAO dao = new ActivityLogDAO();

        try {
            return dao.insertData(ServiceContext.getInstance().getLocalMachineName(),
                    targetName, jobName, jobUUID, jobID, type, date, message, errorCode, sourceMachineUUID, jobType);
    } catch (Throwable e) {
            logger.error("add activity log failed.",e);
        }
        return -1;
    }

    /**
     * Unlike addActivityLog, DAO failures are not caught here and reach the caller.
     */
    public static int addJobHistory(String targetName, String jobName, String jobUUID, long jobID,
            long jobType, long startTime, long finishTime, int status, String sourceMachineUUID,
            String rpsHostname, String rpsUUID, String datastoreName,String datastoreUUID, 
            String destination, String sourceMachineName) {
        JobHistoryDAO historyDAO = new JobHistoryDAO();
        return historyDAO.insertJobHistory(targetName, jobName, jobUUID, jobID, jobType,
                startTime, finishTime, status, sourceMachineUUID, rpsHostname, rpsUUID,
                datastoreName, datastoreUUID, destination, sourceMachineName);
    }
    
    /**
     * Drops everything from the first colon, so "node1:8014" gives "node1". A name without a
     * colon, or null, is returned as is.
     */
    public static String getNodeNameWithoutPort(String nodeName){
    	
    	if(nodeName == null)
    		return null;
    	
    	if(nodeName.contains(":")){
    		nodeName = nodeName.split(":")[0];
    	}
    	return nodeName;
    }
    
    /**
     * Hands out increasing job IDs from a one-line counter file. The class monitor serializes
     * callers in this JVM, and the exclusive channel lock serializes processes. Opening in append
     * mode creates the file if it is missing without truncating it. Example: file "41" becomes
     * "42", and 42 is returned. An empty or new file, or non-numeric content, gives -1 and leaves
     * the file unchanged.
     */
    public synchronized static int getNewJobID(){
    	int newJobID = -1;
    	String jobIDFilePath = ServiceContext.getInstance().getDataFolder() + File.separator + JOB_ID_FILE_NAME;
    	File jobIDFile = new File(jobIDFilePath);

    	FileChannel channel = null;
    	FileLock lock = null;
    	BufferedReader br = null;
    	FileOutputStream output = null;
    	try {
			output = new FileOutputStream(jobIDFile, true);
			channel = output.getChannel();
			lock = channel.lock();
			if(lock == null){
				logger.error("can not get jobid lock"+jobIDFilePath);
				return -1;
			}
			
    		// The contents are read through a second stream while the lock is held. The lock
    		// guards the whole file, so no other locking process can change it between this read
    		// and the rewrite.
    		br = new BufferedReader(new InputStreamReader(new FileInputStream(jobIDFile)));
    		String data = br.readLine();
    		if (data != null) {
    			newJobID = Integer.valueOf(data).intValue() + 1;
    			String jobIDStr = String.valueOf(newJobID);
    			// The file is truncated before writing so that a shorter new value leaves no old
    			// digits behind. With the length now zero, append-mode writes land at the start.
    			channel.truncate(0);
    			ByteBuffer buf = ByteBuffer.allocate(jobIDStr.length());
    			buf.clear();
    			buf.put(jobIDStr.getBytes());
    			buf.flip();
    			while(buf.hasRemaining()){
    				try {
						channel.write(buf);
					} catch (IOException e) {
						logger.error("writeFile",e);
					}
    			}
    		}
    		// The finally block still runs before this return, so the reader, lock, channel and
    		// stream are released in that order.
    		return newJobID;
		} catch (IOException e) {
			logger.error("getNewJobID",e);
		} catch (Exception e) {
			logger.error("getNewJobID", e);

		} finally {
			if(br != null) {
				try {
					br.close();
				} catch (IOException e) {
					logger.error("getNewJobID",e);
				}
			}
			if(lock != null) {
				try {
					lock.release();
				} catch (IOException e) {
					logger.error("getNewJobID",e);
				}
			}
			if(channel != null) {
				try {
					channel.close();
				} catch (IOException e) {
					logger.error("getNewJobID",e);
				}
			}
			if(output != null){				
				try {
					output.close();
				} catch (IOException e) {
					logger.error("getNewJobID",e);
				}				
			}
		}
    	return -1;
    }

	/**
	 * In a NAT setup, a configured NAT IP takes precedence over resolving the hostname. When none
	 * is set, the normal lookup is used.
	 */
	public static String getIpFromHostname(String hostname) {
		if(isNatEnvironment()) {
			String natIP = CommonUtil.getNATIP();
			if (natIP != null) {
				return natIP;
			}
		}
		return CommonUtil.getLocalServerIpFromHostname(hostname);
	}

    public static int getLocalServerPort(int port){
		return CommonUtil.getLocalServerPort(port);
    }
	
	public static String getSvrNetworkAddrPath(String uuid){
		return ServiceContext.getInstance().getJobFolder() + File.separator + uuid;
	}
    
    /**
     * Only the purge-job-running code (-998) has a message. Any other code gives null, so callers
     * need their own fallback.
     */
    public static String getErrorMessageForRpsErrorCode(String jobName, String nodeName, long errorCode) {
    	String message = null;
    	if(FAILED_TO_RUN_JOB_ON_RPS_ERROR_CODE_PURGE_JOB_RUNNING == errorCode ){
			message = WebServiceMessages.getResource("failedToRunJobWhenPurgeJobIsRunning", jobName, nodeName);
		}
    	return message;
    }
	
    // replaces shell special characters with their hex codes
    public static String transCodeMountPoint(String mountPoint){
    	if(mountPoint==null||mountPoint.isEmpty())
    		return null;
    	return mountPoint.replaceAll("\\*", Integer.toHexString((int)'*')).replaceAll("\\?", Integer.toHexString((int)'?')).replaceAll("\\|", Integer.toHexString((int)'|'))
    			.replaceAll("\\&", Integer.toHexString((int)'&')).replaceAll("\\;", Integer.toHexString((int)';'))
    			.replaceAll("\\]", Integer.toHexString((int)']')).replaceAll("\\[", Integer.toHexString((int)'['))
    			.replaceAll("\\{", Integer.toHexString((int)'{')).replaceAll("\\}", Integer.toHexString((int)'}'))
    			.replaceAll("\\(", Integer.toHexString((int)'(')).replaceAll("\\)", Integer.toHexString((int)')'))
    			.replaceAll("\\<", Integer.toHexString((int)'<')).replaceAll("\\>", Integer.toHexString((int)'>'))
    			.replaceAll("\"", Integer.toHexString((int)'\"')).replaceAll("\\`", Integer.toHexString((int)'`'))
    			.replaceAll("\\$", Integer.toHexString((int)'$')).replaceAll("\\ ", Integer.toHexString((int)' '));
    			
    }
	/**
	 * Tries repeatedly for up to waitTime seconds to lock the whole file. Non-blocking mode polls
	 * tryLock every 500 ms. Blocking mode waits inside lock itself. Exceptions, such as a lock
	 * this JVM already holds, are logged and retried after the same pause. A waitTime of 0 breaks
	 * at once and returns null; otherwise null is returned after a warning when time runs out.
	 */
	public static FileLock getFileLock(FileChannel channel,int waitTime, boolean shared, boolean block) {
		FileLock lock = null;
		long start = System.currentTimeMillis();

		while (true) {
			try {
				long current = System.currentTimeMillis();
				long time = current - start;
				if (time >= 1000 * waitTime)
					break;

				if (block) {
					lock = channel.lock(0, Long.MAX_VALUE, shared);
				} else {
					lock = channel.tryLock(0, Long.MAX_VALUE, shared);
				}

				if (lock != null)
					break;

				Thread.sleep(500);
			} catch (Exception e) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
				}
				logger.warn(e);
			}
		}
		
		if(lock == null)
			logger.warn("Failed to get file lock in "+waitTime);

		return lock;
	}
		
	public static boolean isNatEnvironment(){
		return CommonUtil.isNatEnvironment();
	}
	
	/**
	 * Writes the map to server.cfg, the file getServerConfig reads, so the map should hold every
	 * key to keep.
	 */
	public static void updateServerConfig(Map<String, String> map){
		writeMapToFile(map, ServiceContext.getInstance().getConfigFolder() + File.separator + "server.cfg");
	}
	
	/**
	 * Writes one key=value line per entry in HashMap iteration order, with no escaping. An empty
	 * map writes nothing, so the existing file is left unchanged. Save failures are only logged.
	 */
	public static void writeMapToFile(Map<String, String> map, String fileName){
		StringBuffer sb = new StringBuffer();
		if(!map.isEmpty()){
			for(String key : map.keySet()){
				sb.append(key).append("=").append(map.get(key)).append("\n");
			}
			try {
				Util.saveFile(fileName, sb.toString());
			} catch (IOException e) {
				logger.error("Failed to write map to file",e);
			}
		}
	}

	/**
	 * A new SimpleDateFormat is built per call because that class is not thread-safe and must not
	 * be shared.
	 */
	public static String dateToString(Date date, String format) {
		DateFormat f = new SimpleDateFormat(format);
		return f.format(date);
	}
	
	/**
	 * Runs the command directly, with no shell, and merges stderr into stdout. It waits for the
	 * process and returns its exit code. A non-zero code logs the full command line at debug level
	 * and only the code at error level. An I/O failure or interruption returns -1.
	 */
	public static int executeCmd(List<String> args) {
		try {
			ProcessBuilder builder = new ProcessBuilder(args);
			builder.redirectErrorStream(true);
			Process proc = builder.start();
			int result = proc.waitFor();
			if (result != 0) {
				String cmd = "";
				for (String arg : args) {
					cmd += (arg + " ");
				}

				logger.debug("failed to execute cmd "+cmd + " ret="+ result);
				logger.error("Failed to execute cmd ret = " + result);
			}
			return result;
		} catch (IOException e) {
			logger.error(e);
		} catch (InterruptedException e) {
			logger.error(e);
		}
		return -1;
	}

	/**
	 * Copies the server's connection and identity fields into the RPS registration form, with the
	 * auth key as login UUID and the server's own UUID as client UUID, and always flags it as a
	 * Linux node.
	 */
	public static RegisterNodeInfo convertToRegisterNodeInfo(D2DServer d2dServer){
		RegisterNodeInfo register = new RegisterNodeInfo();
		register.setProtocol(d2dServer.getProtocol());
		register.setNodeName(d2dServer.getServerName());
		register.setPort(d2dServer.getPort());
		register.setLoginUUID(d2dServer.getAuthKey());
		register.setClientUUID(d2dServer.getUuid());
		register.setLinuxNode(true);
		return register;
	}
	
}
