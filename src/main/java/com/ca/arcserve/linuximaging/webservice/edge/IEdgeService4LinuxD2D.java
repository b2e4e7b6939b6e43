package com.ca.arcserve.linuximaging.webservice.edge;

import com.ca.arcserve.linuximaging.webservice.ICentralLicenseService;
import com.ca.arcserve.linuximaging.webservice.data.ExportJobResult;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncActivityLog;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncData;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncDataResult;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncJobHistory;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncJobMonitor;
import java.util.List;

import javax.jws.WebService;

/**
 * The management console's SOAP service for the backup servers it manages: validation of this
 * server, data, job history, activity log and job monitor sync, plan status and the central
 * licence check. Clients come from EdgeWebServiceFactory.
 */
@WebService(targetNamespace = "http://edge.webservice.linuximaging.arcserve.ca.com/")
public interface IEdgeService4LinuxD2D extends ICentralLicenseService {

	int validateLinuxD2DByUUID(String serverUUID);

	String validateLinuxD2DByUser(String username, String password);

	SyncDataResult synchronizeData(SyncData data);

	int synchronizeActivityLog(List<SyncActivityLog> logs);

	int synchronizeJobHistory(List<SyncJobHistory> histories);

	int synchronizeJobMonitor(List<SyncJobMonitor> monitors);

	int getPlanStatus(int planId, String planUUID, String nodeName);

	int checkPolicyStatusWithPlanTaskUUID(String proxyUUID, String nodeUUID, String planUUID, String planGlobalUUID,
			String taskUUID);

	void redeployFailedLinuxPlan(int planId, List<String> nodeNames);

	ExportJobResult importLinuxJobs(String serverName, List<BackupConfiguration> jobs);
}
