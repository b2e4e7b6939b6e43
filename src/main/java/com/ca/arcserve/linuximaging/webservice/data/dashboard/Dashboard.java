/*
 * Gathers the dashboard's parts into one holder: an array of backup storages, job and node
 * summaries, resource usage and server information. Each part is set and read on its own, and
 * nothing here checks or copies it. The array and objects are kept as given, so later changes to
 * them show through the getters, and a part that is never set stays null.
 */
package com.ca.arcserve.linuximaging.webservice.data.dashboard;

import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;

public class Dashboard {
	private BackupLocationInfo[] backupStorages;
	private JobSummary jobSummary;
	/**
	 * Typed TargetSummary although its field, getter and setter are named for nodes.
	 */
	private TargetSummary nodeSummary;
	private ResourceUsage resourceUsage;
	private D2DServerInfo serverInformation;

	public BackupLocationInfo[] getBackupStorages() {
		return backupStorages;
	}

	public void setBackupStorages(BackupLocationInfo[] backupStorages) {
		this.backupStorages = backupStorages;
	}

	public JobSummary getJobSummary() {
		return jobSummary;
	}

	public void setJobSummary(JobSummary jobSummary) {
		this.jobSummary = jobSummary;
	}

	public TargetSummary getNodeSummary() {
		return nodeSummary;
	}

	public void setNodeSummary(TargetSummary nodeSummary) {
		this.nodeSummary = nodeSummary;
	}

	public ResourceUsage getResourceUsage() {
		return resourceUsage;
	}

	public void setResourceUsage(ResourceUsage resourceUsage) {
		this.resourceUsage = resourceUsage;
	}

	public D2DServerInfo getServerInformation() {
		return serverInformation;
	}

	public void setServerInformation(D2DServerInfo serverInformation) {
		this.serverInformation = serverInformation;
	}
}
