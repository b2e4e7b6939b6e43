/*
 * JAXB-bound record of one missed periodic backup. BackupTemplateJob.makeupPeriodJob fills it when
 * a submit collides with a running job, and it is kept in BackupService.missJobContextMap under
 * the job UUID.
 */
package com.ca.arcserve.linuximaging.webservice.scheduler;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ConfilctData {
	@XmlElement
	private int sessionType;
	
	@XmlElement
	private String templateID;
	
	@XmlElement
	private String jobUUID;
	
	@XmlElement
	private int jobType;
	
	/**
	 * Scheduled fire time in epoch milliseconds from Date.getTime; a later firing must exceed it
	 * to replace the entry.
	 */
	@XmlElement
	private long fireTime;
	
	/**
	 * Quartz trigger priority; an equal or higher value from a later firing replaces the stored
	 * data.
	 */
	@XmlElement
	private int priority;
	
	/**
	 * Name of the Quartz JobDetail whose firing was missed.
	 */
	@XmlElement
	private String schedulerJobName;

	public int getSessionType() {
		return sessionType;
	}

	public void setSessionType(int sessionType) {
		this.sessionType = sessionType;
	}

	public String getTemplateID() {
		return templateID;
	}

	public void setTemplateID(String templateID) {
		this.templateID = templateID;
	}

	public String getJobUUID() {
		return jobUUID;
	}

	public void setJobUUID(String jobUUID) {
		this.jobUUID = jobUUID;
	}

	public int getJobType() {
		return jobType;
	}

	public void setJobType(int jobType) {
		this.jobType = jobType;
	}

	public long getFireTime() {
		return fireTime;
	}

	public void setFireTime(long fireTime) {
		this.fireTime = fireTime;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getSchedulerJobName() {
		return schedulerJobName;
	}

	public void setSchedulerJobName(String schedulerJobName) {
		this.schedulerJobName = schedulerJobName;
	}
}
