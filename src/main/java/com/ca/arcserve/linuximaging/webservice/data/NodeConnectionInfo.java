/*
 * Gathers what is known about a node connection: two integer error codes, the node's uuid and
 * operating system name, its volumes and a D2DServerMgrInfo. The error codes read as 0 when never
 * set, and the volume list is null, not empty, until setVolumes is called, so readers must check
 * for null before iterating.
 */
package com.ca.arcserve.linuximaging.webservice.data;

import java.util.List;

public class NodeConnectionInfo {
	private D2DServerMgrInfo d2dServer;
	private int errCode1;
	private int errCode2;
	private String nodeUUID;
	private String osName;
	private List<VolumeInfo> volumes;

	public D2DServerMgrInfo getD2dServer() {
		return d2dServer;
	}

	public void setD2dServer(D2DServerMgrInfo d2dServer) {
		this.d2dServer = d2dServer;
	}

	public int getErrCode1() {
		return errCode1;
	}

	public void setErrCode1(int errCode1) {
		this.errCode1 = errCode1;
	}

	public int getErrCode2() {
		return errCode2;
	}

	public void setErrCode2(int errCode2) {
		this.errCode2 = errCode2;
	}

	public String getNodeUUID() {
		return nodeUUID;
	}

	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public List<VolumeInfo> getVolumes() {
		return volumes;
	}

	public void setVolumes(List<VolumeInfo> volumes) {
		this.volumes = volumes;
	}
}
