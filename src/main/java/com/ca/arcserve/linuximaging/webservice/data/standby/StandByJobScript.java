/*
 * Settings of a standby job: name, template, uuid, an int standby type, heartbeat time, a new
 * password and the source machines as TargetMachineInfo entries. @XmlRootElement makes it a JAXB
 * root element, and PhysicalStandByJobScript inherits every property.
 */
package com.ca.arcserve.linuximaging.webservice.data.standby;

import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class StandByJobScript {
	/**
	 * heartBeatTime defaults to 0, and no unit or range is enforced here.
	 */
	private int heartBeatTime;
	private String jobName;
	private String newPassword;
	/**
	 * Stored by reference and null until set; the getter returns this same list, so edits to it
	 * change the job.
	 */
	private List<TargetMachineInfo> sourceNodeList;
	private int standbyType;
	private String templateID;
	private String uuid;

	public int getHeartBeatTime() {
		return heartBeatTime;
	}

	public void setHeartBeatTime(int heartBeatTime) {
		this.heartBeatTime = heartBeatTime;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public List<TargetMachineInfo> getSourceNodeList() {
		return sourceNodeList;
	}

	public void setSourceNodeList(List<TargetMachineInfo> sourceNodeList) {
		this.sourceNodeList = sourceNodeList;
	}

	public int getStandbyType() {
		return standbyType;
	}

	public void setStandbyType(int standbyType) {
		this.standbyType = standbyType;
	}

	public String getTemplateID() {
		return templateID;
	}

	public void setTemplateID(String templateID) {
		this.templateID = templateID;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
