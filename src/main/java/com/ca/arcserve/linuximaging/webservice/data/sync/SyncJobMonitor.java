/*
 * Snapshot of one job's state for the list passed to IEdgeService4LinuxD2D.synchronizeJobMonitor.
 * It holds the job, node and plan identity, phase and progress, data and throughput counters, the
 * data store and server info, and details of the server reporting it. Every member is a plain
 * getter or setter with no checks. Consistency between fields, such as progress against processed
 * data, therefore rests on whoever fills it. JAX-WS maps the accessor pairs to XML, so renaming
 * one changes the message.
 */
package com.ca.arcserve.linuximaging.webservice.data.sync;

import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.backup.DataStoreInfo;
import java.util.List;

public class SyncJobMonitor {
	private long compression;
	/**
	 * Held by reference and left null unless set.
	 */
	private DataStoreInfo dataStore;
	private long elapsedTime;
	private long encryption;
	private long executeTime;
	private long jobID;
	private long jobMethod;
	private int jobPhase;
	private int jobType;
	private String jobUUID;
	private String nodeName;
	private String nodeUUID;
	private String planUUID;
	private long processedData;
	/**
	 * An int with no range check; nothing here bounds it.
	 */
	private int progress;
	/**
	 * The same ServerInfo type as SyncData's backupServer, stored by reference and null unless
	 * set.
	 */
	private ServerInfo rpsInfo;
	private String rpsPolicyUUID;
	private long status;
	/**
	 * Both throughputs and the size counters are independent longs the caller sets; no rate is
	 * computed from elapsedTime or the sizes here.
	 */
	private long throughput;
	private long totalSizeRead;
	private long totalSizeWritten;
	private long totalUniqueData;
	private String volume;
	private long writeThroughput;
	/**
	 * The is-prefixed getters of these primitive booleans follow the JavaBeans rule by which JAXB
	 * finds them as properties; unset they read false.
	 */
	private boolean backupToRps;
	private boolean dedupeEnabled;
	private long finishTime;
	/**
	 * Stored and returned by reference, not copied, so changes to the list after setLinuxD2DIp
	 * show in the sent message.
	 */
	private List<String> linuxD2DIp;
	private String linuxD2DName;
	/**
	 * The property name comes from getLinuxD2Duuid, with a lowercase uuid unlike nodeUUID and
	 * jobUUID; renaming the accessor would change the XML element name.
	 */
	private String linuxD2Duuid;
	private boolean startInstantVMFinished;
	/**
	 * A primitive long, so unset it reads 0 rather than null; a 0 cannot be told apart from an
	 * explicit 0.
	 */
	private long stopInstantVMJobId;
	private long writeData;

	public long getCompression() {
		return compression;
	}

	public void setCompression(long compression) {
		this.compression = compression;
	}

	public DataStoreInfo getDataStore() {
		return dataStore;
	}

	public void setDataStore(DataStoreInfo dataStore) {
		this.dataStore = dataStore;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public long getEncryption() {
		return encryption;
	}

	public void setEncryption(long encryption) {
		this.encryption = encryption;
	}

	public long getExecuteTime() {
		return executeTime;
	}

	public void setExecuteTime(long executeTime) {
		this.executeTime = executeTime;
	}

	public long getJobID() {
		return jobID;
	}

	public void setJobID(long jobID) {
		this.jobID = jobID;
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

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeUUID() {
		return nodeUUID;
	}

	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}

	public String getPlanUUID() {
		return planUUID;
	}

	public void setPlanUUID(String planUUID) {
		this.planUUID = planUUID;
	}

	public long getProcessedData() {
		return processedData;
	}

	public void setProcessedData(long processedData) {
		this.processedData = processedData;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public ServerInfo getRpsInfo() {
		return rpsInfo;
	}

	public void setRpsInfo(ServerInfo rpsInfo) {
		this.rpsInfo = rpsInfo;
	}

	public String getRpsPolicyUUID() {
		return rpsPolicyUUID;
	}

	public void setRpsPolicyUUID(String rpsPolicyUUID) {
		this.rpsPolicyUUID = rpsPolicyUUID;
	}

	public long getStatus() {
		return status;
	}

	public void setStatus(long status) {
		this.status = status;
	}

	public long getThroughput() {
		return throughput;
	}

	public void setThroughput(long throughput) {
		this.throughput = throughput;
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

	public long getTotalUniqueData() {
		return totalUniqueData;
	}

	public void setTotalUniqueData(long totalUniqueData) {
		this.totalUniqueData = totalUniqueData;
	}

	public String getVolume() {
		return volume;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}

	public long getWriteThroughput() {
		return writeThroughput;
	}

	public void setWriteThroughput(long writeThroughput) {
		this.writeThroughput = writeThroughput;
	}

	public boolean isBackupToRps() {
		return backupToRps;
	}

	public void setBackupToRps(boolean backupToRps) {
		this.backupToRps = backupToRps;
	}

	public boolean isDedupeEnabled() {
		return dedupeEnabled;
	}

	public void setDedupeEnabled(boolean dedupeEnabled) {
		this.dedupeEnabled = dedupeEnabled;
	}

	public long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(long finishTime) {
		this.finishTime = finishTime;
	}

	public List<String> getLinuxD2DIp() {
		return linuxD2DIp;
	}

	public void setLinuxD2DIp(List<String> linuxD2DIp) {
		this.linuxD2DIp = linuxD2DIp;
	}

	public String getLinuxD2DName() {
		return linuxD2DName;
	}

	public void setLinuxD2DName(String linuxD2DName) {
		this.linuxD2DName = linuxD2DName;
	}

	public String getLinuxD2Duuid() {
		return linuxD2Duuid;
	}

	public void setLinuxD2Duuid(String linuxD2Duuid) {
		this.linuxD2Duuid = linuxD2Duuid;
	}

	public boolean isStartInstantVMFinished() {
		return startInstantVMFinished;
	}

	public void setStartInstantVMFinished(boolean startInstantVMFinished) {
		this.startInstantVMFinished = startInstantVMFinished;
	}

	public long getStopInstantVMJobId() {
		return stopInstantVMJobId;
	}

	public void setStopInstantVMJobId(long stopInstantVMJobId) {
		this.stopInstantVMJobId = stopInstantVMJobId;
	}

	public long getWriteData() {
		return writeData;
	}

	/**
	 * Last of the plain accessors; like the rest it stores the value unchanged.
	 */
	public void setWriteData(long writeData) {
		this.writeData = writeData;
	}
}
