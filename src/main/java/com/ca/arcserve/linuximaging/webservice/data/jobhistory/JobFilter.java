/*
 * Carries job history query criteria: a start and end Date, the job id, name, result and type, the
 * node name and the session location. Dates and strings start null and ints start at 0, with no -1
 * marker of the kind LogFilter uses for its job id.
 */
package com.ca.arcserve.linuximaging.webservice.data.jobhistory;

import java.util.Date;

public class JobFilter {
	/**
	 * The Date objects are stored and returned by reference, so changing one after setting it
	 * changes the filter.
	 */
	private Date end;
	private int jobId;
	private String jobName;
	private int jobResult;
	private int jobType;
	private String nodeName;
	private String sessionLocation;
	private Date start;

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public int getJobId() {
		return jobId;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public int getJobResult() {
		return jobResult;
	}

	public void setJobResult(int jobResult) {
		this.jobResult = jobResult;
	}

	public int getJobType() {
		return jobType;
	}

	public void setJobType(int jobType) {
		this.jobType = jobType;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getSessionLocation() {
		return sessionLocation;
	}

	public void setSessionLocation(String sessionLocation) {
		this.sessionLocation = sessionLocation;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}
}
