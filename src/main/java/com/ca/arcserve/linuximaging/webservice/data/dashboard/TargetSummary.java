/*
 * Holds three node counters: failed, protected and total, each an int with a getter and setter.
 * Nothing checks that failed or protected nodes stay within the total, and counters left unset
 * read 0.
 */
package com.ca.arcserve.linuximaging.webservice.data.dashboard;


public class TargetSummary {
	private int failureNodes;
	private int protectedNodes;
	private int totalNodes;

	public int getFailureNodes() {
		return failureNodes;
	}

	public void setFailureNodes(int failureNodes) {
		this.failureNodes = failureNodes;
	}

	public int getProtectedNodes() {
		return protectedNodes;
	}

	public void setProtectedNodes(int protectedNodes) {
		this.protectedNodes = protectedNodes;
	}

	public int getTotalNodes() {
		return totalNodes;
	}

	public void setTotalNodes(int totalNodes) {
		this.totalNodes = totalNodes;
	}
}
