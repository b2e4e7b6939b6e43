// Stands in for the WinRM client library's credential for a Hyper-V host.
package com.arcserve.winrm;

public class WinRMCredential {
	private final String username;
	private final String password;

	private WinRMCredential(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public static WinRMCredential get(Object domain, String username, String password) {
		return new WinRMCredential(username, password);
	}
}
