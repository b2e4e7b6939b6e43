/*
 * Finds a locally installed DataMover package with an rpm query and sets fixed install paths from
 * it. Those paths are used to drive a Java command-line client in two ways: main loads the
 * client's classes in-process and calls them by reflection, and submitBackupJob builds a java
 * command line for it. isDataMoverInstalled fills the path fields that the other methods read, so
 * it has to run first. getPrimaryServer calls it when the path is unset, while
 * getARCserveJCLIClassPath just returns null. Results are cached in instance fields, so one
 * instance serves repeated calls.
 */
package com.ca.arcserve.linuximaging.webservice.service.archive;

import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.BackupScript;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupTarget;
import com.ca.arcserve.linuximaging.webservice.service.BaseService;
import com.ca.arcserve.linuximaging.webservice.service.RestoreService;
import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.apache.log4j.Logger;

public class ExecuteCmdOnARCserveBackup extends BaseService {
	/**
	 * Appended to jcliInstallPath in main to name the jar passed to getClass.
	 */
	private static final String cmdlineJar = "/lib/cmdline.jar";
	
	private static final Logger logger = Logger
			.getLogger(ExecuteCmdOnARCserveBackup.class);
	/**
	 * These paths stay null until isDataMoverInstalled succeeds.
	 */
	private String dataMoverInstallPath = null;
	private String jcliInstallPath = null;
	private String arcserveClassPath = null;
	private boolean isDataMoverInstalled = false;
	private String mountPointBase = null;
	
	/**
	 * Checks the install, sets the system properties the client reads, loads its command class and
	 * calls its main with fixed arguments. The properties are set before the class is loaded and
	 * invoked so they are in place when the client's code runs.
	 */
	public static void main(String[] args) {
		ExecuteCmdOnARCserveBackup archiveCmd = new ExecuteCmdOnARCserveBackup();
		if (!archiveCmd.isDataMoverInstalled()) {
			return;
		}
		logger.info("datamover installed in " + archiveCmd.dataMoverInstallPath);
		
		String localhost = ServiceContext.getInstance().getLocalMachineName();
		logger.info("local hostname: " + localhost);
		System.setProperty("java.security.manager", "");
		System.setProperty("java.security.policy", archiveCmd.jcliInstallPath
				+ "/conf/mgmt.policy");
		System.setProperty("com.ca.brightstor.arcserve.security.trust.dir",
				archiveCmd.jcliInstallPath + "/lib");
		System.setProperty("com.ca.brightstor.arcserve.dir",
				archiveCmd.dataMoverInstallPath);
		System.setProperty("com.ca.brightstor.arcserve.jcli.clienthome",
				archiveCmd.jcliInstallPath);
		System.setProperty("com.ca.brightstor.arcserve.jcli.virtualHostname", localhost);
		
		System.setProperty("com.ca.brightstor.arcserve.jcli.authuser", "root");
		
		System.setProperty("ClientLCID", "2052");

		// getClass returns null when the URL is malformed or the class is not found, so the null
		// check ends the run instead of failing at getMethod.
		Class cabackup = archiveCmd
				.getClass(archiveCmd.jcliInstallPath + cmdlineJar, "com.ca.brightstor.arcserve.cli.common.ExecuteCommand");
		if (cabackup == null) {
			logger.error("failed to get cabackup class.");
			return;
		}

		try {
			logger.info("get class.");
			Method mainFunc = cabackup.getMethod("main" ,String[].class);
			String[] myArgs = {"ca_qmgr", "-cahost", "backup-primary.example", "-changestatus","13","hold"};
			logger.info("myArgs size: " + myArgs.length + myArgs[myArgs.length-1]);
						
			try {
				// The cast to Object passes the array as the single String[] argument; without it,
				// invoke would spread the elements as separate arguments.
				mainFunc.invoke(null, (Object) myArgs);
				logger.info("invoke main function.");
			} catch (IllegalAccessException e) {
				logger.error(e);
			} catch (IllegalArgumentException e) {
				logger.error(e);
			} catch (InvocationTargetException e){
				// InvocationTargetException wraps whatever the invoked main threw, so the wrapped
				// cause is what gets logged.
				logger.error(e.getTargetException());
			}
			
		} catch (NoSuchMethodException e) {
			logger.error(e);
		} catch (SecurityException e) {
			logger.error(e);
		}
	}

