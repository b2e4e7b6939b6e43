// Stands in for the recovery point server's data: a Linux job's monitor reported to it.
package com.ca.arcflash.rps.webservice.job;

import com.ca.arcflash.webservice.data.FlashJobMonitor;

public class LinuxJobMonitor extends FlashJobMonitor {
	private String agentNodeName;
	private long compressLevel;
	private String currentProcessDiskName;
	private String d2dServerName;
	private String d2dUuid;
	private String dataStoreUUID;
	private long elapsedTime;
	private boolean enableDedupe;
	private long encInfoStatus;
	private long estimateBytesJob;
	private boolean finished;
	private long jobId;
	private long jobMethod;
	private int jobPhase;
	private long jobStatus;
	private int jobType;
	private String jobUUID;
	private boolean linuxNode;
	private String planUUID;
	private int progress;
	private String rpsPolicyUUID;
	private boolean runningOnRPS;
	private long startTime;
	private long totalSizeRead;
	private long totalSizeWritten;
	private long transferBytesJob;
	private long uniqueData;
	private long nReadSpeed;
	private long nWriteSpeed;

	public void setAgentNodeName(String agentNodeName) {
		this.agentNodeName = agentNodeName;
	}

	public void setCompressLevel(long compressLevel) {
		this.compressLevel = compressLevel;
	}

	public void setCurrentProcessDiskName(String currentProcessDiskName) {
		this.currentProcessDiskName = currentProcessDiskName;
	}

	public void setD2dServerName(String d2dServerName) {
		this.d2dServerName = d2dServerName;
	}

	public void setD2dUuid(String d2dUuid) {
		this.d2dUuid = d2dUuid;
	}

	public void setDataStoreUUID(String dataStoreUUID) {
		this.dataStoreUUID = dataStoreUUID;
	}

	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public void setEnableDedupe(boolean enableDedupe) {
		this.enableDedupe = enableDedupe;
	}

	public void setEncInfoStatus(long encInfoStatus) {
		this.encInfoStatus = encInfoStatus;
	}

	public void setEstimateBytesJob(long estimateBytesJob) {
		this.estimateBytesJob = estimateBytesJob;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public void setJobId(long jobId) {
		this.jobId = jobId;
	}

	public void setJobMethod(long jobMethod) {
		this.jobMethod = jobMethod;
	}

	public void setJobPhase(int jobPhase) {
		this.jobPhase = jobPhase;
	}

	public void setJobStatus(long jobStatus) {
		this.jobStatus = jobStatus;
	}

	public void setJobType(int jobType) {
		this.jobType = jobType;
	}

	public void setJobUUID(String jobUUID) {
		this.jobUUID = jobUUID;
	}

	public void setLinuxNode(boolean linuxNode) {
		this.linuxNode = linuxNode;
	}

	public void setPlanUUID(String planUUID) {
		this.planUUID = planUUID;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setRpsPolicyUUID(String rpsPolicyUUID) {
		this.rpsPolicyUUID = rpsPolicyUUID;
	}

	public void setRunningOnRPS(boolean runningOnRPS) {
		this.runningOnRPS = runningOnRPS;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setTotalSizeRead(long totalSizeRead) {
		this.totalSizeRead = totalSizeRead;
	}

	public void setTotalSizeWritten(long totalSizeWritten) {
		this.totalSizeWritten = totalSizeWritten;
	}

	public void setTransferBytesJob(long transferBytesJob) {
		this.transferBytesJob = transferBytesJob;
	}

	public void setUniqueData(long uniqueData) {
		this.uniqueData = uniqueData;
	}

	public void setnReadSpeed(long nReadSpeed) {
		this.nReadSpeed = nReadSpeed;
	}

	public void setnWriteSpeed(long nWriteSpeed) {
		this.nWriteSpeed = nWriteSpeed;
	}
}
