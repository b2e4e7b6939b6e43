package com.ca.arcserve.linuximaging.webservice.jni.model;

/**
 * A long the native layer writes back to its caller (e.g. the id of an SSH session it opened).
 */
public class JRWLong {
	private long value;

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}
}
