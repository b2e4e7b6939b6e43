// Stands in for the recovery point server's data: a data store's state, a DataStoreRunningState value.
package com.ca.arcflash.rps.webservice.data.ds;

public class DataStoreStatus {
	private int overallStatus;

	public int getOverallStatus() {
		return overallStatus;
	}

	public void setOverallStatus(int overallStatus) {
		this.overallStatus = overallStatus;
	}
}
