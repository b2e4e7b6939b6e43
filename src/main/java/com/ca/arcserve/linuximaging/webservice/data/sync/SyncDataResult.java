/*
 * The answer of IEdgeService4LinuxD2D.synchronizeData: an overall int result, the console's URL,
 * and per-job and per-node items that each carry their own result and error code. It is a plain
 * bean with no checks, so the overall result and the item results are not tied together here.
 */
package com.ca.arcserve.linuximaging.webservice.data.sync;

import java.util.List;

public class SyncDataResult {
	private String managedServerUrl;
	/**
	 * An int, so an unset result reads 0; the class gives the values no meaning.
	 */
	private int result;
	private List<SyncDataResultItemForJob> syncDataResultItemsForJob;
	private List<SyncDataResultItemForNode> syncDataResultItemsForNode;

	public String getManagedServerUrl() {
		return managedServerUrl;
	}

	public void setManagedServerUrl(String managedServerUrl) {
		this.managedServerUrl = managedServerUrl;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public List<SyncDataResultItemForJob> getSyncDataResultItemsForJob() {
		return syncDataResultItemsForJob;
	}

	/**
	 * Stored by reference; a null list is kept and returned as null.
	 */
	public void setSyncDataResultItemsForJob(List<SyncDataResultItemForJob> syncDataResultItemsForJob) {
		this.syncDataResultItemsForJob = syncDataResultItemsForJob;
	}

	public List<SyncDataResultItemForNode> getSyncDataResultItemsForNode() {
		return syncDataResultItemsForNode;
	}

	public void setSyncDataResultItemsForNode(List<SyncDataResultItemForNode> syncDataResultItemsForNode) {
		this.syncDataResultItemsForNode = syncDataResultItemsForNode;
	}
}
