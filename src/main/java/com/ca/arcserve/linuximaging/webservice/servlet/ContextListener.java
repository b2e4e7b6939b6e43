/*
 * Starts and stops the web service for the servlet container, and holds shared settings in the
 * ServiceContext singleton. On start, configServiceContext first fills in every folder path, and
 * each later step reads those paths back. The later steps configure logging, detect Live CD and
 * Fas installs, load the native library, read database and flag settings, sweep stale mount
 * points, and then restore job state and schedules. They also export a loopback server URL to
 * native code, start monitoring and schedule registration uploads. On stop, the services are shut
 * down in a fixed order, with the database factory last.
 */
package com.ca.arcserve.linuximaging.webservice.servlet;

import com.arcserve.cserp.entitlements.entitlementReg.utility.EntitlementRegisterUtility;
import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.common.SecurityUtil;
import com.ca.arcserve.linuximaging.util.StringUtil;
import com.ca.arcserve.linuximaging.webservice.DAO.DBFactory;
import com.ca.arcserve.linuximaging.webservice.DAO.DBInfo;
import com.ca.arcserve.linuximaging.webservice.DAO.bean.D2DServer;
import com.ca.arcserve.linuximaging.webservice.configuration.ConfigurationService;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.jni.WSJNI;
import com.ca.arcserve.linuximaging.webservice.service.BrowseService;
import com.ca.arcserve.linuximaging.webservice.service.CommonService;
import com.ca.arcserve.linuximaging.webservice.service.D2DServerService;
import com.ca.arcserve.linuximaging.webservice.service.LicenseServerService;
import com.ca.arcserve.linuximaging.webservice.service.MonitorService;
import com.ca.arcserve.linuximaging.webservice.service.RecoverySetService;
import com.ca.arcserve.linuximaging.webservice.service.RestoreService;
import com.ca.arcserve.linuximaging.webservice.service.ScheduleService;
import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;
import com.ca.arcserve.linuximaging.webservice.service.SynchronizeService;
import com.ca.arcserve.linuximaging.webservice.service.VirtualMachineService;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;
import com.ca.arcserve.linuximaging.webservice.util.WebServiceMessages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.quartz.SchedulerException;

public class ContextListener implements ServletContextListener {
    private static final Logger logger = Logger.getLogger(ContextListener.class); 
    /**
     * Base directory from which configServiceContext builds every folder path; it is read once
     * when the listener is constructed.
     */
    private String strD2DHomePath = CommonUtil.PATH_D2D_SERVER_HOME;
    /**
     * The monitor, schedule and browse services stop before cleanMountPoint runs, so the mount
     * sweep happens after browse sessions are shut down. The shutdown activity entry is written
     * before the database factory is closed at the end.
     */
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        logger.info("Tomcat is beginging to shut down monitor service......");
        MonitorService.getInstance().shutdown();
        logger.info("Tomcat is beginging to shut down schedule service......");
        ScheduleService.getInstance().shutdown();
        logger.info("Tomcat is beginging to shut down browse service......");
        BrowseService.getInstance().shutdown();
        logger.info("Tomcat is beginging to clean mount point......");
        cleanMountPoint();
        addActivityLogWithShutDownInfo();
        logger.info("Tomcat is beginging to shut down synchronize service......");
        SynchronizeService.getInstance().shutdown();
        logger.info("Tomcat is beginging to shut down license service......");
        LicenseServerService.getInstance().shutdown();
        logger.info("Tomcat is beginging to close hypervisor connection......");
        VirtualMachineService.getInstance().shutdown();
        logger.info("Tomcat is beginging to remove SQLIT JDBC driver......");
        // Runs after every other service has been shut down.
        DBFactory.getInstance().shutdown();

