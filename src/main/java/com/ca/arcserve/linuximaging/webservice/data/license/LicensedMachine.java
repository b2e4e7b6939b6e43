/*
 * Describes a machine holding a licence: host name, server name and type, socket count and three
 * UUIDs. Equality and hashing rest only on hostname, so two entries with different servers or
 * UUIDs still match when their names agree apart from case.
 */
package com.ca.arcserve.linuximaging.webservice.data.license;


/**
 * A machine holding a licence. Two entries are the same machine when their host names match in
 * any case, as the licence lists and the result map of LicenseServerService need.
 */
public class LicensedMachine {
	private String d2dserver;
	private String hostname;
	private int machineType;
	/**
	 * LicenseUtil.calculateCount sums this for a socket licence, so a machine with 2 sockets adds
	 * 2 to the needed count.
	 */
	private int socketNumber;
	private String d2dserveruuid;
	private String datastoreuuid;
	private String hostuuid;

	public String getD2dserver() {
		return d2dserver;
	}

	public void setD2dserver(String d2dserver) {
		this.d2dserver = d2dserver;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		// Changing hostname after the entry is in a hash-based collection changes its hash, so
		// lookups there miss it.
		this.hostname = hostname;
	}

	public int getMachineType() {
		return machineType;
	}

	public void setMachineType(int machineType) {
		this.machineType = machineType;
	}

	public int getSocketNumber() {
		return socketNumber;
	}

	public void setSocketNumber(int socketNumber) {
		this.socketNumber = socketNumber;
	}

	public String getD2dserveruuid() {
		return d2dserveruuid;
	}

	public void setD2dserveruuid(String d2dserveruuid) {
		this.d2dserveruuid = d2dserveruuid;
	}

	public String getDatastoreuuid() {
		return datastoreuuid;
	}

	public void setDatastoreuuid(String datastoreuuid) {
		this.datastoreuuid = datastoreuuid;
	}

	public String getHostuuid() {
		return hostuuid;
	}

	public void setHostuuid(String hostuuid) {
		this.hostuuid = hostuuid;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof LicensedMachine)) {
			return false;
		}
		String otherName = ((LicensedMachine) other).hostname;
		return hostname == null ? otherName == null : hostname.equalsIgnoreCase(otherName);
	}

	@Override
	public int hashCode() {
		// Lower-casing before hashing keeps hashCode in step with equalsIgnoreCase, so "Host1" and
		// "HOST1" land in the same bucket.
		return hostname == null ? 0 : hostname.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return hostname + "@" + d2dserver;
	}
}
