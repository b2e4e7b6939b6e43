// Stands in for the recovery point server's data: an assured recovery proxy added or removed.
package com.ca.arcflash.webservice.data.job.rps;

import java.util.List;

public class ArRroxyRegArg {
	private boolean addOrRemove;
	private String d2dNodeUUID;
	private String dataStoreUUID;
	private boolean hasAdvancedScheduler;
	private List<String> ipList;
	private String taskUUID;

	public boolean isAddOrRemove() {
		return addOrRemove;
	}

	public void setAddOrRemove(boolean addOrRemove) {
		this.addOrRemove = addOrRemove;
	}

	public String getD2dNodeUUID() {
		return d2dNodeUUID;
	}

	public void setD2dNodeUUID(String d2dNodeUUID) {
		this.d2dNodeUUID = d2dNodeUUID;
	}

	public void setDataStoreUUID(String dataStoreUUID) {
		this.dataStoreUUID = dataStoreUUID;
	}

	public void setHasAdvancedScheduler(boolean hasAdvancedScheduler) {
		this.hasAdvancedScheduler = hasAdvancedScheduler;
	}

	public void setIpList(List<String> ipList) {
		this.ipList = ipList;
	}

	public String getTaskUUID() {
		return taskUUID;
	}

	public void setTaskUUID(String taskUUID) {
		this.taskUUID = taskUUID;
	}
}
