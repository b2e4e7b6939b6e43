/*
 * Describes one catalog entry: name, path, size, date, an integer type and id, and counts of
 * children and child folders. PagedCatalogItem and SearchResult hold arrays of these.
 */
package com.ca.arcserve.linuximaging.webservice.data.browse;

import java.util.Date;

public class CatalogItem {
	/**
	 * The Date is stored by reference, so a caller that mutates the returned Date also changes
	 * this item's date.
	 */
	private Date date;
	private String path;
	private long size;
	private int type;
	/**
	 * childrenCount and childrenFolderCount are set separately; nothing here keeps the folder
	 * count at or below the total.
	 */
	private int childrenCount;
	private int childrenFolderCount;
	private int id;
	private String name;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getChildrenCount() {
		return childrenCount;
	}

	public void setChildrenCount(int childrenCount) {
		this.childrenCount = childrenCount;
	}

	public int getChildrenFolderCount() {
		return childrenFolderCount;
	}

	public void setChildrenFolderCount(int childrenFolderCount) {
		this.childrenFolderCount = childrenFolderCount;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
