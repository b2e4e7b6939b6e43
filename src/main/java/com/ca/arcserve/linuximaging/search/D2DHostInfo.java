/*
 * Pairs a host name with a list of RecoverPointInfo records; rpinfos stays null until setRpinfos
 * is called, and the setter keeps the given list itself.
 */
package com.ca.arcserve.linuximaging.search;

import java.util.ArrayList;

public class D2DHostInfo {
	private String d2dhost;
	private ArrayList<RecoverPointInfo> rpinfos;

	public String getD2dhost() {
		return d2dhost;
	}

	public void setD2dhost(String d2dhost) {
		this.d2dhost = d2dhost;
	}

	public ArrayList<RecoverPointInfo> getRpinfos() {
		return rpinfos;
	}

	public void setRpinfos(ArrayList<RecoverPointInfo> rpinfos) {
		this.rpinfos = rpinfos;
	}
}
