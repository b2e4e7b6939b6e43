/*
 * Summarises a server's state: OS version, a LicenseStatusSummary, a restore utility flag, a
 * running job count and an uptime long, each stored as given.
 */
package com.ca.arcserve.linuximaging.webservice.data.dashboard;


public class D2DServerInfo {
	private String osVersion;
	private LicenseStatusSummary license;
	private boolean restoreUtility;
	private int runningJobs;
	/**
	 * upTime is a raw long whose unit this class does not fix; 0 is both its default and a
	 * settable value.
	 */
	private long upTime;

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public LicenseStatusSummary getLicense() {
		return license;
	}

	public void setLicense(LicenseStatusSummary license) {
		this.license = license;
	}

	public boolean isRestoreUtility() {
		return restoreUtility;
	}

	public void setRestoreUtility(boolean restoreUtility) {
		this.restoreUtility = restoreUtility;
	}

	public int getRunningJobs() {
		return runningJobs;
	}

	public void setRunningJobs(int runningJobs) {
		this.runningJobs = runningJobs;
	}

	public long getUpTime() {
		return upTime;
	}

	public void setUpTime(long upTime) {
		this.upTime = upTime;
	}
}
