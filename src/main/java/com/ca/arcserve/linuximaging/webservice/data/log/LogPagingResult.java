/*
 * Returns one page of activity log entries with the index of its first entry and the total count,
 * both ints; the list is stored as given and may be null.
 */
package com.ca.arcserve.linuximaging.webservice.data.log;

import java.util.List;

public class LogPagingResult {
	private List<ActivityLog> data;
	private int startIndex;
	private int totalCount;

	public List<ActivityLog> getData() {
		return data;
	}

	public void setData(List<ActivityLog> data) {
		this.data = data;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
