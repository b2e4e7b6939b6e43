/*
 * Holds one page of search hits with the total number of matches; result starts as an empty list,
 * so it is null only after setResult(null).
 */
package com.ca.arcserve.linuximaging.search;

import java.util.ArrayList;
import java.util.List;

public class ARCserveSearchResult {
	private List<FileInfoDetail> result = new ArrayList<FileInfoDetail>();
	private int totalCount;

	public List<FileInfoDetail> getResult() {
		return result;
	}

	public void setResult(List<FileInfoDetail> result) {
		this.result = result;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
