// Stands in for the recovery point server's data: a data store's settings.
package com.ca.arcflash.rps.webservice.data.ds;

public class DataStoreSettingInfo {
	private int compressionMethod;
	private DSCommSetting DSCommSetting;
	private String datastore_name;
	private String displayName;
	private long enableCompression;
	private long enableGDD;

	public int getCompressionMethod() {
		return compressionMethod;
	}

	public void setCompressionMethod(int compressionMethod) {
		this.compressionMethod = compressionMethod;
	}

	public DSCommSetting getDSCommSetting() {
		return DSCommSetting;
	}

	public void setDSCommSetting(DSCommSetting DSCommSetting) {
		this.DSCommSetting = DSCommSetting;
	}

	public String getDatastore_name() {
		return datastore_name;
	}

	public void setDatastore_name(String datastore_name) {
		this.datastore_name = datastore_name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public long getEnableCompression() {
		return enableCompression;
	}

	public void setEnableCompression(long enableCompression) {
		this.enableCompression = enableCompression;
	}

	public long getEnableGDD() {
		return enableGDD;
	}

	public void setEnableGDD(long enableGDD) {
		this.enableGDD = enableGDD;
	}
}
