/*
 * Carries target machine query criteria: the name and operating system as strings, and the last
 * result as an int. Unlike JobStatusFilter, an unset lastResult reads 0 rather than -1.
 */
package com.ca.arcserve.linuximaging.webservice.data.filter;


public class TargetMachineFilter {
	private int lastResult;
	private String operatingSystem;
	private String targetName;

	public int getLastResult() {
		return lastResult;
	}

	public void setLastResult(int lastResult) {
		this.lastResult = lastResult;
	}

	public String getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}
}
