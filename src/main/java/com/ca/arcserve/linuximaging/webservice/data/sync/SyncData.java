/*
 * Bundles what IEdgeService4LinuxD2D.synchronizeData sends the console in one call: this server's
 * info, its backup configurations, its target machines and its version info. The console answers
 * with a SyncDataResult. The class only stores and returns values, with no checks.
 */
package com.ca.arcserve.linuximaging.webservice.data.sync;

import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.VersionInfo;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import java.util.List;

public class SyncData {
	private ServerInfo backupServer;
	private List<BackupConfiguration> jobList;
	private List<TargetMachineInfo> nodeList;
	private VersionInfo versionInfo;

	public ServerInfo getBackupServer() {
		return backupServer;
	}

	public void setBackupServer(ServerInfo backupServer) {
		this.backupServer = backupServer;
	}

	public List<BackupConfiguration> getJobList() {
		return jobList;
	}

	/**
	 * The list is kept as given, not copied, so later changes by the caller show in what is sent;
	 * a null list stays null.
	 */
	public void setJobList(List<BackupConfiguration> jobList) {
		this.jobList = jobList;
	}

	public List<TargetMachineInfo> getNodeList() {
		return nodeList;
	}

	public void setNodeList(List<TargetMachineInfo> nodeList) {
		this.nodeList = nodeList;
	}

	public VersionInfo getVersionInfo() {
		return versionInfo;
	}

	public void setVersionInfo(VersionInfo versionInfo) {
		this.versionInfo = versionInfo;
	}
}
