// Stands in for the recovery point server's data: a Linux backup job submitted to it.
package com.ca.arcflash.rps.webservice.job;

import java.util.List;

public class LinuxBackupJobArg {
	private int advanceSessionType;
	private String d2dLoginUUID;
	private String d2dServerName;
	private String d2dServerUUID;
	private String dataStoreName;
	private String dataStoreUUID;
	private List<String> ipList;
	private String jobName;
	private int jobType;
	private String jobuuid;
	private String localD2DName;
	private int localD2DPort;
	private String localD2DProtocol;
	private String policyUUID;

	public int getAdvanceSessionType() {
		return advanceSessionType;
	}

	public void setAdvanceSessionType(int advanceSessionType) {
		this.advanceSessionType = advanceSessionType;
	}

	public void setD2dLoginUUID(String d2dLoginUUID) {
		this.d2dLoginUUID = d2dLoginUUID;
	}

	public void setD2dServerName(String d2dServerName) {
		this.d2dServerName = d2dServerName;
	}

	public void setD2dServerUUID(String d2dServerUUID) {
		this.d2dServerUUID = d2dServerUUID;
	}

	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}

	public void setDataStoreUUID(String dataStoreUUID) {
		this.dataStoreUUID = dataStoreUUID;
	}

	public void setIpList(List<String> ipList) {
		this.ipList = ipList;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public void setJobType(int jobType) {
		this.jobType = jobType;
	}

	public String getJobuuid() {
		return jobuuid;
	}

	public void setJobuuid(String jobuuid) {
		this.jobuuid = jobuuid;
	}

	public void setLocalD2DName(String localD2DName) {
		this.localD2DName = localD2DName;
	}

	public void setLocalD2DPort(int localD2DPort) {
		this.localD2DPort = localD2DPort;
	}

	public void setLocalD2DProtocol(String localD2DProtocol) {
		this.localD2DProtocol = localD2DProtocol;
	}

	public void setPolicyUUID(String policyUUID) {
		this.policyUUID = policyUUID;
	}
}
