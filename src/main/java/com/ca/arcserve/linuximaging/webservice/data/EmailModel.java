/*
 * Holds two password strings, mailPassword and proxyPassword, as given; both start null and no
 * method here changes or checks them.
 */
package com.ca.arcserve.linuximaging.webservice.data;


public class EmailModel {
	private String mailPassword;
	private String proxyPassword;

	public String getMailPassword() {
		return mailPassword;
	}

	public void setMailPassword(String mailPassword) {
		this.mailPassword = mailPassword;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
}
