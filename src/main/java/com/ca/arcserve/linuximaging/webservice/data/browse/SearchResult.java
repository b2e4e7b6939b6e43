/*
 * Carries one batch of search hits plus a searchEnd flag, which defaults to false until set.
 */
package com.ca.arcserve.linuximaging.webservice.data.browse;


public class SearchResult {
	private boolean searchEnd;
	private CatalogItem[] resultList;

	public boolean isSearchEnd() {
		return searchEnd;
	}

	public void setSearchEnd(boolean searchEnd) {
		this.searchEnd = searchEnd;
	}

	public CatalogItem[] getResultList() {
		return resultList;
	}

	public void setResultList(CatalogItem[] resultList) {
		this.resultList = resultList;
	}
}
