/*
 * Describes one page request as a long start index and a long count; both start at 0 and neither
 * is checked for negatives.
 */
package com.ca.arcserve.linuximaging.webservice.data.jobhistory;


public class JobPagingConfig {
	private long count;
	private long startIndex;

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public long getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(long startIndex) {
		this.startIndex = startIndex;
	}
}
