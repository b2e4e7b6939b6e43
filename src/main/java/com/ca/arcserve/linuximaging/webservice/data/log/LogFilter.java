/*
 * Carries activity log query criteria: a start and end Date, the job id and name, the node name
 * and a Severity. Severity.All and ErrorAndWarning both carry the value 0, so telling the default
 * apart from ErrorAndWarning takes comparing the enum constants, not getValue().
 */
package com.ca.arcserve.linuximaging.webservice.data.log;

import java.util.Date;

public class LogFilter {
	private Date end;
	// left out of a request: every job and severity
	private int jobId = -1;
	private String jobName;
	private String nodeName;
	private Severity severity = Severity.All;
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

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public Severity getSeverity() {
		return severity;
	}

	public void setSeverity(Severity severity) {
		this.severity = severity;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}
}
