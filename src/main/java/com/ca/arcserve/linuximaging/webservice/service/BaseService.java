/*
 * Base class for the service singletons. It holds shared constants naming scheduler jobs,
 * triggers, groups and job-data keys, plus schedule and session type codes. A NativeFacade in a
 * static field is used by every subclass for native calls and command execution, so
 * setNativeFacade swaps it for all services at once. It also provides helpers that build
 * ServiceException objects from error codes.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcserve.linuximaging.webservice.FlashServiceErrorCode;
import com.ca.arcserve.linuximaging.webservice.jni.NativeFacade;
import com.ca.arcserve.linuximaging.webservice.jni.NativeFacadeImpl;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public class BaseService implements Observer {
	public static final String JOB_GROUP_RESTORE_NAME = "RestoreJobGroup";
	public static final String JOB_NAME_RESTORE = "RestoreJob";
	public static final String JOB_NAME_COPYJOB = "CopyJob";
	
	public static final String JOB_GROUP_BACKUP_NAME = "BackupJobGroup";
	public static final String JOB_NAME_BACKUP_FULL = "FullBackupJob";
	public static final String JOB_NAME_BACKUP_INCREMENTAL = "IncrementalBackupJob";
	public static final String JOB_NAME_BACKUP_RESYNC = "ResyncBackupJob";
	public static final String JOB_NAME_BACKUP_NOW_SUFFIX = "$ONCE";
	public static final String JOB_NAME_NODE_DISCOVERY = "NodeDiscoveryJob";
	public static final String JOB_NAME_PURGE_DB = "PurgeDBJob";
	public static final String JOB_NAME_REGISTRATION = "Registration";
	
	public static final String JOB_GROUP_HEART_BEAT = "HeartBeatJobGroup";
	public static final String JOB_NAME_HEART_BEAT = "HeartBeatJob";
	public static final String HEART_BEAT_TEMPLATE_ID = "HeartBeatTemplateID";
	
	public static final String JOB_GROUP_CATALOG_NAME = "CatalogJobGroup";
	public static final String JOB_NAME_OD_CATALOG = "OnDemandCatalogJob";
	public static final String JOB_NAME_CATALOG = "CatalogJob";

	public static final String JOB_NAME_AR = "AssuredRecoveryJob";
	public static final String JOB_GROUP_AR = "AssuredRecoveryJobGroup";
	
	
	public static final String TRIGGER_GROUP_BACKUP_NAME = "BackupTriggerGroup";
	public static final String TRIGGER_GROUP_BACKUP_NAME_FULL = "FullBackupTriggerGroup";
	public static final String TRIGGER_GROUP_BACKUP_NAME_INCREMENTAL = "IncremantalBackupTriggerGroup";
	public static final String TRIGGER_GROUP_BACKUP_NAME_RESYNC = "ResyncBackupTriggerGroup";
	public static final String TRIGGER_NAME_BACKUP_FULL = "FullBackupTrigger";
	public static final String TRIGGER_NAME_BACKUP_INCREMENTAL = "IncremantalBackupTrigger";
	public static final String TIGGER_NAME_BACKUP_RESYNC = "ResyncBackupTrigger";
	
	public static final String TRIGGER_GROUP_RESTORE_NAME = "RestoreTriggerGroup";
	public static final String TRIGGER_NAME_RESTORE = "RestoreTrigger";
	
	public static final String TRIGGER_NAME_NODE_DISCOVERY = "NodeDiscoveryTrigger";
	public static final String TRIGGER_NAME_PURGE_DB = "PurgeDBTrigger";
	public static final String TRIGGER_NAME_HEART_BEAT = "HeartBeatTrigger";
	
	public static final String TRIGGER_NAME_AR = "AssuredRecoveryTrigger";
	public static final String TRIGGER_GROUP_AR = "AssuredRecoveryTriggerGroup";
	
	public static final String BACKUP_SCHEDULE_CALENDAR_NAME = "BackupCalendar";
	public static final String BACKUP_TRIGGER_NAME = "BackupTrigger";	
	public static final String BACKUP_TYPE = "BackupType";
	public static final String BACKUP_TEMPLATE_ID = "BackupTemplateID";
	public static final String BACKUP_JOB_UUID = "BackupJobUUID";
	public static final String RESTORE_TEMPLATE_ID = "RestoreTemplateID";
	
	public static final String SESSION_TYPE_ID = "SessionType";
	
	public static final int SCHEDULE_TYPE_NOW	= 1;
	public static final int SCHEDULE_TYPE_ONCE	= 2;
	public static final int SCHEDULE_TYPE_MANUALLY = 3;
	public static final int SCHEDULE_TYPE_REPEAT_DAILY	= 4;
	public static final int SCHEDULE_TYPE_REPEAT_WEEKLY	= 5;

	public static final int SESSION_TYPE_COMMON	= 0;
	public static final int SESSION_TYPE_DAILY	= 1;
	public static final int SESSION_TYPE_WEEKLY	= 2;
	public static final int SESSION_TYPE_MONTHLY = 4;
	
	public static final String JOBSCRIPT_SUFFIX = ".js";
	/**
	 * Kept per instance; this class only reads and writes it.
	 */
	protected  boolean edgeFlag = false;
	public static final Logger logger = Logger.getLogger(BaseService.class);
	private static NativeFacade nativeFacade = null;
	
	static {
		// Runs once at class load, so a default facade exists before any service calls
		// getNativeFacade.
		nativeFacade = new NativeFacadeImpl();
	}
	/**
	 * Built once per instance during construction. The no-argument generateInternalErrorAxisFault
	 * returns this same object every time, so its stack trace points to construction, not to where
	 * it is thrown.
	 */
	private ServiceException internalErrorAxisFault = generateAxisFault(FlashServiceErrorCode.Common_ErrorOccursInService);
	public NativeFacade getNativeFacade(){
		return nativeFacade;
	}
	
	public void setNativeFacade( NativeFacade nf){
		nativeFacade = nf;
	}
	/**
	 * Logs the cause, then returns a new exception carrying the generic service error code; the
	 * cause itself is not attached to the returned exception.
	 */
	protected ServiceException generateInternalErrorAxisFault(Throwable e)
	{
		logger.error("native occur exception: ", e);
		return new ServiceException(FlashServiceErrorCode.Common_ErrorOccursInService);
	}
	
	/**
	 * Registered as an Observer but ignores every notification; subclasses override it to react.
	 */
	@Override
	public void update(Observable o, Object arg) {		
	}

	public boolean isEdgeFlag() {
		return edgeFlag;
	}

	public void setEdgeFlag(boolean edgeFlag) {
		this.edgeFlag = edgeFlag;
	}
	
	/**
	 * Wraps the given error code in a new ServiceException without logging.
	 */
	protected ServiceException generateAxisFault(String errorCode)
	{
		return new ServiceException(errorCode);
	}
	
	protected ServiceException generateInternalErrorAxisFault()
	{
		return internalErrorAxisFault;
	}
}
