// Stands in for the recovery point server's web service for agents; RPSService4D2DImpl stands in for the server.
package com.ca.arcflash.rps.webservice.endpoint;

import com.ca.arcflash.listener.service.event.JobEvent;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.job.LinuxBackupJobArg;
import com.ca.arcflash.rps.webservice.job.LinuxBaseJobArg;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.job.rps.ArRroxyRegArg;
import com.ca.arcflash.webservice.data.restore.BackupD2D;
import java.util.List;

public interface IRPSService4D2D {

	long RegisterD2DListToPolicy(List<RegisterNodeInfo> nodeList, String policyUUID);

	long UnRegisterD2DListFromRPS(List<RegisterNodeInfo> nodeList);

	boolean addArProxyToRPS(RegisterNodeInfo proxy, ArRroxyRegArg arg);

	void generateBackupInfoDB(String path, String user, String password);

	DataStoreSettingInfo[] getDataStoreInstance(String uuid);

	DataStoreStatusListElem[] getDataStoreStatus(String uuid);

	RpsPolicy4D2D getRPSPolicy4D2D(String policyUUID, boolean withPassword);

	List<BackupD2D> getRegistedNode4AssuredRecovery(String dataStoreUUID);

	int handleJobEvent(JobEvent event);

	long rpsSubmitLinuxBackupJob(List<LinuxBackupJobArg> jobList);

	long rpsSubmitLinuxBaseJob(LinuxBaseJobArg job);

	String validateUser(String user, String password, String domain);

	int validateUserByUUID(String uuid);
}
