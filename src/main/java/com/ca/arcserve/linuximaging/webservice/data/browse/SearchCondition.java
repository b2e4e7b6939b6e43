/*
 * Describes a paged search: a search string, a start position and a page size, all stored as
 * given, with no check against negative or zero values.
 */
package com.ca.arcserve.linuximaging.webservice.data.browse;


public class SearchCondition {
	private int pageSize;
	private String searchStr;
	private int start;

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getSearchStr() {
		return searchStr;
	}

	public void setSearchStr(String searchStr) {
		this.searchStr = searchStr;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}
}
