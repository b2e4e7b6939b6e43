/*
 * One disk of a recovery point: its name, bus type and size. Name and size are what RecoveryPoint
 * writes into its disk strings.
 */
package com.ca.arcserve.linuximaging.webservice.data;


public class RecoveryPointItem {
	private String busType;
	private String name;
	private long size;

	public String getBusType() {
		return busType;
	}

	public void setBusType(String busType) {
		this.busType = busType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
