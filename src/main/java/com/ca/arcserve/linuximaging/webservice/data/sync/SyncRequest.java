/*
 * Pairs a console UUID with an int start record id, both stored and returned unchanged;
 * startRecordId reads 0 until set.
 */
package com.ca.arcserve.linuximaging.webservice.data.sync;


public class SyncRequest {
	private String consoleUUID;
	private int startRecordId;

	public String getConsoleUUID() {
		return consoleUUID;
	}

	public void setConsoleUUID(String consoleUUID) {
		this.consoleUUID = consoleUUID;
	}

	public int getStartRecordId() {
		return startRecordId;
	}

	public void setStartRecordId(int startRecordId) {
		this.startRecordId = startRecordId;
	}
}
