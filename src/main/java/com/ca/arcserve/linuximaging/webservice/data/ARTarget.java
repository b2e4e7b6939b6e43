/*
 * Holds, for one target of a task, the task and node UUID strings, a machine name and path, a
 * recovery point, server details and a VM name prefix; ARTaskScript keeps a list of these. Every
 * setter stores the reference it is given, so the RecoveryPoint and ServerInfo objects are shared
 * with the caller, and each field is null until set.
 */
package com.ca.arcserve.linuximaging.webservice.data;


public class ARTarget {
	private String arTaskUUID;
	private String machine;
	private String machinePath;
	private String nodeUUID;
	private RecoveryPoint recoveryPoint;
	private ServerInfo serverInfo;
	private String vmNamePrefix;

	public String getArTaskUUID() {
		return arTaskUUID;
	}

	public void setArTaskUUID(String arTaskUUID) {
		this.arTaskUUID = arTaskUUID;
	}

	public String getMachine() {
		return machine;
	}

	public void setMachine(String machine) {
		this.machine = machine;
	}

	public String getMachinePath() {
		return machinePath;
	}

	public void setMachinePath(String machinePath) {
		this.machinePath = machinePath;
	}

	public String getNodeUUID() {
		return nodeUUID;
	}

	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}

	public RecoveryPoint getRecoveryPoint() {
		return recoveryPoint;
	}

	public void setRecoveryPoint(RecoveryPoint recoveryPoint) {
		this.recoveryPoint = recoveryPoint;
	}

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	public String getVmNamePrefix() {
		return vmNamePrefix;
	}

	public void setVmNamePrefix(String vmNamePrefix) {
		this.vmNamePrefix = vmNamePrefix;
	}
}
