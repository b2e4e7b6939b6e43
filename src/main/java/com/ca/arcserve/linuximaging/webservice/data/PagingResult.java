/*
 * Returns one page of T items together with the index of its first item and a total count, so a
 * caller can tell whether more items remain beyond this page.
 */
package com.ca.arcserve.linuximaging.webservice.data;

import java.util.List;

public class PagingResult<T> {
	private List<T> data;
	private int startIndex;
	private int totalCount;

	public List<T> getData() {
		return data;
	}

	public void setData(List<T> data) {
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
