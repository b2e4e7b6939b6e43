/*
 * One node's outcome inside a SyncDataResult: the node name, an int result and an error code
 * string. Nothing here ties errorCode to itemResult.
 */
package com.ca.arcserve.linuximaging.webservice.data.sync;


public class SyncDataResultItemForNode {
	private String errorCode;
	private int itemResult;
	private String nodeName;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public int getItemResult() {
		return itemResult;
	}

	public void setItemResult(int itemResult) {
		this.itemResult = itemResult;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
}
