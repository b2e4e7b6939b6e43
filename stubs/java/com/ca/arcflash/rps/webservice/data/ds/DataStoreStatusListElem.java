// Stands in for the recovery point server's data: a data store with its state.
package com.ca.arcflash.rps.webservice.data.ds;

public class DataStoreStatusListElem {
	private DataStoreSettingInfo dataStoreSetting;
	private DataStoreStatus dataStoreStatus;

	public DataStoreSettingInfo getDataStoreSetting() {
		return dataStoreSetting;
	}

	public void setDataStoreSetting(DataStoreSettingInfo dataStoreSetting) {
		this.dataStoreSetting = dataStoreSetting;
	}

	public DataStoreStatus getDataStoreStatus() {
		return dataStoreStatus;
	}

	public void setDataStoreStatus(DataStoreStatus dataStoreStatus) {
		this.dataStoreStatus = dataStoreStatus;
	}
}
