/*
 * Describes one recovery point with text fields: date and size are strings, beside guid, session
 * id and host name. Status is a bare flag, false until set. D2DHostInfo holds a list of these.
 */
package com.ca.arcserve.linuximaging.search;


public class RecoverPointInfo {
	private String date;
	private String guid;
	private String rpshostname;
	private String sessid;
	private String size;
	private boolean status;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getRpshostname() {
		return rpshostname;
	}

	public void setRpshostname(String rpshostname) {
		this.rpshostname = rpshostname;
	}

	public String getSessid() {
		return sessid;
	}

	public void setSessid(String sessid) {
		this.sessid = sessid;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
}
