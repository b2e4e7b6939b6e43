// Stands in for the management console's service for the Linux backup servers it manages
// (IEdgeService4LinuxD2D). The console is not rebuilt: this endpoint keeps the activity log, job
// history and job monitors the servers send it and answers from its own uuid and login, given when
// it is made; it takes their data and jobs without keeping them, has no plan paused and holds no
// licence to grant. publish(port) serves it on 127.0.0.1 at the path the servers' code builds; main
// starts it on its own and prints the job history it is sent.
package com.ca.arcserve.edge;

import com.ca.arcserve.linuximaging.webservice.data.ExportJobResult;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.license.LicenseResult;
import com.ca.arcserve.linuximaging.webservice.data.license.LicensedMachine;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncActivityLog;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncData;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncDataResult;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncJobHistory;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncJobMonitor;
import com.ca.arcserve.linuximaging.webservice.edge.IEdgeService4LinuxD2D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

@WebService(endpointInterface = "com.ca.arcserve.linuximaging.webservice.edge.IEdgeService4LinuxD2D",
		targetNamespace = "http://edge.webservice.linuximaging.arcserve.ca.com/")
public class EdgeService4LinuxD2DImpl implements IEdgeService4LinuxD2D {
	/** Where the servers look for this service (ServiceUtils.getUDPServerWSDL). */
	public static final String PATH = "/gateway/services/EdgeService4LinuxD2DImpl";

	private final String uuid;
	private final String user;
	private final String password;
	private final List<SyncActivityLog> activityLogs = new CopyOnWriteArrayList<SyncActivityLog>();
	private final List<SyncJobHistory> jobHistories = new CopyOnWriteArrayList<SyncJobHistory>();
	private volatile List<SyncJobMonitor> jobMonitors = Collections.emptyList();
	private Endpoint endpoint;

	public EdgeService4LinuxD2DImpl(String uuid, String user, String password) {
		this.uuid = uuid;
		this.user = user;
		this.password = password;
	}

	/** Serves this console at http://127.0.0.1:port/gateway/...; returns the address of its WSDL. */
	public synchronized String publish(int port) {
		String address = "http://127.0.0.1:" + port + PATH;
		endpoint = Endpoint.publish(address, this);
		return address + "?wsdl";
	}

	public synchronized void stop() {
		if (endpoint != null) {
			endpoint.stop();
		}
	}

	/** Serves a console of the uuid, user and password on the port until stopped; prints its WSDL address. */
	public static void main(String[] args) {
		System.out.println(new EdgeService4LinuxD2DImpl(args[0], args[1], args[2]).publish(Integer.parseInt(args[3])));
	}

	/** A server is known by the uuid it holds for this console. */
	public int validateLinuxD2DByUUID(String serverUUID) {
		return uuid.equals(serverUUID) ? 0 : 1;
	}

	public String validateLinuxD2DByUser(String username, String pwd) {
		return user.equals(username) && password.equals(pwd) ? uuid : null;
	}

	public SyncDataResult synchronizeData(SyncData syncData) {
		return new SyncDataResult();
	}

	public int synchronizeActivityLog(List<SyncActivityLog> logs) {
		activityLogs.addAll(logs);
		return 0;
	}

	public int synchronizeJobHistory(List<SyncJobHistory> histories) {
		for (SyncJobHistory history : histories) {
			System.out.println("job history: job " + history.getJobId() + " on " + history.getTargetHost() + ", status " + history.getJobStatus());
		}
		jobHistories.addAll(histories);
		return 0;
	}

	public int synchronizeJobMonitor(List<SyncJobMonitor> monitors) {
		jobMonitors = new ArrayList<SyncJobMonitor>(monitors);
		return 0;
	}

	public int getPlanStatus(int planId, String planUUID, String nodeName) {
		return 0;
	}

	public int checkPolicyStatusWithPlanTaskUUID(String proxyUUID, String nodeUUID, String planUUID, String planGlobalUUID,
			String taskUUID) {
		return 0;
	}

	public void redeployFailedLinuxPlan(int planId, List<String> nodeNames) {
	}

	public ExportJobResult importLinuxJobs(String serverName, List<BackupConfiguration> jobs) {
		ExportJobResult result = new ExportJobResult();
		result.setTotalCount(jobs.size());
		return result;
	}

	/** The console has no licence to give. */
	public LicenseResult checkCentralLicense(String authKey, LicensedMachine node) {
		return new LicenseResult(LicenseResult.LicenseComponent.Full_Install, LicenseResult.LicenseStatus.TERMINATE);
	}

	public List<SyncActivityLog> getActivityLogs() {
		return activityLogs;
	}

	public List<SyncJobHistory> getJobHistories() {
		return jobHistories;
	}

	public List<SyncJobMonitor> getJobMonitors() {
		return jobMonitors;
	}
}