        logger.info("Tomcat ends shuting down.");
    }

    /**
     * The order matters here. The folder paths must exist in ServiceContext before logging,
     * database setup and mount cleanup read them. The database info must be stored before the
     * block that registers the local server and reloads jobs.
     */
    public void contextInitialized(ServletContextEvent sce) {

        configServiceContext(sce);
        // Log4j is configured only after configServiceContext, so anything that method logs goes
        // through whatever configuration Log4j had before.
        configLog4J(sce);
        checkServerMode();
        loadFasInfo();
        logger.info("Loading Nativefacade library ...");
        try {
            // UnsatisfiedLinkError is an Error, not an Exception, so it is named in the catch
            // explicitly; a missing library is logged and startup goes on.
            System.loadLibrary("NativeFacade");
        } catch (Exception | UnsatisfiedLinkError e) {
            //Failed to load the library, we could ignore it and print error information 
            logger.error("load library nativeFacade occur exception: ", e); 
        }
        
        logger.info("Preparing environment for SSL");
        try {
            SecurityUtil.prepareTrustAllSSLEnv();
        } catch (Exception e) {
            //Failed to prepare env, we could ignore it and print error information
            logger.error("prepare environment for SSL occur exception: ", e); 
        }
        
        logger.info("config environment for DB");
        configDBInfo();
        
        setManagementRecoverySetFlag();
        
        setDSTHandleType();
        setEnableExcludeFile();
        
        // The startup sweep removes ws_ and browse_ entries left in the temp folder by an earlier
        // run.
        cleanMountPoint();
        CommonService.getInstance().setCloudInfo();
        try {
            // Any exception from this point skips every remaining step in the block and is logged
            // as a database failure; scheduleRegistrationJob below still runs because it sits
            // outside the try.
            D2DServer server = D2DServerService.getInstance().addLocalServerIfNeed();
            addActivityLogWithStartInfo();
            // The job cache is loaded before the crash cleanup, active-job cleanup and count
            // revision steps that follow.
            CommonService.getInstance().loadJobCache();
            clearCrashJob();
            clearActiveJobIfNeed();
            reviseCurrentJobCount();
            updateCurrentJobCount();
            launchScheduleJob();
            ScheduleService.getInstance().handleMissedPeriodJob();
            RecoverySetService.getInstance().monitorRecoverySet();
            SynchronizeService.getInstance().start();

            String serverUrl = server.getProtocol() + "://" + "127.0.0.1" + ":" + server.getPort();
            String checkLicenseUrl = serverUrl + "/WebServiceImpl/CheckLicense?";
            try {
                ServiceUtils.setServerEnv(server);
                WSJNI.setenv("D2D_SERVER_CHECKLICENSE_URL", checkLicenseUrl, 1);
                WSJNI.setenv("D2D_SERVER_URL", serverUrl, 1);
                // Native code sees the cloud state as the string 1 or 0.
                WSJNI.setenv("IS_IN_CLOUD", ServiceContext.getInstance().isInCloud() ? "1" : "0", 1);
                
                System.setProperty("com.arcserve.hyperv.d2dserverurl", serverUrl);
                System.setProperty("cloud_cfg_path", ServiceContext.getInstance()
                        .getConfigFolder());
            } catch (Exception e) {
                // Failures while exporting the environment are logged only, so MonitorService
                // still starts.
                logger.error("failed to set d2d server env: ", e);
            }
            MonitorService.getInstance().start();
        } catch (Exception e) {
            logger.error("db connection failed", e);
        }
        scheduleRegistrationJob();
    }
    
    /**
     * Reads server.cfg from the config folder as a properties file. If the file is absent, an
     * empty DBInfo is still stored in ServiceContext. Each value present is trimmed, and a missing
     * key leaves that field null.
     */
    private void configDBInfo() {
        File serverCfg = new File(ServiceContext.getInstance().getConfigFolder() + File.separator
                + "server.cfg");

        DBInfo info = new DBInfo();
        if (serverCfg.exists()) {
            Properties pro = loadConfig(serverCfg);
            String db_type = pro.getProperty("db_type");
            String db_hostaddr = pro.getProperty("db_host");
            String db_user = pro.getProperty("db_user");
            String db_password = pro.getProperty("db_password");
            String db_port = pro.getProperty("db_port");
            
            if (db_type != null) {
                // The environment variable gets the raw db_type value, while DBInfo gets the
                // trimmed one.
                WSJNI.setenv("D2D_DATABASE", db_type, 1);
                info.setDbType(db_type.trim());
            }

            info.setHostAddress(db_hostaddr == null ? null : db_hostaddr.trim());
            info.setUser(db_user == null ? null : db_user.trim());
            info.setPassword(db_password == null ? null : db_password.trim());
            if (db_port != null) {
                try {
                    // A port that is not an integer is logged, and the port is left at whatever
                    // DBInfo holds by default.
                    info.setPort(Integer.parseInt(pro.getProperty("db_port").trim()));
                } catch (NumberFormatException e) {
                    logger.error("db_port is invalid: " + pro.getProperty("db_port").trim(), e);
                }
            }
        }

        ServiceContext.getInstance().setDbInfo(info);
        logger.info("use DB: " + ServiceContext.getInstance().getDbInfo().toString());
    }

    /**
     * Never returns null: if reading fails, the error is logged and the Properties object comes
     * back empty or partly filled. Errors on close are swallowed.
     */
    private Properties loadConfig(File file) {
        Properties properties = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            properties.load(fis);
        } catch (IOException e) {
            logger.error(e);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Throwable e) {
            }
        }
        return properties;
    }

    /**
     * Both passes list only the direct children of the temp folder. Each entry is first deleted as
     * if it were empty; only when that fails is it treated as a live mount.
     */
    private void cleanMountPoint() {
        File tmp = new File(ServiceContext.getInstance().getTempFolder());
        if (!tmp.exists() || !tmp.isDirectory()) {
            return;
        }

        // clean the mount point directory which generated to mount restore recovery point.
        File[] restore_points = tmp.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                if (name.startsWith("ws_")) {
                    return true;
                }
                else if (name.startsWith("d2drestorefile_")) {
                    return false;
                }
                else if (name.startsWith("browse_")) {
                    return false;
                }
                return false;
            }
        });

        if (restore_points != null) {
            for (File point : restore_points) {
                // File.delete succeeds only on a plain file or an empty directory, so a failure
                // here is taken as a mounted restore point and handed to umountLocation.
                boolean flag = point.delete();
                if (flag) {
                    logger.info("clean empty directory: " + point.getAbsolutePath());
                }
                else {
                    RestoreService.getInstance().umountLocation(point.getAbsolutePath());
                }
            }
        }

        // clean the mount point directory which generated to browse recovery point.
        File[] browse_points = tmp.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                if (name.startsWith("browse_")) {
                    return true;
                }
                return false;
            }
        });

        if (browse_points != null) {
            for (File point : browse_points) {
                boolean flag = point.delete();
                if (flag) {
                    logger.info("clean empty directory: " + point.getAbsolutePath());
                }
                else {
                    String path = point.getAbsolutePath();
                    // Only a path that ends with the bare prefix has it stripped: .../tmp/browse_
                    // becomes .../tmp/. A name such as browse_abc is passed to removeMountPoint
                    // whole.
                    if (path.endsWith("browse_")) {
                        path = path.substring(0, path.length() - "browse_".length());
                    }
                    BrowseService.getInstance().removeMountPoint(path);
                }
            }
        }
    }

    /**
     * Writes two info entries, for the time zone and for the product version and build. The
     * license is then checked only when no management server is set. In every case, a warning
     * entry is added if the license flag in ServiceContext is false.
     */
    private void addActivityLogWithStartInfo() {
        TimeZone c = Calendar.getInstance().getTimeZone();

        // getRawOffset leaves out daylight saving, so the daylight flag is passed to the message
        // as a separate true or false string.
        String zoneID = getGMTIDString(c.getRawOffset());
        boolean dayLight = c.useDaylightTime();

        logger.debug("D2D_LANG is " + System.getenv("D2D_LANG"));
        logger.debug("local is " + com.ca.arcserve.linuximaging.util.CommonUtil.getLocaleFromString(ServiceContext.getInstance().getLocale()));
        logger.debug("ServiceContext.getInstance().getLocale():" + ServiceContext.getInstance().getLocale());
        String timeZone = WebServiceMessages.getResource("serverTimeZone", zoneID, ""+dayLight);
        String verionAndBuild = WebServiceMessages.getResource("buildVersion", CommonService.getInstance().getVersion(), CommonService.getInstance().getBuildNumber());
        String version = WebServiceMessages.getResource("currentVersion", ServiceContext.getInstance().getProductName() + " " + verionAndBuild);
        
        logger.debug("timeZone is " + timeZone);
        logger.debug("version is " + version);
        ServiceUtils.addActivilog(1L, ServiceUtils.getDateInSecond(), timeZone, "");
        ServiceUtils.addActivilog(1L, ServiceUtils.getDateInSecond(), version, "");
        
        if (D2DServerService.getInstance().getManagementServer() == null) {
            logger.debug("This is central server.");
            // The license flag is recomputed only on a central server; a member server keeps
            // whatever value ServiceContext already held, and the check below still uses it.
            ServiceContext.getInstance().setLicenseCanWork(CommonService.getInstance().checkIfLicenseCanWork());
            try {
                // Throwable is caught so that even an Error during the reload becomes a logged
                // activity entry instead of aborting startup.
                LicenseServerService.getInstance().reloadLicenseOLF(1);
            } catch (Throwable e) {
                String licenseNotCompatible =
                        WebServiceMessages.getResource("licenseNotCompatible",
                                ServiceContext.getInstance().getProductName());
                logger.error(licenseNotCompatible, e);
                ServiceUtils.addActivilog(3L, ServiceUtils.getDateInSecond(), licenseNotCompatible,
                        "");
            }
            
        } else {
            logger.debug("This is member server.");
        }
        if (!ServiceContext.getInstance().isLicenseCanWork()) {
            String licenseNotWork = WebServiceMessages.getResource("licenseNotWork");
            logger.error(licenseNotWork);
            ServiceUtils.addActivilog(2L, ServiceUtils.getDateInSecond(), licenseNotWork, "");
        }
    }

    private void addActivityLogWithShutDownInfo() {
        String shutDown = WebServiceMessages.getResource("shutDown");
        ServiceUtils.addActivilog(1L, ServiceUtils.getDateInSecond(), shutDown, "");
    }

    /**
     * Formats a millisecond offset as GMT+hh:mm. For 19800000, offsetHour is 5 and the remainder
     * 1800000 gives 30 minutes, so the result is GMT+05:30. For -12600000 the result is GMT-03:30,
     * and 0 gives GMT+00:00.
     */
    private static String getGMTIDString(int rawOffset) {
        String string;
        int offsetHour = rawOffset / 3600000;

        // The absolute value is taken, so the minute remainder comes out non-negative for offsets
        // west of GMT.
        int ab = rawOffset > 0 ? rawOffset : (0 - rawOffset);

        ab %= 3600000;

        int offsetMinutes = ab / 60000;

        String hour = "";
        if (rawOffset >= 0) {
            hour = "+";
        }
        else {
            hour = "-";
            // Integer division truncates toward zero, so -12600000 / 3600000 is already -3;
            // negating it leaves plain digits, and the sign is carried only by the - prefix.
            offsetHour = 0 - offsetHour;
        }

        // Pads single-digit values with a leading zero, so 5 becomes 05; the same padding is
        // applied to minutes below.
        if (offsetHour < 10) {
            hour += "0";
        }

        hour += offsetHour;

        String minute = "";
        if (offsetMinutes < 10) {
            minute += "0";
        }

        minute += offsetMinutes;

        string = String.format("GMT%s:%s", hour, minute);

        return string;
    }

    /**
     * These four one-line wrappers are called in order by contextInitialized, after the job cache
     * has been loaded.
     */
    private void clearCrashJob() {
        CommonService.getInstance().clearCrashJobIfNeed();
    }

    private void clearActiveJobIfNeed() {
        CommonService.getInstance().clearActiveJobIfNeed();
    }

    private void reviseCurrentJobCount() {
        CommonService.getInstance().reviseCurrentJobCount();
    }

    private void updateCurrentJobCount() {
        CommonService.getInstance().updateCurrentJobCount();
    }

    /**
     * Rebuilds Quartz schedules from the stored job scripts. An exception from one backup or
     * restore script is logged and the loop goes on to the next. Node discovery and the
     * purge-database job are scheduled afterwards, even when the list is empty.
     */
    private void launchScheduleJob() {
        logger.info("schedule backup and restore start");
        // schedule all configuration job
        List<JobScript> list = ConfigurationService.getInstance().getJobScriptList();
        if (list != null && list.size() > 0) {
            for (JobScript script : list) {
                if (ServiceUtils.isBackupJob(script.getJobType())) {
                    // The cast assumes that a script whose type passes isBackupJob is a
                    // BackupConfiguration; the restore branch makes the same assumption for
                    // RestoreConfiguration.
                    BackupConfiguration backup = (BackupConfiguration)script;
                    try {
                        // Backup scripts with schedule type 1, or marked disabled, get no
                        // schedule.
                        if(backup.getScheduleType() != 1 && !backup.isDisable()){
                            ScheduleService.getInstance().scheduleBackupJob(backup);
                        }
                    } catch (Exception e) {
                        logger.error("can't launch job: " + script.toString(), e);
                    }
                }
                else if (ServiceUtils.isRestoreJob(script.getJobType())) {
                    RestoreConfiguration restore = (RestoreConfiguration)script;
                    // For job type 28, a script that carries an ad hoc script is skipped entirely
                    // by continue, template scheduling included. Otherwise an advanced schedule is
                    // created when one is defined.
                    if(script.getJobType() == 28){
                        if(restore.getAdHocArJobScript() != null){
                            logger.info(String.format("The jobscript with templateid[%s] and taskuuid[%s] is adhoc job, no need to create scheduler.",restore.getTemplateID(),restore.getTaskUUID()));
                            continue;
                        }
                        if(RestoreService.getInstance().hasAdvancedSchedule(restore.getAdvancedSchedule())){
                            try {     
                                ScheduleService.getInstance().scheduleAdvancedArJob(restore);
                            } catch (SchedulerException e) {
                                logger.error("Failed to create advance schedule for assured recovery job: " + script.toString(), e);
                            }                           
                        }
                    }
                    
                    try {
                        // This check runs for every restore script that reaches it, type 28
                        // included, so a script can get both an advanced schedule and a template
                        // schedule. Scripts with no start time, or set to run now, are not
                        // scheduled.
                        if(restore.getStartTime() != null && !restore.getStartTime().isRunNow()){
                            ScheduleService.getInstance().scheduleRestoreTemplateJob(restore); 
                        }                    
                    } catch (SchedulerException e) {
                        logger.error("can't launch RESTORE job: " + script.toString(), e);
                    }
                }
            }
        }

        logger.info("schedule backup and restore end");

        // schedule node discovery
        logger.info("scheduleNodeDiscovery start");
        ConfigurationService.getInstance().scheduleNodeDiscovery();
        logger.info("scheduleNodeDiscovery end");
        
    	//schedule purge db job
    	logger.info("Schedule purge db job start");
		try {
			ScheduleService.getInstance().schedulePurgeDB();
		} catch (SchedulerException e) {
			logger.error("Failed to schedule purge db job",e);
		}
    	logger.info("Schedule purge db job end");

    }

    /**
     * Every folder is a child of the home path; for a home H, temp is H/tmp and config is
     * H/configfiles. The job folder is derived from the data folder, and the two XML file paths
     * from the config folder, so those setters must run first.
     */
    private void configServiceContext(ServletContextEvent sce) {
        ServiceContext.getInstance().setProductName(WebServiceMessages.getResource("productName"));
        ServiceContext.getInstance().setHomePath(strD2DHomePath);
        ServiceContext.getInstance().setTempFolder(strD2DHomePath + File.separator + "tmp");
        ServiceContext.getInstance().setConfigFolder(strD2DHomePath + File.separator + "configfiles");
        ServiceContext.getInstance().setJobScriptFolder(strD2DHomePath + File.separator + "jobscript");
        ServiceContext.getInstance().setJobQueueFolder(strD2DHomePath + File.separator + "jobqueue");
        ServiceContext.getInstance().setJobHistoryFolder(strD2DHomePath + File.separator + "jobhistory");
        ServiceContext.getInstance().setDataFolder(strD2DHomePath + File.separator + "data");
        ServiceContext.getInstance().setUsrFolder(strD2DHomePath + File.separator + "usr");
        ServiceContext.getInstance().setLogFilePath(
                strD2DHomePath + File.separator + "logs" + File.separator + "webservice.log");
        ServiceContext.getInstance().setJobFolder(ServiceContext.getInstance().getDataFolder() + File.separator + "job");
        ServiceContext.getInstance().setTargetMachineFile(ServiceContext.getInstance().getConfigFolder() + File.separator + "TargetMachineList.xml");
        ServiceContext.getInstance().setBackupTemplateFile(ServiceContext.getInstance().getConfigFolder() + File.separator + "BackupTemplateList.xml");
        
        ServiceContext.getInstance().setLocale(com.ca.arcserve.linuximaging.util.CommonUtil.getLocaleStr());

        // The host name is lowercased; if it cannot be resolved, localhost is used.
        try {
            ServiceContext.getInstance().setLocalMachineName(
                    InetAddress.getLocalHost().getHostName().toLowerCase());
        } catch (UnknownHostException e) {
            logger.error("get local host error, set it to localhost", e);
            ServiceContext.getInstance().setLocalMachineName("localhost");
        }
        // Only the config and jobqueue folders are created here, and the result of mkdirs is not
        // checked.
        File config = new File(ServiceContext.getInstance().getConfigFolder());
        if (!config.exists()) {
            config.mkdirs();
        }

        File jobqueue = new File(ServiceContext.getInstance().getJobQueueFolder());
        if (!jobqueue.exists()) {
            jobqueue.mkdirs();
        }

    }

    /**
     * Fas counts as installed when config.php exists under /var/fas/www; only then are its
     * database settings loaded.
     */
    private void loadFasInfo() {
        String fasFolder = File.separator + "var" + File.separator + "fas" + File.separator + "www";
        File file = new File(fasFolder + File.separator + "config.php");
        if (file.exists()) {
            logger.info("Fas is installed.");
            ServiceContext.getInstance().setFasInstalled(true);
            ServiceContext.getInstance().setFasInstallationPath(fasFolder);
            loadFasDBInfo();
        }
        else {
            logger.info("Fas is not installed.");
        }
    }
    
    /**
     * Reads a PHP file with Properties.load, whose key ends at the first unescaped =, : or
     * whitespace. A line such as $config['DB_HOSTNAME'] = 'localhost'; gives the key
     * $config['DB_HOSTNAME'] and the value 'localhost';. Removing quotes and semicolons then
     * leaves localhost.
     */
    private void loadFasDBInfo(){
        String fasDBConfigFile = ServiceContext.getInstance().getFasInstallationPath()+File.separator+"config-site.php";
        Properties p = new Properties();
        try {
            FileInputStream fis = new FileInputStream(fasDBConfigFile);
            try {
                p.load(fis);
            } finally {
                fis.close();
            }
            String db_host = p.getProperty("$config['DB_HOSTNAME']");
            db_host = db_host.replaceAll("'", "");
            db_host = db_host.replaceAll(";", "");
            
            String db_name = p.getProperty("$config['DB_DATABASE']");
            db_name = db_name.replaceAll("'", "");
            db_name = db_name.replaceAll(";", "");
            
            String db_username = p.getProperty("$config['DB_USERNAME']");
            db_username = db_username.replaceAll("'", "");
            db_username = db_username.replaceAll(";", "");
            
            String db_password = p.getProperty("$config['DB_PASSWORD']");
            db_password = db_password.replaceAll("'", "");
            db_password = db_password.replaceAll(";", "");
            logger.info("Fas db name "+ db_name );
            
            DBInfo dbInfo = new DBInfo();
            dbInfo.setHostAddress(db_host);
            // Port and type are fixed, not read from the file.
            dbInfo.setPort(3306);
            dbInfo.setUser(db_username);
            dbInfo.setPassword(db_password);
            dbInfo.setDbName(db_name);
            dbInfo.setDbType("mysql");
            ServiceContext.getInstance().setFasDBInfo(dbInfo);
        } catch (FileNotFoundException e) {
            logger.error(e);
        } catch (IOException e) {
            logger.error(e);
        }
        
    }
    
    /**
     * Defaults to 1 and is overridden by the handle_dst_type environment variable when it parses
     * as an integer. For example, 2 gives 2, while abc is logged and leaves 1.
     */
    private void setDSTHandleType() {
        String handle_dst_type = System.getenv("handle_dst_type");
        logger.info("handle_dst_type : " + handle_dst_type);
        ServiceContext.getInstance().setHandleDSTType(1);
        if (!StringUtil.isEmptyOrNull(handle_dst_type)) {
            try {
                ServiceContext.getInstance().setHandleDSTType(Integer.valueOf(handle_dst_type));
            } catch (Exception e) {
                logger.error("load dst handle type failed:", e);
            }
        }
    }
    
    /**
     * Defaults to true. When enable_exclude_file is set, 1 gives true, any other integer gives
     * false, and a non-numeric value is logged and leaves true.
     */
    private void setEnableExcludeFile() {
        String enable_exclude_file = System.getenv("enable_exclude_file");
        logger.info("enable_exclude_file : " + enable_exclude_file);
        ServiceContext.getInstance().setEnableExcludeFile(true);
        if (!StringUtil.isEmptyOrNull(enable_exclude_file)) {
            try {
                ServiceContext.getInstance().setEnableExcludeFile(Integer.valueOf(enable_exclude_file) == 1);
            } catch (Exception e) {
                logger.error("load exclude file failed:", e);
            }
        }
    }
    
    /**
     * manage_recoveryset_local equal to 0 after trimming gives 0. Any other value, or a missing
     * key, gives 1, and the result is exported to native code as D2D_MANAGE_RECOVERYSET_LOCAL.
     */
    private void setManagementRecoverySetFlag() {
        Map<String, String> serverCfg = ServiceUtils.getServerConfig();
        if (serverCfg.get("manage_recoveryset_local") != null) {
            if (serverCfg.get("manage_recoveryset_local").trim().equals("0")) {
                ServiceContext.getInstance().setManagementRecoverySetLocally(0);
            } else {
                ServiceContext.getInstance().setManagementRecoverySetLocally(1);
            }
        } else {
            ServiceContext.getInstance().setManagementRecoverySetLocally(1);
        }
        WSJNI.setenv("D2D_MANAGE_RECOVERYSET_LOCAL", "" + ServiceContext.getInstance().getManagementRecoverySetLocally(), 1);
        logger.info("D2D_MANAGE_RECOVERYSET_LOCAL:" + ServiceContext.getInstance().getManagementRecoverySetLocally());
    }
    

    
    /**
     * When /etc/.d2d is absent, Live CD mode is set to false. When it exists, only its first line
     * is read, and the flag is set to true if that line contains Live CD. Otherwise, and on read
     * errors, the flag keeps its earlier value.
     */
    private void checkServerMode(){
        String fileName="/etc/.d2d";
        File file =new File(fileName);
        if(!file.exists()){
            ServiceContext.getInstance().setLiveCD(false);
        }
        else{
            FileReader fr = null;
            BufferedReader br = null;
            try{
                fr = new FileReader(fileName);
                br = new BufferedReader(fr);
                
                String line = br.readLine();
                logger.info("checkServerMode" + line);
                
                if(line != null &&  line.contains("Live CD")){
                    ServiceContext.getInstance().setLiveCD(true);
                }
            } catch (IOException ex) {
              logger.info("checkServerMode ", ex);
            } finally {
                try {
                    if(br != null )
                        br.close();
                    if(fr != null)
                        fr.close();
                } catch (IOException ex) {
                    logger.info("checkServerMode ", ex);
                }
              
            }
            
        }
    }
    
    /**
     * Loads log4j-webservice.properties from the config folder and points the logout appender's
     * file at the log path in ServiceContext. Errors go to standard error through printStackTrace,
     * since Log4j may not be configured yet.
     */
    private void configLog4J(ServletContextEvent sce) {
        InputStream input = null;
        try {
            String log4jFile = ServiceContext.getInstance().getConfigFolder() + File.separator + "log4j-webservice.properties";
            input = new FileInputStream(log4jFile);
            Properties props = new Properties();
            props.load(input);
            props.setProperty("log4j.appender.logout.File", ServiceContext.getInstance()
                    .getLogFilePath());
            PropertyConfigurator.configure(props);
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            }
            catch (IOException e) {
                
            }
        }
    }
    
    /**
     * A registration job is scheduled only when the map has both uploadfrequency and
     * uploadTimeStamp. The timestamp must match yyyy-MM-dd HH:mm:ss.SSS and the frequency must be
     * an integer. Any parse or scheduling failure is logged and startup continues.
     */
    private void scheduleRegistrationJob() {
        try {
            HashMap<String, String> entitlementFreq = new EntitlementRegisterUtility().getEntitlementFrequencies();
            if (entitlementFreq != null && entitlementFreq.containsKey("uploadfrequency") && entitlementFreq.containsKey("uploadTimeStamp")){
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                Date uploadDateTime = format.parse(entitlementFreq.get("uploadTimeStamp").trim());
                int frequency = Integer.parseInt(entitlementFreq.get("uploadfrequency").trim());
                ScheduleService.getInstance().scheduleRegistrationJob(uploadDateTime , frequency);
            }
                    
        } catch (Exception e) {
            logger.error("context initial  registration schedule job error:",e);
        }
    }
    
    
    

}
