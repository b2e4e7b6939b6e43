/*
 * Asks for one page: count items starting at startIndex. Both default to 0 and are not
 * range-checked here.
 */
package com.ca.arcserve.linuximaging.webservice.data;


public class PagingConfig {
	private int count;
	private int startIndex;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}
}
