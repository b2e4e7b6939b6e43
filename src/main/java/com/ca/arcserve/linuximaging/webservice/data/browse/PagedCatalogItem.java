/*
 * Holds one page of catalog items with a long total; the total is set on its own and need not
 * equal the array length.
 */
package com.ca.arcserve.linuximaging.webservice.data.browse;


public class PagedCatalogItem {
	private CatalogItem[] caltalogItems;
	private long total;

	public CatalogItem[] getCaltalogItems() {
		return caltalogItems;
	}

	public void setCaltalogItems(CatalogItem[] caltalogItems) {
		this.caltalogItems = caltalogItems;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}
}
