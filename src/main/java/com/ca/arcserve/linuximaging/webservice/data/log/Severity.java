package com.ca.arcserve.linuximaging.webservice.data.log;


/**
 * Activity log filter. getValue() is the ActivityLog Type column of the entries it selects
 * (1 information, 2 error, 3 warning); All and ErrorAndWarning only select and carry 0.
 */
public enum Severity {
	All(0), Error(2), ErrorAndWarning(0), Warning(3);

	private final int value;

	private Severity(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
