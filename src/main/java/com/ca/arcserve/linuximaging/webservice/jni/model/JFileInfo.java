package com.ca.arcserve.linuximaging.webservice.jni.model;

/**
 * A file or folder the native layer lists when browsing a path: its name, times and size,
 * split into the low and high 32 bits.
 */
public class JFileInfo {
	private long creationDateTime;
	private long lastWriteDateTime;
	private long NFileSizeHigh;
	private long NFileSizeLow;
	private String strName;

	public long getCreationDateTime() {
		return creationDateTime;
	}

	public void setCreationDateTime(long creationDateTime) {
		this.creationDateTime = creationDateTime;
	}

	public long getLastWriteDateTime() {
		return lastWriteDateTime;
	}

	public void setLastWriteDateTime(long lastWriteDateTime) {
		this.lastWriteDateTime = lastWriteDateTime;
	}

	public long getNFileSizeHigh() {
		return NFileSizeHigh;
	}

	public void setNFileSizeHigh(long NFileSizeHigh) {
		this.NFileSizeHigh = NFileSizeHigh;
	}

	public long getNFileSizeLow() {
		return NFileSizeLow;
	}

	public void setNFileSizeLow(long NFileSizeLow) {
		this.NFileSizeLow = NFileSizeLow;
	}

	public String getStrName() {
		return strName;
	}

	public void setStrName(String strName) {
		this.strName = strName;
	}
}
