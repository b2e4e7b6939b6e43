package com.ca.arcserve.linuximaging.webservice.data.license;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

/**
 * A licence component as the licence store reports it (status code, total count), with the
 * machines that hold one of its licences.
 */
public class LicenseStatusInformation {
	/** Licence store codes, as LicenseServerService maps them. */
	public static final int VALID = 7300;
	public static final int WILL_EXPIRE = 7305;
	public static final int COUNT_EXCEEDED = 7303;

	private String componentID;
	private String componentName;
	private List<LicensedMachine> machines = new ArrayList<LicensedMachine>();
	private int neededLicenseCount;
	private int status;
	private long timestamp;
	private int totalLicenseCount;

	public String getComponentID() {
		return componentID;
	}

	public void setComponentID(String componentID) {
		this.componentID = componentID;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public List<LicensedMachine> getMachines() {
		return machines;
	}

	public void setMachines(List<LicensedMachine> machines) {
		this.machines = machines;
	}

	public int getNeededLicenseCount() {
		return neededLicenseCount;
	}

	public void setNeededLicenseCount(int neededLicenseCount) {
		this.neededLicenseCount = neededLicenseCount;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getTotalLicenseCount() {
		return totalLicenseCount;
	}

	public void setTotalLicenseCount(int totalLicenseCount) {
		this.totalLicenseCount = totalLicenseCount;
	}

	/**
	 * A trial licence (the two codes LicenseServerService maps to TRIAL): derived from the
	 * status, so no bound property.
	 */
	@XmlTransient
	public boolean isTrial() {
		return status == 7302 || status == 7309;
	}

	/**
	 * Answers a check from the cached state: a valid or soon expiring licence whose total count
	 * is below the asked client count gives COUNT_EXCEEDED; any other status is answered as it is.
	 */
	public int check(int clientCount) {
		if ((status == VALID || status == WILL_EXPIRE) && clientCount > totalLicenseCount) {
			return COUNT_EXCEEDED;
		}
		return status;
	}

	public boolean contains(LicensedMachine machine) {
		return machines != null && machines.contains(machine);
	}

	public void remove(LicensedMachine machine) {
		if (machines != null && machines.remove(machine)) {
			LicenseUtil.calculateCount(this);
		}
	}
}