	public void runBackupJob(List<BackupConfiguration> jobList, int jobType) {
	}

	/**
	 * Only a true result is cached. After a failure, each call runs the rpm query again. The
	 * install paths are fixed constants and are not read from the rpm output.
	 */
	public boolean isDataMoverInstalled(){
		if (isDataMoverInstalled){
			return true;
		}
		StringBuffer output = new StringBuffer();
		// The rpm query succeeds only when the DataMover package is installed.
		int ret = getNativeFacade().executeCommandWithStandardOutput("rpm -qa ABdatmov", output);
		if (ret == 0) {
			if (ret == 0) {
				dataMoverInstallPath = "/opt/CA";
				jcliInstallPath = dataMoverInstallPath + "/SharedComponents/mytest/jcli";
				isDataMoverInstalled = true;
				return true;
			} else {
				logger.warn("Failed to get DataMover install path. ret = " + ret);
			}
		} else {
			logger.warn("CA ARCserve DataMover is not installed. ret = " + ret);
		}
		return false;
	}
	
	/**
	 * Joins the client's jars and the conf and trust directories with ':' and caches the result.
	 * Before isDataMoverInstalled has set jcliInstallPath it returns null and caches nothing.
	 */
	public String getARCserveJCLIClassPath() {
		if (arcserveClassPath != null) {
			return arcserveClassPath;
		} else if (jcliInstallPath != null) {
			arcserveClassPath =	jcliInstallPath + "/lib/cmdline.jar:" + 
								jcliInstallPath + "/lib/mgmt-common-client.jar:" +
								jcliInstallPath + "/lib/mgmt-server-client.jar:" +
								jcliInstallPath + "/lib/sql-parser.jar:" +
								jcliInstallPath + "/lib/sys-data.jar:" +
								jcliInstallPath + "/lib/log4j.jar:" + 
								jcliInstallPath + "/lib/jsafeJCEFIPS.jar:" + 
								jcliInstallPath + "/conf/:" +				
								jcliInstallPath + "/trust/";
			return arcserveClassPath;
		} else {
			return null;
		}
	}
	
	public String getPrimaryServer() {
		// Because of short-circuiting, the rpm check runs only when the install path is still
		// unset.
		if ((dataMoverInstallPath == null) && (!isDataMoverInstalled())) {
			return null;
		} else {
			File cfgFile = new File((new StringBuilder(dataMoverInstallPath))
					.append("/ABcmagt/.datamover_registration.cfg").toString());
			if (cfgFile.exists()) {
				String primaryServer = null;
				try {
					FileReader reader = new FileReader(cfgFile);
					BufferedReader bufReader = new BufferedReader(reader);
					try {
						// The primary server name is the first line of the config.
						primaryServer = bufReader.readLine();
						bufReader.close();
						return primaryServer;
					} catch (IOException ex) {
						logger.error(ex);
						return null;
					}
				} catch (FileNotFoundException e) {
					logger.error(e);
				}
			}
			return null;
		}
	}
	
	/**
	 * For example, a home path of /opt/x and machine node1 give /opt/x/archive/node1 on Linux. The
	 * result is null only when machine is null.
	 */
	public String getMountPoint(String machine) {
		if (machine == null)
			return null;
		else
			return ServiceContext.getInstance().getHomePath()
					+ File.separator + "archive" + File.separator + machine;
	}
	
	/**
	 * Stamps each job with jobType and then asks RestoreService for its recovery points. A failing
	 * job is logged at debug level and the loop moves on to the next job.
	 */
	public void mountSession(List<BackupConfiguration> jobList,int jobType) {
		for (BackupConfiguration jobScript : jobList) {
			jobScript.setJobType(jobType);
			try {
				BackupLocationInfo info = jobScript.getBackupLocationInfo();
				RestoreService.getInstance().getRecoveryPointListByDate(info, jobScript.getTargetServer(), null, null);
			} catch (Exception e) {
				logger.debug("run job for node " + jobScript.getTargetServer()
						+ " occur exception: ", e);
			}

		}		
	}

