/*
 * Pairs a node uuid with a list of session passwords. The setter keeps the given list itself, so
 * changes made through either reference are visible to both.
 */
package com.ca.arcserve.linuximaging.webservice.data;

import java.util.List;

public class NodeConfiguration {
	private String nodeUUID;
	private List<String> sessionPasswords;

	public String getNodeUUID() {
		return nodeUUID;
	}

	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}

	public List<String> getSessionPasswords() {
		return sessionPasswords;
	}

	public void setSessionPasswords(List<String> sessionPasswords) {
		this.sessionPasswords = sessionPasswords;
	}
}
