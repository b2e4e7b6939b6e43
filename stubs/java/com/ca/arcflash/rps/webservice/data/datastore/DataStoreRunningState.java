// Stands in for the recovery point server's data store states, as numbers in DataStoreStatus.
package com.ca.arcflash.rps.webservice.data.datastore;

public enum DataStoreRunningState {
	RUNNING(1), ABNORMAL_RESTORE_ONLY(2), ABNORMAL_BLOCK_ALL(3);

	private final int value;

	private DataStoreRunningState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