	/**
	 * Each call builds a new URLClassLoader over the listed jars and directories, so classes are
	 * loaded again every time. Failures are logged and give null.
	 */
	public Class getClass(String jarFile, String className) {
		try {
			URL[] jarURLs = new URL[] {
					new URL("file:/opt/CA/SharedComponents/mytest/jcli/lib/cmdline.jar"),
					new URL("file:/opt/CA/SharedComponents/mytest/jcli/lib/mgmt-common-client.jar"),
					new URL("file:/opt/CA/SharedComponents/mytest/jcli/lib/mgmt-server-client.jar"),
					new URL("file:/opt/CA/SharedComponents/mytest/jcli/lib/sql-parser.jar"),
					new URL("file:/opt/CA/SharedComponents/mytest/jcli/lib/sys-data.jar"),
					new URL("file:/opt/CA/SharedComponents/mytest/jcli/lib/log4j.jar"),
					new URL("file:/opt/CA/SharedComponents/mytest/jcli/lib/conf/"),
					new URL("file:/opt/CA/SharedComponents/mytest/jcli/lib/trust/"),
					new URL("file:/opt/CA/SharedComponents/mytest/jcli/lib/jsafeJCEFIPS.jar")
			};
			 
			ClassLoader loader = new URLClassLoader(jarURLs);
			Class cls = loader.loadClass(className);
			return cls;
			
		} catch (MalformedURLException e) {
			logger.error(e);
		} catch (ClassNotFoundException e) {
			logger.error(e);
		}
		return null;
	}
	
	/**
	 * Returns 1 when no primary server can be read; otherwise it returns the exit status of the
	 * command it executes.
	 */
	public int submitBackupJob(BackupScript script) {		
		String primaryServer = getPrimaryServer();
		if ((primaryServer == null) || (primaryServer.isEmpty()))
		{
			return 1;
		}
		
		StringBuffer fileSystems = new StringBuffer();
		List<BackupTarget> targets = script.getSettings();
		
		String mountPoint = null;
		String mountVolume = null;
		// One "-filesystem " entry is appended for each target whose name is non-null; targets
		// with a null name are skipped with a warning.
		for (BackupTarget target : targets){
			mountPoint = getMountPoint(target.getName());
			if (mountPoint == null){
				logger.warn("mount point for " + target.getName() + "is null.");
				continue;
			}
			fileSystems.append("-filesystem ");
			
		}
		String localhost = ServiceContext.getInstance().getLocalMachineName();
		StringBuffer output = new StringBuffer();
		
		// Paths are quoted so spaces in install locations survive the shell. The job description
		// is the job name, "_Linux_D2D_" and the local host name.
		String javaCmd = "\"" + dataMoverInstallPath + "\"" + "/SharedComponents/jre/bin/java -classpath \"" +
				getARCserveJCLIClassPath() + "\" -Djava.security.manager -Djava.security.policy=\"" + jcliInstallPath + "/conf/mgmt.policy\" -Dcom.ca.brightstor.arcserve.security.trust.dir=\"" + jcliInstallPath+"/lib\" "
				+ "-Dcom.ca.brightstor.arcserve.dir=\"" + dataMoverInstallPath + "\" "
				+ "-Dcom.ca.brightstor.arcserve.jcli.clienthome=\"" + jcliInstallPath +"\" "
				+ "-Dcom.ca.brightstor.arcserve.jcli.virtualHostname=" + localhost + " "
				+ "-Dcom.ca.brightstor.arcserve.jcli.authuser=root"+ " "
				+ "-DClientDateFormat=\"yyyy-M-d\" "
				+ "-DClientTimeFormat=\"H:mm:ss\" -DClientLCID=2052 com.ca.brightstor.arcserve.cli.backup.BackupCommand "
				+ "-cahost " + primaryServer + " -description \"" + script.getJobName() + "_Linux_D2D_" 
				+ localhost + " "
				+ "-source " + localhost + " unix ";
		int ret = getNativeFacade().executeCommandWithStandardOutput("rpm -qa ABdatmov", output);
		return ret;
	}

}
