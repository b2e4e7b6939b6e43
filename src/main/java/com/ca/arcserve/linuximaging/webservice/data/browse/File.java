/*
 * Describes one file by name, path, size, and creation and last-update dates. Its simple name
 * matches java.io.File, so code that needs both must qualify one.
 */
package com.ca.arcserve.linuximaging.webservice.data.browse;

import java.util.Date;

public class File {
	/**
	 * Both dates are mutable java.util.Date objects held by reference, not copies.
	 */
	private Date creationDate;
	private Date lastUpdateDate;
	private String name;
	private String path;
	private long size;

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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
}
