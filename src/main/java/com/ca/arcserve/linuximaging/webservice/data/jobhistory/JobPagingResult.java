/*
 * Returns one page of job statuses: the list, the index of its first entry and the total count.
 * The ints are narrower than JobPagingConfig's longs, and the list is stored as given and may be
 * null.
 */
package com.ca.arcserve.linuximaging.webservice.data.jobhistory;

import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import java.util.List;

public class JobPagingResult {
	private List<JobStatus> data;
	private int startIndex;
	private int totalCount;

	public List<JobStatus> getData() {
		return data;
	}

	public void setData(List<JobStatus> data) {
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
