/*
 * Holds process-wide server settings in one eagerly created instance: folder and file paths, the
 * local server, locale, product name, license state, database and cloud details, and the kernel
 * version. Most fields are plain values that callers set and read through setters and getters. The
 * constructor fills only the home path from CommonUtil, a temp folder under it, and a license
 * status built from the current time and the code 2. setLicenseStatus applies update rules instead
 * of assigning directly, and getKernalVersion loads its value lazily by running uname -r.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcserve.linuximaging.webservice.DAO.DBInfo;
import com.ca.arcserve.linuximaging.webservice.DAO.bean.D2DServer;
import com.ca.arcserve.linuximaging.webservice.data.ServerCloudInfo;
import com.ca.arcserve.linuximaging.webservice.data.dashboard.LicenseStatusInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class ServiceContext {
	
	/**
	 * Created at class initialization, so the constructor's defaults are in place before any
	 * caller can read the instance.
	 */
	private final static ServiceContext instance = new ServiceContext();
	private static final Logger logger = Logger.getLogger(ServiceContext.class);
	
	private String homePath;
	private String localMachineName;
	private String configFolder;
	private String jobQueueFolder;
	private String jobScriptFolder;
	private String jobHistoryFolder;
	private String jobFolder;
	private String logFilePath;
	private String targetMachineFile;
	private String backupTemplateFile;
	
	//put all temporary files located here. 
	private String tempFolder; 
	
	
	private String dataFolder;
	private String usrFolder;
	
	private D2DServer localServer;

	private boolean isLiveCD;
	private String locale;
	private LicenseStatusInfo licenseStatus;
    private String productName;
    /**
     * Starts true; the other booleans and ints start at the language defaults false and 0.
     */
    private boolean licenseCanWork = true;

	private int managementRecoverySetLocally;
	
	private int handleDSTType;
		
	private boolean enableExcludeFile;

	private DBInfo dbInfo;
	
	//for cloud
	private boolean isInCloud;
	//for cloud
	private ServerCloudInfo serverCloudInfo;
	
	private boolean isFasInstalled;
	private String fasInstallationPath;
	private DBInfo fasDBInfo;
	private String kernalVersion;
	
	/**
	 * tempFolder is derived once here: a home of /opt/server gives /opt/server/tmp on Linux. The
	 * initial license timestamp means a new status 2 is only accepted 24 hours after startup.
	 */
	private ServiceContext(){
		this.homePath = CommonUtil.PATH_D2D_SERVER_HOME;
		this.tempFolder = homePath + File.separator + "tmp";
		this.licenseStatus = new LicenseStatusInfo(System.currentTimeMillis(), 2);
	}
	
	public static ServiceContext getInstance(){
		return instance;
	}
	
	public String getHomePath() {
		return homePath;
	}

	/**
	 * Does not recompute tempFolder, which keeps the path derived from the home path set in the
	 * constructor.
	 */
	public void setHomePath(String homePath) {
		this.homePath = homePath;
	}

	public String getLocalMachineName() {
		return localMachineName;
	}

	public void setLocalMachineName(String localMachineName) {
		this.localMachineName = localMachineName;
	}

	public String getConfigFolder() {
		return configFolder;
	}

	public void setConfigFolder(String configFolder) {
		this.configFolder = configFolder;
	}

	public String getJobQueueFolder() {
		return jobQueueFolder;
	}

	public void setJobQueueFolder(String jobQueueFolder) {
		this.jobQueueFolder = jobQueueFolder;
	}

	public String getJobScriptFolder() {
		return jobScriptFolder;
	}

	public void setJobScriptFolder(String jobScriptFolder) {
		this.jobScriptFolder = jobScriptFolder;
	}

	public String getJobHistoryFolder() {
		return jobHistoryFolder;
	}

	public void setJobHistoryFolder(String jobHistoryFolder) {
		this.jobHistoryFolder = jobHistoryFolder;
	}

	public String getLogFilePath() {
		return logFilePath;
	}

	public void setLogFilePath(String logFilePath) {
		this.logFilePath = logFilePath;
	}

	public String getTargetMachineFile() {
		return targetMachineFile;
	}

	public void setTargetMachineFile(String targetMachineFile) {
		this.targetMachineFile = targetMachineFile;
	}

	public String getBackupTemplateFile() {
		return backupTemplateFile;
	}

	public void setBackupTemplateFile(String backupTemplateFile) {
		this.backupTemplateFile = backupTemplateFile;
	}

	public String getTempFolder() {
		return tempFolder;
	}

	public void setTempFolder(String tempFolder) {
		this.tempFolder = tempFolder;
	}

	public String getDataFolder() {
		return dataFolder;
	}

	public void setDataFolder(String dataFolder) {
		this.dataFolder = dataFolder;
	}

	public String getUsrFolder() {
		return usrFolder;
	}

	public void setUsrFolder(String usrFolder) {
		this.usrFolder = usrFolder;
	}

	public D2DServer getLocalServer() {
		return localServer;
	}

	public void setLocalServer(D2DServer localServer) {
		this.localServer = localServer;
	}
	
	public boolean isLiveCD() {
		return isLiveCD;
	}

	public void setLiveCD(boolean isLiveCD) {
		this.isLiveCD = isLiveCD;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}
	
	public LicenseStatusInfo getLicenseStatus() {
		return licenseStatus;
	}

	/**
	 * A cached status stamped at 1000 ms is replaced by a new 2 stamped at 86401000 ms but not by
	 * one stamped at 86400999 ms. A new status of any other code, such as 5, replaces it at once.
	 */
	public void setLicenseStatus(LicenseStatusInfo newStatus) {
		// status 7 is kept until a forced update
		if (licenseStatus.getStatus() == 7) {
			return;
		}

		// status 2 is only replaced once the cached one is 24 hours old
		if (newStatus.getStatus() != 2) {
			licenseStatus = newStatus;
		} else if(newStatus.getTimestamp() - licenseStatus.getTimestamp() >= 86400000) {
			licenseStatus = newStatus;
		}
	}
	
	/**
	 * force assigns directly, skipping both rules, and is the only way shown here to replace a
	 * cached status 7.
	 */
	public void setLicenseStatus(LicenseStatusInfo newStatus, boolean force) {
	    if(force){
	        licenseStatus = newStatus;
        }else{
            setLicenseStatus(newStatus );
            
        }       
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public boolean isLicenseCanWork() {
        return licenseCanWork;
    }
    
    public void setLicenseCanWork(boolean licenseCanWork) {
	this.licenseCanWork = licenseCanWork;
}

	public int getManagementRecoverySetLocally() {
		return managementRecoverySetLocally;
	}

	public void setManagementRecoverySetLocally(int managementRecoverySetLocally) {
		this.managementRecoverySetLocally = managementRecoverySetLocally;
	}

	public int getHandleDSTType() {
		return handleDSTType;
	}

	public void setHandleDSTType(int handleDSTType) {
		this.handleDSTType = handleDSTType;
	}

	public DBInfo getDbInfo() {
		return dbInfo;
	}

	public void setDbInfo(DBInfo dbInfo) {
		this.dbInfo = dbInfo;
	}

	public boolean isEnableExcludeFile() {
		return enableExcludeFile;
	}

	public void setEnableExcludeFile(boolean enableExcludeFile) {
		this.enableExcludeFile = enableExcludeFile;
	}

	public String getJobFolder() {
		return jobFolder;
	}

	public void setJobFolder(String jobFolder) {
		this.jobFolder = jobFolder;
	}
	
	//for cloud
	public boolean isInCloud() {
		return isInCloud;
	}
	
	//for cloud
	public void setInCloud(boolean isInCloud) {
		this.isInCloud = isInCloud;
	}

	public ServerCloudInfo getServerCloudInfo() {
		return serverCloudInfo;
	}

	public void setServerCloudInfo(ServerCloudInfo serverCloudInfo) {
		this.serverCloudInfo = serverCloudInfo;
	}

	public boolean isFasInstalled() {
		return isFasInstalled;
	}

	public void setFasInstalled(boolean isFasInstalled) {
		this.isFasInstalled = isFasInstalled;
	}

	public String getFasInstallationPath() {
		return fasInstallationPath;
	}

	public void setFasInstallationPath(String fasInstallationPath) {
		this.fasInstallationPath = fasInstallationPath;
	}

	public DBInfo getFasDBInfo() {
		return fasDBInfo;
	}

	public void setFasDBInfo(DBInfo fasDBInfo) {
		this.fasDBInfo = fasDBInfo;
	}
	
	/**
	 * Runs uname -r and waits for it to exit before reading. Only the first output line is kept,
	 * and on a nonzero exit, no output or any exception, kernalVersion stays null.
	 */
	private void getServerKernalVersion(){
		BufferedReader br = null;
		try{
			Process p = Runtime.getRuntime().exec("uname -r");
			// The exit code decides whether the output is read at all.
			int ret = p.waitFor();
			if(ret == 0){
				br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String output = br.readLine();
				logger.info("Get server kernal version: " + output);
				setKernalVersion(output);
			}else{
				logger.error("Failed to run command uname -r. ret = " + ret);
			}
		}
		catch(IOException e)
		{
			logger.error("Failed to get server kernal version ", e);
		}
		catch (InterruptedException e)
		{
			logger.error("Failed to get server kernal version ", e);
		}
		catch (Exception e) 
		{
			logger.error("Failed to get server kernal version ", e);
		}
		finally 
		{
			// The reader exists only when the command exited with 0; it is closed here on every
			// path, and a close failure is only logged.
			if(br != null){
				try {
					br.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
	}

	/**
	 * null means not yet read or the last read failed, so every call retries uname -r until a
	 * value is stored.
	 */
	public String getKernalVersion() {
		if(kernalVersion == null){
			getServerKernalVersion();
		}
		return kernalVersion;
	}

	/**
	 * Setting null makes the next getKernalVersion run uname -r again.
	 */
	public void setKernalVersion(String kernalVersion) {
		this.kernalVersion = kernalVersion;
	}

}
