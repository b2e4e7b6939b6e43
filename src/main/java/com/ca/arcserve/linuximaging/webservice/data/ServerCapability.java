/*
 * Wraps one string-to-string map; the getter returns the very map that was set, or null before any
 * set.
 */
package com.ca.arcserve.linuximaging.webservice.data;

import java.util.Map;

public class ServerCapability {
	private Map<String, String> capability;

	public Map<String, String> getCapability() {
		return capability;
	}

	public void setCapability(Map<String, String> capability) {
		this.capability = capability;
	}
}
