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

	public String getAgentNodeName() {
		return agentNodeName;
	}

	public void setAgentNodeName(String agentNodeName) {
		this.agentNodeName = agentNodeName;
	}

	public long getCompressLevel() {
		return compressLevel;
	}

	public void setCompressLevel(long compressLevel) {
		this.compressLevel = compressLevel;
	}

	public String getCurrentProcessDiskName() {
		return currentProcessDiskName;
	}

	public void setCurrentProcessDiskName(String currentProcessDiskName) {
		this.currentProcessDiskName = currentProcessDiskName;
	}

	public String getD2dServerName() {
		return d2dServerName;
	}

	public void setD2dServerName(String d2dServerName) {
		this.d2dServerName = d2dServerName;
	}

	public String getD2dUuid() {
		return d2dUuid;
	}

	public void setD2dUuid(String d2dUuid) {
		this.d2dUuid = d2dUuid;
	}

	public String getDataStoreUUID() {
		return dataStoreUUID;
	}

	public void setDataStoreUUID(String dataStoreUUID) {
		this.dataStoreUUID = dataStoreUUID;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public boolean isEnableDedupe() {
		return enableDedupe;
	}

	public void setEnableDedupe(boolean enableDedupe) {
		this.enableDedupe = enableDedupe;
	}

	public long getEncInfoStatus() {
		return encInfoStatus;
	}

	public void setEncInfoStatus(long encInfoStatus) {
		this.encInfoStatus = encInfoStatus;
	}

	public long getEstimateBytesJob() {
		return estimateBytesJob;
	}

	public void setEstimateBytesJob(long estimateBytesJob) {
		this.estimateBytesJob = estimateBytesJob;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public long getJobId() {
		return jobId;
	}

	public void setJobId(long jobId) {
		this.jobId = jobId;
	}

	public long getJobMethod() {
		return jobMethod;
	}

	public void setJobMethod(long jobMethod) {
		this.jobMethod = jobMethod;
	}

	public int getJobPhase() {
		return jobPhase;
	}

	public void setJobPhase(int jobPhase) {
		this.jobPhase = jobPhase;
	}

	public long getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(long jobStatus) {
		this.jobStatus = jobStatus;
	}

	public int getJobType() {
		return jobType;
	}

	public void setJobType(int jobType) {
		this.jobType = jobType;
	}

	public String getJobUUID() {
		return jobUUID;
	}

	public void setJobUUID(String jobUUID) {
		this.jobUUID = jobUUID;
	}

	public boolean isLinuxNode() {
		return linuxNode;
	}

	public void setLinuxNode(boolean linuxNode) {
		this.linuxNode = linuxNode;
	}

	public String getPlanUUID() {
		return planUUID;
	}

	public void setPlanUUID(String planUUID) {
		this.planUUID = planUUID;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getRpsPolicyUUID() {
		return rpsPolicyUUID;
	}

	public void setRpsPolicyUUID(String rpsPolicyUUID) {
		this.rpsPolicyUUID = rpsPolicyUUID;
	}

	public boolean isRunningOnRPS() {
		return runningOnRPS;
	}

	public void setRunningOnRPS(boolean runningOnRPS) {
		this.runningOnRPS = runningOnRPS;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getTotalSizeRead() {
		return totalSizeRead;
	}

	public void setTotalSizeRead(long totalSizeRead) {
		this.totalSizeRead = totalSizeRead;
	}

	public long getTotalSizeWritten() {
		return totalSizeWritten;
	}

	public void setTotalSizeWritten(long totalSizeWritten) {
		this.totalSizeWritten = totalSizeWritten;
	}

	public long getTransferBytesJob() {
		return transferBytesJob;
	}

	public void setTransferBytesJob(long transferBytesJob) {
		this.transferBytesJob = transferBytesJob;
	}

	public long getUniqueData() {
		return uniqueData;
	}

	public void setUniqueData(long uniqueData) {
		this.uniqueData = uniqueData;
	}

	public long getnReadSpeed() {
		return nReadSpeed;
	}

	public void setnReadSpeed(long nReadSpeed) {
		this.nReadSpeed = nReadSpeed;
	}

	public long getnWriteSpeed() {
		return nWriteSpeed;
	}

	public void setnWriteSpeed(long nWriteSpeed) {
		this.nWriteSpeed = nWriteSpeed;
	}
}
