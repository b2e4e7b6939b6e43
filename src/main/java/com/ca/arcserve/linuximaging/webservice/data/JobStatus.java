/*
 * Extends a job script with the counters a run reports, such as status, phase, progress, times and
 * data sizes. A status is first built from its JobScript, which copies every script field and
 * leaves the counters at Java's defaults. Later reports of the same job are merged in with
 * updateStatus, which overwrites the counters but keeps the script settings. Equality is inherited
 * and rests on uuid, so the copied uuid is what ties a status to its script and to newer reports.
 */
package com.ca.arcserve.linuximaging.webservice.data;

import javax.xml.bind.annotation.XmlTransient;

public class JobStatus extends JobScript {
	private long elapsedTime;
	private long executeTime;
	private long finishTime;
	private long jobID;
	private int jobPhase;
	private int lastResult;
	private long processedData;
	private int progress;
	private int status;
	private long throughput;
	private long totalSizeRead;
	private long totalSizeWritten;
	private long totalUniqueData;
	private String volume;
	private long writeData;
	private long writeThroughput;
	private boolean backupToRps;
	private boolean dedupeEnabled;

	/** Status of a job whose run is over (finished one-time job, finished index job). */
	public static final int STATUS_FINISHED = 100;
	/** Phase a running instant VM job reports once its virtual machine is up and ready to use. */
	public static final int PHASE_INSTANT_VM_READY = 66;

	/**
	 * Declared because adding the copying constructor removes Java's implicit no-argument one, and
	 * both plain new JobStatus() and reflection-based marshalling such as JAXB need a public
	 * no-argument constructor.
	 */
	public JobStatus() {
	}

	/**
	 * The status of a run of the given script: every job script field is copied, the run
	 * counters start at zero.
	 */
	public JobStatus(JobScript script) {
		// There is one setter call per JobScript field, so a field added to JobScript stays at its
		// default in every status until a line is added here. Object fields such as
		// backupLocationInfo and startTime are shared with the script, not copied. A null script
		// throws NullPointerException on this first call.
		setBackupLocation(script.getBackupLocation());
		setBackupLocationInfo(script.getBackupLocationInfo());
		setCleanIncompleteSession(script.getCleanIncompleteSession());
		setCompressLevel(script.getCompressLevel());
		setEncryptAlgoName(script.getEncryptAlgoName());
		setEncryptPasswd(script.getEncryptPasswd());
		setId(script.getId());
		setJobMethod(script.getJobMethod());
		setJobName(script.getJobName());
		setJobType(script.getJobType());
		setLogFile(script.getLogFile());
		setLogLevel(script.getLogLevel());
		setPlanUUID(script.getPlanUUID());
		setPriority(script.getPriority());
		setStartTime(script.getStartTime());
		setTargetServer(script.getTargetServer());
		setTargetServerPwd(script.getTargetServerPwd());
		setTargetServerUser(script.getTargetServerUser());
		setTaskUUID(script.getTaskUUID());
		setTemplateID(script.getTemplateID());
		setUuid(script.getUuid());
		setVolumesFilter(script.getVolumesFilter());
		setExclude(script.isExclude());
		setRepeat(script.isRepeat());
		setTemplate(script.isTemplate());
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public long getExecuteTime() {
		return executeTime;
	}

	public void setExecuteTime(long executeTime) {
		this.executeTime = executeTime;
	}

	public long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(long finishTime) {
		this.finishTime = finishTime;
	}

	public long getJobID() {
		return jobID;
	}

	public void setJobID(long jobID) {
		this.jobID = jobID;
	}

	public int getJobPhase() {
		return jobPhase;
	}

	public void setJobPhase(int jobPhase) {
		this.jobPhase = jobPhase;
	}

	public int getLastResult() {
		return lastResult;
	}

	public void setLastResult(int lastResult) {
		this.lastResult = lastResult;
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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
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

	public long getWriteData() {
		return writeData;
	}

	public void setWriteData(long writeData) {
		this.writeData = writeData;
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

	/**
	 * Derived from the status, so it is no bound property.
	 */
	@XmlTransient
	public boolean isJobComplete() {
		// A job counts as complete only when status equals STATUS_FINISHED exactly. Any other
		// value, including the default 0 of a fresh status, reads as not complete.
		return status == STATUS_FINISHED;
	}

	/**
	 * Static and given a phase value rather than reading this object's jobPhase, so callers can
	 * test a phase from any source, e.g. isReadyToUse(status.getJobPhase()).
	 */
	public static boolean isReadyToUse(int jobPhase) {
		return jobPhase == PHASE_INSTANT_VM_READY;
	}

	/**
	 * Takes over the progress of a newer report of the same job and the node it names; the other
	 * script fields stay.
	 */
	public void updateStatus(JobStatus newer) {
		// targetServer is the one script field taken over, through its setter. uuid and the other
		// settings keep this object's values, so equality and hash stay unchanged while the object
		// sits in a collection. A null newer throws NullPointerException here, before any counter
		// changes.
		setTargetServer(newer.getTargetServer());
		// Fields of the other instance are read directly, which Java allows within the same class.
		// backupToRps and dedupeEnabled are not copied and keep their current values.
		jobID = newer.jobID;
		status = newer.status;
		jobPhase = newer.jobPhase;
		lastResult = newer.lastResult;
		progress = newer.progress;
		executeTime = newer.executeTime;
		elapsedTime = newer.elapsedTime;
		finishTime = newer.finishTime;
		processedData = newer.processedData;
		throughput = newer.throughput;
		writeData = newer.writeData;
		writeThroughput = newer.writeThroughput;
		totalSizeRead = newer.totalSizeRead;
		totalSizeWritten = newer.totalSizeWritten;
		totalUniqueData = newer.totalUniqueData;
		volume = newer.volume;
	}
}
