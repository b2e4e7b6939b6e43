/*
 * Plain holder of one directory entry: its name, its folder path, whether it is a folder, a long
 * date and a contents string. FileUnit keeps a list of these.
 */
package com.ca.arcserve.linuximaging.search;


public class FileInfo {
	private String contents;
	private long date;
	private boolean dir;
	private String name;
	private String path;

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public boolean isDir() {
		return dir;
	}

	public void setDir(boolean dir) {
		this.dir = dir;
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
}
