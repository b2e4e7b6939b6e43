/*
 * Carries the outcome of an export: a result code, a total count and a map of error texts keyed by
 * String. The setter keeps the caller's map itself, not a copy.
 */
package com.ca.arcserve.linuximaging.webservice.data;

import java.util.Map;

public class ExportJobResult {
	private Map<String, String> errorMap;
	private int result;
	private int totalCount;

	public Map<String, String> getErrorMap() {
		return errorMap;
	}

	public void setErrorMap(Map<String, String> errorMap) {
		this.errorMap = errorMap;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
