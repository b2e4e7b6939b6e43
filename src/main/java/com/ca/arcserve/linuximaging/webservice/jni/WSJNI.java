/*
 * Static native methods whose bodies come from native code through JNI, with no Java logic of
 * their own. Several take a list or holder argument beside an int return, such as
 * getRunningJobStatusList, getRecoveryPointList, connectNode and openSSHConnection. This shape
 * lets results come back through the argument.
 */
package com.ca.arcserve.linuximaging.webservice.jni;

import com.ca.arcserve.linuximaging.webservice.data.D2DServerMgrInfo;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.NodeConnectionInfo;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.jni.model.JFileInfo;
import com.ca.arcserve.linuximaging.webservice.jni.model.JRWLong;

import java.util.ArrayList;
import java.util.List;

public class WSJNI {
	
    public static native int getRunningJobStatusList(ArrayList<JobStatus> jobStatusList);
    
    public static native int getRunningJobStatusListByUUID(ArrayList<JobStatus> jobStatusList, List<String> nodeIds); 
    
    /**
     * Takes a JobScript object and returns a long, whereas submitJob takes a script path and
     * returns an int.
     */
    public static native long AFBackup(JobScript jobScript);
    
    public static native int submitJob(String jobScriptPath);
    
    public static native int executeSystemCmd(String cmd);
    
    public static native int getRecoveryPointList(String rootPath, String decryptionKey, List<RecoveryPoint> recoveryPointList);
    
    public static native String mountSessionLocation(String serverPath, String loginUsername, String loginPassword);
    
    public static native int connectNode(String nodeIp, String loginUsername, String loginPassword, int commandPort,
    		int connectionOptions, D2DServerMgrInfo mgrInfo, NodeConnectionInfo connectionInfo);
    
    public static native int cancelJob(String jobId);
    
    /**
     * Browsing is paged: startIndex and pageSize pick a window of entries, and the list argument
     * is typed for JFileInfo entries.
     */
    public static native int BrowseFileFolderItemEx(long sessionId, String folderPath, int startIndex, int pageSize, ArrayList<JFileInfo> fileList);
    
    public static native String AFGetErrorMsg(int nErrType);
    
    /**
     * Unlike NativeFacade.openSSHConnection, which returns a long handle, this returns an int and
     * takes a JRWLong holder, the only argument able to carry a handle back.
     */
    public static native int openSSHConnection(String hostName, String log_user, String password, JRWLong sshSessionId, int options);
    
    public static native int closeSSHConnection(long sshSessionId);
    
    /**
     * Takes an owner and a mode but no group, unlike NativeFacade.createDir.
     */
    public static native int createDirectory(long sshSessionId, String path, String owner, String mode);
    
// IsJobRunning return true or false (1 or 0)
    public static native int IsJobRunning(String nodeUuid);

    public static native int CheckRecoveryPointPasswd(String destination, String encryptionKey, boolean isCompressionOn);
    
    public static native int removeD2DClientDriver(String hostName, String log_user, String password, int log_port);
    
    public static native String encryptString(String sPlainText);
    public static native String decryptString(String sCipherText);
    
    public static native String capkiDecryptString(String sCipherText);
    public static native String capkiEncryptString(String sPlainText);
    
    public static native int setenv(String key, String value, int overwrite);
    
    /**
     * nControlType lines up with the CONTROL_JOB_TYPE bit values in NativeFacade.
     */
    public static native int controlJob(String sJobId, int nControlType);
}
