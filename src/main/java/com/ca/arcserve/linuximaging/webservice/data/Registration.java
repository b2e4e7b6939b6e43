/*
 * Holds registration details: company, contact number, email, name, an id and an activate value.
 * Every field is a String, activate included, so callers compare its text rather than test a
 * boolean. Nothing is validated or formatted here, and unset fields read as null.
 */
package com.ca.arcserve.linuximaging.webservice.data;


public class Registration {
	private String company;
	private String contactNumber;
	private String emailID;
	private String name;
	private String netSuiteId;
	private String activate;

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getContactNumber() {
		return contactNumber;
	}

	public void setContactNumber(String contactNumber) {
		this.contactNumber = contactNumber;
	}

	public String getEmailID() {
		return emailID;
	}

	public void setEmailID(String emailID) {
		this.emailID = emailID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNetSuiteId() {
		return netSuiteId;
	}

	public void setNetSuiteId(String netSuiteId) {
		this.netSuiteId = netSuiteId;
	}

	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}
}
