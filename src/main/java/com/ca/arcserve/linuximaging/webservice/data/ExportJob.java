/*
 * Bundles a list of BackupConfiguration objects with build number and version strings;
 * @XmlRootElement lets JAXB write and read it as a root element through its getter-setter pairs.
 * getJobList returns the stored list itself, so changes to it change this object.
 */
package com.ca.arcserve.linuximaging.webservice.data;

import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ExportJob {
	private List<BackupConfiguration> jobList;
	private String buildNumber;
	private String version;

	public List<BackupConfiguration> getJobList() {
		return jobList;
	}

	public void setJobList(List<BackupConfiguration> jobList) {
		this.jobList = jobList;
	}

	public String getBuildNumber() {
		return buildNumber;
	}

	public void setBuildNumber(String buildNumber) {
		this.buildNumber = buildNumber;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
